/*
 * Session state lives in this object and is shared by the caller's thread and one worker thread.
 * start resets every per-session field, records the compute counters and start clocks, sets the
 * Governor's passive flag and then launches the worker, which fills rows through sample. stop
 * clears active, waits for the worker, restores the Governor, then builds the summary and writes
 * the files. start and stop are synchronized on the object, and rows is guarded by its own lock.
 * shareText reads the in-memory readout first and falls back to SharedPreferences, so a readout
 * stays shareable after the object is rebuilt.
 */
package com.taldefen.launcher

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Passive session recorder.
 *
 * FAST PHONE cannot measure another app's frame timings. It samples what it
 * can see: device-wide RAM / battery / thermal (PhoneSpecs), its own process
 * (PSS, frame pacing of its own window, governor + pool + compute state), the
 * foreground package from usage events, and whether ADA40 compute ran. The
 * recorder samples those every 5 s into memory while it runs and writes a
 * CSV + JSON summary to app-private storage on stop.
 *
 * Two modes:
 *   1. control_passive   — Governor forced passive, pool not polled; the game
 *                          is launched from the stock launcher.
 *   2. with_fast_phone   — game launched from FAST PHONE with Governor and
 *                          pool active.
 * Same metrics, same file format; the two CSVs are directly comparable.
 */
object SessionRecorder {

    /**
     * Only MODE_WITH polls pool status, and only MODE_CONTROL forces the Governor passive and
     * blanks the pool columns, so any other mode string gets neither.
     */
    const val MODE_CONTROL = "control_passive"
    const val MODE_WITH = "with_fast_phone"

    /**
     * Public reads with private writes; the fields are volatile because statusLine reads them from
     * the caller's thread while the worker updates sampleCount. active also ends the worker loop
     * once cleared.
     */
    @Volatile var active = false; private set
    @Volatile var mode = ""; private set
    @Volatile var label = ""; private set
    @Volatile var startedAtMs = 0L; private set
    @Volatile var sampleCount = 0; private set
    @Volatile var lastSummary = ""; private set
    @Volatile var lastCsvPath = ""; private set
    @Volatile var lastJsonPath = ""; private set

    /**
     * Each row is a linkedMapOf, so its key order is fixed; csvText takes the header from the
     * first row. The worker appends while stop and shareText read, so every access goes through
     * synchronized(rows).
     */
    private val rows = mutableListOf<Map<String, String>>()
    /**
     * The current session's worker; a worker that is no longer this one stops looping and adds no
     * row, even when a later session has set active again.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Compute counters at start, in the order local, collective, combined; buildSummary subtracts
     * them from the end values to count only this session's ops.
     */
    private var startTotals = intArrayOf(0, 0, 0)
    private var startElapsedMs = 0L
    /**
     * -1 means not polled yet or the last poll failed; sample writes an empty cell for it, but the
     * summary prints the raw -1.
     */
    private var poolNodes = -1
    private var poolWorkers = -1
    /**
     * Time of the last pool poll, used to limit polling to one every 30 s.
     */
    private var lastPoolPollMs = 0L
    /**
     * Last foreground package seen; it is kept across samples that bring no new usage events.
     */
    private var lastFgPkg = ""
    /**
     * End of the previous usage-events query, used to place the start of the next query window.
     */
    private var lastFgQueryMs = 0L
    private const val intervalMs = 5000L

