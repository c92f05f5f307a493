/*
 * Shows a paged, searchable list of shop goods fetched from the server, filtered by a category
 * and, for pesticides, by a sub-category picked from a popup. MyAsyncTask posts the page number
 * held in count together with type and subType, appends the parsed rows to Goods, then signals
 * handle, which refreshes FridentAdapter and adds or removes the loading footer by comparing count
 * with maxpage. Scrolling to the bottom and the category buttons start further MyAsyncTask runs,
 * while pull-to-refresh reloads page 1 with its own task. Typing in the search box swaps the
 * adapter to a name-filtered copy of the loaded goods, and tapping a row opens GoodsItemActivity
 * with that item's fields.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: GoodsActivity
 * @Description:  商品列表
 */
public class GoodsActivity extends Activity implements View.OnClickListener{
	
	private TextView  last;
	private EditText searchEdit;
	/**
	 * Goods accumulates every page loaded for the current category; searchlists holds the subset
	 * whose names contain the search text and is rebuilt on each keystroke.
	 */
	private List<GoodsDTO> Goods,searchlists;//商品列表
	private MyHeadListView listview;
	private FridentAdapter adapter;
	/**
	 * Computed in onScroll and compared with adapter.getCount() in onScrollStateChanged to decide
	 * when the next page is due.
	 */
	private int visibleLastIndex = 0;   //最后的可视项索引
	private int visibleItemCount;       //当前窗口可见项总数
	/**
	 * True while the adapter shows searchlists, so onItemClick reads from the same list the rows
	 * were built from.
	 */
	private boolean selectListFlag = false;
	/**
	 * Used only as the loop index of the search filter, inside the synchronized block.
	 */
	private int notixposition;
	private ImageView errorImg;
	private LinearLayout firstBtn;
	private SharedPreferences sp;
	private Button nongyao,qita,huafei,seed;
	TextView  center;
	int number=10;
	/**
	 * Next page number to request: reset to 1 on a category change, set to 2 after a refresh, and
	 * incremented after each successful page.
	 */
	int count=1;
	/**
	 * Guards against overlapping scroll loads: cleared before a scroll-triggered task starts, set
	 * again by handle on success or directly on a failed response.
	 */
	boolean loadfinish = true;
	/**
	 * Total page count from the server's total, ten goods per page; 0 when total is empty.
	 */
	int maxpage=1;//页数
	/**
	 * Progress row shown under the list while more pages remain; it is removed and re-added as
	 * pages arrive.
	 */
	View foot;
	/**
	 * When true, the next MyAsyncTask shows the blocking progress dialog; the constructor clears
	 * it, so only the first load after a category change shows one.
	 */
	private boolean first=true;
	/**
	 * When true, the next successful page installs a fresh adapter over Goods instead of only
	 * notifying the existing one.
	 */
	private boolean loadfirst=true;
	private String type ="全部";//商品大类别
	private String subType ="";//农药的小类别：杀虫剂，杀菌剂，除草剂，其他
    private List<Map<String, String>> datas;
    /**
     * Created lazily on the first pesticide tap and reused afterwards.
     */
    private PopupWindow mPopupWindow;
    
