/*
 * core_api.c: plain stand-in for the native library "core-api" (libcore-api.so).
 *
 * It stands in for the maker's native VPN core and the servers that core talks to, which cannot
 * be had here. It implements every native method of com.elvefen.corejni.CoreJniWrapper and calls
 * back its native*Callback methods, so that each path of KipsService and the screens can be run.
 * It does no tunnelling and no cryptography: it never reads the tunnel descriptor and sends no
 * packet. What it answers comes from the arguments of the calls and from the settings below.
 *
 * Settings: Java system properties, read each time they are needed (a test may change them
 * between runs in one JVM). Unset or empty means off.
 *   coreapi.fail=STEP,...   these steps fail: init (jniInitialize), module (moduleInitialize),
 *                           kips (kipsInit), start (kipsStart), authinit (authenticationInit),
 *                           server (kipsChangeServer), auth (every authentication attempt)
 *   coreapi.failServers=N   the first N authentication attempts after jniInitialize fail, later
 *                           ones go on (next-server retries)
 *   coreapi.failCode=C      error code given with authentication failures, decimal or 0x...
 *                           (default 1); 0x0102 is the forced PIN change
 *   coreapi.pin=PIN         the only PIN moduleLogin accepts (unset: any non-empty PIN)
 *   coreapi.qr=CODE         once connected, CODE is sent through nativeSendQrCode
 *   coreapi.dialog=TITLE[|HINT[|SECONDS]]  once connected, nativeDialogGetStringCallback asks for
 *                           a string; setDialogGetStringResult non-empty goes on, null/empty fails
 *   coreapi.mfa=M,...       MFA methods offered once connected: sms, push, totp (bits 1, 2, 4 as
 *                           SelectMfaMethodDialog reads them) through nativeSelectMfaCallback.
 *                           setAuthenticationMethod: sms/totp ask for an OTP (nativeSendOtpCallback
 *                           with "otp"/"totp"), push calls nativeSendPushCallback and succeeds, 0 or
 *                           a method not offered fails. setOtpValue: non-empty succeeds, empty fails
 *   coreapi.phone=NUMBER    phone number given with the SMS OTP request
 *   coreapi.disconnect=retry|stop  the first session after jniInitialize is dropped right after it
 *                           is authenticated: nativeServerDisconnectCallback(server, retry?)
 *   coreapi.updateUrl=URL   getUpdateInfo offers an update at URL
 *   coreapi.neighbors=ADDR[:PORT],...  getServerNeighborPolicies lists these servers (up to 64;
 *                           id = place from 1, name = ADDR, port default the kipsInit port, weight 1)
 *   coreapi.delayMs=N       authenticationStart answers from its own thread after N ms (default 0:
 *                           answered within the call)
 * Once connected the steps run in this order: qr, dialog, mfa, then success.
 *
 * kipsGetSocket gives a real UDP socket made by kipsInit; kipsStart takes over the tunnel
 * descriptor (it must be open) and kipsFinish closes both.
 * Each log line goes to nativeLogMessageCallback and, when the log size given to jniInitialize is
 * above 0, is appended to the log file given there (started anew past that many KiB).
 * Threads: every callback is made on the thread of the native call, except that with
 * coreapi.delayMs the answer to authenticationStart comes from a thread attached to the JVM.
 * CoreJniWrapper posts every callback to its Handler. One recursive mutex guards the state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <errno.h>
#include <time.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define FN(name) Java_com_elvefen_corejni_CoreJniWrapper_##name
#define PKG "com/elvefen/corejni/"
#define STR "Ljava/lang/String;"

enum { IDLE, CONNECTING, WAIT_DIALOG, WAIT_METHOD, WAIT_OTP, UP };
enum { STEP_QR, STEP_DIALOG, STEP_MFA };
#define MFA_SMS 1
#define MFA_PUSH 2
#define MFA_TOTP 4

static JavaVM *g_vm;
static pthread_mutex_t g_lock;

static struct {
    int version[4];
    char *log_path;
    int log_kib;
    unsigned char *params;          /* module parameters given to moduleInitialize */
    jsize params_len;
    unsigned char *pin;             /* PIN of the logged-in module */
    jsize pin_len;
    int logged_in, kips_inited, kips_started, auth_inited;
    char local_ip[64];
    int port, sock, tun;
    char server[256];               /* server of the current attempt */
    jlong user_id;
    int state, mfa_offered, attempts, dropped;
    unsigned gen;                   /* changes when a pending answer must be dropped */
} g = { .sock = -1, .tun = -1 };