    /**
     * Builds a new formatter on each call, so the worker and stop's caller never share one
     * instance.
     */
    private fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date(ms))

    @Synchronized
    fun start(ctx: Context, sessionMode: String, sessionLabel: String): String {
        // A second start while recording changes nothing and only returns this message.
        if (active) return "Session already recording ($mode, $sampleCount samples). Stop it first."
        mode = sessionMode; label = sessionLabel
        // Clears the previous session's rows and caches before the worker can append.
        rows.clear(); sampleCount = 0
        poolNodes = -1; poolWorkers = -1; lastPoolPollMs = 0L
        lastFgPkg = ""; lastFgQueryMs = 0L
        startedAtMs = System.currentTimeMillis()
        // Durations use elapsedRealtime, which wall-clock changes do not affect; startedAtMs is
        // used only for timestamps and file names.
        startElapsedMs = SystemClock.elapsedRealtime()
        // Snapshot taken before the worker starts, so every op counted in this session falls after
        // it.
        startTotals = intArrayOf(
            ComputeEngine.totalLocal.get(), ComputeEngine.totalCollective.get(), ComputeEngine.totalCombined.get()
        )
        // Control mode runs the Governor passive for the whole session.
        MobileGovernor.controlPassive = (sessionMode == MODE_CONTROL)
        // Refreshing at once applies the passive flag before the first sample.
        MobileGovernor.refresh(ctx)
        // Must be true before the thread starts, or the loop condition fails at once and nothing
        // is sampled.
        active = true
        // The worker keeps only the application context, so a long session does not hold on to the
        // calling Activity.
        val app = ctx.applicationContext
        // Each pass takes one sample, then sleeps. Exceptions from sample are swallowed, so one
        // failed read skips a row without ending the session.
        worker = thread(start = false, name = "ada40-session-recorder") {
            while (active && worker === Thread.currentThread()) {
                try { sample(app) } catch (_: Exception) { }
                // Every pass waits the full 5000 ms in 20 steps of 250 ms. Checking active on each
                // step lets stop's join return within about 250 ms plus any sample in progress.
                var waited = 0L
                while (active && waited < intervalMs) {
                    Thread.sleep(250); waited += 250
                }
            }
        }
        worker?.start()
        // The instructions differ by mode, but any mode other than MODE_CONTROL gets the
        // with-Fast-Phone text.
        return if (sessionMode == MODE_CONTROL)
            "Control session recording (passive logger only, Governor/pool off). " +
            "Launch the game from the stock launcher, play, come back here and Stop."
        else
            "With-Fast-Phone session recording. Launch the game from FAST PHONE, " +
            "play, come back here and Stop."
    }

    @Synchronized
    fun stop(ctx: Context): String {
        // Calling stop when not recording writes nothing and returns the last summary, or a
        // default message.
        if (!active) return if (lastSummary.isEmpty()) "No session recording." else lastSummary
        active = false
        // Waits up to 3 s. A sample still running after that cannot add a row, because the append
        // checks active and that its thread is still the worker.
        worker?.join(3000); worker = null
        // Cleared in both modes so the Governor leaves passive mode after a control session.
        MobileGovernor.controlPassive = false
        MobileGovernor.refresh(ctx)
        // The summary is built before writing so the JSON and the preferences both contain it.
        val summary = buildSummary(ctx)
        lastSummary = summary
        writeFiles(ctx, summary)
        return summary
    }

    /**
     * Elapsed time uses the wall clock with integer division, e.g. 65 400 ms shows as 65s.
     */
    fun statusLine(): String = if (active)
        "● Recording $mode · $label · $sampleCount samples · ${(System.currentTimeMillis() - startedAtMs) / 1000}s elapsed"
    else if (lastSummary.isNotEmpty()) "Last session saved. Share readout sends summary + CSV."
    else "No session recording."

    /** Most recent foreground package from the usage events, when access is granted. */
    private fun foregroundPackage(ctx: Context): String {
        // Every failure string starts with "unavailable", which buildSummary filters out along
        // with "unknown".
        if (!PhoneSpecs.usageAccessGranted(ctx)) return "unavailable_no_usage_access"
        return try {
            val usm = ctx.getSystemService(UsageStatsManager::class.java)!!
            val now = System.currentTimeMillis()
            // The first query looks back 120 s. Later queries start 1 s before the previous query
            // time so the windows overlap, but never more than 90 s back; e.g. previous 1 000 000,
            // now 1 005 000 gives begin 999 000.
            val begin = if (lastFgQueryMs > 0) maxOf(lastFgQueryMs - 1000, now - 90_000) else now - 120_000
            // Updated before the query runs, so a query that throws still moves the window
            // forward.
            lastFgQueryMs = now
            val events = usm.queryEvents(begin, now)
            val ev = UsageEvents.Event()
            var latest = ""
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                // The last matching event in iteration order wins.
                if (ev.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                    ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                    // An event with a null package name is skipped without clearing latest.
                    latest = ev.packageName ?: continue
                }
            }
            // With no new event the cached package stays, so an app that stays in front is still
            // reported.
            if (latest.isNotEmpty()) lastFgPkg = latest
            // "unknown" is returned only until the first foreground event has been seen.
            lastFgPkg.ifEmpty { "unknown" }
        } catch (e: Exception) {
            "unavailable_${e.javaClass.simpleName}"
        }
    }

    private fun sample(ctx: Context) {
        // Refreshed first so the Governor fields read below reflect this sample.
        MobileGovernor.refresh(ctx)
        val now = System.currentTimeMillis()
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        val dbg = Debug.MemoryInfo().also { Debug.getMemoryInfo(it) }
        val pm = ctx.getSystemService(PowerManager::class.java)!!
        // getThermalHeadroom needs API 30; with 0 forecast seconds it reports the current
        // headroom. NaN becomes an empty cell through fmt.
        val headroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try { pm.getThermalHeadroom(0) } catch (e: Exception) { Float.NaN }
        } else Float.NaN
        // A null receiver returns the last battery broadcast without registering anything.
        val battery = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The extra is in tenths of a degree, so 312 is written as 31.2; -1 or 0 leaves the cell
        // empty.
        val batTemp = battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        val hz = try {
            ctx.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).refreshRate
        } catch (e: Exception) { Float.NaN }
        // With 5 s samples this polls about every sixth sample; in between, the cached node and
        // worker counts repeat.
        if (mode == MODE_WITH && now - lastPoolPollMs >= 30_000) {
            lastPoolPollMs = now
            try {
                val s = PoolClient.status(ctx)
                poolNodes = s.optInt("nodes", -1); poolWorkers = s.optInt("workers", -1)
            } catch (e: Exception) { poolNodes = -1; poolWorkers = -1 }
        }
        // Read once so that all frame columns in a row agree on the scope.
        val launcherForeground = MobileGovernor.launcherForeground
        // Insertion order here is the CSV column order. totalPss is in kB, so 204 800 is written
        // as 200 MB; an allocation of 0.456 is written as 45.
        val row = linkedMapOf(
            "timestamp_iso" to iso(now),
            "elapsed_s" to fmt((SystemClock.elapsedRealtime() - startElapsedMs) / 1000.0, 1),
            "mode" to mode,
            "label" to label,
            "foreground_package" to foregroundPackage(ctx),
            "display_refresh_hz" to fmt(hz.toDouble(), 1),
            // FrameMeter only sees the launcher's own window; another app's
            // frames are not measurable, so these columns stay empty then.
            "frame_scope" to if (launcherForeground) "launcher_window"
                             else "unavailable_other_app_foreground",
            "launcher_frame_avg_ms" to (if (launcherForeground) fmt(FrameMeter.avgMs()) else ""),
            "launcher_frame_p95_ms" to (if (launcherForeground) fmt(FrameMeter.p95Ms()) else ""),
            "launcher_fps" to (if (launcherForeground) fmt(FrameMeter.fps(), 1) else ""),
            "launcher_dropped_frames_total" to (if (launcherForeground) FrameMeter.droppedFrames.toString() else ""),
            "launcher_total_frames" to (if (launcherForeground) FrameMeter.totalFrames.toString() else ""),
            "thermal_status" to PhoneSpecs.thermalName(MobileGovernor.thermalStatus),
            "thermal_status_code" to MobileGovernor.thermalStatus.toString(),
            "thermal_headroom" to fmt(headroom.toDouble()),
            "battery_pct" to MobileGovernor.batteryPct.toString(),
            "charging" to MobileGovernor.charging.toString(),
            "battery_temp_c" to (if (batTemp > 0) fmt(batTemp / 10.0, 1) else ""),
            "power_mw_est" to fmt(MobileGovernor.powerMw(ctx), 0),
            "ram_used_gb" to fmt(PhoneSpecs.gb(mi.totalMem - mi.availMem)),
            "ram_total_gb" to fmt(PhoneSpecs.gb(mi.totalMem)),
            "ram_avail_gb" to fmt(PhoneSpecs.gb(mi.availMem)),
            "low_memory" to mi.lowMemory.toString(),
            "fastphone_pss_mb" to fmt(dbg.totalPss / 1024.0, 0),
            "governor_alloc_pct" to (MobileGovernor.allocation * 100).toInt().toString(),
            "governor_bg_threads" to MobileGovernor.backgroundThreads().toString(),
            "governor_fg_threads" to MobileGovernor.foregroundThreads().toString(),
            "governor_reason" to MobileGovernor.reason().replace(",", ";"),
            "pool_connected" to (if (mode == MODE_CONTROL) "not_polled_control" else PoolClient.connected.toString()),
            "pool_rtt_ms" to (if (mode == MODE_CONTROL) "" else fmt(PoolClient.lastRttMs, 0)),
            "pool_nodes" to (if (poolNodes >= 0) poolNodes.toString() else ""),
            "pool_workers" to (if (poolWorkers >= 0) poolWorkers.toString() else ""),
            "compute_active_local" to ComputeEngine.activeLocal.get().toString(),
            "compute_active_collective" to ComputeEngine.activeCollective.get().toString(),
            "compute_active_combined" to ComputeEngine.activeCombined.get().toString(),
            "compute_total_local" to ComputeEngine.totalLocal.get().toString(),
            "compute_total_collective" to ComputeEngine.totalCollective.get().toString(),
            "compute_total_combined" to ComputeEngine.totalCombined.get().toString(),
            "last_op_route" to ComputeEngine.lastRoute,
            "last_op_jobs" to ComputeEngine.lastJobs.toString(),
            "last_op_wall_ms" to fmt(ComputeEngine.lastWallMs, 1),
            "last_op_verified_jobs_per_s" to fmt(if (ComputeEngine.lastWallMs > 0) ComputeEngine.lastJobs * 1000.0 / ComputeEngine.lastWallMs else 0.0, 1),
            "gpu_renderer" to GpuEngine.renderer.replace(",", ";"),
            "gpu_last_triadic_ms" to (if (GpuEngine.lastMs > 0) fmt(GpuEngine.lastMs, 1) else ""),
            "gpu_last_exact" to GpuEngine.lastExact.toString(),
            // Hardware profile columns; commas are replaced so the CSV stays intact.
            "device_model" to DeviceProfile.model.replace(",", ";"),
            "soc" to DeviceProfile.soc.replace(",", ";"),
            "gpu_family" to DeviceProfile.gpuFamily(GpuEngine.renderer),
            "gpu_verdict" to GpuEngine.verdict.replace(",", ";"),
            "display_request" to DeviceProfile.getDisplayRequest().replace(",", ";"),
        )
        // Rows are added only while still recording, so a sample that ends after stop cannot
        // change the data already summarised.
        if (active && worker === Thread.currentThread()) synchronized(rows) { rows += row; sampleCount = rows.size }
    }

    /**
     * NaN or infinite values become empty cells, which col then skips. The decimal point is always
     * a dot, whatever the device locale, so col can parse the cell back.
     */
    private fun fmt(d: Double, digits: Int = 2): String =
        if (d.isNaN() || d.isInfinite()) "" else String.format(Locale.US, "%.${digits}f", d)

    /**
     * Parses one column in sample order and drops empty or non-numeric cells, so averages cover
     * only the samples that had a value, and first and last mean the earliest and latest such
     * samples.
     */
    private fun col(name: String): List<Double> = synchronized(rows) {
        rows.mapNotNull { it[name]?.toDoubleOrNull() }
    }

    private fun buildSummary(ctx: Context): String {
        val snapshot = synchronized(rows) { rows.toList() }
        // Duration runs to the moment of summary, not to the last sample.
        val durS = maxOf(0.0, (SystemClock.elapsedRealtime() - startElapsedMs) / 1000.0)
        val bats = col("battery_pct")
        val temps = col("battery_temp_c")
        val thermals = col("thermal_status_code")
        val headrooms = col("thermal_headroom")
        val ramUsed = col("ram_used_gb")
        val pss = col("fastphone_pss_mb")
        val hzs = col("display_refresh_hz")
        // Zero and negative estimates are excluded from the power average.
        val power = col("power_mw_est").filter { it > 0 }
        // Counts samples per package, most frequent first, e.g. "pkgA ×12, pkgB ×3".
        val pkgCounts = snapshot.mapNotNull { it["foreground_package"] }
            .filter { !it.startsWith("unavailable") && it != "unknown" }
            .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }
            .joinToString(", ") { "${it.key} ×${it.value}" }
        val pkgLine = pkgCounts.ifEmpty { "unavailable (grant Usage access for foreground package)" }
        val endTotals = intArrayOf(
            ComputeEngine.totalLocal.get(), ComputeEngine.totalCollective.get(), ComputeEngine.totalCombined.get()
        )
        // Sum of the three counter deltas.
        val opsDuring = (0..2).sumOf { endTotals[it] - startTotals[it] }
        // True if any sample was charging; this marks the battery drain as not comparable.
        val charging = snapshot.any { it["charging"] == "true" }

        val sb = StringBuilder()
        sb.append("FAST PHONE session readout — $label\n")
        sb.append("Mode: $mode")
        sb.append(if (mode == MODE_CONTROL) " (passive logger only; Governor allocation 0, background compute gated, pool not polled)\n"
                  else " (Governor + pool active; game launched from FAST PHONE)\n")
        sb.append("Device: ${DeviceProfile.model} · ${DeviceProfile.soc} · GPU ${DeviceProfile.gpuFamily(GpuEngine.renderer)}\n")
        sb.append("Start: ${iso(startedAtMs)} · duration ${"%.0f".format(durS)} s · ${snapshot.size} samples @5 s\n")
        sb.append("Foreground package (usage access): $pkgLine\n")
        sb.append("Display refresh: ").append(if (hzs.isEmpty()) "unavailable\n"
            else "avg ${"%.1f".format(hzs.average())} Hz · min ${"%.0f".format(hzs.min())} · max ${"%.0f".format(hzs.max())} Hz\n")
        sb.append("Game frame avg/p95/dropped: UNAVAILABLE — Android does not expose another app's frame timings to a launcher. Launcher-window frame snapshots at start/stop are in the CSV (frame_scope column).\n")
        if (bats.isNotEmpty()) {
            // e.g. 80 → 74 over 1800 s gives -6 pts and -12.0 pts/hour; the hourly rate is shown
            // only for sessions longer than 60 s.
            val delta = bats.last() - bats.first()
            sb.append("Battery: ${"%.0f".format(bats.first())}% → ${"%.0f".format(bats.last())}% (${if (delta >= 0) "+" else ""}${"%.0f".format(delta)} pts")
            if (durS > 60) sb.append(", ${"%.1f".format(delta * 3600 / durS)} pts/hour")
            sb.append(if (charging) ", charging during session — drain not comparable)\n" else ", unplugged)\n")
        }
        if (temps.isNotEmpty()) sb.append("Battery temp: ${"%.1f".format(temps.first())}°C → ${"%.1f".format(temps.last())}°C · max ${"%.1f".format(temps.max())}°C\n")
        if (thermals.isNotEmpty()) {
            // The worst state is the highest status code seen.
            val worst = thermals.max().toInt()
            sb.append("Thermal worst: ${PhoneSpecs.thermalName(worst)}")
            if (headrooms.isNotEmpty()) sb.append(" · headroom min ${"%.2f".format(headrooms.min())} max ${"%.2f".format(headrooms.max())} (1.00 = severe)\n") else sb.append("\n")
        }
        if (power.isNotEmpty()) sb.append("Power estimate (battery current, whole phone): avg ~${"%.0f".format(power.average())} mW\n")
        if (ramUsed.isNotEmpty()) sb.append("Phone RAM used: avg ${"%.2f".format(ramUsed.average())} GB · max ${"%.2f".format(ramUsed.max())} GB\n")
        if (pss.isNotEmpty()) sb.append("FAST PHONE PSS (own process only): avg ${"%.0f".format(pss.average())} MB · max ${"%.0f".format(pss.max())} MB\n")
        sb.append("Governor: allocation sampled in CSV; end state ${ (MobileGovernor.allocation * 100).toInt() }% · ${MobileGovernor.reason()}\n")
        sb.append("Pool: ").append(if (mode == MODE_CONTROL) "not polled (control)\n"
            else "nodes $poolNodes · workers $poolWorkers · bridge RTT ${"%.0f".format(PoolClient.lastRttMs)} ms\n")
        val localOps = endTotals[0] - startTotals[0]
        val collOps = endTotals[1] - startTotals[1]
        val combOps = endTotals[2] - startTotals[2]
        sb.append("Effective ADA40 throughput during session: $opsDuring verified ops completed ")
        sb.append("(local $localOps · collective $collOps · combined $combOps)")
        // e.g. 300 ops over 600 s gives 0.50 ops/s; the rate is skipped when the duration is 0.
        if (durS > 0) sb.append(" = ${"%.2f".format(opsDuring / durS)} ops/s\n") else sb.append("\n")
        sb.append("GPU: ${GpuEngine.renderer}")
        if (GpuEngine.lastMs > 0) sb.append(" · last triadic ${"%.1f".format(GpuEngine.lastMs)} ms exact=${GpuEngine.lastExact} (from Measure, not run during game)\n")
        else sb.append(" · no GPU measure yet\n")
        sb.append("Launched ≠ accelerated: the game is accelerated only if it submitted ADA40 compute (see ops above); ")
        sb.append("otherwise this readout measures Fast Phone's background cost/benefit around the game.")
        return sb.toString()
    }

    /**
     * Values containing a comma or quote are wrapped in quotes with inner quotes doubled; an empty
     * session gives an empty string.
     */
    private fun csvText(): String {
        val snapshot = synchronized(rows) { rows.toList() }
        if (snapshot.isEmpty()) return ""
        val cols = snapshot.first().keys.toList()
        val sb = StringBuilder(cols.joinToString(",")).append("\n")
        for (r in snapshot) {
            sb.append(cols.joinToString(",") { c ->
                val v = r[c] ?: ""
                if (v.contains(",") || v.contains("\""))
                    "\"" + v.replace("\"", "\"\"") + "\"" else v
            }).append("\n")
        }
        return sb.toString()
    }

    private fun writeFiles(ctx: Context, summary: String) {
        try {
            // Files go under the app-private sessions folder; mkdirs does nothing if it already
            // exists.
            val dir = File(ctx.filesDir, "sessions").also { it.mkdirs() }
            // The name is built from the local start time and mode, so two sessions started in the
            // same second with the same mode write to the same file.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(startedAtMs))
            val base = "fastphone-session-${stamp}-$mode"
            val csvFile = File(dir, "$base.csv"); csvFile.writeText(csvText())
            val jsonFile = File(dir, "$base.json")
            val json = JSONObject()
                .put("label", label).put("mode", mode).put("started_at", iso(startedAtMs))
                .put("samples", sampleCount).put("summary", summary)
                .put("csv_file", csvFile.name)
            jsonFile.writeText(json.toString(2))
            // Paths are updated only after both files have been written.
            lastCsvPath = csvFile.absolutePath; lastJsonPath = jsonFile.absolutePath
            // Keep the most recent readout reachable from shareText even if the
            // UI state is rebuilt.
            ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit()
                .putString("lastSessionSummary", summary)
                .putString("lastSessionCsv", csvText())
                .putString("lastSessionCsvPath", lastCsvPath).apply()
        } catch (e: Exception) {
            // Rows stay in memory, so shareText can still build the CSV.
        }
    }

    /** Latest readout + CSV as one shareable text. */
    fun shareText(ctx: Context): String {
        // In-memory values come first; the preferences supply the readout when memory holds none,
        // such as after a process restart.
        val sp = ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE)
        val summary = lastSummary.ifEmpty { sp.getString("lastSessionSummary", "") ?: "" }
        // While a new session records, its rows are not the summarised session's, so the saved CSV
        // is used.
        val csv = (if (active) "" else csvText()).ifEmpty { sp.getString("lastSessionCsv", "") ?: "" }
        // No summary means nothing to share, even if a CSV exists.
        if (summary.isEmpty()) return ""
        return summary + "\n\n--- CSV ---\n" + csv
    }
}
