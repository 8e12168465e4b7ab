/*
 * Switches the device speakerphone on or off whenever the meeting control toggle changes state,
 * including changes made in code through setChecked.
 */
package com.belrazo.binder.livemeet;

import android.widget.CompoundButton;

import com.belrazo.binder.util.AndroidUtils;

class SpeakerCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MeetControlFragment owner;

    SpeakerCheckListener(MeetControlFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AndroidUtils.setSpeakerphone(isChecked);
    }
}
