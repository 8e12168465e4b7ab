/*
 * Builds the long-press menu for a member row in the team details list. It first lets the fragment
 * add its own items. Then, unless the fragment is read-only, it looks up the pressed entry by list
 * position. Items use group 9, which TeamDetailsFragment.onContextItemSelected checks, and each
 * item's id is its string resource, which that method compares against.
 */
package com.belrazo.binder.contacts;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.board.MemberEntry;
import com.belrazo.jhk.R;

class MemberContextMenuListener implements View.OnCreateContextMenuListener {
    final TeamDetailsFragment fragment;

    MemberContextMenuListener(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        fragment.onCreateContextMenu(menu, view, menuInfo);
        if (!fragment.readOnly) {
            // The cast holds because this listener is set on the fragment's list view, and list
            // views supply AdapterContextMenuInfo.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            MemberEntry memEntry = (MemberEntry) fragment.getListView().getItemAtPosition(
                    info.position);
            // On the add-member header row getItemAtPosition gives null, so no items are added.
            if (memEntry != null) {
                // Only the team owner gets items. Delete is added only for members who are
                // neither the user nor the owner.
                if(fragment.team.isCurrentUserOwner()) {
                    menu.add(9, R.string.Set_As_Team_Owner, 0, fragment.getString(R.string.Set_As_Team_Owner));
                    if (!memEntry.isGroupOwner() && !memEntry.isRestricted()) {
                        menu.add(9, R.string.Delete, 0, fragment.getString(R.string.Delete));
                    }
                }
            }
        }
    }
}
