/*
 * Receives a batch-close outcome in this app's process after an instance is registered with
 * BatchService.addBatchCloseListener. onTransact handles the one transaction code: it checks the
 * token, then reads a result code and a list of BatchCloseResult, and passes both to onCompleted.
 */
package com.alnolix.service.batch;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Served by the app: the payment app reports the outcome of a batch close through it.
 */
public interface OnBatchCloseResultListener extends IInterface {
    void onCompleted(int resultCode, List<BatchCloseResult> results) throws RemoteException;

    abstract class Stub extends Binder implements OnBatchCloseResultListener {
        public static final String DESCRIPTOR = "com.alnolix.service.batch.OnBatchCloseResultListener";
        public static final int TRANSACTION_onCompleted = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onCompleted) {
                data.enforceInterface(DESCRIPTOR);
                // Arguments are read in the order the sender wrote them: the result code first,
                // then the list.
                int resultCode = data.readInt();
                // createTypedArrayList gives null when the sender wrote a null list, so
                // onCompleted can receive null results.
                List<BatchCloseResult> results = data.createTypedArrayList(BatchCloseResult.CREATOR);
                this.onCompleted(resultCode, results);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
