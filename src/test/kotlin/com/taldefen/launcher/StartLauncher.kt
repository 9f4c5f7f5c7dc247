package com.taldefen.launcher

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The README's start command: does the host's part, as Android would on a phone with a few apps,
 * then starts the launcher and prints what its screen and its Governor notification show.
 * The pool bridge comes from $BRIDGE.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit()
            .putString("bridge", System.getenv("BRIDGE") ?: "http://127.0.0.1:9243").commit()
        installApp(app, "org.example.mail", "Mail")
        installApp(app, "org.example.camera", "Camera")
        installApp(app, "org.example.maps", "Maps")
        // This machine's memory, as a phone reports its own.
        val kb = File("/proc/meminfo").readLines().associate { it.substringBefore(':') to it.split(Regex("\\s+"))[1].toLong() * 1024 }
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = kb["MemTotal"]!!; availMem = kb["MemAvailable"]!! })
        ShadowChoreographer.setPaused(true)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Android creates the service that the launcher starts; its first tick polls the pool.
        Robolectric.buildService(GovernorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor(10_000) { PoolClient.lastRttMs > 0 }
        // A frame a vsync for two seconds.
        repeat(125) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        launcher.window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }.forEach { println(it.text) }
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras
        println("${note.getString(Notification.EXTRA_TITLE)}\n${note.getString(Notification.EXTRA_TEXT)}")
    }
}
