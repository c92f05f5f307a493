/*
 * Exercises the supply/demand board, its sell and buy lists, a message's detail page and the
 * user's own messages, all against the stub server. Lists are driven with real touch events: drag
 * feeds a down, moves and up gesture, scrollToEnd drags upward until the "more" footer shows to
 * fetch the next page, and pull drags down from the top to refresh. Rows are read back from the
 * adapter as MessagePlatDTOs, skipping header and footer items. morePosts seeds extra messages
 * through NetworkService so paging can be tested. failedPull stops the server around a refresh and
 * restarts it, so the tests can check recovery. Gallery stands in for the media store when a
 * picture is picked.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.braremex.plantprotection.dto.MessagePlatDTO;
import com.braremex.plantprotection.dto.VisitorDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import plantserver.PlantServer;

/**
 * The supply/demand board: the paged board with its search and type lists, a message's detail with its
 * replies, publishing with and without a picture, and the user's own messages.
 */
@RunWith(HostRunner.class)
public class BoardTest {

	@Before
	public void login() {
		// Every test runs as the VIP user, so publishing, replies and "my messages" all belong to
		// that account.
		Host.login(Host.VIP, Host.PASSWORD);
	}

	// ------------------------------------------------------------------ screens

	@Test
	public void boardPagesByScrollSearchesAndOpensEachTypeList() {
		MessagePlatActivity board = board();
		ListView list = list(board, R.id.messageplat_list);
		until10(list);
		scrollToEnd(list);
		// The footer fetch adds page 2 to the rows already shown. Pulling to refresh then brings
		// the list back to a single page of 10.
		Host.until("page 2", () -> rows(list).size() > 10);
		pull(list);
		Host.until("page 1 again", () -> rows(list).size() == 10);

		Host.type(board, R.id.searchplattitle, "冰糖橙");
		// This only holds once the search reply has replaced the rows with the single matching
		// message.
		Host.until("the search", () -> titles(list).equals(List.of("出售柑橘")));

		Host.click(board, R.id.sellall);
		ListView sells = list(Host.follow(SellAllActivity.class), R.id.messageplatsell_list);
		untilRows(sells);
		assertTypes("出售", sells);
		Host.click(board, R.id.buyall);
		ListView buys = list(Host.follow(BuyAllActivity.class), R.id.messageplatbuy_list);
		untilRows(buys);
		assertTypes("求购", buys);
	}

	@Test
	public void rowOpensItsMessageWithRepliesTakesAReplyAndCalls() {
		MessagePlatActivity board = board();
		ListView list = list(board, R.id.messageplat_list);
		until10(list);
		Host.type(board, R.id.searchplattitle, "冰糖橙");
		Host.until("the search", () -> titles(list).equals(List.of("出售柑橘")));
		// Row 1 is the first row after the list's header, which here is the only search match.
		list.performItemClick(null, 1, 0);
		MessagePlatDeatilActivity detail = Host.follow(MessagePlatDeatilActivity.class);
		assertEquals("出售柑橘", Host.text(detail, R.id.messageplattitle));
		ListView replies = list(detail, R.id.detaillistview);
		Host.until("the replies", () -> replies(replies).contains("2元一斤，量大可以优惠。"));

		String reply = "还有货吗" + System.nanoTime();
		Host.type(detail, R.id.postContent, reply);
		Host.click(detail, R.id.submit_reply);
		Host.untilToast("回复成功");
		// The reply appears in the open list straight away. Reopening with the same intent then
		// proves the server stored it too.
		assertTrue(replies(replies).contains(reply));
		MessagePlatDeatilActivity again = Host.open(MessagePlatDeatilActivity.class, detail.getIntent());
		Host.until("the reply from the server", () -> replies(list(again, R.id.detaillistview)).contains(reply));

		// The phone button starts a call intent to the message's contact number.
		Host.click(detail, R.id.detailPhone);
		Intent call = Host.started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
	}

