/*
 * Runs a single-folio purchase as an Operation. It records the start, asks the store to buy the
 * folio's product and accepts only an OK or ITEM_ALREADY_OWNED reply. For an already-owned item it
 * looks up a receipt matching the product ID. It then registers the receipt with the entitlement
 * service and persists the folio as entitled. Failures raise PurchasingException, sometimes after
 * a user alert. Receipt-validation errors other than INVALID_PURCHASE, PUBLICATION_CONFIGURATION
 * and NOT_FOUND still mark the folio entitled as "UNSYNCED". The injected services must be set
 * before doWork runs.
 */
package com.syvatro.staug.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.analytics.PurchaseType;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.purchasing.PurchasingService;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {

    @Inject
    PurchasingServiceFactory _purchasingServiceFactory;

    @Inject
    TrackerService _trackerService;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    PersistenceManager _persistenceManager;

    private Folio _folio;

    private PurchasingActivity _activity;

    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

    /**
     * The owner is set only after the superclass's post-construction step has run.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable {
        String productId = _folio.getProductId();

        // The start event is tracked before any store check, so it is recorded even when the
        // purchase later fails.
        _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productId, _folio.getId(), _folio.getIssueId(),
                _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());

        // A missing purchasing service aborts the purchase before any request is made.
        if(_purchasingServiceFactory.getPurchasingService() == null) {
            throw new PurchasingException(null);
        }

        // purchase request
        PurchasingService.PurchaseResponse response = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productId, "");
        if(response == null) {
            throw new PurchasingException(null);
        }

        // Every reply other than OK and ITEM_ALREADY_OWNED ends in a PurchasingException.
        // BILLING_UNAVAILABLE additionally shows an alert first.
        if(!(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED || response.response == PurchasingService.Response.OK)) {
            if(response.response == PurchasingService.Response.BILLING_UNAVAILABLE) {
                alert(MainApplication.getResourceString(R.string.FOLIO_PURCHASE_ERROR_ALERT_D));
            }
            throw new PurchasingException("Response: " + response.response);
        }

        // Only an OK reply records a completion event. On this path the receipt is whatever the
        // store's response already carries.
        if(response.response == PurchasingService.Response.OK) {
            _trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productId, _folio.getId(),
                    _folio.getIssueId(), _folio.getPrice(), _folio.getPriceAmountMicros(), _folio.getPriceCurrencyCode());
        } else if(response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
            List<Receipt> receipts = null;
            // An interrupted receipt fetch is only logged. receipts stays null, so the flow falls
            // through to the missing-receipt check.
            try {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            } catch(InterruptedException exception) {
                DpsLog.e(DpsLogCategory.PURCHASING, exception, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
            }

            if(receipts != null) {
                for(Receipt receipt : receipts) {
                    // The first receipt whose productId equals this folio's product is used, and
                    // the search stops there.
                    if(productId.equals(receipt.productId)) {
                        response.receipt = receipt;
                        DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productId);
                        break;
                    }
                }
            }

            // if we don't have a receipt...leave
            if(response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productId);
                alert(MainApplication.getResourceString(R.string.FOLIO_ALREADY_OWNED_ALERT_D));
                throw new PurchasingException("Response: " + response.response);
            }
        }

        // try to verify purchase with entitlement service
        try {
            // The folio is marked "receipt" only when registering the receipt does not throw.
            _entitlementService.registerReceipt(_folio.getId(), response.receipt);
            setEntitled("receipt");
        } catch(Exception exception) {

            // check if this is a viewer exception with a known error code
            if(exception instanceof ViewerException) {
                ViewerException viewerException = (ViewerException) exception;
                // These three error codes deny entitlement: each shows an alert and throws. Any
                // other code breaks out to the fallback below.
                switch(viewerException.getErrorCode()) {
                    case INVALID_PURCHASE:
                    case PUBLICATION_CONFIGURATION:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                        alert(viewerException.getUserFacingErrorMessage());
                        throw new PurchasingException(null);

                    case NOT_FOUND:
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Receipt validation reported %s. Folio not entitled.", viewerException.getErrorCode());
                        alert(MainApplication.getResourceString(R.string.ENTITLEMENT_NOT_FOUND));
                        throw new PurchasingException(null);

                    default:
                        break;
                }
            }

            // Every other failure, including a non-ViewerException, still marks the folio
            // entitled, as "UNSYNCED", and doWork returns normally.
            setEntitled("UNSYNCED");
            DpsLog.e(DpsLogCategory.ENTITLEMENT, exception, "Receipt validation failed. Folio marked entitled anyway.");
        }
    }

    private void setEntitled(String entitlementType) {

        // The descriptor carries only the ID and entitlement type, which are applied to the folio
        // through updateWith.
        FolioDescriptor folioVo = new FolioDescriptor();
        folioVo.id = _folio.getId();
        folioVo.entitlementType = entitlementType;
        _folio.updateWith(_key, folioVo);
        // A database error is only logged, so the entitlement stays applied in memory even if
        // persisting fails.
        try {
            _folio.persist();
        } catch(SQLException exception) {
            DpsLog.e(DpsLogCategory.DATABASE, exception, "Error when trying to persist folio to database");
        }
    }

    private void alert(final String message) {
        Activity currentActivity = MainApplication.getCurrentActivity();
        // No alert is shown for a null message, when the current activity is not a
        // LibraryActivity, or when that activity disables native alerts.
        if(message == null || !(currentActivity instanceof LibraryActivity) || ((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
            return;
        }

        // The dialog is built on the purchasing activity's UI thread. This can be a different
        // activity from the one checked above.
        _activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.COMMON_OK, null).show();
            }
        });
    }
}