/* ---- helpers ---- */

static char *prop(JNIEnv *env, const char *name) /* malloc'd value, or NULL when unset */
{
    char *out = NULL;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(" STR ")" STR) : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, name) : NULL;
    jstring val = key ? (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else if (val) {
        const char *c = (*env)->GetStringUTFChars(env, val, NULL);
        if (c) {
            out = strdup(c);
            (*env)->ReleaseStringUTFChars(env, val, c);
        }
    }
    if (val) (*env)->DeleteLocalRef(env, val);
    if (key) (*env)->DeleteLocalRef(env, key);
    if (sys) (*env)->DeleteLocalRef(env, sys);
    return out;
}

static long long prop_num(JNIEnv *env, const char *name, long long def)
{
    char *s = prop(env, name), *end = NULL;
    long long v = def;
    if (s && *s) {
        v = strtoll(s, &end, 0);
        if (end == s) v = def;
    }
    free(s);
    return v;
}

static int in_list(const char *list, const char *word) /* comma list holds word, any case */
{
    size_t n = strlen(word);
    while (list && *list) {
        while (*list == ',' || isspace((unsigned char)*list)) list++;
        const char *e = list;
        while (*e && *e != ',') e++;
        const char *t = e;
        while (t > list && isspace((unsigned char)t[-1])) t--;
        if ((size_t)(t - list) == n && strncasecmp(list, word, n) == 0) return 1;
        list = e;
    }
    return 0;
}

static int fails(JNIEnv *env, const char *step)
{
    char *s = prop(env, "coreapi.fail");
    int r = in_list(s, step);
    free(s);
    return r;
}

static char *jstr(JNIEnv *env, jstring s) /* malloc'd copy, or NULL */
{
    char *out = NULL;
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (c) {
        out = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return out;
}

/* Calls a void method of obj; the caller passes jstring/jint/jlong/jboolean as the signature says. */
static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    if (!obj) return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, obj, m, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void call_s(JNIEnv *env, jobject obj, const char *name, const char *s)
{
    jstring j = (*env)->NewStringUTF(env, s ? s : "");
    call(env, obj, name, "(" STR ")V", j);
    (*env)->DeleteLocalRef(env, j);
}

static void logm(JNIEnv *env, jobject target, int level, const char *fmt, ...)
{
    char msg[600];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);

    if (g.log_path && *g.log_path && g.log_kib > 0) {
        struct stat st;
        int full = stat(g.log_path, &st) == 0 && st.st_size >= (off_t)g.log_kib * 1024;
        FILE *f = fopen(g.log_path, full ? "w" : "a");
        if (f) {
            char when[32];
            time_t now = time(NULL);
            struct tm tm;
            localtime_r(&now, &tm);
            strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", &tm);
            fprintf(f, "%s [%d] %s\n", when, level, msg);
            fclose(f);
        }
    }
    jstring j = (*env)->NewStringUTF(env, msg);
    call(env, target, "nativeLogMessageCallback", "(I" STR ")V", (jint)level, j);
    (*env)->DeleteLocalRef(env, j);
}

static void reset_all(void)
{
    if (g.sock >= 0) close(g.sock);
    if (g.tun > 2) close(g.tun);
    if (g.pin) memset(g.pin, 0, (size_t)g.pin_len);
    free(g.pin);
    free(g.params);
    free(g.log_path);
    int version[4];
    memcpy(version, g.version, sizeof version);
    unsigned gen = g.gen;
    memset(&g, 0, sizeof g);
    memcpy(g.version, version, sizeof version);
    g.gen = gen + 1;
    g.sock = g.tun = -1;
}

static int parse_ip(const char *s, int v6_too)
{
    unsigned char buf[16];
    return s && (inet_pton(AF_INET, s, buf) == 1 || (v6_too && inet_pton(AF_INET6, s, buf) == 1));
}

/* ---- authentication flow (called with g_lock held) ---- */

static void auth_fail(JNIEnv *env, jobject t, const char *why)
{
    jlong code = (jlong)prop_num(env, "coreapi.failCode", 1);
    g.state = IDLE;
    logm(env, t, 3, "Authentication with %s failed: %s (error 0x%04llx)", g.server, why,
         (unsigned long long)code);
    jstring s = (*env)->NewStringUTF(env, g.server);
    call(env, t, "nativeAuthenticationFailedCallback", "(" STR "J)V", s, code);
    (*env)->DeleteLocalRef(env, s);
}

static void auth_succeed(JNIEnv *env, jobject t)
{
    unsigned gen = g.gen;
    g.state = UP;
    logm(env, t, 1, "Authenticated with %s as user %lld", g.server, (long long)g.user_id);
    jstring s = (*env)->NewStringUTF(env, g.server);
    call(env, t, "nativeAuthenticationSucceededCallback", "(" STR "J)V", s, g.user_id);
    (*env)->DeleteLocalRef(env, s);
    if (gen != g.gen || g.dropped) return;

    char *d = prop(env, "coreapi.disconnect");
    int retry = d && strcasecmp(d, "retry") == 0, stop = d && strcasecmp(d, "stop") == 0;
    free(d);
    if (retry || stop) {
        g.dropped = 1;
        g.state = IDLE;
        logm(env, t, 3, "Server %s closed the session", g.server);
        s = (*env)->NewStringUTF(env, g.server);
        call(env, t, "nativeServerDisconnectCallback", "(" STR "Z)V", s, (jboolean)(retry ? JNI_TRUE : JNI_FALSE));
        (*env)->DeleteLocalRef(env, s);
    }
}

static void auth_steps(JNIEnv *env, jobject t, int step)
{
    unsigned gen = g.gen;
    char *s;
    if (step <= STEP_QR) {
        s = prop(env, "coreapi.qr");
        if (s && *s) {
            logm(env, t, 1, "Server %s asks to register a device", g.server);
            call_s(env, t, "nativeSendQrCode", s);
        }
        free(s);
        if (gen != g.gen) return;
    }
    if (step <= STEP_DIALOG) {
        s = prop(env, "coreapi.dialog");
        if (s && *s) {
            char *hint = strchr(s, '|'), *secs = NULL;
            if (hint) {
                *hint++ = 0;
                secs = strchr(hint, '|');
                if (secs) *secs++ = 0;
            }
            g.state = WAIT_DIALOG;
            logm(env, t, 1, "Server %s asks for: %s", g.server, s);
            jstring a = (*env)->NewStringUTF(env, s), b = (*env)->NewStringUTF(env, hint ? hint : "");
            call(env, t, "nativeDialogGetStringCallback", "(" STR STR "I)V", a, b,
                 (jint)(secs ? atoi(secs) : 0));
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, b);
            free(s);
            return;
        }
        free(s);
    }
    s = prop(env, "coreapi.mfa");
    int mask = (in_list(s, "sms") ? MFA_SMS : 0) | (in_list(s, "push") ? MFA_PUSH : 0)
             | (in_list(s, "totp") ? MFA_TOTP : 0);
    free(s);
    if (mask) {
        g.state = WAIT_METHOD;
        g.mfa_offered = mask;
        logm(env, t, 1, "Server %s asks for a second factor (methods %d)", g.server, mask);
        call(env, t, "nativeSelectMfaCallback", "(I)V", (jint)mask);
        return;
    }
    auth_succeed(env, t);
}

