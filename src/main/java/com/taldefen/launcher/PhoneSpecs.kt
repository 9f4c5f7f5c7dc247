/*
 * Device-wide readings that SessionRecorder writes: usage access for this app, thermal status
 * names and byte counts in gigabytes.
 */
package com.taldefen.launcher

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

object PhoneSpecs {
    /** True when this app holds usage access (OPSTR_GET_USAGE_STATS is MODE_ALLOWED). */
    fun usageAccessGranted(ctx: Context): Boolean {
        val ops = ctx.getSystemService(AppOpsManager::class.java)!!
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    /** Name of a PowerManager thermal status code, 0 (NONE) to 6 (SHUTDOWN). */
    fun thermalName(status: Int): String = when (status) {
        0 -> "NONE"
        1 -> "LIGHT"
        2 -> "MODERATE"
        3 -> "SEVERE"
        4 -> "CRITICAL"
        5 -> "EMERGENCY"
        6 -> "SHUTDOWN"
        else -> "UNKNOWN($status)"
    }

    fun gb(bytes: Long): Double = bytes / 1_073_741_824.0
}
