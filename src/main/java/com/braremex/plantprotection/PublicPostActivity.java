/*
 * Lets a user publish a forum post with a title, content, a category and a help or share type.
 * onCreate starts LoadAsyncTask, which fetches category names with action "publishPostLoad". Only
 * when that load succeeds do both spinners get adapters and listeners, and those listeners keep
 * the chosen labels in classify and type. Submit checks that title and content are non-blank,
 * hides the keyboard and runs MyAsyncTask, which posts the fields with action "publishPost" and
 * closes the screen on success. Both tasks show a progress dialog from their constructor and
 * dismiss it in onPostExecute.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布新帖
 */
public class PublicPostActivity extends Activity implements View.OnClickListener {
	private Context context = this;
	private TextView last;
	private LinearLayout firstBtn;
	private Spinner post_classify;// 分类
	/**
	 * Built from classifys only after the category load succeeds.
	 */
	private ArrayAdapter<String> post_classify_adapter;// 分类适配器
	private Spinner post_type;// 类型
	/**
	 * classify and type stay null until a spinner selection callback fires, which needs the
	 * adapters that LoadAsyncTask sets. Submit sends whatever values they hold at that moment.
	 */
	private String classify;
	private String type;
	/**
	 * Filled from the server's "data" array and indexed by spinner position.
	 */
	private String classifys[];
	private String types[];
	private EditText postContent;// 输入发布内容
	private EditText post_title;// 输入标题
	private Button submit_post;// 提交
	private SharedPreferences sp;// 获取用户关键信息id
	/**
	 * Holds the time string of the last submit, set in InitData.
	 */
	private String nowTime = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicpost_activity);
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The task starts before the views are looked up. This works because onPostExecute is
		// posted to the main thread and runs only after onCreate returns, by which time post_type
		// and post_classify are assigned.
		LoadAsyncTask myTask = new LoadAsyncTask(this);
		myTask.execute("");
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.center)).setText("发布新帖");
		last = (TextView) findViewById(R.id.last);
		last.setText("取消");
		last.setBackgroundResource(0);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		post_classify = (Spinner) findViewById(R.id.post_classify);
		post_type = (Spinner) findViewById(R.id.post_type);
		// The array order fixes the spinner positions that MyOnItemSelectedListener indexes into.
		types = new String[] { "求救", "分享" };
		postContent = (EditText) findViewById(R.id.postContent);
		post_title = (EditText) findViewById(R.id.post_title);
		submit_post = (Button) findViewById(R.id.submit_post);
		submit_post.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		// Cancel clears only the two text fields, and both spinner selections stay as they are.
		case R.id.last:// 取消
			post_title.setText("");
			postContent.setText("");
			Toast.makeText(context, "已取消", Toast.LENGTH_SHORT).show();
			break;
		case R.id.submit_post:// 提交帖子
			if (post_title.getText() != null
					&& !"".equals(post_title.getText().toString().trim())) {
				if (postContent.getText() != null
						&& !"".equals(postContent.getText().toString().trim())) {
					// Hides the keyboard opened for postContent before the progress dialog
					// appears.
					InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(postContent.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					MyAsyncTask myTask = new MyAsyncTask(this);
					myTask.execute("");
				} else {
					Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			type = types[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class ClassifyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Maps the selected position to the category name loaded from the server.
			classify = classifys[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class LoadAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public LoadAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(PublicPostActivity.this, "",
					"正在加载,请稍等 …", true, true);
			// Not cancelable, so the user waits until the category load finishes.
			dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Exceptions are swallowed, so a failed request yields null, which onPostExecute
			// reports through its catch as "获取数据出错".
			String resultData = null;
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
				if ("success".equals(resultStr)) {
					// For example, data [{"Name":"A"},{"Name":"B"}] gives classifys {"A","B"}. A
					// missing "data" array makes array null, so array.length() throws into the
					// catch, and an item without "Name" also throws.
					JSONArray array = jo.optJSONArray("data");
					classifys = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						classifys[i] = json.getString("Name");
					}
					// The type adapter is set here rather than in onCreate, so after a failed load
					// both spinners stay empty.
					ArrayAdapter<String> post_type_adapter = new ArrayAdapter<String>(
							context, R.layout.spinner_item, types);
					post_classify_adapter = new ArrayAdapter<String>(context,
							R.layout.spinner_item, classifys);
					post_type_adapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					post_classify_adapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					post_type.setAdapter(post_type_adapter);
					post_classify.setAdapter(post_classify_adapter);
					post_type.setOnItemSelectedListener(new MyOnItemSelectedListener());
					post_classify.setOnItemSelectedListener(new ClassifyOnItemSelectedListener());
				} else if ("405".equals(resultStr)) {
					Toast.makeText(PublicPostActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PublicPostActivity.this, "加载出现异常",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(PublicPostActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
			// Runs on every outcome, and the isShowing check prevents a second dismiss after the
			// catch.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// The load request carries only the action, with no user id.
			paramList.add(new BasicNameValuePair("action", "publishPostLoad"));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}
	}

	/**
	 * Submits the post. Its flow mirrors LoadAsyncTask, but success clears the fields and finishes
	 * the activity.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			myContext = context;
			dialog = ProgressDialog.show(PublicPostActivity.this, "",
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
				if ("success".equals(resultStr)) {
					Toast.makeText(PublicPostActivity.this, "发布成功",
							Toast.LENGTH_SHORT).show();
					// The fields are cleared before finish, so the inputs are empty even while the
					// screen closes.
					postContent.setText("");
					post_title.setText("");
					finish();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(PublicPostActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PublicPostActivity.this, "提交出现异常",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(PublicPostActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

		/**
		 * Uses the keys "post_title" and "post_content" with the current spinner labels. userId
		 * falls back to 1, and the time is local in year-month-day hour:minute:second form.
		 */
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "publishPost"));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1) + ""));
			paramList.add(new BasicNameValuePair("post_title", post_title
					.getText().toString()));
			paramList.add(new BasicNameValuePair("post_content", postContent
					.getText().toString()));
			paramList.add(new BasicNameValuePair("classify", classify));
			paramList.add(new BasicNameValuePair("type", type));
			nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			paramList.add(new BasicNameValuePair("time",nowTime));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key press closes the screen and returns true, so the event is consumed. Every
		// other key goes to the default handling.
		boolean b = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;

	}
}
