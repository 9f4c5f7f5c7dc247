/*
 * ada40native: the native side of com.taldefen.launcher.NativeAda40.
 *
 * solve runs a small wave field on a 27 x 27 grid (cell 13,13 is its centre). Each tick adds that
 * tick's events to the field, then advances it one step of the discrete wave equation with fixed
 * zero edges; readouts sample the field after their tick's step. Adaptive mode (8) skips 3 x 3
 * groups whose cells and border are all at rest, which leaves them exactly at rest, so it gives
 * the same values as mode 0.
 *
 * The triadic functions run the ring update of GpuEngine's shader on five planes of 4096 64-bit
 * words (s1, s2, p1, p2, f): 64 rings of 64 words, a cell's value spread over two planes.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define GRID 27
#define TILE 3
#define TILES (GRID / TILE)
#define WAVE_C2 0.25

#define WORDS 4096
#define RING_WORDS 64
#define RINGS 64
#define CELLS (WORDS * 64)
#define TRIADIC_TICKS 200
#define MESO 8

static double now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1e3 + ts.tv_nsec / 1e6;
}

/* ---- frequency contexts ---- */

typedef struct Context {
    jlong id, container, jobsAtCreate;
    double freq;
    int octave;
    struct Context *next;
} Context;

static pthread_mutex_t ctx_lock = PTHREAD_MUTEX_INITIALIZER;
static Context *contexts = NULL;
static jlong next_id = 1;
static jlong solve_count = 0;

JNIEXPORT jlong JNICALL Java_com_taldefen_launcher_NativeAda40_createContext(
        JNIEnv *env, jobject thiz, jlong container, jdouble freq, jint octave) {
    Context *c = calloc(1, sizeof(Context));
    if (!c) return 0;
    pthread_mutex_lock(&ctx_lock);
    c->id = next_id++;
    c->container = container;
    c->freq = freq;
    c->octave = octave;
    c->jobsAtCreate = solve_count;
    c->next = contexts;
    contexts = c;
    pthread_mutex_unlock(&ctx_lock);
    return c->id;
}

JNIEXPORT void JNICALL Java_com_taldefen_launcher_NativeAda40_destroyContext(
        JNIEnv *env, jobject thiz, jlong id) {
    pthread_mutex_lock(&ctx_lock);
    for (Context **p = &contexts; *p; p = &(*p)->next) {
        if ((*p)->id == id) {
            Context *dead = *p;
            *p = dead->next;
            free(dead);
            break;
        }
    }
    pthread_mutex_unlock(&ctx_lock);
}

/* Jobs solved since the context was created, or -1 when no such context is open. */
JNIEXPORT jlong JNICALL Java_com_taldefen_launcher_NativeAda40_contextJobs(
        JNIEnv *env, jobject thiz, jlong id) {
    jlong jobs = -1;
    pthread_mutex_lock(&ctx_lock);
    for (Context *c = contexts; c; c = c->next)
        if (c->id == id) { jobs = solve_count - c->jobsAtCreate; break; }
    pthread_mutex_unlock(&ctx_lock);
    return jobs;
}

/*
 * Events for solve that drive cell (ox, oy), clamped into the grid, with a sine at freq Hz, one
 * tick being 1 ms: [tick, x, y, amplitude] for each of 200 ticks.
 */
JNIEXPORT jdoubleArray JNICALL Java_com_taldefen_launcher_NativeAda40_planWave(
        JNIEnv *env, jobject thiz, jint ox, jint oy, jdouble freq) {
    int x = ox < 0 ? 0 : ox >= GRID ? GRID - 1 : ox;
    int y = oy < 0 ? 0 : oy >= GRID ? GRID - 1 : oy;
    double ev[TRIADIC_TICKS * 4];
    for (int t = 0; t < TRIADIC_TICKS; t++) {
        ev[t * 4] = t;
        ev[t * 4 + 1] = x;
        ev[t * 4 + 2] = y;
        ev[t * 4 + 3] = sin(2.0 * M_PI * freq * t / 1000.0);
    }
    jdoubleArray out = (*env)->NewDoubleArray(env, TRIADIC_TICKS * 4);
    if (out) (*env)->SetDoubleArrayRegion(env, out, 0, TRIADIC_TICKS * 4, ev);
    return out;
}

