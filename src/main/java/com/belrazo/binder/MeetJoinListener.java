/*
 * Dialog button listener that ignores which button was pressed and asks InvitationDialogActivity
 * to join the Meet for the session key it was built with.
 */
package com.belrazo.binder;

import android.content.DialogInterface;

class MeetJoinListener implements DialogInterface.OnClickListener {
    final InvitationDialogActivity activity;
    final String sessionKey;

    MeetJoinListener(InvitationDialogActivity activity, String sessionKey) {
        this.activity = activity;
        this.sessionKey = sessionKey;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.joinMeet(sessionKey);
    }
}
