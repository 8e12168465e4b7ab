package com.belrazo.binder.livemeet;

import android.view.View;

import com.belrazo.binder.widget.CheckableImageButton;

/**
 * The checked state at click time picks the action. Checked calls pause and unchecked calls
 * resume; recPopup.dismiss() runs first either way.
 */
class RecordToggleClickListener implements View.OnClickListener {
    final LiveMeetActivity activity;
    final CheckableImageButton button;

    RecordToggleClickListener(LiveMeetActivity activity, CheckableImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        activity.recPopup.dismiss();
        if (button.isChecked()) {
            activity.onRecPauseClicked(v);
        } else {
            activity.onRecResumeClicked(v);
        }
    }
}
