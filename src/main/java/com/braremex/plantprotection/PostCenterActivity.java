/*
 * Shows one forum post whose fields arrive as Intent extras, lists the replies to it and lets the
 * user post a new reply. onCreate fills the header views from the extras and starts MyAsyncTask,
 * which sends action "postcenter" with postId and turns each element of the JSON "data" array into
 * a VisitorDTO appended to the shared visitors list. PostCenterAdapter renders that same list.
 * ReplyAsyncTask sends the typed reply and, on "success", appends a locally built VisitorDTO
 * filled from the "login" preferences instead of reloading from the server. After every change the
 * ListView's height is recomputed to fit all rows, so the enclosing ScrollView scrolls the post
 * and its replies as one page.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.VisitorDTO;
import com.braremex.plantprotection.util.AsyncBitmapLoader;
import com.braremex.plantprotection.util.ChangeRoundUtil;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostCenterActivity extends Activity implements View.OnClickListener {
	private ListView listview;
	private TextView last;
	private TextView postcenter_person;
	private TextView postcenter_title;
	private TextView postcenter_time;
	private EditText postcenter_content;
	private TextView postcenter_visit;
	private TextView postcenter_reply;
	/**
	 * Post id read from the extras; both requests send it as "postId".
	 */
	private int postId;
	private EditText replyEdit;
	private Button submit_reply;
	int number = 10;
	int count = 1;
	private PostCenterAdapter adapter;
	int fatherId = 0;
	private boolean first = true;
	private boolean firstload = true;
	private LinearLayout firstBtn;
	private PopupWindow mPopupWindow;
	private ScrollView scroll;
	private SharedPreferences sp;
	/**
	 * Formatted once, when the activity object is built, so every reply sent during this
	 * activity's life carries that same timestamp, both in the request and in the locally added
	 * row.
	 */
	private String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			.format(new Date());
	/**
	 * Does nothing beyond the default; it is used only to post Runnables to the main thread's
	 * queue, so they run after the current work, such as filling the views, has finished.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * The adapter keeps this same list reference, so adding to it and calling notifyDataSetChanged
	 * is how new rows appear.
	 */
	private List<VisitorDTO> visitors;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcenter_activity);
		// 软键盘不自动弹出
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// The starting Intent must carry extras; getExtras() returns null otherwise and the next
		// line throws.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString("title");
		String time = bundle.getString("time");
		String person = bundle.getString("person");
		String content = bundle.getString("content");
		bundle.getInt("reply");
		int visit = bundle.getInt("visit");
		postId = bundle.getInt("id");
		fatherId = bundle.getInt("fatherId");
		// The task starts before findId and before visitors and adapter are assigned. This works
		// because onPostExecute is delivered on the main thread, which cannot run it until
		// onCreate has returned.
		MyAsyncTask myTask = new MyAsyncTask(PostCenterActivity.this);
		myTask.execute("");
		((TextView) this.findViewById(R.id.center)).setText("帖子正文");
		last = (TextView) findViewById(R.id.last);
		// Hidden here, so the popup menu it opens is reached only if something makes this view
		// visible again.
		last.setVisibility(View.GONE);
		last.setOnClickListener(this);
		
		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);
		findId();
		// These preferences supply the user id and the profile values that ReplyAsyncTask uses.
		sp = getSharedPreferences("login", MODE_PRIVATE);
		visitors = new ArrayList<VisitorDTO>();
		postcenter_content.setText(content);
		postcenter_reply.setOnClickListener(this);
		postcenter_visit.setText("访问:"+visit);
		postcenter_person.setText(person);
		postcenter_time.setText(time);
		postcenter_title.setText(title);
		// 为listview设置透明的缓存颜色提示
		listview.setCacheColorHint(0);
		adapter = new PostCenterAdapter(PostCenterActivity.this, visitors,
				listview);
		listview.setAdapter(adapter);
		this.setListViewHeightBasedOnChildren(listview);
	}

	/**
	 * 动态设置的listView的高度
	 * 
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		if (listView == null || adapter == null)
			return;
		// Sums the natural height of every row plus one divider between each pair of rows. For
		// example, 3 rows of 80 px with a 2 px divider give 240 + 2 × 2 = 244 px. Rows come from
		// the adapter field, not from listView.getAdapter(), and the guard above returns early if
		// that field is still null.
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			// A 0 spec is MeasureSpec.UNSPECIFIED, so each row reports the height it wants with no
			// parent limit.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Looks up every view the other methods use, so it must run before any of them touch these
	 * fields.
	 */
	public void findId() {
		postcenter_content = (EditText) findViewById(R.id.postcenter_content);
		postcenter_reply = (TextView) findViewById(R.id.postcenter_reply);
		postcenter_visit = (TextView) findViewById(R.id.postcenter_visit);
		postcenter_person = (TextView) findViewById(R.id.postcenter_person);
		postcenter_time = (TextView) findViewById(R.id.postcenter_time);
		postcenter_title = (TextView) findViewById(R.id.postcenter_title);
		listview = (ListView) findViewById(R.id.postcenter_listview);
		replyEdit = (EditText) findViewById(R.id.reply);
		submit_reply = (Button) findViewById(R.id.submit_reply);
		submit_reply.setOnClickListener(this);
		scroll = (ScrollView) findViewById(R.id.scroll);
		// Posted rather than called directly, so the scroll to the top happens after the views
		// have their content.
		handler.post(new Runnable() {
			@Override
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_UP);// 到最顶端
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_reply:
			// Because of trim(), text made only of whitespace counts as empty and is rejected.
			// toString() never returns null, so in practice only the empty check matters.
			String content =replyEdit.getText().toString().trim();
			if (content==null||"".equals(content)) {
				Toast.makeText(this, "请输入内容",Toast.LENGTH_SHORT).show();
			} else {
				// Hides the keyboard before the request starts. A fresh task is created for each
				// tap because an AsyncTask instance can execute only once.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(replyEdit.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
				ReplyAsyncTask myTask = new ReplyAsyncTask(PostCenterActivity.this);
				myTask.execute("");
			}
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			// On the first tap the popup is created. On later taps the existing popup is dismissed
			// first. In both cases it is then shown under the tapped view.
			getPopupWindowInstance();
			mPopupWindow.showAsDropDown(v);
			break;
		// Only the hint changes. The request built in InitReplyData has no field naming whom the
		// reply is for.
		case R.id.postcenter_reply:
			replyEdit.setHint("回复楼主");
			break;

		default:
			break;
		}
	}

	/**
	 * Builds the popup only once and keeps it in mPopupWindow for later taps.
	 */
	private void getPopupWindowInstance() {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();
		} else {
			initPopuptWindow();
		}
	}

	/**
	 * Builds a fixed 200 × 130 px popup holding a one-item list. Tapping that item only dismisses
	 * the popup.
	 */
	@SuppressWarnings("deprecation")
	private void initPopuptWindow() {
		// 获取自定义布局文件popupwindow.xml的视图
		View popupWindow = LayoutInflater.from(PostCenterActivity.this)
				.inflate(R.layout.popupwindow, null);
		ListView listview = (ListView) popupWindow.findViewById(R.id.pop_list);
		List<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("data", "只看楼主");
		datas.add(map);

		SimpleAdapter sadapter = new SimpleAdapter(PostCenterActivity.this,
				datas, R.layout.popupwind_item, new String[] { "data" },
				new int[] { R.id.poptext });
		listview.setAdapter(sadapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mPopupWindow.isShowing()) {
					mPopupWindow.dismiss();
				}
			}
		});
		// 创建一个PopuWidow对象
		mPopupWindow = new PopupWindow(popupWindow, 200, 130);

		// 使其聚集，要想监听菜单里控件的事件就必须要调用此方法
		mPopupWindow.setFocusable(true);
		// 设置允许在外点击消失
		mPopupWindow.setOutsideTouchable(true);

		// Fully transparent colour (alpha 0).
		ColorDrawable dw = new ColorDrawable(0x00000000);
		// 设置弹出窗体的背景
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.update();
	}

	// 自定义适配器
	class PostCenterAdapter extends BaseAdapter {

		/**
		 * The adapter draws each reply row from the shared VisitorDTO list and loads avatars
		 * asynchronously into recycled row views.
		 */
		private Context mContext;

		private List<VisitorDTO> list;

		/**
		 * One holder field shared by all rows; getView reassigns it on each call before using it.
		 */
		public ViewHolder viewHolder = null;

		/**
		 * loadBitmap's return value is treated as an image available at once, or null. The
		 * callback passed to it handles a bitmap delivered later.
		 */
		private AsyncBitmapLoader asyncBitmapLoader;

		/**
		 * Used by the image callback to find the row view currently tagged with an image name.
		 */
		private ListView listview;

		public PostCenterAdapter(Context mContext, List<VisitorDTO> list,
				ListView listview) {
			this.mContext = mContext;
			this.list = list;
			this.asyncBitmapLoader = new AsyncBitmapLoader();
			this.listview = listview;
		}

		public Context getmContext() {
			return mContext;
		}

		public List<VisitorDTO> getList() {
			return list;
		}

		public void setList(List<VisitorDTO> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			// The list must be non-null. An empty list gives 0 rows.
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
			// Inflates and caches child lookups only for new rows. Recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				// 获取xml文件指定的布局
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.postcenter_activity_item, null);
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.personImage);
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.personname);
				viewHolder.levelimg = (ImageView) convertView
						.findViewById(R.id.personLevelimg);
				viewHolder.level = (TextView) convertView
						.findViewById(R.id.personlevel);
				viewHolder.reply = (ImageView) convertView.findViewById(R.id.visitor_reply);
				viewHolder.tvTime = (TextView) convertView.findViewById(R.id.visitor_time);
				viewHolder.tvContent = (TextView) convertView.findViewById(R.id.visitor_content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Clears the recycled picture and tags the view with this row's image name, so a late
			// callback can check that the view still belongs to a row with that image.
			viewHolder.image.setImageBitmap(null);
			viewHolder.image.setTag(list.get(position).getVisitorImage());
			final ChangeRoundUtil util = new ChangeRoundUtil();
			// A null or blank image name skips loading and shows the default drawable.
			if (list.get(position).getVisitorImage()!=null&&!"".equals(list.get(position).getVisitorImage().trim())) {
				// The full image address is EntitySp.IMAGEPATH followed by the stored image name.
				Bitmap bitmap = asyncBitmapLoader.loadBitmap(viewHolder.image, EntitySp.IMAGEPATH
						+ list.get(position).getVisitorImage(),
						new AsyncBitmapLoader.ImageCallBack() {
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								// Looks the view up by tag instead of using the captured view, so
								// a row recycled to another image does not get this picture. If
								// several rows share one image name, the first match is used.
								ImageView imageViewByTag = (ImageView) listview
										.findViewWithTag(list.get(position)
												.getVisitorImage());
								if (imageViewByTag != null) {
									if (bitmap != null) {
										imageViewByTag
												.setImageBitmap(util
														.toRoundBitmap(bitmap));
									} else {
										imageViewByTag
												.setImageResource(R.drawable.expert);
									}
								}
							}
						});
				// Without an immediate bitmap the default drawable shows until the callback fills
				// it in.
				if (bitmap == null) {
					viewHolder.image.setImageResource(R.drawable.expert);
				} else {
					viewHolder.image.setImageBitmap(util.toRoundBitmap(bitmap));
				}
			}else{
				viewHolder.image.setImageResource(R.drawable.expert);
			}
			
			viewHolder.name.setText(list.get(position).getVisitorName());
			viewHolder.level.setText(list.get(position).getVisitorLevel()+"星农友");
			
			// Levels 1 to 4 pick icons dj01 to dj04. Any other value, such as 0 or 7, falls to
			// dj05, while the text still shows the raw number.
			if(list.get(position).getVisitorLevel()==1) {
				viewHolder.levelimg.setImageResource(R.drawable.icon_dj01);
			} else if (list.get(position).getVisitorLevel()==2) {
				viewHolder.levelimg.setImageResource(R.drawable.icon_dj02);
			} else if (list.get(position).getVisitorLevel()==3) {
				viewHolder.levelimg.setImageResource(R.drawable.icon_dj03);
			} else if (list.get(position).getVisitorLevel()==4) {
				viewHolder.levelimg.setImageResource(R.drawable.icon_dj04);
			} else {
				viewHolder.levelimg.setImageResource(R.drawable.icon_dj05);
			}
			// Changes only the hint of the reply box, naming the author of this row.
			viewHolder.reply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					replyEdit.setHint("回复"+list.get(position).getVisitorName());
				}
			});
			viewHolder.tvContent.setText(list.get(position).getVisitorContent());
			viewHolder.tvTime.setText(list.get(position).getVisitorTime());

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public TextView name;
			public TextView level;
			public ImageView levelimg;
			public ImageView reply;
			public TextView tvContent;
			public TextView tvTime;
		}
	}
	
	// 第一次进入该画面时，加载个所有帖子数据，以及对他的回复
		class MyAsyncTask extends AsyncTask<String, Integer, String> {
			/**
			 * Loads the post's replies and appends them to the shared list.
			 */
			ProgressDialog dialog;
			Context myContext;

			public MyAsyncTask(Context context) {
				this.myContext = context;
				// The dialog appears as soon as the task is constructed, before execute. The
				// following setCancelable(false) overrides the cancelable true passed here.
				dialog = ProgressDialog.show(PostCenterActivity.this, "",
						"正在获取数据,请稍等 …", true, true);
				dialog.setCancelable(false);
			}

			@Override
			protected String doInBackground(String... params) {
				String resultData = null;
				try {
					// 后台中运行的，调用后台方法 获取所有帖子的数据
					resultData = InitData();
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				return resultData;
			}

			@Override
			protected void onPreExecute() {
				// 我们可以在这里注册一些在doInbackground程序还没有运行之前的工作
			}

			@Override
			protected void onPostExecute(String result) {
				System.out.print(result);
				try {
					// A null result from a failed request throws here and ends in the catch block
					// below, which shows a network toast.
					JSONObject jo = new JSONObject(result);
					String resultStr = jo.getString("result");
					if ("success".equals(resultStr)) {
						// A missing "data" array makes optJSONArray return null, so array.length()
						// throws into the catch block.
						JSONArray array = jo.optJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							VisitorDTO dt = new VisitorDTO();
							// A non-numeric id throws and stops the loop; rows added before it
							// stay in the list.
							dt.setVisitorId(Integer.parseInt(json.getString("id")));
							dt.setVisitorImage(json.getString("Image"));
							// A blank Level string falls back to 1. For example, "3" gives 3 and "
							// " gives 1.
							if(json.getString("Level")!=null&&!"".equals(json.getString("Level").toString().trim())){
								dt.setVisitorLevel(Integer.parseInt(json.getString("Level")));
							}else{
								dt.setVisitorLevel(1);
							}
							dt.setVisitorName(json.getString("NickName"));
							dt.setVisitorTime(json.getString("Time"));
							dt.setVisitorContent(json.getString("Content"));
							visitors.add(dt);
						}
						adapter.notifyDataSetChanged();
						// The list is shown and resized only when rows arrived; an empty array
						// leaves it as laid out.
						if (array.length()!=0) {
							listview.setVisibility(View.VISIBLE);
							setListViewHeightBasedOnChildren(listview);
						}
					} else if ("405".equals(resultStr)) {
						Toast.makeText(PostCenterActivity.this, "网络连接超时",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PostCenterActivity.this, "暂无评论",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					System.out.print(e);
					Toast.makeText(PostCenterActivity.this, "网络不稳定,请稍后再试",
							Toast.LENGTH_SHORT).show();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				// Runs on every path. The isShowing check makes the repeat after the catch block's
				// own dismissal a no-op.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			/**
			 * Runs on the background thread and posts the action and postId to the "Admin"
			 * endpoint through NetworkService.
			 */
			protected String InitData() {
				// 把保存的数据传递到服务器去
				List<NameValuePair> paramList = new ArrayList<NameValuePair>();
				paramList.add(new BasicNameValuePair("action",
						"postcenter"));
				paramList.add(new BasicNameValuePair("postId", postId+""));
				String url = "Admin";
				String result = NetworkService.getPostResult(url, paramList);
				Log.i("msg", "-----------------postId---------" + postId);
				return result;
			}

		}
	
	// 提交对帖子的回复，成功后加入回复列表
			class ReplyAsyncTask extends AsyncTask<String, Integer, String> {
				ProgressDialog dialog;
				Context myContext;

				public ReplyAsyncTask(Context context) {
					this.myContext = context;
				}

				@Override
				protected String doInBackground(String... params) {
					String resultData = null;
					try {
						// 后台中运行的，调用后台方法 提交回复
						resultData = InitReplyData();
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					return resultData;
				}

				@Override
				protected void onPreExecute() {
					// 我们可以在这里注册一些在doInbackground程序还没有运行之前的工作
				}

				@Override
				protected void onPostExecute(String result) {
					System.out.print(result);
					try {
						JSONObject jo = new JSONObject(result);
						String resultStr = jo.getString("result");
						// The row is built from local data: a fixed id of 1, and the photo, level
						// and nickname from preferences, defaulting to "", 1 and "".
						if ("success".equals(resultStr)) {
							VisitorDTO dt = new VisitorDTO();
							dt.setVisitorId(1);
							dt.setVisitorImage(sp.getString(EntitySp.PHOTO, ""));
							dt.setVisitorLevel(sp.getInt(EntitySp.LEVEL, 1));
							dt.setVisitorName(sp.getString(EntitySp.NICKNAME, ""));
							dt.setVisitorTime(nowTime);
							// The text must be read here, before the box is cleared two steps
							// below; clearing first would add an empty reply row.
							dt.setVisitorContent(replyEdit.getText()
									.toString());
							visitors.add(dt);
							adapter.notifyDataSetChanged();
							replyEdit.setText("");
							listview.setVisibility(View.VISIBLE);
							setListViewHeightBasedOnChildren(listview);
							// Posted so the scroll to the bottom runs after the new height is
							// applied, bringing the new reply into view.
							handler.post(new Runnable() {
								@Override
								public void run() {
									scroll.fullScroll(ScrollView.FOCUS_DOWN);// 到最底端
								}
							});
						} else if ("405".equals(resultStr)) {
							Toast.makeText(PostCenterActivity.this, "网络连接超时",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(PostCenterActivity.this, "提交出现异常",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						System.out.print(e);
						Toast.makeText(PostCenterActivity.this, "获取数据出错",
								Toast.LENGTH_SHORT).show();
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}

				/**
				 * Called from doInBackground. The user id defaults to 1 when the preferences hold
				 * none.
				 */
				protected String InitReplyData() {
					// 把保存的数据传递到服务器去
					List<NameValuePair> paramList = new ArrayList<NameValuePair>();
					paramList.add(new BasicNameValuePair("action","postReply"));
					paramList.add(new BasicNameValuePair("userId", sp.getInt(EntitySp.USERID, 1)+""));
					paramList.add(new BasicNameValuePair("postId", postId+""));
					// Sends the untrimmed text, while onClick checked the trimmed text; for
					// example, "  hi " is sent with its spaces.
					paramList.add(new BasicNameValuePair("content", replyEdit.getText().toString()+""));
					paramList.add(new BasicNameValuePair("time", nowTime));
					String url = "Admin";
					String result = NetworkService.getPostResult(url, paramList);
					Log.i("msg", result);
					return result;
				}

			}

}
