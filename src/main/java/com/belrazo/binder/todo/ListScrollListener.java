/*
 * Hides the soft keyboard of the fragment's search field as soon as the task list leaves the idle
 * scroll state, either by touch scrolling or by a fling. Changes of scroll position are ignored.
 */
package com.belrazo.binder.todo;

import android.widget.AbsListView;

import com.belrazo.binder.util.UiUtils;

class ListScrollListener implements AbsListView.OnScrollListener {

    final TaskListFragment fragment;

    ListScrollListener(TaskListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            UiUtils.hideSoftKeyboard(fragment.getActivity(), fragment.searchEdit);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

}
