/*
 * Stand-in for the native library "jawGateware" behind com.melmelio.jawGateware.jawGatewareJNI
 * (the SWIG binding of the Gateware framework, whose .so is not in the tree). It implements the
 * natives the app reaches and the SWIG director upcalls into
 * Java; sim.c holds the simulated Wi-Fi devices, bridges, L4H cloud and provisioning.
 *
 * - Handlers, observers and requests are C structs handed to Java as jlong. Java owns them
 *   (memOwn); delete_* only drops Java's reference, the struct is freed once no queued task uses
 *   it, so a handler can be deleted from inside its own StopCallback.
 * - One event thread (attached as a daemon) runs every request, observe and timer and makes every
 *   upcall, in order; calls from Java only queue work, so Java may call back in from an upcall.
 * - A GWRequestResponse lives only during its upcall.
 * - The files dir comes from ActivityThread.currentApplication().getFilesDir() (the current
 *   directory when there is no application). ConfigPath.ini [Path] Config= (default ".") names
 *   the directory, relative to the files dir, where the handler's config file ("Gateware.ini")
 *   is read; without it Start answers StartCallback(kGWError_InvalidState).
 *   Gateware.ini: [Gateware] Providers= (comma list; Register of another name fails; absent =
 *   any), [Simulator] Devices= (optional JSON file, relative to the files dir, replacing the
 *   built-in device table).
 * The plain-C awGW* API, awGWGetRegistrableModuleList and the unused setters are not provided:
 * nothing in the app calls them, and JNI binds natives only on first call.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include "gateware.h"

#define FN(name) JNICALL Java_com_melmelio_jawGateware_jawGatewareJNI_##name

enum { ST_READY, ST_STARTING, ST_RUNNING, ST_STOPPING, ST_STOPPED, ST_TERMINATED };
enum { ERR_NONE = 0, ERR_INVALID_STATE = 1 };

typedef struct Observer { jweak self; int refs, deleted; } Observer;

struct Handler {
    jweak self;
    int refs, deleted, state, all, cfgOk;
    Observer *obs;
    J *registered, *available, *observed;
    char *devicesFile;
    Handler *next;
};

typedef struct Request { jweak self; int refs, deleted; long long uid; Handler *h; } Request;

typedef struct GWRequestResponse {
    long long uniqueID;
    int status;
    char *bodyReq, *resultString, *directiveReq, *uriReq;
    void *handler, *requestContext;
} GWRequestResponse;

enum { T_START, T_STOP, T_OBSERVE, T_REQUEST, T_EVENT, T_TIMER };
typedef struct Task {
    long long due;
    int kind, n;
    Handler *h;
    Request *r;
    char *a, *b, *c;
    struct Task *next;
} Task;

static JavaVM *jvm;
static jclass jniClass;
static jmethodID midStart, midStop, midObserve, midRequest;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static Task *queue;
static Handler *handlers;
static long long lastUid;
static int threadStarted;
static char filesDir[1024];

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}


/* ---- reference counts (under mu) ---- */
static void handler_unref(Handler *h) {
    if (--h->refs > 0) return;
    for (Handler **p = &handlers; *p; p = &(*p)->next) if (*p == h) { *p = h->next; break; }
    j_free(h->registered); j_free(h->available); j_free(h->observed);
    free(h->devicesFile);
    free(h);
}
static void observer_unref(Observer *o) { if (--o->refs == 0) free(o); }
static void request_unref(Request *r) {
    if (--r->refs > 0) return;
    if (r->h) handler_unref(r->h);
    free(r);
}

static void task_free(Task *t) {
    if (t->h) handler_unref(t->h);
    if (t->r) request_unref(t->r);
    free(t->a); free(t->b); free(t->c); free(t);
}

/* Queues a task (under mu), after every task due at the same time. */
static void push(Task *t) {
    Task **p = &queue;
    while (*p && (*p)->due <= t->due) p = &(*p)->next;
    t->next = *p;
    *p = t;
    pthread_cond_signal(&cv);
}

