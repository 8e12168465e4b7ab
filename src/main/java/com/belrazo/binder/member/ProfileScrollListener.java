/*
 * Hides row subtitles in the profile adapter while the list scrolls and shows them again once it
 * stops; scroll positions are ignored.
 */
package com.belrazo.binder.member;

import android.widget.AbsListView;

class ProfileScrollListener implements AbsListView.OnScrollListener{

    final MemberProfileFragment profile;

    ProfileScrollListener(MemberProfileFragment profile) {
        this.profile = profile;
    }

    private int scrollState;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if(this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Only the idle case redraws, so subtitles reappear at once; while moving, the flag
            // changes without a redraw.
            profile.adapter.setHideSubtitle(false);
            profile.adapter.notifyDataSetChanged();
        } else {
            profile.adapter.setHideSubtitle(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }
}
