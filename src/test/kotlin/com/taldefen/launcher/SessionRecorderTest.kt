/*
 * Robolectric tests that drive SessionRecorder through start, sampling and stop, then read the CSV
 * it leaves under filesDir/sessions. The first test runs two sessions, with usage access ignored
 * and then allowed, and checks the foreground, thermal and RAM columns. The first session also
 * runs under a German default locale. The second test points the bridge preference at a local
 * socket that never answers, so a sample stalls past stop, and checks that a new session leaves
 * exactly one live recorder thread.
 */
package com.taldefen.launcher

import android.app.ActivityManager
import android.app.AppOpsManager
import android.os.Process
import java.io.File
import java.net.ServerSocket
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionRecorderTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Waits up to 10 s for at least one sample before stopping. It pairs the CSV header with the
     * first data row only, so "a,b" over "1,2" gives {a=1, b=2}; zip drops any extra columns on
     * the longer side.
     */
    private fun record(mode: String): Map<String, String> {
        SessionRecorder.start(app, mode, "test")
        waitFor(10_000) { SessionRecorder.sampleCount > 0 }
        val readout = SessionRecorder.stop(app)
        assertTrue(readout, readout.isNotEmpty())
        val csv = File(SessionRecorder.lastCsvPath).readLines()
        assertEquals(File(app.filesDir, "sessions"), File(SessionRecorder.lastCsvPath).parentFile)
        return csv[0].split(",").zip(csv[1].split(",")).toMap()
    }

    /**
     * Sets the usage-stats app-op for this process's own uid and package, which is the check the
     * recorder sees.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    @Test fun sessionWritesCsvWithThermalRamAndForegroundAsAccessAllows() {
        Bridge.none(app)
        usageAccess(AppOpsManager.MODE_IGNORED)
        // The host reports the device's memory; Robolectric's default is 0 bytes.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3L shl 30 })
        // A locale that writes decimal commas still gives the summary its averages.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // The finally restores the default locale even when record throws, so later tests don't
        // run with decimal commas.
        val denied = try { record(SessionRecorder.MODE_CONTROL) } finally { Locale.setDefault(locale) }
        assertTrue(SessionRecorder.lastSummary, SessionRecorder.lastSummary.contains("Phone RAM used: avg"))
        assertEquals("unavailable_no_usage_access", denied["foreground_package"])
        assertEquals("NONE", denied["thermal_status"])
        assertTrue(denied["ram_total_gb"]!!.toDouble() > 0)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        val allowed = record(SessionRecorder.MODE_WITH)
        assertTrue(allowed["foreground_package"] != "unavailable_no_usage_access")
    }

    /**
     * Counts recorder threads by their exact name, so a leftover thread from the stalled session
     * shows up as 2.
     */
    private fun recorders() = Thread.getAllStackTraces().keys.count { it.name == "ada40-session-recorder" && it.isAlive }

    @Test fun aSampleOutlastingStopEndsWithItsSessionAndDoesNotJoinTheNext() {
        // A bridge that takes the connection and never answers holds the first sample in its pool poll.
        ServerSocket(0).use { silent ->
            app.getSharedPreferences("ada40", 0).edit().putString("bridge", "http://127.0.0.1:${silent.localPort}").commit()
            SessionRecorder.start(app, SessionRecorder.MODE_WITH, "slow")
            // Gives the first sample time to connect to the silent socket before stop is called.
            Thread.sleep(500)
            SessionRecorder.stop(app)
            Bridge.none(app)
            SessionRecorder.start(app, SessionRecorder.MODE_CONTROL, "next")
            // waitFor re-checks the condition after the deadline, so this passes only if a single
            // recorder is alive within 15 s.
            assertTrue(waitFor(15_000) { recorders() == 1 })
            SessionRecorder.stop(app)
        }
    }
}
