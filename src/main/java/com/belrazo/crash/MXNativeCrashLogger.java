/*
 * Sets up native crash logging. The first init call loads the native library and builds one shared
 * instance, whose constructor hands the log directory to native code. Later init calls reuse that
 * instance and ignore their arguments.
 */
package com.belrazo.crash;

import android.content.Context;
import android.util.Log;

public class MXNativeCrashLogger {
    private static final String TAG = MXNativeCrashLogger.class.getSimpleName();

    private static boolean libraryLoaded = false;
    private String logDir;
    private static MXNativeCrashLogger sInstance;

    /**
     * Loads the native crash library once.
     */
    public static void loadNativeLibrary() {
        // The flag makes repeat calls return without loading again, and it is set only after
        // loadLibrary returns.
        if (libraryLoaded == false) {
            Log.w(TAG, "System.loadLibrary");
            System.loadLibrary("mxcrash");
            libraryLoaded = true;
        }
    }

    /**
     * Initiate the crash logger.
     *
     * @param logDir the directory which stores the crash logs(files).
     */
    public static boolean init(Context appContext, String logDir) {
        loadNativeLibrary();

        if (sInstance == null)
            sInstance = new MXNativeCrashLogger(appContext, logDir);

        // This is true whenever it is reached, since a failing constructor throws instead of
        // leaving sInstance null.
        return sInstance != null;
    }

    private MXNativeCrashLogger(Context appContext, String directory) {
        Log.d(TAG, "logDir=" + directory);
        this.logDir = directory;

        NInitCrashLog(directory);
    }


    private native int NInitCrashLog(String directory);

}
