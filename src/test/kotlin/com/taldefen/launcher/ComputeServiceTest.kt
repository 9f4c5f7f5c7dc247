package com.taldefen.launcher

import android.content.Intent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ComputeServiceTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun costs() = resetRouteCosts()

    private fun batch(binder: IAda40Compute): JSONObject {
        val done = CountDownLatch(1)
        var out = ""
        binder.submitBatch(JSONArray((0 until 12).map { PoolClient.testJob(it) }).toString(), object : IAda40Callback.Stub() {
            override fun onResult(requestId: String, json: String) { out = json; done.countDown() }
            override fun onError(requestId: String, message: String) { out = message; done.countDown() }
        })
        assertTrue(done.await(60, TimeUnit.SECONDS))
        return JSONObject(out)
    }

    @Test fun batchOfTwelveIsCombinedWithBridgeAndOnPhoneWithout() {
        val bridge = Bridge(ctx)
        val binder = IAda40Compute.Stub.asInterface(
            Robolectric.setupService(Ada40ComputeService::class.java).onBind(Intent()))
        PoolClient.status(ctx)
        val res = batch(binder)
        assertEquals("combined", res.getString("route"))
        assertEquals(12, res.getJSONArray("results").length())
        val dist = res.getJSONObject("distribution")
        assertTrue(dist.toString(), dist.optInt("phone") > 0 && dist.length() == 2)
        bridge.stop()
        runCatching { PoolClient.status(ctx) }
        val off = batch(binder)
        assertEquals(12, off.getJSONObject("distribution").optInt("phone"))
    }
}
