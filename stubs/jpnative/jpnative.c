/*
 * Stand-in for the native message bridge (jpnative64.so), the host's channel to a management
 * console that can't be had here. NativeMsg loads it from next to JavaMPEngCore.jar.
 * sendMsg writes each message, with its type, as one line to the target JVM's standard error;
 * isEnable answers 1, so every patch is on.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_qihoo_wd_micropatch_ipatch_NativeMsg_sendMsg(JNIEnv *env, jobject self, jstring msg, jint type)
{
    const char *text;
    size_t len, i;

    if (msg == NULL) {
        return JNI_FALSE;
    }
    text = (*env)->GetStringUTFChars(env, msg, NULL);
    if (text == NULL) {
        return JNI_FALSE;
    }
    len = strlen(text);
    while (len > 0 && (text[len - 1] == '\n' || text[len - 1] == '\r')) {
        len--;
    }
    flockfile(stderr);
    fprintf(stderr, "[jpnative type=%d] ", (int) type);
    for (i = 0; i < len; i++) {
        fputc(text[i] == '\n' || text[i] == '\r' ? ' ' : text[i], stderr);
    }
    fputc('\n', stderr);
    fflush(stderr);
    funlockfile(stderr);
    (*env)->ReleaseStringUTFChars(env, msg, text);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_qihoo_wd_micropatch_ipatch_NativeMsg_isEnable(JNIEnv *env, jobject self, jstring pathId, jint mode)
{
    return 1;
}
