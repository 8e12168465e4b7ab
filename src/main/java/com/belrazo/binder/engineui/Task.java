package com.belrazo.binder.engineui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

/**
 * Carries engine updates to the UI thread. Each update is queued on the main looper and handed
 * to the engine sink that is set when it runs.
 */
/*package*/ class Task {
    static final String TAG = "DesktopShareTask";

    /**
     * Receives the updates on the UI thread.
     */
    interface EngineSink {
        void onUpdateUi(int source, Rect bounds, Object data);
    }

    volatile EngineSink engineSink;

    private final Handler handler = new Handler(Looper.getMainLooper());

    Task(EngineSink engineSink) {
        this.engineSink = engineSink;
    }

    void post(UiUpdate item, Rect bounds) {
        handler.post(new EngineSinkUpdater(this, item, bounds));
    }

    /**
     * Drops the sink and every update still queued.
     */
    void cancel() {
        engineSink = null;
        handler.removeCallbacksAndMessages(null);
    }
}
