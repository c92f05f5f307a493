/*
 * Starts the app through its splash activity and checks where it leads: the login screen on a
 * first start or without a network, and the main tabs when the stored login flag says remembered.
 * The splash is timed by the main looper, so launch moves the paused clock forward instead of
 * sleeping. Native graphics mode lets the first test draw real pixels for its screenshot.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;
import com.braremex.plantprotection.util.EntitySp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher runs its splash frames and opens the login screen, or the main tabs when the
 * login was remembered. Run alone (README), it prints the screen it lands on and saves it as target/start-screen.png.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Before
	public void server() {
		Host.server();
	}

	/** Starts the launcher activity and lets the six splash frames run. */
	private void launch() {
		AppLoadingActivity splash = Host.open(AppLoadingActivity.class);
		assertEquals("正在启动软件...", Host.text(splash, R.id.load_info));
		// Moves the paused main-looper clock forward by 2000 ms so the first timed frames run.
		// Another 1500 ms (3500 in all) brings the splash to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("正在检测版本...", Host.text(splash, R.id.load_info));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void firstStartOpensLoginScreen() throws Exception {
		launch();
		LoginActivity login = Host.follow(LoginActivity.class);

		View screen = login.getWindow().getDecorView();
		System.out.println("Start screen " + login.getClass().getSimpleName() + ": " + Host.texts(screen));
		// The bitmap is sized to the laid-out decor view. Drawing into it only produces pixels
		// because of the native graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		// The folder is created first, because opening the stream fails when target does not
		// exist.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/start-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + new File("target/start-screen.png").getAbsolutePath());
	}

	@Test
	public void rememberedLoginOpensMainTabs() {
		// False is the stored value for a remembered login, so the splash goes straight to the
		// main tabs.
		Host.prefs().edit().putBoolean(EntitySp.REMEMBER, false).commit();
		launch();
		Host.follow(MainIndexActivity.class);
	}

	@Test
	public void noNetworkOpensLoginScreen() {
		Host.prefs().edit().putBoolean(EntitySp.REMEMBER, false).commit();
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the splash behave as offline, so it opens the login screen
		// even though the login is remembered.
		shadowOf(manager).setActiveNetworkInfo(null);
		launch();
		Host.follow(LoginActivity.class);
	}
}
