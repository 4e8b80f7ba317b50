package com.syvatro.staug.purchasing;

import static com.syvatro.staug.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.UserIdResponse;
import com.syvatro.staug.debug.log.DpsLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The observer of the Amazon store. The store answers each request through the observer, on its
 * own thread or before the request call returns; this class keeps the answers by request id, so
 * AmazonPurchasingService can wait for the answer to its request.
 */
public class AmazonPurchasingManager implements PurchasingObserver {
	/**
	 * Guards _responses and _userId. Each request waits on this lock, and the wait releases it
	 * while the store answers.
	 */
	private final Object _responseLock = new Object();
	/**
	 * Answers keyed by request id. An answer that arrives before its waiter checks stays here
	 * until it is taken, and each is removed once it is read.
	 */
	private final Map<String, Object> _responses = new HashMap<String, Object>();
	private String _userId = null;

	public AmazonPurchasingManager() {
		// Registered at construction, before any request can be made, so no answer goes to a
		// missing observer.
		PurchasingManager.registerObserver(this);
		DpsLog.d(PURCHASING, "Amazon purchasing observer registered.");
	}

	/**
	 * The store user the receipts belong to, asked for once.
	 */
	public String getUserId() throws InterruptedException {
		synchronized (_responseLock) {
			if (_userId == null) {
				// The request starts under the lock. An answer given on this thread before the
				// call returns still lands in the map, because the lock is reentrant.
				UserIdResponse response = (UserIdResponse) waitForResponse(PurchasingManager.initiateGetUserIdRequest());
				_userId = response.getUserId();
				DpsLog.d(PURCHASING, "Amazon user id: %s", _userId);
			}
			return _userId;
		}
	}

	public ItemDataResponse getItemData(Set<String> skus) throws InterruptedException {
		synchronized (_responseLock) {
			return (ItemDataResponse) waitForResponse(PurchasingManager.initiateItemDataRequest(skus));
		}
	}

	public PurchaseResponse purchase(String sku) throws InterruptedException {
		synchronized (_responseLock) {
			DpsLog.d(PURCHASING, "Starting Amazon purchase of %s", sku);
			return (PurchaseResponse) waitForResponse(PurchasingManager.initiatePurchaseRequest(sku));
		}
	}

	public PurchaseUpdatesResponse getPurchaseUpdates() throws InterruptedException {
		synchronized (_responseLock) {
			return (PurchaseUpdatesResponse) waitForResponse(PurchasingManager.initiatePurchaseUpdatesRequest());
		}
	}

	@Override
	public void onUserIdResponse(UserIdResponse response) {
		deliver(response.getRequestId(), response);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
		deliver(response.getRequestId(), response);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		DpsLog.d(PURCHASING, "Amazon purchase response: %s", response.getStatus());
		deliver(response.getRequestId(), response);
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		deliver(response.getRequestId(), response);
	}

	/**
	 * Called with _responseLock held; wait() lets an answer from the store's thread in.
	 */
	private Object waitForResponse(String requestId) throws InterruptedException {
		// Loops because notifyAll wakes every waiter, whichever request was answered, and wait can
		// also wake spuriously.
		while (!_responses.containsKey(requestId)) {
			_responseLock.wait();
		}
		return _responses.remove(requestId);
	}

	private void deliver(String requestId, Object response) {
		synchronized (_responseLock) {
			_responses.put(requestId, response);
			// notifyAll rather than notify: several requests may be waiting, and only the one
			// whose id is now in the map goes on.
			_responseLock.notifyAll();
		}
	}
}
