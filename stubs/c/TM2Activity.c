/*
 * Stand-in for the game's native engine, libTM2Activity, which is not in this repository. It implements every native
 * method that the Java code declares (Kernel's steps, AMPush.setRegistrationId, the store's notify* methods) and only
 * logs each call with its arguments through android.util.Log, tag "TM2Engine". No engine, renderer or game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void append(char **text, size_t *length, const char *more)
{
    size_t n = strlen(more);
    *text = realloc(*text, *length + n + 1);
    memcpy(*text + *length, more, n + 1);
    *length += n;
}

/* String.valueOf(object), or Arrays.toString(array) */
static void appendObject(JNIEnv *env, char **text, size_t *length, jobject object, int isArray)
{
    jclass cls = (*env)->FindClass(env, isArray ? "java/util/Arrays" : "java/lang/String");
    jmethodID method = (*env)->GetStaticMethodID(env, cls, isArray ? "toString" : "valueOf",
        isArray ? "([Ljava/lang/Object;)Ljava/lang/String;" : "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring string = (jstring)(*env)->CallStaticObjectMethod(env, cls, method, object);
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    append(text, length, chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    (*env)->DeleteLocalRef(env, string);
    (*env)->DeleteLocalRef(env, cls);
}

/* Logs "name(arg, ...)"; types has a letter an argument: L an object, A an object array, I an int. */
static void logCall(JNIEnv *env, const char *name, const char *types, ...)
{
    char *text = NULL;
    size_t length = 0;
    va_list args;

    append(&text, &length, name);
    append(&text, &length, "(");
    va_start(args, types);
    for (const char *type = types; *type; type++) {
        if (type != types)
            append(&text, &length, ", ");
        if (*type == 'I') {
            char number[16];
            snprintf(number, sizeof number, "%d", (int)va_arg(args, jint));
            append(&text, &length, number);
        } else {
            appendObject(env, &text, &length, va_arg(args, jobject), *type == 'A');
        }
    }
    va_end(args);
    append(&text, &length, ")");

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "TM2Engine");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(text);
}

/* Kernel */
#define KERNEL(step) Java_com_dravaren_spark_kernel_Kernel_##step

JNIEXPORT void JNICALL KERNEL(onCreate)(JNIEnv *env, jobject self, jobject activity) { logCall(env, "Kernel.onCreate", "L", activity); }
JNIEXPORT void JNICALL KERNEL(onStart)(JNIEnv *env, jobject self) { logCall(env, "Kernel.onStart", ""); }
JNIEXPORT void JNICALL KERNEL(onResume)(JNIEnv *env, jobject self) { logCall(env, "Kernel.onResume", ""); }
JNIEXPORT void JNICALL KERNEL(onPause)(JNIEnv *env, jobject self) { logCall(env, "Kernel.onPause", ""); }
JNIEXPORT void JNICALL KERNEL(onStop)(JNIEnv *env, jobject self) { logCall(env, "Kernel.onStop", ""); }
JNIEXPORT void JNICALL KERNEL(onDestroy)(JNIEnv *env, jobject self) { logCall(env, "Kernel.onDestroy", ""); }

/* Push */
JNIEXPORT void JNICALL Java_com_dravaren_featurepack_ampush_AMPush_setRegistrationId(JNIEnv *env, jobject self, jstring id)
{
    logCall(env, "setRegistrationId", "L", id);
}

/* Store */
#define STORE(name) Java_com_dravaren_sparkpromo_google_store_GooglePlayStore_##name

JNIEXPORT void JNICALL STORE(notifyServiceReady)(JNIEnv *env, jobject self)
{
    logCall(env, "notifyServiceReady", "");
}

JNIEXPORT void JNICALL STORE(notifyServiceNotReady)(JNIEnv *env, jobject self)
{
    logCall(env, "notifyServiceNotReady", "");
}

JNIEXPORT void JNICALL STORE(notifyServiceNotSupported)(JNIEnv *env, jobject self, jint resultCode, jstring reason)
{
    logCall(env, "notifyServiceNotSupported", "IL", resultCode, reason);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId,
    jstring purchaseData, jstring purchaseSignature)
{
    logCall(env, "notifyPurchaseSucceeded", "LLLL", token, productId, purchaseData, purchaseSignature);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseCancelled)(JNIEnv *env, jobject self, jobject token, jstring productId)
{
    logCall(env, "notifyPurchaseCancelled", "LL", token, productId);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseFailed)(JNIEnv *env, jobject self, jobject token, jstring productId,
    jint resultCode, jstring reason)
{
    logCall(env, "notifyPurchaseFailed", "LLIL", token, productId, resultCode, reason);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseRestored)(JNIEnv *env, jobject self, jobject token, jstring productId)
{
    logCall(env, "notifyPurchaseRestored", "LL", token, productId);
}

JNIEXPORT void JNICALL STORE(notifyConsumeSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId)
{
    logCall(env, "notifyConsumeSucceeded", "LL", token, productId);
}

JNIEXPORT void JNICALL STORE(notifyConsumeFailed)(JNIEnv *env, jobject self, jobject token, jstring productId,
    jint resultCode, jstring reason)
{
    logCall(env, "notifyConsumeFailed", "LLIL", token, productId, resultCode, reason);
}

JNIEXPORT void JNICALL STORE(notifyRestoreProduct)(JNIEnv *env, jobject self, jobject token, jstring productId)
{
    logCall(env, "notifyRestoreProduct", "LL", token, productId);
}

JNIEXPORT void JNICALL STORE(notifyRestoreSucceeded)(JNIEnv *env, jobject self, jobject token)
{
    logCall(env, "notifyRestoreSucceeded", "L", token);
}

JNIEXPORT void JNICALL STORE(notifyRestoreFailed)(JNIEnv *env, jobject self, jobject token, jint resultCode, jstring reason)
{
    logCall(env, "notifyRestoreFailed", "LIL", token, resultCode, reason);
}

JNIEXPORT void JNICALL STORE(notifyQuerySucceeded)(JNIEnv *env, jobject self, jobject token, jobjectArray result)
{
    logCall(env, "notifyQuerySucceeded", "LA", token, result);
}

JNIEXPORT void JNICALL STORE(notifyQueryFailed)(JNIEnv *env, jobject self, jobject token, jint resultCode, jstring reason)
{
    logCall(env, "notifyQueryFailed", "LIL", token, resultCode, reason);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseDetailsSucceeded)(JNIEnv *env, jobject self, jobject token, jstring productId,
    jstring purchaseData, jstring purchaseSignature)
{
    logCall(env, "notifyPurchaseDetailsSucceeded", "LLLL", token, productId, purchaseData, purchaseSignature);
}

JNIEXPORT void JNICALL STORE(notifyPurchaseDetailsFailed)(JNIEnv *env, jobject self, jobject token, jstring productId,
    jint resultCode, jstring reason)
{
    logCall(env, "notifyPurchaseDetailsFailed", "LLIL", token, productId, resultCode, reason);
}
