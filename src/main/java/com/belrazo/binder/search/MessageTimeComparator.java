/*
 * Orders chat feed items newest first by the timestamp of each wrapped feed; ties give 0, so a
 * stable sort such as Collections.sort keeps their order.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.FeedItem;

import java.util.Comparator;

final class MessageTimeComparator implements Comparator<com.belrazo.binder.chat.FeedItem> {

    @Override
    public int compare(com.belrazo.binder.chat.FeedItem lhe, com.belrazo.binder.chat.FeedItem rhe) {
        return compareByTimeDesc(lhe, rhe);
    }

    /**
     * Compares com.belrazo.binder.chat.FeedItem by the posted time, newest first.
     */
    public int compareByTimeDesc(com.belrazo.binder.chat.FeedItem lhe, com.belrazo.binder.chat.FeedItem rhe) {
        FeedItem lhi = lhe.getFeed();
        FeedItem rhi = rhe.getFeed();

        long lhts = lhi.getTimestamp();
        long rhts = rhi.getTimestamp();

        // Example: timestamps 2000 and 1000 give -1, so the 2000 item sorts first.
        int ret = 0;
        if (lhts > rhts) {
            ret = -1;
        } else if (lhts < rhts) {
            ret = 1;
        }
        return ret;
    }
}
