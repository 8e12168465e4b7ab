/*
 * Routes a tapped ActionSheet button's position to the activity's camera menu handler unchanged;
 * QuickActionSelectListener3 feeds the same handler with action ids, and dismissing the sheet does
 * nothing.
 */
package com.belrazo.binder.livemeet;

import com.baoyz.actionsheet.ActionSheet;

class ActivityActionListener implements ActionSheet.ActionSheetListener {
    final LiveMeetActivity activity;

    ActivityActionListener(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(ActionSheet action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void onOtherButtonClick(ActionSheet action, int position) {
        activity.handleCameraMenuAction(position);
    }
}
