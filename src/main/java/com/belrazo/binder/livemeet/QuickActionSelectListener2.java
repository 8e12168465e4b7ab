/*
 * Forwards a quick-action choice to the activity's audio handler by its action id rather than its
 * list position.
 */
package com.belrazo.binder.livemeet;

import net.londatiga.android.QuickAction;

class QuickActionSelectListener2 implements QuickAction.OnActionItemClickListener {
    final LiveMeetActivity activity;

    QuickActionSelectListener2(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(QuickAction source, int pos, int actionId) {
        activity.handleAudioAction(actionId);

    }
}
