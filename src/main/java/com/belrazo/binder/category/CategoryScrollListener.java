/*
 * Tracks the grid's scroll state and tells the owning fragment's adapter whether covers may be
 * loaded.
 */
package com.belrazo.binder.category;

import android.widget.AbsListView;

class CategoryScrollListener implements AbsListView.OnScrollListener {

    private int scrollState;
    final BinderCategoryFragment owner;

    CategoryScrollListener(BinderCategoryFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        this.scrollState = scrollState;
        // Idle and touch scrolling clear the flag and redraw, so covers skipped during a fling are
        // requested; only flinging sets the flag.
        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                || (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
            owner.adapter.setScrolling(false);
            owner.adapter.notifyDataSetChanged();
        } else {
            owner.adapter.setScrolling(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

}