/* ---- wave field solver ---- */

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* True when every cell of tile (tx, ty) and its one-cell border is at rest in u and prev. */
static int tile_at_rest(const double *u, const double *prev, int tx, int ty) {
    int x0 = clampi(tx * TILE - 1, 0, GRID - 1), x1 = clampi(tx * TILE + TILE, 0, GRID - 1);
    int y0 = clampi(ty * TILE - 1, 0, GRID - 1), y1 = clampi(ty * TILE + TILE, 0, GRID - 1);
    for (int y = y0; y <= y1; y++)
        for (int x = x0; x <= x1; x++)
            if (u[y * GRID + x] != 0.0 || prev[y * GRID + x] != 0.0) return 0;
    return 1;
}

JNIEXPORT jdoubleArray JNICALL Java_com_taldefen_launcher_NativeAda40_solve(
        JNIEnv *env, jobject thiz, jint ticks, jint mode, jdoubleArray events, jintArray readouts) {
    jsize nev = (*env)->GetArrayLength(env, events) / 4;
    jsize nro = (*env)->GetArrayLength(env, readouts) / 4;
    double *ev = malloc(sizeof(double) * (nev * 4 + 1));
    jint *ro = malloc(sizeof(jint) * (nro * 4 + 1));
    double *out = calloc(4 + 2 * (size_t)nro, sizeof(double));
    (*env)->GetDoubleArrayRegion(env, events, 0, nev * 4, ev);
    (*env)->GetIntArrayRegion(env, readouts, 0, nro * 4, ro);

    static const int N = GRID * GRID;
    double buf[3][GRID * GRID];
    memset(buf, 0, sizeof(buf));
    double *prev = buf[0], *u = buf[1], *next = buf[2];
    long long updates = 0, skips = 0;
    int adaptive = mode == 8;

    double t0 = now_ms();
    for (int t = 0; t < ticks; t++) {
        for (jsize e = 0; e < nev; e++) {
            int x = (int)lround(ev[e * 4 + 1]), y = (int)lround(ev[e * 4 + 2]);
            if ((int)lround(ev[e * 4]) == t && x >= 0 && x < GRID && y >= 0 && y < GRID)
                u[y * GRID + x] += ev[e * 4 + 3];
        }
        for (int ty = 0; ty < TILES; ty++) {
            for (int tx = 0; tx < TILES; tx++) {
                int rest = adaptive && tile_at_rest(u, prev, tx, ty);
                if (rest) skips++; else updates += TILE * TILE;
                for (int y = ty * TILE; y < ty * TILE + TILE; y++) {
                    for (int x = tx * TILE; x < tx * TILE + TILE; x++) {
                        int i = y * GRID + x;
                        if (rest) { next[i] = 0.0; continue; }
                        double l = x > 0 ? u[i - 1] : 0.0, r = x < GRID - 1 ? u[i + 1] : 0.0;
                        double a = y > 0 ? u[i - GRID] : 0.0, b = y < GRID - 1 ? u[i + GRID] : 0.0;
                        next[i] = 2.0 * u[i] - prev[i] + WAVE_C2 * (l + r + a + b - 4.0 * u[i]);
                    }
                }
            }
        }
        double *old = prev; prev = u; u = next; next = old;
        for (jsize k = 0; k < nro; k++) {
            if (clampi(ro[k * 4], 0, ticks - 1) != t) continue;
            int i = clampi(ro[k * 4 + 2], 0, GRID - 1) * GRID + clampi(ro[k * 4 + 1], 0, GRID - 1);
            out[4 + k * 2] = u[i];
            out[5 + k * 2] = u[i] - prev[i];
        }
    }
    out[0] = now_ms() - t0;
    out[1] = (double)updates;
    out[2] = (double)N * (ticks > 0 ? ticks : 0);
    out[3] = (double)skips;

    pthread_mutex_lock(&ctx_lock);
    solve_count++;
    pthread_mutex_unlock(&ctx_lock);

    jdoubleArray res = (*env)->NewDoubleArray(env, 4 + 2 * nro);
    if (res) (*env)->SetDoubleArrayRegion(env, res, 0, 4 + 2 * nro, out);
    free(ev); free(ro); free(out);
    return res;
}

/* ---- triadic ring update ---- */

