package com.syvatro.staug.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Receipt {

	/**
	 * The Google Play, Amazon or Samsung local app purchase receipt
	 * 
	 * The Google Play receipt is built from the purchase JSON string
	 * and its signature.
	 * 
	 * The Amazon receipt include the receipt purchase and user id's
	 * as well as the subscription start/end dates for subscriptions.
	 * 
	 * The Samsung receipt is built from a Bundle of purchase values.
	 * 
	 * @param data - Google Play purchase JSON string
	 * @param signature - Google Play signature of the purchase JSON
	 */
	public Receipt(String data, String signature) throws JSONException {
		marketplace = Marketplace.GOOGLE;
		
		googleOriginalJson = data;
		googleSignature = signature;
		JSONObject json = new JSONObject(googleOriginalJson);
		
		// optString yields an empty string, not null, for a missing key, so absent fields come
		// through as "".
		productId = json.optString("productId");
		purchaseToken = json.optString("purchaseToken");
		googleOrderId = json.optString("orderId");
		googlePackageName = json.optString("packageName");
		// A missing purchaseTime reads as 0, giving the epoch date rather than null.
		googlePurchaseTime = new Date(json.optLong("purchaseTime"));
		// A missing purchaseState reads as 0 (PURCHASED); any value outside 0 to 2 throws
		// IllegalArgumentException from this constructor.
		googlePurchaseState = State.fromInt(json.optInt("purchaseState"));
		googlePayload = json.optString("developerPayload");
		
		// Google receipts are always SINGLE and carry no user id or subscription dates; every
		// final field must be assigned here for the class to compile.
		userId = null;
		type = Product.Type.SINGLE;
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}
	
	/**
	 * Builds an Amazon receipt; userId is stored as given and may be null.
	 */
	public Receipt(com.amazon.inapp.purchasing.Receipt amazonReceipt, String userId) throws IllegalArgumentException {
		if (amazonReceipt == null)
			throw new IllegalArgumentException("receipt should not be null");
		
		marketplace = Marketplace.AMAZON;
		
		this.userId = userId;
		this.purchaseToken = amazonReceipt.getPurchaseToken();
		this.productId = amazonReceipt.getSku();
		
		// Subscription dates are read only for SUBSCRIPTION items; other types leave them null.
		if (amazonReceipt.getItemType() == Item.ItemType.SUBSCRIPTION) {
			this.type = Product.Type.SUBSCRIPTION;
			this.subscriptionStartDate = amazonReceipt.getSubscriptionPeriod().getStartDate();
			this.subscriptionEndDate = amazonReceipt.getSubscriptionPeriod().getEndDate();
		}
		else {
			this.type = Product.Type.SINGLE;
			this.subscriptionStartDate = null;
			this.subscriptionEndDate = null;
		}
		
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
		
		samsungDeviceId = null;
		samsungPublisherId = null;
		samsungProductId = null;
		samsungIsTest = false;
	}

	/**
	 * Builds a Samsung receipt from a Bundle of purchase values; missing string keys come back
	 * null and missing isTest or orderType read as false and 0.
	 */
	public Receipt(Bundle data) {
		if (data == null)
			throw new IllegalArgumentException("receipt should not be null");
		
		marketplace = Marketplace.SAMSUNG;
		
		productId = data.getString("adobeProductId");
		purchaseToken = data.getString("purchaseId");
		userId = data.getString("userId");
		samsungDeviceId = data.getString("deviceId");
		samsungIsTest = data.getBoolean("isTest");
		samsungPublisherId = data.getString("publisherId");
		samsungProductId = data.getString("samsungProductId");
		
		// order type 4 marks a subscription
		if (data.getInt("orderType") == 4) {
			this.type = Product.Type.SUBSCRIPTION;
		}
		else {
			this.type = Product.Type.SINGLE;
		}
		
		subscriptionStartDate = null;
		subscriptionEndDate = null;
		
		googleOrderId = null;
		googleSignature = null;
		googlePackageName = null;
		googlePurchaseTime = null;
		googlePurchaseState = null;
		googlePayload = null;
		googleOriginalJson = null;
	}

	/**
	 * @return A serialized JSON representation of the Receipt object (Base64
	 *         encoded for Samsung receipts) useful for later decoding and
	 *         server entitlement confirmation. If error, will return a blank
	 *         string
	 */
	@Override
	public String toString() {
		JSONObject serialized = new JSONObject();
		try {
			// Each marketplace serializes a different key set; Google sends the signed JSON and
			// signature unchanged so the signature can still be checked against the exact bytes.
			if (marketplace == Marketplace.GOOGLE) {
				serialized.put("signedData", googleOriginalJson);
				serialized.put("signature", googleSignature);
				
				return serialized.toString();
			}
			else if (marketplace == Marketplace.AMAZON){
				serialized.put("purchaseToken", purchaseToken);
				serialized.put("userId", userId);
	
				return serialized.toString();
			}
			else if (marketplace == Marketplace.SAMSUNG) {
				serialized.put("adobeProductId", productId);
				serialized.put("purchaseId", purchaseToken);
				serialized.put("userId", userId);
				// Rebuilds orderType from type, so any original value other than 4 serializes as
				// 1.
				serialized.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
				serialized.put("deviceId", samsungDeviceId);
				serialized.put("publisherId", samsungPublisherId);
				serialized.put("samsungProductId", samsungProductId);
				serialized.put("isTest", samsungIsTest);

				// Only Samsung output is Base64; Base64.DEFAULT inserts line breaks in long
				// output.
				return Base64.encodeToString(serialized.toString().getBytes("UTF-8"), Base64.DEFAULT);
			}
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT,
					"Unable to JSON encode Receipt", e);
		} catch (UnsupportedEncodingException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT,
					"Unable to Base64 encode Receipt", e);
		}

		// Reached on a serialization failure or when marketplace matches none of the three
		// branches.
		return "";
	}

	/**
	 * Purchase states keyed by the integer in the Google purchase JSON.
	 */
	public enum State {
		PURCHASED(0), CANCELLED(1), REFUNDED(2);

		private final int _state;

		State(int state) {
			_state = state;
		}

		public int toInt() {
			return _state;
		}

		/**
		 * Linear search over three values; throws rather than returning null for unknown codes.
		 */
		public static State fromInt(int state) {
			for (State s : State.values()) {
				if (s.toInt() == state)
					return s;
			}

			throw new IllegalArgumentException("Unknown purchase state");
		}
	};

	//
	// general purchase information
	//
	
	public final Marketplace marketplace;
	
	/** Identifier by which the purchasing user is know (Amazon and Samsung only) */
	public final String userId;
	
	/**Purchase identifier for later one-time entitlement confirmation*/
	public final String purchaseToken;
	
	/** The type of receipt for subscription or single purchase */
	public final Product.Type type;

	/** Subscription start date if present (Amazon only) */
	public final Date subscriptionStartDate;

	/** Subscription end date if present (Amazon only) */
	public final Date subscriptionEndDate;

	/**Product identifier that was purchased*/
	public final String productId;
	
	//
	// google play specific purchase information
	//

	/** Google Play specific original purchase JSON that was signed */
	public final String googleOriginalJson;
	
	/** Google Play specific Digital signature string for purchase confirmation */
	public final String googleSignature;
	
	/** Google Play specific Order id */
	public final String googleOrderId;
	
	/** Google Play specific app package name of the purchased app */
	public final String googlePackageName;
	
	/** Google Play specific time of the purchase */
	public final Date googlePurchaseTime;
	
	/** Google Play specific status of the purchase */
	public final State googlePurchaseState;
	
	/** Google Play specific payload for any additional messaging */
	public final String googlePayload;
	
	//
	// samsung specific purchase information
	//
	
	/** Samsung Apps Device ID specific to the user device making the purchase */
	public final String samsungDeviceId;
	
	/** Samsung Apps Publisher ID specific to the application making the purchase */
	public final String samsungPublisherId;
	
	/** Samsung Apps Product ID for the individual product being purchased within the application **/
	public final String samsungProductId;
	
	/** Samsung Apps Test Purchase indicator is this was a test purchase **/
	public final boolean samsungIsTest;
}
