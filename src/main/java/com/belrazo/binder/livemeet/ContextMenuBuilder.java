/*
 * Builds the context menu for a long-pressed tile in the meeting control grid. It resolves the
 * menu's adapter position to a grid entry and hands that entry to the shared menu builder in
 * MeetControlFragment.
 */
package com.belrazo.binder.livemeet;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.board.BoardEntry;

class ContextMenuBuilder implements View.OnCreateContextMenuListener {
    final MeetControlFragment owner;

    ContextMenuBuilder(MeetControlFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Group 100 is the only group MeetControlFragment.onContextItemSelected handles. The
        // invite placeholder tile is skipped, so it never gets participant actions.
        if (owner.gridView != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Object entry = owner.gridView.getItemAtPosition(info.position);
            if (entry != null && entry != ParticipantGridAdapter.inviteItem) {
                MeetControlFragment.buildContextMenu(menu, (BoardEntry) entry, 100);
            }
        }
    }
}
