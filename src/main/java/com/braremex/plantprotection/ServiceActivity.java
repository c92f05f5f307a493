/*
 * Fetches the service types from the server and lists their names; tapping one opens
 * ServiceSubActivity with that entry's id and name. onCreate starts MyAsyncTask, which shows a
 * non-cancelable progress dialog and posts action=serviceType off the main thread. Back on the
 * main thread, it parses the JSON reply into the parallel names and ids lists. ServiceAdapter
 * draws names, so a clicked position indexes both lists alike. The top-right button opens
 * PersonMessageActivity, and the fore button and back key finish.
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

import com.braremex.plantprotection.ui.ServiceSubActivity;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceActivity extends Activity implements View.OnClickListener {

	private LinearLayout firstBtn;

	private ListView listview;
	
	private ServiceAdapter adapter;

	/**
	 * Parallel lists: index i of names and index i of ids come from the same reply entry. If an
	 * entry has "Name" but no "id", names gains one more item than ids before the loop aborts.
	 */
	private List<String> names = new ArrayList<String>();
	
	private List<String> ids = new ArrayList<String>();
	
	/**
	 * Guards adapter creation so that it is built and attached only on the first successful reply.
	 */
	private boolean loadfirst = true;
	
	/**
	 * Unlike the other list screens, last stays visible here and opens PersonMessageActivity.
	 */
	private TextView last,tong,service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.service_activity);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		TextView center = (TextView) findViewById(R.id.center);
		center.setText("服务方案列表");
		
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		listview=(ListView) findViewById(R.id.listview);
		listview.setCacheColorHint(0);
		
        //做进度条
        MyAsyncTask myTask = new MyAsyncTask(this);
        // The dialog is already showing from the task's constructor; the empty-string argument is
        // ignored.
        myTask.execute("");
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				Intent intent=new Intent();
				intent.setClass(ServiceActivity.this, ServiceSubActivity.class);
				Bundle bundle=new Bundle();
				// Both lists are read at the same position, which relies on them staying aligned.
				bundle.putString("id", ids.get(position));
				bundle.putString("name", names.get(position));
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
		case R.id.last:
			Intent intent = new Intent(this, PersonMessageActivity.class);
			startActivity(intent);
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
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			dialog = ProgressDialog.show(ServiceActivity.this, "", "正在获取数据,请稍等 …", true, true);
			// Overrides the cancelable true passed to show(...), so the user cannot dismiss the
			// dialog while loading.
			dialog.setCancelable(false);//设置为不可取消
		}

		@Override
		protected String doInBackground(String... params) {

			// If InitData throws, the exception is swallowed and null is returned. Parsing null
			// then fails in onPostExecute and shows the unstable-network toast.
			String resultData = null;
			try {
				resultData = InitData();//获取数据
				// The pause comes after the reply has arrived, holding the dialog up about one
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
		 * Runs on the main thread. The reply must be a JSON object whose "result" is "success",
		 * "405" (timeout toast) or anything else (no-data toast). Success data is an array of
		 * entries with "Name" and "id".
		 */
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
				//再界面上写分解好的数据
				try{
					JSONObject jo = new JSONObject(result);
					String resultStr =jo.getString("result");
					if("success".equals(resultStr)){
						// A missing "data" array makes array.length() throw into the catch; an
						// empty array adds nothing but still attaches the adapter.
						JSONArray array = jo.optJSONArray("data");
						for(int i = 0;i<array.length();i++){
							JSONObject json = array.optJSONObject(i);
							names.add(json.getString("Name"));
							ids.add(json.getString("id"));
						}
						if(loadfirst){
							loadfirst = false;
							adapter = new ServiceAdapter(ServiceActivity.this,names);
							listview.setAdapter(adapter);
						}
					}else if("405".equals(resultStr)){
						Toast.makeText(ServiceActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ServiceActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					}
				}catch(Exception e){
					Toast.makeText(ServiceActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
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
		 * Posts only action=serviceType through NetworkService and logs the raw reply; it is
		 * called from doInBackground, off the main thread.
		 */
		protected String InitData(){
			String result = "";
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("action","serviceType"));
			String urlStr="Admin";
			result = NetworkService.getPostResult(urlStr,pairs);
			Log.i("msg",result);
			return result;
		}
	}
	
	/**
	 * Adapter built over the activity's names list, inflating R.layout.service_item for each row.
	 */
	class ServiceAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<String> list;
		public ViewHolder viewHolder = null;
		
		public ServiceAdapter(Context mContext,List<String> l) {
			super();
			this.mContext = mContext;
			this.list = l;
		}
		
		public Context getmContext() {
			return mContext;
		}

		public List<String> getList() {
			return list;
		}

		public void setList(List<String> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The row id is the position; the click handler indexes ids and names by position instead.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row and its tagged ViewHolder when convertView is given, inflating a
		 * new row only when it is null.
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
			// Reads the activity's names field rather than list. The two are the same object as
			// built in onPostExecute, but a list passed to setList would not change the drawn
			// text.
			viewHolder.tvName.setText(names.get(position));
			return convertView;
		}

		public class ViewHolder {
			public TextView tvName;
		}
		
	}
}
