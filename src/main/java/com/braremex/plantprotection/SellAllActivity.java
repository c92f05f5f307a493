/*
 * Shows a paged list of sale posts fetched from the "Admin" endpoint with action "sell", and adds
 * pull-to-refresh, a load-more footer and a live search box. MyAsyncTask appends page count to
 * messages and then advances count. load() fetches page 1 again, replaces messages with it and
 * sets count to 2. Each search keystroke starts a task that fills searchlists. selectListFlag
 * tells item clicks which of the two lists the adapter shows, and maxpage (total divided by ten,
 * rounded up) decides whether the footer is shown. Tapping a row opens MessagePlatDeatilActivity
 * with the post's fields in a Bundle.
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
import android.widget.Button;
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
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the footer button, the fore view and the last view; see onClick.
 */
public class SellAllActivity extends Activity implements View.OnClickListener
{

	/**
	 * Top-bar view with the pen drawable; tapping it opens PublicMessageActivity.
	 */
	private TextView last;

	private int notixposition;

	private int visibleItemCount; // 当前页面中可见Item个数
	private int visibleLastIndex = 0; // 最后的可视项索引

	/**
	 * Custom list with a pull-down header; onScroll feeds its firstItemIndex, and each branch of
	 * load() calls onRefreshComplete once a refresh request ends.
	 */
	private MyHeadListView listview;
	/**
	 * Rows from the latest search reply; emptied on every keystroke and refilled only when a reply
	 * arrives for the text still in the box.
	 */
	private List<MessagePlatDTO> searchlists;
	/**
	 * Null until the first page loads successfully or the search box changes, and the scroll
	 * listener returns early while it is null. It is replaced whenever the list switches between
	 * messages and searchlists.
	 */
	private MessagePlatAdapter adapter;

	/**
	 * True while the list shows search results. It is set only after a successful search reply and
	 * cleared when the box is emptied, so item clicks index the right list.
	 */
	private boolean selectListFlag = false;

	int number = 10;
	/**
	 * Starts at 1, rises by one after each appended page, and a successful refresh resets it to 2.
	 */
	int count = 1;// 第几页

	/**
	 * Guards the scroll-triggered load: cleared when a page request starts, and set again when
	 * MyAsyncTask finishes or its handler runs.
	 */
	boolean loadfinish = true;
	View foot;// 加载更多标签

