/*
 * Stand-in for the native audio server behind server.AudioServer (audioserver-vrtp64.dll and
 * audioserver-rtp64.dll, which can't be had here). It does the real work: it streams the
 * samples of a WAV file (after its 44-byte header) to ip:port, paced at real time, over UDP or
 * over a TCP connection, plays silence over TCP, and reports each played file back through
 * AudioServer.promptPlayed(channel).
 *
 * Packet forms: built with -DVRTP, a 4-byte header ('V', channel, 16-bit sequence number);
 * otherwise a 12-byte RTP header (version 2, payload type 96, sequence, timestamp, SSRC =
 * channel). Each packet holds 20 ms of audio, 160 16-bit samples at 8 kHz. Over TCP each packet
 * is preceded by its length as a 16-bit big-endian number.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_CHANNELS 100
#define SAMPLES_PER_PACKET 160
#define PAYLOAD_BYTES (SAMPLES_PER_PACKET * 2)
#define PACKET_MS 20
#define WAV_HEADER_BYTES 44

#ifdef VRTP
#define HEADER_BYTES 4
#else
#define HEADER_BYTES 12
#endif

typedef struct {
    int iPlayGeneration;        /* a new play or endPlay makes a running UDP play stop */
    int soTcp;                  /* TCP connection, -1 when none */
    int bTcpSilence;            /* silence is playing over TCP */
    int iTcpGeneration;         /* a new TCP play or end makes a running one stop */
    uint16_t iSeq;
} Channel;

static Channel aChannels[MAX_CHANNELS];
static int soUdp = -1;
static char sLocalIP[64];
static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cvPlayed = PTHREAD_COND_INITIALIZER;
static int aiPlayed[1024];
static int nPlayed;

static int validChannel(int iChannel)
{
    return iChannel >= 0 && iChannel < MAX_CHANNELS;
}

static void reportPlayed(int iChannel)
{
    pthread_mutex_lock(&mtx);
    if (nPlayed < (int)(sizeof aiPlayed / sizeof aiPlayed[0])) {
        aiPlayed[nPlayed++] = iChannel;
    }
    pthread_cond_signal(&cvPlayed);
    pthread_mutex_unlock(&mtx);
}

static int buildPacket(unsigned char *by, int iChannel, const unsigned char *byAudio, int nBytes)
{
    Channel *c = &aChannels[iChannel];
    uint16_t iSeq = c->iSeq++;
#ifdef VRTP
    by[0] = 'V';
    by[1] = (unsigned char)iChannel;
    by[2] = iSeq >> 8;
    by[3] = iSeq & 0xff;
#else
    uint32_t iTimestamp = (uint32_t)iSeq * SAMPLES_PER_PACKET;
    by[0] = 0x80;
    by[1] = 96;
    by[2] = iSeq >> 8;
    by[3] = iSeq & 0xff;
    by[4] = iTimestamp >> 24; by[5] = iTimestamp >> 16; by[6] = iTimestamp >> 8; by[7] = iTimestamp;
    by[8] = 0; by[9] = 0; by[10] = 0; by[11] = (unsigned char)iChannel;
#endif
    if (byAudio) {
        memcpy(by + HEADER_BYTES, byAudio, nBytes);
    } else {
        memset(by + HEADER_BYTES, 0, nBytes);
    }
    return HEADER_BYTES + nBytes;
}

static void sleepUntil(struct timespec *ts, long lAddMillis)
{
    ts->tv_nsec += lAddMillis * 1000000L;
    while (ts->tv_nsec >= 1000000000L) {
        ts->tv_nsec -= 1000000000L;
        ts->tv_sec++;
    }
    while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, ts, NULL) == EINTR) {
    }
}

static int sendTcpPacket(int so, const unsigned char *by, int n)
{
    unsigned char byLen[2] = { n >> 8, n & 0xff };
    return send(so, byLen, 2, MSG_NOSIGNAL) == 2 && send(so, by, n, MSG_NOSIGNAL) == n;
}

typedef struct {
    int iChannel;
    int iGeneration;
    int bTcp;
    FILE *f;
    struct sockaddr_in saDest;
} Play;

