/*
 * Receives each list row view as it moves to the recycle heap. The callback takes no action with
 * it.
 */
package com.belrazo.binder.contacts;

import android.view.View;
import android.widget.AbsListView;

class RecycleListener implements AbsListView.RecyclerListener {
    final PeopleListFragment fragment;

    RecycleListener(PeopleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMovedToScrapHeap(View view) {

    }
}
