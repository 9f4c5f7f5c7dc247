/*
 * Bridges Kotlin callers to the ada40native library, which is loaded once when the object is first
 * used. JSON job descriptions and benchmark parameters go to the external functions as flat
 * primitive arrays. The flat arrays that come back are turned into named fields. solveJob packs
 * events and readouts as four numbers each, times one solve call and builds a JSON reply. triadic
 * maps one benchmark call onto TriadicResult, whose derived ratios divide the measured times.
 */
package com.taldefen.launcher

import org.json.JSONArray
import org.json.JSONObject

object NativeAda40 {
    /**
     * Runs once, on first access to the object, so the native library is loaded before any
     * external function below is called; if loading fails, that first access fails too.
     */
    init { System.loadLibrary("ada40native") }

    data class TriadicResult(
        val a1Ms: Double,
        val anMs: Double,
        val b1Ms: Double,
        val bnMs: Double,
        val neonMs: Double,
        val exact: Boolean,
        val updates: Long,
        val conventionalBytes: Long,
        val packedBytes: Long,
        val skippedMesos: Long,
        val workers: Int,
        val ticks: Int
    ) {
        /**
         * Each ratio returns 0.0 instead of dividing by a zero or negative denominator; for
         * example anMs 12.0 and bnMs 4.0 give regional 3.0.
         */
        val regional: Double get() = if (bnMs > 0.0) anMs / bnMs else 0.0
        val totalVsSingle: Double get() = if (bnMs > 0.0) a1Ms / bnMs else 0.0
        val instruction: Double get() = if (b1Ms > 0.0) a1Ms / b1Ms else 0.0
    }

    external fun createContext(container: Long, freq: Double, octave: Int): Long
    external fun destroyContext(id: Long)
    external fun contextJobs(id: Long): Long
    external fun planWave(ox: Int, oy: Int, freq: Double): DoubleArray
    external fun solve(ticks: Int, mode: Int, events: DoubleArray, readouts: IntArray): DoubleArray
    external fun triadicBenchmark(
        seed: Long,
        densityPermille: Int,
        sparseSeeds: Int,
        workers: Int,
        reps: Int,
        rings: Int,
        warmups: Int
    ): DoubleArray
    external fun triadicInputPlanes(seed: Long, sparseSeeds: Int): LongArray
    external fun triadicExpectedHash(seed: Long, sparseSeeds: Int, workers: Int): Long

    fun triadic(
        seed: Long,
        sparseSeeds: Int,
        workers: Int,
        reps: Int = 10,
        rings: Int = 64,
        warmups: Int = 2
    ): TriadicResult {
        // Any positive sparseSeeds count sends density 0; zero or negative counts send 1000 per
        // mille.
        val density = if (sparseSeeds > 0) 0 else 1000
        val r = triadicBenchmark(seed, density, sparseSeeds, workers, reps, rings, warmups)
        // Fields are read by fixed position, so the returned array must hold at least 12 values or
        // indexing throws; exact is true only for values above 0.5.
        return TriadicResult(
            a1Ms = r[0],
            anMs = r[1],
            b1Ms = r[2],
            bnMs = r[3],
            neonMs = r[4],
            exact = r[5] > 0.5,
            updates = r[6].toLong(),
            conventionalBytes = r[7].toLong(),
            packedBytes = r[8].toLong(),
            skippedMesos = r[9].toLong(),
            workers = r[10].toInt(),
            ticks = r[11].toInt()
        )
    }

    fun solveJob(job: JSONObject): JSONObject {
        // Missing ticks default to 200, and every value is clamped into 1..200, so 500 becomes 200
        // and 0 becomes 1.
        val ticks = job.optInt("ticks", 200).coerceIn(1, 200)
        val mode = job.optString("mode", "adaptive")
        // Only the exact string adaptive selects code 8; every other mode sends 0, while the
        // original string is still echoed in the reply.
        val modeCode = if (mode == "adaptive") 8 else 0
        val events = job.optJSONArray("events") ?: JSONArray()
        // Each event is packed as four consecutive doubles; an event with fewer than four entries
        // makes getDouble throw.
        val eventFlat = DoubleArray(events.length() * 4)
        repeat(events.length()) { index ->
            val event = events.getJSONArray(index)
            val offset = index * 4
            eventFlat[offset] = event.getDouble(0)
            eventFlat[offset + 1] = event.getDouble(1)
            eventFlat[offset + 2] = event.getDouble(2)
            eventFlat[offset + 3] = event.getDouble(3)
        }
        // The put chain applies only to the fallback array, so a job without readouts gets one
        // readout for the last tick at x and y (default 13) with 0 as its fourth value.
        val readouts = job.optJSONArray("readouts") ?: JSONArray()
            .put(JSONArray().put(ticks - 1).put(job.optInt("x", 13)).put(job.optInt("y", 13)).put(0))
        val readoutFlat = IntArray(readouts.length() * 4)
        repeat(readouts.length()) { index ->
            val readout = readouts.getJSONArray(index)
            repeat(4) { channel -> readoutFlat[index * 4 + channel] = readout.getInt(channel) }
        }

        val wallStart = System.nanoTime()
        val result = solve(ticks, modeCode, eventFlat, readoutFlat)
        // Wall time spans the whole JNI call, while result[0] holds the kernel time reported by
        // the native side.
        val wallMs = (System.nanoTime() - wallStart) / 1_000_000.0

        val values = JSONArray()
        // Readout values start at index 4, two per readout, so readout 1 reads result[6] and
        // result[7].
        repeat(readouts.length()) { index ->
            values.put(JSONArray().put(result[4 + index * 2]).put(result[5 + index * 2]))
        }

        return JSONObject()
            .put("kernel_ms", result[0])
            .put("wall_ms", wallMs)
            .put("updates", result[1].toLong())
            .put("full_updates", result[2].toLong())
            .put("group_skips", result[3].toLong())
            .put("values", values)
            .put("mode", mode)
            .put("ticks", ticks)
            .put("region", "phone")
            .put("engine", "native-arm-adapter")
            .put("backend", "r1")
    }
}
