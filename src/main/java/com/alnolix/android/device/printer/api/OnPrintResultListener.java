/*
 * Receives the printer service's end-of-job report in this app's process: an instance is handed to
 * Printer.print, and the service later calls it through the binder. onTransact picks the method by
 * transaction code, checks the interface token, reads any argument, then answers with an empty
 * success reply.
 */
package com.alnolix.android.device.printer.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Served by the app: the printer reports the end of a print job through it.
 */
public interface OnPrintResultListener extends IInterface {
    void onComplete() throws RemoteException;
    void onError(int errCode) throws RemoteException;

    abstract class Stub extends Binder implements OnPrintResultListener {
        public static final String DESCRIPTOR = "com.alnolix.android.device.printer.api.OnPrintResultListener";
        public static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface in the same process finds it
            // directly instead of wrapping it in a Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onComplete:
                    // enforceInterface throws SecurityException when the caller's token is not
                    // DESCRIPTOR, so a call meant for another interface never reaches onComplete.
                    data.enforceInterface(DESCRIPTOR);
                    this.onComplete();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    this.onError(data.readInt());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
