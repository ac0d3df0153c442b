package com.drabevo.ingenico.android.home.services

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import com.alnolix.android.device.printer.api.Printer
import com.alnolix.service.batch.BatchService
import com.alnolix.service.payment.PaymentService
import com.alnolix.service.payment.TidInfo

/**
 * Holds the bindings to the payment, batch and printer services in the com.alnolix.aecr package
 * and exposes their AIDL interfaces.
 */
class PSAServicesManager {

    private val paymentServiceConnection = PaymentServiceConnection()
    private val batchServiceConnection = BatchServiceConnection()
    private val printerServiceConnection = PrinterServiceConnection()

    // AIDL interfaces for the payment, batch and printer services
    var paymentService: PaymentService? = null
        /**
         * Written only by the connection callbacks and the unbind calls. Callers must null-check it,
         * because it is null until connected and again after a disconnect, dead binding, null
         * binding or unbind.
         */
        private set
    var batchService: BatchService? = null
        private set
    var printerService: Printer? = null
        private set

    // TID, loaded from the Payment service on first access
    var tid: String = ""
        get() {
            // Initialize the TID if it hasn't been set yet
            if (field.isEmpty()) {
                // Every read while the field is empty makes a remote query. When the payment
                // service is not yet connected, each such read also sends ERROR_TID_INIT.
                initializeTid()
            }
            return field
        }
        private set

    private lateinit var serviceHandler: Handler
    private lateinit var homeScreenService: HomeScreenService

    // Service binding tracking
    private var paymentServiceBindInProgress = false
    private var batchServiceBindInProgress = false
    private var printerServiceBindInProgress = false


    private var paymentServiceBindAttempts = 0
    private var batchServiceBindAttempts = 0
    private var printerServiceBindAttempts = 0

    /**
     * Must run before any bind, unbind, notifyError or tid read. Those use the lateinit properties
     * below and would otherwise throw UninitializedPropertyAccessException.
     */
    fun init(homeScreenService : HomeScreenService, serviceHandler: Handler) {
        this.homeScreenService = homeScreenService
        this.serviceHandler = serviceHandler
    }

    /**
     * Binds to the Payment, Batch and Printer services
     */
    fun bindPSAServices() {
        // Bind to payment service
        startBindPaymentService()
        // Bind to batch service
        startBindBatchService()
        // Bind Printer service
        startBindPrinterService()
    }

    /**
     * Posts a bind attempt for the batch service on the service handler,
     * skipping it if a bind is already in progress
     */
    fun startBindBatchService() {
        Log.d(TAG, "startBindBatchService called")
        serviceHandler.post {
            // The flag is cleared only on connection, on a null binding, when already bound, when
            // attempts run out, or on an exception. While it is set, later start calls are
            // ignored. Resetting the count gives each accepted start a full MAX_BIND_ATTEMPTS.
            if (!batchServiceBindInProgress) {
                batchServiceBindInProgress = true
                batchServiceBindAttempts = 0
                bindBatchService()
            } else {
                Log.d(TAG, "Bind to Batch service already in progress, doing nothing")
            }
        }
    }

    /**
     * Posts a bind attempt for the payment service on the service handler,
     * skipping it if a bind is already in progress
     */
    fun startBindPaymentService() {
        Log.d(TAG, "startBindPaymentService called")
        serviceHandler.post {
            if (!paymentServiceBindInProgress) {
                paymentServiceBindInProgress = true
                paymentServiceBindAttempts = 0
                bindPaymentService()
            } else {
                Log.d(TAG, "Bind to Payment service already in progress, doing nothing")
            }
        }
    }

    /**
     * Posts a bind attempt for the printer service on the service handler,
     * skipping it if a bind is already in progress
     */
    fun startBindPrinterService() {
        Log.d(TAG, "startBindPrinterService called")
        serviceHandler.post {
            if (!printerServiceBindInProgress) {
                printerServiceBindInProgress = true
                printerServiceBindAttempts = 0
                bindPrinterService()
            } else {
                Log.d(TAG, "Bind to Printer service already in progress, doing nothing")
            }
        }
    }


