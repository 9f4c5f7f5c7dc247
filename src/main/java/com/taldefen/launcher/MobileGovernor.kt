/*
 * Turns thermal, battery, screen and foreground signals into one background-compute allocation
 * between 0 and 1, which the thread limits and status strings then read. onInteractiveLaunch
 * zeroes the allocation at once and opens a 4-second protect window. refresh must be called to
 * re-read system signals and recompute the allocation; nothing updates it on its own. Within
 * refresh, a first-match rule table sets a base value, then the idle and headroom caps can only
 * lower it. backgroundThreads, foregroundThreads, backgroundComputeAllowed and reason all derive
 * their answers from the cached fields.
 */
package com.taldefen.launcher

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * MOBILE RESOURCE GOVERNOR (MGR).
 *
 * Central thermal-pressure owner for Fast Phone.  Defaults are protective: for 4 seconds
 * after a launcher-driven interactive action, background-compute allocation is 0% so
 * foreground work has the entire device budget.
 *
 * Inputs: thermal status (API 29+), thermal headroom (API 30+), battery %, charging state,
 * launcher-foreground and screen state, control-run mode.
 *
 * Output:
 *   - [allocation]         0.0..1.0  how much compute BACKGROUND work may use
 *   - [backgroundThreads]  max threads for background work given cores
 *   - [foregroundThreads]  max threads for foreground interactive work
 *   - [reason]             human-readable explanation for the System Status card
 *
 * The 4-second foreground-protect window is set imperatively via [onInteractiveLaunch] so
 * there is no timer-as-control-flow — the governor simply checks epoch-ms against the cached
 * allocation which updates only on [refresh] calls.
 */
object MobileGovernor {

    /** True while the launcher is in the foreground. */
    @Volatile var launcherForeground = true

    /** True when the device screen is on. */
    @Volatile var screenOn = true

    /** Control-run mode: passive log capture, no active computation. */
    @Volatile var controlPassive = false

    // Thermal status: 0=NONE 1=LIGHT 2=MODERATE 3=SEVERE 4=CRITICAL
    @Volatile var thermalStatus = 0
        private set

    /** Hardware thermal headroom forecast, API30+. 1.0 = throttle now; NaN when unavailable. */
    @Volatile var thermalHeadroom = Float.NaN
        private set

    // Battery [0..100]
    @Volatile var batteryPct = 100
        private set
    @Volatile var charging = false
        private set

    /** epoch-ms until which background work is zeroed after a foreground interactive op. */
    private val protectUntil = AtomicLong(0)

    /** Package of the last interactive launch. */
    @Volatile var foregroundPackage: String? = null
        private set

    /** Last time hardware thermal status reached SEVERE/CRITICAL. */
    @Volatile private var lastSevereAtMs = 0L

    /** 0.0..1.0 — fraction of available background compute. */
    @Volatile var allocation = 1.0
        private set

    /** Called immediately when a launcher-visible interactive op starts. */
    fun onInteractiveLaunch(pkg: String) {
        foregroundPackage = pkg
        // The window is 4000 ms of wall-clock time, measured from this call.
        protectUntil.set(System.currentTimeMillis() + 4000)
        // The allocation is zeroed right away rather than waiting for the next refresh. After the
        // window ends, it stays at 0 until refresh runs again.
        allocation = 0.0
    }

    /** True within the 4-second foreground-protect window. */
    fun protectionActive(): Boolean = System.currentTimeMillis() < protectUntil.get()

