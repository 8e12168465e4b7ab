/*
 * Tells the owner's adapter whether the list is flinging, so rows can be drawn differently while
 * the list moves fast.
 */
package com.belrazo.binder.contacts;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener{
    private int scrollState;

    final InviteContactsFragment owner;

    ScrollStateListener(InviteContactsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // The AbsListView scroll states are 0 for idle, 1 for touch scroll and 2 for fling. Only a
        // fling sets scrolling, and on idle or touch the rows are redrawn with scrolling off.
        if (this.scrollState == 0 || this.scrollState == 1) {
            owner.adapter.setScrolling(false);
            owner.adapter.notifyDataSetChanged();
        } else {
            owner.adapter.setScrolling(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
