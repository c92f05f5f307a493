/*
 * Shows one order's header fields, taken from the launching intent's extras, and fills a list of
 * its line items fetched from the server. onCreate copies the extras into text views and starts
 * MyAsyncTask, which posts action "myProOrderDetail" with orderId through NetworkService. On the
 * UI thread it parses the JSON reply into OrderDTO objects in the shared orders list. On the first
 * successful load it builds an OrderAdapter over that list and calls
 * setListViewHeightBasedOnChildren, so the list, nested in a ScrollView, is tall enough for every
 * row. The adapter binds each row and fetches product images through AsyncBitmapLoader.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends Activity implements View.OnClickListener{
	/* 第一个关闭按钮 */
	private LinearLayout firstBtn;
	/* 上一步按钮 */
	private TextView last;
	private ScrollView scroll;
	private LinearLayout order_layout;
	private ImageView order_image;
	private TextView service_phone;
	private TextView code;
	private TextView time;
	private TextView total;
	private EditText order_content;
	private RelativeLayout order_explain;
	private TextView quhuo;
	private TextView address;
	private TextView zhifu;
	private TextView state;
	private String content;
	private String image;
	private String orderId;
	private boolean flag=false;
	private ListView listview;
	private List<OrderDTO> order;
	private List<OrderDTO> orders;
	private Button order_submit;
	String[] strprice;

	private MyHeadListView orderListview;
	private OrderAdapter adapter;
	private boolean first = true;
	private boolean loadfirst = true;
	private SharedPreferences sp;
	/**
	 * Handler created on the main thread; onCreate uses it only to post the scroll-to-top
	 * runnable, and handleMessage adds nothing to the default.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail);
		// The "login" preferences are read into sp but nothing else in this class uses them.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		((TextView) findViewById(R.id.center)).setText("订单详情");
		last=(TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.tab_contact);
		last.setOnClickListener(this);
		firstBtn=(LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		orderListview=(MyHeadListView) findViewById(R.id.listview);
		orderListview.setCacheColorHint(0);
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		// getExtras() must be non-null here: the starting intent has to carry code, time, total,
		// orderId and the display strings read below.
		String scode=bundle.getString("code");
		String stime=bundle.getString("time");
		String stotal=bundle.getString("total");
		orderId=bundle.getString("orderId");
		// orders must exist before the task starts, because onPostExecute appends to it and hands
		// it to the adapter.
		orders = new ArrayList<OrderDTO>();
		// Started before the views are looked up; this is safe because results are only applied in
		// onPostExecute, which runs later on the UI thread.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		order_image=(ImageView) findViewById(R.id.order_image);
		code=(TextView) findViewById(R.id.code);
		service_phone=(TextView)findViewById(R.id.service_phone);
		service_phone.setOnClickListener(this);
		code.setText(scode);
		time=(TextView) findViewById(R.id.time);
		time.setText(stime);
		total=(TextView) findViewById(R.id.total);
		total.setText(stotal+"元");
		quhuo=(TextView) findViewById(R.id.quhuo);
		quhuo.setText(bundle.getString("orderGetType"));
		address=(TextView) findViewById(R.id.address);
		address.setText(bundle.getString("orderAddress"));
		zhifu=(TextView) findViewById(R.id.zhifu);
		zhifu.setText(bundle.getString("orderPostType"));
		state=(TextView) findViewById(R.id.state);
		state.setText(bundle.getString("state"));
		scroll=(ScrollView) findViewById(R.id.scroll);
		// Posted rather than called directly so the scroll runs after the first layout pass,
		// leaving the view at the top instead of wherever focus or the list put it.
		handler.post(new Runnable(){   
		    @Override
			public void run() {   
		        scroll.fullScroll(ScrollView.FOCUS_UP);   
		    }   
		});
	}
	/**
	 * Needed because a ListView inside a ScrollView would otherwise show only about one row; it
	 * sets the list's height to the sum of all row heights plus the dividers between them.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) { // 依靠外围LinearLinear和内部组建的高度重建
		if (listView == null || adapter == null)
			return;

		// Each row is inflated through the adapter and measured unconstrained, so rows whose
		// content wraps still report their natural height.
		int totalHeight = 0;
		for (int i = 0, len = adapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// There are count-1 dividers between count rows; for example, 3 rows of 100px with a 2px
		// divider give 300 + 2*2 = 304px.
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);

	}

	@Override
	public void onClick(View view) {
		// fore closes the screen; last opens PersonMessageActivity on top of it.
		switch(view.getId()){
		case R.id.fore:
			this.finish();
			break;
		case R.id.last:
			Intent intent=new Intent(OrderDetailActivity.this,PersonMessageActivity.class);
			startActivity(intent);
			break;
		case R.id.service_phone:
			// ACTION_CALL dials straight away, without the dialer's confirmation, using whatever
			// text service_phone shows; this needs the CALL_PHONE permission.
			Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ service_phone.getText().toString()));
			startActivity(dialIntent);
			break;
			// Opens the image at EntitySp.IMAGEPATH + image in an external viewer; it runs only if
			// a click listener has been registered for order_image.
			case R.id.order_image:
				Intent i = new Intent();
				i.setAction(android.content.Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(EntitySp.IMAGEPATH + image), "image/*");
				startActivity(i);
				break;
			default:
				break;
		}
	}
	/**
	 * Back finishes this activity explicitly; other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				OrderDetailActivity.this.finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 订单列表数据加载
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			// The first flag means only the first task built in this activity shows the blocking
			// progress dialog; it cannot be cancelled, and onPostExecute dismisses it.
			if (first) {
				dialog = ProgressDialog.show(OrderDetailActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
				first=false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// If loading throws, the exception is dropped and null is returned; onPostExecute then
			// fails to parse it and shows the unstable-network toast.
			String resultData = null;
			try {
				resultData = InitData();
				// After the request returns, the background thread waits one more second before
				// onPostExecute runs.
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			return resultData;
		}

		/**
		 * Builds the form parameters for the "Admin" endpoint and returns the raw reply string
		 * from NetworkService.getPostResult.
		 */
		protected String InitData() {
			String url = "Admin";
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "myProOrderDetail"));
			paramList.add(new BasicNameValuePair("orderId", orderId));
			
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}

		protected void onPreExecute() {
		}

		/**
		 * Branches on the reply's "result" field: "success" fills the list, "405" shows a timeout
		 * toast, and any other value shows a no-data toast.
		 */
		protected void onPostExecute(String result) {
			System.out.print(result);
			
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				// 有数据
				if ("success".equals(resultStr)) {
					JSONArray array = jo.optJSONArray("data");
					// Each element must carry Name, Pic, PriceDiscount, Tag and Quantity, with
					// Quantity an integer string; a missing key or bad number throws, skips the
					// rest of the parse and goes to the catch.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						OrderDTO dt = new OrderDTO();
						dt.setOrderName(json.getString("Name"));
						dt.setOrderImage(json.getString("Pic"));
						dt.setOrderVIPPrice(json
								.getString("PriceDiscount"));
						dt.setOrderTag(json.getString("Tag"));
						dt.setOrderNumber(Integer.parseInt(json
										.getString("Quantity")));
						orders.add(dt);
					}
					// The adapter is created and the list height fixed only once; data is appended
					// to orders, which the adapter already references.
					if (loadfirst) {
						loadfirst = false;
						adapter = new OrderAdapter(
								OrderDetailActivity.this, orders,
								orderListview);
						orderListview.setAdapter(adapter);
						setListViewHeightBasedOnChildren(orderListview);
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(OrderDetailActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(OrderDetailActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// A parse error, including a null reply, is logged and reported with a generic
				// toast rather than crashing the activity.
				Log.i("order", "-----" + e);
				Toast.makeText(OrderDetailActivity.this,
						"网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
			}

			// Runs on every path, so the dialog, when one was shown, never stays up after the
			// reply has been handled.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

	}
	/**
	 * 订单适配器
	 */
	class OrderAdapter extends BaseAdapter {
		private List<OrderDTO> list;
		private Context mContext;
		private AsyncBitmapLoader asyncBitmapLoader;
		/**
		 * Shared across calls: it holds the holder of the row bound most recently, so the image
		 * callback captures its own copy.
		 */
		public ViewHolder viewHolder = null;

		public class ViewHolder {
			public TextView tvTitle;// 商品名称
			public ImageView image;// 商品图片
			public TextView number;// 商品数量
			public TextView price;// VIP钱数
			public TextView tag;// 规格
		}

		ListView listview;

		public OrderAdapter(Context mContext, List<OrderDTO> list,
				ListView listview) {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row view is inflated and its children cached in a ViewHolder stored as the
			// view's tag; a recycled view reuses its holder.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.order_activity_item, null);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.orderimage);
				viewHolder.number =(TextView) convertView
						.findViewById(R.id.number);//数量
				viewHolder.tvTitle = (TextView) convertView
						.findViewById(R.id.ordertitle);//商品名称
				viewHolder.tag = (TextView) convertView
				.findViewById(R.id.tag);//规格
				viewHolder.price = (TextView) convertView
				.findViewById(R.id.price);//VIP价格
			
				convertView.setTag(viewHolder);
			} else {
				// Recycled rows are blanked first so nothing from the item they showed before
				// stays visible while this item is bound.
				viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.price.setText("");
				viewHolder.tag.setText("");
				viewHolder.tvTitle.setText("");
				viewHolder.number.setText("");
				viewHolder.image.setImageBitmap(null);
			}

			Log.i("order", list.size() + "----------" + position);
			// Only a non-blank image path triggers a load; a missing or blank path shows the floaw
			// placeholder.
			if (list.get(position).getOrderImage() != null
					&& !"".equals(list.get(position).getOrderImage().trim())) {
				viewHolder.image.setImageBitmap(null);
				// The trimmed image path is stored as the ImageView's tag so the load callback can
				// find, through listview.findViewWithTag, the view still showing this item.
				viewHolder.image.setTag(list.get(position).getOrderImage()
						.toString().trim());
				// This row's own holder: the shared field points at whichever row was bound last.
				final ViewHolder holder = viewHolder;
				// loadBitmap returns a bitmap immediately when it has one; otherwise it returns
				// null and calls the callback later on completion.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image,
						EntitySp.IMAGEPATH
								+ list.get(position).getOrderImage(),
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								// 也可以根据position来找你想要修改的对象.
								ImageView imageViewByTag = (ImageView) listview
										.findViewWithTag(list.get(position)
												.getOrderImage());

								// findViewWithTag matches by equals against the untrimmed path;
								// when no match is found, only the holder.image line below updates
								// the view.
								if (imageViewByTag != null) {
									if (bitmap != null) {
										imageViewByTag.setImageBitmap(bitmap);
									} else {
										imageViewByTag
												.setImageResource(R.drawable.floaw);
									}
								}
								
								holder.image.setImageBitmap(bitmap);
							}
						});
				// A null return means the image is still on its way, so the placeholder is shown
				// until the callback replaces it.
				if (bitmap == null) {
					viewHolder.image.setImageResource(R.drawable.floaw);
				} else {
					viewHolder.image.setImageBitmap(bitmap);
				}
			} else {
				viewHolder.image.setImageResource(R.drawable.floaw);
			}

			// FIT_XY stretches both the placeholder and the loaded image to the view's bounds.
			viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			// Quantity, name, unit price and spec are set last, after the image branch, with the
			// labels "数量:", "单价:…元" and "规格:".
			viewHolder.number.setText("数量:"+list.get(position).getOrderNumber());
			viewHolder.tvTitle.setText(list.get(position).getOrderName());
			viewHolder.price.setText("单价:"+list.get(position).getOrderVIPPrice()+"元");
			viewHolder.tag.setText("规格:"+list.get(position).getOrderTag());
			return convertView;
		}
	}
}
