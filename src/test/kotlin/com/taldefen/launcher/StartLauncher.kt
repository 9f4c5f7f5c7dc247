package com.taldefen.launcher

import android.content.Context
import android.os.Looper
import android.widget.TextView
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
 * then starts the launcher and prints what its screen shows. The pool bridge comes from $BRIDGE.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getenv("BRIDGE")?.let { app.getSharedPreferences("ada40", Context.MODE_PRIVATE).edit().putString("bridge", it).commit() }
        installApp(app, "org.example.mail", "Mail")
        installApp(app, "org.example.camera", "Camera")
        installApp(app, "org.example.maps", "Maps")
        ShadowChoreographer.setPaused(true)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        launcher.window.decorView.all().filterIsInstance<TextView>().filter { it.isShown }.forEach { println(it.text) }
    }
}
