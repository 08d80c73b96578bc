/*
 * Stand-in for the Windows native library "serveradminnative" of the server-admin library
 * (Service and WindowsUtils of com.dorviza.server.serveradmin.server), which is not in the tree
 * and needs the Windows service control manager, registry and logon. It has the same native
 * methods, but keeps the services, registry values and user accounts as plain text in the file
 * that the system property serveradminnative.state names (default serveradminnative.txt in the
 * working folder). The file is read at each call and written back after each change, one entry
 * a line, fields separated by tabs:
 *
 *   service   host  name  status  starttype  displayname  binarypath  startname  password
 *   registry  hkey  subkey  valuename  value
 *   user      domain  name  password  groups
 *
 * host and domain "." mean this machine; status is a Service.ServiceStatus name (STOPPED,
 * RUNNING, ...), starttype a Service.ServiceConfig.StartType name, hkey a WindowsUtils.HKEY name,
 * groups a comma-separated list (Administrators, BGAdministrators). Other lines are kept as
 * they are. The build compiles this file into libserveradminnative.so beside the classes of the
 * module stubs, where NativeLib finds it on the class path.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>

#define PKG "com/dorviza/server/serveradmin/server/"
#define MAXF 10

typedef struct { char *f[MAXF]; int n; } TLine;
typedef struct { TLine *l; int n; char *path; } TState;

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

static const char *sStatus[] = { "STOPPED", "START_PENDING", "STOP_PENDING", "RUNNING",
                                 "CONTINUE_PENDING", "PAUSE_PENDING", "PAUSED" };
static const struct { unsigned int code; const char *name; } sHKeys[] = {
    { 0x80000000u, "HKEY_CLASSES_ROOT" }, { 0x80000001u, "HKEY_CURRENT_USER" },
    { 0x80000002u, "HKEY_LOCAL_MACHINE" }, { 0x80000003u, "HKEY_USERS" },
    { 0x80000004u, "HKEY_PERFORMANCE_DATA" }, { 0x80000050u, "HKEY_PERFORMANCE_TEXT" },
    { 0x80000060u, "HKEY_PERFORMANCE_NLSTEXT" }, { 0x80000005u, "HKEY_CURRENT_CONFIG" },
    { 0x80000006u, "HKEY_DYN_DATA" } };

/* ------------------------------------------------------------------ errors */
static void Throw(JNIEnv *env, const char *aClass, const char *aMsg)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->FindClass(env, aClass);
    if (c != NULL)
        (*env)->ThrowNew(env, c, aMsg);
}

static void Fail(JNIEnv *env, const char *aMsg, const char *aArg)
{
    char buf[1024];
    snprintf(buf, sizeof buf, "%s%s", aMsg, aArg ? aArg : "");
    Throw(env, "java/lang/RuntimeException", buf);
}

/* ------------------------------------------------------------------ strings */
static char *Str(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static jstring JStr(JNIEnv *env, const char *s)
{
    return (s == NULL || *s == 0) ? NULL : (*env)->NewStringUTF(env, s);
}

static int Eq(const char *a, const char *b)
{
    return strcasecmp(a ? a : "", b ? b : "") == 0;
}

/* a, b name the same host: equal, or equal up to the first dot of either */
static int SameHost(const char *a, const char *b)
{
    size_t la = strcspn(a, "."), lb = strcspn(b, ".");
    return Eq(a, b) || (la == lb && strncasecmp(a, b, la) == 0);
}

static int IsLocal(const char *aHost)
{
    char me[256] = "";
    if (aHost == NULL || *aHost == 0 || strcmp(aHost, ".") == 0 || Eq(aHost, "localhost"))
        return 1;
    gethostname(me, sizeof me - 1);
    return SameHost(aHost, me);
}

static int SameMachine(const char *aEntry, const char *aHost)
{
    int l1 = IsLocal(aEntry), l2 = IsLocal(aHost);
    return (l1 && l2) || (!l1 && !l2 && SameHost(aEntry, aHost));
}

/* ------------------------------------------------------------------ the state file */
static char *StatePath(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, m,
                                                        (*env)->NewStringUTF(env, "serveradminnative.state"),
                                                        (*env)->NewStringUTF(env, "serveradminnative.txt"));
    return Str(env, v);
}

