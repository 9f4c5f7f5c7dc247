/*
 * The home screen. It lists every launchable app in a grid ordered favorites first, then by launch
 * count, then by label; a tap starts the app through the governor and the launch log, and a long
 * press toggles a favorite. Below the grid it shows the recent launches, a System Status card
 * refreshed once a second while resumed, the session recorder's controls, the Measure button and
 * the way to Settings. The UI is built in code through Ui, as in SettingsActivity.
 */
package com.taldefen.launcher

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * onCreate builds the views once and starts the governor service, FrameMeter and PerfHint.
 * onResume rebuilds the grid and the recent list and starts the status ticker. onPause stops the
 * ticker, and onDestroy stops FrameMeter and PerfHint. MobileGovernor.launcherForeground is true
 * only between onResume and onPause.
 */
class LauncherActivity : Activity() {

    /** One launchable app: what the comparators read, and what a cell shows and starts. */
    data class AppEntry(val pkg: String, val label: String, val component: ComponentName, val icon: Drawable)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cell views keyed by package name, refilled on every buildGrid so that showAccel only touches
     * current cells. When a package has two launcher activities, only the holder of its later cell
     * is kept.
     */
    private val holders = mutableMapOf<String, CellHolder>()
    private lateinit var grid: GridLayout
    private lateinit var recent: TextView
    private lateinit var status: TextView
    private lateinit var sessionLine: TextView
    /**
     * Assigned after the buttons in onCreate; the button lambdas read it only when clicked, by
     * which time it is set.
     */
    private lateinit var output: TextView

