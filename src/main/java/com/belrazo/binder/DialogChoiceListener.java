/*
 * Acts on a two-button dialog for one pending id: the positive button accepts it and the negative
 * button declines it through the shared ActionDispatcher, while any other button, such as neutral,
 * does nothing.
 */
package com.belrazo.binder;

import android.content.DialogInterface;

import com.belrazo.binder.board.ActionDispatcher;

class DialogChoiceListener implements DialogInterface.OnClickListener {
    final InvitationDialogActivity owner;
    final String pendingId;

    DialogChoiceListener(InvitationDialogActivity owner, String pendingId) {
        this.owner = owner;
        this.pendingId = pendingId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ActionDispatcher.getInstance().accept(pendingId);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            ActionDispatcher.getInstance().decline(pendingId);
        }
    }
}
