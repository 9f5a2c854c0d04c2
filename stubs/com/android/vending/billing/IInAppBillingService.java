// Stand-in for the Play Store's in-app billing v3 AIDL interface IInAppBillingService, with the
// calls PlayStoreBilling makes. Stub.asInterface serves binders in this process only (such as
// PlayStoreStandIn); it does not marshal calls to another process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from another process gives null here, while AIDL-generated asInterface wraps
         * such a binder in a Proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInterface local = (obj == null) ? null : obj.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IInAppBillingService) ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
