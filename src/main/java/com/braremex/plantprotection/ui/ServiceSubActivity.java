/*
 * Lists the child service items of one parent category and opens a detail screen for the item
 * tapped. onCreate takes the parent id and name from the intent and shows the name as the title.
 * It then starts MyAsyncTask, which posts the "serviceProject" request. The task turns each entry
 * of the reply's data array into a ServiceSubDTO, appends it to services, and attaches
 * ServiceAdapter to the list. A tap indexes the same services list and copies every field, plus
 * the parent name, into the extras for TongActivity.
 */
package com.braremex.plantprotection.ui;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.PersonMessageActivity;
import com.braremex.plantprotection.R;
import com.braremex.plantprotection.dto.ServiceSubDTO;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceSubActivity extends Activity implements OnClickListener{
	
	private ServiceAdapter adapter;
	/**
	 * Stays true until the first successful load attaches the adapter. After that, results are
	 * only appended to services, which the adapter holds by reference.
	 */
	private boolean loadfirst = true;
	private List<ServiceSubDTO> services;
	private ListView listview;
	private TextView last;
	private TextView service;
	private TextView tong;
	private LinearLayout firstBtn;
	
	private String id;//父栏目id
	/**
	 * The parent name is shown as the title and passed on to TongActivity, which changes a label
	 * for one particular name.
	 */
	private String father = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_activity);
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		id = bundle.getString("id");
		TextView center = (TextView)findViewById(R.id.center);
		father = bundle.getString("name");
		center.setText(father);
		
		last = (TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		
		firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		listview = (ListView) findViewById(R.id.listview);
		// A cache colour hint of 0 is transparent, so the list background shows through while
		// scrolling.
		listview.setCacheColorHint(0);
		
		// The list is created before the task starts, so the click handler and the adapter share
		// one list.
		services = new ArrayList<ServiceSubDTO>();
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int positon,
					long id) {
				
				Intent intent = new Intent(ServiceSubActivity.this,TongActivity.class);
				Bundle bundle = new Bundle();
				// Adapter rows map one to one onto services, so the clicked position indexes it
				// directly.
				bundle.putString("id", services.get(positon).getId());
				bundle.putString("name", services.get(positon).getName());
				bundle.putString("title", services.get(positon).getTitle());
				bundle.putString("type", services.get(positon).getType());
				bundle.putString("subType", services.get(positon).getSubType());
				bundle.putString("detail", services.get(positon).getDetail());
				bundle.putString("plant", services.get(positon).getPlant());
				bundle.putString("price", services.get(positon).getPrice());
				bundle.putString("father", father);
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
		// Opens PersonMessageActivity and leaves this screen on the stack.
		case R.id.last:
			Intent intent = new Intent(ServiceSubActivity.this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes on its down event and is consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			myContext = context;
			// The dialog appears as soon as the task is built and the user cannot cancel it, so
			// the list is blocked until onPostExecute dismisses it.
			this.dialog = ProgressDialog.show(ServiceSubActivity.this, "", "正在获取数据,请稍等 …", true, true);
			this.dialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(String... arg0) {
			String resultData = null;

			// Failures are swallowed and return null. The one-second pause comes after the reply,
			// so the progress dialog stays up at least that long.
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
			System.out.print(msg);
			try {
				JSONObject jo = new JSONObject(msg);
				String resultStr = jo.getString("result");					
				if ("success".equals(resultStr)){				
					// optJSONArray gives null when data is absent, and getString throws on any
					// missing key. Either case leaves the loop for the catch before the adapter is
					// attached. DTOs added before the failure stay in services.
					JSONArray array = jo.optJSONArray("data");
					for(int i = 0;i < array.length();i++){
						JSONObject json = array.optJSONObject(i);
						
						//集合
						ServiceSubDTO dto = new ServiceSubDTO();
						dto.setId(json.getString("id"));
						dto.setName(json.getString("Name"));
						dto.setType(json.getString("Type"));
						dto.setDetail(json.getString("Detail"));
						dto.setPlant(json.getString("Plant"));
						dto.setSubType(json.getString("SubType"));
						dto.setPrice(json.getString("Price"));
						dto.setTitle(json.getString("Title"));
						
						services.add(dto);
					}
					
					if(loadfirst){
						loadfirst = false;	
						adapter = new ServiceAdapter(ServiceSubActivity.this,services);
						listview.setAdapter(adapter);
					} 
					
				}else if ("405".equals(resultStr)) {
					Toast.makeText(ServiceSubActivity.this, "网络连接超时", Toast.LENGTH_SHORT)
							.show();
				}else{
					Toast.makeText(ServiceSubActivity.this,"暂无数据", Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				Toast.makeText(ServiceSubActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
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
			// Only the parent id and the action name are sent, and the reply is logged before it
			// is returned.
			paramList.add(new BasicNameValuePair("id", id));
			paramList.add(new BasicNameValuePair("action", "serviceProject"));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;

		}
	}
	
	/**
	 * Renders each ServiceSubDTO as a single row that shows only its name.
	 */
	class ServiceAdapter extends BaseAdapter{

		public ViewHolder viewHolder = null;
		private Context mContext;
		private List<ServiceSubDTO> list;
		
		public ServiceAdapter(Context mContext, List<ServiceSubDTO> list) {
			super();
			this.mContext = mContext;
			this.list = list;
		}
		public Context getmContext() {
			return mContext;
		}
		public List<ServiceSubDTO> getList() {
			return list;
		}
		public void setList(List<ServiceSubDTO> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are recycled. A view is inflated only when none is passed in, and its
			// ViewHolder is kept in the tag so reuse skips the findViewById lookup.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.service_item, null);
				viewHolder.tvName = (TextView)convertView.findViewById(R.id.textview);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.tvName.setText(list.get(position).getName());
			return convertView;
		}
		
		public class ViewHolder {
			public TextView tvName;
		}
	}
	
}
