/*
 * Runs as a bound Android service that gives client apps one binder for card payments, cash
 * withdrawals, balance inquiries, batch closes and HTML printing, and forwards each request to the
 * payment app's services held by psaServicesManager. On creation it opens the payment app, brings
 * its own app back to the front and then binds the payment services after short delays; print
 * requests go through PrintManager. A card request passes an availability check and a currency
 * check, stores the caller and amount in fields, registers transactionListener and calls pay. The
 * final result arrives later in that listener, which reads the stored fields and replies through
 * handleTransactionResult. Only one card transaction is tracked at a time, and every reply carries
 * the shared transactionData bundle, while batch closes follow a similar listener-then-request
 * path.
 */
package com.drabevo.ingenico.android.home.services

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.Log
import com.drabevo.ingenico.android.home.IBatchOperations
import com.drabevo.ingenico.android.home.IPaymentCallback
import com.drabevo.ingenico.android.home.IPaymentSDKManager
import com.drabevo.ingenico.android.home.IPrintCallback
import com.alnolix.service.batch.BatchCloseRequest
import com.alnolix.service.batch.BatchCloseResult
import com.alnolix.service.batch.OnBatchCloseResultListener
import com.alnolix.service.batch.ReportParameters
import com.alnolix.service.payment.OnTransactionResultListener
import com.alnolix.service.payment.PaymentData
import com.alnolix.service.payment.TransactionRequest
import com.alnolix.service.totals.TotalsResult
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency

/**
 * Because its one constructor parameter has a default, Kotlin also provides a no-argument
 * constructor, which the Android framework uses when it creates the service; that default builds a
 * fresh PSAServicesManager.
 */
