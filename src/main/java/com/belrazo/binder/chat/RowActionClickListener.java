/*
 * Forwards a click on a row's action view to the adapter's onRowActionClick, passing the feed item
 * and position captured when this listener was built.
 */
package com.belrazo.binder.chat;

import android.view.View;

class RowActionClickListener implements View.OnClickListener {
    final ChatListViewAdapter adapter;
    final FeedItem feedItem;
    final int position;

    RowActionClickListener(ChatListViewAdapter adapter, FeedItem feedItem, int position) {
        this.adapter = adapter;
        this.feedItem = feedItem;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.onRowActionClick(feedItem, position);
    }
}
