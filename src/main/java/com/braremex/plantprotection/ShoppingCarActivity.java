/*
 * Shows the logged-in user's shopping cart as a paged, pull-to-refresh list where rows can be
 * ticked, re-counted and deleted, and the ticked rows can be sent to checkout. MyAsyncTask posts
 * the page number in `count` to the "Admin" endpoint with action shopCar, appends the parsed rows
 * to the shared `cars` list and signals `handle`, which refreshes the adapter and shows or hides
 * the load-more footer by comparing `count` with `maxpage`. The refresh listener asks for page 1
 * and replaces the list. The adapter's row buttons keep the total in `totalPrice` up to date one
 * change at a time; 全选 and a finished delete recompute it from every ticked row. `loadfinish`
 * keeps a scroll-triggered load from starting while another is running.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.dto.ShoppingCarDTO;
import com.braremex.plantprotection.ui.PayActivity;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.MyHeadListView.OnRefreshListener;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back header, the load-more footer, 全选 and the submit button,
 * all dispatched by view id in onClick.
 */
public class ShoppingCarActivity extends Activity implements OnClickListener{
	private ShoppingCarAdapter adapter;
	private MyHeadListView listview;
	/**
	 * The one row list shared by the tasks, the click handlers and the adapter, which is built
	 * with this same list, so any change shows after notifyDataSetChanged.
	 */
	private List<ShoppingCarDTO> cars;
	private LinearLayout firstBtn;
	TextView center;
	private TextView last;
	private Button checkAll;
	private Button submit;
	private TextView totalPrice;
	View foot;//加载更多布局文件
	/**
	 * Adapter position of the last visible item minus one, updated in onScroll and compared with
	 * the data row count when scrolling stops.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	SharedPreferences sp;
	int number = 10;
	/**
	 * Page number the next MyAsyncTask requests; starts at 1, goes up by one after each successful
	 * page, and a refresh sets it to 2.
	 */
	int count = 1;
	/**
	 * False while a scroll-triggered page load is running; both MyAsyncTask.onPostExecute and the
	 * handler set it back to true.
	 */
	boolean loadfinish = true;
	/**
	 * Number of pages of 10 rows, rounded up from the server's total.
	 */
	int maxpage = 1;
	/**
	 * Only the first MyAsyncTask built while this is true shows the progress dialog; building a
	 * DeleteAsyncTask also clears it.
	 */
	private boolean first = true;
	/**
	 * Makes sure the adapter is created and attached only once, by whichever load succeeds first.
	 */
	private boolean loadfirst = true;
	/**
	 * Whether 全选 is on; refreshes and empty results turn it off.
	 */
	private boolean isChecked=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_car_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//隐藏键盘
		center = (TextView)findViewById(R.id.center);
		center.setText("购物车");
		last = (TextView)findViewById(R.id.last);
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout)findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		// The stored user id in these preferences goes into every request; 0 is sent when none is
		// saved.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		totalPrice = (TextView)findViewById(R.id.count);
		checkAll = (Button)findViewById(R.id.checkAll);
		checkAll.setOnClickListener(this);
		submit = (Button)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		
		// Inflated once and reused; it is added to the list only when more pages remain.
		foot =  getLayoutInflater().inflate(R.layout.progress, null);
		listview = (MyHeadListView)findViewById(R.id.shop_list);
		listview.setCacheColorHint(0);
		
		
		//得到ListView中的数据
	    MyAsyncTask myTask = new MyAsyncTask(this);
		// The task's onPostExecute runs on the main thread after onCreate has returned, so `cars`
		// is already set when the first rows are appended.
		myTask.execute("");
		
		cars = new ArrayList<ShoppingCarDTO>();
		
		listview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Nothing can be loaded before the first page has created the adapter.
				if (adapter == null) return;
				 // Example: with 10 data rows lastIndex is 10, which visibleLastIndex reaches when
				 // firstVisibleItem + visibleCount is 12, that is, when the list is scrolled to
				 // its end.
				 int itemsLastIndex = adapter.getCount()-1;    //数据集最后一项的索引
			     int lastIndex = itemsLastIndex+1;             //加上底部的loadMoreView项  
			     if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loadfinish) {
			    	 MyAsyncTask myTask = new MyAsyncTask(ShoppingCarActivity.this);
			    	 // Cleared before execute so further idle scroll events do nothing until this
			    	 // page has been handled.
			    	 loadfinish = false;
				     myTask.execute("");
				     Log.i("LOADMORE", "loading...");
			     }  
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount,
					int totalItemCount) {
			    visibleItemCount = visibleCount;      
			    visibleLastIndex = visibleItemCount + firstVisibleItem - 2;  
			    listview.firstItemIndex = firstVisibleItem;
				
			}
		});
		
		listview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Data rows start at list position 1, so position 1 maps to cars[0]; position 0
				// and the footer at cars.size()+1 fall outside the range and are ignored.
				position = position - 1;
				if (position < 0 || position >= cars.size()) return;
				Intent intent = new Intent(ShoppingCarActivity.this, GoodsItemActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", cars.get(position).getGoods().getGoodsId());
				bundle.putString("image", cars.get(position).getGoods().getGoodsImage());
				bundle.putString("title", cars.get(position).getGoods().getGoodsName());
				bundle.putDouble("price", 0);
				bundle.putString("content", cars.get(position).getGoods().getGoodsContent());
				bundle.putString("forePrice", cars.get(position).getGoods().getGoodsForePrice());
				bundle.putString("typeName", cars.get(position).getGoods().getGoodsType());
				bundle.putString("subTypeName", cars.get(position).getGoods().getGoodsSubType());
				bundle.putString("store", cars.get(position).getGoods().getGoodsStore()+"");
				bundle.putString("priceAll", cars.get(position).getGoods().getGoodsPriceAll());
				bundle.putString("updateTime", cars.get(position).getGoods().getGoodsUpdateTime());
				bundle.putString("sale", cars.get(position).getGoods().getGoodsSales()+"");
				bundle.putString("detail", cars.get(position).getGoods().getGoodsDetail());
				bundle.putString("subSubName", cars.get(position).getGoods().getGoodsSubSubName());
				bundle.putString("tag", cars.get(position).getGoods().getGoodsTag());
				// Besides the goods fields, the cart row's own quantity, chosen spec tag and state
				// go to the detail screen.
				bundle.putString("quantity", cars.get(position).getQuantity());
				bundle.putString("selectTag", cars.get(position).getTag());
				bundle.putString("state", cars.get(position).getState());
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
		
		
		listview.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Without a network the refresh header is ended at once so it does not stay in its
				// refreshing state.
				boolean state = NetworkDetector.detect(ShoppingCarActivity.this);
		        if(!state){//如果没有网络
		        	Toast.makeText(ShoppingCarActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
		        	listview.onRefreshComplete();
		        }else{
		        	//开始加载数据 
		        	new AsyncTask<String, Integer, String>() {
		    		
		    	        @Override
		    	        protected String doInBackground(String... params) {
		    	        	String resultData = null;
		    	        	// Any exception leaves resultData null, and parsing null in
		    	        	// onPostExecute lands in its catch block with the generic toast.
		    	        	try{
		    	        		
		    	        		
		    	        		resultData=InitData();
		    	        		Thread.sleep(1000); 
		    	        	}catch(Exception e){
		    	        		
		    	        	}
		    	            return resultData;
		    	        }
		    	        
		    	        @Override
		    	        protected void onPostExecute(String result) {
		    	        	System.out.print(result);
		    	        	try{
		    	        		JSONObject jo  = new JSONObject(result);
		    					String resultStr = jo.getString("result");
		    					if("success".equals(resultStr)){
		    						
		    						//计算总共有多少页数
		    						if(jo.getString("total") != null && !"".equals(jo.getString("total"))){
		    							if(Integer.parseInt(jo.getString("total"))%10 == 0){
		    								maxpage = Integer.parseInt(jo.getString("total"))/10;
		    							}else{
		    								maxpage = Integer.parseInt(jo.getString("total"))/10 + 1;
		    							}
		    						}else{
		    							maxpage = 0;
		    						}
		    						JSONArray array = jo.optJSONArray("data");
		    						// A refresh replaces the list contents and removes the footer;
		    						// it is added back only when there is more than one page. The
		    						// reloaded rows come unselected, so the total and 全选 start again,
		    						// and the next load-more asks for page 2.
		    						cars.clear();
		    						totalPrice.setText("0");
		    						isChecked = false;
		    						checkAll.setBackgroundResource(R.drawable.checkbox_unselect);
		    						count = 2;
		    						listview.removeFooterView(foot);//去除底部
			    					for(int i = 0; i < array.length(); i++){
			    						JSONObject json = array.optJSONObject(i);
			    						ShoppingCarDTO car = new ShoppingCarDTO();
			    						GoodsDTO dto = new GoodsDTO();
			    						// A non-numeric id or a missing key throws, and the whole
			    						// refresh falls into the catch block, leaving the list
			    						// already cleared.
			    						dto.setGoodsId(Integer.parseInt(json.getString("id")));
			    						dto.setGoodsImage(json.getString("Pic"));
			    						dto.setGoodsContent(json.getString("Profile"));
			    						dto.setGoodsName(json.getString("Name"));
			    						dto.setGoodsForePrice(json.getString("Price"));
			    						dto.setGoodsType(json.getString("TypeName"));
			    						dto.setGoodsTag(json.getString("Tag"));
			    						dto.setGoodsPriceAll(json.getString("PriceAll"));
			    						dto.setGoodsDetail(json.getString("Detail"));
			    						// An empty Store or SalesVolume becomes 0; stock is what
			    						// the add button and submit check against.
			    						if(json.getString("Store") != null && !"".equals(json.getString("Store"))){
			    							dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
			    						}else{
			    							dto.setGoodsStore(0);
			    						}
			    						if(json.getString("SalesVolume") != null && !"".equals(json.getString("SalesVolume"))){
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
			    						car.setGoods(dto);
			    						// IdSelected is the cart entry id that the delete request
			    						// sends as carId.
			    						car.setId(json.getString("IdSelected"));
			    						car.setQuantity(json.getString("Quantity"));
			    						car.setOldprice(json.getString("PriceSelected"));
			    						car.setTag(json.getString("TagSelected"));
			    						// PriceDiscountSelected is the unit price used in every
			    						// total; PriceSelected is kept as the old price for
			    						// checkout.
			    						car.setPrice(json.getString("PriceDiscountSelected"));
			    						// The delivery fields are stored on every row, but submit
			    						// reads them only from the first row.
			    						car.setMailprice(json.getString("PriceAll1"));
			    						car.setMailtext(json.getString("DeliveryCostText1"));
			    						car.setNomailtext(json.getString("DeliveryCostText2"));
			    						cars.add(car);
			    						
			    					}
			    					// The adapter is bound to `cars`, so after the first load
			    					// later clears and appends only need notifyDataSetChanged.
			    					if(loadfirst){
			    						loadfirst = false;
			    						adapter = new ShoppingCarAdapter(ShoppingCarActivity.this, cars, listview);
			    						listview.setAdapter(adapter);
			    					}
			    					adapter.notifyDataSetChanged();
			    					
			    					listview.onRefreshComplete();
			    					
			    					// Example: 25 items give 3 pages, so the footer is added back;
			    					// 8 items give 1 page and the list ends without it.
			    					if(maxpage > 1){
			    						listview.addFooterView(foot);
			    				    }
		    					}else if("405".equals(resultStr)){
		    						Toast.makeText(ShoppingCarActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
		    						listview.onRefreshComplete();
		    					}else{
		    						// Any other result empties the cart view and resets the total
		    						// and 全选.
		    						cars.clear();
		    						totalPrice.setText("0");
		    						isChecked = false;
		    						checkAll.setBackgroundResource(R.drawable.checkbox_unselect);
		    						adapter.notifyDataSetChanged();
		    						Toast.makeText(ShoppingCarActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
		    						listview.onRefreshComplete();
		    					}
		    					  
		    	        	}catch(Exception e){
		    	        		System.out.print(e);
		    	        		Toast.makeText(ShoppingCarActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
		    	        		listview.onRefreshComplete();
		    	        		
		    	        	}
		    	        	
		    	        }
		    			//获取所有数据
		    			protected String InitData() {
		    				
		    			// Runs on the worker thread; sends pageNum 1 with the user id read from
		    			// the login preferences.
		    			String url = "Admin";
		    			List<NameValuePair> paramList= new ArrayList<NameValuePair>();
		    			paramList.add(new BasicNameValuePair("action", "shopCar"));
		    			paramList.add(new BasicNameValuePair("pageNum", 1 + ""));//默认从第一页开始
		    			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
		    			//-----调用接口并后去后台返回的数据--------
		    			String result = NetworkService.getPostResult(url, paramList);
		    			Log.i("msg", result);
		    			return result;
		    			}
		    			
		    		}.execute("");
					
		        }
				
				}
		});
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// The header's back area just closes the screen.
			case R.id.fore:
				finish();
				break;
			case R.id.load_more:
				// The footer is removed while the page loads; the handler adds it back if more
				// pages remain.
				MyAsyncTask myTask = new MyAsyncTask(ShoppingCarActivity.this);
			     myTask.execute("");
			     listview.removeFooterView(foot);
				break;
			//全选
			case R.id.checkAll:
				// Turning 全选 on ticks every row and recomputes the total from scratch; example:
				// rows at 12.5 × 2 and 3 × 1 give 28, formatted by Utils.switchDouble.
				if(!isChecked){
					checkAll.setBackgroundResource(R.drawable.checkbox_selected);
					isChecked = true;
					double total = 0;
					for(int i = 0; i < cars.size(); i++){
						cars.get(i).setFlag(true);
						// Price is parsed as a double and quantity as an int; a non-numeric value
						// throws here.
						total += (Double.parseDouble(cars.get(i).getPrice()) * Integer.parseInt(cars.get(i).getQuantity()));
					}
					
					totalPrice.setText(Utils.switchDouble(total));
				}else{
					isChecked = false;
					checkAll.setBackgroundResource(R.drawable.checkbox_unselect);
					for(int i = 0; i < cars.size(); i++){
						cars.get(i).setFlag(false);
					}
					totalPrice.setText("0");
				}
				// 全选 can be pressed before the first page has created the adapter.
				if(adapter != null){
					adapter.notifyDataSetChanged();
					}
				break;
			case R.id.submit:
				// The five strings grow as parallel comma-separated lists with one entry per
				// ticked row, in list order.
				String ids = "";
				String nums = "";
				String tags = "";
				String prices = "";
				String oldprice = "";
				for(int i = 0; i < cars.size(); i++){
					if(cars.get(i).isFlag()){
						// The first ticked row whose quantity exceeds its stock stops the whole
						// submit with a toast naming the goods.
						if(cars.get(i).getGoods().getGoodsStore() < Integer.parseInt(cars.get(i).getQuantity())){
							Toast.makeText(ShoppingCarActivity.this, cars.get(i).getGoods().getGoodsName() + "库存量不足", Toast.LENGTH_SHORT).show();
							return;
						}
						ids += cars.get(i).getGoods().getGoodsId() + ",";
						nums += cars.get(i).getQuantity() + ",";
						tags += cars.get(i).getTag() + ",";
						prices += cars.get(i).getPrice() + ",";
						oldprice += cars.get(i).getOldprice() + ",";
					}
				}
				// An empty ids string means no row was ticked.
				if(ids != null && !"".equals(ids)){
					// Drops the trailing comma from each list, e.g. "5,8," becomes "5,8".
					ids = ids.substring(0, ids.length()-1);
					nums = nums.substring(0, nums.length()-1);
					tags = tags.substring(0, tags.length()-1);
					prices = prices.substring(0, prices.length()-1);
					oldprice = oldprice.substring(0, oldprice.length()-1);
					Intent intent = new Intent(ShoppingCarActivity.this, PayActivity.class);
					Bundle bundle = new Bundle();
					// The total passed on is the text currently shown, not a fresh sum.
					bundle.putString("total", totalPrice.getText().toString());
					bundle.putString("ids", ids);
					bundle.putString("nums", nums);
					bundle.putString("tags", tags);
					bundle.putString("prices", prices);
					bundle.putString("oldprice", oldprice);
					// Delivery price and texts come from cars[0], the first row in the list,
					// whether or not it is ticked.
					bundle.putString("Mailprice", cars.get(0).getMailprice());
					bundle.putString("Mailtext", cars.get(0).getMailtext());
					bundle.putString("Nomailtext", cars.get(0).getNomailtext());
					intent.putExtras(bundle);
					startActivity(intent);
					// The cart closes once the payment screen starts, so going back does not
					// return to it.
					finish();
					
				}else{
					Toast.makeText(ShoppingCarActivity.this, "您未选择要购买的商品", Toast.LENGTH_SHORT).show();
				}
				
				break;
			
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if(event.getAction() ==KeyEvent.ACTION_DOWN){  
	            switch(keyCode){  
	            case KeyEvent.KEYCODE_BACK:  
	            	ShoppingCarActivity.this.finish();
	                return true;
	            }  
	        }
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Fetches the page in `count` on a worker thread and appends its rows on the main thread; used
	 * for the first load, the scroll load and the footer click.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		public MyAsyncTask(Context context){
			myContext = context;
			// Only the first load shows a blocking dialog; later pages rely on the footer instead.
			if(first){
				dialog = ProgressDialog.show(ShoppingCarActivity.this, "", "正在获取数据,请稍等 …",true,true);
				// Overrides the cancelable flag passed to show, so Back cannot dismiss the dialog.
				dialog.setCancelable(false);
				first = false;
			}
			
		}

        @Override
        protected String doInBackground(String... params) {
        	String resultData = null;
        	try{
        		// As in the refresh task, any exception leaves resultData null and the parse below
        		// falls into the catch block.
        		resultData=InitData();
        		Thread.sleep(1000); 
        	}catch(Exception e){
        		
        	}
            return resultData;
        }
        @Override
        protected void onPreExecute() {
        	
        } 
 
        
        @Override
        protected void onPostExecute(String result) {
        	System.out.print(result);
        	try{
        		JSONObject jo  = new JSONObject(result);
				String resultStr = jo.getString("result");
				if("success".equals(resultStr)){
					// Same ceil(total/10) page count as the refresh, e.g. 41 gives 5 pages.
					if(jo.getString("total") != null && !"".equals(jo.getString("total"))){
						if(Integer.parseInt(jo.getString("total"))%10 == 0){
							maxpage = Integer.parseInt(jo.getString("total"))/10;
						}else{
							maxpage = Integer.parseInt(jo.getString("total"))/10 + 1;
						}
					}else{
						maxpage = 0;
					}
					
					JSONArray array = jo.optJSONArray("data");
					// Rows are appended to whatever `cars` already holds, so pages add up in
					// request order.
					for(int i = 0; i < array.length(); i++){
						JSONObject json = array.optJSONObject(i);
						ShoppingCarDTO car = new ShoppingCarDTO();
						GoodsDTO dto = new GoodsDTO();
						dto.setGoodsId(Integer.parseInt(json.getString("id")));
						dto.setGoodsImage(json.getString("Pic"));
						dto.setGoodsContent(json.getString("Profile"));
						dto.setGoodsName(json.getString("Name"));
						dto.setGoodsForePrice(json.getString("Price"));
						dto.setGoodsType(json.getString("TypeName"));
						dto.setGoodsPriceAll(json.getString("PriceAll"));
						dto.setGoodsDetail(json.getString("Detail"));
						if(json.getString("Store") != null && !"".equals(json.getString("Store"))){
							dto.setGoodsStore(Integer.parseInt(json.getString("Store")));
						}else{
							dto.setGoodsStore(0);
						}
						if(json.getString("SalesVolume") != null && !"".equals(json.getString("SalesVolume"))){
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
						car.setGoods(dto);
						car.setId(json.getString("IdSelected"));
						car.setQuantity(json.getString("Quantity"));
						car.setOldprice(json.getString("PriceSelected"));
						car.setTag(json.getString("TagSelected"));
						car.setPrice(json.getString("PriceDiscountSelected"));
						car.setMailprice(json.getString("PriceAll1"));
						car.setMailtext(json.getString("DeliveryCostText1"));
						car.setNomailtext(json.getString("DeliveryCostText2"));
						cars.add(car);
						
					}
					// The footer is always taken off here; the handler decides whether to add it
					// back.
					if(listview.getFooterViewsCount() > 0){
						 //移除尾部
						listview.removeFooterView(foot);
					  }
					
					if(loadfirst){  
							//添加adapter
						loadfirst =false;
						adapter = new ShoppingCarAdapter(ShoppingCarActivity.this, cars, listview);
						listview.setAdapter(adapter);
					}
					
					// Moves to the next page before the handler compares `count` with `maxpage`.
					count++;
					// The handler runs on the main thread after this method returns; its message
					// fields are not read.
					handle.sendMessage(handle.obtainMessage(100, ""));
					
				}else if("405".equals(resultStr)){
					Toast.makeText(ShoppingCarActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ShoppingCarActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				}
				  
        	}catch(Exception e){
        		System.out.print(e);
        		Toast.makeText(ShoppingCarActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
        		// The isShowing check keeps the dismiss below from acting a second time after this
        		// one.
        		if(dialog!=null && dialog.isShowing()){
	        		dialog.dismiss();
	        	}
        	}
        	// Runs on every outcome, so the dialog never outlives the task and the next page
        	// may be asked for.
        	if(dialog!=null && dialog.isShowing()){
        		dialog.dismiss();
        	}
        	loadfinish = true;
        	   
        } 
        
        //获取当前页数据
		protected String InitData() {
			
		// Runs on the worker thread and reads `count` at that moment, so it must not change
		// between execute and this call.
		String url = "Admin";
		List<NameValuePair> paramList= new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("action", "shopCar"));
		paramList.add(new BasicNameValuePair("pageNum", count + ""));
		paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
		//-----调用接口并后去后台返回的数据--------
		String result = NetworkService.getPostResult(url, paramList);
		Log.i("msg", result);
		return result;
		}
		
	}
	
	/**
	 * Binds each cart row to a recycled row view and owns the per-row tick, delete, add and reduce
	 * buttons.
	 */
	class ShoppingCarAdapter extends BaseAdapter{

		private Context mContext;
		/**
		 * The same list object as `cars`, which is why the click handlers can read from `list` and
		 * write through `cars`.
		 */
		private List<ShoppingCarDTO> list;
		private AsyncBitmapLoader asyncBitmapLoader;
		/**
		 * Holds the holder of the row bound most recently; getView reassigns it on every call.
		 */
		public ViewHolder viewHolder = null;
		private ListView listview;
		
		
		
		public ShoppingCarAdapter(Context mContext, List<ShoppingCarDTO> list,ListView listview) {
			super();
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}

		public Context getmContext() {
			return mContext;
		}

		public List<ShoppingCarDTO> getList() {
			return list;
		}

		public void setList(List<ShoppingCarDTO> list) {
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
			// The row id is just its position.
			return position;
		}

		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view gets its children looked up once and cached in a ViewHolder stored as
			// the view's tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.shoppingcar_activity, null);
				viewHolder.goodsHead = (ImageView)convertView.findViewById(R.id.head);
				viewHolder.goodsName = (TextView)convertView.findViewById(R.id.goodsName);
				viewHolder.goodsTag = (TextView)convertView.findViewById(R.id.goodsTag);
				viewHolder.goodsPrice = (TextView)convertView.findViewById(R.id.goodsPrice);
				viewHolder.goodsNum = (TextView)convertView.findViewById(R.id.goodsNum);
				viewHolder.radio = (Button)convertView.findViewById(R.id.radio);
				viewHolder.goodsDelete = (Button)convertView.findViewById(R.id.goodsDelete);
				viewHolder.add = (Button)convertView.findViewById(R.id.add);
				viewHolder.reduce = (Button)convertView.findViewById(R.id.reduce);
				convertView.setTag(viewHolder);

			} else {
				// A recycled view is cleared first so it does not briefly show the previous row's
				// text and image.
				viewHolder = (ShoppingCarAdapter.ViewHolder) convertView.getTag();
				
				viewHolder.goodsTag.setText("");
				viewHolder.goodsPrice.setText("");
				viewHolder.goodsNum.setText("");
				viewHolder.goodsName.setText("");
				viewHolder.goodsHead.setImageBitmap(null);
			}
			
			viewHolder.radio.setTag(Integer.valueOf(position));
			//异步加载图片
			viewHolder.goodsHead.setImageBitmap(null);
			// The image name as tag lets the callback find, via findViewWithTag, a view that still
			// shows this image after recycling.
			viewHolder.goodsHead.setTag(list.get(position).getGoods().getGoodsImage());
			
			if(list.get(position).getGoods().getGoodsImage() != null && !"".equals(list.get(position).getGoods().getGoodsImage().trim())){
			final String pic = list.get(position).getGoods().getGoodsImage();
			// A non-null return is shown at once; otherwise the placeholder stays until the
			// callback sets the bitmap.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.goodsHead,
					EntitySp.IMAGEPATH + pic,
					new AsyncBitmapLoader.ImageCallBack() {
						
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							// If the view has since been recycled for goods with another image, no
							// view carries this tag and nothing is set.
							ImageView iv = (ImageView) listview.findViewWithTag(pic);
			                if(iv != null){
			                	if(bitmap!=null){
			                		iv.setImageBitmap(bitmap);
			                    }else{//默认
			                    	iv.setImageResource(R.drawable.floaw);
			                    }
			                	
			                }
							
						}
					});
			
			 if (bitmap == null) {
				 viewHolder.goodsHead.setImageResource(R.drawable.floaw);
               }else{
            	   viewHolder.goodsHead.setImageBitmap(bitmap);
               }
			} else{
				// Rows with no image name, or only blanks, show the placeholder.
				viewHolder.goodsHead.setImageResource(R.drawable.floaw);
			}
			
			
			//小图显示
			viewHolder.goodsHead.setScaleType(ImageView.ScaleType.FIT_XY);
			viewHolder.goodsTag.setText("规格:" + list.get(position).getTag());
			viewHolder.goodsNum.setText(list.get(position).getQuantity() + "");
			viewHolder.goodsPrice.setText("单价:" + list.get(position).getPrice() + "元");
			viewHolder.goodsName.setText(list.get(position).getGoods().getGoodsName());
			
			// Asks for confirmation, then deletes using the row's cart id and its position when
			// the dialog is confirmed.
			viewHolder.goodsDelete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ShoppingCarActivity.this)  
					 .setTitle("温馨提示:")  
					 .setMessage("您确定删除吗?")  
					 .setPositiveButton("确定", new DialogInterface.OnClickListener() {  
			        	 @Override  
			        	 public void onClick(DialogInterface dialog, int which) {  
			        		 DeleteAsyncTask task = new DeleteAsyncTask(ShoppingCarActivity.this, list.get(position).getId(), position);
			        		 task.execute("");
			        	 }
					}).setNegativeButton("取消", null)  
					.show(); 
					
				}
			});
			
			// Ticking adds price × quantity to the shown total and unticking subtracts it;
			// example: total "10", price "2.5", quantity 2 gives 15.
			viewHolder.radio.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!list.get(position).isFlag()){
						ShoppingCarActivity.this.totalPrice.setText(Utils.switchDouble(Double.parseDouble(ShoppingCarActivity.this.totalPrice.getText().toString()) + Double.parseDouble(list.get(position).getPrice()) *Integer.parseInt(list.get(position).getQuantity())));
						cars.get(position).setFlag(true);
						viewHolder.radio.setBackgroundResource(R.drawable.checkbox_selected);
					}else{
						ShoppingCarActivity.this.totalPrice.setText(Utils.switchDouble(Double.parseDouble(ShoppingCarActivity.this.totalPrice.getText().toString()) - Double.parseDouble(list.get(position).getPrice()) *Integer.parseInt(list.get(position).getQuantity())));
						cars.get(position).setFlag(false);
						viewHolder.radio.setBackgroundResource(R.drawable.checkbox_unselect);
					}
					
					ShoppingCarActivity.this.adapter.notifyDataSetChanged();
					
				}
			});
			
			// The background is set from the flag on every bind because a recycled view keeps
			// whatever background it had.
			if(list.get(position).isFlag()){
				viewHolder.radio.setBackgroundResource(R.drawable.checkbox_selected);
			}else{
				viewHolder.radio.setBackgroundResource(R.drawable.checkbox_unselect);
			}
			
			// Raises the quantity by one up to the stock; example: quantity 3 with stock 3 gives
			// 4, which is refused with a toast. A ticked row adds one unit price to the total.
			viewHolder.add.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int oldNum = Integer.parseInt(list.get(position).getQuantity());
					oldNum++;
					if(oldNum > list.get(position).getGoods().getGoodsStore()){
						Toast.makeText(mContext, "库存不足", Toast.LENGTH_SHORT).show();
						return;
					}
					cars.get(position).setQuantity(oldNum + "");
					viewHolder.goodsNum.setText(oldNum + "");
					if(list.get(position).isFlag()){
						ShoppingCarActivity.this.totalPrice.setText(Utils.switchDouble(Double.parseDouble(ShoppingCarActivity.this.totalPrice.getText().toString()) + Double.parseDouble(list.get(position).getPrice())));
					}
					ShoppingCarActivity.this.adapter.notifyDataSetChanged();
					
				}
			});
			
			// Lowers the quantity by one but never below 1; at 1 the click does nothing. A ticked
			// row takes one unit price off the total.
			viewHolder.reduce.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int oldNum = Integer.parseInt(list.get(position).getQuantity());
					if(oldNum > 1){
						oldNum--;
						cars.get(position).setQuantity(oldNum + "");
						viewHolder.goodsNum.setText(oldNum + "");
						if(list.get(position).isFlag()){
							ShoppingCarActivity.this.totalPrice.setText(Utils.switchDouble(Double.parseDouble(ShoppingCarActivity.this.totalPrice.getText().toString()) - Double.parseDouble(list.get(position).getPrice())));
						}
						ShoppingCarActivity.this.adapter.notifyDataSetChanged();
					}
				}
			});
			
			
			return convertView;
		}
		
			/**
			 * Caches a row view's child views so rebinding skips the findViewById lookups.
			 */
			public  class ViewHolder {
				public ImageView goodsHead;//头像
				public TextView goodsName;
				public TextView goodsTag;
				public TextView goodsPrice;
				public TextView goodsNum;
				public Button goodsDelete;
				public Button add;
				public Button reduce;
				public Button radio;
	
				
			}
		}
	
	
	/**
	 * Runs after each page appended by MyAsyncTask to refresh the list and reopen scroll loading.
	 */
	private Handler handle = new Handler() {
        public void handleMessage(Message msg) {
                super.handleMessage(msg);
                adapter.notifyDataSetChanged();
                loadfinish = true;
                // `count` already names the next page; example: with maxpage 3, after page 2 count
                // is 3 and the footer returns, after page 3 count is 4 and it goes.
                if(maxpage < count){
                	listview.removeFooterView(foot);
                }else{
                	listview.addFooterView(foot);
                }
        }
	};
	
	
	
	/**
	 * Deletes one cart entry on the server, then removes the row at its position and recomputes
	 * the total.
	 */
	class DeleteAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		String id = "";
		int position = 0;
		public DeleteAsyncTask(Context context, final String id, int position){
			myContext = context;
			this.id = id;
			this.position = position;
		
			dialog = ProgressDialog.show(ShoppingCarActivity.this, "", "正在删除数据,请稍等 …",true,true);
			dialog.setCancelable(false);
			// Clearing this means no later MyAsyncTask shows the load dialog.
			first = false;
			
		}

        @Override
        protected String doInBackground(String... params) {
        	String resultData = null;
        	try{
        		resultData=InitData();
        		Thread.sleep(1000); 
        	}catch(Exception e){
        		
        	}
            return resultData;
        }
        @Override
        protected void onPreExecute() {
        	
        } 
 
        
        @Override
        protected void onPostExecute(String result) {
        	System.out.print(result);
        	try{
        		JSONObject jo  = new JSONObject(result);
				String resultStr = jo.getString("result");
				if("success".equals(resultStr)){
					
					// Uses the position captured when the delete was confirmed; the total is then
					// summed again over every ticked row instead of being adjusted.
					cars.remove(position);
					double total = 0;
					for(int i = 0; i < cars.size(); i++){
						if(cars.get(i).isFlag()){
							total += (Double.parseDouble(cars.get(i).getPrice()) * Integer.parseInt(cars.get(i).getQuantity()));
						}
					}
					totalPrice.setText(Utils.switchDouble(total));
					adapter.notifyDataSetChanged();
					Toast.makeText(ShoppingCarActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
				}else if("405".equals(resultStr)){
					Toast.makeText(ShoppingCarActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(ShoppingCarActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				}  
        	}catch(Exception e){
        		System.out.print(e);
        		Toast.makeText(ShoppingCarActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
        		// The isShowing check keeps the final dismiss below from acting twice.
        		if(dialog!=null && dialog.isShowing()){
	        		dialog.dismiss();
	        	}
        	}
        	if(dialog!=null && dialog.isShowing()){
        		dialog.dismiss();
        	}
        	   
        } 
        
        //删除购物车中的商品
		protected String InitData() {
			
		// Sends action deleteCar with the row's cart id (IdSelected) and the stored user id; runs
		// on the worker thread.
		String url = "Admin";
		List<NameValuePair> paramList= new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("action", "deleteCar"));
		paramList.add(new BasicNameValuePair("carId", id));
		paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 0) + ""));
		//-----调用接口并后去后台返回的数据--------
		String result = NetworkService.getPostResult(url, paramList);
		Log.i("msg", result);
		return result;
		}
		
	}
}
