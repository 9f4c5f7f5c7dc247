/*
 * Pins rules of the routing, governor and launch log objects with worked numbers. It checks which
 * route IntelligentAdaptiveSwitching.choose picks and how recorded timings move its cost
 * estimates. It checks how MobileGovernor.refresh sets allocation, thread counts and reason from
 * thermal status, battery and screen. It also checks how LaunchLog caps, orders, counts and ages
 * entries, and how it handles a broken stored value.
 */
package com.taldefen.launcher

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun routeChoiceAndCostFeedback() {
        resetRouteCosts()
        val s = IntelligentAdaptiveSwitching
        // Each case changes one argument from (10, 200, true, 20.0, 1.0); in this first case an
        // explicit preference for local wins.
        assertEquals(Route.LOCAL, s.choose(10, 200, true, 20.0, 1.0, prefer = "local"))
        // With the third argument false, a collective preference still yields LOCAL.
        assertEquals(Route.LOCAL, s.choose(10, 200, false, 20.0, 1.0, prefer = "collective"))
        assertEquals(Route.COLLECTIVE, s.choose(2, 200, true, 20.0, 1.0, prefer = "collective"))
        // Without a preference, 3 jobs stay local while 10 are combined.
        assertEquals(Route.LOCAL, s.choose(3, 200, true, 20.0, 1.0))
        assertEquals(Route.COMBINED, s.choose(10, 200, true, 20.0, 1.0))
        // Raising the fourth argument to 5000.0 gives LOCAL unless thermalSevere is set.
        assertEquals(Route.COMBINED, s.choose(8, 200, true, 5000.0, 1.0, thermalSevere = true))
        assertEquals(Route.LOCAL, s.choose(10, 200, true, 5000.0, 1.0))
        // localSlice gives 6 of 10 jobs, and it keeps 1 of 1.
        assertEquals(6, s.localSlice(10, 1.0))
        assertEquals(1, s.localSlice(1, 1.0))
        // After recordLocal(4, 100.0) the per-job estimate is 18.7 ms. After recordCollective(10,
        // 260.0, 100.0) the per-job and fixed estimates are 18.6 and 78.0 ms.
        s.recordLocal(4, 100.0)
        assertEquals(18.7, s.localPerJobMs, 1e-9)
        s.recordCollective(10, 260.0, 100.0)
        assertEquals(18.6, s.collectivePerJobMs, 1e-9)
        assertEquals(78.0, s.collectiveFixedMs, 1e-9)
    }

    /**
     * A sticky battery broadcast with the level at pct out of 100 and the given plug state.
     */
    private fun battery(pct: Int, plugged: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, pct).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))

    @Test fun governorRulesSetAllocationThreadsAndReason() {
        val g = MobileGovernor
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        resetGovernor()
        // Light thermal status with 10% battery, unplugged, gives allocation 0.5.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT); battery(10, 0); g.refresh(app)
        assertEquals(0.5, g.allocation, 0.0)
        assertTrue(g.reason().startsWith("thermal light"))
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE); g.refresh(app)
        assertEquals(0.125, g.allocation, 0.0)
        // At 0.125, 8 cores give 1 background thread and 2 foreground threads.
        assertEquals(1, g.backgroundThreads(8)); assertEquals(2, g.foregroundThreads(8))
        // On AC power the allocation reaches 1.0; turning the screen off then drops it to 0.125.
        battery(10, BatteryManager.BATTERY_PLUGGED_AC); g.refresh(app)
        assertEquals(1.0, g.allocation, 0.0)
        g.screenOn = false; g.refresh(app)
        assertEquals(0.125, g.allocation, 0.0)
        // An interactive launch opens a protect window that sets the allocation to zero.
        g.onInteractiveLaunch("org.example.mail"); g.refresh(app)
        assertEquals(0.0, g.allocation, 0.0)
        assertEquals("foreground-protect window", g.reason())
        // Severe thermal status after a reset leaves 0 background threads and 1 foreground thread
        // of 8.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE); resetGovernor(); g.refresh(app)
        assertEquals(0, g.backgroundThreads(8)); assertEquals(1, g.foregroundThreads(8))
        // Leaves thermal status NONE and a full, unplugged battery behind.
        power.setCurrentThermalStatus(PowerManager.THERMAL_STATUS_NONE); battery(100, 0); g.refresh(app)
    }

    @Test fun launchLogKeepsRecentCountsAndAges() {
        // Records 25 distinct packages, then a second launch of p24. The log keeps 24 entries,
        // newest first, drops the oldest, p0, and counts p24 twice.
        for (i in 0..24) LaunchLog.record(app, "p$i", "P$i")
        LaunchLog.record(app, "p24", "P24")
        val list = LaunchLog.list(app)
        assertEquals(24, list.size)
        assertEquals(listOf("p24", "p23"), list.take(2).map { it.pkg })
        assertEquals(2, list[0].count)
        assertTrue(list.none { it.pkg == "p0" })
        val now = System.currentTimeMillis()
        // Ages are given in seconds. 0 is "just now", 59 stays in seconds and 90 rounds down to 1
        // minute. 7200 is 2 hours, and 3 days shows as "3d".
        assertEquals(listOf("just now", "59s ago", "1m ago", "2h ago", "3d ago"),
            listOf(0L, 59L, 90L, 7200L, 3 * 86400L).map { LaunchLog.ago(now - it * 1000) })
        // A stored value that is not valid JSON reads as an empty log.
        app.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit().putString("launches", "{broken").commit()
        assertEquals(emptyList<LaunchLog.Entry>(), LaunchLog.list(app))
    }
}
