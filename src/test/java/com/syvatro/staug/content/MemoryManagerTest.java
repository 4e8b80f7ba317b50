/*
 * Exercises MemoryManager from the application graph directly, using anonymous IContent stubs
 * whose memory estimate is a fixed byte count. The first test drives memory passes. Adding content
 * reserves its estimate, and a refused add is backed out with removeContent. Passes may neither
 * nest nor end without having started. The second test reports out-of-memory errors, then advances
 * the main looper. It counts the invalidate-reserved-memory signals and reads the lifecycle state
 * each WindowLocation maps to. Because those mappings live on enum constants, the @After method
 * resets every location after each test.
 */
package com.syvatro.staug.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.delegates.IContentLifecycle.LifecycleState;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.DeviceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** A memory pass: the 40% budget, IN_VIEW overflow, and how out-of-memory errors shrink and restore the windows. */
@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {
	private final MemoryManager memory = MainApplication.getApplication().getApplicationGraph().get(MemoryManager.class);
	/**
	 * The budget is 40% of the max memory, taken as megabytes and turned into bytes. For example,
	 * 256 gives 256 * 1024 * 1024 * 0.4, about 107 million bytes.
	 */
	private final int budget = (int) (MainApplication.getApplication().getApplicationGraph().get(DeviceUtils.class).getMaxMemory() * 1024 * 1024 * .4f);
	private int invalidations = 0;
	/**
	 * Each invalidate signal the handler hears bumps the counter.
	 */
	private final Signal.Handler<Void> counter = message -> invalidations++;

	@After
	public void resetWindowLocations() {
		for (WindowLocation location : WindowLocation.values()) {
			// Enum constants are shared by all tests, so a shrunken window would otherwise leak
			// into the next one.
			location.reset();
		}
	}

	@Test
	public void passesKeepToTheBudget() {
		try {
			memory.endMemoryPass();
			fail("ended a pass never started");
		} catch (IllegalStateException expected) {
		}
		memory.startMemoryPass();
		try {
			memory.startMemoryPass();
			fail("nested pass");
		} catch (IllegalStateException expected) {
		}
		// These two adds fill the budget exactly, because budget/2 plus budget - budget/2 equals
		// the budget even when it is odd; 7 splits into 3 and 4.
		assertTrue(memory.addContent(content(budget / 2), WindowLocation.IN_VIEW, LifecycleState.IN_VIEW));
		assertTrue(memory.addContent(content(budget - budget / 2), WindowLocation.NEAR_RIGHT, LifecycleState.NEAR));
		IContent extra = content(1);
		// One byte more than the budget is refused for FAR content.
		assertFalse(memory.addContent(extra, WindowLocation.FAR_RIGHT, LifecycleState.FAR));
		// A refused add still holds its estimate until removeContent is called with the same
		// location and state.
		memory.removeContent(extra, WindowLocation.FAR_RIGHT, LifecycleState.FAR);
		assertTrue("the backed-out estimate is freed again", memory.addContent(content(0), WindowLocation.FAR_LEFT, LifecycleState.FAR));
		// IN_VIEW content over the budget leaves no room for anything but more IN_VIEW content.
		assertFalse(memory.addContent(content(1), WindowLocation.IN_VIEW, LifecycleState.IN_VIEW));
		try {
			// After IN_VIEW content has overflowed, adding lower-priority content is a caller
			// error that throws, rather than returning false.
			memory.addContent(content(0), WindowLocation.NEAR_DOWN, LifecycleState.NEAR);
			fail("NEAR content after IN_VIEW overflowed");
		} catch (IllegalStateException expected) {
		}
		memory.endMemoryPass();
		memory.startMemoryPass();
		assertTrue("a new pass starts from nothing", memory.addContent(content(budget), WindowLocation.NEAR_DOWN, LifecycleState.NEAR));
		memory.endMemoryPass();
	}

	@Test
	public void outOfMemoryShrinksTheWindowsToInViewUntilInvalidated() {
		memory.getInvalidateReservedMemorySignal().add(counter);
		Object near = new Object();
		// A NEAR error, once the looper runs, signals one invalidation. It also narrows the
		// windows so that only IN_VIEW keeps its state and the other locations map to OUTSIDE.
		memory.onOutOfMemory(near, LifecycleState.NEAR);
		idle(0);
		assertEquals(1, invalidations);
		assertEquals(LifecycleState.IN_VIEW, WindowLocation.IN_VIEW.getLifecycleState());
		for (WindowLocation location : new WindowLocation[] { WindowLocation.NEAR_LEFT, WindowLocation.FAR_DOWN }) {
			assertEquals(LifecycleState.OUTSIDE, location.getLifecycleState());
		}
		// Neither the same object again, even reported as IN_VIEW, nor a new FAR object triggers
		// another signal, even after 5 s.
		memory.onOutOfMemory(near, LifecycleState.IN_VIEW);
		memory.onOutOfMemory(new Object(), LifecycleState.FAR);
		idle(5000);
		assertEquals("the same content again, or more content not in view, is not retried", 1, invalidations);
		// A new IN_VIEW object schedules a retry: nothing has fired by 2900 ms, and the signal
		// comes by 3100 ms.
		memory.onOutOfMemory(new Object(), LifecycleState.IN_VIEW);
		idle(2900);
		assertEquals(1, invalidations);
		idle(200);
		assertEquals("in-view content is retried after 3 s", 2, invalidations);

		// Invalidating the windows signals at once and restores the NEAR and FAR mappings.
		memory.onLifecycleWindowsInvalidated();
		idle(0);
		assertEquals(3, invalidations);
		assertEquals(LifecycleState.NEAR, WindowLocation.NEAR_LEFT.getLifecycleState());
		assertEquals(LifecycleState.FAR, WindowLocation.FAR_DOWN.getLifecycleState());
		// The same object that was ignored earlier now shrinks the windows again.
		memory.onOutOfMemory(near, LifecycleState.NEAR);
		assertEquals("errors are forgotten with the invalidation", LifecycleState.OUTSIDE, WindowLocation.NEAR_RIGHT.getLifecycleState());
	}

	private static void idle(long millis) {
		// Advances the main looper's clock and runs every task that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private static IContent content(int bytes) {
		// The stub has no view or lifecycle delegate; only its estimate matters, and it is the
		// same for every state.
		return new IContent() {
			public View getView() {
				return null;
			}

			public boolean setLayerType(int layerType) {
				return false;
			}

			public IContentLifecycle getLifecycleDelegate() {
				return null;
			}

			public int getMemoryEstimate(LifecycleState state) {
				return bytes;
			}
		};
	}
}
