/*
 * Measures frame pacing from Choreographer callbacks. start posts doFrame, which stores each
 * frame-to-frame interval in a ring buffer of the last 240 and reposts itself until stop. Average,
 * 95th percentile and fps come from that window, while the dropped-frame totals cover every
 * counted frame.
 */
package com.taldefen.launcher

import android.view.Choreographer
import kotlin.math.roundToLong

/**
 * Frame-time statistics measured live via Choreographer.
 * Every sample is a real inter-frame interval on this phone.
 */
object FrameMeter : Choreographer.FrameCallback {
    private const val CAP = 240
    private val intervalsNs = LongArray(CAP)
    private var head = 0
    private var count = 0
    private var lastNs = 0L
    private var running = false

    // Frame counter and dropped-frame counter.
    @Volatile var totalFrames = 0L; private set
    @Volatile var droppedFrames = 0L; private set

    @Volatile var refreshHz = 60f

    fun start() {
        if (running) return
        running = true
        lastNs = 0L
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stop() {
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        // A lastNs of 0 marks that there is no prior frame, so the first callback after start only
        // stores a timestamp.
        if (lastNs != 0L) {
            val dt = frameTimeNanos - lastNs
            // Intervals that are zero, negative or longer than half a second, such as after a
            // pause, are discarded and not counted.
            if (dt in 1..500_000_000) {
                intervalsNs[head] = dt; head = (head + 1) % CAP
                if (count < CAP) count++

                totalFrames++
                // A frame is "dropped" when its dt > 1.5× the vsync period.
                val vsyncNs = 1_000_000_000.0 / refreshHz.coerceAtLeast(1f)
                if (dt.toDouble() > 1.5 * vsyncNs) {
                    // Example at 60 Hz (16.67 ms vsync): a 30 ms interval is over 25 ms and adds 1
                    // dropped frame, and a 50 ms interval adds 2.
                    droppedFrames += (dt.toDouble() / vsyncNs).roundToLong() - 1L
                }
            }
        }
        lastNs = frameTimeNanos
        Choreographer.getInstance().postFrameCallback(this)
    }

    private fun sortedMs(): DoubleArray {
        val a = DoubleArray(count) { intervalsNs[it] / 1e6 }
        a.sort(); return a
    }

    fun avgMs(): Double = sortedMs().let { if (it.isEmpty()) 0.0 else it.average() }
    /**
     * The index truncates, so 240 samples pick sorted index 227.
     */
    fun p95Ms(): Double { val s = sortedMs(); return if (s.isEmpty()) 0.0 else s[((s.size - 1) * 0.95).toInt()] }
    fun fps(): Double { val a = avgMs(); return if (a <= 0.0) 0.0 else 1000.0 / a }
    fun samples(): Int = count
    val budgetMs: Double get() = 1000.0 / refreshHz.coerceAtLeast(1f)
    fun droppedRatio(): Double = if (totalFrames > 0) droppedFrames.toDouble() / totalFrames else 0.0
}
