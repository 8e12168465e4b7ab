/*
 * Scroll listener for the picker list. It turns the adapter's sections flag on while the list
 * moves and off when it stops, and redraws the rows at rest so MemberListAdapter2 loads the images
 * it skipped.
 */
package com.belrazo.binder.member;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener {
    private int scrollState;
    final MemberSelectFragment fragment;

    ScrollStateListener(MemberSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (fragment.memberAdapter != null) {
            // Images are only loaded once scrolling has stopped
            if (this.scrollState == SCROLL_STATE_IDLE) {
                fragment.memberAdapter.setSectionsEnabled(false);
                fragment.memberAdapter.notifyDataSetChanged();
            } else {
                // No redraw here, so rows bound from now on get a null image until the list is
                // idle again.
                fragment.memberAdapter.setSectionsEnabled(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
