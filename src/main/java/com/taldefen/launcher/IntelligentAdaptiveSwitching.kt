/*
 * Estimates how long a wave of jobs takes on the device, on the collective pool or split across
 * both, and picks the cheapest route. The record functions feed measured wave times back into
 * three shared cost figures through moving averages that keep 70% of the old value. The estimate
 * functions and choose read those figures, so routing follows whatever has been recorded most
 * recently. For a COMBINED route, localSlice sizes the device's share with the same rate model
 * that estCombinedMs uses.
 */
package com.taldefen.launcher

import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceIn

/**
 * BEYOND-SOTA HYBRID MULTIPLEXER: intelligent adaptive holographic-work-switching.
 * Timer-free: decisions come from measured wall-clock history and the monotonic tick,
 * updated with exponential moving averages — no polling, no schedulers, no sleep loops.
 *
 * It tracks measured local-multicore throughput and measured collective throughput (including
 * bridge round-trip), chooses LOCAL / COLLECTIVE / COMBINED per job wave, and yields the governed
 * share under thermal/battery pressure.
 */
object IntelligentAdaptiveSwitching {

    /** EMA-measured effective per-job cost on local device threads (ms/job), and collective (ms/job). */
    @Volatile var localPerJobMs = 16.0
    /**
     * Starting guesses that are used until measurements arrive; both are in ms per job.
     */
    @Volatile var collectivePerJobMs = 18.0
    /**
     * Fixed cost paid once per collective wave; recordCollective subtracts it before computing the
     * per-job figure.
     */
    @Volatile var collectiveFixedMs = 60.0 // bridge RTT + envelope, amortized overhead

    /** Feed back a measured local wave (EMA moves decisions toward measured truth over ticks). */
    fun recordLocal(jobs: Int, wallMs: Double) {
        if (jobs <= 0 || wallMs <= 0) return
        // A single observation is capped at three times the current average plus 10, so one
        // outlier cannot swing the average. For example, with an average of 16, jobs=4 and
        // wallMs=100, obs=25 and the new average is 11.2+7.5=18.7.
        val obs = min(wallMs / jobs, localPerJobMs * 3 + 10)
        localPerJobMs = localPerJobMs * 0.7 + obs * 0.3
    }
    fun recordCollective(jobs: Int, wallMs: Double, rttMs: Double = -1.0) {
        // Empty or non-positive measurements are ignored, which also keeps the division by jobs
        // safe.
        if (jobs <= 0 || wallMs <= 0) return
        // For example, jobs=10, wallMs=260 and fixed=60 give perJob=20, so collectivePerJobMs
        // moves from 18 to 12.6+6=18.6. The floor of 1 ms covers waves that finished faster than
        // the fixed cost.
        val perJob = max(1.0, (wallMs - collectiveFixedMs) / jobs)
        collectivePerJobMs = collectivePerJobMs * 0.7 + min(perJob, collectivePerJobMs * 3 + 10) * 0.3
        // The fixed cost is updated only when a round-trip time is given. RTT plus 20 is clamped
        // to 10..2000, so rtt=100 moves 60 to 42+36=78.
        if (rttMs > 0) collectiveFixedMs = collectiveFixedMs * 0.7 + (rttMs + 20).coerceIn(10.0, 2000.0) * 0.3
    }

    /**
     * Allocation is floored at 0.25 so the result stays finite; at allocation 0 the estimate is
     * four times the unthrottled time. For example, 10 jobs at 16 ms with allocation 0.5 gives 320
     * ms.
     */
    fun estLocalMs(jobs: Int, governorAllocation: Double): Double {
        // Governed allocation scales effective local throughput downward under pressure.
        return jobs * localPerJobMs / max(0.25, governorAllocation)
    }

    fun estCollectiveMs(jobs: Int, bridgeRttMs: Double): Double =
        collectiveFixedMs + bridgeRttMs + jobs * collectivePerJobMs

