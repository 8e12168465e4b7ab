/*
 * Replays onDownloadProgress with the untyped object and the current and total counts captured at
 * post time, skipping the call if owner.listener is null when the task runs.
 */
package com.belrazo.binder.board;

class ObjectProgressTask implements Runnable {
    final MainThreadSessionListener owner;
    final Object object;
    final long current;
    final long total;

    ObjectProgressTask(MainThreadSessionListener w, Object obj, long c, long t) {
        owner = w;
        object = obj;
        current = c;
        total = t;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onDownloadProgress(object, current, total);
        }
    }
}
