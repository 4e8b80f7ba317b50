/*
 * Runs the library update against the test server and checks the folio map, the database rows and
 * the cover grid that result from it. Each test drives LibraryActivity or LibraryModel through
 * helpers from LibraryJobsSupport (launchLibrary, waitFor, waitForLibraryIdle, restartProcess,
 * server, get). It then asserts on what was stored after restartProcess: folio rows, cached cover
 * previews and subscriptions. Two private helpers read the screen. coversWithImages counts covers
 * whose image view has a drawable, and errorMessage finds the library's fulfillment alert.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.android.vending.billing.UnpaidBillingService;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.preview.FolioPreviewRecord;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.Receipt;
import com.google.common.collect.HashMultimap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

/** The library update: the cover grid from the server's folio list, kept in the database. */
@RunWith(RobolectricTestRunner.class)
public class LibraryUpdateTest extends LibraryJobsSupport {
	/**
	 * Folio ids the server's list holds; the tests look folios up by these keys in
	 * LibraryModel.getFolios().
	 */
	private static final String MAY = "staug-2014-05", JUNE = "staug-2014-06";
	private static final String SUBSCRIPTION = "staug.subscription.monthly";
	/**
	 * Start and end of the subscription period given to the Amazon receipts; END is the value the
	 * last test expects to read back from the stored subscription.
	 */
	private static final Date START = new Date(1398902400000L), END = new Date(1401580800000L);

	@Test
	public void coversFillFromTheServerAndComeBackFromTheDatabaseOnTheNextStart() throws Exception {
		// On the first start, covers must arrive with their images and the library must go idle,
		// so the asserts that follow see a finished update.
		ActivityController<LibraryActivity> first = launchLibrary();
		waitFor("two covers with their images", () -> coversWithImages(first.get()) == 2);
		waitForLibraryIdle();
		assertTrue(texts(first.get()).containsAll(Arrays.asList("May 2014", "June 2014")));
		// At least two rows, one per cover; the wait uses >= so it ends as soon as both covers are
		// written.
		waitFor("the covers in the disk cache", () -> get(PersistenceManager.class).createDao(FolioPreviewRecord.class, Integer.class).countOf() >= 2);

		// A second update finds no change (the server answers 304 to the list's date) and keeps the folios.
		LibraryModel model = get(LibraryModel.class);
		assertNotNull(model.getServerLastModifiedDate());
		// Asks the server directly with the model's stored date; the 304 shows the list has not
		// changed since then, which is the case the update below must handle.
		assertEquals(304, get(DistributionService.class).getFolios(model.getServerLastModifiedDate(), null).responseCode);
		Folio may = model.getFolios().get(MAY);
		assertNotNull(model.update());
		waitForLibraryIdle();
		// assertSame, not assertEquals: an update that finds no change must keep the very same
		// Folio object rather than rebuild it.
		assertSame(may, model.getFolios().get(MAY));
		assertNotNull(model.getFolios().get(JUNE));

		// The next start, with the server down: the folios come from the database, the covers from the disk cache.
		first.pause().stop().destroy();
		// The server is set down before restartProcess, so nothing the next start shows can come
		// from the network.
		server.setDown(true);
		restartProcess();
		LibraryActivity second = launchLibrary().get();
		// Two folios right after launch with the server down, so they were read at start-up.
		assertEquals(2, get(LibraryModel.class).getFolios().keySet().size());
		waitFor("two covers with their images", () -> coversWithImages(second) == 2);
		assertTrue(texts(second).containsAll(Arrays.asList("May 2014", "June 2014")));
		// No fulfillment alert: a down server on a start that has stored folios does not show the
		// library's error.
		assertNull(errorMessage(second));
	}

	@Test
	public void withTheNetworkDownTheLibraryShowsItsMessageAndUpdatesWhenItComesBack() throws Exception {
		// Network off and server down together, so the update cannot get a list and the library
		// has no covers to show.
		setNetwork(false, false);
		server.setDown(true);
		LibraryActivity activity = launchLibrary().get();
		waitFor("the library's message", () -> errorMessage(activity) != null);
		assertTrue(covers(activity).isEmpty());
		// Dismissed so that errorMessage, which only matches dialogs still showing, would not find
		// this alert again.
		errorMessage(activity).dismiss();

		server.setDown(false);
		// The server comes up before the network does, so the update that follows the network's
		// return finds the server already up.
		setNetwork(true, true);
		waitFor("two covers with their images", () -> coversWithImages(activity) == 2);
	}

