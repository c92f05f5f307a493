/*
 * Shows a list of posts fetched from the server ten per page, with pull-to-refresh, load-more on
 * scroll and a text search, and opens a detail screen for a tapped row. MyAsyncTask appends the
 * next page to messages, load() replaces messages with page 1, and the search watcher fills
 * searchlists from its own request. All three parse the same JSON shape into MessagePlatDTO rows
 * and derive a page count from "total". The shared fields count, maxpage, loadfinish and
 * selectListFlag tie them together: count is the next page to fetch, loadfinish blocks overlapping
 * load-more tasks, and selectListFlag says which list the adapter and click handler use.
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

public class MessagePlatActivity extends Activity implements View.OnClickListener{

	private TextView last;

	private ImageView errorImg;// 键盘上的X

	private MessagePlatAdapter adapter;

	private EditText searchEdit;

	private MyHeadListView listview;
	private LinearLayout buyall, sellall;
	/**
	 * messages holds the browsed pages in order and is the list the adapter built on the first
	 * load keeps, so appended rows show after a notify; searchlists holds only the current search
	 * reply.
	 */
	private List<MessagePlatDTO> messages, searchlists;
	/**
	 * Last visible adapter position minus two, recomputed on every scroll event and compared with
	 * the adapter's row count to detect the bottom of the list.
	 */
	private int visibleLastIndex = 0;
	private int notixposition;
	private int visibleItemCount;
	/**
	 * True while the adapter shows searchlists; the row click handler reads it to pick which list
	 * to index.
	 */
	private boolean selectListFlag = false;
	/**
	 * Set by onRestart so load() skips its one-second pause; a pull-to-refresh clears it.
	 */
	private boolean isRestart = false;
	int number = 10;
	/**
	 * Next page number MyAsyncTask asks for; it starts at 1 and is set to 2 after a refresh
	 * reloads page 1.
	 */
	int count = 1;
	/**
	 * False while a load-more task is running, so reaching the bottom again does not start a
	 * second one.
	 */
	boolean loadfinish = true;
	/**
	 * Page count from the last browse reply: total divided by ten, rounded up, or 0 when total is
	 * empty.
	 */
	int maxpage = 1;
	/**
	 * Page number sent with a search, reset to 1 on every text change and then overwritten with
	 * the search reply's page count.
	 */
	int forePage = 1;
	/**
	 * first lets only the first MyAsyncTask show the progress dialog; loadfirst lets only the
	 * first successful page create and bind the adapter.
	 */
	private boolean first = true;
	private boolean loadfirst = true;
	private LinearLayout fireBtn;
	
	
	/**
	 * Latest search text; each search task copies it when it is created.
	 */
	private String search_s = "";
	long exit = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messageplat_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The first page task starts before the views are looked up; its onPostExecute touches
		// listview only after onCreate has returned, since it runs later on the main thread. The
		// task reads count while it is still 1, so page 1 is requested.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		TextView center=(TextView) findViewById(R.id.center);
		center.setText("供销信息");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.pen);
		last.setOnClickListener(this);
		
		fireBtn = (LinearLayout) findViewById(R.id.fore);
		fireBtn.setOnClickListener(this);
		
		sellall = (LinearLayout) findViewById(R.id.sellall);
		sellall.setOnClickListener(this);
		buyall = (LinearLayout) findViewById(R.id.buyall);
		buyall.setOnClickListener(this);

		errorImg = (ImageView) this.findViewById(R.id.order_error);
		searchEdit = (EditText) this.findViewById(R.id.searchplattitle);
		
		// Progress footer used as the load-more indicator; it is added while more pages remain and
		// removed otherwise.
		foot = getLayoutInflater().inflate(R.layout.progress, null);
		listview = (MyHeadListView) findViewById(R.id.messageplat_list);
		messages = new ArrayList<MessagePlatDTO>();
		searchlists = new ArrayList<MessagePlatDTO>();
		// A cache color hint of 0 is transparent, so the list background shows through while
		// scrolling.
		listview.setCacheColorHint(0);
		
		
		// Pull-to-refresh reloads page 1 with the one-second pause, since isRestart is cleared
		// first.
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				isRestart = false;
				load();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// Shifts by one so list position 1 maps to index 0 of the shown list; any position
				// outside that list, such as the row above the data or the footer after it, is
				// ignored.
				position = position - 1;
				if (position < 0 || position >= (selectListFlag ? searchlists : messages).size()) return;
				// Both branches pass the same fields of the tapped row to the detail screen,
				// reading from searchlists while a search result is shown and from messages
				// otherwise.
				if (selectListFlag) {
					Intent intent = new Intent(MessagePlatActivity.this, MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", searchlists.get(position).getMessagePlatTitle());
					bundle.putString("name", searchlists.get(position).getMessagePlatName());
					bundle.putString("time", searchlists.get(position).getMessagePlatPostTime());
					bundle.putString("detail", searchlists.get(position).getMessagePlatDetail());
					bundle.putString("type", searchlists.get(position).getMessagePlatType());
					bundle.putString("phone", searchlists.get(position).getMessagePlatContact());
					bundle.putString("image", searchlists.get(position).getMessagePlatPic());
					bundle.putInt("id", searchlists.get(position).getMessagePlatId());
					intent.putExtras(bundle);
					MessagePlatActivity.this.startActivity(intent);
				} else {
					Intent intent = new Intent(MessagePlatActivity.this, MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", messages.get(position).getMessagePlatTitle());
					bundle.putString("name", messages.get(position).getMessagePlatName());
					bundle.putString("time", messages.get(position).getMessagePlatPostTime());
					bundle.putString("detail", messages.get(position).getMessagePlatDetail());
					bundle.putString("type", messages.get(position).getMessagePlatType());
					bundle.putString("phone", messages.get(position).getMessagePlatContact());
					bundle.putString("image", messages.get(position).getMessagePlatPic());
					bundle.putInt("id", messages.get(position).getMessagePlatId());
					intent.putExtras(bundle);
					MessagePlatActivity.this.startActivity(intent);
				}
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int changedCount) {
				// Any edit first empties the search results and resets the search page, so stale
				// rows disappear before a new reply arrives.
				searchlists.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				forePage=1;
				if (s.length() != 0) {
					errorImg.setVisibility(View.VISIBLE);
					// The clear icon empties the box, which re-enters this method with empty text
					// and restores the browse list.
					errorImg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							searchEdit.setText("");
						}
					});
					synchronized (MessagePlatActivity.this) {
						// Each task keeps the text it was started for, sends it and shows its reply
						// only while the box still holds that text.
						search_s = s.toString();
						new AsyncTask<String, Integer, String>() {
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

							@Override
							protected void onPostExecute(String result) {
								System.out.print(result);
								// Replies for text that has since changed are dropped, so only the
								// latest search fills the list.
								if (!text.equals(searchEdit.getText().toString())) return;
								try {
									JSONObject jo = new JSONObject(result);
									String resultStr = jo.getString("result");
									if ("success".equals(resultStr)) {
										if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
											// The page count rounds up: total 25 gives 25 % 10 =
											// 5, so 25 / 10 + 1 = 3 pages; total 30 gives exactly
											// 3.
											if(Integer.parseInt(jo.getString("total"))%10==0){
												forePage=Integer.parseInt(jo.getString("total"))/10;
						                    }else{
						                    	forePage=(Integer.parseInt(jo.getString("total"))/10)+1;
						                    }
										}else{
											forePage=0;
										}
				                        // The rows replace searchlists, a new adapter is bound to
				                        // it and selectListFlag turns on so taps read search rows;
				                        // the footer is removed because search offers no
				                        // load-more.
				                        JSONArray array = jo.optJSONArray("data");
				                        listview.removeFooterView(foot);
										searchlists.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject json = array.optJSONObject(i);
											MessagePlatDTO dt = new MessagePlatDTO();
											dt.setMessagePlatId(Integer.parseInt(json.getString("id")));
											dt.setMessagePlatName(json.getString("Nickname"));
											dt.setMessagePlatClick(json.getString("ClickRate"));
											dt.setMessagePlatContact(json.getString("Contact"));
											dt.setMessagePlatDetail(json.getString("Detail"));
											dt.setMessagePlatPic(json.getString("Pic"));
											dt.setMessagePlatPostTime(json.getString("PostTime"));
											dt.setMessagePlatUpdateTime(json.getString("UpdateTime"));
											dt.setMessagePlatType(json.getString("BType"));
											dt.setMessagePlatTitle(json.getString("Title"));
											searchlists.add(dt);
										}
										adapter = new MessagePlatAdapter(MessagePlatActivity.this, searchlists, listview);
										listview.setAdapter(adapter);
										selectListFlag = true;
									} else if ("fail".equals(resultStr)) {
										// A fail reply shows an empty list through a fresh adapter
										// on the cleared searchlists.
										searchlists.clear();
										listview.removeFooterView(foot);
										adapter = new MessagePlatAdapter(MessagePlatActivity.this, searchlists, listview);
										listview.setAdapter(adapter);
									} else if ("405".equals(resultStr)) {
										Toast.makeText(MessagePlatActivity.this, "获取数据失败，网络连接超时", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(MessagePlatActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									System.out.print(e);
									Toast.makeText(MessagePlatActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
								}
							};

							protected String InitData() {
								ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
								paramList.add(new BasicNameValuePair("pageNum", String.valueOf(forePage)));
								// Sends the text captured at creation rather than search_s, which
								// a later keystroke may already have replaced.
								paramList.add(new BasicNameValuePair("search", text));
								paramList.add(new BasicNameValuePair("action", "business"));
								String url = "Admin";
								String str = NetworkService.getPostResult(url, paramList);
								Log.i("msg", str);
								return str;
							}
						}.execute("");
					}
				} else {
					errorImg.setVisibility(View.GONE);
					// With the box emptied the adapter is rebuilt on messages, keeping the rows
					// already paged in, and selectListFlag is cleared below.
					adapter = new MessagePlatAdapter(MessagePlatActivity.this, messages, listview);
					// The footer comes back only if browse pages remain: with maxpage 3 and count
					// 2 it is added once, and with a single page it is removed.
					if(maxpage==1){
						listview.removeFooterView(foot);
					}else{
						if(count<=maxpage && listview.getFooterViewsCount() == 0){
							listview.addFooterView(foot);
			            }
					}
					
					adapter.notifyDataSetChanged();
					listview.setAdapter(adapter);
					selectListFlag = false;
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

		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter == null) return;
				// lastIndex equals the adapter's row count; for example 10 rows give
				// itemsLastIndex 9 and lastIndex 10.
				int itemsLastIndex = adapter.getCount() - 1;
				int lastIndex = itemsLastIndex + 1;
				// More data is requested only after scrolling stops, not on every onScroll call,
				// and only when no page request is still in flight.
				if (scrollState == SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loadfinish) {

					MyAsyncTask myTask = new MyAsyncTask(MessagePlatActivity.this);
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount) {
				visibleItemCount = visibleCount;
				// First visible 0 with 12 visible rows gives 10, which matches lastIndex for an
				// adapter of 10 rows and so triggers the next page once scrolling stops.
				visibleLastIndex = visibleItemCount + firstVisibleItem - 2;
				listview.firstItemIndex = firstVisibleItem;
			}
		});

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen reloads page 1 without the pause load() adds for
		// pull-to-refresh.
		isRestart = true;
		load();
	}

	/**
	 * Reloads page 1 and replaces messages with it. Without a network it only shows a toast and
	 * ends the refresh animation. Otherwise it empties the search box first, which through the
	 * text watcher rebinds the adapter to messages and clears selectListFlag, then fetches in the
	 * background.
	 */
	public void load() {
		final boolean networkState = NetworkDetector.detect(MessagePlatActivity.this);
		if (!networkState) {
			Toast.makeText(MessagePlatActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
			listview.onRefreshComplete();
		} else {
			searchEdit.setText("");
			new AsyncTask<String, Integer, String>() {
				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try 
					{
						resultData = InitData();
						if (!isRestart) {
							// Pauses one second after the request on pull-to-refresh; a restart
							// skips the pause.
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
						String resultStr = jo.getString("result");
						if ("success".equals(resultStr)) {
							if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
								if(Integer.parseInt(jo.getString("total"))%10==0){
									maxpage=Integer.parseInt(jo.getString("total"))/10;
			                    }else{
			                    	maxpage=(Integer.parseInt(jo.getString("total"))/10)+1;
			                    }
							}else{
								maxpage=0;
							}
	                        JSONArray array = jo.optJSONArray("data");
							// Clears only on success, after the reply has parsed, so the old rows
							// stay when the reply is not usable.
							messages.clear();
							// Page 1 replaced the list, so the next load-more asks for page 2. A
							// failed refresh keeps the rows and the page count.
							count=2;
							listview.removeFooterView(foot);
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								MessagePlatDTO dt = new MessagePlatDTO();
								dt.setMessagePlatId(Integer.parseInt(json.getString("id")));
								dt.setMessagePlatName(json.getString("Nickname"));
								dt.setMessagePlatClick(json.getString("ClickRate"));
								dt.setMessagePlatContact(json.getString("Contact"));
								dt.setMessagePlatDetail(json.getString("Detail"));
								dt.setMessagePlatPic(json.getString("Pic"));
								dt.setMessagePlatPostTime(json.getString("PostTime"));
								dt.setMessagePlatUpdateTime(json.getString("UpdateTime"));
								dt.setMessagePlatType(json.getString("BType"));
								dt.setMessagePlatTitle(json.getString("Title"));
								messages.add(dt);
							}

							// messages is the list the adapter was built on, so notifying redraws
							// the new rows; the footer is re-added when more than one page exists.
							adapter.notifyDataSetChanged();
							listview.onRefreshComplete();
							if(maxpage>1){
								listview.addFooterView(foot);
							}
						} else if ("405".equals(resultStr)) {
							// Each non-success result ends the refresh animation and shows a
							// toast, leaving messages and count untouched.
							listview.onRefreshComplete();
							Toast.makeText(MessagePlatActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();

						} else if ("fail".equals(resultStr)) {
							listview.onRefreshComplete();
							Toast.makeText(MessagePlatActivity.this, "没有记录", Toast.LENGTH_SHORT).show();

						} else {
							listview.onRefreshComplete();
							Toast.makeText(MessagePlatActivity.this, "暂无记录", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						// Any exception lands here, including a null reply from a failed request,
						// since new JSONObject then throws; the refresh animation is still ended.
						System.out.print(e);
						Toast.makeText(MessagePlatActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}
				};

				protected String InitData() {
					ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("action", "business"));
					paramList.add(new BasicNameValuePair("pageNum", "1"));
					String url = "Admin";
					String str = NetworkService.getPostResult(url, paramList);
					Log.i("msg", str);
					return str;
				}
			}.execute("");
		}
	}

	View foot;

/**
 * Fetches page count and appends it to messages. The first instance, created in onCreate, shows a
 * non-cancelable progress dialog; later instances have none. On success every page bumps count and
 * posts to handle, which redraws the list and decides on the footer.
 */
class MyAsyncTask extends AsyncTask<String, Integer, String> {

		Context myContext;
		ProgressDialog dialog;

		/**
		 * The dialog is shown here when the task is constructed, before execute is called, and
		 * dialog stays null for every later task.
		 */
		public MyAsyncTask(Context context) {
			myContext = context;
			if (first) {
				dialog = ProgressDialog.show(MessagePlatActivity.this, "", "正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
				first = false;
			}
		}
 
		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			// 获取与服务器进行数据交互的字符串数据
			try {
 
				resultData = InitData();
				// The one-second pause follows the request on every page, so each load takes at
				// least that long.
				Thread.sleep(1000);
			} catch (Exception e) {

			}
			return resultData;
		}
 
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(String result) {
			System.out.print(result);
			try {
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr)) {
					if(jo.getString("total")!=null&&!"".equals(jo.getString("total"))){
						if(Integer.parseInt(jo.getString("total"))%10==0){
							maxpage=Integer.parseInt(jo.getString("total"))/10;
	                    }else{
	                    	maxpage=(Integer.parseInt(jo.getString("total"))/10)+1;
	                    }
					}else{
						maxpage=0;
					}
					JSONArray array = jo.optJSONArray("data");
					// An empty data array still counts as a page: a toast says nothing more came,
					// and count still advances.
					if(array.length()==0){
						Toast.makeText(MessagePlatActivity.this, "没有更多记录了", Toast.LENGTH_SHORT).show();
					}
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						MessagePlatDTO dt = new MessagePlatDTO();
						dt.setMessagePlatId(Integer.parseInt(json.getString("id")));
						dt.setMessagePlatName(json.getString("Nickname"));
						dt.setMessagePlatClick(json.getString("ClickRate"));
						dt.setMessagePlatContact(json.getString("Contact"));
						dt.setMessagePlatDetail(json.getString("Detail"));
						dt.setMessagePlatPic(json.getString("Pic"));
						dt.setMessagePlatPostTime(json.getString("PostTime"));
						dt.setMessagePlatUpdateTime(json.getString("UpdateTime"));
						dt.setMessagePlatType(json.getString("BType"));
						dt.setMessagePlatTitle(json.getString("Title"));
						messages.add(dt);
					}
					
					// The footer is removed here and re-added by handle if pages remain.
					if(listview.getFooterViewsCount()>0){
						listview.removeFooterView(foot);	
					}
					// Later pages land in the same messages list this first adapter already holds,
					// so they need only a notify.
					if(loadfirst){
						loadfirst = false;
						adapter = new MessagePlatAdapter(MessagePlatActivity.this, messages, listview);
						listview.setAdapter(adapter);
					}
					// count now names the next page to ask for; handle then redraws the list from
					// the message queue.
					count=count+1;
					handle.sendMessage(handle.obtainMessage(100, ""));
				} else if ("405".equals(resultStr)) {
					Toast.makeText(MessagePlatActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();

				} else if ("fail".equals(resultStr)) {
					Toast.makeText(MessagePlatActivity.this, "没有记录", Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(MessagePlatActivity.this, "暂无记录", Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(MessagePlatActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}
			// This runs after both the success and the catch paths, so the dialog from the first
			// task is dismissed and the next page may be requested either way.
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			loadfinish = true;

		}
 
		// 执行网络交互过程
		protected String InitData() {
			// Requests page count; the value is read on the background thread when the task runs.
			ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "business"));
			paramList.add(new BasicNameValuePair("pageNum", String.valueOf(count)));
			String url = "Admin";
			String str = NetworkService.getPostResult(url, paramList);
			Log.i("msg", str);
			return str;
		}

		/**
		 * Created with each task on the thread that builds it, which is the main thread for the
		 * shown callers. It redraws the rows and shows the footer while maxpage >= count: total 25
		 * gives maxpage 3, so after page 3 count is 4 and the footer goes.
		 */
		private Handler handle = new Handler() {
			@Override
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
	}
 
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		// A load_more click fetches the next page and drops the footer until handle decides on it
		// again.
		case R.id.load_more:
			MyAsyncTask myTask = new MyAsyncTask(MessagePlatActivity.this);
			myTask.execute("");
			listview.removeFooterView(foot);
			break;
			case R.id.sellall:
				Intent intent1 = new Intent(MessagePlatActivity.this, SellAllActivity.class);
				startActivity(intent1);
			break;
			case R.id.buyall:
				Intent intent2 = new Intent(MessagePlatActivity.this, BuyAllActivity.class);
				startActivity(intent2);
			break;
			// The fore button closes this screen, and last opens the posting screen.
			case R.id.fore:
				finish();
			break;
			case R.id.last:
				Intent intent = new Intent(MessagePlatActivity.this, PublicMessageActivity.class);
				startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key down closes this screen directly.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Binds MessagePlatDTO rows to item views; it keeps the caller's list by reference, so rows
	 * added to that list show after notifyDataSetChanged.
	 */
	class MessagePlatAdapter extends BaseAdapter {
		public ViewHolder viewHolder = null;
		private Context mContext;
		private List<MessagePlatDTO> list;
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;

		public MessagePlatAdapter(Context mContext, List<MessagePlatDTO> list, ListView listview) {
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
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

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a row and caches its child views in a ViewHolder tag once per row view; a
			// recycled view has its old text and image cleared before rebinding.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.messageplat_activity_item, null);
				viewHolder.messageplatimage = (ImageView) convertView.findViewById(R.id.messageplatimage);
				viewHolder.messageplattime = (TextView) convertView.findViewById(R.id.messageplattime);
				viewHolder.messageplatprice = (TextView) convertView.findViewById(R.id.messageplatprice);
				viewHolder.messageplattitle = (TextView) convertView.findViewById(R.id.messageplattitle);
				viewHolder.messageplatcontent = (TextView) convertView.findViewById(R.id.messageplatcontent);
				viewHolder.messageplattype = (TextView) convertView.findViewById(R.id.messageplattype);		
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.messageplattype.setText("");
				viewHolder.messageplatcontent.setText("");
				viewHolder.messageplattitle.setText("");
				viewHolder.messageplatprice.setText("");
				viewHolder.messageplattime.setText("");
				viewHolder.messageplatimage.setImageBitmap(null);
			}
			viewHolder.messageplatimage.setImageBitmap(null);
			// Tagging the image view with the picture name lets the loader callback find this view
			// later; once the row has been recycled for another picture, findViewWithTag no longer
			// returns it, so a late bitmap is not drawn into the wrong row.
			viewHolder.messageplatimage.setTag(list.get(position).getMessagePlatPic());
			if (list.get(position).getMessagePlatPic() != null && !"".equals(list.get(position).getMessagePlatPic().trim())) {
				final String pic = list.get(position).getMessagePlatPic();
				// A non-null result from loadBitmap is shown at once; with null the placeholder
				// shows, and the callback may set the image later or fall back to the same
				// placeholder.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.messageplatimage, EntitySp.IMAGEPATH + pic, new AsyncBitmapLoader.ImageCallBack() {
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						ImageView mImageView = (ImageView) listview.findViewWithTag(pic);
						if (mImageView != null) {
							if (bitmap != null) {
								mImageView.setImageBitmap(bitmap);
							} else {
								mImageView.setImageResource(R.drawable.floaw);
						
							}
						}
					}
				});
				if (bitmap == null) {
					viewHolder.messageplatimage.setImageResource(R.drawable.floaw);            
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
			// The type is shown in brackets and colored light green when it equals the literal
			// compared below, ignoring case, and dark red otherwise.
			viewHolder.messageplattype.setText("["+list.get(position).getMessagePlatType()+"]");
			if("求购".equalsIgnoreCase(list.get(position).getMessagePlatType())){
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.lightgreen));           		
			}else{
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.darkred));
			}
			return convertView;
		}
		
		public class ViewHolder {
			private TextView messageplattime;
			public ImageView messageplatimage;
			public TextView messageplattitle;
			public TextView messageplatprice;
			public TextView messageplattype;
			public TextView messageplatcontent;
		}
	}
}
