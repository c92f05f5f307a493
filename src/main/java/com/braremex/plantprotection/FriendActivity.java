/*
 * Shows a paged list of farmer friend circles, fetched from the server by posting action "friend"
 * with a pageNum, and opens a circle's detail screen when a row is tapped. MyAsyncTask requests
 * the page held in count and appends its rows to friends. On its first success it attaches the
 * adapter, and it then posts a message whose handler redraws the list, clears the loadfinish guard
 * and shows or hides the footer against maxpage. Stopping a scroll at the end starts the next
 * page, while pull-to-refresh and the refresh text reload from page 1. These paths share friends,
 * count, maxpage and the first/loadfirst flags.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.FriendDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyDialog;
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
 * 农友圈
 */
public class FriendActivity extends Activity implements View.OnClickListener {
	private MyHeadListView listview; 

	private FridentAdapter adapter;
	/**
	 * Backing list shared with the adapter; every load adds to or clears this same object, and the
	 * adapter sees the change after notifyDataSetChanged.
	 */
	private List<FriendDTO> friends;
	private Button back;
	private TextView last,fanhui;
	private LinearLayout firstBtn;
	/**
	 * Read from the launching intent's "type" extra. A value of 1 shows the back controls and
	 * makes the back key close the screen; any other value turns fanhui into a refresh control.
	 */
	int type;

	View foot;
	int number = 10;
	/**
	 * Next page number to request; it starts at 1, grows by one after each successful MyAsyncTask,
	 * and pull-to-refresh sets it to 2 after refetching page 1.
	 */
	int count = 1;
	/**
	 * False while a scroll-triggered load runs, so repeated idle events at the list end don't
	 * start overlapping requests.
	 */
	boolean loadfinish = true;
	/**
	 * Page count derived from the server's total at ten rows per page; it is compared with count
	 * to decide whether the footer stays.
	 */
	int maxpage = 1;

