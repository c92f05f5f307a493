/*
 * Signs the user in. The login button checks the network and the fields, then MyAsyncTask posts
 * the username, the password and action login in the background. On the main thread
 * MenuActivity.saveUser turns the reply into a status string. On success or zhuanjia the
 * credentials are saved and MainIndexActivity opens; any other code shows an error toast. Register
 * and forgot-password replace this screen rather than open on top of it.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 登录界面
 * 
 * @ClassName: LoginActivity
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText login_name;// 用户名
	private EditText login_password;// 密码
	private CheckBox remember;// 自动登录
	private TextView forget;// 忘记密码
	private Button login_btn;// 登录
	private Button register_btn;// 注册
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		login_name = (EditText) findViewById(R.id.login_name);
		login_password = (EditText) findViewById(R.id.login_password);
		remember = (CheckBox) findViewById(R.id.remember);
		forget = (TextView) findViewById(R.id.forget);
		forget.setOnClickListener(this);
		login_btn = (Button) findViewById(R.id.login_btn);
		login_btn.setOnClickListener(this);
		register_btn = (Button) findViewById(R.id.register_btn);
		register_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			// The network is checked first, so an offline device gets the network toast even when
			// the fields are empty.
			boolean networkState = NetworkDetector.detect(this);
			if (!networkState) {
				Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
			} else if ("".equals(login_name.getText().toString().trim())
					|| "".equals(login_password.getText().toString().trim())) {
				Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
			} else {
				MyAsyncTask myTask = new MyAsyncTask(this);
				myTask.execute("");
			}
			break;
		case R.id.register_btn:
			// 注册和找回密码完成后都会重新打开登录界面
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
			break;
		case R.id.forget:
			startActivity(new Intent(this, ForgetPasswordActivity.class));
			finish();
			break;
		}
	}

	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		String name;
		String password;

		public MyAsyncTask(Context context) {
			myContext = context;
			name = login_name.getText().toString().trim();
			// The name is trimmed but the password is taken as typed, so spaces around it stay
			// part of it. Both are read here, on the main thread, before the task runs.
			password = login_password.getText().toString();
			dialog = ProgressDialog.show(LoginActivity.this, "", "正在登录,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				// Any exception leaves resultData null, and that null is passed on to
				// onPostExecute as it is.
				resultData = InitData();
			} catch (Exception e) {
			}
			return resultData;
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				// 与MenuActivity.ComeAsyncTask保存相同的用户信息
				String resultStr = MenuActivity.saveUser(sp, result);
				// zhuanjia is accepted as a second success code alongside success.
				if ("success".equals(resultStr) || "zhuanjia".equals(resultStr)) {
					// 保存登录名、密码; 勾选"自动登录"时下次启动跳过登录界面
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(EntitySp.LOGINNAME, name);
					editor.putString(EntitySp.PASSWORD, password);
					// The stored value is the opposite of the checkbox: checked saves false and
					// unchecked saves true.
					editor.putBoolean(EntitySp.REMEMBER, !remember.isChecked());
					// commit() writes synchronously, so the values are stored before
					// MainIndexActivity starts.
					editor.commit();
					startActivity(new Intent(LoginActivity.this, MainIndexActivity.class));
					// Finishing here means back from the main screen does not return to the login
					// form.
					finish();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(LoginActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "登录失败,用户名或密码错误", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(LoginActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
			}
			// Runs after every outcome, including a parse or save exception.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("username", name));
			paramList.add(new BasicNameValuePair("password", password));
			paramList.add(new BasicNameValuePair("action", "login"));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}
}
