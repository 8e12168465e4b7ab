/*
 * The listener is looked up on the adapter only when run. A listener cleared after construction
 * means the deletion notice is dropped.
 */
package com.belrazo.binder.board;

/**
 * Deferred onRecordDeleted call that holds one feed item.
 */
class NotifyEntryC implements Runnable {
    final BoardListenerAdapter owner;
    final FeedItem entry;

    NotifyEntryC(BoardListenerAdapter hub, FeedItem feedItem) {
        owner = hub;
        entry = feedItem;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onRecordDeleted(entry);
    }
}
