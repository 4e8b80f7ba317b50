// Stand-in for Google Play's in-app billing interface (the IInAppBillingService AIDL of the
// Play Store's billing service), which no package registry serves. Written from its callers in
// this tree (purchasing.GooglePurchasingService), in the plain form of an AIDL-generated
// interface: the interface and its Stub (service side). Under the host the service's binder is
// always in this process, so there is no Proxy for a remote binder. No billing service comes with
// it; a service that answers is registered by tests.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local Stub the binder carries; null for null or for a binder of another process.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			// AIDL-generated code would wrap a remote binder in a Proxy; this stub gives null
			// instead.
			return obj == null ? null : (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