static uint64_t splitmix(uint64_t *state) {
    uint64_t z = (*state += 0x9E3779B97F4A7C15ULL);
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

static void set_value(uint64_t *planes, int lo, int cell, int v) {
    if (v) planes[(lo + v - 1) * WORDS + cell / 64] |= 1ULL << (cell % 64);
}

/* Five planes from the seed: sparseSeeds > 0 seeds that many cells' s, else each cell is filled
 * (s, p, f random) with probability density/1000. */
static void make_planes(uint64_t *planes, jlong seed, int density, int sparseSeeds) {
    uint64_t st = (uint64_t)seed;
    memset(planes, 0, sizeof(uint64_t) * WORDS * 5);
    if (sparseSeeds > 0) {
        for (int k = 0; k < sparseSeeds; k++) {
            int cell = (int)(splitmix(&st) % CELLS);
            int word = cell / 64;
            uint64_t bit = 1ULL << (cell % 64);
            planes[word] &= ~bit; planes[WORDS + word] &= ~bit;
            set_value(planes, 0, cell, 1 + (int)(splitmix(&st) % 2));
        }
        return;
    }
    for (int cell = 0; cell < CELLS; cell++) {
        uint64_t r = splitmix(&st);
        if ((int)(r % 1000) >= density) continue;
        r /= 1000;
        set_value(planes, 0, cell, (int)(r % 3));
        set_value(planes, 2, cell, (int)(r / 3 % 3));
        if (r / 9 % 2) planes[4 * WORDS + cell / 64] |= 1ULL << (cell % 64);
    }
}

/* Lane-wise sum mod 3 of two values held as (plane 1, plane 2) bit pairs. */
#define ADDMOD3(x1, x2, y1, y2, z1, z2) do { \
        __typeof__(x1) x0_ = ~((x1) | (x2)), y0_ = ~((y1) | (y2)); \
        z1 = (x0_ & (y1)) | ((x1) & y0_) | ((x2) & (y2)); \
        z2 = (x0_ & (y2)) | ((x2) & y0_) | ((x1) & (y1)); \
    } while (0)

typedef struct { uint64_t s1[RING_WORDS], s2[RING_WORDS], p1[RING_WORDS], p2[RING_WORDS]; } Ring;

/* One tick of one ring, bit-packed; returns the number of empty mesos taken on the fast path. */
static long packed_tick(const Ring *in, Ring *out, const uint64_t *f) {
    uint64_t e1[RING_WORDS], e2[RING_WORDS];
    for (int w = 0; w < RING_WORDS; w++) {
        uint64_t p0 = ~(in->p1[w] | in->p2[w]);
        e1[w] = in->s1[w] & p0; e2[w] = in->s2[w] & p0;
    }
    long skipped = 0;
    for (int m = 0; m < RING_WORDS; m += MESO) {
        uint64_t any = (e1[(m + RING_WORDS - 1) % RING_WORDS] | e2[(m + RING_WORDS - 1) % RING_WORDS]) >> 63;
        any |= (e1[(m + MESO) % RING_WORDS] | e2[(m + MESO) % RING_WORDS]) & 1;
        for (int w = m; w < m + MESO; w++) any |= e1[w] | e2[w];
        if (!any) {
            skipped++;
            for (int w = m; w < m + MESO; w++) {
                out->s1[w] = in->s1[w]; out->s2[w] = in->s2[w];
                ADDMOD3(in->p1[w], in->p2[w], f[w], ~f[w], out->p1[w], out->p2[w]);
            }
            continue;
        }
        for (int w = m; w < m + MESO; w++) {
            int l = (w + RING_WORDS - 1) % RING_WORDS, r = (w + 1) % RING_WORDS;
            uint64_t a1 = (e1[w] << 1) | (e1[l] >> 63), a2 = (e2[w] << 1) | (e2[l] >> 63);
            uint64_t rn = ((e1[w] | e2[w]) >> 1) | (((e1[r] | e2[r]) & 1) << 63);
            uint64_t ln = a1 | a2, d1 = ln ^ rn, d2 = ln & rn, t1, t2;
            ADDMOD3(in->s1[w], in->s2[w], a1, a2, out->s1[w], out->s2[w]);
            ADDMOD3(in->p1[w], in->p2[w], f[w], ~f[w], t1, t2);
            ADDMOD3(t1, t2, d1, d2, out->p1[w], out->p2[w]);
        }
    }
    return skipped;
}

typedef uint64_t v2u64 __attribute__((vector_size(16)));

static v2u64 load2(const uint64_t *p) { v2u64 v; memcpy(&v, p, sizeof v); return v; }

