/*
 * Closes the timeline filter panel on click by hiding its layout and detaching the filter list's
 * adapter. Both owner fields must already be set.
 */
package com.belrazo.binder.timeline;

import android.view.View;

class EmptyStateClickListener implements View.OnClickListener {
    final TimelineFragment owner;

    EmptyStateClickListener(TimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.filterLayout.setVisibility(View.GONE);
        owner.filterList.setAdapter(null);
    }
}
