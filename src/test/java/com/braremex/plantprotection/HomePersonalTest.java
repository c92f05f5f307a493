/*
 * Drives the home tab and the personal centre through Robolectric after a login against the test
 * server, then checks which screen each tile, row or button starts. The tab helper switches the
 * main TabHost with a bottom button. It then builds that tab's activity from the tab spec's own
 * content intent, so the screen runs with the intent the tab would give it. Network-driven state,
 * such as banner pictures, the avatar, the profile refresh and the expert's online state, is
 * polled with Host.until. Stored preferences are shared by the app and the assertions, so a test
 * can seed them before a screen opens and read them afterwards.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.ChangeWallpagerActivity;
import com.braremex.plantprotection.ui.KXApplication;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.MyDialog;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.ServerPushService;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Home and personal centre, opened from the main tabs after a real login. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePersonalTest {

	/**
	 * Entry i belongs to tab i; tab() depends on this order when it asserts that the current tab
	 * equals the index it clicked.
	 */
	private static final int[] TAB_BUTTONS = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2,
			R.id.radio_button3 };

	/** Logs in, switches the main tabs to this tab by its bottom button and opens the tab's screen. */
	static <T extends Activity> T tab(String user, int index, Class<T> screen) {
		// Every test here logs in before the main screen is opened, and the helpers keep that
		// order.
		Host.login(user, Host.PASSWORD);
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		Host.click(main, TAB_BUTTONS[index]);
		TabHost tabs = main.getTabHost();
		assertEquals(index, tabs.getCurrentTab());
		// The screen is not taken from the TabHost. It is rebuilt from the same content intent and
		// run through create, start and resume by setup().
		Intent intent = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		// The class is checked before building, so a wrong tab fails here with a clear message and
		// not later in a cast or a missing view.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Taps a home tile (GridView row) and returns the screen it started. */
	private static Intent tile(MenuActivity menu, int position) {
		GridView grid = (GridView) menu.findViewById(R.id.gradeView);
		// getView with a null convertView inflates a fresh tile. The position is passed as both
		// position and id, so a listener reading either one sees the same number.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return Host.started();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void homeShowsBannerOpensTilesAndRefreshesProfile() throws InterruptedException {
		Host.login(Host.VIP, Host.PASSWORD);
		// a stale stored profile: the silent re-login of the home page must refresh it
		Host.prefs().edit().putString(EntitySp.REALNAME, "旧名字").putInt(EntitySp.LEVEL, 1).commit();
		MainIndexActivity main = Host.open(MainIndexActivity.class);
		Intent home = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		ActivityController<MenuActivity> homeScreen = Robolectric.buildActivity(MenuActivity.class, home).setup();
		MenuActivity menu = homeScreen.get();
		// getNextStartedService pops the oldest queued service intent, so the push service must be
		// the first service the home screen starts.
		assertEquals(ServerPushService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());
		// The stored version is expected to be written while the home screen sets up.
		assertEquals("V1.3", Host.prefs().getString(EntitySp.VERSION, ""));

		ViewPager banner = (ViewPager) menu.findViewById(R.id.vp);
		Host.until("the three banner pictures", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3);
		// width() gives 0 for no bitmap, and the placeholders are 64 wide, so 480 means a server
		// picture has replaced the placeholder.
		Host.until("a banner picture from the server", () -> width((ImageView) banner.getChildAt(0)) == 480);
		// The seeded stale name and level 1 are overwritten by the silent re-login: the name
		// changes and the level becomes 3.
		Host.until("the profile refresh", () -> "张三".equals(Host.prefs().getString(EntitySp.REALNAME, "")));
		assertEquals(3, Host.prefs().getInt(EntitySp.LEVEL, 0));
		// The banner moving from item 0 to 1 by itself shows the timer runs while the screen is
		// live, which the close check at the end depends on.
		Host.until("the banner to move on", () -> banner.getCurrentItem() == 1);

		// Tiles 0 to 5 map to fixed screens for this account. Tiles 3 and 4 both open
		// AgreementActivity and differ only by the "id" extra, "2" for insurance and "1" for the
		// loan.
		assertEquals(ExpertsActivity.class.getName(), screen(tile(menu, 0)));
		assertEquals(ShopActivity.class.getName(), screen(tile(menu, 1)));
		assertEquals(MessagePlatActivity.class.getName(), screen(tile(menu, 2)));
		Intent insurance = tile(menu, 3);
		assertEquals(AgreementActivity.class.getName(), screen(insurance));
		assertEquals("2", insurance.getStringExtra("id"));
		Intent loan = tile(menu, 4);
		assertEquals(AgreementActivity.class.getName(), screen(loan));
		assertEquals("1", loan.getStringExtra("id"));
		assertEquals(RuleActivity.class.getName(), screen(tile(menu, 5)));

		// the home screen closed: its banner timer stops with it
		homeScreen.pause().stop().destroy();
		// Pending main-looper tasks run first, so the item recorded next already reflects anything
		// posted during destroy.
		shadowOf(Looper.getMainLooper()).idle();
		int item = banner.getCurrentItem();
		// A real sleep gives a timer that is still running time to post another move. The idle
		// afterwards runs anything it posted, so an unchanged item shows the timer stopped.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(item, banner.getCurrentItem());
	}

	@Test
	public void expertConsultationTileOpensClientsAndBackAsksBeforeExit() {
		// The same tile 0 opens TechnologyActivity for an expert account and ExpertsActivity for a
		// VIP, so the home grid depends on the kind of user.
		MenuActivity menu = tab(Host.EXPERT, 0, MenuActivity.class);
		assertEquals(TechnologyActivity.class.getName(), screen(tile(menu, 0)));

		// onKeyDown is called on the home screen itself, so only its own back handling runs. That
		// handling shows a MyDialog confirmation instead of finishing.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Cancel dismisses the dialog and leaves the screen running.
		dialog.findViewById(R.id.button_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(menu.isFinishing());

		// A second back press builds a new dialog, which getLatestDialog returns. Its OK button is
		// what finishes the screen.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void personalCentreShowsUserKeepsWallpaperAndOpensRows() {
		PersonalActivity personal = tab(Host.VIP, 3, PersonalActivity.class);
		assertEquals("张三", Host.text(personal, R.id.name));
		// The balance is read back from preferences, so the test checks the label's wording around
		// the value without fixing an amount.
		assertEquals("当前余额:" + Host.prefs().getString(EntitySp.BALANCE, "") + "元", Host.text(personal, R.id.money));
		assertEquals(R.drawable.icon_dj03, shadowOf(((ImageView) personal.findViewById(R.id.level)).getDrawable())
				.getCreatedFromResId());
		ImageView head = (ImageView) personal.findViewById(R.id.head);
		// A 120-wide bitmap means the server avatar has replaced the 64-wide placeholder.
		Host.until("the avatar from the server", () -> width(head) == 120);

		// wallpaper: tap the header picture, pick the second one
		personal.findViewById(R.id.bg).performClick();
		// The same picker intent is used to build the picker and later to return its result, so
		// Robolectric can match the result to this request.
		Intent pick = Host.started();
		ChangeWallpagerActivity change = Robolectric.buildActivity(ChangeWallpagerActivity.class, pick).setup().get();
		GridView grid = (GridView) change.findViewById(R.id.changewallpager_display);
		assertEquals(3, grid.getAdapter().getCount());
		// Picking position 1 finishes the picker with RESULT_OK.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		assertTrue(change.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		// The result is delivered by hand because both activities were built separately. Its data
		// is null, so the chosen wallpaper must reach the personal screen through the application
		// and not through the result intent.
		shadowOf(personal).receiveResult(pick, Activity.RESULT_OK, null);
		KXApplication app = (KXApplication) personal.getApplication();
		// Bitmaps are compared by content with sameAs: the header must match wallpaper 1 and must
		// not match wallpaper 0.
		assertTrue(wallpaper(personal).sameAs(app.getTitleWallpager(1)));
		assertFalse(wallpaper(personal).sameAs(app.getTitleWallpager(0)));
		// after a restart the application starts again at the first wallpaper; POSITION brings the pick back
		app.mWallpagerPosition = 0;
		// The new screen is built without an intent and still shows wallpaper 1 even though the
		// in-memory position was reset to 0.
		PersonalActivity again = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		assertTrue(wallpaper(again).sameAs(app.getTitleWallpager(1)));

		// rows and screens are parallel arrays: tapping rows[i] must start screens[i], so a new
		// row needs an entry in both at the same index.
		int[] rows = { R.id.userInfo, R.id.gwc, R.id.scdd, R.id.bd, R.id.dk, R.id.publishmessage, R.id.posttz,
				R.id.version };
		Class<?>[] screens = { PersonMessageActivity.class, ShoppingCarActivity.class, OrderActivity.class,
				MyProtectActivity.class, MyLoanListActivity.class, MyPublishMessageActivity.class,
				MyPublishPostActivity.class, VersionActivity.class };
		for (int i = 0; i < rows.length; i++) {
			Host.click(personal, rows[i]);
			assertEquals(screens[i].getName(), screen(Host.started()));
		}

		// Exit starts the login screen and finishes the personal centre in the same tap.
		Host.click(personal, R.id.exit);
		assertEquals(LoginActivity.class.getName(), screen(Host.started()));
		assertTrue(personal.isFinishing());
	}

	/** Width of the picture an image view shows, 0 when it shows none (the placeholders are 64 wide). */
	static int width(ImageView view) {
		// Null views and drawables that are not bitmaps both count as width 0, so the polls above
		// simply keep waiting.
		return view != null && view.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
	}

	private static Bitmap wallpaper(PersonalActivity personal) {
		// This assumes the header holds a BitmapDrawable; any other drawable throws
		// ClassCastException here.
		return ((BitmapDrawable) ((ImageView) personal.findViewById(R.id.bg)).getDrawable()).getBitmap();
	}

	@Test
	public void expertPersonalCentreHidesProfileAndExitSetsOffline() throws Exception {
		PersonalActivity personal = tab(Host.EXPERT, 3, PersonalActivity.class);
		assertEquals("王建国", Host.text(personal, R.id.name));
		// The expert account shows a zero balance and no level icon.
		assertEquals("当前余额:0元", Host.text(personal, R.id.money));
		assertFalse(personal.findViewById(R.id.level).isShown());
		// For an expert the user-info row only shows a refusal toast and starts nothing, which the
		// null from Host.started() confirms.
		Host.click(personal, R.id.userInfo);
		assertEquals("您不能查看用户信息", Host.toast());
		assertEquals(null, Host.started());
		// While logged in, the expert is listed as online, state "1".
		assertEquals("1", expertState());

		Host.click(personal, R.id.exit);
		// waitStarted is used here, unlike the VIP exit, because the login screen for an expert
		// may appear only after a delay. By then the server has set the state to "0".
		assertEquals(LoginActivity.class.getName(), screen(Host.waitStarted()));
		assertTrue(personal.isFinishing());
		assertEquals("0", expertState());
	}

	/** State of the expert wangzhuanjia as the consultant list shows it (1 online, 0 offline). */
	private static String expertState() throws Exception {
		// The server's expert list is queried directly, bypassing the app's screens: page 1,
		// searched by the expert's name.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "experts"));
		params.add(new BasicNameValuePair("pageNum", "1"));
		params.add(new BasicNameValuePair("search", "王建国"));
		JSONArray data = new JSONObject(NetworkService.getPostResult("Admin", params)).getJSONArray("data");
		// A missing match fails here with a clear assertion instead of a JSONException on the next
		// line.
		assertNotNull(data.optJSONObject(0));
		return data.getJSONObject(0).getString("State");
	}
}