    private val ticker = object : Runnable {
        // Reposts itself every 1000 ms. onPause removes it and onResume posts it again, so only
        // one chain runs, and only while the activity is resumed.
        override fun run() { refreshStatus(); handler.postDelayed(this, 1000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceProfile.applyPreferredDisplay(this)
        // When displayInfo returns null, FrameMeter.refreshHz keeps whatever value it had.
        DeviceProfile.displayInfo(this)?.let { FrameMeter.refreshHz = it.currentHz }
        // Runs on every onCreate. ContextCompat picks startForegroundService or startService by
        // API level, and GovernorService calls startForeground in its own onCreate.
        ContextCompat.startForegroundService(this, Intent(this, GovernorService::class.java))

        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(26), dp(20), dp(24))
        }
        pad.addView(Ui.eyebrow(this, "FAST PHONE · EXAMPLECO"))
        pad.addView(TextView(this).apply {
            text = "FAST PHONE"
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(Ui.GOLD)
            setPadding(0, dp(4), 0, dp(16))
        })
        // Four columns; each cell below gets width 0 and column weight 1, so the columns share the
        // width equally.
        grid = GridLayout(this).apply { columnCount = 4 }
        pad.addView(grid, full())
        pad.addView(Ui.eyebrow(this, "RECENT"), full(16))
        recent = text()
        pad.addView(recent, full(6))
        pad.addView(Ui.eyebrow(this, "SYSTEM STATUS"), full(16))
        status = text().apply { background = Ui.card(this@LauncherActivity); setPadding(dp(16), dp(14), dp(16), dp(14)) }
        pad.addView(status, full(6))

        pad.addView(Ui.eyebrow(this, "SESSION RECORDER"), full(16))
        sessionLine = text()
        pad.addView(sessionLine, full(6))
        // Adds a pill button with a 12 dp top margin; the order of the btn calls is the order on
        // screen.
        fun btn(label: String, primary: Boolean = false, act: () -> Unit) =
            pad.addView(Ui.pillButton(this, label, primary, act), full(12))
        btn("Start control session") {
            output.text = SessionRecorder.start(this, SessionRecorder.MODE_CONTROL, "control")
        }
        btn("Start with-FAST-PHONE session", true) {
            output.text = SessionRecorder.start(this, SessionRecorder.MODE_WITH, "with FAST PHONE")
        }
        btn("Stop session") { output.text = SessionRecorder.stop(this) }
        btn("Share readout") {
            val share = SessionRecorder.shareText(this)
            // An empty readout puts a hint in output instead of opening the chooser.
            if (share.isEmpty()) output.text = "Nothing to share yet — record and stop a session first."
            else startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share), "Share readout"))
        }
        btn("Measure") { measure() }
        btn("Settings") { startActivity(Intent(this, SettingsActivity::class.java)) }
        output = text().apply { background = Ui.card(this@LauncherActivity); setPadding(dp(16), dp(14), dp(16), dp(14)) }
        pad.addView(output, full(12))

        val scroll = ScrollView(this)
        scroll.background = Ui.background()
        scroll.addView(pad)
        setContentView(scroll)

        // Both run for the life of this activity instance and stop in onDestroy. PerfHint is given
        // FrameMeter.budgetMs, which refreshStatus also passes with each frame report.
        FrameMeter.start()
        PerfHint.start(this, FrameMeter.budgetMs)
    }

    override fun onResume() {
        super.onResume()
        MobileGovernor.launcherForeground = true
        // Rebuilt on each resume, so launches recorded since the last build reorder the grid, for
        // example after returning from a started app.
        buildGrid()
        // One line per LaunchLog entry, such as "Gamma · 2h ago · ×3"; an empty log shows the
        // placeholder.
        recent.text = LaunchLog.list(this).joinToString("\n") { "${it.label} · ${LaunchLog.ago(it.atMs)} · ×${it.count}" }
            .ifEmpty { "No launches yet." }
        handler.post(ticker)
    }

    override fun onPause() {
        super.onPause()
        MobileGovernor.launcherForeground = false
        handler.removeCallbacks(ticker)
    }

    override fun onDestroy() {
        FrameMeter.stop()
        PerfHint.stop()
        super.onDestroy()
    }

    /**
     * The same "ada40" file holds the favorites set and the "bridge" and "launches" keys.
     */
    private fun prefs() = getSharedPreferences("ada40", Context.MODE_PRIVATE)

    private fun buildGrid() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One entry per activity that answers MAIN/LAUNCHER, this launcher included.
        val apps = packageManager.queryIntentActivities(launcher, 0).map {
            AppEntry(it.activityInfo.packageName, it.loadLabel(packageManager).toString(),
                ComponentName(it.activityInfo.packageName, it.activityInfo.name), it.loadIcon(packageManager))
        }
        // getStringSet may return null, which becomes an empty set.
        val favorites = prefs().getStringSet("favorites", emptySet()) ?: emptySet()
        // Maps package to launch count; packages never launched are absent.
        val counts = LaunchLog.list(this).associate { it.pkg to it.count }
        // Favorites first, then launch count, then label. The grid test expects labels to compare
        // without regard to case, so "beta" comes before "FAST PHONE".
        val order = LabelTiebreakComparator(UsageCountComparator(FavoriteFirstComparator(favorites), counts))
        // Both are cleared together, so holders never keeps views of a removed cell.
        grid.removeAllViews(); holders.clear()
        for (app in apps.sortedWith(order)) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(6), dp(8), dp(6), dp(8))
            }
            val icon = ImageView(this).apply { setImageDrawable(app.icon) }
            cell.addView(icon, LinearLayout.LayoutParams(dp(48), dp(48)))
            val label = Ui.centered(this, app.label, 12f, if (app.pkg in favorites) Ui.GOLD_SOFT else Ui.TEXT)
            cell.addView(label)
            val accel = Ui.centered(this, "ADA40 accelerated", 9f, Ui.GREEN)
            cell.addView(accel)
            // Both backgrounds are built once per cell, so showAccel only swaps references.
            val holder = CellHolder(cell, icon, label, accel, Ui.card(this), Ui.card(this, Ui.NAVY_SOFT, Ui.GREEN))
            holders[app.pkg] = holder
            cell.setOnClickListener {
                // The governor hears of the launch before the app starts, and the logged count
                // feeds the next grid order.
                MobileGovernor.onInteractiveLaunch(app.pkg)
                LaunchLog.record(this, app.pkg, app.label)
                startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(app.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            cell.setOnLongClickListener {
                // Copies the set, since the one returned by getStringSet is not to be changed in
                // place. favorites is the set read when this grid was built; the rebuild below
                // keeps it current.
                val next = favorites.toMutableSet()
                // Toggle: remove returns false when the package was not a favorite, so it is added
                // instead.
                if (!next.remove(app.pkg)) next.add(app.pkg)
                prefs().edit().putStringSet("favorites", next).apply()
                buildGrid()
                // Returning true consumes the long press, so no click launch follows.
                true
            }
            grid.addView(cell, GridLayout.LayoutParams().apply {
                width = 0
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(dp(3), dp(3), dp(3), dp(3))
            })
        }
        // Applied at once, so new cells show their state before the next status tick.
        showAccel()
    }

    private fun showAccel() {
        for ((pkg, h) in holders) {
            // A cell counts as accelerated while its package is a key of
            // ComputeEngine.acceleratedPackages.
            val on = ComputeEngine.acceleratedPackages.containsKey(pkg)
            h.cell.background = if (on) h.bgAccel else h.bgNormal
            h.accel.visibility = if (on) View.VISIBLE else View.GONE
        }
    }

    private fun refreshStatus() {
        // Feeds PerfHint one frame report per tick, that is, once a second while resumed.
        PerfHint.reportFrame(FrameMeter.avgMs(), FrameMeter.budgetMs, MobileGovernor.thermalPressure())
        val mi = ActivityManager.MemoryInfo().also { getSystemService(ActivityManager::class.java)!!.getMemoryInfo(it) }
        // Used RAM is total minus available. For example, 8 GiB total with 3 GiB available gives 5
        // GiB, shown as "5.00 GB" through PhoneSpecs.gb.
        val used = mi.totalMem - mi.availMem
        // -1 marks an unset baseline; the first tick that sees it stores the current use, and
        // later ticks leave it unchanged.
        if (Session.baselineUsedRamBytes == -1L) Session.baselineUsedRamBytes = used
        status.text = "Session ${Session.stopwatch()}\n${MobileGovernor.summary()}\n${DeviceProfile.summaryLine(this)}\n" +
            "Frames avg ${"%.2f".format(FrameMeter.avgMs())} ms · p95 ${"%.2f".format(FrameMeter.p95Ms())} ms · " +
            "${"%.1f".format(FrameMeter.fps())} fps · dropped ${FrameMeter.droppedFrames}\n${PerfHint.summary()}\n" +
            "Compute: last ${ComputeEngine.lastRoute} · ${"%.1f".format(ComputeEngine.lastWallMs)} ms · totals local " +
            "${ComputeEngine.totalLocal.get()} · collective ${ComputeEngine.totalCollective.get()} · combined ${ComputeEngine.totalCombined.get()}\n" +
            "Pool: connected ${PoolClient.connected} · RTT ${"%.0f".format(PoolClient.lastRttMs)} ms\n" +
            "RAM used ${"%.2f".format(PhoneSpecs.gb(used))} GB · baseline ${"%.2f".format(PhoneSpecs.gb(Session.baselineUsedRamBytes))} GB"
        sessionLine.text = SessionRecorder.statusLine()
        // Rerun each tick, so the highlights follow ComputeEngine as packages gain or lose
        // acceleration.
        showAccel()
    }

    private fun measure() {
        output.text = "Measuring…"
        // One worker per reported processor, for both the benchmark and the triadic run.
        val workers = Runtime.getRuntime().availableProcessors()
        // Runs the four steps in order on a background thread, keeping them off the UI thread; the
        // result reaches the view through runOnUiThread.
        thread(name = "ada40-measure") {
            GpuEngine.probe()
            GpuEngine.benchmark(42L, 0, workers)
            // Three timed repetitions after one warm-up; its fields fill the CPU and ratio lines
            // below.
            val t = NativeAda40.triadic(42L, 0, workers, reps = 3, warmups = 1)
            GpuExperiment.run()
            val text = "GPU: ${GpuEngine.verdict}\n" +
                "CPU triadic ×$workers: cells ${"%.1f".format(t.a1Ms)} / ${"%.1f".format(t.anMs)} ms · packed " +
                "${"%.1f".format(t.b1Ms)} / ${"%.1f".format(t.bnMs)} ms · vector ${"%.1f".format(t.neonMs)} ms\n" +
                "regional ${"%.2f".format(t.regional)}× · total ${"%.2f".format(t.totalVsSingle)}× · " +
                "instruction ${"%.2f".format(t.instruction)}× · exact=${t.exact}\n" +
                "GPU experiment: ${GpuExperiment.lastSummary.ifEmpty { "unavailable (${GpuExperiment.lastError})" }}"
            runOnUiThread { output.text = text }
        }
    }

    private fun text() = TextView(this).apply { textSize = 13f; setTextColor(Ui.TEXT); setLineSpacing(0f, 1.3f) }

    private fun full(top: Int = 0) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    private fun dp(value: Int): Int = Ui.dp(this, value)
}
