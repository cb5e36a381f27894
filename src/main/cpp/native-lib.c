/*
 * Device ids for com.belsalix.module.util.deviceinfo: each id is FNV-1a 64 over a per-function
 * prefix and the inputs (every text preceded by its length, so fields cannot run into each
 * other), written as 16 lower-case hex digits. Same inputs give the same id. With debug on,
 * each call prints its inputs on System.out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

#define FNV_OFFSET 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

static uint64_t fnv_bytes(uint64_t h, const void *data, size_t len)
{
    const unsigned char *p = (const unsigned char *) data;
    size_t i;
    for (i = 0; i < len; i++) {
        h ^= p[i];
        h *= FNV_PRIME;
    }
    return h;
}

static uint64_t fnv_u32(uint64_t h, uint32_t v)
{
    unsigned char b[4];
    b[0] = (unsigned char) (v >> 24);
    b[1] = (unsigned char) (v >> 16);
    b[2] = (unsigned char) (v >> 8);
    b[3] = (unsigned char) v;
    return fnv_bytes(h, b, sizeof b);
}

static uint64_t fnv_text(uint64_t h, const char *s)
{
    size_t len = strlen(s);
    h = fnv_u32(h, (uint32_t) len);
    return fnv_bytes(h, s, len);
}

/* A null Java string counts as "". Release with release_text. */
static const char *get_text(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return "";
    }
    return (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_text(JNIEnv *env, jstring s, const char *chars)
{
    if (s != NULL && chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

/* Prints through Java's System.out, so the line goes where the app's own output goes. */
static void print_line(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_field;
    jobject out;
    jclass stream;
    jmethodID println;
    jstring text;
    if (system == NULL) {
        return;
    }
    out_field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    out = (*env)->GetStaticObjectField(env, system, out_field);
    stream = (*env)->GetObjectClass(env, out);
    println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    text = (*env)->NewStringUTF(env, line);
    if (text != NULL) {
        (*env)->CallVoidMethod(env, out, println, text);
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
}

static jstring to_hex(JNIEnv *env, uint64_t h)
{
    char out[17];
    snprintf(out, sizeof out, "%016llx", (unsigned long long) h);
    return (*env)->NewStringUTF(env, out);
}

static jstring type_and_id(JNIEnv *env, const char *name, jint type, jstring id, jboolean debug)
{
    const char *chars = get_text(env, id);
    uint64_t h;
    if (chars == NULL) {
        return NULL; /* OutOfMemoryError is pending */
    }
    if (debug) {
        char line[512];
        snprintf(line, sizeof line, "native-lib %s: type=%d id=%s", name, (int) type, chars);
        print_line(env, line);
    }
    h = fnv_text(FNV_OFFSET, name);
    h = fnv_u32(h, (uint32_t) type);
    h = fnv_text(h, chars);
    release_text(env, id, chars);
    return to_hex(env, h);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getDeviceSignFromJNI(JNIEnv *env, jobject thiz,
        jint type, jstring id, jboolean debug)
{
    (void) thiz;
    return type_and_id(env, "sign", type, id, debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV3DeviceIDFromJNI(JNIEnv *env, jobject thiz,
        jint type, jstring id, jboolean debug)
{
    (void) thiz;
    return type_and_id(env, "v3", type, id, debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV2DeviceIDFromJNI(JNIEnv *env, jobject thiz,
        jstring id1, jstring id2, jboolean debug)
{
    const char *chars1;
    const char *chars2;
    uint64_t h;
    (void) thiz;
    chars1 = get_text(env, id1);
    if (chars1 == NULL) {
        return NULL;
    }
    chars2 = get_text(env, id2);
    if (chars2 == NULL) {
        release_text(env, id1, chars1);
        return NULL;
    }
    if (debug) {
        char line[512];
        snprintf(line, sizeof line, "native-lib v2: id1=%s id2=%s", chars1, chars2);
        print_line(env, line);
    }
    h = fnv_text(FNV_OFFSET, "v2");
    h = fnv_text(h, chars1);
    h = fnv_text(h, chars2);
    release_text(env, id1, chars1);
    release_text(env, id2, chars2);
    return to_hex(env, h);
}
