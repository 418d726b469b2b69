/*
 * Stand-in for the agent's native library (libzenteto.so): a plain stand-in,
 * not the sampler. It implements the native methods of zenteto.Agent from
 * libc, /proc/self and JNI calls back into Java.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <dlfcn.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>

#define EOR "\036"              /* JAM_EOR */
#define EOT "\037"              /* JAM_EOT */

static JavaVM *jvm;
static jint worker_tid;         /* Java id of the thread that ran initvar */
static jint log_level, opt_level;
static int shut_down;

/* thread ids (sorted) seen in the previous thread table round, and its time */
static jlong *prev_ids;
static int prev_n;
static jlong prev_ms;

static jint os_tid(void)
{
    return (jint)syscall(SYS_gettid);
}

/* value of the line starting with key in a /proc file, -1 if missing */
static long long proc_value(const char *path, const char *key)
{
    char line[256];
    long long v = -1;
    size_t n = strlen(key);
    FILE *f = fopen(path, "r");

    if (!f)
        return -1;
    while (fgets(line, sizeof line, f))
        if (strncmp(line, key, n) == 0) {
            v = atoll(line + n);
            break;
        }
    fclose(f);
    return v;
}

/*
 * voluntary + involuntary switches of the whole process; getrusage sums all
 * threads, while /proc/self/status counts the main thread only
 */
static long long ctx_switches(void)
{
    struct rusage ru;

    getrusage(RUSAGE_SELF, &ru);
    return (long long)ru.ru_nvcsw + ru.ru_nivcsw;
}

/* live java.lang.Thread objects; NULL with an exception pending on failure */
static jobjectArray live_threads(JNIEnv *env)
{
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jclass mc = (*env)->FindClass(env, "java/util/Map");
    jclass sc = (*env)->FindClass(env, "java/util/Set");
    jmethodID all = (*env)->GetStaticMethodID(env, tc, "getAllStackTraces",
                                              "()Ljava/util/Map;");
    jmethodID keys = (*env)->GetMethodID(env, mc, "keySet", "()Ljava/util/Set;");
    jmethodID arr = (*env)->GetMethodID(env, sc, "toArray", "()[Ljava/lang/Object;");
    jobject map, set, res;

    map = (*env)->CallStaticObjectMethod(env, tc, all);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    set = (*env)->CallObjectMethod(env, map, keys);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    res = (*env)->CallObjectMethod(env, set, arr);
    return (*env)->ExceptionCheck(env) ? NULL : res;
}

