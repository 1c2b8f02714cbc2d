/*
 * utgrpmgr.c - STAND-IN for the native failover group manager library
 * (libutgrpmgr.so) used by the Java class auth.utauthd.GroupManager.
 * The original native library is not available; this replacement implements
 * the same JNI entry points for a "group" consisting of this one host only:
 *
 *   - claimToken / disclaimToken keep an in-memory set of claimed tokens
 *   - this host is always the primary and the only server
 *   - the group status lines describe this host, its IPv4 interfaces and
 *     the number of claimed tokens
 *
 * "This host" = gethostname() and the first non-loopback IPv4 address
 * (getifaddrs), falling back to 127.0.0.1.  Null Java strings are treated as "".
 */

#include <jni.h>

#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* ---- claimed tokens -------------------------------------------------- */

static char **g_tokens = NULL;  /* dynamic array of claimed token strings */
static int g_ntokens = 0;
static int g_captokens = 0;
static pthread_mutex_t g_tok_lock = PTHREAD_MUTEX_INITIALIZER;

/* index of token in g_tokens or -1; call with g_tok_lock held */
static int token_index(const char *token)
{
    int i;

    for (i = 0; i < g_ntokens; i++)
        if (strcmp(g_tokens[i], token) == 0)
            return i;
    return -1;
}

static int token_is_claimed(const char *token)
{
    int found;

    pthread_mutex_lock(&g_tok_lock);
    found = token_index(token) >= 0;
    pthread_mutex_unlock(&g_tok_lock);
    return found;
}

static int token_count(void)
{
    int n;

    pthread_mutex_lock(&g_tok_lock);
    n = g_ntokens;
    pthread_mutex_unlock(&g_tok_lock);
    return n;
}

/* ---- helpers --------------------------------------------------------- */

/* Copy of a Java string ("" for null); caller frees. */
static char *jstr_dup(JNIEnv *env, jstring js)
{
    const char *c;
    char *copy;

    if (js == NULL)
        return strdup("");
    c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c == NULL)
        return strdup("");
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

static void host_name(char *buf, size_t len)
{
    if (gethostname(buf, len) != 0)
        snprintf(buf, len, "localhost");
    buf[len - 1] = '\0';
}

/* First non-loopback IPv4 address, else 127.0.0.1. */
static void host_addr(char *buf, size_t len)
{
    struct ifaddrs *ifs, *ifa;

    snprintf(buf, len, "127.0.0.1");
    if (getifaddrs(&ifs) != 0)
        return;
    for (ifa = ifs; ifa != NULL; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        if (ifa->ifa_flags & IFF_LOOPBACK)
            continue;
        inet_ntop(AF_INET, &((struct sockaddr_in *)ifa->ifa_addr)->sin_addr,
                  buf, len);
        break;
    }
    freeifaddrs(ifs);
}

/*
 * Walk the IPv4 interfaces (loopback included).  Returns their count; if
 * want >= 0 and that interface exists, its name and address are copied out.
 */
static int ipv4_intf(int want, char *name, size_t nlen, char *addr, size_t alen)
{
    struct ifaddrs *ifs, *ifa;
    int n = 0;

    if (getifaddrs(&ifs) != 0)
        return 0;
    for (ifa = ifs; ifa != NULL; ifa = ifa->ifa_next) {
        if (ifa->ifa_addr == NULL || ifa->ifa_addr->sa_family != AF_INET)
            continue;
        if (n == want) {
            snprintf(name, nlen, "%s", ifa->ifa_name);
            inet_ntop(AF_INET, &((struct sockaddr_in *)ifa->ifa_addr)->sin_addr,
                      addr, alen);
        }
        n++;
    }
    freeifaddrs(ifs);
    return n;
}

