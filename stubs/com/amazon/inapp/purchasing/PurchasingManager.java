// Stand-in for the Amazon In-App Purchasing SDK's store entry point (com.amazon.inapp.purchasing),
// which no package registry serves. Written from its caller in this tree
// (purchasing.AmazonPurchasingManager). There is no store behind it: it answers every purchase as
// FAILED (not purchased) and lists no receipts or items, unless a test's own recordReceipt or
// recordItem call put one there; a purchase of a recorded receipt's SKU answers ALREADY_ENTITLED.
// Each initiate call returns a request id and answers the registered observer on the calling
// thread before it returns.
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The SDK hands each response to the observer later, after the initiate call has returned; this
 * stub calls the observer before returning.
 */
public final class PurchasingManager {
	private static final String STAND_IN_USER_ID = "stand-in-user";

	private static PurchasingObserver _observer;
	private static int _lastRequestId = 0;
	private static final Map<String, Item> _items = new HashMap<String, Item>();
	private static final Map<String, Receipt> _receipts = new HashMap<String, Receipt>();

	private PurchasingManager() {
	}

	public static synchronized void registerObserver(PurchasingObserver observer) {
		_observer = observer;
	}

	public static String initiateGetUserIdRequest() {
		String requestId = nextRequestId();
		observer().onUserIdResponse(new UserIdResponse(requestId, STAND_IN_USER_ID));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		String requestId = nextRequestId();
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		synchronized (PurchasingManager.class) {
			for (String sku : skus) {
				if (_items.containsKey(sku)) {
					items.put(sku, _items.get(sku));
				} else {
					unavailable.add(sku);
				}
			}
		}
		observer().onItemDataResponse(new ItemDataResponse(requestId, items, unavailable));
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = nextRequestId();
		boolean owned;
		synchronized (PurchasingManager.class) {
			owned = _receipts.containsKey(sku);
		}
		PurchaseResponse.Status status = owned ? PurchaseResponse.Status.ALREADY_ENTITLED : PurchaseResponse.Status.FAILED;
		observer().onPurchaseResponse(new PurchaseResponse(requestId, status, null));
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest() {
		String requestId = nextRequestId();
		Set<Receipt> receipts;
		synchronized (PurchasingManager.class) {
			receipts = new HashSet<Receipt>(_receipts.values());
		}
		observer().onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, receipts));
		return requestId;
	}

	//
	// test hooks: only these put anything in the stand-in store
	//

	public static synchronized void recordItem(Item item) {
		_items.put(item.getSku(), item);
	}

	public static synchronized void recordReceipt(Receipt receipt) {
		_receipts.put(receipt.getSku(), receipt);
	}

	public static synchronized void reset() {
		_items.clear();
		_receipts.clear();
	}

	private static synchronized String nextRequestId() {
		return String.valueOf(++_lastRequestId);
	}

	private static synchronized PurchasingObserver observer() {
		if (_observer == null) {
			throw new IllegalStateException("No PurchasingObserver registered");
		}
		return _observer;
	}
}
