/*
 * Drives Ada40ComputeService through its binder as a client would. Each test binds, submits
 * batches of PoolClient.testJob JSON, then waits on a latch that the callback counts down on
 * result and on error alike. The first test runs a local bridge process to see a batch split
 * between phone and pool. It then stops that bridge to see every job stay on the phone. The second
 * test points the bridge at a closed port and sends nine batches at once.
 */
package com.taldefen.launcher

import android.content.Intent
import java.util.concurrent.ConcurrentHashMap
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

    /**
     * setupService creates the service, and asInterface wraps its binder in the AIDL interface, as
     * a bound client would receive it.
     */
    private fun binder() = IAda40Compute.Stub.asInterface(Robolectric.setupService(Ada40ComputeService::class.java).onBind(Intent()))

    private fun batch(binder: IAda40Compute): JSONObject {
        val done = CountDownLatch(1)
        var out = ""
        var answered = ""
        val rid = binder.submitBatch(JSONArray((0 until 12).map { PoolClient.testJob(it) }).toString(), object : IAda40Callback.Stub() {
            override fun onResult(requestId: String, json: String) { answered = requestId; out = json; done.countDown() }
            // An error also counts the latch down, so a failure ends the wait at once. The id
            // check below then fails, because answered stays empty.
            override fun onError(requestId: String, message: String) { out = message; done.countDown() }
        })
        assertTrue(done.await(60, TimeUnit.SECONDS))
        // The callback and the result both carry the id that submitBatch returned.
        assertEquals(rid, answered)
        return JSONObject(out).also { assertEquals(rid, it.getString("request_id")) }
    }

    @Test fun batchOfTwelveIsCombinedWithBridgeAndOnPhoneWithout() {
        val bridge = Bridge(ctx)
        val binder = binder()
        // A successful status call sets PoolClient.connected and its last contact time before the
        // batch is routed.
        PoolClient.status(ctx)
        val res = batch(binder)
        assertEquals("combined", res.getString("route"))
        assertEquals(12, res.getJSONArray("results").length())
        val dist = res.getJSONObject("distribution")
        // The distribution must have exactly two keys, one of them phone with at least one job.
        assertTrue(dist.toString(), dist.optInt("phone") > 0 && dist.length() == 2)
        bridge.stop()
        // This call fails against the stopped bridge, which sets connected to false; runCatching
        // lets the test go on.
        runCatching { PoolClient.status(ctx) }
        val off = batch(binder)
        assertEquals(12, off.getJSONObject("distribution").optInt("phone"))
    }

    @Test fun nineBatchesAtOnceAllFinishThoughEachSplitsIntoChunks() {
        Bridge.none(ctx)
        val binder = binder()
        val done = CountDownLatch(9)
        val results = ConcurrentHashMap<String, String>()
        val cb = object : IAda40Callback.Stub() {
            override fun onResult(requestId: String, json: String) { results[requestId] = json; done.countDown() }
            override fun onError(requestId: String, message: String) { results[requestId] = message; done.countDown() }
        }
        // All nine batches are submitted before any wait, and each id comes back at once. The
        // shared callback files replies by id in a concurrent map, since callbacks may arrive on
        // different threads.
        val ids = (0 until 9).map { binder.submitBatch(JSONArray((0 until 4).map { PoolClient.testJob(it) }).toString(), cb) }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        for (id in ids) assertEquals(4, JSONObject(results[id]!!).getJSONArray("results").length())
    }
}