/* ---- token claims ---------------------------------------------------- */

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_claimToken(JNIEnv *env, jclass cls, jstring token)
{
    char *t = jstr_dup(env, token);
    jboolean ok = JNI_TRUE;

    (void)cls;
    if (t == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&g_tok_lock);
    if (token_index(t) >= 0) {
        free(t);                        /* already claimed */
    } else {
        if (g_ntokens == g_captokens) {
            int ncap = g_captokens ? 2 * g_captokens : 16;
            char **n = realloc(g_tokens, ncap * sizeof(*n));
            if (n == NULL) {
                free(t);
                ok = JNI_FALSE;
                goto out;
            }
            g_tokens = n;
            g_captokens = ncap;
        }
        g_tokens[g_ntokens++] = t;
    }
out:
    pthread_mutex_unlock(&g_tok_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_auth_utauthd_GroupManager_disclaimToken(JNIEnv *env, jclass cls, jstring token)
{
    char *t = jstr_dup(env, token);
    jboolean ok = JNI_FALSE;
    int i;

    (void)cls;
    if (t == NULL)
        return JNI_FALSE;
    pthread_mutex_lock(&g_tok_lock);
    i = token_index(t);
    if (i >= 0) {
        free(g_tokens[i]);
        g_tokens[i] = g_tokens[--g_ntokens];   /* order does not matter */
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_tok_lock);
    free(t);
    return ok;
}

/* ---- server location ------------------------------------------------- */

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_findPrimary(JNIEnv *env, jclass cls,
                                           jstring ipaddr, jstring port)
{
    char addr[INET_ADDRSTRLEN];

    (void)cls;
    (void)ipaddr;
    (void)port;
    host_addr(addr, sizeof(addr));
    return (*env)->NewStringUTF(env, addr);
}

/* "<addr>:true" - aipa if given, else this host; always primary. */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_whichServer(JNIEnv *env, jclass cls,
                                           jstring token, jstring insrt,
                                           jstring ipaddr, jstring aipa)
{
    char *a = jstr_dup(env, aipa);
    char addr[INET_ADDRSTRLEN];
    char *line;
    jstring res;

    (void)cls;
    (void)token;
    (void)insrt;
    (void)ipaddr;
    if (a == NULL || *a == '\0') {
        free(a);
        host_addr(addr, sizeof(addr));
        a = strdup(addr);
        if (a == NULL)
            return NULL;
    }
    line = malloc(strlen(a) + 6);
    if (line == NULL) {
        free(a);
        return NULL;
    }
    sprintf(line, "%s:true", a);
    res = (*env)->NewStringUTF(env, line);
    free(line);
    free(a);
    return res;
}

/* "<token> 0 <addr>\n" if token is claimed here, else "". */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_sessionList(JNIEnv *env, jclass cls,
                                           jstring token, jstring insert,
                                           jstring ipaddr)
{
    char *t = jstr_dup(env, token);
    char addr[INET_ADDRSTRLEN];
    char *line;
    jstring res;

    (void)cls;
    (void)insert;
    (void)ipaddr;
    if (t == NULL || !token_is_claimed(t)) {
        free(t);
        return (*env)->NewStringUTF(env, "");
    }
    host_addr(addr, sizeof(addr));
    line = malloc(strlen(t) + strlen(addr) + 8);
    if (line == NULL) {
        free(t);
        return (*env)->NewStringUTF(env, "");
    }
    sprintf(line, "%s 0 %s\n", t, addr);
    res = (*env)->NewStringUTF(env, line);
    free(line);
    free(t);
    return res;
}

/* ---- group status ---------------------------------------------------- */

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumHosts(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return 1;
}

JNIEXPORT jint JNICALL
Java_auth_utauthd_GroupManager_groupNumIfs(JNIEnv *env, jclass cls, jint host)
{
    (void)env;
    (void)cls;
    if (host != 0)
        return 0;
    return ipv4_intf(-1, NULL, 0, NULL, 0);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupHostLine(JNIEnv *env, jclass cls, jint host)
{
    char name[256], addr[INET_ADDRSTRLEN], line[320];

    (void)cls;
    if (host != 0)
        return (*env)->NewStringUTF(env, "");
    host_name(name, sizeof(name));
    host_addr(addr, sizeof(addr));
    snprintf(line, sizeof(line), "host %s %s\n", name, addr);
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupIntfLine(JNIEnv *env, jclass cls,
                                             jint host, jint intf)
{
    char name[IF_NAMESIZE + 64], addr[INET_ADDRSTRLEN], line[160];

    (void)cls;
    if (host != 0 || intf < 0
        || intf >= ipv4_intf(intf, name, sizeof(name), addr, sizeof(addr)))
        return (*env)->NewStringUTF(env, "");
    snprintf(line, sizeof(line), "intf %s %s\n", name, addr);
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupLoadLine(JNIEnv *env, jclass cls, jint host)
{
    char line[64];

    (void)cls;
    if (host != 0)
        return (*env)->NewStringUTF(env, "");
    snprintf(line, sizeof(line), "load %d\n", token_count());
    return (*env)->NewStringUTF(env, line);
}

/* The real group manager would run the failover protocol; here it just reports. */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_GroupManager_groupManager(JNIEnv *env, jclass cls)
{
    char name[256], addr[INET_ADDRSTRLEN], line[320];

    (void)cls;
    host_name(name, sizeof(name));
    host_addr(addr, sizeof(addr));
    snprintf(line, sizeof(line), "groupmanager: single host %s %s", name, addr);
    return (*env)->NewStringUTF(env, line);
}
