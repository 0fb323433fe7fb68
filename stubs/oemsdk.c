/*
 * Stand-in for liboemsdk, the device maker's native front-end SDK, which can't be had here.
 * It answers as one source at 1920 x 1080, 30 fps and 48 kHz on every input: it remembers the
 * video standard set for each input and the inputs that capture started on.
 * The Maven build compiles it with gcc into target/native, which the tests' java.library.path names.
 */
#include <jni.h>
#include <string.h>
#include <time.h>

#define INPUTS 16

static int standards[INPUTS];
static int started[INPUTS];
static long last_tick;

static int known(jint input)
{
    return input >= 0 && input < INPUTS;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1init(JNIEnv *env, jobject self,
                                                                   jint vendor, jint product)
{
    memset(standards, 0, sizeof(standards));
    memset(started, 0, sizeof(started));
    last_tick = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1inputsource(JNIEnv *env, jobject self,
                                                                          jint sensor, jint input)
{
    return known(input) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1videostandard(JNIEnv *env, jobject self,
                                                                            jint sensor, jint input,
                                                                            jint standard, jboolean sync)
{
    if (!known(input))
        return -1;
    standards[input] = standard;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1capturestart(JNIEnv *env, jobject self,
                                                                           jint sensor, jint input)
{
    if (!known(input))
        return -1;
    started[input] = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1read_1videostandard(JNIEnv *env, jobject self,
                                                                                  jint sensor, jint input)
{
    return known(input) ? standards[input] : -1;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1get_1videoframerate(JNIEnv *env, jobject self,
                                                                                  jint sensor, jint input)
{
    return 30;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1get_1audiosamplerate(JNIEnv *env, jobject self,
                                                                                   jint sensor, jint input)
{
    return 48000;
}

JNIEXPORT jint JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1frontend_1islocked(JNIEnv *env, jobject self,
                                                                                 jint sensor, jint input)
{
    return known(input) && started[input] ? 1 : 0;
}

JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1frontend_1ishdcpon(JNIEnv *env, jobject self,
                                                                                     jint sensor, jint input)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1setup_1scaler(JNIEnv *env, jobject self,
                                                                                jint sensor, jint width, jint height)
{
    return width >= 1 && width <= 1920 && height >= 1 && height <= 1080 ? JNI_TRUE : JNI_FALSE;
}

/* True once a second: the first call after a second has passed since the last true answer. */
JNIEXPORT jboolean JNICALL Java_com_galnoria_jar_GALNORIA_OEMSDK_1timer(JNIEnv *env, jobject self)
{
    struct timespec now;
    long ms;

    clock_gettime(CLOCK_MONOTONIC, &now);
    ms = now.tv_sec * 1000L + now.tv_nsec / 1000000L;
    if (ms - last_tick < 1000)
        return JNI_FALSE;
    last_tick = ms;
    return JNI_TRUE;
}
