/*
 * Runnable that, when run, hands its stored FeedItem to the owner's listener through
 * onActivityRemoved, skipping the call if that listener is null.
 */
package com.belrazo.binder.board;

class UiTextRemovedRunnable implements Runnable {
    final FeedItem text;
    final UiThreadBinderListener owner;

    UiTextRemovedRunnable(UiThreadBinderListener owner, FeedItem text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onActivityRemoved(text);
    }
}
