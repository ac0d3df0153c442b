/*
 * Checks the launcher screen. MainActivity shows the apps saved under "selectedApps" in the
 * "AppPrefs" preferences as a grid, filters that grid by search, starts apps, and changes the
 * selection through AppSelectionActivity after a PIN. Before each test two launchable apps are
 * installed and saved, so every grid starts with Alpha and Beta. Activity results are handed back
 * by hand through Robolectric's shadows, and the main looper is idled after list changes so the
 * assertions see the refreshed grid.
 */
package com.drabevo.ingenico.android.home

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @Before
    fun savedApps() {
        installLaunchableApp(app, "com.example.alpha", "Alpha")
        installLaunchableApp(app, "com.example.beta", "Beta")
        // commit() writes synchronously, so the saved set is in place before launchHome creates
        // the activity.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
            .putStringSet("selectedApps", setOf("com.example.alpha", "com.example.beta")).commit()
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.appsRecyclerView)

    /**
     * Reads the labels of the grid's attached child views. They are sorted so the assertions don't
     * depend on adapter order. Only laid-out children are counted, which covers a few apps.
     */
    private fun RecyclerView.labels() = (0 until childCount).map {
        getChildAt(it).findViewById<TextView>(R.id.appName).text.toString()
    }.sorted()

    @Test
    fun homeScreenShowsSavedAppsInThreeColumnsWithBarsHiddenAndServiceBound() {
        val activity = launchHome().second.get()

        val grid = activity.grid()
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(listOf("Alpha", "Beta"), grid.labels())
        // Masks to the two flags, so other system UI bits the activity sets don't affect the
        // check.
        val flags = activity.window.decorView.systemUiVisibility
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN,
            flags and (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN))
        // Looks in Robolectric's captured log for the message the view model writes under its tag
        // once the service connection is made.
        assertTrue(ShadowLog.getLogsForTag("MainViewModel").any { it.msg == "Connected to Home Screen service" })
    }

    @Test
    fun searchFiltersTheGridIgnoringCaseAndClearingShowsAll() {
        val activity = launchHome().second.get()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        val grid = activity.grid()

        // An uppercase query that still matches "Alpha" shows the filter ignores case.
        // submit=false only changes the text, so the filtering must react to text changes.
        search.setQuery("ALP", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Alpha"), grid.labels())

        // An empty query brings back the full list.
        search.setQuery("", false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Alpha", "Beta"), grid.labels())
    }

    @Test
    fun tappingAnAppStartsItAndUninstalledAppsLeaveOnReturn() {
        val activity = launchHome().second.get()
        val grid = activity.grid()
        // Finds Alpha's cell by its label rather than by position.
        val alpha = (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.appName).text == "Alpha" }

        alpha.performClick()
        // Request code 1003 marks an app launch started for result, so its return can be handled.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1003, started.requestCode)
        assertEquals("com.example.alpha", started.intent.component?.packageName)

        // Beta is removed while Alpha runs. Returning with RESULT_OK makes the activity drop apps
        // that are no longer installed, both from its list and from the saved preference set.
        shadowOf(app.packageManager).deletePackage("com.example.beta")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("com.example.alpha"), activity.selectedApps)
        assertEquals(setOf("com.example.alpha"),
            app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getStringSet("selectedApps", null))
    }

    @Test
    fun chosenAppsAreTickedToggledAndKeptAfterRestart() {
        // Gamma is installed but not saved, so it shows unticked in the selection screen.
        installLaunchableApp(app, "com.example.gamma", "Gamma")
        val controller = launchHome().second
        val activity = controller.get()

        activity.findViewById<View>(R.id.fabAddApp).performClick()
        // 1234 is the default PIN. The wait lasts until the activity has started the selection
        // screen for result with code 1001, because the PIN check runs off the main thread.
        enterPin("1234") { shadowOf(activity).peekNextStartedActivityForResult()?.requestCode == 1001 }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, started.requestCode)

        // The selection screen is built from the same intent MainActivity sent.
        val selection = Robolectric.buildActivity(AppSelectionActivity::class.java, started.intent).setup().get()
        val list = selection.findViewById<RecyclerView>(R.id.recyclerView)
        fun row(label: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.appName).text == label }
        fun ticked(label: String) = row(label).findViewById<View>(R.id.tick).visibility == View.VISIBLE
        // Saved apps show a visible tick view; the others don't.
        assertTrue(ticked("Alpha") && ticked("Beta") && !ticked("Gamma"))

        // Clicking a row toggles it: Gamma gains a tick and Beta loses its tick.
        row("Gamma").performClick()
        row("Beta").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ticked("Gamma") && !ticked("Beta"))

        // Done finishes with RESULT_OK and a result intent, which the test then hands back to
        // MainActivity by hand.
        selection.findViewById<View>(R.id.btnDone).performClick()
        assertTrue(selection.isFinishing)
        val result = shadowOf(selection).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(selection).resultCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Alpha", "Gamma"), activity.grid().labels())

        // recreate() makes a new activity instance, so the new selection must come from storage
        // and not from the old instance.
        val restarted = controller.recreate().get()
        assertEquals(setOf("com.example.alpha", "com.example.gamma"), restarted.selectedApps.toSet())
    }
}
