/*
 * Wraps a BoardPageListener so that each page callback is re-posted to the main thread through
 * MainThreadPoster, as a small task holding this object and the callback's arguments. Each task
 * reads the listener field when it runs, so setListener also affects tasks already queued. Most
 * overrides skip posting when the listener is null. onLoadStart, onLoadEnd and onFailed always
 * post and rely on the task's own check.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

/**
 * Forwards each callback to the wrapped listener on the main thread.
 */
public class MainThreadSessionListener implements BoardPageListener {

    /**
     * Read by the posted tasks when they run, and set only by the constructor and setListener.
     */
    BoardPageListener listener = null;

    public MainThreadSessionListener(BoardPageListener e) {
        listener = e;
    }

    @Override
    public void onPageUpdated() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new SessionStartTask(this));
        }
    }

    @Override
    public void onPageStatusChanged(int code) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new IntTask(this, code));
        }
    }

    @Override
    public void onElementRemoved(PageElement e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ResultTask(this, e));
        }
    }

    @Override
    public void onElementAdded(PageElement e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemAddedRunnable(this, e));
        }
    }

    @Override
    public void onElementChanged(PageElement e) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ItemChangedRunnable(this, e));
        }
    }

    @Override
    public void onResourceAdded(CommentResource c) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PageAddedRunnable(this, c));
        }
    }

    @Override
    public void onResourceRemoved(CommentResource c) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PageRemovedRunnable(this, c));
        }
    }

    @Override
    public void onResourceChanged(CommentResource c) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new PageChangedRunnable(this, c));
        }
    }

    @Override
    public void onReset() {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new SessionIdleTask(this));
        }
    }

    @Override
    public void onPublicUrlReady(String id, String s, CommentResource c) {
        // The id and string pass through TextAdTask as its name and value fields and come back as
        // the first two arguments of onPublicUrlReady.
        if (listener != null) {
            MainThreadPoster.getInstance().post(new TextAdTask(this, id, s, c));
        }
    }

    @Override
    public void onPublicUrlFailed(int code, String message, CommentResource res) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeAdTask(this, code, message, res));
        }
    }

    @Override
    public void onUploadProgress(PageItem p, long current, long total) {
        // Current and total are copied into the task at call time. Each queued task therefore
        // reports the progress as of its own call, even if many are posted before any of them
        // runs.
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ProgressTask(this, p, current, total));
        }
    }

    @Override
    public void onDownloadProgress(Object obj, long current, long total) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new ObjectProgressTask(this, obj, current, total));
        }
    }

    @Override
    public void onError(int code, String status) {
        if (listener != null) {
            MainThreadPoster.getInstance().post(new CodeTask(this, code, status));
        }
    }

    @Override
    public void onLoadStart() {
        // onLoadStart reaches the listener through StopTask, and onLoadEnd through PauseTask.
        // Despite their names, each task calls the same-named method on the listener.
        MainThreadPoster.getInstance().post(new StopTask(this));
    }

    @Override
    public void onLoadEnd() {
        MainThreadPoster.getInstance().post(new PauseTask(this));
    }

    @Override
    public void onFailed(int c, String m) {
        MainThreadPoster.getInstance().post(new FailTask(this, c, m));
    }

    public void setListener(BoardPageListener listener) {
        // Takes effect for tasks already posted. Null silences them, including the three
        // unconditional posts above.
        this.listener = listener;
    }
}