static Task *task(int kind, Handler *h, Request *r, int delay) {
    Task *t = calloc(1, sizeof(Task));
    t->kind = kind;
    t->due = now_ms() + delay;
    if ((t->h = h)) h->refs++;
    if ((t->r = r)) r->refs++;
    return t;
}

/* ---- called by sim.c on the event thread ---- */
void gw_send(Handler *h, J *event) {
    char *text = j_dump(event);
    pthread_mutex_lock(&mu);
    Task *t = task(T_EVENT, h, NULL, 0);
    t->a = text;
    push(t);
    pthread_mutex_unlock(&mu);
}

void gw_publish(const char *path, J *event) {
    pthread_mutex_lock(&mu);
    Handler *list[64];
    int n = 0;
    for (Handler *h = handlers; h && n < 64; h = h->next) {
        if (h->state != ST_RUNNING) continue;
        for (J *p = h->observed ? h->observed->c : NULL; p; p = p->next) {
            if (!strcmp(p->s, path)) { list[n++] = h; h->refs++; break; }
        }
    }
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++) gw_send(list[i], event);
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n; i++) handler_unref(list[i]);
    pthread_mutex_unlock(&mu);
}

void gw_after(int ms, int id) {
    pthread_mutex_lock(&mu);
    Task *t = task(T_TIMER, NULL, NULL, ms);
    t->n = id;
    push(t);
    pthread_mutex_unlock(&mu);
}

int gw_provider_enabled(Handler *h, const char *provider) {
    if (h->all) return 1;
    for (J *p = h->registered ? h->registered->c : NULL; p; p = p->next) if (!strcmp(p->s, provider)) return 1;
    return 0;
}

/* ---- event thread ---- */
static jobject local(JNIEnv *env, jweak w, int deleted) {
    pthread_mutex_lock(&mu);
    jobject o = (!deleted && w) ? (*env)->NewLocalRef(env, w) : NULL;
    pthread_mutex_unlock(&mu);
    return o;
}

static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

static void run(JNIEnv *env, Task *t) {
    Handler *h = t->h;
    jobject self;
    switch (t->kind) {
    case T_START: {
        int err = h->cfgOk ? ERR_NONE : ERR_INVALID_STATE;
        if (h->cfgOk) sim_init(filesDir, h->devicesFile);
        pthread_mutex_lock(&mu);
        h->state = h->cfgOk ? ST_RUNNING : ST_READY;
        pthread_mutex_unlock(&mu);
        if (!h->cfgOk) fprintf(stderr, "jawGateware: no config file, start refused\n");
        if ((self = local(env, h->self, h->deleted))) {
            (*env)->CallStaticVoidMethod(env, jniClass, midStart, self, (jint) err);
            check(env);
            (*env)->DeleteLocalRef(env, self);
        }
        break;
    }
    case T_STOP:
        pthread_mutex_lock(&mu);
        h->state = ST_STOPPED;
        j_free(h->observed);
        h->observed = NULL;
        pthread_mutex_unlock(&mu);
        if ((self = local(env, h->self, h->deleted))) {
            (*env)->CallStaticVoidMethod(env, jniClass, midStop, self);
            check(env);
            (*env)->DeleteLocalRef(env, self);
        }
        break;
    case T_OBSERVE:
        if (h->state == ST_RUNNING) sim_observe(h, t->a);
        break;
    case T_TIMER:
        sim_timer(t->n);
        break;
    case T_EVENT: {
        Observer *o = h->obs;
        if (h->state != ST_RUNNING || !o) break;
        GWRequestResponse resp = { 0, 200, NULL, t->a, NULL, NULL, h, NULL };
        if ((self = local(env, o->self, o->deleted))) {
            (*env)->CallStaticVoidMethod(env, jniClass, midObserve, self, (jlong) (intptr_t) &resp);
            check(env);
            (*env)->DeleteLocalRef(env, self);
        }
        break;
    }
    case T_REQUEST: {
        Reply rep;
        if (h->state == ST_RUNNING) rep = sim_request(h, t->a, t->b, t->c);
        else { rep.status = 503; rep.body = strdup("{\"message\":\"gateware is not running\"}"); }
        GWRequestResponse resp = { t->r->uid, rep.status, t->c, rep.body, t->a, t->b, h, NULL };
        if ((self = local(env, t->r->self, t->r->deleted))) {
            (*env)->CallStaticVoidMethod(env, jniClass, midRequest, self, (jlong) (intptr_t) &resp);
            check(env);
            (*env)->DeleteLocalRef(env, self);
        }
        free(rep.body);
        break;
    }
    }
}

