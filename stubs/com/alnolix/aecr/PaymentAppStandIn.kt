/*
 * Stand-in for the terminal's payment app, package com.alnolix.aecr (a device program, not rebuilt).
 * Its payment, batch and printer services answer the binds of PSAServicesManager through their
 * binder transactions, the way the payment app does from its own process, and work from their input.
 */
package com.alnolix.aecr

import android.graphics.Bitmap
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.util.Log
import com.alnolix.android.device.printer.api.OnPrintResultListener
import com.alnolix.android.device.printer.api.PrintOptions
import com.alnolix.android.device.printer.api.Printer
import com.alnolix.service.batch.BatchCloseRequest
import com.alnolix.service.batch.BatchCloseResult
import com.alnolix.service.batch.BatchService
import com.alnolix.service.batch.OnBatchCloseResultListener
import com.alnolix.service.batch.ReportParameters
import com.alnolix.service.payment.OnTransactionResultListener
import com.alnolix.service.payment.PaymentData
import com.alnolix.service.payment.PaymentService
import com.alnolix.service.payment.TidInfo
import com.alnolix.service.payment.TransactionRequest
import com.alnolix.service.totals.TotalsResult
import java.math.BigDecimal

class PaymentAppStandIn {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var transactionListener: IBinder? = null
    private val batchListeners = mutableListOf<IBinder>()
    private var referenceCounter = 0
    private val openBatch = mutableListOf<TransactionRequest>()
    private val printQueue = mutableListOf<String>()

    /** Result code the card host gives the next payments: 0 approves, others decline. */
    var hostResultCode = 0

    /** What the printer reports to getStatus: 0 is ready. */
    var printerStatus = 0

    /** The payment requests taken, the reports asked for, and the printed jobs, each as its images ("image WxH") and feeds. */
    val requests = mutableListOf<TransactionRequest>()
    val reports = mutableListOf<ReportParameters>()
    val printedJobs = mutableListOf<List<String>>()

    val paymentService = service(PaymentService.Stub.DESCRIPTOR) { code, data, reply ->
        when (code) {
            PaymentService.Stub.TRANSACTION_getTids -> reply.writeTypedList(listOf(TidInfo(TID, "Stand-in merchant")))
            PaymentService.Stub.TRANSACTION_addOnTransactionResultListener -> transactionListener = data.readStrongBinder()
            PaymentService.Stub.TRANSACTION_pay -> {
                val request = data.readTypedObject(TransactionRequest.CREATOR)!!
                requests.add(request)
                reply.writeInt(0)
                val result = PaymentData(action = request.action, amount = request.amount, currency = request.currency).apply {
                    tid = request.tid
                    transactionReference = "%012d".format(++referenceCounter)
                    hostResponseCode = "%02d".format(hostResultCode)
                }
                if (hostResultCode == 0 && request.action != "com.alnolix.payment.BALANCE_INQUIRY") openBatch.add(request)
                val resultCode = hostResultCode
                call(transactionListener, OnTransactionResultListener.Stub.DESCRIPTOR, OnTransactionResultListener.Stub.TRANSACTION_onComplete) {
                    it.writeInt(resultCode)
                    it.writeTypedObject(result, 0)
                }
            }
        }
    }

    val batchService = service(BatchService.Stub.DESCRIPTOR) { code, data, reply ->
        when (code) {
            BatchService.Stub.TRANSACTION_addBatchCloseListener -> batchListeners.add(data.readStrongBinder()!!)
            BatchService.Stub.TRANSACTION_closeBatch -> {
                val request = data.readTypedObject(BatchCloseRequest.CREATOR)!!
                if (request.tid != TID) {
                    reply.writeInt(300)
                } else {
                    reply.writeInt(0)
                    val result = closeBatch(request)
                    batchListeners.forEach { listener ->
                        call(listener, OnBatchCloseResultListener.Stub.DESCRIPTOR, OnBatchCloseResultListener.Stub.TRANSACTION_onCompleted) {
                            it.writeInt(0)
                            it.writeTypedList(listOf(result))
                        }
                    }
                }
            }
            BatchService.Stub.TRANSACTION_printReport -> {
                val parameters = data.readTypedObject(ReportParameters.CREATOR)!!
                Log.i(TAG, "Printing report $parameters")
                reports.add(parameters)
            }
        }
    }

    val printer = service(Printer.Stub.DESCRIPTOR) { code, data, reply ->
        when (code) {
            Printer.Stub.TRANSACTION_getStatus -> reply.writeInt(printerStatus)
            Printer.Stub.TRANSACTION_addImage -> {
                val image = data.readTypedObject(Bitmap.CREATOR)!!
                data.readTypedObject(PrintOptions.CREATOR)
                printQueue.add("image ${image.width}x${image.height}")
            }
            Printer.Stub.TRANSACTION_feedLine -> printQueue.add("feed ${data.readInt()}")
            Printer.Stub.TRANSACTION_print -> {
                printedJobs.add(printQueue.toList())
                printQueue.clear()
                call(data.readStrongBinder(), OnPrintResultListener.Stub.DESCRIPTOR, OnPrintResultListener.Stub.TRANSACTION_onComplete) {}
            }
        }
    }

    /** The binders that the payment app's services hand out, by the action they are bound with. */
    val servicesByAction = mapOf(
        "com.alnolix.service.payment.PAYMENT_SERVICE" to paymentService,
        "com.alnolix.service.batch.BATCH_SERVICE" to batchService,
        "com.alnolix.android.device.PRINTER" to printer
    )

    /** Totals per currency of the payments taken since the last close; a new batch starts. */
    private fun closeBatch(request: BatchCloseRequest): BatchCloseResult {
        val totals = openBatch.groupBy { it.currency }.map { (currency, payments) ->
            val sum = payments.fold(BigDecimal.ZERO) { total, payment -> total.add(payment.amount) }
            fromParcel(TotalsResult.CREATOR) {
                it.writeString(currency.currencyCode)
                it.writeInt(payments.size)
                listOf(sum, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO).forEachIndexed { index, amount ->
                    it.writeString(amount.toPlainString())
                    it.writeInt(if (index == 0) payments.size else 0)
                }
            }
        }
        openBatch.clear()
        return fromParcel(BatchCloseResult.CREATOR) {
            it.writeString(request.tid)
            it.writeMap(request.types.associateWith { 0 })
            it.writeParcelableArray(arrayOf<TotalsResult>(), 0)
            it.writeParcelableArray(totals.toTypedArray(), 0)
        }
    }

    private fun <T> fromParcel(creator: android.os.Parcelable.Creator<T>, write: (Parcel) -> Unit): T {
        val parcel = Parcel.obtain()
        try {
            write(parcel)
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    private fun service(descriptor: String, handle: (Int, Parcel, Parcel) -> Unit) = object : Binder(descriptor) {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code !in FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(descriptor)
            reply!!.writeNoException()
            handle(code, data, reply)
            return true
        }
    }

    /** Calls back into the app later, as the payment app does once its work is done. */
    private fun call(listener: IBinder?, descriptor: String, code: Int, write: (Parcel) -> Unit) {
        mainHandler.post {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(descriptor)
                write(data)
                listener?.transact(code, data, reply, 0)
                reply.readException()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }

    companion object {
        const val PACKAGE = "com.alnolix.aecr"
        const val TID = "10203040"
        private const val TAG = "PaymentAppStandIn"
    }
}
