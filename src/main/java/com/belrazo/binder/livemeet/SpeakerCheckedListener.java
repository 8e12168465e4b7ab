package com.belrazo.binder.livemeet;

import android.widget.CompoundButton;

import com.belrazo.binder.util.AndroidUtils;

/**
 * Applies the speaker toggle of the live sharing screen to the speakerphone; it also fires when
 * setChecked changes the state from code.
 */
class SpeakerCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final AbsLiveSharingFragment owner;

    SpeakerCheckedListener(AbsLiveSharingFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AndroidUtils.setSpeakerphone(isChecked);
    }
}
