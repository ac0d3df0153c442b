/*
 * Receives each transaction outcome in this app's process after registration through
 * PaymentService.addOnTransactionResultListener. onTransact checks the token, then reads a result
 * code and an optional PaymentData, and passes both to onComplete.
 */
package com.alnolix.service.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Served by the app: the payment app reports each transaction's outcome through it.
 */
public interface OnTransactionResultListener extends IInterface {
    void onComplete(int resultCode, PaymentData data) throws RemoteException;

    abstract class Stub extends Binder implements OnTransactionResultListener {
        public static final String DESCRIPTOR = "com.alnolix.service.payment.OnTransactionResultListener";
        public static final int TRANSACTION_onComplete = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onComplete) {
                data.enforceInterface(DESCRIPTOR);
                int resultCode = data.readInt();
                // readTypedObject returns null when the sender wrote the 0 marker, so onComplete
                // may get null data alongside its result code.
                PaymentData paymentData = data.readTypedObject(PaymentData.CREATOR);
                this.onComplete(resultCode, paymentData);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
