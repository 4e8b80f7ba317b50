/*
 * Checks that a folio's install state changes only with the ModificationKey of its registered
 * state-changing operation, and what canDownload, canArchive and canUpdate report at each stage.
 * The nested Job is a bare Operation whose key the test can read. The test takes a free folio
 * through a download and then a library update, registering and completing a Job for each.
 */
package com.syvatro.staug.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.library.operation.DownloadTestSupport;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.utils.ModificationKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install state: what a folio allows next, and who may change it (the running operation's key). */
@RunWith(RobolectricTestRunner.class)
public class ContentImplTest extends DownloadTestSupport {
	/** A state-changing operation, as downloads are; it gets the key when registered. */
	static class Job extends Operation<Void> {
		Job(String id) {
			super(true);
			setId(id);
		}

		/**
		 * Exposes _key, which the job gets when it is registered, so the test can use it and then
		 * show it stops working after completion.
		 */
		ModificationKey key() {
			return _key;
		}
	}

	@Test
	public void installStateChangesOnlyWithTheRunningOperationsKey() {
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "folio";
		descriptor.serverVersion = 1;
		descriptor.isFree = true;
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(descriptor);
		assertTrue(folio.canDownload() && !folio.canArchive() && !folio.canUpdate());
		// A new key that was never given to the folio is refused before any operation has run.
		rejected(folio, new ModificationKey());

		Job download = new Job("download");
		folio.registerOperation(download);
		assertFalse(folio.canDownload());   // one state-changing operation at a time
		// Version and installed flag are set with the download's key while it is registered.
		folio.setInstalledVersion(download.key(), 1);
		folio.setInstalled(download.key(), true);
		folio.operationComplete(download);
		rejected(folio, download.key());    // the key went with the operation
		assertTrue(folio.isInstalled() && folio.canArchive() && !folio.canDownload() && !folio.canUpdate());

		Job libraryUpdate = new Job("update");
		folio.registerOperation(libraryUpdate);
		// The server version goes up to 2 through the descriptor; updateWith takes it while the
		// installed version stays at 1, and that gap is what makes canUpdate true.
		descriptor.serverVersion = 2;
		folio.updateWith(libraryUpdate.key(), descriptor);
		folio.operationComplete(libraryUpdate);
		assertTrue(folio.canUpdate());
		assertEquals(1, folio.getInstalledVersion());
	}

	/**
	 * Tries to flip the installed flag with the given key and passes only if setInstalled throws
	 * IllegalArgumentException; flipping means a wrongly accepted key would also show as a changed
	 * state.
	 */
	private static void rejected(Folio folio, ModificationKey key) {
		try {
			folio.setInstalled(key, !folio.isInstalled());
			fail("changed with a key that is not the folio's");
		} catch (IllegalArgumentException expected) {
		}
	}
}