/* The same tick with the word loop in 128-bit vectors (NEON on Arm, SSE on x86). */
static void vector_tick(const Ring *in, Ring *out, const uint64_t *f) {
    uint64_t e1[RING_WORDS + 2], e2[RING_WORDS + 2];
    for (int w = 0; w < RING_WORDS; w++) {
        uint64_t p0 = ~(in->p1[w] | in->p2[w]);
        e1[w + 1] = in->s1[w] & p0; e2[w + 1] = in->s2[w] & p0;
    }
    e1[0] = e1[RING_WORDS]; e2[0] = e2[RING_WORDS];
    e1[RING_WORDS + 1] = e1[1]; e2[RING_WORDS + 1] = e2[1];
    for (int w = 0; w < RING_WORDS; w += 2) {
        v2u64 c1 = load2(e1 + w + 1), c2 = load2(e2 + w + 1);
        v2u64 l1 = load2(e1 + w), l2 = load2(e2 + w), r1 = load2(e1 + w + 2), r2 = load2(e2 + w + 2);
        v2u64 a1 = (c1 << 1) | (l1 >> 63), a2 = (c2 << 1) | (l2 >> 63);
        v2u64 rn = ((c1 | c2) >> 1) | (((r1 | r2) & 1) << 63);
        v2u64 ln = a1 | a2, d1 = ln ^ rn, d2 = ln & rn, t1, t2, z1, z2;
        v2u64 s1 = load2(in->s1 + w), s2 = load2(in->s2 + w), p1 = load2(in->p1 + w), p2 = load2(in->p2 + w);
        v2u64 fv = load2(f + w);
        ADDMOD3(s1, s2, a1, a2, z1, z2);
        memcpy(out->s1 + w, &z1, sizeof z1); memcpy(out->s2 + w, &z2, sizeof z2);
        ADDMOD3(p1, p2, fv, ~fv, t1, t2);
        ADDMOD3(t1, t2, d1, d2, z1, z2);
        memcpy(out->p1 + w, &z1, sizeof z1); memcpy(out->p2 + w, &z2, sizeof z2);
    }
}

/* Variants: 0 one value per cell, 1 bit-packed, 2 bit-packed in vectors. */
typedef struct {
    uint64_t *planes;
    int variant, ringFrom, ringTo;
    long skipped;
} Work;

static void run_cells(Work *wk) {
    static const int N = RING_WORDS * 64;
    uint8_t *s = malloc(N), *p = malloc(N), *f = malloc(N), *e = malloc(N);
    uint64_t *pl = wk->planes;
    for (int ring = wk->ringFrom; ring < wk->ringTo; ring++) {
        int base = ring * RING_WORDS;
        for (int b = 0; b < N; b++) {
            int w = base + b / 64;
            uint64_t bit = 1ULL << (b % 64);
            s[b] = (pl[w] & bit) ? 1 : (pl[WORDS + w] & bit) ? 2 : 0;
            p[b] = (pl[2 * WORDS + w] & bit) ? 1 : (pl[3 * WORDS + w] & bit) ? 2 : 0;
            f[b] = (pl[4 * WORDS + w] & bit) ? 1 : 0;
        }
        for (int t = 0; t < TRIADIC_TICKS; t++) {
            for (int b = 0; b < N; b++) e[b] = p[b] == 0 ? s[b] : 0;
            for (int b = 0; b < N; b++) {
                int left = e[(b + N - 1) % N], right = e[(b + 1) % N];
                s[b] = (uint8_t)((s[b] + left) % 3);
                p[b] = (uint8_t)((p[b] + (f[b] ? 1 : 2) + (left != 0) + (right != 0)) % 3);
            }
        }
        for (int w = base; w < base + RING_WORDS; w++)
            pl[w] = pl[WORDS + w] = pl[2 * WORDS + w] = pl[3 * WORDS + w] = 0;
        for (int b = 0; b < N; b++) {
            set_value(pl, 0, base * 64 + b, s[b]);
            set_value(pl, 2, base * 64 + b, p[b]);
        }
    }
    free(s); free(p); free(f); free(e);
}

static void *run_work(void *arg) {
    Work *wk = arg;
    if (wk->variant == 0) { run_cells(wk); return NULL; }
    uint64_t *pl = wk->planes;
    Ring a, b;
    for (int ring = wk->ringFrom; ring < wk->ringTo; ring++) {
        int base = ring * RING_WORDS;
        memcpy(a.s1, pl + base, sizeof a.s1); memcpy(a.s2, pl + WORDS + base, sizeof a.s2);
        memcpy(a.p1, pl + 2 * WORDS + base, sizeof a.p1); memcpy(a.p2, pl + 3 * WORDS + base, sizeof a.p2);
        const uint64_t *f = pl + 4 * WORDS + base;
        for (int t = 0; t < TRIADIC_TICKS; t += 2) {
            if (wk->variant == 1) {
                wk->skipped += packed_tick(&a, &b, f);
                wk->skipped += packed_tick(&b, &a, f);
            } else {
                vector_tick(&a, &b, f);
                vector_tick(&b, &a, f);
            }
        }
        memcpy(pl + base, a.s1, sizeof a.s1); memcpy(pl + WORDS + base, a.s2, sizeof a.s2);
        memcpy(pl + 2 * WORDS + base, a.p1, sizeof a.p1); memcpy(pl + 3 * WORDS + base, a.p2, sizeof a.p2);
    }
    return NULL;
}

