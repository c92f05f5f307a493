/*
 * Shows a pull-to-refresh list of buy requests fetched page by page from the server's Admin
 * endpoint, with a search box that swaps in a separate result list. MyAsyncTask appends the page
 * numbered by count to messages and restores the load-more footer while pages remain. load()
 * refetches page 1 on pull or restart and resets count to 2. The search watcher fetches one page
 * of matches into searchlists, and selectListFlag tells item clicks which list is on screen. Every
 * reply is JSON with result, total and data, and total becomes a page count at 10 rows per page.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.MessagePlatDTO;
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
 * Clicks on the back and publish header buttons and on the load-more view all arrive in onClick
 * and are told apart by view id.
 */
public class BuyAllActivity extends Activity implements View.OnClickListener {
	private MyHeadListView listview;
	/**
	 * Rows of the normal list. MyAsyncTask appends each page here, and load() clears it before
	 * refilling it with page 1. The adapter keeps this same list object, so notifying the adapter
	 * is enough after a change.
	 */
	private List<MessagePlatDTO> messages;
	/**
	 * Rows for the current search text. Each keystroke clears them, and each accepted search reply
	 * replaces them.
	 */
	private List<MessagePlatDTO> searchlists;
	private MessagePlatAdapter adapter;

	private ImageView errorImg;

	// 定义Footer变量
	View foot;

	private int visibleItemCount;
	/**
	 * Adapter position of the last visible row, shifted so that it equals adapter.getCount()
	 * exactly when the footer row is visible. onScroll sets it.
	 */
	private int visibleLastIndex = 0;
	
	/**
	 * True while searchlists is on screen, so item clicks read search results instead of messages.
	 */
	private boolean selectListFlag = false;
	private TextView last;
	private LinearLayout firstBtn;
	private EditText searchEdit;
	int number = 10;
	/**
	 * Next page number to request. It starts at 1, rises by one after each appended page, and a
	 * refresh that reloads page 1 sets it to 2.
	 */
	int count = 1;
	/**
	 * Set to false when a scroll-triggered page task starts and back to true when its reply is
	 * handled, so reaching the footer again does not start a second request.
	 */
	boolean loadfinish = true;
	/**
	 * Page count derived from the server total at 10 rows per page. The footer is offered only
	 * while count has not passed it.
	 */
	int maxpage = 1;
	/**
	 * Page number sent with a search request. The watcher sets it to 1 before each search, and the
	 * reply overwrites it with the page count from its total.
	 */
	int forePage=1;
	/**
	 * Only the first MyAsyncTask shows the blocking progress dialog.
	 */
	private boolean first = true;
	/**
	 * The adapter over messages is created and attached once, on the first successful page.
	 */
	private boolean loadfirst = true;
	/**
	 * Set by onRestart so that load() skips its one-second pause. A pull-to-refresh clears it.
	 */
	private boolean isRestart = false;
	private int notixposition;

