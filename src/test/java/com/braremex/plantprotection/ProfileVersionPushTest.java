/*
 * Robolectric tests, run with native graphics against the PlantServer stub, for the profile view,
 * avatar upload and edit, the edit screen's checks, the version check and ServerPushService
 * notifications. The profile tests register their own farmer through newFarmer, because they
 * change that account. Avatar results are fed in with receiveResult, and red judges the image by
 * its centre pixel. The version check and each push poll swap in a synchronous executor so their
 * work finishes before the call returns, then reset it. ServerPushService.isRunning is shared
 * static state: tests set it to false to stop polling threads, and the @After method sets it back.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.ui.ChartActivity;
import com.braremex.plantprotection.util.EntitySp;
import com.braremex.plantprotection.util.NetworkService;
import com.braremex.plantprotection.util.ServerPushService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import plantserver.PlantServer;

/** Profile and its edit screen, version and the new-message notification. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileVersionPushTest {

	/**
	 * Adds a per-run sequence number to the time-based name. For example, millis % 100000 = 4271
	 * and count 2 give n "04271002", name "j7b04271002" and phone "15904271002".
	 */
	private static int count;

	@After
	public void pushThreadsMayRunAgain() {
		// pushService and the thread test set the flag to false; restoring it after each test lets
		// later polling threads keep looping.
		ServerPushService.isRunning = true;
	}

	private static String post(String... pairs) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < pairs.length; i += 2) {
			params.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		}
		// The reply must be JSON; otherwise JSONException fails the test. Only its "result" field
		// is returned.
		return new JSONObject(NetworkService.getPostResult("Admin", params)).getString("result");
	}

	/** Registers a farmer of this test's own (the profile tests change it) and returns its login name. */
	private static String newFarmer() throws Exception {
		Host.server();
		String n = String.format("%05d%03d", System.currentTimeMillis() % 100000, count++);
		String name = "j7b" + n;
		// The ID card is "4306211990" plus the 8 digits of n, 18 characters in all.
		assertEquals("success", post("action", "register", "username", name, "password", Host.PASSWORD,
				"realname", "王" + n, "phone", "159" + n, "idCard", "4306211990" + n, "address", "湖南省岳阳市平江县",
				"planttype", "水稻", "plantarea", "3", "province", "", "city", "", "downtown", ""));
		return name;
	}

	private static Bitmap bitmap(ImageView view) {
		// Returns null for any other drawable, so red is false until a real bitmap is set.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static boolean red(ImageView view) {
		Bitmap b = bitmap(view);
		// Only the centre pixel is sampled, and bitmaps 64 pixels wide or less are rejected. The
		// 200×200 pure red crop below passes.
		return b != null && b.getWidth() > 64 && Color.red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) > 200
				&& Color.green(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) < 60;
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the button's dismiss run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	/** The personal centre's profile row opens the profile, which loads it. */
	private static PersonMessageActivity profile(PersonalActivity personal) {
		Host.click(personal, R.id.userInfo);
		PersonMessageActivity profile = Host.follow(PersonMessageActivity.class);
		// The upload button gets its click listener only once the profile has loaded, so the test
		// polls for that.
		Host.until("the profile", () -> profile.findViewById(R.id.head_upload).hasOnClickListeners());
		return profile;
	}

	@Test
	public void profileShowsUserTakesNewAvatarAndSavesEdits() throws Exception {
		String user = newFarmer();
		PersonalActivity personal = HomePersonalTest.tab(user, 3, PersonalActivity.class);
		PersonMessageActivity profile = profile(personal);
		String realName = Host.prefs().getString(EntitySp.REALNAME, "");
		assertEquals(realName, Host.text(profile, R.id.personal_name));
		assertEquals(Host.prefs().getString(EntitySp.PHONE, ""), Host.text(profile, R.id.personal_phone));
		assertEquals("水稻", Host.text(profile, R.id.personal_type));
		// A newly registered farmer is shown at the first level.
		assertEquals("1星农友", Host.text(profile, R.id.personal_level));

		// avatar: pick a picture, crop it, upload it
		Host.click(profile, R.id.head_upload);
		Intent pick = Host.started();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result carries a media content URI; the screen answers it by starting a crop,
		// which is checked next.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		Intent crop = Host.started();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		// The cropped image comes back as the "data" extra, the way a crop result delivers a
		// bitmap.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Host.untilToast("头像上传成功!");
		ImageView avatar = (ImageView) profile.findViewById(R.id.sortlistitem_img);
		assertTrue(red(avatar));
		// the next load shows the uploaded avatar from the server
		PersonMessageActivity next = profile(personal);
		// The upload stored a non-empty photo value, which the reopened profile loads from the
		// server.
		assertFalse("".equals(Host.prefs().getString(EntitySp.PHOTO, "")));
		ImageView loaded = (ImageView) next.findViewById(R.id.sortlistitem_img);
		Host.until("the uploaded avatar", () -> red(loaded));

		// edit: new name and plant types from the server's list
		Host.click(next, R.id.last);
		UpdatePersonActivity edit = Host.follow(UpdatePersonActivity.class);
		// Opening the edit screen finishes the profile, so a new profile is opened after saving.
		assertTrue(next.isFinishing());
		assertEquals(realName, Host.text(edit, R.id.name));
		// The plant types are loaded behind a dialog, and its closing is taken as the sign they
		// have arrived.
		Host.until("the plant types", () -> !ShadowDialog.getLatestDialog().isShowing());
		Host.click(edit, R.id.type);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "水稻", "玉米", "西瓜", "葡萄", "蔬菜", "柑橘", "豆角", "草莓" },
				shadowOf(types).getItems());
		// two checked, then Back: the next opening counts from none, so two more are not "more than three"
		shadowOf(types).clickOnItem(0);
		shadowOf(types).clickOnItem(1);
		types.onBackPressed();
		Host.click(edit, R.id.type);
		types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(2);
		shadowOf(types).clickOnItem(3);
		ok(types);
		// Only the second opening's picks are kept, joined with a comma in list order.
		assertEquals("西瓜,葡萄", Host.text(edit, R.id.type));
		Host.type(edit, R.id.name, realName + "改");
		Host.click(edit, R.id.submit);
		Host.untilToast("修改用户信息成功");
		// Saving reopens the profile, which must load the edited name and types from the server.
		PersonMessageActivity saved = Host.follow(PersonMessageActivity.class);
		Host.until("the saved profile", () -> saved.findViewById(R.id.head_upload).hasOnClickListeners());
		assertEquals(realName + "改", Host.text(saved, R.id.personal_name));
		assertEquals("西瓜,葡萄", Host.text(saved, R.id.personal_type));
	}

	@Test
	public void editRefusesBadValuesTakenPhoneAndMoreThanThreeTypes() throws Exception {
		String user = newFarmer();
		Host.login(user, Host.PASSWORD);
		String phone = Host.prefs().getString(EntitySp.PHONE, "");
		UpdatePersonActivity edit = Host.open(UpdatePersonActivity.class);
		Host.until("the plant types", () -> !ShadowDialog.getLatestDialog().isShowing());

		Host.click(edit, R.id.type);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		// The fourth tick is refused with a toast. After OK the field still shows the registered
		// type, so the over-limit selection was not applied.
		for (int i = 0; i < 4; i++) {
			shadowOf(types).clickOnItem(i);
		}
		assertEquals("最多只能选三项", Host.toast());
		ok(types);
		assertEquals("水稻", Host.text(edit, R.id.type));

		Host.type(edit, R.id.phone, "1380000");
		Host.click(edit, R.id.submit);
		// A 7-digit number is rejected on the device, so the toast is there at once without
		// waiting.
		assertEquals("手机号格式不正确", Host.toast());
		Host.type(edit, R.id.phone, "13800000001"); // zhangsan's
		Host.click(edit, R.id.submit);
		Host.untilToast("修改失败，手机号已使用");
		// When the server refuses the phone, the screen stays open, the stored phone is unchanged
		// and nothing is started.
		assertFalse(edit.isFinishing());
		assertEquals(phone, Host.prefs().getString(EntitySp.PHONE, ""));
		assertNull(Host.started());
	}

	@Test
	public void versionShowsAndOffersNewerServerVersion() {
		PersonalActivity personal = HomePersonalTest.tab(Host.PLAIN, 3, PersonalActivity.class);
		Host.click(personal, R.id.version);
		VersionActivity version = Host.follow(VersionActivity.class);
		assertEquals("版本号:V1.3", Host.text(version, R.id.code));
		try {
			// the same version and an older one are not offered; "V1.10" is newer by number (not by text)
			for (String server : new String[] { "V1.3", "V1.2" }) {
				PlantServer.setVersion(server);
				check(version);
				assertNull(ShadowAlertDialog.getLatestAlertDialog());
			}
			PlantServer.setVersion("V1.10");
			check(version);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("发现新版本 V1.10", shadowOf(offer).getTitle());
			ok(offer);
			// Confirming the offer starts the install view, which can come later, so the test
			// waits for it.
			Intent install = Host.waitStarted();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(install.getData().getPath().endsWith("PlantProtection_V1.3.apk"));
		} finally {
			// Restoring the server version keeps later tests seeing the same version as the app.
			PlantServer.setVersion("V1.3");
		}
	}

	/** Taps the version row; the check runs before the tap returns. */
	private static void check(VersionActivity version) {
		// With the dialog record cleared, a null latest dialog afterwards means this check offered
		// nothing.
		ShadowAlertDialog.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			Host.click(version, R.id.version);
		} finally {
			// Reset in finally so later background tasks run normally even if the click throws.
			ShadowPausedAsyncTask.reset();
		}
		// The shown version label must stay the same after a check.
		assertEquals("版本号:V1.3", Host.text(version, R.id.code));
	}

	/** The push service with its 10 s polling thread ended at once: the test polls through getServerMessage. */
	private static ServerPushService pushService() {
		// With the flag false before startCommand, the polling thread it starts ends at once and
		// leaves polling to the test.
		ServerPushService.isRunning = false;
		return Robolectric.buildService(ServerPushService.class).create().startCommand(0, 1).get();
	}

	/** One poll of the push service, done when it returns. */
	private static Notification poll(ServerPushService service) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		try {
			service.getServerMessage();
		} finally {
			ShadowPausedAsyncTask.reset();
		}
		// Idling the main looper delivers whatever the poll posted before the notification is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The message notification is looked up by id 1000; null means the poll posted nothing.
		return shadowOf(manager).getNotification(1000);
	}

	@Test
	public void aSecondStartCommandStartsNoSecondPollingThread() throws Exception {
		// The snapshot lets the count below include only threads started by the two start
		// commands.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<ServerPushService> push = Robolectric.buildService(ServerPushService.class).create();
		push.startCommand(0, 1);
		push.startCommand(0, 2); // startService again, e.g. the home screen made anew
		List<Thread> polling = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getClass().getName().endsWith("ServerPushService$MessageThread")) {
				polling.add(thread);
			}
		}
		ServerPushService.isRunning = false; // ends them now (the service itself is never destroyed)
		for (Thread thread : polling) {
			// Interrupt and join ensure no polling thread outlives the test, and both run before
			// the count is asserted.
			thread.interrupt();
			thread.join();
		}
		assertEquals(1, polling.size());
	}

	private static void say(String from, String to, String text) throws Exception {
		// The message time is a fixed string, so each call posts an equal-looking line from one
		// user to another.
		assertEquals("success", post("action", "response", "FromUserId", from, "ToUserId", to, "time",
				"2025-01-01 10:00:00", "content", text));
	}

	@Test
	public void newMessageNotificationOpensChatWithSender() throws Exception {
		Host.login(newFarmer(), Host.PASSWORD);
		String me = String.valueOf(Host.prefs().getInt(EntitySp.USERID, 0));
		ServerPushService service = pushService();
		// The sender id is 1001, and the message is addressed to the new farmer's id.
		say("1001", me, "您的水稻该打药了");
		Notification notification = poll(service);
		assertEquals("王建国发来新消息,点进去查看详情", shadowOf(notification).getContentText());
		notification.contentIntent.send();
		ChartActivity chat = Host.follow(ChartActivity.class);
		assertEquals("王建国(水稻,柑橘)", Host.text(chat, R.id.center));
	}

	@Test
	public void eachNotificationOpensItsOwnSenderAndNoMessageNotifiesNothing() throws Exception {
		Host.login(Host.EXPERT, Host.PASSWORD);
		ServerPushService service = pushService();
		// Earlier messages are drained, and each notification cancelled, so the next poll shows
		// only this test's messages.
		while (poll(service) != null) { // earlier lines to the expert
			((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		}
		say("1005", "1001", "王老师好"); // a colleague first
		// Each notification's intent carries the sender's id, so a later message replaces which
		// chat it opens.
		assertEquals(1005, shadowOf(poll(service).contentIntent).getSavedIntent().getIntExtra("id", 0));
		say("102", "1001", "西瓜又蔫了");
		Intent chat = shadowOf(poll(service).contentIntent).getSavedIntent();
		assertEquals(102, chat.getIntExtra("id", 0));
		assertEquals("李四", chat.getStringExtra("name"));
		assertEquals("13800000002", chat.getStringExtra("phone"));
	}
}
