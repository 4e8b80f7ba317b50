package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** A part download that fails half-way keeps its bytes, and a later download asks only for the rest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class PartDownloadTest extends DownloadTestSupport {
	@Test
	public void failedPartKeepsItsBytesAndResumesWithARange() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);
		List<PartDownload> parts = new CopyOnWriteArrayList<>();
		List<Long> firstReports = new CopyOnWriteArrayList<>();
		Signal.Handler<Operation<PartDownload.Progress>> report = part -> {
			// This records only each part download's first report: entry i belongs to
			// parts.get(i).
			if (firstReports.size() < parts.indexOf(part) + 1) {
				firstReports.add(part.getProgress().getBytesDownloaded());
			}
		};
		HANDLERS.add(report);
		onPartDownload(part -> {
			if (part.getPart().getId().equals("cover")) {
				parts.add(part);
				part.getProgressSignal().add(report);
			}
		});
		CountDownLatch held = new CountDownLatch(1);
		// The "cover" part stops after it starts and counts down held. Counting down release lets
		// it go on.
		CountDownLatch release = holdPart("cover", held);
		cover.performClick();
		waitFor("cover part under way", () -> held.getCount() == 0);
		Operation<?> download = folio.getCurrentStateChangingOperation();
		// The pause comes while the part is held, so it stops mid-transfer with some bytes already
		// on disk.
		download.pause();
		release.countDown();
		PartDownload first = parts.get(0);
		waitFor("part paused", first::isPaused);

		// The server is down when the part reconnects: it fails, and its bytes stay for a retry.
		server.setDown(true);
		// The finally brings the server back even if the wait fails, since the later steps need
		// it.
		try {
			first.resume();
			waitFor("part failed", () -> first.getState() == OperationState.FAILED);
		} finally {
			server.setDown(false);
		}
		File temp = tempFile(folio, "cover");
		long kept = temp.length();
		// The kept bytes must be strictly between zero and the full size: a partial file.
		assertTrue(kept + "", kept > 0 && kept < folio.getArticles().get(0).getDownloadSize());

		// The folio download goes on, and ends failed with the server's error for that part.
		download.resume();
		waitFor("the failure's alert", () -> shownMessages().contains(activity.getString(R.string.Error_Fulfillment)));
		waitFor("download failed", () -> download.getState() == OperationState.FAILED);
		// The folio download's failure does not delete the partial file.
		assertEquals(kept, temp.length());

		// A tap resumes it: the new part download starts from the kept bytes.
		cover.performClick();
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		assertEquals(2, parts.size());
		// The second part's first report is already above the kept bytes, so it started from them
		// rather than from zero.
		assertTrue(firstReports + " after " + kept, firstReports.get(1) > kept);
		assertTrue(folio.getArticles().get(0).isInstalled() && !temp.exists());
		assertAllBytesCounted((FolioDownload) download, folio);
	}
}