	@Test
	public void penPublishesWithAndWithoutPictureAndTheBoardListsBoth() throws Exception {
		MessagePlatActivity board = board();
		ListView list = list(board, R.id.messageplat_list);
		until10(list);

		String plain = "求购稻种" + System.nanoTime();
		Host.click(board, R.id.last);
		publish(Host.follow(PublicMessageActivity.class), plain, "二十斤", null);
		Host.untilToast("发布成功!");

		String pictured = "出售南瓜" + System.nanoTime();
		Host.click(board, R.id.last);
		PublicMessageActivity form = Host.follow(PublicMessageActivity.class);
		pickPicture(form);
		publish(form, pictured, "十个大南瓜", null);
		Host.untilToast("发布成功");

		pull(list);
		// A refreshed first page lists the newest message first, so the pictured one (published
		// last) is at 0 and the plain one is at 1.
		Host.until("the refreshed board", () -> titles(list).size() == 10 && titles(list).get(0).equals(pictured));
		MessagePlatDTO withPicture = rows(list).get(0), without = rows(list).get(1);
		assertEquals(plain, without.getMessagePlatTitle());
		// A message published without a picture has an empty picture name. Its name and contact
		// come from the stored nickname and phone.
		assertEquals("", without.getMessagePlatPic());
		assertEquals(Host.prefs().getString(EntitySp.NICKNAME, ""), without.getMessagePlatName());
		assertEquals(Host.prefs().getString(EntitySp.PHONE, ""), without.getMessagePlatContact());
		assertTrue(withPicture.getMessagePlatPic().endsWith(".png"));
	}

