/*
 * wt_alignment: the "wt-spectral-landmarks-v1" analyser behind AlignmentExtractor.
 *
 * Mono float samples are quantised to 16 bits and cut into 32 ms frames: at rate r, frame k holds
 * samples floor(k*r*32/1000) up to floor((k+1)*r*32/1000), so frames never drift from k*32 ms.
 * Each whole frame is shaped by the window (1-x^2)^2 and goes through a fixed-point radix-2 FFT of
 * the next power of two (zero-padded). Its landmarks are the local maxima of the power spectrum
 * (bins 1..N/2-1): the 5 strongest, ties to the lower bin, each at least 1/100 (-20 dB) of the
 * frame's strongest. Everything after the 16-bit quantisation is integer arithmetic; the Q15
 * twiddles come from cos/sin, and none of them lies near a rounding tie (the nearest is 3e-5 away,
 * over every FFT size used, 32 to 16384), so the bytes are the same on every CPU and compiler.
 * append() refuses rates outside 1000..384000 Hz and any frame past the 90-minute bound.
 *
 * finish() returns, all little-endian:
 *   uint32 frames analysed, uint32 landmark count n, then n records of 12 bytes ordered by frame,
 *   strongest first within a frame:
 *     uint32 frame index (the frame starts at index * 32 ms)
 *     uint32 frequency in Hz, the bin's centre rounded: (bin * rate + N/2) / N
 *     uint32 strength, the bin's magnitude: floor(sqrt(re^2 + im^2)) of the integer spectrum
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define FRAME_MS 32
#define MAX_FRAMES (5400000 / FRAME_MS) /* AlignmentExtractor.read's 90-minute bound */
#define PEAKS 5

typedef struct { uint32_t frame, freq, strength; } Landmark;
typedef struct { uint64_t power; int bin; } Peak;

typedef struct {
  int rate, n, len, fill;   /* sample rate, FFT size, current frame's length, samples in it */
  uint32_t base, frames;    /* first frame at this rate, whole frames analysed */
  int16_t *pcm;
  int32_t *re, *im, *cs, *sn;
  Landmark *marks;
  size_t count, cap;
} Analyser;

static int frame_len(const Analyser *a) {
  uint64_t j = a->frames - a->base, r = (uint64_t)a->rate * FRAME_MS;
  return (int)((j + 1) * r / 1000 - j * r / 1000);
}

static int configure(Analyser *a, int rate) {
  int most = (rate * FRAME_MS + 999) / 1000, n = 1;
  while (n < most) n <<= 1;
  int16_t *pcm = realloc(a->pcm, most * sizeof *pcm); if (pcm) a->pcm = pcm;
  int32_t *re = realloc(a->re, n * sizeof *re); if (re) a->re = re;
  int32_t *im = realloc(a->im, n * sizeof *im); if (im) a->im = im;
  int32_t *cs = realloc(a->cs, n / 2 * sizeof *cs); if (cs) a->cs = cs;
  int32_t *sn = realloc(a->sn, n / 2 * sizeof *sn); if (sn) a->sn = sn;
  if (!pcm || !re || !im || !cs || !sn) { a->rate = 0; return 0; }
  for (int k = 0; k < n / 2; k++) {
    double angle = 2.0 * M_PI * k / n;
    a->cs[k] = (int32_t)lround(cos(angle) * 32768.0);
    a->sn[k] = (int32_t)lround(sin(angle) * 32768.0);
  }
  a->rate = rate; a->n = n; a->base = a->frames; a->fill = 0; a->len = frame_len(a);
  return 1;
}

static int16_t quantise(float sample) {
  double v = (double)sample * 32768.0;
  if (v != v) return 0;
  if (v >= 32767.0) return 32767;
  if (v <= -32768.0) return -32768;
  return (int16_t)floor(v + 0.5);
}

static void fft(Analyser *a) {
  int n = a->n;
  for (int i = 1, j = 0; i < n; i++) {
    int bit = n >> 1;
    for (; j & bit; bit >>= 1) j ^= bit;
    j |= bit;
    if (i < j) { int32_t t = a->re[i]; a->re[i] = a->re[j]; a->re[j] = t; t = a->im[i]; a->im[i] = a->im[j]; a->im[j] = t; }
  }
  for (int size = 2; size <= n; size <<= 1) {
    int half = size / 2, step = n / size;
    for (int start = 0; start < n; start += size) {
      for (int k = 0; k < half; k++) {
        int p = start + k, q = p + half;
        int64_t c = a->cs[k * step], s = a->sn[k * step];
        /* multiply by exp(-2*pi*i*k/size), rounding the Q15 product half up */
        int32_t tr = (int32_t)((a->re[q] * c + a->im[q] * s + 16384) >> 15);
        int32_t ti = (int32_t)((a->im[q] * c - a->re[q] * s + 16384) >> 15);
        a->re[q] = a->re[p] - tr; a->im[q] = a->im[p] - ti;
        a->re[p] += tr; a->im[p] += ti;
      }
    }
  }
}

static uint32_t isqrt(uint64_t v) {
  uint64_t root = 0, bit = (uint64_t)1 << 62;
  while (bit > v) bit >>= 2;
  for (; bit; bit >>= 2) {
    if (v >= root + bit) { v -= root + bit; root = (root >> 1) + bit; } else root >>= 1;
  }
  return (uint32_t)root;
}

