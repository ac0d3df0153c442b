/*
 * Server side of a Binder service that accepts payment, cash withdrawal and balance inquiry
 * requests, hands out a batch operations object, and prints HTML. onTransact checks the interface
 * token on every call code. It then switches on the transaction code, reads each method's
 * arguments in a fixed order, and calls the matching abstract method. The three payment-style
 * calls and printUsingHTML return only an empty success header. Any outcome for them can reach the
 * caller only through the callback binder they receive. Callers must use the same codes and
 * argument order shown here.
 */
package com.drabevo.ingenico.android.home;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPaymentSDKManager extends IInterface {

    void processPayment(double amount, String currencyCode, List<String> paymentTypes, IPaymentCallback callback) throws RemoteException;
    void processCashWithdrawal(double amount, String currencyCode, List<String> paymentTypes, IPaymentCallback callback) throws RemoteException;
    void processBalanceInquiry(String currencyCode, List<String> paymentTypes, IPaymentCallback callback) throws RemoteException;
    IBatchOperations getBatchOperations();
    void printUsingHTML(String htmlContent, String logoUri, int feedLines, IPrintCallback printCallback);
    abstract class Stub extends Binder implements IPaymentSDKManager {
        static final String DESCRIPTOR = "com.drabevo.ingenico.android.home.IPaymentSDKManager";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside the call range, so the descriptor query below is
            // answered without a token check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query by writing the descriptor itself.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_processPayment:
                    double amount = data.readDouble();
                    String currencyCode = data.readString();
                    List<String> paymentTypes = data.createStringArrayList();
                    // The callback arrives as a raw binder; asInterface turns a null binder into a
                    // null callback and wraps a remote one in a Proxy.
                    IPaymentCallback callback = IPaymentCallback.Stub.asInterface(data.readStrongBinder());
                    this.processPayment(amount, currencyCode, paymentTypes, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_processCashWithdrawal:
                    double withdrawalAmount = data.readDouble();
                    String withdrawalCurrencyCode = data.readString();
                    List<String> withdrawalPaymentTypes = data.createStringArrayList();
                    IPaymentCallback withdrawalCallback = IPaymentCallback.Stub.asInterface(data.readStrongBinder());
                    this.processCashWithdrawal(withdrawalAmount, withdrawalCurrencyCode, withdrawalPaymentTypes, withdrawalCallback);
                    reply.writeNoException();
                    return true;
                // Unlike the two calls above, a balance inquiry sends no amount, so the first
                // value read is the currency code.
                case TRANSACTION_processBalanceInquiry:
                    String inquiryCurrencyCode = data.readString();
                    List<String> inquiryPaymentTypes = data.createStringArrayList();
                    IPaymentCallback inquiryCallback = IPaymentCallback.Stub.asInterface(data.readStrongBinder());
                    this.processBalanceInquiry(inquiryCurrencyCode, inquiryPaymentTypes, inquiryCallback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getBatchOperations:
                    IBatchOperations result = this.getBatchOperations();
                    reply.writeNoException();
                    // Writes the returned object's binder, or null if the method returned null,
                    // for the caller to wrap on its side.
                    reply.writeStrongInterface(result);
                    return true;
                case TRANSACTION_printUsingHTML:
                    String htmlContent = data.readString();
                    String logoUri = data.readString();
                    int feedLines = data.readInt();
                    // The print callback is converted from its binder in the same way as the
                    // payment callbacks.
                    IPrintCallback printCallback = IPrintCallback.Stub.asInterface(data.readStrongBinder());
                    this.printUsingHTML(htmlContent, logoUri, feedLines, printCallback);
                    reply.writeNoException();
                    return true;
                // Unknown codes go to Binder, which returns false for codes it does not handle.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION, so reordering these constants changes
         * which method a caller's code reaches.
         */
        static final int TRANSACTION_processPayment = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_processCashWithdrawal = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_processBalanceInquiry = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getBatchOperations = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_printUsingHTML = IBinder.FIRST_CALL_TRANSACTION + 4;
    }
}
