/*
 * Stand-in for the native engine library "Game" (libGame.so), which is a whole engine and is not
 * rebuilt here. It implements the Java natives so the project's code runs: each call is written,
 * with its arguments, as one line to the file named by GAME_STUB_LOG (nothing is written when it
 * is unset), and each returns a plain value. Dump's project id, app key, engine version and upload
 * URL come from the GAME_PROJECT_ID, GAME_APP_KEY, GAME_ENGINE_VERSION and GAME_UPLOAD_URL
 * environment variables, empty when unset.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void engine_log(const char *fmt, ...) {
    const char *path = getenv("GAME_STUB_LOG");
    if (path == NULL || path[0] == '\0') {
        return;
    }
    FILE *out = fopen(path, "a");
    if (out == NULL) {
        return;
    }
    va_list args;
    va_start(args, fmt);
    vfprintf(out, fmt, args);
    va_end(args);
    fputc('\n', out);
    fclose(out);
}

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c != NULL) {
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value == NULL ? "" : value);
}

#define STR(c) ((c) == NULL ? "null" : (c))
#define BOOL(z) ((z) ? "true" : "false")
#define FN(pkg, cls, name) JNIEXPORT void JNICALL Java_com_netease_##pkg##_##cls##_##name

/* One macro per signature: each logs "Class.Method(arguments)". */
#define V0(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self) { \
    engine_log(#cls "." #name "()"); }
#define VI(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jint a) { \
    engine_log(#cls "." #name "(%d)", (int) a); }
#define VF(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jfloat a) { \
    engine_log(#cls "." #name "(%g)", (double) a); }
#define VZ(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jboolean a) { \
    engine_log(#cls "." #name "(%s)", BOOL(a)); }
#define VII(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jint a, jint b) { \
    engine_log(#cls "." #name "(%d, %d)", (int) a, (int) b); }
#define VS(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jstring s) { \
    const char *c = chars(env, s); engine_log(#cls "." #name "(%s)", STR(c)); release(env, s, c); }
#define VSZ(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jstring s, jboolean a) { \
    const char *c = chars(env, s); engine_log(#cls "." #name "(%s, %s)", STR(c), BOOL(a)); release(env, s, c); }
#define VSI(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jstring s, jint a) { \
    const char *c = chars(env, s); engine_log(#cls "." #name "(%s, %d)", STR(c), (int) a); release(env, s, c); }
#define VSII(pkg, cls, name) FN(pkg, cls, name)(JNIEnv *env, jobject self, jstring s, jint a, jint b) { \
    const char *c = chars(env, s); engine_log(#cls "." #name "(%s, %d, %d)", STR(c), (int) a, (int) b); \
    release(env, s, c); }

/* com.netease.game.MessiahNativeActivity */
V0(game, MessiahNativeActivity, NativeRegisterClass)
V0(game, MessiahNativeActivity, NativeRegisterActivity)
VII(game, MessiahNativeActivity, NativeOnGlobalLayoutChanged)
VF(game, MessiahNativeActivity, NativeScaleResolution)
VZ(game, MessiahNativeActivity, NativeOnWindowFocusChanged)
V0(game, MessiahNativeActivity, NativeOnSurfaceDestroyed)
V0(game, MessiahNativeActivity, NativeOnPause)
V0(game, MessiahNativeActivity, NativeOnResume)
VI(game, MessiahNativeActivity, NativeOnAssertConfirmed)

FN(game, MessiahNativeActivity, NativeOnSurfaceCreated)(JNIEnv *env, jobject self, jobject surface, jint w, jint h) {
    engine_log("MessiahNativeActivity.NativeOnSurfaceCreated(surface, %d, %d)", (int) w, (int) h);
}

FN(game, MessiahNativeActivity, NativeOnSurfaceChanged)(JNIEnv *env, jobject self, jobject surface, jint format,
                                                         jint w, jint h) {
    engine_log("MessiahNativeActivity.NativeOnSurfaceChanged(surface, %d, %d, %d)", (int) format, (int) w, (int) h);
}

FN(game, MessiahNativeActivity, NativeOnSurfaceRedrawNeeded)(JNIEnv *env, jobject self, jobject surface, jint w,
                                                              jint h) {
    engine_log("MessiahNativeActivity.NativeOnSurfaceRedrawNeeded(surface, %d, %d)", (int) w, (int) h);
}

/* com.netease.messiah.Dump: the crash kit's settings come from the environment. */
V0(messiah, Dump, NativeRegisterClass)

#define DUMP_SETTING(name, var) \
    JNIEXPORT jstring JNICALL Java_com_netease_messiah_Dump_##name(JNIEnv *env, jclass cls, jobject assets) { \
        engine_log("Dump." #name "()"); return setting(env, var); }
DUMP_SETTING(NativeGetProjectId, "GAME_PROJECT_ID")
DUMP_SETTING(NativeGetAppKey, "GAME_APP_KEY")
DUMP_SETTING(NativeGetEngineVersion, "GAME_ENGINE_VERSION")
DUMP_SETTING(NativeGetUploadUrl, "GAME_UPLOAD_URL")

JNIEXPORT jstring JNICALL Java_com_netease_messiah_Dump_NativeGetScriptStack(JNIEnv *env, jclass cls) {
    engine_log("Dump.NativeGetScriptStack()");
    return (*env)->NewStringUTF(env, "");
}

/* com.netease.messiah.Photo */
V0(messiah, Photo, NativeRegisterClass)
VSII(messiah, Photo, OnGetPhotoPathCallback)

/* com.netease.messiah.Platform */
V0(messiah, Platform, NativeRegisterClass)
VI(messiah, Platform, SetScreenOrientation)
VF(messiah, Platform, setIlluminance)
VI(messiah, Platform, OnPatcherAlert)
VSZ(messiah, Platform, OnFileUnzipped)
VSI(messiah, Platform, OnRequestPermissionsResult)
V0(messiah, Platform, OnPatcherRepair)

/* com.netease.messiah.Channel: the UniSDK plugins' replies and init results. */
V0(messiah, Channel, NativeRegisterClass)
VS(messiah, Channel, NativeOnExtendFuncCall)
VI(messiah, Channel, NativeOnFinishInit)

/* The other modules the activity creates. */
V0(messiah, SystemInterface, NativeRegisterClass)
V0(messiah, MessiahWebView, NativeRegisterClass)
V0(messiah, CCChat, NativeRegisterClass)
V0(messiah, MessiahSpeechRecognizer, NativeRegisterClass)
V0(messiah, CCLive, NativeRegisterClass)
V0(messiah, Photographer, NativeRegisterClass)
V0(messiah, Photographer, NativeOnPause)
V0(messiah, Photographer, NativeOnResume)
V0(messiah, Sound, NativeRegisterClass)
V0(messiah, Font, NativeRegisterClass)
V0(messiah, Social, NativeRegisterClass)
V0(messiah, Push, NativeRegisterClass)
VS(messiah, Push, NativeOnNewIntent)
V0(messiah, Record, NativeRegisterClass)
