/*
 * Switches the adapter's sections flag to follow the list's scroll state. Any non-idle state turns
 * the flag on, and BinderListAdapter then loads images with null paths. A return to idle turns the
 * flag off and calls notifyDataSetChanged, so visible rows rebind with their real images.
 */
package com.belrazo.binder.member;

import android.widget.AbsListView;

class ListScrollListener implements AbsListView.OnScrollListener {

    final SelectBinderFragment owner;
    private int scrollState;

    ListScrollListener(SelectBinderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // The adapter is null after the fragment's onDestroy.
        if (owner.adapter != null) {
            if (this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                owner.adapter.setSectionsEnabled(false);
                owner.adapter.notifyDataSetChanged();
            } else {
                owner.adapter.setSectionsEnabled(true);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
