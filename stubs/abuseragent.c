/*
 * Stand-in for the native call library behind ab.CallManager (abUserAgent.dll, which can't be
 * had here). It plays a phone against the VCG phone gateway (the VCG side of
 * stubs/SyvarioServer.java) over a small line protocol of its own, on TCP port 5070:
 *   phone to VCG: REGISTER <mac> <ap mac> <home ip> | CALL | HANGUP | DND | DIAL <digits>
 *                 | AUDIO <n> followed by n bytes of 16-bit samples
 *   VCG to phone: STATE <n> | NAME <user name>\t<full name> | HINT <text> | DISPLAY <text>
 * What the VCG sends reaches CallManager.Listener on a thread of this library's own, attached to
 * the JVM. With a log folder given, the library logs to abUserAgent.log there.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VCG_PORT 5070
#define WAV_HEADER_BYTES 44
#define CHUNK_BYTES 320   /* 20 ms of 8 kHz 16-bit audio */

typedef struct {
    JavaVM *jvm;
    jobject oListener;
    int so;
    FILE *fLog;
    pthread_mutex_t mtxSend;
    int iStreamGeneration;
} Phone;

static void plog(Phone *p, const char *sFormat, ...)
{
    if (p->fLog == NULL) return;
    time_t t = time(NULL);
    char sTime[32];
    strftime(sTime, sizeof sTime, "%H:%M:%S", localtime(&t));
    fprintf(p->fLog, "%s ", sTime);
    va_list va;
    va_start(va, sFormat);
    vfprintf(p->fLog, sFormat, va);
    va_end(va);
    fputc('\n', p->fLog);
    fflush(p->fLog);
}

static int sendAll(int so, const void *pv, size_t n)
{
    const char *pc = pv;
    while (n > 0) {
        ssize_t i = send(so, pc, n, MSG_NOSIGNAL);
        if (i <= 0) return 0;
        pc += i;
        n -= (size_t)i;
    }
    return 1;
}

static void sendLine(Phone *p, const char *sLine)
{
    if (p == NULL || p->so < 0) return;
    pthread_mutex_lock(&p->mtxSend);
    sendAll(p->so, sLine, strlen(sLine));
    sendAll(p->so, "\n", 1);
    pthread_mutex_unlock(&p->mtxSend);
    plog(p, "TX %s", sLine);
}

