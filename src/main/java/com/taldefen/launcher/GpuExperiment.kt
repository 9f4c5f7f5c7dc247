/*
 * Builds a fixed dense and a fixed sparse cell grid and sets up, on first use, an offscreen EGL
 * context with one compiled program per GLSL variant. It then passes each grid through runVariant
 * for every variant in declaration order. Each cell is a 32-bit word holding three two-bit values
 * (s, p, f), and each ring of N cells is handled by one compute workgroup. The first variant's
 * output is the reference for the other variants, for the CPU model in cpuRing and for the SHA-256
 * digest. GL state lives in this singleton and is reached through the synchronized ensureContext
 * and run, while three volatile properties publish the latest outcome.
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
import java.security.MessageDigest
import kotlin.random.Random

/**
 * Times four compute-shader variants of the same ring update on dense and
 * sparse input, checks that they agree with each other and with a CPU
 * reference, and reports each ratio against the scalar GPU variant.
 */
object GpuExperiment {

    /**
     * Number of simulated ticks; a ring with period P and offset o is updated only on ticks t <
     * TICKS where t % P == o.
     */
    private const val TICKS = 200
    /**
     * Cells per ring; it must equal the N written into PREFIX and the 64 lanes × 32 cells per
     * invocation that both shader bodies assume (64×32 = 2048).
     */
    private const val N = 2048
    /**
     * Timed repetitions; runVariant runs REPS+1 dispatches and drops the first, so the median is
     * taken over 3 samples.
     */
    private const val REPS = 3
    /**
     * Rings, dispatched as one workgroup each.
     */
    private const val RINGS = 81

    data class Result(
        val denseMs: Map<String, Double>,
        val sparseMs: Map<String, Double>,
        val exact: Boolean,
        val cpuRefExact: Boolean,
        val sha256: String,
        val renderer: String,
    ) {
        /**
         * Speed-up of variant k over A_scalar_scan, e.g. A at 12 ms and k at 4 ms gives 3.0; above
         * 1 means k is faster, and a missing or non-positive time for k yields 0.0 instead of
         * dividing.
         */
        fun ratio(m: Map<String, Double>, k: String): Double =
            if ((m[k] ?: 0.0) > 0.0) (m["A_scalar_scan"] ?: 0.0) / m[k]!! else 0.0

        fun summary(): String =
            buildString {
                append("GPU experiment ${RINGS}×${N}×$TICKS seed42 exact=$exact cpuRef=$cpuRefExact\n")
                // Emits one line per input kind: A's absolute median time, then B, C and D as
                // ratios from ratio.
                fun line(kind: String, m: Map<String, Double>) {
                    val a = "%.2f".format(m["A_scalar_scan"] ?: 0.0)
                    val b = "%.3f".format(ratio(m, "B_packed_scan"))
                    val c = "%.3f".format(ratio(m, "C_packed_nested"))
                    val d = "%.3f".format(ratio(m, "D_nested_gated"))
                    append("  $kind A ${a} ms · B ${b}× · C ${c}× · D ${d}× (vs scalar GPU, not CPU)\n")
                }
                line("dense", denseMs)
                line("sparse", sparseMs)
                // Only the first 16 hex characters of the digest are shown.
                append("  sha256 ${sha256.take(16)}… · $renderer")
            }
    }

    /**
     * These three are written only inside the synchronized run and ensureContext; volatile lets
     * other threads read the latest values without taking the lock.
     */
    @Volatile
    var lastSummary: String = ""
        private set
    @Volatile
    var lastError: String = ""
        private set
    @Volatile
    var renderer: String = "not probed yet"
        private set

    /**
     * EGL handles stay alive between runs, so later calls only make the context current again;
     * each run releases it from its thread when done.
     */
    private var display: EGLDisplay? = null
    private var context: EGLContext? = null
    private var surface: EGLSurface? = null

    /**
     * Variant name to linked program id; a non-empty map marks that ensureContext finished setup.
     */
    private val programs = mutableMapOf<String, Int>()
    /**
     * Storage buffer names: inBuf is bound to binding 0 (src) and outBuf to binding 1 (dst) on
     * each dispatch.
     */
    private var inBuf = 0
    private var outBuf = 0

