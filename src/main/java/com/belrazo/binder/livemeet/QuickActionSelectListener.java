/*
 * Forwards a quick-action choice to the activity's share-option handler by its action id rather
 * than its list position.
 */
package com.belrazo.binder.livemeet;

import net.londatiga.android.QuickAction;

class QuickActionSelectListener implements QuickAction.OnActionItemClickListener {
    final LiveMeetActivity activity;

    QuickActionSelectListener(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        activity.onShareOptionSelected(actionId);

    }
}
