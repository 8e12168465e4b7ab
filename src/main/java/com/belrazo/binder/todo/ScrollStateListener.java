package com.belrazo.binder.todo;

import android.widget.AbsListView;

import com.belrazo.binder.util.UiUtils;

        class ScrollStateListener implements AbsListView.OnScrollListener {
            final TodoListFragment fragment;

            ScrollStateListener(TodoListFragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling and flinging both count, so the keyboard hides at the start of
                // any scroll; returning to idle leaves it alone.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    UiUtils.hideSoftKeyboard(fragment.getActivity(), fragment.searchField);
                }
            }

            /**
             * Per-item scroll positions are not needed, so this callback is empty.
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        }
