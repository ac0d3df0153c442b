/*
 * Client side of the printer service: asInterface turns the binder got from binding into a
 * Printer, and each Proxy method packs its arguments into a Parcel and makes a blocking call on
 * that binder. A job is built with addImage and feedLine calls and then started with print. print
 * passes an OnPrintResultListener so the service can call onComplete or onError later. Every call
 * writes the interface token first and its arguments in declared order, so the service must read
 * them in that order and number the calls the same way.
 */
package com.alnolix.android.device.printer.api;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The terminal's printer service in the payment app, bound with action
 * com.alnolix.android.device.PRINTER. Images and feeds are queued until print is called.
 */
public interface Printer extends IInterface {
    int getStatus() throws RemoteException;
    void addImage(Bitmap image, PrintOptions options) throws RemoteException;
    void feedLine(int lines) throws RemoteException;
    void print(OnPrintResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements Printer {
        public static final String DESCRIPTOR = "com.alnolix.android.device.printer.api.Printer";
        public static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 0;
        public static final int TRANSACTION_addImage = IBinder.FIRST_CALL_TRANSACTION + 1;
        public static final int TRANSACTION_feedLine = IBinder.FIRST_CALL_TRANSACTION + 2;
        public static final int TRANSACTION_print = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Returns null for a null binder and the local object when the service lives in this
         * process (found through queryLocalInterface). Otherwise it returns a Proxy that sends
         * each call over the binder.
         */
        public static Printer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof Printer) {
                return (Printer) iin;
            }
            return new Proxy(obj);
        }

        public static class Proxy implements Printer {
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a two-way call: the thread blocks until the service has
                    // run getStatus and filled _reply.
                    mRemote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; on success it just
                    // passes the no-exception header, leaving the int for readInt.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addImage(Bitmap image, PrintOptions options) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes a 0 marker for null, otherwise 1 followed by the
                    // object's own parcel data, so the service can tell a null image or null
                    // options apart.
                    _data.writeTypedObject(image, 0);
                    _data.writeTypedObject(options, 0);
                    mRemote.transact(TRANSACTION_addImage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void feedLine(int lines) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(lines);
                    mRemote.transact(TRANSACTION_feedLine, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void print(OnPrintResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener's binder; the service's calls on it arrive in
                    // OnPrintResultListener.Stub.onTransact in this process.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(TRANSACTION_print, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
