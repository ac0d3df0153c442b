/*
 * Client side of the batch service: asInterface wraps the bound binder, and each Proxy method
 * writes the interface token and its one argument, then waits for the reply. addBatchCloseListener
 * hands over an OnBatchCloseResultListener, and the payment app reports batch-close outcomes
 * through it. closeBatch returns only the int the service replies with, and printReport returns
 * nothing. The transaction codes follow the declared method order, so they must match the
 * service's numbering.
 */
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The payment app's batch service, bound with action com.alnolix.service.batch.BATCH_SERVICE.
 */
public interface BatchService extends IInterface {
    void addBatchCloseListener(OnBatchCloseResultListener listener) throws RemoteException;
    int closeBatch(BatchCloseRequest request) throws RemoteException;
    void printReport(ReportParameters parameters) throws RemoteException;

    abstract class Stub extends Binder implements BatchService {
        public static final String DESCRIPTOR = "com.alnolix.service.batch.BatchService";
        public static final int TRANSACTION_addBatchCloseListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_closeBatch = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_printReport = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Gives null for a null binder and the in-process object when queryLocalInterface finds
         * one. Any other binder is wrapped in a Proxy, whose calls are parcelled.
         */
        public static BatchService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof BatchService) {
                return (BatchService) iin;
            }
            return new Proxy(obj);
        }

        public static class Proxy implements BatchService {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void addBatchCloseListener(OnBatchCloseResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface sends the listener's binder, so the service can call
                    // back into this process later.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(TRANSACTION_addBatchCloseListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int closeBatch(BatchCloseRequest request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null request goes out as a 0 marker with no body; a non-null one goes out
                    // as 1 followed by its parcel data.
                    _data.writeTypedObject(request, 0);
                    mRemote.transact(TRANSACTION_closeBatch, _data, _reply, 0);
                    _reply.readException();
                    // The int is read only after readException, because the reply starts with the
                    // exception header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void printReport(ReportParameters parameters) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedObject(parameters, 0);
                    mRemote.transact(TRANSACTION_printReport, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are returned to the pool in finally, whether or not the call
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
