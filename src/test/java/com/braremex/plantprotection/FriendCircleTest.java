/*
 * Tests the farmers' circle screens in the hosted app and the post loader beneath them. Each
 * screen is reached the way a user reaches it: log in, switch main tabs and open the tab's content
 * intent, tap rows and footers, and pull lists down with raw touch events. The list helpers
 * collect every text of each data row between the header and footer views, so a row is found by
 * any text it shows, and a title is the row's second text. Tests that publish put
 * System.nanoTime() in their texts so they stay distinct on the same server. The test that stops
 * the server restarts it in a finally block.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.braremex.plantprotection.dto.FriendItemDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;

import com.caldebex.Data.FriendItemData;
import com.caldebex.Data.ReceiveAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import plantserver.PlantServer;

/**
 * The farmers' circle: the circles tab, one circle's posts, a post with its replies, publishing a post
 * and my posts, each started where a user starts it; then the rules they rest on.
 */
@RunWith(HostRunner.class)
public class FriendCircleTest {

	/**
	 * Two circle names and the title of the seeded post with replies, which sits on page 2 of its
	 * circle and of the VIP's own posts.
	 */
	private static final String RICE = "水稻种植圈", VEG = "蔬菜大棚圈", BLAST = "稻瘟病怎么防治？";

	// ---------------------------------------------------------------- screens

	/** The 农友 tab lists the circles; a pull from the top reloads page 1 in place. */
	@Test
	public void circleTabListsCirclesAndRefreshes() {
		FriendActivity circles = circlesTab(Host.VIP);
		ListView list = circles.findViewById(R.id.friend_list);
		// Three circles. Each row's texts are the name, the introduction, the moderator and a 帖子数:
		// post count.
		assertEquals(3, rows(list).size());
		assertEquals(List.of(RICE, "简介:交流水稻种植、病虫害防治经验", "版主:王建国"), row(list, RICE).subList(0, 3));
		assertTrue(row(list, RICE).get(3).startsWith("帖子数:"));
		// 返回 is hidden when the circles are opened as a tab.
		assertEquals(View.GONE, circles.findViewById(R.id.fanhui).getVisibility());

		refresh(list);
		// A refresh reloads page 1 in place, so the count stays 3 rather than growing to 6.
		assertEquals("refresh replaces the rows", 3, rows(list).size());
		assertTrue(row(list, VEG).contains("版主:赵丽萍"));
	}

	/** A circle opens its posts, 10 a page, newest first; more on 加载更多; a pull reloads page 1; a post opens. */
	@Test
	public void circleShowsItsPostsPagedAndRefreshed() {
		FriendItemActivity posts = circle(Host.VIP, RICE);
		assertEquals(RICE, Host.text(posts, R.id.center));
		ListView list = posts.findViewById(R.id.friend_item_list);
		// Page 1 holds 10 posts, newest first, so the oldest post is not among them.
		assertEquals(10, rows(list).size());
		assertFalse("the oldest post is on page 2", titles(list).contains(BLAST));
		assertEquals(1, list.getFooterViewsCount());

		loadMore(list);
		Host.until("page 2", () -> titles(list).contains(BLAST));
		// Page 2 holds the rest, so the footer is removed.
		assertEquals("no page 3", 0, list.getFooterViewsCount());
		// A post row shows its [type] tag, then the title, then the author and time.
		assertEquals(List.of("[求救]", BLAST), row(list, BLAST).subList(0, 2));
		assertTrue(row(list, BLAST).containsAll(List.of("老张", "2024-04-01 08:00:00")));

		// A refresh returns to page 1 only: the page 2 post is gone and the footer is back.
		refresh(list);
		assertEquals(10, rows(list).size());
		assertFalse(titles(list).contains(BLAST));
		assertEquals(1, list.getFooterViewsCount());

		clickRow(list, "二化螟防治时间");
		PostCenterActivity post = Host.follow(PostCenterActivity.class);
		assertEquals("二化螟防治时间", Host.text(post, R.id.postcenter_title));
		assertEquals("什么时候打药防治二化螟效果最好？", Host.text(post, R.id.postcenter_content));
		assertEquals("老张", Host.text(post, R.id.postcenter_person));
	}

