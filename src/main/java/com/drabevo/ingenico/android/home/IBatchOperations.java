/*
 * Defines a binder service that closes a batch and reports back through a callback that the caller
 * hands in. The outer Stub receives closeBatch and turns the callback binder into an
 * IBatchCallback. That is a local object in-process and a Proxy otherwise, and it is passed to the
 * implementation. IBatchCallback.Proxy is how the service side sends a result code, a list of
 * Bundles and an optional extra Bundle. IBatchCallback.Stub unpacks them in the same order in the
 * receiving process.
 */
package com.drabevo.ingenico.android.home;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IBatchOperations extends IInterface {
    /**
     * The implementation gets the callback already wrapped by IBatchCallback.Stub.asInterface, or
     * null if the caller sent a null binder.
     */
    void closeBatch(IBatchCallback callback) throws RemoteException;

    /**
     * Implemented by the calling app; the results of a batch close come back through it.
     */
    interface IBatchCallback extends IInterface {
        void onBatchRequestResult(int resultCode, List<Bundle> results, Bundle data) throws RemoteException;

        abstract class Stub extends Binder implements IBatchCallback {
            static final String DESCRIPTOR = "com.drabevo.ingenico.android.home.IBatchOperations.IBatchCallback";
            static final int TRANSACTION_onBatchRequestResult = IBinder.FIRST_CALL_TRANSACTION + 0;

            public Stub() {
                this.attachInterface(this, DESCRIPTOR);
            }

            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                if (code == TRANSACTION_onBatchRequestResult) {
                    data.enforceInterface(DESCRIPTOR);
                    int resultCode = data.readInt();
                    // Reads in the order Proxy.onBatchRequestResult writes: the result code, the
                    // typed list of Bundles, then a presence flag and the Bundle.
                    List<Bundle> results = data.createTypedArrayList(Bundle.CREATOR);
                    // A flag of 1 means a Bundle follows. For example, data = null is written as
                    // the single int 0, nothing follows, and it arrives here as null.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onBatchRequestResult(resultCode, results, bundle);
                    reply.writeNoException();
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }

            public static IBatchCallback asInterface(IBinder obj) {
                if (obj == null) {
                    return null;
                }
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin instanceof IBatchCallback) {
                    return (IBatchCallback) iin;
                }
                return new Proxy(obj);
            }

            public static class Proxy implements IBatchCallback {
                public IBinder mRemote;

                public Proxy(IBinder remote) {
                    mRemote = remote;
                }

                @Override
                public IBinder asBinder() {
                    return mRemote;
                }

                @Override
                public void onBatchRequestResult(int resultCode, List<Bundle> results, Bundle data) throws RemoteException {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        _data.writeInt(resultCode);
                        // writeTypedList writes the element count, or -1 for a null list, which
                        // createTypedArrayList on the other side turns back into null.
                        _data.writeTypedList(results);
                        if (data != null) {
                            _data.writeInt(1);
                            data.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                        mRemote.transact(TRANSACTION_onBatchRequestResult, _data, _reply, 0);
                        _reply.readException();
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                }
            }
        }
    }

    abstract class Stub extends Binder implements IBatchOperations {
        static final String DESCRIPTOR = "com.drabevo.ingenico.android.home.IBatchOperations";
        static final int TRANSACTION_closeBatch = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_closeBatch) {
                data.enforceInterface(DESCRIPTOR);
                // readStrongBinder yields the caller's binder, and asInterface makes it a local
                // callback, a Proxy, or null.
                IBatchCallback callback = IBatchCallback.Stub.asInterface(data.readStrongBinder());
                this.closeBatch(callback);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
