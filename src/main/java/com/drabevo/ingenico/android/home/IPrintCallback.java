/*
 * Carries a print result as a success flag, a response code and a message. The Stub side receives
 * the call in the process that created the callback. asInterface and Proxy let the other side call
 * onPrintComplete over the binder. Proxy writes the three values in declared order, and onTransact
 * reads them back in that same order.
 */
package com.drabevo.ingenico.android.home;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrintCallback extends IInterface {
    void onPrintComplete(boolean success, int responseCode, String responseMsg) throws RemoteException;

    abstract class Stub extends Binder implements IPrintCallback {
        static final String DESCRIPTOR = "com.drabevo.ingenico.android.home.IPrintCallback";
        static final int TRANSACTION_onPrintComplete = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process callback when queryLocalInterface finds it, a Proxy for a remote
         * binder, and null for null.
         */
        public static IPrintCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPrintCallback) {
                return (IPrintCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onPrintComplete) {
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int; any nonzero value reads as true, matching the 1
                // or 0 that Proxy writes.
                boolean success = data.readInt() != 0;
                int responseCode = data.readInt();
                // writeString sends null as a distinct length, so readString can give back null
                // and responseMsg may be null.
                String responseMsg = data.readString();
                this.onPrintComplete(success, responseCode, responseMsg);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IPrintCallback {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPrintComplete(boolean success, int responseCode, String responseMsg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    _data.writeInt(responseCode);
                    _data.writeString(responseMsg);
                    // Blocks until the receiving Stub has run onPrintComplete and replied.
                    mRemote.transact(TRANSACTION_onPrintComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
