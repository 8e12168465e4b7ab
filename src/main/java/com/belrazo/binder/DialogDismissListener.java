/*
 * Declines the pending id through the shared ActionDispatcher on any click of the dialog, since
 * onClick never looks at which button was pressed.
 */
package com.belrazo.binder;

import android.content.DialogInterface;

import com.belrazo.binder.board.ActionDispatcher;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final InvitationDialogActivity owner;
    final String pendingId;

    DialogDismissListener(InvitationDialogActivity owner, String pendingId) {
        this.owner = owner;
        this.pendingId = pendingId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionDispatcher.getInstance().decline(pendingId);
    }
}
