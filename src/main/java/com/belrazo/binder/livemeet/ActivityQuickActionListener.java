/*
 * Sends a tapped ActionSheet button's position to the activity's share-option handler, the same
 * handler QuickActionSelectListener calls with action ids; dismissing the sheet has no effect.
 */
package com.belrazo.binder.livemeet;

import com.baoyz.actionsheet.ActionSheet;

class ActivityQuickActionListener implements ActionSheet.ActionSheetListener {
    final LiveMeetActivity activity;

    ActivityQuickActionListener(final LiveMeetActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(ActionSheet action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void onOtherButtonClick(ActionSheet action, int position) {
        activity.onShareOptionSelected(position);
    }
}
