/*
 * Stand-in for the native essence library (libessence_jni.so), not the real renderer.
 * It holds only the NativeBridge members that the Kotlin code calls:
 *  - a fixture is a plain text file of key=value lines (see avatar.fixture beside this file);
 *  - a tick draws a BGR frame whose shade follows the source frame index and whose mouth bar
 *    follows the audio window's loudness (clusterIdx);
 *  - the licence client stands in for a licence server that always refuses (no network);
 *  - MP4 recording runs Debian's ffmpeg, with an argument list, to decode and encode.
 * Only a CPU is here, so every execution-provider preference resolves to CPU.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

/* ValdetiaError codes. */
#define INVALID_ARG 1
#define FILE_NOT_FOUND 2
#define AUDIO_FORMAT 6
#define BUFFER_TOO_SMALL 7
#define INTERNAL 9
#define NO_AUTH 11
#define AUTH_FATAL 12

/* AuthState raw values. */
#define UNCONFIGURED 0
#define AUTHENTICATING 1
#define FATAL_SUSPENDED 5

#define SAMPLE_RATE 16000

/* FixtureInfo's constructor order; index 6 is the resolved execution provider. */
enum { RATE, SPT, MEL_BINS, MEL_FRAMES, EMBEDDING, CLUSTERS, EP, WIDTH, HEIGHT, FRAMES, NINFO };
static const char *const KEYS[NINFO] = {
    "audioSampleRate", "audioSamplesPerTick", "melBins", "melFramesPerChunk", "embeddingDim",
    "clusterCount", NULL, "frameWidth", "frameHeight", "sourceFrameCount",
};

typedef struct { long refs; jlong info[NINFO]; } Fixture;

typedef struct {
    Fixture *fx;
    long t;          /* next window of the clip handed to tick / tickCompose */
    long pulled;     /* frames pulled from the push queue */
    float *queue;
    long queued, cap;
} Runtime;

static void throw_valdetia(JNIEnv *env, int code, const char *msg) {
    jclass cls = (*env)->FindClass(env, "ai/valdetia/sdk/ValdetiaException");
    if (!cls) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, msg), code);
    if (ex) (*env)->Throw(env, (jthrowable) ex);
}

static void retain(Fixture *fx) { __atomic_add_fetch(&fx->refs, 1, __ATOMIC_SEQ_CST); }

static void release(Fixture *fx) {
    if (__atomic_sub_fetch(&fx->refs, 1, __ATOMIC_SEQ_CST) == 0) free(fx);
}

/* RMS loudness of one window (0 to 0.25, speech's usual range), quantised into clusterCount levels;
 * a window of n < samplesPerTick samples counts as zero-padded. */
static long cluster_of(const Fixture *fx, const float *win, long n) {
    long spt = fx->info[SPT], levels = fx->info[CLUSTERS];
    double sum = 0;
    for (long i = 0; i < n; i++) sum += (double) win[i] * win[i];
    long c = (long) (sqrt(sum / spt) * 4 * levels);
    return c < levels ? c : levels - 1;
}

/* A grey shade from the source frame, and a red mouth bar whose height follows the cluster. */
static void render(const Fixture *fx, long cluster, long frame, unsigned char *bgr) {
    long w = fx->info[WIDTH], h = fx->info[HEIGHT];
    unsigned char shade = (unsigned char) (40 + 160 * frame / fx->info[FRAMES]);
    long bar = (h / 2) * (cluster + 1) / fx->info[CLUSTERS];
    long top = h * 3 / 4 - bar / 2;
    for (long y = 0; y < h; y++) {
        for (long x = 0; x < w; x++, bgr += 3) {
            int mouth = y >= top && y < top + bar && x >= w / 4 && x < w - w / 4;
            bgr[0] = mouth ? 40 : shade;
            bgr[1] = mouth ? 40 : shade;
            bgr[2] = mouth ? 210 : shade;
        }
    }
}

/* Composes one tick into `out`; returns [clusterIdx, frameIdxUsed], or NULL with an exception. */
static jlongArray compose(JNIEnv *env, const Fixture *fx, const float *win, long t, jint hint,
                          jbyteArray out) {
    if (hint >= fx->info[FRAMES]) {
        throw_valdetia(env, INVALID_ARG, "frameIdxHint is past the fixture's source frames");
        return NULL;
    }
    if ((*env)->GetArrayLength(env, out) < fx->info[WIDTH] * fx->info[HEIGHT] * 3) {
        throw_valdetia(env, BUFFER_TOO_SMALL, "frameBgrOut too small");
        return NULL;
    }
    jlong result[2] = { cluster_of(fx, win, fx->info[SPT]), hint >= 0 ? hint : t % fx->info[FRAMES] };
    unsigned char *px = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    render(fx, result[0], result[1], px);
    (*env)->ReleasePrimitiveArrayCritical(env, out, px, 0);
    jlongArray r = (*env)->NewLongArray(env, 2);
    if (r) (*env)->SetLongArrayRegion(env, r, 0, 2, result);
    return r;
}

