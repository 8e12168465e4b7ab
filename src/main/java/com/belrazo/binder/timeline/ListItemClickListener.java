/*
 * Forwards item clicks from an AdapterView to TimelineFragment.onFilterItemClick, passing parent,
 * view, position and id through unchanged.
 */
package com.belrazo.binder.timeline;

import android.view.View;
import android.widget.AdapterView;

class ListItemClickListener implements AdapterView.OnItemClickListener {
    final TimelineFragment owner;

    ListItemClickListener(TimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.onFilterItemClick(parent, view, position, id);
    }
}
