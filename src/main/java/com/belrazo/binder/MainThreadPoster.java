/*
 * Lazily created, synchronized singleton owning a Handler on the main Looper, so posted Runnables
 * run on the main thread; postAtFront places one ahead of messages already queued.
 */
package com.belrazo.binder;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    private static MainThreadPoster instance = null;
    private Handler handler = null;

    private MainThreadPoster() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized MainThreadPoster getInstance() {
        if(instance == null) {
            instance = new MainThreadPoster();
        }

        return instance;
    }

    public void post(Runnable action) {
        this.handler.post(action);
    }

    public void postAtFront(Runnable action) {
        this.handler.postAtFrontOfQueue(action);
    }
}
