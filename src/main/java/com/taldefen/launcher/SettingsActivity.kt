/*
 * Builds a scrollable settings screen as one vertical layout holding a header, a single info card,
 * action buttons and a footer. The info card doubles as the output area for every button. Two
 * buttons open system settings screens. The compute test and the pool status button do their work
 * away from the UI thread and post their text back through runOnUiThread. Two private helpers turn
 * the JSON replies into display text.
 */
package com.taldefen.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONObject

class SettingsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(26), dp(20), dp(24))
            background = Ui.background()
        }
        pad.addView(Ui.eyebrow(this, "FAST PHONE · EXAMPLECO"))

        val header = TextView(this).apply {
            text = "Settings"
            textSize = 30f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(Ui.GOLD)
            includeFontPadding = false
            setPadding(0, dp(4), 0, dp(16))
        }
        pad.addView(header)

        // This runs before the card text below reads MobileGovernor.summary().
        MobileGovernor.refresh(this)

        val info = TextView(this).apply {
            text = "Collective pool bridge\nhttp://203.0.113.10:9243\n\n${MobileGovernor.summary()}\nTap Pool status for live nodes."
            textSize = 13f
            setTextColor(Ui.TEXT)
            setLineSpacing(0f, 1.3f)
            background = Ui.card(this@SettingsActivity)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        pad.addView(info, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Local helper that appends a full-width pill button with a 12dp top gap to pad; it
        // captures pad, so it must be declared after pad exists.
        fun btn(label: String, primary: Boolean = false, act: () -> Unit) {
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(12) }
            pad.addView(Ui.pillButton(this, label, primary, act), lp)
        }

        // The package URI names this app as the one the system is asked to exempt from battery
        // optimizations.
        btn("Battery unrestricted — reliable Governor", true) {
            startActivity(Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")
            ))
        }

        btn("Home app settings") {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }

        btn("Test compute — auto local / collective / combined") {
            info.text = "Running…"
            // Builds six jobs with indices 0 to 5; the "of 6" in the result text below is
            // hard-coded to match this count.
            val jobs = (0 until 6).map { PoolClient.testJob(it) }
            // The whenComplete callback may run on a non-UI thread, so the view update is wrapped
            // in runOnUiThread.
            ComputeEngine.submitAsync(this, jobs, packageName).whenComplete { res, err ->
                runOnUiThread {
                    // On error, res is not read. Otherwise the org.json opt getters fall back to
                    // defaults for missing keys: an empty route, 0 completed, and NaN for wall_ms,
                    // which prints as "NaN".
                    info.text = if (err != null) "Error: ${err.message}" else {
                        val route = res.optString("route")
                        val done = res.optInt("completed")
                        val ms = String.format("%.1f", res.optDouble("wall_ms"))
                        "Test compute complete\nRoute: $route\nJobs: $done of 6\nTime: $ms ms\nRan on: ${prettyDist(res.optJSONObject("distribution"))}"
                    }
                }
            }
        }

        btn("Pool status") {
            info.text = "Checking pool…"
            // PoolClient.status runs on a new thread so it does not hold the UI thread. Any
            // Exception becomes the "Pool offline" text instead of escaping the thread.
            thread {
                val text = try {
                    formatStatus(PoolClient.status(this))
                } catch (e: Exception) {
                    "Pool offline\n${e.message}"
                }
                runOnUiThread { info.text = text }
            }
        }

        val footer = Ui.centered(this, "by EXAMPLECO · Alex Example, architect", 10f, Ui.MUTED)
        pad.addView(footer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(22) })

        val scroll = ScrollView(this)
        scroll.background = Ui.background()
        scroll.addView(pad)
        setContentView(scroll)
    }

    /**
     * Converts dp to pixels through Ui.dp using this activity's display density.
     */
    private fun dp(value: Int): Int = Ui.dp(this, value)

    /**
     * A null or empty distribution yields "phone". Otherwise each key is shown with its count, in
     * JSONObject key order, e.g. {"a":4,"b":2} gives "a ×4 · b ×2".
     */
    private fun prettyDist(dist: JSONObject?): String {
        if (dist == null || dist.length() == 0) return "phone"
        val parts = ArrayList<String>()
        val keys = dist.keys()
        while (keys.hasNext()) { val k = keys.next(); parts.add("$k ×${dist.optInt(k)}") }
        return parts.joinToString(" · ")
    }

    /**
     * Each section after the node and worker counts appears only when its JSON object or array is
     * present. A missing count prints as 0.
     */
    private fun formatStatus(o: JSONObject): String {
        val sb = StringBuilder()
        sb.append("Collective pool — online\n")
        sb.append("${o.optInt("nodes")} nodes · ${o.optInt("workers")} workers\n")
        val online = o.optJSONObject("online")
        if (online != null) {
            sb.append("\nNodes\n")
            val ema = o.optJSONObject("wave_ema_ms")
            val keys = online.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                sb.append("  ● $k — ${online.optInt(k)} workers")
                // An absent ema object or key yields -1, and only positive averages are printed,
                // so zero or missing measurements add nothing to the line.
                val m = if (ema != null) ema.optDouble(k, -1.0) else -1.0
                if (m > 0) sb.append(" · ${String.format("%.1f", m)} ms/job measured")
                sb.append("\n")
            }
        }
        val offline = o.optJSONObject("offline")
        if (offline != null && offline.length() > 0) {
            sb.append("\nOffline\n")
            val keys = offline.keys()
            while (keys.hasNext()) { val k = keys.next(); sb.append("  ○ $k — ${offline.optString(k)}\n") }
        }
        val r1 = o.optJSONObject("r1")
        if (r1 != null) {
            sb.append("\nR1 backend: " + (
                if (r1.optBoolean("available")) "available (${r1.optString("role")})" else "unavailable"
            ))
        }

        val hw = o.optJSONObject("hardware")
        if (hw != null) {
            sb.append("\n\nHardware (measured probe)\n")
            val threads = hw.optInt("total_threads")
            val maxGhz = String.format("%.1f", hw.optDouble("total_max_thread_ghz"))
            val ram = String.format("%.1f", hw.optDouble("total_ram_gb"))
            sb.append("  $threads threads · $maxGhz thread-GHz max · $ram GB RAM\n")
            val nodes = hw.optJSONObject("nodes")
            if (nodes != null) {
                val keys = nodes.keys()
                while (keys.hasNext()) {
                    val nid = keys.next()
                    // Entries whose value is not a JSON object are skipped.
                    val n = nodes.optJSONObject(nid) ?: continue
                    val nt = n.optInt("threads")
                    val gh = String.format("%.2f", n.optDouble("max_ghz"))
                    // RAM is rounded to whole gigabytes, e.g. 7.6 prints as "8".
                    val gb = String.format("%.0f", n.optDouble("ram_gb"))
                    sb.append("  $nid — $nt threads · $gh GHz · $gb GB\n")
                    sb.append("      ${n.optString("model")}\n")
                }
            }
            val unknown = hw.optJSONArray("unknown_nodes")
            if (unknown != null && unknown.length() > 0) {
                val names = (0 until unknown.length()).map { unknown.optString(it) }
                sb.append("  Hardware not reported: ${names.joinToString(", ")}\n")
            }
        }

        sb.append("\n" + MobileGovernor.summary())
        // trimEnd drops the trailing newline left by whichever section was appended last.
        return sb.toString().trimEnd()
    }
}
