/*
 * Handles the Cancel button of the logout dialog in ProfileActivity; its click does nothing, so no
 * logout happens.
 */
package com.belrazo.binder.profile;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final ProfileActivity activity;
    CancelClickListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