/* Runs 200 ticks of the first `rings` rings in place, split over `workers` threads; returns the
 * empty mesos skipped. */
static long run_variant(uint64_t *planes, int variant, int rings, int workers) {
    if (workers < 1) workers = 1;
    if (workers > rings) workers = rings;
    Work wk[RINGS];
    pthread_t th[RINGS];
    long skipped = 0;
    for (int i = 0; i < workers; i++) {
        wk[i] = (Work){ planes, variant, rings * i / workers, rings * (i + 1) / workers, 0 };
        if (i > 0) pthread_create(&th[i], NULL, run_work, &wk[i]);
    }
    run_work(&wk[0]);
    for (int i = 0; i < workers; i++) {
        if (i > 0) pthread_join(th[i], NULL);
        skipped += wk[i].skipped;
    }
    return skipped;
}

JNIEXPORT jlongArray JNICALL Java_com_taldefen_launcher_NativeAda40_triadicInputPlanes(
        JNIEnv *env, jobject thiz, jlong seed, jint sparseSeeds) {
    uint64_t *planes = malloc(sizeof(uint64_t) * WORDS * 5);
    make_planes(planes, seed, 1000, sparseSeeds);
    jlongArray out = (*env)->NewLongArray(env, WORDS * 5);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, WORDS * 5, (const jlong *)planes);
    free(planes);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_taldefen_launcher_NativeAda40_triadicExpectedHash(
        JNIEnv *env, jobject thiz, jlong seed, jint sparseSeeds, jint workers) {
    uint64_t *planes = malloc(sizeof(uint64_t) * WORDS * 5);
    make_planes(planes, seed, 1000, sparseSeeds);
    run_variant(planes, 1, RINGS, workers);
    uint64_t h = (uint64_t)-3750763034362895579LL;
    for (int i = 0; i < WORDS; i++)
        for (int p = 0; p < 4; p++) h = (h ^ planes[p * WORDS + i]) * 1099511628211ULL;
    free(planes);
    return (jlong)h;
}

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *)a, y = *(const double *)b;
    return x < y ? -1 : x > y;
}

JNIEXPORT jdoubleArray JNICALL Java_com_taldefen_launcher_NativeAda40_triadicBenchmark(
        JNIEnv *env, jobject thiz, jlong seed, jint densityPermille, jint sparseSeeds, jint workers,
        jint reps, jint rings, jint warmups) {
    if (rings < 1 || rings > RINGS) rings = RINGS;
    if (workers < 1) workers = 1;
    if (reps < 1) reps = 1;
    if (warmups < 0) warmups = 0;
    size_t bytes = sizeof(uint64_t) * WORDS * 5;
    uint64_t *input = malloc(bytes), *work = malloc(bytes), *ref = malloc(bytes);
    double *times = malloc(sizeof(double) * reps);
    make_planes(input, seed, densityPermille, sparseSeeds);
    /* a1, an, b1, bn, vector: variant and worker count of each timed column */
    const int variants[5] = { 0, 0, 1, 1, 2 };
    const int threads[5] = { 1, workers, 1, workers, 1 };
    double ms[5];
    int exact = 1;
    long skipped = 0;
    for (int v = 0; v < 5; v++) {
        for (int r = 0; r < warmups + reps; r++) {
            memcpy(work, input, bytes);
            double t0 = now_ms();
            long sk = run_variant(work, variants[v], rings, threads[v]);
            if (r >= warmups) times[r - warmups] = now_ms() - t0;
            if (v == 3) skipped = sk;
        }
        qsort(times, reps, sizeof(double), cmp_double);
        ms[v] = times[reps / 2];
        if (v == 0) memcpy(ref, work, bytes);
        else if (memcmp(ref, work, bytes) != 0) exact = 0;
    }
    double cells = (double)rings * RING_WORDS * 64;
    double out[12] = {
        ms[0], ms[1], ms[2], ms[3], ms[4], exact ? 1.0 : 0.0,
        cells * TRIADIC_TICKS, cells * 3, (double)rings * RING_WORDS * 8 * 5,
        (double)skipped, (double)workers, TRIADIC_TICKS
    };
    free(input); free(work); free(ref); free(times);
    jdoubleArray res = (*env)->NewDoubleArray(env, 12);
    if (res) (*env)->SetDoubleArrayRegion(env, res, 0, 12, out);
    return res;
}
