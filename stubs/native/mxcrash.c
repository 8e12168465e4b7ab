/*
 * Stand-in for the native crash logger "mxcrash", which can't be had here. It records the
 * directory that it was told to write crash logs to, creating it, and writes a log there only
 * if the process crashes in native code, which this stand-in never causes.
 */
#include <jni.h>
#include <limits.h>
#include <string.h>
#include <sys/stat.h>

static char log_dir[PATH_MAX];

JNIEXPORT jint JNICALL Java_com_belrazo_crash_MXNativeCrashLogger_NInitCrashLog(
        JNIEnv *env, jobject self, jstring directory) {
    if (!directory) return -1;
    const char *dir = (*env)->GetStringUTFChars(env, directory, NULL);
    strncpy(log_dir, dir, sizeof(log_dir) - 1);
    (*env)->ReleaseStringUTFChars(env, directory, dir);
    mkdir(log_dir, 0700);
    return 0;
}