static void Load(JNIEnv *env, TState *st)
{
    char buf[8192];
    st->l = NULL;
    st->n = 0;
    st->path = StatePath(env);
    FILE *f = fopen(st->path, "r");
    if (f == NULL)
        return;
    while (fgets(buf, sizeof buf, f) != NULL)
    {
        buf[strcspn(buf, "\r\n")] = 0;
        st->l = realloc(st->l, (st->n + 1) * sizeof(TLine));
        TLine *l = &st->l[st->n++];
        char *p = buf;
        l->n = 0;
        while (l->n < MAXF)
        {
            size_t k = strcspn(p, "\t");
            l->f[l->n++] = strndup(p, k);
            if (p[k] == 0)
                break;
            p += k + 1;
        }
    }
    fclose(f);
}

static int Save(JNIEnv *env, TState *st)
{
    FILE *f = fopen(st->path, "w");
    if (f == NULL)
    {
        Fail(env, "cannot write ", st->path);
        return 0;
    }
    for (int i = 0; i < st->n; i++)
        for (int j = 0; j < st->l[i].n; j++)
            fprintf(f, "%s%s", st->l[i].f[j], j + 1 < st->l[i].n ? "\t" : "\n");
    fclose(f);
    return 1;
}

static void Free(TState *st)
{
    for (int i = 0; i < st->n; i++)
        for (int j = 0; j < st->l[i].n; j++)
            free(st->l[i].f[j]);
    free(st->l);
    free(st->path);
}

/* field i of a line, "" when the line is shorter */
static const char *F(TLine *l, int i)
{
    return i < l->n ? l->f[i] : "";
}

static void Set(TLine *l, int i, const char *v)
{
    while (l->n <= i)
        l->f[l->n++] = strdup("");
    free(l->f[i]);
    l->f[i] = strdup(v);
}

/* ------------------------------------------------------------------ services */
static TLine *FindService(JNIEnv *env, TState *st, jstring aHost, jstring aName)
{
    char *host = Str(env, aHost), *name = Str(env, aName);
    TLine *r = NULL;
    for (int i = 0; i < st->n && r == NULL; i++)
        if (Eq(F(&st->l[i], 0), "service") && SameMachine(F(&st->l[i], 1), host) && Eq(F(&st->l[i], 2), name))
            r = &st->l[i];
    if (r == NULL)
        Throw(env, PKG "Service$ServiceDoesNotExistException", name ? name : "");
    free(host);
    free(name);
    return r;
}

