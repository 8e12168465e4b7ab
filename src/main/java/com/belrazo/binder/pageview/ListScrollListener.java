/*
 * Ends inline editing when the comment list starts to scroll.
 */
package com.belrazo.binder.pageview;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {
    final CommentFragment fragment;

    ListScrollListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any start of scrolling, by touch or fling, commits the row being edited before it can
        // move off screen.
        if (scrollState != SCROLL_STATE_IDLE) {
            if (fragment.adapter != null) {
                fragment.adapter.commitEdit();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
