// Stand-in for the Amazon In-App Purchasing SDK (com.amazon.inapp.purchasing), which no package
// registry serves: the answer to PurchasingManager.initiateItemDataRequest. Written from its
// caller in this tree (purchasing.AmazonPurchasingManager / AmazonPurchasingService).
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public class ItemDataResponse {
	private final String _requestId;
	private final Map<String, Item> _items;
	private final Set<String> _unavailableSkus;

	ItemDataResponse(String requestId, Map<String, Item> items, Set<String> unavailableSkus) {
		_requestId = requestId;
		_items = items;
		_unavailableSkus = unavailableSkus;
	}

	public String getRequestId() {
		return _requestId;
	}

	/** The known items, by SKU. */
	public Map<String, Item> getItems() {
		return _items;
	}

	public Set<String> getUnavailableSkus() {
		return _unavailableSkus;
	}
}