static void *loop(void *arg) {
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "jawGateware", NULL };
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args);
    (*env)->PushLocalFrame(env, 64);
    pthread_mutex_lock(&mu);
    for (;;) {
        if (!queue) { pthread_cond_wait(&cv, &mu); continue; }
        long long wait = queue->due - now_ms();
        if (wait > 0) {
            struct timespec ts;
            clock_gettime(CLOCK_REALTIME, &ts);
            ts.tv_sec += wait / 1000;
            ts.tv_nsec += (wait % 1000) * 1000000;
            if (ts.tv_nsec >= 1000000000) { ts.tv_sec++; ts.tv_nsec -= 1000000000; }
            pthread_cond_timedwait(&cv, &mu, &ts);
            continue;
        }
        Task *t = queue;
        queue = t->next;
        pthread_mutex_unlock(&mu);
        run(env, t);
        (*env)->PopLocalFrame(env, NULL);
        (*env)->PushLocalFrame(env, 64);
        pthread_mutex_lock(&mu);
        task_free(t);
    }
    return NULL;
}

/* ---- config ---- */
static char *ini_get(const char *path, const char *section, const char *key) {
    FILE *f = fopen(path, "r");
    if (!f) return NULL;
    char line[1024], cur[256] = "", *result = NULL;
    while (!result && fgets(line, sizeof line, f)) {
        char *s = line, *e;
        while (*s == ' ' || *s == '\t') s++;
        for (e = s + strlen(s); e > s && (e[-1] == '\n' || e[-1] == '\r' || e[-1] == ' ' || e[-1] == '\t'); ) *--e = 0;
        if (*s == ';' || *s == '#' || !*s) continue;
        if (*s == '[') { snprintf(cur, sizeof cur, "%.*s", (int) strcspn(s + 1, "]"), s + 1); continue; }
        char *eq = strchr(s, '=');
        if (!eq || strcasecmp(cur, section)) continue;
        char *k = s, *ke = eq;
        while (ke > k && (ke[-1] == ' ' || ke[-1] == '\t')) ke--;
        *ke = 0;
        char *v = eq + 1;
        while (*v == ' ' || *v == '\t') v++;
        if (!strcasecmp(k, key)) result = strdup(v);
    }
    fclose(f);
    return result;
}

static void resolve_files_dir(JNIEnv *env) {
    if (filesDir[0]) return;
    jclass at = (*env)->FindClass(env, "android/app/ActivityThread");
    if (at) {
        jmethodID cur = (*env)->GetStaticMethodID(env, at, "currentApplication", "()Landroid/app/Application;");
        jobject app = cur ? (*env)->CallStaticObjectMethod(env, at, cur) : NULL;
        if (app && !(*env)->ExceptionCheck(env)) {
            jclass ctx = (*env)->GetObjectClass(env, app);
            jobject dir = (*env)->CallObjectMethod(env, app, (*env)->GetMethodID(env, ctx, "getFilesDir", "()Ljava/io/File;"));
            if (dir && !(*env)->ExceptionCheck(env)) {
                jclass fc = (*env)->GetObjectClass(env, dir);
                jstring p = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, fc, "getAbsolutePath", "()Ljava/lang/String;"));
                if (p) {
                    const char *c = (*env)->GetStringUTFChars(env, p, NULL);
                    snprintf(filesDir, sizeof filesDir, "%s", c);
                    (*env)->ReleaseStringUTFChars(env, p, c);
                }
            }
        }
    }
    (*env)->ExceptionClear(env);
    if (!filesDir[0] && !getcwd(filesDir, sizeof filesDir)) strcpy(filesDir, ".");
}

