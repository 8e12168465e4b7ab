/*
 * Implements the list recycler callback with an empty body, so views moving to the scrap heap get
 * no extra handling.
 */
package com.belrazo.binder.contacts;

import android.view.View;
import android.widget.AbsListView;

class ScrapRecycleListener implements AbsListView.RecyclerListener{

    final InviteContactsFragment owner;

    ScrapRecycleListener(InviteContactsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
    }
}