/* Window rt->t of the clip, zero-padded; past the clip's end it rewinds and throws. */
static float *clip_window(JNIEnv *env, Runtime *rt, jfloatArray pcm) {
    long spt = rt->fx->info[SPT], n = (*env)->GetArrayLength(env, pcm), start = rt->t * spt;
    if (start >= n) {
        rt->t = 0;
        throw_valdetia(env, BUFFER_TOO_SMALL, "end of audio: no window left in the clip");
        return NULL;
    }
    float *win = calloc(spt, sizeof(float));
    (*env)->GetFloatArrayRegion(env, pcm, start, n - start < spt ? n - start : spt, win);
    return win;
}

JNIEXPORT jstring JNICALL Java_ai_valdetia_sdk_NativeBridge_libraryVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "0.1.0-stand-in");
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_abiVersion(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_setDefaultAudioEncoder(
        JNIEnv *env, jclass c, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int rc = access(p, R_OK) == 0 ? 0 : FILE_NOT_FOUND;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return rc;
}

JNIEXPORT jlong JNICALL Java_ai_valdetia_sdk_NativeBridge_fixtureLoad(
        JNIEnv *env, jclass c, jstring path, jint preferredEp, jint intraOpThreads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "r");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return 0;
    jlong info[NINFO] = { 0 };
    char line[256], key[64];
    long value;
    while (fgets(line, sizeof line, f)) {
        if (sscanf(line, " %63[^= \t] = %ld", key, &value) != 2) continue;
        for (int i = 0; i < NINFO; i++)
            if (KEYS[i] && strcmp(key, KEYS[i]) == 0) info[i] = value;
    }
    fclose(f);
    for (int i = 0; i < NINFO; i++)
        if (KEYS[i] && info[i] < 1) return 0;
    info[EP] = 0;  /* ExecutionProvider.CPU */
    Fixture *fx = malloc(sizeof *fx);
    fx->refs = 1;
    memcpy(fx->info, info, sizeof info);
    return (jlong) (intptr_t) fx;
}

