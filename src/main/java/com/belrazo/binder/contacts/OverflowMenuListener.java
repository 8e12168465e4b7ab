/*
 * Routes a click in the team overflow popup to the matching fragment action. It compares the item
 * id with the string resource ids that addTeamMenuItems used as ids. Unknown ids do nothing, and
 * false is returned in every case.
 */
package com.belrazo.binder.contacts;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.belrazo.jhk.R;

class OverflowMenuListener implements PopupMenu.OnMenuItemClickListener {
    final TeamDetailsFragment fragment;

    OverflowMenuListener(TeamDetailsFragment f) {
        fragment = f;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == R.string.Change_team_name) {
            fragment.showChangeNameDialog();
        } else if (R.string.Delete_this_team == id) {
            fragment.confirmDeleteTeam();
        } else if (R.string.Leave_this_team == id) {
            fragment.confirmLeaveTeam();
        }
        return false;
    }

}