static void *playThread(void *pv)
{
    Play *p = (Play *)pv;
    unsigned char byAudio[PAYLOAD_BYTES];
    unsigned char byPacket[HEADER_BYTES + PAYLOAD_BYTES];
    struct timespec ts;
    int bStopped = 0;
    size_t n;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    while ((n = fread(byAudio, 1, sizeof byAudio, p->f)) > 0) {
        pthread_mutex_lock(&mtx);
        Channel *c = &aChannels[p->iChannel];
        bStopped = p->bTcp ? (c->iTcpGeneration != p->iGeneration || c->soTcp < 0)
                           : (c->iPlayGeneration != p->iGeneration);
        int nPacket = bStopped ? 0 : buildPacket(byPacket, p->iChannel, byAudio, (int)n);
        /* TCP packets are sent under the lock, so the silence and the file never interleave */
        if (!bStopped && p->bTcp && !sendTcpPacket(c->soTcp, byPacket, nPacket)) {
            bStopped = 1;
        }
        pthread_mutex_unlock(&mtx);
        if (bStopped) {
            break;
        }
        if (!p->bTcp) {
            sendto(soUdp, byPacket, nPacket, 0, (struct sockaddr *)&p->saDest, sizeof p->saDest);
        }
        sleepUntil(&ts, PACKET_MS);
    }
    fclose(p->f);
    if (!bStopped) {
        reportPlayed(p->iChannel);
    }
    free(p);
    return NULL;
}

static void *silenceThread(void *pv)
{
    int iChannel = (int)(intptr_t)pv;
    unsigned char byPacket[HEADER_BYTES + PAYLOAD_BYTES];
    struct timespec ts;

    clock_gettime(CLOCK_MONOTONIC, &ts);
    for (;;) {
        pthread_mutex_lock(&mtx);
        Channel *c = &aChannels[iChannel];
        int bGo = c->bTcpSilence && c->soTcp >= 0;
        if (bGo) {
            int nPacket = buildPacket(byPacket, iChannel, NULL, PAYLOAD_BYTES);
            bGo = sendTcpPacket(c->soTcp, byPacket, nPacket);
        }
        if (!bGo) {
            c->bTcpSilence = 0;
        }
        pthread_mutex_unlock(&mtx);
        if (!bGo) {
            return NULL;
        }
        sleepUntil(&ts, PACKET_MS);
    }
}

static int startThread(void *(*fn)(void *), void *pv)
{
    pthread_t t;
    if (pthread_create(&t, NULL, fn, pv) != 0) {
        return 0;
    }
    pthread_detach(t);
    return 1;
}

static int startFilePlay(JNIEnv *env, int iChannel, jstring jsFile, int bTcp, struct sockaddr_in *psa)
{
    const char *sFile = (*env)->GetStringUTFChars(env, jsFile, NULL);
    FILE *f = fopen(sFile, "rb");
    (*env)->ReleaseStringUTFChars(env, jsFile, sFile);
    if (f == NULL || fseek(f, WAV_HEADER_BYTES, SEEK_SET) != 0) {
        if (f) fclose(f);
        return 0;
    }
    Play *p = calloc(1, sizeof *p);
    p->iChannel = iChannel;
    p->bTcp = bTcp;
    p->f = f;
    if (psa) p->saDest = *psa;
    pthread_mutex_lock(&mtx);
    p->iGeneration = bTcp ? ++aChannels[iChannel].iTcpGeneration : ++aChannels[iChannel].iPlayGeneration;
    pthread_mutex_unlock(&mtx);
    if (!startThread(playThread, p)) {
        fclose(f);
        free(p);
        return 0;
    }
    return 1;
}

