/*
 * Reports how long frame work and compute work took to Android's performance hint service, with a
 * target duration for each. start creates both sessions once, guarded by a null check and
 * @Synchronized. reportFrame and reportCompute convert milliseconds to nanoseconds and pass target
 * and actual durations to their own session. stop closes and clears both sessions. Exceptions are
 * not allowed to escape: the session calls catch them, and most record the message in status,
 * which summary reads together with the last frame figures.
 */
package com.taldefen.launcher

import android.content.Context
import android.os.Build
import android.os.PerformanceHintManager
import android.os.Process

/**
 * Android Dynamic Performance Framework (ADPF) hint sessions: one for rendered frames and one
 * for compute work, both bound to the thread that calls `start()`.
 *
 * Requires Android 12 (API 31). On older devices `start()` only records that ADPF is unavailable
 * and every other public method is tolerant of never having been started.
 */
object PerfHint {
    /**
     * Both sessions stay null until start succeeds on API 31+, and become null again after stop;
     * the report methods skip a null session without error.
     */
    private var renderSession: PerformanceHintManager.Session? = null
    private var computeSession: PerformanceHintManager.Session? = null

    /** Human-readable availability state. */
    @Volatile var status: String = "not started"
        private set

    /** Last reported frame durations, in ms — for `summary()`. */
    @Volatile var lastActualMs: Double = -1.0
        private set
    @Volatile var lastTargetMs: Double = -1.0
        private set

    /**
     * Synchronized with stop so two calls cannot create sessions twice or overlap with a close; a
     * call made while a render session exists returns at once.
     */
    @Synchronized
    fun start(ctx: Context, frameBudgetMs: Double) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            status = "unavailable (Android <12)"
            return
        }
        if (renderSession != null) return
        try {
            val manager = ctx.getSystemService(PerformanceHintManager::class.java) ?: run {
                status = "unavailable (no service)"
                return
            }
            // Only the calling thread's id is registered, so both sessions describe that one
            // thread.
            val tids = intArrayOf(Process.myTid())
            // Milliseconds become nanoseconds, floored at 1 ns, so an 8.0 ms budget gives
            // 8,000,000 ns and a zero or negative budget gives 1.
            renderSession = manager.createHintSession(tids, (frameBudgetMs * 1e6).toLong().coerceAtLeast(1L))
            // The compute session starts with a fixed 16 ms target, which reportCompute replaces
            // on each call.
            computeSession = manager.createHintSession(tids, 16_000_000L)
            // The status string checks only the render session.
            status = if (renderSession != null) "active (render+compute)" else "unavailable (session null)"
        } catch (e: Exception) {
            status = "unavailable (${e.message})"
        }
    }

    /** Report one frame's work duration against its target. `preferPowerEfficiency` is passed to
     * the session's power-efficiency hint (API 35+; skipped on older). */
    fun reportFrame(actualMs: Double, targetMs: Double, preferPowerEfficiency: Boolean) {
        // Stored before the API check, so summary can show the last frame figures even where no
        // session exists.
        lastActualMs = actualMs
        lastTargetMs = targetMs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            renderSession?.let {
                // The target is sent first, so each actual duration follows the target passed in
                // the same call.
                it.updateTargetWorkDuration((targetMs * 1e6).toLong().coerceAtLeast(1L))
                it.reportActualWorkDuration((actualMs * 1e6).toLong().coerceAtLeast(1L))
                preferEfficiency(it, preferPowerEfficiency)
            }
        } catch (e: Exception) { status = "error (${e.message})" }
    }

    /** Report one compute's work duration against its target. */
    fun reportCompute(actualMs: Double, targetMs: Double, preferPowerEfficiency: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        try {
            computeSession?.let {
                it.updateTargetWorkDuration((targetMs * 1e6).toLong().coerceAtLeast(1L))
                it.reportActualWorkDuration((actualMs * 1e6).toLong().coerceAtLeast(1L))
                preferEfficiency(it, preferPowerEfficiency)
            }
        } catch (e: Exception) { status = "error (${e.message})" }
    }

    @Synchronized
    fun stop() {
        // Closing is attempted only on API 31+, where sessions can exist; close errors are ignored
        // so the fields and status are reset anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                renderSession?.close()
                computeSession?.close()
            } catch (_: Exception) {}
        }
        renderSession = null
        computeSession = null
        status = "stopped"
    }

    /** `Session.setPreferPowerEfficiency` is only called on API 35+, and through reflection. */
    private fun preferEfficiency(session: PerformanceHintManager.Session, prefer: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        try {
            // The method lookup is repeated on every report rather than cached.
            val method = session.javaClass.getMethod("setPreferPowerEfficiency", Boolean::class.javaPrimitiveType)
            method.invoke(session, prefer)
        } catch (_: Exception) {
            // Method not available: treat as a no-op.
        }
    }

    /** One-line status string. */
    fun summary(): String = buildString {
        append("ADPF hint: ").append(status)
        // The -1.0 starting value fails this check, so frame figures appear only after a positive
        // duration has been reported.
        if (lastActualMs > 0) {
            append(" \u00b7 frame actual ").append("%.2f".format(lastActualMs))
                .append(" ms / target ").append("%.2f".format(lastTargetMs)).append(" ms")
        }
    }
}
