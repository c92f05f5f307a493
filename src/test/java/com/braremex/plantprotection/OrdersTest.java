/*
 * Robolectric tests that drive the goods-order and service-order screens against a live server,
 * with the VIP user logged in before every test. Each test opens a screen, waits with Host.until
 * for rows to load, then taps, types filter text, pulls or scrolls. rows reads the adapter and
 * drops null items, so its indexes count data rows only; indexOfOrder and indexOfService find a
 * code among those rows, and tapRow turns a row index back into a list position by adding one.
 * pull and refreshed bracket a refresh by the header progress bar's visibility. The paging tests
 * register a new farmer through post, so they control exactly how many orders exist.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.dto.ServiceDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Goods orders (the 商城订单 tab and the personal centre's 商城订单, their filter and the order detail) and
 * service orders (the orders screen's 服务订单 entry, its filter and the service order detail), as zhangsan
 * (seeded goods order DD202404020930000001 with two lines, service order FW202403200900000001).
 */
@RunWith(HostRunner.class)
public class OrdersTest {

	/**
	 * Both codes are seeded records in the VIP user's lists; tests find rows by these codes, never
	 * by a fixed position.
	 */
	private static final String GOODS_ORDER = "DD202404020930000001", SERVICE_ORDER = "FW202403200900000001";

	@Before
	public void login() {
		// Runs before every test; tests that call newFarmer log in again as that farmer, replacing
		// this session.
		Host.login(Host.VIP, Host.PASSWORD);
	}

	/** The main tabs' second tab (商城订单), opened from its recorded intent as MainIndexActivity builds it. */
	private static OrderActivity ordersTab() {
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		Host.click(main, R.id.radio_button1);
		// The tab's content Intent is read through the shadows, so OrderActivity is opened with
		// exactly the extras the main screen put on its second tab.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		return Host.open(OrderActivity.class, tab);
	}

