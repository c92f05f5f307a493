/*
 * Lists the logged-in user's insurance policy records and filters them by order code as the user
 * types. onCreate starts MyAsyncTask, which posts an "insuranceList" request with the user id from
 * the "login" preferences, parses the JSON reply into ProtectDTO objects in protects and binds
 * them through FridentAdapter. A TextWatcher on the search field rebuilds searchlists from
 * protects on each change and swaps in an adapter over whichever list applies. selectListFlag
 * records which list is showing, and the click handler uses it to read the tapped record from the
 * matching list before opening GuaranteeSlipActivity. The fore view closes the screen.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.ProtectDTO;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyProtectActivity extends Activity implements View.OnClickListener{
	private boolean first=true;
	/**
	 * protects holds every record from the reply; searchlists holds only the records whose order
	 * code contains the current search text.
	 */
	private List<ProtectDTO> protects,searchlists;
	private FridentAdapter adapter;
	private ListView listview;
	private ImageView errorImg;
	private EditText searchEdit;
	private TextView last;
	private LinearLayout firstBtn;
	/**
	 * While true, a successful reply creates the adapter over protects; it is set to false at that
	 * point.
	 */
	private boolean loadfirst=true;
    private SharedPreferences sp;
	private int visibleLastIndex = 0;   //最后的可视项索引  
	private int visibleItemCount;       // 当前窗口可见项总数   
	private int notixposition;          // 模糊查询位置
	/**
	 * The click handler reads this flag to choose between searchlists and protects, so it must
	 * change every time the adapter is swapped.
	 */
	private boolean selectListFlag=false;//判断是否处于查询界面   查询true  非查询false
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myprotect_list);
		// Keeps the soft keyboard hidden when the screen opens, even though it contains the search
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sp=this.getSharedPreferences("login", MODE_PRIVATE);
		protects=new ArrayList<ProtectDTO>();
		searchlists=new ArrayList<ProtectDTO>();
		// The constructor shows the progress dialog at once; onPostExecute runs only after
		// onCreate returns, so listview and the other views are assigned by then.
		MyAsyncTask myTask=new MyAsyncTask(MyProtectActivity.this);
		myTask.execute("");
		TextView textView=(TextView) findViewById(R.id.center);
		textView.setText("保单申请记录");
		last=(TextView) findViewById(R.id.last);
		last.setVisibility(View.GONE);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		errorImg=(ImageView) findViewById(R.id.order_error);
		searchEdit=(EditText) findViewById(R.id.searchtitle);
		listview=(ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list read here must be the one the adapter shows; otherwise the position
				// would point at a different record.
				if(selectListFlag){
				    Intent intent=new Intent(MyProtectActivity.this,GuaranteeSlipActivity.class);
					 Bundle bundle = new Bundle();
					 // "decline" carries InsuranceTime, "er" repeats the Coverage value also sent
					 // as "content", and "fei" carries Premium.
					 bundle.putString("decline",searchlists.get(position).getProtectInsuranceTime());
					 bundle.putString("content", searchlists.get(position).getProtectInsuranceContent());
					 bundle.putString("age",searchlists.get(position).getProtectAge());
					 bundle.putString("type", searchlists.get(position).getProtectInsuranceType());
					 bundle.putString("state", searchlists.get(position).getProtectState());
					 bundle.putString("time", searchlists.get(position).getProtectTime());
					 bundle.putString("OrderCode", searchlists.get(position).getProtectCode());
					 bundle.putString("er",searchlists.get(position).getProtectEr());
					 bundle.putString("fei",searchlists.get(position).getProtectFei());
					 intent.putExtras(bundle);
			         startActivity(intent);
				}else{
				 	Intent intent=new Intent(MyProtectActivity.this,GuaranteeSlipActivity.class);
					 Bundle bundle = new Bundle();
					 bundle.putString("decline",protects.get(position).getProtectInsuranceTime());
					 bundle.putString("content", protects.get(position).getProtectInsuranceContent());
					 bundle.putString("age",protects.get(position).getProtectAge());
					 bundle.putString("type", protects.get(position).getProtectInsuranceType());
					 bundle.putString("state", protects.get(position).getProtectState());
					 bundle.putString("time", protects.get(position).getProtectTime());
					 bundle.putString("OrderCode", protects.get(position).getProtectCode());
					 bundle.putString("er",protects.get(position).getProtectEr());
					 bundle.putString("fei",protects.get(position).getProtectFei());
					 intent.putExtras(bundle);
			         startActivity(intent);
				}
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before,
					int count) {
				
				// Cleared first so that each change filters again from the full protects list
				// instead of narrowing the previous result.
				searchlists.clear();
				// Empty text shows the full list again and hides the clear icon.
				if(s.length()==0){
					errorImg.setVisibility(View.GONE);
					adapter=new FridentAdapter(MyProtectActivity.this,protects);
					adapter.notifyDataSetChanged();
					listview.setAdapter(adapter);
					selectListFlag=false;
				}
				else{
					errorImg.setVisibility(View.VISIBLE);
					// Clicking the icon empties the field, which fires this watcher again with
					// length 0 and restores the full list.
					errorImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchEdit.setText("");
					}
				});
					//查询编号
					synchronized(MyProtectActivity.this) {
			        	 // The index restarts at 0 on every change, so every record in protects is
			        	 // checked.
			        	 notixposition=0;
			 			 while(notixposition<protects.size()){
			 				 // Plain substring match on OrderCode: the text "12" matches both
			 				 // "A123" and "9120"; if nothing matches, the list shows no rows.
			 				 if(   (protects.get(notixposition).getProtectCode().indexOf(s.toString())!=-1)){
			 					searchlists.add(protects.get(notixposition));
			 				 }
			 				 notixposition++;
			 			 }
				   }	
				// A new adapter over searchlists is set on each keystroke, and setAdapter rebinds
				// the whole list.
				adapter=new FridentAdapter(MyProtectActivity.this,searchlists);
				adapter.notifyDataSetChanged();
				listview.setAdapter(adapter);
				selectListFlag=true;
			}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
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
	
	/***************************保单列表的适配器***************************/
	class FridentAdapter extends BaseAdapter{
		private List<ProtectDTO> list;
		private Context mContext;
		public ViewHolder viewHolder = null;
		
		public FridentAdapter(Context mContext,List<ProtectDTO> list){
			this.mContext = mContext;
			this.list = list;
		}
		public Context getmContext() {
			return mContext;
		}

		public List<ProtectDTO> getList() {
			return list;
		}

		public void setList(List<ProtectDTO> list) {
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
			
			// The loan_item layout is reused, so the money view shows the insurance type and the
			// time view shows the creation date.
			viewHolder.money.setText("类型:"+list.get(position).getProtectInsuranceType());
			viewHolder.time.setText("投保时间:"+list.get(position).getProtectTime());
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
			dialog=ProgressDialog.show(MyProtectActivity.this, "", "正在获取数据,请稍等 …", true, true);
			// setCancelable(false) overrides the cancelable flag passed to show(), so the dialog
			// closes only in onPostExecute.
			dialog.setCancelable(false);
		}
		
		@Override
		protected String doInBackground(String... strs) {
			// Stays null if InitData throws; parsing null in onPostExecute then fails and takes
			// the catch branch.
			String rtn = null;
			try{
				rtn = InitData();
				// Holds the result back one second, keeping the dialog visible at least that long.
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
					 // A missing "data" array yields null here, so array.length() throws and the
					 // catch runs.
					 JSONArray array =jo.optJSONArray("data");
					 for(int i=0;i<array.length();i++){
					   JSONObject json =array.optJSONObject(i);
					   ProtectDTO dto=new ProtectDTO();
					   dto.setProtectCode(json.getString("OrderCode"));
					   dto.setProtectAge(json.getString("Age"));
					   dto.setProtectInsuranceContent(json.getString("Coverage"));
					   dto.setProtectInsuranceTime(json.getString("InsuranceTime"));
					   String temp=json.getString("State");
					   dto.setProtectState(temp);
					   dto.setProtectInsuranceType(json.getString("InsuranceType"));
					   // Keeps the first 11 characters of CreateTime; a shorter value throws and
					   // aborts the whole parse.
					   dto.setProtectTime(json.getString("CreateTime").substring(0, 11));
					   // Stores the same Coverage value as the insurance content above.
					   dto.setProtectEr(json.getString("Coverage"));
					   dto.setProtectFei(json.getString("Premium"));
					   protects.add(dto);
					 }
					 // On a successful reply, the adapter over protects is created and set here,
					 // and only while loadfirst is still true.
					 if(loadfirst){
						 loadfirst=false;
						 adapter = new FridentAdapter(MyProtectActivity.this,protects);
				         listview.setAdapter(adapter);
					 }
				 }
				 else if("405".equals(resultStr)){
					 Toast.makeText(MyProtectActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				 }
				 else{
					 // Any result other than "success" or "405" is reported as having no policy
					 // records.
					 Toast.makeText(MyProtectActivity.this, "暂无投保信息", Toast.LENGTH_SHORT).show();
				 }
			 }catch(Exception e){
				System.out.print(e);
				                    // After a partial parse, records already added stay in
				                    // protects, and search can still find them, but no adapter is
				                    // set.
				                    Toast.makeText(MyProtectActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
					if(dialog!=null && dialog.isShowing())
						dialog.dismiss();	
			 }
			// Runs on every path; after the catch branch has already dismissed the dialog,
			// isShowing is false and this does nothing.
			if(dialog!=null && dialog.isShowing())
				dialog.dismiss();
	}
	 /**
	  * Runs on the background thread. It sends action=insuranceList and the stored user id (0 when
	  * none is saved) to the "Admin" path and returns the raw reply string.
	  */
	 protected String InitData(){
		 List <NameValuePair> paramList=new ArrayList<NameValuePair>();
		 paramList.add(new BasicNameValuePair("action","insuranceList"));
		 paramList.add(new BasicNameValuePair("userId",sp.getInt(EntitySp.USERID, 0)+""));
		 String url="Admin";
		 String result=NetworkService.getPostResult(url, paramList);
		 Log.i("msg", result);
		 return result;
	}
	}

}
