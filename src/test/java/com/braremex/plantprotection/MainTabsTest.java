/*
 * Checks the main screen's four bottom buttons and its exit on a double back press. Before each
 * test the VIP account logs in and a new MainIndexActivity is stored in main, which every helper
 * and test uses. assertTab() taps a button and checks three things together: the TabHost's current
 * index, the class in that tab's content intent and the button's selected state.
 */
package com.braremex.plantprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.braremex.plantprotection.host.Host;
import com.braremex.plantprotection.host.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The main tabs: the four bottom buttons switch the tabs; back twice exits. */
@RunWith(HostRunner.class)
public class MainTabsTest {
	/**
	 * Rebuilt before every test, so no tab or back-press state carries over.
	 */
	private MainIndexActivity main;

	@Before
	public void logIn() {
		Host.login(Host.VIP, Host.PASSWORD);
		main = Host.open(MainIndexActivity.class);
	}

	/** Taps a bottom button; its tab (the screen it holds) becomes current and the button shows selected. */
	private void assertTab(int button, int tab, Class<?> screen) {
		Host.click(main, button);
		TabHost th = main.getTabHost();
		assertEquals(tab, th.getCurrentTab());
		Intent content = shadowOf(shadowOf(th).getCurrentTabSpec()).getContentAsIntent();
		assertEquals(screen.getName(), content.getComponent().getClassName());
		// Selection is checked on the button itself, separately from the TabHost index.
		assertTrue(main.findViewById(button).isSelected());
	}

	@Test
	public void buttonsSwitchTheFourTabs() {
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertTab(R.id.radio_button1, 1, OrderActivity.class);
		// Selecting another button clears the previous one; this is checked for button 0 after 1
		// and for button 3 after 0.
		assertFalse(main.findViewById(R.id.radio_button0).isSelected());
		assertTab(R.id.radio_button2, 2, FriendActivity.class);
		assertTab(R.id.radio_button3, 3, PersonalActivity.class);
		assertTab(R.id.radio_button0, 0, MenuActivity.class);
		assertFalse(main.findViewById(R.id.radio_button3).isSelected());
	}

	private void back() {
		// Both key down and key up are dispatched, so the screen sees a full press whichever event
		// it handles.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws InterruptedException {
		back();
		assertEquals("再按一次返回", Host.toast());
		assertFalse(main.isFinishing());
		Thread.sleep(2100); // the screen times the presses by the wall clock
		back();
		assertFalse("a second press after 2 s only warns again", main.isFinishing());
		// A third press right after the second falls within the window and finishes the screen.
		back();
		assertTrue(main.isFinishing());
	}
}
