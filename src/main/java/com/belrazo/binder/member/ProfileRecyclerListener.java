/*
 * Recycler listener set on the profile list; views moved to the scrap heap get no extra handling
 * here.
 */
package com.belrazo.binder.member;

import android.view.View;
import android.widget.AbsListView;

class ProfileRecyclerListener implements AbsListView.RecyclerListener {
    final MemberProfileFragment profile;

    ProfileRecyclerListener(MemberProfileFragment profile) {
        this.profile = profile;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
    }
}
