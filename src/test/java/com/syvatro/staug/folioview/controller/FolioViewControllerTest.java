/*
 * Opens a free folio in a Robolectric activity, drives it with simulated swipes and memory events,
 * and checks three things: the horizontal pager, the folio and article scroll positions, and each
 * content view's lifecycle window location. Both tests start from openFreeFolio and read state
 * back through find, root, swipe and shadowIdleFor from FolioReadingSupport. The window locations
 * are enum constants shared by every test, so they are reset after each test.
 */
package com.syvatro.staug.folioview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.AssetView;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.ScrollPosition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Swipes move the pager between articles and snap to one; drags scroll inside an article; both positions are kept
 * when the folio is opened again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class FolioViewControllerTest extends FolioReadingSupport {
	@Test
	public void swipeSnapsToTheNextArticleAndScrollMovesInsideOne() throws Exception {
		openFreeFolio();
		// The pager is looked up here, and looked up again after reopen instead of reusing this
		// reference, since reopening builds the views again.
		View pager = find(root(activity), v -> v instanceof ScrollView2D);
		// A right-to-left swipe of 400 px on the 800 px wide screen moves one article on. The
		// pager then snaps to 800, a whole page width, not to where the finger stopped.
		swipe(700, 750, 300, 750, 8);
		assertEquals(800, pager.getScrollX());
		// The folio's position records the 800 px offset, with article 1 as its indices.
		assertEquals(new ScrollPosition(800, 1, 1, 1), folio.getScrollPosition());

		swipe(100, 750, 700, 750, 8);
		assertEquals(0, pager.getScrollX());
		assertEquals(0, folio.getScrollPosition().getFocusIndex());

		// A vertical drag of 600 px scrolls inside the cover article and leaves the folio position
		// at BEGINNING.
		swipe(400, 1000, 400, 400, 8);
		ScrollPosition article = folio.getArticles().get(0).getScrollPosition();
		// The 600 px drag passes 500 px and reaches the article's second tile, so its last index
		// is 1.
		assertTrue(article.toString(), article.getPixelOffset() > 500 && article.getLastIndex() == 1);
		assertEquals(ScrollPosition.BEGINNING, folio.getScrollPosition());

		// Moves to article 1 again before reopening, so the restored focus differs from the
		// default.
		swipe(700, 750, 300, 750, 8);
		reopen();
		// Reopening restores the folio focus, the pager offset and article 0's own pixel offset,
		// which was captured before the swipe.
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		assertEquals(800, find(root(activity), v -> v instanceof ScrollView2D).getScrollX());
		assertEquals(article.getPixelOffset(), folio.getArticles().get(0).getScrollPosition().getPixelOffset());
	}

	/** The window locations are shared enum state: a failed run must not leave them shrunk. */
	@After
	public void resetWindowLocations() {
		for (WindowLocation location : WindowLocation.values()) {
			location.reset();
		}
	}

	/** Lifecycle windows follow the focus article; an out-of-memory error shrinks them to IN_VIEW until invalidated. */
	@Test
	public void lifecycleWindowsFollowTheFocusAndShrinkOnOutOfMemory() throws Exception {
		openFreeFolio();
		shadowIdleFor(100);
		// With article 0 in focus after idling, its first page is in view, its second page is near
		// below, the next article's image is near right and the HTML article two places on is far
		// right.
		assertEquals(WindowLocation.IN_VIEW, location("page1.png"));
		assertEquals(WindowLocation.NEAR_DOWN, location("page2.png"));
		assertEquals(WindowLocation.NEAR_RIGHT, location("thumb.png"));
		assertEquals(WindowLocation.FAR_RIGHT, location("index.html"));

		swipe(700, 750, 300, 750, 8);
		// After one swipe every location shifts one step left.
		assertEquals(WindowLocation.NEAR_LEFT, location("page1.png"));
		assertEquals(WindowLocation.IN_VIEW, location("thumb.png"));
		assertEquals(WindowLocation.NEAR_RIGHT, location("index.html"));

		MemoryManager memory = MainApplication.getApplication().getApplicationGraph().get(MemoryManager.class);
		// The test passes itself as the source of the out-of-memory report, at the NEAR state.
		memory.onOutOfMemory(this, IContentLifecycle.LifecycleState.NEAR);
		shadowIdleFor(100);
		assertEquals(WindowLocation.IN_VIEW, location("thumb.png"));
		// location returns null for a view whose lifecycle is OUTSIDE, so these nulls mean the
		// neighbours were unloaded while the focus article stayed in view.
		assertNull("outside once the windows shrink", location("page1.png"));
		assertNull(location("index.html"));

		// Invalidating the windows brings the near neighbours back without a new swipe.
		memory.onLifecycleWindowsInvalidated();
		shadowIdleFor(100);
		assertEquals(WindowLocation.NEAR_LEFT, location("page1.png"));
		assertEquals(WindowLocation.NEAR_RIGHT, location("index.html"));
	}

	/** The window location of the content showing the file, or null when none is loaded. */
	private WindowLocation location(String file) {
		// An HtmlAssetView stands for index.html. An AssetView matches when the path of its
		// private _asset ends with "/" plus the name, so "page1.png" cannot match a longer name
		// ending the same way. Views in the OUTSIDE state are skipped.
		View view = find(root(activity), v -> v instanceof IContent && (v instanceof HtmlAssetView ? file.equals("index.html")
				: v instanceof AssetView && ((Asset) field(v, "_asset")).uri.getPath().endsWith("/" + file))
				&& ((IContent) v).getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE);
		// The cast assumes a ContentLifecycleDelegate, the type that exposes the window location.
		return view == null ? null : ((ContentLifecycleDelegate) ((IContent) view).getLifecycleDelegate()).getWindowLocation();
	}
}
