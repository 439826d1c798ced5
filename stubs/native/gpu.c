/*
 * Stand-in for the GPU driver (a device, which is not rebuilt), built into the engine stand-in
 * libGame.so. Robolectric loads javax.microedition.khronos from the plain android-all jar, whose
 * EGL and GL bindings (com.google.android.gles_jni) need the device's native library. When
 * libGame.so loads, this registers those bindings' natives on the classes the system class loader
 * holds, answering as a device without a GPU: no display, EGL initialisation and config choice
 * fail.
 */
#include <jni.h>

static void class_init(JNIEnv *env, jclass cls) {
}

static jlong get_display(JNIEnv *env, jobject self, jobject native_display) {
    return 0;
}

static jboolean initialize(JNIEnv *env, jobject self, jobject display, jintArray version) {
    return JNI_FALSE;
}

static jboolean choose_config(JNIEnv *env, jobject self, jobject display, jintArray attribs, jobjectArray configs,
                              jint size, jintArray count) {
    return JNI_FALSE;
}

static jclass system_class(JNIEnv *env, const char *name) {
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    jmethodID system = (*env)->GetStaticMethodID(env, loader_class, "getSystemClassLoader", "()Ljava/lang/ClassLoader;");
    jmethodID load = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jobject loader = (*env)->CallStaticObjectMethod(env, loader_class, system);
    jclass cls = (jclass) (*env)->CallObjectMethod(env, loader, load, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return cls;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    static JNINativeMethod gl[] = {
        {"_nativeClassInit", "()V", (void *) class_init},
    };
    static JNINativeMethod egl[] = {
        {"_nativeClassInit", "()V", (void *) class_init},
        {"_eglGetDisplay", "(Ljava/lang/Object;)J", (void *) get_display},
        {"eglInitialize", "(Ljavax/microedition/khronos/egl/EGLDisplay;[I)Z", (void *) initialize},
        {"eglChooseConfig", "(Ljavax/microedition/khronos/egl/EGLDisplay;[I[Ljavax/microedition/khronos/egl/EGLConfig;I[I)Z",
         (void *) choose_config},
    };
    jclass gl_class = system_class(env, "com.google.android.gles_jni.GLImpl");
    jclass egl_class = system_class(env, "com.google.android.gles_jni.EGLImpl");
    if (gl_class != NULL && egl_class != NULL) {
        (*env)->RegisterNatives(env, gl_class, gl, 1);
        (*env)->RegisterNatives(env, egl_class, egl, 4);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
    return JNI_VERSION_1_6;
}
