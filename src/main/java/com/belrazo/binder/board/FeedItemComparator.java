package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Orders the feed items of a todo by sequence number, oldest first.
 */
class FeedItemComparator implements Comparator<FeedItem> {
    final BaseTodoManager owner;

    FeedItemComparator(BaseTodoManager owner) {
        this.owner = owner;
    }

    @Override
    public int compare(FeedItem lhs, FeedItem rhs) {
        long l = lhs.getSequenceNumber();
        long r = rhs.getSequenceNumber();
        return l < r ? -1 : (l == r ? 0 : 1);
    }
}