/* Sets the status of the service, which must not have it yet. */
static void Control(JNIEnv *env, jstring aHost, jstring aName, const char *aTo, const char *aErr)
{
    TState st;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *s = FindService(env, &st, aHost, aName);
    if (s != NULL && Eq(F(s, 3), aTo))
        Fail(env, aErr, F(s, 2));
    else if (s != NULL)
    {
        Set(s, 3, aTo);
        Save(env, &st);
    }
    Free(&st);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL Java_com_dorviza_server_serveradmin_server_Service_startService(JNIEnv *env, jobject self, jstring aHost, jstring aName)
{
    Control(env, aHost, aName, "RUNNING", "An instance of the service is already running: ");
}

JNIEXPORT void JNICALL Java_com_dorviza_server_serveradmin_server_Service_stopService(JNIEnv *env, jobject self, jstring aHost, jstring aName)
{
    Control(env, aHost, aName, "STOPPED", "The service has not been started: ");
}

JNIEXPORT jint JNICALL Java_com_dorviza_server_serveradmin_server_Service_getServiceStatus(JNIEnv *env, jobject self, jstring aHost, jstring aName)
{
    TState st;
    jint r = 0;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *s = FindService(env, &st, aHost, aName);
    for (int i = 0; s != NULL && i < 7; i++)
        if (Eq(F(s, 3), sStatus[i]))
            r = i + 1;
    if (s != NULL && r == 0)
        Fail(env, "unknown service status ", F(s, 3));
    Free(&st);
    pthread_mutex_unlock(&sLock);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_dorviza_server_serveradmin_server_Service_getServiceConfig(JNIEnv *env, jobject self, jstring aHost, jstring aName)
{
    TState st;
    jobject r = NULL;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *s = FindService(env, &st, aHost, aName);
    if (s != NULL)
    {
        jclass tc = (*env)->FindClass(env, PKG "Service$ServiceConfig$StartType");
        jfieldID fid = (*env)->GetStaticFieldID(env, tc, F(s, 4), "L" PKG "Service$ServiceConfig$StartType;");
        if (fid != NULL)
        {
            jobject type = (*env)->GetStaticObjectField(env, tc, fid);
            jclass cc = (*env)->FindClass(env, PKG "Service$ServiceConfig");
            jmethodID ctor = (*env)->GetMethodID(env, cc, "<init>",
                "(L" PKG "Service$ServiceConfig$StartType;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
            r = (*env)->NewObject(env, cc, ctor, type, JStr(env, F(s, 5)), JStr(env, F(s, 6)), JStr(env, F(s, 7)));
        }
    }
    Free(&st);
    pthread_mutex_unlock(&sLock);
    return r;
}

/* the String that the getter aGetter of aConfig answers, or NULL */
static char *Get(JNIEnv *env, jobject aConfig, const char *aGetter)
{
    jclass cc = (*env)->GetObjectClass(env, aConfig);
    jmethodID m = (*env)->GetMethodID(env, cc, aGetter, "()Ljava/lang/String;");
    return Str(env, (jstring)(*env)->CallObjectMethod(env, aConfig, m));
}

/* As ChangeServiceConfig: a null value leaves the setting as it is. */
JNIEXPORT void JNICALL Java_com_dorviza_server_serveradmin_server_Service_changeServiceConfig(JNIEnv *env, jobject self, jstring aHost, jstring aName, jobject aConfig)
{
    TState st;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *s = FindService(env, &st, aHost, aName);
    if (s != NULL)
    {
        jclass cc = (*env)->GetObjectClass(env, aConfig);
        jmethodID m = (*env)->GetMethodID(env, cc, "getStartType", "()L" PKG "Service$ServiceConfig$StartType;");
        jobject type = (*env)->CallObjectMethod(env, aConfig, m);
        char *v[5] = { NULL, Get(env, aConfig, "getDisplayName"), Get(env, aConfig, "getBinaryPath"),
                       Get(env, aConfig, "getServiceStartName"), Get(env, aConfig, "getPassword") };
        if (type != NULL)
        {
            jmethodID nm = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, type), "name", "()Ljava/lang/String;");
            v[0] = Str(env, (jstring)(*env)->CallObjectMethod(env, type, nm));
        }
        for (int i = 0; i < 5; i++)
        {
            if (v[i] != NULL)
                Set(s, 4 + i, v[i]);
            free(v[i]);
        }
        Save(env, &st);
    }
    Free(&st);
    pthread_mutex_unlock(&sLock);
}

/* ------------------------------------------------------------------ registry */
static const char *HKeyName(jint aHKey)
{
    for (size_t i = 0; i < sizeof sHKeys / sizeof sHKeys[0]; i++)
        if (sHKeys[i].code == (unsigned int)aHKey)
            return sHKeys[i].name;
    return "";
}

/* aKey lies below aParent ("" is the root): the length of the prefix to skip, else -1 */
static int Below(const char *aKey, const char *aParent)
{
    size_t n = strlen(aParent);
    if (n == 0)
        return 0;
    if (strncasecmp(aKey, aParent, n) == 0 && aKey[n] == '\\')
        return (int)n + 1;
    return -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_dorviza_server_serveradmin_server_WindowsUtils_getRegistryKeys(JNIEnv *env, jclass cls, jint aHKey, jstring aSubKey)
{
    TState st;
    char *sub = Str(env, aSubKey);
    char **names = NULL;
    int n = 0, found = 0;
    jobjectArray r = NULL;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    for (int i = 0; i < st.n; i++)
    {
        TLine *l = &st.l[i];
        int k;
        if (!Eq(F(l, 0), "registry") || !Eq(F(l, 1), HKeyName(aHKey)))
            continue;
        if (Eq(F(l, 2), sub ? sub : ""))
            found = 1;
        if ((k = Below(F(l, 2), sub ? sub : "")) < 0)
            continue;
        found = 1;
        char *name = strndup(F(l, 2) + k, strcspn(F(l, 2) + k, "\\"));
        int dup = 0;
        for (int j = 0; j < n; j++)
            dup = dup || Eq(names[j], name);
        if (dup || *name == 0)
            free(name);
        else
        {
            names = realloc(names, (n + 1) * sizeof(char *));
            names[n++] = name;
        }
    }
    if (!found)
        Fail(env, "The system cannot find the registry key ", sub);
    else
    {
        r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int j = 0; j < n; j++)
            (*env)->SetObjectArrayElement(env, r, j, (*env)->NewStringUTF(env, names[j]));
    }
    for (int j = 0; j < n; j++)
        free(names[j]);
    free(names);
    free(sub);
    Free(&st);
    pthread_mutex_unlock(&sLock);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_dorviza_server_serveradmin_server_WindowsUtils_getRegistryStringValue(JNIEnv *env, jclass cls, jint aHKey, jstring aSubKey, jstring aValueName)
{
    TState st;
    char *sub = Str(env, aSubKey), *name = Str(env, aValueName);
    jstring r = NULL;
    int found = 0;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    for (int i = 0; i < st.n && !found; i++)
    {
        TLine *l = &st.l[i];
        if (Eq(F(l, 0), "registry") && Eq(F(l, 1), HKeyName(aHKey)) && Eq(F(l, 2), sub) && Eq(F(l, 3), name))
        {
            found = 1;
            r = (*env)->NewStringUTF(env, F(l, 4));
        }
    }
    if (!found)
        Fail(env, "The system cannot find the registry value ", name);
    free(sub);
    free(name);
    Free(&st);
    pthread_mutex_unlock(&sLock);
    return r;
}

/* ------------------------------------------------------------------ accounts */
/* The user line of aUser ("name" or "domain\name"), or of aUser in aDomain when given. */
static TLine *FindUser(TState *st, const char *aUser, const char *aDomain)
{
    const char *sep = strchr(aUser, '\\');
    char *dom = sep ? strndup(aUser, sep - aUser) : (aDomain ? strdup(aDomain) : NULL);
    const char *name = sep ? sep + 1 : aUser;
    TLine *r = NULL;
    for (int i = 0; i < st->n && r == NULL; i++)
        if (Eq(F(&st->l[i], 0), "user") && Eq(F(&st->l[i], 2), name) && (dom == NULL || SameMachine(F(&st->l[i], 1), dom)))
            r = &st->l[i];
    free(dom);
    return r;
}

static jboolean InGroup(JNIEnv *env, jstring aUser, const char *aGroup)
{
    TState st;
    char *user = Str(env, aUser);
    jboolean r = JNI_FALSE;
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *u = user ? FindUser(&st, user, NULL) : NULL;
    if (u != NULL)
    {
        char *groups = strdup(F(u, 4)), *save = NULL;
        for (char *g = strtok_r(groups, ",", &save); g != NULL; g = strtok_r(NULL, ",", &save))
            if (Eq(g, aGroup))
                r = JNI_TRUE;
        free(groups);
    }
    free(user);
    Free(&st);
    pthread_mutex_unlock(&sLock);
    return r;
}

JNIEXPORT void JNICALL Java_com_dorviza_server_serveradmin_server_WindowsUtils_logonUser(JNIEnv *env, jclass cls, jstring aUser, jstring aDomain, jstring aPassword)
{
    TState st;
    char *user = Str(env, aUser), *dom = Str(env, aDomain), *pw = Str(env, aPassword);
    pthread_mutex_lock(&sLock);
    Load(env, &st);
    TLine *u = user ? FindUser(&st, user, dom ? dom : ".") : NULL;
    if (u == NULL || strcmp(F(u, 3), pw ? pw : "") != 0)
        Fail(env, "The user name or password is incorrect: ", user);
    free(user);
    free(dom);
    free(pw);
    Free(&st);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT jboolean JNICALL Java_com_dorviza_server_serveradmin_server_WindowsUtils_isLocalAdmin(JNIEnv *env, jclass cls, jstring aUser)
{
    return InGroup(env, aUser, "Administrators");
}

JNIEXPORT jboolean JNICALL Java_com_dorviza_server_serveradmin_server_WindowsUtils_isBGAdmin(JNIEnv *env, jclass cls, jstring aUser)
{
    return InGroup(env, aUser, "BGAdministrators");
}
