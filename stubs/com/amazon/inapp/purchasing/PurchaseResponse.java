// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no package
// registry serves: the answer to PurchasingManager.initiatePurchaseRequest. Written from its
// caller in this tree (purchasing.AmazonPurchasingManager / AmazonPurchasingService).
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	public enum Status {
		SUCCESSFUL,
		FAILED,				// cancelled by the user or failed in the store
		INVALID_SKU,
		ALREADY_ENTITLED
	}

	private final String _requestId;
	private final Status _status;
	private final Receipt _receipt;

	PurchaseResponse(String requestId, Status status, Receipt receipt) {
		_requestId = requestId;
		_status = status;
		_receipt = receipt;
	}

	public String getRequestId() {
		return _requestId;
	}

	public Status getStatus() {
		return _status;
	}

	/** The new receipt; only a SUCCESSFUL purchase has one. */
	public Receipt getReceipt() {
		return _receipt;
	}
}
