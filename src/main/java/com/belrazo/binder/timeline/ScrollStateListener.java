/*
 * Tells the timeline adapter whether its list is scrolling. Any non-idle state turns scrolling on.
 * Going back to idle turns it off and refreshes the list.
 */
package com.belrazo.binder.timeline;

import android.widget.AbsListView;

final class ScrollStateListener implements AbsListView.OnScrollListener {
    /**
     * Starts idle, matching a list that has not been scrolled yet.
     */
    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    final TimelineFragment fragment;

    ScrollStateListener(TimelineFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            fragment.adapter.setScrolling(false);
            // Rebinding visible rows here lets them redraw under the non-scrolling setting.
            fragment.adapter.notifyDataSetChanged();
        } else {
            fragment.adapter.setScrolling(true);
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
    }

}
