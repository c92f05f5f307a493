/*
 * Resets a user's password by texting a random verification code to the entered phone number,
 * running a 60-second countdown, and then posting the new password to the server once the typed
 * code matches. The "get code" click sends the SMS and starts a Timer whose ticks go through the
 * handler to the button label; the handler also marks the code expired. The submit click validates
 * the inputs in order and starts MyAsyncTask, which posts the request off the main thread and then
 * interprets the JSON "result" field. Both the top-left button and Back return to LoginActivity.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.Check;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity implements View.OnClickListener {
	private Context context;
	private EditText phone;
	private EditText password, passwordagin;
	private EditText code;
	private Button getcode, submit;
	private Timer timer;
	private TimerTask task;
	private BroadcastReceiver broadcastReceiver;
	private String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	private PendingIntent sentPI;
	/**
	 * -1 until a code is requested, then the code that was sent; the handler sets it to 0 when the
	 * countdown ends, and submit treats 0 as expired.
	 */
	private int codenum = -1;
	private SharedPreferences sp;
	private TextView last;
	private LinearLayout firstBtn;
	/**
	 * Seconds left in the countdown. The timer thread decrements it and the handler reads it on
	 * the main thread.
	 */
	private int time = 60;
	/**
	 * Built during activity construction on the main thread, so messages from the timer thread are
	 * handled on the UI thread, where the button may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				getcode.setText(time + "秒");
				// At zero the button becomes clickable again, the code is invalidated, and the
				// timer stops, so no further ticks arrive.
				if (time == 0) {
					getcode.setText("重新获取");
					getcode.setClickable(true);
					getcode.setBackgroundResource(R.drawable.button_click_bg);
					codenum = 0;
					task.cancel();
					timer.cancel();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.forget_password);
		context = this;
		ExitApplication.getInstance().addActivity(this);
		sp = getSharedPreferences("login", Activity.MODE_PRIVATE);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("获取密码");
		last = (TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		phone = (EditText) findViewById(R.id.phone);
		phone.setText(sp.getString(EntitySp.PHONE, ""));
		password = (EditText) findViewById(R.id.password);
		passwordagin = (EditText) findViewById(R.id.passwordagin);
		code = (EditText) findViewById(R.id.code);
		getcode = (Button) findViewById(R.id.getcode);
		getcode.setOnClickListener(this);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		// A single PendingIntent is reused for every SMS part, so the receiver below runs once per
		// part sent.
		Intent sentIntent = new Intent(SENT_SMS_ACTION);
		sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent receivedIntent) {
				// Only RESULT_OK is handled. Any other send result is ignored without a message.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(context, "短信发送成功", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		registerReceiver(broadcastReceiver, new IntentFilter(SENT_SMS_ACTION));
	}

	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; leaving it out leaks the receiver past the
		// activity.
		unregisterReceiver(broadcastReceiver);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.getcode:
			if (phone.getText().toString() != null
					&& !"".equals(phone.getText().toString())) {
				if (!Check.isPhone(phone.getText().toString().trim())) {
					Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				} else {
					// The countdown restarts from 60 and a new Timer is made on each request,
					// because the previous one was cancelled when it expired.
					time = 60;
					timer = new Timer();
					getcode.setClickable(false);
					getcode.setBackgroundResource(R.drawable.reply_bg);
					SmsManager smsManager = SmsManager.getDefault();
					// six-digit verification code, 0..999999
					codenum = new SecureRandom().nextInt(1000000);
					String s = "[植保软件]您申请密码的验证码为:"+codenum+",请您在60秒内使用,以免过期";
					// divideMessage splits text longer than one SMS into parts, and each part goes
					// to the same number.
					List<String> divideContents = smsManager.divideMessage(s);
					for (String text : divideContents) {
						smsManager.sendTextMessage(phone.getText().toString(),
								null, text, sentPI, null);
					}
					task = new TimerTask() {

						@Override
						public void run() {
							// The message is posted before the decrement, so after about 60
							// one-second ticks the handler sees 0 and ends the countdown.
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);
							time--;
						}
					};
					// The first tick fires one second after the request, then once per second.
					timer.schedule(task, 1000, 1000);
				}
			} else {
				Toast.makeText(context, "手机号不能为空!", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.fore:
			Intent intent = new Intent(context, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.submit:
			if (phone.getText().toString() != null
					&& !"".equals(phone.getText().toString().trim())) {
				if (!Check.isPhone(phone.getText().toString().trim())) {
					Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				} else {
					if (password.getText().toString() != null
							&& !"".equals(password.getText().toString()
									.trim())) {
						// The length is checked on the trimmed text, but the equality check below
						// compares the raw text. For example, "abc12" is rejected with five
						// characters.
						if (password.getText().toString().trim().length() < 6) {
							Toast.makeText(this, "密码长度不能小于6",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!password.getText()
									.toString()
									.equals(passwordagin.getText().toString())) {
								Toast.makeText(context, "两次密码不相同!",
										Toast.LENGTH_SHORT).show();
							} else {
								if (code.getText().toString() != null
										&& !"".equals(code.getText().toString())) {
									// Order matters: an expired code is reported before any
									// comparison with the typed value.
									if (codenum == 0) {
										Toast.makeText(context, "验证码已过期,请重新获取!",
												Toast.LENGTH_SHORT).show();
									} else {
										if (codenum != Integer.parseInt(code
												.getText().toString())) {
											Toast.makeText(context, "验证码不正确!",
													Toast.LENGTH_SHORT).show();
										} else {
											// The countdown is stopped before submitting, so the
											// code cannot expire while the request is in flight.
											task.cancel();
											timer.cancel();
											MyAsyncTask sub = new MyAsyncTask(
													this);
											sub.execute("");
										}
									}
								} else {
									Toast.makeText(context, "请输入验证码!",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						Toast.makeText(context, "密码不能为空!", Toast.LENGTH_SHORT)
								.show();
					}
				}
			} else {
				Toast.makeText(context, "手机号不能为空!", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Carries the reset request to the server and reports its outcome. The progress dialog is
	 * shown as soon as the task is constructed, before execute.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		// 耗时操作需写在这里面
		@Override
		protected String doInBackground(String... params) {
			String json = null;
			// Any exception leaves json null. onPostExecute then fails to parse it and shows the
			// generic data error.
			try {
				json = InitData();
				// Adds a one-second pause after the request before the result reaches
				// onPostExecute.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return json;
		}

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(ForgetPasswordActivity.this, "",
					"正在提交,请稍等 …", true, true);
			// Overrides the cancelable flag passed to show, so the user cannot dismiss the dialog
			// while the request is running.
			dialog.setCancelable(false);
		}

		@Override
		protected void onPreExecute() {
		}

		// 从doInbackground获得返回的数据用于ui设置
		@Override
		protected void onPostExecute(String jsonResult) {
			System.out.print(jsonResult);
			try {
				JSONObject object = new JSONObject(jsonResult);
				String result = object.getString("result");
				// On success, the phone number and new password are stored in the "login"
				// preferences and the user is sent to LoginActivity. "fail" means the number is
				// not registered, and "405" is shown as a timeout.
				if ("success".equals(result)) {
					Toast.makeText(ForgetPasswordActivity.this, "密码已修改,请登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(context, LoginActivity.class);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("phone", phone.getText().toString());
					editor.putString("password", password.getText().toString());
					editor.commit();
					startActivity(intent);
					finish();
				} else if ("fail".equals(result)) {
					Toast.makeText(ForgetPasswordActivity.this, "该手机号没有注册",
							Toast.LENGTH_SHORT).show();
				} else if ("405".equals(result)) {
					Toast.makeText(ForgetPasswordActivity.this, "提交失败，网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ForgetPasswordActivity.this, "提交失败，登录出现异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ForgetPasswordActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss(); // 关闭ProgressDialog
				}
			}
			// Runs on every path. The isShowing check keeps it from dismissing twice after the
			// catch block already did.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss(); // 关闭ProgressDialog
			}
		}

		/**
		 * Runs on the background thread and reads the current field text. It posts the phone,
		 * password, and action "forgetpassword" to the "Admin" endpoint through NetworkService.
		 */
		protected String InitData() {
			String mobile = phone.getText().toString();
			String passWord = password.getText().toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phone", mobile));
			params.add(new BasicNameValuePair("password", passWord));
			params.add(new BasicNameValuePair("action", "forgetpassword"));
			String url = "Admin";
			String json = NetworkService.getPostResult(url, params);
			Log.i("msg", json);
			return json;
		}

	}
	/**
	 * Back goes to LoginActivity, the same as the top-left button, and returns true so the default
	 * finish-only handling is skipped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        if (event.getAction() == KeyEvent.ACTION_DOWN) { 
            switch (keyCode) { 
            case KeyEvent.KEYCODE_BACK: 
            	Intent intent = new Intent(this, LoginActivity.class);
            	startActivity(intent);
            	finish();
                return true; 
            } 
        } 
        return super.onKeyDown(keyCode, event); 
    }
}
