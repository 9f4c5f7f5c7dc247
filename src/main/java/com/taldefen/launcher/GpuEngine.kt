/*
 * Runs a bit-sliced ternary ring update as an OpenGL ES 3.1 compute kernel on an offscreen EGL
 * pbuffer context, then checks the result against a CPU replica of the same kernel and against a
 * hash supplied by NativeAda40. ensureContext builds the context, the program and one 288 KB
 * storage buffer once, and both probe and benchmark call it. benchmark uploads five input planes
 * and dispatches 200 ticks that ping-pong between two four-plane groups. It then reads the final
 * group back and compares it. The @Volatile status fields are written inside the synchronized
 * methods and read elsewhere as display strings.
 */
package com.taldefen.launcher

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES31
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Optional GPU turn-engine. A benchmark checks the portable ES 3.1 compute
 * kernel bit-exact against a CPU reference and the expected hash. If it does
 * not match, it is never used for work — the CPU path stays in use.
 * The kernel runs inside the app's own process through an EGL pbuffer context.
 */
object GpuEngine {
    /** True once a probe created a context, compiled the kernel and allocated
     *  the buffer. Exactness is recorded separately by [benchmark] in [lastExact]. */
    @Volatile var available = false; private set
    /** GL_RENDERER · GL_VERSION of the probed GPU, or why the probe failed. */
    @Volatile var renderer = "not probed yet"; private set
    /** GL_VENDOR of the probed GPU. */
    @Volatile var vendor = ""; private set
    /** Last verdict: true only if every benchmark rep matched the CPU reference and the expected hash. */
    @Volatile var lastExact = false; private set
    /** Median GPU time in ms of the last successful benchmark. */
    @Volatile var lastMs = -1.0; private set
    /**
     * Message of the last failure; only an exact benchmark clears it.
     */
    @Volatile var lastError = ""; private set
    /** Verdict line: what the last probe or benchmark found, or why it fell back. */
    @Volatile var verdict = "not measured yet — CPU path in use"; private set
    /** SSBO and compute limits reported by the driver. */
    @Volatile var limits = ""; private set

    /**
     * The kernel treats the data as 64 rings of 128 32-bit words each, so 64 × 128 = 8192 words
     * per plane, matching WORDS32.
     */
    private const val RINGS = 64
    /**
     * Buffer planes: 0–3 hold the source group (s1, s2, p1, p2), plane 4 holds the fixed plane f,
     * and 5–8 hold the second group; 9 × 8192 × 4 bytes = 288 KB.
     */
    private const val PLANES = 9
    private const val WORDS32 = 8192
    private const val CELLS = 4096
    /**
     * This is even, so after the last ping-pong step the result is back in group 0, which is the
     * group benchmark reads.
     */
    private const val TICKS = 200

