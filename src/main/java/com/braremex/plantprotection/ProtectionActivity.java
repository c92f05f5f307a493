/*
 * Collects an insurance application on one screen and posts it to the backend. Name, phone and ID
 * card are prefilled from the "login" preferences. Type, term and fee come from single-choice
 * dialogs, and choosing a fee fills the coverage text. Submitting checks every field, asks for
 * confirmation, then a MyAsyncTask shows a progress dialog, sends the form with the stored user ID
 * on a background thread, and reads the JSON "result" on the UI thread. On success the entered
 * policy details are written back to the same preferences.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.Check;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProtectionActivity extends Activity implements
		OnClickListener {
	private LinearLayout firstBtn;
	private TextView last;
	private TextView  pro_name,pro_phone,pro_idcard,pro_person_age,pro_content;
	private TextView pro_type,pro_time,pro_er,pro_fei;
	private Button submit_pro;
	/**
	 * Selection state kept in fields. er is only assigned by ErOnItemSelectedListener and is sent
	 * as it stands, so it stays empty unless that listener has fired.
	 */
	private String type="";
	private String time="";
	private String er="";
	private String fei="";
	/**
	 * Choice lists for the dialogs; only types and feis are filled, in onCreate.
	 */
	private String[] types,feis,times,ers;
	private SharedPreferences sp;
	private Context context=this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protection_activity);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The saved name, phone and ID card prefill the form below.
		sp=getSharedPreferences("login", MODE_PRIVATE);
		TextView center=(TextView) findViewById(R.id.center);
		center.setText("在线投保");
		last =(TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		pro_type=(TextView) findViewById(R.id.pro_type);
		pro_time=(TextView) findViewById(R.id.pro_time);
		pro_er=(TextView) findViewById(R.id.pro_er);
		pro_fei=(TextView) findViewById(R.id.pro_fei);
		pro_type.setOnClickListener(this);
		pro_time.setOnClickListener(this);
		pro_er.setOnClickListener(this);
		pro_fei.setOnClickListener(this);
		
		// The fee index chosen from feis decides which coverage text appears in pro_content.
		types=new String[]{"意外险"};
		feis=new String[]{"50","100"};
		pro_name=(TextView) findViewById(R.id.pro_name);
		pro_name.setText(sp.getString(EntitySp.REALNAME, ""));
		pro_phone=(TextView) findViewById(R.id.pro_phone);
		pro_phone.setText(sp.getString(EntitySp.PHONE,""));
		pro_idcard=(TextView) findViewById(R.id.pro_idcard);
		pro_idcard.setText(sp.getString(EntitySp.IDCARD,""));
		pro_person_age=(TextView) findViewById(R.id.pro_person_age);
		pro_content=(TextView) findViewById(R.id.pro_content);
		
		submit_pro=(Button) findViewById(R.id.submit_pro);
		submit_pro.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			this.finish();
			break;
		
		case R.id.last:
			Intent intent = new Intent(ProtectionActivity.this,
					PersonMessageActivity.class);
			startActivity(intent);
			break;
			
		case R.id.submit_pro:
			
			// Type, term and fee are only set from dialogs, so they are compared untrimmed, while
			// typed fields are trimmed. Any empty field shows the missing-field toast before the
			// phone format is checked.
			if( pro_name.getText().toString()!=null&&!"".equals(pro_name.getText().toString().trim())&&pro_phone.getText().toString()!=null&&!"".equals(pro_phone.getText().toString().trim())&&pro_idcard.getText().toString()!=null&&!"".equals(pro_idcard.getText().toString().trim())
					&&pro_content.getText().toString()!=null&&!"".equals(pro_content.getText().toString().trim())&&pro_type.getText().toString()!=null&&!"".equals(pro_type.getText().toString())&&pro_time.getText().toString()!=null&&!"".equals(pro_time.getText().toString())
					&&pro_fei.getText().toString()!=null&&!"".equals(pro_fei.getText().toString())
					&&pro_person_age.getText().toString()!=null&&!"".equals(pro_person_age.getText().toString().trim())){
				
			
			// Only a phone that passes Check.isPhone reaches the confirmation dialog. The network
			// task starts only from its positive button; the negative button just closes the
			// dialog.
			if(Check.isPhone(pro_phone.getText().toString().trim())){
			new AlertDialog.Builder(this).setTitle("温馨提示：")
			.setMessage("您确定提交保单吗?")
			.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A new task is built for each confirmation because an AsyncTask instance can
					// be executed only once. The string argument is never read by doInBackground.
					MyAsyncTask myTask = new MyAsyncTask(ProtectionActivity.this);
					myTask.execute("");
				}
			})
			.setNegativeButton("取消", null)		
			.show(); 
			
			}else{
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
			}
			}else {
				Toast.makeText(this, "有必填项未填!", Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.pro_type:
			
			// Choosing a type also fixes the term text, so pro_time is only ever filled through
			// this dialog. The dialog can't be cancelled and closes only when an item is tapped.
			// The preselected index 0 writes nothing until it is tapped.
			new AlertDialog.Builder(this).setSingleChoiceItems(types, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					pro_type.setText(types[which]);
					pro_time.setText("一年");
					dialog.dismiss();				
				}
				})
				.setCancelable(false)
				.show();
			break;
			
		case R.id.pro_fei:
			
			new AlertDialog.Builder(this).setSingleChoiceItems(feis, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					pro_fei.setText(feis[which]);
					// Index 0 is the "50" fee and gets the two-item coverage text; index 1 ("100")
					// gets the five-item list.
					if(which==0){
						pro_content.setText("意外伤害身故保险-30000元"+"\r\n"+"意外伤害医疗保险-2000元");
					}else{
						pro_content.setText("意外伤害身故保险-100000元"+"\r\n"+"法定节日自驾车意外伤害身故保险-150000元"+"\r\n"+"意外伤害残疾保险-15000元"+"\r\n"+"意外伤害医疗保险-10000元"+"\r\n"+"意外伤害住院补贴保险-5400元（30元/天）");
						}
					
					dialog.dismiss();				
				}
				})
				.setCancelable(false)
				.show();
			break;
		default:
			break;
		}
	}
    
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean flag;
			// Back on key down closes the screen directly and reports the key as handled. All
			// other keys go to the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_BACK) {
				this.finish();
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
		
			return flag;
		}
	 
	 
  /**
   * Spinner listener: an item whose label contains the placeholder text is greyed and not stored.
   * Any other item is shown in black and saved into er.
   */
  class ErOnItemSelectedListener implements OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		TextView tv = (TextView) arg1;
		if (tv.getText().toString().contains("请选择")) {
			tv.setTextColor(Color.GRAY);
		} else {
			tv.setTextColor(Color.BLACK);
			er = tv.getText().toString();
			
		}
		tv.setGravity(Gravity.RIGHT);// 选择后显示居右
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}
  }
  
  /**
   * Works like the er listener but stores fei and fills pro_content with the coverage text for
   * "50" or "100". Any other value leaves the text unchanged.
   */
  class FeiOnItemSelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			TextView tv = (TextView) arg1;
			if (tv.getText().toString().contains("请选择")) {
				tv.setTextColor(Color.GRAY);
			} else {
				tv.setTextColor(Color.BLACK);
				fei = tv.getText().toString();
				if("50".equals(fei)){
					pro_content.setText("意外伤害身故保险-30000元"+"\r\n"+"意外伤害医疗保险-2000元");
				}else if("100".equals(fei)){
					pro_content.setText("意外伤害身故保险-100000元"+"\r\n"+"法定节日自驾车意外伤害身故保险-150000元"+"\r\n"+"意外伤害残疾保险-15000元"+"\r\n"+"意外伤害医疗保险-10000元"+"\r\n"+"意外伤害住院补贴保险-5400元（30元/天）");
				}
			}
			tv.setGravity(Gravity.RIGHT);// 选择后显示居右
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	  }
	 
	 
	 
	 class MyAsyncTask extends AsyncTask<String, Integer, String> {
			ProgressDialog dialog;
			Context myContext;

			/**
			 * The progress dialog is shown at construction, before execute, and can't be
			 * cancelled. It stays up until onPostExecute dismisses it.
			 */
			public MyAsyncTask(Context context) {
				myContext = context;
				dialog = ProgressDialog.show(ProtectionActivity.this, "", "正在提交,请稍等 …",
						true, true);
				dialog.setCancelable(false);
			}

			@Override
			protected String doInBackground(String... params) {
				// 提交保单到后台
				String resultData = null;
				// Any exception from the request or the sleep is swallowed. If InitData throws,
				// resultData stays null, and onPostExecute then falls into its catch and shows the
				// error toast. The one-second sleep delays every result, even after a fast
				// response.
				try {
					resultData = InitData();
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				return resultData;
			}

			@Override
			protected void onPostExecute(String result) {// 主线程UI更新
				System.out.print(result);
				try {
					// The reply must be a JSON object with a string "result". "success" stores the
					// policy, "405" is reported as a timeout, and any other value as a failure;
					// unparsable text lands in the catch.
					String res=new JSONObject(result).getString("result");
					if("success".equals(res)){
						Toast.makeText(ProtectionActivity.this, "投保成功,请到个人中心查看", Toast.LENGTH_SHORT).show();
						// commit writes synchronously on the UI thread. The saved ID card replaces
						// the value that prefills the form next time.
						SharedPreferences.Editor editor = sp.edit();
						editor.putString(EntitySp.IDCARD, pro_idcard.getText().toString().trim());
						editor.putString(EntitySp.PROTECTCONTENT, pro_content.getText().toString().trim());
						editor.putString(EntitySp.PROTECTAGE, pro_person_age.getText().toString().trim());
						editor.putString(EntitySp.PROTECTTYPE, pro_type.getText().toString());
						editor.putString(EntitySp.PROTECTTIME, pro_time.getText().toString());
						editor.commit();// 保存保险信息
					}else if("405".equals(res)){
						Toast.makeText(ProtectionActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(ProtectionActivity.this, "提交出现异常", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					System.out.print(e);
					Toast.makeText(ProtectionActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// Runs after both the normal path and the catch, so the dialog closes whatever the
				// outcome. The isShowing guard makes this a no-op when the catch already dismissed
				// it.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

			}

			protected void onPreExecute() {
				
			}

			/**
			 * Builds the POST form from the view text as it stands when the background thread
			 * runs. userId falls back to 0 when none is stored and is sent as "0".
			 */
			protected String InitData() {
				
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
				paramList.add(new BasicNameValuePair("age", pro_person_age.getText().toString().trim()));
				paramList.add(new BasicNameValuePair("type", pro_type.getText().toString()));
				paramList.add(new BasicNameValuePair("time", pro_time.getText().toString()));
				paramList.add(new BasicNameValuePair("er", er));
				paramList.add(new BasicNameValuePair("fei", pro_fei.getText().toString()));
				paramList.add(new BasicNameValuePair("content", pro_content.getText().toString().trim()));
				// 被保险人的姓名、电话和身份证号
				paramList.add(new BasicNameValuePair("name", pro_name.getText().toString().trim()));
				paramList.add(new BasicNameValuePair("phone", pro_phone.getText().toString().trim()));
				paramList.add(new BasicNameValuePair("idCard", pro_idcard.getText().toString().trim()));
				paramList.add(new BasicNameValuePair("action", "protect"));
				// The relative endpoint "Admin", together with action "protect", goes to
				// NetworkService.getPostResult. Its response string is logged and returned
				// unparsed.
				String url = "Admin";
				String result = NetworkService.getPostResult(url, paramList);
				Log.i("msg", result);
				return result;
			}
		}
}