static void auth_connect(JNIEnv *env, jobject t)
{
    g.attempts++;
    if (fails(env, "auth") || g.attempts <= prop_num(env, "coreapi.failServers", 0)) {
        auth_fail(env, t, "refused by the server");
        return;
    }
    logm(env, t, 1, "Connected to %s", g.server);
    auth_steps(env, t, STEP_QR);
}

struct job { jobject target; unsigned gen; long long ms; };

static void *worker(void *arg)
{
    struct job *j = arg;
    struct timespec ts = { (time_t)(j->ms / 1000), (long)(j->ms % 1000) * 1000000L };
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR) {}
    JNIEnv *env = NULL;
#ifdef __ANDROID__
    JNIEnv **penv = &env;
#else
    void **penv = (void **)&env;
#endif
    if ((*g_vm)->AttachCurrentThread(g_vm, penv, NULL) == JNI_OK) {
        pthread_mutex_lock(&g_lock);
        if (j->gen == g.gen && g.state == CONNECTING) auth_connect(env, j->target);
        pthread_mutex_unlock(&g_lock);
        (*env)->DeleteGlobalRef(env, j->target);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(j);
    return NULL;
}

static int spawn(JNIEnv *env, jobject thiz, long long ms)
{
    struct job *j = malloc(sizeof *j);
    pthread_t th;
    pthread_attr_t at;
    if (!j) return -1;
    j->target = (*env)->NewGlobalRef(env, thiz);
    j->gen = g.gen;
    j->ms = ms;
    pthread_attr_init(&at);
    pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&th, &at, worker, j);
    pthread_attr_destroy(&at);
    if (rc != 0) {
        (*env)->DeleteGlobalRef(env, j->target);
        free(j);
        return -1;
    }
    return 0;
}