	/**
	 * Latest search text, copied into each search task when the task is created.
	 */
	private String search_s = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyall_activity);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Starts loading page 1 at once. This first task also shows the progress dialog and
		// attaches the adapter when its reply arrives.
		MyAsyncTask myTask = new MyAsyncTask(BuyAllActivity.this);
		myTask.execute("");
		TextView center = (TextView) this.findViewById(R.id.center);

		center.setText("全部求购");
		last = (TextView) findViewById(R.id.last);
		
		last.setBackgroundResource(R.drawable.pen);

		last.setOnClickListener(this);

		firstBtn = (LinearLayout) this.findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		errorImg = (ImageView) this.findViewById(R.id.order_error);

		searchEdit = (EditText) this.findViewById(R.id.searchplatbuytitle);

		// The footer row is inflated once and then added or removed as pages remain. It is never
		// part of the adapter data.
		foot = getLayoutInflater().inflate(R.layout.progress, null);
		listview = (MyHeadListView) findViewById(R.id.messageplatbuy_list);
		messages = new ArrayList<MessagePlatDTO>();
		searchlists = new ArrayList<MessagePlatDTO>();
		listview.setCacheColorHint(0);
		// A pull reloads page 1 and keeps the one-second pause in load().
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isRestart = false;
				load();
			}

		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The list's first row is the pull header, so the tapped position is shifted down
				// by one. The bounds check then drops the header and the footer: with 10 rows,
				// footer position 11 becomes 10 and is ignored.
				position = position - 1;
				if (position < 0 || position >= (selectListFlag ? searchlists : messages).size()) return;
				if(selectListFlag){
					Intent intent = new Intent(BuyAllActivity.this,
							MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", searchlists.get(position).getMessagePlatName());
					bundle.putString("title", searchlists.get(position).getMessagePlatTitle());
					bundle.putString("time", searchlists.get(position).getMessagePlatPostTime());
					bundle.putString("detail", searchlists.get(position).getMessagePlatDetail());
					bundle.putString("type", searchlists.get(position).getMessagePlatType());
					bundle.putString("phone", searchlists.get(position).getMessagePlatContact());
					bundle.putString("image", searchlists.get(position).getMessagePlatPic());
					bundle.putInt("id", searchlists.get(position).getMessagePlatId());
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					Intent intent = new Intent(BuyAllActivity.this,
							MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", messages.get(position).getMessagePlatName());
					bundle.putString("title", messages.get(position).getMessagePlatTitle());
					bundle.putString("time", messages.get(position).getMessagePlatPostTime());
					bundle.putString("detail", messages.get(position).getMessagePlatDetail());
					bundle.putString("type", messages.get(position).getMessagePlatType());
					bundle.putString("phone", messages.get(position).getMessagePlatContact());
					bundle.putString("image", messages.get(position).getMessagePlatPic());
					bundle.putInt("id", messages.get(position).getMessagePlatId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is loaded only when scrolling stops with the footer row in view and no page
				// request is still in flight. onScroll keeps visibleLastIndex lined up with getCount().
				if (adapter == null) return;
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex && loadfinish) {
					MyAsyncTask myTask = new MyAsyncTask(BuyAllActivity.this);
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int arg3) {
				BuyAllActivity.this.visibleItemCount = visibleItemCount;
				// Example: with 10 rows plus header and footer, first visible 3 and 9 visible rows
				// reach position 11, the footer. Then 9 + 3 - 2 = 10, which matches
				// adapter.getCount() in onScrollStateChanged.
				visibleLastIndex = BuyAllActivity.this.visibleItemCount
						+ firstVisibleItem - 2;
				listview.firstItemIndex = firstVisibleItem;

			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count1) {
				// Every keystroke first empties the shown search results and resets the search
				// page to 1, so old results do not linger while a new query runs.
				searchlists.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				forePage = 1;
				if (s.length() == 0) {
					errorImg.setVisibility(View.GONE);

					adapter = new MessagePlatAdapter(BuyAllActivity.this,
							messages, listview);
					// Leaving search puts messages back. The footer returns only when there is
					// more than one page, count has not passed maxpage and no footer is attached
					// yet.
					if (maxpage == 1) {
						listview.removeFooterView(foot);
					} else {
						if (count <= maxpage && listview.getFooterViewsCount() == 0) {
							listview.addFooterView(foot);
						}
					}
					adapter.notifyDataSetChanged();
					listview.setAdapter(adapter);
					selectListFlag = false;
				} else {
					errorImg.setVisibility(View.VISIBLE);
					errorImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Clearing the box runs this watcher again with empty text, which
							// restores the full list.
							searchEdit.setText("");
						}
					});
					// Each task keeps the text it was started for, sends it and shows its reply
					// only while the box still holds that text.
					synchronized (BuyAllActivity.this) {
						search_s = s.toString();
						new AsyncTask<String, Integer, String>() {
							// Captured on the UI thread when the task is built, so the request and
							// the stale-reply check both use this keystroke's text.
							String text = search_s;

							@Override
							protected String doInBackground(String... params) {
								String resultData = null;
								try {
									resultData = InitData();

								} catch (Exception e) {

								}
								return resultData;
							}

							protected void onPostExecute(String result) {
								System.out.print(result);
								// A reply for text the user has since changed is dropped, so an
								// older, slower request cannot overwrite newer results.
								if (!text.equals(searchEdit.getText().toString())) return;
								try{

									JSONObject jo = new JSONObject(result);
									String resultStr = jo.getString("result");
									if ("success".equals(resultStr)) {
										if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
											// Pages are total divided by 10, rounded up: a total
											// of 30 gives 3, and a total of 25 gives 2 + 1 = 3. A
											// blank total gives 0, and a missing total key throws
											// and ends in the unstable-network toast.
											if(Integer.parseInt(jo.getString("total"))%10==0){
												forePage = Integer.parseInt(jo.getString("total"))/10;
											}else{
												forePage = (Integer.parseInt(jo.getString("total"))/10)+1;
											}
										}else{
											forePage = 0;
										}
										JSONArray array = jo.optJSONArray("data");
										// Search results have no load-more footer, so it is
										// removed before the result list is shown.
										listview.removeFooterView(foot);
										searchlists.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject json = array.optJSONObject(i);
											MessagePlatDTO dt = new MessagePlatDTO();
											dt.setMessagePlatId(Integer.parseInt(json
													.getString("id")));
											dt.setMessagePlatName(json
													.getString("Nickname"));
											dt.setMessagePlatClick(json
													.getString("ClickRate"));
											dt.setMessagePlatContact(json
													.getString("Contact"));
											dt.setMessagePlatDetail(json.getString("Detail"));
											dt.setMessagePlatPic(json.getString("Pic"));
											dt.setMessagePlatPostTime(json
													.getString("PostTime"));
											dt.setMessagePlatUpdateTime(json
													.getString("UpdateTime"));
											dt.setMessagePlatType(json.getString("BType"));
											dt.setMessagePlatTitle(json.getString("Title"));
											searchlists.add(dt);
										}
										adapter = new MessagePlatAdapter(BuyAllActivity.this, searchlists,
												listview);
										listview.setAdapter(adapter);
										selectListFlag = true;
									}else if("fail".equals(resultStr)){
										searchlists.clear();
										listview.removeFooterView(foot);
										adapter = new MessagePlatAdapter(BuyAllActivity.this, searchlists,
												listview);
										listview.setAdapter(adapter);
									} else if ("405".equals(resultStr)) {
										Toast.makeText(BuyAllActivity.this,
												"获取数据失败，网络连接超时",
												Toast.LENGTH_SHORT).show();
									} else
										Toast.makeText(BuyAllActivity.this,
												"暂无数据", Toast.LENGTH_SHORT)
												.show();
								} catch (Exception e) {
									System.out.print(e);
									Toast.makeText(BuyAllActivity.this,
											"网络不稳定,请稍后再试",
											Toast.LENGTH_SHORT).show();

								}

							}

							protected String InitData() {
								List<NameValuePair> paramList = new ArrayList<NameValuePair>();
								// Sends the text captured for this task, not whatever the field
								// holds by then.
								paramList.add(new BasicNameValuePair("pageNum",forePage+""));
								paramList.add(new BasicNameValuePair("search",text));
								paramList.add(new BasicNameValuePair("action",
										"buy"));
								String url = "Admin";
								String postResult = NetworkService.getPostResult(
										url, paramList);
								Log.i("msg", postResult);

								return postResult;
							}

						}.execute("");
					}

				}
			}

		});
		
	}
	
	/**
	 * Coming back to this screen reloads page 1 without the one-second pause.
	 */
	protected void onRestart() {
		super.onRestart();
		isRestart = true;
		load();
	}

	public void load() {
		// Without a network, the refresh spinner is stopped at once so the header does not stay in
		// its loading state.
		boolean networkState = NetworkDetector.detect(BuyAllActivity.this);
		if (!networkState) {
			Toast.makeText(BuyAllActivity.this, "网络不可用，请检测网络连接状态！",
					Toast.LENGTH_SHORT).show();
			listview.onRefreshComplete();
			return;
		} else {
			// Clears any search text first. The watcher then switches the list back to messages,
			// and the refreshed page lands there.
			searchEdit.setText("");
			new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try {
						resultData = InitData();
						// The pause is skipped only on restart, so a pull keeps the refresh header
						// up for at least a second.
						if (!BuyAllActivity.this.isRestart) {
							Thread.sleep(1000);
						}
					} catch (Exception e) {

					}
					return resultData;
				}

				protected void onPostExecute(String result) {
					try {
						JSONObject jo = new JSONObject(result);
						String resultStr = jo.getString("result");
						if ("success".equals(resultStr)) {
							if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
								if(Integer.parseInt(jo.getString("total"))%10==0){
									maxpage = Integer.parseInt(jo.getString("total"))/10;
								}else{
									maxpage = (Integer.parseInt(jo.getString("total"))/10)+1;
								}
							}else{
								maxpage = 0;
							}

							JSONArray array = jo.optJSONArray("data");
							// A refresh replaces the list with page 1 instead of appending to it, so
							// the next load-more asks for page 2. A failed refresh keeps rows and count.
							messages.clear();
							count = 2;
							listview.removeFooterView(foot);
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								MessagePlatDTO dt = new MessagePlatDTO();
								dt.setMessagePlatId(Integer.parseInt(json
										.getString("id")));
								dt.setMessagePlatName(json
										.getString("Nickname"));
								dt.setMessagePlatClick(json
										.getString("ClickRate"));
								dt.setMessagePlatContact(json
										.getString("Contact"));
								dt.setMessagePlatDetail(json.getString("Detail"));
								dt.setMessagePlatPic(json.getString("Pic"));
								dt.setMessagePlatPostTime(json
										.getString("PostTime"));
								dt.setMessagePlatUpdateTime(json
										.getString("UpdateTime"));
								dt.setMessagePlatType(json.getString("BType"));
								dt.setMessagePlatTitle(json.getString("Title"));
								messages.add(dt);
							}

							// Needs the adapter created by the first MyAsyncTask reply. That
							// adapter wraps messages, so the rows change in place.
							adapter.notifyDataSetChanged();
							listview.onRefreshComplete();
							// With more than one page, the footer comes back so that scrolling can
							// fetch page 2.
							if (maxpage > 1) {
								listview.addFooterView(foot);
							}

						}else if ("405".equals(resultStr)) {
							Toast.makeText(BuyAllActivity.this, "网络连接超时",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else if ("fail".equals(resultStr)) {
							Toast.makeText(BuyAllActivity.this, "没有记录",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else {
							Toast.makeText(BuyAllActivity.this, "提交出现异常",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						}
					} catch (Exception e) {
						Log.i("msg", "" + e);
						Toast.makeText(BuyAllActivity.this, "网络不稳定,请稍后再试",
								Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}

				}

				protected String InitData() {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("action",
							"buy"));
					// Always asks for page 1, whatever count holds. Count is set back to 2 only on
					// success.
					paramList.add(new BasicNameValuePair("pageNum", "1"));
					String url = "Admin";
					String postResult = NetworkService.getPostResult(
							url, paramList);
					Log.i("msg", postResult);

					return postResult;
				}

			}.execute("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			Intent intent = new Intent(BuyAllActivity.this,
					PublicMessageActivity.class);
			startActivity(intent);
			break;

		case R.id.load_more:
			// 实现数据分页或刷新
			 MyAsyncTask myTask = new MyAsyncTask(BuyAllActivity.this);
			 myTask.execute("");
			// The footer stays off while the page loads. The task's handler puts it back if pages
			// remain.
			listview.removeFooterView(foot);
			break;
		}
	}

	/**
	 * Fetches the page numbered by count and appends it to messages. It is constructed on the UI
	 * thread, so its Handler posts back there.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {

		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			myContext = context;
			// Only the first task shows the dialog, and the dialog cannot be cancelled.
			// onPostExecute dismisses it whatever the outcome.
			if (first) {
				dialog = ProgressDialog.show(BuyAllActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
				first = false;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitData();
				// One-second pause before the reply is handled. Any failure leaves the result
				// null, which fails to parse in onPostExecute and lands in the catch.
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			return resultData;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs after onPostExecute returns, on the thread that created the task. Count already
		 * points at the next page, so the footer stays while count is within maxpage. With a total
		 * of 25, maxpage is 3; after page 3 count is 4, and the footer is removed.
		 */
		Handler handle = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				adapter.notifyDataSetChanged();
				loadfinish = true;
				if (maxpage < count) {
					listview.removeFooterView(foot);
				} else {
					listview.addFooterView(foot);
				}
			}
		};

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
						if(Integer.parseInt(jo.getString("total"))%10==0){
							maxpage = Integer.parseInt(jo.getString("total"))/10;
						}else{
							maxpage = (Integer.parseInt(jo.getString("total"))/10)+1;
						}
					}else{
						maxpage = 0;
					}
					
					JSONArray array = jo.optJSONArray("data");

					// Rows are appended, not replaced, so the list grows by one page per
					// successful call.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						MessagePlatDTO dt = new MessagePlatDTO();
						dt.setMessagePlatId(Integer.parseInt(json
								.getString("id")));
						dt.setMessagePlatName(json
								.getString("Nickname"));
						dt.setMessagePlatClick(json
								.getString("ClickRate"));
						dt.setMessagePlatContact(json
								.getString("Contact"));
						dt.setMessagePlatDetail(json.getString("Detail"));
						dt.setMessagePlatPic(json.getString("Pic"));
						dt.setMessagePlatPostTime(json
								.getString("PostTime"));
						dt.setMessagePlatUpdateTime(json
								.getString("UpdateTime"));
						dt.setMessagePlatType(json.getString("BType"));
						dt.setMessagePlatTitle(json.getString("Title"));
						messages.add(dt);
					}
					// The footer is taken off here, and the handler re-adds it once the new count
					// is compared with maxpage.
					if(listview.getFooterViewsCount()>0){
						listview.removeFooterView(foot);
					}
					if(loadfirst){
					loadfirst = false;
					adapter = new MessagePlatAdapter(BuyAllActivity.this,
							messages, listview);
					listview.setAdapter(adapter);
					}
					// Count advances only on success, so a failed page is requested again on the
					// next attempt.
					count++;
					handle.sendMessage(handle.obtainMessage(100, ""));

				}else if ("405".equals(resultStr)) {
					Toast.makeText(BuyAllActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else if ("fail".equals(resultStr)) {
					Toast.makeText(BuyAllActivity.this, "没有记录",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BuyAllActivity.this, "提交出现异常",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.i("msg", "" + e);
				Toast.makeText(BuyAllActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// The dialog is dismissed and the next page may be requested whatever the result,
			// including after an exception.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			loadfinish = true;

		}

		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();

			paramList.add(new BasicNameValuePair("action",
					"buy"));
			// Sends count as the page number.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));
			String url = "Admin";
			String postResult = NetworkService.getPostResult(
					url, paramList);
			Log.i("msg", postResult);
			return postResult;
		}

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen directly and consumes the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}
	long exit = 0;
	/**
	 * Binds a list of MessagePlatDTO rows to recycled item views. It holds the list by reference,
	 * so changes to that list show after notifyDataSetChanged.
	 */
	class MessagePlatAdapter extends BaseAdapter {

		private Context mContext;
		private List<MessagePlatDTO> list;
		private ListView listview;
		private AsyncBitmapLoader asyncBitmapLoader;
		public ViewHolder viewHolder = null;

		public MessagePlatAdapter(Context mContext,
				List<MessagePlatDTO> list, ListView listview) {
			this.mContext = mContext;
			this.list = list;
			this.asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}

		public Context getmContext() {
			return mContext;
		}

		public List<MessagePlatDTO> getList() {
			return list;
		}

		public void setList(List<MessagePlatDTO> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Ids are list positions, not the server id. Item clicks read the id from the DTO
			// instead.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.messageplat_activity_item, null);
				viewHolder.messageplatimage = (ImageView) convertView
						.findViewById(R.id.messageplatimage);
				viewHolder.messageplattime = (TextView) convertView
						.findViewById(R.id.messageplattime);
				viewHolder.messageplatprice = (TextView) convertView.findViewById(R.id.messageplatprice);
				viewHolder.messageplattitle = (TextView) convertView.findViewById(R.id.messageplattitle);
				viewHolder.messageplatcontent = (TextView) convertView
						.findViewById(R.id.messageplatcontent);
				viewHolder.messageplattype = (TextView) convertView.findViewById(R.id.messageplattype);
				convertView.setTag(viewHolder);
			} else {
				// A recycled row is blanked first, so the values of the item it last showed do not
				// flash.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.messageplattype.setText("");
				viewHolder.messageplatcontent.setText("");
				viewHolder.messageplattitle.setText("");
				viewHolder.messageplatprice.setText("");
				viewHolder.messageplattime.setText("");
				viewHolder.messageplatimage.setImageBitmap(null);;

			}

			viewHolder.messageplatimage.setImageBitmap(null);
			// 给ImageView设置一个Tag，保证异步加载图片时不会乱序
			viewHolder.messageplatimage.setTag(list.get(
					position).getMessagePlatPic());
			// A picture name that is null or only blanks gets the placeholder straight away and
			// starts no load.
			if (list.get(position).getMessagePlatPic() != null
					&& !"".equals(list.get(position)
							.getMessagePlatPic().trim())) {

				// A non-null bitmap from loadBitmap is shown at once. On null, the placeholder
				// shows until the callback delivers the image.
				final String pic = list.get(position).getMessagePlatPic();
				// 异步加载图片
				@SuppressWarnings("deprecation")
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(
						viewHolder.messageplatimage,
						EntitySp.IMAGEPATH
								+ list.get(position)
										.getMessagePlatPic(),
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								// The callback looks the view up by picture name instead of using
								// the view it was given. A row recycled for another item no longer
								// matches and is left alone, and if several rows share a name,
								// only the first one found is updated.
								ImageView mImageView = (ImageView) BuyAllActivity.MessagePlatAdapter.this.listview
										.findViewWithTag(pic);
								if (mImageView != null) {
									if (bitmap != null) {
										mImageView.setImageBitmap(bitmap);
									} else {
										mImageView
												.setImageResource(R.drawable.floaw);
									}

								}

							}
						});
				if (bitmap == null) {
					viewHolder.messageplatimage
							.setImageResource(R.drawable.floaw);
				} else {
					viewHolder.messageplatimage.setImageBitmap(bitmap);
				}
			} else {
				viewHolder.messageplatimage.setImageResource(R.drawable.floaw);
			}
			viewHolder.messageplatimage.setScaleType(ImageView.ScaleType.FIT_XY);
			viewHolder.messageplattime.setText(list.get(position).getMessagePlatPostTime());
			viewHolder.messageplatcontent.setText(list.get(position).getMessagePlatDetail());
			viewHolder.messageplattitle.setText(list.get(position).getMessagePlatTitle());
			viewHolder.messageplattype.setText("["+list.get(position).getMessagePlatType()+"]");
			// Type text equal to "求购" is drawn light green, and every other type dark red.
			if("求购".equalsIgnoreCase(list.get(position).getMessagePlatType())){
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.lightgreen));
			}else{
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.darkred));
			}
			return convertView;
		}

		/**
		 * View references kept in the row's tag, so findViewById runs only once per inflated row.
		 */
		public class ViewHolder {
			public ImageView messageplatimage;
			private TextView messageplattime;
			public TextView messageplatprice;
			 public TextView messageplattitle; //标题
			 public TextView messageplatcontent;//内容
			 public TextView messageplattype;//类型
		}
	}
}
