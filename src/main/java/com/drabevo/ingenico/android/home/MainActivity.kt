/*
 * Runs a locked-down home screen. It shows a three-column grid of chosen app packages that are
 * kept in shared preferences, and it keeps the system bars hidden. Adding apps and the settings
 * menu are both behind a PIN. The entered PIN is hashed and compared on an IO coroutine with the
 * hash from pinDao, or with the hash of requiredPin when none is stored. The settings menu leads
 * to Bluetooth settings, a Wi-Fi flow (location permission, scan broadcast, network list,
 * password, network request), an APN insert into the telephony provider, or a PIN change. Results
 * from started activities come back through onActivityResult by request code.
 */
package com.drabevo.ingenico.android.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.drabevo.ingenico.android.home.entity.PinEntity
import com.drabevo.ingenico.android.home.repo.AppDatabase
import com.drabevo.ingenico.android.home.utils.HashUtils
import com.drabevo.ingenico.android.home.view_model.MainViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Package names shown in the grid. After startup they are only changed in place (clear,
     * addAll, retainAll), and each change is followed by saveSelectedApps and
     * appAdapter.notifyDataSetChanged.
     */
    val selectedApps = mutableListOf<String>()
    /**
     * Assigned in onCreate; onActivityResult and refreshAppList both call notifyDataSetChanged on
     * it.
     */
    lateinit var appAdapter: AppAdapter
    /**
     * checkPin and showChangePinDialog hash this value each time they need the fallback; it is
     * never written to the database by itself.
     */
    val requiredPin = "1234" // Default PIN until one is saved through Change PIN
    /**
     * Cleared at the start of each showWifiDialog call, filled by the scan receiver, and read by
     * showAvailableNetworksDialog.
     */
    val wifiList: MutableList<ScanResult> = mutableListOf()
    lateinit var wifiManager: WifiManager
    /**
     * Replaced by a new receiver on every showWifiDialog call, so it only refers to the latest
     * scan.
     */
    lateinit var wifiScanReceiver: BroadcastReceiver

    lateinit var mainViewModel: MainViewModel

    /**
     * Checks and requests a custom payment permission with request code 1 before super.onCreate.
     * onRequestPermissionsResult only acts on code 100, so the answer to this request gets no
     * further handling here.
     */
    @SuppressLint("ClickableViewAccessibility", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Log the call to onCreate method
        Log.d("MainActivity", "onCreate called")

        if (ContextCompat.checkSelfPermission(
                this,
                "com.alnolix.payment.permission.MAKE_PAYMENT"
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            println("Requesting permission")
            // Any exception from the request is only logged, so setup carries on without the
            // permission.
            try {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf("com.alnolix.payment.permission.MAKE_PAYMENT"),
                    1
                )
            } catch (e: Exception) {
                Log.e("Permission", "Error: $e")
            }
        }
        // setContentView must come before any findViewById below, or those lookups find nothing.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Init ViewModel
        mainViewModel = ViewModelProvider(this)[MainViewModel::class.java]

        // Just bind once
        mainViewModel.bindHomeScreenService()

        // Hide system bars
        hideSystemBars()

        // Re-hide on visibility change
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // Immersive mode can be left by user gestures, so every visibility change hides the
            // bars again.
            hideSystemBars()
        }

        // Load and display selected apps
        loadSelectedApps()
        // loadSelectedApps has already filled selectedApps, so the adapter's first layout shows
        // the stored packages without a notify call.
        val recyclerView = findViewById<RecyclerView>(R.id.appsRecyclerView)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        appAdapter = AppAdapter(this, selectedApps)
        recyclerView.adapter = appAdapter

        // Search functionality
        val searchView = findViewById<SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting does nothing special because filtering already happens on every text
            // change; null text is filtered as an empty string.
            override fun onQueryTextSubmit(query: String?): Boolean = false
            override fun onQueryTextChange(newText: String?): Boolean {
                appAdapter.filter(newText.orEmpty()) // Filter apps based on search text
                return true
            }
        })

        // FloatingActionButton and other initialization logic...
        val fab = findViewById<FloatingActionButton>(R.id.fabAddApp)
        fab.setOnClickListener {
            showPinDialog("select_apps") // Show PIN dialog and open app selection after successful PIN
        }

        val bottomNavigationView =
            findViewById<BottomNavigationView>(R.id.bottomNavigationView) // Bottom Nav
        // Returning true marks the item as selected; any other item id returns false and is not
        // selected.
        bottomNavigationView.setOnItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.action_settings -> {
                    showPinDialog("settings") // Show PIN dialog and open settings after successful PIN
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Reads the typed PIN when OK is pressed and hands it to checkPin, which runs asynchronously.
     * On a match, the action string is passed unchanged to performActionAfterPin, so it must be
     * one of the strings that method handles. The dialog closes either way; a wrong PIN only shows
     * a toast.
     */
    @SuppressLint("MissingPermission")
    fun showPinDialog(action: String) {
        val db = AppDatabase.getDatabase(this)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enter PIN")

        val input = EditText(this)
        input.inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        builder.setView(input)

        builder.setPositiveButton("OK") { _, _ ->
            val enteredPin = input.text.toString()
            checkPin(enteredPin, db) {
                // On success, perform the action passed in the 'action' parameter
                performActionAfterPin(action)
            }
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Only "settings" and "select_apps" are handled; any other string shows a toast and opens
     * nothing.
     */
    fun performActionAfterPin(action: String) {
        when (action) {
            "settings" -> {
                openSystemSettings() // Open settings screen
            }
            "select_apps" -> {
                openAppSelectionScreen() // Open app selection screen
            }
            else -> {
                Toast.makeText(this, "Unknown action", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun openAppSelectionScreen() {
        // Sends a new ArrayList built from the current selection, so the selection screen starts
        // with the same packages.
        val intent = Intent(this, AppSelectionActivity::class.java).apply {
            putStringArrayListExtra(
                "selectedApps",
                ArrayList(selectedApps)
            ) // Send current selected apps
        }
        // Request code 1001 is the one that onActivityResult uses to replace the selection.
        startActivityForResult(intent, 1001)
    }

    fun openSystemSettings() {
        // Define options that the user can select
        val options =
            arrayOf("Bluetooth", "Wi-Fi", "Mobile Data", "Change PIN")

        // Create an AlertDialog to show the options
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Setting to Open")
        // The which index follows the order of the options array, so reordering or inserting
        // options means changing the when branches to match.
        builder.setItems(options) { _, which ->
            when (which) {
                // Request code 1002 only produces a "Returned to app" toast when the user comes
                // back.
                0 -> {
                    // Bluetooth settings
                    startActivityForResult(
                        Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                        1002
                    )
                }

                1 -> {
                    // Handle Wi-Fi dialog
                    showWifiDialog()
                }

                2 -> {
                    // Mobile data: enter APN details
                    showApnDialog()
                }

                3 -> {
                    // Change PIN
                    showChangePinDialog()
                }
            }
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        // The footer is added after show(); if listView is null the let block is skipped and no
        // footer appears.
        val alertDialog = builder.create()
        alertDialog.show()

        // Add version footer
        alertDialog.listView?.let { listView ->
            val footerView = TextView(this).apply {
                text = "Version 1.5.2-RELEASE"
                gravity = Gravity.CENTER
                setPadding(16, 16, 16, 16)
            }
            listView.addFooterView(footerView)
        }
    }

    /**
     * The three request-code checks are independent. A 1001 result without the selectedApps extra
     * returns early, which cannot skip the other branches because their codes differ.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled selection (any result other than RESULT_OK) leaves the current list
        // untouched.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val selectedAppPackages =
                data?.getStringArrayListExtra("selectedApps") ?: return
            selectedApps.clear()
            selectedApps.addAll(selectedAppPackages)
            saveSelectedApps()
            appAdapter.notifyDataSetChanged()
        }

        // Runs for code 1003 whatever the result code is, dropping any packages that are no longer
        // installed.
        if (requestCode == 1003) {
            refreshAppList()
        }

        if (requestCode == 1002) {
            Toast.makeText(this, "Returned to app", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back from another activity or a settings screen can show the bars again, so they
        // are hidden on every resume.
        hideSystemBars()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
        }
    }

    /**
     * Stored as a string set, so duplicates collapse and list order is not kept; after a reload
     * the order is whatever the set gives back.
     */
    fun saveSelectedApps() {
        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putStringSet("selectedApps", selectedApps.toSet()) // Save the selected apps
        editor.apply()
    }

    fun loadSelectedApps() {
        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // A missing key or a null result both give an empty selection.
        val storedApps = sharedPreferences.getStringSet("selectedApps", setOf()) ?: setOf()
        selectedApps.clear()
        selectedApps.addAll(storedApps)
    }

    /**
     * IMMERSIVE_STICKY lets the user swipe the bars in for a moment; they hide again on their own,
     * and the listeners and callbacks above hide them again too.
     */
    fun hideSystemBars() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }

    /**
     * Only the hash of the new PIN is handed to pinDao. It is a suspend function and is called
     * from the IO coroutine in showChangePinDialog.
     */
    suspend fun savePin(db: AppDatabase, pin: String) {
        val hashedPin = HashUtils.hashPin(pin)
        val pinEntity = PinEntity(pinHash = hashedPin)
        db.pinDao().savePin(pinEntity)
    }

    /**
     * The database read and both hashes run on Dispatchers.IO, and the comparison and callback run
     * on Main so onSuccess can open dialogs or activities. For example, with no stored hash,
     * entering 1234 hashes to the same value as requiredPin, so onSuccess runs.
     */
    fun checkPin(enteredPin: String, db: AppDatabase, onSuccess: () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val storedHash = db.pinDao().getPinHash() ?: HashUtils.hashPin(requiredPin)
            val enteredHash = HashUtils.hashPin(enteredPin)

            withContext(Dispatchers.Main) {
                if (enteredHash == storedHash) {
                    onSuccess()
                } else {
                    Toast.makeText(this@MainActivity, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun showChangePinDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Change PIN")

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(50, 40, 50, 10)
        }

        val currentPinInput = EditText(this).apply {
            hint = "Current PIN"
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val newPinInput = EditText(this).apply {
            hint = "New PIN"
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        val newVerifyPinInput = EditText(this).apply {
            hint = "Verify New PIN"
            inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }

        layout.addView(currentPinInput)
        layout.addView(newPinInput)
        layout.addView(newVerifyPinInput)
        builder.setView(layout)

        val db = AppDatabase.getDatabase(this)

        // Checks run in this order: current PIN, new PIN length, confirmation. The first one that
        // fails shows a toast and stops the coroutine, so nothing is saved.
        builder.setPositiveButton("Save") { _, _ ->
            val enteredCurrentPin = currentPinInput.text.toString()
            // The field text and the current PIN hash are read on the main thread before the IO
            // coroutine starts; only the lookup and the save run in the background.
            val enteredHash = HashUtils.hashPin(enteredCurrentPin)
            val newPin = newPinInput.text.toString()
            val newVerifyPin = newVerifyPinInput.text.toString()

            CoroutineScope(Dispatchers.IO).launch {
                val storedPinHash = db.pinDao().getPinHash() ?: HashUtils.hashPin(requiredPin)

                if (enteredHash != storedPinHash) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "Current PIN is incorrect",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                // Length counts characters: "123" is rejected and "1234" is accepted. The input
                // type asks for digits, but the code checks only the length.
                if (newPin.length < 4) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "New PIN must be at least 4 digits",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                // Compared as plain strings before hashing, so "1234" and "01234" do not match.
                if (newPin != newVerifyPin) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@MainActivity,
                            "New PIN and Confirmation Pin Do Not Match",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                savePin(db, newPin)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "PIN updated successfully", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Keeps only packages that appear in the installed-package list, then saves and redraws. For
     * example, a selection of [a, b] with only a installed becomes [a].
     */
    fun refreshAppList() {
        val installedApps = packageManager.getInstalledPackages(0).map {
            it.packageName
        }

        // Update selectedApps to remove missing apps
        selectedApps.retainAll(installedApps)

        // Save updated selectedApps
        saveSelectedApps()

        appAdapter.notifyDataSetChanged()
    }

    // Show Wi-Fi Dialog
    fun showWifiDialog() {
        // Check location permission
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 100 comes back to onRequestPermissionsResult, which calls
            // showWifiDialog again if permission was granted. The return below stops here until
            // then.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                100
            )
            return
        }

        // Uses the application context to get the Wi-Fi service, not the activity.
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

        // Clears earlier results so one dialog never mixes networks from two scans.
        wifiList.clear()

        // Create BroadcastReceiver
        wifiScanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The receiver unregisters itself first, so it handles a single scan broadcast;
                // another scan needs another showWifiDialog call.
                unregisterReceiver(this)

                // A false or missing EXTRA_RESULTS_UPDATED is treated as a failed scan, and no
                // list is shown.
                val success = intent?.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                if (success == true) {
                    // distinctBy keeps the first result for each SSID, then results with empty
                    // names are dropped. For example, two "Office" entries and one "" entry leave
                    // a single "Office".
                    wifiList.addAll(
                        wifiManager.scanResults
                            .distinctBy { it.SSID } // remove duplicate SSIDs
                            .filter { it.SSID.isNotEmpty() } // remove hidden/empty SSIDs
                    )
                    showAvailableNetworksDialog()
                } else {
                    Toast.makeText(this@MainActivity, "Wi-Fi scan failed", Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Register the receiver
        val intentFilter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // The receiver is registered before startScan so the results broadcast cannot arrive
        // before anyone is listening.
        registerReceiver(wifiScanReceiver, intentFilter)

        // Start Wi-Fi scan
        val success = wifiManager.startScan()
        // A false return here means no broadcast may arrive, so the receiver is dropped.
        if (!success) {
            unregisterReceiver(wifiScanReceiver)
            Toast.makeText(this, "Wi-Fi scan initiation failed", Toast.LENGTH_SHORT).show()
        }
    }


    // Function to connect to the Wi-Fi network
    fun connectToWiFi(password: String, ssid: String) {
        // Create a WifiNetworkSpecifier with the selected SSID and password
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsid(ssid)
            .setWpa2Passphrase(password)
            .build()

        // Create a NetworkRequest with the created specifier
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        val connectivityManager =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // Builds a WPA2-only request for the chosen SSID. On success, bindProcessToNetwork sends
        // all of this process's traffic over that Wi-Fi network. The callbacks post their toasts
        // through runOnUiThread.
        connectivityManager.requestNetwork(
            networkRequest,
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    connectivityManager.bindProcessToNetwork(network)

                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Connected to $ssid", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                // Reports when the requested network could not be provided, for example after a
                // wrong password.
                override fun onUnavailable() {
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "Failed to connect to $ssid",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }


    fun askForWifiPassword(ssid: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Enter password for $ssid")

        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(input)

        // The password is passed exactly as typed, including an empty string, with no check of its
        // length.
        builder.setPositiveButton("Connect") { _, _ ->
            val password = input.text.toString()
            connectToWiFi(password, ssid)
        }

        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 100 (the Wi-Fi location request) is acted on. An empty grantResults,
        // as when the request is interrupted, counts as denied.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showWifiDialog()
            } else {
                Toast.makeText(this, "Location permission required for Wi-Fi scanning", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Display available networks
    fun showAvailableNetworksDialog() {
        // Builds the names shown from wifiList. The click handler indexes the same array, so each
        // which value maps to the name the user tapped.
        val ssidList = wifiList.map { it.SSID }.distinct().toTypedArray()

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select a Wi-Fi network")
        builder.setItems(ssidList) { _, which ->
            val selectedSSID = ssidList[which]
            askForWifiPassword(selectedSSID)
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    /**
     * Inflates a layout holding two fields. Both values are trimmed, and saving goes ahead only
     * when neither is empty.
     */
    fun showApnDialog() {
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_apn_input, null)

        val editApnName = dialogView.findViewById<EditText>(R.id.editApnName)
        val editApn = dialogView.findViewById<EditText>(R.id.editApn)

        AlertDialog.Builder(this)
            .setTitle("Enter APN Details")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val name = editApnName.text.toString().trim()
                val apn = editApn.text.toString().trim()

                if (name.isNotEmpty() && apn.isNotEmpty()) {
                    saveApn(name, apn) // Save it
                } else {
                    Toast.makeText(this, "Please fill both fields", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }


    /**
     * simOperator holds the MCC followed by the MNC. Anything shorter than five characters is
     * treated as no SIM. For example, "12345" splits into mcc "123" and mnc "45", and "123456"
     * into "123" and "456".
     */
    fun saveApn(name: String, apn: String) {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val simOperator = tm.simOperator
        if (simOperator == null || simOperator.length < 5) {
            Toast.makeText(this, "SIM not ready", Toast.LENGTH_SHORT).show()
            return
        }

        val mcc = simOperator.substring(0, 3)
        val mnc = simOperator.substring(3)

        val values = ContentValues().apply {
            put("name", name)
            put("apn", apn)
            put("mcc", mcc)
            put("mnc", mnc)
            put("numeric", simOperator)
            // Marks the new APN for the default and supl connection types; the row also gets a
            // numeric value equal to the full operator code.
            put("type", "default,supl")
        }

        try {
            // Writing to the telephony carriers provider can be refused. Any exception thrown
            // here, such as a denied write, is caught below and shown as a toast.
            val uri = Uri.parse("content://telephony/carriers")
            val insertedUri = contentResolver.insert(uri, values)

            if (insertedUri != null) {
                // Immediately search for the inserted APN, in the row that the insert returned
                val cursor = contentResolver.query(
                    insertedUri,
                    null,
                    "apn = ?",
                    arrayOf(apn),
                    null
                )

                if (cursor != null && cursor.moveToFirst()) {
                    // If there is no _id column, getColumnIndex returns -1 and getInt then throws,
                    // so that case ends in the catch block.
                    val idColumnIndex =
                        cursor.getColumnIndex("_id")
                    val apnId = cursor.getInt(idColumnIndex)

                    val preferApnUri = Uri.parse("content://telephony/carriers/preferapn")
                    val preferValues = ContentValues().apply {
                        put("apn_id", apnId)
                    }
                    // Writes the new row's id as apn_id to the preferapn URI so the inserted entry
                    // becomes the preferred APN.
                    contentResolver.update(preferApnUri, preferValues, null, null)

                    Toast.makeText(this, "APN set successfully!", Toast.LENGTH_SHORT).show()
                    cursor.close()
                } else {
                    // The cursor may be null or empty here, so it is closed only if present. The
                    // row stays inserted but is not made preferred.
                    cursor?.close()
                    Toast.makeText(this, "APN inserted but not set", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "Failed to insert APN", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            // Shows the exception message in a long toast so a refused write is visible on screen.
            e.printStackTrace()
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

}