	@Test
	public void myMessagesListTheUsersOwnIncludingOneJustPublished() {
		Host.click(Host.open(PersonalActivity.class), R.id.publishmessage);
		MyPublishMessageActivity mine = Host.follow(MyPublishMessageActivity.class);
		ListView list = list(mine, R.id.messageplatbuy_list);
		// Only waits for at least one row, since the account already owns messages on the server.
		Host.until("my messages", () -> rows(list).size() > 0);

		String title = "出售红薯" + System.nanoTime();
		Host.click(mine, R.id.last);
		publish(Host.follow(PublicMessageActivity.class), title, "五百斤", null);
		Host.untilToast("发布成功!");
		pull(list);
		// The pull reloads page 1, where the new message comes first. Every row must carry this
		// user's nickname.
		Host.until("the new message", () -> titles(list).get(0).equals(title));
		for (MessagePlatDTO row : rows(list)) {
			assertEquals(Host.prefs().getString(EntitySp.NICKNAME, ""), row.getMessagePlatName());
		}
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void searchNarrowsToMatchesOfTheListsTypeAndClearingRestoresTheList() {
		MessagePlatActivity board = board();
		ListView list = list(board, R.id.messageplat_list);
		until10(list);
		Host.type(board, R.id.searchplattitle, "柑橘");
		Host.until("title matches", () -> titles(list).containsAll(List.of("求购柑橘纸箱", "出售柑橘")));
		// Waits until a row showing the picture tagged "board_2.png" exists as a view, not just as
		// data in the adapter.
		Host.until("their rows", () -> list.findViewWithTag("board_2.png") != null);
		// The current adapter is kept so the next wait can tell when a new result has replaced it.
		Object matches = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Host.type(board, R.id.searchplattitle, "没有这种东西" + System.nanoTime());
		// Waiting for a different adapter, rather than for zero rows, makes sure the reply to this
		// search has actually arrived before the list is checked for emptiness.
		Host.until("no match", () -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != matches);
		assertTrue(rows(list).isEmpty());
		// The clear button empties the box and brings back the full page. Both are checked without
		// any wait.
		Host.click(board, R.id.order_error);
		assertEquals("", Host.text(board, R.id.searchplattitle));
		assertEquals(10, rows(list).size());

		SellAllActivity sell = open(board, R.id.sellall, SellAllActivity.class);
		Host.type(sell, R.id.searchplatselltitle, "柑橘");
		ListView sells = list(sell, R.id.messageplatsell_list);
		Host.until("sell matches", () -> titles(sells).contains("出售柑橘"));
		// In a type list, a search only matches messages of that list's type.
		assertFalse(titles(sells).contains("求购柑橘纸箱"));
		BuyAllActivity buy = open(board, R.id.buyall, BuyAllActivity.class);
		Host.type(buy, R.id.searchplatbuytitle, "柑橘");
		ListView buys = list(buy, R.id.messageplatbuy_list);
		Host.until("buy matches", () -> titles(buys).contains("求购柑橘纸箱"));
		assertFalse(titles(buys).contains("出售柑橘"));
	}

	@Test
	public void theChosenTypeDecidesWhichTypeListHoldsTheMessage() {
		MessagePlatActivity board = board();
		String title = "出售秧苗" + System.nanoTime();
		Host.click(board, R.id.last);
		// The spinner is set explicitly so that the chosen type, not the form's default, decides
		// where the message lands.
		publish(Host.follow(PublicMessageActivity.class), title, "一万株", "出售");
		Host.untilToast("发布成功!");

		SellAllActivity sell = open(board, R.id.sellall, SellAllActivity.class);
		ListView sells = list(sell, R.id.messageplatsell_list);
		Host.until("the sell list", () -> titles(sells).contains(title));
		BuyAllActivity buy = open(board, R.id.buyall, BuyAllActivity.class);
		ListView buys = list(buy, R.id.messageplatbuy_list);
		// The buy list has loaded at least one page by now, so the missing title is a real absence
		// and not a list still loading.
		untilRows(buys);
		assertFalse(titles(buys).contains(title));
	}

	@Test
	public void publishingNeedsTitleAndContentAndAReplyNeedsText() {
		MessagePlatActivity board = board();
		Host.click(board, R.id.last);
		PublicMessageActivity form = Host.follow(PublicMessageActivity.class);
		Host.type(form, R.id.message_title, "  ");
		Host.type(form, R.id.messageContent, "有内容");
		Host.click(form, R.id.submit_message);
		assertEquals("标题不能为空", Host.toast());
		Host.type(form, R.id.message_title, "有标题");
		Host.type(form, R.id.messageContent, " ");
		Host.click(form, R.id.submit_message);
		assertEquals("内容不能为空", Host.toast());
		assertFalse(form.isFinishing());

		ListView list = list(board, R.id.messageplat_list);
		until10(list);
		list.performItemClick(null, 1, 0);
		MessagePlatDeatilActivity detail = Host.follow(MessagePlatDeatilActivity.class);
		Host.type(detail, R.id.postContent, "   ");
		Host.click(detail, R.id.submit_reply);
		assertEquals("请输入内容", Host.toast());
	}

	@Test
	public void eachListLoadsEveryPageOnceAcrossAFailedRefreshAndShowsOnlyTheLastSearch() {
		// Sixteen extra messages of each type give every list enough rows for pageAndSearch to
		// reach page 3.
		morePosts("出售", 16);
		morePosts("求购", 16);
		MessagePlatActivity board = board();
		pageAndSearch(board, R.id.messageplat_list, R.id.searchplattitle);
		pageAndSearch(open(board, R.id.sellall, SellAllActivity.class), R.id.messageplatsell_list,
				R.id.searchplatselltitle);
		pageAndSearch(open(board, R.id.buyall, BuyAllActivity.class), R.id.messageplatbuy_list,
				R.id.searchplatbuytitle);
	}

	@Test
	public void myMessagesPageOnAndRecoverFromAFailedFirstLoad() {
		morePosts("出售", 5);
		MyPublishMessageActivity mine = Host.open(MyPublishMessageActivity.class);
		ListView list = list(mine, R.id.messageplatbuy_list);
		until10(list);
		// The list has exactly one footer, the "more" row, and tapping it starts no activity. Only
		// the load_more button fetches page 2.
		assertEquals(1, list.getFooterViewsCount());
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(Host.started());
		Host.click(mine, R.id.load_more);
		Host.until("page 2", () -> rows(list).size() > 10);

		// The server is down before the screen opens, so its very first load fails with the
		// timeout toast and leaves the list empty.
		PlantServer.stop();
		MyPublishMessageActivity failed = Host.open(MyPublishMessageActivity.class);
		ListView empty = list(failed, R.id.messageplatbuy_list);
		Host.untilToast("网络连接超时");
		// A further failed refresh restarts the server at its end. The pull after it must then
		// load page 1, and load_more must still reach page 2.
		failedPull(empty);
		pull(empty);
		until10(empty);
		Host.click(failed, R.id.load_more);
		Host.until("page 2 after the refresh", () -> rows(empty).size() > 10);
	}

	@Test
	public void aCancelledPictureIsNotPublished() throws Exception {
		MessagePlatActivity board = board();
		ListView list = list(board, R.id.messageplat_list);
		until10(list);
		Host.click(board, R.id.last);
		PublicMessageActivity form = Host.follow(PublicMessageActivity.class);
		pickPicture(form);
		// Tapping this button on the form after picking drops the picture, so the message is
		// published with an empty picture name.
		Host.click(form, R.id.last);
		String title = "求购化肥" + System.nanoTime();
		publish(form, title, "两吨", null);
		Host.untilToast("发布成功!");
		pull(list);
		Host.until("the refreshed board", () -> titles(list).get(0).equals(title));
		assertEquals("", rows(list).get(0).getMessagePlatPic());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Scrolls to page 2 (the scroll stopping at its end twice while the page loads), taps the footer row, lets a
	 * refresh fail and scrolls on to page 3; then types a search, and two more texts quickly, back to the first.
	 */
	private static void pageAndSearch(Activity screen, int listId, int box) {
		// The steps for one list are: reach page 2 while a load is running, tap the footer, fail a
		// refresh, reach page 3, check that no id repeats, then search quickly.
		ListView list = list(screen, listId);
		until10(list);
		scrollToEnd(list);
		// A short extra drag while page 2 is still loading is what brings the scroll to the list's
		// end a second time.
		drag(list, 300, 200, 100, 10);
		Host.until("page 2", () -> rows(list).size() >= 20);
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(Host.started());
		failedPull(list);
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		Host.until("page 3", () -> rows(list).size() > 20);
		settle();
		List<Integer> ids = new ArrayList<Integer>();
		for (MessagePlatDTO row : rows(list)) {
			ids.add(row.getMessagePlatId());
		}
		// If any page had been loaded twice, the set would hold fewer ids than the list.
		assertEquals(ids.size(), new HashSet<Integer>(ids).size());

		Host.type(screen, box, "柑");
		Host.until("the matches", () -> !rows(list).isEmpty() && titles(list).stream().allMatch(t -> t.contains("柑")));
		List<String> matches = titles(list);
		Host.type(screen, box, "柑橘");
		// Typing two more searches in quick succession, the last being the same as the first,
		// leaves late replies racing. After settling, only the result for the final text may be
		// shown.
		Host.type(screen, box, "柑");
		settle();
		assertEquals(matches, titles(list));
	}

	/** Publishes messages of this type as the logged-in user straight to the server, so the lists have pages. */
	private static void morePosts(String type, int n) {
		for (int i = 0; i < n; i++) {
			List<NameValuePair> form = List.of(new BasicNameValuePair("action", "publishPlatMessage"),
					new BasicNameValuePair("userId", Host.prefs().getInt(EntitySp.USERID, 0) + ""),
					new BasicNameValuePair("title", type + "农资" + i), new BasicNameValuePair("type", type));
			// Each post goes straight to the "Admin" endpoint as the logged-in user. The reply
			// must contain "success".
			assertTrue(NetworkService.getPostResult("Admin", form).contains("success"));
		}
	}

	/** Pulls to refresh while the server is down, waits for the failure's toast, and starts the server again. */
	private static void failedPull(ListView list) {
		// The toast count is taken before the pull, so the wait reacts only to a new toast from
		// this failure.
		int toasts = ShadowToast.shownToastCount();
		PlantServer.stop();
		pull(list);
		Host.until("the failed refresh", () -> ShadowToast.shownToastCount() > toasts);
		// The server is started again before returning, so later steps run against a live server.
		Host.server();
	}

	/** Lets background replies arrive for a second and a half. */
	private static void settle() {
		// The deadline uses the wall clock, so the pause lasts 1.5 s of real time whatever the
		// looper does.
		long end = System.currentTimeMillis() + 1500;
		Host.until("a pause", () -> System.currentTimeMillis() > end);
	}

	/** The home tile 供销信息. */
	private static MessagePlatActivity board() {
		MenuActivity menu = Host.open(MenuActivity.class);
		// Takes the start the menu makes when it opens, so the following follow picks up the
		// board.
		Host.started();
		((GridView) menu.findViewById(R.id.gradeView)).performItemClick(null, 2, 0);
		return Host.follow(MessagePlatActivity.class);
	}

	private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		Host.click(from, button);
		// Taps the button and returns the screen it starts.
		return Host.follow(screen);
	}

	private static ListView list(Activity screen, int id) {
		return (ListView) screen.findViewById(id);
	}

	private static void until10(ListView list) {
		Host.until("a page of 10", () -> rows(list).size() == 10);
	}

	private static void untilRows(ListView list) {
		Host.until("the first page", () -> !rows(list).isEmpty());
	}

	private static List<MessagePlatDTO> rows(ListView list) {
		List<MessagePlatDTO> rows = new ArrayList<MessagePlatDTO>();
		// The adapter is null before the first load, which gives an empty list. Header and footer
		// positions hold items that are not MessagePlatDTOs, so they are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MessagePlatDTO) {
				rows.add((MessagePlatDTO) item);
			}
		}
		return rows;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (MessagePlatDTO row : rows(list)) {
			titles.add(row.getMessagePlatTitle());
		}
		return titles;
	}

	private static List<String> replies(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every item of the detail list is cast to VisitorDTO. An item of any other type would
			// throw.
			texts.add(((VisitorDTO) list.getAdapter().getItem(i)).getVisitorContent());
		}
		return texts;
	}

	private static void assertTypes(String type, ListView list) {
		for (MessagePlatDTO row : rows(list)) {
			// The row's title is the assertion message, so a failure names the offending message.
			assertEquals(row.getMessagePlatTitle(), type, row.getMessagePlatType());
		}
	}

	/** Fills the form (type null: as it opens) and submits it. */
	private static void publish(PublicMessageActivity form, String title, String content, String type) {
		// The form opens with the contact field filled from the stored phone.
		assertEquals(Host.prefs().getString(EntitySp.PHONE, ""), Host.text(form, R.id.message_tel));
		if (type != null) {
			Spinner spinner = (Spinner) form.findViewById(R.id.message_type);
			// "出售" selects item 1, and any other text selects item 0. Idling lets the spinner's
			// selection callback run.
			spinner.setSelection(type.equals("出售") ? 1 : 0);
			idle();
		}
		Host.type(form, R.id.message_title, title);
		Host.type(form, R.id.messageContent, content);
		Host.click(form, R.id.submit_message);
		// Waits until the form finishes, which is how it closes once the publish request succeeds.
		Host.until("the form to close", form::isFinishing);
	}

	/** Taps "add picture" and answers the gallery with a stored picture. */
	private static void pickPicture(PublicMessageActivity form) throws Exception {
		// The picture is copied into the app's cache, so the path handed to the app points to a
		// real file.
		File picture = new File(Host.app().getCacheDir(), "pumpkin.png");
		Files.copy(new File("stubs/server/files/board_2.png").toPath(), picture.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// The path is static because Robolectric creates the provider itself. query reads this
		// value.
		Gallery.path = picture.getAbsolutePath();
		Robolectric.buildContentProvider(Gallery.class).create("media");
		Host.click(form, R.id.layout);
		Intent pick = Host.started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's answer is faked. Any media id works, since Gallery.query ignores the URI.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.VISIBLE, form.findViewById(R.id.messageImageSrc).getVisibility());
	}

	/** Scrolls with the finger until the list's last row (the "more" footer) shows, then lifts. */
	private static void scrollToEnd(ListView list) {
		// Each pass drags upward from y 300 to 10. There are at most 20 passes, and they stop once
		// the last position (the footer) is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			drag(list, 300, 290, 280, 270, 250, 200, 150, 100, 50, 10);
			idle();
		}
	}

	/** Pulls the list down from its top and releases it. */
	private static void pull(ListView list) {
		// The list is first brought back to its top. The final long downward drag, from 10 to 600,
		// is what triggers the refresh.
		for (int i = 0; i < 20 && list.getFirstVisiblePosition() > 0; i++) {
			drag(list, 10, 50, 100, 150, 200, 250, 270, 280, 290, 300);
			idle();
		}
		drag(list, 10, 100, 200, 300, 400, 500, 600);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(ListView list, int... ys) {
		// All events share one down time. Each step is 500 ms later in event time, so three ys
		// give a down at t, moves at t+500 and t+1000, and an up at t+1500.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 500, MotionEvent.ACTION_UP, 100,
				ys[ys.length - 1], 0));
	}

	/** The gallery: answers a picked image's DATA column with a stored file. */
	public static class Gallery extends ContentProvider {
		/**
		 * The picture path served for any query, set by pickPicture before registering the
		 * provider.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row whose DATA column is the stored path, whatever the URI, projection
			// or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
