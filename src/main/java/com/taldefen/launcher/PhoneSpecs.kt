/*
 * Device-wide readings that SessionRecorder writes: usage access for this app, thermal status
 * names and byte counts in gigabytes.
 */
package com.taldefen.launcher

import android.app.AppOpsManager
import android.content.Context
import android.os.PowerManager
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
        PowerManager.THERMAL_STATUS_NONE -> "NONE"
        PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
        PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
        PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
        PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
        else -> "UNKNOWN($status)"
    }

    fun gb(bytes: Long): Double = bytes / 1_073_741_824.0
}