    /** Recompute allocation from current signals. */
    fun refresh(ctx: Context) {
        val pm = ctx.getSystemService(PowerManager::class.java)!!
        // Before API 29, thermal status reads as 0, so only battery and idle rules can reduce the
        // allocation.
        thermalStatus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) pm.currentThermalStatus else PowerManager.THERMAL_STATUS_NONE
        thermalHeadroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The forecast looks 10 seconds ahead; if the call throws, headroom is treated as
            // unavailable.
            try { pm.getThermalHeadroom(10) } catch (_: Exception) { Float.NaN }
        } else Float.NaN

        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing to updates.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (bat != null) {
            val level = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // The level is scaled to a percentage with integer maths, for example 45/50 gives 90.
            // A missing level leaves the previous value in place.
            if (level >= 0) batteryPct = level * 100 / scale
            val plugged = bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            charging = plugged != 0
        }

        // The first matching rule wins, so thermal states hide the battery rules. For example,
        // LIGHT heat with 10% battery while unplugged gives 0.5, not 0.125.
        allocation = when {
            // Control-run: passive only, zero active compute by definition.
            controlPassive -> 0.0
            // Foreground-protect: user is doing something interactive → background zeroed.
            protectionActive() -> 0.0
            // Severe or critical heat: back down hard.
            thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL -> 0.0
            thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> 0.0
            thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE -> 0.25
            thermalStatus >= PowerManager.THERMAL_STATUS_LIGHT -> 0.5
            // Low battery and not charging: reduce.
            !charging && batteryPct < 15 -> 0.125
            !charging && batteryPct < 30 -> 0.5
            else -> 1.0
        }
        // Suspended-idle: launcher not foreground or screen off → cap background allocation.
        if (!launcherForeground && !protectionActive()) allocation = min(allocation, 0.125)
        if (!screenOn && !protectionActive()) allocation = min(allocation, 0.125)

        // Headroom caps allocation; after a recent severe status, high headroom keeps it capped for 30 s.
        if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) lastSevereAtMs = System.currentTimeMillis()
        if (!thermalHeadroom.isNaN() && !protectionActive()) {
            val headroom = thermalHeadroom.toDouble()
            // For example, headroom 0.80 caps the allocation at 0.5, while anything above 0.95
            // caps it at 0.
            val headroomCap = when {
                headroom <= 0.70 -> 1.0
                headroom <= 0.85 -> 0.5
                headroom <= 0.95 -> 0.125
                else -> 0.0
            }
            allocation = min(allocation, headroomCap)
            // For 30 s after a severe reading, headroom above 0.75 holds the allocation at 0.125
            // or lower, even once status has dropped.
            if (headroom > 0.75 &&
                System.currentTimeMillis() - lastSevereAtMs < 30_000) allocation = min(allocation, 0.125)
        }
    }

    /** Maximum background compute threads (at least 1 when allocation > 0). */
    fun backgroundThreads(cores: Int = Runtime.getRuntime().availableProcessors()): Int {
        if (allocation <= 0.0) return 0
        // For example, 8 cores at 0.125 gives 1 thread and 8 cores at 0.5 gives 4; the result
        // never exceeds the core count.
        return max(1, (cores * allocation).toInt()).coerceIn(0, cores)
    }

    /**
     * Maximum foreground interactive threads.
     * Severe thermal pressure caps the interactive path to one thread.
     */
    fun foregroundThreads(cores: Int = Runtime.getRuntime().availableProcessors()): Int {
        if (thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE) return 1
        if (thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE) return minOf(2, cores)
        // Otherwise at least 2 threads are allowed, even when background gets 0, but never more
        // than the core count; a single-core device gets 1.
        val bg = backgroundThreads(cores)
        return max(2, bg).coerceIn(1, cores)
    }

    /** True at severe or critical thermal status. */
    fun thermalSevere(): Boolean = thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
    /**
     * Also counts headroom of at least 0.9 as pressure, even when status is below severe.
     */
    fun thermalPressure(): Boolean = thermalSevere() || (!thermalHeadroom.isNaN() && thermalHeadroom >= 0.9f)

    /** Whether background compute may run now. */
    fun backgroundComputeAllowed(): Boolean =
        !controlPassive && allocation > 0.0 && !thermalSevere() &&
            (thermalStatus < PowerManager.THERMAL_STATUS_MODERATE || charging) && (screenOn || (charging && thermalStatus < PowerManager.THERMAL_STATUS_MODERATE))

    /** Human-readable reason string for the System Status card. */
    fun reason(): String = when {
        // The order differs from refresh: screen-off and not-foreground are reported before
        // thermal states, so a hot device with the screen off shows "suspended idle".
        controlPassive -> "control run — passive logger only, Fast Phone activity off"
        protectionActive() -> "foreground-protect window"
        !screenOn -> "suspended idle — screen off, mesh kept, polling slowed"
        !launcherForeground -> "idle — Fast Phone not foreground, cooling"
        thermalStatus >= PowerManager.THERMAL_STATUS_CRITICAL -> "thermal critical — background paused"
        thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE -> "thermal severe — background paused, load redistributed to pool, foreground 1 thread"
        thermalStatus >= PowerManager.THERMAL_STATUS_MODERATE -> "thermal moderate — background reduced"
        thermalStatus >= PowerManager.THERMAL_STATUS_LIGHT -> "thermal light — background reduced"
        !charging && batteryPct < 15 -> "battery low — background reduced"
        !charging && batteryPct < 30 -> "battery under 30% — background reduced"
        else -> "full allocation"
    }

    /**
     * Current draw/voltage estimate in milliwatts.  BatteryManager reports current signed and in
     * microamps; many devices expose 0 or min value, in which case -1.0 is returned.
     */
    fun powerMw(ctx: Context): Double {
        val current = ctx.getSystemService(BatteryManager::class.java)!!
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        val voltage = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) ?: 0
        // Microamps divided by 1000 give mA and millivolts divided by 1000 give volts, so mA×V
        // gives mW. For example, -500000 µA at 4000 mV gives 2000 mW, with the sign dropped.
        return if (current == Int.MIN_VALUE || current == 0 || voltage <= 0) -1.0 else
            kotlin.math.abs(current) / 1000.0 * voltage / 1000.0
    }

    /**
     * The percentage is truncated, so an allocation of 0.125 shows as 12%.
     */
    fun summary(): String =
        "Governor alloc ${(allocation * 100).toInt()}% · thermal $thermalStatus · battery $batteryPct%" +
        (if (charging) " charging" else "") + " · ${reason()}"
}
