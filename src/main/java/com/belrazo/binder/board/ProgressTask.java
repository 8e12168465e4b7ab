/*
 * Replays onUploadProgress with the page and the current and total counts captured when the task
 * was posted, skipping the call if owner.listener is null when it runs.
 */
package com.belrazo.binder.board;

class ProgressTask implements Runnable {
    final MainThreadSessionListener owner;
    final PageItem page;
    final long current;
    final long total;

    ProgressTask(MainThreadSessionListener w, PageItem p, long c, long t) {
        owner = w;
        page = p;
        current = c;
        total = t;
    }

    @Override
    public void run() {
        if (owner.listener != null) {
            owner.listener.onUploadProgress(page, current, total);
        }
    }
}
