/*
 * Holds a single bind to the home screen service for the life of the view model and releases it
 * when the view model is cleared. bindHomeScreenService starts the bind and uses two flags to stop
 * repeat requests. The connection callbacks update those flags as the system reports progress, and
 * onCleared unbinds if either flag is set.
 */
package com.drabevo.ingenico.android.home.view_model

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.AndroidViewModel

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private var isBound = false
    /**
     * True from a successful bind request until onServiceConnected; a refused or throwing
     * bindService leaves it false.
     */
    private var isConnecting = false

    /** Callbacks for Service connection */
    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "Connected to Home Screen service")
            isBound = true
            isConnecting = false
        }

        // After a disconnect both flags are false, so a later bindHomeScreenService call issues a
        // new bind.
        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "Disconnected from Home Screen service")
            isBound = false
        }

        override fun onBindingDied(name: ComponentName?) {
            Log.d(TAG, "onBindingDied for: $name")
        }

        override fun onNullBinding(name: ComponentName?) {
            Log.d(TAG, "onNullBinding for: $name")
        }
    }

    fun bindHomeScreenService() {
        Log.d(TAG, "bindHomeScreenService called")

        // If we are connecting or have already connected to the service then do nothing
        if (isConnecting) {
            Log.d(TAG, "Connection to HomeScreen service already in progress, doing nothing")
            return
        }
        if (isBound) {
            Log.d(TAG, "Already bound to HomeScreen service, doing nothing")
            return
        }
        isConnecting = true
        try {
            val intent = Intent("com.drabevo.ingenico.android.home.HOMESCREEN_SERVICE")
            intent.setPackage("com.drabevo.ingenico.android.home") // Specify the package name of the home screen application (explicit intent)
            Log.d(TAG, "Binding to HomeScreen Service with intent: $intent")
            val bindSuccess = getApplication<Application>().applicationContext.bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
            Log.d(TAG, "Bind to HomeScreen Service result: $bindSuccess")
            // True keeps later calls out until the service connects; false means the system
            // refused the bind, so a later call may try again.
            isConnecting = bindSuccess
        }
        catch (e: Exception) {
            Log.e(TAG, "Error binding to HomeScreen service", e)
            isConnecting = false
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared called")
        // A bind still in progress is also unbound, because bindService registered the connection
        // before onServiceConnected ran.
        if (isBound || isConnecting) {
            try {
                Log.d(TAG, "Unbinding from HomeScreen Service")
                getApplication<Application>().applicationContext.unbindService(serviceConnection)
            } catch (e: Exception) {
                Log.e(TAG, "Error unbinding from HomeScreen service", e)
            }
            isBound = false
        }
        super.onCleared()
    }

}
