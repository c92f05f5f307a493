/*
 * Fetches the rules for the id passed in the launching intent and lists their names; tapping a
 * rule opens RuleContentActivity with that rule's id and name. onCreate reads the "id" and "title"
 * extras and starts MyAsyncTask. That task shows a non-cancelable progress dialog and posts the
 * request off the main thread. Back on the main thread, it parses the JSON reply into RuleDTO
 * objects and appends them to the shared rules list. ServiceAdapter reads that same list object,
 * so a clicked position indexes rules directly. The fore button and the back key both finish the
 * activity.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.RuleDTO;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RuleListActivity extends Activity implements View.OnClickListener {

	/**
	 * Top-left bar area; tapping it closes the screen through onClick.
	 */
	private LinearLayout firstBtn;

	private ListView listview;
	
	private ServiceAdapter adapter;
	
	/**
	 * Shared by reference with the adapter and the click handler; onPostExecute only appends to
	 * it, never clears it.
	 */
	private List<RuleDTO> rules;
	
	/**
	 * Sent as the "id" form parameter of the request built in InitData.
	 */
	private String id;
	
	/**
	 * Guards adapter creation so that it is built and attached only on the first successful reply.
	 */
	private boolean loadfirst = true;
	
	/**
	 * Title passed in by the caller and shown in the centre header.
	 */
	private String father = "";
	
	private TextView last;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.rule_list_activity);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// getExtras returns null when the intent carries no extras, so this screen must be started
		// with a bundle holding "id" and "title".
		id=bundle.getString("id");
		
		TextView center = (TextView) findViewById(R.id.center);
		
		father = bundle.getString("title");
		
		center.setText(father);
		
		last = (TextView) findViewById(R.id.last);
		// The background is set, but the next line hides the view, so it never shows or takes
		// clicks here.
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setVisibility(View.GONE);//去掉右上角小图标
		
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		listview=(ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(0);
		// Must exist before the task runs, because onPostExecute appends into it.
		rules = new ArrayList<RuleDTO>();
        //做进度条
        MyAsyncTask myTask = new MyAsyncTask(this);
        // The task's constructor has already shown the progress dialog; the empty-string argument
        // is ignored by doInBackground.
        myTask.execute("");
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				Intent intent=new Intent();
				intent.setClass(RuleListActivity.this, RuleContentActivity.class);
				Bundle bundle=new Bundle();
				// The rule id is turned into a string by concatenation with an empty string.
				bundle.putString("id", rules.get(position).getRuleId()+"");
				bundle.putString("title", rules.get(position).getRuleName());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		}
	}

	/**
	 * Consumes only the down event of the back key, finishing the activity; every other key or
	 * action goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 做进度条
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Shown in the constructor and dismissed at the end of onPostExecute.
		 */
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			// show(...) is passed cancelable true, but the next line overrides it, so the dialog
			// cannot be dismissed by the user while loading.
			dialog = ProgressDialog.show(RuleListActivity.this, "", "正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);//设置为不可取消
		}

		@Override
		protected String doInBackground(String... params) {

			// If InitData throws, the exception is swallowed and null is returned. new
			// JSONObject(null) then throws in onPostExecute, which shows the unstable-network
			// toast.
			String resultData = null;
			try {
				resultData = InitData();//获取数据
				// The pause comes after the reply has arrived, keeping the dialog up about one
				// second longer.
				Thread.sleep(1000);// 睡眠1秒 
			} catch (Exception e) {
			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {
			//在doInBackground 执行前被调用
		}

		/**
		 * Runs on the main thread. The reply must be a JSON object with a "result" string:
		 * "success" reads the "data" array, "405" shows a timeout toast, and anything else shows a
		 * no-data toast. Malformed input lands in the catch.
		 */
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
				//再界面上写分解好的数据
				try{
					JSONObject jo = new JSONObject(result);
					String resultStr =jo.getString("result");
					if("success".equals(resultStr)){
						// optJSONArray gives null when "data" is absent, and array.length() then
						// throws into the catch. An empty array adds no rows but still attaches
						// the adapter.
						JSONArray array = jo.optJSONArray("data");
						for(int i = 0;i<array.length();i++){
							JSONObject json = array.optJSONObject(i);
							RuleDTO dto = new RuleDTO();
							// getString throws on a missing "id" or "Title". The loop then stops,
							// and rows already added stay in rules, but on the first load the
							// adapter is not attached.
							dto.setRuleId(json.getString("id"));
							dto.setRuleName(json.getString("Title"));
							rules.add(dto);
						}
						if(loadfirst){
							loadfirst = false;
							adapter = new ServiceAdapter(RuleListActivity.this,rules);
							listview.setAdapter(adapter);
						}
					}else if("405".equals(resultStr)){
						Toast.makeText(RuleListActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(RuleListActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					System.out.println("----------------"+e);
					Toast.makeText(RuleListActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
					// After this dismissal, the check below finds the dialog no longer showing and
					// skips it.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}


			//在doInBackground 执行完成后被调用用来刷新界面
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		/**
		 * Posts the form pairs id and action=getPolicyList through NetworkService and logs the raw
		 * reply. It is called only from doInBackground, off the main thread.
		 */
		protected String InitData(){
			String result = "";
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("id",id));
			pairs.add(new BasicNameValuePair("action","getPolicyList"));
			String urlStr="Admin";
			result = NetworkService.getPostResult(urlStr,pairs);
			Log.i("msg",result);
			return result;
		}
	}
	
	/**
	 * Adapter over the activity's RuleDTO list; each row inflates R.layout.service_item and shows
	 * the rule's name.
	 */
	class ServiceAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<RuleDTO> list;
		public ViewHolder viewHolder = null;
		
		public ServiceAdapter(Context mContext,List<RuleDTO> l) {
			super();
			this.mContext = mContext;
			this.list = l;
		}
		
		public Context getmContext() {
			return mContext;
		}

		public List<RuleDTO> getList() {
			return list;
		}

		public void setList(List<RuleDTO> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The row id is simply the position; the click handler ignores it and indexes rules by
		 * position.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row and the ViewHolder tagged on it when convertView is given. It
		 * inflates and tags a new row only when convertView is null; the viewHolder field is
		 * overwritten on every call.
		 */
		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.service_item, null);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.tvName.setText(list.get(position).getRuleName());
			return convertView;
		}

		public class ViewHolder {
			public TextView tvName;
		}
		
	}
}
