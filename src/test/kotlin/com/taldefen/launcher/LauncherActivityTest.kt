/*
 * Drives LauncherActivity in Robolectric with three installed apps and the bridge pointed at a
 * closed port. It covers grid order, launching and favorites, the session recorder's save and
 * share buttons, and the Measure and Settings buttons.
 */
package com.taldefen.launcher

import android.content.Intent
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<LauncherActivity>
    private val launcher get() = controller.get()

    @Before fun setUp() {
        // Frames come at vsync as on a device, not at once, so FrameMeter's reposting ends an idle.
        ShadowChoreographer.setPaused(true)
        Bridge.none(app)
        // Together with this launcher's own entry the grid has four cells. The lower-case "beta"
        // shows how case affects the label order.
        installApp(app, "org.example.gamma", "Gamma")
        installApp(app, "org.example.alpha", "Alpha")
        installApp(app, "org.example.beta", "beta")
        controller = Robolectric.buildActivity(LauncherActivity::class.java).setup()
    }

    private fun cells() = launcher.window.decorView.all().filterIsInstance<GridLayout>().first().let { g ->
        (0 until g.childCount).map { g.getChildAt(it) as LinearLayout } }
    /**
     * Child 1 of a cell is its label; child 0 is the icon.
     */
    private fun labels() = cells().map { (it.getChildAt(1) as TextView).text.toString() }

    @Test fun gridOrdersByFavoriteThenLaunchesThenLabel() {
        // There are no launches and no favorites yet, so label order alone decides.
        assertEquals(listOf("Alpha", "beta", "FAST PHONE", "Gamma"), labels())
        // Index 3 is Gamma in the order just checked.
        cells()[3].performClick()
        val started = shadowOf(launcher).nextStartedActivity
        assertEquals("org.example.gamma", started.component!!.packageName)
        assertEquals(1, LaunchLog.list(app).single { it.pkg == "org.example.gamma" }.count)
        // Pause and resume rebuild the grid, and Gamma's single launch now puts it first.
        controller.pause().resume()
        assertEquals(listOf("Gamma", "Alpha", "beta", "FAST PHONE"), labels())
        assertTrue(launcher.texts().any { it.startsWith("Gamma · ") })
        // Index 2 is beta; the long press makes it a favorite, which puts it ahead of Gamma's
        // launch count.
        cells()[2].performLongClick()
        assertEquals(listOf("beta", "Gamma", "Alpha", "FAST PHONE"), labels())
        // beta now sits at index 0; a second long press removes the favorite and restores the
        // previous order.
        cells()[0].performLongClick()
        assertEquals(listOf("Gamma", "Alpha", "beta", "FAST PHONE"), labels())
    }

    @Test fun sessionReadoutIsSavedAndShared() {
        launcher.click("Start control session")
        launcher.click("Stop session")
        // Stopping a session leaves a .csv file under files/sessions.
        assertTrue(File(app.filesDir, "sessions").list()!!.any { it.endsWith(".csv") })
        launcher.click("Share readout")
        val chooser = shadowOf(launcher).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(SessionRecorder.shareText(app), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(launcher.texts().any { it.startsWith("Session ") && it.contains("Pool: connected") })
    }

    @Test fun measureShowsCpuResultAndGpuFallbackAndSettingsOpens() {
        launcher.click("Measure")
        val shown = launcher.waitForText { it.startsWith("GPU: ") }
        // The measure output must show both the exact CPU check and the GPU fallback verdict.
        assertTrue(shown, shown.contains("exact=true") && shown.contains("CPU fallback active"))
        launcher.click("Settings")
        assertEquals(SettingsActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }
}
