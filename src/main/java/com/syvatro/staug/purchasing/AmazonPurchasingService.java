/*
 * Maps the Amazon store's answers onto the app's purchasing types: store items become Products,
 * store purchase statuses become Response values, and store receipts become Receipts tagged with
 * the store user id that AmazonPurchasingManager fetches once and keeps.
 */
package com.syvatro.staug.purchasing;

import static com.syvatro.staug.debug.log.DpsLogCategory.PURCHASING;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.syvatro.staug.debug.log.DpsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Purchasing through the Amazon store. Each call blocks until AmazonPurchasingManager has the
 * store's answer. The store shows its own purchase screens, so no activity result is involved.
 */
public class AmazonPurchasingService extends PurchasingService {
	private final AmazonPurchasingManager _manager;

	public AmazonPurchasingService(AmazonPurchasingManager manager) {
		_manager = manager;
	}

	@Override
	public List<Product> getProducts(List<String> productIds) throws InterruptedException {
		// The ids go into a set, so a repeated id is asked for only once; ids the store does not
		// know come back apart and only log a warning.
		ItemDataResponse response = _manager.getItemData(new HashSet<String>(productIds));
		if (!response.getUnavailableSkus().isEmpty()) {
			DpsLog.w(PURCHASING, "Unavailable Amazon SKUs: %s", response.getUnavailableSkus());
		}

		List<Product> products = new ArrayList<Product>();
		for (Item item : response.getItems().values()) {
			// An item that Product rejects is logged and left out, so one bad item does not drop
			// the rest of the list.
			try {
				Product p = new Product(item);
				DpsLog.d(PURCHASING, "Got item data: %s", p);
				products.add(p);
			} catch (IllegalArgumentException e) {
				DpsLog.e(PURCHASING, e, "Skipping Amazon item %s", item.getSku());
			}
		}
		return products;
	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException {
		com.amazon.inapp.purchasing.PurchaseResponse storeResponse = _manager.purchase(productId);

		PurchaseResponse response = new PurchaseResponse();
		// Only SUCCESSFUL gets a receipt; every other status leaves it unset, and statuses not
		// listed here count as ERROR.
		switch (storeResponse.getStatus()) {
			case SUCCESSFUL:
				response.response = Response.OK;
				// The first getUserId call waits for a store answer; later calls reuse the kept
				// id.
				response.receipt = new Receipt(storeResponse.getReceipt(), _manager.getUserId());
				break;
			case ALREADY_ENTITLED:
				response.response = Response.ITEM_ALREADY_OWNED;
				break;
			case INVALID_SKU:
				response.response = Response.ITEM_UNAVAILABLE;
				break;
			default:
				// cancelled by the user or failed in the store
				response.response = Response.ERROR;
				break;
		}
		DpsLog.d(PURCHASING, "Amazon purchase of %s: %s", productId, response.response);
		return response;
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException {
		// Each receipt is tied to this user id, so it is fetched once before the updates are
		// walked.
		String userId = _manager.getUserId();
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (com.amazon.inapp.purchasing.Receipt storeReceipt : _manager.getPurchaseUpdates().getReceipts()) {
			receipts.add(new Receipt(storeReceipt, userId));
		}
		DpsLog.d(PURCHASING, "Got %d Amazon receipts", receipts.size());
		return receipts;
	}
}
