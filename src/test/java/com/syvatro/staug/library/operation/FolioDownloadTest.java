/*
 * Drives the free folio's download through its cover in four tests: a full install, a tap after
 * the cover grid is detached and reattached, pause, resume and cancel from the overflow menu, and
 * a part whose MD5 the server corrupts. Pausing relies on holdPart: the cover part's progress
 * handler blocks one chunk in until the menu has been used, so the pause lands mid-part. The tests
 * wait on folio state, namely isInstalled and the current operation becoming null, rather than on
 * fixed delays.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverGridView;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Downloading the free folio from its cover, and pausing, resuming and cancelling it there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class FolioDownloadTest extends DownloadTestSupport {
	@Test
	public void freeFolioDownloadsFromItsCover() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);
		waitFor("Download offered", () -> "Download".equals(detail(cover)));
		cover.performClick();
		Set<String> shown = new HashSet<>();
		List<FolioDownload> download = new ArrayList<>();
		// Each poll samples the cover, recording every detail text seen with or without the
		// progress bar. It also captures the first operation, because the folio drops it once
		// installed.
		waitFor("installed", () -> {
			shown.add(detail(cover) + (cover.findViewById(R.id.library_cover_progress).isShown() ? " with progress" : ""));
			if (download.isEmpty() && folio.getCurrentStateChangingOperation() != null) {
				download.add((FolioDownload) folio.getCurrentStateChangingOperation());
			}
			return folio.isInstalled() && folio.getCurrentStateChangingOperation() == null;
		});

		// Samples are taken only at poll times, so this asserts just that at least one poll saw
		// the downloading text with its bar.
		assertTrue(shown.toString(), shown.contains("Downloading… with progress"));
		assertTrue(folio.isViewable());
		assertEquals(3, folio.getArticles().size());
		for (Article article : folio.getArticles()) {
			assertTrue(article.getId(), article.isInstalled());
			assertTrue(article.getId(), new File(article.getRoot(), "Folio.xml").isFile());
			// Each article's folder lies inside the folio's root folder.
			assertTrue(article.getRoot().getPath().startsWith(folio.getRoot().getPath()));
		}
		assertTrue(new File(folio.getArticles().get(1).getRoot(), "page.pdf").isFile());
		assertAllBytesCounted(download.get(0), folio);
		waitFor("cover shows it installed", () -> "".equals(detail(cover)));
		// The folio and section download rows go away after completion, and the wait allows for
		// that happening after the install is visible.
		waitFor("download rows gone", () -> FolioDownload.getDao().countOf() == 0 && SectionDownload.getDao().countOf() == 0);

		// Cancelling the finished download does nothing: the folio stays installed.
		assertFalse(download.get(0).cancel());
		waitFor("idle", () -> true);
		assertTrue(folio.isInstalled() && folio.isViewable());
		for (Article article : folio.getArticles()) {
			assertTrue(article.getId(), article.isInstalled());
		}
	}

	@Test
	public void aCoverBackInTheWindowStillDownloadsOnTap() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		CoverView before = cover(activity, FREE);
		waitFor("Download offered", () -> "Download".equals(detail(before)));
		// The cover grid leaves the window and comes back.
		View grid = before;
		// Climbs parents from the cover to its CoverGridView. Removing it and re-adding it at the
		// same index takes the grid and its covers out of the window and back.
		while (!(grid instanceof CoverGridView)) {
			grid = (View) grid.getParent();
		}
		ViewGroup parent = (ViewGroup) grid.getParent();
		int index = parent.indexOfChild(grid);
		parent.removeViewAt(index);
		parent.addView(grid, index);
		// The cover is looked up anew rather than reusing the reference found before the grid
		// left.
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);
		waitFor("Download offered again", () -> "Download".equals(detail(cover)));
		cover.performClick();
		waitFor("download started", () -> folio.getCurrentStateChangingOperation() instanceof FolioDownload);
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
	}

	@Test
	public void pauseResumeAndCancelFromTheCoversMenu() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);

		// Cancel: the menu pauses the download and asks; OK cancels it.
		AlertDialog dialog = pauseFromTheMenu(cover);
		// The menu's cancel item pauses the download first, then asks for confirmation with this
		// message.
		assertEquals(activity.getString(R.string.library_confirm_cancel), message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("cancelled", () -> folio.getCurrentStateChangingOperation() == null && "Download".equals(detail(cover)));
		// A confirmed cancel leaves nothing behind: no articles and no folio folder.
		assertTrue(!folio.isInstalled() && folio.getArticles().isEmpty() && !folio.getRoot().exists());

		// Pause, then resume with the dialog's Cancel: the part goes on from the bytes it has.
		dialog = pauseFromTheMenu(cover);
		ProgressBar bar = cover.findViewById(R.id.library_cover_progress);
		// The bar must be partway, above 0 and below 1000, because the pause landed one chunk into
		// the cover part.
		assertTrue(bar.getProgress() + "", bar.isShown() && bar.getProgress() > 0 && bar.getProgress() < 1000);
		// tempFile finds the cover part's partial file in the cache by its local id. It must be
		// non-empty and smaller than the part's full size.
		long partial = tempFile(folio, "cover").length();
		assertTrue(partial + "", partial > 0 && partial < folio.getArticles().get(0).getDownloadSize());
		FolioDownload download = (FolioDownload) folio.getCurrentStateChangingOperation();
		// The dialog's negative button resumes the paused download rather than cancelling it.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("installed after resume", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		// The part's MD5 matched, so the resumed request continued the file rather than starting over.
		assertTrue(folio.getArticles().get(0).isInstalled());
		assertAllBytesCounted(download, folio);
	}

	@Test
	public void aPartWithAWrongMd5FailsTheDownloadWithTheCodesMessage() throws Exception {
		server.corruptMd5(FREE, "htmlpage");
		try {
			LibraryActivity activity = launchLibrary().get();
			CoverView cover = cover(activity, FREE);
			Folio folio = folioOf(cover);
			cover.performClick();
			waitFor("the MD5 alert", () -> shownMessages().contains(activity.getString(R.string.MD5ChecksumInvalid)));
			Operation<?> download = folio.getCurrentStateChangingOperation();
			waitFor("stopped", () -> !download.isActive());
			assertTrue(!folio.isInstalled() && !folio.isViewable());
			// The cover part installs while the corrupted htmlpage part, at index 2, does not, and
			// that part's temporary file has been removed.
			assertTrue(folio.getArticles().get(0).isInstalled() && !folio.getArticles().get(2).isInstalled());
			assertEquals(null, tempFile(folio, "htmlpage"));
		} finally {
			// Called again in finally so the corrupted MD5 is undone on the server even if an
			// assertion above fails.
			server.corruptMd5(FREE, "htmlpage");
		}
	}

	/** Taps the cover and, one chunk into the cover part, pauses from the menu: the dialog asks. */
	private static AlertDialog pauseFromTheMenu(CoverView cover) throws Exception {
		// held reaches zero when the cover part is blocked one chunk in; the returned release
		// latch lets the part continue.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = holdPart("cover", held);
		cover.performClick();
		waitFor("cover part under way", () -> held.getCount() == 0);
		menu(cover, R.id.download_action_cancel);
		// The part is released only after the menu tap, so the pause request is made while the
		// part is still mid-download.
		release.countDown();
		waitFor("paused", () -> "Paused".equals(detail(cover)));
		return latestDialog();
	}
}
