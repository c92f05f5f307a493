/*
 * Drives the consultant screens of the hosted app the way a user does. The user logs in and taps
 * the home consultation tile, then pages, searches, filters by plant type, pulls to refresh, opens
 * the expert and technician screens, calls, texts and opens a consultant's card. The static
 * helpers are shared with the chat tests: rows and names read a list's data through the adapter
 * its header and footer wrapper holds, row and tap find an item by the text it shows, and drag,
 * scrollToEnd and pull feed raw touch events and then drain the main looper. settle keeps the host
 * running for wall-clock time so that late server replies land before a list is checked.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.ChartActivity;
import com.braremex.plantprotection.util.AsyncBitmapLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Expert consultation: the consultants from the home tile, paging, search, plant-type filter,
 * refresh, the experts / technicians screens, the VIP rule, call and SMS, and the consultant card.
 */
@RunWith(HostRunner.class)
public class ConsultationTest {
	/**
	 * With the six technicians these eleven experts make up the 17 consultants of the combined
	 * list.
	 */
	static final List<String> EXPERTS = Arrays.asList("王建国", "刘春华", "陈志远", "赵丽萍", "孙海涛", "周德明", "马文斌",
			"林秀英", "黄国强", "徐卫东", "高雪梅");
	static final List<String> TECHNICIANS = Arrays.asList("吴小军", "郑红梅", "钱志刚", "冯小燕", "何家伟", "杨光辉");

	/** Logs in, opens home and taps its 在线咨询 tile, which must open this screen. */
	static <T extends Activity> T consult(String user, Class<T> screen) {
		Host.login(user, Host.PASSWORD);
		MenuActivity home = Host.open(MenuActivity.class);
		((GridView) home.findViewById(R.id.gradeView)).performItemClick(null, 0, 0);
		return Host.follow(screen);
	}

