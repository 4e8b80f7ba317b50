/*
 * Checks that purchases and subscriptions started from the library never entitle anything when the
 * store answers without a valid purchase. For Google Play, registerStore binds the billing intent
 * to an UnpaidBillingService subclass that records each requested SKU and overrides RESPONSE_CODE
 * from _buyAnswers. For Amazon, PurchasingManager is given items and receipts and is reset after
 * each test. tapPaidCover catches the FolioPurchase a tap starts and waits for it to end.
 * purchaseError and assertUnpaid then check its message, the folio, its stored row and the
 * entitlement service.
 */
package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.android.vending.billing.UnpaidBillingService;
import com.google.common.base.Strings;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.R;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.model.Subscription;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/** Buying the paid folio and subscribing: the store stand-ins answer unpaid, so nothing gets entitled. */
@RunWith(RobolectricTestRunner.class)
public class FolioPurchaseTest extends LibraryJobsSupport {
	private static final String JUNE = "staug-2014-06";
	/** Google Play's answers to the buy requests, in order; ERROR once the list is used up. */
	private final Deque<Integer> _buyAnswers = new ArrayDeque<>();
	/**
	 * Every SKU passed to getBuyIntent, in call order. It is a synchronized list because the
	 * billing service appends to it while the test reads it.
	 */
	private final List<String> _buyRequests = Collections.synchronizedList(new ArrayList<String>());

	@After
	public void emptyAmazonStore() {
		// PurchasingManager holds the recorded items and receipts through static calls, so reset
		// clears them before the next test.
		PurchasingManager.reset();
	}

	@Test
	public void buyingThePaidFolioFromGooglePlayLeavesItUnpaid() throws Exception {
		registerStore();
		LibraryActivity activity = launchLibrary().get();
		FolioPurchase purchase = tapPaidCover(activity);
		assertEquals(Collections.singletonList(PAID_PRODUCT), _buyRequests);
		// With no queued answers, the unpaid service's own answer stands, which gives ERROR.
		assertEquals("Response: ERROR", purchaseError(purchase));
		assertUnpaid();
	}

	/** The Amazon store refuses the purchase; with a receipt the store recorded, the entitlement server refuses that. */
	@Test
	public void buyingThePaidFolioFromAmazonLeavesItUnpaid() throws Exception {
		setSetting("Marketplace", "Amazon");
		// Records the paid product with a price so the folio becomes purchasable. The first tap
		// still fails with ERROR because no receipt exists yet.
		PurchasingManager.recordItem(new Item(PAID_PRODUCT, Item.ItemType.ENTITLED, "$2.99", "June 2014", "The paid sample issue."));
		LibraryActivity activity = launchLibrary().get();
		assertEquals("Response: ERROR", purchaseError(tapPaidCover(activity)));
		assertUnpaid();

		// With a receipt recorded, the purchase reaches the entitlement check, which rejects it
		// with a PurchasingException and the invalid-purchase alert.
		PurchasingManager.recordReceipt(new Receipt(PAID_PRODUCT, Item.ItemType.ENTITLED, "token-1", null));
		assertTrue(tapPaidCover(activity).getThrowable() instanceof PurchasingException);
		assertAlert(activity, R.string.error_receipt_invalid_purchase);
		assertUnpaid();
	}

	@Test
	public void subscribingFromTheMenuLeavesNoSubscription() throws Exception {
		registerStore();
		LibraryActivity activity = launchLibrary().get();
		waitForLibraryIdle();
		assertTrue(optionsMenu(activity).findItem(R.id.option_perm).isVisible());
		clickMenu(activity, R.id.option_perm);
		waitFor("the store's answer", () -> _buyRequests.size() == 1);
		// The second idle wait lets the store's answer be handled before the subscription state is
		// checked.
		waitForLibraryIdle();
		assertEquals("staug.subscription.monthly", _buyRequests.get(0));
		assertFalse(get(LibraryModel.class).isCurrentlySubscribed());
		assertTrue(Subscription.getDao().queryForAll().isEmpty());
	}

