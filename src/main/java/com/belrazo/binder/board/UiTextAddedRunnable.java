/*
 * Runnable that, when run, hands its stored FeedItem to the owner's listener through
 * onActivityAdded, skipping the call if that listener is null.
 */
package com.belrazo.binder.board;

class UiTextAddedRunnable implements Runnable {
    final FeedItem text;
    final UiThreadBinderListener owner;

    UiTextAddedRunnable(UiThreadBinderListener owner, FeedItem text) {
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onActivityAdded(text);
    }
}
