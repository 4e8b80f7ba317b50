package com.syvatro.staug.folioview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.syvatro.staug.AppTestSupport;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The reading tests' start: the app from its launcher, the free sample folio downloaded from its
 * cover and opened by a second tap on it, FolioActivity built from the intent the app fired.
 */
public abstract class FolioReadingSupport extends AppTestSupport {
	protected static final String FREE = "staug-2014-05";
	protected LibraryActivity library;
	protected Folio folio;
	protected CoverView cover;
	protected ActivityController<FolioActivity> controller;
	protected FolioActivity activity;

	/** Downloads the free folio from its cover and opens it; returns once every article is parsed. */
	protected FolioActivity openFreeFolio() throws Exception {
		downloadFreeFolio();
		return reopen();
	}

	protected void downloadFreeFolio() throws Exception {
		library = launchLibrary().get();
		// The cover is assigned inside the condition so it is kept once found; its folio can be
		// null until the cover is bound.
		waitFor("free cover", () -> (cover = (CoverView) find(root(library), v -> v instanceof CoverView && v.isShown()
				&& folioOf((CoverView) v) != null && FREE.equals(folioOf((CoverView) v).getId()))) != null);
		folio = folioOf(cover);
		// This first click starts the download; reopen's second click opens the folio.
		cover.performClick();
		// Installed alone is not enough: the operation that installed it must also have finished.
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
	}

	/** Closes the reading screen if it is open and opens the folio again from its cover. */
	protected FolioActivity reopen() throws Exception {
		if (controller != null) {
			// The earlier screen is torn down before another is built.
			controller.pause().stop().destroy();
		}
		cover.performClick();
		// Robolectric only records the started intent, so the activity is built from it here.
		return openFrom(shadowOf(library).getNextStartedActivity());
	}

	protected FolioActivity openFrom(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		activity = controller.get();
		// Later checks read the folio the activity holds, not the one taken from the cover.
		folio = activity._viewModel.getCurrentFolio();
		waitFor("articles parsed", () -> {
			for (Article article : folio.getArticles()) {
				if (!article.isArticleManifestLoaded()) {
					return false;
				}
			}
			return true;
		});
		return activity;
	}

	/** Moves the folio to the article as a link or the TOC does. */
	protected void navigateTo(int articleIndex) {
		activity._navigationController.setFolioPosition(articleIndex, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
	}

	/**
	 * A finger drawn across the screen in steps of 16 ms, as real MotionEvents through the activity;
	 * returns once the movement has settled.
	 */
	protected void swipe(float fromX, float fromY, float toX, float toY, int steps) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= steps; i++) {
			// Advancing the clock gives each move a real time step for the velocity tracker; 400
			// px in 8 steps is 50 px per 16 ms.
			ShadowSystemClock.advanceBy(16, TimeUnit.MILLISECONDS);
			activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
		// Flings and snaps animate on the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/** A tap, confirmed once the double-tap timeout has passed. */
	protected void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Well under the long-press timeout, so this reads as a tap.
		ShadowSystemClock.advanceBy(50, TimeUnit.MILLISECONDS);
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// Once the double-tap timeout passes, the single tap is confirmed and the next tap starts
		// a new gesture.
		shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
	}

	protected static void shadowIdleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper for the time, drawing a frame every 16 ms (views that settle in computeScroll need them). */
	protected void frames(long millis) {
		// One bitmap serves every frame; the root must already be laid out, since a zero size
		// fails createBitmap.
		Bitmap frame = Bitmap.createBitmap(root(activity).getWidth(), root(activity).getHeight(), Bitmap.Config.ARGB_8888);
		// Whole 16 ms frames: frames(100) draws 7.
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			root(activity).draw(new Canvas(frame));
		}
	}

	protected static Folio folioOf(CoverView cover) {
		// Reads the cover's private field by reflection.
		return field(cover, "_folio");
	}

	/** The first view under the root, depth first, that matches. */
	protected static View find(View view, Predicate<View> match) {
		List<View> all = new ArrayList<>();
		findAll(view, match, all);
		return all.isEmpty() ? null : all.get(0);
	}

	protected static void findAll(View view, Predicate<View> match, List<View> out) {
		// The root is tested before its children, so matches come depth first, parents first.
		if (match.test(view)) {
			out.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findAll(((ViewGroup) view).getChildAt(i), match, out);
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		try {
			// getDeclaredFields covers one class only, so superclasses are searched too; the most
			// derived class's field wins.
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(owner);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		// A missing field fails the test instead of returning null.
		throw new AssertionError("no field " + name);
	}
}
