/*
 * Lists the experts returned by the server's "experts" action in a pull-to-refresh list, with
 * paged loading, an optional plant-category filter and a live search, and opens chat, detail, dial
 * or SMS screens from a row. onCreate starts two background fetches, one for the category names
 * that fill the popup and one for page 1 of experts, then wires the scroll, click, search and
 * refresh listeners. MyAsyncTask appends each page to Experts and hands off to the handle field,
 * which refreshes the adapter and shows or hides the loading footer from count and maxpage; load()
 * rebuilds page 1 on refresh or restart. Search replies go to a separate list, searchlists, and
 * selectListFlag tells the row click handler which of the two lists the rows come from. Most list
 * and paging fields are changed in onPostExecute or listener code on the UI thread; load() resets
 * count and type from its background thread instead.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.braremex.plantprotection.dto.ExpertsDTO;
import com.braremex.plantprotection.ui.ChartActivity;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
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

public class ExpertsActivity extends Activity implements View.OnClickListener {

	/**
	 * Title-bar text that opens the plant-category popup, but only once the categories have
	 * arrived.
	 */
	private TextView last;
	private LinearLayout firstBtn;
	/**
	 * Pull-to-refresh list whose row 0 is the refresh header, so a click position maps to list
	 * index position - 1; it stays null when the screen opened offline.
	 */
	private MyHeadListView listview;
	private EditText searchEdit;
	/**
	 * Clear icon shown beside a non-empty search; tapping it empties the box, which switches the
	 * rows back to Experts.
	 */
	private ImageView errorImg;
	/**
	 * Loading footer inflated once; while it is attached the scroll listener can reach the index
	 * that starts the next page.
	 */
	View foot;
	ImageView imageViewByTag;
	private SharedPreferences sp;

	/**
	 * Buttons that open ExpertAllActivity and JishuActivity.
	 */
	private Button expert, jishu;

	private ExpertsAdapter adapter;
	/**
	 * Rows of the paged listing, appended page by page by MyAsyncTask and replaced by load().
	 */
	private List<ExpertsDTO> Experts;
	/**
	 * Rows of the latest search reply, shown instead of Experts while selectListFlag is true.
	 */
	private List<ExpertsDTO> searchlists;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	private int notixposition;

	// listview加载判断
	private boolean selectListFlag = false;
	/**
	 * Text the latest search task was started for; each task copies it into its own field when it
	 * is created.
	 */
	private String search_s = "";
	// listview 加载使用
	int number = 10; // 每页十条记录
	/**
	 * Page number the next MyAsyncTask requests; raised after each successful page, reset to 1 by
	 * a category pick and to 2 by load().
	 */
	int count = 1; // 分页加载值
	/**
	 * Cleared when the scroll listener starts a page and set again after the reply, so a
	 * scroll-started load waits for the previous one.
	 */
	boolean loadfinish = true; // 用于判断是否加载完成
	/**
	 * Page count from the last experts reply: total divided by number, rounded up, or 0 when total
	 * is empty.
	 */
	int maxpage = 1; // 最大页
	/**
	 * Page count of the last search reply, computed the same way as maxpage.
	 */
	int forePage = 1;
	// popupwindow
	private PopupWindow mPopupWindow;
	/**
	 * Category names from LoadAsyncTask, one map per name under the key "data"; null until a
	 * successful reply.
	 */
	private List<Map<String, String>> datas;
	/**
	 * When true, the next MyAsyncTask shows a blocking progress dialog and clears the flag; a
	 * category pick sets it again.
	 */
	private boolean first = true;
	/**
	 * When true, the next successful MyAsyncTask binds a fresh adapter over Experts and clears the
	 * flag.
	 */
	private boolean loadfirst = true;

	/**
	 * Set by onRestart so that load() skips its one-second pause; pull-to-refresh clears it.
	 */
	private boolean isRestart = false;

	/**
	 * Category filter sent with each paged request; empty means no filter, and load() resets it to
	 * empty.
	 */
	private String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.experts_activity);
		// Keeps the soft keyboard hidden when the screen opens, even though the screen has a
		// search box.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The prefs hold the level, user id and VIP flag sent with requests.
		sp = getSharedPreferences("login", MODE_PRIVATE);

		((TextView) this.findViewById(R.id.center)).setText("在线咨询");

		last = (TextView) findViewById(R.id.last);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		expert = (Button) findViewById(R.id.expert);
		expert.setOnClickListener(this);
		jishu = (Button) findViewById(R.id.jishu);
		jishu.setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.searchtitle);
		errorImg = (ImageView) findViewById(R.id.order_error);
		Experts = new ArrayList<ExpertsDTO>();
		searchlists = new ArrayList<ExpertsDTO>();
		// Offline, nothing else is set up: no fetches, no list listeners, and listview stays null,
		// which onRestart checks.
		boolean networkState = NetworkDetector.detect(this);
		if (networkState == false) {
			Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT)
					.show();
		} else {

			// Fetches the category names for the popup; the next task fetches page 1 with count 1
			// and first and loadfirst still true, so it shows the dialog and binds the adapter.
			LoadAsyncTask myTask1 = new LoadAsyncTask(this);
			myTask1.execute("");

			// 首次进来显示数据使用
			MyAsyncTask myTask = new MyAsyncTask(this);
			myTask.execute("");

			// foot is not attached here; the handler attaches it after page 1 if more pages
			// remain.
			foot = getLayoutInflater().inflate(R.layout.progress, null);

			listview = (MyHeadListView) findViewById(R.id.experts_list);
			listview.setCacheColorHint(0);
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Until the first page binds an adapter there are no rows to page through.
					if (adapter == null) return;
					int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
					int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
					// With 10 data rows the list holds the header, rows 1 to 10 and the footer at
					// 11; lastIndex is 10, and visibleLastIndex reaches 10 only when row 11 is
					// visible. Without the footer the last row is 10, visibleLastIndex tops out at
					// 9, and no further page loads.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& visibleLastIndex == lastIndex && loadfinish) {
						// 滚动到底部时加载下一页
						final MyAsyncTask myTask = new MyAsyncTask(
								ExpertsActivity.this);
						loadfinish = false;
						myTask.execute("");
						Log.i("LOADMORE", "loading...");
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					ExpertsActivity.this.visibleItemCount = visibleItemCount;
					// One less than the position of the last visible row; see the example in
					// onScrollStateChanged.
					visibleLastIndex = visibleItemCount + firstVisibleItem - 2;
					// Keeps the list's firstItemIndex equal to the first visible position on every
					// scroll.
					listview.firstItemIndex = firstVisibleItem;
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Row 0 is the refresh header and the row after the data is the loading footer.
					if (position - 1 < 0 || position - 1 >= (selectListFlag ? searchlists : Experts).size()) return;
					// While a search is bound the rows come from searchlists. VIP users open
					// ChartActivity for any expert; other users are refused only when the expert's
					// role is 4. The type extra drops the last character of the profession, so a
					// six-character value passes its first five.
					if (selectListFlag) {
						String vip = sp.getString(EntitySp.ISVIP, "notVip");
						if ("isVip".equalsIgnoreCase(vip)) {

							Intent intent = new Intent(ExpertsActivity.this,
									ChartActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id",
									searchlists.get(position - 1)
											.getExpertsId());
							bundle.putString("image",
									searchlists.get(position - 1)
											.getExpertsImage());
							bundle.putString("name",
									searchlists.get(position - 1)
											.getExpertsName());
							// substring(0, length - 1) needs a non-empty string, so an empty
							// profession sends an empty type instead.
							if (searchlists.get(position - 1).getExpertType()
									.length() > 0) {
								bundle.putString("type", searchlists
										.get(position - 1).getExpertType()
										.substring(0, searchlists.get(position - 1)
										.getExpertType().length() - 1));
							} else {
								bundle.putString("type", "");
							}
							bundle.putString("phone",
									searchlists.get(position - 1)
											.getExpertsPhone());
							bundle.putString("profile",
									searchlists.get(position - 1)
											.getExpertsIntroduce());
							intent.putExtras(bundle);
							startActivity(intent);

						} else {
							// Role is compared as text, so only the value 4 is refused; 0, which
							// is stored when Role is empty, is let through.
							if ("4".equals(searchlists.get(position - 1)
									.getExpertRole() + "")) {

								Toast.makeText(ExpertsActivity.this,
										"等级不够,不能咨询专家", Toast.LENGTH_SHORT)
										.show();

							} else {

								Intent intent = new Intent(ExpertsActivity.this,
										ChartActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("id",
										searchlists.get(position - 1)
												.getExpertsId());
								bundle.putString("image",
										searchlists.get(position - 1)
												.getExpertsImage());
								bundle.putString("name",
										searchlists.get(position - 1)
												.getExpertsName());
								if (searchlists.get(position - 1)
										.getExpertType().length() > 0) {
									bundle.putString(
											"type",
											searchlists.get(position - 1)
													.getExpertType()
													.substring(
															0,
															searchlists.get(
																	position - 1)
																	.getExpertType()
																	.length() - 1));
								} else {
									bundle.putString("type", "");
								}
								bundle.putString("phone",
										searchlists.get(position - 1)
												.getExpertsPhone());
								bundle.putString("profile",
										searchlists.get(position - 1)
												.getExpertsIntroduce());
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					} else {
						// Same rules and extras as the search branch, reading from Experts.
						String vip = sp.getString(EntitySp.ISVIP, "notVip");
						if ("isVip".equalsIgnoreCase(vip)) {

							Intent intent = new Intent(ExpertsActivity.this,
									ChartActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("id", Experts.get(position - 1)
									.getExpertsId());
							bundle.putString("image",
									Experts.get(position - 1).getExpertsImage());
							bundle.putString("name",
									Experts.get(position - 1).getExpertsName());
							if (Experts.get(position - 1).getExpertType()
									.length() > 0) {
								bundle.putString(
										"type",
										Experts.get(position - 1)
												.getExpertType()
												.substring(
														0,
														Experts.get(
																position - 1)
																.getExpertType()
																.length() - 1));
							} else {
								bundle.putString("type", "");
							}
							bundle.putString("phone", Experts
									.get(position - 1).getExpertsPhone());
							bundle.putString("profile", Experts
									.get(position - 1).getExpertsIntroduce());
							intent.putExtras(bundle);
							startActivity(intent);

						} else {
							if ("4"
									.equals(Experts.get(position - 1)
											.getExpertRole() + "")) {

								Toast.makeText(ExpertsActivity.this,
										"等级不够,不能咨询专家", Toast.LENGTH_SHORT)
										.show();

							} else {

								Intent intent = new Intent(ExpertsActivity.this,
										ChartActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt("id", Experts.get(position - 1)
										.getExpertsId());
								bundle.putString("image", Experts
										.get(position - 1).getExpertsImage());
								bundle.putString("name", Experts
										.get(position - 1).getExpertsName());
								if (Experts.get(position - 1).getExpertType()
										.length() > 0) {
									bundle.putString(
											"type",
											Experts.get(position - 1)
													.getExpertType()
													.substring(
															0,
															Experts.get(
																	position - 1)
																	.getExpertType()
																	.length() - 1));
								} else {
									bundle.putString("type", "");
								}
								bundle.putString("phone", Experts
										.get(position - 1).getExpertsPhone());
								bundle.putString("profile", Experts
										.get(position - 1).getExpertsIntroduce());
								intent.putExtras(bundle);
								startActivity(intent);
							}
						}
					}
				}
			});
			// 搜索框内容改变监听
			searchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count1) {
					// searchlists is emptied on every keystroke, and the list is told so. The reply
					// for the text now in the box fills it again, and fail clears it again.
					searchlists.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// Non-empty text runs a search; empty text rebinds the paged Experts rows.
					if (s.length() != 0) {

						errorImg.setVisibility(View.VISIBLE);

						// errorImg 点击事件监听
						errorImg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								searchEdit.setText("");

							}
						});
						// Each task keeps and sends the text it was started for. One task starts
						// per keystroke, and a reply for text the box no longer holds is dropped.
						synchronized (ExpertsActivity.this) {
							search_s = s.toString();
							// The text field freezes search_s when the task is created, so a later
							// keystroke cannot change what this task sends or checks.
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
									// Compares with the box at reply time: if replies for "a" and
									// "ab" both come back while the box holds "ab", only the "ab"
									// reply is shown.
									if (!text.equals(searchEdit.getText().toString())) {
										return;
									}
									System.out.print(result);
									try {

										// Any parse or field error lands in the catch below and
										// shows the unstable-network toast.
										JSONObject jo = new JSONObject(result);
										String resultStr = jo
												.getString("result");
										if ("success".equals(resultStr)) {

											if (jo.getString("total") != null
													&& !""
															.equals(jo
																	.getString("total"))) {
												// Page count rounds up: total 25 with 10 per page
												// gives 3, total 30 gives exactly 3. An empty total
												// gives 0.
												if (Integer.parseInt(jo
														.getString("total"))
														% number == 0) {
													forePage = Integer
															.parseInt(jo
																	.getString("total"))
															/ number;
												} else {
													forePage = Integer
															.parseInt(jo
																	.getString("total"))
															/ number + 1;
												}
											} else {
												forePage = 0;
											}

											JSONArray array = jo
													.optJSONArray("data");
											// Empty data shows a toast but still binds an empty
											// list.
											if (array.length() == 0) {
												Toast.makeText(
														ExpertsActivity.this,
														"没有人员在线",
														Toast.LENGTH_SHORT)
														.show();
											}
											// A search reply is a single page, so the paging
											// footer is removed and a new adapter is bound over
											// searchlists.
											listview.removeFooterView(foot);
											searchlists.clear();
											for (int i = 0; i < array.length(); i++) {
												JSONObject json = array
														.optJSONObject(i);
												ExpertsDTO dt = new ExpertsDTO();
												// An empty id becomes 0; Tel and Role get the same
												// treatment below, while Photo, Profile, Name,
												// Profession and State are copied as given.
												if (json.getString("id") != null
														&& !""
																.equals(json
																		.getString("id"))) {
													dt.setExpertsId(Integer
															.parseInt(json
																	.getString("id")));
												} else {
													dt.setExpertsId(0);
												}
												dt.setExpertsImage(json
														.getString("Photo"));
												dt.setExpertsIntroduce(json
														.getString("Profile"));
												dt.setExpertsName(json
														.getString("Name"));
												dt.setExpertType(json
														.getString("Profession"));
												if (json.getString("Tel") != null
														&& !""
																.equals(json
																		.getString("Tel"))) {
													dt.setExpertsPhone(json
															.getString("Tel"));
												} else {
													dt.setExpertsPhone("");
												}
												if (json.getString("Role") != null
														&& !""
																.equals(json
																		.getString("Role"))) {
													dt.setExpertRole(Integer
															.parseInt(json
																	.getString("Role")));
												} else {
													dt.setExpertRole(0);
												}
												dt.setState(json
														.getString("State"));
												searchlists.add(dt);
											}
											adapter = new ExpertsAdapter(
													ExpertsActivity.this,
													searchlists, listview);
											listview.setAdapter(adapter);
											// From here the row click reads searchlists.
											selectListFlag = true;

										} else if ("fail".equals(resultStr)) {
											// A fail reply shows an empty list rather than a
											// message.
											searchlists.clear();
											listview.removeFooterView(foot);
											adapter = new ExpertsAdapter(
													ExpertsActivity.this,
													searchlists, listview);
											listview.setAdapter(adapter);

										} else if ("405".equals(resultStr)) {
											Toast.makeText(
													ExpertsActivity.this,
													"获取数据失败，网络连接超时",
													Toast.LENGTH_SHORT).show();

										} else {
											Toast.makeText(
													ExpertsActivity.this,
													"暂无数据", Toast.LENGTH_SHORT)
													.show();

										}

									} catch (Exception e) {
										System.out.print(e);
										Toast.makeText(ExpertsActivity.this,
												"网络不稳定,请稍后再试",
												Toast.LENGTH_SHORT).show();

									}

								}

								// params
								protected String InitData() {
									List<NameValuePair> paramList = new ArrayList<NameValuePair>();
									paramList.add(new BasicNameValuePair(
											"level", sp.getInt(EntitySp.LEVEL,
													1)
													+ ""));
									// A search always starts at page 1.
									paramList.add(new BasicNameValuePair(
											"pageNum", "1"));
									// text is this task's own copy, not the shared search_s.
									paramList.add(new BasicNameValuePair(
											"search", text));
									paramList.add(new BasicNameValuePair(
											"action", "experts"));
									paramList.add(new BasicNameValuePair(
											"userId", sp.getInt(EntitySp.USERID,
													0)
													+ ""));
									// Path passed to NetworkService.getPostResult; the experts,
									// search and plant-type requests all post to it and differ in
									// their action value.
									String url = "Admin";
									String response = NetworkService
											.getPostResult(url, paramList);
									Log.i("msg", response);
									return response;
								}

							}.execute("");

						}

					} else {
						// Empty box: hide the clear icon and bind a fresh adapter over Experts.
						errorImg.setVisibility(View.GONE);

						adapter = new ExpertsAdapter(ExpertsActivity.this,
								Experts, listview);
						// maxpage 1 means everything is already shown; otherwise the footer comes
						// back only if count has not passed maxpage and no footer is attached, so
						// this branch does not add it twice.
						if (maxpage == 1) {
							listview.removeFooterView(foot);
						} else if (count <= maxpage && listview.getFooterViewsCount() == 0) {
							listview.addFooterView(foot);
						}
						adapter.notifyDataSetChanged();
						listview.setAdapter(adapter);

						selectListFlag = false;
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			// Pull-to-refresh reloads page 1, with the one-second pause.
			listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					isRestart = false;
					load();
				}
			});// 下拉刷新

		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back to this screen reloads page 1 without the pause.
		isRestart = true;
		// Opened offline, the screen set up no list, so there is nothing to reload.
		if (listview == null) {
			return;
		}
		load();
	}

	/**
	 * Reloads page 1 without a category filter and replaces Experts with the reply. Every outcome,
	 * including no network, ends the refresh animation.
	 */
	private void load() {
		boolean networkState = NetworkDetector.detect(this);
		if (networkState == false) {
			Toast.makeText(this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT)
					.show();
			listview.onRefreshComplete();
		} else {
			// If the box held text, clearing it fires the text watcher, which rebinds an adapter
			// over Experts before the reply arrives.
			searchEdit.setText("");
			new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try {
						resultData = InitData();
						// The pause is skipped after onRestart; on pull-to-refresh it keeps the
						// header shown for at least a second.
						if (!isRestart) {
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
							if (jo.getString("total") != null
									&& !"".equals(jo.getString("total"))) {
								if (Integer.parseInt(jo.getString("total"))
										% number == 0) {
									maxpage = Integer
											.parseInt(jo.getString("total"))
											/ number;
								} else {
									maxpage = Integer
											.parseInt(jo.getString("total"))
											/ number + 1;
								}
							} else {
								maxpage = 0;
							}
							JSONArray array = jo.optJSONArray("data");
							if (array.length() == 0) {
								Toast.makeText(ExpertsActivity.this, "没有人员在线",
										Toast.LENGTH_SHORT).show();
							}
							// Experts is cleared only after a successful reply, so a failed
							// refresh keeps the old rows.
							Experts.clear();
							listview.removeFooterView(foot);
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								ExpertsDTO dt = new ExpertsDTO();
								if (json.getString("id") != null
										&& !"".equals(json.getString("id"))) {
									dt.setExpertsId(Integer.parseInt(json
											.getString("id")));
								} else {
									dt.setExpertsId(0);
								}
								dt.setExpertsImage(json.getString("Photo"));
								dt.setExpertsIntroduce(json
										.getString("Profile"));
								dt.setExpertsName(json.getString("Name"));
								dt.setExpertType(json.getString("Profession"));
								if (json.getString("Tel") != null
										&& !"".equals(json.getString("Tel"))) {
									dt.setExpertsPhone(json.getString("Tel"));
								} else {
									dt.setExpertsPhone("");
								}
								if (json.getString("Role") != null
										&& !"".equals(json.getString("Role"))) {
									dt.setExpertRole(Integer.parseInt(json
											.getString("Role")));
								} else {
									dt.setExpertRole(0);
								}
								dt.setState(json.getString("State"));
								Experts.add(dt);
							}
							// Refreshes the bound adapter; the footer is added back only when more
							// than one page exists.
							adapter.notifyDataSetChanged();
							listview.onRefreshComplete();
							if (maxpage > 1) {
								listview.addFooterView(foot);
							}

						} else if ("fail".equals(resultStr)) {
							Toast.makeText(ExpertsActivity.this, "没有更多记录了",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else if ("405".equals(resultStr)) {
							Toast.makeText(ExpertsActivity.this, "获取数据失败，网络连接超时",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else {
							Toast.makeText(ExpertsActivity.this, "暂无数据",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						}

					} catch (Exception e) {
						System.out.print(e);
						Toast.makeText(ExpertsActivity.this, "网络不稳定,请稍后再试",
								Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}

				}

				// params
				protected String InitData() {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("level", sp.getInt(
							EntitySp.LEVEL, 1)
							+ ""));
					paramList.add(new BasicNameValuePair("pageNum", "1"));
					// Set here on the background thread: this reply is page 1, so the next scroll
					// load asks for page 2, and later pages carry no category.
					count = 2;
					type = "";
					paramList.add(new BasicNameValuePair("userId", sp.getInt(
							EntitySp.USERID, 0)
							+ ""));
					paramList.add(new BasicNameValuePair("action", "experts"));
					String url = "Admin";
					String response = NetworkService.getPostResult(url,
							paramList);
					Log.i("msg", response);
					return response;
				}

			}.execute("");
		}
	}

	/**
	 * on Click event
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.expert:

			Intent intent3 = new Intent(this, ExpertAllActivity.class);
			startActivity(intent3);

			break;
		case R.id.jishu:

			Intent intent2 = new Intent(this, JishuActivity.class);
			startActivity(intent2);

			break;
		// Starts the next page at once and takes the footer away; the handler puts it back if
		// pages remain.
		case R.id.load_more:
			final MyAsyncTask myTask = new MyAsyncTask(this);
			myTask.execute("");
			listview.removeFooterView(foot);
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last: {
			// The plant types have not arrived (or failed): there is nothing to list yet.
			if (datas == null) {
				break;
			}
			// Builds the popup on the first tap; on later taps it is dismissed first and then
			// shown again below.
			getPopupWindowInstance();
			mPopupWindow.showAsDropDown(v, 0, 0);
		}
			break;

		default:
			break;
		}
	}

	/** 已创建则关闭PopupWindow，否则初始化 **/
	private void getPopupWindowInstance() {
		// Dismissing here lets the caller show the same window again at the anchor.
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			return;
		} else {
			initPopuptWindow();
		}
	}

	/** 初始化PopupWindow **/
	private void initPopuptWindow() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View popupWindow = layoutInflater.inflate(R.layout.popupwindow, null);
		ListView listview = (ListView) popupWindow.findViewById(R.id.pop_list);
		// 生成适配器，数组===》ListView
		SimpleAdapter sadapter = new SimpleAdapter(this, datas,
				R.layout.popupwind_item, new String[] { "data" },
				new int[] { R.id.poptext });
		listview.setAdapter(sadapter);
		listview.setCacheColorHint(0);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Ignores positions past the end of datas.
				if (position < datas.size()) {
					// Picking a category resets first, loadfirst and count and empties Experts, so
					// the next load asks for page 1, shows the dialog and binds a new adapter.
					type = datas.get(position).get("data").toString();
					first = true;
					count = 1;
					Experts.clear();
					loadfirst = true;
					// Inside this method the local listview is the popup's list, so the activity's
					// list is named explicitly.
					ExpertsActivity.this.listview.removeFooterView(foot);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					MyAsyncTask myTask = new MyAsyncTask(
							ExpertsActivity.this);
					myTask.execute("");

					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}
			}
		});
		// Width is 200 pixels; the height wraps the items.
		mPopupWindow = new PopupWindow(popupWindow, 200,
				ViewGroup.LayoutParams.WRAP_CONTENT);// 200=宽度可适当调整
		// Focusable and outside-touchable with a background set, so the back key or a tap outside
		// closes it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x00);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down finishes the screen and reports the key as handled; every other key and
		// action gets the default handling.
		boolean returnValue = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				returnValue = true;
				break;
			default:
				returnValue = super.onKeyDown(keyCode, event);
				break;
			}
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * Fetches the plant-category names, started only from onCreate, into datas for the popup. If
	 * the reply is not success, datas stays null and the popup does not open.
	 */
	class LoadAsyncTask extends AsyncTask<String, Integer, String> {

		Context myContext;
		ProgressDialog dialog;

		public LoadAsyncTask(Context context) {
			this.myContext = context;

		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitLoadData();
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
					JSONArray array = jo.optJSONArray("data");
					// A new list is built on each success; each name comes from the PlantType
					// field.
					datas = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("data", json.getString("PlantType"));
						datas.add(map);
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ExpertsActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ExpertsActivity.this, "获取种植类别数据失败",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ExpertsActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}

		// params
		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "plantType"));
			String url = "Admin";
			String response = NetworkService.getPostResult(url, paramList);
			Log.i("msg", response);
			return response;
		}
	}

	/**
	 * Fetches page count of experts for the current type and appends it to Experts. The
	 * constructor runs on the UI thread, so the first flag is read and cleared before the task
	 * starts.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {

		Context myContext;
		ProgressDialog dialog;

		public MyAsyncTask(Context context) {
			this.myContext = context;
			// Only the first load after startup or after a category pick shows the dialog; it
			// cannot be cancelled and is dismissed in onPostExecute.
			if (first) {
				dialog = ProgressDialog.show(ExpertsActivity.this, "",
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

					if (jo.getString("total") != null
							&& !"".equals(jo.getString("total"))) {
						// Rounds up: a total of 25 gives 25 / 10 + 1 = 3 pages, a total of 20
						// gives exactly 2.
						if (Integer.parseInt(jo.getString("total")) % number == 0) {
							maxpage = Integer.parseInt(jo.getString("total"))
									/ number;
						} else {
							maxpage = Integer.parseInt(jo.getString("total"))
									/ number + 1;
						}
					} else {
						maxpage = 0;
					}
					JSONArray array = jo.optJSONArray("data");
					if (array.length() == 0) {
						Toast.makeText(ExpertsActivity.this, "没有人员在线",
								Toast.LENGTH_SHORT).show();
					}
					// This task only appends rows; a category pick empties Experts before it
					// starts the task.
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						ExpertsDTO dt = new ExpertsDTO();
						if (json.getString("id") != null
								&& !"".equals(json.getString("id"))) {
							dt.setExpertsId(Integer.parseInt(json
									.getString("id")));
						} else {
							dt.setExpertsId(0);
						}
						dt.setExpertsImage(json.getString("Photo"));
						dt.setExpertsIntroduce(json.getString("Profile"));
						dt.setExpertsName(json.getString("Name"));
						dt.setExpertType(json.getString("Profession"));
						if (json.getString("Tel") != null
								&& !"".equals(json.getString("Tel"))) {
							dt.setExpertsPhone(json.getString("Tel"));
						} else {
							dt.setExpertsPhone("");
						}
						if (json.getString("Role") != null
								&& !"".equals(json.getString("Role"))) {
							dt.setExpertRole(Integer.parseInt(json
									.getString("Role")));
						} else {
							dt.setExpertRole(0);
						}
						dt.setState(json.getString("State"));
						Experts.add(dt);
					}
					if (listview.getFooterViewsCount() > 0) {
						listview.removeFooterView(foot);
					}
					if (loadfirst) {
						loadfirst = false;
						adapter = new ExpertsAdapter(ExpertsActivity.this,
								Experts, listview);
						listview.setAdapter(adapter);
						// Rows are Experts again, also when a search was shown before.
						selectListFlag = false;
					}
					// count now names the next page; the handler compares it with maxpage.
					count++;
					// The handler reads neither the message code nor its object.
					handle.sendMessage(handle.obtainMessage(100, ""));

				} else if ("fail".equals(resultStr)) {
					Toast.makeText(ExpertsActivity.this, "没有更多记录了",
							Toast.LENGTH_SHORT).show();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ExpertsActivity.this, "获取数据失败，网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ExpertsActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ExpertsActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// Whatever the reply, the next page may be asked for again.
			loadfinish = true;
		}

		// params
		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("level", sp.getInt(
					EntitySp.LEVEL, 1)
					+ ""));
			// count and type are read on the background thread when the request is built.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));
			paramList.add(new BasicNameValuePair("type", type + ""));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(
					EntitySp.USERID, 0)
					+ ""));
			paramList.add(new BasicNameValuePair("action", "experts"));
			String url = "Admin";
			String response = NetworkService.getPostResult(url, paramList);
			Log.i("msg", response);
			return response;
		}
	}

	// adapter
	class ExpertsAdapter extends BaseAdapter {
		private Context mContext;
		private List<ExpertsDTO> list;
		/**
		 * Holder of the row being bound; getView sets it again for each row.
		 */
		public ViewHolder viewHolder = null;
		/**
		 * Each adapter creates its own loader, so every rebind starts with a new one.
		 */
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;

		public ExpertsAdapter(Context context, List<ExpertsDTO> list,
				ListView listview) {
			mContext = context;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}

		public Context getmContext() {
			return mContext;
		}

		public List<ExpertsDTO> getList() {
			return list;
		}

		public void setList(List<ExpertsDTO> list) {
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate the layout and keep their views in a holder; recycled rows are
			// blanked first so old text and icons do not show while the new ones load.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.experts_activity_item, null);
				viewHolder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.experts_image);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.experts_name);
				viewHolder.experts_introduce = (TextView) convertView
						.findViewById(R.id.experts_introduce);
				viewHolder.experts_type = (TextView) convertView
						.findViewById(R.id.experts_type);
				viewHolder.experts_phone = (ImageView) convertView
						.findViewById(R.id.experts_phone);// 添加拨号
				viewHolder.experts_mess = (ImageView) convertView
						.findViewById(R.id.experts_mess);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.image.setImageBitmap(null);
				viewHolder.experts_introduce.setText("");
				viewHolder.experts_type.setText("");
				viewHolder.tvName.setText("");
				viewHolder.experts_phone.setImageBitmap(null);
				viewHolder.experts_mess.setImageBitmap(null);
			}
			final ChangeRoundUtil util = new ChangeRoundUtil();
			viewHolder.image.setImageBitmap(null);
			// The tag records which picture this row wants; the load callback draws only while the
			// tag still matches, so a recycled row does not show another expert's picture.
			viewHolder.image.setTag(list.get(position).getExpertsImage());

			if (list.get(position).getExpertsImage() != null
					&& !""
							.equals(list.get(position).getExpertsImage().trim())) {
				// The return value goes into the shared bitmap field and is drawn below; the
				// callback handles a bitmap that arrives later.
				bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image,
						EntitySp.IMAGEPATH
								+ list.get(position).getExpertsImage(),
						new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								// Drawn only while the row still shows this expert's picture.
								if (bitmap == null || position >= list.size()
										|| !list.get(position).getExpertsImage().equals(imageView.getTag())) {
									return;
								}
								Drawable mDrawable = new BitmapDrawable(
										util.toRoundBitmap(bitmap));
								// State "1" draws in colour; any other state draws grey with
								// saturation 0.
								if (!"1".equals(list.get(position).getState())) {
									ColorMatrix cm = new ColorMatrix();
									cm.setSaturation(0);
									mDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
								}
								imageView.setImageDrawable(mDrawable);
							}
						});
			} else {
				// No picture: the bitmap of an earlier row must not be drawn here.
				bitmap = null;
				if ("1".equals(list.get(position).getState())) {
					viewHolder.image.setImageResource(R.drawable.expert);
				} else {
					Drawable mDrawable = getResources().getDrawable(
							R.drawable.expert);
					// mutate gives this drawable its own state, so the grey filter does not reach
					// other uses of the same resource.
					mDrawable.mutate();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

					mDrawable.setColorFilter(cf);
					viewHolder.image.setImageDrawable(mDrawable);
				}
			}
			// bitmap is one field shared by all rows: this row's cached picture, or null.
			if (bitmap == null) {
				// With no bitmap the default expert icon is drawn, grey unless the state is "1".
				if ("1".equals(list.get(position).getState())) {
					viewHolder.image.setImageResource(R.drawable.expert);
				} else {
					Drawable mDrawable = getResources().getDrawable(
							R.drawable.expert);
					mDrawable.mutate();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

					mDrawable.setColorFilter(cf);
					viewHolder.image.setImageDrawable(mDrawable);
				}
			} else {
				if ("1".equals(list.get(position).getState())) {
					viewHolder.image
							.setImageBitmap(util.toRoundBitmap(bitmap));
				} else {
					Drawable mDrawable = new BitmapDrawable(
							util.toRoundBitmap(bitmap));
					mDrawable.mutate();
					ColorMatrix cm = new ColorMatrix();
					cm.setSaturation(0);
					ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);

					mDrawable.setColorFilter(cf);
					viewHolder.image.setImageDrawable(mDrawable);
				}
			}

			// Tapping the picture opens the detail screen with the full profession text, unlike
			// the row click, which drops its last character.
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ExpertsActivity.this,
							ExpertDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("image", list.get(position)
							.getExpertsImage());
					bundle.putString("name", list.get(position).getExpertsName());
					bundle.putString("type", list.get(position).getExpertType());
					bundle.putString("phone", list.get(position)
							.getExpertsPhone());
					bundle.putString("profile", list.get(position)
							.getExpertsIntroduce());
					intent.putExtras(bundle);
					startActivity(intent);

				}
			});

			if (list.get(position).getExpertType() != null
					&& !"".equals(list.get(position).getExpertType())) {
				// Drops the last character of the profession as the row click does, so a
				// five-character value shows four.
				viewHolder.experts_type.setText("专精领域："
						+ list.get(position).getExpertType().toString()
								.substring(0, list.get(position).getExpertType().toString().length() - 1));
			} else {
				viewHolder.experts_type.setText("专精领域：未填写");
			}
			viewHolder.tvName.setText(list.get(position).getExpertsName());
			viewHolder.experts_introduce.setText("简介："
					+ list.get(position).getExpertsIntroduce());
			// A phone number enables both the call and the SMS icon; without one both are greyed
			// and not clickable.
			if (list.get(position).getExpertsPhone() != null
					&& !""
							.equalsIgnoreCase(list.get(position)
									.getExpertsPhone())) {
				viewHolder.experts_phone.setImageResource(R.drawable.icon_phone0);
				// Clickable is set again because a recycled row may have been disabled for an
				// expert without a phone.
				viewHolder.experts_phone.setClickable(true);
				viewHolder.experts_phone.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String vip = sp.getString(EntitySp.ISVIP, "notVip");
						if ("isVip".equalsIgnoreCase(vip)) {
							// ACTION_CALL places the call directly rather than opening the dialer;
							// only VIP users reach it.
							Intent dialIntent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:"
											+ list.get(position)
													.getExpertsPhone()));
							startActivity(dialIntent);
						} else {
							Toast.makeText(ExpertsActivity.this, "您的等级不够，不能拨打电话",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				viewHolder.experts_mess.setImageResource(R.drawable.icon_message);// 短信
				viewHolder.experts_mess.setClickable(true);
				viewHolder.experts_mess
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String vip = sp.getString(EntitySp.ISVIP,
										"notVip");
								if ("isVip".equalsIgnoreCase(vip)) {
									Intent intent = new Intent(
											ExpertsActivity.this,
											SMSMessageActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("phone", list
											.get(position).getExpertsPhone());
									intent.putExtras(bundle);
									startActivity(intent);
								} else {
									Toast.makeText(ExpertsActivity.this,
											"您的等级不够，不能发短信",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			} else {
				viewHolder.experts_phone.setImageResource(R.drawable.icon_phone02);
				viewHolder.experts_phone.setClickable(false);
				viewHolder.experts_mess.setImageResource(R.drawable.icon_message02);// 短信
				viewHolder.experts_mess.setClickable(false);
			}
			return convertView;
		}

		/**
		 * Views of one row, stored as that row's tag.
		 */
		public class ViewHolder {
			public LinearLayout layout;
			public ImageView image;
			public TextView tvName, experts_introduce, experts_type;
			public ImageView experts_phone;
			public ImageView experts_mess;
		}

	}

	/**
	 * One field shared by all rows of every adapter; getView sets it before reading it.
	 */
	private Bitmap bitmap;
	/**
	 * Created on the UI thread with the activity, so handleMessage runs there; it refreshes the
	 * rows after each page and decides the footer. With a total of 25, maxpage is 3: after page 1
	 * count is 2 and the footer is added, and after page 3 count is 4 and it is removed.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			loadfinish = true;
			if (maxpage < count) {
				listview.removeFooterView(foot);
			} else {
				listview.addFooterView(foot);
			}
		};
	};

}