static J *split(const char *list) {
    J *a = j_new(J_ARR);
    if (!list) return a;
    char *copy = strdup(list), *save = NULL;
    for (char *t = strtok_r(copy, ",", &save); t; t = strtok_r(NULL, ",", &save)) {
        while (*t == ' ') t++;
        char *e = t + strlen(t);
        while (e > t && e[-1] == ' ') *--e = 0;
        if (*t) j_add(a, j_str(t));
    }
    free(copy);
    return a;
}

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* ---- natives ---- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { jvm = vm; return JNI_VERSION_1_6; }

JNIEXPORT void FN(swig_1module_1init)(JNIEnv *env, jclass cls) {
    jniClass = (*env)->NewGlobalRef(env, cls);
    midStart = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CGWHandler_StartCallback", "(Lcom/melmelio/jawGateware/CGWHandler;I)V");
    midStop = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CGWHandler_StopCallback", "(Lcom/melmelio/jawGateware/CGWHandler;)V");
    midObserve = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CGWObserver_ObserveCallback", "(Lcom/melmelio/jawGateware/CGWObserver;J)V");
    midRequest = (*env)->GetStaticMethodID(env, cls, "SwigDirector_CGWRequest_RequestCallback", "(Lcom/melmelio/jawGateware/CGWRequest;J)V");
    pthread_mutex_lock(&mu);
    if (!threadStarted) {
        pthread_t th;
        threadStarted = pthread_create(&th, NULL, loop, NULL) == 0;
        if (threadStarted) pthread_detach(th);
    }
    pthread_mutex_unlock(&mu);
}

#define CONST_INT(name, v) JNIEXPORT jint FN(name##_1get)(JNIEnv *e, jclass c) { return v; }
#define CONST_STR(name, v) JNIEXPORT jstring FN(name##_1get)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, v); }
CONST_INT(kCGWHandlerState_1Ready, ST_READY)
CONST_INT(kCGWHandlerState_1Starting, ST_STARTING)
CONST_INT(kCGWHandlerState_1Running, ST_RUNNING)
CONST_INT(kCGWHandlerState_1Stopping, ST_STOPPING)
CONST_INT(kCGWHandlerState_1Stopped, ST_STOPPED)
CONST_INT(kCGWHandlerState_1Terminated, ST_TERMINATED)
CONST_INT(kGWError_1None, ERR_NONE)
CONST_INT(kGWError_1InvalidState, ERR_INVALID_STATE)
CONST_STR(kGWGatewareMode_1Locator, "locator")
CONST_STR(kGWGatewareMode_1Bound, "bound")
CONST_STR(kGWGatewareMode_1Remote, "remote")
CONST_STR(kGWGatewareMode_1Cloud, "cloud")
CONST_STR(kGWGatewareConfig_1Locator, "{\"mode\":\"locator\"}")
CONST_STR(kGWGatewareConfig_1Bound, "{\"mode\":\"bound\"}")
CONST_STR(kGWGatewareConfig_1BoundAndGateware, "{\"mode\":\"bound\",\"gateware\":true}")
CONST_STR(kGWGatewareConfig_1RemoteLocalHost, "{\"mode\":\"remote\",\"remote\":{\"location\":\"http://127.0.0.1:8080\",\"messagePort\":8081}}")
CONST_STR(kGWGatewareConfig_1Cloud, "{\"mode\":\"cloud\"}")
CONST_STR(kGWIni_1Section_1SSLData, "SSLData")
CONST_STR(kGWIni_1Key_1ClientCert, "ClientCert")
CONST_STR(kGWIni_1Key_1ClientKey, "ClientKey")
CONST_STR(kGWIni_1Key_1CACert, "CACert")
CONST_STR(kGWIni_1Default_1ClientCert, "client-cert.pem")
CONST_STR(kGWIni_1Default_1ClientKey, "client-key.pem")
CONST_STR(kGWIni_1Default_1CACert, "ca-cert.pem")

