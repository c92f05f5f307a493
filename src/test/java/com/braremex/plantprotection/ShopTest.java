/*
 * Exercises the shop end to end under HostRunner against a running PlantServer. Each test logs in,
 * walks from the home menu into the shop and on to the goods lists, detail, cart, map and
 * checkout, and asserts on list rows, texts, toasts and started intents. The static helpers at the
 * top are shared with ShopRulesTest: shop and detail reach a screen; rows, indexOf and cartRow
 * read adapters past the list header; tapRow and tapInCartRow turn data indexes into adapter
 * positions; choose, password and waitDialogs drive the latest dialog. A network failure is staged
 * with PlantServer.stop and undone with Host.server. Waits use main-looper idling or Host.until
 * polling.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.braremex.plantprotection.dto.GoodsDTO;
import com.braremex.plantprotection.dto.OrderDTO;
import com.braremex.plantprotection.dto.ShoppingCarDTO;
import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.PayActivity;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import plantserver.PlantServer;

/**
 * The shop, each from the home page's 商城系统 tile after a real login: shop home, all goods, goods detail,
 * the map site picker, the cart and checkout. Seeded goods used: 阿维菌素乳油 (10，42 for 100ml，500ml), 芸苔素内酯
 * (12 for 10ml), 草甘膦水剂 (30，120 for 1L，5L), 防虫网 (40，75 for 10m，20m).
 */
@RunWith(HostRunner.class)
public class ShopTest {

	// ---------------------------------------------------------------- helpers (also used by ShopRulesTest)

