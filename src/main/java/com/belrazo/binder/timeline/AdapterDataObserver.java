/*
 * Keeps the timeline fragment's unread count and filter icon in step with its adapter. Change and
 * invalidate notifications both call the same two owner methods, in the same order.
 */
package com.belrazo.binder.timeline;

import android.database.DataSetObserver;

class AdapterDataObserver extends DataSetObserver {
    final TimelineFragment owner;

    AdapterDataObserver(TimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        owner.postUnreadCount();
        owner.updateFilterIcon();
    }

    @Override
    public void onInvalidated() {
        owner.postUnreadCount();
        owner.updateFilterIcon();
    }
}