	/** A post shows its replies; a typed reply is sent and shows (also on reopening); an empty one is refused. */
	@Test
	public void postShowsRepliesAndTakesAReply() {
		PostCenterActivity post = post(Host.PLAIN, RICE);
		ListView replies = post.findViewById(R.id.postcenter_listview);
		Host.until("replies", () -> replies.getCount() >= 3);
		assertTrue(texts(replies).contains("是稻瘟病，建议用稻瘟灵或三环唑喷雾，间隔7天再喷一次。"));

		// A reply of whitespace alone is refused with a toast.
		Host.type(post, R.id.reply, "  ");
		Host.click(post, R.id.submit_reply);
		assertEquals("请输入内容", Host.toast());

		String reply = "回复" + System.nanoTime();
		Host.type(post, R.id.reply, reply);
		Host.click(post, R.id.submit_reply);
		Host.until("the reply", () -> texts(replies).contains(reply));
		// Sending clears the field, and the reply row carries the logged-in user's name.
		assertEquals("", Host.text(post, R.id.reply));
		assertTrue(row(replies, reply).contains("李四"));

		// Opening the post again with the same intent reloads the replies, and the sent reply must
		// be among them.
		PostCenterActivity again = Host.open(PostCenterActivity.class, post.getIntent());
		ListView stored = again.findViewById(R.id.postcenter_listview);
		Host.until("the stored reply", () -> texts(stored).contains(reply));
	}

	/** The pen opens the form with the circles; a post goes into the chosen circle and into my posts. */
	@Test
	public void penPublishesIntoChosenCircle() {
		FriendActivity circles = circlesTab(Host.VIP);
		ListView list = circles.findViewById(R.id.friend_list);
		// The post count is parsed from the fourth text after its prefix: 帖子数:7 gives 7, and 8 is
		// expected after publishing.
		int topics = Integer.parseInt(row(list, VEG).get(3).substring("帖子数:".length()));
		// R.id.last is the pen that opens the form.
		Host.click(circles, R.id.last);
		PublicPostActivity form = Host.follow(PublicPostActivity.class);
		Spinner classify = form.findViewById(R.id.post_classify);
		// The circle spinner fills from the server with the three circles.
		Host.until("the circles", () -> classify.getCount() == 3);

		Host.type(form, R.id.postContent, "大棚番茄叶片卷曲");
		// Content without a title is refused before anything is sent.
		Host.click(form, R.id.submit_post);
		assertEquals("标题不能为空", Host.toast());

		String title = "番茄卷叶" + System.nanoTime();
		choose(classify, VEG);
		choose(form.findViewById(R.id.post_type), "分享");
		Host.type(form, R.id.post_title, title);
		Host.click(form, R.id.submit_post);
		Host.untilToast("发布成功");
		// A successful publish toasts and closes the form.
		assertTrue(form.isFinishing());

		refresh(list);
		assertEquals("帖子数:" + (topics + 1), row(list, VEG).get(3));
		clickRow(list, VEG);
		ListView posts = Host.follow(FriendItemActivity.class).findViewById(R.id.friend_item_list);
		Host.until("the posts", () -> rows(posts).size() > 0);
		// The new post is first in its circle, with the chosen type tag, and first among my posts.
		assertEquals(List.of("[分享]", title), rows(posts).get(0).subList(0, 2));

		ListView mine = myPosts().findViewById(R.id.friend_item_list);
		assertEquals(title, titles(mine).get(0));
	}

	/** The personal centre's 我的帖子 lists my posts; a post opens. */
	@Test
	public void personalCentreListsMyPosts() {
		Host.login(Host.VIP, Host.PASSWORD);
		MyPublishPostActivity mine = myPosts();
		ListView list = mine.findViewById(R.id.friend_item_list);
		// My posts include my own post and not another user's.
		assertTrue(titles(list).contains("晒田经验分享"));
		assertFalse("not my post", titles(list).contains("分享育秧经验"));

		clickRow(list, "晒田经验分享");
		PostCenterActivity post = Host.follow(PostCenterActivity.class);
		assertEquals("晒田到田边开小裂缝就可以复水了。", Host.text(post, R.id.postcenter_content));
	}

