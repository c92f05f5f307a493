/*
 * Lets the user order one service item: it prices a planting area, checks the password and balance
 * on the device, then posts the purchase. onCreate reads id, plant and price from the launching
 * intent, and reads the name, password, balance and user id from the "login" preferences. A text
 * watcher sets the money field to price times area. Submit needs an area and then a password in a
 * dialog. With a matching password and enough balance, SubmitAsyncTask posts the order in the
 * background. On success it takes the money off the stored balance and closes the screen.
 */
package com.braremex.plantprotection.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.R;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ServiceContentActivity extends Activity implements
		OnClickListener {
	
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private TextView last;
	private TextView name;
	private TextView plantName;
	private TextView plantPrice;
	private LinearLayout firstBtn;
	private CheckBox type1;
	private CheckBox type2;
	private Button submit;
	private EditText area;
	private EditText money;
	
	private SharedPreferences sp;
	private String id = "";
	private String price = "";	
	private String plant = "";
	private int notixposition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_content);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// This screen reads the real name, password, balance and user id from here, and writes the
		// balance back after a purchase.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		id = bundle.getString("id");
		plant = bundle.getString("plant");
		price = bundle.getString("price");
		
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("资料填写");
		
		last = (TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);
		
		firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		plantName = (TextView)findViewById(R.id.plantName);
		plantName.setText(plant);
		plantPrice = (TextView)findViewById(R.id.plantPrice);
		plantPrice.setText(price+"元/亩");
		
		type1 = (CheckBox)findViewById(R.id.type1);
		type2 = (CheckBox)findViewById(R.id.type2);
		
		submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
		area = (EditText)findViewById(R.id.area);
		money= (EditText)findViewById(R.id.money);
		
		name = (TextView)findViewById(R.id.name);
		name.setText(sp.getString(EntitySp.REALNAME, ""));
		
		area.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// An emptied field leaves the last money value in place. For price "30" and area
				// "2.5", money becomes Utils.switchDouble(75.0).
				if(s.length() != 0){
					try {
						money.setText(Utils.switchDouble((Double.parseDouble(price)*Double.parseDouble(s.toString()))) );
					} catch (NumberFormatException e) {
						// A lone "." is no area yet
						money.setText("0");
					}
				}	
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.submit:
			final String sarea = area.getText().toString();
			// Only an empty field or exactly "0" is turned away here. The amount is checked later,
			// in the dialog.
			if(sarea == null || "".equals(sarea) || "0".equals(sarea)){
				Toast.makeText(this, "请输入种植面积", Toast.LENGTH_SHORT).show();
				break;
			}
			
			final LayoutInflater factory = LayoutInflater.from(ServiceContentActivity.this);
			final View view = factory.inflate(R.layout.input_password, null);
				
			new AlertDialog.Builder(ServiceContentActivity.this)
					.setTitle("请输入密码：")
					.setView(view)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
									//验证密码
									if (sp.getString(EntitySp.PASSWORD, "").equals(password)) {
										float balance = 0;
										// A missing or empty balance counts as 0, so any positive
										// amount fails the check below.
										if(sp.getString(EntitySp.BALANCE, "0")!=null&&!"".equals(sp.getString(EntitySp.BALANCE, "0"))){
											balance = Float.parseFloat(sp.getString(EntitySp.BALANCE, "0"));
										}
										
										if(balance<Float.parseFloat(money.getText().toString())){
											Toast.makeText(ServiceContentActivity.this, "您的余额不足,请充值", Toast.LENGTH_SHORT).show();
										}else{
											SubmitAsyncTask myTask = new SubmitAsyncTask(ServiceContentActivity.this);
											myTask.execute("");
										}										
									} else {
										Toast.makeText(ServiceContentActivity.this, "密码不正确", Toast.LENGTH_SHORT).show();
									}
								}
							}).setCancelable(false).show();
			break;
		}
	}
	
	class SubmitAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;

		public SubmitAsyncTask(Context context) {
			myContext = context;
			// The dialog appears as soon as the task is built, before execute. The user cannot
			// cancel it, so the screen stays blocked until onPostExecute dismisses it.
			this.dialog = ProgressDialog.show(ServiceContentActivity.this, "", "正在提交,请稍等 …", true, true);
			this.dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String resultData = null;

			// Any exception is swallowed and leaves resultData null. The one-second pause comes
			// after the reply, so the progress dialog stays up at least that long.
			try {
				resultData = InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			return resultData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String msg) {
			try {
				// A reply that is not a JSON object with a "result" key throws here. The catch
				// then shows an error toast and leaves the screen open.
				JSONObject jo = new JSONObject(msg);
				String resultStr = jo.getString("result");		
				
				if ("success".equals(resultStr)) {
					Toast.makeText(ServiceContentActivity.this, "购买成功",
							Toast.LENGTH_SHORT).show();
					Editor editor = sp.edit();
					// The local balance is cut by the money value, so the next purchase check sees
					// the new figure without asking the server. For example, a stored "100" and
					// money "75" store Utils.switchDouble of 25.
					editor.putString(EntitySp.BALANCE, Utils.switchDouble(Float.parseFloat(sp.getString(EntitySp.BALANCE, "0"))-Float.parseFloat(money.getText().toString())));
					editor.commit();
					ServiceContentActivity.this.finish();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ServiceContentActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ServiceContentActivity.this, "购买失败", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				Log.i("msg", e + "");
				Toast.makeText(ServiceContentActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (this.dialog != null && this.dialog.isShowing())
					this.dialog.dismiss();
			}

			// This runs on every path. The isShowing check makes it a no-op after the catch has
			// already dismissed the dialog.
			if (this.dialog != null && this.dialog.isShowing())
				this.dialog.dismiss();
		}

		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// The request sends the service id, the area and money text as typed, and the stored
			// user id, which is 0 when none is saved.
			paramList.add(new BasicNameValuePair("action", "submitService"));
			paramList.add(new BasicNameValuePair("id", id+""));
			paramList.add(new BasicNameValuePair("plantArea", area.getText().toString()));
			paramList.add(new BasicNameValuePair("money", money.getText().toString()));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on its down event and finishes the screen. Other keys get the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
