/*
 * Shows a paged list of experts fetched from the server. The user can narrow it by a plant type
 * picked from a popup, search it by text, pull it to refresh, and open an expert to chat, see
 * details, call or send a message. LoadAsyncTask fills datas with plant types for the popup, and
 * MyAsyncTask appends one page to Experts and advances count. load() replaces Experts with page 1,
 * and the search watcher fills searchlists with page 1 of matches. All of these parse the same
 * JSON reply shape. The adapter field is swapped between Experts and searchlists, and
 * selectListFlag records which one the rows come from. Paging state (count, maxpage, loadfinish)
 * and the footer view foot are shared by the scroll listener, the tasks and the Handler.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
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
import com.braremex.plantprotection.util.AsyncBitmapLoader.ImageCallBack;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.MyHeadListView.OnRefreshListener;
import com.braremex.plantprotection.util.NetworkDetector;
import com.braremex.plantprotection.util.NetworkService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back area, the filter button and a load-more view. Its fields
 * hold the paging and filter state that every background task reads or writes.
 */
public class ExpertAllActivity extends Activity implements OnClickListener {
	private MyHeadListView listview;
	private ExpertsAdapter adapter;
	/**
	 * Footer progress view. It is added while more pages remain and removed while a page loads or
	 * once none remain, so its presence is what lets the scroll listener ask for the next page.
	 */
	View foot;
	/**
	 * Browse list. The adapter wraps this same list, so clearing or appending to it changes the
	 * rows after notifyDataSetChanged. MyAsyncTask appends to it, load() clears and refills it,
	 * and picking a type clears it.
	 */
	private List<ExpertsDTO> Experts;
	private TextView last;
	private LinearLayout firstBtn;
	private PopupWindow mPopupWindow;
	/**
	 * Stays null until LoadAsyncTask succeeds. Each map holds one plant type under the key "data",
	 * which the popup's SimpleAdapter binds to its text view.
	 */
	private List<Map<String, String>> datas;
	private SharedPreferences sp;
	/**
	 * Rows shown while the search box holds text. Only page 1 of the search reply is kept here.
	 */
	private List<ExpertsDTO> searchlists;
	private EditText searchEdit;
	private ImageView errorImg;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; // 当前窗口可见项总数
	/**
	 * True while the adapter shows searchlists. Item taps read from searchlists when it is set and
	 * from Experts otherwise.
	 */
	private boolean selectListFlag = false;
	int number = 10;// 一页10条数据
	/**
	 * Next page MyAsyncTask will request. It starts at 1, rises by one after each successful page,
	 * is reset to 1 when a type is picked and is set to 2 by load(), which has just fetched page
	 * 1.
	 */
	int count = 1;// 第几页数据
	/**
	 * False while a scroll-triggered page request runs, so further idle scroll events do not start
	 * a second one.
	 */
	boolean loadfinish = true;
	/**
	 * Page count of the browse list: the reply's total divided by 10 and rounded up, or 0 when
	 * total is empty.
	 */
	int maxpage = 1;
	/**
	 * Page count of the last search reply, worked out the same way as maxpage.
	 */
	int forePage = 1;
	/**
	 * When true, the next MyAsyncTask shows a progress dialog and sets this back to false.
	 */
	private boolean first = true;
	/**
	 * When true, the next successful MyAsyncTask puts a new adapter over Experts on the list.
	 */
	private boolean loadfirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.expert_activity);
		// Keeps the soft keyboard closed on entry, even though the search box is on screen.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The "login" preferences supply the user id, level and VIP flag sent with requests or
		// checked before contact actions.
		sp = ExpertAllActivity.this.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		((TextView) findViewById(R.id.center)).setText("专家在线");
		last = (TextView) findViewById(R.id.last);
		last.setOnClickListener(this);
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		searchEdit = (EditText) findViewById(R.id.searchtitle);
		errorImg = (ImageView) findViewById(R.id.order_error);
		Experts = new ArrayList<ExpertsDTO>();
		searchlists = new ArrayList<ExpertsDTO>();

		// Both tasks start before listview is looked up. This works because their results are
		// handled in onPostExecute, which runs on the UI thread only after onCreate has returned.
		LoadAsyncTask myTask1 = new LoadAsyncTask(this);
		myTask1.execute("");

		// With count 1, type "" and first true, this request loads page 1 unfiltered behind the
		// progress dialog.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");

		foot = getLayoutInflater().inflate(R.layout.progress, null);
		listview = (MyHeadListView) findViewById(R.id.expertlist);
		// A transparent cache color hint stops the list from drawing a solid background behind
		// rows while scrolling.
		listview.setCacheColorHint(0);
		listview.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// No page has arrived yet, so there is nothing to page past.
				if (adapter == null) return;
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				// With 10 experts, itemsLastIndex is 9 and lastIndex is 10. That is the value
				// visibleLastIndex takes when the footer is the last visible row.
				int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

				// Worked case: header at 0, experts at 1 to 10, footer at 11. With
				// firstVisibleItem 5 and 7 rows visible, visibleLastIndex = 7 + 5 - 2 = 10 =
				// lastIndex, so the next page is loaded. Without a footer, the last visible row
				// gives 9 and nothing loads.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& visibleLastIndex == lastIndex && loadfinish) {
					// 如果是自动加载,可以在这里放置异步加载数据的代码
					MyAsyncTask myTask = new MyAsyncTask(
							ExpertAllActivity.this);
					// Set before execute. It is set back to true in onPostExecute and in handle.
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleCount, int totalItemCount) {
				visibleItemCount = visibleCount;// 这里是当前页面所显示的项数，这里需要注意，并非总共加载进来的项数，而且当前显示的项数，假如你总共就20项，而屏幕一页只能显示10项，那么这里为10
				visibleLastIndex = visibleItemCount + firstVisibleItem - 2;// 这里重0索引为开始,索引总和应-1.这里headview加进来算一项，所以在-1的基础之上再-1.这里一共-2就很明显了
				listview.firstItemIndex = firstVisibleItem;
			}
		});

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header occupies adapter position 0, so this shifts positions onto list
				// indexes.
				position=position-1;
				// The refresh header gives -1 and the loading footer the list's size.
				if (position < 0 || position >= (selectListFlag ? searchlists : Experts).size()) return;
				if (selectListFlag) {
					// Non-VIP users get a toast instead of a chat for experts whose role is 4. VIP
					// users can open a chat with any expert.
					String vip=sp.getString(EntitySp.ISVIP, "notVip");
						if (!"isVip".equalsIgnoreCase(vip)) {
							// The int role is turned into a string before it is compared with "4".
							if ("4".equals(searchlists.get(position).getExpertRole() + "")) {
								Toast.makeText(ExpertAllActivity.this,
										"等级不够,不能咨询专家", Toast.LENGTH_SHORT).show();
							}else{
								Intent intent = new Intent(ExpertAllActivity.this,
										ChartActivity.class);

								Bundle bundle = new Bundle();
								bundle.putInt("id", searchlists.get(position)
										.getExpertsId());
								bundle.putString("image", searchlists.get(position)
										.getExpertsImage());
								bundle.putString("name", searchlists.get(position)
										.getExpertsName());
								// The stored type has its last character dropped. For example, a
								// 5-character value becomes substring(0, 4). An empty type is
								// passed as "".
								if (searchlists.get(position).getExpertType().length() > 0) {
									bundle.putString(
											"type",
											searchlists
													.get(position)
													.getExpertType()
													.substring(
															0,
															searchlists.get(position)
																	.getExpertType()
																	.length() - 1));
								} else {
									bundle.putString("type", "");

								}

								bundle.putString("phone", searchlists.get(position)
										.getExpertsPhone());
								bundle.putString("profile", searchlists.get(position)
										.getExpertsIntroduce());
								intent.putExtras(bundle);

								startActivity(intent);
							}

						} else {

							// VIP users go straight to ChartActivity with the same extras as
							// above.
							Intent intent = new Intent(ExpertAllActivity.this,
									ChartActivity.class);

							Bundle bundle = new Bundle();
							bundle.putInt("id", searchlists.get(position)
									.getExpertsId());
							bundle.putString("image", searchlists.get(position)
									.getExpertsImage());
							bundle.putString("name", searchlists.get(position)
									.getExpertsName());
							if (searchlists.get(position).getExpertType().length() > 0) {
								bundle.putString(
										"type",
										searchlists
												.get(position)
												.getExpertType()
												.substring(
														0,
														searchlists.get(position)
																.getExpertType()
																.length() - 1));
							} else {
								bundle.putString("type", "");

							}

							bundle.putString("phone", searchlists.get(position)
									.getExpertsPhone());
							bundle.putString("profile", searchlists.get(position)
									.getExpertsIntroduce());
							intent.putExtras(bundle);

							startActivity(intent);
						}

				} else {
					// Same rules as the search branch, applied to the browse list.
					String vip=sp.getString(EntitySp.ISVIP, "notVip");
					if (!"isVip".equalsIgnoreCase(vip)) {
						if ("4".equals(Experts.get(position).getExpertRole() + "")) {
							Toast.makeText(ExpertAllActivity.this, "等级不够,不能咨询专家", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(ExpertAllActivity.this,
									ChartActivity.class);

							Bundle bundle = new Bundle();
							bundle.putInt("id", Experts.get(position)
									.getExpertsId());
							bundle.putString("image", Experts.get(position)
									.getExpertsImage());
							bundle.putString("name", Experts.get(position)
									.getExpertsName());
							if (Experts.get(position).getExpertType().length() > 0) {
								bundle.putString(
										"type",
										Experts.get(position)
												.getExpertType()
												.substring(
														0,
														Experts.get(position)
																.getExpertType()
																.length() - 1));
							} else {
								bundle.putString("type", "");

							}

							bundle.putString("phone", Experts.get(position)
									.getExpertsPhone());
							bundle.putString("profile", Experts.get(position)
									.getExpertsIntroduce());
							intent.putExtras(bundle);

							startActivity(intent);
						}

					} else {

						Intent intent = new Intent(ExpertAllActivity.this,
								ChartActivity.class);

						Bundle bundle = new Bundle();
						bundle.putInt("id", Experts.get(position).getExpertsId());
						bundle.putString("image", Experts.get(position)
								.getExpertsImage());
						bundle.putString("name", Experts.get(position)
								.getExpertsName());
						if (Experts.get(position).getExpertType().length() > 0) {
							bundle.putString(
									"type",
									Experts.get(position)
											.getExpertType()
											.substring(
													0,
													Experts.get(position)
															.getExpertType().length() - 1));
						} else {
							bundle.putString("type", "");

						}

						bundle.putString("phone", Experts.get(position)
								.getExpertsPhone());
						bundle.putString("profile", Experts.get(position)
								.getExpertsIntroduce());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}

			}
		});
		
		// Each text change resets the results. Non-empty text starts a fresh search request, and
		// empty text puts the browse list back.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count1) {
				// Old results disappear at once while the new request is in flight. If the adapter
				// still wraps Experts, the notify call just redraws it.
				searchlists.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (s.length() != 0) {
					errorImg.setVisibility(View.VISIBLE);
					// Tapping the clear icon empties the box, which runs this watcher again with
					// empty text and restores the browse list.
					errorImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							searchEdit.setText("");
						}
					});
					// Each task keeps and sends the text it was started for; a reply for text
					// the box no longer holds is dropped.
					synchronized (ExpertAllActivity.this) {

						search_s = s.toString();

						AsyncTask<String, Integer, String> at = new AsyncTask<String, Integer, String>() {
							String text = search_s;

							@Override
							protected String doInBackground(String... params) {
								// Any exception leaves resultData null. The parse in onPostExecute
								// then fails and ends in the catch block that shows the network
								// toast.
								String resultData = null;
								try {
									resultData = InitData();
								} catch (Exception e) {
								}
								return resultData;
							}

							@Override
							protected void onPostExecute(String result) {
								if (!text.equals(searchEdit.getText().toString())) {
									return;
								}
								System.out.print(result);
								try {
									JSONObject jo = new JSONObject(result);
									String resultStr = jo.getString("result");
									if ("success".equals(resultStr)) {

										// total is turned into a page count by rounding up to
										// whole tens. For example, 23 gives 23 / 10 + 1 = 3 and 20
										// gives 2.
										if (jo.getString("total") != null
												&& !"".equals(jo.getString("total"))) {

											if (Integer.parseInt(jo
													.getString("total")) % 10 == 0) {
												forePage = Integer
														.parseInt(jo
																.getString("total")) / 10;
											} else {
												forePage = Integer
														.parseInt(jo
																.getString("total")) / 10 + 1;
											}

										} else {
											forePage = 0;
										}

										JSONArray array = jo
												.optJSONArray("data");
										// An empty array still falls through, so the list is shown
										// empty after the toast.
										if (array.length() == 0) {
											Toast.makeText(
													ExpertAllActivity.this,
													"没有人员在线",
													Toast.LENGTH_SHORT).show();
										}
										// A search shows only page 1, so the footer would never
										// lead anywhere.
										listview.removeFooterView(foot);
										searchlists.clear();
										for (int i = 0; i < array.length(); i++) {
											JSONObject json = array
													.optJSONObject(i);
											ExpertsDTO dt = new ExpertsDTO();

											if (json.getString("id") != null
													&& !"".equals(json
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
													&& !"".equals(json
															.getString("Tel"))) {
												dt.setExpertsPhone(json
														.getString("Tel"));
											} else {
												dt.setExpertsPhone("");
											}

											if (json.getString("Role") != null
													&& !"".equals(json
															.getString("Role"))) {
												dt.setExpertRole(Integer
														.parseInt(json
																.getString("Role")));
											} else {
												dt.setExpertRole(0);
											}
											dt.setState(json.getString("State"));

											searchlists.add(dt);

										}

										// A new adapter over searchlists replaces whichever one
										// was shown, and selectListFlag routes taps to
										// searchlists.
										adapter = new ExpertsAdapter(
												ExpertAllActivity.this,
												searchlists, listview);
										listview.setAdapter(adapter);
										selectListFlag = true;

									} else if ("fail".equals(resultStr)) {
										searchlists.clear();
										listview.removeFooterView(foot);
										adapter = new ExpertsAdapter(
												ExpertAllActivity.this,
												searchlists, listview);
										listview.setAdapter(adapter);
									} else if ("405".equals(resultStr)) {
										Toast.makeText(ExpertAllActivity.this,
												"获取数据失败，网络连接超时",
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ExpertAllActivity.this,
												"暂无数据", Toast.LENGTH_SHORT)
												.show();
									}

								} catch (Exception e) {
									System.out.print(e);
									Toast.makeText(ExpertAllActivity.this,
											"网络不稳定,请稍后再试",
											Toast.LENGTH_SHORT).show();
								}

							}

							// Sends the level (default 1), page 1, the captured search text, the
							// action and the user id (default 0). No type parameter is sent.
							protected String InitData() {
								List<NameValuePair> paramList = new ArrayList<NameValuePair>();
								paramList.add(new BasicNameValuePair("level",
										sp.getInt(EntitySp.LEVEL, 1) + ""));
								// A search always starts at page 1.
								paramList.add(new BasicNameValuePair("pageNum",
										"1"));
								paramList.add(new BasicNameValuePair("search",
										text));
								paramList.add(new BasicNameValuePair("action",
										"expertall"));
								paramList.add(new BasicNameValuePair("userId", sp.getInt(
										EntitySp.USERID, 0)
										+ ""));
								String url = "Admin";
								String result = NetworkService
										.getPostResult(url, paramList);
								Log.i("msg", result);
								return result;
							}
						};
						// 任务启动
						at.execute("");
					}
				} else {
					// Empty text: hide the clear icon and show Experts again.
					errorImg.setVisibility(View.GONE);
					adapter = new ExpertsAdapter(ExpertAllActivity.this,
							Experts, listview);
					// A footer is shown only when more browse pages remain. For example, with
					// maxpage 3 and count 2 (page 1 loaded) it is added, unless it is already
					// there.
					if (maxpage == 1) {
						listview.removeFooterView(foot);
					} else if (count <= maxpage && listview.getFooterViewsCount() == 0)
						listview.addFooterView(foot);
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
		
		// Pull-to-refresh goes through load() with the one-second wait.
		listview.setonRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				isRestart = false;
				load();

			}
		});
		
	}

	/**
	 * Set by onRestart so that load() skips its one-second wait. The refresh listener clears it
	 * again.
	 */
	private boolean isRestart = false;

	@Override
	protected void onRestart() {
		super.onRestart();
		isRestart = true;

		// Coming back to this screen reloads page 1 and replaces the list.
		load();

	}

	/**
	 * Reloads page 1 of the unfiltered browse list in place of Experts. With no network it only
	 * shows a toast and closes the refresh header.
	 */
	public void load() {
		boolean networkState = NetworkDetector.detect(ExpertAllActivity.this);
		if (!networkState) {
			Toast.makeText(ExpertAllActivity.this, "网络不可用，请检测网络连接状态！",
					Toast.LENGTH_SHORT).show();
			listview.onRefreshComplete();
		} else {

			// If the box held text, clearing it runs the watcher's empty-text branch, which
			// switches the rows back to Experts before page 1 is fetched.
			searchEdit.setText("");

			AsyncTask<String, Integer, String> at = new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try {
						resultData = InitData();
						// The wait applies only to pull-to-refresh, not to a reload from
						// onRestart.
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

								if (Integer.parseInt(jo.getString("total")) % 10 == 0) {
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
							if (array.length() == 0) {
								Toast.makeText(ExpertAllActivity.this, "没有专家在线",
										Toast.LENGTH_SHORT).show();
							}

							// Experts is emptied only once a success reply arrives, so a failed
							// reload leaves the old rows on screen.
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
								dt.setExpertsPhone(json.getString("Tel"));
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
							// The adapter that already wraps Experts picks up the new rows.
							adapter.notifyDataSetChanged();

							listview.onRefreshComplete();
							// More than one page means scrolling to the footer should load page 2.
							if (maxpage > 1) {
								listview.addFooterView(foot);
							}

						} else if ("fail".equals(resultStr)) {
							Toast.makeText(ExpertAllActivity.this, "获取数据失败",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else if ("405".equals(resultStr)) {
							Toast.makeText(ExpertAllActivity.this,
									"获取数据失败，网络连接超时", Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						} else {
							Toast.makeText(ExpertAllActivity.this, "暂无数据",
									Toast.LENGTH_SHORT).show();
							listview.onRefreshComplete();
						}

					} catch (Exception e) {
						System.out.print(e);
						Toast.makeText(ExpertAllActivity.this, "网络不稳定,请稍后再试",
								Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}

				}

				protected String InitData() {
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("pageNum", "1"));
					// Page 1 is fetched here, so the next scroll load asks for page 2. The type is
					// reset, so later pages are unfiltered like this one.
					count = 2;
					type = "";
					paramList.add(new BasicNameValuePair("userId", sp.getInt(
							EntitySp.USERID, 0)
							+ ""));
					paramList.add(new BasicNameValuePair("action", "expertall"));
					String url = "Admin";
					String result = NetworkService.getPostResult(url, paramList);
					Log.i("msg", result);

					return result;
				}
			};
			// 任务启动
			at.execute("");

		}

	}

	/**
	 * Opens the URL's stream and decodes it into a Drawable. It returns null when decoding yields
	 * nothing or an IOException is caught and logged. It opens a network connection, so it must
	 * run off the UI thread.
	 */
	private Drawable loadImageFromNetwork(String imageUrl) {
		Drawable drawable = null;
		try {
			drawable = Drawable.createFromStream(
					new URL(imageUrl).openStream(), "image.jpg");
		} catch (IOException e) {
			Log.d("test", e.getMessage());
		}
		if (drawable == null) {
			Log.d("test", "null drawable");
		} else {
			Log.d("test", "not null drawable");
		}

		return drawable;
	}

	/**
	 * Adapter over whichever list it is given. It keeps the reference without copying, so changes
	 * the activity makes to that list show after notifyDataSetChanged.
	 */
	class ExpertsAdapter extends BaseAdapter {

		private Context mContext;
		private List<ExpertsDTO> list;
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;

		public Context getmContext() {
			return mContext;
		}

		public List<ExpertsDTO> getList() {
			return list;
		}

		public void setList(List<ExpertsDTO> list) {
			this.list = list;
		}

		public ExpertsAdapter(Context mContext, List<ExpertsDTO> list,
				ListView listview) {
			super();
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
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

			// Row ids are just positions.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// viewHolder is an adapter field that is reassigned on every call, so the callbacks
			// below use their own ImageView or position rather than this field.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.experts_activity_item, null);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.experts_image);
				viewHolder.tvName = (TextView) convertView
						.findViewById(R.id.experts_name);
				viewHolder.experts_introduce = (TextView) convertView
						.findViewById(R.id.experts_introduce);
				viewHolder.experts_type = (TextView) convertView
						.findViewById(R.id.experts_type);
				viewHolder.experts_phone = (ImageView) convertView
						.findViewById(R.id.experts_phone);
				viewHolder.experts_mess = (ImageView) convertView
						.findViewById(R.id.experts_mess);
				convertView.setTag(viewHolder);

			} else {
				// A recycled row is blanked first, so text or a picture from another expert does
				// not linger while the new values are set.
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.experts_type.setText("");
				viewHolder.experts_introduce.setText("");
				viewHolder.tvName.setText("");
				viewHolder.image.setImageBitmap(null);

			}

			viewHolder.image.setImageBitmap(null);

			// The tag records which picture this row wants. When a recycled row is rebound, its
			// tag changes and the check in imageLoad drops the earlier load's bitmap.
			viewHolder.image.setTag(list.get(position).getExpertsImage());

			ChangeRoundUtil util = new ChangeRoundUtil();

			// A non-blank image name is loaded from EntitySp.IMAGEPATH plus that name. A blank
			// name goes to the placeholder branch at the end.
			if (list.get(position).getExpertsImage() != null
					&& !"".equals(list.get(position).getExpertsImage().trim())) {

				// The code treats a null return as not yet available and shows the placeholder.
				// imageLoad draws the bitmap if it arrives later.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(
						viewHolder.image, EntitySp.IMAGEPATH
								+ list.get(position).getExpertsImage(),
						new ImageCallBack() {

							public void imageLoad(
									ImageView imageView, final Bitmap bitmap) {
								// Drawn only while the row still shows this expert's picture.
								if (bitmap == null || position >= list.size()
										|| !list.get(position).getExpertsImage().equals(imageView.getTag())) {
									return;
								}
								Drawable mDrawable = new BitmapDrawable(
										util.toRoundBitmap(bitmap));
								// Any state other than "1" is drawn in greyscale by setting the
								// color matrix saturation to 0.
								if (!"1".equals(list.get(position).getState())) {
									ColorMatrix cm = new ColorMatrix();
									cm.setSaturation(0);
									mDrawable.setColorFilter(new ColorMatrixColorFilter(cm));
								}
								imageView.setImageDrawable(mDrawable);
							}

						});

				if (bitmap == null) {
					if ("1".equals(list.get(position).getState())) {
						viewHolder.image.setImageResource(R.drawable.expert);
					} else {
						Drawable mDrawable = getResources().getDrawable(
								R.drawable.expert);
						// mutate() gives this drawable its own state, so the grey filter is not
						// shared with other rows that use the same resource.
						mDrawable.mutate();

						ColorMatrix cm = new ColorMatrix();
						cm.setSaturation(0);
						ColorMatrixColorFilter cf = new ColorMatrixColorFilter(
								cm);

						mDrawable.setColorFilter(cf);

						viewHolder.image.setImageDrawable(mDrawable);
					}

				} else {

					if ("1".equals(list.get(position).getState())) {
						viewHolder.image.setImageBitmap(util
								.toRoundBitmap(bitmap));
					} else {
						Drawable mDrawable = new BitmapDrawable(
								util.toRoundBitmap(bitmap));
						mDrawable.mutate();

						ColorMatrix cm = new ColorMatrix();
						cm.setSaturation(0);
						ColorMatrixColorFilter cf = new ColorMatrixColorFilter(
								cm);

						mDrawable.setColorFilter(cf);

						viewHolder.image.setImageDrawable(mDrawable);
					}

				}

			} else {
				// No image name: the placeholder is used, greyed when the state is not "1".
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

			}

			// Tapping the picture opens ExpertDetailActivity. The type is passed there untrimmed,
			// unlike the chat extras, which drop the last character.
			viewHolder.image.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ExpertAllActivity.this,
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

			// The type is shown with its last character dropped. A null or empty type shows the
			// fixed unfilled text instead.
			if (list.get(position).getExpertType() != null
					&& !"".equals(list.get(position).getExpertType())) {

				viewHolder.experts_type.setText("专精领域："
						+ list.get(position)
								.getExpertType()
								.toString()
								.substring(
										0,
										list.get(position).getExpertType()
												.toString().length() - 1));
			} else {

				viewHolder.experts_type.setText("专精领域：未填写");
			}

			viewHolder.tvName.setText(list.get(position).getExpertsName());

			viewHolder.experts_introduce.setText("简介："
					+ list.get(position).getExpertsIntroduce());

			// Call and message icons are active only when a phone number is present, and both are
			// gated on the VIP flag when tapped.
			if (list.get(position).getExpertsPhone() != null
					&& !"".equalsIgnoreCase(list.get(position)
							.getExpertsPhone())) {
				viewHolder.experts_phone.setImageResource(R.drawable.icon_phone0);
				viewHolder.experts_phone.setClickable(true);

				viewHolder.experts_phone
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								String vip=sp.getString(EntitySp.ISVIP, "notVip");
								if (!"isVip".equalsIgnoreCase(vip)) {
									Toast.makeText(ExpertAllActivity.this,
											"您的等级不够，不能拨打电话", Toast.LENGTH_SHORT).show();
								} else {
									// ACTION_CALL places the call without the dialer's
									// confirmation, which needs the CALL_PHONE permission.
									Intent dialIntent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:"
													+ list.get(position)
															.getExpertsPhone()));
									startActivity(dialIntent);
								}
							}
						});

				viewHolder.experts_mess
						.setImageResource(R.drawable.icon_message);
				viewHolder.experts_mess.setClickable(true);

				viewHolder.experts_mess.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String vip=sp.getString(EntitySp.ISVIP, "notVip");
						if (!"isVip".equalsIgnoreCase(vip)) {
							Toast.makeText(ExpertAllActivity.this,
									"您的等级不够，不能发短信", Toast.LENGTH_SHORT).show();
						} else {

							Intent intent = new Intent(ExpertAllActivity.this,
									SMSMessageActivity.class);

							Bundle bundle = new Bundle();
							bundle.putString("phone",
									list.get(position).getExpertsPhone());
							intent.putExtras(bundle);

							startActivity(intent);
						}

					}
				});

			} else {
				// setClickable(false) keeps a listener left over from a recycled row from firing
				// on this one.
				viewHolder.experts_phone.setImageResource(R.drawable.icon_phone02);
				viewHolder.experts_phone.setClickable(false);

				viewHolder.experts_mess
						.setImageResource(R.drawable.icon_message02);
				viewHolder.experts_mess.setClickable(false);
			}

			return convertView;
		}

		public ViewHolder viewHolder = null;

		public class ViewHolder {
			public ImageView image;
			public TextView tvName;
			public TextView experts_introduce;
			public TextView experts_type;
			private ImageView experts_phone;
			private ImageView experts_mess;
		}
	}

	private int notixposition;

	/**
	 * Finishes a page load on the UI thread. MyAsyncTask removes the footer just before sending
	 * this message, so re-adding it here does not stack a second copy.
	 */
	Handler handle = new Handler() {

		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();

			loadfinish = true;
			// count is already the next page. For example, with maxpage 3, after page 3 count is 4
			// > 3 and the footer goes; after page 2 count is 3 and the footer comes back.
			if (maxpage < count) {
				listview.removeFooterView(foot);
			} else
				listview.addFooterView(foot);

		}

	};
	/**
	 * Latest search text. Each search task copies it into its own field when created.
	 */
	private String search_s = "";

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A load-more view asks for the next page and hides the footer while it loads.
		case R.id.load_more: {
			MyAsyncTask myTask = new MyAsyncTask(ExpertAllActivity.this);
			myTask.execute("");
			listview.removeFooterView(foot);
		}
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last: {
			// The plant types have not arrived (or failed): there is nothing to list yet.
			if (datas == null) {
				break;
			}
			getPopupWindowInstance();
			mPopupWindow.showAsDropDown(v, 0, 0);
		}
			break;
		}

	}

	/**
	 * Builds the popup once. Later taps close a showing popup first, and the caller then shows it
	 * again below the button.
	 */
	private void getPopupWindowInstance() {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	/**
	 * Plant type sent with each browse page request. "" sends no filter, and load() resets it to
	 * that.
	 */
	private String type = "";

	private void initPopuptWindow() {

		View popupWindow = LayoutInflater.from(this).inflate(
				R.layout.popupwindow, null);
		// This local listview shadows the activity's field, which is why the click handler goes
		// through ExpertAllActivity.this.listview.
		ListView listview = (ListView) popupWindow.findViewById(R.id.pop_list);
		SimpleAdapter sadapter = new SimpleAdapter(ExpertAllActivity.this,
				datas, R.layout.popupwind_item, new String[] { "data" },
				new int[] { R.id.poptext });
		listview.setAdapter(sadapter);
		listview.setCacheColorHint(0);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Picking a type restarts paging: count goes back to page 1, first brings the
				// progress dialog back, loadfirst makes a new adapter, and the list is cleared
				// before the request.
				if (position < datas.size()) {
					// The picked map's "data" entry becomes the type filter.
					type = datas.get(position).get("data").toString();
					first = true;
					count = 1;
					Experts.clear();
					loadfirst = true;
					ExpertAllActivity.this.listview.removeFooterView(foot);
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					MyAsyncTask myTask = new MyAsyncTask(ExpertAllActivity.this);
					myTask.execute("");

					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
				}

			}

		});
		// Fixed width of 200 pixels with wrapping height. Being focusable and outside-touchable
		// lets taps elsewhere close it.
		mPopupWindow = new PopupWindow(popupWindow, 200,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// A fully transparent background is set because older Android versions only dismiss a
		// PopupWindow on outside touches when it has a background.
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
	}

	/**
	 * Fetches the plant-type list once at start-up for the filter popup.
	 */
	class LoadAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public LoadAsyncTask(Context context) {
			myContext = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String resultData = null;
			try {
				resultData = InitLoadData();
				// Waits one second after fetching. If the wait is interrupted, the already fetched
				// result is kept. If the fetch itself throws, the result stays null and the parse
				// later fails into the catch.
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

					JSONArray array = jo.optJSONArray("data");

					// Each success builds a new list. The popup, once built, keeps the list it was
					// given.
					datas = new ArrayList<Map<String, String>>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.optJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("data", "" + json.getString("PlantType"));
						datas.add(map);
					}
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ExpertAllActivity.this, "网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ExpertAllActivity.this, "获取种植类别数据失败",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ExpertAllActivity.this, "网络不稳定,请稍后再试",
						Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

		}

		protected String InitLoadData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "plantType"));

			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);

			return result;
		}
	}

	/**
	 * Loads page count with the current type and appends its rows to Experts. It has to be created
	 * on the UI thread, since the constructor may show the progress dialog.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String> {
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context) {
			myContext = context;
			if (first) {

				dialog = ProgressDialog.show(ExpertAllActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				// This overrides the cancelable flag passed to show, so the back key cannot close
				// the dialog while the page loads.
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
				if ("success".equals(resultStr)) {

					if (jo.getString("total") != null
							&& !"".equals(jo.getString("total"))) {

						// Same rounding as elsewhere: a total of 35 gives 3 + 1 = 4 pages, and 40
						// gives 4.
						if (Integer.parseInt(jo.getString("total")) % 10 == 0) {
							maxpage = Integer.parseInt(jo.getString("total")) / 10;
						} else {
							maxpage = Integer.parseInt(jo.getString("total")) / 10 + 1;
						}

					} else {
						maxpage = 0;
					}

					JSONArray array = jo.optJSONArray("data");

					if (array.length() == 0) {
						Toast.makeText(ExpertAllActivity.this, "没有专家在线",
								Toast.LENGTH_SHORT).show();
					}

					// Rows are appended, not replaced. Callers that want a fresh list clear
					// Experts beforehand.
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
						dt.setExpertsPhone(json.getString("Tel"));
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

					// The footer comes off here, and handle puts it back if more pages remain.
					if (listview.getFooterViewsCount() > 0) {
						listview.removeFooterView(foot);
					}

					// Only the first success after start-up or a type pick builds a new adapter.
					// Later pages reach the screen through notifyDataSetChanged in handle.
					if (loadfirst) {
						loadfirst = false;

						adapter = new ExpertsAdapter(ExpertAllActivity.this,
								Experts, listview);

						listview.setAdapter(adapter);
						// Rows are Experts again, also when a search was shown before.
						selectListFlag = false;
					}

					// count advances only on success, so after a failure the same page is asked
					// for again.
					count++;
					// The Handler ignores the message code and object; only the fact that a
					// message arrives matters.
					handle.sendMessage(handle.obtainMessage(100, ""));
				} else if ("fail".equals(resultStr)) {
					Toast.makeText(ExpertAllActivity.this, "暂无数据",
							Toast.LENGTH_SHORT).show();
				} else if ("405".equals(resultStr)) {
					Toast.makeText(ExpertAllActivity.this, "获取数据失败，网络连接超时",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ExpertAllActivity.this, "暂无专家在线",
							Toast.LENGTH_SHORT).show();
				}

			} catch (Exception e) {
				System.out.print(e);
				Toast.makeText(ExpertAllActivity.this, "网络不稳定,请稍后再试",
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

		protected String InitData() {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			// Sends the page number, the type ("" for none), the user id (default 0) and the
			// action.
			paramList.add(new BasicNameValuePair("pageNum", count + ""));
			paramList.add(new BasicNameValuePair("type", type + ""));
			paramList.add(new BasicNameValuePair("userId", sp.getInt(
					EntitySp.USERID, 0)
					+ ""));
			paramList.add(new BasicNameValuePair("action", "expertall"));

			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);

			return result;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Back finishes the screen on the key-down event. Every other key, or any other action,
		// goes to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				ExpertAllActivity.this.finish();
				b = true;
			} else {
				b = super.onKeyDown(keyCode, event);
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
