/*
 * Wraps the list view that the parent fragment builds inside a pull-to-refresh container. The
 * container asks that list whether it can scroll, so a downward swipe starts a refresh only when
 * the list is already at its top. A subclass starts loading in onRefresh and calls
 * setRefreshing(false) when it is done.
 */
package com.belrazo.binder.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.jhk.R;

/**
 * List fragment wrapped in a SwipeRefreshLayout. Derive from this class,
 * override the refresh callback and use setRefreshing to reload on swipe.
 */

public abstract class SwipeRefreshListFragment<T> extends FileBrowserFragment<T> implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Uses the container's context, so onCreateView needs a non-null container.
        refreshLayout = new ChildScrollRefreshLayout(container.getContext());

        refreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setColorSchemeResources(R.color.light_blue,
                R.color.holo_green_light, R.color.holo_orange_light,
                R.color.holo_purple);

        refreshLayout.setOnRefreshListener(this);

        return refreshLayout;
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Only valid after onCreateView has built refreshLayout.
     */
    public void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    private class ChildScrollRefreshLayout extends SwipeRefreshLayout {
        public ChildScrollRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // A hidden list never blocks the swipe, so refresh still works while the list is not
            // shown.
            if (listView.getVisibility() == View.VISIBLE) {
                return SwipeRefreshListFragment.canChildScrollUp(listView);
            }
            return false;
        }
    }

    private static boolean canChildScrollUp(ListView listView) {
        // On API 14 and up, canScrollVertically with -1 checks upward scrolling. Older versions
        // check by hand: the list can scroll up if its first visible item is past 0 or the first
        // child's top is above the top padding. For example, position 0 with a top of -12 and
        // padding 0 gives true.
        if (Build.VERSION.SDK_INT >= 14) {
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            if (listView.getChildCount() > 0) {
                if (listView.getFirstVisiblePosition() > 0
                        || listView.getChildAt(0).getTop() < listView
                                .getPaddingTop()) {
                    return true;
                }
            }
        }
        return false;
    }

}
