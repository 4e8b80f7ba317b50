// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no package
// registry serves: the answer to PurchasingManager.initiatePurchaseUpdatesRequest. Written from
// its caller in this tree (purchasing.AmazonPurchasingManager / AmazonPurchasingService).
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
	private final String _requestId;
	private final Set<Receipt> _receipts;

	PurchaseUpdatesResponse(String requestId, Set<Receipt> receipts) {
		_requestId = requestId;
		_receipts = receipts;
	}

	public String getRequestId() {
		return _requestId;
	}

	/** The receipts of everything the store user owns. */
	public Set<Receipt> getReceipts() {
		return _receipts;
	}
}