	/** FolioPurchase's own alerts: billing unavailable, and owned by the store but without a receipt. */
	@Test
	public void storeAnswersWithoutAPurchaseShowTheirAlerts() throws Exception {
		// Answers are polled in order: the first tap receives the first queued code and the second
		// tap the next.
		_buyAnswers.add(3); // BILLING_UNAVAILABLE
		_buyAnswers.add(7); // ITEM_ALREADY_OWNED
		registerStore();
		LibraryActivity activity = launchLibrary().get();
		assertEquals("Response: BILLING_UNAVAILABLE", purchaseError(tapPaidCover(activity)));
		// assertAlert dismisses the alert it finds, so this alert is out of the way before the
		// second tap.
		assertAlert(activity, R.string.FOLIO_PURCHASE_ERROR_ALERT_D);
		assertEquals("Response: ITEM_ALREADY_OWNED", purchaseError(tapPaidCover(activity)));
		assertAlert(activity, R.string.FOLIO_ALREADY_OWNED_ALERT_D);
		assertUnpaid();
	}

	/** The Play Store's billing service for this test: UnpaidBillingService, answering _buyAnswers. */
	private void registerStore() {
		// This is the intent the app binds to for billing. The shadow application routes it to the
		// service below.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"),
				new UnpaidBillingService(Collections.singletonMap(PAID_PRODUCT, "$2.99")) {
					@Override
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
						_buyRequests.add(sku);
						// The base service's answer is kept, and only its RESPONSE_CODE is
						// replaced while queued answers remain.
						Bundle answer = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
						if (!_buyAnswers.isEmpty()) {
							answer.putInt("RESPONSE_CODE", _buyAnswers.poll());
						}
						return answer;
					}
				});
	}

	/** Taps the paid folio's cover and returns the purchase it started, once it has ended. */
	private static FolioPurchase tapPaidCover(LibraryActivity activity) throws Exception {
		waitFor("the paid folio's cover", () -> paidCover(activity) != null);
		// The tap must wait for idle and for the store's price (canPurchase); otherwise it might
		// not start a purchase.
		waitForLibraryIdle();
		Folio folio = get(LibraryModel.class).getFolios().get(JUNE);
		waitFor("the store's price", folio::canPurchase);
		final List<FolioPurchase> started = new ArrayList<>();
		// Collects every FolioPurchase that appears as a new value in the folio's changes. Only
		// the first one is returned.
		folio.getChangedSignal().add(changes -> {
			for (PropertyChange<Folio> change : changes) {
				if (change.getNewValue() instanceof FolioPurchase) {
					started.add((FolioPurchase) change.getNewValue());
				}
			}
		});
		paidCover(activity).performClick();
		// isDone alone is not enough: the folio must also have cleared its current operation
		// before the result is read.
		waitFor("the purchase to end", () -> !started.isEmpty() && started.get(0).isDone() && folio.getCurrentStateChangingOperation() == null);
		return started.get(0);
	}

	private static CoverView paidCover(LibraryActivity activity) {
		for (CoverView cover : covers(activity)) {
			List<String> text = new ArrayList<>();
			collectText(cover, text);
			// The paid cover is the one whose subtree holds the text "June 2014", gathered by
			// collectText.
			if (text.contains("June 2014")) {
				return cover;
			}
		}
		return null;
	}

	private static void assertUnpaid() throws Exception {
		Folio folio = get(LibraryModel.class).getFolios().get(JUNE);
		// Checks the in-memory folio, its stored row and the entitlement service, so an
		// entitlement saved to any one of them fails the test.
		assertTrue(Strings.isNullOrEmpty(folio.getEntitlementType()));
		assertTrue(folio.canPurchase());
		assertNull(folio.getCurrentStateChangingOperation());
		assertTrue(Strings.isNullOrEmpty(Folio.getDao().queryForEq("id", JUNE).get(0).getEntitlementType()));
		assertTrue(get(EntitlementService.class).getEntitlements().isEmpty());
	}

	private static String purchaseError(FolioPurchase purchase) {
		assertTrue(purchase.getThrowable() instanceof PurchasingException);
		// Drops the code suffix so only the response text is compared. For example, "Response:
		// ERROR (Code PURCHASING_EXCEPTION)" becomes "Response: ERROR".
		return purchase.getThrowable().getMessage().replace(" (Code PURCHASING_EXCEPTION)", "");
	}

	private static void assertAlert(LibraryActivity activity, int messageId) throws Exception {
		String message = activity.getString(messageId);
		waitFor("the alert \"" + message + "\"", () -> {
			for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
				// The matching alert is dismissed once found, so later checks in the same test do
				// not see it.
				if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					dialog.dismiss();
					return true;
				}
			}
			return false;
		});
	}
}
