/*
 * Keeps a most-recent-first list of at most 24 launched apps, with a launch count per package,
 * stored as a JSON array in shared preferences. record reads the current list, rebuilds it with
 * the app moved to the front, and writes it back.
 */
package com.taldefen.launcher

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device launch history. Small rolling list of the most recently opened apps, persisted in
 * prefs as JSON, with a launch count per package.
 */
object LaunchLog {
    private const val KEY = "launches"
    private const val MAX = 24 // rolling list width

    /**
     * atMs is a wall-clock epoch time; count is the cumulative number of launches while the entry
     * stays within the list.
     */
    data class Entry(val pkg: String, val label: String, val atMs: Long, val count: Int)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE)

    /** Record a launch (most-recent-first, de-duped by package, frequency-weighted on the newest). */
    @Synchronized
    fun record(ctx: Context, pkg: String, label: String) {
        val now = System.currentTimeMillis()
        val cur = list(ctx)
        val prior = cur.firstOrNull { it.pkg == pkg }
        val updated = Entry(pkg, label, now, (prior?.count ?: 0) + 1)
        /**
         * An entry pushed past position 24 is dropped along with its count, so a later launch of
         * that app restarts at 1.
         */
        val next = (listOf(updated) + cur.filter { it.pkg != pkg }).take(MAX)
        val arr = JSONArray()
        next.forEach { arr.put(JSONObject().put("pkg", it.pkg).put("label", it.label).put("at", it.atMs).put("n", it.count)) }
        /**
         * apply() writes asynchronously, but the in-memory prefs see the new string immediately.
         */
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    fun list(ctx: Context): List<Entry> = try {
        // Any malformed stored JSON makes the whole list empty. Entries missing "n" default to a
        // count of 1.
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]") ?: "[]")
        (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let { Entry(it.optString("pkg"), it.optString("label"), it.optLong("at"), it.optInt("n", 1)) }
        }
    } catch (e: Exception) { emptyList() }

    fun ago(atMs: Long): String {
        // Uses integer seconds, so 90 s shows as "1m ago". A time in the future gives a negative
        // value and falls into "just now".
        val s = (System.currentTimeMillis() - atMs) / 1000
        return when {
            s < 5 -> "just now"
            s < 60 -> "${s}s ago"
            s < 3600 -> "${s / 60}m ago"
            s < 86400 -> "${s / 3600}h ago"
            else -> "${s / 86400}d ago"
        }
    }
}
