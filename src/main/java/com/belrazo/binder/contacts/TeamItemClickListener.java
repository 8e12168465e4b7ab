/*
 * Forwards taps on a team row's member avatars to the adapter's OnMemberClickListener, reporting
 * the team row position stored in the avatar adapter rather than which avatar was tapped; taps are
 * ignored while no listener is set.
 */
package com.belrazo.binder.contacts;

import android.view.View;

import it.sephiroth.android.library.widget.AdapterView;

class TeamItemClickListener implements AdapterView.OnItemClickListener {

    final private TeamListAdapter adapter;

    TeamItemClickListener(TeamListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,
            int position, long id) {
        if (adapter.memberClickListener != null) {
            adapter.memberClickListener.onMemberClick(((TeamListAdapter.MemberAvatarAdapter) adapterView.getAdapter()).getPosition());
        }
    }
}
