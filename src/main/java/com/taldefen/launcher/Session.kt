/*
 * Measures time elapsed since a monotonic start sample taken once per process and formats it as a
 * stopwatch string. It also holds a volatile RAM baseline that any thread can read or set.
 */
package com.taldefen.launcher

import android.os.SystemClock

/**
 * Per-process stopwatch: elapsed = time since this object was first loaded in the process,
 * not wall-clock.
 */
object Session {
    val startElapsedMs: Long = SystemClock.elapsedRealtime()

    /** Used-RAM baseline in bytes. -1 = unsampled. */
    @Volatile var baselineUsedRamBytes: Long = -1L

    fun elapsedMs(): Long = SystemClock.elapsedRealtime() - startElapsedMs

    /** HH:MM:SS.t clock string for display. */
    fun stopwatch(): String {
        val e = elapsedMs()
        val h = e / 3_600_000
        val m = (e / 60_000) % 60
        val s = (e / 1_000) % 60
        // Example: e = 3_723_456 gives h 1, m 62 % 60 = 2, s 3723 % 60 = 3, tenth 4, so
        // "01:02:03.4"; hours never wrap and simply widen past 99.
        val tenth = (e % 1_000) / 100
        return String.format("%02d:%02d:%02d.%d", h, m, s, tenth)
    }
}
