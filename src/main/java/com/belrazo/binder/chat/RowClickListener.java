/*
 * Forwards a click on a chat row to the adapter's onRowClick, passing the feed item and position
 * captured when this listener was built.
 */
package com.belrazo.binder.chat;

import android.view.View;

class RowClickListener implements View.OnClickListener {
    final ChatListViewAdapter adapter;
    final FeedItem feedItem;
    final int position;

    RowClickListener(ChatListViewAdapter adapter, FeedItem feedItem, int position) {
        this.adapter = adapter;
        this.feedItem = feedItem;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.onRowClick(feedItem, position);
    }
}
