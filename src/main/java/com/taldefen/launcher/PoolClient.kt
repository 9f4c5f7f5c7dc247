/*
 * Talks to the collective pool's bridge over plain HTTP with JSON bodies. The bridge address is
 * the "bridge" key of the "ada40" preferences. Every call records whether it succeeded and, when
 * it did, its round-trip time, which the route choice and the status screens read.
 */
package com.taldefen.launcher

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object PoolClient {
    private const val DEFAULT_BRIDGE = "http://203.0.113.10:9243"

    /** True after the last bridge call succeeded, false after one failed. */
    @Volatile var connected = false; private set
    /** Round-trip time of the last successful bridge call in ms; -1.0 until one is measured. */
    @Volatile var lastRttMs = -1.0; private set
    @Volatile private var lastOkAtNs = 0L

    /** Connected, with the last successful contact within 30 s. */
    fun connectedFresh(): Boolean = connected && System.nanoTime() - lastOkAtNs < 30_000_000_000L

    /** The bridge's status; throws when it cannot be reached. */
    fun status(ctx: Context): JSONObject = call(ctx, "/status", null)

    /** Sends the jobs to the bridge and returns its reply; throws on failure. */
    fun harmonic(ctx: Context, jobs: List<JSONObject>, mode: String): JSONObject =
        call(ctx, "/harmonic", JSONObject().put("mode", mode).put("jobs", JSONArray(jobs)))

    /** Job i of the settings screen's compute test: one event that moves with i, read at the centre. */
    fun testJob(i: Int): JSONObject {
        val ticks = 100 + 10 * i
        return JSONObject()
            .put("ticks", ticks)
            .put("mode", "adaptive")
            .put("events", JSONArray().put(JSONArray().put(0).put(4 + 3 * i).put(9).put(1.0 + i)))
            .put("readouts", JSONArray().put(JSONArray().put(ticks - 1).put(13).put(13).put(0)))
    }

    private fun call(ctx: Context, path: String, body: JSONObject?): JSONObject {
        val bridge = ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE).getString("bridge", DEFAULT_BRIDGE)
        val t0 = System.nanoTime()
        try {
            val conn = URL(bridge + path).openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 10_000
            try {
                if (body != null) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                if (conn.responseCode != 200) throw RuntimeException("bridge $path HTTP ${conn.responseCode}")
                val reply = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                lastOkAtNs = System.nanoTime()
                lastRttMs = (lastOkAtNs - t0) / 1e6
                connected = true
                return reply
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            connected = false
            throw e
        }
    }
}
