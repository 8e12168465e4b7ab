/*
 * Runnable that, when run, hands its stored CommentResource to the owner's listener through
 * onCommentChanged, skipping the call if that listener is null.
 */
package com.belrazo.binder.board;

class UiPageChangedRunnable implements Runnable {
    final CommentResource page;
    final UiThreadBinderListener owner;

    UiPageChangedRunnable(UiThreadBinderListener owner, CommentResource page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onCommentChanged(page);
    }
}
