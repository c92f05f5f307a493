/*
 * Test helpers that drive the app's screens through Robolectric as a user would. Screens come from
 * open or follow, and started() pops Robolectric's queue of started intents, so follow,
 * waitStarted and login each consume one intent and the order of those calls matters. until is the
 * one waiting loop: it idles the main looper while it polls a condition. waitStarted, untilToast
 * and login all wait through it.
 */
package com.braremex.plantprotection.host;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braremex.plantprotection.LoginActivity;
import com.braremex.plantprotection.MainIndexActivity;
import com.braremex.plantprotection.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import plantserver.PlantServer;

/** Drives the app in Robolectric as a user would: open screens, type, tap, follow started screens, wait for tasks. */
public final class Host {

	/** Seeded accounts of the backend stand-in (stubs/server/seed.txt). */
	public static final String VIP = "zhangsan", PLAIN = "lisi", EXPERT = "wangzhuanjia", PASSWORD = "123456";

	private Host() {
	}

	public static void server() {
		PlantServer.start();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent());
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		intent.setComponent(new ComponentName(app(), screen));
		// setup() takes the screen through create, start, post-create, resume and visible, so the
		// returned activity is resumed and its views are attached.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen the app started, or null. */
	public static Intent started() {
		// Robolectric removes the intent it returns, so each call yields the next started screen
		// and never the same one twice.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the next screen the app started, checking its class. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> screen) {
		Intent intent = started();
		assertNotNull("no screen was started", intent);
		// Compares class names, so a wrong screen fails with both names in the message.
		if (!screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper (and lets background tasks work) until the condition holds, 20 s at most. */
	public static void until(String what, BooleanSupplier condition) {
		// A wall-clock deadline, so time spent in the condition and in idling counts too.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the tasks already posted to the main looper, which is how results handed back
			// from background threads arrive before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next started screen. */
	public static Intent waitStarted() {
		final Intent[] next = new Intent[1];
		// started() consumes the intent, so the lambda keeps the one it saw in the array instead
		// of asking a second time.
		until("a screen to start", () -> (next[0] = started()) != null);
		return next[0];
	}

	public static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		// Runs what the click posted to the main looper, so its immediate effects show on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	public static void untilToast(String text) {
		until("toast " + text, () -> text.equals(toast()));
	}

	/** Visible texts of a screen, in view order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// GONE and INVISIBLE views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents count; empty
		// ones add nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Logs in from the login screen, as a user does, and returns once the main tabs are started. */
	public static void login(String name, String password) {
		server();
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_name, name);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn);
		// The answer arrives through background work, so this waits; the started intent is
		// consumed here and the main screen is never built, so a caller that needs it opens it
		// itself.
		Intent next = waitStarted();
		if (!MainIndexActivity.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("login opened " + next.getComponent().getClassName());
		}
	}
}
