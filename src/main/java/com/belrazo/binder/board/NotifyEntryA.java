/*
 * Reads owner.listener only when run, so the feed item goes to whatever listener the adapter holds
 * then. If that listener is null, the item is dropped.
 */
package com.belrazo.binder.board;

/**
 * Deferred onRecordCopied call that holds one feed item.
 */
class NotifyEntryA implements Runnable {
    final BoardListenerAdapter owner;
    final FeedItem entry;

    NotifyEntryA(BoardListenerAdapter hub, FeedItem feedItem) {
        owner = hub;
        entry = feedItem;
    }

    @Override
    public void run() {
        if (owner.listener != null) owner.listener.onRecordCopied(entry);
    }
}
