/*
 * Applies each checked change of the speaker toggle straight to the device speakerphone setting
 * through AndroidUtils: on when checked, off when unchecked.
 */
package com.belrazo.binder.livemeet;

import android.widget.CompoundButton;

import com.belrazo.binder.util.AndroidUtils;

class SpeakerToggleListener implements CompoundButton.OnCheckedChangeListener {
    final MeetVideoFragment fragment;

    SpeakerToggleListener(MeetVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AndroidUtils.setSpeakerphone(isChecked);
        }
}