static uint64_t power(const Analyser *a, int i) {
  int64_t re = a->re[i], im = a->im[i];
  return (uint64_t)(re * re + im * im);
}

/* Analyses the first len samples of pcm as the next frame; 0 past the bound or out of memory. */
static int analyse(Analyser *a, int len) {
  if (a->frames >= MAX_FRAMES) return 0;
  int n = a->n, kept = 0;
  int64_t span = (int64_t)len + 1, span2 = span * span;
  for (int i = 0; i < n; i++) {
    int32_t x = 0;
    if (i < len) {
      int64_t d = 2 * (int64_t)i - (len - 1), w = (span2 - d * d) * 32768 / span2; /* 1-x^2, Q15 */
      x = (int32_t)(a->pcm[i] * ((w * w) >> 15) >> 15);
    }
    a->re[i] = x; a->im[i] = 0;
  }
  fft(a);
  Peak top[PEAKS];
  uint64_t before = power(a, 0), here = power(a, 1);
  for (int i = 1; i < n / 2; i++) {
    uint64_t after = power(a, i + 1);
    if (here > before && here >= after && (kept < PEAKS || here > top[kept - 1].power)) {
      int at = kept < PEAKS ? kept++ : PEAKS - 1;
      while (at > 0 && top[at - 1].power < here) { top[at] = top[at - 1]; at--; }
      top[at].power = here; top[at].bin = i;
    }
    before = here; here = after;
  }
  for (int i = 0; i < kept && top[i].power >= top[0].power / 100; i++) {
    if (a->count == a->cap) {
      size_t cap = a->cap ? a->cap * 2 : 1024;
      Landmark *marks = realloc(a->marks, cap * sizeof *marks);
      if (!marks) return 0;
      a->marks = marks; a->cap = cap;
    }
    Landmark *m = &a->marks[a->count++];
    m->frame = a->frames;
    m->freq = (uint32_t)(((uint64_t)top[i].bin * a->rate + n / 2) / n);
    m->strength = isqrt(top[i].power);
  }
  a->frames++; a->fill = 0; a->len = frame_len(a);
  return 1;
}

JNIEXPORT jlong JNICALL Java_io_sytarex_capacitor_localmedia_AlignmentExtractor_create(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)calloc(1, sizeof(Analyser));
}

JNIEXPORT jboolean JNICALL Java_io_sytarex_capacitor_localmedia_AlignmentExtractor_append(
    JNIEnv *env, jclass cls, jlong handle, jfloatArray samples, jint count, jint sampleRate) {
  Analyser *a = (Analyser *)(intptr_t)handle;
  if (sampleRate < 1000 || sampleRate > 384000) return JNI_FALSE;
  if (sampleRate != a->rate) {
    /* A rate change ends the partial frame where it stands. */
    if (a->fill > 0 && !analyse(a, a->fill)) return JNI_FALSE;
    if (!configure(a, sampleRate)) return JNI_FALSE;
  }
  jsize length = (*env)->GetArrayLength(env, samples);
  if (count > length) count = length;
  jfloat *s = (*env)->GetFloatArrayElements(env, samples, NULL);
  if (!s) return JNI_FALSE;
  int ok = 1;
  for (jint i = 0; i < count && ok; i++) {
    a->pcm[a->fill++] = quantise(s[i]);
    if (a->fill == a->len) ok = analyse(a, a->len);
  }
  (*env)->ReleaseFloatArrayElements(env, samples, s, JNI_ABORT);
  return ok ? JNI_TRUE : JNI_FALSE;
}

static void put32(jbyte *out, uint32_t v) {
  out[0] = (jbyte)(v & 0xff); out[1] = (jbyte)(v >> 8 & 0xff); out[2] = (jbyte)(v >> 16 & 0xff); out[3] = (jbyte)(v >> 24);
}

JNIEXPORT jbyteArray JNICALL Java_io_sytarex_capacitor_localmedia_AlignmentExtractor_finish(JNIEnv *env, jclass cls, jlong handle) {
  Analyser *a = (Analyser *)(intptr_t)handle;
  if (a->frames == 0) return NULL;
  size_t size = 8 + 12 * a->count;
  jbyte *bytes = malloc(size);
  if (!bytes) return NULL;
  put32(bytes, a->frames); put32(bytes + 4, (uint32_t)a->count);
  for (size_t i = 0; i < a->count; i++) {
    put32(bytes + 8 + 12 * i, a->marks[i].frame);
    put32(bytes + 12 + 12 * i, a->marks[i].freq);
    put32(bytes + 16 + 12 * i, a->marks[i].strength);
  }
  jbyteArray out = (*env)->NewByteArray(env, (jsize)size);
  if (out) (*env)->SetByteArrayRegion(env, out, 0, (jsize)size, bytes);
  free(bytes);
  return out;
}

JNIEXPORT jint JNICALL Java_io_sytarex_capacitor_localmedia_AlignmentExtractor_count(JNIEnv *env, jclass cls, jlong handle) {
  return (jint)((Analyser *)(intptr_t)handle)->count;
}

JNIEXPORT void JNICALL Java_io_sytarex_capacitor_localmedia_AlignmentExtractor_destroy(JNIEnv *env, jclass cls, jlong handle) {
  Analyser *a = (Analyser *)(intptr_t)handle;
  if (!a) return;
  free(a->pcm); free(a->re); free(a->im); free(a->cs); free(a->sn); free(a->marks); free(a);
}
