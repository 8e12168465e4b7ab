/*
 * Runnable that, when run, hands its stored CommentResource to the owner's listener through
 * onCommentAdded, skipping the call if that listener is null.
 */
package com.belrazo.binder.board;

class UiPageAddedRunnable implements Runnable {
    final CommentResource page;
    final UiThreadBinderListener owner;

    UiPageAddedRunnable(UiThreadBinderListener owner, CommentResource page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onCommentAdded(page);
    }
}
