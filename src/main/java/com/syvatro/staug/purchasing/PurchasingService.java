/*
 * Common contract for the store-specific purchasing backends: product lookup, purchase and receipt
 * listing, plus the shared Response codes and PurchaseResponse holder.
 */
package com.syvatro.staug.purchasing;

import android.content.Intent;

import java.util.List;

public abstract class PurchasingService {
	public enum Response {
		OK (0),
		USER_CANCELLED (1),
		BILLING_UNAVAILABLE (3),
		ITEM_UNAVAILABLE (4),
		DEVELOPER_ERROR (5),
		ERROR (6),
		ITEM_ALREADY_OWNED (7),
		ITEM_NOT_OWNED (8);
		
		private final int _response;
		private Response(int response) {
			_response = response;
		}
		
		public int toInt() {
			return _response;
		}
		
		/**
		 * Linear search over the constants; a number with no constant, such as 2, throws
		 * IllegalArgumentException.
		 */
		public static Response fromInt(int response) {
			for (Response r : Response.values()) {
				if (r.toInt() == response)
					return r;
			}
			throw new IllegalArgumentException("Unknown response");
		}
	}
	
	public static class PurchaseResponse {
		public Response response = null;
		public Receipt receipt = null;
	}
	
	/**
	 * The default claims every result as handled; GooglePurchasingService overrides it to match
	 * its own request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}
	
	public abstract List<Product> getProducts(List<String> productIds) throws InterruptedException;
    public abstract PurchaseResponse purchase(PurchasingActivity activity, String productId, String developerPayload) throws InterruptedException;
	public abstract List<Receipt> getReceipts() throws InterruptedException;
}