	/** Logs in, opens the home tab as the main tabs record it and taps its 商城系统 tile. */
	static ShopActivity shop(String user) {
		// Logs in first so that the screens and the helpers that read the stored user id act as
		// this user.
		Host.login(user, Host.PASSWORD);
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		// The home tab's content intent is read from the current tab spec, and MenuActivity is
		// built from it directly, as the tab host would launch it.
		Intent home = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, home).setup().get();
		GridView grid = (GridView) menu.findViewById(R.id.gradeView);
		// Clicks the grid item whose map has "name" 商城系统; items are maps, hence the cast.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("商城系统".equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("name"))) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			}
		}
		// Opens the screen that the tile click started, checked to be ShopActivity.
		return Host.follow(ShopActivity.class);
	}

	/** The shop, then the detail of the goods with this name from its first page. */
	static GoodsItemActivity detail(String user, String name) {
		return detail(shop(user), name);
	}

	/** The detail of the goods with this name from the shop's first page. */
	static GoodsItemActivity detail(ShopActivity shop, String name) {
		// Waits for the asynchronous goods load, then taps the row; waitDialogs lets the detail's
		// own load finish before callers tap its buttons.
		Host.until("the shop's goods", () -> indexOf(shop, R.id.shop_list, name) >= 0);
		tapRow(shop, R.id.shop_list, indexOf(shop, R.id.shop_list, name));
		GoodsItemActivity item = Host.follow(GoodsItemActivity.class);
		waitDialogs();
		return item;
	}

	/** Waits for the screen a task starts and opens it, checking its class. */
	static <T extends Activity> T followLater(Class<T> screen) {
		// Used when a background task starts the screen after the click returns, as 立即购买 does with
		// the cart once the row is saved; the class check fails the test if the wrong screen
		// starts.
		Intent next = Host.waitStarted();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Shows list position p (as a user's scroll does) and lays the list out again. */
	static void scrollTo(ListView list, int p) {
		// The explicit measure and layout at the list's current size make the selection take
		// effect now, as a frame would after a user's scroll, so end-of-list paging sees it.
		list.setSelection(p);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** Opens the cart from the shop's cart button and waits for its rows. */
	static ShoppingCarActivity cart(ShopActivity shop) {
		// On the shop, R.id.last is the cart button; waitDialogs lets the cart's load dialog
		// close.
		Host.click(shop, R.id.last);
		ShoppingCarActivity cart = Host.follow(ShoppingCarActivity.class);
		waitDialogs();
		return cart;
	}

	/** The data rows a list shows (past the pull-to-refresh header and any footer). */
	@SuppressWarnings("unchecked")
	static <T> List<T> rows(Activity screen, int listId) {
		// A list with a header or footer has a HeaderViewListAdapter; unwrapping it leaves only
		// data items, so index 0 is the first goods.
		ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		List<T> rows = new ArrayList<T>();
		// A list with no adapter yet gives an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			rows.add((T) adapter.getItem(i));
		}
		return rows;
	}

	/** Index of the goods row with this name (shop, goods or cart list), or -1. */
	static int indexOf(Activity screen, int listId, String name) {
		List<Object> rows = rows(screen, listId);
		for (int i = 0; i < rows.size(); i++) {
			Object row = rows.get(i);
			// Cart rows wrap their goods, so the name is read from the inner GoodsDTO; any other
			// row is cast to GoodsDTO.
			GoodsDTO goods = row instanceof ShoppingCarDTO ? ((ShoppingCarDTO) row).getGoods() : (GoodsDTO) row;
			// The first match wins; -1 also covers a list that has not loaded yet.
			if (name.equals(goods.getGoodsName())) {
				return i;
			}
		}
		return -1;
	}

	/** The cart row of this goods and spec, or null. */
	static ShoppingCarDTO cartRow(Activity cart, String name, String tag) {
		for (Object row : rows(cart, R.id.shop_list)) {
			ShoppingCarDTO car = (ShoppingCarDTO) row;
			// Both the name and the spec must match, since the same goods can sit in the cart once
			// for each spec.
			if (name.equals(car.getGoods().getGoodsName()) && tag.equals(car.getTag())) {
				return car;
			}
		}
		return null;
	}

	/** Taps data row i (list position i + 1, after the header). */
	static void tapRow(Activity screen, int listId, int i) {
		ListView list = (ListView) screen.findViewById(listId);
		// Position i + 1 skips the header: tapRow(..., 10) on a 10-row page hits position 11, the
		// row after the data. idle then runs whatever the click posted.
		list.performItemClick(list.getAdapter().getView(i + 1, null, list), i + 1, i + 1);
		idle();
	}

	/** Taps a button of the cart row of this goods and spec. */
	static void tapInCartRow(Activity cart, ShoppingCarDTO car, int buttonId) {
		ListView list = (ListView) cart.findViewById(R.id.shop_list);
		// List.indexOf finds the row by equals, so callers pass a row read from the current
		// adapter; a row not in the list gives -1 + 1 = 0, the header.
		int position = rows(cart, R.id.shop_list).indexOf(car) + 1;
		list.getAdapter().getView(position, null, list).findViewById(buttonId).performClick();
		idle();
	}

	static void idle() {
		// Runs everything queued on the main looper, so handlers and task results posted by a
		// click have run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pulls a list down from the top and lets go. */
	static void pull(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// Down at y 10, then moves to 400, 700 and 1000 at 20 ms steps, and up at 1000 after 100
		// ms: a 990-pixel drag down from the top.
		long t = SystemClock.uptimeMillis();
		int[] ys = { 10, 400, 700, 1000 };
		for (int i = 0; i < ys.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, ys[i], 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	/** Waits until the latest dialog (a task's progress dialog) is closed. */
	static void waitDialogs() {
		// Also passes when no dialog was ever shown. Only the latest dialog is looked at, so an
		// older dialog that is still open is not waited for.
		Host.until("the progress dialog to close", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog == null || !dialog.isShowing();
		});
	}

	/** Picks item i of the latest choice dialog. */
	static void choose(int i) {
		// The latest alert dialog must be a list dialog; clickOnItem runs its item listener, and
		// idle runs what that posts. Indexes count from 0, so choose(1) picks the second entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		idle();
	}

	/** Types the password into the latest (password) dialog and confirms it. */
	static void password(String password) {
		// The dialog must hold an EditText with id R.id.password; the positive button lets the app
		// check the text, and idle runs the outcome.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the caller's site button (which clears the stored site) and opens the map it started. */
	static BaidumapActivity openMap(Activity caller, int buttonId) {
		Host.click(caller, buttonId);
		// The empty SITE checked here is what tapSite later overwrites, so a site found afterwards
		// can only come from the map.
		assertEquals("", Host.prefs().getString(EntitySp.SITE, null));
		BaidumapActivity map = Host.follow(BaidumapActivity.class);
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		// tapSite turns coordinates into pixels on this view, so it waits for a laid-out map with
		// a real height.
		Host.until("the map's layout", () -> mapView.getHeight() > 0);
		return map;
	}

	/**
	 * Taps the marker of site i on the map, confirms its dialog and hands the map's result back to the caller;
	 * returns the site's dialog title.
	 */
	static String tapSite(Activity caller, BaidumapActivity map, int i) throws Exception {
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		// The sites come from the map's own "sites" extra: a JSON object whose "data" array holds
		// LAT, LONG, Name and Address for each site; i indexes that array.
		JSONObject site = new JSONObject(map.getIntent().getStringExtra("sites")).getJSONArray("data").getJSONObject(i);
		// at the site's own place (GeoPoint(lat, lng)); the marker (32 px) sits above its point
		Point point = mapView.toPixels(new GeoPoint((int) (Double.parseDouble(site.getString("LAT")) * 1000000),
				(int) (Double.parseDouble(site.getString("LONG")) * 1000000)));
		// GeoPoint takes degrees × 1,000,000, so 29.5 becomes 29500000. The tap lands 16 px (half
		// the 32 px marker) above the point, so (200, 300) is tapped at (200, 284). Down and up 50
		// ms apart make a tap, not a drag.
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.x, point.y - 16, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.x, point.y - 16, 0));
		// The marker's dialog shows 配送点: plus the site name; its positive button stores the site
		// and finishes the map.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String title = ((TextView) dialog.findViewById(R.id.name)).getText().toString();
		assertEquals("配送点:" + site.getString("Name"), title);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.until("the map to close", map::isFinishing);
		// The stored site is the Address followed by the Name, the same string the caller's site
		// button then shows.
		assertEquals(site.getString("Address") + site.getString("Name"), Host.prefs().getString(EntitySp.SITE, ""));
		// The caller was built separately, so the map's result is handed to it through
		// receiveResult, with the map's own intent and result code and no data.
		shadowOf(caller).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), null);
		return title;
	}

	/** A cart row put by the app's own client (test set-up). */
	static void putInCart(int goodsId, String tag, String price, int number) {
		// Posts inputCar straight to the server as the stored user, with the price used as the old
		// price too; tests use it to set up rows the screens would refuse or be slow to build,
		// such as over-stock ones.
		List<NameValuePair> form = new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("action", "inputCar"),
				new BasicNameValuePair("userId", Host.prefs().getInt(EntitySp.USERID, 0) + ""),
				new BasicNameValuePair("goodsId", goodsId + ""), new BasicNameValuePair("tag", tag),
				new BasicNameValuePair("price", price), new BasicNameValuePair("oldPrice", price),
				new BasicNameValuePair("number", number + "")));
		assertTrue(NetworkService.getPostResult("Admin", form).contains("success"));
	}

	// ---------------------------------------------------------------- screens

	/** Page 1 of the goods, page 2 on scrolling to the end, a pull reloads page 1; the banner turns. */
	@Test
	public void shopHomePagesAndRefreshesGoodsAndTurnsItsBanner() {
		ShopActivity shop = shop(Host.VIP);
		assertEquals("商城系统", Host.text(shop, R.id.center));
		// Page 1 is 10 rows; the banner is checked before paging, while the shop sits at the top.
		Host.until("page 1 of the goods", () -> rows(shop, R.id.shop_list).size() == 10);

		ViewPager banner = (ViewPager) shop.findViewById(R.id.vp);
		Host.until("the banner pictures", () -> banner.getAdapter().getCount() == 3);
		assertEquals(3, ((LinearLayout) shop.findViewById(R.id.dot)).getChildCount());
		int shown = banner.getCurrentItem();
		// Waits for the automatic turn to move one page on, wrapping: from page 2 the next is (2 +
		// 1) % 3 = 0.
		Host.until("the banner to turn", () -> banner.getCurrentItem() == (shown + 1) % 3);

		ListView list = (ListView) shop.findViewById(R.id.shop_list);
		// The last position is the loading row, and reaching it asks for page 2.
		scrollTo(list, list.getCount() - 1);
		Host.until("page 2 of the goods", () -> rows(shop, R.id.shop_list).size() > 10);

		scrollTo(list, 0);
		pull(shop, R.id.shop_list);
		// The pull replaces both pages with page 1 again, so the count falls back to 10 once the
		// header's progress bar is hidden.
		Host.until("the refresh to reload page 1", () -> rows(shop, R.id.shop_list).size() == 10
				&& shop.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
	}

	/**
	 * Shop home: the loading row tapped opens nothing; a page lost to the network is asked for again on the next scroll,
	 * a failed refresh keeps the pages' place; the banner rests while the shop is stopped and turns again after.
	 */
	@Test
	public void shopHomeGoesOnAfterAFailedPageOrRefreshAndRestsItsBannerWhenStopped() {
		ShopActivity shop = shop(Host.VIP);
		Host.until("page 1 of the goods", () -> rows(shop, R.id.shop_list).size() == 10);
		ListView list = (ListView) shop.findViewById(R.id.shop_list);
		// With the server down, scrolling to the end asks for page 2; the loading row (data index
		// 10) is tapped while it shows and must start nothing.
		PlantServer.stop();
		scrollTo(list, list.getCount() - 1);
		tapRow(shop, R.id.shop_list, 10);
		assertNull(Host.started());
		Host.untilToast("网络连接超时");
		Host.server();
		// After the failure, the next scroll to the end asks again, and page 2 brings the total to
		// 12.
		scrollTo(list, list.getCount() - 1);
		Host.until("page 2 of the goods", () -> rows(shop, R.id.shop_list).size() == 12);

		// The refresh fails with the server down; once its progress bar hides, the end reached
		// again may not bring back a loading footer, since both pages are already in the list.
		PlantServer.stop();
		scrollTo(list, 0);
		pull(shop, R.id.shop_list);
		Host.until("the refresh to fail", () -> shop.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
		Host.server();
		scrollTo(list, list.getCount() - 1);
		assertEquals(0, list.getFooterViewsCount());

		// A second shop built from the same intent gives a controller whose lifecycle the test
		// drives; pause and stop must halt its banner.
		ActivityController<ShopActivity> again = Robolectric.buildActivity(ShopActivity.class, shop.getIntent()).setup();
		ViewPager banner = (ViewPager) again.get().findViewById(R.id.vp);
		Host.until("the banner pictures", () -> banner.getAdapter().getCount() == 3);
		again.pause().stop();
		idle();
		int shown = banner.getCurrentItem();
		// Five seconds of real time is taken as longer than one banner period, so an unchanged
		// page shows the turning stopped; restart must start it again.
		long end = System.currentTimeMillis() + 5000;
		Host.until("a banner period", () -> System.currentTimeMillis() > end);
		assertEquals(shown, banner.getCurrentItem());
		again.restart();
		Host.until("the banner to turn again", () -> banner.getCurrentItem() != shown);
	}

	/** Each category shows its own goods (农药 through its sub-type popup); the search box filters. */
	@Test
	public void allGoodsShowsEachCategoryAndSearches() {
		ShopActivity shop = shop(Host.PLAIN);
		// R.id.goodsalll opens all goods, whose first page is 10 rows.
		Host.click(shop, R.id.goodsalll);
		GoodsActivity goods = Host.follow(GoodsActivity.class);
		Host.until("all goods", () -> rows(goods, R.id.goods_list).size() == 10);

		// R.id.nongyao opens the sub-type popup; entry 0 is 杀虫剂, and the title becomes 农药-杀虫剂.
		pickSubType(goods, R.id.nongyao, 0);
		assertEquals("农药-杀虫剂", Host.text(goods, R.id.center));
		assertCategory(goods, "农药", "杀虫剂");
		// A refresh must reload the same category, not all goods.
		pull(goods, R.id.goods_list);
		Host.until("the refresh", () -> goods.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
		assertCategory(goods, "农药", "杀虫剂");
		// Categories without sub-types are matched against an empty sub-sub name in
		// assertCategory.
		Host.click(goods, R.id.seed);
		assertCategory(goods, "种子", "");
		Host.click(goods, R.id.huafei);
		assertCategory(goods, "化肥", "");
		Host.click(goods, R.id.qita);
		assertCategory(goods, "其他", "");
		assertEquals("其他", Host.text(goods, R.id.center));

		// No wait follows typing, so the filter must act on rows already in the adapter.
		Host.type(goods, R.id.searchgoods, "防虫");
		List<GoodsDTO> found = rows(goods, R.id.goods_list);
		assertEquals(1, found.size());
		assertEquals("防虫网", found.get(0).getGoodsName());
		tapRow(goods, R.id.goods_list, 0);
		GoodsItemActivity item = Host.follow(GoodsItemActivity.class);
		// The detail title is the name with the goods' type in parentheses.
		assertEquals("防虫网(农具)", Host.text(item, R.id.goods_title));
		// The all-goods screen is still live behind the detail; switching to 化肥 and opening its
		// first row checks that the title's type follows the category.
		Host.click(goods, R.id.huafei);
		assertCategory(goods, "化肥", "");
		String first = ((GoodsDTO) rows(goods, R.id.goods_list).get(0)).getGoodsName();
		tapRow(goods, R.id.goods_list, 0);
		assertEquals(first + "(化肥)", Host.text(Host.follow(GoodsItemActivity.class), R.id.goods_title));
		// Clearing the search brings back more than the single match.
		Host.type(goods, R.id.searchgoods, "");
		assertTrue(rows(goods, R.id.goods_list).size() > 1);
	}

	/**
	 * All goods: the loading row tapped opens nothing, the end reached twice while page 2 loads fetches it once; after a
	 * failed first load a category button still loads its goods.
	 */
	@Test
	public void allGoodsLoadsEachPageOnceAndRecoversFromAFailedFirstLoad() {
		ShopActivity shop = shop(Host.PLAIN);
		Host.click(shop, R.id.goodsalll);
		GoodsActivity goods = Host.follow(GoodsActivity.class);
		Host.until("all goods", () -> rows(goods, R.id.goods_list).size() == 10);
		// Data index 10 is the loading row after page 1; tapping it starts nothing.
		tapRow(goods, R.id.goods_list, 10);
		assertNull(Host.started());
		ListView list = (ListView) goods.findViewById(R.id.goods_list);
		// The list reaches its end twice while page 2 is in flight; one request keeps the count at
		// 10 + 2 = 12, while a second would append the same 2 again, giving 14.
		fingerToEnd(list);
		fingerToEnd(list);
		Host.until("page 2", () -> rows(goods, R.id.goods_list).size() >= 12);
		long end = System.currentTimeMillis() + 2000;
		Host.until("any second load", () -> System.currentTimeMillis() > end);
		assertEquals(12, rows(goods, R.id.goods_list).size());

		// A new all-goods screen opened with the server down fails its first load; a category
		// button afterwards must still load goods.
		PlantServer.stop();
		Host.click(shop, R.id.goodsalll);
		GoodsActivity failed = Host.follow(GoodsActivity.class);
		Host.untilToast("网络连接超时");
		Host.server();
		Host.click(failed, R.id.seed);
		assertCategory(failed, "种子", "");
	}

	/**
	 * The goods-type screen (nothing starts it; opened with its "type" extra): after a failed first load a sub-type
	 * still loads, each sub-type from its first page, a refresh keeps the sub-type, and the emptied search box offers no
	 * "more" past the last page.
	 */
	@Test
	public void goodsTypeScreenShowsEachSubTypeFromItsFirstPage() {
		// GoodSTypeActivity is opened directly with type 农药 while the server is down, so its first
		// load fails.
		PlantServer.stop();
		GoodSTypeActivity types = Host.open(GoodSTypeActivity.class, new Intent().putExtra("type", "农药"));
		Host.untilToast("网络连接超时");
		Host.server();
		// On this screen R.id.last opens the sub-type popup; entry 0 is 杀虫剂 and entry 1 is 杀菌剂.
		pickSubType(types, R.id.last, 0);
		assertCategory(types, "农药", "杀虫剂");
		pickSubType(types, R.id.last, 1);
		assertCategory(types, "农药", "杀菌剂");
		pull(types, R.id.goods_list);
		Host.until("the refresh", () -> types.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
		assertCategory(types, "农药", "杀菌剂");
		// Typing and then clearing the box reloads the sub-type's rows; the footer count is
		// checked straight after.
		Host.type(types, R.id.searchgoods, "稻");
		Host.type(types, R.id.searchgoods, "");
		assertEquals(0, ((ListView) types.findViewById(R.id.goods_list)).getFooterViewsCount());
	}

	/** Taps the button that opens a sub-type popup and picks entry i. */
	static void pickSubType(Activity screen, int buttonId, int i) {
		// The popup is the application's latest PopupWindow; its list has no header, so entry i is
		// adapter position i.
		Host.click(screen, buttonId);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView subTypes = (ListView) popup.getContentView().findViewById(R.id.pop_list);
		subTypes.performItemClick(subTypes.getAdapter().getView(i, null, subTypes), i, i);
	}

	/** A finger drags the list up to its end and lifts, so it comes to rest there. */
	static void fingerToEnd(ListView list) {
		// Starts 10 px above the bottom and moves up 40 px every 20 ms for 40 steps (1600 px),
		// then lifts at height − 1610 after 1.5 s; for a list 800 px high, the lift is at −810.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, list.getHeight() - 10, 0));
		for (int i = 1; i <= 40; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, list.getHeight() - 10 - i * 40, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 100, list.getHeight() - 1610, 0));
		idle();
	}

	private static void assertCategory(Activity goods, String type, String subType) {
		// Polls until every row has this type and sub-sub name; an empty list never passes, so the
		// check also waits for the load.
		Host.until(type + " goods", () -> {
			List<GoodsDTO> rows = rows(goods, R.id.goods_list);
			for (GoodsDTO dto : rows) {
				if (!type.equals(dto.getGoodsSubType()) || !subType.equals(dto.getGoodsSubSubName())) {
					return false;
				}
			}
			return !rows.isEmpty();
		});
	}

	/** Spec, quantity and payment on the detail; 加入购物车 puts the row, 立即购买 puts it and opens the cart. */
	@Test
	public void goodsDetailAddsToCartAndBuysNow() {
		ShopActivity shop = shop(Host.VIP);
		GoodsItemActivity item = detail(shop, "阿维菌素乳油");
		assertEquals("阿维菌素乳油(农药)", Host.text(item, R.id.goods_title));
		Host.click(item, R.id.tag);
		// Spec 1 is 500ml; the VIP price 37.80 is 90% of the list price 42.
		choose(1);
		assertEquals("500ml", Host.text(item, R.id.tag));
		assertEquals("现价:￥37.80", Host.text(item, R.id.goods_price));
		assertEquals("原价:￥42", Host.text(item, R.id.goods_fore_price));
		// + starts from a quantity of 1 and gives 2.
		Host.click(item, R.id.add);
		assertEquals("2", Host.text(item, R.id.num));
		Host.click(item, R.id.zhifu);
		choose(1);
		password(Host.PASSWORD);
		assertEquals("预付款支付", Host.text(item, R.id.zhifu));
		// Pick-up choice 1 is 送货, which hides the site layout; choice 0 shows it, as
		// mapPicksThePickUpSite checks.
		Host.click(item, R.id.quhuo);
		choose(1);
		assertEquals("送货", Host.text(item, R.id.quhuo));
		assertEquals(View.GONE, item.findViewById(R.id.layout).getVisibility());
		// Adding to the cart finishes the detail once the server answers.
		Host.click(item, R.id.goods_car);
		Host.untilToast("成功加入购物车");
		assertTrue(item.isFinishing());

		// A second detail with spec 0 and 立即购买: the row is saved, then a background task opens the
		// cart, hence followLater.
		GoodsItemActivity again = detail(shop, "阿维菌素乳油");
		Host.click(again, R.id.tag);
		choose(0);
		Host.click(again, R.id.goods_submit);
		ShoppingCarActivity cart = followLater(ShoppingCarActivity.class);
		Host.until("the cart rows", () -> cartRow(cart, "阿维菌素乳油", "100ml") != null);
		// Both specs are in the cart at VIP prices: 100ml at 9.00, and 500ml at 37.80 against an
		// old price of 42.00.
		assertEquals("9.00", cartRow(cart, "阿维菌素乳油", "100ml").getPrice());
		ShoppingCarDTO added = cartRow(cart, "阿维菌素乳油", "500ml");
		assertEquals("37.80", added.getPrice());
		assertEquals("42.00", added.getOldprice());
		// At least the 2 chosen; a larger count already in the cart is allowed.
		assertTrue(Integer.parseInt(added.getQuantity()) >= 2);
	}

	/** One marker per site; a tapped marker's dialog stores the site, which the detail then shows. */
	@Test
	public void mapPicksThePickUpSite() throws Exception {
		GoodsItemActivity item = detail(Host.PLAIN, "草甘膦水剂");
		// Pick-up choice 0 shows the site layout with its address button.
		Host.click(item, R.id.quhuo);
		choose(0);
		assertEquals(View.VISIBLE, item.findViewById(R.id.layout).getVisibility());

		BaidumapActivity map = openMap(item, R.id.addr_btn);
		assertEquals("选择配送点", Host.text(map, R.id.center));
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		// A single overlay holds every marker; its item count equals the sites passed to the map,
		// at least two, so index 1 is a real choice.
		assertEquals(1, mapView.getOverlays().size());
		int sites = new JSONObject(map.getIntent().getStringExtra("sites")).getJSONArray("data").length();
		assertTrue(sites >= 2);
		assertEquals(sites, ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).size());

		assertEquals("配送点:岳阳县荣家湾服务站", tapSite(item, map, 1));
		// The detail's site button shows site 1's Address followed by its Name, as stored.
		assertEquals("岳阳县荣家湾镇建设路8号岳阳县荣家湾服务站", Host.text(item, R.id.addr_btn));
	}

	/** Select one / all moves the total, + and − the quantity, delete removes the row on the server, 结算. */
	@Test
	public void cartSelectsChangesDeletesAndChecksOut() {
		ShopActivity shop = shop(Host.PLAIN);
		// Goods 3 (1L at 30.00) and goods 11 (20m at 75.00, two of them) are put first, so these
		// rows exist.
		putInCart(3, "1L", "30.00", 1);
		putInCart(11, "20m", "75.00", 2);
		ShoppingCarActivity cart = cart(shop);
		assertEquals("购物车", Host.text(cart, R.id.center));
		Host.until("the cart rows", () -> cartRow(cart, "防虫网", "20m") != null);
		ShoppingCarDTO net = cartRow(cart, "防虫网", "20m"), glyphosate = cartRow(cart, "草甘膦水剂", "1L");

		// With nothing selected, 结算 is refused and starts nothing.
		Host.click(cart, R.id.submit);
		assertEquals("您未选择要购买的商品", Host.toast());
		assertNull(Host.started());

		tapInCartRow(cart, net, R.id.radio);
		// The total counts only selected rows, price × quantity: 2 nets give 150.00, and + makes
		// 3, giving 225.00.
		int n = Integer.parseInt(net.getQuantity());
		assertEquals(money(75 * n), Host.text(cart, R.id.count));
		tapInCartRow(cart, net, R.id.add);
		assertEquals(n + 1 + "", net.getQuantity());
		assertEquals(money(75 * (n + 1)), Host.text(cart, R.id.count));
		tapInCartRow(cart, net, R.id.reduce);
		assertEquals(n + "", net.getQuantity());
		assertEquals(money(75 * n), Host.text(cart, R.id.count));

		// 全选 sums every row, e.g. 30.00 × 1 + 75.00 × 2 = 180.00 if these are the only rows;
		// pressing it again deselects all, and the total shows "0", not "0.00".
		Host.click(cart, R.id.checkAll);
		double all = 0;
		for (Object row : rows(cart, R.id.shop_list)) {
			all += Double.parseDouble(((ShoppingCarDTO) row).getPrice()) * Integer.parseInt(((ShoppingCarDTO) row).getQuantity());
		}
		assertEquals(money(all), Host.text(cart, R.id.count));
		Host.click(cart, R.id.checkAll);
		assertEquals("0", Host.text(cart, R.id.count));

		// Delete asks first; confirming removes the row on the server and from the adapter.
		tapInCartRow(cart, glyphosate, R.id.goodsDelete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定删除吗?", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.untilToast("删除成功");
		assertFalse(rows(cart, R.id.shop_list).contains(glyphosate));
		// Everything is selected before the pull, so the reload is seen to reset the selection.
		Host.click(cart, R.id.checkAll);
		pull(cart, R.id.shop_list);
		Host.until("the reloaded cart", () -> cart.findViewById(R.id.head_progressBar).getVisibility() == View.GONE);
		assertNull(cartRow(cart, "草甘膦水剂", "1L"));
		// the reloaded rows come unselected, and so do the total and 全选
		assertEquals("0", Host.text(cart, R.id.count));
		assertEquals(R.drawable.checkbox_unselect, shadowOf(cart.findViewById(R.id.checkAll).getBackground()).getCreatedFromResId());

		ShoppingCarDTO reloaded = cartRow(cart, "防虫网", "20m");
		// Checkout carries the selected row's goods id, spec and quantity as strings and its total
		// at 75 each; the cart then finishes.
		tapInCartRow(cart, reloaded, R.id.radio);
		Host.click(cart, R.id.submit);
		Intent pay = Host.started();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("11", pay.getStringExtra("ids"));
		assertEquals("20m", pay.getStringExtra("tags"));
		assertEquals(reloaded.getQuantity(), pay.getStringExtra("nums"));
		assertEquals(money(75 * Integer.parseInt(reloaded.getQuantity())), pay.getStringExtra("total"));
		assertTrue(cart.isFinishing());
	}

	/** A two-page cart whose first load failed: a pull loads it, the footer row is no goods, page 2 comes once. */
	@Test
	public void cartLoadsOnAPullAfterAFailedLoadAndPagesOnce() throws Exception {
		// Ensures the server is up, since registering a new user needs it.
		Host.server();
		// A new user each run, named from nanoTime, so the cart holds exactly the 11 rows put
		// below; the phone is 137 followed by 10000000 + (0 to 89999998), always 8 digits.
		String name = "car" + System.nanoTime() % 100000000L;
		assertTrue(NetworkService.getPostResult("Admin", new ArrayList<NameValuePair>(Arrays.asList(
				new BasicNameValuePair("action", "register"), new BasicNameValuePair("username", name),
				new BasicNameValuePair("password", Host.PASSWORD),
				new BasicNameValuePair("phone", "137" + (10000000 + System.nanoTime() % 89999999L))))).contains("success"));
		ShopActivity shop = shop(name);
		// Goods 1 to 11, one each with an empty spec: one more than a page of 10, so page 2 holds
		// one row.
		for (int goods = 1; goods <= 11; goods++) {
			putInCart(goods, "", "1.00", 1);
		}
		// The cart's first load fails with the server down; the finally restarts the server even
		// if the toast check fails.
		PlantServer.stop();
		ShoppingCarActivity cart;
		try {
			cart = cart(shop);
			assertEquals("网络连接超时", Host.toast());
		} finally {
			Host.server();
		}
		// A pull must load page 1 after the failed load.
		pull(cart, R.id.shop_list);
		Host.until("page 1 of the cart", () -> rows(cart, R.id.shop_list).size() == 10);
		tapRow(cart, R.id.shop_list, 10); // the footer row
		assertNull(Host.started());
		ListView list = (ListView) cart.findViewById(R.id.shop_list);
		ConsultationTest.scrollToEnd(list); // the list comes to rest at its end twice while page 2 loads
		ConsultationTest.scrollToEnd(list);
		Host.until("page 2 of the cart", () -> rows(cart, R.id.shop_list).size() > 10);
		Thread.sleep(1500); // a second request for page 2 would answer within this
		idle();
		// 10 + 1 rows; a repeated page 2 would make 12.
		assertEquals(11, rows(cart, R.id.shop_list).size());
	}

	static String money(double amount) {
		// Two decimals in the ROOT locale, so the decimal mark is always a point whatever the
		// default locale; 150 gives "150.00", as the app's totals read.
		return String.format(java.util.Locale.ROOT, "%.2f", amount);
	}

	/** Pick-up type, site and prepaid payment; the paid order leaves the cart and shows in the orders tab. */
	@Test
	public void checkoutPaysTheOrderWhichLeavesTheCartAndIsListed() throws Exception {
		ShopActivity shop = shop(Host.VIP);
		// Goods 4, spec 10ml, at the VIP price 10.80, which is 90% of 12.
		putInCart(4, "10ml", "10.80", 1);
		// The balance before paying, kept for the final comparison.
		double balance = Double.parseDouble(Host.prefs().getString(EntitySp.BALANCE, ""));
		ShoppingCarActivity cart = cart(shop);
		Host.until("the cart rows", () -> cartRow(cart, "芸苔素内酯", "10ml") != null);
		ShoppingCarDTO row = cartRow(cart, "芸苔素内酯", "10ml");
		tapInCartRow(cart, row, R.id.radio);
		Host.click(cart, R.id.submit);
		PayActivity pay = Host.follow(PayActivity.class);
		waitDialogs();
		// The expected total: quantity 1 gives "10.80", shown with 元 after it.
		String total = money(10.80 * Integer.parseInt(row.getQuantity()));
		assertEquals(total + "元", Host.text(pay, R.id.pay_total));

		// Submit checks in order: the pick-up type first, then (for pick-up choice 0) the site,
		// each with its own toast.
		Host.click(pay, R.id.submit);
		assertEquals("请选择取货方式", Host.toast());
		Host.click(pay, R.id.pay_quhuo);
		choose(0);
		Host.click(pay, R.id.pay_zhifu);
		choose(1);
		password(Host.PASSWORD);
		Host.click(pay, R.id.submit);
		assertEquals("请选择配送地点", Host.toast());
		// Site 0 is chosen on the map, and its text becomes the order address.
		tapSite(pay, openMap(pay, R.id.pay_address), 0);
		String site = Host.text(pay, R.id.pay_address);
		assertEquals("岳阳市岳阳楼区巴陵中路100号岳阳楼区农资服务站", site);
		Host.click(pay, R.id.submit);
		Host.untilToast("支付成功");
		assertTrue(pay.isFinishing());
		// The stored balance drops by exactly the total, within 0.001 for double rounding.
		assertEquals(balance - Double.parseDouble(total),
				Double.parseDouble(Host.prefs().getString(EntitySp.BALANCE, "")), 0.001);

		// A fresh cart no longer has the paid row.
		ShoppingCarActivity after = cart(shop);
		assertNull(cartRow(after, "芸苔素内酯", "10ml"));

		MainIndexActivity main = Host.open(MainIndexActivity.class);
		// radio_button1 switches the main tabs to the orders tab, whose intent opens OrderActivity
		// directly, as shop does with the home tab.
		Host.click(main, R.id.radio_button1);
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		OrderActivity orders = Host.open(OrderActivity.class, tab);
		Host.until("the orders", () -> !rows(orders, R.id.order_list).isEmpty());
		// The first order row is taken as the newest and must match the name, the total and the
		// chosen site.
		OrderDTO newest = (OrderDTO) rows(orders, R.id.order_list).get(0);
		assertEquals("芸苔素内酯", newest.getOrderName());
		assertEquals(total, newest.getOrderTotal());
		assertEquals(site, newest.getOrderAddress());
	}
}