    /**
     * Shared header for all variants; scheduleFor gives period = 3^(ring%4), i.e. 1, 3, 9 or 27,
     * and offset = (ring/4) % period, so ring 6 gets period 9, offset 1 and updates on ticks 1,
     * 10, 19 and so on.
     */
    private const val PREFIX = """#version 310 es
precision highp int;
layout(local_size_x=64) in;
layout(std430,binding=0) readonly buffer InBuf { uint src[]; };
layout(std430,binding=1) writeonly buffer OutBuf { uint dst[]; };
uniform uint ticks;
const uint N=2048u;
void scheduleFor(uint ring,out uint period,out uint offset){
    uint depth=ring%4u; period=1u;
    for(uint i=0u;i<depth;i++)period*=3u;
    offset=(ring/4u)%period;
}
"""

    /**
     * Each lane keeps cells lane, lane+64 … lane+64·31 in registers; a cell emits its s only when
     * p is 2, takes the left emission when p is 0 and the right one when p is 1, and advances p by
     * f plus 1 if either neighbour emitted. The first barrier makes every emission visible before
     * it is read; the second stops the next tick from overwriting emissions still being read.
     */
    private const val SCALAR = """
shared uint outgoing[2048];
void main(){
  uint ring=gl_WorkGroupID.x, lane=gl_LocalInvocationID.x;
  uint base=ring*N, period, offset; scheduleFor(ring,period,offset);
  uint s[32],p[32],f[32];
  for(uint k=0u;k<32u;k++){uint x=src[base+lane+64u*k];s[k]=x&3u;p[k]=(x>>2u)&3u;f[k]=(x>>4u)&3u;}
  for(uint t=0u;t<ticks;t++){
    if(t%period!=offset) continue;
    for(uint k=0u;k<32u;k++)outgoing[lane+64u*k]=p[k]==2u?s[k]:0u;
    barrier();
    for(uint k=0u;k<32u;k++){
      uint i=lane+64u*k, l=outgoing[(i+N-1u)%N], r=outgoing[(i+1u)%N];
      uint a=p[k]==0u?l:(p[k]==1u?r:0u);
      s[k]=(s[k]+a)%3u;
      p[k]=(p[k]+f[k]+uint((l|r)!=0u))%3u;
    }
    barrier();
  }
  for(uint k=0u;k<32u;k++)dst[base+lane+64u*k]=s[k]|(p[k]<<2u)|(f[k]<<4u);
}
"""

    // Bit-packed body shared by B, C and D; the EVENT/GATE defines put in front of it select the loop form.
    private const val PACKED = """
shared uint out1[64]; shared uint out2[64];
uvec2 add3(uvec2 x,uvec2 y){
  uint x0=~(x.x|x.y), y0=~(y.x|y.y);
  return uvec2((x0&y.x)|(x.x&y0)|(x.y&y.y),(x0&y.y)|(x.y&y0)|(x.x&y.x));
}
void main(){
  uint ring=gl_WorkGroupID.x,w=gl_LocalInvocationID.x;
  uint base=ring*N+w*32u,period,offset; scheduleFor(ring,period,offset);
  uvec2 s=uvec2(0u),p=uvec2(0u),f=uvec2(0u);
  for(uint j=0u;j<32u;j++){
    uint x=src[base+j],bit=1u<<j;
    uint a=x&3u,b=(x>>2u)&3u,c=(x>>4u)&3u;
    if(a==1u)s.x|=bit;else if(a==2u)s.y|=bit;
    if(b==1u)p.x|=bit;else if(b==2u)p.y|=bit;
    if(c==1u)f.x|=bit;else if(c==2u)f.y|=bit;
  }
#if EVENT
  for(uint t=offset;t<ticks;t+=period){
#else
  for(uint t=0u;t<ticks;t++){
    if(t%period!=offset)continue;
#endif
    out1[w]=s.x&p.y;out2[w]=s.y&p.y;
    barrier();
    uint prev=(w+63u)%64u,next=(w+1u)%64u;
    uvec2 l=uvec2((out1[w]<<1u)|(out1[prev]>>31u),(out2[w]<<1u)|(out2[prev]>>31u));
    uvec2 r=uvec2((out1[w]>>1u)|(out1[next]<<31u),(out2[w]>>1u)|(out2[next]<<31u));
    uint waveMask=l.x|l.y|r.x|r.y;
#if GATE
    if(waveMask==0u){p=add3(p,f);}else{
#endif
      uint p0=~(p.x|p.y);
      uvec2 a=(l&uvec2(p0))|(r&uvec2(p.x));
      s=add3(s,a);p=add3(add3(p,f),uvec2(waveMask,0u));
#if GATE
    }
#endif
    barrier();
  }
  for(uint j=0u;j<32u;j++){
    uint bit=1u<<j;
    uint a=(s.x&bit)!=0u?1u:((s.y&bit)!=0u?2u:0u);
    uint b=(p.x&bit)!=0u?1u:((p.y&bit)!=0u?2u:0u);
    uint c=(f.x&bit)!=0u?1u:((f.y&bit)!=0u?2u:0u);
    dst[base+j]=a|(b<<2u)|(c<<4u);
  }
}
"""

