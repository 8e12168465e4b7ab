/*
 * Receives the grid's recycler callback and takes no action when a cell view moves to the scrap
 * heap.
 */
package com.belrazo.binder.category;

import android.view.View;
import android.widget.AbsListView;

class CategoryRecycleListener implements AbsListView.RecyclerListener {

    final BinderCategoryFragment owner;

    CategoryRecycleListener(BinderCategoryFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
    }

}
