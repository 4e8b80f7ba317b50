/*
 * Tests ContentLifecycleDelegate and OverlayLifecycleDelegate against a stub Content whose only
 * real part is a plain View. Ready handlers, visibility blockers, lifecycle callbacks and load
 * priorities are each driven by direct calls. Results are read from what a handler recorded or
 * from the view's visibility. The overlay test passes an Executor that only queues runnables in a
 * list. The test can therefore change focus between scheduling and running, and see whether a
 * queued auto-start still acts.
 */
package com.syvatro.staug.content.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.delegates.IContentLifecycle.LifecycleState;
import com.syvatro.staug.content.delegates.IContentLifecycle.ReadyState;
import com.syvatro.staug.content.overlays.OverlayLifecycleDelegate;
import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ContentLifecycleDelegateTest {
	/**
	 * JUnit builds a new test instance for each method, so every test gets a fresh stub and
	 * delegate.
	 */
	private final Content content = new Content();

	@Test
	public void readyHandlersHearEachChangeOnlyOnce() {
		ContentLifecycleDelegate delegate = content.delegate;
		List<ReadyState> heard = new ArrayList<>();
		// The handler records the ready state at the moment it is called, so the list shows what
		// each notification saw.
		Signal.Handler<IContent> handler = c -> heard.add(c.getLifecycleDelegate().getReadyState());
		delegate.addReadyToDisplayHandler(handler);
		// The first NONE adds no entry and the repeated FULL adds none, so only PARTIAL and the
		// first FULL are heard; the last NONE comes after removal.
		delegate.setReadyState(ReadyState.NONE);
		delegate.setReadyState(ReadyState.PARTIAL);
		delegate.setReadyState(ReadyState.FULL);
		delegate.setReadyState(ReadyState.FULL);
		delegate.removeReadyToDisplayHandler(handler);
		delegate.setReadyState(ReadyState.NONE);
		assertEquals(Arrays.asList(ReadyState.PARTIAL, ReadyState.FULL), heard);
	}

	@Test
	public void theContentIsHiddenWhileAnyBlockerIsHeld() {
		ContentLifecycleDelegate delegate = content.delegate;
		// Two equal but separate String objects; using new keeps them from being the same interned
		// literal.
		String first = new String("blocker");
		String second = new String("blocker");
		// True means this call hid the view (first blocker) or showed it (last one removed); every
		// other add or remove returns false.
		assertTrue(delegate.addVisibilityBlocker(first));
		assertEquals(View.INVISIBLE, content.view.getVisibility());
		assertFalse("held already", delegate.addVisibilityBlocker(first));
		assertTrue("blockers are told apart by identity", delegate.addVisibilityBlocker(second));
		assertFalse("one is still held", delegate.removeVisibilityBlocker(first));
		assertEquals(View.INVISIBLE, content.view.getVisibility());
		assertFalse("not held", delegate.removeVisibilityBlocker(first));
		assertTrue("the last one", delegate.removeVisibilityBlocker(second));
		assertEquals(View.VISIBLE, content.view.getVisibility());
	}

	@Test
	public void closerLifecycleStatesLoadFirst() {
		ContentLifecycleDelegate delegate = content.delegate;
		List<LoadPriority> priorities = new ArrayList<>();
		// Each callback sets the state reflected by getLoadPriority. onOutside leaves no window
		// location, while onFar and onNear record the one passed.
		delegate.onOutside();
		priorities.add(delegate.getLoadPriority());
		assertEquals(null, delegate.getWindowLocation());
		delegate.onFar(2, WindowLocation.FAR_RIGHT);
		priorities.add(delegate.getLoadPriority());
		assertEquals(WindowLocation.FAR_RIGHT, delegate.getWindowLocation());
		delegate.onInView();
		priorities.add(delegate.getLoadPriority());
		delegate.onNear(1, WindowLocation.NEAR_DOWN);
		priorities.add(delegate.getLoadPriority());
		assertTrue("dropped out of the near window", LifecycleState.FAR.ordinal() < LifecycleState.NEAR.ordinal());
		// Sorting by natural order must give IN_VIEW, NEAR, FAR, OUTSIDE, whatever order the
		// callbacks ran in.
		Collections.sort(priorities);
		List<LifecycleState> order = new ArrayList<>();
		for (LoadPriority priority : priorities) {
			order.add(priority.getLifecycleState());
		}
		assertEquals(Arrays.asList(LifecycleState.IN_VIEW, LifecycleState.NEAR, LifecycleState.FAR, LifecycleState.OUTSIDE), order);
	}

	@Test
	public void anOverlayAutoStartsOnceInViewFocusedAndUnblocked() {
		List<Runnable> pending = new ArrayList<>();
		int[] starts = new int[1];
		// Runnables given to this executor are only stored; the test runs them itself by removing
		// them from the list.
		Executor later = pending::add;
		// onAutoStart is overridden to count its calls instead of starting anything.
		OverlayLifecycleDelegate delegate = new OverlayLifecycleDelegate(content, true, 0, later, null, new SignalFactory()) {
			@Override
			public void onAutoStart() {
				starts[0]++;
			}
		};
		// The test instance itself serves as the blocker object.
		delegate.addVisibilityBlocker(this);
		delegate.onInView();
		delegate.onFocus();
		// In view and focused, yet blocked, so nothing has been queued.
		assertTrue("blocked", pending.isEmpty());
		delegate.removeVisibilityBlocker(this);
		// Removing the last blocker queues exactly one auto-start.
		assertEquals(1, pending.size());
		delegate.onUnfocus();
		// The task queued while focused runs after focus is lost and does nothing, so the
		// condition is checked again when it runs.
		pending.remove(0).run();
		assertEquals("unfocused before it ran", 0, starts[0]);
		// Focusing again queues a fresh task, and that one starts.
		delegate.onFocus();
		pending.remove(0).run();
		assertEquals(1, starts[0]);
		delegate.onNear(1, WindowLocation.NEAR_RIGHT);
		// Leaving view and returning queues nothing more, so auto-start happens once.
		delegate.onInView();
		assertTrue("it started already", pending.isEmpty());
	}

	/** A content whose view the delegate shows and hides. */
	private static class Content implements IOverlayView {
		final View view = new View(RuntimeEnvironment.getApplication());
		/**
		 * The delegate receives this stub as its content, with OVERLAY as the content type, and
		 * hides or shows the stub's view as blockers come and go.
		 */
		final ContentLifecycleDelegate delegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, new SignalFactory());

		public View getView() { return view; }
		public boolean setLayerType(int layerType) { return false; }
		public IContentLifecycle getLifecycleDelegate() { return delegate; }
		public int getMemoryEstimate(LifecycleState state) { return 0; }
		public Overlay getData() { return null; }
		public Article getArticle() { return null; }
	}
}