    /**
     * Binds to the payment service, retrying on failure
     */
    fun bindPaymentService() {
        // Counted before any check. With MAX_BIND_ATTEMPTS = 3, attempts 1 and 2 schedule a retry
        // and attempt 3 gives up. That is at most 3 bindService calls over 2 × 3000 ms = 6000 ms.
        paymentServiceBindAttempts++
        Log.d(TAG, "bindPaymentService called, attempt #$paymentServiceBindAttempts")
        
        try {
            if (paymentService != null) {
                Log.d(TAG, "Already bound to Payment service, skipping bind")
                paymentServiceBindInProgress = false
                return
            }

            val intent = Intent().apply {
                action = "com.alnolix.service.payment.PAYMENT_SERVICE"
                setPackage("com.alnolix.aecr")
            }

            Log.d(TAG, "Binding to Payment service with intent: $intent")
            
            // Drop any previous binding before binding again
            try {
                // Unbinding first keeps the same connection object from being registered twice.
                // unbindService throws IllegalArgumentException when the connection is not
                // registered, which only means there was nothing to drop.
                homeScreenService.unbindService(paymentServiceConnection)
                Log.d(TAG, "Unbinding previous Payment service connection before binding")
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "No previous binding to unbind for Payment service")
            }
            
            val bindResult = homeScreenService.bindService(intent, paymentServiceConnection, Context.BIND_AUTO_CREATE)

            if (!bindResult) {
                Log.e(TAG, "bindService for Payment service returned false")
                notifyError(ERROR_BIND_FAILED, "Failed to bind to Payment service")
                
                if (paymentServiceBindAttempts < MAX_BIND_ATTEMPTS) {
                    Log.d(TAG, "Will retry binding to Payment service in $BIND_RETRY_DELAY_MS milliseconds")
                    // Calls bindPaymentService directly, not startBindPaymentService, so the
                    // attempt count carries over and the in-progress flag stays set during the
                    // wait.
                    serviceHandler.postDelayed({
                        bindPaymentService()
                    }, BIND_RETRY_DELAY_MS)
                } else {
                    Log.e(TAG, "Exceeded maximum bind attempts ($MAX_BIND_ATTEMPTS) for Payment service")
                    paymentServiceBindInProgress = false
                }
                return
            }

            Log.d(TAG, "Successfully requested service binding for Payment service")
        } catch (e: Exception) {
            Log.e(TAG, "Error binding to Payment service", e)
            notifyError(ERROR_BIND_FAILED, "Failed to bind to Payment service: ${e.message}")
            paymentServiceBindInProgress = false
        }
    }

    /**
     * Binds to the batch service, retrying on failure
     */
    fun bindBatchService() {
        batchServiceBindAttempts++
        Log.d(TAG, "bindBatchService called, attempt #$batchServiceBindAttempts")
        
        try {
            if (batchService != null) {
                Log.d(TAG, "Already bound to Batch service, skipping bind")
                batchServiceBindInProgress = false
                return
            }

            // Bind to batch service
            val bindToBatchService = Intent().apply {
                action = "com.alnolix.service.batch.BATCH_SERVICE"
                setPackage("com.alnolix.aecr")
            }

            Log.d(TAG, "Binding to Batch service with intent: $bindToBatchService")
            
            // Drop any previous binding before binding again
            try {
                homeScreenService.unbindService(batchServiceConnection)
                Log.d(TAG, "Unbinding previous Batch service connection before binding")
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "No previous binding to unbind for Batch service")
            }
            
            val bindResult = homeScreenService.bindService(bindToBatchService, batchServiceConnection, Context.BIND_AUTO_CREATE)

            if (!bindResult) {
                Log.e(TAG, "bindService for Batch service returned false")
                notifyError(ERROR_BIND_FAILED, "Failed to bind to Batch service")
                
                if (batchServiceBindAttempts < MAX_BIND_ATTEMPTS) {
                    Log.d(TAG, "Will retry binding to Batch service in $BIND_RETRY_DELAY_MS milliseconds")
                    serviceHandler.postDelayed({
                        bindBatchService()
                    }, BIND_RETRY_DELAY_MS)
                } else {
                    Log.e(TAG, "Exceeded maximum bind attempts ($MAX_BIND_ATTEMPTS) for Batch service")
                    batchServiceBindInProgress = false
                }
                return
            }

            Log.d(TAG, "Successfully requested service binding for Batch service")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind to Batch service", e)
            notifyError(ERROR_BIND_FAILED, "Failed to bind to Batch service: ${e.message}")
            batchServiceBindInProgress = false
        }
    }

    /**
     * Binds to the printer service, retrying on failure
     */
    fun bindPrinterService() {
        printerServiceBindAttempts++
        Log.d(TAG, "bindPrinterService called, attempt #$printerServiceBindAttempts")
        
        try {
            if (printerService != null) {
                Log.d(TAG, "Already bound to Printer service, skipping bind")
                printerServiceBindInProgress = false
                return
            }
            val bindToPrinterService = Intent().apply {
                action = "com.alnolix.android.device.PRINTER"
                setPackage("com.alnolix.aecr")
            }
            Log.d(TAG, "Binding to Printer service with intent: $bindToPrinterService")


            // Drop any previous binding before binding again
            try {
                homeScreenService.unbindService(printerServiceConnection)
                Log.d(TAG, "Unbinding previous Printer service connection before binding")
            } catch (e: IllegalArgumentException) {
                Log.d(TAG, "No previous binding to unbind for Printer service")
            }
            
            val bindResult = homeScreenService.bindService(bindToPrinterService, printerServiceConnection, Context.BIND_AUTO_CREATE)
            if (!bindResult) {
                Log.e(TAG, "bindService for Printer service returned false")
                notifyError(ERROR_BIND_FAILED, "Failed to bind to Printer service")
                
                if (printerServiceBindAttempts < MAX_BIND_ATTEMPTS) {
                    Log.d(TAG, "Will retry binding to Printer service in $BIND_RETRY_DELAY_MS milliseconds")
                    serviceHandler.postDelayed({
                        bindPrinterService()
                    }, BIND_RETRY_DELAY_MS)
                } else {
                    Log.e(TAG, "Exceeded maximum bind attempts ($MAX_BIND_ATTEMPTS) for Printer service")
                    printerServiceBindInProgress = false
                }
                return
            }
            Log.d(TAG, "Successfully requested service binding for Printer service")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to bind to Printer service", e)
            notifyError(ERROR_BIND_FAILED, "Failed to bind to Printer service: ${e.message}")
            printerServiceBindInProgress = false
        }
    }

    fun unbindPSAServices() {
        unbindPaymentService()
        unbindBatchService()
        unbindPrinterService()
    }

    /**
     * Unbinds from the payment service
     */
    fun unbindPaymentService() {
        // Also runs while paymentService is null, such as while a bind is pending or after a
        // disconnect, because the connection can still be registered. The interface is dropped
        // so that a later bind connects afresh.
        try {
            homeScreenService.unbindService(paymentServiceConnection)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "No binding to unbind for Payment service")
        }
        paymentService = null
    }

    /**
     * Unbinds from the batch service
     */
    fun unbindBatchService() {
        try {
            homeScreenService.unbindService(batchServiceConnection)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "No binding to unbind for Batch service")
        }
        batchService = null
    }

    fun unbindPrinterService() {
        try {
            homeScreenService.unbindService(printerServiceConnection)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "No binding to unbind for Printer service")
        }
        printerService = null
    }
    /**
     * Initializes the TID from the first entry reported by the payment service
     */
    fun initializeTid() {
        Log.d(TAG, "Initializing TID")
        // Cleared first so that a failed lookup leaves tid empty and the next read of tid retries.
        // A TID from an earlier connection is dropped as well.
        tid = ""

        try {
            // Validate Payment Service
            if (paymentService == null) {
                Log.e(TAG, "Cannot initialize TID, Payment service is null")
                notifyError(ERROR_TID_INIT, "Cannot initialize TID, Payment service is null")
                return
            }

            // Retrieve available TIDs
            val tids: List<TidInfo>? = paymentService?.tids

            Log.d(TAG, "Retrieved TIDs: ${tids?.size ?: 0}")

            // Check if TID list is valid and not empty
            if (tids.isNullOrEmpty()) {
                Log.e(TAG, "No TIDs available")
                notifyError(ERROR_NO_TID, "No TID available")
                return
            }

            // tids is non-empty here, but the first entry's tid can still be null, which is
            // reported as no TID. Later entries are never considered.
            val firstTid = tids.firstOrNull()?.tid
            if (firstTid == null) {
                Log.e(TAG, "First TID is null")
                notifyError(ERROR_NO_TID, "No TID available")
                return
            }

            tid = firstTid
            Log.d(TAG, "TID initialized: $tid")

        } catch (e: RemoteException) {
            Log.e(TAG, "RemoteException during TID initialization", e)
            notifyError(ERROR_TID_INIT, "TID Initialization Error: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception during TID initialization", e)
            notifyError(ERROR_TID_INIT, "TID Initialization Error: ${e.message}")
        }
    }

    /**
     * Forwards errors to the home screen service
     */
    fun notifyError(errorCode: Int, errorMessage: String) {
        homeScreenService.notifyError(errorCode, errorMessage)
    }

    /**
     * Service connection for payment service
     */
    inner class PaymentServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "onServiceConnected called for: $name")
            
            try {
                paymentService = PaymentService.Stub.asInterface(service)
                Log.d(TAG, "Connected to Payment service successfully")
                // Cleared once the interface is stored, so a later start call reaches
                // bindPaymentService and returns early as already bound.
                paymentServiceBindInProgress = false

                // Try to initialize TID automatically
                initializeTid()
            } catch (e: Exception) {
                Log.e(TAG, "Error in onServiceConnected for: $name", e)
                notifyError(ERROR_SERVICE_INIT, "Error connecting to Payment service: ${e.message}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.w(TAG, "onServiceDisconnected called for: $name")
            paymentService = null
            
            // Notify about disconnection and try to rebind
            notifyError(ERROR_SERVICE_DISCONNECTED, "Payment service disconnected")
            Log.d(TAG, "Attempting to rebind to Payment service")
            // After onServiceDisconnected the Android binding is still registered. Because
            // paymentService is now null, bindPaymentService unbinds that registration before
            // binding afresh.
            startBindPaymentService()
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.e(TAG, "onBindingDied called for: $name")
            // Android will not reconnect a binding after onBindingDied, so the payment service
            // stays null until startBindPaymentService is called again.
            paymentService = null
            
            // Notify only, no automatic rebind
            notifyError(ERROR_BINDING_DIED, "Payment service binding died")
        }

        override fun onNullBinding(name: ComponentName?) {
            Log.e(TAG, "onNullBinding called for: $name")
            paymentService = null
            paymentServiceBindInProgress = false
            
            notifyError(ERROR_NULL_BINDING, "Payment service returned null binding")
        }
    }

    /**
     * Error codes passed to HomeScreenService.notifyError. 100 is shared by all three disconnects,
     * and 101 by both no-TID cases.
     */
    private companion object {
        private const val TAG = "PSAServicesManager"

        // Service binding constants
        private const val MAX_BIND_ATTEMPTS = 3
        /**
         * Fixed delay between attempts, with no backoff.
         */
        private const val BIND_RETRY_DELAY_MS = 3000L

        // Error codes
        private const val ERROR_NO_TID = 101
        private const val ERROR_TID_INIT = 102
        private const val ERROR_SERVICE_DISCONNECTED = 100
        private const val ERROR_BIND_FAILED = 106
        private const val ERROR_BINDING_DIED = 107
        private const val ERROR_NULL_BINDING = 108
        private const val ERROR_SERVICE_INIT = 109


    }

    /**
     * Service connection for batch service
     */
    inner class BatchServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "onServiceConnected called for: $name")
            
            try {
                batchService = BatchService.Stub.asInterface(service)
                Log.d(TAG, "Connected to Batch service successfully")
                // Payment and batch bind in parallel, so this can run before the payment service
                // connects. The TID is then left to the payment connection.
                batchServiceBindInProgress = false

                // Try to initialize TID from the payment service
                if (paymentService != null) initializeTid()
            } catch (e: Exception) {
                Log.e(TAG, "Error within onServiceConnected for: $name", e)
                notifyError(ERROR_SERVICE_INIT, "Error connecting to Batch service: ${e.message}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "onServiceDisconnected called for: $name")
            batchService = null
            
            // Notify about disconnection and try to rebind
            notifyError(ERROR_SERVICE_DISCONNECTED, "Batch service disconnected")
            Log.d(TAG, "Attempting to rebind to Batch service")
            startBindBatchService()
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.e(TAG, "onBindingDied called for: $name")
            batchService = null
            
            // Notify only, no automatic rebind
            notifyError(ERROR_BINDING_DIED, "Batch service binding died")
        }

        override fun onNullBinding(name: ComponentName?) {
            Log.e(TAG, "onNullBinding called for: $name")
            batchService = null
            batchServiceBindInProgress = false
            
            notifyError(ERROR_NULL_BINDING, "Batch service returned null binding")
        }
    }
    inner class PrinterServiceConnection : ServiceConnection {
        /**
         * No try/catch and no TID lookup here, unlike the payment and batch connections. Only the
         * interface is stored.
         */
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            printerService = Printer.Stub.asInterface(service)
            Log.d(TAG, "Connected to Printer service successfully")
            printerServiceBindInProgress = false
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            printerService = null
            Log.w(TAG, "Printer service disconnected")
            notifyError(ERROR_SERVICE_DISCONNECTED, "Printer service disconnected")
            Log.d(TAG, "Attempting to rebind to Printer service")
            startBindPrinterService()
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.e(TAG, "onBindingDied called for: $name")
            printerService = null
            notifyError(ERROR_BINDING_DIED, "Printer service binding died")
            // Unlike payment and batch, the printer rebinds after its binding dies. If no bind is
            // in progress, this starts a fresh set of attempts with the count reset to 0.
            startBindPrinterService()
        }

        override fun onNullBinding(name: ComponentName?) {
            Log.e(TAG, "onNullBinding called for: $name")
            printerService = null
            printerServiceBindInProgress = false
            notifyError(ERROR_NULL_BINDING, "Printer service returned null binding")
            startBindPrinterService()
        }
    }
}