	/**
	 * Page count of the full list, or 0 when total is empty; together with count it decides
	 * whether the footer stays.
	 */
	int maxpage = 1;// 最后一页
	/**
	 * Sent as pageNum in search requests; reset to 1 on each keystroke, then set from the search
	 * reply's total.
	 */
	int forePage = 1;// 搜索结果的页数
	private List<MessagePlatDTO> messages;// 市场页面集合
	/**
	 * Only the first MyAsyncTask ever built shows the progress dialog.
	 */
	private boolean first = true;// 区别进度条
	/**
	 * The first successful page creates and attaches the adapter; later pages only append to
	 * messages.
	 */
	private boolean loadfirst = true;// 首次加载标记
	/**
	 * When true, load() skips its one-second pause; onRestart sets it and a pull-down clears it.
	 */
	private boolean isRestart = false;// 重新加载标记
	private EditText searchEdit;// 搜索框

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 设置contentView
		setContentView(R.layout.sellall_activity);
		// Keeps the keyboard hidden when the screen opens, even though the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Starts loading page 1; this first task also builds the progress dialog, because first is
		// still true.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		((TextView) findViewById(R.id.center)).setText("全部出售");
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.pen);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		errorImg = (ImageView) findViewById(R.id.order_error);
		searchEdit = (EditText) findViewById(R.id.searchplatselltitle);
		firstBtn.setOnClickListener(this);
		// The footer is inflated once, and the same view object is passed to every later add and
		// remove call.
		foot = getLayoutInflater().inflate(R.layout.load_more, null);
		Button load_more = (Button) foot.findViewById(R.id.load_more);
		load_more.setOnClickListener(this);
		listview = (MyHeadListView) findViewById(R.id.messageplatsell_list);
		messages = new ArrayList<MessagePlatDTO>();
		searchlists = new ArrayList<MessagePlatDTO>();
		listview.setCacheColorHint(0);
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull-down refresh keeps the one-second pause in load().
				isRestart = false;
				load();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Positions are one ahead of the list index, so position 0 and any position past
				// the data fail the check. With 10 rows, footer position 11 gives i = 10 and opens
				// nothing.
				int i = position - 1;
				if (i < 0 || i >= (selectListFlag ? searchlists : messages).size()) return;

				// Both branches pass the same eight fields; only the source list differs.
				if (selectListFlag)
				{

					Intent intent = new Intent(SellAllActivity.this,
							MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", searchlists.get(i).getMessagePlatName());
					bundle.putString("title", searchlists.get(i).getMessagePlatTitle());
					bundle.putString("time", searchlists.get(i).getMessagePlatPostTime());
					bundle.putString("detail", searchlists.get(i).getMessagePlatDetail());
					bundle.putString("type", searchlists.get(i).getMessagePlatType());
					bundle.putString("phone", searchlists.get(i).getMessagePlatContact());
					bundle.putString("image", searchlists.get(i).getMessagePlatPic());
					bundle.putInt("id", searchlists.get(i).getMessagePlatId());
					intent.putExtras(bundle);
					startActivity(intent);

				}
				else
				{
					Intent intent = new Intent(SellAllActivity.this,
							MessagePlatDeatilActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("name", messages.get(i).getMessagePlatName());
					bundle.putString("title", messages.get(i).getMessagePlatTitle());
					bundle.putString("time", messages.get(i).getMessagePlatPostTime());
					bundle.putString("detail", messages.get(i).getMessagePlatDetail());
					bundle.putString("type", messages.get(i).getMessagePlatType());
					bundle.putString("phone", messages.get(i).getMessagePlatContact());
					bundle.putString("image", messages.get(i).getMessagePlatPic());
					bundle.putInt("id", messages.get(i).getMessagePlatId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count1)
			{
				// Every edit first empties the search results and resets the page, so a stale list
				// does not stay on screen while the new request runs.
				searchlists.clear();
				if (adapter != null) adapter.notifyDataSetChanged();
				forePage = 1;

				if (s.length() != 0)
				{
					errorImg.setVisibility(View.VISIBLE);
					// The clear button empties the box, which calls this watcher again with empty
					// text and switches back to the full list.
					errorImg.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							searchEdit.setText("");

						}
					});
					// Each task keeps the text it was started for, sends it and shows its reply
					// only while the box still holds that text.
					synchronized (SellAllActivity.this)
					{
						// search_s holds the latest text; the task below copies it into its own
						// text field when it is created.
						search_s = s.toString();

						AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>()
						{
							String text = search_s;

							@Override
							protected String doInBackground(String... params)
							{
								String resultStr = null;
								try
								{
									// Any exception is swallowed and leaves null, which then fails
									// parsing in onPostExecute and shows the unstable-network
									// toast.
									resultStr = InitData();
								}
								catch (Exception e)
								{
								}

								return resultStr;
							}

							@Override
							protected void onPostExecute(String result)
							{
								System.out.print(result);
								if (!text.equals(searchEdit.getText().toString())) return;
								try
								{
									JSONObject jo = new JSONObject(result);
									String resultStr = jo.getString("result");
									if ("success".equals(resultStr))
									{
										// The page count is total divided by ten, rounded up.
										// Total 25 gives 25 % 10 = 5, so 25 / 10 + 1 = 3; total 30
										// gives exactly 3; an empty total gives 0.
										if (jo.getString("total") != null
												&& !"".equals(jo.getString("total")))
										{
											if ((Integer.parseInt(jo.getString("total")) % 10) == 0)
											{
												forePage = Integer.parseInt(jo.getString("total"))
														/ 10;
											}
											else
											{
												forePage = Integer.parseInt(jo.getString("total"))
														/ 10 + 1;
											}
										}
										else
										{

											forePage = 0;

										}
										JSONArray array = jo.optJSONArray("data");

										// Search results replace the list outright and are shown
										// without the load-more footer.
										listview.removeFooterView(foot);
										searchlists.clear();

										for (int i = 0; i < array.length(); i++)
										{
											JSONObject json = array.optJSONObject(i);
											MessagePlatDTO dt = new MessagePlatDTO();
											dt.setMessagePlatId(Integer.parseInt(json
													.getString("id")));
											dt.setMessagePlatName(json.getString("Nickname"));
											dt.setMessagePlatClick(json.getString("ClickRate"));
											dt.setMessagePlatContact(json.getString("Contact"));
											dt.setMessagePlatDetail(json.getString("Detail"));
											dt.setMessagePlatPic(json.getString("Pic"));
											dt.setMessagePlatPostTime(json.getString("PostTime"));
											dt.setMessagePlatUpdateTime(json
													.getString("UpdateTime"));
											dt.setMessagePlatType(json.getString("BType"));
											dt.setMessagePlatTitle(json.getString("Title"));
											searchlists.add(dt);
										}
										// A fresh adapter is bound to searchlists, and
										// selectListFlag switches item clicks to that list.
										adapter = new MessagePlatAdapter(SellAllActivity.this,
												searchlists, listview);
										listview.setAdapter(adapter);
										selectListFlag = true;

									}
									else
									{
										// A fail reply shows an empty result list; 405 and other
										// codes only toast and leave the view as it is.
										if ("fail".equals(resultStr))
										{
											searchlists.clear();
											listview.removeFooterView(foot);
											adapter = new MessagePlatAdapter(SellAllActivity.this,
													searchlists, listview);
											listview.setAdapter(adapter);

										}
										else if ("405".equals(resultStr))
										{
											Toast.makeText(SellAllActivity.this,
													"获取数据失败，网络连接超时", Toast.LENGTH_SHORT)
													.show();
										}
										else
										{
											Toast.makeText(SellAllActivity.this, "暂无数据",
													Toast.LENGTH_SHORT).show();
										}

									}
								}
								catch (Exception e)
								{
									System.out.print(e);
									Toast.makeText(SellAllActivity.this, "网络不稳定,请稍后再试",
											Toast.LENGTH_SHORT).show();
								}

							}

							protected String InitData()
							{
								String resultStr = null;
								// 参数列表
								List<NameValuePair> paramList = new ArrayList<NameValuePair>();
								// forePage is read when the request is built on the worker thread,
								// not when the task is created.
								paramList.add(new BasicNameValuePair("pageNum", forePage + ""));
								// The task's own copy of the text is sent, not the live box
								// contents.
								paramList.add(new BasicNameValuePair("search", text));
								paramList.add(new BasicNameValuePair("action", "sell"));
								resultStr = NetworkService.getPostResult("Admin", paramList);
								Log.i("msg", resultStr);
								return resultStr;
							}
						};

						task.execute("");

					}
				}
				else
				{

					// Empty text restores the full list: the clear button hides and a new adapter
					// is bound to messages.
					errorImg.setVisibility(View.GONE);
					adapter = new MessagePlatAdapter(SellAllActivity.this, messages, listview);

					// The footer comes back only while pages remain. With maxpage 3 and count 2 it
					// is added if absent; with maxpage 1 it is removed.
					if (maxpage == 1)
					{
						listview.removeFooterView(foot);
					}
					else if (count <= maxpage && listview.getFooterViewsCount() == 0)
					{
						listview.addFooterView(foot);// 动态添加底部加载布局
					}

					adapter.notifyDataSetChanged();
					listview.setAdapter(adapter);
					selectListFlag = false;

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// The loaded-row count stands for the index of the row after the data; it is
				// compared with visibleLastIndex from onScroll. No page is requested while another
				// is still in flight.
				if (adapter == null) return;
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				int lastIndex = itemsLastIndex + 1;// 加上底部的loadMoreView项
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex && loadfinish)
				{

					// A task built here shows no dialog, because first is already false.
					MyAsyncTask myTask = new MyAsyncTask(SellAllActivity.this);
					loadfinish = false;
					myTask.execute("");
					String msg = "loading...";
					Log.i("LOADMORE", msg);

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount1, int totalItemCount)
			{
				// 计算最后可见条目的索引
				visibleItemCount = visibleItemCount1;
				// Two is subtracted from the first position plus the visible count. For example,
				// firstVisibleItem 5 with 7 visible rows gives 10, which matches lastIndex for a
				// 10-row adapter and triggers the next page when scrolling stops.
				visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
				// The head list view gets the first visible position on every scroll.
				listview.firstItemIndex = firstVisibleItem;

			}
		});

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to this screen refreshes page 1 without the one-second pause.
		isRestart = true;
		load();// 顶部刷新
	}

	/**
	 * Fetches page 1 of the full list again and replaces messages with it. It first empties the
	 * search box; if the box held text, the watcher then rebinds the adapter to messages and
	 * clears selectListFlag.
	 */
	public void
			load()
	{
		searchEdit.setText("");
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>()
		{
			@Override
			protected String doInBackground(String... params)
			{
				String resultStr = null;
				try
				{
					resultStr = InitData();
					// A pull-down refresh waits an extra second after the reply arrives; a refresh
					// from onRestart does not.
					if (!isRestart)
					{
						Thread.sleep(1000);
					}

				}
				catch (Exception e)
				{
				}

				return resultStr;
			}

			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					JSONObject jo = new JSONObject(result);
					String resultStr = jo.getString("result");

					// maxpage is recomputed from total before the result is checked, so it changes
					// even when the result is not success.
					if (jo.getString("total") != null && !"".equals(jo.getString("total")))
					{
						if ((Integer.parseInt(jo.getString("total")) % 10) == 0)
						{
							maxpage = Integer.parseInt(jo.getString("total")) / 10;
						}
						else
						{
							maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;

						}

					}
					else
					{

						maxpage = 0;

					}
					if ("success".equals(resultStr))
					{
						JSONArray array = jo.optJSONArray("data");
						// Old rows are cleared only on success, so a failed refresh keeps the
						// current list and the next page to request.
						messages.clear();
						// Page 1 is now loaded, so the next load-more request asks for page 2.
						count = 2;
						listview.removeFooterView(foot);
						for (int i = 0; i < array.length(); i++)
						{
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
						adapter.notifyDataSetChanged();
						// onRefreshComplete is called in each outcome branch and in the catch
						// block.
						listview.onRefreshComplete();
						// The footer was removed above, so it is added at most once here, and only
						// when there is more than one page.
						if (maxpage > 1)
						{
							listview.addFooterView(foot);
						}
					}
					else
					{
						if ("405".equals(resultStr))
						{
							Toast.makeText(SellAllActivity.this, "网络连接超时", Toast.LENGTH_SHORT)
									.show();
							listview.onRefreshComplete();
						}
						else if ("fail".equals(resultStr))
						{
							Toast.makeText(SellAllActivity.this, "没有记录", Toast.LENGTH_SHORT)
									.show();
							listview.onRefreshComplete();
						}
						else
						{
							Toast.makeText(SellAllActivity.this, "提交出现异常", Toast.LENGTH_SHORT)
									.show();
							listview.onRefreshComplete();
						}
					}
				}
				catch (Exception e)
				{
					Log.i("msg", "" + e);

					listview.onRefreshComplete();
					Toast.makeText(SellAllActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT)
							.show();

				}
			}

			protected String InitData()
			{
				String resultStr = null;
				// 参数列表
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("action", "sell"));
				// Always page 1; count plays no part in this request.
				paramList.add(new BasicNameValuePair("pageNum", "1"));
				resultStr = NetworkService.getPostResult("Admin", paramList);
				Log.i("msg", resultStr);
				return resultStr;
			}

		};
		task.execute("");

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The footer is taken off at once so it cannot be tapped twice; the task's handler
			// adds it back if pages remain.
			case R.id.load_more:
				MyAsyncTask myTask = new MyAsyncTask(this);
				myTask.execute("");
				listview.removeFooterView(foot);
				break;
			case R.id.fore:
				finish();
				break;
			case R.id.last:
				Intent intent = new Intent(this, PublicMessageActivity.class);
				startActivity(intent);
				break;

			default:
				break;
		}

	}

	/**
	 * Fetches page count of the full list, appends it to messages and advances count. Every
	 * instance ends by setting loadfinish to true; only the one built while first is true shows a
	 * progress dialog.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String>
	{

		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context)
		{
			myContext = context;
			if (first == true)
			{
				dialog = ProgressDialog.show(SellAllActivity.this, "", "正在获取数据,请稍等 …", true, true);
				// Made non-cancelable after it is shown, so it closes only through the dismiss
				// calls in onPostExecute.
				dialog.setCancelable(false);
				first = false;
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			String resultStr = null;
			try
			{
				resultStr = InitData();
				// The one-second pause runs after the reply is received; if the request throws,
				// the sleep is skipped and null is returned.
				Thread.sleep(1000);

			}
			catch (Exception e)
			{
			}

			return resultStr;
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected void onPostExecute(String result)
		{
			System.out.print(result);
			try
			{
				JSONObject jo = new JSONObject(result);
				String resultStr = jo.getString("result");
				if ("success".equals(resultStr))
				{
					// Same rounding as the search: total 21 gives 21 / 10 + 1 = 3 pages.
					if (jo.getString("total") != null && !"".equals(jo.getString("total")))
					{
						if ((Integer.parseInt(jo.getString("total")) % 10) == 0)
						{
							maxpage = Integer.parseInt(jo.getString("total")) / 10;
						}
						else
						{
							maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;

						}

					}
					else
					{

						maxpage = 0;

					}
					JSONArray array = jo.optJSONArray("data");

					// Rows are appended, not replaced, so messages grows page by page.
					for (int i = 0; i < array.length(); i++)
					{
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
					// Any footer is taken off here; the handler decides whether to add it back.
					if (listview.getFooterViewsCount() > 0)
					{
						listview.removeFooterView(foot);
					}
					// Only the first successful load builds the adapter; later pages rely on the
					// handler's notifyDataSetChanged.
					if (loadfirst == true)
					{
						loadfirst = false;
						adapter = new MessagePlatAdapter(SellAllActivity.this, messages, listview);
						listview.setAdapter(adapter);
					}
					// count now names the next page to request.
					count++;

					// The adapter refresh and the footer decision run through the handler rather
					// than inline.
					handle.sendMessage(handle.obtainMessage(100, ""));

				}
				else
				{
					if ("405".equals(resultStr))
					{
						Toast.makeText(SellAllActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}
					else if ("fail".equals(resultStr))
					{
						Toast.makeText(SellAllActivity.this, "没有记录", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(SellAllActivity.this, "提交出现异常", Toast.LENGTH_SHORT).show();
					}

				}
			}
			catch (Exception e)
			{
				System.out.print(e);
				Toast.makeText(SellAllActivity.this, "获取数据出错", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}

			}
			// Closes the dialog and allows the next page request on every path, including failure
			// codes.
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
			}
			loadfinish = true;
		}

		protected String InitData()
		{
			String resultStr = null;
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "sell"));
			// count is read when the request is built on the worker thread.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));
			resultStr = NetworkService.getPostResult("Admin", paramList);
			Log.i("msg", resultStr);
			return resultStr;
		}

		/**
		 * Created by the no-argument Handler constructor while the task is built, so it runs on
		 * the looper of the thread that built the task, here the UI thread.
		 */
		private Handler handle = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				adapter.notifyDataSetChanged();
				loadfinish = true;
				// With total 25, maxpage is 3. After page 2, count is 3 and the footer is added;
				// after page 3, count is 4 and the footer is removed.
				if (maxpage < count)
				{
					listview.removeFooterView(foot);
				}
				else
				{
					listview.addFooterView(foot);// 动态添加底部加载布局
				}

			}
		};
	}

	/**
	 * Latest non-empty search text, written inside a block synchronized on the activity; each
	 * search task copies it when created.
	 */
	private String search_s = "";

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the screen on key down.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
		{
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Binds MessagePlatDTO rows to messageplat_activity_item views. It keeps the list reference it
	 * is given, so changes to messages or searchlists show after notifyDataSetChanged without a
	 * new adapter.
	 */
	class MessagePlatAdapter extends BaseAdapter
	{
		/**
		 * Holds the holder of the row bound last; every getView call reassigns it.
		 */
		public ViewHolder viewHolder = null;

		private Context mContext;

		private List<MessagePlatDTO> list;

		private AsyncBitmapLoader asyncBitmapLoader;// 异步加载类

		private ListView listview;

		public MessagePlatAdapter(Context mContext, List<MessagePlatDTO> list, ListView listview)
		{
			this.mContext = mContext;
			this.list = list;
			// Each adapter instance gets its own bitmap loader.
			this.asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}

		public Context getmContext()
		{
			return mContext;
		}

		public List<MessagePlatDTO> getList()
		{
			return list;
		}

		public void setList(List<MessagePlatDTO> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			// New rows are inflated and their six views looked up once; recycled rows reuse the
			// stored holder and have every field blanked first.
			if (convertView == null)
			{
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.messageplat_activity_item, null);

				viewHolder.messageplatimage = (ImageView) convertView
						.findViewById(R.id.messageplatimage);// 市场图片
				viewHolder.messageplattime = (TextView) convertView
						.findViewById(R.id.messageplattime);// 市场发布时间
				viewHolder.messageplatprice = (TextView) convertView
						.findViewById(R.id.messageplatprice);// 市场价格
				viewHolder.messageplattitle = (TextView) convertView
						.findViewById(R.id.messageplattitle);// 市场标题
				viewHolder.messageplatcontent = (TextView) convertView
						.findViewById(R.id.messageplatcontent);// 市场内容
				viewHolder.messageplattype = (TextView) convertView
						.findViewById(R.id.messageplattype);// 市场类型
				convertView.setTag(viewHolder);
			}
			else
			{

				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.messageplattype.setText("");
				viewHolder.messageplatcontent.setText("");
				viewHolder.messageplattitle.setText("");
				viewHolder.messageplatprice.setText("");
				viewHolder.messageplattime.setText("");
				viewHolder.messageplatimage.setImageBitmap(null);

			}

			viewHolder.messageplatimage.setImageBitmap(null);
			// The picture name becomes the ImageView's tag so the load callback can find the view
			// still showing that picture. If the view was recycled for a post with a different
			// picture, findViewWithTag no longer returns it for this name.
			viewHolder.messageplatimage.setTag(list.get(position).getMessagePlatPic());// 为ImageView设置唯一标记

			// A null or blank picture name shows the floaw placeholder without any load.
			if (list.get(position).getMessagePlatPic() == null
					|| "".equals(list.get(position).getMessagePlatPic().trim()))
			{

				viewHolder.messageplatimage.setImageResource(R.drawable.floaw);

			}
			else
			{
				final String pic = list.get(position).getMessagePlatPic();
				// A non-null return is shown at once; otherwise the placeholder stays until the
				// callback supplies the bitmap or gives up.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.messageplatimage,
						EntitySp.IMAGEPATH + pic,

						new AsyncBitmapLoader.ImageCallBack()
						{
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								// ListView上的ImageView
								ImageView image = (ImageView) listview.findViewWithTag(pic);

								// image is null when no view in the list still carries this tag,
								// and then the result is dropped.
								if (image != null)
								{

									if (bitmap != null)
									{
										image.setImageBitmap(bitmap);
									}
									else
									{
										image.setImageResource(R.drawable.floaw);
									}

								}

							}
						});
				if (bitmap == null)
				{
					viewHolder.messageplatimage.setImageResource(R.drawable.floaw);
				}
				else
				{
					viewHolder.messageplatimage.setImageBitmap(bitmap);
				}
			}

			viewHolder.messageplatimage.setScaleType(ImageView.ScaleType.FIT_XY);
			viewHolder.messageplattime.setText(list.get(position).getMessagePlatPostTime());
			viewHolder.messageplatcontent.setText(list.get(position).getMessagePlatDetail());
			viewHolder.messageplattitle.setText(list.get(position).getMessagePlatTitle());
			// The type is shown in brackets. The colour is lightgreen when the type equals "求购"
			// ignoring case, and darkred otherwise.
			viewHolder.messageplattype.setText("[" + list.get(position).getMessagePlatType() + "]");
			if ("求购".equalsIgnoreCase(list.get(position).getMessagePlatType()))
			{
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.lightgreen));
			}
			else
			{
				viewHolder.messageplattype.setTextColor(getResources().getColor(R.color.darkred));
			}
			return convertView;
		}

		/**
		 * The views of one row, looked up once per inflated row and stored as that row's tag.
		 */
		public class ViewHolder
		{

			public ImageView messageplatimage;

			public TextView messageplattitle;

			public TextView messageplattype;

			private TextView messageplattime;

			public TextView messageplatprice;

			public TextView messageplatcontent;

		}

	}

	/**
	 * The fore view; tapping it finishes the activity.
	 */
	private LinearLayout firstBtn;

	/**
	 * Visible only while the search box has text; clicking it empties the box.
	 */
	private ImageView errorImg;// 搜索清除按钮
}
