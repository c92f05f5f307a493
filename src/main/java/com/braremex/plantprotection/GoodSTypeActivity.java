/*
 * Shows a paged, searchable list of goods for the category passed in the intent's "type" extra,
 * fetched by POSTing action "shop", pageNum, subType and SubsubType to "Admin" through
 * NetworkService. MyAsyncTask appends each page to Goods and advances count. The handler then
 * refreshes the adapter and shows or hides the load-more footer by comparing count with maxpage.
 * Pull-to-refresh reloads page 1 into Goods from scratch. Typing in the search box swaps the
 * adapter to a filtered list in searchlists, and selectListFlag tells the row-click handler which
 * list the rows come from. For type "农药" a popup of sub-types resets paging and reloads.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.MyHeadListView.OnRefreshListener;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GoodSTypeActivity extends Activity  implements OnClickListener{
		
	private MyHeadListView listview;
	private Button nongyao,seed,huafei,qita;
	private LinearLayout layout;
	/**
	 * Every page loaded so far, in order; MyAsyncTask appends to it, and refresh or a sub-type
	 * pick clears it.
	 */
	private List<GoodsDTO> Goods;
	/**
	 * Subset of Goods whose names contain the search text; rebuilt on each text change.
	 */
	private List<GoodsDTO> searchlists;
	private ImageView errorImg;
	private EditText searchEdit;
	private FridentAdapter adapter;
	private int visibleItemCount;// 当前窗口可见项总数
	private int visibleLastIndex = 0;// 最后的可视项索引
	/**
	 * True while the adapter shows searchlists, false while it shows Goods; the row-click handler
	 * reads it to pick the list.
	 */
	private boolean selectListFlag = false;
	/**
	 * count is the next page number to request: 1 before the first load, then raised by one after
	 * each successful page.
	 */
	int  number = 10,count=1;
	boolean loadfinish = true;
	/**
	 * Total page count derived from the server's "total" at 10 items per page; compared with count
	 * to decide whether the load-more footer is shown.
	 */
	int maxpage = 1;
	private PopupWindow mPopupWindow;
	private List<Map<String,String>> datas;
	SharedPreferences sp;
	/**
	 * first picks the progress message for the next MyAsyncTask; loadfirst makes the next
	 * successful load build and attach a new adapter.
	 */
	private boolean first = true,loadfirst = true;
	View foot;
	/**
	 * type is replaced by the intent extra in onCreate; subType stays empty until a sub-type is
	 * picked from the popup, and both are sent with every request.
	 */
	private String type = "全部",subType = "";
	TextView center;
	private LinearLayout firstBtn;
	private TextView last;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent i = getIntent();
		// The extra is the category name: it becomes the title text and the subType request
		// parameter.
		type = i.getExtras().getString("type");
		sp = getSharedPreferences("login",MODE_PRIVATE);
		center = (TextView)findViewById(R.id.center);
		center.setText(type);
		last = (TextView)findViewById(R.id.last);
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		this.firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		// Only this category shows the top-right button, and datas is only built here, so the
		// sub-type popup exists only for it.
		if("农药".equals(type)){//如果是农药，给他是弹出选择框
			last.setBackgroundResource(R.drawable.topbar_more);
			last.setVisibility(View.VISIBLE);
			datas = new ArrayList<Map<String,String>>();
				Map<String,String> map = new HashMap<String, String>();
				map.put("data", "杀虫剂");
				datas.add(map);
				map = new HashMap<String, String>();
				map.put("data", "杀菌剂");
				datas.add(map);
				map = new HashMap<String, String>();
				map.put("data", "除草剂");
				datas.add(map);
				map = new HashMap<String, String>();
				map.put("data", "其他");
				datas.add(map);
		}
		layout = (LinearLayout)findViewById(R.id.layout);
		layout.setVisibility(View.GONE);
		
		nongyao = (Button)findViewById(R.id.nongyao);
		seed = (Button)findViewById(R.id.seed);
		huafei = (Button)findViewById(R.id.huafei);
		qita = (Button)findViewById(R.id.qita);
		nongyao.setOnClickListener(this);
		seed.setOnClickListener(this);
		huafei.setOnClickListener(this);
		qita.setOnClickListener(this);
			
		// Goods is only assigned below. This ordering still works because onPostExecute runs on
		// the main thread after onCreate has returned.
		MyAsyncTask myTask = new MyAsyncTask(GoodSTypeActivity.this);		
		myTask.execute("");
		Goods = new ArrayList<GoodsDTO>();			
		searchlists = new ArrayList<GoodsDTO>();
		errorImg = (ImageView)findViewById(R.id.order_error);
		searchEdit = (EditText) findViewById(R.id.searchgoods);
		// One footer view is inflated here and then added to and removed from the list repeatedly.
		foot = getLayoutInflater().inflate(R.layout.load_more, null);
		Button load_more = (Button)foot.findViewById(R.id.load_more);
		load_more.setOnClickListener(this);
		listview = (MyHeadListView)findViewById(R.id.goods_list);	
		// A zero cache colour hint keeps the list from drawing an opaque background while it
		// scrolls.
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {						
						// The clicked position is shifted down by one before indexing, so row 1
						// maps to index 0; the bounds check then drops row 0 and any footer row.
						position=position-1;  
						if (position < 0 || position >= (selectListFlag ? searchlists : Goods).size()) return;
						if(selectListFlag){
							Intent intent = new Intent(GoodSTypeActivity.this, GoodsItemActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id", searchlists.get(position).getGoodsId());
							bundle.putString("image", searchlists.get(position).getGoodsImage());
							bundle.putString("title", searchlists.get(position).getGoodsName());
							// Price is always sent as 0; the detail screen gets the real prices as
							// the "forePrice" and "priceAll" strings.
							bundle.putDouble("price", 0);
							bundle.putString("content", searchlists.get(position).getGoodsContent());
							bundle.putString("forePrice", searchlists.get(position).getGoodsForePrice());
							bundle.putString("typeName", searchlists.get(position).getGoodsType());
							bundle.putString("subTypeName", searchlists.get(position).getGoodsSubType());
							bundle.putString("store", searchlists.get(position).getGoodsStore()+"");
							bundle.putString("priceAll", searchlists.get(position).getGoodsPriceAll());
							bundle.putString("updateTime", searchlists.get(position).getGoodsUpdateTime());
							bundle.putString("sale", searchlists.get(position).getGoodsSales()+"");
							bundle.putString("detail", searchlists.get(position).getGoodsDetail());
							bundle.putString("subSubName", searchlists.get(position).getGoodsSubSubName());
							bundle.putString("tag", searchlists.get(position).getGoodsTag());
							intent.putExtras(bundle);
							GoodSTypeActivity.this.startActivity(intent);
						}else{
							Intent intent = new Intent(GoodSTypeActivity.this, GoodsItemActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id", Goods.get(position).getGoodsId());
							bundle.putString("image", Goods.get(position).getGoodsImage());
							bundle.putString("title", Goods.get(position).getGoodsName());
							bundle.putDouble("price", 0);
							bundle.putString("content", Goods.get(position).getGoodsContent());
							bundle.putString("forePrice", Goods.get(position).getGoodsForePrice());
							bundle.putString("typeName", Goods.get(position).getGoodsType());
							bundle.putString("subTypeName", Goods.get(position).getGoodsSubType());
							bundle.putString("store", Goods.get(position).getGoodsStore()+"");
							bundle.putString("priceAll", Goods.get(position).getGoodsPriceAll());
							bundle.putString("updateTime", Goods.get(position).getGoodsUpdateTime());
							bundle.putString("sale", Goods.get(position).getGoodsSales()+"");
							bundle.putString("detail", Goods.get(position).getGoodsDetail());
							bundle.putString("subSubName", Goods.get(position).getGoodsSubSubName());
							bundle.putString("tag", Goods.get(position).getGoodsTag());
							intent.putExtras(bundle);
							GoodSTypeActivity.this.startActivity(intent);
						}
					}
				});

				listview.setonRefreshListener(new OnRefreshListener() {
					public void onRefresh() {

							// With no network the refresh indicator is closed at once and no
							// request is made.
							boolean networkState = NetworkDetector.detect(GoodSTypeActivity.this);
							if (networkState == false) {
								Toast.makeText(GoodSTypeActivity.this,
										"网络不可用，请检测网络连接状态！",Toast.LENGTH_SHORT).show();
								listview.onRefreshComplete();
							} else {
								// Clearing the box fires the TextWatcher, which rebinds the
								// adapter to Goods and clears selectListFlag, so the refreshed
								// page shows in the full list.
								searchEdit.setText("");
								new AsyncTask<String, Integer, String>() {
									protected String doInBackground(String... arg0) {
										String resultData = null;
										try {
											resultData = InitData();
											// Exceptions from the request are swallowed, so null
											// can reach onPostExecute, where parsing it fails into
											// the catch below.
											Thread.sleep(1000);
										} catch (Exception e) {
										}
										return resultData;
									}

									protected void onPostExecute(String result) {
										System.out.print(result);
										try {
											JSONObject jo = new JSONObject(
													result);
											String resultStr = jo
													.getString("result");
											if ("success".equals(resultStr)) {
												
												// Pages are ceil(total / 10), and an empty total
												// gives 0; e.g. "23" gives 23 / 10 + 1 = 3, while
												// "20" gives exactly 2.
												if (jo.getString("total") == null
														|| "".equals(jo
																.getString("total")))
													maxpage = 0;
												else if (Integer.parseInt(jo.getString("total")) % 10 == 0)
										    		maxpage = Integer.parseInt(jo.getString("total")) / 10;
										    	else
										    		maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
												JSONArray array = jo
														.optJSONArray("data");
												// A refresh fetches page 1, so the next load-more
												// asks for page 2.
												count = 2;
												Goods.clear();
												// The footer is removed before rebuilding and added
												// back only when there is more than one page.
												listview.removeFooterView(foot);
												for (int i = 0; i < array.length(); i++) {
													JSONObject json = array
															.optJSONObject(i);
													GoodsDTO dto = new GoodsDTO();
													dto.setGoodsId(Integer.parseInt(json.getString("id")));
													dto.setGoodsImage(json.getString("Pic"));
													dto.setGoodsContent(json.getString("Profile"));
													dto.setGoodsName(json.getString("Name"));
													dto.setGoodsForePrice(json.getString("prices"));								
													dto.setGoodsType(json.getString("TypeName"));										
													dto.setGoodsTag(json.getString("Tag"));
													dto.setGoodsPriceAll(json.getString("PriceAll"));
													dto.setGoodsDetail(json.getString("Detail"));
													// An empty Store or SalesVolume becomes 0; a
													// non-numeric one makes parseInt throw into the
													// catch, which shows the unstable-network toast.
													if(json.getString("Store") != null && !"".equals(json.getString("Store")))
														dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
													else
														dto.setGoodsStore(0);
													if(json.getString("SalesVolume") != null && !"".equals(json.getString("SalesVolume")))
														dto.setGoodsSales(Integer.parseInt(json.getString("SalesVolume")));
													else
														dto.setGoodsSales(0);
													dto.setGoodsColumn(json.getString("Column"));
													dto.setGoodsTag(json.getString("Tag"));
													dto.setGoodsSubType(json.getString("SubTypeName"));
													dto.setGoodsCreateTime(json.getString("CreateTime"));
													dto.setGoodsUpdateTime(json.getString("UpdateTime"));
													dto.setGoodsPageView(json.getString("PageView"));
													dto.setGoodsSubSubName(json.getString("SubSubTypeName"));
													Goods.add(dto);
												}
												adapter
														.notifyDataSetChanged();
												// Every branch, including the catch, ends the
												// refresh animation, so the header never stays
												// spinning.
												listview.onRefreshComplete();
												if(maxpage > 1)
													listview.addFooterView(foot);												
											} else if("405".equals(resultStr)){
												Toast.makeText(GoodSTypeActivity.this,"网络连接超时",Toast.LENGTH_SHORT).show();	
												listview.onRefreshComplete();
											}else {
												Toast.makeText(GoodSTypeActivity.this, "暂无数据",Toast.LENGTH_SHORT).show();
												listview.onRefreshComplete();
											}

										} catch (Exception e) {
											System.out.print(e);
											Toast.makeText(GoodSTypeActivity.this, "网络不稳定,请稍后再试",Toast.LENGTH_SHORT).show();
											listview.onRefreshComplete();
										}
									}

									protected String InitData() {
										List<NameValuePair> paramList = new ArrayList<NameValuePair>();
										paramList.add(new BasicNameValuePair(
												"action", "shop"));
										paramList.add(new BasicNameValuePair(
												"pageNum", "1"));
										paramList.add(new BasicNameValuePair("subType",type));
										paramList.add(new BasicNameValuePair("SubsubType",subType));
										String url = "Admin";
										String result = NetworkService
												.getPostResult(url, paramList);
										Log.i("msg", result);
										return result;
									}
								}.execute("");
							}
						

					}

				});
						

				searchEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,int before, int count) {
						 
						// Filtering is a case-sensitive substring match on the name, rebuilt from
						// Goods on every change. An empty box restores the full list, and its
						// footer while pages remain.
						searchlists.clear();
						if(s.length() != 0){	
								errorImg.setVisibility(View.VISIBLE);
								errorImg.setOnClickListener(new OnClickListener() {
						 			
						 			@Override
						 			public void onClick(View v) {
						 				searchEdit.setText("");
						 			}
						 		});
						 // The scan holds the activity's lock and uses the notixposition field as
						 // its loop index rather than a local variable.
						 synchronized(GoodSTypeActivity.this){
								for(notixposition = 0 ; notixposition < Goods.size() ; notixposition++){							
									// A plain indexOf, so the match is case-sensitive and the text
									// may appear anywhere in the name.
									if(Goods.get(notixposition).getGoodsName().indexOf(s.toString()) != -1){
										searchlists.add(Goods.get(notixposition));
									}
								}
						 }
								// A new adapter is created on every keystroke, and the footer is
								// removed so load-more is not offered for filtered results.
								adapter = new FridentAdapter(GoodSTypeActivity.this,searchlists,listview);
								listview.removeFooterView(foot);
								adapter.notifyDataSetChanged();
								listview.setAdapter(adapter);
								selectListFlag = true;
							}else{
								errorImg.setVisibility(View.GONE);
												
								adapter = new FridentAdapter(GoodSTypeActivity.this,Goods,listview);
								// The footer is re-added only if pages remain and it is not
								// already attached, so an empty search never stacks a second
								// footer.
								if(maxpage > 1 && count <= maxpage && listview.getFooterViewsCount() == 0)
									listview.addFooterView(foot);
								adapter.notifyDataSetChanged();
								listview.setAdapter(adapter);
								selectListFlag = false;
							}
						
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,int count, int after) {
						
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}

					
				});
	}

	
		/**
		 * Loop index shared with the search filter in onTextChanged.
		 */
		private int notixposition;

	

		/**
		 * Loads page count for the current type and subType. It appends the rows to Goods and then
		 * posts to handle to update the list and footer.
		 */
		class MyAsyncTask extends AsyncTask<String, Integer, String> {

			Context myContext;
			ProgressDialog dialog;

			/**
			 * The dialog opens in the constructor, not in onPreExecute, so it is already showing
			 * when execute() is called. It cannot be cancelled and is dismissed at the end of
			 * onPostExecute.
			 */
			public MyAsyncTask(Context context) {
				myContext = context;
				if(first){
					dialog = ProgressDialog.show(GoodSTypeActivity.this,"","正在获取数据,请稍等 …", true, true);
					dialog.setCancelable(false);
					first = false;
				}else {
						dialog= ProgressDialog.show(GoodSTypeActivity.this,"","正在加载更多数据,请稍等 …", true, true);
						dialog.setCancelable(false);
					}
			}

			protected String doInBackground(String... arg0) {
				String resultData = null;
				try {

					resultData = InitData();
					// Results are delivered at least one second after the request returns, keeping
					// the dialog visible that long.
					Thread.sleep(1000);
				} catch (Exception e) {

				}
				return resultData;
			}

			protected void onPreExecute() {

			}

			protected void onPostExecute(String result) {
				System.out.print(result);
				try {

					JSONObject jo = new JSONObject(result);
					String resultStr = jo.getString("result");
					if ("success".equals(resultStr)) {
						
						if (jo.getString("total") == null
								|| "".equals(jo
										.getString("total")))
							maxpage = 0;
						else if (Integer.parseInt(jo.getString("total")) % 10 == 0)
				    		maxpage = Integer.parseInt(jo.getString("total")) / 10;
				    	else
				    		maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
						JSONArray array = jo.optJSONArray("data");
						// Rows are appended rather than replacing Goods, so each load-more grows
						// the same list the adapter already holds.
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							GoodsDTO dto = new GoodsDTO();
							dto.setGoodsId(Integer.parseInt(json.getString("id")));
							dto.setGoodsImage(json.getString("Pic"));
							dto.setGoodsContent(json.getString("Profile"));
							dto.setGoodsName(json.getString("Name"));
							dto.setGoodsForePrice(json.getString("prices"));								
							dto.setGoodsType(json.getString("TypeName"));	
								dto.setGoodsPriceAll(json.getString("PriceAll"));
							dto.setGoodsDetail(json.getString("Detail"));
							if(json.getString("Store") != null && !"".equals(json.getString("Store")))
								dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
							else
								dto.setGoodsStore(0);
							if(json.getString("SalesVolume") != null && !"".equals(json.getString("SalesVolume")))
								dto.setGoodsSales(Integer.parseInt(json.getString("SalesVolume")));
							else
								dto.setGoodsSales(0);
							dto.setGoodsColumn(json.getString("Column"));
							dto.setGoodsTag(json.getString("Tag"));
							dto.setGoodsSubType(json.getString("SubTypeName"));
							dto.setGoodsCreateTime(json.getString("CreateTime"));
							dto.setGoodsUpdateTime(json.getString("UpdateTime"));
							dto.setGoodsPageView(json.getString("PageView"));
							dto.setGoodsSubSubName(json.getString("SubSubTypeName"));
							Goods.add(dto);
						}
						
								//第一次加载，新建adapter
								if(loadfirst){
									loadfirst = false;
									adapter = new FridentAdapter(GoodSTypeActivity.this,Goods,listview);
									listview.setAdapter(adapter);
									selectListFlag = false;
								}
						// count advances only on success, so after a "405" or other result the
						// next load-more asks for the same page again.
						count++;
						// The handler ignores the message's what and obj and only updates the list
						// state.
						handle.sendMessage(handle.obtainMessage(100, ""));
					} else if("405".equals(resultStr)){
						Toast.makeText(GoodSTypeActivity.this,"网络连接超时",Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(GoodSTypeActivity.this, "暂无数据",Toast.LENGTH_SHORT).show();	
					}

				} catch (Exception e) {
					System.out.print(e);
					Toast.makeText(GoodSTypeActivity.this, "网络不稳定,请稍后再试",Toast.LENGTH_SHORT).show();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}

				// Reached on every path, so the dialog is closed whether parsing succeeded, failed
				// or hit a non-success result.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		
			// 请求当前页的商品数据
			protected String InitData() {
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList
						.add(new BasicNameValuePair("action", "shop"));
				paramList
				.add(new BasicNameValuePair("pageNum", count+""));
				paramList.add(new BasicNameValuePair("subType",type));
				paramList.add(new BasicNameValuePair("SubsubType",subType));
				String url = "Admin";
				String result = NetworkService.getPostResult(url, paramList);
				Log.i("msg", result);
				return result;
			}

		}

		/**
		 * Created while the activity is built on the main thread, so handleMessage runs there and
		 * may touch the views.
		 */
		private Handler handle = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
				loadfinish = true;
				// The footer stays while pages remain: with maxpage 3, count 2 or 3 keeps it, and
				// count 4 after the third page removes it.
				if(maxpage < count)
					listview.removeFooterView(foot);
				else listview.addFooterView(foot);
	
			}
		};


		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.load_more:
					MyAsyncTask myTask1 = new MyAsyncTask(GoodSTypeActivity.this);		
					myTask1.execute("");	
					// The footer is removed as soon as loading starts so it cannot be tapped
					// twice; the handler adds it back if more pages remain.
					listview.removeFooterView(foot);
					break;
			case R.id.fore:
				finish();
				break;	
			case R.id.last:
				getPopupWindowInstance();
				// Drops the popup directly under the tapped button with no offset.
				mPopupWindow.showAsDropDown(v, 0, 0);
				break;	
			default:
				break;
			}
			
		}
	
		/**
		 * Builds the popup on the first call only. Later calls just dismiss the existing instance,
		 * and the caller's showAsDropDown shows it again.
		 */
		private void getPopupWindowInstance() {  
	        if (null != mPopupWindow) {  
	            mPopupWindow.dismiss();  
	            return;  
	        } else {  
	            initPopuptWindow();  
	        }  
	    }
		 private void initPopuptWindow() {  
	        
	        // 获取自定义布局文件popupwindow.xml的视图  
	        View popupWindow_view = LayoutInflater.from(GoodSTypeActivity.this).inflate(R.layout.popupwindow,  
	                null, false);  
	       // This local listview shadows the activity's field, which is why the click handler
	       // below qualifies it with GoodSTypeActivity.this.
	       ListView listview = (ListView)popupWindow_view.findViewById(R.id.pop_list);
	       SimpleAdapter sadapter = new SimpleAdapter(GoodSTypeActivity.this,datas,R.layout.popupwind_item,new String []{"data"},new int []{R.id.poptext});
	       listview.setAdapter(sadapter);
	       listview.setOnItemClickListener(new OnItemClickListener() {

			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				// Picking a sub-type resets first, loadfirst and count and clears Goods. The next
				// task then shows the initial-load message, builds a fresh adapter and asks for page 1.
				if(position < datas.size()){
					// The chosen label is sent as SubsubType while type stays the top-level
					// category.
					subType = datas.get(position).get("data").toString();
					first = true;
					Goods.clear();
					loadfirst = true;
					count = 1;
					GoodSTypeActivity.this.listview.removeFooterView(foot);
					// Notifying after the clear keeps the visible adapter in step with the emptied
					// Goods before the new page arrives.
					if(adapter != null) adapter.notifyDataSetChanged();
					center.setText(datas.get(position).get("data"));
					MyAsyncTask myTask = new MyAsyncTask(GoodSTypeActivity.this);		
					myTask.execute("");
					if(mPopupWindow.isShowing())
						mPopupWindow.dismiss();
				}
			}
	        });
	        // 创建PopupWindow实例,宽度200,高度自适应
	        mPopupWindow = new PopupWindow(popupWindow_view,  
	                200, LayoutParams.WRAP_CONTENT);  
	        // Focusable plus outside-touchable with a background drawable lets a tap outside the
	        // popup or the back key dismiss it.
	        mPopupWindow.setFocusable(true);  
	        mPopupWindow.setOutsideTouchable(true);
	        // A fully transparent drawable supplies the background the popup needs without
	        // changing how the popup looks.
	        ColorDrawable dw = new ColorDrawable(0x00000000);
	        mPopupWindow.setBackgroundDrawable(dw);
	        mPopupWindow.update();
	    }  
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean flag = false;
			// Back finishes the activity directly and reports the key as handled; all other keys
			// go to the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					flag = true;
			}else{
				flag = super.onKeyDown(keyCode, event);
			}
			return flag;
		}

		// 商品列表的适配器
		class FridentAdapter extends BaseAdapter {
			/**
			 * Binds GoodsDTO rows to goods_activity_item views and loads each row's image
			 * asynchronously; list is the same object passed in, so changes to Goods or
			 * searchlists show after notifyDataSetChanged.
			 */
			private Context mContext;
			private List<GoodsDTO> list;
			/**
			 * Reassigned on every getView call, so it only ever refers to the row currently being
			 * bound.
			 */
			public ViewHolder viewHolder = null;
			private AsyncBitmapLoader asyncBitmapLoader;
			private ListView listview;

			public FridentAdapter(Context context,
					List<GoodsDTO> list, ListView listview) {
				this.mContext = context;
				this.list = list;
				this.asyncBitmapLoader = new AsyncBitmapLoader();
				this.listview = listview;
			}

			public Context getmContext() {
				return mContext;
			}

			public List<GoodsDTO> getList() {
				return list;
			}

			public void setList(List<GoodsDTO> list) {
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
				// The row position doubles as its id; ids are not goods ids.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.goods_activity_item, null);
					viewHolder.image = (ImageView) convertView
							.findViewById(R.id.goods_image);
					viewHolder.tvTitle = (TextView) convertView
							.findViewById(R.id.goods_title);
					viewHolder.tvContent = (TextView) convertView
							.findViewById(R.id.goods_content);
					viewHolder.price = (TextView) convertView.findViewById(R.id.goods_price);
					viewHolder.fore_price = (TextView) convertView.findViewById(R.id.goods_fore_price);
					convertView.setTag(viewHolder);
				} else {
					// A recycled row is blanked first so no text or image from its previous item
					// shows while the new one binds.
					viewHolder = (ViewHolder) convertView.getTag();
					viewHolder.fore_price.setText("");
					viewHolder.price.setText("");
					viewHolder.tvContent.setText("");
					viewHolder.tvTitle.setText("");
					viewHolder.image.setImageBitmap(null);
				}
										// 给图片添加标签，也正是因为加了标签才能访问到ListView的item
					viewHolder.image.setImageBitmap(null);	
					
					// The image path is stored as the view's tag so the load callback can find the
					// view again after rows have been recycled.
					viewHolder.image.setTag(list.get(position).getGoodsImage());
					// 加载图片，第一个参数为要显示的图片控件，第二个图片url,第三个接口
					if (list.get(position).getGoodsImage() != null && !"".equals(list.get(position).getGoodsImage().trim())) {
						final String pic = list.get(position).getGoodsImage();
						// loadBitmap returns a bitmap at once when it has one, otherwise null, and
						// later delivers the loaded image to the callback.
						Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image, EntitySp.IMAGEPATH+pic, new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,Bitmap bitmap) {
								// 这里的iv为缓存加载时调用者传过来的，有可能已经不是原来的实例,所以通过listview.findViewWithTag找回原实例
								ImageView image_View = (ImageView) listview.findViewWithTag(pic);
								if (image_View != null) {
									if (bitmap != null)
										image_View.setImageBitmap(bitmap);
									else
										image_View.setImageResource(R.drawable.floaw);
								}
							}
						});
						// While the image is loading, or when there is no picture path, the
						// placeholder floaw is shown.
						if (bitmap == null) {
							viewHolder.image.setImageResource(R.drawable.floaw);
						} else{
							viewHolder.image.setImageBitmap(bitmap);
							viewHolder.image.setScaleType(ScaleType.FIT_XY);
						}
	
					} else {
						viewHolder.image.setImageResource(R.drawable.floaw);
					}
					//判断是否为会员
					String vip = sp.getString(EntitySp.ISVIP, "notVip");
					String [] prices ;
					// Prices are separated by a full-width comma, and only the first is displayed.
					if(!list.get(position).getGoodsForePrice().contains("，"))
						prices = new String[]{list.get(position).getGoodsForePrice()};
					else prices = list.get(position).getGoodsForePrice().split("，");
					if("isVip".equalsIgnoreCase(vip)){
							// The VIP price is the first price times the stored discount rate,
							// default "1". For example, "100，120" with rate "0.8" shows "现价:￥80.0"
							// above a struck-through "原价:￥100".
							viewHolder.price.setText("现价:￥"+Double.parseDouble(prices[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1")));
						viewHolder.fore_price.setText("原价:￥"+prices[0]);
						viewHolder.fore_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						}else{
							viewHolder.price.setText("价格:￥"+prices[0]);
							// For other users only fore_price shows the plain price; the price
							// view is hidden.
							viewHolder.price.setVisibility(View.GONE);
							viewHolder.fore_price.setText("价格:￥"+prices[0]);
							
						}
					viewHolder.tvTitle.setText(list.get(position).getGoodsName());
					viewHolder.tvContent.setText(list.get(position).getGoodsContent());
					
					return convertView;
				
				
			}

			public class ViewHolder {
				public ImageView image;
				public TextView tvTitle;
				public TextView tvContent;
				public TextView price,fore_price;
			}
		}
}
