// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no package
// registry serves: the answer to PurchasingManager.initiateGetUserIdRequest. Written from its
// caller in this tree (purchasing.AmazonPurchasingManager).
package com.amazon.inapp.purchasing;

public class UserIdResponse {
	private final String _requestId;
	private final String _userId;

	UserIdResponse(String requestId, String userId) {
		_requestId = requestId;
		_userId = userId;
	}

	public String getRequestId() {
		return _requestId;
	}

	/** The store user; null when no user is signed in to the store. */
	public String getUserId() {
		return _userId;
	}
}