JNIEXPORT jlongArray JNICALL Java_ai_valdetia_sdk_NativeBridge_fixtureGetInfo(
        JNIEnv *env, jclass c, jlong handle) {
    jlongArray r = (*env)->NewLongArray(env, NINFO);
    if (r) (*env)->SetLongArrayRegion(env, r, 0, NINFO, ((Fixture *) (intptr_t) handle)->info);
    return r;
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_fixtureRetain(JNIEnv *env, jclass c, jlong h) {
    retain((Fixture *) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_fixtureRelease(JNIEnv *env, jclass c, jlong h) {
    release((Fixture *) (intptr_t) h);
}

JNIEXPORT jlong JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeCreate(
        JNIEnv *env, jclass c, jlong fixtureHandle) {
    Runtime *rt = calloc(1, sizeof *rt);
    rt->fx = (Fixture *) (intptr_t) fixtureHandle;
    retain(rt->fx);
    return (jlong) (intptr_t) rt;
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeDestroy(JNIEnv *env, jclass c, jlong h) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    release(rt->fx);
    free(rt->queue);
    free(rt);
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeTick(
        JNIEnv *env, jclass c, jlong h, jfloatArray pcm) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    float *win = clip_window(env, rt, pcm);
    if (!win) return -1;
    jint state = (jint) cluster_of(rt->fx, win, rt->fx->info[SPT]);
    free(win);
    rt->t++;
    return state;
}

JNIEXPORT jlongArray JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeTickCompose(
        JNIEnv *env, jclass c, jlong h, jfloatArray pcm, jint hint, jbyteArray out) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    float *win = clip_window(env, rt, pcm);
    if (!win) return NULL;
    jlongArray r = compose(env, rt->fx, win, rt->t, hint, out);
    free(win);
    if (r) rt->t++;
    return r;
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimePushAudio(
        JNIEnv *env, jclass c, jlong h, jfloatArray pcm, jint offset, jint length) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    if (length > 0 && rt->queued + length > rt->cap) {
        rt->cap = (rt->queued + length) * 2;
        rt->queue = realloc(rt->queue, rt->cap * sizeof(float));
    }
    /* A bad offset or length raises JNI's own ArrayIndexOutOfBoundsException. */
    (*env)->GetFloatArrayRegion(env, pcm, offset, length, rt->queue + rt->queued);
    if (!(*env)->ExceptionCheck(env)) rt->queued += length;
}

JNIEXPORT jlong JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeTicksAvailable(
        JNIEnv *env, jclass c, jlong h) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    return rt->queued / rt->fx->info[SPT];
}

JNIEXPORT jlongArray JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimePullFrame(
        JNIEnv *env, jclass c, jlong h, jint hint, jbyteArray out) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    long spt = rt->fx->info[SPT];
    if (rt->queued < spt) {
        throw_valdetia(env, BUFFER_TOO_SMALL, "no whole tick of audio queued");
        return NULL;
    }
    jlongArray r = compose(env, rt->fx, rt->queue, rt->pulled, hint, out);
    if (!r) return NULL;
    rt->queued -= spt;
    memmove(rt->queue, rt->queue + spt, rt->queued * sizeof(float));
    rt->pulled++;
    return r;
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_runtimeResetStream(JNIEnv *env, jclass c, jlong h) {
    Runtime *rt = (Runtime *) (intptr_t) h;
    rt->t = rt->pulled = rt->queued = 0;
}

/* Licence client: a stand-in for a licence server that refuses every secret. */

static struct {
    char *apiSecret, *billingType, *tags, *fingerprint, *endpoint;
    int intervalSeconds, offlineGraceSeconds;
} auth_config;
static int auth_state = UNCONFIGURED;
static char auth_error[128] = "";

static char *dup_string(JNIEnv *env, jstring s) {
    const char *p = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(p);
    (*env)->ReleaseStringUTFChars(env, s, p);
    return copy;
}

JNIEXPORT void JNICALL Java_ai_valdetia_sdk_NativeBridge_authShutdown(JNIEnv *env, jclass c) {
    free(auth_config.apiSecret);
    free(auth_config.billingType);
    free(auth_config.tags);
    free(auth_config.fingerprint);
    free(auth_config.endpoint);
    memset(&auth_config, 0, sizeof auth_config);
    auth_state = UNCONFIGURED;
    auth_error[0] = 0;
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_authInit(
        JNIEnv *env, jclass c, jstring apiSecret, jstring billingType, jstring tags,
        jstring fingerprint, jstring endpoint, jint intervalSeconds, jint offlineGraceSeconds) {
    Java_ai_valdetia_sdk_NativeBridge_authShutdown(env, c);
    auth_config.apiSecret = dup_string(env, apiSecret);
    auth_config.billingType = dup_string(env, billingType);
    auth_config.tags = dup_string(env, tags);
    auth_config.fingerprint = dup_string(env, fingerprint);
    auth_config.endpoint = dup_string(env, endpoint);
    auth_config.intervalSeconds = intervalSeconds;
    auth_config.offlineGraceSeconds = offlineGraceSeconds;
    auth_state = AUTHENTICATING;
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_authAuthenticate(JNIEnv *env, jclass c) {
    if (auth_state == UNCONFIGURED) {
        strcpy(auth_error, "auth is not configured");
        return NO_AUTH;
    }
    strcpy(auth_error, "licence server refused the API secret");
    auth_state = FATAL_SUSPENDED;
    return AUTH_FATAL;
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_authStartHeartbeat(JNIEnv *env, jclass c) {
    return NO_AUTH;  /* never authenticated, so there is nothing to keep alive */
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_authGetState(JNIEnv *env, jclass c) {
    return auth_state;
}

JNIEXPORT jstring JNICALL Java_ai_valdetia_sdk_NativeBridge_authLastError(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, auth_error);
}

/* MP4 recording through ffmpeg. */

extern char **environ;

/* Starts argv with stdin from in_fd and stdout to out_fd (-1: /dev/null); returns its pid, or -1. */
static pid_t spawn(char *const argv[], int in_fd, int out_fd) {
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    if (in_fd >= 0) posix_spawn_file_actions_adddup2(&fa, in_fd, 0);
    else posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (out_fd >= 0) posix_spawn_file_actions_adddup2(&fa, out_fd, 1);
    else posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    return rc == 0 ? pid : -1;
}

static int exited_ok(pid_t pid) {
    int status;
    while (waitpid(pid, &status, 0) < 0)
        if (errno != EINTR) return 0;
    return WIFEXITED(status) && WEXITSTATUS(status) == 0;
}

/* Decodes src to 16 kHz mono float PCM; returns the sample count, or -1. */
static long decode_audio(const char *src, float **pcm) {
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) != 0) return -1;
    char *argv[] = { "ffmpeg", "-v", "error", "-nostdin", "-i", (char *) src, "-f", "f32le",
                     "-ac", "1", "-ar", "16000", "pipe:1", NULL };
    pid_t pid = spawn(argv, -1, fds[1]);
    close(fds[1]);
    size_t size = 0, cap = 1 << 16;
    char *buf = malloc(cap);
    ssize_t n;
    while (pid > 0 && (n = read(fds[0], buf + size, cap - size)) != 0) {
        if (n < 0) {
            if (errno == EINTR) continue;
            break;
        }
        size += n;
        if (size == cap) buf = realloc(buf, cap *= 2);
    }
    close(fds[0]);
    if (pid < 0 || !exited_ok(pid)) {
        free(buf);
        return -1;
    }
    *pcm = (float *) buf;
    return size / sizeof(float);
}

static int write_all(int fd, const unsigned char *p, size_t n) {
    while (n > 0) {
        ssize_t w = write(fd, p, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        p += w;
        n -= w;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_ai_valdetia_sdk_NativeBridge_sessionRecordMp4(
        JNIEnv *env, jclass c, jlong h, jstring audioSrc, jint targetWidth, jint targetHeight,
        jstring outMp4, jint quality) {
    static const char *const CRF[] = { "32", "23", "16" };  /* LOW, MEDIUM, HIGH */
    Fixture *fx = ((Runtime *) (intptr_t) h)->fx;
    if (targetWidth < 0 || targetHeight < 0 || quality < 0 || quality > 2) return INVALID_ARG;
    char *path = dup_string(env, audioSrc), *out = dup_string(env, outMp4), *src, *dst;
    /* ffmpeg reads "file:" paths as they are, whatever they hold. */
    if (asprintf(&src, "file:%s", path) < 0 || asprintf(&dst, "file:%s", out) < 0) return INTERNAL;
    float *pcm = NULL;
    long samples = access(path, R_OK) != 0 ? -2 : decode_audio(src, &pcm);
    int rc = samples == -2 ? FILE_NOT_FOUND : samples <= 0 ? AUDIO_FORMAT : 0;
    if (rc == 0) {
        long spt = fx->info[SPT], w = fx->info[WIDTH], hgt = fx->info[HEIGHT];
        char size[32], rate[32], scale[64];
        snprintf(size, sizeof size, "%ldx%ld", w, hgt);
        snprintf(rate, sizeof rate, "%d/%ld", SAMPLE_RATE, spt);
        snprintf(scale, sizeof scale, "scale=%ld:%ld", targetWidth ? targetWidth : w,
                 targetHeight ? targetHeight : hgt);
        char *argv[] = { "ffmpeg", "-v", "error", "-y", "-f", "rawvideo", "-pix_fmt", "bgr24",
                         "-video_size", size, "-framerate", rate, "-i", "pipe:0", "-i", src,
                         "-map", "0:v:0", "-map", "1:a:0", "-vf", scale, "-c:v", "libx264",
                         "-preset", "veryfast", "-crf", (char *) CRF[quality], "-pix_fmt",
                         "yuv420p", "-c:a", "aac", dst, NULL };
        int fds[2] = { -1, -1 };
        pid_t pid = pipe2(fds, O_CLOEXEC) == 0 ? spawn(argv, fds[0], -1) : -1;
        close(fds[0]);
        if (pid > 0) {
            unsigned char *frame = malloc(w * hgt * 3);
            int written = 0;
            for (long t = 0; written == 0 && t * spt < samples; t++) {
                long n = samples - t * spt < spt ? samples - t * spt : spt;
                render(fx, cluster_of(fx, pcm + t * spt, n), t % fx->info[FRAMES], frame);
                written = write_all(fds[1], frame, w * hgt * 3);
            }
            close(fds[1]);
            free(frame);
            rc = exited_ok(pid) && written == 0 ? 0 : INTERNAL;
        } else {
            close(fds[1]);
            rc = INTERNAL;
        }
    }
    free(pcm);
    free(path);
    free(out);
    free(src);
    free(dst);
    return rc;
}
