/*
 * Opens the free folio through FolioReadingSupport on an 800×1280 dp mdpi screen, where dp equal
 * pixels, and checks the reading screen. One test checks that every article manifest is loaded and
 * that the article in view shows two full-width tiles. The other drives the HUD, Up, a swipe and
 * Back through simulated touches and main-looper time.
 */
package com.syvatro.staug.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.view.View;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.content.AssetView;
import com.syvatro.staug.folioview.view.ArticleView;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The reading screen opened from the cover: the first article's tiles; the HUD, Up and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class FolioActivityTest extends FolioReadingSupport {
	@Test
	public void opensTheFolioFromItsCoverAndShowsTheFirstArticlesTiles() throws Exception {
		openFreeFolio();
		assertEquals(FREE, folio.getId());
		for (Article article : folio.getArticles()) {
			assertTrue(article.getId(), article.isArticleManifestLoaded());
		}
		// The article view whose left edge is 0 is the one on screen.
		View first = find(root(activity), v -> v instanceof ArticleView && v.getLeft() == 0);
		// A tile is shown once its page is rendered, which happens in the background.
		waitFor("the cover's two pages", () -> {
			List<View> tiles = new ArrayList<>();
			// A width of 800 is the full screen width at mdpi, so only full-page tiles count.
			findAll(first, v -> v instanceof AssetView && v.isShown() && v.getWidth() == 800, tiles);
			return tiles.size() == 2;
		});
	}

	@Test
	public void tapTogglesTheHudUpGoesToTheLibraryBackRetracesThePosition() throws Exception {
		openFreeFolio();
		ActionBar bar = activity.getActionBar();
		assertTrue(bar.isShowing());
		assertEquals("Staug", bar.getTitle());
		assertEquals("May 2014", bar.getSubtitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// Advances the main looper past the HUD's hide timer.
		shadowIdleFor(3100);
		assertFalse("hidden by its timer", bar.isShowing());
		// A tap in the middle of the screen toggles the HUD; tap waits out the double-tap timeout
		// first.
		tap(400, 750);
		assertTrue(bar.isShowing());
		tap(400, 750);
		assertFalse(bar.isShowing());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Up fires an intent for LibraryActivity, read back from the shadow.
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), up.getComponent().getClassName());

		// A 400-pixel swipe to the left in 8 steps moves focus to the second article.
		swipe(700, 750, 300, 750, 8);
		assertEquals(1, folio.getScrollPosition().getFocusIndex());
		// The first Back returns to the previous position (focus 0, scrollX 0) without finishing;
		// the second Back finishes the activity.
		activity.onBackPressed();
		shadowIdleFor(1000);
		assertEquals(0, folio.getScrollPosition().getFocusIndex());
		assertEquals(0, find(root(activity), v -> v instanceof ScrollView2D).getScrollX());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
