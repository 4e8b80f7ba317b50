/*
 * Installs the free folio, has the server publish a second version, then walks the activity
 * through pause, stop, restart, start and resume so the library refreshes and the cover offers the
 * update. Tapping the cover shows the update prompt, and confirming starts a FolioUpdate. The
 * update must install version 2 of every article, count all bytes once, and delete the version-1
 * article folders and rows.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An installed folio that the server republishes is updated from its cover, after the code's prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class FolioUpdateTest extends DownloadTestSupport {
	@Test
	public void installedFolioUpdatesToTheNewerServerVersion() throws Exception {
		ActivityController<LibraryActivity> controller = launchLibrary();
		LibraryActivity activity = controller.get();
		Folio folio = downloadFromCover(activity);
		assertEquals(1, folio.getInstalledVersion());
		List<File> oldRoots = new ArrayList<>();
		// The version-1 article folders are kept here so the test can check afterwards that the
		// update deleted them.
		folio.getArticles().forEach(article -> oldRoots.add(article.getRoot()));

		server.publishNewVersion(FREE);
		controller.pause().stop().restart().start().resume();   // back to the library: it updates
		CoverView cover = cover(activity, FREE);
		// The cover offers the update only after the lifecycle pass has refreshed the library.
		waitFor("Update available", () -> "Update available".equals(detail(cover)));

		cover.performClick();
		AlertDialog prompt = latestDialog();
		assertEquals(activity.getString(R.string.library_confirm_update), message(prompt));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("update started", () -> folio.getCurrentStateChangingOperation() instanceof FolioUpdate);
		FolioUpdate update = (FolioUpdate) folio.getCurrentStateChangingOperation();
		// Both must hold: the update operation is gone and the installed version has moved from 1
		// to 2.
		waitFor("updated", () -> folio.getCurrentStateChangingOperation() == null && folio.getInstalledVersion() == 2);
		assertAllBytesCounted(update, folio);

		assertTrue(folio.isInstalled() && folio.isViewable() && !folio.canUpdate());
		for (Article article : folio.getArticles()) {
			assertEquals(article.getId(), 2, article.getInstalledVersion());
			assertTrue(article.getId(), article.isInstalled() && new File(article.getRoot(), "Folio.xml").isFile());
		}
		waitFor("cover shows it installed", () -> "".equals(detail(cover)));
		// The replaced parts went, with their folders and rows.
		waitFor("old parts deleted", () -> Article.getDao().countOf() == 3);
		for (File oldRoot : oldRoots) {
			assertTrue(oldRoot.getPath(), !oldRoot.exists());
		}
	}
}
