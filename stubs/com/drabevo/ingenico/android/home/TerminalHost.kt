/*
 * Host part: what a real terminal does for the app and Robolectric does not. It creates
 * HomeScreenService and hands its binder to binds on its intent (Android starts a service that the
 * manifest declares when an app binds to it), installs the payment app stand-in under
 * com.alnolix.aecr with a launch activity and hands its services to PSAServicesManager's binds,
 * and registers the telephony carriers provider stand-in.
 */
package com.drabevo.ingenico.android.home

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.alnolix.aecr.PaymentAppStandIn
import com.drabevo.ingenico.android.home.services.HomeScreenService
import com.drabevo.ingenico.android.home.services.PSAServicesManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class TerminalHost(private val app: Application, installPaymentApp: Boolean = true) {
    val paymentApp = PaymentAppStandIn()
    val carriers: CarriersProviderStandIn = Robolectric.setupContentProvider(CarriersProviderStandIn::class.java, "telephony")
    val psaServicesManager = PSAServicesManager()
    val homeScreenService: HomeScreenService

    init {
        // On Android, unbindService never calls onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        if (installPaymentApp) installPaymentApp()
        val intent = Intent("com.drabevo.ingenico.android.home.HOMESCREEN_SERVICE").setPackage(app.packageName)
        homeScreenService = ServiceController.of(HomeScreenService(psaServicesManager), intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, HomeScreenService::class.java), homeScreenService.onBind(intent)
        )
    }

    private fun installPaymentApp() {
        installLaunchableApp(app, PaymentAppStandIn.PACKAGE, "Payment app")
        paymentApp.servicesByAction.forEach { (action, binder) ->
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(action).setPackage(PaymentAppStandIn.PACKAGE),
                ComponentName(PaymentAppStandIn.PACKAGE, action),
                binder
            )
        }
    }

    /** Runs the main looper until the payment app's three services are bound and the TID is read. */
    fun awaitPaymentApp() {
        repeat(100) {
            with(psaServicesManager) {
                if (paymentService != null && batchService != null && printerService != null && tid.isNotEmpty()) return
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        error("The payment app's services were not bound")
    }
}

/** Installs a package with a launch activity, as an app installed on the terminal. */
fun installLaunchableApp(app: Application, packageName: String, label: String) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    val launcher = ComponentName(packageName, "$packageName.MainActivity")
    packageManager.addActivityIfNotPresent(launcher)
    packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_LAUNCHER)
    })
}
