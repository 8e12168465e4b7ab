/*
 * Pull-to-refresh handler that posts message 2 to the owner's UI handler after one second instead
 * of refreshing immediately.
 */
package com.belrazo.binder.conversation;

import android.support.v4.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final ConversationFragment owner;

    RefreshListener(ConversationFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRefresh() {
        owner.uiHandler.sendEmptyMessageDelayed(2, 1000L);
    }
}
