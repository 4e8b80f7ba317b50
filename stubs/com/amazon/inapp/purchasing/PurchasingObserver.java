// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no package
// registry serves: the listener the store answers every request to. Written from its implementer
// in this tree (purchasing.AmazonPurchasingManager).
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {
	void onUserIdResponse(UserIdResponse response);

	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
