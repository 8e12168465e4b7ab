package com.belrazo.binder.contacts;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
    private int scrollState;
    final TeamDetailsFragment fragment;

    ListScrollListener(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scroll) {
        scrollState = scroll;
        // Any non-idle state sets the adapter's scrolling flag. Returning to idle clears it and
        // redraws the rows.
        if (scrollState != SCROLL_STATE_IDLE) {
            fragment.memberAdapter.setScrolling(true);
        } else {
            fragment.memberAdapter.setScrolling(false);
            fragment.memberAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

}