static int makeAddr(JNIEnv *env, jstring jsIP, int iPort, struct sockaddr_in *psa)
{
    const char *sIP = (*env)->GetStringUTFChars(env, jsIP, NULL);
    memset(psa, 0, sizeof *psa);
    psa->sin_family = AF_INET;
    psa->sin_port = htons((uint16_t)iPort);
    int bOk = inet_pton(AF_INET, sIP, &psa->sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, jsIP, sIP);
    return bOk;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1init(JNIEnv *env, jclass cls, jstring jsLocalIP)
{
    const char *sIP = (*env)->GetStringUTFChars(env, jsLocalIP, NULL);
    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    int bOk = 1;
    if (sIP[0] != '\0') {
        bOk = inet_pton(AF_INET, sIP, &sa.sin_addr) == 1;
    }
    snprintf(sLocalIP, sizeof sLocalIP, "%s", sIP);
    (*env)->ReleaseStringUTFChars(env, jsLocalIP, sIP);
    for (int i = 0; i < MAX_CHANNELS; i++) {
        aChannels[i].soTcp = -1;
    }
    if (!bOk) {
        return JNI_FALSE;
    }
    soUdp = socket(AF_INET, SOCK_DGRAM, 0);
    if (soUdp < 0 || bind(soUdp, (struct sockaddr *)&sa, sizeof sa) != 0) {
        if (soUdp >= 0) close(soUdp);
        soUdp = -1;
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startPlay(JNIEnv *env, jobject o, jint iChannel, jstring jsFile, jstring jsIP, jint iPort)
{
    struct sockaddr_in sa;
    if (!validChannel(iChannel) || soUdp < 0 || !makeAddr(env, jsIP, iPort, &sa)) {
        return JNI_FALSE;
    }
    return startFilePlay(env, iChannel, jsFile, 0, &sa) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_server_AudioServer__1endPlay(JNIEnv *env, jobject o, jint iChannel)
{
    if (!validChannel(iChannel)) return;
    pthread_mutex_lock(&mtx);
    aChannels[iChannel].iPlayGeneration++;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1establishTCPConnection(JNIEnv *env, jobject o, jint iChannel, jstring jsIP, jint iPort)
{
    struct sockaddr_in sa, saLocal;
    if (!validChannel(iChannel) || !makeAddr(env, jsIP, iPort, &sa)) {
        return JNI_FALSE;
    }
    int so = socket(AF_INET, SOCK_STREAM, 0);
    if (so < 0) return JNI_FALSE;
    memset(&saLocal, 0, sizeof saLocal);
    saLocal.sin_family = AF_INET;
    if (sLocalIP[0] != '\0') {
        inet_pton(AF_INET, sLocalIP, &saLocal.sin_addr);
    }
    if (bind(so, (struct sockaddr *)&saLocal, sizeof saLocal) != 0 || connect(so, (struct sockaddr *)&sa, sizeof sa) != 0) {
        close(so);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&mtx);
    if (aChannels[iChannel].soTcp >= 0) close(aChannels[iChannel].soTcp);
    aChannels[iChannel].soTcp = so;
    pthread_mutex_unlock(&mtx);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startTCPSilencePlay(JNIEnv *env, jobject o, jint iChannel)
{
    if (!validChannel(iChannel)) return JNI_FALSE;
    pthread_mutex_lock(&mtx);
    Channel *c = &aChannels[iChannel];
    int bConnected = c->soTcp >= 0;
    int bStart = bConnected && !c->bTcpSilence;
    if (bConnected) c->bTcpSilence = 1;
    pthread_mutex_unlock(&mtx);
    if (bStart && !startThread(silenceThread, (void *)(intptr_t)iChannel)) {
        return JNI_FALSE;
    }
    return bConnected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_server_AudioServer__1endTCPSilencePlay(JNIEnv *env, jobject o, jint iChannel)
{
    if (!validChannel(iChannel)) return;
    pthread_mutex_lock(&mtx);
    aChannels[iChannel].bTcpSilence = 0;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startTCPPlay(JNIEnv *env, jobject o, jint iChannel, jstring jsFile)
{
    if (!validChannel(iChannel)) return JNI_FALSE;
    pthread_mutex_lock(&mtx);
    int bConnected = aChannels[iChannel].soTcp >= 0;
    pthread_mutex_unlock(&mtx);
    if (!bConnected) return JNI_FALSE;
    return startFilePlay(env, iChannel, jsFile, 1, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_server_AudioServer__1closeTCPConnection(JNIEnv *env, jobject o, jint iChannel)
{
    if (!validChannel(iChannel)) return;
    pthread_mutex_lock(&mtx);
    Channel *c = &aChannels[iChannel];
    if (c->soTcp >= 0) {
        /* shutdown wakes a sender; the threads see soTcp < 0 and stop */
        shutdown(c->soTcp, SHUT_RDWR);
        close(c->soTcp);
    }
    c->soTcp = -1;
    c->bTcpSilence = 0;
    c->iTcpGeneration++;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void JNICALL Java_server_AudioServer__1checkPromptPlayedLoop(JNIEnv *env, jobject o)
{
    jclass cls = (*env)->GetObjectClass(env, o);
    jmethodID mid = (*env)->GetMethodID(env, cls, "promptPlayed", "(I)V");
    if (mid == NULL) return;
    for (;;) {
        pthread_mutex_lock(&mtx);
        while (nPlayed == 0) {
            pthread_cond_wait(&cvPlayed, &mtx);
        }
        int iChannel = aiPlayed[0];
        memmove(aiPlayed, aiPlayed + 1, (size_t)(--nPlayed) * sizeof aiPlayed[0]);
        pthread_mutex_unlock(&mtx);
        (*env)->CallVoidMethod(env, o, mid, (jint)iChannel);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}