/* ---- library ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    pthread_mutexattr_t a;
    (void)reserved;
    g_vm = vm;
    pthread_mutexattr_init(&a);
    pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&g_lock, &a);
    pthread_mutexattr_destroy(&a);
    return JNI_VERSION_1_6;
}

#define LOCK pthread_mutex_lock(&g_lock)
#define UNLOCK pthread_mutex_unlock(&g_lock)

JNIEXPORT void JNICALL FN(jniSetVersionInfo)(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jint d)
{
    LOCK;
    g.version[0] = a; g.version[1] = b; g.version[2] = c; g.version[3] = d;
    UNLOCK;
}

JNIEXPORT jboolean JNICALL FN(jniInitialize)(JNIEnv *env, jobject thiz, jstring log_file, jint log_size)
{
    LOCK;
    reset_all();
    if (fails(env, "init")) {
        UNLOCK;
        return JNI_FALSE;
    }
    g.log_path = jstr(env, log_file);
    g.log_kib = log_size;
    logm(env, thiz, 1, "Core stand-in started for client %d.%d.%d.%d (log %d KiB)", g.version[0],
         g.version[1], g.version[2], g.version[3], (int)log_size);
    UNLOCK;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(jniFinalize)(JNIEnv *env, jobject thiz)
{
    LOCK;
    logm(env, thiz, 1, "Core stand-in finished");
    reset_all();
    UNLOCK;
}

/* ---- module ---- */

JNIEXPORT jint JNICALL FN(moduleInitialize)(JNIEnv *env, jobject thiz, jint id, jbyteArray params)
{
    LOCK;
    jsize n = params ? (*env)->GetArrayLength(env, params) : 0;
    free(g.params);
    g.params = NULL;
    g.params_len = 0;
    g.logged_in = 0;
    if (n == 0 || fails(env, "module") || (id != 4 && id != 5 && id != 6)) {
        logm(env, thiz, 3, "Module %d not initialized (%d bytes of parameters)", (int)id, (int)n);
        UNLOCK;
        return -1;
    }
    g.params = malloc((size_t)n);
    (*env)->GetByteArrayRegion(env, params, 0, n, (jbyte *)g.params);
    g.params_len = n;
    logm(env, thiz, 1, "Module %d initialized (%d bytes of parameters)", (int)id, (int)n);
    UNLOCK;
    return 0;
}

