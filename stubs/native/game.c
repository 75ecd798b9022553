/*
 * Stand-in for the game's native (C++) library: not the game. It implements the natives that the
 * Java side calls by printing each call and its argument through System.out, so that the call
 * shows in the run's output.
 */
#include <jni.h>
#include <stdio.h>

static void print(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_jp_elbeza_biblia_DeviceService_nativeCompletedShare(JNIEnv *env, jclass cls, jint result)
{
    char line[64];
    snprintf(line, sizeof line, "game: nativeCompletedShare(%d)", (int) result);
    print(env, line);
}

JNIEXPORT void JNICALL Java_jp_elbeza_biblia_jni_JNIInterface_callWebBrowserStatusHandler(JNIEnv *env, jclass cls, jint status)
{
    char line[64];
    snprintf(line, sizeof line, "game: callWebBrowserStatusHandler(%d)", (int) status);
    print(env, line);
}

JNIEXPORT void JNICALL Java_jp_elbeza_biblia_jni_JNIInterface_closedWebDilaog(JNIEnv *env, jclass cls)
{
    print(env, "game: closedWebDilaog()");
}

JNIEXPORT void JNICALL Java_jp_elbeza_biblia_jni_JNIInterface_callWithURLString(JNIEnv *env, jclass cls, jstring url)
{
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    char line[2048];
    snprintf(line, sizeof line, "game: callWithURLString(%s)", chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    print(env, line);
}