    /**
     * Order matters: A is dispatched first in run, so its output is the reference and its time is
     * the base of every ratio. In PACKED each invocation owns 32 consecutive cells as two
     * bit-planes (.x bit means 1, .y bit means 2, neither means 0) and add3 adds them mod 3 per
     * bit, e.g. 2+2 lands in .x as 1. EVENT steps t from offset by period, the same ticks the scan
     * visits; GATE, when no neighbour emitted, only adds f to p.
     */
    private val VARIANTS: LinkedHashMap<String, String> = linkedMapOf(
        "A_scalar_scan" to PREFIX + SCALAR,
        "B_packed_scan" to PREFIX + "\n#define EVENT 0\n#define GATE 0\n" + PACKED,
        "C_packed_nested" to PREFIX + "\n#define EVENT 1\n#define GATE 0\n" + PACKED,
        "D_nested_gated" to PREFIX + "\n#define EVENT 1\n#define GATE 1\n" + PACKED,
    )

    /**
     * Called at the start of every run because an EGL context is current only on the thread that
     * made it current.
     */
    @Synchronized
    private fun ensureContext(): Boolean {
        // Already set up: rebind the existing context to the calling thread, which may differ from
        // the creating one.
        if (programs.isNotEmpty()) {
            EGL14.eglMakeCurrent(display, surface, surface, context)
            return true
        }
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val ver = IntArray(2)
            if (!EGL14.eglInitialize(display, ver, 0, ver, 1)) throw RuntimeException("eglInitialize failed")

            // The config must support ES3 and pbuffers, since the context is made current on a 1×1
            // pbuffer rather than a window.
            val cfgAttrs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            val cfgs = arrayOfNulls<EGLConfig>(1)
            val num = IntArray(1)
            if (!EGL14.eglChooseConfig(display, cfgAttrs, 0, cfgs, 0, 1, num, 0) || num[0] == 0)
                throw RuntimeException("no ES3 config")

            val ctxAttrs = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
            context = EGL14.eglCreateContext(display, cfgs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0)
            val srfAttrs = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
            surface = EGL14.eglCreatePbufferSurface(display, cfgs[0], srfAttrs, 0)
            if (!EGL14.eglMakeCurrent(display, surface, surface, context))
                throw RuntimeException("eglMakeCurrent failed")

            // Read only after eglMakeCurrent succeeds, because glGetString needs a current
            // context; kept for every later summary.
            renderer = (GLES31.glGetString(GLES31.GL_RENDERER) ?: "unknown") +
                " · " + (GLES31.glGetString(GLES31.GL_VERSION) ?: "")

            val status = IntArray(1)
            // The first compile or link failure aborts setup, with that stage's info log ending up
            // in lastError.
            for ((name, src) in VARIANTS) {
                val sh = GLES31.glCreateShader(GLES31.GL_COMPUTE_SHADER)
                GLES31.glShaderSource(sh, src)
                GLES31.glCompileShader(sh)
                GLES31.glGetShaderiv(sh, GLES31.GL_COMPILE_STATUS, status, 0)
                if (status[0] == 0) throw RuntimeException("$name shader: ${GLES31.glGetShaderInfoLog(sh)}")
                val prog = GLES31.glCreateProgram()
                GLES31.glAttachShader(prog, sh)
                GLES31.glLinkProgram(prog)
                GLES31.glGetProgramiv(prog, GLES31.GL_LINK_STATUS, status, 0)
                if (status[0] == 0) throw RuntimeException("$name link: ${GLES31.glGetProgramInfoLog(prog)}")
                programs[name] = prog
            }

            // Names only; their storage is allocated per input in runVariant.
            val b = IntArray(2)
            GLES31.glGenBuffers(2, b, 0)
            inBuf = b[0]; outBuf = b[1]
        } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            // Clearing keeps the ready marker unset, so the next call retries the whole setup; the
            // failed attempt's context, with its programs, and its pbuffer are destroyed first.
            programs.clear()
            if (context != null) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                surface?.let { EGL14.eglDestroySurface(display, it) }; EGL14.eglDestroyContext(display, context)
            }
            context = null; surface = null
            return false
        }
        return true
    }

    // seed 42, ring-major; per cell the draws are s, then p, then f;
    // sparse = 1% of cells get a nonzero s, the rest 0.
    private fun input(sparse: Boolean): IntArray {
        // Fixed seed, so both grids and the digest are the same on every run; in sparse mode the
        // extra nextInt is drawn only for the 1% of cells, which shifts the stream for all later
        // cells.
        val rnd = Random(42)
        val words = IntArray(RINGS * N)
        for (i in words.indices) {
            val s = if (sparse) { if (rnd.nextDouble() < 0.01) rnd.nextInt(1, 3) else 0 }
                    else rnd.nextInt(0, 3)
            val p = rnd.nextInt(0, 3)
            // f is always 1 or 2, never 0.
            val f = rnd.nextInt(1, 3)
            // Packs s into bits 0–1, p into bits 2–3 and f into bits 4–5.
            words[i] = s or (p shl 2) or (f shl 4)
        }
        return words
    }

    // CPU reference for one ring, with the scalar shader's schedule and update rule.
    private fun cpuRing(input: IntArray, ring: Int): IntArray {
        val base = ring * N
        val s = IntArray(N); val p = IntArray(N); val f = IntArray(N)
        for (i in 0 until N) {
            val x = input[base + i]
            s[i] = x and 3; p[i] = (x shr 2) and 3; f[i] = (x shr 4) and 3
        }
        // Same schedule as scheduleFor; e.g. ring 3 gives period 27 and offset 0.
        var period = 1
        repeat(ring % 4) { period *= 3 }
        val offset = (ring / 4) % period
        val en = IntArray(N)
        for (t in 0 until TICKS) {
            if (t % period != offset) continue
            // All emissions come from the state before the tick, just as the shader's first
            // barrier ensures.
            for (i in 0 until N) en[i] = if (p[i] == 2) s[i] else 0
            for (i in 0 until N) {
                val l = en[(i + N - 1) % N]; val r = en[(i + 1) % N]
                val a = when (p[i]) { 0 -> l; 1 -> r; else -> 0 }
                s[i] = (s[i] + a) % 3
                // In Kotlin, infix or binds tighter than !=, so this is (l or r) != 0, matching
                // the shader's (l|r)!=0u.
                p[i] = (p[i] + f[i] + if (l or r != 0) 1 else 0) % 3
            }
        }
        // Re-packs into the shader's word layout so the result compares word for word with GPU
        // output.
        val out = IntArray(N)
        for (i in 0 until N) out[i] = s[i] or (p[i] shl 2) or (f[i] shl 4)
        return out
    }

    /** Median dispatch-fence time over REPS (first of REPS+1 discarded). */
    private fun runVariant(name: String, input: IntArray): Pair<Double, IntArray> {
        val prog = programs[name]!!
        // Four bytes per 32-bit word; the input and output buffers are the same size.
        val bytes = input.size * 4
        // Direct buffer in native order, which glBufferData needs so the shader sees each Int as
        // written.
        val inBytes = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder())
        inBytes.asIntBuffer().put(input); inBytes.position(0)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, inBuf)
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, bytes, inBytes, GLES31.GL_DYNAMIC_DRAW)
        GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, outBuf)
        // Null data allocates outBuf without contents; each shader writes all 2048 words of every
        // ring.
        GLES31.glBufferData(GLES31.GL_SHADER_STORAGE_BUFFER, bytes, null, GLES31.GL_DYNAMIC_DRAW)

        val times = mutableListOf<Double>()
        var outWords = IntArray(0)
        // REPS+1 passes over the same src, so every pass gives the same output and outWords keeps
        // the last one.
        for (rep in 0..REPS) {
            // The measured span covers program setup, dispatch, glFinish and the read-back copy,
            // not only shader execution.
            val t0 = System.nanoTime()
            GLES31.glUseProgram(prog)
            GLES31.glUniform1ui(GLES31.glGetUniformLocation(prog, "ticks"), TICKS)
            GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 0, inBuf)
            GLES31.glBindBufferBase(GLES31.GL_SHADER_STORAGE_BUFFER, 1, outBuf)
            GLES31.glDispatchCompute(RINGS, 1, 1)
            // The barrier makes shader writes visible to the later mapping, and glFinish blocks
            // until the dispatch completes, so the timing includes it.
            GLES31.glMemoryBarrier(GLES31.GL_SHADER_STORAGE_BARRIER_BIT or GLES31.GL_BUFFER_UPDATE_BARRIER_BIT)
            GLES31.glFinish()
            val err = GLES31.glGetError()
            if (err != GLES31.GL_NO_ERROR) throw RuntimeException("$name dispatch glError=0x" + err.toString(16))
            GLES31.glBindBuffer(GLES31.GL_SHADER_STORAGE_BUFFER, outBuf)
            val mapped = GLES31.glMapBufferRange(
                GLES31.GL_SHADER_STORAGE_BUFFER, 0, bytes, GLES31.GL_MAP_READ_BIT) as ByteBuffer
            mapped.order(ByteOrder.nativeOrder())
            outWords = IntArray(input.size)
            mapped.asIntBuffer().get(outWords)
            GLES31.glUnmapBuffer(GLES31.GL_SHADER_STORAGE_BUFFER)
            // The first pass is excluded as warm-up.
            if (rep > 0) times.add((System.nanoTime() - t0) / 1e6)
        }
        // With REPS = 3 there are three samples and index 1 is the median.
        return times.sorted()[times.size / 2] to outWords
    }

    @Synchronized
    fun run(): Result? {
        // Null here means setup failed and ensureContext has already set lastError.
        if (!ensureContext()) return null
        try {
            val dense = input(sparse = false)
            val sparse = input(sparse = true)
            val dMs = mutableMapOf<String, Double>()
            val sMs = mutableMapOf<String, Double>()
            var exact = true
            var denseRef: IntArray? = null
            for (name in VARIANTS.keys) {
                val (ms, out) = runVariant(name, dense)
                dMs[name] = ms
                // The first variant's output becomes the reference; exact turns false if any later
                // variant differs in any word.
                if (denseRef == null) denseRef = out else if (!out.contentEquals(denseRef)) exact = false
            }
            var sparseRef: IntArray? = null
            for (name in VARIANTS.keys) {
                val (ms, out) = runVariant(name, sparse)
                sMs[name] = ms
                // Sparse outputs are checked only against A's sparse output; the CPU check below
                // uses the dense grid.
                if (sparseRef == null) sparseRef = out else if (!out.contentEquals(sparseRef)) exact = false
            }
            var cpuExact = true
            // Rings 0–3 cover all four periods (1, 3, 9, 27) at offset 0; rings 40 and 80 both
            // have period 1.
            for (ring in intArrayOf(0, 1, 2, 3, 40, 80)) {
                val ref = cpuRing(dense, ring)
                for (i in 0 until N)
                    if (ref[i] != denseRef!![ring * N + i]) cpuExact = false
            }
            val dg = MessageDigest.getInstance("SHA-256")
            // Little-endian is fixed here, unlike the native order used for GL, so the digest does
            // not depend on device byte order.
            val bb = ByteBuffer.allocate(denseRef!!.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            bb.asIntBuffer().put(denseRef)
            // Lower-case hex, 64 characters.
            val sha = dg.digest(bb.array()).joinToString("") { "%02x".format(it) }
            // The summary and the cleared error are published only after a complete run.
            return Result(dMs, sMs, exact, cpuExact, sha, renderer).also {
                lastSummary = it.summary(); lastError = ""
            }
        } catch (e: Exception) {
            // On a dispatch or mapping failure, lastSummary keeps the text of the previous
            // successful run.
            lastError = e.message ?: e.toString()
            return null
        } finally {
            // Released so that the next run, on whatever thread, can make the context current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        }
    }
}
