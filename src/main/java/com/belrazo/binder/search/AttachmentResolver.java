/*
 * Picks the page item that TimelineAdapter uses for a feed's attachment label. It returns the
 * first resource entry when the adapter's listener reports no session; otherwise, including with
 * no listener, it returns the first resource item.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.timeline.TimelineAdapter;

class AttachmentResolver implements TimelineAdapter.PageResolver {
    final PinnedItemAdapter adapter;

    AttachmentResolver(PinnedItemAdapter pinnedItemAdapter) {
        adapter = pinnedItemAdapter;
    }

    @Override
    public PageItem resolvePage(FeedItem item) {
        if (adapter.listener != null && adapter.listener.isFeedMissing()) {
            return item.getFirstResourceEntry();
        } else {
            return item.getFirstResourceItem();
        }
    }
};
