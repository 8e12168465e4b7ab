package com.belrazo.binder.board;

/**
 * Deferred onRecordMoved call that holds one feed item.
 */
class NotifyEntryD implements Runnable {
    final BoardListenerAdapter owner;
    final FeedItem entry;

    NotifyEntryD(BoardListenerAdapter hub, FeedItem feedItem) {
        owner = hub;
        entry = feedItem;
    }

    @Override
    public void run() {
        // The listener is read at run time; null means the move is dropped.
        if (owner.listener != null) owner.listener.onRecordMoved(entry);
    }
}
