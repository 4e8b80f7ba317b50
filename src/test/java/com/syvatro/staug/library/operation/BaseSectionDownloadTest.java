/*
 * Checks that a section download whose parts fail their MD5 check does not stop at the first
 * failure. It tries every part, fails with a count of the failed ones, and keeps the part that
 * succeeded along with its resume row. On the next tap it fetches only the failed parts. The
 * server corrupts the MD5 of two parts, and the second pair of corruptMd5 calls before resuming
 * undoes that, as the resumed download then installs.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A section download tries every part, fails with all their failures, and later fetches only those. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class BaseSectionDownloadTest extends DownloadTestSupport {
	@Test
	public void failedPartsAreCollectedAndFetchedAgainOnResume() throws Exception {
		server.corruptMd5(FREE, "pdfpage");
		server.corruptMd5(FREE, "htmlpage");
		LibraryActivity activity = launchLibrary().get();
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);
		cover.performClick();
		// Two MD5 failures have no dominant cause: the generic message.
		waitFor("the failure's alert", () -> shownMessages().contains(activity.getString(R.string.MetadataFetchFailed)));
		Operation<?> download = folio.getCurrentStateChangingOperation();
		waitFor("download failed", () -> download.getState() == OperationState.FAILED);
		// The message counts the failed parts: two MD5 failures give "2 part(s)".
		assertTrue(download.getThrowable().getMessage().startsWith("Failed to download 2 part(s)"));
		assertTrue(folio.getArticles().get(0).isInstalled());
		// Articles 1 and 2 are the corrupted parts: neither is installed, and no partial file of
		// theirs stays in the cache.
		for (int i = 1; i < 3; i++) {
			assertFalse(folio.getArticles().get(i).isInstalled());
			assertNull(tempFile(folio, folio.getArticles().get(i).getId()));
		}
		assertFalse(folio.getSections().get("").isInstalled() || folio.isInstalled());
		assertEquals(1, SectionDownload.getDao().countOf());   // kept to resume

		server.corruptMd5(FREE, "pdfpage");
		server.corruptMd5(FREE, "htmlpage");
		List<String> fetched = new CopyOnWriteArrayList<>();
		// This is registered only after the failure, so fetched records just the parts the resumed
		// download creates.
		onPartDownload(part -> fetched.add(part.getPart().getId()));
		cover.performClick();   // a tap resumes a failed download
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		// Exactly two fetches: the already installed cover part is not downloaded again, and each
		// failed part is downloaded once.
		assertEquals(2, fetched.size());
		assertEquals(new HashSet<>(Arrays.asList("htmlpage", "pdfpage")), new HashSet<>(fetched));
		// The progress of the first download object still sums each article's size exactly once,
		// even across the failed attempt and the resume.
		assertAllBytesCounted((FolioDownload) download, folio);
	}
}