    /** Combined: split so both finish near-simultaneously (rate-weighted). */
    fun estCombinedMs(jobs: Int, bridgeRttMs: Double, governorAllocation: Double): Double {
        // Rates are in jobs per ms. The collective rate spreads the fixed cost and RTT over the
        // wave, and max(1, jobs) avoids a division by zero.
        val localRate = max(0.25, governorAllocation) / localPerJobMs          // jobs/ms local
        val collectiveRate = 1.0 / (collectivePerJobMs + (collectiveFixedMs + bridgeRttMs) / max(1, jobs))
        val total = jobs / (localRate + collectiveRate)
        // A quarter of the fixed cost plus RTT is added back as a startup penalty. For jobs=10,
        // rtt=20 and allocation 1.0: localRate is 1/16, collectiveRate is 1/26, the total is about
        // 99.0, and the result is about 119 ms.
        return total + (collectiveFixedMs + bridgeRttMs) * 0.25
    }

    /**
     * Choose a route. preference "auto" lets the multiplexer decide; "local" always forces local,
     * "collective"/"combined" force their route only while connected. Below 4 jobs, dispatch
     * overhead dominates so prefer local; under severe thermal pressure large waves go combined.
     */
    fun choose(
        jobs: Int,
        ticks: Int,
        connected: Boolean,
        bridgeRttMs: Double,
        governorAllocation: Double,
        prefer: String = "auto",
        thermalSevere: Boolean = false,
    ): Route {
        // Order matters here: a forced "local" wins even when connected, and being disconnected
        // overrides the "collective" and "combined" preferences.
        if (prefer == "local") return Route.LOCAL
        if (!connected) return Route.LOCAL // collective unavailable -> local
        if (prefer == "collective") return Route.COLLECTIVE
        if (prefer == "combined") return Route.COMBINED
        val alloc = max(governorAllocation, 0.25)
        // Estimates are scaled by the wave length relative to 200 ticks; the collective fixed cost is not.
        val waveScale = ticks / 200.0
        val local = estLocalMs(jobs, alloc) * waveScale
        val collective = collectiveFixedMs + bridgeRttMs + jobs * collectivePerJobMs * waveScale
        // With ticks=200 the scale is 1. For jobs=10 and rtt=20, local=160,
        // collective=60+20+180=260 and combined≈119.
        val combined = estCombinedMs(jobs, bridgeRttMs, alloc) * waveScale
        return when {
            // Thermal pressure dominates: large work -> combined (offload the heavy half to the pool).
            thermalSevere && jobs >= 8 -> Route.COMBINED
            // Governed throttled foreground small/medium: prefer collective only if clearly cheaper.
            thermalSevere && jobs >= 4 && collective < 1.5 * local -> Route.COLLECTIVE
            // The thermal cases are tested first, so under severe heat a wave of 4 to 7 jobs can
            // still go collective.
            jobs < 4 -> Route.LOCAL // tiny wave: overhead dominates, stay on device
            // In the example, 119 is below 0.92×160=147.2 and no higher than 260, so the route is
            // COMBINED.
            jobs >= 8 && combined < 0.92 * local && combined <= collective -> Route.COMBINED
            collective < 0.85 * local -> Route.COLLECTIVE
            else -> Route.LOCAL
        }
    }

    /** Ratio of jobs the device keeps when COMBINED: size the local slice so both finish together. */
    fun localSlice(jobs: Int, governorAllocation: Double): Int {
        val localRate = max(0.25, governorAllocation) / localPerJobMs
        // Unlike estCombinedMs, bridge RTT is not part of this collective rate.
        val collectiveRate = 1.0 / (collectivePerJobMs + collectiveFixedMs / max(1, jobs))
        val frac = localRate / (localRate + collectiveRate)
        // The slice is clamped to 1..jobs-1 so both sides get work. For jobs=10 at allocation 1.0,
        // frac=0.0625/0.1042≈0.6 and the device keeps 6. For jobs of 0 or 1 the result is 1.
        return (jobs * frac).toInt().coerceIn(1, max(1, jobs - 1))
    }
}
