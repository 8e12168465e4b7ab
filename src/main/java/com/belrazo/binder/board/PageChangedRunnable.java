/*
 * Runnable that, when run, passes its stored CommentResource to the holder's listener through
 * onResourceChanged, skipping the call when that listener is null then.
 */
package com.belrazo.binder.board;

class PageChangedRunnable implements Runnable {
    final CommentResource page;
    final MainThreadSessionListener holder;

    PageChangedRunnable(MainThreadSessionListener holder, CommentResource page) {
        this.holder = holder;
        this.page = page;
    }

    @Override
    public void run() {
        if (holder.listener != null)
            holder.listener.onResourceChanged(page);
    }
}
