/*
 * Checks the settings dialog reached through the PIN. Bluetooth opens system settings. Wi-Fi asks
 * for location permission, scans, lists the networks and connects through a network callback.
 * Mobile Data writes an APN row and marks it preferred. Broadcasts, permission answers, network
 * callbacks and activity results are driven by hand through Robolectric shadows, and the main
 * looper is idled so the activity's handlers run before each assertion.
 */
package com.drabevo.ingenico.android.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun bluetoothOpensSystemSettingsAndSaysSoOnReturn() {
        val activity = launchHome().second.get()
        activity.openSettings()
        val dialog = latestDialog()
        assertEquals(listOf("Bluetooth", "Wi-Fi", "Mobile Data", "Change PIN"), dialog.items())
        // The version text is the list's last child, shown after the four items.
        val footer = dialog.listView.let { it.getChildAt(it.childCount - 1) as TextView }
        assertEquals("Version 1.5.2-RELEASE", footer.text)

        dialog.clickItem(0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.intent.action)
        // 1002 is the request code for a system settings screen; even a cancelled return produces
        // the toast.
        assertEquals(1002, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Returned to app", latestToast())
    }

    /**
     * Sets only the SSID; the other fields keep their defaults.
     */
    private fun scanResult(ssid: String) = ScanResult().apply { SSID = ssid }


    private fun scanFinished(updated: Boolean) {
        // Sends the scan-finished broadcast; EXTRA_RESULTS_UPDATED false stands for a failed scan.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wifiAsksForLocationScansListsNetworksOnceAndConnects() {
        val activity = launchHome().second.get()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

        activity.openSettings()
        latestDialog().clickItem(1)
        // Without the permission, the activity first asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Grants the permission in the shadow, then calls onRequestPermissionsResult directly with
        // request code 100, so the activity goes on to scan.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Duplicates and empty SSIDs are dropped: "Cafe" twice and "" reduce to Cafe and Office,
        // in first-seen order.
        shadowOf(wifi).setScanResults(listOf(scanResult("Cafe"), scanResult(""), scanResult("Cafe"), scanResult("Office")))
        scanFinished(updated = true)
        val networks = latestDialog()
        assertEquals(listOf("Cafe", "Office"), networks.items())

        // After that reduction, position 1 is Office.
        networks.clickItem(1)
        val password = latestDialog()
        assertEquals("Enter password for Office", password.title())
        password.editTexts().single().setText("secret-passphrase")
        password.clickPositive()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Connecting registers exactly one network callback; onAvailable and onUnavailable each
        // give their own toast.
        val callback = connectivity.networkCallbacks.single()
        callback.onAvailable(ShadowNetwork.newInstance(7))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Connected to Office", latestToast())
        callback.onUnavailable()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Failed to connect to Office", latestToast())

        shadowOf(wifi).setScanResults(emptyList())
        activity.openSettings()
        latestDialog().clickItem(1)
        // With updated=false, the scan counts as failed and the networks dialog is replaced by a
        // toast.
        scanFinished(updated = false)
        assertEquals("Wi-Fi scan failed", latestToast())
    }

    @Test
    fun mobileDataStoresThePreferredApnOnlyWithBothFieldsAndASim() {
        val (host, controller) = launchHome()
        val activity = controller.get()
        // Opens Mobile Data (item 2), fills both fields and saves; toasts are reset so latestToast
        // shows only this save.
        fun saveApn(name: String, apn: String) {
            activity.openSettings()
            latestDialog().clickItem(2)
            val dialog = latestDialog()
            dialog.findViewById<TextView>(R.id.editApnName)!!.text = name
            dialog.findViewById<TextView>(R.id.editApn)!!.text = apn
            ShadowToast.reset()
            dialog.clickPositive()
        }

        // An APN of only spaces counts as empty, so blank input is refused like missing input.
        saveApn("Terminal data", "  ")
        assertEquals("Please fill both fields", latestToast())
        saveApn("Terminal data", "internet.example")
        // No SIM operator is set yet, so nothing is written.
        assertEquals("SIM not ready", latestToast())
        assertTrue(host.carriers.rows.isEmpty())

        // The operator "64304" is split into MCC "643" (the first three digits) and MNC "04" (the
        // rest), and also kept whole as numeric.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimOperator("64304")
        saveApn("Terminal data", "internet.example")
        assertEquals("APN set successfully!", latestToast())
        val row = host.carriers.rows.single()
        assertEquals(listOf("Terminal data", "internet.example", "643", "04", "64304"),
            listOf("name", "apn", "mcc", "mnc", "numeric").map { row.getAsString(it) })
        // The preferred APN points at the new row's _id.
        assertEquals(row.getAsInteger("_id"), host.carriers.preferredApnId)

        // A second save adds a new row rather than changing the first, and the preferred APN moves
        // to it.
        saveApn("Backup data", "internet.example")
        assertEquals(host.carriers.rows[1].getAsInteger("_id"), host.carriers.preferredApnId)
    }
}
