/*
 * Stand-in for the native file service library libqccfileservice, which is not available here.
 * Each native method of com.qualcomm.qti.innodme.DMEFileService forwards to the static method of
 * the same name in the Java stand-in dmstub.Engine (stubs/java/dmstub/Engine.java).
 */
#include <jni.h>

static jclass engine = NULL;

/* Looked up inside a native call, so FindClass sees the caller's class loader. */
static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    if (engine == NULL)
        engine = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "dmstub/Engine"));
    return (*env)->GetStaticMethodID(env, engine, name, sig);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFileService_doSetSystemDataNative(JNIEnv *env, jclass cls,
        jstring pathHint, jstring data)
{
    jmethodID m = method(env, "doSetSystemDataNative", "(Ljava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, m, pathHint, data);
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_innodme_DMEFileService_doCreateFileToSystemDropboxNative(JNIEnv *env,
        jclass cls, jstring path, jbyteArray data, jint length)
{
    jmethodID m = method(env, "doCreateFileToSystemDropboxNative", "(Ljava/lang/String;[BI)Z");
    return (*env)->CallStaticBooleanMethod(env, engine, m, path, data, length);
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_innodme_DMEFileService_doGetQdmaDropboxRootPathNative(JNIEnv *env,
        jclass cls)
{
    jmethodID m = method(env, "doGetQdmaDropboxRootPathNative", "()Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, engine, m);
}