static void callListener(JNIEnv *env, Phone *p, const char *sName, const char *sSig, const char *s1, const char *s2, int i)
{
    jclass cls = (*env)->GetObjectClass(env, p->oListener);
    jmethodID mid = (*env)->GetMethodID(env, cls, sName, sSig);
    if (mid != NULL) {
        if (s1 == NULL) {
            (*env)->CallVoidMethod(env, p->oListener, mid, (jint)i);
        } else if (s2 == NULL) {
            jstring js1 = (*env)->NewStringUTF(env, s1);
            if (strcmp(sSig, "(Ljava/lang/String;I)V") == 0) {
                (*env)->CallVoidMethod(env, p->oListener, mid, js1, (jint)i);
            } else {
                (*env)->CallVoidMethod(env, p->oListener, mid, js1);
            }
            (*env)->DeleteLocalRef(env, js1);
        } else {
            jstring js1 = (*env)->NewStringUTF(env, s1);
            jstring js2 = (*env)->NewStringUTF(env, s2);
            (*env)->CallVoidMethod(env, p->oListener, mid, js1, js2);
            (*env)->DeleteLocalRef(env, js1);
            (*env)->DeleteLocalRef(env, js2);
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void handleLine(JNIEnv *env, Phone *p, char *sLine)
{
    plog(p, "RX %s", sLine);
    if (strncmp(sLine, "STATE ", 6) == 0) {
        callListener(env, p, "handleSetState", "(I)V", NULL, NULL, atoi(sLine + 6));
    } else if (strncmp(sLine, "NAME ", 5) == 0) {
        char *sFull = strchr(sLine + 5, '\t');
        if (sFull != NULL) *sFull++ = '\0';
        callListener(env, p, "handleNameSignal", "(Ljava/lang/String;Ljava/lang/String;)V", sLine + 5, sFull ? sFull : "", 0);
    } else if (strncmp(sLine, "HINT ", 5) == 0) {
        callListener(env, p, "handleHint", "(Ljava/lang/String;)V", sLine + 5, NULL, 0);
    } else if (strncmp(sLine, "DISPLAY ", 8) == 0) {
        callListener(env, p, "handleDisplayName", "(Ljava/lang/String;I)V", sLine + 8, NULL, 0);
    }
}

static void *readerThread(void *pv)
{
    Phone *p = pv;
    JNIEnv *env;
    if ((*p->jvm)->AttachCurrentThreadAsDaemon(p->jvm, (void **)&env, NULL) != JNI_OK) return NULL;
    char sBuf[4096];
    size_t n = 0;
    for (;;) {
        ssize_t i = recv(p->so, sBuf + n, sizeof sBuf - 1 - n, 0);
        if (i <= 0) break;
        n += (size_t)i;
        char *sNl;
        while ((sNl = memchr(sBuf, '\n', n)) != NULL) {
            *sNl = '\0';
            handleLine(env, p, sBuf);
            n -= (size_t)(sNl + 1 - sBuf);
            memmove(sBuf, sNl + 1, n);
        }
        if (n == sizeof sBuf - 1) n = 0;   /* a line too long for the buffer is dropped */
    }
    plog(p, "VCG connection closed");
    (*p->jvm)->DetachCurrentThread(p->jvm);
    return NULL;
}

static char *copyString(JNIEnv *env, jstring js)
{
    if (js == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    char *sCopy = strdup(s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return sCopy;
}

JNIEXPORT jlong JNICALL Java_ab_CallManager__1call_1manager(JNIEnv *env, jobject o, jobject oListener,
        jstring jsHomeIP, jstring jsVcgIP, jstring jsMAC, jstring jsLogDir, jboolean bIgnored)
{
    Phone *p = calloc(1, sizeof *p);
    p->so = -1;
    pthread_mutex_init(&p->mtxSend, NULL);
    (*env)->GetJavaVM(env, &p->jvm);
    char *sHomeIP = copyString(env, jsHomeIP), *sVcgIP = copyString(env, jsVcgIP);
    char *sMAC = copyString(env, jsMAC), *sLogDir = copyString(env, jsLogDir);
    if (sLogDir != NULL) {
        char sPath[4096];
        snprintf(sPath, sizeof sPath, "%s/abUserAgent.log", sLogDir);
        p->fLog = fopen(sPath, "a");
    }

    struct sockaddr_in sa, saHome;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons(VCG_PORT);
    memset(&saHome, 0, sizeof saHome);
    saHome.sin_family = AF_INET;
    int so = socket(AF_INET, SOCK_STREAM, 0);
    int bOk = so >= 0 && inet_pton(AF_INET, sVcgIP, &sa.sin_addr) == 1 && inet_pton(AF_INET, sHomeIP, &saHome.sin_addr) == 1
            && bind(so, (struct sockaddr *)&saHome, sizeof saHome) == 0 && connect(so, (struct sockaddr *)&sa, sizeof sa) == 0;
    if (!bOk) {
        char sMessage[256];
        snprintf(sMessage, sizeof sMessage, "Can't connect to the VCG at %s:%d from %s: %s", sVcgIP, VCG_PORT, sHomeIP, strerror(errno));
        plog(p, "%s", sMessage);
        if (so >= 0) close(so);
        if (p->fLog) fclose(p->fLog);
        free(p);
        free(sHomeIP); free(sVcgIP); free(sMAC); free(sLogDir);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), sMessage);
        return 0;
    }
    p->so = so;
    p->oListener = (*env)->NewGlobalRef(env, oListener);

    /* Some phones need the AP MAC address to connect. */
    jclass cls = (*env)->GetObjectClass(env, oListener);
    jmethodID mid = (*env)->GetMethodID(env, cls, "handleGetAPMACAddress", "()Ljava/lang/String;");
    jstring jsAP = mid ? (jstring)(*env)->CallObjectMethod(env, oListener, mid) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        jsAP = NULL;
    }
    char *sAP = jsAP ? copyString(env, jsAP) : strdup("-");

    char sLine[512];
    snprintf(sLine, sizeof sLine, "REGISTER %s %s %s", sMAC, sAP, sHomeIP);
    sendLine(p, sLine);
    free(sAP); free(sHomeIP); free(sVcgIP); free(sMAC); free(sLogDir);

    pthread_t t;
    pthread_create(&t, NULL, readerThread, p);
    pthread_detach(t);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_ab_CallManager__1finalize(JNIEnv *env, jobject o, jlong lObject)
{
    Phone *p = (Phone *)(intptr_t)lObject;
    if (p == NULL) return;
    /* The reader thread still holds p, so only the connection is closed. */
    plog(p, "finalize");
    shutdown(p->so, SHUT_RDWR);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1makeCall(JNIEnv *env, jobject o, jlong lObject)
{
    sendLine((Phone *)(intptr_t)lObject, "CALL");
}

JNIEXPORT void JNICALL Java_ab_CallManager__1hangup(JNIEnv *env, jobject o, jlong lObject)
{
    sendLine((Phone *)(intptr_t)lObject, "HANGUP");
}

JNIEXPORT void JNICALL Java_ab_CallManager__1sendDND(JNIEnv *env, jobject o, jlong lObject)
{
    Phone *p = (Phone *)(intptr_t)lObject;
    if (p == NULL) return;
    /* A DND ends the call, and with it any audio still streaming. */
    pthread_mutex_lock(&p->mtxSend);
    p->iStreamGeneration++;
    pthread_mutex_unlock(&p->mtxSend);
    sendLine(p, "DND");
}

JNIEXPORT void JNICALL Java_ab_CallManager__1DialOut(JNIEnv *env, jobject o, jlong lObject, jstring jsDial)
{
    char *sDial = copyString(env, jsDial);
    char sLine[512];
    snprintf(sLine, sizeof sLine, "DIAL %s", sDial ? sDial : "");
    sendLine((Phone *)(intptr_t)lObject, sLine);
    free(sDial);
}

typedef struct {
    Phone *p;
    FILE *f;
    int iGeneration;
} Stream;

static void *streamThread(void *pv)
{
    Stream *s = pv;
    Phone *p = s->p;
    unsigned char by[CHUNK_BYTES];
    char sHeader[32];
    struct timespec ts;
    size_t n, nTotal = 0;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    while ((n = fread(by, 1, sizeof by, s->f)) > 0) {
        pthread_mutex_lock(&p->mtxSend);
        int bGo = p->iStreamGeneration == s->iGeneration;
        if (bGo) {
            snprintf(sHeader, sizeof sHeader, "AUDIO %zu\n", n);
            bGo = sendAll(p->so, sHeader, strlen(sHeader)) && sendAll(p->so, by, n);
        }
        pthread_mutex_unlock(&p->mtxSend);
        if (!bGo) break;
        nTotal += n;
        ts.tv_nsec += 20 * 1000000L;
        if (ts.tv_nsec >= 1000000000L) {
            ts.tv_nsec -= 1000000000L;
            ts.tv_sec++;
        }
        while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &ts, NULL) == EINTR) {
        }
    }
    plog(p, "streamed %zu bytes", nTotal);
    fclose(s->f);
    free(s);
    return NULL;
}

JNIEXPORT void JNICALL Java_ab_CallManager__1StreamFile(JNIEnv *env, jobject o, jlong lObject, jstring jsFile)
{
    Phone *p = (Phone *)(intptr_t)lObject;
    char *sFile = copyString(env, jsFile);
    if (p == NULL || sFile == NULL) {
        free(sFile);
        return;
    }
    FILE *f = fopen(sFile, "rb");
    plog(p, "stream %s%s", sFile, f ? "" : ": can't open");
    free(sFile);
    if (f == NULL || fseek(f, WAV_HEADER_BYTES, SEEK_SET) != 0) {
        if (f) fclose(f);
        return;
    }
    Stream *s = calloc(1, sizeof *s);
    s->p = p;
    s->f = f;
    pthread_mutex_lock(&p->mtxSend);
    s->iGeneration = ++p->iStreamGeneration;
    pthread_mutex_unlock(&p->mtxSend);
    pthread_t t;
    pthread_create(&t, NULL, streamThread, s);
    pthread_detach(t);
}