static jlong new_handler(JNIEnv *env, jstring name, jstring cfgFile, jstring params) {
    Handler *h = calloc(1, sizeof(Handler));
    char path[2048], *cfg = jstr(env, cfgFile);
    resolve_files_dir(env);
    snprintf(path, sizeof path, "%s/ConfigPath.ini", filesDir);
    char *cfgDir = ini_get(path, "Path", "Config");
    if (cfg && cfg[0] == '/') snprintf(path, sizeof path, "%s", cfg);
    else snprintf(path, sizeof path, "%s/%s/%s", filesDir, cfgDir ? cfgDir : ".", cfg ? cfg : "Gateware.ini");
    h->cfgOk = access(path, R_OK) == 0;
    char *providers = ini_get(path, "Gateware", "Providers");
    h->available = providers ? split(providers) : NULL;
    h->devicesFile = ini_get(path, "Simulator", "Devices");
    h->registered = j_new(J_ARR);
    h->refs = 1;
    free(providers); free(cfgDir); free(cfg);
    pthread_mutex_lock(&mu);
    h->next = handlers;
    handlers = h;
    pthread_mutex_unlock(&mu);
    return (jlong) (intptr_t) h;
}

JNIEXPORT jlong FN(new_1CGWHandler_1_1SWIG_11)(JNIEnv *env, jclass c, jstring n, jstring f, jstring p) { return new_handler(env, n, f, p); }
JNIEXPORT jlong FN(new_1CGWHandler_1_1SWIG_10)(JNIEnv *env, jclass c, jstring n, jstring f, jstring p, jstring pass) { return new_handler(env, n, f, p); }

JNIEXPORT void FN(CGWHandler_1director_1connect)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean own, jboolean weak) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (h) h->self = (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void FN(CGWHandler_1change_1ownership)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean take) {}

JNIEXPORT void FN(delete_1CGWHandler)(JNIEnv *env, jclass c, jlong ptr) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return;
    pthread_mutex_lock(&mu);
    h->deleted = 1;
    h->state = ST_TERMINATED;
    if (h->self) (*env)->DeleteWeakGlobalRef(env, h->self);
    h->self = NULL;
    if (h->obs) { observer_unref(h->obs); h->obs = NULL; }
    handler_unref(h);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint FN(CGWHandler_1GetState)(JNIEnv *env, jclass c, jlong ptr, jobject o) { return ((Handler *) (intptr_t) ptr)->state; }
JNIEXPORT jlong FN(CGWHandler_1GetGWHandler)(JNIEnv *env, jclass c, jlong ptr, jobject o) { return ptr; }

static int in_list(J *list, const char *s) {
    for (J *p = list ? list->c : NULL; p; p = p->next) if (!strcmp(p->s, s)) return 1;
    return 0;
}

JNIEXPORT jboolean FN(CGWHandler_1Register)(JNIEnv *env, jclass c, jlong ptr, jobject o, jstring name) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return JNI_FALSE;
    char *n = jstr(env, name);
    int ok = n && h->state == ST_READY && (!h->available || !strcmp(n, "ExtraResources") || in_list(h->available, n));
    if (ok && !in_list(h->registered, n)) j_add(h->registered, j_str(n));
    free(n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(CGWHandler_1RegisterAll)(JNIEnv *env, jclass c, jlong ptr, jobject o) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return JNI_FALSE;
    if (h->state != ST_READY) return JNI_FALSE;
    if (h->available) { j_free(h->registered); h->registered = j_dup(h->available); j_add(h->registered, j_str("ExtraResources")); }
    else h->all = 1;
    return JNI_TRUE;
}