JNIEXPORT jint JNICALL
Java_zenteto_Agent_initvar(JNIEnv *env, jobject self, jint ll, jint ol,
                           jint mb, jint at, jint sh, jstring vend,
                           jstring ver, jstring os, jobject ik, jobject swk,
                           jobjectArray oak, jintArray oaki,
                           jstring appServerName, jstring lib,
                           jstring logFile, jstring jvmIdProp,
                           jint lockInfoLevel, jint dbQuery,
                           jint dbMaxQueryLen, jint getLocalObjectsQuotaPct,
                           jint maxStackDepthQueried,
                           jint maxStackDepthRecorded)
{
    jclass tc = (*env)->FindClass(env, "java/lang/Thread");
    jobject cur = (*env)->CallStaticObjectMethod(env, tc,
        (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;"));

    (*env)->GetJavaVM(env, &jvm);
    worker_tid = (jint)(*env)->CallLongMethod(env, cur,
        (*env)->GetMethodID(env, tc, "getId", "()J"));
    log_level = ll;
    opt_level = ol;
    shut_down = 0;              /* a new agent run (ChangeLib re-init) after SHUTDOWN */
    return 0;
}

JNIEXPORT jint JNICALL
Java_zenteto_Agent_setLogLevel(JNIEnv *env, jclass cls, jint level)
{
    jint old = log_level;

    log_level = level;
    return old;
}

JNIEXPORT jint JNICALL
Java_zenteto_Agent_setOptLevel(JNIEnv *env, jclass cls, jint level)
{
    jint old = opt_level;

    opt_level = level;
    return old;
}

/* non-loopback IPv4 addresses, comma separated */
JNIEXPORT jstring JNICALL
Java_zenteto_Agent_addvips(JNIEnv *env, jclass cls)
{
    struct ifaddrs *ifs, *p;
    char buf[4096] = "", ip[INET_ADDRSTRLEN];

    if (getifaddrs(&ifs) == 0) {
        for (p = ifs; p; p = p->ifa_next) {
            if (!p->ifa_addr || p->ifa_addr->sa_family != AF_INET
                || (p->ifa_flags & IFF_LOOPBACK))
                continue;
            inet_ntop(AF_INET, &((struct sockaddr_in *)p->ifa_addr)->sin_addr,
                      ip, sizeof ip);
            if (strlen(buf) + strlen(ip) + 2 > sizeof buf)
                break;
            if (*buf)
                strcat(buf, ",");
            strcat(buf, ip);
        }
        freeifaddrs(ifs);
    }
    return (*env)->NewStringUTF(env, buf);
}

/* "<cpu ms>" EOT "<context switches>" EOT "^" EOT "<class path>" */
JNIEXPORT jstring JNICALL
Java_zenteto_Agent_getCpuData(JNIEnv *env, jclass cls)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                             "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "java.class.path");
    jstring cp = (*env)->CallStaticObjectMethod(env, sys, gp, key);
    const char *cps;
    struct rusage ru;
    long long ms;
    size_t len;
    char *buf;
    jstring res;

    if ((*env)->ExceptionCheck(env))
        return NULL;
    cps = cp ? (*env)->GetStringUTFChars(env, cp, NULL) : "";
    getrusage(RUSAGE_SELF, &ru);
    ms = (ru.ru_utime.tv_sec + ru.ru_stime.tv_sec) * 1000LL
        + (ru.ru_utime.tv_usec + ru.ru_stime.tv_usec) / 1000;
    len = strlen(cps) + 64;
    buf = malloc(len);
    snprintf(buf, len, "%lld" EOT "%lld" EOT "^" EOT "%s", ms, ctx_switches(), cps);
    if (cp)
        (*env)->ReleaseStringUTFChars(env, cp, cps);
    res = (*env)->NewStringUTF(env, buf);
    free(buf);
    return res;
}

JNIEXPORT jstring JNICALL
Java_zenteto_Agent_getProcessContextSwitchCount(JNIEnv *env, jclass cls)
{
    char buf[32];

    snprintf(buf, sizeof buf, "%lld", ctx_switches());
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jobjectArray JNICALL
Java_zenteto_Agent_getThreadObjects(JNIEnv *env, jclass cls)
{
    return live_threads(env);
}

JNIEXPORT jint JNICALL
Java_zenteto_Agent_getAgentWorkerThreadId(JNIEnv *env, jclass cls)
{
    return worker_tid;
}

JNIEXPORT jlong JNICALL
Java_zenteto_Agent_getCurrentThreadOsId(JNIEnv *env, jclass cls)
{
    return os_tid();
}

static jlong task_io(jint tid, const char *key)
{
    char path[64];

    snprintf(path, sizeof path, "/proc/self/task/%d/io", (int)tid);
    return proc_value(path, key);
}

JNIEXPORT jlong JNICALL
Java_zenteto_Agent_getTotalReadCharPerThread(JNIEnv *env, jclass cls, jint tid)
{
    return task_io(tid, "rchar:");
}

JNIEXPORT jlong JNICALL
Java_zenteto_Agent_getTotalWriteCharPerThread(JNIEnv *env, jclass cls, jint tid)
{
    return task_io(tid, "wchar:");
}

/* open descriptors, not counting the one used to list them */
JNIEXPORT jlong JNICALL
Java_zenteto_Agent_getOpenFileDescriptorInProcess(JNIEnv *env, jclass cls)
{
    DIR *d = opendir("/proc/self/fd");
    struct dirent *e;
    jlong n = 0;

    if (!d)
        return -1;
    while ((e = readdir(d)))
        if (e->d_name[0] != '.' && atoi(e->d_name) != dirfd(d))
            n++;
    closedir(d);
    return n;
}

JNIEXPORT jlong JNICALL
Java_zenteto_Agent_getTotalFileDescriptorInProcess(JNIEnv *env, jclass cls)
{
    struct rlimit rl;

    if (getrlimit(RLIMIT_NOFILE, &rl) != 0)
        return -1;
    return (jlong)rl.rlim_cur;
}

/* ---- dataFromNative: the thread table ---- */

static jlong now_ms(void)
{
    struct timespec ts;

    clock_gettime(CLOCK_REALTIME, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int cmp_id(const void *a, const void *b)
{
    jlong x = *(const jlong *)a, y = *(const jlong *)b;

    return x < y ? -1 : x > y;
}

static int has_id(const jlong *ids, int n, jlong id)
{
    return n > 0 && bsearch(&id, ids, n, sizeof id, cmp_id) != NULL;
}

static jstring fail(JNIEnv *env, const char *what)
{
    char msg[128];

    (*env)->ExceptionClear(env);
    snprintf(msg, sizeof msg, "Thread Table error: Java exception in %s", what);
    return (*env)->NewStringUTF(env, msg);
}

/* zenteto.ExtDataProviders through the class loader of Agent */
static jclass ext_class(JNIEnv *env, jclass agent)
{
    jclass cc = (*env)->FindClass(env, "java/lang/Class");
    jclass lc = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID gcl = (*env)->GetMethodID(env, cc, "getClassLoader",
                                        "()Ljava/lang/ClassLoader;");
    jmethodID load = (*env)->GetMethodID(env, lc, "loadClass",
                                         "(Ljava/lang/String;)Ljava/lang/Class;");
    jobject loader = (*env)->CallObjectMethod(env, agent, gcl);
    jclass ext;

    if ((*env)->ExceptionCheck(env))
        return NULL;
    if (!loader)
        ext = (*env)->FindClass(env, "zenteto/ExtDataProviders");
    else
        ext = (*env)->CallObjectMethod(env, loader, load,
                                       (*env)->NewStringUTF(env, "zenteto.ExtDataProviders"));
    return (*env)->ExceptionCheck(env) ? NULL : ext;
}

/* "Thread Table" EOR, the getData text, EOT */
static jstring reply(JNIEnv *env, jstring data)
{
    const char *s = data ? (*env)->GetStringUTFChars(env, data, NULL) : "";
    size_t len = strlen(s) + 32;
    char *buf = malloc(len);
    jstring res;

    snprintf(buf, len, "Thread Table" EOR "%s" EOT, s);
    if (data)
        (*env)->ReleaseStringUTFChars(env, data, s);
    res = (*env)->NewStringUTF(env, buf);
    free(buf);
    return res;
}

static jstring thread_table(JNIEnv *env, jclass agent, const char *req)
{
    jclass ext, tc, oc, sc;
    jmethodID m, getid;
    jlongArray bci, trt;
    jobjectArray all, thr, lrt;
    jobject t;
    jstring s, data;
    jlong *bids = NULL, *tid, *ids, *times, now;
    int i, k, n, nb = 0, pass;
    char buf[32];

    if (!(ext = ext_class(env, agent)))
        return fail(env, "loadClass");
    if (strncmp(req, "82|", 3) == 0) {
        m = (*env)->GetStaticMethodID(env, ext, "setPollOrTrace", "(Z)V");
        if (m)
            (*env)->CallStaticVoidMethod(env, ext, m, JNI_TRUE);
        if ((*env)->ExceptionCheck(env))
            return fail(env, "setPollOrTrace");
    }
    m = (*env)->GetStaticMethodID(env, ext, "getBciActiveThreadIDs", "()[J");
    bci = m ? (*env)->CallStaticObjectMethod(env, ext, m) : NULL;
    if ((*env)->ExceptionCheck(env))
        return fail(env, "getBciActiveThreadIDs");
    if (!(all = live_threads(env)))
        return fail(env, "getAllStackTraces");
    n = (*env)->GetArrayLength(env, all);
    tc = (*env)->FindClass(env, "java/lang/Thread");
    getid = (*env)->GetMethodID(env, tc, "getId", "()J");
    tid = malloc((n + 1) * sizeof *tid);
    for (i = 0; i < n; i++) {
        t = (*env)->GetObjectArrayElement(env, all, i);
        tid[i] = (*env)->CallLongMethod(env, t, getid);
        if ((*env)->ExceptionCheck(env)) {
            free(tid);
            return fail(env, "Thread.getId");
        }
        (*env)->DeleteLocalRef(env, t);
    }
    if (bci) {
        nb = (*env)->GetArrayLength(env, bci);
        bids = malloc((nb + 1) * sizeof *bids);
        (*env)->GetLongArrayRegion(env, bci, 0, nb, bids);
        qsort(bids, nb, sizeof *bids, cmp_id);
    }

    oc = (*env)->FindClass(env, "java/lang/Object");
    sc = (*env)->FindClass(env, "java/lang/String");
    thr = (*env)->NewObjectArray(env, n, oc, NULL);
    lrt = (*env)->NewObjectArray(env, n, sc, NULL);
    trt = (*env)->NewLongArray(env, n);
    ids = malloc((n + 1) * sizeof *ids);
    times = malloc((n + 1) * sizeof *times);
    now = now_ms();

    /* BCI-active threads first, then the others */
    for (k = 0, pass = 0; pass < 2; pass++)
        for (i = 0; i < n; i++) {
            if (has_id(bids, nb, tid[i]) != (pass == 0))
                continue;
            t = (*env)->GetObjectArrayElement(env, all, i);
            (*env)->SetObjectArrayElement(env, thr, k, t);
            (*env)->DeleteLocalRef(env, t);
            if (has_id(prev_ids, prev_n, tid[i])) {
                snprintf(buf, sizeof buf, "%lld", (long long)prev_ms);
                s = (*env)->NewStringUTF(env, buf);
                (*env)->SetObjectArrayElement(env, lrt, k, s);
                (*env)->DeleteLocalRef(env, s);
            }
            ids[k] = tid[i];
            times[k++] = now;
        }
    (*env)->SetLongArrayRegion(env, trt, 0, n, times);
    free(bids);
    free(tid);
    free(times);

    /* this round becomes the previous one */
    qsort(ids, n, sizeof *ids, cmp_id);
    free(prev_ids);
    prev_ids = ids;
    prev_n = n;
    prev_ms = now;

    m = (*env)->GetStaticMethodID(env, ext, "getData",
            "([Ljava/lang/Object;[J[Ljava/lang/String;I)Ljava/lang/String;");
    data = m ? (*env)->CallStaticObjectMethod(env, ext, m, thr, trt, lrt, n) : NULL;
    if ((*env)->ExceptionCheck(env))
        return fail(env, "getData");
    return reply(env, data);
}

JNIEXPORT jstring JNICALL
Java_zenteto_Agent_dataFromNative(JNIEnv *env, jclass cls, jstring request)
{
    const char *req;
    jstring res = NULL;

    if (shut_down)
        return NULL;
    req = (*env)->GetStringUTFChars(env, request, NULL);
    if (strcmp(req, "SHUTDOWN") == 0) {
        shut_down = 1;
    } else if ((*env)->PushLocalFrame(env, 32) == 0) {
        res = (*env)->PopLocalFrame(env, thread_table(env, cls, req));
    }
    (*env)->ReleaseStringUTFChars(env, request, req);
    return res;
}

/* ---- loadJavaAgent: Agent_OnAttach of the JDK's libinstrument ---- */

typedef jint (*on_attach_fn)(JavaVM *, char *, void *);

JNIEXPORT jint JNICALL
Java_zenteto_Agent_loadJavaAgent(JNIEnv *env, jclass cls, jstring payload)
{
    Dl_info di;
    char path[4096], *slash;
    void *lib;
    on_attach_fn on_attach;
    const char *arg;
    jint rc;

    /* the JNI functions live in libjvm.so; libinstrument.so is one dir up */
    if (!dladdr((void *)(*env)->GetVersion, &di) || !di.dli_fname
        || !(slash = strrchr(strcpy(path, di.dli_fname), '/')))
        return -1;
    strcpy(slash, "/../libinstrument.so");
    if (!(lib = dlopen(path, RTLD_NOW))
        || !(on_attach = (on_attach_fn)dlsym(lib, "Agent_OnAttach")))
        return -1;
    if (!jvm)
        (*env)->GetJavaVM(env, &jvm);
    arg = (*env)->GetStringUTFChars(env, payload, NULL);
    rc = on_attach(jvm, (char *)arg, NULL);
    (*env)->ReleaseStringUTFChars(env, payload, arg);
    return rc;
}
