/*
 * Installs the free folio from its cover, then removes it through the cover's overflow menu. It
 * checks that everything the install made is gone: the folio's folder, its article and section
 * rows, and any archive row. The folio row itself stays, so the cover can offer Download again.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Section;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** Removing an installed folio from its cover's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class FolioArchiveTest extends DownloadTestSupport {
	@Test
	public void removeFromTheMenuDeletesFilesAndRows() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		Folio folio = downloadFromCover(activity);
		File root = folio.getRoot();
		assertTrue(root.isDirectory() && Article.getDao().countOf() == 3);
		Section section = folio.getSections().get("");
		assertTrue(section.isInstalled());

		CoverView cover = cover(activity, FREE);
		menu(cover, R.id.installed_action_remove);
		// Both conditions are needed: the removal operation has ended, and the cover offers
		// Download again.
		waitFor("removed", () -> folio.getCurrentStateChangingOperation() == null && "Download".equals(detail(cover)));

		assertFalse(folio.isInstalled() || folio.isViewable() || root.exists());
		assertTrue(folio.getArticles().isEmpty());
		assertEquals(0, Article.getDao().countOf());
		assertEquals(null, Section.getDao().queryForId(section.getLocalStorageId()));
		assertFalse(folio.getSections().get("").isInstalled());
		assertEquals(0, FolioArchive.getDao().countOf());
		// Exactly one folio row is left, so the folio stays listed while nothing of its content
		// remains.
		assertEquals(1, Folio.getDao().queryForEq("id", FREE).size());
	}
}
