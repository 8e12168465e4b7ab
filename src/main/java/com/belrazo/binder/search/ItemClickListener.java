/*
 * Click handler that reads the SearchItem stored in the clicked view's tag and looks up its
 * position in the owning adapter. It passes the view and that position to the adapter's listener
 * when one is set.
 */
package com.belrazo.binder.search;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final SearchResultAdapter owner;

    ItemClickListener(SearchResultAdapter adapter) {
        owner = adapter;
    }

    @Override
    public void onClick(View view) {
        SearchItem item = (SearchItem) view.getTag();
        int groupPosition = owner.indexOf(item);

        if (owner.listener != null) {
            owner.listener.onExpandViewClicked(view, groupPosition);
        }
    }
}