JNIEXPORT jint JNICALL FN(moduleLogin)(JNIEnv *env, jobject thiz, jbyteArray pin)
{
    LOCK;
    jsize n = pin ? (*env)->GetArrayLength(env, pin) : 0;
    unsigned char *p = n ? malloc((size_t)n) : NULL;
    if (p) (*env)->GetByteArrayRegion(env, pin, 0, n, (jbyte *)p);
    char *want = prop(env, "coreapi.pin");
    const char *why = !g.params ? "module not initialized" : !p ? "empty PIN"
        : (want && *want && ((size_t)n != strlen(want) || memcmp(p, want, (size_t)n) != 0)) ? "wrong PIN"
        : NULL;
    free(want);
    if (why) {
        if (p) memset(p, 0, (size_t)n);
        free(p);
        logm(env, thiz, 3, "Module login failed: %s", why);
        UNLOCK;
        return -1;
    }
    if (g.pin) memset(g.pin, 0, (size_t)g.pin_len);
    free(g.pin);
    g.pin = p;
    g.pin_len = n;
    g.logged_in = 1;
    logm(env, thiz, 1, "Module logged in");
    UNLOCK;
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(moduleChangePin)(JNIEnv *env, jobject thiz, jbyteArray old_pin, jbyteArray new_pin)
{
    LOCK;
    jsize on = old_pin ? (*env)->GetArrayLength(env, old_pin) : 0;
    jsize nn = new_pin ? (*env)->GetArrayLength(env, new_pin) : 0;
    unsigned char *o = on ? malloc((size_t)on) : NULL, *p = nn ? malloc((size_t)nn) : NULL;
    if (o) (*env)->GetByteArrayRegion(env, old_pin, 0, on, (jbyte *)o);
    if (p) (*env)->GetByteArrayRegion(env, new_pin, 0, nn, (jbyte *)p);
    int same = o && g.logged_in && on == g.pin_len && memcmp(o, g.pin, (size_t)on) == 0;
    if (o) memset(o, 0, (size_t)on);
    free(o);
    jbyteArray out = NULL;
    if (same && p) {
        memset(g.pin, 0, (size_t)g.pin_len);
        free(g.pin);
        g.pin = p;
        g.pin_len = nn;
        /* a real core would wrap its key again under the new PIN; the stand-in has no
           cryptography, so the new module parameters carry the same bytes */
        out = (*env)->NewByteArray(env, g.params_len);
        if (out) (*env)->SetByteArrayRegion(env, out, 0, g.params_len, (const jbyte *)g.params);
        logm(env, thiz, 1, "Module PIN changed");
    } else {
        if (p) memset(p, 0, (size_t)nn);
        free(p);
        logm(env, thiz, 3, "Module PIN not changed: %s", !g.logged_in ? "module not logged in"
             : !same ? "old PIN does not match" : "new PIN is empty");
    }
    UNLOCK;
    return out;
}

JNIEXPORT void JNICALL FN(moduleLogout)(JNIEnv *env, jobject thiz)
{
    LOCK;
    if (g.logged_in) logm(env, thiz, 1, "Module logged out");
    if (g.pin) memset(g.pin, 0, (size_t)g.pin_len);
    free(g.pin);
    g.pin = NULL;
    g.pin_len = 0;
    g.logged_in = 0;
    UNLOCK;
}

/* ---- kips (tunnel control) ---- */

JNIEXPORT jint JNICALL FN(kipsInit)(JNIEnv *env, jobject thiz, jstring local_addr, jint port)
{
    LOCK;
    char *a = jstr(env, local_addr);
    int ok = parse_ip(a, 0) && port > 0 && port < 65536 && !fails(env, "kips");
    if (g.sock >= 0) close(g.sock);
    g.sock = ok ? socket(AF_INET, SOCK_DGRAM, 0) : -1;
    g.kips_inited = g.sock >= 0;
    g.kips_started = 0;
    if (g.kips_inited) {
        snprintf(g.local_ip, sizeof g.local_ip, "%s", a);
        g.port = port;
        logm(env, thiz, 1, "Tunnel control set up: local address %s, port %d", a, (int)port);
    } else {
        logm(env, thiz, 3, "Tunnel control not set up: local address %s, port %d", a ? a : "(none)", (int)port);
    }
    free(a);
    ok = g.kips_inited;
    UNLOCK;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(kipsStart)(JNIEnv *env, jobject thiz, jint fd)
{
    LOCK;
    int ok = g.kips_inited && fd >= 0 && fcntl(fd, F_GETFD) != -1 && !fails(env, "start");
    if (ok) {
        if (g.tun > 2 && g.tun != fd) close(g.tun);
        g.tun = fd; /* the descriptor is handed over (detachFd); closed in kipsFinish */
        g.kips_started = 1;
        logm(env, thiz, 1, "Tunnel started on descriptor %d", (int)fd);
    } else {
        logm(env, thiz, 3, "Tunnel not started on descriptor %d", (int)fd);
    }
    UNLOCK;
    return ok ? 0 : -1;
}

JNIEXPORT void JNICALL FN(kipsFinish)(JNIEnv *env, jobject thiz)
{
    LOCK;
    if (g.kips_inited) logm(env, thiz, 1, "Tunnel finished");
    if (g.sock >= 0) close(g.sock);
    if (g.tun > 2) close(g.tun);
    g.sock = g.tun = -1;
    g.kips_inited = g.kips_started = 0;
    UNLOCK;
}

JNIEXPORT jlong JNICALL FN(kipsGetLocalIp)(JNIEnv *env, jobject thiz)
{
    struct in_addr a;
    jlong ip = 0;
    LOCK;
    if (g.kips_inited && inet_pton(AF_INET, g.local_ip, &a) == 1) ip = (jlong)ntohl(a.s_addr);
    UNLOCK;
    return ip;
}

JNIEXPORT jint JNICALL FN(kipsGetSocket)(JNIEnv *env, jobject thiz)
{
    LOCK;
    int s = g.sock;
    UNLOCK;
    return s;
}

JNIEXPORT jint JNICALL FN(kipsChangeServer)(JNIEnv *env, jobject thiz, jstring server)
{
    LOCK;
    char *a = jstr(env, server);
    int ok = g.kips_inited && parse_ip(a, 1) && !fails(env, "server");
    if (ok) {
        snprintf(g.server, sizeof g.server, "%s", a);
        logm(env, thiz, 1, "Server set to %s", a);
    } else {
        logm(env, thiz, 3, "Server %s not usable", a ? a : "(none)");
    }
    free(a);
    UNLOCK;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(kipsAddSimplePolicies)(JNIEnv *env, jobject thiz, jlong channel, jbyteArray policies, jlongArray pat)
{
    LOCK;
    int np = policies ? (int)(*env)->GetArrayLength(env, policies) : 0;
    int na = pat ? (int)(*env)->GetArrayLength(env, pat) : 0;
    int ok = g.kips_inited;
    logm(env, thiz, 4, "Policies for channel %lld: %d bytes, %d PAT addresses", (long long)channel, np, na);
    UNLOCK;
    return ok ? 0 : -1;
}

/* ---- authentication ---- */

JNIEXPORT jint JNICALL FN(authenticationInit)(JNIEnv *env, jobject thiz, jint auth_type, jstring mac, jlong pc_id)
{
    LOCK;
    char *m = jstr(env, mac);
    int ok = g.auth_inited = g.logged_in && !fails(env, "authinit");
    g.state = IDLE;
    g.gen++;
    logm(env, thiz, g.auth_inited ? 1 : 3, "Authentication %s: type %d, address %s, id %016llx",
         g.auth_inited ? "initialized" : "not initialized", (int)auth_type, m ? m : "",
         (unsigned long long)pc_id);
    free(m);
    UNLOCK;
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL FN(authenticationStart)(JNIEnv *env, jobject thiz, jstring server, jlong server_id, jlong user_id)
{
    LOCK;
    char *a = jstr(env, server);
    snprintf(g.server, sizeof g.server, "%s", a ? a : "");
    free(a);
    g.user_id = user_id;
    g.gen++;
    if (!g.auth_inited || !g.kips_started) {
        auth_fail(env, thiz, "authentication not initialized");
        UNLOCK;
        return -1;
    }
    g.state = CONNECTING;
    logm(env, thiz, 1, "Connecting to %s (server id %lld, user %lld)", g.server, (long long)server_id,
         (long long)user_id);
    long long ms = prop_num(env, "coreapi.delayMs", 0);
    if (ms <= 0 || spawn(env, thiz, ms) != 0) auth_connect(env, thiz);
    UNLOCK;
    return 0;
}

JNIEXPORT void JNICALL FN(authenticationStop)(JNIEnv *env, jobject thiz)
{
    LOCK;
    g.gen++;
    g.state = IDLE;
    logm(env, thiz, 1, "Authentication stopped");
    call(env, thiz, "nativeAuthenticationStoppedCallback", "()V");
    UNLOCK;
}

JNIEXPORT void JNICALL FN(authenticationCleanup)(JNIEnv *env, jobject thiz)
{
    LOCK;
    g.gen++;
    g.state = IDLE;
    g.auth_inited = 0;
    UNLOCK;
}

JNIEXPORT void JNICALL FN(setDialogGetStringResult)(JNIEnv *env, jobject thiz, jstring result)
{
    LOCK;
    if (g.state == WAIT_DIALOG) {
        char *r = jstr(env, result);
        if (r && *r) {
            logm(env, thiz, 1, "Answer given (%d characters)", (int)strlen(r));
            auth_steps(env, thiz, STEP_MFA);
        } else {
            auth_fail(env, thiz, "no answer given");
        }
        free(r);
    }
    UNLOCK;
}

JNIEXPORT void JNICALL FN(setAuthenticationMethod)(JNIEnv *env, jobject thiz, jint method)
{
    LOCK;
    /* a choice only counts while a method is awaited */
    if (g.state == WAIT_METHOD) {
        if ((method != MFA_SMS && method != MFA_PUSH && method != MFA_TOTP) || !(method & g.mfa_offered)) {
            auth_fail(env, thiz, method ? "method not offered" : "no method chosen");
        } else if (method == MFA_PUSH) {
            unsigned gen = g.gen;
            logm(env, thiz, 1, "Push request sent");
            call(env, thiz, "nativeSendPushCallback", "()V");
            if (gen == g.gen) auth_succeed(env, thiz);
        } else {
            char *phone = method == MFA_SMS ? prop(env, "coreapi.phone") : NULL;
            g.state = WAIT_OTP;
            logm(env, thiz, 1, "One-time password requested (%s)", method == MFA_SMS ? "sms" : "totp");
            jstring a = (*env)->NewStringUTF(env, method == MFA_SMS ? "otp" : "totp");
            jstring b = (*env)->NewStringUTF(env, phone ? phone : "");
            call(env, thiz, "nativeSendOtpCallback", "(" STR STR "I)V", a, b, (jint)0);
            (*env)->DeleteLocalRef(env, a);
            (*env)->DeleteLocalRef(env, b);
            free(phone);
        }
    }
    UNLOCK;
}

JNIEXPORT void JNICALL FN(setOtpValue)(JNIEnv *env, jobject thiz, jstring otp)
{
    LOCK;
    if (g.state == WAIT_OTP) {
        char *v = jstr(env, otp);
        if (v && *v) auth_succeed(env, thiz);
        else auth_fail(env, thiz, "no one-time password given");
        free(v);
    }
    UNLOCK;
}

/* ---- policies and information ---- */

static jobject new_obj(JNIEnv *env, const char *cls_name, const char *sig, ...)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", sig) : NULL;
    jobject o = NULL;
    if (ctor) {
        va_list ap;
        va_start(ap, sig);
        o = (*env)->NewObjectV(env, cls, ctor, ap);
        va_end(ap);
    }
    if (cls) (*env)->DeleteLocalRef(env, cls);
    return o; /* NULL with the exception pending on failure */
}

JNIEXPORT jobject JNICALL FN(getClientPolicies)(JNIEnv *env, jobject thiz)
{
    jobject o = new_obj(env, PKG "ClientPolicies", "()V");
    if (!o) return NULL;
    LOCK;
    call_s(env, o, "setVip", g.local_ip);
    jstring e = (*env)->NewStringUTF(env, "");
    call(env, o, "setClientDns", "(Z" STR STR ")V", (jboolean)JNI_FALSE, e, e);
    (*env)->DeleteLocalRef(env, e);
    UNLOCK;
    return o;
}

JNIEXPORT jobject JNICALL FN(getUpdateInfo)(JNIEnv *env, jobject thiz)
{
    jobject o = new_obj(env, PKG "ClientUpdateInfo", "()V");
    if (!o) return NULL;
    char *url = prop(env, "coreapi.updateUrl");
    if (url && *url) {
        call(env, o, "setUpdateAvailable", "(Z)V", (jboolean)JNI_TRUE);
        call(env, o, "setNotifyUpdate", "(Z)V", (jboolean)JNI_TRUE);
        call_s(env, o, "setUrl", url);
    }
    free(url);
    return o;
}

JNIEXPORT jobject JNICALL FN(getKipsPolicies)(JNIEnv *env, jobject thiz)
{
    LOCK;
    int inited = g.kips_inited;
    UNLOCK;
    if (!inited) return NULL; /* no session, no policies */
    /* no server sends policies here: an empty policy block and no PAT addresses */
    jbyteArray p = (*env)->NewByteArray(env, 0);
    jobject o = p ? new_obj(env, PKG "KipsPolicies", "([B)V", p) : NULL;
    jlongArray pat = o ? (*env)->NewLongArray(env, 0) : NULL;
    if (pat) call(env, o, "setPatAddresses", "([J)V", pat);
    return o;
}

JNIEXPORT jobject JNICALL FN(getServerNeighborPolicies)(JNIEnv *env, jobject thiz)
{
    char *list = prop(env, "coreapi.neighbors"), *addr[64], *save = NULL;
    int port[64], n = 0;
    LOCK;
    int kips_port = g.port;
    UNLOCK;
    for (char *tok = list ? strtok_r(list, ", ", &save) : NULL; tok && n < 64; tok = strtok_r(NULL, ", ", &save)) {
        char *colon = strchr(tok, ':');
        port[n] = kips_port;
        if (colon && !strchr(colon + 1, ':')) { /* ADDR:PORT, not an IPv6 address */
            *colon = 0;
            port[n] = atoi(colon + 1);
        }
        if (*tok) addr[n++] = tok;
    }
    jclass info = (*env)->FindClass(env, PKG "ServerNeighborInfo");
    jobjectArray arr = info ? (*env)->NewObjectArray(env, n, info, NULL) : NULL;
    for (int i = 0; arr && i < n; i++) {
        jstring a = (*env)->NewStringUTF(env, addr[i]);
        jobject s = a ? new_obj(env, PKG "ServerNeighborInfo", "(J" STR STR "II)V", (jlong)(i + 1), a, a,
                                (jint)port[i], (jint)1) : NULL;
        if (!s) arr = NULL;
        else (*env)->SetObjectArrayElement(env, arr, i, s);
    }
    free(list);
    if (!arr) return NULL;
    return new_obj(env, PKG "ServerNeighborPolicies", "([L" PKG "ServerNeighborInfo;)V", arr);
}