    /**
     * Each invocation owns one word, and each bit lane holds a value spread over two planes: a bit
     * in plane 1 means 1, a bit in plane 2 means 2, and neither means 0. addmod3 adds two such
     * values mod 3 lane by lane; for example, 2 + 2 sets only z1, giving 1. New s adds the
     * p-masked s bits shifted up one lane, with the top bit of the left neighbour word carried in.
     * New p adds 1 or 2 from f (bit set or clear), plus 1 or 2 depending on whether one or both
     * sides have a masked neighbour. Word 0 wraps to word 127 within its ring.
     */
    private val SHADER = """#version 310 es
precision highp int;
precision highp float;
layout(local_size_x = 64) in;
layout(std430, binding = 0) buffer All { uint data[]; };
uniform uint srcBase;
uniform uint dstBase;
void addmod3(uint x1, uint x2, uint y1, uint y2,
             out uint z1, out uint z2) {
    uint x0 = ~(x1 | x2);
    uint y0 = ~(y1 | y2);
    z1 = (x0 & y1) | (x1 & y0) | (x2 & y2);
    z2 = (x0 & y2) | (x2 & y0) | (x1 & y1);
}
void main() {
    uint idx = gl_GlobalInvocationID.x;
    if (idx >= 8192u) return;
    uint wpr = 128u;
    uint ring = idx / wpr;
    uint w = idx % wpr;
    uint base = ring * wpr;
    uint wl = base + (w == 0u ? wpr - 1u : w - 1u);
    uint wr = base + (w + 1u == wpr ? 0u : w + 1u);
    uint S1 = srcBase * 8192u;
    uint S2 = S1 + 8192u;
    uint P1 = S2 + 8192u;
    uint P2 = P1 + 8192u;
    uint F1 = 4u * 8192u;
    uint O1 = dstBase * 8192u;
    uint O2 = O1 + 8192u;
    uint Q1 = O2 + 8192u;
    uint Q2 = Q1 + 8192u;
    uint p0 = ~(data[P1 + idx] | data[P2 + idx]);
    uint e1 = data[S1 + idx] & p0;
    uint e2 = data[S2 + idx] & p0;
    uint p0l = ~(data[P1 + wl] | data[P2 + wl]);
    uint el1 = data[S1 + wl] & p0l;
    uint el2 = data[S2 + wl] & p0l;
    uint p0r = ~(data[P1 + wr] | data[P2 + wr]);
    uint erN = (data[S1 + wr] | data[S2 + wr]) & p0r;
    uint a1 = (e1 << 1) | (el1 >> 31);
    uint a2 = (e2 << 1) | (el2 >> 31);
    uint rn = ((e1 | e2) >> 1) | ((erN & 1u) << 31);
    uint ln = a1 | a2;
    uint d1 = ln ^ rn;
    uint d2 = ln & rn;
    uint ns1, ns2, t1, t2, np1, np2;
    addmod3(data[S1 + idx], data[S2 + idx], a1, a2, ns1, ns2);
    addmod3(data[P1 + idx], data[P2 + idx], data[F1 + idx],
            ~data[F1 + idx], t1, t2);
    addmod3(t1, t2, d1, d2, np1, np2);
    data[O1 + idx] = ns1; data[O2 + idx] = ns2;
    data[Q1 + idx] = np1; data[Q2 + idx] = np2;
}"""

    /**
     * EGL handles kept for the fast path in ensureContext; program and ssbo stay 0 until a build
     * succeeds.
     */
    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var surface: EGLSurface? = null
    private var program = 0
    private var ssbo = 0

    /** Creates the context if needed, releases it from this thread and returns the renderer line. */
    @Synchronized
    fun probe(): String {
        if (ensureContext()) EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        return renderer
    }

    /**
     * Reads one pending error flag and returns null when there is none, otherwise a label with the
     * hex code.
     */
    private fun glError(where: String): String? {
        val e = GLES31.glGetError()
        return if (e == GLES31.GL_NO_ERROR) null else "$where glError=0x" + e.toString(16)
    }

