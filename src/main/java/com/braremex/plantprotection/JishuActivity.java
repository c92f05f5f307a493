/*
 * Shows a paged, searchable list of online technicians, and opens a chat, a profile, a call or a
 * text message for the row the user picks. onCreate starts two requests to the "Admin" endpoint:
 * one for plant types, which fill a dropdown filter, and one for page 1 of the technician list.
 * Later pages arrive in MyAsyncTask when the user scrolls onto the loading footer, and are added
 * to Experts. The shared fields count, maxpage, first, loadfirst and loadfinish decide which page
 * is fetched next, when the progress dialog shows and whether the footer is attached. Typing in
 * the search box switches the list to a separate searchlists result, and clearing it switches
 * back; a pull refresh or a restart reloads page 1 through load().
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.ExpertsDTO;
import com.braremex.plantprotection.ui.ChartActivity;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JishuActivity extends Activity implements OnClickListener{
	
	/**
	 * Refresh-capable list. Its row 0 is the pull header, so adapter index i is list position i +
	 * 1, and the footer follows the last row.
	 */
	private MyHeadListView listview;
	/**
	 * Rows of the browsing list. Pages are appended here, and it is cleared on a refresh or on a
	 * plant type change.
	 */
	private List<ExpertsDTO> Experts;
	/**
	 * Rows of the latest search reply; used instead of Experts while selectListFlag is true.
	 */
	private List<ExpertsDTO> searchlists;
	private ExpertsAdapter adapter;
	private ImageView errorImg;//右侧删除按钮
	private PopupWindow mPopupWindow;//弹窗
	private EditText searchEdit;  //搜素文本框
	private TextView last; //右侧更多按钮
	/**
	 * Plant types for the dropdown, each a map with the single key "data". It stays null until
	 * LoadAsyncTask succeeds.
	 */
	private List<Map<String, String>> datas;
	private SharedPreferences sp;
	private LinearLayout firstBtn;
	
	int number = 10;
	/**
	 * Next page number that MyAsyncTask will request; it is incremented after each successful
	 * page.
	 */
	int count=1;
	/**
	 * Number of pages in the browsing list, computed as total rounded up to tens: 23 gives 3 and
	 * 20 gives 2.
	 */
	int maxpage=1;
	/**
	 * Page count of the last search reply, computed the same way as maxpage.
	 */
	int forePage=1;
	
	/**
	 * When true, the next MyAsyncTask shows the blocking progress dialog and sets this back to
	 * false.
	 */
	private boolean first=true;
	/**
	 * When true, the next successful MyAsyncTask binds a fresh adapter over Experts.
	 */
	private boolean loadfirst=true;
	/**
	 * Set by onRestart so that load() skips its one-second delay; a pull refresh clears it.
	 */
	private boolean isRestart=false;
	
	private int notixposition;
	/**
	 * Adapter index that the scroll listener compares with the adapter size to decide whether the
	 * footer is in view.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount; 
	/**
	 * True while the list shows searchlists, so that clicks index into that list instead of
	 * Experts.
	 */
	private boolean selectListFlag=false;//搜索用Flage
	
	/**
	 * Text of the most recent search; each search task copies it at creation.
	 */
	private String search_s="";
	/**
	 * Plant type filter sent with each page request; empty means no filter.
	 */
	private String type="";
	View foot;
	/**
	 * False while a scroll-triggered page request is in flight, which keeps the scroll listener
	 * from starting a second one.
	 */
	boolean loadfinish=true;
	
	/**
	 * Builds the screen, starts the plant type and first-page requests, and wires scrolling,
	 * clicks, search and refresh. MyAsyncTask is created while first is still true, so the first
	 * page shows the progress dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jishu_activity);
		// Keeps the keyboard hidden when the screen opens, even though the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Login preferences supply the user id, level and VIP flag that the requests and the click
		// rules use.
		sp=getSharedPreferences("login", MODE_PRIVATE);
	    TextView centerView = (TextView) findViewById(R.id.center); 
		centerView.setText("技术员在线");
		last=(TextView) findViewById(R.id.last);
		last.setOnClickListener(this);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		

		searchEdit=(EditText) findViewById(R.id.searchtitle);
		errorImg=(ImageView) findViewById(R.id.order_error);	
	
		
		Experts=new ArrayList<ExpertsDTO>();
		searchlists=new ArrayList<ExpertsDTO>();
		
	
		LoadAsyncTask myTask1=new LoadAsyncTask(JishuActivity.this);
		myTask1.execute("");
		
		MyAsyncTask myTask=new MyAsyncTask(JishuActivity.this);
		myTask.execute("");
		
		// This single footer view is added and removed again and again. Callers take it off before
		// adding it, or add it only when no footer is attached, so it is never attached twice.
		foot = getLayoutInflater().inflate(R.layout.progress, null);
		//布局
		listview=(MyHeadListView) findViewById(R.id.jishulist);
		// A cache colour hint of 0 is transparent, so scrolling does not paint a solid colour
		// behind the rows.
		listview.setCacheColorHint(0);
		listview.setOnScrollListener(new OnScrollListener() {		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter == null) return;
				// With the header at position 0 and the footer after n rows, the footer sits at
				// position n + 1. onScroll stores the last visible position minus 2, so the value
				// equals n only when the footer is the last row in view. For example, with 10 rows
				// and 12 positions, the last visible position 11 gives 10. With no footer
				// attached, the last position is 10, which gives 9, and nothing loads.
				int itemsLastIndex = adapter.getCount() - 1;
		        int lastIndex = itemsLastIndex + 1; 
		        if(   scrollState == OnScrollListener.SCROLL_STATE_IDLE 
		            		&& visibleLastIndex == lastIndex && loadfinish ){
		        	MyAsyncTask myTask=new MyAsyncTask(JishuActivity.this);
		        	// Cleared before execute so that further idle events cannot start another
		        	// request before this one ends.
		        	loadfinish=false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
		        	
		        }
                
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
	             JishuActivity.this.visibleItemCount = visibleItemCount;    
	              // Minus 1 for the header row and minus 1 to turn a count into an index; see the
	              // check in onScrollStateChanged.
	              visibleLastIndex =firstVisibleItem+visibleItemCount-2;
	             // Keeps MyHeadListView informed of the top visible position.
	             listview.firstItemIndex=firstVisibleItem;
			}
		});
		//点击事件
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				    // Drops the header row so that position indexes the current data list.
				    position=position-1;
				    // The refresh header gives -1 and the loading footer the list's size.
				    if (position < 0 || position >= (selectListFlag ? searchlists : Experts).size()) return;
				    if(selectListFlag){//搜索用Flag
				    // VIP users may open a chat with any technician. Other users are stopped, with
				    // a toast, only at technicians whose role is 4.
				    String vip=sp.getString(EntitySp.ISVIP, "notVip");
				    if("isVip".equalsIgnoreCase(vip)){
				    	Intent intent=new Intent(JishuActivity.this, ChartActivity.class);
						Bundle bundle=new Bundle();
						bundle.putInt("id", searchlists.get(position).getExpertsId());
						bundle.putString("image", searchlists.get(position).getExpertsImage());		
						bundle.putString("name", searchlists.get(position).getExpertsName());
						// The chat screen receives the Profession text without its last character,
						// for example "abc" becomes "ab"; an empty value is passed as "".
						if(searchlists.get(position).getExpertType().length()>0)
						{
							bundle.putString("type",searchlists.get(position).getExpertType().substring(0, searchlists.get(position).getExpertType().length()-1));
						}else{
							bundle.putString("type","");
						}
						bundle.putString("phone", searchlists.get(position).getExpertsPhone());	
						bundle.putString("profile", searchlists.get(position).getExpertsIntroduce());
						intent.putExtras(bundle);
						startActivity(intent);
				    }else{//非VIP
				    	if("4".equals(searchlists.get(position).getExpertRole()+"")){
				    		Toast.makeText(JishuActivity.this, "等级不够,不能咨询专家", Toast.LENGTH_SHORT).show();;
				    	}else{
				    		Intent intent=new Intent(JishuActivity.this, ChartActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("id", searchlists.get(position).getExpertsId());
							bundle.putString("image", searchlists.get(position).getExpertsImage());		
							bundle.putString("name", searchlists.get(position).getExpertsName());
							if(searchlists.get(position).getExpertType().length()>0)
							{
								bundle.putString("type",searchlists.get(position).getExpertType().substring(0, searchlists.get(position).getExpertType().length()-1));
							}else{
								bundle.putString("type","");
							}
							bundle.putString("phone", searchlists.get(position).getExpertsPhone());	
							bundle.putString("profile", searchlists.get(position).getExpertsIntroduce());
							intent.putExtras(bundle);
							startActivity(intent);
							}
				   }
				    }else{
				    	
				    // Same rules as the search branch above, but applied to the browsing list
				    // Experts.
				    String vip=sp.getString(EntitySp.ISVIP, "notVip");
					    if("isVip".equalsIgnoreCase(vip)){
					    	Intent intent=new Intent(JishuActivity.this, ChartActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("id", Experts.get(position).getExpertsId());
							bundle.putString("image", Experts.get(position).getExpertsImage());		
							bundle.putString("name", Experts.get(position).getExpertsName());
							if(Experts.get(position).getExpertType().length()>0)
							{
								bundle.putString("type",Experts.get(position).getExpertType().substring(0, Experts.get(position).getExpertType().length()-1));
							}else{
								bundle.putString("type","");
							}
							bundle.putString("phone", Experts.get(position).getExpertsPhone());	
							bundle.putString("profile", Experts.get(position).getExpertsIntroduce());
							intent.putExtras(bundle);
							startActivity(intent);
				    }else{//非vip用户
				    	if("4".equals(Experts.get(position).getExpertRole()+"")){
				    		Toast.makeText(JishuActivity.this, "等级不够,不能咨询专家", Toast.LENGTH_SHORT).show();;
				    	}else{
				    		Intent intent=new Intent(JishuActivity.this, ChartActivity.class);
							Bundle bundle=new Bundle();
							bundle.putInt("id", Experts.get(position).getExpertsId());
							bundle.putString("image", Experts.get(position).getExpertsImage());		
							bundle.putString("name", Experts.get(position).getExpertsName());
							if(Experts.get(position).getExpertType().length()>0)
							{
								bundle.putString("type",Experts.get(position).getExpertType().substring(0, Experts.get(position).getExpertType().length()-1));
							}else{
								bundle.putString("type","");
							}
							bundle.putString("phone", Experts.get(position).getExpertsPhone());	
							bundle.putString("profile", Experts.get(position).getExpertsIntroduce());
							intent.putExtras(bundle);
							startActivity(intent);
						}
				    }
				    
				}
			}		
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			
			// Runs on every edit. A non-empty box starts a search request, and an empty one
			// restores the browsing list with its footer.
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Results are cleared on every keystroke, and the list is told so. The reply for
				// the text now in the box fills them again.
				searchlists.clear();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
				// Each edit installs a new click listener on the clear icon. The click empties the
				// box, which brings this watcher back to its empty branch.
				if(s.length()!=0){
					errorImg.setVisibility(View.VISIBLE);
					errorImg.setOnClickListener(new OnClickListener() {				
						@Override
						public void onClick(View v) {
							searchEdit.setText("");						
						}
					});
					
					// Every keystroke starts its own request. Each task keeps and sends the text it
					// was started for, and a reply for text the box no longer holds is dropped.
					synchronized (JishuActivity.this) {
						// Written under the activity lock just before the task below copies it
						// into its own field.
						search_s=s.toString();
					new AsyncTask<String, Integer, String>() {
						// Field initializer that runs at construction, on the UI thread, so it
						// holds the text for this keystroke and is not changed by later ones.
						String text=search_s;
						
						@Override
						protected String doInBackground(String... params) {
							String resultData = null;
							try {
								resultData=InitData();
							} catch (Exception e) {
							}
							return resultData;
						}

						@Override
						protected void onPostExecute(String result) {
							// Replies to an older keystroke arrive after the box has changed, and
							// they are dropped here so they cannot overwrite newer results.
							if(!text.equals(searchEdit.getText().toString())){
								return;
							}
							System.out.print(result);
							try {
								JSONObject jo = new JSONObject(result);
							  	String resultStr=jo.getString("result");	
							  	if("success".equals(resultStr))
								{
							  		// Missing keys, a non-numeric total, or a reply that is not a
							  		// JSON object all throw into the catch below, which shows a
							  		// single network toast.
							  		if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
										if(Integer.parseInt(jo.getString("total"))%10==0){
											forePage=Integer.parseInt(jo.getString("total"))/10;
										}else{
											forePage=Integer.parseInt(jo.getString("total"))/10+1;
										}
									}else{
										forePage=0;
									}
									JSONArray array = jo.optJSONArray("data");
									if(array.length()==0)
									{
										Toast.makeText(JishuActivity.this, "没有人员在线", Toast.LENGTH_SHORT).show();
									}
									
									// The search shows a single page, so the loading footer is
									// taken off before the rows are replaced.
									listview.removeFooterView(foot);
									searchlists.clear();
									for (int i = 0; i < array.length(); i++) 
									{
										JSONObject json = array.optJSONObject(i);
										ExpertsDTO dt=new ExpertsDTO();
										if(json.getString("id")!=null&&!"".equals(json.getString("id"))){
											dt.setExpertsId(Integer.parseInt(json.getString("id")));
										}else{
											dt.setExpertsId(0);
										}
										dt.setExpertsImage(json.getString("Photo"));
										dt.setExpertsIntroduce(json.getString("Profile"));
										dt.setExpertsName(json.getString("Name"));
										dt.setExpertType(json.getString("Profession"));
										// A missing or empty Tel becomes "", which the adapter
										// treats as no phone and shows as disabled call and
										// message icons.
										if(json.getString("Tel")!=null&&!"".equals(json.getString("Tel"))){
											dt.setExpertsPhone(json.getString("Tel"));
										}else{
											dt.setExpertsPhone("");
										}
										if(json.getString("Role")!=null&&!"".equals(json.getString("Role"))){
											dt.setExpertRole(Integer.parseInt(json.getString("Role")));
										}else{
											dt.setExpertRole(0);
										}
										dt.setState(json.getString("State"));
										searchlists.add(dt);
									}
									// A new adapter is bound to searchlists, and selectListFlag
									// makes row clicks use this list.
									adapter=new ExpertsAdapter(JishuActivity.this, searchlists, listview);
									listview.setAdapter(adapter);
									selectListFlag=true;
								}
								else if("fail".equals(resultStr))
								{
									// A "fail" reply shows an empty result list; unlike the other
									// failures, it gives no toast.
									searchlists.clear();
									listview.removeFooterView(foot);
									adapter=new ExpertsAdapter(JishuActivity.this, searchlists, listview);
									listview.setAdapter(adapter);
								}else if("405".equals(resultStr)){
									Toast.makeText(JishuActivity.this, "获取数据失败，网络连接超时", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(JishuActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								System.out.print(e);
								Toast.makeText(JishuActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();				
							}
						}
						protected String InitData() {
							List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					 		// Sends the user's stored level, defaulting to 1, together with the
					 		// search text frozen in this task.
					 		paramList.add(new BasicNameValuePair("level",sp.getInt(EntitySp.LEVEL, 1)+""));
					 		// A search always starts at page 1.
					 		paramList.add(new BasicNameValuePair("pageNum","1"));		 
					 		paramList.add(new BasicNameValuePair("search",text));
					 		paramList.add(new BasicNameValuePair("action","jishu"));
					 		paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
					 		String url="Admin";
					 		String result = NetworkService.getPostResult(url, paramList);
					 		Log.i("msg", result);
				 			return result;
						}
					}.execute("");
					}
				}
				else{
					// Empty box: rebinds over Experts and restores the footer from paging state.
					// With one page it is removed; with pages still to fetch it is added only if
					// absent; when count is past maxpage it is left as it is.
					errorImg.setVisibility(View.GONE);
					adapter=new ExpertsAdapter(JishuActivity.this, Experts, listview);	
					if(maxpage==1)
					{
						listview.removeFooterView(foot);
					}
					else if(JishuActivity.this.count>maxpage)
					{
					}
					else if(listview.getFooterViewsCount()==0)
					{
						listview.addFooterView(foot);
					}
					// selectListFlag goes back to false, so clicks index Experts again.
					adapter.notifyDataSetChanged();
					listview.setAdapter(adapter);
					selectListFlag=false;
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
		
		// Pull-to-refresh reloads page 1 with the one-second delay, because isRestart is cleared
		// first.
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRestart=false;
				load();
			}
		});
	}
	
	/**
	 * Coming back to this screen reloads page 1 without the artificial delay.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		isRestart=true;
		load();
	}
	
	/**
	 * Reloads the browsing list from page 1 and replaces Experts. Each path calls
	 * onRefreshComplete so the pull header closes, including the no-network path.
	 */
	public void load(){
		boolean networkState = NetworkDetector.detect(JishuActivity.this);
		if(!networkState){
			Toast.makeText(JishuActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
			listview.onRefreshComplete();
		}else{
			// Clears any search, so the text watcher's empty branch can show Experts again before
			// the fresh data arrives.
			searchEdit.setText("");
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try {
						resultData=InitData();
						// Only a pull refresh waits one second after the reply; a restart returns
						// at once.
						if(!isRestart){
							Thread.sleep(1000);
						}
					} catch (Exception e) {
					}
					return resultData;
				}
	
				@Override
				protected void onPostExecute(String result) {
					System.out.print(result);
					try {
						JSONObject jo = new JSONObject(result);
					  	String resultStr=jo.getString("result");	
					  	if("success".equals(resultStr))
						{
							// maxpage is recomputed from total, rounded up to tens, as in
							// MyAsyncTask, because later scroll loads compare count with it.
							if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
								if(Integer.parseInt(jo.getString("total"))%10==0){
									maxpage=Integer.parseInt(jo.getString("total"))/10;
								}else{
									maxpage=Integer.parseInt(jo.getString("total"))/10+1;
								}
							}else{
								maxpage=0;
							}
							JSONArray array = jo.optJSONArray("data");
							if(array.length()==0)
							{
								Toast.makeText(JishuActivity.this, "没有技术人员在线", Toast.LENGTH_SHORT).show();
							}
							// Experts is cleared in place, not replaced. The adapter holds this
							// same list, so notifyDataSetChanged below shows the new rows.
							Experts.clear();
							listview.removeFooterView(foot);
							for (int i = 0; i < array.length(); i++) 
							{
								JSONObject json = array.optJSONObject(i);
								ExpertsDTO dt=new ExpertsDTO();
								if(json.getString("id")!=null&&!"".equals(json.getString("id"))){
									dt.setExpertsId(Integer.parseInt(json.getString("id")));
								}else{
									dt.setExpertsId(0);
								}
								dt.setExpertsImage(json.getString("Photo"));
								dt.setExpertsIntroduce(json.getString("Profile"));
								dt.setExpertsName(json.getString("Name"));
								dt.setExpertType(json.getString("Profession"));
								// Unlike the search parser, Tel is stored as sent here, without
								// defaulting to "".
								dt.setExpertsPhone(json.getString("Tel"));
								if(json.getString("Role")!=null&&!"".equals(json.getString("Role"))){
									dt.setExpertRole(Integer.parseInt(json.getString("Role")));
								}else{
									dt.setExpertRole(0);
								}
								dt.setState(json.getString("State"));
								Experts.add(dt);
							}
							adapter.notifyDataSetChanged();
							//刷新数据之后  合上列表
							listview.onRefreshComplete();
							// The footer, and with it scroll loading, comes back only when there
							// is more than one page; it was removed just above, so it is never
							// added twice.
							if(maxpage>1){
								listview.addFooterView(foot);
							}
						}else if("fail".equals(resultStr))
						{
							Toast.makeText(JishuActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
							//刷新数据之后  合上列表
							listview.onRefreshComplete();
						}else if("405".equals(resultStr))
						{
							Toast.makeText(JishuActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
							//刷新数据之后  合上列表
							listview.onRefreshComplete();
						}else
						{
							Toast.makeText(JishuActivity.this, "暂无技术员在线", Toast.LENGTH_SHORT).show();
							//刷新数据之后  合上列表
							listview.onRefreshComplete();
						}
					} catch (Exception e) {
						System.out.print(e);
						Toast.makeText(JishuActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();	
						//刷新数据之后  合上列表
						listview.onRefreshComplete();								
					}
				}
				protected String InitData() {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					// Always page 1. Setting count to 2 makes the next scroll load ask for page 2.
					paramList.add(new BasicNameValuePair("pageNum", "1"));
					
					count=2;
					// A refresh drops any plant type filter, so following pages are unfiltered
					// too.
					type="";
					
					paramList.add(new BasicNameValuePair("action","jishu"));
					paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
					String url="Admin";
			 		String result = NetworkService.getPostResult(url, paramList);
			 		Log.i("msg", result);
		 			return result;
				}
			}.execute("");
		}
	}
	
	/**
	 * Opens the URL stream on the calling thread and returns null if reading fails or the stream
	 * cannot be decoded.
	 */
	private Drawable loadImageFromNetwork(String imageUrl)    
	{  
	     Drawable drawable = null;  
	     try {    
	          drawable = Drawable.createFromStream(new URL(imageUrl).openStream(), "image.jpg");  
	     }catch (IOException e) {  
	          Log.d("test", e.getMessage());  
	     }  
	     if (drawable == null) {  
	          Log.d("test", "null drawable");  
	     } else {  
	          Log.d("test", "not null drawable");  
	     }    
	     return drawable;  
	}  
	

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// The plant type dropdown opens below the button.
			case R.id.last://右侧菜单键
				// The plant types have not arrived (or failed): there is nothing to list yet.
				if(datas==null){
					break;
				}
				// Builds the popup on first use; on later calls it dismisses the existing one,
				// which showAsDropDown then shows again.
				getPopupWindowInstance();
				mPopupWindow.showAsDropDown(v, 0, 0); 				
				break;
			case R.id.fore://左测返回按钮
				finish();
				break;		
			// Starts the next page at once and takes the footer off; MyAsyncTask's handler decides
			// whether it comes back.
			case R.id.load_more:
				MyAsyncTask myTask=new MyAsyncTask(JishuActivity.this);
				myTask.execute("");
				listview.removeFooterView(foot);
				break;
		}	
	}
	
	/**
	 * The popup and its adapter are created once, from datas as it is at that moment.
	 */
	private void getPopupWindowInstance() {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	// 创建POPUPWINDOW
	private void initPopuptWindow() {
		View popupWindow = LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
		ListView listview = (ListView) popupWindow.findViewById(R.id.pop_list);
		// SimpleAdapter maps each map's "data" value, the plant type name, into the item's text
		// view.
		SimpleAdapter sadapter = new SimpleAdapter(this,datas, R.layout.popupwind_item, new String[]{"data"}, new int[]{R.id.poptext});
		listview.setAdapter(sadapter);
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {		
				// Guards against positions beyond the plant type list.
				if(position<datas.size()){				
					// A type change resets the list and makes the next MyAsyncTask ask for page 1,
					// show the dialog and bind a fresh adapter.
					type=datas.get(position).get("data").toString();
					// first and loadfirst make the next MyAsyncTask show the dialog and bind a new
					// adapter, and count set to 1 makes it request page 1 of the chosen type.
					first=true;
					count=1;
					Experts.clear();
					loadfirst=true;
					
					JishuActivity.this.listview.removeFooterView(foot);
					if(adapter!=null)
					{
						adapter.notifyDataSetChanged();
					}
					MyAsyncTask myTask=new MyAsyncTask(JishuActivity.this);
					myTask.execute("");
					
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			}			
		});
		// 创建一个PopuWidow对象
		mPopupWindow = new PopupWindow(popupWindow,200, LayoutParams.WRAP_CONTENT);
		// 使其聚集 
		mPopupWindow.setFocusable(true);
		// 设置允许在外点击消失
		mPopupWindow.setOutsideTouchable(true);
		// 刷新状态
		ColorDrawable dw = new ColorDrawable(0); 
		// A focusable popup with a transparent background drawable and outside touch enabled
		// closes on a tap outside it or on back.
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
	}	
	
	//按下键盘返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b=false;
		// Back closes this screen directly; every other key goes to the default handling.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
			b=true;
		}else{
			b=super.onKeyDown(keyCode, event);
		}
		return b;
	}
	
	/**
	 * Fetches the plant type list once, from onCreate, into datas. On any failure datas stays
	 * null, and the dropdown button then does nothing.
	 */
	class LoadAsyncTask extends AsyncTask<String, Integer, String> 
	{		
		ProgressDialog dialog;
		public LoadAsyncTask(Context context) 
		{
			myContext=context;
		}
		Context myContext;
		@Override
		protected String doInBackground(String... params) {
			
			String resultData = null;
			try {
				resultData=InitLoadData();
				// Waits one second after the reply before handing it to onPostExecute.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
	
		@Override
		protected void onPreExecute() 
		{
		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
			  	String resultStr=jo.getString("result");	
			  	if("success".equals(resultStr))
				{
					JSONArray array = jo.optJSONArray("data");
					// datas is replaced with a new list only on success, so a failed reply never
					// leaves a half-filled list behind.
					datas=new ArrayList<Map<String, String>>();				
					for (int i = 0; i < array.length(); i++) 
					{
						JSONObject json = array.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();		
						map.put("data", json.getString("PlantType"));
						datas.add(map);
					}
				}else if("405".equals(resultStr)){
					Toast.makeText(JishuActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(JishuActivity.this, "获取种植类别数据失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(JishuActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if(dialog!=null&&dialog.isShowing())
				{
					dialog.dismiss();
				}				
			}
			// dialog is only ever null in this class, so these checks do nothing.
			if(dialog!=null&&dialog.isShowing())
			{
				dialog.dismiss();
			}
		}
		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action","plantType"));
	 		String url="Admin";
	 		String result = NetworkService.getPostResult(url, paramList);
	 		Log.i("msg", result);
 			return result;
		}
	}
	
	/**
	 * Loads page count, filtered by type, and appends it to Experts. The constructor runs on the
	 * UI thread and shows the progress dialog only when first is set.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> 
	{		
		ProgressDialog dialog;
		public MyAsyncTask(Context context) 
		{
			myContext=context;
			// first is cleared here, so only the first request after onCreate or a type change
			// blocks the screen.
			if(first)
			{
				dialog=ProgressDialog.show(JishuActivity.this, "", "正在获取数据,请稍等 …", true,true);
				// Not cancelable, so the dialog stays until onPostExecute dismisses it.
				dialog.setCancelable(false);
				first=false;
			}			
		}
		Context myContext;
		@Override
		protected String doInBackground(String... params) {		
			String resultData = null;
			try {
				resultData=InitData();
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}
	
		@Override
		protected void onPreExecute() 
		{
		}

		/**
		 * On success, it appends the rows, binds the adapter if loadfirst is set, advances count
		 * and posts to the handler, which sets the footer. Every path dismisses the dialog and
		 * clears the loading guard.
		 */
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
			  	String resultStr = jo.getString("result");	
			  	if("success".equals(resultStr))
				{
			  		// Same page arithmetic as load(): for example, a total of 23 gives maxpage 3.
			  		if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
						if(Integer.parseInt(jo.getString("total"))%10==0){
							maxpage=Integer.parseInt(jo.getString("total"))/10;
						}else{
							maxpage=Integer.parseInt(jo.getString("total"))/10+1;
						}
					}else{
						maxpage=0;
					}
					JSONArray array = jo.optJSONArray("data");
					if(array.length()==0)
					{
						Toast.makeText(JishuActivity.this, "没有技术人员在线", Toast.LENGTH_SHORT).show();
					}
					
					for (int i = 0; i < array.length(); i++) 
					{
						JSONObject json = array.optJSONObject(i);
						ExpertsDTO dt=new ExpertsDTO();
						if(json.getString("id")!=null&&!"".equals(json.getString("id"))){
							dt.setExpertsId(Integer.parseInt(json.getString("id")));
						}else{
							dt.setExpertsId(0);
						}
						dt.setExpertsImage(json.getString("Photo"));
						dt.setExpertsIntroduce(json.getString("Profile"));
						dt.setExpertsName(json.getString("Name"));
						dt.setExpertType(json.getString("Profession"));
						dt.setExpertsPhone(json.getString("Tel"));
						if(json.getString("Role")!=null&&!"".equals(json.getString("Role"))){
							dt.setExpertRole(Integer.parseInt(json.getString("Role")));
						}else{
							dt.setExpertRole(0);
						}
						dt.setState(json.getString("State"));
						Experts.add(dt);
					}
					// The footer is taken off here, and the handler adds it back only if pages
					// remain, so it is never attached twice.
					if(listview.getFooterViewsCount()>0)
					{
						listview.removeFooterView(foot);
					}
					// Only the first page after a reset binds an adapter. Later pages share the
					// same Experts list and just notify.
					if(loadfirst){
						loadfirst=false;
						adapter=new ExpertsAdapter(JishuActivity.this, Experts, listview);
						listview.setAdapter(adapter);	
						// Rows are Experts again, also when a search was shown before.
						selectListFlag=false;
					}
					// After page 1 of 3, count is 2; after page 3, it is 4, which exceeds maxpage,
					// so the handler removes the footer.
					count++;
					// The footer and refresh work is passed through the handler, and runs after
					// this method returns.
					handle.sendMessage(handle.obtainMessage(100, ""));
				}
				else if("fail".equals(resultStr))
				{
					Toast.makeText(JishuActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}else if("405".equals(resultStr)){
					Toast.makeText(JishuActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else
				{
					Toast.makeText(JishuActivity.this, "暂无技术员在线", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(JishuActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if(dialog!=null&&dialog.isShowing())
				{
					dialog.dismiss();
				}				
			}
			if(dialog!=null&&dialog.isShowing())
			{
				dialog.dismiss();
			}
			// Whatever the reply, the next page may be asked for again.
			loadfinish=true;
		}
		/**
		 * Runs on the worker thread and reads count and type as they are at that moment, so a
		 * change to either before the request is built changes the page sent.
		 */
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("pageNum", count+""));
	 		
	 		// An empty type is sent as "", which requests the list without a filter.
	 		paramList.add(new BasicNameValuePair("type",type+""));
	 		paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0)+""));
	 		
	 		paramList.add(new BasicNameValuePair("action","jishu"));
	 		String url="Admin";
	 		String result = NetworkService.getPostResult(url, paramList);
	 		Log.i("msg", result);
 			return result;
		}
	}
	
	/**
	 * Created with the activity on the UI thread, so its messages run there. The message code is
	 * not checked.
	 */
	Handler handle = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			loadfinish=true;
			// Keeps the footer only while count has not passed maxpage; when maxpage is 0, every
			// page removes it.
			if(maxpage<count)
			{
				listview.removeFooterView(foot);
			}
			else
			{
				listview.addFooterView(foot);
			}			
		}	
	};
	
	/**
	 * Row adapter over a list reference it is given, Experts or searchlists. Edits to that list
	 * appear after notifyDataSetChanged.
	 */
	class ExpertsAdapter extends BaseAdapter
	{
		private Context mContext;
		private List<ExpertsDTO> list;
		public ViewHolder viewHolder = null;
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;
		
		public ExpertsAdapter(Context mContext, List<ExpertsDTO> list, ListView listview)
		{
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}
		
		public Context getmContext()
		{
			return mContext;
		}
		public List<ExpertsDTO> getList()
		{
			return list;
		}
		public void setList(List<ExpertsDTO> list)
		{
			this.list = list;
		}
		@Override
		public int getCount()
		{
			return this.list.size();
		}
		@Override
		public Object getItem(int position)
		{
			return this.list.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		/**
		 * Fills a row, reusing the holder of recycled views. It sets the avatar (greyed when State
		 * is not "1"), the name, profile and specialty text, and the call and message icons.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup arg2)
		{
			if (convertView == null) {
				viewHolder=new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.experts_activity_item,null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.experts_image); //头像
				viewHolder.tvName = (TextView) convertView.findViewById(R.id.experts_name);//用户名
				viewHolder.experts_introduce=(TextView) convertView.findViewById(R.id.experts_introduce);//简介
				viewHolder.experts_type=(TextView) convertView.findViewById(R.id.experts_type);//擅长领域
				viewHolder.experts_phone=(ImageView) convertView.findViewById(R.id.experts_phone);//拨打电话
				viewHolder.experts_mess=(ImageView) convertView.findViewById(R.id.experts_mess);//发送短信
				convertView.setTag(viewHolder);
			}else{ 
			     // Recycled rows are blanked first, so text from an earlier technician does not
			     // show while this row is filled.
			     viewHolder = (ViewHolder) convertView.getTag(); 
			     viewHolder.experts_type.setText(""); //服务类型 
			     viewHolder.experts_introduce.setText("");  
				 viewHolder.tvName.setText("");
				 viewHolder.image.setImageBitmap(null);
			}
			         
			viewHolder.image.setImageBitmap(null); 
			// The image name is tagged on the view, so the load callback can tell whether the row
			// still shows this technician.
			viewHolder.image.setTag(list.get(position).getExpertsImage());	
			 ChangeRoundUtil util = new ChangeRoundUtil();
		    
		    // A null or blank image name skips loading and shows the default avatar.
		    if(list.get(position).getExpertsImage()!=null&&!"".equals(list.get(position).getExpertsImage().trim()))
			{
		   //加载图片
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image, EntitySp.IMAGEPATH+list.get(position).getExpertsImage(), new AsyncBitmapLoader.ImageCallBack() {
					// The loader gets IMAGEPATH plus the name. If it returns a bitmap at once, the
					// branch below draws it; if it returns null, the default avatar shows until
					// this callback draws the downloaded one.
					@Override 
	     			public void imageLoad(ImageView imageView, Bitmap bitmap) {	
	     	  				// Drawn only while the row still shows this expert's picture.
	     	  				if(bitmap==null||position>=list.size()||!list.get(position).getExpertsImage().equals(imageView.getTag())){
	     	  					return;
	     	  				}
	     	  				// Pictures are cropped round before drawing; the same rule greys them
	     	  				// out when State is not "1".
	     	  				Drawable mDrawable = new BitmapDrawable(util.toRoundBitmap(bitmap));
	     	  				if(!"1".equals(list.get(position).getState())){
	     	  					ColorMatrix cm=new ColorMatrix();
	     	  					// A saturation of 0 turns the avatar grey for technicians whose
	     	  					// State is not "1".
	     	  					cm.setSaturation(0);
	     	  					mDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
	     	  				}
	     	  				imageView.setImageDrawable(mDrawable);
	  			}
			});
			if(bitmap==null){
				if("1".equals(list.get(position).getState())){
					viewHolder.image.setImageResource(R.drawable.expert);
				}else{
					Drawable mDrawable = getResources().getDrawable(R.drawable.expert);
					 // mutate() gives this drawable its own state, so the grey filter does not
					 // tint other users of the shared resource.
					 mDrawable.mutate();
					ColorMatrix cm=new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cf=new ColorMatrixColorFilter(cm);
					mDrawable.setColorFilter(cf); 
					viewHolder.image.setImageDrawable(mDrawable);
				}
			}else{
				if("1".equals(list.get(position).getState())){
					viewHolder.image.setImageBitmap(util.toRoundBitmap(bitmap)); 
				}else{
					Drawable mDrawable = new BitmapDrawable(util.toRoundBitmap(bitmap));
					 mDrawable.mutate();
					ColorMatrix cm=new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cf=new ColorMatrixColorFilter(cm);
					mDrawable.setColorFilter(cf); 
					viewHolder.image.setImageDrawable(mDrawable);
				}
			}
			
          }else{
            	if("1".equals(list.get(position).getState())){
            		viewHolder.image.setImageResource(R.drawable.expert);
            	}else{
            		Drawable mDrawable = getResources().getDrawable(R.drawable.expert);
            		 mDrawable.mutate();
            		ColorMatrix cm=new ColorMatrix();
            		cm.setSaturation(0);
            		ColorMatrixColorFilter cf=new ColorMatrixColorFilter(cm);
            		mDrawable.setColorFilter(cf);
            		viewHolder.image.setImageDrawable(mDrawable);
				}
			}	
          // Tapping the avatar opens the detail screen with the full Profession text; the chat
          // screen gets it with the last character removed.
          viewHolder.image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(JishuActivity.this, ExpertDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("image", list.get(position).getExpertsImage());
					bundle.putString("name", list.get(position).getExpertsName());
					bundle.putString("type", list.get(position).getExpertType());
					bundle.putString("phone", list.get(position).getExpertsPhone());
					bundle.putString("profile", list.get(position).getExpertsIntroduce());
					intent.putExtras(bundle);
					startActivity(intent);	
				}
		});
          
          if(list.get(position).getExpertType()!=null&&!"".equals(list.get(position).getExpertType())){
        	  // The last character of Profession is removed for display, for example "abc" shows
        	  // as "ab"; a null or empty value shows the "not filled in" label.
        	  viewHolder.experts_type.setText("专精领域："+list.get(position).getExpertType().toString().substring(0, list.get(position).getExpertType().toString().length()-1));
  		  }else{
  			 viewHolder.experts_type.setText("专精领域：未填写");
  		  }
  		  
  		  viewHolder.tvName.setText(list.get(position).getExpertsName());
  		  viewHolder.experts_introduce.setText("简介："+list.get(position).getExpertsIntroduce());
  		  // Both contact icons are enabled only when a phone number is present.
  		  if(list.get(position).getExpertsPhone()!=null&&!"".equalsIgnoreCase(list.get(position).getExpertsPhone())){
  			  viewHolder.experts_mess.setImageResource(R.drawable.icon_message);
  			  viewHolder.experts_mess.setClickable(true);
  			  viewHolder.experts_phone.setImageResource(R.drawable.icon_phone0);
  			  viewHolder.experts_phone.setClickable(true);
	  			viewHolder.experts_phone.setOnClickListener(new OnClickListener() {
				
	  				@Override
	  				public void onClick(View v) {
	  					// ACTION_CALL dials at once, with no confirmation screen, and the platform
	  					// requires the call permission for it.
	  					Intent dialIntent =  new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + list.get(position).getExpertsPhone())); //直接拨打电话  
	  					JishuActivity.this.startActivity(dialIntent);
				    }
	  			});
	  		viewHolder.experts_mess.setOnClickListener(new OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  				Intent intent = new Intent(JishuActivity.this, SMSMessageActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("phone", list.get(position).getExpertsPhone());
					intent.putExtras(bundle);
					startActivity(intent);
	  				
	  			}
		  	});
  		  }else{
  			  // Without a number, both icons switch to their disabled images and become
  			  // non-clickable.
  			  viewHolder.experts_phone.setImageResource(R.drawable.icon_phone02);
			  viewHolder.experts_phone.setClickable(false);
  			  viewHolder.experts_mess.setImageResource(R.drawable.icon_message02);
 			  viewHolder.experts_mess.setClickable(false);
  		  }
			return convertView;
		}
		
		/**
		 * Caches the row's views in the row's tag, so recycled rows skip findViewById.
		 */
		public class ViewHolder 
		{
			public ImageView image; 
			public TextView tvName;//姓名 
			public TextView experts_introduce;//简介 
			public TextView experts_type;
			private ImageView experts_phone;//电话
			private ImageView experts_mess; //消息
		}
	}
}
