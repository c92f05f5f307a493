/*
 * Shows the signed-in user's own posts as a paged list, loaded from the server's "Admin" endpoint
 * with action myPublishPost, a pageNum and the user id from the "login" preferences. onCreate
 * starts a MyAsyncTask for page 1; each later page comes from another MyAsyncTask started by the
 * load-more footer button, and pull-to-refresh fetches page 1 again through an inline task. Both
 * paths parse the JSON reply into FriendItemDTO objects kept in the shared friends list, which
 * FridentAdapter displays directly. The handler then refreshes the list and shows or hides the
 * footer by comparing maxpage with count. Tapping a row opens PostCenterActivity with that post's
 * fields.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.FriendItemDTO;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyPublishPostActivity extends Activity implements View.OnClickListener{
	private SharedPreferences sp;
	private MyHeadListView listview;
	private TextView last;
	private LinearLayout firstBtn;
	private FridentAdapter adapter;
	int  number=10; 
	/**
	 * Page number the next MyAsyncTask requests; it starts at 1, grows by one after each
	 * successful page and is reset to 2 by a refresh.
	 */
	int count=1;
	boolean loadfinish=true;
	private String title;
	View foot;
	/**
	 * One list shared with the adapter: page loads append to it and a refresh clears it in place,
	 * so the adapter never needs a new list.
	 */
	private List<FriendItemDTO> friends;	
	/**
	 * Page count taken from the reply's total as total/10+1, or 0 when total is empty; the handler
	 * compares it with count to decide whether the load-more footer stays.
	 */
	int maxpage=1;
	/**
	 * Picks the dialog text, so only the first MyAsyncTask shows the initial-loading message.
	 */
	private boolean first=true;
	/**
	 * Makes the adapter get created and attached once, on the first successful page load.
	 */
	private boolean loadfirst=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.friend_item_activity);
		sp=getSharedPreferences("login", MODE_PRIVATE);		
		// 获取数据
		MyAsyncTask myTask=new MyAsyncTask(MyPublishPostActivity.this);
		// The task's constructor already shows the progress dialog here; friends is created on the
		// next line, before the task's onPostExecute can run on this same UI thread.
		myTask.execute("");
		friends=new ArrayList<FriendItemDTO>();
		
		TextView center=(TextView) findViewById(R.id.center);
		center.setText("发布的帖子");
		
		// 发布帖子
		last=(TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.pen);
		last.setOnClickListener(this);
		
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		
		/* 加载更多 */
		foot = getLayoutInflater().inflate(R.layout.load_more, null);
		// The footer is inflated once and reused; it is attached only when more pages exist.
		Button load_more=(Button)foot.findViewById(R.id.load_more);
		load_more.setOnClickListener(this);
		
		// 初始化listview
		listview = (MyHeadListView) findViewById(R.id.friend_item_list);		
		listview.setCacheColorHint(0);
		//每项点击监听
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				// Row positions are shifted down by one before indexing friends; any position that
				// maps outside the list, such as 0, is ignored.
				int count = position - 1;
				if (count < 0 || count >= friends.size()) return;
				
				Intent intent=new Intent(MyPublishPostActivity.this,PostCenterActivity.class);
				Bundle bundle=new Bundle();		
				bundle.putString("title", friends.get(count).getFriendTitle());
				bundle.putString("time", friends.get(count).getFriendTime());
				bundle.putString("person", friends.get(count).getFriendPerson());
				bundle.putString("type", friends.get(count).getFriendType());
				bundle.putString("content", friends.get(count).getFriendContent());
				bundle.putInt("visit", friends.get(count).getFriendVisit());
				bundle.putInt("id", friends.get(count).getFriendId());
				intent.putExtras(bundle);
				startActivity(intent);
			
			}
		});
		
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Without a network the refresh is ended at once and no request is made.
				boolean networkState=NetworkDetector.detect(MyPublishPostActivity.this);
				if(!networkState){
					Toast.makeText(MyPublishPostActivity.this, "网络不可用，请检测网络连接状态！",  Toast.LENGTH_SHORT).show();	
					listview.onRefreshComplete(); 
				}
				else{
					new AsyncTask<String, Integer, String>() {
						@Override
						protected String doInBackground(String... params) {
							String resultData = null;
							try {
								resultData = InitData();
								// The one-second pause runs on the background thread after the
								// response arrives; any exception here is swallowed and leaves the
								// result null.
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							return resultData;
						}

						@Override
						protected void onPostExecute(String result) {
							System.out.print(result);
							
							try{
								JSONObject jo = new JSONObject(result);
	    						String resultStr=jo.getString("result");
	    						if("success".equals(resultStr)){
	    							// 是否继续加载更多
									if((jo.getString("total")==null)||("".equals(jo.getString("total")))){
										maxpage=0;
									}
									else{
										// Integer division: a total of 25 gives 25/10+1 = 3 pages,
										// and a total of 9 gives 1, which keeps the footer off.
										maxpage=Integer.parseInt(jo.getString("total"))/10+1;
									}
									
	    							JSONArray array = jo.optJSONArray("data");
	    							// Pull-to-refresh always requests page 1 and replaces the list
	    							// contents in place, so the adapter keeps the same list
	    							// object; the next load-more asks for page 2.
	    							friends.clear();
	    							count=2;
									for (int i = 0; i < array.length(); i++) {
										JSONObject json = array.optJSONObject(i);
										// 数据处理
										FriendItemDTO dto = new FriendItemDTO();
										dto.setFriendId(Integer.parseInt(json.getString("id")));
										dto.setFriendContent(json.getString("Content"));
										dto.setFriendType(json.getString("Type"));
										dto.setFriendPerson(json.getString("NickName"));
										dto.setFriendTime(json.getString("CreateTime"));
										dto.setFriendTitle(json.getString("Title"));
										// An empty or blank ClickRate counts as zero visits; any
										// other value must parse as an integer, or the whole reply
										// falls into the catch below.
										if((json.getString("ClickRate")==null)||("".equals(json.getString("ClickRate").toString().trim())))
											dto.setFriendVisit(0);
										else
											dto.setFriendVisit(Integer.parseInt(json.getString("ClickRate")));
										friends.add(dto);
									}
									adapter.notifyDataSetChanged();
									listview.onRefreshComplete(); 
									if(maxpage>1&&listview.getFooterViewsCount()==0){
										listview.addFooterView(foot);
									}
	    						} else if("405".equals(resultStr))
								{
	    							// A result of "405" is reported as a timeout, and any other
	    							// non-success result as no data.
	    							Toast.makeText(MyPublishPostActivity.this, "网络连接超时",  Toast.LENGTH_SHORT).show();
	    							listview.onRefreshComplete();
								}
								else{
									Toast.makeText(MyPublishPostActivity.this, "暂无数据",  Toast.LENGTH_SHORT).show();
									listview.onRefreshComplete();
								}
		    				} catch (Exception e) {
		    					System.out.print(e);
		    					Toast.makeText(MyPublishPostActivity.this, "网络不稳定,请稍后再试",  Toast.LENGTH_SHORT).show();
		    					listview.onRefreshComplete();
							}	
						}
						
						protected String InitData() {
							List<NameValuePair> paramList = new ArrayList<NameValuePair>();
							paramList.add(new BasicNameValuePair("action", "myPublishPost"));
							paramList.add(new BasicNameValuePair("pageNum", "1"));
							// The user id defaults to 1 when none is stored.
							paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1)+""));
							String url ="Admin";
							String response = NetworkService.getPostResult(url, paramList);
							Log.i("msg", response);
							return response;
						}
					}.execute("");
				}				
			}
		});	
		
		
		
		
	}

	/*
	 * 监控按钮的点击事件
	 */
	public void onClick(View v) {
		// load_more starts another MyAsyncTask, which requests page count; fore closes the screen;
		// last opens PublicPostActivity.
		switch(v.getId())
		{
		case R.id.load_more:
			MyAsyncTask myTask=new MyAsyncTask(MyPublishPostActivity.this);
			myTask.execute("");
			break;	
		case R.id.fore:
			MyPublishPostActivity.this.finish();
			break;				
		case R.id.last:
			Intent intent=new Intent(MyPublishPostActivity.this,PublicPostActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/*
	 * 按返回键触发事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down action is handled: it finishes the screen and consumes the
		// event, while other keys get the default handling.
		if(event.getAction() == KeyEvent.ACTION_DOWN  && keyCode == KeyEvent.KEYCODE_BACK) 
		{ 
			MyPublishPostActivity.this.finish();
			return true; 
		} 

		return super.onKeyDown(keyCode, event);
	}	
	
	/*
	 * 自定义listview的Adapter 适配器
	 */
	static class FridentAdapter extends BaseAdapter{
		/**
		 * The adapter keeps the list reference it is given, so changes made to friends appear
		 * after notifyDataSetChanged.
		 */
		private Context mContext;
		private List<FriendItemDTO> list;
		public ViewHolder viewHolder = null;
		
		public Context getmContext() {
			return mContext;
		}

		public List<FriendItemDTO> getList() {
			return list;
		}

		public void setList(List<FriendItemDTO> list) {
			this.list = list;
		}

		public FridentAdapter(Context context, List<FriendItemDTO> list) {
			this.mContext = context;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}
		
		/**
		 * Item ids are simply row positions.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			// New rows inflate friend_item_activity_item and cache their text views in a
			// ViewHolder stored as the view's tag; recycled rows reuse that holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.friend_item_activity_item, null);
				viewHolder.frienditemtype = (TextView) convertView
						.findViewById(R.id.frienditemtype);
				viewHolder.frienditemtitle = (TextView) convertView
						.findViewById(R.id.frienditemtitle);
				viewHolder.frienditemimage = (TextView) convertView
						.findViewById(R.id.frienditemimage);
				viewHolder.frienditemtime = (TextView) convertView
						.findViewById(R.id.frienditemtime);
				viewHolder.frienditemperson = (TextView) convertView
						.findViewById(R.id.frienditemperson);
				viewHolder.frienditemrespond = (TextView) convertView
						.findViewById(R.id.frienditemrespond);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Type 分享 is shown in green as [分享]; every other type, including null, is shown in red
			// as [求救].
			if("分享".equalsIgnoreCase(list.get(position).getFriendType()))
			{
				viewHolder.frienditemtype.setTextColor(mContext.getResources().getColor(R.color.lightgreen));
				viewHolder.frienditemtype.setText("[分享]");				
			}
			else
			{
				viewHolder.frienditemtype.setTextColor(mContext.getResources().getColor(R.color.red));
				viewHolder.frienditemtype.setText("[求救]");
			}
			viewHolder.frienditemrespond.setText("访问:"+list.get(position).getFriendVisit());
			viewHolder.frienditemtitle.setText(list.get(position).getFriendTitle());
			viewHolder.frienditemtime.setText(list.get(position).getFriendTime());
			viewHolder.frienditemperson.setText(list.get(position).getFriendPerson());
			return convertView;
		}

		public class ViewHolder {
			public TextView frienditemtype;
			public TextView frienditemtitle;
			public TextView frienditemimage;
			public TextView frienditemtime;
			public TextView frienditemperson;
			public TextView frienditemrespond;
		}
	}
	
	/*
	 * 自定义异步加载类
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;
		/**
		 * Shows a non-cancelable progress dialog as soon as the task is built, on the calling UI
		 * thread; the first task uses the initial-loading text and later ones the load-more text,
		 * and onPostExecute dismisses it.
		 */
		public MyAsyncTask(Context context)
		{
			myContext=context;
			if(first){
				dialog=ProgressDialog.show(MyPublishPostActivity.this, "", "正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
				first=false;
			}else{
				dialog=ProgressDialog.show(MyPublishPostActivity.this, "", "正在加载更多数据,请稍等 …", true, true);
				dialog.setCancelable(false);	
			}
		}
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
		
		protected void onPreExecute() {
		}

		/**
		 * Appends the parsed page to friends instead of replacing it, then advances count and
		 * sends message 100 to handle, which refreshes the list and the footer.
		 */
		protected void onPostExecute(String result) {
			System.out.print(result);
			try{
				JSONObject jo = new JSONObject(result);
    			String resultStr=jo.getString("result");
    			if("success".equals(resultStr)){
    				// 是否继续加载更多
					if((jo.getString("total")==null)||("".equals(jo.getString("total")))){
						maxpage=0;
					}
					else{
						maxpage=Integer.parseInt(jo.getString("total"))/10+1;
					}
    				JSONArray array = jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						// 数据处理
						FriendItemDTO dto = new FriendItemDTO();
						dto.setFriendId(Integer.parseInt(json.getString("id")));
						dto.setFriendContent(json.getString("Content"));
						dto.setFriendType(json.getString("Type"));
						dto.setFriendPerson(json.getString("NickName"));
						dto.setFriendTime(json.getString("CreateTime"));
						dto.setFriendTitle(json.getString("Title"));
						if((json.getString("ClickRate")==null)||("".equals(json.getString("ClickRate").toString().trim())))
							dto.setFriendVisit(0);
						else
							dto.setFriendVisit(Integer.parseInt(json.getString("ClickRate")));
						friends.add(dto);
					}
  				// Later loads reuse this adapter, which already points at friends.
  				if (loadfirst) {
  					loadfirst=false;
  					// 初始化listview,加载各项
  					adapter = new FridentAdapter(MyPublishPostActivity.this,friends);
  					listview.setAdapter(adapter);
  				}
				
				// count now names the next page to request, so after the first load it is 2.
				count++;
				// 数据加载完成
				handle.sendMessage(handle.obtainMessage(100, ""));
    			}
    			 else if("405".equals(resultStr))
				{
    				Toast.makeText(MyPublishPostActivity.this, "网络连接超时",  Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(MyPublishPostActivity.this, "暂无数据",  Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e) {
				System.out.print(e);
				Toast.makeText(MyPublishPostActivity.this, "网络不稳定,请稍后再试",  Toast.LENGTH_SHORT).show();
				// The dialog is dismissed here and again after the catch; the isShowing check
				// makes the second call skip a dialog that is already gone.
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
		
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "myPublishPost"));
			// count only advances after a successful reply, so a page that failed is requested
			// again on the next tap.
			paramList.add(new BasicNameValuePair("pageNum", (count)+""));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1)+""));
			String url ="Admin";
			String response = NetworkService.getPostResult(url, paramList);
			Log.i("msg", response);
			return response;
		}
	}
	
	/*
	 * 自定义handler 用于刷新列表及加载更多按钮
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread after each successful page. Example: a total of 25 gives
			// maxpage 3; after page 1 count is 2 and the footer is shown; after page 3 count is 4,
			// above 3, and the footer is removed.
			adapter.notifyDataSetChanged();
			loadfinish=true;
			if (maxpage<count) {
				listview.removeFooterView(foot);
			}else if (listview.getFooterViewsCount() == 0) {
				listview.addFooterView(foot);
			}
		}
	};
}