JNIEXPORT jint FN(CGWHandler_1Start)(JNIEnv *env, jclass c, jlong ptr, jobject o, jlong obsPtr, jobject obs) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return ERR_INVALID_STATE;
    pthread_mutex_lock(&mu);
    int ok = h->state == ST_READY || h->state == ST_STOPPED;
    if (ok) {
        h->state = ST_STARTING;
        if (h->obs) observer_unref(h->obs);
        if ((h->obs = (Observer *) (intptr_t) obsPtr)) h->obs->refs++;
        push(task(T_START, h, NULL, 0));
    }
    pthread_mutex_unlock(&mu);
    return ok ? ERR_NONE : ERR_INVALID_STATE;
}

JNIEXPORT jint FN(CGWHandler_1Stop)(JNIEnv *env, jclass c, jlong ptr, jobject o) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return ERR_INVALID_STATE;
    pthread_mutex_lock(&mu);
    int ok = h->state == ST_RUNNING;
    if (ok) { h->state = ST_STOPPING; push(task(T_STOP, h, NULL, 0)); }
    pthread_mutex_unlock(&mu);
    return ok ? ERR_NONE : ERR_INVALID_STATE;
}

JNIEXPORT void FN(CGWHandler_1RequestObserve)(JNIEnv *env, jclass c, jlong ptr, jobject o, jstring path) {
    Handler *h = (Handler *) (intptr_t) ptr;
    if (!h) return;
    char *p = jstr(env, path);
    if (!p) return;
    pthread_mutex_lock(&mu);
    if (!h->observed) h->observed = j_new(J_ARR);
    if (!in_list(h->observed, p)) j_add(h->observed, j_str(p));
    Task *t = task(T_OBSERVE, h, NULL, 0);
    t->a = p;
    push(t);
    pthread_mutex_unlock(&mu);
}

