/*
 * Tells the fragment's adapter whether the list is scrolling. When scrolling stops, the list is
 * redrawn so rows laid out during the scroll are refreshed.
 */
package com.belrazo.binder.contacts;

import android.widget.AbsListView;

class ScrollListener implements AbsListView.OnScrollListener {
    final PeopleListFragment fragment;
    private int scrollState;

    ScrollListener(PeopleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Only SCROLL_STATE_IDLE counts as stopped. Both touch scrolling and flinging set the
        // adapter to scrolling.
        if (this.scrollState == SCROLL_STATE_IDLE) {
            fragment.adapter.setScrolling(false);
            fragment.adapter.notifyDataSetChanged();
        } else {
            fragment.adapter.setScrolling(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
