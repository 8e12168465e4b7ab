package com.belrazo.binder.livemeet;

import android.view.View;

import com.belrazo.binder.widget.CheckableImageButton;

/**
 * The checked state after the click (the button flips it before its listeners run) picks the
 * action. Checked starts or resumes and unchecked pauses; recPopup.dismiss() runs first either way.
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
            activity.onRecResumeClicked(v);
        } else {
            activity.onRecPauseClicked(v);
        }
    }
}
