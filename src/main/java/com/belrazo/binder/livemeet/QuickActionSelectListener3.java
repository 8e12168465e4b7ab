/*
 * Forwards a quick-action choice to the activity's camera menu handler by its action id rather
 * than its list position.
 */
package com.belrazo.binder.livemeet;

import net.londatiga.android.QuickAction;

class QuickActionSelectListener3 implements QuickAction.OnActionItemClickListener {
    final LiveMeetActivity activity;

    QuickActionSelectListener3(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        activity.handleCameraMenuAction(actionId);

    }
}
