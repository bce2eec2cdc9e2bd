/*
 * Stand-in for the native device-management engine library libqcc, which is not available here.
 * Each native method of com.qualcomm.qti.innodme.DMEFacade forwards to the static method of the
 * same name in the Java stand-in dmstub.Engine (stubs/java/dmstub/Engine.java).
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

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doCheckQCCVendorHalNative(JNIEnv *env, jclass cls)
{
    jmethodID m = method(env, "doCheckQCCVendorHalNative", "()Z");
    return (*env)->CallStaticBooleanMethod(env, engine, m);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doUpdateVendorDropboxNative(JNIEnv *env, jclass cls,
        jstring name, jboolean enabled)
{
    jmethodID m = method(env, "doUpdateVendorDropboxNative", "(Ljava/lang/String;Z)I");
    return (*env)->CallStaticIntMethod(env, engine, m, name, enabled);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doInitEngineNative(JNIEnv *env, jclass cls,
        jboolean coopMode, jstring workingDir, jstring tree, jstring recovery)
{
    jmethodID m = method(env, "doInitEngineNative",
            "(ZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, m, coopMode, workingDir, tree, recovery);
}

JNIEXPORT void JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doExitEngineNative(JNIEnv *env, jclass cls)
{
    jmethodID m = method(env, "doExitEngineNative", "()V");
    (*env)->CallStaticVoidMethod(env, engine, m);
}

JNIEXPORT void JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doStartSessionNative(JNIEnv *env, jclass cls,
        jint sessionType, jbyteArray param)
{
    jmethodID m = method(env, "doStartSessionNative", "(I[B)V");
    (*env)->CallStaticVoidMethod(env, engine, m, sessionType, param);
}

JNIEXPORT void JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doPostEventNative(JNIEnv *env, jclass cls, jint evtCode,
        jbyteArray param)
{
    jmethodID m = method(env, "doPostEventNative", "(I[B)V");
    (*env)->CallStaticVoidMethod(env, engine, m, evtCode, param);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doNumberOfSessionsNative(JNIEnv *env, jclass cls)
{
    jmethodID m = method(env, "doNumberOfSessionsNative", "()I");
    return (*env)->CallStaticIntMethod(env, engine, m);
}

JNIEXPORT void JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doRunThreadNative(JNIEnv *env, jclass cls,
        jbyteArray param)
{
    jmethodID m = method(env, "doRunThreadNative", "([B)V");
    (*env)->CallStaticVoidMethod(env, engine, m, param);
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doMtreeGetNative(JNIEnv *env, jclass cls, jstring uri)
{
    jmethodID m = method(env, "doMtreeGetNative", "(Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, engine, m, uri);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doMtreeSetNative(JNIEnv *env, jclass cls, jstring uri,
        jstring data, jint format, jboolean isTransaction)
{
    jmethodID m = method(env, "doMtreeSetNative", "(Ljava/lang/String;Ljava/lang/String;IZ)I");
    return (*env)->CallStaticIntMethod(env, engine, m, uri, data, format, isTransaction);
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doGetVendorData(JNIEnv *env, jclass cls, jstring param)
{
    jmethodID m = method(env, "doGetVendorData", "(Ljava/lang/String;)Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, engine, m, param);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doSetVendorData(JNIEnv *env, jclass cls, jstring param,
        jstring data)
{
    jmethodID m = method(env, "doSetVendorData", "(Ljava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, m, param, data);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doWriteDataToVendorDropboxNative(JNIEnv *env, jclass cls,
        jstring fileName, jbyteArray data, jint length, jboolean useFMQ)
{
    jmethodID m = method(env, "doWriteDataToVendorDropboxNative", "(Ljava/lang/String;[BIZ)I");
    return (*env)->CallStaticIntMethod(env, engine, m, fileName, data, length, useFMQ);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doAuthStartCamp(JNIEnv *env, jclass cls,
        jstring licenseSN, jstring list)
{
    jmethodID m = method(env, "doAuthStartCamp", "(Ljava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, m, licenseSN, list);
}

JNIEXPORT jint JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doAuthStopCamp(JNIEnv *env, jclass cls,
        jstring licenseSN, jstring list)
{
    jmethodID m = method(env, "doAuthStopCamp", "(Ljava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, engine, m, licenseSN, list);
}

JNIEXPORT jboolean JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doCreateDirPathToSystemDropboxNative(JNIEnv *env,
        jclass cls, jstring dir)
{
    jmethodID m = method(env, "doCreateDirPathToSystemDropboxNative", "(Ljava/lang/String;)Z");
    return (*env)->CallStaticBooleanMethod(env, engine, m, dir);
}

JNIEXPORT jstring JNICALL
Java_com_qualcomm_qti_innodme_DMEFacade_doGetQdmaDropboxRootPathNative(JNIEnv *env, jclass cls)
{
    jmethodID m = method(env, "doGetQdmaDropboxRootPathNative", "()Ljava/lang/String;");
    return (*env)->CallStaticObjectMethod(env, engine, m);
}
