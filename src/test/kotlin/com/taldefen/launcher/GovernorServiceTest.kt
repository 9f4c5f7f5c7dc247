/*
 * Checks GovernorService in Robolectric. The boot receiver must start it, and its foreground
 * notification must carry MobileGovernor.summary(). Screen broadcasts must switch
 * MobileGovernor.screenOn, and a tick may poll the pool only while controlPassive is false.
 */
package com.taldefen.launcher

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GovernorServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun bootStartsServiceWhichShowsSummaryAndFollowsScreen() {
        Bridge.none(app)
        resetGovernor()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(app).nextStartedService
        assertEquals(GovernorService::class.java.name, started.component!!.className)
        // startCommand runs after create, which has already posted the first notification.
        val svc = Robolectric.buildService(GovernorService::class.java, started).create().startCommand(0, 1).get()
        val note = shadowOf(svc).lastForegroundNotification
        assertEquals(MobileGovernor.summary(), note.extras.getString("android.text"))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // Idling the main looper delivers the broadcast to the service's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(MobileGovernor.screenOn)
        assertTrue(MobileGovernor.reason(), MobileGovernor.reason().startsWith("suspended idle"))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MobileGovernor.screenOn)
    }

    @Test fun tickPollsPoolOnlyOutsideControlSessions() {
        Bridge.none(app)
        // A failing call first clears connected, so freshness left over from an earlier test
        // cannot pass the first check.
        runCatching { PoolClient.status(app) }
        val bridge = Bridge(app)
        try {
            MobileGovernor.controlPassive = true
            Robolectric.buildService(GovernorService::class.java).create()
            assertFalse(waitFor(1000) { PoolClient.connectedFresh() })
            MobileGovernor.controlPassive = false
            // Five seconds is the screen-on tick delay, so the next tick runs, now with polling
            // allowed. The poll itself runs on its own thread, hence the wait that follows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(waitFor(10_000) { PoolClient.connectedFresh() })
        } finally { bridge.stop() }
    }
}
