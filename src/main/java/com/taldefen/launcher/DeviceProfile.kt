/*
 * Reports device, GPU and display facts and steers the window's display mode.
 * applyPreferredDisplay reads the panel's modes through displayInfo, picks a target rate from
 * MobileGovernor's thermal and battery readings, and requests that rate on the activity window. It
 * stores the outcome in displayRequest, and summaryLine later reads that same string. Before any
 * request, the string reads "system default".
 */
package com.taldefen.launcher

import android.app.Activity
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.view.Display
import android.view.WindowManager
import kotlin.math.abs

/**
 * DeviceProfile — device diagnostics for the report: which device and SoC this is, which GPU
 * family ran the compute, the GPU verdict, and which display mode was requested for the workload.
 */
object DeviceProfile {

    val model: String get() = Build.MODEL ?: "unknown"
    val manufacturer: String get() = Build.MANUFACTURER ?: ""

    /** Best-available platform name of the SoC (SDK 31+), else the board id. */
    val soc: String get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        /**
         * On SDK 31 and above, a null SOC_MODEL falls back to HARDWARE. Below that, a null
         * HARDWARE becomes an empty string.
         */
        Build.SOC_MODEL ?: Build.HARDWARE else Build.HARDWARE ?: ""

    /** True when the manufacturer is Google or the model name contains "Pixel". */
    val isPixel: Boolean
        get() = manufacturer.contains("Google", true) || model.contains("Pixel", true)

    /**
     * Maps a renderer string to its GPU family label.  It does not identify the exact model
     * (e.g. “Mali-G715” maps to the generic “Mali”).
     */
    fun gpuFamily(renderer: String): String = when {
        // Checks run top to bottom, the first match wins and case is ignored, so "IMG" matches
        // anywhere in the renderer string.
        renderer.contains("Mali", true) -> "Mali"
        renderer.contains("PowerVR", true) || renderer.contains("IMG", true) -> "PowerVR"
        renderer.contains("Adreno", true) -> "Adreno"
        renderer.contains("Xclipse", true) -> "Xclipse"
        renderer.contains("not probed", true) || renderer.contains("unavailable", true) -> "not probed"
        else -> "other"
    }

    // ── display capability ────
    data class DisplayInfo(
        val currentHz: Float,
        val maxHz: Float,
        val modesHz: List<Float>,
        val widthPx: Int,
        val heightPx: Int)  // physical px of the CURRENT mode

    /**
     * Any exception, or a missing default display, gives null rather than a partial result.
     */
    fun displayInfo(activity: Activity): DisplayInfo? = try {
        val display = activity.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
        display?.let {
            // Distinct rates among the modes at the current physical size; if there are none,
            // all supported modes are used.
            val all = it.supportedModes
            val curMode = it.mode
            val sameSize = all.filter {
                    m -> m.physicalWidth == curMode.physicalWidth && m.physicalHeight == curMode.physicalHeight
            }
            val usable = sameSize.ifEmpty { all.toList() }
            // Example: modes 1080×2400 at 60 and 120 Hz plus 1440×3200 at 60 Hz, with 1080×2400
            // current, give [60, 120] and a maxHz of 120.
            val hzs = usable.map { m -> m.refreshRate }.distinct().sorted()
            DisplayInfo(it.refreshRate, hzs.maxOrNull() ?: it.refreshRate, hzs,
                        curMode.physicalWidth, curMode.physicalHeight)
        }
    } catch (_: Exception) { null }

    @Volatile private var displayRequest: String = "system default"
    fun getDisplayRequest(): String = displayRequest

    /**
     * Adaptive display policy.
     * Rules: (a) a single-mode panel is left as it is; (b) while the SoC is hot (thermal status 2
     * or above), or on battery below 30 %, request the mode closest to 60 Hz; (c) otherwise
     * request the panel's highest rate.
     * Implementation: a Window PreferredDisplayModeId naming the CURRENT physical size at the
     * target rate (mode switches, never resolution changes) plus the preferred-rate hint.
     */
    fun applyPreferredDisplay(activity: Activity): String {
        // Without display data nothing is requested, and the previous label is returned unchanged.
        val info = displayInfo(activity) ?: return displayRequest
        if (info.modesHz.size < 2) {
            displayRequest = "single mode ${"%.0f".format(info.maxHz)} Hz"
            return displayRequest
        }
        // The thermal, charging and battery values below are read right after this refresh call.
        MobileGovernor.refresh(activity)
        // Step down while the SoC is hot, or while not charging with the battery below 30 %.
        val thermal = MobileGovernor.thermalStatus
        val cool = thermal < PowerManager.THERMAL_STATUS_MODERATE
        val lowBattery = !MobileGovernor.charging && MobileGovernor.batteryPct < 30
        val lean = !cool || lowBattery
        // Example: modes [60, 90, 120] give 60 when lean and 120 otherwise; modes [90, 120] give
        // 90 when lean.
        val target = if (lean) {
            // battery-save rate: the panel rate closest to 60 Hz
            info.modesHz.minByOrNull { abs(it - 60f) } ?: info.maxHz
        } else info.maxHz
        return try {
            val display = activity.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY)
            // Choose among display 0's own supported modes: current physical size, rate closest to target.
            val pick = display.supportedModes
                .filter { m -> m.physicalWidth == info.widthPx && m.physicalHeight == info.heightPx }
                .minByOrNull { m -> abs(m.refreshRate - target) }
            val lp = activity.window.attributes
            // If no mode has the current size, pick is null and only the preferred-rate hint is
            // set.
            if (pick != null) lp.preferredDisplayModeId = pick.modeId
            lp.preferredRefreshRate = target
            // Assigning the edited attributes back to the window is what applies them.
            activity.window.attributes = lp
            displayRequest = "requested ${"%.0f".format(target)} Hz" +
                (if (lean) " (thermal/battery step-down)" else " (max panel)")
            displayRequest
        } catch (e: Exception) {
            // Any failure leaves the system's choice in place and puts the exception class name in
            // the label.
            displayRequest = "system default (${e.javaClass.simpleName})"
            displayRequest
        }
    }

    /**
     * The display line is added only when an activity is given and displayInfo succeeds.
     */
    fun summaryLine(activity: Activity?): String {
        val sb = StringBuilder()
        sb.append("$model · $soc")
        if (isPixel) sb.append(" · Pixel/Tensor profile")
        val renderer = GpuEngine.renderer
        sb.append("\nGPU family: ").append(gpuFamily(renderer)).append(" · ").append(renderer)
        sb.append("\nGPU exact verdict: ").append(GpuEngine.verdict)
        if (activity != null) displayInfo(activity)?.let { d ->
            sb.append("\nDisplay: ${d.widthPx}×${d.heightPx} · now ").append("%.0f".format(d.currentHz))
                .append(" Hz · panel modes ")
                .append(d.modesHz.joinToString("/") { "%.0f".format(it) }).append(" Hz")
                .append(" · $displayRequest")
        }
        return sb.toString()
    }
}