	/** processLatestFolioList: a listed known folio stays, a new one is added, an unlisted one that is not viewable goes. */
	@Test
	public void theFolioListAddsKeepsAndRemovesFolios() throws Exception {
		launchLibrary();
		LibraryModel model = get(LibraryModel.class);
		// Waits for both folios and for no running state-changing operation, so the update
		// registered below can take that slot.
		waitFor("the two folios", () -> model.getFolios().keySet().size() == 2 && model.getCurrentStateChangingOperation() == null);
		Folio may = model.getFolios().get(MAY);

		// A full list (null date, so no 304) for the supported renditions, then edited in place so
		// July's id and product take June's entry.
		DistributionService.GetFoliosResponse list = get(DistributionService.class).getFolios(null, get(SettingsService.class).getSupportedRenditionsAsServerString());
		for (FolioDescriptor descriptor : list.descriptors) {
			if (descriptor.id.equals(JUNE)) {
				descriptor.id = "staug-2014-07";
				descriptor.productId = "com.syvatro.staug.july2014";
			}
		}
		// Registering only when the slot is free, inside synchronized (model), keeps the check and
		// the register from racing with an update the library starts on its own; the wait repeats
		// until this update holds the slot.
		LibraryUpdate update = get(OperationFactory.class).createUpdate(model);
		waitFor("the library to take the operation", () -> {
			synchronized (model) {
				if (model.getCurrentStateChangingOperation() == null) {
					model.registerOperation(update);
				}
				return model.getCurrentStateChangingOperation() == update;
			}
		});
		// Sets by hand the two fields processLatestFolioList reads, because the operation's own
		// run is skipped: the current folios as candidates for removal, and an empty multimap for
		// folio updates.
		update._pendingRemovals = model.getFolios().clone();
		update._pendingFolioUpdates = HashMultimap.create();
		assertTrue(update.processLatestFolioList(list));
		// Frees the model's slot, as a finished run would.
		model.operationComplete(update);

		assertSame(may, model.getFolios().get(MAY));
		assertNotNull(model.getFolios().get("staug-2014-07"));
		assertNull(model.getFolios().get(JUNE));
		// June's row is gone from the database too, not only from the map; May has exactly one
		// row, so keeping it added no duplicate.
		assertTrue(Folio.getDao().queryForEq("id", JUNE).isEmpty());
		assertEquals(1, Folio.getDao().queryForEq("id", MAY).size());
		// The model takes the list's lastModified, the date a later update sends to get a 304.
		assertEquals(list.lastModified, model.getServerLastModifiedDate());
	}

	/** The Play Store fails to list purchases: the stored subscription stays in the library and the database. */
	@Test
	public void aStoreThatGivesNoReceiptsLeavesTheSubscriptionStored() throws Exception {
		// Stores a subscription and restarts, so the model below holds it from the database.
		storeSubscription();
		// Binding intent for the Play Store billing service; the shadow answers it with a billing
		// service whose getPurchases returns a bundle with only a response code and no purchase
		// list.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(Collections.<String, String>emptyMap()) {
					@Override
					public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
						Bundle error = new Bundle();
						error.putInt("RESPONSE_CODE", 6);
						return error;
					}
				});
		LibraryModel model = get(LibraryModel.class);
		assertEquals(1, model.getSubscriptions().values().size());
		assertNotNull(model.update());
		waitForLibraryIdle();
		// The store's failure removes the stored subscription neither from the model nor from the
		// database.
		assertEquals(1, model.getSubscriptions().values().size());
		assertEquals(1, Subscription.getDao().countOf());
	}

	/** The Amazon store's receipt gives the stored running subscription its end date, which the next start reads back. */
	@Test
	public void anEndDateFromTheStoreIsStoredForTheNextStart() throws Exception {
		storeSubscription();
		// Switches the marketplace to Amazon and clears any receipts PurchasingManager kept, so
		// the update sees only the receipt recorded next.
		setSetting("Marketplace", "Amazon");
		PurchasingManager.reset();
		// Same SKU and token as storeSubscription's receipt, now with END, so the update matches
		// the stored subscription and gives it the end date.
		PurchasingManager.recordReceipt(new com.amazon.inapp.purchasing.Receipt(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION, "token-1", new SubscriptionPeriod(START, END)));
		assertNotNull(get(LibraryModel.class).update());
		waitForLibraryIdle();
		// Cleared again so this receipt is not left for later tests.
		PurchasingManager.reset();

		restartProcess();
		// The row read after a restart carries END, so the end date was written to the database,
		// not only set in memory.
		assertEquals(END, Subscription.getDao().queryForAll().get(0).getEndDate());
	}

	/** Stores a running subscription (from START, no end date) as an earlier run left it, then starts the process again. */
	private static void storeSubscription() throws Exception {
		get(FolioFactory.class).createSubscription(new Receipt(new com.amazon.inapp.purchasing.Receipt(SUBSCRIPTION, Item.ItemType.SUBSCRIPTION,
				"token-1", new SubscriptionPeriod(START, null)), "stand-in-user")).persist();
		restartProcess();
	}

	/**
	 * Counts covers that already show an image; a cover view can exist before its image loads, so
	 * the number of covers alone would not show that images arrived.
	 */
	private static int coversWithImages(LibraryActivity activity) {
		int count = 0;
		for (CoverView cover : covers(activity)) {
			count += ((ImageView) cover.findViewById(R.id.library_cover_image)).getDrawable() != null ? 1 : 0;
		}
		return count;
	}

	/** The library's error message (Error_Fulfillment) if one is shown. */
	private static AlertDialog errorMessage(LibraryActivity activity) {
		// Goes through every dialog Robolectric recorded as shown and returns the first one still
		// showing whose message is the Error_Fulfillment text, or null if there is none;
		// String.valueOf turns a null message into text so the compare cannot throw.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && activity.getString(R.string.Error_Fulfillment).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

}
