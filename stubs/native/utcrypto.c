/*
 * utcrypto.c - STAND-IN for the native crypto library (libutcrypto.so) used by
 * the Java class auth.utauthd.Crypto.  The original native library is not
 * available; this replacement implements the same JNI entry points with
 * OpenSSL 3 so that the daemon can run and be tested:
 *
 *   loadPrivateKey()  load (or create) an RSA-2048 key, file $UTCRYPTO_KEY
 *                     (default "utcrypto-key.pem"), public key in <file>.pub
 *   genServerRand()   16 random bytes
 *   genDHMsg()        DH public value over the RFC 3526 2048-bit MODP group
 *   genMasterKey()    SHA-256(shared secret (256 bytes) || clientRand || serverRand)
 *   sign()            RSA PKCS#1 v1.5 / SHA-256 signature of the message
 *
 * All binary values cross the JNI boundary as lowercase hex strings.
 * The DH public value is hex without leading zeros (like BigInteger.toString(16)).
 */

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

#define DH_BYTES 256            /* size of the 2048-bit group in bytes */
#define DH_PRIV_BITS 256        /* size of the private exponent */

/* ---- global state ---------------------------------------------------- */

static EVP_PKEY *g_key = NULL;  /* RSA private key, set by loadPrivateKey */
static pthread_mutex_t g_key_lock = PTHREAD_MUTEX_INITIALIZER;

/* Pending DH private exponents, keyed by the Crypto object's serverRandom. */
struct dh_entry {
    char *server_rand;
    BIGNUM *x;
    struct dh_entry *next;
};
static struct dh_entry *g_dh_list = NULL;
static pthread_mutex_t g_dh_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- helpers --------------------------------------------------------- */

static void print_ssl_error(const char *what)
{
    unsigned long e = ERR_get_error();
    char buf[256] = "";
    if (e != 0)
        ERR_error_string_n(e, buf, sizeof(buf));
    fprintf(stderr, "utcrypto: %s failed %s\n", what, buf);
    ERR_clear_error();
}

/* Lowercase hex of a byte buffer as a new Java string. */
static jstring hex_jstring(JNIEnv *env, const unsigned char *buf, size_t len)
{
    static const char digits[] = "0123456789abcdef";
    char *s = malloc(len * 2 + 1);
    jstring res;
    size_t i;

    if (s == NULL)
        return NULL;
    for (i = 0; i < len; i++) {
        s[2 * i] = digits[buf[i] >> 4];
        s[2 * i + 1] = digits[buf[i] & 0x0f];
    }
    s[len * 2] = '\0';
    res = (*env)->NewStringUTF(env, s);
    free(s);
    return res;
}

/* Lowercase hex of a non-negative BIGNUM without leading zeros ("0" for 0). */
static jstring bn_jstring(JNIEnv *env, const BIGNUM *bn)
{
    static const char digits[] = "0123456789abcdef";
    int n = BN_num_bytes(bn);
    unsigned char *buf;
    char *s, *p;
    jstring res;
    int i;

    if (n == 0)
        return (*env)->NewStringUTF(env, "0");
    buf = malloc(n);
    s = malloc(2 * n + 1);
    if (buf == NULL || s == NULL) {
        free(buf);
        free(s);
        return NULL;
    }
    BN_bn2bin(bn, buf);
    for (i = 0; i < n; i++) {
        s[2 * i] = digits[buf[i] >> 4];
        s[2 * i + 1] = digits[buf[i] & 0x0f];
    }
    s[2 * n] = '\0';
    p = (s[0] == '0') ? s + 1 : s;      /* at most one leading zero nibble */
    res = (*env)->NewStringUTF(env, p);
    free(buf);
    free(s);
    return res;
}

/* Copy of a Java string's (modified) UTF-8 chars; NULL for a null jstring. */
static char *jstr_dup(JNIEnv *env, jstring js)
{
    const char *c;
    char *copy;

    if (js == NULL)
        return NULL;
    c = (*env)->GetStringUTFChars(env, js, NULL);
    if (c == NULL)
        return NULL;
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return copy;
}

