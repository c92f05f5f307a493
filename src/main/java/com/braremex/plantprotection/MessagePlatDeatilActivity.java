/*
 * Shows one message-board post whose fields arrive as extras on the launching Intent, loads its
 * replies from the server, and lets the user send a new reply. onCreate calls findId, which binds
 * the views, fills the header from the extras, starts MyAsyncTask to fetch replies and loads the
 * post image through AsyncBitmapLoader. Replies live in the visitors list, which PostCenterAdapter
 * shows. MyAsyncTask fills that list from the server response, and ReplyAsyncTask adds the user's
 * own reply to it locally once the server reports success. After each change,
 * setListViewHeightBasedOnChildren sets the ListView's height so that every row is shown.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.VisitorDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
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

public class MessagePlatDeatilActivity extends Activity implements View.OnClickListener{
	private LinearLayout firstBtn;
	private TextView last,title,type,time,content,phone,name;
	private ListView listview;
	private SharedPreferences sp;
	/**
	 * The adapter is given this same list object, so adding to it and then calling
	 * notifyDataSetChanged or resizing the ListView is enough to show new rows.
	 */
	private List<VisitorDTO> visitors;
	private PostCenterAdapter adapter;
	int number = 10;
	int count = 1;
	int fatherId = 0;
	private Button submit_reply;
	private EditText postContent;
	private ScrollView scroll;
	private int postId;
	private boolean first = true;
	private boolean firstload = true;
	private ImageView image;
	/**
	 * Post id taken from the "id" extra; it is sent as platId when fetching replies and as postId
	 * when replying.
	 */
	private int sid;
	/**
	 * Formatted once, when the activity object is created; both the reply request and the locally
	 * added reply row use this same timestamp.
	 */
	private String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	/**
	 * Image file name from the extras; it is appended to EntitySp.IMAGEPATH both for loading the
	 * picture and for the external viewer.
	 */
	private String simage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageplat_detail_activity);
		// Keeps the soft keyboard hidden when the screen opens, even though postContent can take
		// focus.
		this.getWindow().setSoftInputMode(
				  WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		visitors = new ArrayList<VisitorDTO>();
		// The "login" preferences supply the user id, photo, level and nickname used when
		// replying.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		findId();
		// Set after findId because phone is only assigned there.
		phone.setOnClickListener(this);
	}
	
	public   void   findId(){
		((TextView)findViewById(R.id.center)).setText("详情");
		//设置标志按钮不可见
		last = ((TextView)findViewById(R.id.last));
		last.setVisibility(View.GONE);
		firstBtn = ((LinearLayout) findViewById(R.id.fore));
		firstBtn.setOnClickListener(this);	
		 
		postContent = (EditText) findViewById(R.id.postContent);
		scroll = (ScrollView) findViewById(R.id.scroll);	
		submit_reply = (Button) findViewById(R.id.submit_reply);
		submit_reply.setOnClickListener(this);
		image = (ImageView) findViewById(R.id.messageplatimage);
		image.setOnClickListener(this);
		
		type = (TextView) findViewById(R.id.messageplattype);	
		title = (TextView) findViewById(R.id.messageplattitle);
		content = (TextView) findViewById(R.id.messageplatcontent);
		name = (TextView) findViewById(R.id.messageplatName);	
		time = (TextView) findViewById(R.id.messageplattime);
		phone = (TextView) findViewById(R.id.detailPhone);	
		listview = (ListView) findViewById(R.id.detaillistview);
		listview.setCacheColorHint(0);
		
		// The adapter shares the visitors list, which is still empty at this point.
		adapter = new PostCenterAdapter(this,visitors);
		listview.setAdapter(adapter);
		
		Intent intent = getIntent();
    	Bundle bundle = intent.getExtras();
    	String stitle = bundle.getString("title");
    	String stime = bundle.getString("time");
    	String scontent = bundle.getString("detail");
    	String stype = bundle.getString("type");
    	String sphone = bundle.getString("phone");
    	String sname = bundle.getString("name");
    	// The id is read as an int; the other extras are read as strings.
    	sid = bundle.getInt("id");
    	simage = bundle.getString("image");   	
    	
    	// Constructing the task already shows the progress dialog, so this must run on the UI
    	// thread; the fetch runs while the header below is filled.
    	MyAsyncTask myTask = new MyAsyncTask(this);							
		myTask.execute("");
		
		// Only a non-blank image name triggers a download; null or blank shows the default
		// drawable.
		if(simage != null && !"".equals(simage.trim())){
			AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
			// The callback sets whatever bitmap the loader delivers later, and the return value
			// decides what the view shows until then.
			Bitmap bitmapManage = asyncBitmapLoader.loadBitmap(image, EntitySp.IMAGEPATH + simage,
	            new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						image.setImageBitmap(bitmap);
	     			}
	             }
	         );
			//需要首先下载图片
			if (bitmapManage == null) {
				image.setImageResource(R.drawable.floaw);
	        } else {
	        	image.setImageBitmap(bitmapManage);
	        }
		}else{
			image.setImageResource(R.drawable.floaw);
		}
		
    	image.setScaleType(ImageView.ScaleType.FIT_XY);
    	name.setText("姓名:"+sname);
    	phone.setText(sphone);
    	title.setText(stitle);
    	// The type is shown in square brackets, for example "[求购]".
    	type.setText("["+stype+"]");
    	time.setText("发布时间:"+stime);
    	content.setText(scontent);
    	// Only the exact type 求购 gets light green; any other type, including a null one, gets dark
    	// red.
    	if("求购".equalsIgnoreCase(stype)){
    		type.setTextColor(this.getResources().getColor(R.color.lightgreen));
    	}else{
    		type.setTextColor(this.getResources().getColor(R.color.darkred));
    	}
    	
	}	
	 //动态设置listview的高度  
    public void setListViewHeightBasedOnChildren(ListView listView) {  

    	 // Sums the measured height of every row, using the activity's adapter field, and adds one
    	 // divider for each gap. For example, 3 rows of 120 px with a 2 px divider give 360 + 2 ×
    	 // 2 = 364.
    	 if(listView!=null){  
    	     int totalHeight = 0;  
    	   for (int i = 0; i < adapter.getCount(); i++) {  
    	    // adapter.getCount()返回数据项的数目  
    	     View listItem = adapter.getView(i, null, listView);  
    	     // measure(0, 0) passes an UNSPECIFIED spec in both directions, so each row reports
    	     // its natural height.
    	     listItem.measure(0, 0); // 计算子项View 的宽高  
    	      totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度  
    	     }  
    	 ViewGroup.LayoutParams params = listView.getLayoutParams();  
    	    params.height = totalHeight+ (listView.getDividerHeight() * (adapter.getCount()-1));  
    	    // listView.getDividerHeight()获取子项间分隔符占用的高度  
    	    // params.height最后得到整个ListView完整显示需要的高度  
    	    listView.setLayoutParams(params);  
    	 }
    } 
    
	 //回复评论
	class ReplyAsyncTask extends AsyncTask<String, Integer, String> {

		Context myContext;
		ProgressDialog dialog;

		public ReplyAsyncTask(Context _context) {
			myContext = _context;
		}

		@Override
		protected String doInBackground(String... param) {
			// Runs the POST off the UI thread, then waits one second. An exception leaves the
			// result null, and new JSONObject(null) then throws in onPostExecute, which shows the
			// unstable-network toast.
			String resultData = null;
			try {				
				resultData = InitReplyData();		        
				Thread.sleep(1000); // 在子线程里面做个延时操作
			} catch (Exception e) {				
			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {	
				// The reply expects JSON whose "result" is "success", "405" for a timeout, or
				// anything else for a failure.
				JSONObject jo = new JSONObject(result);
	    	    String resultStr = jo.getString("result");
	    	    if("success".equals(resultStr)){
					Toast.makeText(MessagePlatDeatilActivity.this, "回复成功",
						Toast.LENGTH_SHORT).show();
					
					// On success the row is built locally instead of fetching again: the id is
					// fixed at 1, and the photo, level (default 1) and nickname come from
					// preferences. The content must be read before postContent is cleared a few
					// lines below.
					VisitorDTO dt = new VisitorDTO();
					dt.setVisitorId(1);dt.setVisitorImage(sp.getString(EntitySp.PHOTO, ""));
					dt.setVisitorLevel(sp.getInt(EntitySp.LEVEL, 1));
					dt.setVisitorName(sp.getString(EntitySp.NICKNAME, ""));
					dt.setVisitorTime(nowTime);dt.setVisitorContent(postContent.getText().toString());
					visitors.add(dt);
					adapter.notifyDataSetChanged();
					postContent.setText("");
					
					// Shown again because the fetch may have hidden the list when there were no
					// replies, then resized to include the new row.
					listview.setVisibility(View.VISIBLE);setListViewHeightBasedOnChildren(listview);
					// Posted to the main looper so the scroll runs after the current pass, once
					// the height change has been queued.
					handler.post(new Runnable() {
						@Override
						public void run() {
							scroll.fullScroll(View.FOCUS_DOWN);
						}
					});
					
					
				}else if("405".equals(resultStr)){
					Toast.makeText(MessagePlatDeatilActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(MessagePlatDeatilActivity.this, "提交出现异常",
							Toast.LENGTH_SHORT).show();
				}	
				
			} catch (Exception e) {
				Log.i("msg",""+e);
				Toast.makeText(MessagePlatDeatilActivity.this, "网络不稳定,请稍后重试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// 网络请求
		protected String InitReplyData() {
			// Request fields: action platReply, the user id from preferences (default 1), the post
			// id, the typed text and nowTime, posted to the relative "Admin" endpoint through
			// NetworkService.
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "platReply"));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1)+""));
			paramList.add(new BasicNameValuePair("postId", sid+""));
			paramList.add(new BasicNameValuePair("content", postContent.getText().toString()+""));
			paramList.add(new BasicNameValuePair("time", nowTime));
			String url ="Admin";			
			String str=NetworkService.getPostResult(url,paramList);
			Log.i("msg",str);
			return str;
		}
	}
	

    public void onClick(View view){
		switch (view.getId()) {
		case R.id.submit_reply:
			// Trimmed first, so text made only of whitespace also gets the "please enter content"
			// toast and sends nothing.
			String content = postContent.getText().toString().trim();	
			if(content == null || "".equals(content)){
				Toast.makeText(MessagePlatDeatilActivity.this, "请输入内容",
						Toast.LENGTH_SHORT).show();
			}else {				
				//收起软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    	// Hides the keyboard before sending so the reply row and the scroll to the bottom
		    	// are not covered.
		    	imm.hideSoftInputFromWindow(postContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    	ReplyAsyncTask	myTask = new ReplyAsyncTask(MessagePlatDeatilActivity.this);							
				myTask.execute("");
			}
			break;
		case R.id.messageplatimage:
			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(EntitySp.IMAGEPATH+simage);
			in.setDataAndType(uri,"image/*");
			startActivity(in);
			
			break;
			
		case R.id.detailPhone:
			// ACTION_CALL dials at once instead of opening the dialer, which needs the CALL_PHONE
			// permission.
			Intent dialIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phone.getText().toString()));
			startActivity(dialIntent);
			break;
			
		case R.id.fore:
			finish();	
			break;
		default:
			break;
		}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the screen, just as the fore button does.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 获取评论列表
		class MyAsyncTask extends AsyncTask<String, Integer, String> {

			Context myContext;
			ProgressDialog dialog;

			public MyAsyncTask(Context _context) {
				myContext = _context;
				// The dialog is created in the constructor and not in onPreExecute.
				// setCancelable(false) overrides the cancelable argument passed to show, so the
				// user cannot dismiss the dialog while the fetch runs.
				dialog = ProgressDialog.show(MessagePlatDeatilActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
			}

			@Override
			protected String doInBackground(String... param) {
				String resultData = null;
				try {				
					// Same pattern as the reply task: a POST, a one-second wait, and null on any
					// exception.
					resultData = InitData();		        
					Thread.sleep(1000); // 在子线程里面做个延时操作
				} catch (Exception e) {				
				}
				return resultData;
			}

			@Override
			protected void onPreExecute() {
			}

			@SuppressWarnings("unused")
			@Override
			protected void onPostExecute(String result) {
				System.out.print(result);
				try {	
					JSONObject jo = new JSONObject(result);
		    	    String resultStr = jo.getString("result");
		    	    if("success".equals(resultStr)){
						// Each element becomes a VisitorDTO. A missing key or a non-numeric id
						// ends the loop in the catch branch, and rows added before that stay in
						// visitors.
						JSONArray array = jo.optJSONArray("data");
						for (int i = 0; i < array.length(); i++) {							
							JSONObject json = array.optJSONObject(i);
							VisitorDTO dt = new VisitorDTO();
							dt.setVisitorId(Integer.parseInt(json.getString("id")));
							dt.setVisitorImage(json.getString("Pic"));
							// A blank Level defaults to 1; for example "" gives 1 and "3" gives 3.
							if(json.getString("Level") == null|| "".equals(json.getString("Level").toString().trim())){
								dt.setVisitorLevel(1);
							}else{
								dt.setVisitorLevel(Integer.parseInt(json.getString("Level")));
							}
							dt.setVisitorName(json.getString("Nickname"));
							dt.setVisitorTime(json.getString("Time"));
							dt.setVisitorContent(json.getString("Content"));
							visitors.add(dt);
						}
						
						// An empty array hides the list; otherwise it is shown and sized to fit
						// every row.
						if(array.length() == 0){
							listview.setVisibility(View.GONE);
						}else{
							listview.setVisibility(View.VISIBLE);
							setListViewHeightBasedOnChildren(listview);
						}
						
						
					}else if("405".equals(resultStr)){
						Toast.makeText(MessagePlatDeatilActivity.this, "网络连接超时",
								Toast.LENGTH_SHORT).show();
					}
					else{
						// Any result other than success or 405 is shown as a "no comments yet"
						// toast.
						Toast.makeText(MessagePlatDeatilActivity.this, "暂无评论",
								Toast.LENGTH_SHORT).show();
					}		    	    
					
				} catch (Exception e) {
					System.out.print(e);
					Toast.makeText(MessagePlatDeatilActivity.this, "网络不稳定,请稍后重试",
							Toast.LENGTH_SHORT).show();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			// 网络请求
			protected String InitData() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				// Asks for the replies of this post via action replyPlat and platId.
				paramList.add(new BasicNameValuePair("action", "replyPlat"));
				paramList.add(new BasicNameValuePair("platId", sid+""));
				String url ="Admin";			
				String str=NetworkService.getPostResult(url,paramList);
				return str;
			}
		}

		/**
		 * Renders each VisitorDTO as a row with a round avatar, a name, a level text and icon, a
		 * time and content, using the view holder pattern.
		 */
		class PostCenterAdapter extends BaseAdapter{
			private Context mContext;
			private List<VisitorDTO> list;
			private AsyncBitmapLoader asyncBitmapLoader;
			
			
			public PostCenterAdapter(Context mContext, List<VisitorDTO> list) {
				super();
				this.mContext = mContext;
				// Keeps a reference to the caller's list, not a copy, so getCount follows the
				// activity's additions.
				this.list = list;
				// One loader serves every row.
				asyncBitmapLoader = new AsyncBitmapLoader();
			}
			public Context getmContext() {
				return mContext;
			}
			public List<VisitorDTO> getList() {
				return list;
			}
			public void setList(List<VisitorDTO> list) {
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
			public View getView(final int position, View contentView, ViewGroup arg2) {
				// A row is inflated only when no recycled view is given, and its child views are
				// cached in the tag so later calls skip findViewById.
				if (contentView == null) {
					// viewHolder is an adapter field that each call overwrites, so it is only
					// meaningful within the current call.
					viewHolder = new ViewHolder();
					contentView = LayoutInflater.from(mContext).inflate(
							R.layout.postcenter_activity_item, null);
					viewHolder.image = (ImageView) contentView.findViewById(R.id.personImage);
					viewHolder.name = (TextView) contentView.findViewById(R.id.personname);
					viewHolder.levelimg = (ImageView) contentView.findViewById(R.id.personLevelimg);
					viewHolder.level = (TextView) contentView.findViewById(R.id.personlevel);
					viewHolder.reply = (ImageView) contentView.findViewById(R.id.visitor_reply);
					viewHolder.tvTime = (TextView) contentView.findViewById(R.id.visitor_time);
					viewHolder.tvContent = (TextView) contentView.findViewById(R.id.visitor_content);
					
					contentView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) contentView.getTag();
					
				}
				// Both an immediately returned bitmap and a later delivered one are cut round
				// before display.
				final ChangeRoundUtil util = new ChangeRoundUtil();
					// 从对象中取出对应的数据，来更新UI
					if(list.get(position).getVisitorImage() != null && !"".equals(list.get(position).getVisitorImage().trim())){
						Bitmap bitmapManage = asyncBitmapLoader.loadBitmap(viewHolder.image, EntitySp.IMAGEPATH + list.get(position).getVisitorImage(),
				            new AsyncBitmapLoader.ImageCallBack() {
								@Override
								public void imageLoad(ImageView imageView, Bitmap bitmap) {
									// Uses the imageView the loader passes back, not
									// viewHolder.image, since that field may point at another row
									// by the time the download finishes.
									imageView.setImageBitmap(util.toRoundBitmap(bitmap));
			     			}
			             }
			         );
						//需要首先下载图片
						if (bitmapManage == null) {
							viewHolder.image.setImageResource(R.drawable.expert);
				        } else {
				        	viewHolder.image.setImageBitmap(util.toRoundBitmap(bitmapManage));
				        }
					}else{
						viewHolder.image.setImageResource(R.drawable.expert);
					}
					
					viewHolder.name.setText(list.get(position).getVisitorName());	
					// The level number is followed by a suffix, for example 3 gives "3星农友".
					viewHolder.level.setText(list.get(position).getVisitorLevel()+"星农友");

					// Levels 1 to 4 map to icon_dj01 to icon_dj04; any other value, such as 0 or
					// 7, shows icon_dj05.
					if(list.get(position).getVisitorLevel() == 1){
						viewHolder.levelimg.setImageResource(R.drawable.icon_dj01);
					}else if(list.get(position).getVisitorLevel() == 2){
						viewHolder.levelimg.setImageResource(R.drawable.icon_dj02);
					}else if(list.get(position).getVisitorLevel() == 3){
						viewHolder.levelimg.setImageResource(R.drawable.icon_dj03);
					}else if(list.get(position).getVisitorLevel() == 4){
						viewHolder.levelimg.setImageResource(R.drawable.icon_dj04);
					}
					else{
						viewHolder.levelimg.setImageResource(R.drawable.icon_dj05);
					}
				
				viewHolder.tvContent.setText(list.get(position).getVisitorContent());
				viewHolder.tvTime.setText(list.get(position).getVisitorTime());
				
				return contentView;
			}
			
			public ViewHolder viewHolder = null;
	        public class ViewHolder {
	        	public ImageView image;
	        	public TextView name, level, tvContent, tvTime;
	            public ImageView levelimg, reply;
	        }
		}
    
	/**
	 * Created as a field, so it is bound to the main looper; its only use is the post that scrolls
	 * to the bottom after a reply.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
}
