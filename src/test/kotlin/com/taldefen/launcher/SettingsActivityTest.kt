/*
 * Robolectric tests that open SettingsActivity, click buttons by their exact label and poll the
 * main looper until a matching line of text appears. One test starts a Bridge and expects an
 * online pool status that names this host and its thread count, then stops the bridge and expects
 * "Pool offline". The other runs test compute with no bridge and expects all six jobs to finish on
 * the phone.
 */
package com.taldefen.launcher

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun poolStatusShowsNodeAndHardwareThenOfflineWhenBridgeStops() {
        val bridge = Bridge(app)
        val settings = Robolectric.setupActivity(SettingsActivity::class.java)
        settings.click("Pool status")
        val online = settings.waitForText { it.startsWith("Collective pool — online") }
        // The online status must contain this machine's hostname, read from /proc, and the
        // measured-hardware heading.
        assertTrue(online, online.contains(File("/proc/sys/kernel/hostname").readText().trim()) && online.contains("Hardware (measured probe)"))
        assertTrue(online, online.contains("${Runtime.getRuntime().availableProcessors()} threads"))
        bridge.stop()
        settings.click("Pool status")
        settings.waitForText { it.startsWith("Pool offline") }
    }

    @Test fun testComputeRunsSixJobsOnPhoneWithoutBridge() {
        Bridge.none(app)
        // Any exception from this status call is dropped; only the text the screen later shows is
        // asserted.
        runCatching { PoolClient.status(app) }
        val settings = Robolectric.setupActivity(SettingsActivity::class.java)
        settings.click("Test compute — auto local / collective / combined")
        val done = settings.waitForText { it.startsWith("Test compute complete") }
        assertTrue(done, done.contains("Jobs: 6 of 6") && done.contains("phone"))
    }
}