	/**
	 * My posts over two pages: the footer row opens nothing; a pull keeps one 加载更多 and pages again from page 2; a pull
	 * that can't reach the server still ends.
	 */
	@Test
	public void myPostsOverTwoPagesRefreshAndPageAgain() {
		Host.login(Host.VIP, Host.PASSWORD);
		// Five more posts by this user push my posts past one page.
		for (int i = 0; i < 5; i++) {
			PublicPostActivity form = Host.open(PublicPostActivity.class);
			Spinner classify = form.findViewById(R.id.post_classify);
			Host.until("the circles", () -> classify.getCount() == 3);
			choose(classify, "果树交流圈");
			Host.type(form, R.id.post_title, "果园日记" + i);
			Host.type(form, R.id.postContent, "今天给柑橘树剪了枝。");
			Host.click(form, R.id.submit_post);
			Host.until("published", form::isFinishing);
		}
		ListView list = myPosts().findViewById(R.id.friend_item_list);
		assertEquals(1, list.getFooterViewsCount());
		// The footer is the adapter's last position; tapping it must start no screen.
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
		assertNull(Host.started());

		refresh(list);
		// After a pull there is still exactly one footer, not one more per refresh.
		assertEquals("one 加载更多 after a pull", 1, list.getFooterViewsCount());
		loadMore(list);
		Host.until("page 2", () -> titles(list).contains(BLAST));
		refresh(list);
		assertFalse(titles(list).contains(BLAST));
		// After a refresh, loadMore fetches page 2 again rather than going on to page 3.
		loadMore(list);
		Host.until("page 2 after the pull", () -> titles(list).contains(BLAST));

		// With the server stopped, a refresh must still end, because refresh waits for its
		// progress bar to hide, and a timeout toast shows.
		PlantServer.stop();
		try {
			refresh(list);
			assertEquals("网络连接超时", Host.toast());
		} finally {
			// Restarts the server even when an assertion fails, so the tests that follow have it.
			Host.server();
		}
	}

	// ---------------------------------------------------------------- rules

