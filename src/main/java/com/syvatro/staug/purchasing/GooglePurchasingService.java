/*
 * Talks to the Google Play in-app billing service (API version 3) over a bound binder to look up
 * product details, run a purchase and list owned purchases. getProducts, purchase and getReceipts
 * each first call bindIfNotBound under _bindLock. That method starts the bind and waits until
 * onServiceConnected stores the service and notifies the lock. purchase launches the buy intent
 * from the caller's activity and blocks on _purchaseLock. handleActivityResult, reached from
 * PurchasingActivity.onActivityResult, records the result code and data and wakes it. Every reply
 * code is read through getResponseCodeFromIntentOrBundle.
 */
package com.syvatro.staug.purchasing;

import static com.syvatro.staug.debug.log.DpsLogCategory.PURCHASING;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {
	/**
	 * Static, so all instances draw from one generator for the request codes that tie an activity
	 * result back to the waiting purchase.
	 */
	private static final Random _random = new Random();
	
	Context _appContext = MainApplication.getAppContext();
	
	/**
	 * Guards _billingService, and is the monitor that bindIfNotBound waits on and
	 * onServiceConnected notifies.
	 */
	private final Object _bindLock = new Object();
	/**
	 * Monitor that purchase waits on after launching the buy intent and that handleActivityResult
	 * notifies.
	 */
	private final Object _purchaseLock = new Object();
	
	private IInAppBillingService _billingService = null;
	/**
	 * Set by compareAndSet at the start of purchase and cleared in its finally block, so a second
	 * concurrent purchase throws instead of overwriting the shared request and result fields.
	 */
	private AtomicBoolean _purchasing = new AtomicBoolean(false);
	
	/**
	 * Request code of the last launched buy intent; -1 until the first purchase, which makes
	 * handleActivityResult ignore results without logging.
	 */
	private int _pendingRequestCode = -1;
	/**
	 * Written by handleActivityResult before it notifies _purchaseLock, and read by purchase once
	 * it wakes.
	 */
	private int _activityResultCode = -1;
	private Intent _activityData = null;
	
	private final ServiceConnection _serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			DpsLog.d(PURCHASING, "Google purchasing service connected.");
			// Holding _bindLock here keeps the waiting bindIfNotBound thread from resuming until
			// the service reference and the support checks are done.
			synchronized (_bindLock) {
				_billingService = getInAppBillingService(service);
				try {
					// The support checks only log; an unsupported result does not stop later
					// calls. Response.fromInt throws for a code with no enum constant.
					Response inappResponse = Response
							.fromInt(_billingService.isBillingSupported(3,
									_appContext.getPackageName(),
									Product.Type.SINGLE.toString()));
					if (inappResponse != Response.OK) {
						DpsLog.e(
								PURCHASING,
								"v3 in-app billing not supported. Response: %s",
								inappResponse);
					} else {
						DpsLog.d(PURCHASING, "v3 in-app billing supported.");
					}

					Response subResponse = Response.fromInt(_billingService
							.isBillingSupported(3,
									_appContext.getPackageName(),
									Product.Type.SUBSCRIPTION.toString()));
					if (subResponse != Response.OK) {
						DpsLog.e(PURCHASING,
								"v3 subscriptions not supported. Response: %s",
								subResponse);
					} else {
						DpsLog.d(PURCHASING, "v3 subscriptions supported.");
					}
				} catch (RemoteException e) {
					DpsLog.e(PURCHASING, e,
							"Error while checking for billing support.");
				}
				
				// Wakes bindIfNotBound, which released this lock by waiting on it with a 5000 ms
				// limit.
				_bindLock.notifyAll();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			DpsLog.d(PURCHASING, "Google purchasing service disconnected.");
			synchronized (_bindLock) {
				// Clearing the reference makes the next public call bind again through
				// bindIfNotBound.
				_billingService = null;
			}
		}
		
	};
	
	/**
	 * Wraps the raw binder in the generated AIDL proxy.
	 */
	IInAppBillingService getInAppBillingService(IBinder service) {
		return IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public List<Product> getProducts(List<String> productIds)
			throws InterruptedException {
		List<Product> products = null;
		try {
			int batchSize = 20;
			
			int fullBatches = productIds.size() / batchSize;
			int leftoverBatch = productIds.size() % batchSize > 0 ? 1 : 0;
			// For 45 ids: 2 full batches plus 1 leftover gives 3 calls over [0,20), [20,40) and
			// [40,45). An empty id list gives 0 calls, so an empty list comes back without
			// binding.
			int totalBatches = fullBatches + leftoverBatch;
			
			// This loop handles the batching. getSkuDetails() can only fetch
			// details for up to 20 SKUs at a time. If the caller asks for more
			// than 20 ids, it is our responsibility to call getSkuDetails
			// multiple times.
			products = new ArrayList<Product>();
			for (int b = 0; b < totalBatches; ++b) {
				Bundle skuList = new Bundle();
				int start = b * batchSize;
                int end = Math.min(start + batchSize, productIds.size());
                skuList.putStringArrayList("ITEM_ID_LIST",
						new ArrayList<String>(productIds.subList(start, end)));
                
                Bundle response;
                // Binding and calling under one lock keeps onServiceDisconnected from nulling
                // _billingService between the check and its use.
                synchronized (_bindLock) {
					bindIfNotBound();
					// Only one-time products ("inapp") are queried here; subscription ids are not
					// looked up.
					response = _billingService.getSkuDetails(3, _appContext
							.getPackageName(), Product.Type.SINGLE.toString(),
							skuList);
				}

                Response responseCode = getResponseCodeFromIntentOrBundle(response);
                if (responseCode != Response.OK) {
                	DpsLog.e(PURCHASING, "getSkuDetails() failed with response %s", responseCode);
                	// A failed batch drops products already gathered from earlier batches; null,
                	// not a partial list, signals failure.
                	return null;
                }
                
                if (!response.containsKey("DETAILS_LIST")) {
                	DpsLog.e(PURCHASING, "Invalid getSkuDetails() response");
                	return null;
                }

                ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
                if (detailsList.isEmpty()) {
                	DpsLog.d(PURCHASING, "getSkuDetails() returned empty list.");
                }
                
                // A product whose JSON fails to parse is logged and skipped, so the result can be
                // shorter than the id list.
                for (String productJson : detailsList) {
                	try {
				        Product p = new Product(productJson);
				        DpsLog.d(PURCHASING, "Got sku details: %s", p);
				        products.add(p);
                	} catch (JSONException e) {
                		DpsLog.e(PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", productJson);
					}
                }
			}
		} catch (RemoteException e) {
			DpsLog.e(PURCHASING, e, "Billing service error");
			products = null;
		}
		return products;
	}
	
	@Override
	public PurchaseResponse purchase(PurchasingActivity activity,
			String productId, String developerPayload)
			throws InterruptedException {
		// Only one purchase may be in flight because its result travels through shared fields; a
		// second caller gets IllegalStateException. The call blocks until the activity result
		// arrives, and Android delivers that result on the main thread.
		if (!_purchasing.compareAndSet(false, true)) {
			throw new IllegalStateException("Can't start purchase because another purchase is in progress");
		}
		
		PurchaseResponse response = new PurchaseResponse();
		try {
			Bundle buyIntentBundle;
			synchronized (_bindLock) {
				bindIfNotBound();
				DpsLog.d(PURCHASING, "Constructing buy intent for %s", productId);
				// developerPayload goes to the billing service with the buy request.
				buyIntentBundle = _billingService.getBuyIntent(3,
						_appContext.getPackageName(), productId,
						Product.Type.SINGLE.toString(), developerPayload);
			}

			response.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
			if (response.response != Response.OK) {
				DpsLog.e(PURCHASING, "getBuyIntent() for %s failed with response %s", productId, response.response);
				return response;
			}
			
			PendingIntent pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// A random code in [0, Integer.MAX_VALUE) can never equal the -1 sentinel. It lets
			// handleActivityResult pick this purchase's result out from other activity results.
			_pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);
			// Launch and wait sit in one synchronized block, so handleActivityResult cannot notify
			// before this thread is waiting. Its notifyAll needs the lock, which wait releases.
			synchronized (_purchaseLock) {
				DpsLog.d(PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
				activity.startIntentSenderForResult(pendingBuyIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);
				_purchaseLock.wait();
			}
			
			// A null result Intent yields null instead of a PurchaseResponse.
			if (_activityData == null) {
				DpsLog.e(PURCHASING, "Null data in purchase activity result for %s", productId);
				return null;
			}
			
			response.response = getResponseCodeFromIntentOrBundle(_activityData);
			
			String purchaseData = _activityData.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = _activityData.getStringExtra("INAPP_DATA_SIGNATURE");
			
			// Activity OK with response OK builds a receipt. Activity OK with any other code, a
			// cancel, or any other activity result returns the response with no receipt.
			if (_activityResultCode == Activity.RESULT_OK && response.response == Response.OK) {
				DpsLog.d(PURCHASING, "Got successful purchase response for %s", productId);
				DpsLog.d(PURCHASING, "Purchase data: %s", purchaseData);
				DpsLog.d(PURCHASING, "Signature: %s", dataSignature);

				// Missing data or signature on a reported success returns null, as does a JSON
				// parse error below.
				if (purchaseData == null || dataSignature == null) {
					DpsLog.e(PURCHASING, "Null purchase data or signature for %s", productId);
					return null;
				}
				
				try {
					response.receipt = new Receipt(purchaseData, dataSignature);
				} catch (JSONException e) {
					DpsLog.e(PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
					return null;
				}
			} else if (_activityResultCode == Activity.RESULT_OK){
				DpsLog.e(PURCHASING, "Purchase result not OK. Response: %s", response.response);
				return response;
			} else if (_activityResultCode == Activity.RESULT_CANCELED) {
				DpsLog.d(PURCHASING, "Purchase cancelled. Response: %s", response.response);
				return response;
			} else {
				DpsLog.e(PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, response.response);
				return response;
			}
		} catch (RemoteException e) {
			DpsLog.e(PURCHASING, e, "Billing service error");
			return null;
		} catch (IntentSender.SendIntentException e) {
			DpsLog.e(PURCHASING, e, "Billing service intent error");
			return null;
		} finally {
			// Runs on every exit, including early returns and exceptions, so a later purchase can
			// start.
			_purchasing.set(false);
		}
		
		// Reached only on success, with response OK and receipt set.
		return response;
	}
	
	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		boolean eventHandled = false;
		// A result with any other request code returns false and leaves a waiting purchase asleep.
		// It is logged only once a purchase has been launched.
		if (requestCode == _pendingRequestCode) {
			DpsLog.d(PURCHASING, "Waking pending purchase with result %s", requestCode);
			// Both fields are written before notifyAll, so purchase reads them after it wakes.
			_activityResultCode = resultCode;
			_activityData = data;
			
			synchronized (_purchaseLock) {
				_purchaseLock.notifyAll();	
			}
			
			eventHandled = true;
		} else if (_pendingRequestCode != -1) {
			DpsLog.d(PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
		}
		return eventHandled;
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException {
		List<Receipt> receipts = new ArrayList<Receipt>();
		try {
			// getPurchases pages its results. The first call passes null, and each reply may carry
			// INAPP_CONTINUATION_TOKEN for the next call. The loop ends when the token is null or
			// empty.
			String continuationToken = null;
			do {
				Bundle response;
				synchronized (_bindLock) {
					bindIfNotBound();
					response = _billingService.getPurchases(3,
							_appContext.getPackageName(),
							Product.Type.SINGLE.toString(), continuationToken);
				}

				Response responseCode = getResponseCodeFromIntentOrBundle(response);
				if (responseCode != Response.OK) {
					DpsLog.e(PURCHASING,
							"getPurchases() failed with response %s",
							responseCode);
					// A failed page drops receipts from earlier pages and returns null.
					return null;
				}

				if (!response.containsKey("INAPP_PURCHASE_ITEM_LIST")
						|| !response.containsKey("INAPP_PURCHASE_DATA_LIST")
						|| !response.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
					DpsLog.e(PURCHASING,
							"getPurchases() response doesn't contain required fields.");
					return null;
				}

				ArrayList<String> ownedSkus = response
						.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

				ArrayList<String> purchaseDataList = response
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				ArrayList<String> signatureList = response
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");

				DpsLog.d(PURCHASING, "Got purchases with ids: %s", ownedSkus);
				DpsLog.d(PURCHASING, "Purchase data list: %s", purchaseDataList);
				DpsLog.d(PURCHASING, "Signature list: %s", signatureList);
				DpsLog.d(PURCHASING, "Continuation token: %s", continuationToken);

				// Data and signature lists are paired by index, and ownedSkus is only logged.
				// Entries with unparseable JSON are skipped.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String dataSignature = signatureList.get(i);
					try {
						receipts.add(new Receipt(purchaseData, dataSignature));
					} catch (JSONException e) {
						DpsLog.e(PURCHASING, e,
								"Error parsing purchase data JSON: %s",
								purchaseData);
					}
				}
			} while (!Strings.isNullOrEmpty(continuationToken));
		} catch (RemoteException e) {
			DpsLog.e(PURCHASING, e, "Billing service error");
			receipts = null;
		}
		return receipts;
	}

	/**
	 * Callers already hold _bindLock; the reentrant monitor lets this method take it again.
	 * Waiting releases it so onServiceConnected can store the service.
	 */
	private void bindIfNotBound() throws RemoteException, InterruptedException {
		synchronized (_bindLock) {
			if (_billingService == null) {
				// Explicit intent limited to the com.android.vending package, so only that app's
				// billing service is bound.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				_appContext.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
				// If onServiceConnected has not stored the service within 5000 ms, this throws
				// RemoteException. Each public method logs that and returns null.
				_bindLock.wait(5000);
				if (_billingService == null) {
					DpsLog.e(PURCHASING, "_billingService init timed out");
					throw new RemoteException("_billingService not initialized");
				}
			}
		}
	}
	
	/**
	 * Reads RESPONSE_CODE from an Intent's extras or from a Bundle; any other argument throws
	 * IllegalArgumentException. Integer and Long codes map through Response.fromInt, and any other
	 * type throws RuntimeException.
	 */
	private Response getResponseCodeFromIntentOrBundle(Object data) {
		Object r;
		String description;
		if (data instanceof Intent) {
			r = ((Intent)data).getExtras().get("RESPONSE_CODE");
			description = "Intent";
		} else if (data instanceof Bundle) {
			r = ((Bundle)data).get("RESPONSE_CODE");
			description = "Bundle";
		} else {
			throw new IllegalArgumentException("data must be an Intent or a Bundle.");
		}
		
		Response response;
		if (r == null) {
			// Handle the weird case of an empty response without response code.
			// This is a known issue.
			DpsLog.w(PURCHASING, "%s with no response code, assuming OK (known issue)", description);
			response = Response.OK;
		} else if (r instanceof Integer) {
			response = Response.fromInt((Integer)r);
		} else if (r instanceof Long) {
			// Long codes are narrowed to int before the lookup, for example 7L becomes 7,
			// ITEM_ALREADY_OWNED.
			response = Response.fromInt((int)(long)(Long)r);
		} else {
			DpsLog.e(PURCHASING, "Unexpected type for %s response code: %s", description, r.getClass().getName());
			throw new RuntimeException("Unexpected type for "+description+" response code: "+r.getClass().getName());
		}
		return response;
	}
}
