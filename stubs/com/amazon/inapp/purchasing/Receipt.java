// Stand-in for the Amazon In-App Purchasing SDK's receipt (com.amazon.inapp.purchasing), which
// no package registry serves. Written from its callers in this tree (purchasing.Receipt,
// purchasing.AmazonPurchasingManager). Only a test's own PurchasingManager.recordReceipt call
// makes the stand-in store hold one.
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String _sku;
	private final Item.ItemType _itemType;
	private final String _purchaseToken;
	private final SubscriptionPeriod _subscriptionPeriod;

	/** subscriptionPeriod is null unless itemType is SUBSCRIPTION. */
	public Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
		_sku = sku;
		_itemType = itemType;
		_purchaseToken = purchaseToken;
		_subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return _sku;
	}

	public Item.ItemType getItemType() {
		return _itemType;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return _subscriptionPeriod;
	}
}
