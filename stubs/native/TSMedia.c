/*
 * Stand-in for libTSMedia, the device audio codecs (no registry serves it): the natives of
 * com.melraro.va.libs.TSAudioEncoder and TSAudioDecoder. An encoded frame is a 16-byte audio
 * header followed by the samples, the layout the stand-in camera (stubs/camera) uses too:
 *   byte 0 codec (2 PCM 16-bit, 3 G.711 A-law, 4 G.711 mu-law; the codec ids StreamManager uses),
 *   byte 2 channels, byte 3 bits per sample, bytes 4-5 sample rate / 100 (little-endian),
 *   byte 12 energy (0 = silent).
 * The encoder takes the app's capture format, 8000 Hz mono 16-bit; ADPCM is not offered.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define HEADER 16

static unsigned char alaw_encode(int16_t pcm) {
    int sign = pcm >= 0 ? 0x80 : 0, mag = (pcm >= 0 ? pcm : -pcm - 1) >> 4, seg = 0;
    while (seg < 7 && mag >= (16 << seg)) seg++;
    return (sign | seg << 4 | (seg == 0 ? mag : (mag >> (seg - 1)) & 15)) ^ 0x55;
}

static int16_t alaw_decode(unsigned char a) {
    int v = a ^ 0x55, seg = (v >> 4) & 7, mag = ((v & 15) << 4) + 8;
    if (seg > 0) mag = (mag + 256) << (seg - 1);
    return v & 0x80 ? mag : -mag;
}

static unsigned char ulaw_encode(int16_t pcm) {
    int sign = pcm < 0 ? 0x80 : 0, mag = pcm < 0 ? -pcm : pcm, seg = 0;
    if (mag > 32635) mag = 32635;
    mag += 0x84;
    while (seg < 7 && mag >= (0x100 << seg)) seg++;
    return ~(sign | seg << 4 | ((mag >> (seg + 3)) & 15));
}

static int16_t ulaw_decode(unsigned char u) {
    int v = ~u & 0xff, mag = ((((v & 15) << 3) + 0x84) << ((v >> 4) & 7)) - 0x84;
    return v & 0x80 ? -mag : mag;
}

static jlong new_codec(int codec) {
    int *c = malloc(sizeof *c);
    *c = codec;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioEncoder_create(JNIEnv *env, jclass cls, jint index, jlongArray out) {
    jlong h = index >= 2 && index <= 4 ? new_codec(index) : 0;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioEncoder_close(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

/* pcm[offset, offset + count) -> out[outOffset...]; info[0]: room in out on the way in, the
 * encoded length on the way out */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_TSAudioEncoder_encode(JNIEnv *env, jclass cls, jlong h,
        jshortArray pcm, jint offset, jint count, jbyteArray out, jint outOffset, jintArray info) {
    jint room;
    if (h == 0) return -1;
    int codec = *(int *) (intptr_t) h;
    int size = HEADER + count * (codec == 2 ? 2 : 1), i, peak = 0;
    (*env)->GetIntArrayRegion(env, info, 0, 1, &room);
    if (size > room) return -2;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    unsigned char *o = malloc(size);
    memset(o, 0, HEADER);
    o[0] = codec; o[2] = 1; o[3] = 16; o[4] = 80;
    for (i = 0; i < count; i++) {
        int16_t v = s[offset + i];
        if (abs(v) > peak) peak = abs(v);
        if (codec == 2) { o[HEADER + 2 * i] = v; o[HEADER + 2 * i + 1] = v >> 8; }
        else o[HEADER + i] = codec == 3 ? alaw_encode(v) : ulaw_encode(v);
    }
    o[12] = peak > 327;  /* above 1 % of full scale */
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, out, outOffset, size, (jbyte *) o);
    (*env)->SetIntArrayRegion(env, info, 0, 1, &size);
    free(o);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioDecoder_create(JNIEnv *env, jclass cls, jlongArray out) {
    jlong h = new_codec(0);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_TSAudioDecoder_close(JNIEnv *env, jclass cls, jlong h) {
    free((void *) (intptr_t) h);
}

/* in[offset, offset + length) -> pcm[pcmOffset...]; info[0]: room in samples on the way in, the
 * decoded sample count on the way out */
JNIEXPORT jint JNICALL Java_com_melraro_va_libs_TSAudioDecoder_decode(JNIEnv *env, jclass cls, jlong h,
        jbyteArray in, jint offset, jint length, jshortArray pcm, jint pcmOffset, jintArray info) {
    jint room;
    if (h == 0 || length < HEADER) return -1;
    jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
    unsigned char *d = (unsigned char *) b + offset;
    int codec = d[0], n = codec == 2 ? (length - HEADER) / 2 : length - HEADER, i, ret = 0;
    (*env)->GetIntArrayRegion(env, info, 0, 1, &room);
    if (codec < 2 || codec > 4) ret = -1;
    else if (n > room) ret = -2;
    else {
        jshort *o = malloc(n * sizeof *o + 1);
        for (i = 0; i < n; i++)
            o[i] = codec == 2 ? (int16_t) (d[HEADER + 2 * i] | d[HEADER + 2 * i + 1] << 8)
                 : codec == 3 ? alaw_decode(d[HEADER + i]) : ulaw_decode(d[HEADER + i]);
        (*env)->SetShortArrayRegion(env, pcm, pcmOffset, n, o);
        (*env)->SetIntArrayRegion(env, info, 0, 1, &n);
        free(o);
    }
    (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
    return ret;
}
