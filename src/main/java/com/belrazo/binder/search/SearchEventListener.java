/*
 * When a board load event arrives, redraws the activity's list adapter whatever the loading flag's
 * value.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.NoOpListener;

class SearchEventListener extends NoOpListener {

    final MXSearchActivity activity;

    SearchEventListener(MXSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBoardLoaded(boolean loading) {
        activity.adapter.notifyDataSetChanged();
    }

}
