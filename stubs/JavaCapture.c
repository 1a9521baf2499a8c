/*
 * Stand-in for the native JavaCapture library. On Windows that library is a DLL that the capture
 * client talks to; it can't be had here. This one serves the same three native methods of
 * com.evlerix.java.capture.JavaCapture: javaStartup reads the capture client's requests as lines
 * on standard input and prints each answer on standard output, javaShutdown ends that loop, and
 * jawtGetComponentFromNativeWindowHandle looks the window up through JAWT (an X11 window id).
 *
 * Requests: "init PATH", "point WINDOW X Y", "focus WINDOW"; WINDOW in decimal or in 0x hex.
 */
#include <jni.h>
#include <jawt.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int running = 0;

static long parseWindow(const char *text)
{
    if (strncmp(text, "0x", 2) == 0 || strncmp(text, "0X", 2) == 0)
        return strtol(text + 2, NULL, 16);
    return strtol(text, NULL, 10);
}

/* Prints a String answer, or the pending Java exception, which is then cleared. */
static void printAnswer(JNIEnv *env, jstring answer)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return;
    }
    if (answer == NULL) {
        printf("null\n");
    } else {
        const char *text = (*env)->GetStringUTFChars(env, answer, NULL);
        printf("%s\n", text);
        (*env)->ReleaseStringUTFChars(env, answer, text);
        (*env)->DeleteLocalRef(env, answer);
    }
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_evlerix_java_capture_JavaCapture_javaStartup(JNIEnv *env, jobject self)
{
    char line[4096], path[4096], window[64];
    int x, y;
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID initCapture = (*env)->GetMethodID(env, cls, "initCapture", "(Ljava/lang/String;)V");
    jmethodID captureEvent = (*env)->GetMethodID(env, cls, "captureEvent", "(III)Ljava/lang/String;");
    jmethodID captureFocusEvent = (*env)->GetMethodID(env, cls, "captureFocusEvent", "(I)Ljava/lang/String;");

    running = 1;
    while (running && fgets(line, sizeof(line), stdin) != NULL) {
        line[strcspn(line, "\r\n")] = '\0';
        if (sscanf(line, "init %4095[^\n]", path) == 1) {
            jstring jpath = (*env)->NewStringUTF(env, path);
            (*env)->CallVoidMethod(env, self, initCapture, jpath);
            (*env)->DeleteLocalRef(env, jpath);
            if ((*env)->ExceptionCheck(env))
                printAnswer(env, NULL);
        } else if (sscanf(line, "point %63s %d %d", window, &x, &y) == 3) {
            printAnswer(env, (jstring)(*env)->CallObjectMethod(env, self, captureEvent, (jint)parseWindow(window), (jint)x, (jint)y));
        } else if (sscanf(line, "focus %63s", window) == 1) {
            printAnswer(env, (jstring)(*env)->CallObjectMethod(env, self, captureFocusEvent, (jint)parseWindow(window)));
        }
    }
}

JNIEXPORT void JNICALL Java_com_evlerix_java_capture_JavaCapture_javaShutdown(JNIEnv *env, jobject self)
{
    running = 0;
}

JNIEXPORT jobject JNICALL Java_com_evlerix_java_capture_JavaCapture_jawtGetComponentFromNativeWindowHandle(JNIEnv *env, jobject self, jint hWnd)
{
    JAWT awt;
    jobject component;

    awt.version = JAWT_VERSION_9;
    if (JAWT_GetAWT(env, &awt) == JNI_FALSE)
        return NULL;
    component = awt.GetComponent(env, (void *)(intptr_t)hWnd);
    /* A window that isn't the application's leaves a NullPointerException pending */
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return component;
}