	/** The data rows the list shows now (past the pull-to-refresh header and any footer). */
	@SuppressWarnings("unchecked")
	private static <T> List<T> rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.order_list);
		ListAdapter adapter = list.getAdapter();
		List<T> rows = new ArrayList<T>();
		// getCount also counts the header and footer positions, which return null items and are
		// skipped below. An index in the returned list is therefore not a list position.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) != null) {
				rows.add((T) adapter.getItem(i));
			}
		}
		return rows;
	}

	private static int indexOfOrder(Activity screen, String code) {
		List<OrderDTO> rows = rows(screen);
		for (int i = 0; i < rows.size(); i++) {
			if (code.equals(rows.get(i).getOrderId())) {
				return i;
			}
		}
		// -1 means the code is not loaded yet, so callers poll with a ">= 0" check rather than
		// reading the row at once.
		return -1;
	}

	private static int indexOfService(Activity screen, String code) {
		List<ServiceDTO> rows = rows(screen);
		for (int i = 0; i < rows.size(); i++) {
			if (code.equals(rows.get(i).getServiceOrderNumber())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps data row i as a user does (list position i + 1, after the header). */
	private static void tapRow(Activity screen, int i) {
		ListView list = (ListView) screen.findViewById(R.id.order_list);
		// This assumes exactly one header before the data. Data row 0 is list position 1, and row
		// 2 would be position 3.
		list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
	}

	/** Pulls the list down from the top and lets go: a refresh starts. */
	private static void pull(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.order_list);
		long t = SystemClock.uptimeMillis();
		// The finger goes down near the top and moves to y 1000, 20 ms per step. That is a
		// 990-pixel drag, and the assertion below checks that releasing it started a refresh.
		int[] ys = { 10, 400, 700, 1000 };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
		// Checked right after the up event, before any wait, so it sees the refresh while it is
		// still running.
		assertEquals("refreshing", View.VISIBLE, screen.findViewById(R.id.head_progressBar).getVisibility());
	}

	/** Waits for the refresh a pull started to end. */
	private static void refreshed(Activity screen) {
		// GONE, not just INVISIBLE, is taken as the end of the refresh.
		Host.until("the refresh to end", () -> screen.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
	}

	@Test
	public void ordersTabListsGoodsOrdersAndRowOpensTheirLines() {
		OrderActivity orders = ordersTab();
		assertEquals("商城订单", Host.text(orders, R.id.center));
		// The list loads in the background, so the test polls for the seeded order before reading
		// any text.
		Host.until("the goods orders", () -> indexOfOrder(orders, GOODS_ORDER) >= 0);
		assertTrue(Host.texts(orders.findViewById(R.id.order_list)).contains("订单编号:" + GOODS_ORDER));

		pull(orders);
		refreshed(orders);
		// The row is looked up again after the refresh, because the list has been reloaded and the
		// earlier index may no longer match.
		int row = indexOfOrder(orders, GOODS_ORDER);
		assertTrue(row >= 0);

		tapRow(orders, row);
		OrderDetailActivity detail = Host.follow(OrderDetailActivity.class);
		assertEquals(GOODS_ORDER, Host.text(detail, R.id.code));
		assertEquals("130.50元", Host.text(detail, R.id.total));
		assertEquals("岳阳楼区农资服务站", Host.text(detail, R.id.address));
		ListView lines = (ListView) detail.findViewById(R.id.listview);
		// A count of 3 is read as one header at position 0 plus the order's two lines at 1 and 2,
		// which are the positions rendered below.
		Host.until("the order's lines", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 3);
		List<String> texts = Host.texts(lines.getAdapter().getView(1, null, lines));
		texts.addAll(Host.texts(lines.getAdapter().getView(2, null, lines)));
		// Texts from both lines are pooled, so the check does not depend on which line comes
		// first.
		assertTrue(texts.toString(), texts.contains("稻瘟灵乳油") && texts.contains("规格:1L") && texts.contains("尿素")
				&& texts.contains("单价:90.00元") && texts.contains("数量:1"));
	}

	@Test
	public void goodsEntryOpensAllGoodsOrders() {
		OrderActivity orders = ordersTab();
		// isShown also needs every ancestor to be visible, so a hidden entry fails here instead of
		// being clicked while off screen.
		assertTrue("the entry is on screen", orders.findViewById(R.id.goods).isShown());
		Host.click(orders, R.id.goods);
		OrderTypeActivity all = Host.follow(OrderTypeActivity.class);
		assertEquals("全部商品订单", Host.text(all, R.id.center));
		Host.until("the goods orders", () -> indexOfOrder(all, GOODS_ORDER) >= 0);
		tapRow(all, indexOfOrder(all, GOODS_ORDER));
		assertEquals(GOODS_ORDER, Host.follow(OrderDetailActivity.class).getIntent().getStringExtra("code"));
	}

	@Test
	public void personalCentreOpensGoodsOrdersWithBackLink() {
		PersonalActivity personal = Host.open(PersonalActivity.class);
		Host.click(personal, R.id.scdd);
		OrderActivity orders = Host.follow(OrderActivity.class);
		// Opened from the personal centre, the screen shows a back label, and tapping fore
		// finishes it.
		assertEquals("返回", Host.text(orders, R.id.fanhui));
		Host.until("the goods orders", () -> indexOfOrder(orders, GOODS_ORDER) >= 0);
		Host.click(orders, R.id.fore);
		assertTrue(orders.isFinishing());
	}

	@Test
	public void goodsFilterMatchesOrderNumberOrSite() {
		OrderActivity orders = ordersTab();
		Host.until("the goods orders", () -> indexOfOrder(orders, GOODS_ORDER) >= 0);
		// The full count is kept so that clearing the filter can be shown to bring every row back.
		int all = rows(orders).size();

		// "0209300" occurs inside the seeded order code, and only that one order matches it. The
		// order_error view becomes visible while a filter is active.
		Host.type(orders, R.id.searchtitle, "0209300");
		assertEquals(1, rows(orders).size());
		assertEquals(GOODS_ORDER, ((OrderDTO) rows(orders).get(0)).getOrderId());
		assertEquals(View.VISIBLE, orders.findViewById(R.id.order_error).getVisibility());
		tapRow(orders, 0);
		assertEquals(GOODS_ORDER, Host.follow(OrderDetailActivity.class).getIntent().getStringExtra("code"));

		Host.type(orders, R.id.searchtitle, "岳阳楼区");
		assertTrue(indexOfOrder(orders, GOODS_ORDER) >= 0);
		// Text that matches nothing leaves zero rows rather than an error.
		Host.type(orders, R.id.searchtitle, "没有这个订单");
		assertEquals(0, rows(orders).size());

		// order_error works as the clear control: it empties the search text and restores all
		// rows.
		orders.findViewById(R.id.order_error).performClick();
		assertEquals("", Host.text(orders, R.id.searchtitle));
		assertEquals(all, rows(orders).size());
	}

	@Test
	public void serviceEntryListsServiceOrdersAndRowOpensDetail() {
		OrderActivity orders = ordersTab();
		assertTrue("the entry is on screen", orders.findViewById(R.id.service).isShown());
		Host.click(orders, R.id.service);
		ServiceListActivity services = Host.follow(ServiceListActivity.class);
		assertEquals("全部服务订单", Host.text(services, R.id.center));
		Host.until("the service orders", () -> indexOfService(services, SERVICE_ORDER) >= 0);
		assertTrue(Host.texts(services.findViewById(R.id.order_list)).contains("水稻全程托管"));

		pull(services);
		refreshed(services);
		tapRow(services, indexOfService(services, SERVICE_ORDER));
		MyServiceDetailActivity detail = Host.follow(MyServiceDetailActivity.class);
		assertEquals(SERVICE_ORDER, Host.text(detail, R.id.service_num));
		assertEquals("水稻全程托管", Host.text(detail, R.id.service_name));
		assertEquals("水稻", Host.text(detail, R.id.service_type));
		assertEquals("80元/亩", Host.text(detail, R.id.service_price));
		assertEquals("10亩", Host.text(detail, R.id.service_area));
		// Total is 80 per 亩 times 10 亩, shown as 800.0 with one decimal.
		assertEquals("800.0元", Host.text(detail, R.id.service_total));
		assertEquals("服务中", Host.text(detail, R.id.service_state));
		assertEquals("张三", Host.text(detail, R.id.loan_name));
	}

	private static String post(String... pairs) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// pairs[i + 1].
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// Returns the raw reply text, and callers only check that it contains "success".
		return NetworkService.getPostResult("Admin", params);
	}

	/** Scrolls the list from its top to its end as a fling does, and lets it come to rest. */
	private static void scrollToEnd(ListView list) {
		list.setSelection(0);
		// A short idle lets the jump to the top settle before the smooth scroll starts from there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		// Two seconds of looper time let the smooth scroll finish and let any end-of-list load
		// begin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Registers a new farmer and logs in as them; returns their id. */
	private static String newFarmer() {
		// Both values come from nanoTime so that each run registers a new user. For a nonnegative
		// nanoTime the phone suffix lies between 10000000 and 99999998, so it always has 8 digits;
		// a remainder of 5 gives "13910000005".
		String name = "pg" + System.nanoTime() % 100000000L, phone = "139" + (10000000 + System.nanoTime() % 89999999L);
		assertTrue(post("action", "register", "username", name, "password", Host.PASSWORD, "phone", phone, "realname",
				"翻页", "idCard", "", "address", "", "planttype", "", "plantarea", "", "province", "", "city", "",
				"downtown", "").contains("success"));
		Host.login(name, Host.PASSWORD);
		// The id is stored as an int by the login; 0 is returned if it is missing.
		return String.valueOf(Host.prefs().getInt(EntitySp.USERID, 0));
	}

	@Test
	public void serviceOrdersComeTenAPageMoreAtTheEndAndRefreshStartsAgain() {
		String user = newFarmer();
		// 21 orders give pages of 10, 10 and 1, so the list should grow 10, 20, 21. Each order
		// uses money "0".
		for (int i = 0; i < 21; i++) {
			assertTrue(post("action", "submitService", "id", "5", "plantArea", "0.1", "money", "0", "userId", user)
					.contains("success"));
		}
		ServiceListActivity services = Host.open(ServiceListActivity.class);
		ListView list = (ListView) services.findViewById(R.id.order_list);
		Host.until("page 1", () -> rows(services).size() == 10);
		// One footer is shown while more pages may follow.
		assertEquals(1, list.getFooterViewsCount());
		pull(services);
		// A pull must not add a second footer while the first page reloads.
		assertEquals("one footer while refreshing", 1, list.getFooterViewsCount());
		refreshed(services);

		scrollToEnd(list);
		scrollToEnd(list);
		Host.until("page 2", () -> rows(services).size() == 20);
		scrollToEnd(list);
		// Exactly 21 rows proves page 2 was appended only once. After the short last page the
		// footer is removed.
		Host.until("page 3, page 2 only once", () -> rows(services).size() == 21);
		assertEquals(0, list.getFooterViewsCount());

		// The pull gesture starts at the top, so the list is moved there first.
		list.setSelection(0);
		pull(services);
		refreshed(services);
		// A refresh starts over from page 1: ten rows and the footer again.
		assertEquals(10, rows(services).size());
		assertEquals(1, list.getFooterViewsCount());
		scrollToEnd(list);
		Host.until("page 2 after the refresh", () -> rows(services).size() == 20);
	}

	/** Goods orders (both screens): a pull keeps one footer, a tap on it opens nothing, page 2 comes once. */
	@Test
	public void goodsOrdersFooterRowOpensNothingAndPageTwoComesOnce() {
		String user = newFarmer();
		// Eleven orders give a full first page of 10 and a page 2 with a single row.
		for (int i = 0; i < 11; i++) {
			assertTrue(post("action", "submitOrder", "goodsId", "4", "userId", user).contains("success"));
		}
		// The same checks run on both goods screens; OrderActivity is opened with a "type" extra
		// of 1.
		for (Activity screen : new Activity[] { Host.open(OrderActivity.class, new Intent().putExtra("type", 1)),
				Host.open(OrderTypeActivity.class) }) {
			ListView list = (ListView) screen.findViewById(R.id.order_list);
			Host.until("page 1", () -> rows(screen).size() == 10 && list.getFooterViewsCount() == 1);
			pull(screen);
			assertEquals("one footer while refreshing", 1, list.getFooterViewsCount());
			refreshed(screen);
			// Position 11 is the footer: header at 0, data rows at 1 to 10. Tapping it must start
			// nothing.
			list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);
			assertNull(Host.started());

			scrollToEnd(list);
			scrollToEnd(list);
			Host.until("page 2", () -> rows(screen).size() >= 11);
			long end = System.currentTimeMillis() + 2000;
			// Two seconds of real time allow a duplicate reply for page 2 to arrive before the
			// count is checked.
			Host.until("time for a second reply", () -> System.currentTimeMillis() > end);
			assertEquals("page 2 once", 11, rows(screen).size());
		}
	}

	/** The first page asks for the logged-in user's orders, however soon its request goes out. */
	@Test
	public void firstLoadsReadTheUserEvenWhenTheirThreadRunsAtOnce() {
		// Background tasks now run synchronously on the calling thread, so each first load is
		// fetched while its screen is still being created.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		OrderTypeActivity goods = Host.open(OrderTypeActivity.class);
		ServiceListActivity services = Host.open(ServiceListActivity.class);
		Host.until("both lists",
				() -> indexOfOrder(goods, GOODS_ORDER) >= 0 && indexOfService(services, SERVICE_ORDER) >= 0);
	}

	@Test
	public void serviceFilterMatchesNameOrOrderNumber() {
		ServiceListActivity services = Host.open(ServiceListActivity.class);
		Host.until("the service orders", () -> indexOfService(services, SERVICE_ORDER) >= 0);

		Host.type(services, R.id.searchtitle, "全程托管");
		assertTrue(indexOfService(services, SERVICE_ORDER) >= 0);
		// Every row left after filtering must contain the typed text in its service name.
		for (Object row : rows(services)) {
			assertTrue(((ServiceDTO) row).getServiceName().contains("全程托管"));
		}
		// "0320090" occurs inside the seeded service order code, and only that order matches.
		Host.type(services, R.id.searchtitle, "0320090");
		assertEquals(1, rows(services).size());
		tapRow(services, 0);
		assertEquals(SERVICE_ORDER,
				Host.follow(MyServiceDetailActivity.class).getIntent().getStringExtra("orderNumber"));
		Host.type(services, R.id.searchtitle, "没有这个服务");
		assertEquals(0, rows(services).size());
	}
}
