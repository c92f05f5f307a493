/*
 * Runs the farmer registration screen. The county field opens a fixed picker list, and the eight
 * crop checkboxes share one listener that counts checked boxes and locks the unchecked ones once
 * three are ticked. On submit, onClick checks the network, then validates the fields in a fixed
 * order and stops at the first failure with a toast. If every check passes, it builds the crop
 * string into stype and starts MyAsyncTask. That task posts the form to the "Admin" endpoint off
 * the UI thread and, on "success", opens LoginActivity and closes this screen.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.Check;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册界面
 * 
 * @ClassName: RegisterActivity
 */

public class RegisterActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private EditText name;// 姓名
	private EditText password;// 密码
	private EditText phone;// 手机号码
	private EditText address;// 地址
	private EditText plantarea;// 种植面积
	private EditText idCard;// 身份证号
	private EditText xian;// 县
	private EditText zhen;// 镇
	private EditText cun;// 村
	private EditText zu;// 组
	private CheckBox shuidao;// 水稻
	private CheckBox xigua;// 西瓜
	private CheckBox yumi;// 玉米
	private CheckBox putao;// 葡萄
	private CheckBox shucai;// 蔬菜
	private CheckBox ganju;// 柑桔
	private CheckBox doujiao;// 豆角
	private CheckBox caomei;// 草莓
	private TextView username;// 用户名
	private Button submit_register;// 注册

	/**
	 * Space-separated crop names built in onClick just before submitting and read by
	 * MyAsyncTask.InitData on the background thread, which clears it after the post.
	 */
	private String stype = "";// 种植种类

	private String spro;
	private String sci;
	private String sdown;

	private Context context = this;

	/**
	 * Filled by LoadAsyncTask.onPostExecute with each "PlantType" value from the server's data
	 * array.
	 */
	private String[] types;
	private boolean[] b;
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		shuidao = (CheckBox) findViewById(R.id.shuidao);// 水稻
		shuidao.setOnCheckedChangeListener(this);// 设置多选框监听
		yumi = (CheckBox) findViewById(R.id.yumi);// 玉米
		yumi.setOnCheckedChangeListener(this);// 设置多选框监听
		xigua = (CheckBox) findViewById(R.id.xigua);// 西瓜
		xigua.setOnCheckedChangeListener(this);// 设置多选框监听
		putao = (CheckBox) findViewById(R.id.putao);// 葡萄
		putao.setOnCheckedChangeListener(this);// 设置多选框监听
		shucai = (CheckBox) findViewById(R.id.shucai);// 蔬菜
		shucai.setOnCheckedChangeListener(this);// 设置多选框监听
		ganju = (CheckBox) findViewById(R.id.ganju);// 柑橘
		ganju.setOnCheckedChangeListener(this);// 设置多选框监听
		doujiao = (CheckBox) findViewById(R.id.doujiao);// 豆角
		doujiao.setOnCheckedChangeListener(this);// 设置多选框监听
		caomei = (CheckBox) findViewById(R.id.caomei);// 草莓
		caomei.setOnCheckedChangeListener(this);// 设置多选框监听

		username = (TextView) findViewById(R.id.username);
		submit_register = (Button) findViewById(R.id.submit_register);
		submit_register.setOnClickListener(this);

		name = (EditText) findViewById(R.id.name);
		password = (EditText) findViewById(R.id.password);
		phone = (EditText) findViewById(R.id.phone);
		address = (EditText) findViewById(R.id.address);
		plantarea = (EditText) findViewById(R.id.plantarea);
		idCard = (EditText) findViewById(R.id.idCard);
		xian = (EditText) findViewById(R.id.xian);
		zhen = (EditText) findViewById(R.id.zhen);
		cun = (EditText) findViewById(R.id.cun);
		zu = (EditText) findViewById(R.id.zu);
		// Only the county field gets a click listener, which opens the picker dialog in onClick;
		// town, village and group are typed in.
		xian.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xian:
			final String[] counties = { "汨罗市", "临湘市", "岳阳县", "平江县", "湘阴县", "华容县",
					"岳阳楼区", "君山区", "云溪区", "屈原行政区" };
			// Item 0 is preselected, and a tap stores the index in which, writes that county into
			// xian and dismisses at once, so one tap makes the choice.
			new AlertDialog.Builder(this)
					.setSingleChoiceItems(counties, 0,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int item) {
									which = item;
									xian.setText(counties[which]);
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.submit_register:
			// The network is checked before any field, so with no connection no validation message
			// is shown.
			boolean networkState = NetworkDetector.detect(this);
			if (!networkState){
				Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Each branch returns after its toast, so only the first failing field is reported;
			// with both name and password empty, only the name message appears.
			if (name.getText().toString().trim() == null
					|| "".equals(name.getText().toString().trim())) {
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (username.getText().toString().trim() == null
					|| "".equals(username.getText().toString().trim())) {
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (password.getText().toString().trim() == null
					|| "".equals(password.getText().toString().trim())) {
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (password.getText().toString().trim().length() < 6) {
				Toast.makeText(this, "密码长度不能小于6", Toast.LENGTH_SHORT).show();
				return;
			} else if (phone.getText().toString().trim() == null
					|| "".equals(phone.getText().toString().trim())) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (Check.isPhone(phone.getText().toString().trim()) == false) {
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				return;	
			}else if (idCard.getText().toString().trim() == null
							|| "".equals(idCard.getText().toString().trim())) {
				Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (idCard.getText().toString().trim().length() != 18) {
					Toast.makeText(this, "身份证号必须为18位", Toast.LENGTH_SHORT).show();
					return;
			} else if (xian.getText().toString().trim() == null
							|| "".equals(xian.getText().toString().trim())
							|| zhen.getText().toString().trim() == null
							|| "".equals(zhen.getText().toString().trim())
							|| cun.getText().toString().trim() == null
							|| "".equals(cun.getText().toString().trim())
							|| zu.getText().toString().trim() == null
							|| "".equals(zu.getText().toString().trim())) {
						Toast.makeText(this, "请填写完整地址", Toast.LENGTH_SHORT).show();
						return;
			} else if (plantarea.getText().toString().trim() == null
							|| "".equals(plantarea.getText().toString().trim())) {
					Toast.makeText(this, "种植面积不能为空", Toast.LENGTH_SHORT).show();
					return;
			} else {
				// Names are appended in a fixed order (rice, watermelon, corn, grape, vegetables,
				// citrus, beans, strawberry), whatever order they were ticked in; with rice and
				// corn ticked, stype becomes "水稻 玉米" and count is 2.
				int count = 0;
				if (shuidao.isChecked()) {
					stype += "水稻";
					count++;
				}
				if (xigua.isChecked()) {
					stype += " 西瓜";
					count++;
				}
				if (yumi.isChecked()) {
					stype += " 玉米";
					count++;
				}
				if (putao.isChecked()) {
					stype += " 葡萄";
					count++;
				}
				if (shucai.isChecked()) {
					stype += " 蔬菜";
					count++;
				}
				if (ganju.isChecked()) {
					stype += " 柑橘";
					count++;
				}
				if (doujiao.isChecked()) {
					stype += " 豆角";
					count++;
				}
				if (caomei.isChecked()) {
					stype += " 草莓";
					count++;
				}

				// A second guard on the limit, alongside the locking done by check() in the
				// checkbox listener.
				if (count > 3) {
					Toast.makeText(this, "种植品种最多只能选择三种",
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The constructor shows the progress dialog right away, so the task must be
				// created on the UI thread; the "" argument is ignored by doInBackground.
				MyAsyncTask myTask = new MyAsyncTask(this);
				myTask.execute("");
			}
		}
	}

	/**
	 * Back closes this screen and consumes the event; any other key goes to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // 监控/拦截/屏蔽返回键
				finish();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Requests the list of plant types with action "plantType" and stores the names in types.
	 */
	class LoadAsyncTask extends AsyncTask<String, Integer, String> {

		ProgressDialog dialog;
		Context myContext;

		public LoadAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(RegisterActivity.this, "",
					"正在获取数据,请稍等 …", true, true);
			// Overrides the cancelable=true passed to show, so Back cannot close the dialog while
			// the request runs.
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			// Any exception is swallowed, leaving resultData as whatever was assigned before it;
			// after a successful request the thread waits one more second before onPostExecute
			// runs.
			try {
				resultData = InitLoadData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// "success" reads the data array; "405" is reported as a timeout; any other code
				// is a generic failure.
				if ("success".equals(resultStr)) {
					JSONArray array = jo.optJSONArray("data");
					types = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						types[i] = json.getString("PlantType");
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RegisterActivity.this, "获取种植类别数据失败",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(RegisterActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// The dialog is dismissed on both the normal and the exception path; the isShowing
			// guard makes the second dismiss after the catch block harmless.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		/**
		 * Runs on the background thread and posts to the relative "Admin" path through
		 * NetworkService.getPostResult.
		 */
		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "plantType"));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}

	/**
	 * Submits the registration form and turns the server's result code into a message.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {

		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(RegisterActivity.this, "",
					"正在提交数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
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
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// Only "success" leaves this screen; every other code keeps the form filled in so
				// the user can correct it and submit again.
				if ("success".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册成功",
							Toast.LENGTH_SHORT).show();

					Intent intent = new Intent(RegisterActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				} else if ("fail".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册失败",
							Toast.LENGTH_SHORT).show();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册失败，网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else if ("existUsername".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册失败，用户名已注册",
							Toast.LENGTH_SHORT).show();
				}else if ("existTel".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册失败，手机号已注册",
							Toast.LENGTH_SHORT).show();
				} else if ("existIdNumber".equals(resultStr)) {
					Toast.makeText(RegisterActivity.this, "注册失败，身份证已注册",
							Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(RegisterActivity.this, "注册失败，注册出现异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(RegisterActivity.this, "获取注册数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		/**
		 * Reads the field texts directly from the views on the background thread and sends them
		 * untrimmed, even though validation looked at trimmed text.
		 */
		protected String InitData() {
			String realname = name.getText().toString();
			String passWord = password.getText().toString();

			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("realname", realname));
			paramList.add(new BasicNameValuePair("password", passWord));
			paramList.add(new BasicNameValuePair("phone", phone.getText()
					.toString()));
			// Fixed province and city prefix plus the parts with their suffixes; county 岳阳县, town
			// "X", village "Y" and group "3" give "湖南省岳阳市岳阳县X镇Y村3组".
			String address = "湖南省岳阳市"+xian.getText().toString() + zhen.getText().toString() + "镇"
					+ cun.getText().toString() + "村" + zu.getText().toString()+ "组";
			paramList.add(new BasicNameValuePair("address", address));
			paramList.add(new BasicNameValuePair("planttype", stype));
			paramList.add(new BasicNameValuePair("plantarea", plantarea.getText()
					.toString()));
			// Province, city and district go as empty strings because the full address is already
			// in "address".
			paramList.add(new BasicNameValuePair("province", ""));
			paramList.add(new BasicNameValuePair("city", ""));
			paramList.add(new BasicNameValuePair("downtown", ""));
			paramList.add(new BasicNameValuePair("username", username.getText()
					.toString()));
			paramList.add(new BasicNameValuePair("idCard", idCard.getText()
					.toString()));
			paramList.add(new BasicNameValuePair("action", "register"));

			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", stype + "+-------------+" + result);
			// Cleared after the post so the next submission does not append to the previous crop
			// list.
			stype = "";
			return result;
		}
	}

	/**
	 * Running count of checked crop boxes, raised and lowered by onCheckedChanged.
	 */
	private int num = 0;
	/**
	 * Index of the last county picked in the dialog.
	 */
	int which = 0;

	// 设置监听
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		switch (view.getId()) {
		case R.id.shuidao:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.xigua:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.yumi:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.shucai:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.ganju:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.putao:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.doujiao:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		case R.id.caomei:
			if (isChecked) {
				num++;
				check();
			} else {
				num--;
				uncheck();
			}
			break;
		}
	}

	// 恢复全部多选框可选
	public void uncheck() {
		shuidao.setClickable(true);
		xigua.setClickable(true);
		putao.setClickable(true);
		shucai.setClickable(true);
		ganju.setClickable(true);
		doujiao.setClickable(true);
		caomei.setClickable(true);
		yumi.setClickable(true);
	}

	// 已选三种时，其余未选的多选框不可选
	public void check() {
		if (num == 3) {
			if (!shuidao.isChecked()) {
				shuidao.setClickable(false);
			}
			if (!xigua.isChecked()) {
				xigua.setClickable(false);
			}
			if (!putao.isChecked()) {
				putao.setClickable(false);
			}
			if (!shucai.isChecked()) {
				shucai.setClickable(false);
			}
			if (!ganju.isChecked()) {
				ganju.setClickable(false);
			}
			if (!doujiao.isChecked()) {
				doujiao.setClickable(false);
			}
			if (!caomei.isChecked()) {
				caomei.setClickable(false);
			}
			if (!yumi.isChecked()) {
				yumi.setClickable(false);
			}
		}
	}
}
