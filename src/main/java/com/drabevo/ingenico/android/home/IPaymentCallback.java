/*
 * Defines a Binder callback that carries one payment result across processes. The Proxy flattens
 * the flag and four strings into a Parcel in a fixed order and sends them under one transaction
 * code. The Stub reads them back in that same order, calls onPaymentComplete with an empty Bundle,
 * and returns the filled Bundle in the reply. The Proxy then copies that reply into the caller's
 * own Bundle. Any change to the argument order must be made on both sides together.
 */
package com.drabevo.ingenico.android.home;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPaymentCallback extends IInterface {
    void onPaymentComplete(boolean success, String message, String rrn, String amount, String currencyCode, Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IPaymentCallback {
        static final String DESCRIPTOR = "com.drabevo.ingenico.android.home.IPaymentCallback";
        /**
         * The only transaction code this callback accepts; other codes fall through to Binder's
         * default handling.
         */
        static final int TRANSACTION_onPaymentComplete = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onPaymentComplete) {
                // Rejects the call unless the Proxy's writeInterfaceToken wrote this same
                // descriptor first.
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int, so any nonzero value counts as success.
                boolean success = data.readInt() != 0;
                String message = data.readString();
                String rrn = data.readString();
                String amount = data.readString();
                String currencyCode = data.readString();
                // The Bundle travels back only: it is filled here and written after the header,
                // where the proxy reads it into its extras.
                Bundle extras = new Bundle();
                this.onPaymentComplete(success, message, rrn, amount, currencyCode, extras);
                reply.writeNoException();
                // A 1 marks that a Bundle follows; the Proxy reads the Bundle only when this int
                // is nonzero.
                reply.writeInt(1);
                extras.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        /**
         * A null binder gives null. A binder from the same process returns the local object, so
         * calls skip marshalling. Any other binder is wrapped in a Proxy.
         */
        public static IPaymentCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IPaymentCallback) {
                return (IPaymentCallback) iin;
            }
            return new Proxy(obj);
        }


        public static class Proxy implements IPaymentCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPaymentComplete(boolean success, String message, String rrn, String amount, String currencyCode, Bundle extras) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    _data.writeString(message);
                    _data.writeString(rrn);
                    _data.writeString(amount);
                    _data.writeString(currencyCode);
                    // Flags of 0 make this a two-way call that waits for the reply.
                    mRemote.transact(TRANSACTION_onPaymentComplete, _data, _reply, 0);
                    // Rethrows, on this side, an exception the remote implementation reported in
                    // the reply header.
                    _reply.readException();
                    if (0 != _reply.readInt()) {
                        // Fills the caller's Bundle in place, so extras must be non-null whenever
                        // the reply carries one.
                        extras.readFromParcel(_reply);
                    }
                } finally {
                    // Both parcels go back to the pool even if transact or the reads throw.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }
}