class HomeScreenService(
    private val psaServicesManager: PSAServicesManager = PSAServicesManager()
) : Service() {
    /**
     * Assigned in onCreate, so any use before onCreate would throw; onBind always follows
     * onCreate, so binder calls such as print requests come after it.
     */
    private lateinit var printManager: PrintManager

    /**
     * Every error sent through notifyError goes to each callback in this list, in addition to the
     * direct caller's own callback; the list is killed in onDestroy.
     */
    private val callbacks = RemoteCallbackList<IPaymentCallback>()
    /**
     * Tied to the main looper, so posted binding work and the delayed app launches run on the main
     * thread, not on the binder thread that made the request.
     */
    private val serviceHandler = Handler(Looper.getMainLooper())
    /**
     * Together with currentAmount and currentCurrencyCode, this holds the request that
     * transactionListener will answer; processCardTransaction overwrites all three before each pay
     * call, so if a second request starts before the first completes, the listener answers the
     * newer caller.
     */
    private var currentCallback: IPaymentCallback? = null
    private var currentAmount: Double = 0.0
    private var currentCurrencyCode: String = ""
    private val printCallbacks = RemoteCallbackList<IPrintCallback>()

    /**
     * One bundle is shared by every reply, payment and batch alike; keys that a batch close writes
     * into it stay there and are sent along with later payment replies.
     */
    val transactionData = Bundle()

    companion object {
        private const val TAG = "PaymentService"
    }

    /**
     * Registered with the payment service by processCardTransaction; its onComplete carries the
     * final outcome of a pay call that returned 0.
     */
    private val transactionListener = object : OnTransactionResultListener.Stub() {
        override fun onComplete(resultCode: Int, data: PaymentData?) {
            Log.d(
                TAG, "Transaction completed with result code: $resultCode, data: ${data?.toString() ?: "null"}"
            )

            // Reads the shared fields once, so the whole result handling works on one set of
            // values even if another request overwrites them meanwhile.
            val callback = currentCallback
            val amount = currentAmount
            val currencyCode = currentCurrencyCode

            // Without a stored caller there is nobody to answer, so the result is only logged.
            if (callback == null) {
                Log.e(TAG, "Callback is null, cannot complete transaction")
                return
            }

            // Any exception thrown while reporting is turned into a failed payment reply that
            // carries the exception message; if that reply fails as well, it is only logged.
            try {
                handleTransactionResult(resultCode, data, amount, currencyCode, callback)
            } catch (e: Exception) {
                Log.e(TAG, "Error in transaction completion", e)
                try {
                    callback.onPaymentComplete(false, "Error processing payment: ${e.message}", "", "", "", transactionData)
                } catch (callbackException: Exception) {
                    Log.e(TAG, "Could not notify callback", callbackException)
                }
            }

            // Runs after the reply has gone out; a result of -1 only adds this log line.
            when (resultCode) {
                -1 -> Log.e(TAG, "Unknown error in transaction")
            }
        }
    }

    private val paymentSdkManagerBinder = object : IPaymentSDKManager.Stub() {
        override fun processPayment(
            amount: Double,
            currencyCode: String,
            paymentTypes: MutableList<String>?,
            callback: IPaymentCallback,
        ) {
            Log.d(TAG, "processPayment called: amount=$amount, currency=$currencyCode")

            // Each guard answers the caller itself when it fails, so returning is enough; the
            // service check runs first, so a bad currency is not reported while the service is
            // down.
            if (!isPaymentServiceAvailable(callback)) return
            if (!isCurrencyCodeValid(currencyCode, callback)) return

            val tranAction = "com.alnolix.payment.PURCHASE"

            // A null or empty type list defaults to the card path.
            if (paymentTypes == null || paymentTypes.isEmpty()) {
                Log.d(TAG, "No payment types provided, processing card transaction")
                processCardTransaction(tranAction, amount, currencyCode, callback)
                return
            }

            when {
                // The card path wins whenever "CARD" is present, so ["CASH", "CARD"] is processed
                // as a card; ["CASH"] alone falls to the else branch, which broadcasts error 104
                // to the registered callbacks and then fails the direct caller.
                paymentTypes.contains("CARD") -> processCardTransaction(tranAction, amount, currencyCode, callback)
                else -> {
                    Log.d(TAG, "Payment type not supported: $paymentTypes")
                    notifyError(104, "Payment type not supported")
                    callback.onPaymentComplete(false, "Payment type not supported", "", "", "", transactionData)
                }
            }
        }

        override fun processCashWithdrawal(
            amount: Double,
            currencyCode: String,
            paymentTypes: MutableList<String>?,
            callback: IPaymentCallback,
        ) {
            Log.d(TAG, "processCashWithdrawal called: amount=$amount, currency=$currencyCode")

            if (!isPaymentServiceAvailable(callback)) return
            if (!isCurrencyCodeValid(currencyCode, callback)) return

            // Routing is the same as in processPayment; only the action sent to the payment app
            // differs.
            val tranAction = "com.alnolix.payment.CASH_ADVANCE"

            if (paymentTypes == null || paymentTypes.isEmpty()) {
                Log.d(TAG, "No payment types provided, processing card transaction")
                processCardTransaction(tranAction, amount, currencyCode, callback)
                return
            }

            when {
                paymentTypes.contains("CARD") -> processCardTransaction(tranAction, amount, currencyCode, callback)
                else -> {
                    Log.d(TAG, "Payment type not supported: $paymentTypes")
                    notifyError(104, "Payment type not supported")
                    callback.onPaymentComplete(false, "Payment type not supported", "", "", "", transactionData)
                }
            }

        }

        override fun processBalanceInquiry(
            currencyCode: String,
            paymentTypes: MutableList<String>?,
            callback: IPaymentCallback
        ) {
            Log.d(TAG, "processBalanceInquiry called: currency=$currencyCode")

            if (!isPaymentServiceAvailable(callback)) return
            if (!isCurrencyCodeValid(currencyCode, callback)) return

            // A balance inquiry sends no amount of its own; processCardTransaction scales this 0.0
            // to 0.00 in the request.
            val amount = 0.0
            val tranAction = "com.alnolix.payment.BALANCE_INQUIRY"

            if (paymentTypes == null || paymentTypes.isEmpty()) {
                Log.d(TAG, "No payment types provided, processing card transaction")
                processCardTransaction(tranAction, amount, currencyCode, callback)
                return
            }

            when {
                paymentTypes.contains("CARD") -> processCardTransaction(tranAction, amount, currencyCode, callback)
                else -> {
                    Log.d(TAG, "Payment type not supported: $paymentTypes")
                    notifyError(104, "Payment type not supported")
                    callback.onPaymentComplete(false, "Payment type not supported", "", "", "", transactionData)
                }
            }

        }

        // Each call returns a new BatchBinder, and all of them route to handleBatchClose on this
        // one service.
        override fun getBatchOperations(): IBatchOperations {
            return BatchBinder()
        }

        override fun printUsingHTML(
            htmlContent: String?,
            logoUri: String?,
            feedLines: Int,
            callback: IPrintCallback?
        ) {

            Log.d("HomeScreenService", "printUsingHTML called with htmlContent $htmlContent, optionalLogoUri $logoUri," +
                    " feedLines $feedLines")
            // Both null and "" fail with code -1 before the printer is looked up; callback may be
            // null, so every reply uses a safe call.
            if (htmlContent.isNullOrEmpty()) {
                callback?.onPrintComplete(false, -1, "HTML content is empty")
                return
            }

            // Printer instance from the PSA services manager
            val printer = psaServicesManager.printerService
            if (printer == null) {
                // Handle when printer is not available
                Log.e("HomeScreenService", "Printer service is not yet bound.")
                callback?.onPrintComplete(false, -1, "Printer service not available")
                return
            }
            Log.d("HomeScreenService", "Printer service is bound, proceeding with printHtml()")

            // Delegate to PrintManager
            printManager.printHtml(htmlContent, logoUri, feedLines, printer, callback)
        }

    }

    /**
     * All clients share this single binder, and so they share the same current-transaction fields.
     */
    override fun onBind(intent: Intent): IBinder {
        return paymentSdkManagerBinder
    }

    override fun onCreate() {
        super.onCreate()
        // The manager is initialised with the main-thread handler before binding is scheduled, and
        // printManager is built only afterwards.
        psaServicesManager.init(this, serviceHandler)
        bindPSAServices()
        printManager = PrintManager(this)
        printManager.init()
        Log.d(TAG, "HomeScreenService created and PSA services bound")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Kills both callback lists so no further broadcasts reach clients, then releases printing
        // and the payment-service binding.
        printCallbacks.kill()

        printManager.destroy()
        unbindPSAServices()
        callbacks.kill()
    }

    /**
     * Bind PSA services
     */
    private fun bindPSAServices() {
        Log.d(TAG, "bindPSAServices called")

        // Runs on the main thread after onCreate returns. If the payment app has a launch intent,
        // it is opened; 200 ms later this app's own launcher activity is brought to the front, and
        // 500 ms after that psaServicesManager binds, about 700 ms after this post runs.
        serviceHandler.post {
            try {
                val ourPackage = packageName

                Log.d(TAG, "Attempting to get launch intent for com.alnolix.aecr")
                var launchIntent: Intent? = packageManager.getLaunchIntentForPackage("com.alnolix.aecr")

                if (launchIntent != null) {
                    // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
                    // Service context, which has no task of its own.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                    Log.d(TAG, "Starting PSA app")
                    startActivity(launchIntent)

                    serviceHandler.postDelayed({
                        Log.d(TAG, "Bringing our app to foreground")
                        val ourLaunchIntent = packageManager.getLaunchIntentForPackage(ourPackage)
                        if (ourLaunchIntent != null) {
                            ourLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // REORDER_TO_FRONT brings an existing instance of this app's launcher
                            // activity forward instead of stacking a new one on top.
                            ourLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            startActivity(ourLaunchIntent)
                        } else {
                            Log.w(TAG, "Could not get launch intent for our own app")
                        }

                        Log.d(TAG, "Scheduling payment service binding")
                        serviceHandler.postDelayed({
                            psaServicesManager.bindPSAServices()
                        }, 500)

                    }, 200)
                } else {
                    // No binding is scheduled on this path; only a later request that finds
                    // paymentService null posts a rebind.
                    Log.e(TAG, "Ingenico PSA app not installed")
                    notifyError(105, "Payment service not installed")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start PSA app", e)
                notifyError(105, "Failed to start payment service: ${e.message}")
            }
        }
    }

    /**
     * Unbind PSA services
     */
    private fun unbindPSAServices() {
        psaServicesManager.unbindPSAServices()
    }

    /**
     * Handle transaction result
     */
    private fun handleTransactionResult(
        resultCode: Int,
        data: PaymentData?,
        amount: Double,
        currencyCode: String,
        callback: IPaymentCallback
    ) {
        // Called from transactionListener with the final data, and from processCardTransaction
        // with null data when pay fails at once.
        Log.d(TAG, "Handling transaction result: code=$resultCode, data=${data?.toString() ?: "null"}")

        // Success needs both code 0 and data, so a listener result of 0 with null data falls to
        // the else branch and is reported as "Response Code: 0". A success reply carries the
        // transaction reference, or "N/A" when it is null, and the amount as Double.toString, e.g.
        // 12.5 gives "12.5".
        if (resultCode == 0 && data != null) {
            Log.d(TAG, "Transaction successful, host response: ${data.hostResponseCode}")
            try {
                Log.d(TAG, "Notifying callback of success")
                callback.onPaymentComplete(
                    true,
                    "Payment Approved",
                    data.transactionReference ?: "N/A",
                    amount.toString(),
                    currencyCode, transactionData
                )
                Log.d(TAG, "Success callback complete")
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying success to callback", e)
            }
        } else {
            // Unlisted codes keep their number in the message, e.g. 999 gives "Response Code:
            // 999".
            val errorMessage = when (resultCode) {
                100 -> "Transaction not permitted"
                101 -> "Not allowed"
                200 -> "Not found"
                300 -> "TID not available. Please check parameters"
                301 -> "TID required"
                401 -> "Currency not available"
                402 -> "Cashback not allowed"
                403 -> "Cashback not in range"
                500 -> "Declined"
                501 -> "Declined by host"
                502 -> "Declined by card"
                503 -> "Reverted"
                else -> "Response Code: $resultCode"
            }

            Log.e(TAG, "Transaction failed: $errorMessage")
            // Failures go out twice: as error 104 to every registered callback, then to the
            // caller's own callback.
            notifyError(104, errorMessage)
            try {
                Log.d(TAG, "Notifying callback of failure")
                callback.onPaymentComplete(false, errorMessage, "", "", "", transactionData)
                Log.d(TAG, "Failure callback complete")
            } catch (e: Exception) {
                Log.e(TAG, "Error notifying failure to callback", e)
            }
        }
    }

    /**
     * Notify error to all registered callbacks
     */
    fun notifyError(errorCode: Int, errorMessage: String) {
        // beginBroadcast and finishBroadcast must be paired; the loop stops at the first
        // RemoteException, so callbacks after it receive nothing, but finishBroadcast still runs.
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) {
            try {
                val callback = callbacks.getBroadcastItem(i)
                callback.onPaymentComplete(false, errorMessage, "",
                    "",
                    "", transactionData)
            } catch (e: RemoteException) {
                Log.e(TAG, "Error notifying callback", e)
                break
            }
        }
        callbacks.finishBroadcast()
    }

    /**
     * Fails the request at once instead of waiting for a rebind: the caller is told the service is
     * restarting and has to send the request again, while binding is posted to the main thread.
     */
    private fun isPaymentServiceAvailable(callback: IPaymentCallback): Boolean {
        if (psaServicesManager.paymentService == null) {
            Log.e(TAG, "Payment service is null, cannot process transaction")
            callback.onPaymentComplete(false, "Payment service unavailable, restarting service...", "", "",
                "", transactionData)
            Log.d(TAG, "Attempting to rebind to PSA services")
            serviceHandler.post {
                psaServicesManager.bindPSAServices()
            }
            return false
        }
        return true
    }

    private fun isCurrencyCodeValid(currencyCode: String, callback: IPaymentCallback): Boolean {
        Log.d(TAG, "Validating currency code: $currencyCode")
        // The regex accepts exactly three uppercase ASCII letters: "USD" passes, while "usd" and
        // "US" fail. Passing does not prove that the code exists, because Currency.getInstance
        // rejects unknown codes later.
        if (currencyCode.length != 3 || !Regex("[A-Z]{3}").matches(currencyCode)) {
            Log.e(TAG, "Invalid currency format: $currencyCode")
            notifyError(103, "Invalid currency format. Expected ISO 4217 alpha code (e.g. USD, ZWL)")
            callback.onPaymentComplete(
                false,
                "Invalid currency format. Expected ISO 4217 alpha code (e.g. USD, ZWL)",
                "",
                "",
                "",
                transactionData
            )
            return false
        }
        return true
    }

    /**
     * Assumes isPaymentServiceAvailable has already passed, since paymentService is dereferenced
     * with !! below; a null at that point becomes a NullPointerException, which the last catch
     * reports as "Payment failed".
     */
    private fun processCardTransaction(tranAction: String, amount: Double, currencyCode: String, callback: IPaymentCallback) {
        Log.d(TAG, "Processing card transaction for tran type: $tranAction")
        try {
            val paymentService = psaServicesManager.paymentService
            val tid = psaServicesManager.tid

            // These fields are set before the listener is added and pay is called, so a result
            // that arrives right after pay already finds the right caller.
            currentCallback = callback
            currentAmount = amount
            currentCurrencyCode = currencyCode

            Log.d(TAG, "Creating transaction request with TID: $tid")

            val request = TransactionRequest().apply {
                action = tranAction
                // valueOf uses the Double's shortest decimal form, and HALF_EVEN then rounds to
                // cents: 12.345 becomes 12.34, 12.355 becomes 12.36, and 10.0 becomes 10.00.
                this.amount = BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_EVEN)
                this.tid = tid
                // Currency.getInstance throws IllegalArgumentException for a code it does not
                // know, and the outer catch turns that into error 103 and an invalid-currency
                // reply.
                this.currency = Currency.getInstance(currentCurrencyCode)
            }

            Log.d(TAG, "Adding transaction listener to payment service")
            try {
                // The same listener object is added again on every request.
                paymentService!!.addOnTransactionResultListener(transactionListener)
                Log.d(TAG, "Listener added successfully")
            } catch (e: DeadObjectException) {
                Log.e(TAG, "DeadObjectException when adding listener", e)
                callback.onPaymentComplete(false, "Payment service died, restarting service...", "", "",
                    "", transactionData)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add listener", e)
                // Rethrown exceptions leave this inner try and reach the outer catches, so a
                // RemoteException ends as "Payment failed" and an IllegalArgumentException as an
                // invalid-currency reply.
                throw e
            }

            Log.d(TAG, "Executing payment transaction")

            val payResultCode = try {
                paymentService!!.pay(request).also {
                    Log.d(TAG, "Initial payment result code: $it")
                }
            } catch (e: DeadObjectException) {
                Log.e(TAG, "DeadObjectException when executing payment", e)
                callback.onPaymentComplete(false, "Payment service died, restarting service...", "", "",
                    "", transactionData)
                return
            } catch (e: Exception) {
                Log.e(TAG, "Exception during payment execution", e)
                throw e
            }

            Log.w("ResultCode", "ResultCode: $payResultCode")

            // The value pay returns is only the start status: a nonzero value fails the request
            // now with null data, so handleTransactionResult takes its failure branch, while 0
            // means the outcome will come through transactionListener.
            if (payResultCode != 0) {
                Log.w(TAG, "Payment returned non-success code immediately: $payResultCode")
                handleTransactionResult(payResultCode, data = null, amount, currencyCode, callback)
                return
            }

            Log.d(TAG, "Payment initiated successfully, waiting for completion via listener")

        } catch (e: RemoteException) {
            Log.e(TAG, "Remote exception during payment", e)
            callback.onPaymentComplete(false, "Payment failed: ${e.message}", "", "",
                "", transactionData)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Invalid currency code: $currencyCode", e)
            notifyError(103, "Invalid currency code: $currencyCode")
            callback.onPaymentComplete(false, "Invalid currency code: $currencyCode", "", "",
                "", transactionData)
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception during payment", e)
            callback.onPaymentComplete(false, "Payment failed: ${e.message}", "", "",
                "", transactionData)
        }
    }

    /**
     * Needs both a batch service and a non-empty TID; otherwise the caller gets -1 with an empty
     * result list and nothing is sent to the payment app.
     */
    private fun handleBatchClose(callback: IBatchOperations.IBatchCallback) {
        Log.d("HomeScreenService", "handleBatchClose called")

        val batchService = psaServicesManager.batchService
        val tid = psaServicesManager.tid

        if (batchService == null || tid.isNullOrEmpty()) {
            val errorMessage = "Batch service or TID not available"
            Log.e("HomeScreenService", errorMessage)
            callback.onBatchRequestResult(-1, arrayListOf(), transactionData)
            return
        }

        val batchListener = object : OnBatchCloseResultListener.Stub() {
            // The payment app keeps every listener added, so this one also hears later closes;
            // it answers only the close it was made for.
            private var answered = false

            override fun onCompleted(resultCode: Int, results: List<BatchCloseResult>?) {
                if (answered) return
                answered = true
                try {
                    Log.d("HomeScreenService", "Starting conversion")
                    // A null result list becomes an empty one, so the caller always receives a
                    // list.
                    val batchResults = results
                        ?.map { convertBatchResultToBundle(it) }
                        ?.toMutableList()
                        ?: arrayListOf()

                    val isSuccess = resultCode == 0
                    val message = getBatchResultMessage(resultCode)

                    // The raw result list's string form and the code are written into the shared
                    // transactionData before the reply, so both travel with it.
                    transactionData.putString("batchResult", results.toString())
                    transactionData.putInt("resultCode", resultCode)

                    Log.d("HomeScreenService", "Batch close complete: $message")

                    // The caller is answered before the report prints, so a report failure in
                    // handlePostBatchActions is only logged and never reaches the caller.
                    callback.onBatchRequestResult(resultCode, batchResults, transactionData)

                    if (isSuccess) {
                        handlePostBatchActions(tid)
                    }
                } catch (e: Exception) {
                    // answered was already set, so after this exception is logged this listener
                    // sends no further reply.
                    Log.e("HomeScreenService", "Error in batch close listener", e)
                }
            }
        }

        try {
            // The listener is added before closeBatch runs, so a result delivered during or right
            // after that call is not missed.
            batchService.addBatchCloseListener(batchListener)

            val batchRequest = BatchCloseRequest(
                tid,
                setOf("com.alnolix.payment.batch.type.BATCH")
            )

            val result = batchService.closeBatch(batchRequest)
            // A nonzero return means the close did not start: the caller gets that code with an
            // empty list at once, while a 0 return leaves the reply to batchListener.
            if (result != 0) {
                Log.e("HomeScreenService", "Batch close failed immediately: $result")
                getBatchResultMessage(result)
                callback.onBatchRequestResult(result, arrayListOf(), transactionData)
            }
        } catch (e: Exception) {
            Log.e("HomeScreenService", "Error during batch close", e)
            callback.onBatchRequestResult(-1, arrayListOf(), transactionData)
        }
    }

    /**
     * Builds one nested bundle per currency total, keyed "total_" plus the currency's string form,
     * e.g. "total_EUR"; if two totals share a currency string, only the later one is kept. Amounts
     * are stored as strings and counts as ints.
     */
    private fun convertBatchResultToBundle(result: BatchCloseResult): Bundle {
        val totalBundle = Bundle().apply {
            result.totals.forEach { total: TotalsResult ->
                val currencyBundle = Bundle().apply {
                    putString("currency", total.currency.toString())
                    putInt("transactionNum", total.transactionNum)
                    putString("debitAmount", total.debitAmount.toString())
                    putInt("debitNum", total.debitNum)
                    putString("creditAmount", total.creditAmount.toString())
                    putInt("creditNum", total.creditNum)
                    putString("cancelledAmount", total.cancelledAmount.toString())
                    putInt("cancelledNum", total.cancelledNum)
                    putString("cashbackAmount", total.cashbackAmount.toString())
                    putInt("cashbackNum", total.cashbackNum)
                }
                putBundle("total_${total.currency}", currencyBundle)
            }
        }

        return Bundle().apply {
            // "resultCode" holds the string form of the results map's values, not a single number.
            putString("resultCode", result.results.values.toString())
            putBundle("totals", totalBundle)
            putString("terminalId", result.tid)
        }.also {
            Log.d("HomeScreenService", "convertBatchResultToBundle: $it")
        }
    }

    /**
     * Used for logging; any code other than the four listed becomes "Unknown error: " plus the
     * code.
     */
    private fun getBatchResultMessage(resultCode: Int): String {
        return when (resultCode) {
            0 -> "Batch closed successfully"
            300 -> "TID is not available"
            301 -> "Batch type is not available"
            303 -> "Batch is not opened"
            else -> "Unknown error: $resultCode"
        }
    }

    private fun handlePostBatchActions(tid: String) {
        try {
            // Runs only after a close result of 0; the batch service is read again and
            // dereferenced with !!, so any failure here, a null included, is caught and logged.
            psaServicesManager.batchService!!.printReport(ReportParameters(tid, "FULL"))
            Log.d("HomeScreenService", "Generated Batch report")
        } catch (e: Exception) {
            Log.e("HomeScreenService", "Error generating batch report", e)
        }
    }

    /**
     * Exposes only closeBatch; because the class is inner, it reaches this service's
     * psaServicesManager and transactionData.
     */
    inner class BatchBinder : IBatchOperations.Stub() {
        override fun closeBatch(callback: IBatchOperations.IBatchCallback) {
            handleBatchClose(callback)
        }
    }
}
