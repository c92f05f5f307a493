/*
 * Shows the posts of one circle as a paged list, taking the circle id and title from the intent
 * extras. onCreate wires the buttons, the pull-to-refresh callback and the item click, then loads
 * the first page behind a progress dialog. load() sends a FriendItemData request through
 * ReceiveAsyncTask. Its handler merges the page into friends, moves count on and adds or removes
 * the load-more footer. That handler and the load-more button share count and maxpage.
 */
package com.braremex.plantprotection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braremex.plantprotection.dto.FriendItemDTO;
import com.braremex.plantprotection.util.MyHeadListView;
import com.braremex.plantprotection.util.NetworkDetector;
import com.caldebex.Data.FriendItemData;
import com.caldebex.Data.ReceiveAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 农友圈: 一个圈子的帖子
 */
public class FriendItemActivity extends Activity implements View.OnClickListener {
	private MyHeadListView listview;
	private TextView last;
	private LinearLayout firstBtn;
	private MyPublishPostActivity.FridentAdapter adapter;
	private List<FriendItemDTO> friends;
	private int id;// 圈子id
	/**
	 * Goes up by one only after a page that returned rows; a successful refresh resets it to 1 and
	 * then it becomes 2.
	 */
	int count = 1;// 下一次要加载的页
	/**
	 * Recomputed from the server total on every response; the footer stays while count <= maxpage.
	 */
	int maxpage = 1;
	View foot;
	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_item_activity);
		Bundle bundle = getIntent().getExtras();
		id = bundle.getInt("id");
		friends = new ArrayList<FriendItemDTO>();

		TextView center = (TextView) findViewById(R.id.center);
		center.setText(bundle.getString("title"));

		// 发布帖子
		last = (TextView) findViewById(R.id.last);
		last.setBackgroundResource(R.drawable.pen);
		last.setOnClickListener(this);

		firstBtn = (LinearLayout) findViewById(R.id.fore);
		firstBtn.setOnClickListener(this);

		/* 加载更多 */
		foot = getLayoutInflater().inflate(R.layout.load_more, null);
		Button load_more = (Button) foot.findViewById(R.id.load_more);
		load_more.setOnClickListener(this);

		listview = (MyHeadListView) findViewById(R.id.friend_item_list);
		listview.setCacheColorHint(0);
		adapter = new MyPublishPostActivity.FridentAdapter(this, friends);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// 第0行是下拉刷新的头
				int count = position - 1;
				if (count < 0 || count >= friends.size()) {
					return;
				}
				Intent intent = new Intent(FriendItemActivity.this, PostCenterActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", friends.get(count).getFriendTitle());
				bundle.putString("time", friends.get(count).getFriendTime());
				bundle.putString("person", friends.get(count).getFriendPerson());
				bundle.putString("type", friends.get(count).getFriendType());
				bundle.putString("content", friends.get(count).getFriendContent());
				bundle.putInt("visit", friends.get(count).getFriendVisit());
				bundle.putInt("id", friends.get(count).getFriendId());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		listview.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				boolean networkState = NetworkDetector.detect(FriendItemActivity.this);
				if (!networkState) {
					Toast.makeText(FriendItemActivity.this, "网络不可用，请检测网络连接状态！", Toast.LENGTH_SHORT).show();
					listview.onRefreshComplete();
				} else {
					load(true);
				}
			}
		});

		dialog = ProgressDialog.show(this, "", "正在获取数据,请稍等 …", true, true);
		// This overrides the cancelable flag passed to show(), so only the load handler closes the
		// dialog.
		dialog.setCancelable(false);
		load(false);
	}

	/**
	 * 加载一页帖子: refresh为true时重新加载第1页并替换列表, 否则加载第count页并追加
	 */
	private void load(final boolean refresh) {
		// 请求失败(ReceiveAsyncTask已提示)时保留现有列表
		final boolean[] failed = { false };
		final FriendItemData data = new FriendItemData() {
			@Override
			public void postExecute(JSONObject jsonObject) {
				// The flag is set before super.postExecute so it is already in place for anything
				// the base class triggers.
				failed[0] = jsonObject == null;
				super.postExecute(jsonObject);
			}
		};
		// 每次请求用新的列表, 在handler中再并入friends, 以便同时通知适配器
		data.setFriends(new ArrayList<FriendItemDTO>());
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("action", "friendItem"));
		paramList.add(new BasicNameValuePair("id", id + ""));
		// A refresh always asks for page 1; otherwise the next unloaded page is requested, for
		// example page 3 once two pages are in.
		paramList.add(new BasicNameValuePair("pageNum", (refresh ? 1 : count) + ""));
		data.setParamList(paramList);
		data.setHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Other message codes are ignored and leave the dialog and the refresh header as
				// they are.
				if (msg.what != 999) {
					return;
				}
				listview.onRefreshComplete();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (failed[0]) {
					return;
				}
				int total = (Integer) msg.obj;
				// 每页10条
				maxpage = (total + 9) / 10;
				// The list is cleared only after a reply has arrived, so a failed refresh keeps
				// the old posts.
				if (refresh) {
					friends.clear();
					count = 1;
				}
				// An empty page leaves count unchanged, so load more asks for the same page again.
				if (data.getFriends().size() > 0) {
					friends.addAll(data.getFriends());
					count++;
				}
				adapter.notifyDataSetChanged();
				// 还有未加载的页时显示"加载更多"
				if (count <= maxpage) {
					if (listview.getFooterViewsCount() == 0) {
						listview.addFooterView(foot);
					}
				} else {
					listview.removeFooterView(foot);
				}
			}
		});
		new ReceiveAsyncTask(this, data).execute("");
	}

	/*
	 * 监控按钮的点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_more:
			dialog = ProgressDialog.show(this, "", "正在加载更多数据,请稍等 …", true, true);
			dialog.setCancelable(false);
			load(false);
			break;
		case R.id.fore:
			finish();
			break;
		case R.id.last:
			Intent intent = new Intent(FriendItemActivity.this, PublicPostActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
