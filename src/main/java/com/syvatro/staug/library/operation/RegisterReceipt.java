/*
 * Operation that registers a purchase receipt with the EntitlementService for one folio, then
 * records on the folio whether the entitlement came from a subscription or a single receipt. The
 * folio is also the operation's owner. doWork first registers, then updates the folio, then
 * persists it, so the folio is only changed after registration returns without throwing.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.FolioDescriptor;
import com.syvatro.staug.purchasing.Product;
import com.syvatro.staug.purchasing.Receipt;

import java.sql.SQLException;

import javax.inject.Inject;

@SuppressWarnings("rawtypes")
public class RegisterReceipt extends Operation<Void> {
    @Inject EntitlementService _entitlementService;

    private Folio _folio;
    private Receipt _receipt;

    protected RegisterReceipt(Folio folio, Receipt receipt) {
        super(true);

        _folio = folio;
        _receipt = receipt;
    }

    public void postConstruct() {
        super.postConstruct();

        // Set here rather than in the constructor so that it follows the base postConstruct.
        setOwner(_folio);
    }

    protected void doWork() throws Throwable {
        // Subscription receipts are registered on their own, while every other receipt type is
        // tied to this folio's id.
        if (_receipt.type == Product.Type.SUBSCRIPTION) {
            _entitlementService.registerSubscriptionReceipt(_receipt);
        } else {
            _entitlementService.registerReceipt(_folio.getId(), _receipt);
        }

        // The descriptor carries only the id and the entitlement type, so updateWith receives just
        // those two values under _key.
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = _folio.getId();
        fd.entitlementType = (_receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "receipt");
        _folio.updateWith(_key, fd);

        // A database failure is only logged, so doWork still succeeds after the receipt has been
        // registered.
        try {
            _folio.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
    }
}
