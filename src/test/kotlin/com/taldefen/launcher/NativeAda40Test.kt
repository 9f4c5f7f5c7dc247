/*
 * Checks the native solver and the triadic kernels. Adaptive and full updates must give equal
 * readouts while adaptive skips work. A reference fold through GpuEngine's private cpuRef must
 * match the native expected hash for 1 and 3 workers. The timed triadic variants must agree and
 * report positive times, and ComputeEngine must hand out distinct context ids.
 */
package com.taldefen.launcher

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeAda40Test {
    /**
     * Each job has 60 ticks and two readouts, at tick 59 and tick 30; the mode and the events vary
     * from test to test.
     */
    private fun job(mode: String, events: JSONArray) = JSONObject().put("ticks", 60).put("mode", mode).put("events", events)
        .put("readouts", JSONArray().put(JSONArray().put(59).put(13).put(13).put(0)).put(JSONArray().put(30).put(10).put(12).put(1)))

    @Test fun adaptiveSkipsIdleGroupsButMatchesFullUpdate() {
        val one = JSONArray().put(JSONArray().put(0).put(13).put(13).put(1.0))
        val adaptive = NativeAda40.solveJob(job("adaptive", one))
        val full = NativeAda40.solveJob(job("full", one))
        assertEquals(full.getJSONArray("values").toString(), adaptive.getJSONArray("values").toString())
        assertTrue(adaptive.getLong("group_skips") > 0)
        assertEquals(0L, full.getLong("group_skips"))
        assertTrue(adaptive.getLong("updates") < full.getLong("updates"))
        // Stops the equality above from passing only because both modes read all zeros.
        assertNotEquals(0.0, adaptive.getJSONArray("values").getJSONArray(0).getDouble(0), 0.0)

        // With no events, every readout is [0,0].
        val rest = NativeAda40.solveJob(job("adaptive", JSONArray())).getJSONArray("values")
        for (i in 0 until rest.length()) assertEquals("[0,0]", rest.getJSONArray(i).toString())
    }

    @Test fun cpuReferenceFoldedAsGpuEngineFoldsMatchesNativeHash() {
        for (sparse in listOf(0, 40)) {
            val planes = NativeAda40.triadicInputPlanes(7L, sparse)
            val ppl = planes.size / 5
            assertEquals(4096, ppl)
            for (i in 0 until ppl) {
                // Planes 0 and 1 never share a set bit, and neither do planes 2 and 3.
                assertEquals(0L, planes[i] and planes[ppl + i])
                assertEquals(0L, planes[2 * ppl + i] and planes[3 * ppl + i])
            }
            // Splits each long into two ints, low half first. Int w of plane p is long w/2 shifted
            // right by 0 for even w and by 32 for odd w; for example, w = 3 takes the high half of
            // long 1.
            val split = (0 until 5).map { p -> IntArray(2 * ppl) { w -> (planes[p * ppl + w / 2] ushr (32 * (w % 2))).toInt() } }
            // cpuRef is private, so it is reached by reflection and invoked on the GpuEngine
            // object.
            val cpuRef = GpuEngine::class.java.getDeclaredMethod("cpuRef", List::class.java).apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST") val out = cpuRef.invoke(GpuEngine, split) as List<IntArray>
            var mk = -3750763034362895579L
            for (i in 0 until ppl) for (p in 0 until 4) {
                // Rejoins the two 32-bit halves; the mask stops a negative low int from filling
                // the high bits through sign extension.
                val packed = (out[p][i * 2].toLong() and 0xFFFFFFFFL) or ((out[p][i * 2 + 1].toLong() and 0xFFFFFFFFL) shl 32)
                mk = (mk xor packed) * 1099511628211L
            }
            assertEquals(mk, NativeAda40.triadicExpectedHash(7L, sparse, 1))
            // Equal hashes for 1 and 3 workers show that the result does not depend on the worker
            // count.
            assertEquals(mk, NativeAda40.triadicExpectedHash(7L, sparse, 3))
        }
    }

    @Test fun triadicVariantsAgreeWithPositiveTimes() {
        for (sparse in listOf(0, 16)) {
            val t = NativeAda40.triadic(3L, sparse, 2, reps = 2, warmups = 1)
            assertTrue(t.exact)
            assertTrue(t.toString(), listOf(t.a1Ms, t.anMs, t.b1Ms, t.bnMs, t.neonMs).all { it > 0.0 })
            assertEquals(2, t.workers)
            if (sparse > 0) assertTrue(t.skippedMesos > 0)
        }
    }

    @Test fun contextsGetDistinctIdsThroughComputeEngine() {
        val a = ComputeEngine.createContext(FrequencyContainer(1L, 440.0, 4))
        val b = ComputeEngine.createContext(FrequencyContainer(2L, 880.0, 5))
        assertTrue(a != 0L && b != 0L && a != b)
        ComputeEngine.destroyContext(a); ComputeEngine.destroyContext(b)
    }
}
