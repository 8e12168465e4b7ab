/*
 * Accepts the pending id on any button, since which is ignored, then, if a ClipRegistry listener
 * is set, reports the id to it.
 */
package com.belrazo.binder;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.callback.ClipRegistry;

class DialogConfirmListener implements DialogInterface.OnClickListener {
    final InvitationDialogActivity owner;
    final String pendingId;

    DialogConfirmListener(InvitationDialogActivity owner, String pendingId) {
        this.owner = owner;
        this.pendingId = pendingId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActionDispatcher.getInstance().accept(pendingId);
        if(ClipRegistry.getListener() != null) {
            Bundle b = new Bundle();
            // The result Bundle carries target view 0 under this key for the listener to read.
            b.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            ClipRegistry.getListener().onResult(pendingId, b);
        }
    }
}
