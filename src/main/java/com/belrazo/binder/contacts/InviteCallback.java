/*
 * Receives the result of a TeamListFragment invite request. On success or on failure it dismisses
 * the progress HUD and clears the owner's inviteTask, and on success it also redraws the owner's
 * list.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.board.EmptyGroupListener;
import com.belrazo.binder.widget.ProgressHud;

class InviteCallback extends EmptyGroupListener{

    final TeamListFragment owner;

    InviteCallback(TeamListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onEntryCommitted() {
        super.onEntryCommitted();
        ProgressHud.dismissLocked();

        if (owner.adapter != null) {
            // The adapter is null once the owner has been destroyed, which is why it is checked
            // here.
            owner.adapter.notifyDataSetChanged();
        }
        // Clearing inviteTask means the owner's onDestroy will not call cleanup on a request that
        // has already finished.
        owner.inviteTask = null;
    }

    @Override
    public void onRequestFailed(int i, String s) {
        super.onRequestFailed(i, s);
        owner.inviteTask = null;
        ProgressHud.dismissLocked();
    }

}
