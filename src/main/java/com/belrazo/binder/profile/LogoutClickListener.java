/*
 * Runs when the user confirms logout in ProfileActivity's dialog. It calls onProfileUpdated on the
 * settings fragment if one was created, finishes the stack activity, and then posts Token(104) on
 * the shared bus.
 */
package com.belrazo.binder.profile;

import android.content.DialogInterface;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;

class LogoutClickListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;

    LogoutClickListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (activity.settingsFragment != null) {
            activity.settingsFragment.onProfileUpdated();
        }
        UiUtils.finishStackActivity(activity);
        BusHolder.getInstance().post(new Token(104));
    }
}
