/*
 * Checks the PIN that guards adding apps and the settings menu. The default is 1234, and a wrong
 * PIN leaves its dialog open and shows a toast. Changing the PIN stores a hash in the Room
 * database, and that hash survives recreating the activity. storedHash reads the hash straight
 * from the DAO; null means the PIN was never changed.
 */
package com.drabevo.ingenico.android.home

import android.view.View
import com.drabevo.ingenico.android.home.repo.AppDatabase
import com.drabevo.ingenico.android.home.utils.HashUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest {
    private fun storedHash() = runBlocking { AppDatabase.getDatabase(app).pinDao().getPinHash() }

    @Test
    fun defaultPinOpensDialogsAndAWrongPinOpensNothing() {
        val activity = launchHome().second.get()

        activity.findViewById<View>(R.id.fabAddApp).performClick()
        val pinDialog = latestDialog()
        // Waits for a toast, because the check finishes off the main thread. The same PIN dialog
        // must stay on top, and no selection screen (code 1001) may start.
        enterPin("0000") { latestToast() != null }
        assertEquals("Incorrect PIN", latestToast())
        assertSame(pinDialog, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(activity).peekNextStartedActivityForResult()?.takeIf { it.requestCode == 1001 })

        activity.openSettings("1234")
        assertEquals("Select Setting to Open", latestDialog().title())
    }

    @Test
    fun changePinRefusesBadInputAndAGoodChangeReplacesThePin() {
        val controller = launchHome().second
        val activity = controller.get()
        fun changePin(current: String, new: String, verify: String) {
            // Before any change the default 1234 opens settings; once a hash is stored, the new
            // PIN is needed.
            activity.openSettings("1234".takeIf { storedHash() == null } ?: new)
            // Item 3 is Change PIN.
            latestDialog().clickItem(3)
            val dialog = latestDialog()
            // Fills the fields in the order they appear in the dialog: current, new, confirmation.
            dialog.editTexts().zip(listOf(current, new, verify)).forEach { (input, text) -> input.setText(text) }
            // Clears old toasts, so the wait below sees only this attempt's message.
            ShadowToast.reset()
            dialog.clickPositive()
            waitUntil { latestToast() != null }
        }

        changePin("9999", "5678", "5678")
        assertEquals("Current PIN is incorrect", latestToast())
        changePin("1234", "567", "567")
        assertEquals("New PIN must be at least 4 digits", latestToast())
        changePin("1234", "5678", "5679")
        assertEquals("New PIN and Confirmation Pin Do Not Match", latestToast())
        // None of the three refused changes stored anything.
        assertNull(storedHash())

        changePin("1234", "5678", "5678")
        assertEquals("PIN updated successfully", latestToast())
        assertEquals(HashUtils.hashPin("5678"), storedHash())

        val restarted = controller.recreate().get()
        restarted.openSettings("1234")
        // After the restart the default PIN no longer opens settings; only 5678, whose hash is
        // stored, does.
        assertEquals("Incorrect PIN", latestToast())
        restarted.openSettings("5678")
        assertNull(latestToast())
        assertEquals("Select Setting to Open", latestDialog().title())
    }
}
