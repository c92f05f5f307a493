/*
 * Collects a loan application. Name, phone and ID card are prefilled from the login preferences,
 * and the user adds the amount and the term. Submit validates the fields, asks for confirmation
 * and runs MyAsyncTask. The task posts the form with action applyLoan in the background, then
 * reads the JSON result field on the main thread, reports the outcome and closes the screen on
 * success. Its constructor shows the progress dialog, so the task must be created on the main
 * thread.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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

/**
 * 贷款申请
 */
public class LoanActivity extends Activity implements OnClickListener {
	private LinearLayout firstBtn;
	private TextView last;
	private TextView load_name, loan_phone, loan_idCard, loan_money, loan_deline;
	private Button submit_loan;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loan_activity);
		// Keeps the soft keyboard from opening on its own when the screen appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sp = getSharedPreferences("login", MODE_PRIVATE);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("贷款申请");
		last = (TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		load_name = (TextView) findViewById(R.id.load_name);
		load_name.setText(sp.getString(EntitySp.REALNAME, ""));
		loan_phone = (TextView) findViewById(R.id.loan_phone);
		loan_phone.setText(sp.getString(EntitySp.PHONE, ""));
		loan_idCard = (TextView) findViewById(R.id.loan_idCard);
		loan_idCard.setText(sp.getString(EntitySp.IDCARD, ""));
		loan_money = (TextView) findViewById(R.id.loan_money);
		loan_deline = (TextView) findViewById(R.id.loan_deline);

		submit_loan = (Button) findViewById(R.id.submit_loan);
		submit_loan.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			this.finish();
			break;

		case R.id.submit_loan:
			// All five fields must be non-blank after trimming, and only then is the phone
			// checked, so an incomplete form reports missing fields first.
			if (!"".equals(load_name.getText().toString().trim())
					&& !"".equals(loan_phone.getText().toString().trim())
					&& !"".equals(loan_idCard.getText().toString().trim())
					&& !"".equals(loan_money.getText().toString().trim())
					&& !"".equals(loan_deline.getText().toString().trim())) {
				// Check.isPhone decides the phone format; the ID card and the amount get no format
				// check here.
				if (Check.isPhone(loan_phone.getText().toString().trim())) {
					new AlertDialog.Builder(this).setTitle("温馨提示：")
							.setMessage("您确定提交贷款申请吗?")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The task is created inside the dialog callback, on the main
									// thread, which its constructor needs in order to show the
									// progress dialog.
									MyAsyncTask myTask = new MyAsyncTask(LoanActivity.this);
									myTask.execute("");
								}
							})
							.setNegativeButton("取消", null)
							.show();
				} else {
					Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "有必填项未填!", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(LoanActivity.this, "", "正在提交,请稍等 …",
					true, true);
			// Turning off cancel keeps the dialog up until onPostExecute dismisses it.
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// 提交贷款申请到后台
			String resultData = null;
			try {
				// Any exception leaves resultData null; onPostExecute then fails to parse it and
				// shows the data-error toast.
				resultData = InitData();
				// The sleep holds the result back one more second, so the dialog stays visible for
				// at least that long.
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			return resultData;
		}

		@Override
		protected void onPostExecute(String result) {// 主线程UI更新
			System.out.print(result);
			try {
				// The reply must be a JSON object with a string result; success, the timeout code
				// 405 and any other value each get their own toast.
				String res = new JSONObject(result).getString("result");
				if ("success".equals(res)) {
					Toast.makeText(LoanActivity.this, "申请成功,请到个人中心查看", Toast.LENGTH_SHORT).show();
					// Only success closes the form; on any other outcome the entered values stay
					// for another try.
					LoanActivity.this.finish();
				} else if ("405".equals(res)) {
					Toast.makeText(LoanActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoanActivity.this, "提交出现异常", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(LoanActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
			}
			// This runs after the try block, so the dialog is dismissed after every outcome, parse
			// errors included.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// A missing user id is sent as 0.
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
			paramList.add(new BasicNameValuePair("money", loan_money.getText().toString().trim()));
			paramList.add(new BasicNameValuePair("time", loan_deline.getText().toString().trim()));
			paramList.add(new BasicNameValuePair("name", load_name.getText().toString().trim()));
			paramList.add(new BasicNameValuePair("phone", loan_phone.getText().toString().trim()));
			paramList.add(new BasicNameValuePair("idCard", loan_idCard.getText().toString().trim()));
			paramList.add(new BasicNameValuePair("action", "applyLoan"));
			// The login screen uses the same Admin endpoint; the action value tells the requests
			// apart.
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}
}
