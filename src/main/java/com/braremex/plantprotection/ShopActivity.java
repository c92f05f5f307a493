/*
 * Shows the shop screen: a timed picture carousel on top and a paged, pull-to-refresh list of
 * goods below, both filled from POST requests to the "Admin" endpoint. onCreate starts two
 * background tasks at once. PageAsyncTask fetches the carousel pictures and then rebuilds the
 * pager through initData, while MyAsyncTask fetches page number count of the goods list and
 * appends it to Goods. Scrolling to the bottom starts another MyAsyncTask for the next page, gated
 * by loadfinish, count and maxpage, and the handle Handler finishes each successful load on the
 * main thread; pull-to-refresh fetches page 1 again and replaces Goods. A scheduled executor
 * started in onStart advances the carousel through the same Handler, and tapping a list row or a
 * carousel picture opens GoodsItemActivity with that item's fields in a Bundle.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is touched only on the main thread, but myTask reads currentItem, imageViews and vp
 * on the executor thread, and count is read on a background thread when MyAsyncTask builds its
 * request.
 */
public class ShopActivity extends Activity implements View.OnClickListener {
	private TextView last;
	private LinearLayout goodsalll;
	private LinearLayout firstBtn;
	private LinearLayout service;
	private ShopAdapter adapter;
	private MyHeadListView listview;
	/**
	 * ShopAdapter is given this same list instance, so rows appended by loads or replaced by a
	 * refresh show once the adapter is notified.
	 */
	private List<GoodsDTO> Goods;
	/**
	 * Filled in step with images by PageAsyncTask, one entry per carousel picture; a click on
	 * carousel page i reads entry i.
	 */
	private List<GoodsDTO> pageList;
	private ViewPager vp;
	private List<ImageView> imageViews;
	private List<View> dots;
	private List<String> images;
	/**
	 * Index of the carousel page to show; the timer task advances it and the page-change listener
	 * sets it when the user swipes.
	 */
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	View foot;
	SharedPreferences sp;
	/**
	 * Page size used only for onScroll's page count; the request itself sends just a page number.
	 */
	int number = 10;
	/**
	 * Next page number to request: it starts at 1, rises by one after each successful MyAsyncTask
	 * load and is set to 2 by a refresh.
	 */
	int count = 1;
	boolean loadfinish = true;
	/**
	 * Number of pages the server reports, recomputed from "total" on each successful load or
	 * refresh; the starting value of 1 lets the first scroll check pass before any load.
	 */
	int maxpage = 1;
	/**
	 * Makes only the first MyAsyncTask show a progress dialog; later page loads rely on the list
	 * footer instead.
	 */
	private boolean first = true;
	/**
	 * Makes the first successful page load create and attach the adapter; it stays true if that
	 * load fails, so a later success attaches it instead.
	 */
	private boolean loadfirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.shop_activity);
		// ShopAdapter reads the VIP flag and discount rate from these preferences for every row it
		// binds.
		sp = getSharedPreferences("login", MODE_PRIVATE);

		// 2.创建异步对象
		MyAsyncTask myTask = new MyAsyncTask(this);
		// 3.让异步对象开始处理独立的子线程
		myTask.execute("");
		// Both tasks run at once, and their onPostExecute callbacks run on the main thread only
		// after onCreate returns, so Goods and the views set up below exist before either result
		// is handled.
		new PageAsyncTask(this).execute("");

		images = new ArrayList<String>();

		pageList = new ArrayList<GoodsDTO>();

		((TextView) findViewById(R.id.center)).setText("商城系统");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.white_car);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		// images is still empty here, so this call builds no pages or dots and only attaches an
		// empty pager adapter; PageAsyncTask calls initData again once the pictures arrive. It
		// also makes imageViews non-null before onStart schedules myTask, which reads it.
		this.initData();

		Goods = new ArrayList<GoodsDTO>();

		goodsalll = (LinearLayout) findViewById(R.id.goodsalll);
		goodsalll.setOnClickListener(this);
		service = (LinearLayout) findViewById(R.id.service);
		service.setOnClickListener(this);

		// Progress row added under the list while a scroll-triggered page load runs and removed
		// when it ends.
		foot = this.getLayoutInflater().inflate(R.layout.progress, null);

		listview = (MyHeadListView) this.findViewById(R.id.shop_list);
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// List positions are one ahead of Goods indexes; a position that maps outside
				// Goods after the shift, such as 0, is ignored.
				index = index - 1;
				if (index < 0 || index >= Goods.size()) return;
				Intent intent = new Intent(ShopActivity.this,
						GoodsItemActivity.class);
				// Store and sales are turned into text, price is always sent as 0.00, and the
				// displayed price string travels as forePrice.
				Bundle bundle = new Bundle();
				bundle.putInt("id", Goods.get(index).getGoodsId());
				bundle.putString("image", Goods.get(index).getGoodsImage());
				bundle.putString("title", Goods.get(index).getGoodsName());
				bundle.putDouble("price", 0.00);
				bundle.putString("content", Goods.get(index).getGoodsContent());
				bundle.putString("forePrice", Goods.get(index)
						.getGoodsForePrice());
				bundle.putString("typeName", Goods.get(index).getGoodsType());
				bundle.putString("subTypeName", Goods.get(index)
						.getGoodsSubType());
				bundle.putString("store", Goods.get(index).getGoodsStore() + "");
				bundle.putString("priceAll", Goods.get(index).getGoodsPriceAll());
				bundle.putString("updateTime", Goods.get(index).getGoodsUpdateTime());
				bundle.putString("sale", Goods.get(index).getGoodsSales()
						+ "");
				bundle.putString("detail", Goods.get(index).getGoodsDetail());
				bundle.putString("tag", Goods.get(index).getGoodsTag());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Pull-to-refresh always fetches page 1 again and replaces the list contents; it does not
		// read or reset loadfinish.
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 网络健康检测
				boolean networkState = NetworkDetector.detect(ShopActivity.this);
				if (!networkState) {
					Toast.makeText(ShopActivity.this,
							"网络不可用，请检测网络连接状态！",
							Toast.LENGTH_SHORT).show();
					// onRefreshComplete is called on every exit path of the refresh, including
					// this early return.
					listview.onRefreshComplete();
					return;
				}

				// A one-off task separate from MyAsyncTask, so a refresh shows no progress dialog
				// and does not depend on count.
				new AsyncTask<String, Integer, String>() {
					@Override
					protected String doInBackground(String... params) {
						String resultData = null;
						try {
							// 调用去服务器获取数据的方法
							resultData = InitData();
							// The sleep comes after the request; if the request throws, resultData
							// stays null.
							Thread.sleep(1000);
						} catch (Exception e) {
						}

						return resultData;
					}

					protected void onPostExecute(String result) {
						System.out.print(result);
						try {
							// A null result from a failed request makes this parse throw, and the
							// catch block reports it as an unstable network.
							JSONObject jo = new JSONObject(result);

							String resultStr = jo.getString("result");

							if ("success".equals(resultStr)) {

								if (jo.getString("total") != null
										&& !"".equals(jo.getString("total"))) {
									// maxpage is total divided by 10 rounded up: total 30 gives 3,
									// total 31 gives 4, and an empty total gives 0, which stops
									// all scroll loads because count is at least 1.
									if (Integer.parseInt(jo.getString("total"))
											% 10 == 0) {
										maxpage = Integer.parseInt(jo
												.getString("total")) / 10;
									} else {
										maxpage = Integer.parseInt(jo
												.getString("total")) / 10 + 1;
									}
								} else {
									maxpage = 0;
								}
								JSONArray array = jo.optJSONArray("data");
								// The refresh fetched page 1, so the next scroll load asks for page 2.
								count = 2;
								// Goods is cleared only after the response reported success, so a
								// refresh that fails earlier or returns another result keeps the
								// old rows.
								Goods.clear();
								listview.removeFooterView(foot);
								// Each element becomes one GoodsDTO; a missing key or a
								// non-numeric id, Store or SalesVolume throws, ends the loop with
								// the rows added so far and lands in the catch block.
								for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.optJSONObject(i);
									GoodsDTO dto = new GoodsDTO();
									dto.setGoodsId(Integer.parseInt(json
											.getString("id")));
									dto.setGoodsImage(json.getString("Pic"));
									dto.setGoodsContent(json
											.getString("Profile"));
									dto.setGoodsName(json.getString("Name"));
									dto.setGoodsForePrice(json
											.getString("Price"));
									dto.setGoodsType(json.getString("TypeName"));
									dto.setGoodsPriceAll(json
											.getString("PriceAll"));
									dto.setGoodsDetail(json.getString("Detail"));

									// Store and SalesVolume fall back to 0 when the field is an
									// empty string.
									if (json.getString("Store") != null
											&& !"".equals(json
													.getString("Store"))) {
										dto.setGoodsStore(Integer
												.parseInt(json
														.getString("Store")));
									} else {
										dto.setGoodsStore(0);
									}

									if (json.getString("SalesVolume") != null
											&& !"".equals(json
													.getString("SalesVolume"))) {
										dto.setGoodsSales(Integer
												.parseInt(json
														.getString("SalesVolume")));
									} else {
										dto.setGoodsSales(0);
									}

									dto.setGoodsColumn(json.getString("Column"));
									dto.setGoodsTag(json.getString("Tag"));
									dto.setGoodsSubType(json
											.getString("SubTypeName"));
									dto.setGoodsCreateTime(json
											.getString("CreateTime"));

									dto.setGoodsUpdateTime(json
											.getString("UpdateTime"));
									dto.setGoodsPageView(json
											.getString("PageView"));
									dto.setGoodsTag(json.getString("Tag"));
									Goods.add(dto);
								}

								// The adapter holds Goods itself, so notifying it is enough to
								// show the replaced rows.
								adapter.notifyDataSetChanged();
								listview.onRefreshComplete();
								return;
							} else if ("405".equals(resultStr)) {
								listview.onRefreshComplete();
								Toast.makeText(ShopActivity.this, "网络连接超时",
										Toast.LENGTH_SHORT).show();
							} else {
								listview.onRefreshComplete();
								listview.removeFooterView(foot);
								Toast.makeText(ShopActivity.this, "暂无数据",
										Toast.LENGTH_SHORT).show();
							}

						} catch (Exception e) {
							System.out.print(e);
							Toast.makeText(ShopActivity.this, "网络不稳定,请稍后再试",
									Toast.LENGTH_SHORT).show();

							listview.onRefreshComplete();
						}
					}

					// 本方法用于获取数据
					protected String InitData() {
						List<NameValuePair> paramList = new ArrayList<NameValuePair>();

						// Same request as MyAsyncTask.InitData, but with the page fixed at 1.
						paramList.add(new BasicNameValuePair("action", "shop"));
						paramList
								.add(new BasicNameValuePair("pageNum", "1"));

						String url = "Admin";

						// 使用POST方式访问远程接口
						String result = null;
						result = NetworkService.getPostResult(url, paramList);
						Log.i("msg", result);
						return result;
					}
				}.execute("");
			}
		});

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItemid,
					int visibleItemCount, int totalItemCount) {
				// The bottom is reached when the last visible position is the final entry of
				// totalItemCount, which counts the list's header and footer rows too.
				int lastItemid = listview.getLastVisiblePosition();
				// Kept current on every scroll callback, before the bottom-of-list check.
				listview.firstItemIndex = firstVisibleItemid;
				if ((lastItemid + 1) == totalItemCount) {
					int total_page = totalItemCount % number == 0 ? totalItemCount
							/ number : totalItemCount / number + 1;
					// Loading stops once count passes maxpage. With total 25, maxpage is 3, so
					// after pages 1 to 3 count is 4 and no further request is sent. loadfinish
					// stays false until the page load ends (message 100 on success), so a second
					// request cannot start while one is still running.
					if (count > maxpage || !loadfinish) {
						return;
					}
					// Set before the request starts so the further scroll callbacks of the same
					// fling return early.
					loadfinish = false;

					if (totalItemCount > 0) {
						// The footer is the only loading indicator for these requests, because
						// MyAsyncTask shows its dialog just once.
						listview.addFooterView(foot);

						MyAsyncTask myTask = new MyAsyncTask(ShopActivity.this);

						// 3.让异步对象开始处理独立的子线程
						myTask.execute("");
					}
				}
			}
		});
	}

	// 是一个用来在子线程总处理也没有敢太久的操作(以向服务器请求商品数据为例)
	// 3个参数分别表示:
	// 参数1:doInBackground方法的参数类型
	// 参数2:刷新处理中提示用户的进度条是使用哪个类型来完成
	// 参数3:onPostExecute方法的参数类型
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		/**
		 * Null for every task except the first one constructed, so each dismiss below is guarded
		 * by a null check.
		 */
		ProgressDialog dialog;
		Context myContext = null;

		public MyAsyncTask(Context context) {
			this.myContext = context;

			// Runs on the main thread because the task is constructed there; setCancelable(false)
			// overrides the cancelable flag passed to show, so the user cannot dismiss the dialog.
			if (first) {
				dialog = ProgressDialog.show(ShopActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);

				first = false;
			}
		}

		// 1.此方法运行在一个独立的子线程中
		// 此方法的参数类型由定义MyAsyncTask时定义的第一个参数类型决定
		@Override
		protected String doInBackground(String... params) {
			String resultData = null;

			try {
				// 调用去服务器获取数据的方法
				resultData = InitData();
				// 模拟线程睡眠1秒，让进度条显示一会
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			// Stays null when InitData threw; onPostExecute then takes its catch path.
			return resultData;
		}

		@Override
		protected void onPreExecute() {

		}

		// 4.此方法在doInBackground运行完后执行，doInBackground返回什么，此方法的参数就是什么
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);

				String resultStr = jo.getString("result");

				// Only "success" adds rows; "405" and any other value end the load without
				// changing count, so the same page is requested again on the next scroll to the
				// bottom.
				if ("success".equals(resultStr)) {

					// Same rounding as in the refresh: total 25 yields 3 pages.
					if (jo.getString("total") != null
							&& !"".equals(jo.getString("total"))) {
						if (Integer.parseInt(jo.getString("total")) % 10 == 0) {
							maxpage = Integer.parseInt(jo.getString("total")) / 10;
						} else {
							maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
						}
					} else {
						maxpage = 0;
					}

					JSONArray array = jo.optJSONArray("data");
					// Rows are appended, never cleared here, so pages accumulate in Goods in the
					// order they load.
					for (int i = 0; i < array.length(); i++) {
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

						if (json.getString("Store") != null
								&& !"".equals(json.getString("Store"))) {
							dto.setGoodsStore(Integer.parseInt(json
									.getString("Store")));
						} else {
							dto.setGoodsStore(0);
						}

						if (json.getString("SalesVolume") != null
								&& !"".equals(json.getString("SalesVolume"))) {
							dto.setGoodsSales(Integer.parseInt(json
									.getString("SalesVolume")));
						} else {
							dto.setGoodsSales(0);
						}

						dto.setGoodsColumn(json.getString("Column"));
						dto.setGoodsTag(json.getString("Tag"));
						dto.setGoodsSubType(json.getString("SubTypeName"));
						dto.setGoodsCreateTime(json.getString("CreateTime"));

						dto.setGoodsUpdateTime(json.getString("UpdateTime"));
						dto.setGoodsPageView(json.getString("PageView"));
						dto.setGoodsTag(json.getString("Tag"));
						Goods.add(dto);
					}

					// Only the first successful load attaches the adapter; it is given Goods
					// itself, so later appends need only notifyDataSetChanged.
					if (loadfirst) {
						loadfirst = false;
						adapter = new ShopAdapter(ShopActivity.this, Goods,
								listview);
						listview.setAdapter(adapter);
					}
					// After the initial load of page 1 succeeds this becomes 2, the page the first
					// scroll load asks for.
					count++;
					// The list refresh, the loadfinish reset and the footer removal for a
					// successful load are done by the handler for message 100.
					handle.sendMessage(handle.obtainMessage(100, ""));
				} else if ("405".equals(resultStr)) {
					// Failure paths reset loadfinish and drop the footer themselves, because no
					// message 100 is sent for them.
					loadfinish = true;
					listview.removeFooterView(foot);
					Toast.makeText(ShopActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					loadfinish = true;
					listview.removeFooterView(foot);

					Toast.makeText(ShopActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				loadfinish = true;
				listview.removeFooterView(foot);
				Toast.makeText(ShopActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			// Reached on every path; the isShowing check makes this second dismiss after the catch
			// block do nothing.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// 本方法用于获取数据
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			paramList.add(new BasicNameValuePair("action", "shop"));
			// Sends the current count, read when the request is built on the background thread.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));

			String url = "Admin";

			// 使用POST方式访问远程接口
			String result = null;
			result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}

	class PageAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext = null;

		public PageAsyncTask(Context context) {
			this.myContext = context;

			// Unlike MyAsyncTask, this task shows its dialog every time it is constructed; it is
			// started only from onCreate.
			dialog = ProgressDialog.show(ShopActivity.this, "", "正在获取数据,请稍等 …",
					true, true);

			dialog.setCancelable(false);
		}

		// 1.此方法运行在一个独立的子线程中
		// 此方法的参数类型由定义PageAsyncTask时定义的第一个参数类型决定
		@Override
		protected String doInBackground(String... params) {
			String resultData = null;

			try {
				// 调用去服务器获取数据的方法
				resultData = InitPageData();

			} catch (Exception e) {
			}

			return resultData;
		}

		@Override
		protected void onPreExecute() {

		}

		// 4.此方法在doInBackground运行完后执行，doInBackground返回什么，此方法的参数就是什么
		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);

				String resultStr = jo.getString("result");

				if ("success".equals(resultStr)) {
					JSONArray array = jo.optJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						// Each picture path is added to images in the same iteration as its
						// GoodsDTO goes into pageList, keeping the two lists index-aligned.
						images.add(json.getString("Pic"));
						GoodsDTO dto = new GoodsDTO();
						// Pic Name Profile TypeName
						dto.setGoodsId(Integer.parseInt(json.getString("id")));
						dto.setGoodsImage(json.getString("Pic"));
						dto.setGoodsContent(json.getString("Profile"));
						dto.setGoodsName(json.getString("Name"));
						dto.setGoodsForePrice(json.getString("Price"));
						dto.setGoodsType(json.getString("TypeName"));
						dto.setGoodsPriceAll(json.getString("PriceAll"));
						dto.setGoodsDetail(json.getString("Detail"));

						if (json.getString("Store") != null
								&& !"".equals(json.getString("Store"))) {
							dto.setGoodsStore(Integer.parseInt(json
									.getString("Store")));
						} else {
							dto.setGoodsStore(0);
						}

						if (json.getString("SalesVolume") != null
								&& !"".equals(json.getString("SalesVolume"))) {
							dto.setGoodsSales(Integer.parseInt(json
									.getString("SalesVolume")));
						} else {
							dto.setGoodsSales(0);
						}

						dto.setGoodsColumn(json.getString("Column"));
						dto.setGoodsTag(json.getString("Tag"));
						dto.setGoodsSubType(json.getString("SubTypeName"));
						dto.setGoodsCreateTime(json.getString("CreateTime"));

						dto.setGoodsUpdateTime(json.getString("UpdateTime"));
						dto.setGoodsPageView(json.getString("PageView"));
						pageList.add(dto);
					}
					// Runs only when the whole loop finished without an exception, rebuilding the
					// carousel pages and dots from the filled images list.
					initData();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ShopActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					// Any result other than success, not just 405, shows the timeout message.
					Toast.makeText(ShopActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ShopActivity.this, "获取数据出错",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// 本方法用于获取数据
		protected String InitPageData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			paramList.add(new BasicNameValuePair("action", "shopPagePic"));

			String url = "Admin";

			// 使用POST方式访问远程接口
			String result = null;
			result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);

			return result;
		}
	}

	@Override
	protected void onStart() {
		// Sliding starts 1 second after onStart and then repeats every 4 seconds. A new executor
		// is created on every onStart, and onStop shuts it down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new myTask(), 1, 4,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	protected void onStop() {
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	private void initData() {
		AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
		// imageViews is replaced rather than cleared, so each call builds a fresh set of pages for
		// the new MyAdapter below.
		imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < images.size(); i++) {

			ImageView image = new ImageView(this);

			// Captures i so each click handler opens the pageList entry at the same index as its
			// picture.
			final int pagePosition = i;

			Bitmap bitmap = asyncBitmapLoader.loadBitmap(image,
					EntitySp.IMAGEPATH + images.get(i),
					new AsyncBitmapLoader.ImageCallBack() {
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap) {
							image.setImageBitmap(bitmap);
						}
					});

			Log.i("msg", EntitySp.IMAGEPATH + images.get(i) + "----------" + i);
			// When loadBitmap returns null the placeholder is shown; the callback passed above
			// sets the bitmap on this same view if it is called later.
			if (bitmap == null) {
				image.setImageResource(R.drawable.first);
			} else {
				image.setImageBitmap(bitmap);
			}
			image.setScaleType(ImageView.ScaleType.FIT_XY);

			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("msg", pagePosition + "---------");
					Intent intent = new Intent(ShopActivity.this,
							GoodsItemActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("id", pageList.get(pagePosition).getGoodsId());
					bundle.putString("image", pageList.get(pagePosition)
							.getGoodsImage());
					bundle.putString("title", pageList.get(pagePosition)
							.getGoodsName());
					bundle.putDouble("price", 0.00);
					bundle.putString("content", pageList.get(pagePosition)
							.getGoodsContent());
					bundle.putString("forePrice", pageList.get(pagePosition)
							.getGoodsForePrice());
					bundle.putString("typeName", pageList.get(pagePosition)
							.getGoodsType());
					bundle.putString("subTypeName", pageList.get(pagePosition)
							.getGoodsSubType());
					bundle.putString("store", pageList.get(pagePosition)
							.getGoodsStore() + "");
					bundle.putString("priceAll", pageList.get(pagePosition)
							.getGoodsPriceAll());
					bundle.putString("updateTime", pageList.get(pagePosition)
							.getGoodsUpdateTime());
					bundle.putString("sale", pageList.get(pagePosition)
							.getGoodsSales() + "");
					bundle.putString("detail", pageList.get(pagePosition)
							.getGoodsDetail());
					bundle.putString("tag", pageList.get(pagePosition).getGoodsTag());

					intent.putExtras(bundle);
					startActivity(intent);

				}
			});

			imageViews.add(image);
		}

		dots = new ArrayList<View>();

		// One dot per picture, added to the dot layout in page order; the dot at currentItem
		// starts highlighted.
		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setPadding(0, 6, 8, 8);
			if (i == currentItem) {
				imageView.setBackgroundResource(R.drawable.dot_focused);
			} else {
				imageView.setBackgroundResource(R.drawable.dot_normal);
			}
			((LinearLayout) findViewById(R.id.dot)).addView(imageView);
			dots.add(imageView);
		}
		vp = (ViewPager) findViewById(R.id.vp);
		vp.setAdapter(new MyAdapter());
		// oldPosition starts at 0, so selecting page 2 first moves the highlight from dot 0 to dot
		// 2, and each later selection moves it from the last selected dot.
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private int oldPosition = 0;

			@Override
			public void onPageSelected(int position) {
				currentItem = position;
				dots.get(oldPosition).setBackgroundResource(
						R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private class MyAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Each position below this count has a prebuilt view at the same index in imageViews.
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so a view matches its key
			// only when both are the same object.
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	/**
	 * Runs on the executor thread. It only advances currentItem and posts to the handler, which
	 * runs on the main thread and shows that page. Until the pictures arrive it skips its turn.
	 */
	class myTask implements Runnable {
		@Override
		public void run() {
			if (imageViews.isEmpty()) {
				return;
			}
			// vp is non-null here because initData assigns it in onCreate, before onStart
			// schedules this task.
			synchronized (vp) {
				// Wraps around at the end: with 3 pictures, currentItem 2 becomes 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// An empty message has what 0, so the handler takes its carousel branch rather
				// than the page-load branch.
				handle.obtainMessage().sendToTarget();
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each clickable header or tab view opens one screen, except fore, which closes this one.
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			intent = new Intent(this, ShoppingCarActivity.class);
			startActivity(intent);
			break;
		case R.id.goodsalll:
			intent = new Intent(this, GoodsActivity.class);
			startActivity(intent);
			break;
		case R.id.service:
			intent = new Intent(this, ServiceActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}

	}

	/**
	 * Created as a field on the main thread, so handleMessage runs on the UI thread. Message 100
	 * marks a finished page load: it refreshes the list, allows the next load and removes the
	 * footer. Any other message comes from the banner timer and shows page currentItem.
	 */
	Handler handle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				adapter.notifyDataSetChanged();

				loadfinish = true;

				// Skips removal when no footer is attached, such as after the initial load from
				// onCreate, which never adds one.
				if (listview.getFooterViewsCount() > 0) {
					listview.removeFooterView(foot);
				}
			} else {
				vp.setCurrentItem(currentItem);
			}
		}
	};

	// 监控手机上按键的按下与抬起动作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled on key down by finishing directly and consuming the event; other keys
		// get the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class ShopAdapter extends BaseAdapter {
		/**
		 * Reassigned on every getView call, so it only refers to the holder of the row being bound
		 * at that moment.
		 */
		public ViewHolder viewHolder = null;
		private Context mContext;// 运行上下文
		private List<GoodsDTO> list; // 数据源
		private AsyncBitmapLoader asyncBitmapLoader;
		/**
		 * Used by image callbacks to find the row view that still shows a given picture.
		 */
		private ListView listview;

		// 构造器
		public ShopAdapter(Context mContext, List<GoodsDTO> list,
				ListView listview) {
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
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
			// Row ids are list positions, not goods ids.
			return position;
		}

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
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.goods_price);
				viewHolder.fore_price = (TextView) convertView
						.findViewById(R.id.goods_fore_price);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row is blanked first so its previous text and picture do not stay
				// visible while the new values are set.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.price.setText("");
				viewHolder.tvContent.setText("");
				viewHolder.tvTitle.setText("");
				viewHolder.image.setImageBitmap(null);
				viewHolder.fore_price.setText("");
			}
			viewHolder.image.setImageBitmap(null);
			// The picture path becomes the image view's tag; the load callback looks the view up
			// by that tag, so if this row has since been recycled for another picture, no view
			// with this path is found for it and nothing is set.
			viewHolder.image.setTag(list.get(position).getGoodsImage());

			new ChangeRoundUtil();
			// A null, empty or blank path goes straight to the floaw placeholder without starting
			// a load.
			if (list.get(position).getGoodsImage() != null
					&& !"".equals(list.get(position).getGoodsImage().trim())) {
				final String pic = list.get(position).getGoodsImage();
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image,
						EntitySp.IMAGEPATH + pic,
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								ImageView imageViewByTag = (ImageView) listview
										.findViewWithTag(pic);
								if (imageViewByTag != null) {
									if (bitmap != null) {
										imageViewByTag.setImageBitmap(bitmap);
									} else {
										imageViewByTag
												.setImageResource(R.drawable.floaw);
									}
								}
							}
						});
				// A null return shows the placeholder until the callback replaces it through the
				// tag lookup.
				if (bitmap == null) {
					viewHolder.image.setImageResource(R.drawable.floaw);
				} else {
					viewHolder.image.setImageBitmap(bitmap);
				}
			} else {
				viewHolder.image.setImageResource(R.drawable.floaw);
			}

			viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);

			// Read for each row; any value other than isVip, compared ignoring case, prices the
			// row as a regular customer.
			String vip = sp.getString(EntitySp.ISVIP, "notVip");

			String [] prices;
			// A price string may hold several values separated by a full-width comma, and only the
			// first is shown: "12.5，10" displays 12.5.
			if(!list.get(position).getGoodsForePrice().contains("，")){
				prices = new String[]{list.get(position).getGoodsForePrice()};
			}else{
				prices = list.get(position).getGoodsForePrice().split("，");
			}
			
			// VIP rows show the first price times the stored discount rate, default 1, formatted
			// by Utils.switchDouble (a price of 100 with rate 0.8 gives 80), and strike through
			// the base price; a non-numeric price or rate makes parseDouble throw out of getView.
			if ("isVip".equalsIgnoreCase(vip)) {
				viewHolder.price.setText("现价:￥"
						+ Utils.switchDouble((Double.parseDouble(prices[0]) * Double
								.parseDouble(sp.getString(EntitySp.DISCOUNTRATE,
										"1")))));
				viewHolder.fore_price.setText("原价:￥" + prices[0]);
				viewHolder.fore_price.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				viewHolder.price.setText("价格:￥"
						+ prices[0]);
				// Non-VIP rows hide the price view and show only the base price in fore_price.
				viewHolder.price.setVisibility(View.GONE);
				viewHolder.fore_price.setText("价格:￥" + prices[0]);
			}

			viewHolder.tvTitle.setText(list.get(position).getGoodsName());
			viewHolder.tvContent.setText(list.get(position).getGoodsContent());

			return convertView;
		}

		/**
		 * Holds the five views of one goods_activity_item row so a recycled row skips the
		 * findViewById lookups.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView tvTitle;
			public TextView tvContent;
			public TextView price;
			public TextView fore_price;
		}
	}
}
