/*
 * Shows a contract text fetched from the server and lets the user accept it before moving on to a
 * form. The caller's extras drive everything: "name" becomes the header title, and an "id" of "1"
 * selects the loan action and loan fields, while any other value selects the protection ones.
 * onCreate starts MyAsyncTask, which posts to the "Admin" method off the UI thread and fills the
 * title and body views in onPostExecute. The agree button toggles isChecked, and submit opens
 * LoanActivity or ProtectionActivity only once it is set, finishing this screen.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AgreementActivity extends Activity implements View.OnClickListener
{
	private String id;
	private String name;
	private TextView tvtitle;
	private TextView content;
	private TextView last;
	private LinearLayout firstBtn;
	private Button agree;
	private Button submit;
	/**
	 * Toggled by the agree button, and submit refuses to go on while it is false. It starts false
	 * on every creation, so the user must tick it each time the screen opens.
	 */
	private boolean isChecked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tong_activity);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras() returns null when the intent carries no extras, so callers must start this
		// activity with "id" and "name" set.
		id = bundle.getString("id");
		name = bundle.getString("name");

		MyAsyncTask myTask;
		myTask = new MyAsyncTask(this);
		// The task starts before tvtitle and content are looked up. This works because
		// onPostExecute runs on the UI thread only after onCreate has returned and both fields are
		// assigned.
		myTask.execute("");

		//设置文字
		TextView center = (TextView) findViewById(R.id.center);
		center.setText(name);
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);
		//返回按钮
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		agree = (Button) findViewById(R.id.agree);
		agree.setOnClickListener(this);

		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

		tvtitle = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
	}

	class MyAsyncTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context)
		{
			myContext = context;
			// The dialog appears as soon as the task object is created. It is made non-cancelable,
			// so only onPostExecute can dismiss it.
			dialog = ProgressDialog.show(AgreementActivity.this, "", "正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params)
		{
			String resultData = null;
			try
			{
				resultData = InitData();
				// The one-second pause keeps the progress dialog up for at least that long after
				// the reply arrives. If InitData throws, resultData stays null.
				Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}

			return resultData;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// The reply is a JSON object whose "result" is "success", "405" or something else.
				// A null or malformed reply throws and lands in the catch below, which shows the
				// unstable-network toast.
				JSONObject jo = new JSONObject(result);
				String acc_state = jo.getString("result");
				if ("success".equals(acc_state))
				{
					// This uses the same id test as InitData, so the fields read match the
					// requested action: "1" reads LoanTitle/LoanContract, and anything else reads
					// the Insurance pair.
					if ("1".equals(id))
					{
						tvtitle.setText(jo.getString("LoanTitle"));
						content.setText(jo.getString("LoanContract"));
					}
					else
					{
						tvtitle.setText(jo.getString("InsuranceTitle"));
						content.setText(jo.getString("InsuranceContract"));
					}
				}
				else if ("405".equals(acc_state))
				{
					Toast.makeText(AgreementActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(AgreementActivity.this, "获取数据出现异常", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				Log.i("msg", e + "");
				Toast.makeText(AgreementActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
			// Runs after both the normal path and the catch, so the dialog is gone whether or not
			// parsing succeeded.
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
		}

		protected String InitData()
		{
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			String method = "Admin";
			if ("1".equals(id))
			{
				paramList.add(new BasicNameValuePair("action", "loan"));
			}
			else
			{
				paramList.add(new BasicNameValuePair("action", "protection"));
			}
			// A blocking network call, reached only from doInBackground and therefore off the UI
			// thread.
			String str = NetworkService.getPostResult(method, paramList);
			Log.i("msg", str);
			return str;

		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.fore:
				finish();
				break;
			case R.id.agree:
				if (!isChecked)
				{
					isChecked = true;
					agree.setBackgroundResource(R.drawable.checkbox_selected);
				}
				else
				{
					isChecked = false;
					agree.setBackgroundResource(R.drawable.checkbox_unselect);
				}
				break;
			case R.id.submit:
				if (!isChecked)
				{
					Toast.makeText(AgreementActivity.this, "您是否同意该合同条款?", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Routes by the same id as the fetch, so the form opened matches the contract
					// the user just accepted.
					if ("1".equals(id))
					{
						Intent intent = new Intent(this, LoanActivity.class);
						startActivity(intent);
						this.finish();
					}
					else
					{
						Intent intent = new Intent(this, ProtectionActivity.class);
						startActivity(intent);
						this.finish();
					}
				}
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled on the down event and finishes directly. Returning true stops the
		// default back handling from also running.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					finish();
					return (true);
			}
		}
		return (super.onKeyDown(keyCode, event));
	}
}