	/**
	 * Created on the main thread, so handleMessage runs there and can touch the list after
	 * MyAsyncTask has appended a page.
	 */
	private Handler handle = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
			loadfinish  = true;
			// count has already been incremented, so with maxpage 3 the footer stays after pages 1
			// and 2 (count 2, 3) and goes after page 3 (count 4).
			if(maxpage < count){
				listview.removeFooterView(foot); //设置底部视图
			}else{
				listview.addFooterView(foot); 
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		// FridentAdapter reads the VIP flag and discount rate from these preferences when it
		// formats prices.
		sp=this.getSharedPreferences("login", MODE_PRIVATE);
	    center = (TextView)this.findViewById(R.id.center);
	    center.setText("全部商品列表");
	    last = (TextView)this.findViewById(R.id.last);
	    last.setBackgroundResource(R.drawable.white_car);
	    last.setOnClickListener(this);
	    firstBtn = (LinearLayout)this.findViewById(R.id.fore);
	    firstBtn.setOnClickListener(this);
	    
	    nongyao=(Button)this.findViewById(R.id.nongyao);
	    seed=(Button)this.findViewById(R.id.seed);
	    huafei=(Button)this.findViewById(R.id.huafei);
	    qita=(Button)this.findViewById(R.id.qita);
	    
	    nongyao.setOnClickListener(this);
	    seed.setOnClickListener(this);
	    huafei.setOnClickListener(this);
	    qita.setOnClickListener(this);
	    //农药下细分项
	    this.datas=new ArrayList<Map<String,String>>();
	    // Each entry uses the key "data", which the SimpleAdapter in initPopuptWindow maps to the
	    // popup's text view.
	    Map<String,String> map = new HashMap<String,String>();
	    map.put("data", "杀虫剂");
	    datas.add(map);
	    
	    Map<String,String> map1 = new HashMap<String,String>();
	    map1.put("data", "杀菌剂");
	    datas.add(map1);
	    
	    Map<String,String> map2 = new HashMap<String,String>();
	    map2.put("data", "除草剂");
	    datas.add(map2);
	    
	    Map<String,String> map3 = new HashMap<String,String>();
	    map3.put("data", "其他");
	    datas.add(map3);
	    
	    // Safe before Goods and listview are assigned because onPostExecute is delivered on the
	    // main thread only after onCreate returns; first is true here, so the progress dialog
	    // shows.
	    MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		
		Goods = new ArrayList<GoodsDTO>();
		searchlists = new ArrayList<GoodsDTO>();
		errorImg=(ImageView)this.findViewById(R.id.order_error);
		searchEdit=(EditText)this.findViewById(R.id.searchgoods);
	
		foot = getLayoutInflater().inflate(R.layout.progress, null );
		listview = (MyHeadListView)this.findViewById(R.id.goods_list);
       
		listview.setCacheColorHint(0);
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// adapter stays null until the first successful page or a search keystroke creates
				// one.
				if(adapter==null) return;
				int itemsLastIndex = adapter.getCount() -1; 
				int lastIndex = itemsLastIndex+1;   
				
				// The load fires only when the list is idle, the last visible index reaches
				// getCount(), and no other scroll load is pending.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loadfinish){
					MyAsyncTask myTask = new MyAsyncTask(GoodsActivity.this);
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}
			}
			
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				GoodsActivity.this.visibleItemCount = visibleItemCount;
				// For example, with 10 items, first visible row 3 and 9 visible rows, 9 + 3 - 2 =
				// 10 equals getCount(), which triggers the next page.
				visibleLastIndex = GoodsActivity.this.visibleItemCount + firstVisibleItem - 2;
				listview.firstItemIndex = firstVisibleItem;
			}
			
			
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
					// Row positions run one ahead of list indices; the bounds check drops rows
					// that map to no item, such as the footer.
					int position = arg2-1;
					if (position < 0 || position >= (selectListFlag ? searchlists : Goods).size()) return;
					if(selectListFlag){
						Intent it = new Intent(GoodsActivity.this,GoodsItemActivity.class);
						Bundle bd = new Bundle();
						bd.putInt("id", searchlists.get(position).getGoodsId());
						bd.putString("image", searchlists.get(position).getGoodsImage());
						bd.putString("title", searchlists.get(position).getGoodsName());
						// The detail screen gets 0 here; the real prices travel as forePrice and
						// priceAll strings.
						bd.putDouble("price", 0);
						bd.putString("content", searchlists.get(position).getGoodsContent());
						bd.putString("forePrice", searchlists.get(position).getGoodsForePrice());
						bd.putString("typeName", searchlists.get(position).getGoodsType());
						bd.putString("subTypeName", searchlists.get(position).getGoodsSubType());
						bd.putString("store",searchlists.get(position).getGoodsStore()+"");
						bd.putString("priceAll",searchlists.get(position).getGoodsPriceAll());
						bd.putString("updateTime",searchlists.get(position).getGoodsUpdateTime());
						bd.putString("sale",searchlists.get(position).getGoodsSales()+"");
						bd.putString("detail",searchlists.get(position).getGoodsDetail());
						bd.putString("subSubName",searchlists.get(position).getGoodsSubSubName());
						bd.putString("tag",searchlists.get(position).getGoodsTag());
						it.putExtras(bd);
						startActivity(it);
					}else{
						Intent it = new Intent(GoodsActivity.this,GoodsItemActivity.class);
						Bundle bd = new Bundle();
						bd.putInt("id", Goods.get(position).getGoodsId());
						bd.putString("image", Goods.get(position).getGoodsImage());
						bd.putString("title", Goods.get(position).getGoodsName());
						bd.putDouble("price", 0);
						bd.putString("content", Goods.get(position).getGoodsContent());
						bd.putString("forePrice", Goods.get(position).getGoodsForePrice());
						bd.putString("typeName", Goods.get(position).getGoodsType());
						bd.putString("subTypeName", Goods.get(position).getGoodsSubType());
						bd.putString("store",Goods.get(position).getGoodsStore()+"");
						bd.putString("priceAll",Goods.get(position).getGoodsPriceAll());
						bd.putString("updateTime",Goods.get(position).getGoodsUpdateTime());
						bd.putString("sale",Goods.get(position).getGoodsSales()+"");
						bd.putString("detail",Goods.get(position).getGoodsDetail());
						bd.putString("subSubName",Goods.get(position).getGoodsSubSubName());
						bd.putString("tag",Goods.get(position).getGoodsTag());
						it.putExtras(bd);
						startActivity(it);
					}
				
				
			}
		});
		
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() { 
				// Without a network the header is closed at once and no request is made.
				boolean networkState=NetworkDetector.detect(GoodsActivity.this);
				if(networkState==false){
					Toast.makeText(GoodsActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
					listview.onRefreshComplete();
				}else{
					// Clearing the text fires onTextChanged, which puts the adapter back on Goods
					// before the refreshed page arrives.
					searchEdit.setText("");
					//拖动下拉刷新后更新数据
					   new AsyncTask<String,Integer,String>(){

							@Override
							protected String doInBackground(String... params) {
								String resultData = null;
								try {
									// Exceptions are swallowed and leave the result null; the
									// JSONObject constructor then throws, and onPostExecute's
									// catch shows the unstable-network toast.
									resultData = InitData();
									Thread.sleep(1000);
								} catch (Exception e) {
								}
								return resultData;
							}
							protected void onPostExecute(String result){
								System.out.print(result);
								try {
								JSONObject jo = new JSONObject(result);
								String resultStr = jo.getString("result");
									if(jo != null && "success".equals(resultStr)){
										//首先得到接口返回的总数total
										if(jo.getString("total") != null && !"".equals(jo.getString("total"))){
											if((Integer.parseInt(jo.getString("total")))%10 ==0){
												maxpage = (Integer.parseInt(jo.getString("total")))/10;
											}else{
												maxpage = (Integer.parseInt(jo.getString("total")))/10+1;
											}
										}else{
											maxpage = 0;
										}
										
										JSONArray array = jo.optJSONArray("data");
										// Refresh asks for page 1, so the next scroll load asks
										// for page 2.
										count = 2;
										Goods.clear();
										// The footer is dropped before the list is rebuilt and
										// re-added only when more than one page exists.
										listview.removeFooterView(foot);
										for(int i=0;i<array.length();i++){
											JSONObject json = array.optJSONObject(i);
											GoodsDTO dto = new GoodsDTO();
											dto.setGoodsId(Integer.parseInt(json.getString("id")));
											dto.setGoodsImage(json.getString("Pic"));
											dto.setGoodsContent(json.getString("Profile"));
											dto.setGoodsName(json.getString("Name"));
											dto.setGoodsForePrice(json.getString("Price"));
											dto.setGoodsType(json.getString("TypeName"));
											dto.setGoodsTag(json.getString("Tag"));
											dto.setGoodsPriceAll(json.getString("PriceAll"));
											dto.setGoodsDetail(json.getString("Detail"));
											if(json.getString("Store")!=null&&!"".equals(json.getString("Store"))){
												dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
											}else{
												dto.setGoodsStore(0);
											}
											if(json.getString("SalesVolume")!=null&&!"".equals(json.getString("SalesVolume"))){
												dto.setGoodsSales(Integer.parseInt(json.getString("SalesVolume")));
											}else{
												dto.setGoodsSales(0);
											}
											dto.setGoodsColumn(json.getString("Column"));
											dto.setGoodsTag(json.getString("Tag"));
											dto.setGoodsSubType(json.getString("SubTypeName"));
											dto.setGoodsCreateTime(json.getString("CreateTime"));
											dto.setGoodsUpdateTime(json.getString("UpdateTime"));
											dto.setGoodsPageView(json.getString("PageView"));
											dto.setGoodsSubSubName(json.getString("SubSubTypeName"));
											Goods.add(dto);
										}
										// Resets the title to the category alone, so a pesticide
										// heading loses its sub-category part.
										center.setText(type);
										adapter.notifyDataSetChanged();
										listview.onRefreshComplete();
										if(maxpage>1){
											listview.addFooterView(foot);
										}
									}else if("405".equals(resultStr)){
										Toast.makeText(GoodsActivity.this,"网络连接超时", Toast.LENGTH_SHORT).show();
										listview.onRefreshComplete();
									}else{
										Toast.makeText(GoodsActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
										listview.onRefreshComplete();
									}
							} catch (Exception e) {
								System.out.print(e);
								Toast.makeText(GoodsActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
								listview.onRefreshComplete();
								}
							} 
							protected String  InitData() {
								List<NameValuePair> paramList = new ArrayList<NameValuePair>();
								paramList.add(new BasicNameValuePair("action","shop" ));
								paramList.add(new BasicNameValuePair("pageNum","1" ));
								paramList.add(new BasicNameValuePair("subType", type));
								paramList.add(new BasicNameValuePair("SubsubType", "农药".equals(type) ? subType : ""));
								String url = "Admin";
								String str=NetworkService.getPostResult(url, paramList);
								Log.i("msg", str);
								return str; 
							}
					   }.execute("");
				}//网络可用时下拉刷新
			}
		});
		
		
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// searchlists is rebuilt from scratch on every change, so only goods already
				// loaded into Goods can match.
				searchlists.clear();
				if(arg0.length()!=0){
						errorImg.setVisibility(View.VISIBLE);
						errorImg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								searchEdit.setText("");
							}
						});
						synchronized (GoodsActivity.this) {
							notixposition=0;
							while(notixposition<Goods.size()){
								// A case-sensitive substring match on the goods name.
								if(Goods.get(notixposition).getGoodsName().indexOf(arg0.toString()) != -1){
									searchlists.add(Goods.get(notixposition));
								}
								notixposition++;
							}
						}
												
						// A new adapter is set on each keystroke; removing the footer stops search
						// results from triggering scroll loads.
						adapter = new FridentAdapter(GoodsActivity.this, searchlists,listview);
						listview.removeFooterView(foot);
						adapter.notifyDataSetChanged();
						listview.setAdapter(adapter);
						selectListFlag=true;
				   }else{
					   errorImg.setVisibility(View.GONE);
					   adapter = new FridentAdapter(GoodsActivity.this, Goods,listview);
					    // The footer returns only if pages remain: with maxpage 3 and count 2 it
					    // is added, with count 4 it is not.
					    if(maxpage>1&&count<=maxpage&&listview.getFooterViewsCount()==0)
					    	listview.addFooterView(foot);
					   adapter.notifyDataSetChanged();
					   listview.setAdapter(adapter);
					   selectListFlag=false;
				   }
			}
		});
	}

	@Override
	public void onClick(View arg0 ) {
		// Each category button highlights itself, greys the others, clears Goods, resets count,
		// first and loadfirst, and starts a page-1 load.
		switch(arg0.getId()){
		case R.id.nongyao:
			huafei.setBackgroundResource(R.drawable.shop_click_bg);
		    nongyao.setBackgroundResource(R.color.grayText);
		    seed.setBackgroundResource(R.drawable.shop_click_bg);
		    qita.setBackgroundResource(R.drawable.shop_click_bg);
			// On the first tap this builds the popup; on later taps it dismisses the open window,
			// and the call below shows it again under the button.
			getPopupWindowInstance();
			mPopupWindow.showAsDropDown(arg0, 0, 0);//在点击位置展开
			break;
		case R.id.seed:
			center.setText("种子");
			huafei.setBackgroundResource(R.drawable.shop_click_bg);
		    nongyao.setBackgroundResource(R.drawable.shop_click_bg);
		    seed.setBackgroundResource(R.color.grayText);
		    qita.setBackgroundResource(R.drawable.shop_click_bg);
		    // Goods is emptied and the adapter notified before the new category's first page
		    // arrives, so stale rows vanish at once.
		    Goods.clear();
		    if(maxpage>1){
		    	listview.removeFooterView(foot);
		    }
			if(adapter!=null) adapter.notifyDataSetChanged();
			type="种子";
			loadfirst=true;
			count=1;
			first=true;
			
			MyAsyncTask myTask2 = new MyAsyncTask(GoodsActivity.this);
			myTask2.execute("");
			break;
		case R.id.huafei:
			center.setText("化肥");
			huafei.setBackgroundResource(R.color.grayText);
		    nongyao.setBackgroundResource(R.drawable.shop_click_bg);
		    seed.setBackgroundResource(R.drawable.shop_click_bg);
		    qita.setBackgroundResource(R.drawable.shop_click_bg);
		    Goods.clear();
		    if(maxpage>1){
		    	listview.removeFooterView(foot);
		    }
			if(adapter!=null) adapter.notifyDataSetChanged();
			type="化肥";
			loadfirst=true;
			count=1;
			first=true;
			
			MyAsyncTask myTask = new MyAsyncTask(GoodsActivity.this);
			myTask.execute("");
			break;
		case R.id.qita:
			center.setText("其他");
			huafei.setBackgroundResource(R.drawable.shop_click_bg);
		    nongyao.setBackgroundResource(R.drawable.shop_click_bg);
		    seed.setBackgroundResource(R.drawable.shop_click_bg);
		    qita.setBackgroundResource(R.color.grayText);
		    Goods.clear();
		    if(maxpage>1){
		    	listview.removeFooterView(foot);
		    }
			if(adapter!=null) adapter.notifyDataSetChanged();
			type="其他";
			loadfirst=true;
			count=1;
			first=true;
		
			MyAsyncTask myTask3 = new MyAsyncTask(GoodsActivity.this);
			myTask3.execute("");
			break;
		// Starts a fetch for the current count and drops the footer; loadfinish is not touched on
		// this path.
		case R.id.load_more:
			MyAsyncTask myTask4 = new MyAsyncTask(this);
			myTask4.execute("");
			listview.removeFooterView(foot);
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			Intent intent = new Intent(this, ShoppingCarActivity.class);
			startActivity(intent);
		    break;
		}
	}
	 /**
	  * Returns with mPopupWindow non-null in both branches, which onClick relies on before calling
	  * showAsDropDown.
	  */
	 private void getPopupWindowInstance() {  
	        if (null != mPopupWindow) {  
	        	mPopupWindow.dismiss();  
	            return;  
	        } else {  
	            initPopuptWindow();  
	        }  
	    }  
	   
	    /**
	     * Builds the sub-category popup from datas; choosing an entry switches type to 农药, stores
	     * the chosen sub-category and reloads page 1.
	     */
	    private void initPopuptWindow() {  
	    	  LayoutInflater layoutInflater  = LayoutInflater.from(this);  
	          View popupWindow= layoutInflater.inflate(R.layout.popupwindow, null);   
	          ListView listview =(ListView)popupWindow.findViewById(R.id.pop_list);
	          SimpleAdapter sadapter = new SimpleAdapter(this, datas, R.layout.popupwind_item,  
	        		new String[] { "data"}, new int[] { R.id.poptext });
	          listview.setAdapter(sadapter);
	          listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						 // Only valid rows of datas are acted on; the popup closes after the new
						 // load has started.
						 if(position<datas.size()){
							 subType =  datas.get(position).get("data").toString();
							 Goods.clear();
						    // Footer removal is skipped when only one page was known, since the
						    // footer is added only when maxpage exceeds 1.
						    if(maxpage>1){
						    	GoodsActivity.this.listview.removeFooterView(foot);
						    }
							if(adapter!=null) adapter.notifyDataSetChanged();
							type="农药";
							loadfirst=true;
							count=1;
							first=true;
								center.setText("农药-"+datas.get(position).get("data"));
								MyAsyncTask myTask5 = new MyAsyncTask(GoodsActivity.this);
								myTask5.execute("");
								if(mPopupWindow.isShowing()){
									mPopupWindow.dismiss();
								}
							 }
						}
	          });
	          WindowManager wm = this.getWindowManager();	  
	  		  int width = wm.getDefaultDisplay().getWidth();
	          // A quarter of the screen after a 5-pixel margin: on a 1080-pixel-wide display,
	          // (1080 - 5) / 4 = 268.
	          mPopupWindow =new PopupWindow(popupWindow, (width-5)/4, ViewGroup.LayoutParams.WRAP_CONTENT);  
	          mPopupWindow.setFocusable(true);
	          mPopupWindow.setOutsideTouchable(true);
	          // A background drawable is set together with outside-touchable so that a touch
	          // outside the popup dismisses it.
	          ColorDrawable dw = new ColorDrawable(0000000000);
	          mPopupWindow.setBackgroundDrawable(dw);
	          mPopupWindow.update();
	    }  
	
	/**
	 * Loads one page for the current count, type and subType, appends it to Goods and hands the
	 * list refresh to handle.
	 */
	class MyAsyncTask extends AsyncTask<String,Integer,String>{
		ProgressDialog dialog ;
		Context myContext;
		/**
		 * Constructed on the main thread, so the progress dialog can be created here before
		 * execute is called.
		 */
		public MyAsyncTask(Context context){
			this.myContext=context;
			// 加载进度条
			if(first){
				// setCancelable(false) overrides the cancelable argument, so Back cannot close the
				// dialog while the page loads.
				dialog = ProgressDialog.show(GoodsActivity.this,"" , "正在获取数据,请稍等 …",true,true);
		    	dialog.setCancelable(false);
				first=false;
			}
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
		protected void onPreExecute(){
			
		}
		
		/**
		 * Runs on the main thread; every path ends by dismissing the dialog if one is showing.
		 */
		protected void onPostExecute(String result){
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if(jo != null && "success".equals(resultStr)){
					
					//首先得到接口返回的总数total
					if(jo.getString("total") != null && !"".equals(jo.getString("total"))){
						if((Integer.parseInt(jo.getString("total")))%10 ==0){
							maxpage = (Integer.parseInt(jo.getString("total")))/10;
						}else{
							maxpage = (Integer.parseInt(jo.getString("total")))/10+1;
						}
					}else{
						maxpage = 0;
					}
					
					// optJSONArray returns null when "data" is missing, and the following length()
					// call then throws into the catch below.
					JSONArray array = jo.optJSONArray("data");
					for(int i=0;i<array.length();i++){
						JSONObject json = array.optJSONObject(i);
						GoodsDTO dto = new GoodsDTO();
						dto.setGoodsId(Integer.parseInt(json.getString("id")));
						dto.setGoodsImage(json.getString("Pic"));
						dto.setGoodsContent(json.getString("Profile"));
						dto.setGoodsName(json.getString("Name"));
						dto.setGoodsForePrice(json.getString("Price"));
						dto.setGoodsType(json.getString("TypeName"));
						dto.setGoodsPriceAll(json.getString("PriceAll"));
						dto.setGoodsDetail(json.getString("Detail"));
						if(json.getString("Store")!=null&&!"".equals(json.getString("Store"))){
							dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
						}else{
							dto.setGoodsStore(0);
						}
						if(json.getString("SalesVolume")!=null&&!"".equals(json.getString("SalesVolume"))){
							dto.setGoodsSales(Integer.parseInt(json.getString("SalesVolume")));
						}else{
							dto.setGoodsSales(0);
						}
						dto.setGoodsColumn(json.getString("Column"));
						dto.setGoodsTag(json.getString("Tag"));
						dto.setGoodsSubType(json.getString("SubTypeName"));
						dto.setGoodsCreateTime(json.getString("CreateTime"));
						dto.setGoodsUpdateTime(json.getString("UpdateTime"));
						dto.setGoodsPageView(json.getString("PageView"));
						dto.setGoodsSubSubName(json.getString("SubSubTypeName"));
						Goods.add(dto);
					}
					
					// Any footer is removed here; handle adds it back only while count does not
					// exceed maxpage.
					if(listview.getFooterViewsCount() >0){
						listview.removeFooterView(foot);
					}
					// Only the first successful page after a category change or at startup
					// installs a new adapter over Goods and leaves search mode.
					if(loadfirst){
						loadfirst=false;
						adapter = new FridentAdapter(GoodsActivity.this, Goods,listview);
						listview.setAdapter(adapter);
						selectListFlag=false;
					}
					// Must run before the handler message, because handleMessage compares the
					// incremented count with maxpage.
					count ++;
					// handleMessage ignores the message's what and obj; the message only moves the
					// refresh onto the handler's turn.
					handle.sendMessage(handle.obtainMessage(100, ""));
				}else if("405".equals(resultStr)){
					// Failure paths restore loadfinish directly, because handle is not signalled
					// on them.
					loadfinish = true;
					Toast.makeText(GoodsActivity.this,"网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					loadfinish = true;
					Toast.makeText(GoodsActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
		} catch (Exception e) {
			System.out.print(e);
			loadfinish = true;
			Toast.makeText(GoodsActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
			if(dialog!=null && dialog.isShowing()) dialog.dismiss();
			}
			if(dialog!=null && dialog.isShowing()) dialog.dismiss();
		}
		
		/**
		 * Runs on the worker thread and reads count, type and subType as they stand when the
		 * request is built.
		 */
		protected String  InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action","shop" ));
			paramList.add(new BasicNameValuePair("pageNum", count+"" ));
			paramList.add(new BasicNameValuePair("subType", type));
			// subType is only set from the pesticide popup, so it filters only the 农药 list.
			paramList.add(new BasicNameValuePair("SubsubType", "农药".equals(type) ? subType : ""));
			String url = "Admin";
			String str=NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str; 
		}
	}
	/**
	 * 列表适配器
	 *
	 */
	class FridentAdapter extends BaseAdapter {
		private Context mContext;
		private List<GoodsDTO> list;
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;
		/**
		 * Holds the list by reference, so rows appended to Goods appear after notifyDataSetChanged
		 * without a new adapter.
		 */
		public FridentAdapter(Context mContext, List<GoodsDTO> list,ListView listview) {
			this.mContext = mContext;
			this.list = list;
			this.asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview=listview;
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
			return position;
		}

		/**
		 * A single holder field shared by all rows; getView reassigns it on each call before use.
		 */
		public ViewHolder viewHolder = null;
		@Override
		public View getView(final int position, View convertView, ViewGroup group) {
			
			// A new row is inflated only when no recycled view is offered; recycled rows are
			// blanked before being refilled.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.goods_activity_item, null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.goods_image);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.goods_title);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.goods_content);
				viewHolder.price = (TextView)convertView.findViewById(R.id.goods_price);
				viewHolder.fore_price=(TextView)convertView.findViewById(R.id.goods_fore_price);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.fore_price.setText("");
				viewHolder.price.setText("");
				viewHolder.tvContent.setText("");
				viewHolder.tvTitle.setText("");
				viewHolder.image.setImageBitmap(null);
			}
			
			viewHolder.image.setImageBitmap(null);
			
			// The image path is stored as the view's tag so the load callback can find the row
			// that still shows this picture.
			viewHolder.image.setTag(list.get(position).getGoodsImage());
			if (list.get(position).getGoodsImage() == null|| "".equals(list.get(position).getGoodsImage().trim())) {
					viewHolder.image.setImageResource(R.drawable.floaw);
		    }else{
					final String pic = list.get(position).getGoodsImage();
					Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image,
								EntitySp.IMAGEPATH+pic,
								new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								
								// Looking the view up by tag skips rows that were recycled to
								// another picture while the bitmap loaded.
								ImageView image = (ImageView) listview.findViewWithTag(pic);
							
								if (image != null) {
									if(bitmap!=null){
										image.setImageBitmap(bitmap);
									}else{
										image.setImageResource(R.drawable.floaw);
									}
								}
							}
						}); 
						// A non-null return is shown at once; otherwise the placeholder stays
						// until the callback supplies the bitmap.
						if (bitmap == null) {
									viewHolder.image.setImageResource(R.drawable.floaw);
						}else{
									viewHolder.image.setImageBitmap(bitmap);
						}
		    	}
			 viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			 
			//价格
			String vip =sp.getString(EntitySp.ISVIP, "notVip");
			String[] str =null;
			// A price string may hold several values separated by a full-width comma; only the
			// first is displayed.
			if(!list.get(position).getGoodsForePrice().contains("，")){
				str = new String[1]; 
				str[0]=list.get(position).getGoodsForePrice();
			}else{
				str = list.get(position).getGoodsForePrice().split("，");
			}
			if ("isVip".equalsIgnoreCase(vip)) { // 会员
				
				// The base price is multiplied by the stored discount rate, default "1": 20 with
				// rate 0.8 gives 16 before Utils.switchDouble formats it.
				viewHolder.price.setText("现价:￥"+Utils.switchDouble(Double.parseDouble(str[0])*Double.parseDouble(sp.getString(EntitySp.DISCOUNTRATE, "1"))));
				viewHolder.fore_price.setText("原价:￥"+str[0]); 
				viewHolder.fore_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); 
			} else {
				viewHolder.price.setText("价格:￥"+str[0]);
				// Non-members see only the base price in fore_price. The price view is set but
				// hidden.
				viewHolder.price.setVisibility(View.GONE);
				viewHolder.fore_price.setText("价格:￥"+str[0] );
			}
			viewHolder.tvTitle.setText(list.get(position).getGoodsName());
			viewHolder.tvContent.setText(list.get(position).getGoodsContent());
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public TextView tvTitle,tvContent,price,fore_price;
		}
}
	/**
	 * Back finishes the activity directly; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
}