    /**
     * Fast path: once program is built, this only makes the context current on the calling thread.
     * Otherwise it rebuilds everything, and any thrown failure becomes an unavailable state with
     * the reason stored in renderer, lastError and verdict.
     */
    @Synchronized
    private fun ensureContext(): Boolean {
        if (program != 0 && EGL14.eglMakeCurrent(display, surface, surface, context)) return true
        // These are cleared first, so a failure partway through never leaves available true or a
        // stale program for the fast path.
        program = 0; ssbo = 0; available = false
        return try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val ver = IntArray(2)
            if (!EGL14.eglInitialize(display, ver, 0, ver, 1)) throw RuntimeException("eglInitialize failed")
            // Asks for a config that supports ES 3 and pbuffers; the 1×1 pbuffer exists only so
            // the context can be made current.
            val cfgAttr = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE)
            val cfgs = arrayOfNulls<EGLConfig>(1); val n = IntArray(1)
            if (!EGL14.eglChooseConfig(display, cfgAttr, 0, cfgs, 0, 1, n, 0) || n[0] == 0) throw RuntimeException("no ES3 config")
            context = EGL14.eglCreateContext(display, cfgs[0], EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
            surface = EGL14.eglCreatePbufferSurface(display, cfgs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) throw RuntimeException("eglMakeCurrent failed")
            renderer = (GLES31.glGetString(GLES31.GL_RENDERER) ?: "unknown") + " · " + (GLES31.glGetString(GLES31.GL_VERSION) ?: "")
            vendor = GLES31.glGetString(GLES31.GL_VENDOR) ?: ""
            // Capability read, with the exact numbers recorded.
            val maxSsboBind = iq(GLES31.GL_MAX_SHADER_STORAGE_BUFFER_BINDINGS)
            val maxCompBlocks = iq(GLES31.GL_MAX_COMPUTE_SHADER_STORAGE_BLOCKS)
            val maxBlockKb = iq(GLES31.GL_MAX_SHADER_STORAGE_BLOCK_SIZE) / 1024
            val invocations = iq(GLES31.GL_MAX_COMPUTE_WORK_GROUP_INVOCATIONS)
            val groupsX = IntArray(3)
            GLES31.glGetIntegeri_v(GLES31.GL_MAX_COMPUTE_WORK_GROUP_COUNT, 0, groupsX, 0)
            limits = "SSBO bindings $maxSsboBind · compute blocks $maxCompBlocks · block ≤${maxBlockKb}KB · workgroup invocations $invocations · groups-x ${groupsX[0]} · using 1 binding / 288KB"
            if (maxSsboBind < 1 || maxCompBlocks < 1) throw RuntimeException("no SSBO support ($limits)")
            // The dispatch needs RINGS × 2 = 128 workgroups in x, so a reported maximum from 1 to
            // 127 is rejected.
            if (groupsX[0] in 1..127) throw RuntimeException("workgroup count too small ($limits)")
            val sh = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER)
            GLES31.glShaderSource(sh, SHADER); GLES31.glCompileShader(sh)
            val ok = IntArray(1); GLES31.glGetShaderiv(sh, GLES31.GL_COMPILE_STATUS, ok, 0)
            if (ok[0] == 0) throw RuntimeException("shader: " + GLES31.glGetShaderInfoLog(sh))
            program = GLES31.glCreateProgram(); GLES31.glAttachShader(program, sh); GLES31.glLinkProgram(program)
            GLES31.glGetProgramiv(program, GLES31.GL_LINK_STATUS, ok, 0)
            // program is zeroed before throwing so the fast path cannot pick up an unlinked
            // program.
            if (ok[0] == 0) { val li = GLES31.glGetProgramInfoLog(program); program = 0; throw RuntimeException("link: $li") }
            glError("setup")?.let { throw RuntimeException(it) }
            val b = IntArray(1); GLES31.glGenBuffers(1, b, 0); ssbo = b[0]
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, ssbo)
            // Allocates all nine planes at once with no initial data; benchmark fills planes 0–4
            // before each run.
            GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, PLANES * WORDS32 * 4, null, GLES31.GL_DYNAMIC_DRAW)
            glError("ssbo alloc")?.let { throw RuntimeException(it) }
            available = true
            // Neutral default framing until a benchmark records its measured verdict.
            if (verdict.startsWith("not measured") || verdict.startsWith("GPU unavailable"))
                verdict = "probed OK (${DeviceProfile.gpuFamily(renderer)}), not measured yet — CPU path in use"
            true
        } catch (e: Exception) {
            lastError = e.message ?: e.toString(); renderer = "unavailable: $lastError"
            available = false; program = 0
            // The failed attempt's context and pbuffer are destroyed, so a retry does not leak them.
            if (context != null) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                surface?.let { EGL14.eglDestroySurface(display, it) }; EGL14.eglDestroyContext(display, context)
            }
            context = null; surface = null
            verdict = "GPU unavailable ($lastError) — CPU fallback active"
            false
        }
    }

    private fun iq(name: Int): Int { val v = IntArray(1); GLES31.glGetIntegerv(name, v, 0); return v[0] }

    /**
     * Expects the buffer to be bound to GL_SHADER_STORAGE_BUFFER; copies through a direct
     * native-order buffer and writes at byte offset plane × 32768.
     */
    private fun upload(plane: Int, words: IntArray) {
        val bb = ByteBuffer.allocateDirect(words.size * 4).order(ByteOrder.nativeOrder())
        bb.asIntBuffer().put(words); bb.position(0)
        GLES31.glBufferSubData(GLES31.GL_SHADER_STORAGE_BUFFER, plane * (WORDS32 * 4), words.size * 4, bb)
    }
    /**
     * Maps one plane read-only. Setting native order is needed because a mapped ByteBuffer starts
     * big-endian, while upload wrote in native order.
     */
    private fun readPlane(plane: Int): IntArray {
        val m = GLES31.glMapBufferRange(GLES31.GL_SHADER_STORAGE_BUFFER, plane * (WORDS32 * 4),
            WORDS32 * 4, GLES31.GL_MAP_READ_BIT) as? ByteBuffer
            ?: throw RuntimeException("map readback failed ${glError("map") ?: ""}")
        m.order(ByteOrder.nativeOrder())
        val out = IntArray(WORDS32); m.asIntBuffer().get(out)
        GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER)
        return out
    }

    // CPU reference of the kernel, the exactness KAT for the GPU readback
    private fun cpuRef(planes5: List<IntArray>): List<IntArray> {
        val w = MutableList(4) { planes5[it].clone() }          // s1,s2,p1,p2
        val f = planes5[4]
        var no0 = IntArray(WORDS32); var no1 = IntArray(WORDS32); var no2 = IntArray(WORDS32); var no3 = IntArray(WORDS32)
        // All four outputs of a tick are computed from the unchanged w before any array is
        // swapped, matching the GPU's separate source and destination groups.
        repeat(TICKS) {
            for (i in 0 until WORDS32) {
                val ring = i / 128; val k = i % 128
                val l = ring * 128 + if (k == 0) 127 else k - 1
                val r = ring * 128 + if (k + 1 == 128) 0 else k + 1
                val p0 = (w[2][i] or w[3][i]).inv()
                val ei1 = w[0][i] and p0; val ei2 = w[1][i] and p0
                val p0l = (w[2][l] or w[3][l]).inv()
                val el1 = w[0][l] and p0l; val el2 = w[1][l] and p0l
                val p0r = (w[2][r] or w[3][r]).inv()
                val er   = (w[0][r] or w[1][r]) and p0r
                val em1 = ((ei1 shl 1) or (el1 ushr 31)); val em2 = ((ei2 shl 1) or (el2 ushr 31))
                val ep = ((ei1 or ei2) ushr 1) or ((er and 1) shl 31)
                val dl = em1 or em2
                val d1 = dl xor ep; val d2 = dl and ep
                val nl = addmod3(w[0][i], w[1][i], em1, em2)
                val tl = addmod3(w[2][i], w[3][i], f[i], f[i].inv())
                // tl carries the first addmod3 result, with plane 1 in the high 32 bits and plane
                // 2 in the low 32 bits.
                val pl = addmod3((tl shr 32).toInt(), tl.toInt(), d1, d2)
                no0[i] = (nl shr 32).toInt(); no1[i] = nl.toInt(); no2[i] = (pl shr 32).toInt(); no3[i] = pl.toInt()
            }
            // Swapping instead of copying makes the old arrays the next tick's scratch space, and
            // every word of them is rewritten.
            val a = w[0]; w[0] = no0; no0 = a
            val b = w[1]; w[1] = no1; no1 = b
            val c = w[2]; w[2] = no2; no2 = c
            val d = w[3]; w[3] = no3; no3 = d
        }
        return w
    }
    /**
     * Same lane-wise mod 3 sum as the shader's addmod3, packed with z1 in the high half and z2 in
     * the low half.
     */
    private fun addmod3(x1: Int, x2: Int, y1: Int, y2: Int): Long {
        val x0 = (x1 or x2).inv(); val y0 = (y1 or y2).inv()
        return (((x0 and y1) or (x1 and y0) or (x2 and y2)).toLong() shl 32) or
               (((x1 and y1) or (x2 and y0) or (y2 and x0)).toLong() and 0xFFFFFFFFL)
    }

    /** Exactness KAT against the CPU reference and the native expected hash.
     *  Returns the median GPU ms, or -1 on any failure. */
    @Synchronized
    fun benchmark(seed: Long, sparseSeeds: Int, workers: Int): Double {
        // Returns -1 without touching lastExact when the context cannot be built; ensureContext
        // has already written the failure verdict.
        if (!ensureContext()) return -1.0
        return try {
            val planes = NativeAda40.triadicInputPlanes(seed, sparseSeeds)   // 5 planes
            // Planes arrive as one flat array of 64-bit words, five planes back to back; ppl is
            // the number of words per plane.
            val ppl = planes.size / 5
            val gpuIn: MutableList<IntArray> = ArrayList()
            // Each 64-bit word becomes two 32-bit words, low half first; for example, word i lands
            // at 2i and 2i+1.
            fun split(p: Int) = IntArray(WORDS32).let { w -> for (i in 0 until ppl) { w[i * 2] = planes[p * ppl + i].toInt(); w[i * 2 + 1] = (planes[p * ppl + i] ushr 32).toInt() }; w }
            for (p in 0 until 5) gpuIn.add(split(p))
            val wantHash = NativeAda40.triadicExpectedHash(seed, sparseSeeds, workers)
            val expect = cpuRef(gpuIn)
            val uSrc = GLES31.glGetUniformLocation(program, "srcBase")
            val uDst = GLES31.glGetUniformLocation(program, "dstBase")
            val times = ArrayList<Double>()
            var allExact = true
            var badWords = 0
            var firstBad = -1
            // Four identical runs. The first is a warm-up and stays out of the median, but its
            // exactness still counts.
            repeat(4) { rep ->
                val t0 = System.nanoTime()
                // upload the 5 input planes (group 0 plus the fixed plane 4)
                GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, ssbo)
                // Every rep re-uploads the inputs to reset group 0, because the previous rep
                // overwrote it with its result.
                for (p in 0 until 5) upload(p, gpuIn[p])
                GLES31.glUseProgram(program)
                GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 0, ssbo)
                // ping-pong between plane groups 0 and 5
                var cur = 0
                for (t in 0 until TICKS) {
                    // Tick t reads group 0 and writes group 5 when t is even, and the reverse when
                    // odd. The barrier makes each tick's writes visible to the next dispatch.
                    GLES31.glUniform1ui(uSrc, if (cur == 0) 0 else 5)
                    GLES31.glUniform1ui(uDst, if (cur == 0) 5 else 0)
                    // 128 groups × 64 invocations = 8192 invocations, one per word.
                    GLES31.glDispatchCompute(RINGS * 2, 1, 1)
                    GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT)
                    cur = cur xor 1
                }
                // Blocks until all dispatches finish, so the measured time covers upload, compute
                // and readback.
                GLES31.glFinish()
                glError("dispatch")?.let { throw RuntimeException(it) }
                // readback + FNV hash + exact compare
                val outP = ArrayList<IntArray>()
                for (p in 0 until 4) outP.add(readPlane(p))
                glError("readback")?.let { throw RuntimeException(it) }
                // Rebuilds each 64-bit word from its two halves and folds it in by xor and
                // multiply. Words are taken in order, with planes 0–3 interleaved per word, and
                // the result is compared with the hash from NativeAda40.
                var mk = -3750763034362895579L
                for (i in 0 until ppl) for (p in 0 until 4) {
                    val packed = (outP[p][i * 2].toLong() and 0xFFFFFFFFL) or ((outP[p][i * 2 + 1].toLong() and 0xFFFFFFFFL) shl 32)
                    mk = (mk xor packed) * 1099511628211L
                }
                var bad = 0
                // Counts differing 32-bit words in this rep. firstBad keeps the flat index of the
                // first difference across all reps, computed as plane × 8192 + word.
                for (p in 0 until 4) for (k in 0 until WORDS32) if (outP[p][k] != expect[p][k]) { bad++; if (firstBad < 0) firstBad = p * WORDS32 + k }
                if (mk != wantHash || bad > 0) allExact = false
                // Reports the worst rep rather than a total.
                badWords = maxOf(badWords, bad)
                val ms = (System.nanoTime() - t0) / 1e6
                if (rep > 0) times.add(ms)
            }
            lastExact = allExact
            // There are three timed reps, so index 1 of the sorted list is the median.
            lastMs = times.sorted()[times.size / 2]  // median of 3 warm reps
            if (allExact) {
                lastError = ""
                val fam = DeviceProfile.gpuFamily(renderer)
                // Claims only what was measured: exact on this GPU, fast or not.
                verdict = "exact on all reps ($fam) · ${"%.1f".format(lastMs)} ms · GPU eligible when measured faster than CPU"
            } else {
                // A mismatch can come from either the hash or the word compare, but only the word
                // compare feeds the counts shown here.
                lastError = "GPU mismatch: $badWords/${4 * WORDS32} words differ vs CPU reference (first at word $firstBad)"
                verdict = "NOT exact — $lastError · CPU fallback active, GPU not used for work"
            }
            lastMs
        } catch (e: Exception) { lastError = e.message ?: e.toString(); lastExact = false; verdict = "GPU failed ($lastError) — CPU fallback active"; -1.0 }
        // Released so that a later call, on whatever thread, can make the context current.
        finally { EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT) }
    }
}
