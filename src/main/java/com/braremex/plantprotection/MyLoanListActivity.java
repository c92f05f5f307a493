/*
 * Shows the logged-in user's loan application records. onCreate starts MyAsyncTask, which posts a
 * "loanList" request with the user id from the "login" preferences, parses the JSON reply into
 * LoanDTO objects in the activity's loans list and binds that list to the ListView through
 * FridentAdapter. Tapping a row copies that loan's fields into a Bundle and opens MyLoanActivity,
 * and the fore view closes the screen. The adapter holds the same loans list by reference, so a
 * clicked position indexes loans directly.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.LoanDTO;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyLoanListActivity extends Activity implements View.OnClickListener{
	private boolean first=true;
	/**
	 * Filled in onPostExecute and passed to the adapter by reference, so adapter rows and click
	 * positions index the same list.
	 */
	private List<LoanDTO> loans;
	private FridentAdapter adapter;
	private ListView listview;
	private TextView last;
	private LinearLayout firstBtn;
	/**
	 * While true, a successful reply creates the adapter and sets it on the list; it is set to
	 * false at that point.
	 */
	private boolean loadfirst=true;
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myloan_list);
		// The "login" preferences supply the user id that InitData reads on the background thread.
		sp=this.getSharedPreferences("login", MODE_PRIVATE);
		loans=new ArrayList<LoanDTO>();
		// The constructor shows the progress dialog at once; onPostExecute runs on the main thread
		// only after onCreate returns, so listview is already assigned when it is used.
		MyAsyncTask myTask=new MyAsyncTask(MyLoanListActivity.this);
		myTask.execute("");
		TextView textView=(TextView) findViewById(R.id.center);
		textView.setText("贷款申请记录");
		last=(TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		listview=(ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    Intent intent=new Intent(MyLoanListActivity.this,MyLoanActivity.class);
				 Bundle bundle = new Bundle();
				 // "time" carries the trimmed CreateTime, while "decline" carries the server's
				 // "Time" value.
				 bundle.putString("time", loans.get(position).getLoanTime());
				 bundle.putString("money", loans.get(position).getLoanMoney());
				 bundle.putString("decline",loans.get(position).getLoanDecline());
				 bundle.putString("rate", loans.get(position).getLoanRate());
				 bundle.putString("state", loans.get(position).getLoanState());
				 intent.putExtras(bundle);
		         startActivity(intent);
			}
		});
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.fore:
			finish();
			break;
		}
		
	}
	
	/***************************贷款列表的适配器***************************/
	class FridentAdapter extends BaseAdapter{
		private List<LoanDTO> list;
		private Context mContext;
		/**
		 * Reassigned on every getView call; it only ever refers to the holder of the row currently
		 * being bound.
		 */
		public ViewHolder viewHolder = null;
		
		public FridentAdapter(Context mContext,List<LoanDTO> list){
			this.mContext = mContext;
			this.list = list;
		}
		public Context getmContext() {
			return mContext;
		}

		public List<LoanDTO> getList() {
			return list;
		}

		public void setList(List<LoanDTO> list) {
			this.list = list;
		}

		public int getCount(){
			return list.size();
		}
		
		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when there is no recycled view; its two TextViews are
			// cached in a tag so later calls skip findViewById.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.loan_item, null);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.time);
				viewHolder.money=(TextView) convertView
						.findViewById(R.id.money);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// For a money value of 5000, the row reads "金额:5000元".
			viewHolder.money.setText("金额:"+list.get(position).getLoanMoney()+"元");
			
			viewHolder.time.setText("贷款时间:"+list.get(position).getLoanTime());
			
			return convertView;
		}

		public class ViewHolder {
		    public TextView time;
		    public TextView money;
		}
	}
	
	/***************************异步加载数据***************************/
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		public MyAsyncTask(Context context) {
			this.myContext = context;
			// show() is called with cancelable true, then setCancelable(false) stops the back key
			// from closing it, so it closes only in onPostExecute.
			dialog=ProgressDialog.show(MyLoanListActivity.this, "", "正在获取数据,请稍等 …", true, true);
			dialog.setCancelable(false);
		}
		
		@Override
		protected String doInBackground(String... strs) {
			// Stays null if InitData throws; new JSONObject(null) then fails in onPostExecute,
			// which takes its catch branch.
			String rtn = null;
			try{
				rtn = InitData();
				// Holds the result back one second after the reply arrives, keeping the dialog up
				// at least that long.
				Thread.sleep(1000);
			}catch(Exception e){ 
			}
			return rtn;
		}
		@Override
		protected void onPreExecute() {}
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try{
				 JSONObject jo = new JSONObject(result);
				 String resultStr = jo.getString("result");
				 if("success".equals(resultStr)){
					 // optJSONArray returns null when "data" is absent; array.length() then throws
					 // and the catch below runs.
					 JSONArray array =jo.optJSONArray("data");
					 for(int i=0;i<array.length();i++){
					   JSONObject json =array.optJSONObject(i);
					   LoanDTO dto=new LoanDTO();
					   dto.setLoanId(json.getString("id"));
					   dto.setLoanDecline(json.getString("Time"));
					   dto.setLoanMoney(json.getString("Money"));
					   // Keeps the first 11 characters, so "YYYY-MM-DD hh:mm" becomes "YYYY-MM-DD
					   // " with its trailing space; a shorter string throws and aborts the whole
					   // parse.
					   dto.setLoanTime(json.getString("CreateTime").substring(0, 11));
					   // The rate is fixed here and is not read from the reply.
					   dto.setLoanRate("0.8‰");
					   String tempString=json.getString("State");
					   dto.setLoanState(tempString);
					   loans.add(dto);
					 }
					 if(loadfirst){
						 loadfirst=false;
						 adapter = new FridentAdapter(MyLoanListActivity.this,loans);
				         listview.setAdapter(adapter);
					 }
				 }
				 else if("405".equals(resultStr)){
					 // A result of "405" is reported as a timeout, and nothing is added to the
					 // list.
					 Toast.makeText(MyLoanListActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				 }
				 else{
					 Toast.makeText(MyLoanListActivity.this, "暂无贷款信息", Toast.LENGTH_SHORT).show();
				 }
			 }catch(Exception e){
				System.out.print(e);
				                    // If the parse fails partway, entries already added stay in
				                    // loans, but no adapter is set because loadfirst is still
				                    // true.
				                    Toast.makeText(MyLoanListActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
					if(dialog!=null && dialog.isShowing())
						dialog.dismiss();	
			 }
			// Runs on every path; after the catch branch has already dismissed the dialog,
			// isShowing is false and this does nothing.
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
	}
	 /**
	  * Called from doInBackground off the main thread. It sends action=loanList and the stored
	  * user id (0 when none is saved) to the "Admin" path and returns the raw reply string.
	  */
	 protected String InitData(){
		 List <NameValuePair> paramList=new ArrayList<NameValuePair>();
		 paramList.add(new BasicNameValuePair("action","loanList"));
		 paramList.add(new BasicNameValuePair("userId",sp.getInt(EntitySp.USERID, 0)+""));
		 String url="Admin";
		 String result=NetworkService.getPostResult(url, paramList);
		 Log.i("msg", result);
		 return result;
	}
	}

}
