/*
 * Client side of the payment service: asInterface wraps the bound binder, and each Proxy method
 * sends one blocking call. getTids reads back a list of TidInfo, and
 * addOnTransactionResultListener hands over a callback binder. pay sends a TransactionRequest and
 * returns the int the service replies with. Transaction outcomes arrive later through
 * OnTransactionResultListener.onComplete. Arguments and replies are read in the order written, and
 * the codes follow declared method order.
 */
package com.alnolix.service.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The payment app's payment service, bound with action com.alnolix.service.payment.PAYMENT_SERVICE.
 */
public interface PaymentService extends IInterface {
    List<TidInfo> getTids() throws RemoteException;
    void addOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException;
    int pay(TransactionRequest request) throws RemoteException;

    abstract class Stub extends Binder implements PaymentService {
        public static final String DESCRIPTOR = "com.alnolix.service.payment.PaymentService";
        public static final int TRANSACTION_getTids = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_addOnTransactionResultListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_pay = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Same-process callers get the local object from queryLocalInterface; other callers get a
         * Proxy, and a null binder gives null.
         */
        public static PaymentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof PaymentService) {
                return (PaymentService) iin;
            }
            return new Proxy(obj);
        }

        public static class Proxy implements PaymentService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<TidInfo> getTids() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTids, _data, _reply, 0);
                    _reply.readException();
                    // Builds a new list with TidInfo.CREATOR; it returns null when the service
                    // wrote a null list, so callers must handle null.
                    return _reply.createTypedArrayList(TidInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addOnTransactionResultListener(OnTransactionResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener as a binder; the service's later onComplete calls run in
                    // this process through the listener's Stub.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(TRANSACTION_addOnTransactionResultListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int pay(TransactionRequest request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null request is sent as a 0 marker, so the service receives null rather
                    // than an empty object.
                    _data.writeTypedObject(request, 0);
                    mRemote.transact(TRANSACTION_pay, _data, _reply, 0);
                    _reply.readException();
                    // The returned int comes after the exception header, so readException must run
                    // first.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
