/*
 * Orders chat FeedItems newest first by the timestamp of their wrapped board FeedItem, so a later
 * timestamp sorts ahead.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.FeedItem;

import java.util.Comparator;

final class TimeDescComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByTime((com.belrazo.binder.chat.FeedItem) lhs, (com.belrazo.binder.chat.FeedItem) rhs);
    }

    public int compareByTime(com.belrazo.binder.chat.FeedItem lhs, com.belrazo.binder.chat.FeedItem rhs) {
        // If either side is null, the pair counts as equal rather than throwing; equal timestamps
        // also give 0.
        if (lhs != null && rhs != null) {
            FeedItem feedItem1 = lhs.getFeed();
            FeedItem feedItem2 = rhs.getFeed();
            long l_timestamp = feedItem1.getTimestamp();
            long r_timestamp = feedItem2.getTimestamp();
            if (l_timestamp > r_timestamp) {
                return -1;
            } else if (l_timestamp < r_timestamp) {
                return 1;
            } else {
                return 0;
            }
        }
        return 0;
    }
}
