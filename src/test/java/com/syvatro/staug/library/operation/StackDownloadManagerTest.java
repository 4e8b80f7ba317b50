/*
 * Starts a free folio download, holds its cover part in mid-transfer, then starts a paid folio's
 * download and records each state change of the first. The held part, from holdPart's latch pair,
 * keeps the first download running while the second arrives. The handler adds " after" to states
 * recorded once the paid folio is installed, so one list shows both the order of states and where
 * the second download finished.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** One download at a time: a second download pauses the first, which goes on when the second ends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StackDownloadManagerTest extends DownloadTestSupport {
	@Test
	public void secondDownloadPausesTheFirstUntilItEnds() throws Exception {
		// Entitlement first so the paid folio can be downloaded; the wait below confirms the
		// library has seen it.
		server.grantEntitlement(null, PAID_PRODUCT);
		LibraryActivity activity = launchLibrary().get();
		CoverView freeCover = cover(activity, FREE);
		CoverView paidCover = cover(activity, "staug-2014-06");
		Folio free = folioOf(freeCover), paid = folioOf(paidCover);
		waitFor("paid folio entitled", paid::canDownload);

		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = holdPart("cover", held);
		freeCover.performClick();
		waitFor("free download under way", () -> held.getCount() == 0);
		List<String> states = new CopyOnWriteArrayList<>();
		Signal.Handler<Operation<FolioDownloadProgress>> watch = operation -> states.add(operation.getState() + (paid.isInstalled() ? " after" : ""));
		HANDLERS.add(watch);
		FolioDownload first = (FolioDownload) free.getCurrentStateChangingOperation();
		first.getStateChangeSignal().add(watch);
		paidCover.performClick();
		waitFor("first paused by the second", () -> states.contains("PAUSED"));
		// Released only after the pause is recorded, so the held part cannot let the first
		// download finish before the second takes over.
		release.countDown();

		waitFor("both installed", () -> free.isInstalled() && paid.isInstalled() && free.getCurrentStateChangingOperation() == null);
		// The first download pauses, then becomes active again and completes only after the paid
		// folio is installed.
		assertEquals(Arrays.asList("PAUSED", "ACTIVE after", "COMPLETED after"), states);
		assertAllBytesCounted(first, free);
	}
}
