/*
 * Receives a call when the timeline list moves a row view to its scrap heap for reuse; the call
 * takes no action.
 */
package com.belrazo.binder.timeline;

import android.view.View;
import android.widget.AbsListView;

final class ScrapListener implements AbsListView.RecyclerListener {
    final TimelineFragment fragment;

    ScrapListener(TimelineFragment fragment) {
        this.fragment = fragment;
    }
    
	@Override
	public void onMovedToScrapHeap(View view) {
	}
}