/* The RFC 3526 group 14 prime (caller frees). */
static BIGNUM *dh_prime(void)
{
    return BN_get_rfc3526_prime_2048(NULL);
}

/* ---- key handling ---------------------------------------------------- */

static int write_pubkey(EVP_PKEY *key, const char *path)
{
    FILE *f = fopen(path, "w");
    int ok;

    if (f == NULL) {
        fprintf(stderr, "utcrypto: cannot write %s: %s\n", path, strerror(errno));
        return 0;
    }
    ok = PEM_write_PUBKEY(f, key);
    if (fclose(f) != 0)
        ok = 0;
    if (!ok)
        print_ssl_error("PEM_write_PUBKEY");
    return ok;
}

static int write_privkey(EVP_PKEY *key, const char *path)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    FILE *f;
    int ok;

    if (fd < 0 || (f = fdopen(fd, "w")) == NULL) {
        fprintf(stderr, "utcrypto: cannot write %s: %s\n", path, strerror(errno));
        if (fd >= 0)
            close(fd);
        return 0;
    }
    ok = PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL);
    if (fclose(f) != 0)
        ok = 0;
    if (!ok)
        print_ssl_error("PEM_write_PrivateKey");
    return ok;
}

static EVP_PKEY *generate_rsa_key(void)
{
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    EVP_PKEY *key = NULL;

    if (ctx == NULL
        || EVP_PKEY_keygen_init(ctx) <= 0
        || EVP_PKEY_CTX_set_rsa_keygen_bits(ctx, 2048) <= 0
        || EVP_PKEY_generate(ctx, &key) <= 0) {
        print_ssl_error("RSA key generation");
        key = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    return key;
}

JNIEXPORT void JNICALL
Java_auth_utauthd_Crypto_loadPrivateKey(JNIEnv *env, jclass cls)
{
    const char *path = getenv("UTCRYPTO_KEY");
    char *pubpath;
    EVP_PKEY *key = NULL;
    FILE *f;

    (void)env;
    (void)cls;
    if (path == NULL || *path == '\0')
        path = "utcrypto-key.pem";
    pubpath = malloc(strlen(path) + 5);
    if (pubpath == NULL)
        return;
    sprintf(pubpath, "%s.pub", path);

    if ((f = fopen(path, "r")) != NULL) {
        /* existing key file */
        key = PEM_read_PrivateKey(f, NULL, NULL, NULL);
        fclose(f);
        if (key == NULL) {
            print_ssl_error("reading private key");
        } else if (!EVP_PKEY_is_a(key, "RSA")) {
            fprintf(stderr, "utcrypto: %s is not an RSA key\n", path);
            EVP_PKEY_free(key);
            key = NULL;
        } else if (access(pubpath, F_OK) != 0) {
            write_pubkey(key, pubpath);
        }
    } else if (errno == ENOENT) {
        /* no key yet: create one and save both halves */
        key = generate_rsa_key();
        if (key != NULL) {
            write_privkey(key, path);
            write_pubkey(key, pubpath);
        }
    } else {
        fprintf(stderr, "utcrypto: cannot read %s: %s\n", path, strerror(errno));
    }
    free(pubpath);

    if (key != NULL) {
        pthread_mutex_lock(&g_key_lock);
        EVP_PKEY_free(g_key);
        g_key = key;
        pthread_mutex_unlock(&g_key_lock);
    }
}

/* ---- sign ------------------------------------------------------------ */

/* RSA PKCS#1 v1.5 / SHA-256 over the UTF-8 bytes of cmessage (null = empty). */
JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_sign(JNIEnv *env, jobject obj, jstring cmessage)
{
    EVP_PKEY *key;
    EVP_MD_CTX *mctx = NULL;
    char *msg;
    unsigned char *sig = NULL;
    size_t siglen = 0;
    jstring res = NULL;

    (void)obj;
    pthread_mutex_lock(&g_key_lock);
    key = g_key;
    if (key != NULL)
        EVP_PKEY_up_ref(key);
    pthread_mutex_unlock(&g_key_lock);
    if (key == NULL)
        return NULL;

    msg = jstr_dup(env, cmessage);
    if (cmessage != NULL && msg == NULL)
        goto done;

    mctx = EVP_MD_CTX_new();
    if (mctx == NULL
        || EVP_DigestSignInit(mctx, NULL, EVP_sha256(), NULL, key) <= 0
        || EVP_DigestSign(mctx, NULL, &siglen,
                          (const unsigned char *)(msg ? msg : ""),
                          msg ? strlen(msg) : 0) <= 0
        || (sig = malloc(siglen)) == NULL
        || EVP_DigestSign(mctx, sig, &siglen,
                          (const unsigned char *)(msg ? msg : ""),
                          msg ? strlen(msg) : 0) <= 0) {
        print_ssl_error("sign");
        goto done;
    }
    res = hex_jstring(env, sig, siglen);

done:
    EVP_MD_CTX_free(mctx);
    free(sig);
    free(msg);
    EVP_PKEY_free(key);
    return res;
}

/* ---- random ---------------------------------------------------------- */

JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genServerRand(JNIEnv *env, jobject obj)
{
    unsigned char buf[16];

    (void)obj;
    if (RAND_bytes(buf, sizeof(buf)) != 1) {
        print_ssl_error("RAND_bytes");
        return NULL;
    }
    return hex_jstring(env, buf, sizeof(buf));
}

/* ---- Diffie-Hellman -------------------------------------------------- */

/* Store x under key (replacing an older entry with the same key). */
static void dh_put(char *key, BIGNUM *x)
{
    struct dh_entry *e;

    pthread_mutex_lock(&g_dh_lock);
    for (e = g_dh_list; e != NULL; e = e->next) {
        if (strcmp(e->server_rand, key) == 0) {
            BN_clear_free(e->x);
            e->x = x;
            free(key);
            pthread_mutex_unlock(&g_dh_lock);
            return;
        }
    }
    e = malloc(sizeof(*e));
    if (e == NULL) {
        free(key);
        BN_clear_free(x);
    } else {
        e->server_rand = key;
        e->x = x;
        e->next = g_dh_list;
        g_dh_list = e;
    }
    pthread_mutex_unlock(&g_dh_lock);
}

/* Remove and return x stored under key, or NULL. */
static BIGNUM *dh_take(const char *key)
{
    struct dh_entry **pp, *e;
    BIGNUM *x = NULL;

    pthread_mutex_lock(&g_dh_lock);
    for (pp = &g_dh_list; (e = *pp) != NULL; pp = &e->next) {
        if (strcmp(e->server_rand, key) == 0) {
            *pp = e->next;
            x = e->x;
            free(e->server_rand);
            free(e);
            break;
        }
    }
    pthread_mutex_unlock(&g_dh_lock);
    return x;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genDHMsg(JNIEnv *env, jobject obj)
{
    jclass cls;
    jfieldID fid;
    jstring jsr;
    char *server_rand;
    BIGNUM *p = NULL, *g = NULL, *x = NULL, *pub = NULL;
    BN_CTX *ctx = NULL;
    jstring res = NULL;

    /* the private exponent is filed under this object's serverRandom */
    cls = (*env)->GetObjectClass(env, obj);
    fid = (*env)->GetFieldID(env, cls, "serverRandom", "Ljava/lang/String;");
    if (fid == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "utcrypto: Crypto has no String field serverRandom\n");
        return NULL;
    }
    jsr = (jstring)(*env)->GetObjectField(env, obj, fid);
    server_rand = jstr_dup(env, jsr);
    if (server_rand == NULL)
        server_rand = strdup("");
    if (server_rand == NULL)
        return NULL;

    p = dh_prime();
    g = BN_new();
    x = BN_secure_new();
    pub = BN_new();
    ctx = BN_CTX_new();
    if (p == NULL || g == NULL || x == NULL || pub == NULL || ctx == NULL
        || !BN_set_word(g, 2)
        || !BN_rand(x, DH_PRIV_BITS, BN_RAND_TOP_ONE, BN_RAND_BOTTOM_ANY)) {
        print_ssl_error("DH setup");
        goto fail;
    }
    BN_set_flags(x, BN_FLG_CONSTTIME);
    if (!BN_mod_exp(pub, g, x, p, ctx)) {
        print_ssl_error("DH BN_mod_exp");
        goto fail;
    }
    res = bn_jstring(env, pub);
    if (res == NULL)
        goto fail;

    dh_put(server_rand, x);             /* takes ownership of both */
    server_rand = NULL;
    x = NULL;

fail:
    free(server_rand);
    BN_clear_free(x);
    BN_free(p);
    BN_free(g);
    BN_free(pub);
    BN_CTX_free(ctx);
    return res;
}

/* Parse a hex string strictly (hex digits only, 1..1024 chars). */
static BIGNUM *parse_hex(const char *s)
{
    BIGNUM *bn = NULL;
    size_t n = strlen(s), i;

    if (n == 0 || n > 1024)
        return NULL;
    for (i = 0; i < n; i++) {
        char c = s[i];
        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')))
            return NULL;
    }
    if (BN_hex2bn(&bn, s) != (int)n) {
        BN_free(bn);
        return NULL;
    }
    return bn;
}

JNIEXPORT jstring JNICALL
Java_auth_utauthd_Crypto_genMasterKey(JNIEnv *env, jobject obj,
                                      jstring clientDH, jstring clientRand,
                                      jstring serverRand)
{
    char *sr = jstr_dup(env, serverRand);
    char *cr = jstr_dup(env, clientRand);
    char *cdh = jstr_dup(env, clientDH);
    BIGNUM *x, *y = NULL, *p = NULL, *pm1 = NULL, *shared = NULL;
    BN_CTX *ctx = NULL;
    EVP_MD_CTX *mctx = NULL;
    unsigned char secret[DH_BYTES];
    unsigned char md[32];
    unsigned int mdlen = 0;
    jstring res = NULL;

    (void)obj;
    x = dh_take(sr ? sr : "");          /* one use only */
    if (x == NULL || cdh == NULL || (y = parse_hex(cdh)) == NULL)
        goto done;

    /* require 1 < y < p-1 */
    p = dh_prime();
    pm1 = BN_dup(p);
    if (p == NULL || pm1 == NULL || !BN_sub_word(pm1, 1))
        goto done;
    if (BN_cmp(y, BN_value_one()) <= 0 || BN_cmp(y, pm1) >= 0)
        goto done;

    shared = BN_secure_new();
    ctx = BN_CTX_new();
    if (shared == NULL || ctx == NULL || !BN_mod_exp(shared, y, x, p, ctx)
        || BN_bn2binpad(shared, secret, DH_BYTES) != DH_BYTES) {
        print_ssl_error("DH shared secret");
        goto done;
    }

    /* master key = SHA-256(secret[256] || clientRand || serverRand) */
    mctx = EVP_MD_CTX_new();
    if (mctx == NULL
        || !EVP_DigestInit_ex(mctx, EVP_sha256(), NULL)
        || !EVP_DigestUpdate(mctx, secret, DH_BYTES)
        || (cr && !EVP_DigestUpdate(mctx, cr, strlen(cr)))
        || (sr && !EVP_DigestUpdate(mctx, sr, strlen(sr)))
        || !EVP_DigestFinal_ex(mctx, md, &mdlen)) {
        print_ssl_error("SHA-256");
        goto done;
    }
    res = hex_jstring(env, md, mdlen);

done:
    OPENSSL_cleanse(secret, sizeof(secret));
    EVP_MD_CTX_free(mctx);
    BN_CTX_free(ctx);
    BN_clear_free(shared);
    BN_clear_free(x);
    BN_free(y);
    BN_free(p);
    BN_free(pm1);
    free(sr);
    free(cr);
    free(cdh);
    return res;
}