	/** The texts the list's rows show in the view textId, in order. */
	static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		// Only a list wrapped for header or footer views is read. Any other adapter, or none yet,
		// gives an empty list, which the waits treat as not loaded.
		if (list.getAdapter() instanceof HeaderViewListAdapter) {
			// The wrapped adapter holds only the data items, so headers and footers are left out
			// and index i is data item i.
			ListAdapter data = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
			for (int i = 0; i < data.getCount(); i++) {
				// Each row is drawn afresh with no recycled view, so its text reflects the item's
				// current data.
				rows.add(((TextView) data.getView(i, null, list).findViewById(textId)).getText().toString());
			}
		}
		return rows;
	}

	static List<String> names(ListView list) {
		return rows(list, R.id.experts_name);
	}

	/** A freshly drawn row of the data item whose textId view shows text. */
	static View row(ListView list, int textId, String text) {
		// This is the index in the data; the list position is one more because of the header.
		int i = rows(list, textId).indexOf(text);
		assertTrue(text + " not listed", i >= 0);
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(i, null, list);
	}

	/** Taps the row of the data item whose textId view shows text (row 0 is the refresh header). */
	static void tap(ListView list, int textId, String text) {
		int i = rows(list, textId).indexOf(text);
		// The position is i + 1, past the refresh header, and the id passed is the data index. The
		// looper is drained so the click's toast or started screen is there on return.
		list.performItemClick(row(list, textId, text), i + 1, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pressed at the first y, moved through the others, held, then lifted. */
	static void drag(ListView list, int... ys) {
		// All events share the down time t and are spaced 20 ms apart, so the list sees one
		// continuous drag.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		int y = ys[ys.length - 1];
		// The finger is held: the last move repeats the final y 500 ms later, and the lift comes
		// 500 ms after that.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 20 + 500, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 20 + 1000, MotionEvent.ACTION_UP, 100, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list up to its end. */
	static void scrollToEnd(ListView list) {
		int[] ys = new int[40];
		for (int i = 0; i < ys.length; i++) {
			// Forty points rising 40 px each, starting 10 px above the bottom. For a height of 800
			// they run 790, 750 … -770, a sweep far longer than the list so the rows reach their
			// end.
			ys[i] = list.getHeight() - 10 - i * 40;
		}
		drag(list, ys);
	}

	/** Pulls the list down from the top and lets go. */
	static void pull(ListView list) {
		// Downward drag from near the top, 10 to 1000 px: the pull that triggers the refresh
		// header.
		drag(list, 10, 400, 700, 1000);
	}

	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the plant-type popup from the top bar and picks that type. */
	static void pickPlantType(Activity screen, String type) {
		// R.id.last opens the plant-type popup, which must list eight types.
		Host.click(screen, R.id.last);
		PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView types = (ListView) popup.getContentView().findViewById(R.id.pop_list);
		assertEquals(8, types.getAdapter().getCount());
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			View item = types.getAdapter().getView(i, null, types);
			if (type.equals(((TextView) item.findViewById(R.id.poptext)).getText().toString())) {
				// The pick must close the popup; if no item matches, nothing is clicked and the
				// assertion below fails naming the type.
				types.performItemClick(item, i, i);
			}
		}
		assertFalse("picked " + type, popup.isShowing());
	}

	/** Lets the looper run for 2.5 s, long enough for a late page or search reply to arrive. */
	static void settle() {
		// Counts wall-clock time, not looper time, so the host keeps running for the full 2.5 s.
		long end = System.currentTimeMillis() + 2500;
		Host.until("late replies", () -> System.currentTimeMillis() > end);
	}

	/** Forgets the pictures loaded so far (memory and SD card), as on a first visit. */
	static void forgetPictures() throws Exception {
		// The loader's in-memory picture cache is static and private, so it is reached through
		// reflection and cleared.
		Field cache = AsyncBitmapLoader.class.getDeclaredField("imageCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// Entries directly under plant on external storage are deleted so the next draw must fetch
		// the picture from the server; a missing directory gives null and is skipped.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "plant").listFiles();
		for (int i = 0; saved != null && i < saved.length; i++) {
			saved[i].delete();
		}
	}

	/**
	 * Before the plant types arrive, a tap on the menu does nothing; a refresh keeps one footer; a row scrolled into view
	 * gets its picture from the server; a tap on the footer does nothing; stopping at the end twice fetches the next
	 * page once.
	 */
	static void pageOnce(Activity screen, ListView list, int all) throws Exception {
		// The plant types have not arrived yet, so this tap must neither fail nor open the popup.
		Host.click(screen, R.id.last);
		// The first page holds at most 10 rows: 17 consultants show 10, 6 technicians show 6.
		Host.until("the first page", () -> names(list).size() == Math.min(all, 10));
		pull(list);
		// A footer shows only while more pages remain, and a pull must not add a second one: 17
		// and 11 expect 1, 6 expects 0.
		assertEquals("one footer while refreshing", all > 10 ? 1 : 0, list.getFooterViewsCount());
		settle();
		forgetPictures();
		// A short 150 px upward drag brings new rows into view, and their pictures are now absent
		// from both caches.
		drag(list, 250, 200, 150, 100);
		// Waits until the last visible row's image, measured by HomePersonalTest.width, is 120
		// wide.
		Host.until("the picture of a row scrolled into view", () -> HomePersonalTest.width(
				(ImageView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.experts_image)) == 120);
		if (all > 10) {
			// Position 11 is the footer: the header is at 0 and the ten rows at 1–10. Tapping it
			// must start nothing.
			list.performItemClick(null, 11, 0);
			assertNull(Host.started());
			// Both scrolls reach the end, but the next page must be fetched only once: after
			// settling the count is exactly all, so 17 rather than 24.
			scrollToEnd(list);
			scrollToEnd(list);
			settle();
			assertEquals(all, names(list).size());
		}
	}

	@Test
	public void pagedListsShowPicturesKeepOneFooterAndFetchEachPageOnce() throws Exception {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		// The combined list has 17 consultants, the experts screen 11 and the technicians screen
		// 6.
		pageOnce(experts, (ListView) experts.findViewById(R.id.experts_list), 17);
		// The expert and technician buttons are on the consultants screen, which stays open under
		// the other screens.
		Host.click(experts, R.id.expert);
		ExpertAllActivity all = Host.follow(ExpertAllActivity.class);
		pageOnce(all, (ListView) all.findViewById(R.id.expertlist), 11);
		Host.click(experts, R.id.jishu);
		JishuActivity jishu = Host.follow(JishuActivity.class);
		pageOnce(jishu, (ListView) jishu.findViewById(R.id.jishulist), 6);
	}

	/**
	 * Types two terms at once: only the second's reply is shown. Typing again while it is shown empties the list at
	 * once (a tap on the gone row does nothing). A plant type picked then lists its consultants, and a row opens the
	 * chat with its own consultant.
	 */
	static void searchThenPick(Activity screen, ListView list, String first, String second) {
		Host.until("the first page", () -> names(list).size() > 0);
		Host.type(screen, R.id.searchtitle, first);
		// The first term's reply may arrive after the second's. Only the last term's result may
		// show: a single name starting with that term.
		Host.type(screen, R.id.searchtitle, second);
		settle();
		List<String> found = names(list);
		assertTrue(found.toString(), found.size() == 1 && found.get(0).startsWith(second));

		// Typing the shown name again empties the list at once, leaving only the header, before
		// its reply comes back.
		Host.type(screen, R.id.searchtitle, found.get(0));
		assertEquals("header row only", 1, list.getCount());
		// Position 1 was the data row that is now gone, so the click must do nothing.
		list.performItemClick(null, 1, 0);
		Host.until("the search result again", () -> names(list).equals(found));

		pickPlantType(screen, "柑橘");
		// The 柑橘 list must differ from the search result, so the pick replaced it.
		Host.until("the 柑橘 consultants", () -> !names(list).isEmpty() && !names(list).equals(found));
		String name = names(list).get(0);
		tap(list, R.id.experts_name, name);
		// The tapped row's consultant name is passed to the started chat.
		assertEquals(name, Host.started().getStringExtra("name"));
	}

	@Test
	public void searchShowsTheLastTermsReplyOnEachScreen() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		searchThenPick(experts, (ListView) experts.findViewById(R.id.experts_list), "王", "林");
		Host.click(experts, R.id.expert);
		ExpertAllActivity all = Host.follow(ExpertAllActivity.class);
		searchThenPick(all, (ListView) all.findViewById(R.id.expertlist), "王", "林");
		Host.click(experts, R.id.jishu);
		JishuActivity jishu = Host.follow(JishuActivity.class);
		searchThenPick(jishu, (ListView) jishu.findViewById(R.id.jishulist), "吴", "郑");
	}

	@Test
	public void consultationOpenedOfflineLetsTheUserReturn() {
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen must still open and survive being left and returned
		// to.
		shadowOf(manager).setActiveNetworkInfo(null);
		ActivityController<ExpertsActivity> experts = Robolectric.buildActivity(ExpertsActivity.class).setup();
		// A full pause, stop, restart and resume cycle, as when the user leaves and comes back.
		experts.pause().stop().restart().start().resume();
		assertFalse(experts.get().isFinishing());
	}

	@Test
	public void farmerPagesTheConsultantsFromHomeAndChats() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		Host.until("the first page", () -> names(list).size() == 10);
		// After the first page one footer marks that more remain.
		assertEquals(1, list.getFooterViewsCount());

		scrollToEnd(list);
		Host.until("the second page", () -> names(list).size() > 10);
		// The second page brings all 17 consultants, experts and technicians alike, and removes
		// the footer.
		assertEquals(17, names(list).size());
		assertTrue(names(list).containsAll(EXPERTS) && names(list).containsAll(TECHNICIANS));
		assertEquals("no third page", 0, list.getFooterViewsCount());

		tap(list, R.id.experts_name, "陈志远");
		Intent chat = Host.started();
		assertEquals(ChartActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the consultant's id, name, plant types and phone.
		assertEquals(1003, chat.getIntExtra("id", 0));
		assertEquals("陈志远", chat.getStringExtra("name"));
		assertEquals("柑橘,葡萄", chat.getStringExtra("type"));
		assertEquals("13900000003", chat.getStringExtra("phone"));
	}

	@Test
	public void plainFarmerIsRefusedRoleFourExpertsCallsAndTexts() {
		ExpertsActivity experts = consult(Host.PLAIN, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		Host.until("the first page", () -> names(list).size() == 10);

		// This consultant is refused to a plain farmer with a toast and nothing started, while the
		// consultant tapped at the end of this test is allowed.
		tap(list, R.id.experts_name, "陈志远");
		assertEquals("等级不够,不能咨询专家", Host.toast());
		assertNull(Host.started());

		// The plain farmer's call and text are refused with toasts and start nothing.
		click(row(list, R.id.experts_name, "王建国").findViewById(R.id.experts_phone));
		assertEquals("您的等级不够，不能拨打电话", Host.toast());
		click(row(list, R.id.experts_name, "王建国").findViewById(R.id.experts_mess));
		assertEquals("您的等级不够，不能发短信", Host.toast());
		assertNull(Host.started());
		View noPhone = row(list, R.id.experts_name, "赵丽萍");
		// This consultant's row has phone and SMS buttons that cannot be clicked.
		assertFalse(noPhone.findViewById(R.id.experts_phone).isClickable());
		assertFalse(noPhone.findViewById(R.id.experts_mess).isClickable());

		tap(list, R.id.experts_name, "王建国");
		Intent chat = Host.started();
		assertEquals(ChartActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(1001, chat.getIntExtra("id", 0));
	}

	@Test
	public void vipCallsAndTextsAConsultant() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		Host.until("the first page", () -> names(list).size() == 10);

		click(row(list, R.id.experts_name, "孙海涛").findViewById(R.id.experts_phone));
		Intent call = Host.started();
		// The phone button places the call directly with ACTION_CALL and a tel: URI.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000005", call.getDataString());

		click(row(list, R.id.experts_name, "孙海涛").findViewById(R.id.experts_mess));
		SMSMessageActivity sms = Host.follow(SMSMessageActivity.class);
		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		// Cleared first, so that a null afterwards shows the blank text sent nothing.
		smsManager.clearLastSentTextMessageParams();
		// Whitespace alone counts as empty.
		Host.type(sms, R.id.neirong, "  ");
		Host.click(sms, R.id.fasong);
		assertEquals("请输入短信内容", Host.toast());
		assertNull(smsManager.getLastSentTextMessageParams());

		Host.type(sms, R.id.neirong, "孙老师，西瓜裂果怎么办？");
		Host.click(sms, R.id.fasong);
		// The SMS goes to the consultant's phone with the typed text; the field is then cleared
		// and the message is listed on screen.
		assertEquals("13900000005", smsManager.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("孙老师，西瓜裂果怎么办？", smsManager.getLastSentTextMessageParams().getText());
		assertEquals("", Host.text(sms, R.id.neirong));
		assertTrue(Host.texts(sms.findViewById(R.id.msg_list)).contains("孙老师，西瓜裂果怎么办？"));
	}

	@Test
	public void searchPlantTypeAndRefresh() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		Host.until("the first page", () -> names(list).size() == 10);

		Host.type(experts, R.id.searchtitle, "林");
		Host.until("the search result", () -> names(list).equals(Arrays.asList("林秀英")));
		// order_error clears the search field and brings back the full first page of 10.
		Host.click(experts, R.id.order_error);
		assertEquals("", Host.text(experts, R.id.searchtitle));
		assertEquals(10, names(list).size());

		pickPlantType(experts, "柑橘");
		// The 柑橘 filter must list exactly these four, in this order.
		Host.until("the 柑橘 consultants", () -> names(list).equals(Arrays.asList("王建国", "陈志远", "钱志刚", "黄国强")));

		// A pull drops the filter and reloads the whole first page with its footer.
		pull(list);
		Host.until("the whole first page again", () -> names(list).size() == 10 && names(list).contains("刘春华"));
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void expertAndTechnicianScreensListOnlyTheirKind() {
		ExpertsActivity experts = consult(Host.PLAIN, ExpertsActivity.class);
		Host.click(experts, R.id.expert);
		ExpertAllActivity all = Host.follow(ExpertAllActivity.class);
		ListView list = (ListView) all.findViewById(R.id.expertlist);
		Host.until("the first page", () -> names(list).size() == 10);
		scrollToEnd(list);
		// The 11 experts come over two pages, 10 and then 1.
		Host.until("the second page", () -> names(list).size() == 11);
		assertTrue(names(list).containsAll(EXPERTS));
		tap(list, R.id.experts_name, "周德明");
		// The plain farmer is refused a chat on the experts screen too.
		assertEquals("等级不够,不能咨询专家", Host.toast());
		assertNull(Host.started());
		pickPlantType(all, "葡萄");
		Host.until("the 葡萄 experts", () -> names(list).equals(Arrays.asList("陈志远", "黄国强")));

		Host.click(experts, R.id.jishu);
		JishuActivity jishu = Host.follow(JishuActivity.class);
		ListView technicians = (ListView) jishu.findViewById(R.id.jishulist);
		Host.until("the technicians", () -> names(technicians).size() == 6);
		assertTrue(names(technicians).containsAll(TECHNICIANS));
		// The six technicians fit on one page, so there is no footer.
		assertEquals("one page", 0, technicians.getFooterViewsCount());
		click(row(technicians, R.id.experts_name, "吴小军").findViewById(R.id.experts_phone));
		// On the technicians screen the plain farmer's call is started, and a tap opens the
		// technician's chat with the technician's id.
		assertEquals("tel:13900000007", Host.started().getDataString());
		tap(technicians, R.id.experts_name, "吴小军");
		assertEquals(1007, Host.started().getIntExtra("id", 0));
		pickPlantType(jishu, "柑橘");
		Host.until("the 柑橘 technicians", () -> names(technicians).equals(Arrays.asList("钱志刚")));
	}

	@Test
	public void avatarOpensTheConsultantsCard() {
		ExpertsActivity experts = consult(Host.VIP, ExpertsActivity.class);
		ListView list = (ListView) experts.findViewById(R.id.experts_list);
		Host.until("the first page", () -> names(list).size() == 10);

		click(row(list, R.id.experts_name, "王建国").findViewById(R.id.experts_image));
		ExpertDetailActivity card = Host.follow(ExpertDetailActivity.class);
		assertEquals("王建国", Host.text(card, R.id.expert_name));
		assertEquals("13900000001", Host.text(card, R.id.expert_phone));
		// The plant types text keeps a trailing comma.
		assertEquals("水稻,柑橘,", Host.text(card, R.id.expert_type));
		assertEquals("湖南省农科院研究员，从事水稻病虫害防治二十年。", Host.text(card, R.id.expert_profile));
		// On the card, R.id.last places a call to the consultant's phone.
		Host.click(card, R.id.last);
		assertEquals("tel:13900000001", Host.started().getDataString());
	}
}
