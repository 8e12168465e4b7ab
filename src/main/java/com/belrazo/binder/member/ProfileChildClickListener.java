/*
 * Handles taps on board rows in the profile list: it removes the profile fragment and, when the
 * row is a board and a clip listener is registered, reports that board's id to the listener and
 * closes the stack activity.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.util.UiUtils;

class ProfileChildClickListener implements ExpandableListView.OnChildClickListener  {
    final MemberProfileFragment profile;

    ProfileChildClickListener(MemberProfileFragment fragment) {
        this.profile = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                int childPosition, long id) {
        // The fragment is finished before the adapter is read; the null check covers an adapter
        // already cleared by onDestroy.
        UiUtils.finishFragment(profile.getActivity(), profile);
        if(profile.adapter != null) {
            Object item = profile.adapter.getChild(groupPosition, childPosition);
            if(item instanceof BoardState && ClipRegistry.getListener() != null) {
                Bundle extras = new Bundle();
                extras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                ClipRegistry.getListener().onResult(((BoardState)item).getBoardUid(), extras);
                UiUtils.finishStackActivity(profile.getActivity());
            }
        }
        // Always consumes the click.
        return true;
    }

}
