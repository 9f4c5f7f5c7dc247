/*
 * submitAsync is the only entry point for jobs, and its work runs on a shared pool thread. That
 * thread loads learned costs once, refreshes MobileGovernor, asks IntelligentAdaptiveSwitching for
 * a route, and runs local, collective or combined. It then stamps the route, wall time and request
 * id on the result, feeds the timing back into the learned costs, and updates the public counters
 * and last* fields for other readers. The in-flight counter for a route rises before the work and
 * falls in finally, so it stays balanced even when the work throws.
 */
package com.taldefen.launcher

import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs compute jobs on one of three routes: LOCAL (native solver on the phone),
 * COLLECTIVE (the pool via PoolClient) or COMBINED (a local slice overlapped with the pool).
 * Scratch JSONArray buffers for local runs are pooled and reused.
 */
object ComputeEngine {
    private val seq = AtomicInteger(0)
    /**
     * Eight daemon threads run both top-level submits and the chunk tasks started by local and
     * combined. A thread that waits on a chunk lets the fork-join pool add a spare thread, so
     * submits waiting on their chunks cannot take every thread.
     */
    private val pool = ForkJoinPool(8, { p -> ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p).apply { name = "ada40-compute-${seq.incrementAndGet()}"; isDaemon = true } }, null, false)
    /**
     * Maps the native context id to the container it was created from.
     */
    private val contexts = ConcurrentHashMap<Long, FrequencyContainer>()

    // Reuse scratch JSONArrays instead of allocating per task.
    private val bufferPool = ConcurrentLinkedQueue<JSONArray>()

    // Per-package acceleration stats and per-route in-flight / total counts.
    val acceleratedPackages = ConcurrentHashMap<String, Long>() // package -> last accelerated ms
    val activeLocal = AtomicInteger(0)
    val activeCollective = AtomicInteger(0)
    val activeCombined = AtomicInteger(0)
    val totalLocal = AtomicInteger(0)
    val totalCollective = AtomicInteger(0)
    val totalCombined = AtomicInteger(0)
    @Volatile var lastRoute: String = "none yet"
    @Volatile var lastWallMs: Double = 0.0
    @Volatile var lastJobs: Int = 0
    @Volatile var lastDistribution: String = ""
    @Volatile var lastFinishedAtMs: Long = 0L
    /**
     * Sums three separate reads, so it is a snapshot rather than an atomic total.
     */
    fun activeTotal(): Int = activeLocal.get() + activeCollective.get() + activeCombined.get()

    fun createContext(container: FrequencyContainer): Long {
        val id = NativeAda40.createContext(container.id, container.frequencyHz, container.octave)
        contexts[id] = container
        return id
    }
    fun destroyContext(id: Long) { contexts.remove(id); NativeAda40.destroyContext(id) }

    // Learned route costs (ms) are kept in IntelligentAdaptiveSwitching and persisted in prefs.
    @Volatile private var costsLoaded = false

    /**
     * Runs at most once per process. Keys that were never saved fall back to 16, 18 and 60 ms.
     */
    private fun loadCosts(ctx: Context) {
        if (costsLoaded) return
        costsLoaded = true
        val sp = ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE)
        IntelligentAdaptiveSwitching.localPerJobMs = sp.getFloat("cost2LocalPerJob", 16f).toDouble()
        IntelligentAdaptiveSwitching.collectivePerJobMs = sp.getFloat("cost2CollectivePerJob", 18f).toDouble()
        IntelligentAdaptiveSwitching.collectiveFixedMs = sp.getFloat("cost2CollectiveFixed", 60f).toDouble()
    }
    /**
     * Called after every finished job; apply writes asynchronously.
     */
    private fun saveCosts(ctx: Context) {
        ctx.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit()
            .putFloat("cost2LocalPerJob", IntelligentAdaptiveSwitching.localPerJobMs.toFloat())
            .putFloat("cost2CollectivePerJob", IntelligentAdaptiveSwitching.collectivePerJobMs.toFloat())
            .putFloat("cost2CollectiveFixed", IntelligentAdaptiveSwitching.collectiveFixedMs.toFloat())
            .apply()
    }

    fun submitAsync(ctx: Context, jobs: List<JSONObject>, callerPackage: String?, prefer: String = "auto", requestId: String = UUID.randomUUID().toString()): CompletableFuture<JSONObject> {
        // The application context is used so no Activity context is held by the pooled task.
        val appCtx = ctx.applicationContext
        return CompletableFuture.supplyAsync({
            loadCosts(appCtx)
            MobileGovernor.refresh(appCtx)
            // Ticks come from the first job only, defaulting to 200 for an empty list or a missing
            // key. Allocation is floored at 0.25.
            val route = IntelligentAdaptiveSwitching.choose(
                jobs.size, jobs.firstOrNull()?.optInt("ticks", 200) ?: 200,
                PoolClient.connectedFresh(), PoolClient.lastRttMs, MobileGovernor.allocation.coerceAtLeast(0.25), prefer,
                MobileGovernor.thermalPressure()
            )
            // Count this job as in flight on its route until it finishes.
            when (route) { Route.LOCAL -> activeLocal.incrementAndGet(); Route.COLLECTIVE -> activeCollective.incrementAndGet(); Route.COMBINED -> activeCombined.incrementAndGet() }
            try {
            val t0 = System.nanoTime()
            val res = when (route) {
                Route.LOCAL -> local(appCtx, jobs)
                // If the pool fails, the same jobs run locally and the error text goes under
                // "fallback". The route is still reported and counted as collective.
                Route.COLLECTIVE -> try { collective(appCtx, jobs) } catch (e: Exception) { local(appCtx, jobs).put("fallback", e.message) }
                Route.COMBINED -> combined(appCtx, jobs)
            }
            // Nanoseconds to milliseconds, for example 12,500,000 ns becomes 12.5 ms.
            val wallMs = (System.nanoTime() - t0) / 1e6
            res.put("route", route.name.lowercase()).put("wall_ms", wallMs).put("request_id", requestId)
            // Count the finished job; uniform-burst jobs (mode == "uniform") are not recorded into the learned costs.
            val isUniform = jobs.firstOrNull()?.optString("mode") == "uniform"
            when (route) {
                Route.LOCAL -> { totalLocal.incrementAndGet(); if (!isUniform) IntelligentAdaptiveSwitching.recordLocal(jobs.size, wallMs) }
                // For a collective route, a local fallback's time is still recorded as a
                // collective cost, along with the last RTT.
                Route.COLLECTIVE -> { totalCollective.incrementAndGet(); if (!isUniform) IntelligentAdaptiveSwitching.recordCollective(jobs.size, wallMs, PoolClient.lastRttMs) }
                // Combined runs are counted but never fed into the learned costs.
                Route.COMBINED -> { totalCombined.incrementAndGet() }
            }
            saveCosts(appCtx)
            // Record what just finished.
            lastRoute = route.name.lowercase(); lastWallMs = wallMs; lastJobs = jobs.size
            lastDistribution = res.optJSONObject("distribution")?.toString() ?: ""; lastFinishedAtMs = System.currentTimeMillis()
            if (callerPackage != null) acceleratedPackages[callerPackage] = System.currentTimeMillis()
            res
            } finally {
                when (route) { Route.LOCAL -> activeLocal.decrementAndGet(); Route.COLLECTIVE -> activeCollective.decrementAndGet(); Route.COMBINED -> activeCombined.decrementAndGet() }
            }
        }, pool)
    }

    private fun local(ctx: Context, jobs: List<JSONObject>): JSONObject {
        // Pooled buffer instead of a fresh JSONArray() per task.
        val out = bufferPool.poll() ?: JSONArray()
        // The thread count is capped at the job count. For example, 10 jobs with 4 threads give a
        // chunk size of (10+3)/4 = 3, so the chunks hold 3, 3, 3 and 1 jobs.
        val threads = MobileGovernor.foregroundThreads().coerceAtMost(maxOf(1, jobs.size))
        if (jobs.size <= 1 || threads <= 1) {
            for (j in jobs) {
                out.put(NativeAda40.solveJob(j))
            }
        } else {
            // Chunk jobs across worker futures, run them concurrently, then collect results
            // in chunk order.
            val chunkSize = (jobs.size + threads - 1) / threads
            val futures = jobs.chunked(chunkSize).map { chunk ->
                CompletableFuture.supplyAsync({
                    chunk.map { NativeAda40.solveJob(it) }
                }, pool)
            }
            for (fut in futures) {
                // Each chunk is awaited up to 60 seconds in turn; a timeout throws out of local.
                for (r in fut.get(60, TimeUnit.SECONDS)) out.put(r)
            }
        }
        val result = JSONObject()
            .put("mode", "local")
            .put("completed", jobs.size)
            .put("requested", jobs.size)
            .put("distribution", JSONObject().put("phone", jobs.size))
            .put("results", JSONArray(out.toString()))
        // Recycle the scratch buffer instead of letting it go to GC.
        while (out.length() > 0) out.remove(0)
        bufferPool.offer(out)
        return result
    }

    /**
     * Partial completion is treated as failure, so callers fall back to local for the whole list.
     */
    private fun collective(ctx: Context, jobs: List<JSONObject>): JSONObject {
        val r = PoolClient.harmonic(ctx, jobs, "collective")
        if (r.optInt("completed") != jobs.size) throw RuntimeException("collective incomplete ${r.optInt("completed")}/${jobs.size}")
        return r.put("mode", "collective")
    }

    private fun combined(ctx: Context, jobs: List<JSONObject>): JSONObject {
        // The first localCount jobs run locally and the rest go to the pool.
        val localCount = IntelligentAdaptiveSwitching.localSlice(jobs.size, MobileGovernor.allocation.coerceAtLeast(0.25)); val localJobs = jobs.take(localCount); val poolJobs = jobs.drop(localCount)
        // The local slice starts on the pool while the collective call blocks this thread, so the
        // two overlap.
        val localFut = CompletableFuture.supplyAsync({ local(ctx, localJobs) }, pool)
        val poolRes = try { collective(ctx, poolJobs) } catch (e: Exception) { local(ctx, poolJobs).put("fallback", e.message) }
        // Waits up to 90 seconds for the local slice after the pool part has returned or fallen
        // back.
        val localRes = localFut.get(90, TimeUnit.SECONDS)
        // merge distribution
        val dist = JSONObject()
        for (src in listOf(localRes, poolRes)) {
            val d = src.optJSONObject("distribution") ?: continue
            val it = d.keys()
            // Counts for the same key are summed. For example, phone 3 locally plus phone 2 from a
            // fallback gives phone 5.
            while (it.hasNext()) { val k = it.next(); dist.put(k, dist.optInt(k) + d.optInt(k)) }
        }
        val results = JSONArray()
        // Local results come first, then pool results, each keeping its own order.
        for (src in listOf(localRes, poolRes)) { val a = src.optJSONArray("results") ?: continue; for (i in 0 until a.length()) results.put(a.get(i)) }
        return JSONObject().put("mode", "combined").put("completed", localRes.optInt("completed") + poolRes.optInt("completed")).put("requested", jobs.size).put("distribution", dist).put("results", results)
    }
}
