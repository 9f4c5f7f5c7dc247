/*
 * Foreground service that keeps MobileGovernor current: it refreshes the governor on a
 * main-looper tick (slower while the screen is off), shows the summary in its ongoing
 * notification, sets MobileGovernor.screenOn from screen broadcasts and, outside control
 * sessions, polls the pool off the main thread so that ComputeEngine's route sees a fresh link.
 */
package com.taldefen.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import kotlin.concurrent.thread

class GovernorService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            MobileGovernor.screenOn = intent.action != Intent.ACTION_SCREEN_OFF
            tick()
        }
    }

    private val tickRunnable = Runnable { tick() }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL, "Governor", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, notification())
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) })
        tick()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    private fun tick() {
        handler.removeCallbacks(tickRunnable)
        MobileGovernor.refresh(this)
        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification())
        if (!MobileGovernor.controlPassive) {
            thread(name = "ada40-governor-pool") { try { PoolClient.status(this) } catch (_: Exception) { } }
        }
        handler.postDelayed(tickRunnable, if (MobileGovernor.screenOn) 5_000L else 30_000L)
    }

    private fun notification(): Notification = Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("FAST PHONE Governor")
        .setContentText(MobileGovernor.summary())
        .setOngoing(true)
        .build()

    override fun onDestroy() {
        unregisterReceiver(screenReceiver)
        handler.removeCallbacks(tickRunnable)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL = "governor"
        const val NOTIFICATION_ID = 1
    }
}
