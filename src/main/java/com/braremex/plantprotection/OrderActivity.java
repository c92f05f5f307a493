/*
 * Shows the signed-in user's shop orders in a pull-to-refresh list, loaded page by page from the
 * server and appended as the user scrolls to the end of the list. MyAsyncTask requests the page
 * held in count and appends the parsed orders to the shared orders list. It then messages the
 * handler, which re-enables paging and keeps or drops the footer once count passes maxpage.
 * Pull-to-refresh runs its own task for page 1, replaces the list and sets count to 2. Typing in
 * the search box swaps in an adapter over searchlists, a filtered subset of orders, and
 * selectListFlag tells the click handler which list the rows come from.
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
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyDialog;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.MyHeadListView.OnRefreshListener;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the tab and header controls wired in onCreate; onClick dispatches
 * on the view id.
 */
public class OrderActivity extends Activity implements OnClickListener{

	private MyHeadListView orderListview;
	private List<OrderDTO> orders;
	private OrderAdapter adapter;
	private SharedPreferences sp;
	private List<OrderDTO> searchlists;
	/**
	 * Loop index of the search filter, kept as a field and advanced inside a block synchronized on
	 * the activity.
	 */
	private int notixposition;
	private EditText searchEdit;
	private TextView last;
	private Button back;
	private LinearLayout goods ;
	private LinearLayout service ;
	private RelativeLayout lay;
	private LinearLayout firstBtn;
	/**
	 * Read from the launching intent; 1 shows the fore control and the 返回 label and makes Back
	 * finish the screen, while any other value makes fanhui a hidden 刷新 reload button and makes
	 * Back show MyDialog.
	 */
	private int type = 0;
	private TextView fanhui;
	private ImageView errorImg;
	private int visibleItemCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		ExitApplication.getInstance().addActivity(this);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sp = this.getSharedPreferences("login", MODE_PRIVATE);
		// The first request starts before the views below are found. That works because
		// onPostExecute runs on this same main thread, so it cannot run until onCreate returns.
		MyAsyncTask myTask = new MyAsyncTask(OrderActivity.this);
		myTask.execute("");
		((TextView) this.findViewById(R.id.center)).setText("商城订单");
		last = (TextView) this.findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.INVISIBLE);
		fanhui = (TextView) findViewById(R.id.fanhui);
		goods=(LinearLayout) this.findViewById(R.id.goods);
		goods.setOnClickListener(this);
		service = (LinearLayout)this.findViewById(R.id.service);
		service.setOnClickListener(this);
		lay = (RelativeLayout) this.findViewById(R.id.lay);
		lay.setVisibility(View.GONE);
		Intent intent=getIntent();
		// The launching intent must carry extras; getExtras() returns null otherwise and this line
		// throws.
		type = intent.getExtras().getInt("type");
		if(type==1){
			firstBtn= (LinearLayout) findViewById(R.id.fore);
			firstBtn.setVisibility(View.VISIBLE);
			firstBtn.setOnClickListener(this);
			back.setVisibility(View.VISIBLE);
			fanhui.setVisibility(View.VISIBLE);
			fanhui.setText("返回");
		}else{
			fanhui.setText("刷新");
			// Only this branch gives fanhui a click listener, so the fanhui case in onClick is
			// reachable only when type is not 1.
			fanhui.setOnClickListener(this);
			fanhui.setVisibility(View.GONE);
		}
		errorImg = (ImageView)findViewById(R.id.order_error);
		searchEdit = (EditText)findViewById(R.id.searchtitle);
		// foot is the load-more footer row; it is not attached here but added and removed later as
		// the paging state changes.
		foot = getLayoutInflater().inflate(R.layout.progress, null);
		orderListview = (MyHeadListView)findViewById(R.id.order_list);
		orders = new ArrayList<OrderDTO>();
		searchlists = new ArrayList<OrderDTO>();
		orderListview.setCacheColorHint(0);
		// The adapter holds the same orders list object, so tasks that add to orders only need
		// notifyDataSetChanged to show the new rows.
		adapter = new OrderAdapter(this, orders, orderListview);
		orderListview.setAdapter(adapter);
		orderListview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// lastIndex equals getCount(), one past the last order, which is the row after the
				// data. A page load starts only when scrolling stops with that row in view and no
				// page load is still running.
				int itemsLastIndex = adapter.getCount() - 1;
				int lastIndex = itemsLastIndex + 1;
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex && loadfinish) {
					MyAsyncTask myTask = new MyAsyncTask(OrderActivity.this);
					// loadfinish is cleared before execute so that a second idle scroll cannot
					// request the same page again; onPostExecute and the handler set it back.
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				OrderActivity.this.visibleItemCount = visibleItemCount;
				// Subtracting 2 turns the last visible list position into an adapter index past
				// the one header row ahead of the data, the same row the click handler's
				// position-1 skips. Example: header, ten orders and the footer all visible from
				// position 0 give 12 + 0 - 2 = 10, which equals getCount(), so the footer counts
				// as in view.
				visibleLastIndex = visibleItemCount + firstVisibleItem - 2;
				orderListview.firstItemIndex=firstVisibleItem;
				
			}
		});
		orderListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// List positions are one ahead of data indexes; the bounds check drops taps on the
				// header, on the footer and on rows past the active list.
				position = position-1;
				if (position < 0 || position >= (selectListFlag ? searchlists : orders).size()) return;
				// selectListFlag names the list the current adapter shows, so the position indexes
				// the same list the user saw; both branches pass the same bundle keys.
				if (selectListFlag) {
					Intent intent = new Intent(OrderActivity.this,
							OrderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("time", searchlists.get(position).getOrderTime());
					bundle.putString("code", searchlists.get(position).getOrderId());
					bundle.putString("orderId", searchlists.get(position).getId());
					bundle.putString("orderGetType", searchlists.get(position).getOrderGetType());
					bundle.putString("orderPostType", searchlists.get(position).getOrderPostType());
					bundle.putString("orderAddress", searchlists.get(position).getOrderAddress());
					bundle.putString("state", searchlists.get(position).getOrderState());
					bundle.putString("total", searchlists.get(position).getOrderTotal());
					bundle.putString("name", searchlists.get(position).getOrderName());
					intent.putExtras(bundle);
					startActivity(intent);
				}else {
					Intent intent = new Intent(OrderActivity.this,
							OrderDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("time", orders.get(position).getOrderTime());
					bundle.putString("code", orders.get(position).getOrderId());
					bundle.putString("orderId", orders.get(position).getId());
					bundle.putString("orderGetType", orders.get(position).getOrderGetType());
					bundle.putString("orderPostType", orders.get(position).getOrderPostType());
					bundle.putString("orderAddress", orders.get(position).getOrderAddress());
					bundle.putString("state", orders.get(position).getOrderState());
					bundle.putString("total", orders.get(position).getOrderTotal());
					bundle.putString("name", orders.get(position).getOrderName());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		
		orderListview.setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				boolean networkState = NetworkDetector.detect(OrderActivity.this);
				if (networkState == false) {

					Toast.makeText(OrderActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
					// When offline, the refresh header is closed at once so it does not stay
					// spinning.
					orderListview.onRefreshComplete();
				} else {

					new AsyncTask<String, Integer, String>() {

						@Override
						protected String doInBackground(String... params) {
							String resultData = null;
							try {
								resultData = InitData();
								// A failed fetch is swallowed and yields null, which cannot be
								// parsed as JSON and so ends in onPostExecute's catch block; the
								// sleep keeps the refresh header up for at least a second.
								Thread.sleep(1000);
							} catch (Exception e) {
							}
							return resultData;
						}
						
						@Override
						protected void onPostExecute(String result) {
							System.out.print(result);
							try {
								
								JSONObject jo = new JSONObject(result);
								String resultStr = jo.getString("result");
								if("success".equals(resultStr)){
									if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
										// maxpage is total divided by ten, rounded up: a total of
										// 25 gives 2 + 1 = 3 pages, 30 gives exactly 3, and an
										// empty total gives 0.
										if(Integer.parseInt(jo.getString("total"))%10==0){
											maxpage = Integer.parseInt(jo.getString("total"))/10;
										}else{
											maxpage = Integer.parseInt(jo.getString("total"))/10+1;
										}
									}else{
										maxpage = 0;
									}
									JSONArray array = jo.optJSONArray("data");
									// Refresh replaces rather than appends: orders is emptied and
									// count is set to 2, so the next scroll load asks for the page
									// after the one just fetched.
									orders.clear();
									count=2;
									orderListview.removeFooterView(foot);
									for (int i = 0; i < array.length(); i++) {
										JSONObject json = array.optJSONObject(i);
										OrderDTO dt = new OrderDTO();
										dt.setId(json.getString("id"));
										dt.setOrderId(json.getString("Code"));
										dt.setOrderName(json.getString("Name"));
										dt.setOrderState(json.getString("State"));
										dt.setOrderTotal(json.getString("PriceTotal"));
										dt.setOrderAddress(json.getString("Site"));
										dt.setOrderGetType(json.getString("GetType"));
										dt.setOrderPostType(json.getString("PostType"));
										dt.setOrderTime(json.getString("CreateTime"));
										orders.add(dt);
									}
									adapter.notifyDataSetChanged();
									orderListview.onRefreshComplete();
									// The footer is shown again only when more than one page
									// exists.
									if(maxpage>1){
										orderListview.addFooterView(foot);
									}
								}else if("405".equals(resultStr)){
									orderListview.onRefreshComplete();
									Toast.makeText(OrderActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
								}else{
									orderListview.onRefreshComplete();
									Toast.makeText(OrderActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								System.out.print(e);
								orderListview.onRefreshComplete();
								Toast.makeText(OrderActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}

						
						protected String InitData() {
							List<NameValuePair> paramList = new ArrayList<NameValuePair>();
							paramList.add(new BasicNameValuePair("action", "myProOrder"));
							paramList.add(new BasicNameValuePair("pageNum", 1 + ""));
							// Page 1 is fetched here; a successful reply moves count on to page 2.
							paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID,0) + ""));
							String url = "Admin";
							String response = NetworkService.getPostResult(url, paramList);
							Log.i("msg", response);
							return response;
						}
					}.execute("");
				}
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// searchlists is rebuilt from scratch on every change; a match is a case-sensitive
				// substring hit in the title, the order code or the address.
				searchlists.clear();
				if (s.length() != 0) {
					OrderActivity.this.errorImg.setVisibility(View.VISIBLE);
					// errorImg works as a clear button: setting the text to empty calls this
					// method again, which takes the empty-text branch and restores the full list.
					OrderActivity.this.errorImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							OrderActivity.this.searchEdit.setText("");
						}
					});
					synchronized (OrderActivity.this) {
						notixposition = 0;
						while (notixposition < orders.size()) {
							if (orders.get(notixposition).getOrderTitle().indexOf(s.toString()) != -1||
									orders.get(notixposition).getOrderId().indexOf(s.toString()) != -1||
									orders.get(notixposition).getOrderAddress().indexOf(s.toString()) != -1) {
								searchlists.add(orders.get(notixposition));
							}
							notixposition++;
						}
					}
					adapter = new OrderAdapter(OrderActivity.this, searchlists,orderListview);
					// The footer is removed so that no load-more row follows the filtered results.
					orderListview.removeFooterView(foot);
					adapter.notifyDataSetChanged();
					orderListview.setAdapter(adapter);
					selectListFlag = true;

				} else {
					OrderActivity.this.errorImg.setVisibility(View.GONE);
					// Empty text restores an adapter over orders and puts the footer back.
					adapter = new OrderAdapter(OrderActivity.this, orders,orderListview);
					orderListview.addFooterView(foot);
					adapter.notifyDataSetChanged();
					orderListview.setAdapter(adapter);
					selectListFlag = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable edt) {
			}
		});
	}
	int number = 10;
	/**
	 * The page number the next MyAsyncTask requests. It starts at 1, grows by one per successful
	 * page, and is reset to 2 by pull-to-refresh and to 1 by the fanhui reload.
	 */
	int count = 1;
	/**
	 * False while a scroll-triggered page load runs, which blocks another load.
	 */
	boolean loadfinish = true;
	/**
	 * Page count derived from the server's total; the handler compares it with count to decide
	 * whether the footer stays.
	 */
	int maxpage = 1;
	private int visibleLastIndex = 0;
	private boolean selectListFlag = false;
	/**
	 * Makes only the next MyAsyncTask show the progress dialog; the constructor clears it and the
	 * fanhui reload sets it again.
	 */
	private boolean first = true;
	View foot;
	/**
	 * Makes the first successful page install a fresh adapter over orders.
	 */
	private boolean loadfirst = true;
	/**
	 * Message 100 is sent after each successful page. count has already moved past the page just
	 * loaded, so maxpage < count means every page is in: with maxpage 3, loading page 3 makes
	 * count 4 and the footer goes, while after page 1 count is 2 and the footer is shown.
	 */
	Handler handle = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==100){
				adapter.notifyDataSetChanged();
				loadfinish = true;
				
				if(maxpage<count){
					orderListview.removeFooterView(foot);
				}else{
					orderListview.addFooterView(foot);
				}
			}
		}
	};
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_more:
			MyAsyncTask myTask = new MyAsyncTask(this);
			myTask.execute("");
			// The footer stays hidden until the handler decides whether to show it again.
			orderListview.removeFooterView(foot);
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.fanhui:
			// Resets paging to page 1, re-enables the progress dialog and the adapter swap, and
			// clears orders so that the reload replaces the list instead of appending to it.
			count=1;
			first = true;
			loadfirst = true;
			orders.clear();
			MyAsyncTask myTask1 = new MyAsyncTask(this);
			myTask1.execute("");
			break;
		case R.id.last:
			Intent intent = new Intent(this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.goods:
			Intent goodsIntent = new Intent(this, OrderTypeActivity.class);
			startActivity(goodsIntent);
			break;
		case R.id.service:
			Intent serviceIntent = new Intent(this, ServiceListActivity.class);
			startActivity(serviceIntent);
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down is consumed by returning true; every other key goes to the default
		// handling.
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == 1) {
				finish();
			} else {

				MyDialog dlg = new MyDialog(this, R.style.dialogNeed);
				dlg.show();
			}

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Fetches the page named by count in the background and merges it into orders on the main
	 * thread; an AsyncTask runs only once, so every load builds a new instance.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;
		public MyAsyncTask(Context context) {
			myContext = context;
			// Only a task built while first is true gets a dialog; later tasks leave dialog null,
			// which the null checks in onPostExecute allow for.
			if(first){
				dialog = ProgressDialog.show(
						OrderActivity.this,
						"",
						"正在获取数据,请稍等 …",
						true,
						true);
				// The dialog is created cancelable and then made non-cancelable, so it stays up
				// until onPostExecute dismisses it.
				dialog.setCancelable(false);
				first = false;
			}
		}
		@Override
		protected void onPreExecute() {
			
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
		
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// Only a success reply advances count; on 405, any other result or an exception,
				// count stays the same and the next load asks for the same page.
				if("success".equals(resultStr)){
					if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
						if(Integer.parseInt(jo.getString("total"))%10==0){
							maxpage = Integer.parseInt(jo.getString("total"))/10;
						}else{
							maxpage = Integer.parseInt(jo.getString("total"))/10+1;
						}
					}else{
						maxpage = 0;
					}
					JSONArray array = jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						OrderDTO dt = new OrderDTO();
						dt.setId(json.getString("id"));
						dt.setOrderId(json.getString("Code"));
						dt.setOrderName(json.getString("Name"));
						dt.setOrderState(json.getString("State"));
						dt.setOrderTotal(json.getString("PriceTotal"));
						dt.setOrderAddress(json.getString("Site"));
						dt.setOrderGetType(json.getString("GetType"));
						dt.setOrderPostType(json.getString("PostType"));
						dt.setOrderTime(json.getString("CreateTime"));
						orders.add(dt);
					}
					// Any footer is taken off here; the handler message sent below adds it back,
					// or leaves it off once maxpage is below count.
					if(orderListview.getFooterViewsCount()>0){
						orderListview.removeFooterView(foot);
					}
					if(loadfirst){
						loadfirst = false;
						adapter = new OrderAdapter(OrderActivity.this, orders,orderListview);
						orderListview.setAdapter(adapter);
					}
					// The text check tells the 刷新 reload button from the 返回 label, so only the
					// reload button hides on success and reappears on failure.
					if ("刷新".equals(fanhui.getText()
							.toString())) {
						fanhui.setVisibility(View.GONE);
					}
					count++;
					handle.sendMessage(handle.obtainMessage(100, ""));
				}else if("405".equals(resultStr)){
					Toast.makeText(OrderActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					if ("刷新".equals(fanhui.getText()
							.toString())) {
						fanhui.setVisibility(View.VISIBLE);
					}
				}else{
					Toast.makeText(OrderActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					if ("刷新".equals(fanhui.getText()
							.toString())) {
						fanhui.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				Log.i("order", "-----"+e);
				fanhui.setVisibility(View.VISIBLE);
				Toast.makeText(OrderActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// Runs after every branch, including the catch, so a failed load never leaves scroll
			// paging blocked.
			loadfinish = true;
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "myProOrder"));
			// count is read on the background thread, so the request asks for whatever page count
			// holds when the task runs.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID,0) + ""));
			String url = "Admin";
			String response = NetworkService.getPostResult(url, paramList);
			Log.i("msg", response);
			return response;
		}
	}
	
	/**
	 * Binds order rows to the given list by reference and keeps no copy; callers change that list
	 * and then call notifyDataSetChanged.
	 */
	class OrderAdapter extends BaseAdapter {
		private Context mContext;
		private List<OrderDTO> list;
		public ViewHolder viewHolder = null;
		private AsyncBitmapLoader asyncBitmapLoader;
		ListView listview;
		
		public OrderAdapter(Context mContext, List<OrderDTO> list, ListView listview) {
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}
		
		public Context getmContext() {
			return mContext;
		}
		public List<OrderDTO> getList() {
			return list;
		}
		public void setList(List<OrderDTO> list) {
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
			// Rows are recycled: a new row inflates order_item and stores its holder as the tag,
			// and a reused row gets its holder back and has its four fields blanked before they
			// are refilled.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.order_item, null);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.time);
				viewHolder.code = (TextView) convertView.findViewById(R.id.code);
				viewHolder.state = (TextView) convertView.findViewById(R.id.state);
				viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.tvPrice.setText("");
				viewHolder.state.setText("");
				viewHolder.code.setText("");
				viewHolder.tvTime.setText("");
			}
			viewHolder.tvTime.setText("下单时间:"+list.get(position).getOrderTime());
			viewHolder.code.setText("订单编号:"+list.get(position).getOrderId());
			viewHolder.tvPrice.setText("总价:"+list.get(position).getOrderTotal()+"元");
			viewHolder.state.setText("状态:"+list.get(position).getOrderState());
			return convertView;
		}
		
		/**
		 * Holds the four TextViews of one row so that recycled rows skip findViewById.
		 */
		public class ViewHolder {
			public TextView tvTime;
			public TextView code;
			public TextView tvPrice;
			public TextView state;
		}
	}
}
