/*
 * Starts GovernorService as a foreground service when the device finishes booting, powers on from
 * quick boot, or this app is replaced. A null action and any other action are ignored.
 */
package com.taldefen.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Starts GovernorService as a foreground service after boot or after this app is updated. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val act = intent.action ?: return
        if (act in listOf(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                "android.intent.action.QUICKBOOT_POWERON"
            )) {
            val svc = Intent(ctx, GovernorService::class.java)
            // Once started this way, the service must call startForeground soon on Android O and
            // later.
            ContextCompat.startForegroundService(ctx, svc)
        }
    }
}
