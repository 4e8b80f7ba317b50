package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.preview.FolioPreviewRecord;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.google.common.collect.HashMultimap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The library update: the cover grid from the server's folio list, kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest extends LibraryJobsSupport {
	/**
	 * Ids of the two folios the server lists; their covers show "May 2014" and "June 2014".
	 */
	private static final String MAY = "staug-2014-05", JUNE = "staug-2014-06";

	@Test
	public void coversFillFromTheServerAndComeBackFromTheDatabaseOnTheNextStart() throws Exception {
		ActivityController<LibraryActivity> first = launchLibrary();
		// A cover can be on screen before its image, so this counts only covers whose image view
		// has a drawable.
		waitFor("two covers with their images", () -> coversWithImages(first.get()) == 2);
		waitForLibraryIdle();
		assertTrue(texts(first.get()).containsAll(Arrays.asList("May 2014", "June 2014")));
		// The second start runs with the server down and takes its covers from this cache, which
		// can be written after the images show.
		waitFor("the covers in the disk cache", () -> get(PersistenceManager.class).createDao(FolioPreviewRecord.class, Integer.class).countOf() >= 2);

		// A second update finds no change (the server answers 304 to the list's date) and keeps the folios.
		LibraryModel model = get(LibraryModel.class);
		assertNotNull(model.getServerLastModifiedDate());
		// This 304 shows that the update below takes the no-change path.
		assertEquals(304, get(DistributionService.class).getFolios(model.getServerLastModifiedDate(), null).responseCode);
		Folio may = model.getFolios().get(MAY);
		assertNotNull(model.update());
		waitForLibraryIdle();
		// The very same object: a 304 leaves the loaded folios in place instead of rebuilding
		// them.
		assertSame(may, model.getFolios().get(MAY));
		assertNotNull(model.getFolios().get(JUNE));

		// The next start, with the server down: the folios come from the database, the covers from the disk cache.
		first.pause().stop().destroy();
		server.setDown(true);
		// This drops the in-memory model, so the folios below can only come from the database.
		restartProcess();
		LibraryActivity second = launchLibrary().get();
		// This is checked straight after launch, with no wait, so the folios are there as soon as
		// the library starts.
		assertEquals(2, get(LibraryModel.class).getFolios().keySet().size());
		waitFor("two covers with their images", () -> coversWithImages(second) == 2);
		assertTrue(texts(second).containsAll(Arrays.asList("May 2014", "June 2014")));
		assertNull(errorMessage(second));
	}

	@Test
	public void withTheNetworkDownTheLibraryShowsItsMessageAndUpdatesWhenItComesBack() throws Exception {
		setNetwork(false, false);
		server.setDown(true);
		LibraryActivity activity = launchLibrary().get();
		waitFor("the library's message", () -> errorMessage(activity) != null);
		assertTrue(covers(activity).isEmpty());
		errorMessage(activity).dismiss();

		server.setDown(false);
		setNetwork(true, true);
		// Nothing calls update here: the network coming back must start it on its own.
		waitFor("two covers with their images", () -> coversWithImages(activity) == 2);
	}

	/** processLatestFolioList: a listed known folio stays, a new one is added, an unlisted one that is not viewable goes. */
	@Test
	public void theFolioListAddsKeepsAndRemovesFolios() throws Exception {
		launchLibrary();
		LibraryModel model = get(LibraryModel.class);
		// The wait also covers the end of the running operation, so the registration below can
		// take the model.
		waitFor("the two folios", () -> model.getFolios().keySet().size() == 2 && model.getCurrentStateChangingOperation() == null);
		Folio may = model.getFolios().get(MAY);

		DistributionService.GetFoliosResponse list = get(DistributionService.class).getFolios(null, get(SettingsService.class).getSupportedRenditionsAsServerString());
		for (FolioDescriptor descriptor : list.descriptors) {
			if (descriptor.id.equals(JUNE)) {
				// June is no longer listed, so it should go, and July is new.
				descriptor.id = "staug-2014-07";
				descriptor.productId = "com.syvatro.staug.july2014";
			}
		}
		LibraryUpdate update = get(OperationFactory.class).createUpdate(model);
		waitFor("the library to take the operation", () -> {
			// The check and the registration hold the model's lock together, so the library cannot
			// slip in its own operation between them. The wait retries until the model is free.
			synchronized (model) {
				if (model.getCurrentStateChangingOperation() == null) {
					model.registerOperation(update);
				}
				return model.getCurrentStateChangingOperation() == update;
			}
		});
		// The update is never started, so the fields processLatestFolioList works on are set by
		// hand. Pending removals start as a copy of every known folio.
		update._pendingRemovals = model.getFolios().clone();
		update._pendingFolioUpdates = HashMultimap.create();
		assertTrue(update.processLatestFolioList(list));
		// This frees the model for the next operation.
		model.operationComplete(update);

		assertSame(may, model.getFolios().get(MAY));
		assertNotNull(model.getFolios().get("staug-2014-07"));
		assertNull(model.getFolios().get(JUNE));
		// Removal deletes the database row too, and the kept folio below is not stored twice.
		assertTrue(Folio.getDao().queryForEq("id", JUNE).isEmpty());
		assertEquals(1, Folio.getDao().queryForEq("id", MAY).size());
		// The list's date is kept, so the next update gets a 304.
		assertEquals(list.lastModified, model.getServerLastModifiedDate());
	}

	private static int coversWithImages(LibraryActivity activity) {
		int count = 0;
		for (CoverView cover : covers(activity)) {
			count += ((ImageView) cover.findViewById(R.id.library_cover_image)).getDrawable() != null ? 1 : 0;
		}
		return count;
	}

	/** The library's error message (Error_Fulfillment) if one is shown. */
	private static AlertDialog errorMessage(LibraryActivity activity) {
		// The list keeps dialogs that have already been dismissed, so isShowing is needed to skip
		// them.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && activity.getString(R.string.Error_Fulfillment).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

}
