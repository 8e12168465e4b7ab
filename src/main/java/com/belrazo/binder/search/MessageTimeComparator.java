package com.belrazo.binder.search;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.chat.ChatItem;

import java.util.Comparator;

final class MessageTimeComparator implements Comparator<ChatItem> {

    @Override
    public int compare(ChatItem lhe, ChatItem rhe) {
        return compareByTimeDesc(lhe, rhe);
    }

    /**
     * Compares ChatItem by the posted time, newest first.
     */
    public int compareByTimeDesc(ChatItem lhe, ChatItem rhe) {
        FeedItem lhi = lhe.getFeed();
        FeedItem rhi = rhe.getFeed();

        long lhts = lhi.getTimestamp();
        long rhts = rhi.getTimestamp();

        // The longs are compared directly rather than subtracted, which could overflow an int.
        // Equal times return 0, so the stable sort keeps their insertion order.
        int ret = 0;
        if (lhts > rhts) {
            ret = -1;
        } else if (lhts < rhts) {
            ret = 1;
        }
        return ret;
    }
}
