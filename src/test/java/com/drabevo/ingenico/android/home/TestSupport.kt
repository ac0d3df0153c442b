package com.drabevo.ingenico.android.home

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.drabevo.ingenico.android.home.repo.AppDatabase
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

val app get() = RuntimeEnvironment.getApplication()

/** The host part, then MainActivity as the launcher starts it; each test gets a new database. */
fun launchHome(installPaymentApp: Boolean = true): Pair<TerminalHost, ActivityController<MainActivity>> {
    ReflectionHelpers.setStaticField(AppDatabase::class.java, "instance", null)
    val host = TerminalHost(app, installPaymentApp)
    return host to Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The service's IPaymentSDKManager, the binder that MainViewModel and other apps bind to. */
fun TerminalHost.paymentSdk() = homeScreenService.onBind(Intent()) as IPaymentSDKManager

/** Runs the main looper until the condition holds, while background threads (Room's) do their part. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    error("condition not met")
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun Dialog.editTexts(): List<EditText> {
    fun collect(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }
    return collect(window!!.decorView)
}

fun AlertDialog.title() = findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

fun AlertDialog.clickItem(position: Int) {
    listView.performItemClick(null, position, position.toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.items(): List<String> = listView.let { list: ListView ->
    (0 until list.adapter.count).mapNotNull { list.adapter.getItem(it)?.toString() }
}

fun AlertDialog.clickPositive() {
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Enters a PIN in the PIN dialog and waits until the check has done what the condition tells. */
fun enterPin(pin: String, checked: () -> Boolean) {
    val dialog = latestDialog()
    dialog.editTexts().single().setText(pin)
    dialog.clickPositive()
    waitUntil(checked)
}

/** Settings in the bottom bar, then the PIN; waits for the settings dialog or a toast. */
fun MainActivity.openSettings(pin: String = "1234") {
    ShadowToast.reset()
    findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_settings
    val pinDialog = latestDialog()
    enterPin(pin) { latestToast() != null || ShadowDialog.getLatestDialog() !== pinDialog }
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** A payment callback as another app passes it, keeping what it was told, called directly or through its binder. */
class PaymentResult : IPaymentCallback.Stub() {
    var success: Boolean? = null
    var message: String? = null
    var rrn: String? = null
    var amount: String? = null
    var currency: String? = null

    override fun onPaymentComplete(success: Boolean, message: String, rrn: String, amount: String, currencyCode: String, bundle: Bundle?) {
        this.success = success
        this.message = message
        this.rrn = rrn
        this.amount = amount
        this.currency = currencyCode
    }
}
