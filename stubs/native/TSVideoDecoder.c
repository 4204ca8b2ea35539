/*
 * Stand-in for libTSVideoDecoder, the software video decoder behind
 * com.melraro.va.libs.VideoDecoder (no registry serves it). It decodes no pictures and draws
 * nothing on the surface: it reads the H.264 sequence parameter sets of the frames it is given
 * and reports the picture size they give, which is what the app uses of it.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int codec, width, height; } decoder_t;

typedef struct { const unsigned char *p; int size, bit; } bits_t;

static unsigned u(bits_t *b, int n) {
    unsigned v = 0;
    while (n-- > 0) {
        int byte = b->bit >> 3;
        v = v << 1 | (byte < b->size ? (b->p[byte] >> (7 - (b->bit & 7))) & 1 : 0);
        b->bit++;
    }
    return v;
}

static unsigned ue(bits_t *b) {
    int zeros = 0;
    while (u(b, 1) == 0 && zeros < 32) zeros++;
    return (1u << zeros) - 1 + u(b, zeros);
}

static int se(bits_t *b) {
    unsigned v = ue(b);
    return v & 1 ? (int) (v + 1) / 2 : -(int) (v / 2);
}

/* rbsp: the SPS after its NAL header byte, emulation prevention bytes removed */
static int parse_sps(const unsigned char *rbsp, int size, int *width, int *height) {
    bits_t b = {rbsp, size, 0};
    int profile = u(&b, 8), chroma = 1, separate = 0, i, j;
    u(&b, 16);  /* constraint flags, level */
    ue(&b);     /* sps id */
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
            || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139
            || profile == 134 || profile == 135) {
        chroma = ue(&b);
        if (chroma == 3) separate = u(&b, 1);
        ue(&b); ue(&b); u(&b, 1);  /* bit depths, qpprime bypass */
        if (u(&b, 1)) {            /* scaling matrices: skipped */
            for (i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                if (!u(&b, 1)) continue;
                int last = 8, next = 8;
                for (j = 0; j < (i < 6 ? 16 : 64); j++) {
                    if (next != 0) next = (last + se(&b) + 256) % 256;
                    if (next != 0) last = next;
                }
            }
        }
    }
    ue(&b);  /* log2_max_frame_num_minus4 */
    int poc = ue(&b);
    if (poc == 0) ue(&b);
    else if (poc == 1) {
        u(&b, 1); se(&b); se(&b);
        int n = ue(&b);
        for (i = 0; i < n && i < 256; i++) se(&b);
    }
    ue(&b); u(&b, 1);  /* max_num_ref_frames, gaps */
    int w = ue(&b) + 1, h = ue(&b) + 1, frame_mbs_only = u(&b, 1);
    if (!frame_mbs_only) u(&b, 1);
    u(&b, 1);  /* direct_8x8_inference */
    int cl = 0, cr = 0, ct = 0, cb = 0;
    if (u(&b, 1)) { cl = ue(&b); cr = ue(&b); ct = ue(&b); cb = ue(&b); }
    int cx = 1, cy = 2 - frame_mbs_only;
    if (!separate && chroma != 0) {
        cx = chroma == 3 ? 1 : 2;
        cy *= chroma == 1 ? 2 : 1;
    }
    *width = w * 16 - cx * (cl + cr);
    *height = (2 - frame_mbs_only) * h * 16 - cy * (ct + cb);
    return b.bit <= size * 8 && *width > 0 && *height > 0;
}

JNIEXPORT jlong JNICALL Java_com_melraro_va_libs_VideoDecoder_open(JNIEnv *env, jclass cls, jobject surface, jint codec) {
    decoder_t *d = calloc(1, sizeof *d);
    d->codec = codec;
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_VideoDecoder_decode(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray data, jint offset, jint length, jintArray dims) {
    decoder_t *d = (decoder_t *) (intptr_t) handle;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *p = (const unsigned char *) bytes + offset;
    int i;
    for (i = 0; d->codec == 0 && i + 3 < length; i++) {
        if (p[i] != 0 || p[i + 1] != 0 || p[i + 2] != 1 || (p[i + 3] & 0x1f) != 7) continue;
        unsigned char *rbsp = malloc(length - i);
        int n = 0, j, zeros = 0;
        for (j = i + 4; j < length; j++) {
            if (zeros >= 2 && p[j] == 1) { n -= 2; break; }           /* next start code */
            if (zeros >= 2 && p[j] == 3) { zeros = 0; continue; }     /* emulation prevention */
            zeros = p[j] == 0 ? zeros + 1 : 0;
            rbsp[n++] = p[j];
        }
        int w, h;
        if (parse_sps(rbsp, n > 0 ? n : 0, &w, &h)) { d->width = w; d->height = h; }
        free(rbsp);
        break;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (d->width == 0) return -1;
    jint size[2] = {d->width, d->height};
    (*env)->SetIntArrayRegion(env, dims, 0, 2, size);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_VideoDecoder_close(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
