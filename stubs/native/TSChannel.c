/*
 * Stand-in for libTSChannel, the device transport library (no registry serves it): the natives of
 * com.melraro.channel.DTC and BCC that the app calls. DTC connects over TCP to host:port, presents
 * the token and then receives and sends framed media, in the framing the stand-in camera
 * (stubs/camera) speaks:
 *   hello   client -> device: "DTC1", u16 token length, token; device -> client: 1 byte, 0 = accepted
 *   packet  u32 payload length, u8 type (1 video, 2 audio), u8 channel, u8 key flag, u8 0,
 *           u32 sequence, then the payload (the frame with its own media header)
 * all little-endian. Return codes: 0 done, 1 not yet (try again), 2 buffer too small (the header
 * tells the length needed), -1 connect failed, -2 connection failed, -3 token refused, -10
 * connection lost. BCC answers the same-LAN check from the interfaces' addresses and masks.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>

enum { CONNECTING, HELLO_SENT, READY, FAILED };

typedef struct {
    int fd;
    int state;
    int error;
    char token[256];
    unsigned char hdr[12];
    int hdr_have;
    uint32_t send_seq;
    pthread_mutex_t send_lock;
} conn_t;

static void put_u32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static uint32_t get_u32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static int write_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

static int read_all(int fd, void *buf, size_t len) {
    char *p = buf;
    while (len > 0) {
        ssize_t n = recv(fd, p, len, 0);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n; len -= n;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_nativeStartUp(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_create(JNIEnv *env, jclass cls, jstring host, jint port,
        jstring tag, jstring user, jstring password, jstring id, jlongArray out) {
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    char service[16];
    struct addrinfo hints = {0}, *res = NULL;
    int ret = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (strlen(t) < sizeof ((conn_t *) 0)->token && getaddrinfo(h, service, &hints, &res) == 0) {
        int fd = socket(res->ai_family, SOCK_STREAM, 0);
        if (fd >= 0) {
            fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
            if (connect(fd, res->ai_addr, res->ai_addrlen) == 0 || errno == EINPROGRESS) {
                conn_t *c = calloc(1, sizeof *c);
                c->fd = fd;
                c->state = CONNECTING;
                strcpy(c->token, t);
                pthread_mutex_init(&c->send_lock, NULL);
                jlong handle = (jlong) (intptr_t) c;
                (*env)->SetLongArrayRegion(env, out, 0, 1, &handle);
                ret = 0;
            } else {
                close(fd);
            }
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    (*env)->ReleaseStringUTFChars(env, tag, t);
    return ret;
}

static int fail(conn_t *c, int error) {
    c->state = FAILED;
    c->error = error;
    return error;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_getConnectStatus(JNIEnv *env, jclass cls, jlong handle) {
    conn_t *c = (conn_t *) (intptr_t) handle;
    struct pollfd p = {c->fd, 0, 0};
    if (c->state == CONNECTING) {
        int err = 0;
        socklen_t len = sizeof err;
        p.events = POLLOUT;
        if (poll(&p, 1, 0) <= 0) return 1;
        if (getsockopt(c->fd, SOL_SOCKET, SO_ERROR, &err, &len) != 0 || err != 0) return fail(c, -2);
        fcntl(c->fd, F_SETFL, fcntl(c->fd, F_GETFL) & ~O_NONBLOCK);
        size_t n = strlen(c->token);
        unsigned char hello[6 + sizeof c->token];
        memcpy(hello, "DTC1", 4);
        hello[4] = n; hello[5] = n >> 8;
        memcpy(hello + 6, c->token, n);
        if (write_all(c->fd, hello, 6 + n) != 0) return fail(c, -2);
        c->state = HELLO_SENT;
        return 1;
    }
    if (c->state == HELLO_SENT) {
        unsigned char answer;
        p.events = POLLIN;
        if (poll(&p, 1, 0) <= 0) return 1;
        if (read_all(c->fd, &answer, 1) != 0) return fail(c, -2);
        if (answer != 0) return fail(c, -3);
        c->state = READY;
    }
    return c->state == READY ? 0 : c->error;
}

JNIEXPORT void JNICALL Java_com_melraro_channel_DTC_close(JNIEnv *env, jclass cls, jlong handle) {
    conn_t *c = (conn_t *) (intptr_t) handle;
    shutdown(c->fd, SHUT_RDWR);
    close(c->fd);
    pthread_mutex_destroy(&c->send_lock);
    free(c);
}

static int send_packet(conn_t *c, const unsigned char *data, int len, int type, int channel) {
    unsigned char hdr[12] = {0};
    int ret;
    if (c->state != READY) return c->state == FAILED ? c->error : 1;
    pthread_mutex_lock(&c->send_lock);
    put_u32(hdr, len);
    hdr[4] = type;
    hdr[5] = channel;
    put_u32(hdr + 8, c->send_seq++);
    ret = write_all(c->fd, hdr, 12) == 0 && (len == 0 || write_all(c->fd, data, len) == 0) ? 0 : -10;
    pthread_mutex_unlock(&c->send_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_sendFrame(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray buffer, jint offset, jint length, jint type, jint channel) {
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int ret = send_packet((conn_t *) (intptr_t) handle, (unsigned char *) data + offset, length, type, channel);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_sendEmptyPacket(JNIEnv *env, jclass cls, jlong handle) {
    return send_packet((conn_t *) (intptr_t) handle, NULL, 0, 0, 0);
}

/* header[0] is the capacity on the way in; on the way out length, type, channel, key flag, sequence */
JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_recvFrame(JNIEnv *env, jclass cls, jlong handle,
        jbyteArray buffer, jint offset, jintArray header) {
    conn_t *c = (conn_t *) (intptr_t) handle;
    jint h[5];
    (*env)->GetIntArrayRegion(env, header, 0, 1, h);
    if (c->state != READY) return c->state == FAILED ? c->error : 1;
    if (c->hdr_have < 12) {
        struct pollfd p = {c->fd, POLLIN, 0};
        if (poll(&p, 1, 10) <= 0) return 1;
        ssize_t n = recv(c->fd, c->hdr + c->hdr_have, 12 - c->hdr_have, MSG_DONTWAIT);
        if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR)) return fail(c, -10);
        if (n > 0) c->hdr_have += n;
        if (c->hdr_have < 12) return 1;
    }
    uint32_t len = get_u32(c->hdr);
    int capacity = h[0];
    h[0] = len;
    h[1] = c->hdr[4];
    h[2] = c->hdr[5];
    h[3] = c->hdr[6];
    h[4] = get_u32(c->hdr + 8);
    (*env)->SetIntArrayRegion(env, header, 0, 5, h);
    if (len > (uint32_t) capacity || (jlong) offset + len > (*env)->GetArrayLength(env, buffer)) return 2;
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int ok = len == 0 || read_all(c->fd, data + offset, len) == 0;
    (*env)->ReleaseByteArrayElements(env, buffer, data, 0);
    c->hdr_have = 0;
    return ok ? 0 : fail(c, -10);
}

