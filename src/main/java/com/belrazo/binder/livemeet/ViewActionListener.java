/*
 * Sends a tapped ActionSheet button's position, with the view given at construction, to the
 * activity's add-file-or-stop handler, the same handler PopupMenuItemClickListener feeds with item
 * ids; dismissal does nothing.
 */
package com.belrazo.binder.livemeet;

import android.view.View;

import com.baoyz.actionsheet.ActionSheet;

class ViewActionListener implements ActionSheet.ActionSheetListener {
    final LiveMeetActivity activity;
    final View view;

    ViewActionListener(final LiveMeetActivity activity, final View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onDismiss(ActionSheet action, boolean isChecked) {
        // do nothing
    }

    @Override
    public void onOtherButtonClick(ActionSheet action, int position) {
        activity.handleAddFileOrStop(view, position);
    }
}