static void request(JNIEnv *env, const char *method, jlong ptr, jstring uri, jstring body, jlong reqPtr) {
    Handler *h = (Handler *) (intptr_t) ptr;
    Request *r = (Request *) (intptr_t) reqPtr;
    if (!h || !r) return;
    pthread_mutex_lock(&mu);
    Task *t = task(T_REQUEST, h, r, 0);
    t->a = strdup(method);
    t->b = jstr(env, uri);
    t->c = jstr(env, body);
    if (!t->b) t->b = strdup("");
    push(t);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(CGWHandler_1RequestGET)(JNIEnv *env, jclass c, jlong p, jobject o, jstring u, jstring b, jlong r, jobject ro) { request(env, "GET", p, u, b, r); }
JNIEXPORT void FN(CGWHandler_1RequestPUT)(JNIEnv *env, jclass c, jlong p, jobject o, jstring u, jstring b, jlong r, jobject ro) { request(env, "PUT", p, u, b, r); }
JNIEXPORT void FN(CGWHandler_1RequestPOST)(JNIEnv *env, jclass c, jlong p, jobject o, jstring u, jstring b, jlong r, jobject ro) { request(env, "POST", p, u, b, r); }

/* The base StartCallback/StopCallback of a handler that Java does not override: nothing to do. */
JNIEXPORT void FN(CGWHandler_1StartCallback)(JNIEnv *env, jclass c, jlong p, jobject o, jint e) {}
JNIEXPORT void FN(CGWHandler_1StartCallbackSwigExplicitCGWHandler)(JNIEnv *env, jclass c, jlong p, jobject o, jint e) {}
JNIEXPORT void FN(CGWHandler_1StopCallback)(JNIEnv *env, jclass c, jlong p, jobject o) {}
JNIEXPORT void FN(CGWHandler_1StopCallbackSwigExplicitCGWHandler)(JNIEnv *env, jclass c, jlong p, jobject o) {}

/* ---- observer ---- */
JNIEXPORT jlong FN(new_1CGWObserver)(JNIEnv *env, jclass c) {
    Observer *o = calloc(1, sizeof(Observer));
    o->refs = 1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void FN(CGWObserver_1director_1connect)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean own, jboolean weak) {
    Observer *o = (Observer *) (intptr_t) ptr;
    if (o) o->self = (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void FN(CGWObserver_1change_1ownership)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean take) {}

JNIEXPORT void FN(delete_1CGWObserver)(JNIEnv *env, jclass c, jlong ptr) {
    Observer *o = (Observer *) (intptr_t) ptr;
    if (!o) return;
    pthread_mutex_lock(&mu);
    o->deleted = 1;
    if (o->self) (*env)->DeleteWeakGlobalRef(env, o->self);
    o->self = NULL;
    observer_unref(o);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void FN(CGWObserver_1ObserveCallback)(JNIEnv *env, jclass c, jlong p, jobject o, jlong r, jobject ro) {}
JNIEXPORT void FN(CGWObserver_1ObserveCallbackSwigExplicitCGWObserver)(JNIEnv *env, jclass c, jlong p, jobject o, jlong r, jobject ro) {}

/* ---- request ---- */
JNIEXPORT jlong FN(new_1CGWRequest)(JNIEnv *env, jclass c, jlong hPtr, jobject h) {
    Request *r = calloc(1, sizeof(Request));
    pthread_mutex_lock(&mu);
    r->refs = 1;
    r->uid = ++lastUid;
    if ((r->h = (Handler *) (intptr_t) hPtr)) r->h->refs++;
    pthread_mutex_unlock(&mu);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void FN(CGWRequest_1director_1connect)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean own, jboolean weak) {
    Request *r = (Request *) (intptr_t) ptr;
    if (r) r->self = (*env)->NewWeakGlobalRef(env, obj);
}

JNIEXPORT void FN(CGWRequest_1change_1ownership)(JNIEnv *env, jclass c, jobject obj, jlong ptr, jboolean take) {}

JNIEXPORT void FN(delete_1CGWRequest)(JNIEnv *env, jclass c, jlong ptr) {
    Request *r = (Request *) (intptr_t) ptr;
    if (!r) return;
    pthread_mutex_lock(&mu);
    r->deleted = 1;
    if (r->self) (*env)->DeleteWeakGlobalRef(env, r->self);
    r->self = NULL;
    request_unref(r);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jlong FN(CGWRequest_1GetUniqueID)(JNIEnv *env, jclass c, jlong ptr, jobject o) { return ((Request *) (intptr_t) ptr)->uid; }
JNIEXPORT void FN(CGWRequest_1RequestCallback)(JNIEnv *env, jclass c, jlong p, jobject o, jlong r, jobject ro) {}
JNIEXPORT void FN(CGWRequest_1RequestCallbackSwigExplicitCGWRequest)(JNIEnv *env, jclass c, jlong p, jobject o, jlong r, jobject ro) {}

/* ---- response (valid only during its upcall) ---- */
#define RESP(p) ((GWRequestResponse *) (intptr_t) (p))
JNIEXPORT jlong FN(GWRequestResponse_1uniqueID_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? RESP(p)->uniqueID : 0; }
JNIEXPORT jint FN(GWRequestResponse_1status_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? RESP(p)->status : 0; }
#define RESP_STR(field) JNIEXPORT jstring FN(GWRequestResponse_1##field##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
    return (p && RESP(p)->field) ? (*env)->NewStringUTF(env, RESP(p)->field) : NULL; }
RESP_STR(resultString)
RESP_STR(bodyReq)
RESP_STR(uriReq)
RESP_STR(directiveReq)