/* Keeps the connection going while nothing is to be sent: waits up to 10 ms and tells whether the
 * device is still there, leaving what it sent to recvFrame. */
JNIEXPORT jint JNICALL Java_com_melraro_channel_DTC_run(JNIEnv *env, jclass cls, jlong handle) {
    conn_t *c = (conn_t *) (intptr_t) handle;
    struct pollfd p = {c->fd, POLLIN, 0};
    char b;
    if (c->state != READY) return c->state == FAILED ? c->error : 1;
    if (poll(&p, 1, 10) > 0 && c->hdr_have == 0) {
        ssize_t n = recv(c->fd, &b, 1, MSG_PEEK | MSG_DONTWAIT);
        if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR)) return fail(c, -10);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melraro_channel_BCC_startUp(JNIEnv *env, jclass cls) {
    return 0;
}

/* True when targetHost is an IPv4 address on the subnet of one of this machine's interfaces;
 * addrs[0] then gets that address. */
JNIEXPORT jboolean JNICALL Java_com_melraro_channel_BCC_isInOneLan(JNIEnv *env, jclass cls, jstring targetHost,
        jobjectArray addrs, jintArray devAddr) {
    const char *h = (*env)->GetStringUTFChars(env, targetHost, NULL);
    struct addrinfo hints = {0}, *res = NULL;
    struct ifaddrs *ifs = NULL, *i;
    jboolean same = JNI_FALSE;
    hints.ai_family = AF_INET;
    if (getaddrinfo(h, NULL, &hints, &res) == 0 && getifaddrs(&ifs) == 0) {
        uint32_t target = ((struct sockaddr_in *) res->ai_addr)->sin_addr.s_addr;
        for (i = ifs; i != NULL && !same; i = i->ifa_next) {
            if (i->ifa_addr == NULL || i->ifa_netmask == NULL || i->ifa_addr->sa_family != AF_INET) continue;
            uint32_t mine = ((struct sockaddr_in *) i->ifa_addr)->sin_addr.s_addr;
            uint32_t mask = ((struct sockaddr_in *) i->ifa_netmask)->sin_addr.s_addr;
            same = ((mine ^ target) & mask) == 0;
        }
        if (same && addrs != NULL && (*env)->GetArrayLength(env, addrs) > 0) {
            char text[INET_ADDRSTRLEN];
            inet_ntop(AF_INET, &((struct sockaddr_in *) res->ai_addr)->sin_addr, text, sizeof text);
            (*env)->SetObjectArrayElement(env, addrs, 0, (*env)->NewStringUTF(env, text));
        }
    }
    if (res) freeaddrinfo(res);
    if (ifs) freeifaddrs(ifs);
    (*env)->ReleaseStringUTFChars(env, targetHost, h);
    return same;
}
