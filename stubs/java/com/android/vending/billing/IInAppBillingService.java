/*
 * Stand-in for the store's in-app billing (version 3) service interface, which the store ships as
 * an AIDL file: the calls the app makes, a Stub for a service to implement and a Proxy that sends
 * the calls through the binder to a service in another process.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Declares only three of the service's calls; the store's interface also has others, such as
 * getSkuDetails and getPurchases.
 */
public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Has no onTransact, so binder calls arriving from another process are not dispatched to these
     * methods, unlike an AIDL-generated Stub; only same-process callers that get the object back
     * from asInterface reach it.
     */
    abstract class Stub extends Binder implements IInAppBillingService {

        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
        static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    class Proxy implements IInAppBillingService {

        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
            return reply;
        }

        private static Parcel args(int apiVersion, String... strings) {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(Stub.DESCRIPTOR);
            data.writeInt(apiVersion);
            for (String s : strings)
                data.writeString(s);
            return data;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
            Parcel reply = call(Stub.IS_BILLING_SUPPORTED, args(apiVersion, packageName, type));
            int result = reply.readInt();
            reply.recycle();
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) throws RemoteException {
            Parcel reply = call(Stub.GET_BUY_INTENT, args(apiVersion, packageName, sku, type, developerPayload));
            Bundle result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            reply.recycle();
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            Parcel reply = call(Stub.CONSUME_PURCHASE, args(apiVersion, packageName, purchaseToken));
            int result = reply.readInt();
            reply.recycle();
            return result;
        }
    }
}
