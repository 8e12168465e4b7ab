/*
 * Base fragment that owns a FragmentQueue from onCreate to onDestroy. On each resume, it has the
 * queue execute with the fragment manager before super.onResume, then passes each pending item to
 * onPendingItem and clears the list.
 */
package com.belrazo.binder.fragment;

import android.os.Bundle;

import com.belrazo.binder.FragmentQueue;

import java.util.ArrayList;

public abstract class PendingTaskFragment extends BaseFragment {
    private FragmentQueue service;
    private ArrayList<Object> pendingItems = new ArrayList<Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = FragmentQueue.create();
    }

    @Override
    public void onResume() {
        service.executeQueued(getFragmentManager());
        super.onResume();
        flushPendingItems();
    }

    @Override
    public void onDestroy() {
        service.clear();
        super.onDestroy();
    }

    protected void flushPendingItems() {
        for (Object item : pendingItems) {
            onPendingItem(item);
        }

        pendingItems.clear();
    }

    /**
     * Does nothing by default.
     */
    protected void onPendingItem(Object item) {
    }
}
