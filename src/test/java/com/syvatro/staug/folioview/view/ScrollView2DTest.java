package com.syvatro.staug.folioview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.syvatro.staug.folioview.gesture.OnGestureListener.Vector2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** Snapping of a pager of three 800 px pages: scroll, release, fling, cross-axis lock, zoomed-in free panning. */
@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {
	/**
	 * A down at (10, 10), used for every call that takes an event.
	 */
	private static final MotionEvent DOWN = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);

	@Test
	public void releasedAndFlungScrollsSettleOnAPage() {
		ScrollView2D pager = new ScrollView2D(RuntimeEnvironment.getApplication(), null);
		// Three 800 px columns and one 1280 px row, snapping only horizontally.
		pager.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 800, 3, 1280, 1);
		// Measured and laid out by hand, since no window hosts the view.
		pager.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 800, 1280);
		OnGestureListener gestures = pager.getOnGestureListener();

		// A drag moves at most to the next page boundary; the rest goes on to outer views.
		gestures.onDown(DOWN);
		ScrollDescriptor scroll = gestures.canScroll(new Vector2D(1000, 0));
		// From page 0 the next boundary is at 800, so 800 of 1000 is consumed and 200 is left.
		assertEquals(new Vector2D(800, 0), scroll.consumed);
		assertEquals(new Vector2D(200, 0), scroll.delta);
		assertNull("nothing to take before the first page", gestures.canScroll(new Vector2D(-50, 0)));

		// 300 px, under half a page, settles back to 0.
		assertEquals(300, drag(gestures, pager, 300));
		gestures.onUp(DOWN);
		settle();
		assertEquals("back to the nearest page", 0, pager.getScrollX());
		// 500 px, over half of the 800 px page, settles forward on 800.
		drag(gestures, pager, 500);
		assertEquals("while between pages, inner views get no horizontal move", 0, gestures.allowScroll(new Vector2D(20, 5)).x);
		gestures.onUp(DOWN);
		settle();
		assertEquals(800, pager.getScrollX());
		assertEquals(1, pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));

		// A fling goes one page on; at the last page it is left to outer views.
		gestures.onDown(DOWN);
		// A negative x velocity flings toward the next page; true means the pager took the fling.
		assertTrue(gestures.onFling(DOWN, DOWN, -3000, 0));
		settle();
		assertEquals(1600, pager.getScrollX());
		gestures.onDown(DOWN);
		// From 1600, the last page, there is no page further on.
		assertFalse(gestures.onFling(DOWN, DOWN, -3000, 0));

		// A gesture that starts vertically does not move the pager sideways until the next down.
		gestures.onDown(DOWN);
		// More vertical than horizontal, so the gesture is locked out of horizontal paging.
		gestures.allowScroll(new Vector2D(2, 30));
		assertNull(gestures.canScroll(new Vector2D(-300, 0)));
		// drag sends a new down, which lifts the lock, so this moves the full 300 px back.
		assertEquals(-300, drag(gestures, pager, -300));

		// Zoomed in beyond a page it pans freely and stays where released; back at the default
		// scale it settles on a page at once.
		pager.setScalingFactor(1f, 2f, new Rect(0, 0, 800, 1280), true);
		int x = pager.getScrollX();
		assertEquals(300, drag(gestures, pager, 300));
		gestures.onUp(DOWN);
		settle();
		assertEquals(x + 300, pager.getScrollX());
		pager.setScaleToDefault();
		// Back at the default scale it lands on a multiple of 800 without waiting to settle.
		assertEquals(0, pager.getScrollX() % 800);
	}

	private static int drag(OnGestureListener gestures, ScrollView2D pager, int dx) {
		int before = pager.getScrollX();
		gestures.onDown(DOWN);
		ScrollDescriptor descriptor = gestures.canScroll(new Vector2D(dx, 0));
		gestures.doScroll(new Vector2D(dx, 0), new Vector2D(dx, 0), descriptor);
		return pager.getScrollX() - before;
	}

	private static void settle() {
		// One second of main looper time lets the snap animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}
}
