/*
 * Builds the list by hand with an empty attribute set, a three-item adapter and a fixed 480×800
 * layout, then feeds it synthetic gestures through touch(). The listener only counts calls, so
 * each assertion reads how many refreshes the gestures so far caused.
 */
package com.braremex.plantprotection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.braremex.plantprotection.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pull-to-refresh list: one header row before the data, and a refresh only on a pull from the top. */
@RunWith(RobolectricTestRunner.class)
public class MyHeadListViewTest {
	private MyHeadListView list;
	private int refreshes;

	@Before
	public void setUp() {
		list = new MyHeadListView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		// A list with no parent is never laid out, so it is measured and placed by hand before any
		// touch reaches it.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.setonRefreshListener(new MyHeadListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
	}

	@Test
	public void oneUnselectableHeaderSoDataStartsAtPositionOne() {
		assertEquals(1, list.getHeaderViewsCount());
		// The count includes the header: 3 data rows + 1.
		assertEquals(4, list.getAdapter().getCount());
		assertNull(list.getItemAtPosition(0));
		assertEquals("a", list.getItemAtPosition(1));
		assertFalse(list.getAdapter().isEnabled(0));
	}

	@Test
	public void pullFromTopAndReleaseRefreshesOnceUntilComplete() {
		View progress = list.findViewById(R.id.head_progressBar);
		// Down at 10, up at 12: a 2-pixel move.
		touch(10, 12);
		assertEquals("a tap is no pull", 0, refreshes);
		touch(10, 60, 100);
		assertEquals("a short pull springs back", 0, refreshes);

		touch(10, 400, 700, 1000);
		assertEquals(1, refreshes);
		assertEquals(View.VISIBLE, progress.getVisibility());
		touch(10, 400, 700, 1000);
		assertEquals("no second refresh while one runs", 1, refreshes);

		list.onRefreshComplete();
		assertEquals(View.GONE, progress.getVisibility());
		// A second completion must change nothing; the pull after it still has to refresh.
		list.onRefreshComplete();
		touch(10, 400, 700, 1000);
		assertEquals(2, refreshes);
	}

	/** Presses at the first y, moves through the others and lifts at the last. */
	private void touch(int... ys) {
		// All events share this down time, each step is 20 ms later and x stays at 100, so only
		// the vertical movement varies.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
		for (int i = 1; i < ys.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		}
		// The release repeats the last y: touch(10, 60, 100) gives DOWN at 10, MOVEs at 60 and 100
		// (t+20, t+40) and UP at 100 at t+60.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + ys.length * 20, MotionEvent.ACTION_UP, 100,
				ys[ys.length - 1], 0));
	}
}
