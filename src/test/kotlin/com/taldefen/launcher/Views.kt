package com.taldefen.launcher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Every view under this one, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.texts(): List<String> = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.click(label: String) = window.decorView.all().filterIsInstance<TextView>().first { it.text == label }.performClick()

/** Runs the main looper, frames included, until some text on screen satisfies the condition, or 30 s pass. */
fun Activity.waitForText(cond: (String) -> Boolean): String {
    val until = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        texts().firstOrNull(cond)?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("no text matched; screen shows ${texts()}")
}

/** Installs a launchable app in Robolectric's package manager, as a device would have one. */
fun installApp(ctx: android.content.Context, pkg: String, label: String) {
    val app = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    val main = android.content.pm.ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label }
    val pm = shadowOf(ctx.packageManager)
    pm.installPackage(android.content.pm.PackageInfo().apply { packageName = pkg; applicationInfo = app })
    pm.addOrUpdateActivity(main)
    pm.addIntentFilterForActivity(android.content.ComponentName(pkg, main.name),
        android.content.IntentFilter(android.content.Intent.ACTION_MAIN).apply { addCategory(android.content.Intent.CATEGORY_LAUNCHER) })
}

/** Puts MobileGovernor's inputs back as a fresh start has them, the protect window included. */
fun resetGovernor() {
    MobileGovernor.launcherForeground = true; MobileGovernor.screenOn = true; MobileGovernor.controlPassive = false
    (MobileGovernor::class.java.getDeclaredField("protectUntil").apply { isAccessible = true }.get(MobileGovernor) as java.util.concurrent.atomic.AtomicLong).set(0)
}

/** Puts the route cost figures back at IntelligentAdaptiveSwitching's starting guesses. */
fun resetRouteCosts() {
    IntelligentAdaptiveSwitching.localPerJobMs = 16.0
    IntelligentAdaptiveSwitching.collectivePerJobMs = 18.0
    IntelligentAdaptiveSwitching.collectiveFixedMs = 60.0
}

/** Waits on this thread until the condition holds or the time runs out, and gives the condition's last value. */
fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + ms
    while (!cond() && System.currentTimeMillis() < until) Thread.sleep(50)
    return cond()
}