	/** From the home bottom banner (type 1) the circles get 返回 and back closes them; in the tab back asks to exit. */
	@Test
	public void backClosesBannerCirclesButAsksInTheTab() {
		Host.login(Host.VIP, Host.PASSWORD);
		MenuActivity home = Host.open(MenuActivity.class);
		// The home bottom banner opens the circles with type 1.
		Host.click(home, R.id.bottom_img);
		FriendActivity fromHome = Host.follow(FriendActivity.class);
		assertEquals("返回", Host.text(fromHome, R.id.fanhui));
		// onKeyDown is called directly with a back key-down event.
		fromHome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(fromHome.isFinishing());

		// Type 0 is the tab: back keeps the screen open and shows a dialog instead.
		FriendActivity tab = Host.open(FriendActivity.class, new Intent().putExtra("type", 0));
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(tab.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Refused posts and replies: no content, no account (the server answers fail): a message, nothing added. */
	@Test
	public void refusedPostsAndRepliesAddNothing() {
		// Only the server is started. No one logs in, so the server answers fail.
		Host.server();
		PublicPostActivity form = Host.open(PublicPostActivity.class);
		Spinner classify = form.findViewById(R.id.post_classify);
		Host.until("the circles", () -> classify.getCount() == 3);
		choose(classify, VEG);
		Host.type(form, R.id.post_title, "无内容");
		Host.click(form, R.id.submit_post);
		// Empty content is refused locally with its own toast.
		assertEquals("内容不能为空", Host.toast());
		Host.type(form, R.id.postContent, "没有登录");
		Host.click(form, R.id.submit_post);
		// Without an account the server refuses the post, and the form stays open.
		Host.untilToast("提交出现异常");
		assertFalse(form.isFinishing());

		// Post id 1 is opened directly with its title.
		Intent intent = new Intent().putExtra("id", 1).putExtra("title", BLAST);
		PostCenterActivity post = Host.open(PostCenterActivity.class, intent);
		ListView replies = post.findViewById(R.id.postcenter_listview);
		Host.until("replies", () -> replies.getCount() >= 3);
		int before = replies.getCount();
		Host.type(post, R.id.reply, "没有登录的回复");
		Host.click(post, R.id.submit_reply);
		Host.untilToast("提交出现异常");
		// Nothing is added, and the typed reply stays in the field.
		assertEquals(before, replies.getCount());
		assertEquals("没有登录的回复", Host.text(post, R.id.reply));
	}

	/** The posts loader (FriendItemData + ReceiveAsyncTask): a failed reply shows its message and reports total 0. */
	@Test
	public void postLoaderReportsFailures() {
		// Each case pairs a server reply with the toast it must produce: result 405, result fail
		// with a total, and text that is not JSON.
		String[][] cases = { { "{\"result\":\"405\"}", "网络连接超时" },
				{ "{\"result\":\"fail\",\"total\":\"3\",\"data\":[]}", "提交出现异常" },
				{ "<html>", "获取数据出错" } };
		for (String[] c : cases) {
			List<Message> reports = new ArrayList<Message>();
			// getData is overridden so the loader works on the case's reply.
			FriendItemData data = new FriendItemData() {
				@Override
				public String getData() {
					return c[0];
				}
			};
			data.setFriends(new ArrayList<FriendItemDTO>());
			data.setHandler(new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					// The message is copied because the looper recycles it once handleMessage
					// returns.
					reports.add(Message.obtain(msg));
				}
			});
			new ReceiveAsyncTask(Host.app(), data).execute("");
			Host.until("the report", () -> reports.size() == 1);
			assertEquals(c[1], Host.toast());
			// Every failure reports what 999 with total 0 and adds no posts, even when the reply
			// claims a total of 3.
			assertEquals(999, reports.get(0).what);
			assertEquals(0, reports.get(0).obj);
			assertTrue(data.getFriends().isEmpty());
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in, opens the main tabs, taps 农友 and opens the tab's screen; waits for the circles. */
	private static FriendActivity circlesTab(String user) {
		Host.login(user, Host.PASSWORD);
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		// radio_button2 switches to the circles tab. Its content intent is read from the current
		// tab spec, and the circles screen is opened with it.
		Host.click(main, R.id.radio_button2);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		FriendActivity circles = Host.open(FriendActivity.class, tab);
		ListView list = circles.findViewById(R.id.friend_list);
		Host.until("the circles", () -> rows(list).size() > 0);
		return circles;
	}

	private static FriendItemActivity circle(String user, String name) {
		clickRow(circlesTab(user).findViewById(R.id.friend_list), name);
		FriendItemActivity posts = Host.follow(FriendItemActivity.class);
		ListView list = posts.findViewById(R.id.friend_item_list);
		Host.until("the posts", () -> rows(list).size() > 0);
		return posts;
	}

	/** The seeded post with replies (稻瘟病怎么防治？, on page 2 of its circle). */
	private static PostCenterActivity post(String user, String circle) {
		ListView list = circle(user, circle).findViewById(R.id.friend_item_list);
		loadMore(list);
		Host.until("page 2", () -> titles(list).contains(BLAST));
		clickRow(list, BLAST);
		return Host.follow(PostCenterActivity.class);
	}

	/** Opens the personal tab and taps 我的帖子 (posttz); waits for the posts. */
	private static MyPublishPostActivity myPosts() {
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		// radio_button3 switches to the personal tab, opened the same way.
		Host.click(main, R.id.radio_button3);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		PersonalActivity personal = Host.open(PersonalActivity.class, tab);
		Host.click(personal, R.id.posttz);
		MyPublishPostActivity mine = Host.follow(MyPublishPostActivity.class);
		ListView list = mine.findViewById(R.id.friend_item_list);
		Host.until("my posts", () -> rows(list).size() > 0);
		return mine;
	}

	/** Texts of each data row (header and footers left out). */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> rows = new ArrayList<List<String>>();
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return rows;
		}
		// Data rows lie between the headers and the footers: with 1 header, 10 posts and 1 footer
		// the adapter counts 12, and rows 1–10 are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(Host.texts(adapter.getView(i, null, list)));
		}
		return rows;
	}

	private static List<String> texts(ListView list) {
		List<String> all = new ArrayList<String>();
		for (List<String> row : rows(list)) {
			all.addAll(row);
		}
		return all;
	}

	/** The second text of each row: the post title after its [type]. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (List<String> row : rows(list)) {
			// Index 1 is the title because index 0 is the [type] tag.
			titles.add(row.get(1));
		}
		return titles;
	}

	private static List<String> row(ListView list, String text) {
		for (List<String> row : rows(list)) {
			if (row.contains(text)) {
				return row;
			}
		}
		// Lists all rows' texts so a failure shows what was there.
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	private static void clickRow(ListView list, String text) {
		// The list position is the data index plus the header count.
		int pos = list.getHeaderViewsCount() + rows(list).indexOf(row(list, text));
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
	}

	/** Taps the footer's 加载更多. */
	private static void loadMore(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The footer view is drawn from the adapter's last position, and its load_more button is
		// clicked.
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.load_more).performClick();
	}

	/** Pulls the list down from the top and releases, then waits for the refresh to end. */
	private static void refresh(ListView list) {
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 400, 700, 1000 };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		// Released 100 ms after the down, right after the last move.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, ys[ys.length - 1], 0));
		View progress = list.findViewById(R.id.head_progressBar);
		// The refresh must already be running at release. The wait then lasts until the header
		// progress bar is hidden, so callers see the reloaded rows.
		assertEquals("refreshing", View.VISIBLE, progress.getVisibility());
		Host.until("the refresh", () -> progress.getVisibility() == View.GONE);
	}

	private static void choose(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				// Selects the position of the first matching item and waits until the spinner
				// reports it. An item that is absent fails below.
				spinner.setSelection(i);
				Host.until("selection " + item, () -> item.equals(spinner.getSelectedItem()));
				return;
			}
		}
		throw new AssertionError("no " + item);
	}
}
