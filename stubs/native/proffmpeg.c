/*
 * Stand-in for libproffmpeg, the ffmpeg build behind com.melraro.va.libs.MediaMuxer2 (no registry
 * serves it): the muxer writes the frames it is given, in order, to its file, in a plain record
 * format instead of MP4 (little-endian):
 *   "TSMX", u8 1, u8 hevc, u16 width, u16 height, u32 sample rate, u8 channels, u32 n, n bytes of
 *   codec config; then per frame u8 track (0 video, 1 audio), i64 pts (ms), u32 size, the bytes.
 * Arguments follow BaseMuxer's calls: create(name, hevc, width, height, config, sampleRate,
 * channels) and writeFrame(track, data, offset, size, pts).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>

#define MAX_MUXERS 16

static struct { jweak owner; FILE *file; } muxers[MAX_MUXERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The file of this MediaMuxer2 object, or a free slot when create is true. */
static int slot(JNIEnv *env, jobject self, int create) {
    int i, free_slot = -1;
    for (i = 0; i < MAX_MUXERS; i++) {
        if (muxers[i].owner != NULL && (*env)->IsSameObject(env, muxers[i].owner, self)) return i;
        if (muxers[i].owner == NULL && free_slot < 0) free_slot = i;
    }
    return create ? free_slot : -1;
}

static void put(FILE *f, uint64_t v, int bytes) {
    while (bytes-- > 0) { fputc(v & 0xff, f); v >>= 8; }
}

static void close_slot(JNIEnv *env, int i) {
    fclose(muxers[i].file);
    (*env)->DeleteWeakGlobalRef(env, muxers[i].owner);
    muxers[i].owner = NULL;
    muxers[i].file = NULL;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_MediaMuxer2_create(JNIEnv *env, jobject self, jstring name,
        jint hevc, jint width, jint height, jbyteArray config, jint sampleRate, jint channels) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int ret = -1;
    pthread_mutex_lock(&lock);
    int i = slot(env, self, 1);
    if (i >= 0) {
        if (muxers[i].file != NULL) close_slot(env, i);
        FILE *f = fopen(path, "wb");
        if (f != NULL) {
            jsize n = (*env)->GetArrayLength(env, config);
            jbyte *csd = (*env)->GetByteArrayElements(env, config, NULL);
            fwrite("TSMX", 1, 4, f);
            put(f, 1, 1); put(f, hevc, 1); put(f, width, 2); put(f, height, 2);
            put(f, sampleRate, 4); put(f, channels, 1); put(f, n, 4);
            fwrite(csd, 1, n, f);
            (*env)->ReleaseByteArrayElements(env, config, csd, JNI_ABORT);
            muxers[i].owner = (*env)->NewWeakGlobalRef(env, self);
            muxers[i].file = f;
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_MediaMuxer2_writeFrame(JNIEnv *env, jobject self, jint track,
        jbyteArray data, jint offset, jint size, jlong pts) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    int i = slot(env, self, 0);
    if (i >= 0 && offset >= 0 && size >= 0 && offset + size <= (*env)->GetArrayLength(env, data)) {
        jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
        FILE *f = muxers[i].file;
        put(f, track, 1); put(f, pts, 8); put(f, size, 4);
        ret = fwrite(b + offset, 1, size, f) == (size_t) size ? 0 : -2;
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_MediaMuxer2_close(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int i = slot(env, self, 0);
    if (i >= 0) close_slot(env, i);
    pthread_mutex_unlock(&lock);
}
