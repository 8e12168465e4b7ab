/*
 * The adapter's listener is read at run time, not at construction. If none is set when this runs,
 * the feed item is silently skipped.
 */
package com.belrazo.binder.board;

/**
 * Deferred onRecordArchived call that holds one feed item.
 */
class NotifyEntryB implements Runnable {
    final BoardListenerAdapter owner;
    final FeedItem entry;

    NotifyEntryB(BoardListenerAdapter hub, FeedItem feedItem) {
        owner = hub;
        entry = feedItem;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onRecordArchived(entry);
    }
}
