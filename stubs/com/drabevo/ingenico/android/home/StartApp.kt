/*
 * The README's start: the app as the terminal runs it, under Robolectric. The host part runs,
 * MainActivity is launched, and the main looper runs until HomeScreenService has bound the payment
 * app's services and read the TID.
 * Run: mvn -q test -Dtest=StartApp -Drobolectric.logging=stdout
 */
package com.drabevo.ingenico.android.home

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val host = TerminalHost(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host.awaitPaymentApp()
        println("Home screen up with ${activity.selectedApps.size} saved apps; payment app bound, TID ${host.psaServicesManager.tid}")
    }
}