	private int visibleLastIndex = 0; // 最后的可视项索引
	private int visibleItemCount; 
	private SharedPreferences sp;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_activity);
		ExitApplication.getInstance().addActivity(this);
		friends = new ArrayList<FriendDTO>();	
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		((TextView)findViewById(R.id.center)).setText("农友圈");
		
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.pen);
		last.setOnClickListener(this);
		back = (Button) findViewById(R.id.back);
		back.setVisibility(View.INVISIBLE);

		fanhui = (TextView) findViewById(R.id.fanhui);
		Intent i = this.getIntent();
		// getExtras() is read without a check, so the starting intent must carry extras.
		type = i.getExtras().getInt("type");
		if (type == 1)
		{
			fanhui.setText("返回");
			fanhui.setVisibility(View.VISIBLE);
			back.setVisibility(View.VISIBLE);
			
			firstBtn = (LinearLayout) findViewById(R.id.fore);
			firstBtn.setOnClickListener(this);
		}
		else 
		{
			fanhui.setText("刷新");
			fanhui.setOnClickListener(this);
			fanhui.setVisibility(View.GONE);
		}
		// Starts the first page load; first is still true, so this task shows the progress dialog.
		MyAsyncTask myTask = new MyAsyncTask(this);
		myTask.execute("");
		foot = getLayoutInflater().inflate(R.layout.progress, null);
		// 获取listview
		listview = (MyHeadListView) findViewById(R.id.friend_list);
		listview.setCacheColorHint(0);
		listview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Scroll events can arrive before the first successful load has created the
				// adapter.
				if (adapter == null) return;
				int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
				// Example: with 10 rows loaded lastIndex is 10, so a load starts once
				// firstVisibleItem plus visibleCount reaches 12 while the list is idle.
				int lastIndex = itemsLastIndex + 1;

				// A page load starts only when scrolling stops with the last row in view and no
				// page load is running.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex && loadfinish)
				{
					MyAsyncTask myTask = new MyAsyncTask(FriendActivity.this);
					loadfinish = false;
					myTask.execute("");
					Log.i("LOADMORE", "loading...");
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleCount, int totalItemCount)
			{
				visibleItemCount = visibleCount;
				visibleLastIndex = visibleItemCount + firstVisibleItem - 2;
				listview.firstItemIndex=firstVisibleItem;
			}

		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(FriendActivity.this, FriendItemActivity.class);
				Bundle bundle = new Bundle();
				// Row positions run one ahead of indices in friends, so position 1 maps to
				// friends.get(0); position 0 and positions past the data, such as the footer, are
				// ignored.
				if (position - 1 < 0 || position - 1 >= friends.size())
					return;
				bundle.putString("title", friends.get(position - 1).getFriendTitle());
				bundle.putInt("id", friends.get(position - 1).getFriendId());
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		// Pull-to-refresh fetches page 1 in its own task and calls onRefreshComplete on every
		// outcome, so the refresh state always ends.
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				boolean networkState = NetworkDetector.detect(FriendActivity.this);

				if (!networkState)
				{
					Toast.makeText(FriendActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
					listview.onRefreshComplete();
				}
				else
				{
					new AsyncTask<String, Integer, String>()
					{

						@Override
						protected String doInBackground(String... params)
						{
							String resultData = null;
							try
							{
								// Any exception here is swallowed and leaves resultData null;
								// parsing that null then fails in onPostExecute and lands in its
								// catch branch.
								resultData = InitData();
								Thread.sleep(1000);
							}
							catch (Exception e)
							{

							}
							return resultData;
						}

						@Override
						protected void onPostExecute(String result)
						{
							System.out.print(result);
							try
							{
								JSONObject jo = new JSONObject(result);
								String resultStr = jo.getString("result");
								// maxpage rounds up: a total of 25 gives 25 % 10 = 5, so 25 / 10 +
								// 1 = 3 pages, while 30 gives exactly 3 and an empty total gives
								// 0. Unlike MyAsyncTask, this runs before result is checked.
								if (jo.getString("total") != null && !"".equals(jo.getString("total")))
								{
									if (Integer.parseInt((jo.getString("total"))) % 10 == 0)
										maxpage = Integer.parseInt((jo.getString("total"))) / 10;
									else
										maxpage = Integer.parseInt((jo.getString("total"))) / 10 + 1;
								}
								else
									maxpage = 0;
									
								if ("success".equals(resultStr))
								{
									JSONArray array = jo.optJSONArray("data");
									// The list is cleared only after a success result arrives, so
									// a failed refresh keeps the rows already shown.
									friends.clear();
							    	// The footer is removed first and re-added only when more than
							    	// one page exists, so this path doesn't add a second copy.
							    	listview.removeFooterView(foot);//移除脚部；
									for (int i = 0; i < array.length(); i++)
									{										
										JSONObject json = array.optJSONObject(i);
										// 实例化一套面板； 植入数据；
										FriendDTO dto = new FriendDTO();
										dto.setFriendId(Integer.parseInt(json.getString("id")));
										dto.setFriendImage(json.getString("Pic"));
										dto.setFriendContent(json.getString("Profile"));
										dto.setModerator(json.getString("Creator"));
										dto.setTopic(json.getString("Topics"));
										dto.setFriendTitle(json.getString("Name"));

										friends.add(dto);
									}
									adapter.notifyDataSetChanged();
									listview.onRefreshComplete();	
									if(maxpage>1)
										listview.addFooterView(foot);
								}
								else
								{
									if ("405".equals(resultStr))
									{
										Toast.makeText(FriendActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
										listview.onRefreshComplete();
									}
									else
									{
										Toast.makeText(FriendActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
										listview.onRefreshComplete();
									}
								}
							}
							catch (Exception e)
							{
								System.out.print(e);
								Toast.makeText(FriendActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
								listview.onRefreshComplete();
							}
						}

						protected String InitData()
						{
							List<NameValuePair> paramList = new ArrayList<NameValuePair>();
							paramList.add(new BasicNameValuePair("action", "friend"));
							paramList.add(new BasicNameValuePair("pageNum", "1"));
							// 刷新时取第一页，下次加载第二页
							count=2;
							String url = "Admin";
							String result = NetworkService.getPostResult(url, paramList);
							Log.i("msg", result);
							return result;
						}
					}.execute("");

				}
			}

		});
	}

	/**
	 * first makes only the next MyAsyncTask show the progress dialog; loadfirst makes the next
	 * successful load create and attach a new adapter. The refresh click sets both back to true.
	 */
	private boolean first = true;
	private boolean loadfirst = true;


	/**
	 * Binds title, moderator, topic count and profile text for each row, and loads its picture
	 * asynchronously from EntitySp.IMAGEPATH plus the row's Pic value.
	 */
	class FridentAdapter extends BaseAdapter
	{
		private List<FriendDTO> list;
		private Context mContext;
		private AsyncBitmapLoader asyncBitmapLoader;
		private ListView listview;

		public Context getmContext()
		{
			return mContext;
		}

		public List<FriendDTO> getList()
		{
			return list;
		}

		public void setList(List<FriendDTO> list)
		{
			this.list = list;
		}

		public FridentAdapter(Context mContext, List<FriendDTO> list, ListView listview)
		{
			super();
			this.mContext = mContext;
			this.list = list;
			asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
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

		/**
		 * One holder field reused by every getView call; it only refers to the row currently being
		 * bound.
		 */
		public ViewHolder viewHolder = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_activity_item, null);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.friendimage);
				viewHolder.topic = (TextView) convertView.findViewById(R.id.topic);
				viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.friendtitle);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.friendcontent);
				viewHolder.moderator = (TextView) convertView.findViewById(R.id.moderator);
				convertView.setTag(viewHolder);
			}
			else
			{
				// Recycled rows are blanked so a previous row's text and picture don't linger
				// while new values are set.
				viewHolder = (ViewHolder) convertView.getTag();

				viewHolder.image.setImageBitmap(null);
				viewHolder.topic.setText("");
				viewHolder.tvTitle.setText("");
				viewHolder.tvContent.setText("");
				viewHolder.moderator.setText("");
			}

			viewHolder.image.setImageBitmap(null);
			// The picture name becomes the view's tag so the load callback can find it; a recycled
			// view takes the new row's tag, so a late callback for the old row no longer matches
			// it.
			viewHolder.image.setTag(list.get(position).getFriendImage());
			new ChangeRoundUtil();
			if (list.get(position).getFriendImage() != null && !"".equals(list.get(position).getFriendImage().trim()))
			{
				// When loadBitmap returns a bitmap at once it is shown directly; otherwise the
				// placeholder stays until the callback runs.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image, EntitySp.IMAGEPATH + list.get(position).getFriendImage(), new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						// Looked up by tag rather than through imageView, so only a view still
						// tagged with this row's picture is updated; a null bitmap falls back to
						// the expert placeholder.
						ImageView viewByTag = (ImageView) listview.findViewWithTag(list.get(position).getFriendImage());
						if (viewByTag != null)
						{
							if (bitmap != null)
							{
								viewByTag.setImageBitmap(bitmap);
							}
							else
							{
								viewByTag.setImageResource(R.drawable.expert);
							}
						}
					}
				});
				if (bitmap == null)
				{
					viewHolder.image.setImageResource(R.drawable.expert);
				}
				else
				{
					viewHolder.image.setImageBitmap(bitmap);
				}
			}
			else
			{
				viewHolder.image.setImageResource(R.drawable.expert);
			}
			viewHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			viewHolder.topic.setText("帖子数:" + list.get(position).getTopic());
			viewHolder.tvTitle.setText(list.get(position).getFriendTitle());
			viewHolder.moderator.setText("版主:" + list.get(position).getModerator());
			viewHolder.tvContent.setText("简介:" + list.get(position).getFriendContent());
			return convertView;
		}

		public class ViewHolder
		{
			public TextView topic;
			public ImageView image;
			public TextView tvTitle;
			public TextView tvContent;
			public TextView moderator;
		}
	}

	/**
	 * Loads the page numbered by count and appends it to friends. On success it hands the redraw
	 * and footer decision to handle; in every case it dismisses its dialog and sets loadfinish
	 * back to true.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, String>
	{
		ProgressDialog dialog;
		Context myContext;

		public MyAsyncTask(Context context)
		{
			myContext = context;
			// Only a task created while first is true gets a dialog, and the user cannot cancel
			// it, so it stays until onPostExecute dismisses it.
			if (first)
			{
				dialog = ProgressDialog.show(FriendActivity.this, "", "正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
				first = false;
			}
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected String doInBackground(String... params)
		{
			String resultData = null;
			try
			{
				resultData = InitData();
				Thread.sleep(1000);
			}
			catch (Exception e)
			{

			}
			return resultData;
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
					if (jo.getString("total") != null && !"".equals(jo.getString("total")))
					{
						if (Integer.parseInt((jo.getString("total"))) % 10 == 0)
							maxpage = Integer.parseInt((jo.getString("total"))) / 10;
						else
							maxpage = Integer.parseInt((jo.getString("total"))) / 10 + 1;
					}
					else
						maxpage = 0;

					JSONArray array = jo.optJSONArray("data");

					// Rows are appended, not replaced, so each page extends the list; a missing
					// key or non-numeric id throws, keeping rows already added but skipping
					// count++.
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject json = array.optJSONObject(i);
						// 实例化一套面板； 植入数据；
						FriendDTO dto = new FriendDTO();
						dto.setFriendId(Integer.parseInt(json.getString("id")));
						dto.setFriendImage(json.getString("Pic"));
						dto.setFriendContent(json.getString("Profile"));
						dto.setModerator(json.getString("Creator"));
						dto.setTopic(json.getString("Topics"));
						dto.setFriendTitle(json.getString("Name"));
						friends.add(dto);
					}
					
					// The footer is taken off before handle decides whether to put it back, so it
					// isn't added twice.
					if(listview.getFooterViewsCount()>0)
			            listview.removeFooterView(foot);
					// The adapter is created once per loadfirst cycle; later pages reuse it
					// through notifyDataSetChanged in handle.
					if (loadfirst)
					{
						loadfirst = false;
						adapter = new FridentAdapter(FriendActivity.this, friends, listview);

						listview.setAdapter(adapter);
					}
					// On success the refresh control is hidden again; the failure branches below
					// show it so the user can retry.
					if (type != 1)
						fanhui.setVisibility(View.GONE);

					// count grows only on success, so a failed page is requested again with the
					// same number.
					count++;
					handle.sendMessage(handle.obtainMessage(100, ""));
				}
				else
				{
					if ("405".equals(resultStr))
					{
						if (type != 1)
							fanhui.setVisibility(View.VISIBLE);
						Toast.makeText(FriendActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					}
					else
					{
						if (type != 1)
							fanhui.setVisibility(View.VISIBLE);
						Toast.makeText(FriendActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
					}
				}
			}
			catch (Exception e)
			{
				System.out.print(e);
				if (type != 1)
					fanhui.setVisibility(View.VISIBLE);
				Toast.makeText(FriendActivity.this, "网络不稳定,请稍后再试", Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}

			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			loadfinish = true;
		}

		protected String InitData()
		{
			// 创建一个集合来存放接口所要求输入的参数
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			paramList.add(new BasicNameValuePair("action", "friend"));
			paramList.add(new BasicNameValuePair("pageNum", new String((count) + "")));
			String url = "Admin";
			String result = NetworkService.getPostResult(url, paramList);
			Log.i("msg", result);
			return result;
		}
	}

	/**
	 * Runs after each successful MyAsyncTask. Example: a total of 25 gives maxpage 3; after page 1
	 * count is 2, so the footer is added, and after page 3 count is 4, so it is removed.
	 */
	Handler handle = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			adapter.notifyDataSetChanged();
			loadfinish = true;
			if (maxpage < count)
				listview.removeFooterView(foot);
			else
				listview.addFooterView(foot);
		}
	};

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.load_more:
			MyAsyncTask myTask = new MyAsyncTask(FriendActivity.this);
			myTask.execute("");
			// The footer is removed while the page loads; handle puts it back if more pages
			// remain.
			listview.removeFooterView(foot);// 移除尾部
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.fanhui://刷新

			// Resets paging to page 1 and both flags, so the new task shows the dialog and builds
			// a new adapter; clearing friends at once empties the list until the reload finishes.
			count = 1;							
			first = true;				
			loadfirst = true;
			friends.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			MyAsyncTask myTask1 = new MyAsyncTask(this);
			myTask1.execute("");
			
			break;
		case R.id.last:
			Intent intent = new Intent(this, PublicPostActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// With type 1 the back key closes the screen; otherwise MyDialog is shown and the
				// key is reported handled, so the activity stays open. Other keys and key-up
				// events get the default handling.
				if (type == 1)
					finish();
				else
				{
					MyDialog dlg = new MyDialog(this, R.style.dialogNeed);
					dlg.show();
				}
			}
			else
			{
				handled = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
