/*
 * Shows the signed-in user's product orders as a paged list loaded from the server, with
 * pull-to-refresh, automatic loading of the next page at the bottom, a text filter and a tap that
 * opens the order's detail screen. MyAsyncTask posts action, pageNum and userId through
 * NetworkService, turns the JSON reply into OrderDTO objects appended to orders, advances count
 * and messages handle, which redraws the list and shows or hides the footer. The fields count
 * (next page), maxpage, loadfinish, the orders/searchlists pair and selectListFlag are shared by
 * the tasks, the listeners and the handler. A pull-to-refresh reloads page 1 into an emptied list
 * and sets count to 2.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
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

/**
 * 订单类型
 */
public class OrderTypeActivity extends Activity implements
		View.OnClickListener{
	/**
	 * Replaced whenever the filter text changes and on the first successful load, so listeners
	 * read this field at call time rather than keeping a reference.
	 */
	private OrderAdapter adapter;

	private ImageView errorImg; // 索引点击标题控件
	private EditText searchEdit; // 输入标题过滤控件
	private TextView  fanhui, last;
	private Button back;
	/**
	 * orders holds every loaded page in server order; searchlists holds the subset matching the
	 * filter text and is rebuilt on each change.
	 */
	private List<OrderDTO> orders,searchlists;
	private LinearLayout firstBtn;
	private MyHeadListView orderListview;
	/**
	 * Progress row attached as the list footer while more pages remain; scrolling it into view
	 * triggers the next page load.
	 */
	View foot;

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private int notixposition;
	/**
	 * True while the list shows searchlists, so item clicks read from that list instead of orders.
	 */
	private boolean selectListFlag = false;
	private int type=0;
		/**
		 * The server's page size is treated as 10 wherever maxpage is derived.
		 */
		int number=10;
		/**
		 * Page number sent with the next MyAsyncTask request; it rises by one after each
		 * successful page and is reset to 1 or 2 by reloads.
		 */
		int count=1;
	/**
	 * Guards against starting a second page load while one is running; cleared when the scroll
	 * listener starts a load and set again when a load ends.
	 */
	boolean loadfinish=true;
	int maxpage =1;
	private SharedPreferences sp;
	private LinearLayout layout;
	/**
	 * Lets only the first MyAsyncTask, or the first after a manual reload, show the blocking
	 * progress dialog.
	 */
	private boolean first=true;
	/**
	 * When true, the next successful load installs a fresh adapter over orders before the list is
	 * redrawn.
	 */
	private boolean loadfirst=true;

	/**
	 * Runs on the main thread after a successful page load. The footer is dropped once count
	 * passes maxpage: with total 25, maxpage is 3, so after page 1 count is 2 and the footer
	 * returns, but after page 3 count is 4 and it stays off.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
			adapter.notifyDataSetChanged();
			loadfinish=true;
			if (maxpage<count) {
				orderListview.removeFooterView(foot);
			}else {
				orderListview.addFooterView(foot);
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_activity);
		// Registers the screen so ExitApplication.exit can close it together with the app's other
		// screens.
		ExitApplication.getInstance().addActivity(OrderTypeActivity.this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		sp=getSharedPreferences("login", Context.MODE_PRIVATE);
		MyAsyncTask myTask = new MyAsyncTask(OrderTypeActivity.this);
		// The first page load starts before the views are looked up; this works because
		// onPostExecute runs on the main thread only after onCreate has returned.
		myTask.execute("");
		//获取布局中的相应控件
		((TextView)findViewById(R.id.center)).setText("全部商品订单");
		last=(TextView)findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(OrderTypeActivity.this);
		back = (Button)this.findViewById(R.id.back);
		back.setVisibility(View.INVISIBLE);
		fanhui=(TextView)findViewById(R.id.fanhui);
		layout=(LinearLayout)findViewById(R.id.layout);
		layout.setVisibility(View.GONE);
		// Since type is forced to 1 here and is never changed later, only the first branch below
		// runs: the header shows a working "返回" button instead of a refresh button.
		type=1;
		if (type == 1) {
			firstBtn=(LinearLayout) findViewById(R.id.fore);
			firstBtn.setVisibility(View.VISIBLE);
			firstBtn.setOnClickListener(OrderTypeActivity.this);
			back.setVisibility(View.VISIBLE);
			fanhui.setVisibility(View.VISIBLE);
			fanhui.setText("返回");
		}else {
			fanhui.setText("刷新");
			fanhui.setOnClickListener(OrderTypeActivity.this);
			fanhui.setVisibility(View.GONE);
		}
		errorImg = (ImageView) findViewById(R.id.order_error);
		searchEdit = (EditText) findViewById(R.id.searchtitle);
		foot=getLayoutInflater().inflate(R.layout.progress, null);
		orderListview = (MyHeadListView) findViewById(R.id.order_list);
		orders = new ArrayList<OrderDTO>();
		searchlists = new ArrayList<OrderDTO>();
		// A transparent cache colour hint keeps list rows from being painted with a solid
		// background while scrolling.
		orderListview.setCacheColorHint(0);
		adapter = new OrderAdapter(OrderTypeActivity.this,orders,orderListview);
		orderListview.setAdapter(adapter);
		orderListview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
				// Loading the next page is triggered only when scrolling stops with the footer row
				// in view and no page load is still running.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex && loadfinish) {
					// 滚动到底部时自动加载下一页
					MyAsyncTask myTask = new MyAsyncTask(OrderTypeActivity.this);
					loadfinish=false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleCount, int totalItemCount) {
				// 计算最后可见条目的索引
				visibleItemCount = visibleCount;
				// Positions count one leading row that is not an order, so the last visible
				// position minus one equals the adapter count exactly when the footer is the last
				// visible row. For example, with 10 orders, footer position 11 and first=5,
				// visible=7, the result is 10.
				visibleLastIndex = visibleItemCount + firstVisibleItem-2;
				// Keeps the custom list view informed of the first visible position on every
				// scroll.
				orderListview.firstItemIndex=firstVisibleItem;
			}

		});

		orderListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Position 0 is not an order, so positions shift down by one; the bounds check
				// then drops that row and the footer row.
				position=position-1;
				if (position < 0 || position >= (selectListFlag ? searchlists : orders).size()) return;
				if (selectListFlag) {
					Intent intent = new Intent(OrderTypeActivity.this,OrderDetailActivity.class);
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
					Intent intent = new Intent(OrderTypeActivity.this,OrderDetailActivity.class);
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
		// 为下拉刷新控件设置监听事件
		orderListview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Offline, the refresh header is closed straight away and nothing is requested.
				boolean networkState = NetworkDetector.detect(OrderTypeActivity.this);
				if (!networkState) {
					Toast.makeText(OrderTypeActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
					orderListview.onRefreshComplete();
				} else {
					// Clearing the filter text fires the TextWatcher, which puts the unfiltered
					// adapter back before the reload arrives.
					searchEdit.setText("");
					new AsyncTask<String, Integer, String>() {
						@Override
						protected String doInBackground(String... params) {
							String resultData = null;
							try {
								// Any failure leaves resultData null, which makes the JSON parse
								// in onPostExecute throw and land in its catch branch.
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
								if ("success".equals(resultStr)) {
									// Rounds the total up to whole pages of 10, e.g. total 20
									// gives 2 and total 21 gives 3; an empty total sets maxpage to
									// 0.
									if (jo.getString("total")!=null&&!"".equals(jo.getString("total"))) {
										if (Integer.parseInt(jo.getString("total"))%10==0) {
											maxpage = Integer.parseInt(jo.getString("total"))/10;
										}else {
											maxpage = Integer.parseInt(jo.getString("total"))/10+1;
										}
									}else {
										maxpage =0;
									}
									JSONArray array = jo.optJSONArray("data");
									// A refresh replaces the loaded pages instead of appending, so
									// orders holds only page 1 afterwards.
									orders.clear();
									count=2;
									orderListview.removeFooterView(foot);
									for (int i = 0; i < array.length(); i++) {
										JSONObject json = array.optJSONObject(i);
										OrderDTO dt=new OrderDTO();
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
									// The footer is added back only if a second page exists, so a
									// single page of results shows no load-more row.
									if (maxpage>1) {
										orderListview.addFooterView(foot);
									}
								}else if ("405".equals(resultStr)) {
									orderListview.onRefreshComplete();
									Toast.makeText(OrderTypeActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
								}else {
									orderListview.onRefreshComplete();
					    			 Toast.makeText(OrderTypeActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								System.out.print(e);
								orderListview.onRefreshComplete();
				    			 Toast.makeText(OrderTypeActivity.this, "网络不稳定,请稍后再试",
										Toast.LENGTH_SHORT).show();
							}

						}

						// 该方法直接写在刷新控件中，可以直接修改控件中的内容
						protected String InitData() {
							List<NameValuePair> paramList = new ArrayList<NameValuePair>();
							paramList.add(new BasicNameValuePair(
									"action","myProOrder"));
							paramList.add(new BasicNameValuePair(
									"pageNum",""+1));
							// The refresh always fetches page 1; a successful reply moves count on
							// to page 2 for the next scroll or load-more request.
							paramList.add(new BasicNameValuePair(
									"userId",""+sp.getInt(EntitySp.USERID, 0)));
								String url = "Admin";
								String response = NetworkService.getPostResult(
										url, paramList);
								Log.i("msg", response);
								return response;
						}
					}.execute("");
				}
			}
		});
			// 输入标题监听器
		searchEdit.addTextChangedListener(new TextWatcher() {
	
			// Rebuilds searchlists on each edit by scanning orders for rows whose title, order
			// number or address contains the typed text. The filtered view removes the footer, so
			// no paging happens while a filter is active.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				searchlists.clear();
				// s即为用户输入的中文
				if (s.length() != 0) {
					errorImg.setVisibility(View.VISIBLE);
					errorImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchEdit.setText("");
						}
					});
								// notixposition is a field, so the scan index lives on the
								// activity rather than in a local.
								synchronized (OrderTypeActivity.this) {
									notixposition=0;
									while(notixposition<orders.size()){
										if(orders.get(notixposition).getOrderTitle().indexOf(s.toString())!=-1||orders.get(notixposition).getOrderId().indexOf(s.toString())!=-1||orders.get(notixposition).getOrderAddress().indexOf(s.toString())!=-1)
										{
											searchlists.add(orders.get(notixposition));
										}
										
										
										notixposition++;
									}
								
										
								
							    }
								
								
						adapter = new OrderAdapter(OrderTypeActivity.this,searchlists,orderListview); // 设置适配器
						orderListview.removeFooterView(foot);
						adapter.notifyDataSetChanged();
						orderListview.setAdapter(adapter);
						selectListFlag = true; // 选中标志
				}
	
				else {
					errorImg.setVisibility(View.GONE);
					// With empty text the full list is shown again, and selectListFlag set to
					// false sends clicks back to orders.
					adapter = new OrderAdapter(OrderTypeActivity.this, orders,orderListview); // 设置适配器
			         // Restoring the unfiltered view brings the footer back only if more than one
			         // page exists and it is not already there.
			         if (maxpage>1 && orderListview.getFooterViewsCount()==0) {
			        	 orderListview.addFooterView(foot);
					}
					adapter.notifyDataSetChanged();
				    orderListview.setAdapter(adapter);
					selectListFlag = false; // 选中标志
				}
			}
	
			/**
			 * 该方法的在{@link #onTextChanged}方法之前执行
			 */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
	
			}
	
			/**
			 * 该方法在{@link #onTextChanged}方法之后执行
			 */
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Starts the next page request and takes the footer off until the handler decides whether
		// more pages remain.
		case R.id.load_more:
	    	 MyAsyncTask myTask = new MyAsyncTask(OrderTypeActivity.this);
			  myTask.execute(""); 
			  orderListview.removeFooterView(foot);
			break;
		case R.id.fore:
			finish();
			break;
		// Resets paging, the progress dialog and adapter installation, then reloads from page 1
		// into an emptied list.
		case R.id.fanhui:
			count=1;
			first=true;
			loadfirst=true;
			orders.clear();
			MyAsyncTask myTask1 = new MyAsyncTask(OrderTypeActivity.this);
			myTask1.execute("");
			break;
		case R.id.last:
			Intent intent = new Intent(OrderTypeActivity.this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches the page named by count on a background thread and appends its orders on the main
	 * thread. Each instance can run only once, so every load creates a new task.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			// Only the first task, or the first after a manual reload, shows the progress dialog;
			// later page loads show only the footer row.
			if (first) {
				dialog = ProgressDialog.show(OrderTypeActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				// The dialog is created cancelable and then made non-cancelable, so the user waits
				// until onPostExecute dismisses it.
				dialog.setCancelable(false);
				first=false;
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
				// Keeps the worker busy one more second after the response arrives, which delays
				// every load including the failing ones.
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
				if ("success".equals(resultStr)) {
					if (jo.getString("total")!=null&&!"".equals(jo.getString("total"))) {
						if (Integer.parseInt(jo.getString("total"))%10==0) {
							maxpage = Integer.parseInt(jo.getString("total"))/10;
						}else {
							maxpage = Integer.parseInt(jo.getString("total"))/10+1;
						}
					}else {
						maxpage =0;
					}
					JSONArray array = jo.optJSONArray("data");
					// Rows are appended, not replaced, so each successful page grows orders. A
					// missing field makes getString throw, and any rows added before that stay in
					// the list.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						OrderDTO dt=new OrderDTO();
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
	    			// The footer is removed here so that the handler can add it again without it
	    			// appearing twice.
	    			if (orderListview.getFooterViewsCount()>0) {
	    				orderListview.removeFooterView(foot);	
					}
	    			if (loadfirst) {
	    				loadfirst=false;
	    				adapter = new OrderAdapter(OrderTypeActivity.this, orders,orderListview); // 设置适配器
	    				orderListview.setAdapter(adapter);
					}
	    			// The refresh button's visibility changes only when its label is "刷新"; with
	    			// the "返回" label set in onCreate these branches leave it alone.
	    			if ("刷新".equals(fanhui.getText().toString())) {
	    				fanhui.setVisibility(View.GONE);
					}
	    			// count advances only on success, so a failed page is requested again on the
	    			// next attempt.
	    			count++;
	    			// The list is redrawn, and the footer decided, later in handleMessage rather
	    			// than here.
	    			handle.sendMessage(handle.obtainMessage(100, ""));
				}else if ("405".equals(resultStr)) {
					Toast.makeText(OrderTypeActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
	    			if ("刷新".equals(fanhui.getText().toString())) {
	    				fanhui.setVisibility(View.VISIBLE);
					}
				}else {
	    			 Toast.makeText(OrderTypeActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
	    			 if ("刷新".equals(fanhui.getText().toString())) {
	    				 fanhui.setVisibility(View.VISIBLE);
					}
				}
			} catch (Exception e) {
				Log.i("order", "-----"+e);
				// On a parse or network failure the header button is shown whatever its label.
				fanhui.setVisibility(View.VISIBLE);
    			 Toast.makeText(OrderTypeActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
    			 if (dialog!=null && dialog.isShowing()) {
    				 dialog.dismiss();
 				}
			}
			// Reached on every path, so a failed load still re-enables scroll-triggered paging and
			// closes the dialog.
			loadfinish=true;
			if (dialog!=null && dialog.isShowing()) {
				 dialog.dismiss();
			}
		}

		// 按当前页码请求订单数据
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair(
					"action", "myProOrder"));
			paramList.add(new BasicNameValuePair(
					"pageNum", "" + count));
			paramList.add(new BasicNameValuePair(
					"userId", "" + sp.getInt(EntitySp.USERID, 0)));
			String url = "Admin";
			String response = NetworkService.getPostResult(
					url, paramList);
			Log.i("msg", response);
			return response;
		}

	}

	// 重写按键控制
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// type is always 1 after onCreate, so Back simply closes this screen; the other branch
			// would ask to confirm quitting the whole app.
			if (type==1) {
				finish();
			}else {
				new AlertDialog.Builder(this).setTitle("温馨提示：").setMessage("您确定退出系统吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int sumthin) {
						ExitApplication.getInstance().exit();
					}
				})
				.setNegativeButton("取消",null).show();
			}
			// Back is consumed in both branches, so the default Back handling never runs.
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Binds OrderDTO rows to order_item views, reusing recycled views through a ViewHolder kept in
	 * the view's tag.
	 */
	class OrderAdapter extends BaseAdapter {
		private Context mContext ; // 上下文对象
		private List<OrderDTO> list;
		ListView listview;
		private AsyncBitmapLoader asyncBitmapLoader;
		public OrderAdapter(Context mContext,List<OrderDTO> list,ListView listview) {
			super();
			this.mContext = mContext;
			this.list = list;
			this.asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview=listview;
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
			// The item id is the row's position, so it is stable only until the list changes.
			return position;
		}
		/**
		 * Held as a field and overwritten on every getView call; it points at the holder for the
		 * row being bound.
		 */
		public ViewHolder viewHolder = null;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 判断第一次加载
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.order_item, null);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.time);
				viewHolder.code = (TextView) convertView.findViewById(R.id.code);
				viewHolder.state = (TextView) convertView.findViewById(R.id.state);
				viewHolder.tvPrice = (TextView) convertView.findViewById(R.id.money);
				convertView.setTag(viewHolder);
			} else {
				// Fields of a recycled row are cleared before being filled with the current
				// order's values.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.tvPrice.setText("");
				viewHolder.state.setText("");
				viewHolder.code.setText("");
				viewHolder.tvTime.setText("");
			}
			
			// Each value is shown with a Chinese label prefix, and the total is shown with the 元
			// unit.
			viewHolder.tvTime.setText("下单时间:"+list.get(position).getOrderTime());
			viewHolder.code.setText("订单编号:"+list.get(position).getOrderId());
			viewHolder.tvPrice.setText("总价:"+list.get(position).getOrderTotal()+"元");
			viewHolder.state.setText("状态:"+list.get(position).getOrderState());
			return convertView;
		}

		// viewHolder部件
		public class ViewHolder {
			public TextView tvTime;
			public TextView code,state;
			public TextView tvPrice;
		}

	}

}
