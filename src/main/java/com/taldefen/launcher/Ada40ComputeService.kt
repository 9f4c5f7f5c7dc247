/*
 * Lets other apps run compute jobs through a bound binder, and also answers status queries and
 * creates or destroys frequency contexts. submit and submitBatch parse the JSON, pass the jobs to
 * ComputeEngine.submitAsync with the caller's package and the "auto" preference, and return a
 * fresh random request id at once. The result or error arrives later through the callback, tagged
 * with that id. Context calls go straight to ComputeEngine.
 */
package com.taldefen.launcher

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Ada40ComputeService : Service() {

    private val binder = object : IAda40Compute.Stub() {
        override fun submit(jobJson: String, cb: IAda40Callback): String {
            val rid = UUID.randomUUID().toString()
            // The caller must be resolved here on the binder thread, because Binder.getCallingUid
            // only names the remote caller while the incoming transaction is being handled.
            val caller = callerPackage()
            try {
                val job = JSONObject(jobJson)
                val fut = ComputeEngine.submitAsync(this@Ada40ComputeService, listOf(job), caller, "auto", rid)
                // Runs on whichever thread completes the future; a non-null err means the engine's
                // task threw.
                fut.whenComplete { res, err ->
                    if (err != null) cb.onError(rid, err.message ?: "error") else cb.onResult(rid, res.toString())
                }
            } catch (e: Exception) {
                // A parse failure is reported on the binder thread before this method returns, so
                // the client can receive onError before it has the id.
                cb.onError(rid, e.message ?: "bad job")
            }
            return rid
        }
        override fun submitBatch(jobsJsonArray: String, cb: IAda40Callback): String {
            val rid = UUID.randomUUID().toString()
            val caller = callerPackage()
            try {
                val arr = JSONArray(jobsJsonArray)
                // getJSONObject throws on any element that is not an object, so one bad element
                // rejects the whole batch. An empty array passes on an empty job list.
                val jobs = (0 until arr.length()).map { arr.getJSONObject(it) }
                val fut = ComputeEngine.submitAsync(this@Ada40ComputeService, jobs, caller, "auto", rid)
                fut.whenComplete { res, err ->
                    if (err != null) cb.onError(rid, err.message ?: "error") else cb.onResult(rid, res.toString())
                }
            } catch (e: Exception) {
                cb.onError(rid, e.message ?: "bad batch")
            }
            return rid
        }
        // Builds a new snapshot on every call, combining PoolClient's connection flag with
        // MobileGovernor's summary.
        override fun status(): String = JSONObject()
            .put("connected", PoolClient.connected)
            .put("bridge", "http://203.0.113.10:9243")
            .put("governor", MobileGovernor.summary())
            .put("architecture", "apps -> FAST PHONE runtime layer (IAS/Governor) -> native ARM adapter (regional, offline-capable) -> ADA40 collective (additional multiplier); r1 is one backend")
            .put("originator", "Casey Morgan")
            .toString()
        // The id returned is the native context id, which ComputeEngine also uses as its map key.
        override fun createContext(containerId: Long, frequencyHz: Double, octave: Int): Long =
            ComputeEngine.createContext(FrequencyContainer(containerId, frequencyHz, octave))
        override fun destroyContext(contextId: Long) = ComputeEngine.destroyContext(contextId)
    }

    /**
     * A shared uid can map to several packages; only the first is used, and null is returned when
     * none is found.
     */
    private fun callerPackage(): String? =
        packageManager.getPackagesForUid(Binder.getCallingUid())?.firstOrNull()

    override fun onBind(intent: Intent?): IBinder = binder
}
