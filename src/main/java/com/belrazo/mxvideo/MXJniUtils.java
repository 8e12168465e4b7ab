/*
 * Lets native code hand a message to the main thread. postMessage, which can be called from any
 * thread, wraps its four values in a Runnable posted to a Handler on the main Looper. That
 * Runnable then calls the native onPostMessageAtUiThread with the same values.
 */
package com.belrazo.mxvideo;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Called from JNI to post native messages to the UI thread.
 */
public class MXJniUtils {

    private static class HandlerOnUIThread {
        private static HandlerOnUIThread m_instance = null;
        private Handler m_handler = null;

        /**
         * This is synchronized so concurrent first calls create only one handler.
         */
        public static synchronized HandlerOnUIThread getInstance() {
            if (m_instance == null) {
                m_instance = new HandlerOnUIThread();
            }

            return m_instance;
        }

        private HandlerOnUIThread() {
            m_handler = new Handler(Looper.getMainLooper());
        }

        public void post(Runnable r) {
            m_handler.post(r);
        }
    }

    public void postMessage(long objId, long wParam, long lParam1, long lParam2) {
        Log.d("MXVideoJniUtils", "postMessage srcObj=" + objId + " msg=" + wParam);

        HandlerOnUIThread.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main thread, in the order messages were posted to this
                // handler.
                onPostMessageAtUiThread(objId, wParam, lParam1, lParam2);
            }
        });
    }

    final native void onPostMessageAtUiThread(long objId, long wParam, long lParam1,
                                              long lParam2);
}
