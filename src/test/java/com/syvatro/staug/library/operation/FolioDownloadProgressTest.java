package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.library.operation.FolioDownloadProgress.State;

import org.junit.Test;

/** The progress a folio download publishes: its phases and the copies made for each change. */
public class FolioDownloadProgressTest {
	@Test
	public void phasesRunFromTheChecksThroughDownloadingToCompletion() {
		// The cover and the JS API compare phases by order with DOWNLOADING.
		State[] states = State.values();
		// The order matters: the phases before DOWNLOADING are checks, and NONCE and COMPLETED
		// come after it.
		assertEquals(State.QUOTA_PENDING, states[0]);
		assertTrue(State.METADATA.ordinal() < State.DOWNLOADING.ordinal());
		assertTrue(State.NONCE.ordinal() > State.DOWNLOADING.ordinal() && State.COMPLETED.ordinal() > State.NONCE.ordinal());
		// A new progress starts at the first phase with the given total.
		assertEquals(State.QUOTA_PENDING, new FolioDownloadProgress(100).getState());
	}

	@Test
	public void cloneForUpdateReplacesOnlyTheGivenValues() {
		FolioDownloadProgress start = new FolioDownloadProgress(1000);
		// Arguments in order: total, requested, downloaded, extracted, validated, state; null
		// keeps the current value. Here only requested changes, to 400.
		FolioDownloadProgress metadata = start.cloneForUpdate(null, 400L, null, null, null, State.METADATA);
		// Total goes from 1000 to 2000 and requested stays 400 from the step before.
		FolioDownloadProgress downloading = metadata.cloneForUpdate(2000L, null, 300L, 200L, 100L, State.DOWNLOADING);

		// toString shows the state, downloaded/total and requested bytes.
		assertEquals("[FolioDownloadProgress QUOTA_PENDING 0/1000 requested 0]", start.toString());
		assertEquals("[FolioDownloadProgress METADATA 0/1000 requested 400]", metadata.toString());
		assertEquals(State.DOWNLOADING, downloading.getState());
		assertEquals(2000, downloading.getTotalBytes());
		assertEquals(400, downloading.getTotalRequestedBytes());
		assertEquals(300, downloading.getBytesDownloaded());
		assertEquals(200, downloading.getBytesExtracted());
		assertEquals(100, downloading.getBytesValidated());
		// A copy with nothing replaced equals its source; byte counts tell progresses apart.
		assertEquals(downloading, downloading.cloneForUpdate(null, null, null, null, null, null));
		assertEquals(downloading.hashCode(), downloading.cloneForUpdate(null, null, null, null, null, null).hashCode());
		// A single byte count differing by one makes the copies unequal.
		assertNotEquals(downloading, downloading.cloneForUpdate(null, null, 301L, null, null, null));
	}
}
