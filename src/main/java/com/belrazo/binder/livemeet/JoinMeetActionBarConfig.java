/*
 * Sets up the action bar of the join-meet screen: a Meet title, Cancel text on the left, and bold
 * Join Meet text on the right in the orange color resource. MeetJoinFragment's onClick treats the
 * left and right text button ids as cancel and submit.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class JoinMeetActionBarConfig implements ActionBarConfigurator {
    final MeetJoinFragment fragment;

    JoinMeetActionBarConfig(MeetJoinFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Meet);
        actionBar.setLeftText(R.string.Cancel);
        actionBar.setRightButtonTextColor(
                BinderApplicationDelegate.getColorResource(R.color.belrazo_orange));
        actionBar.setRightBoldText(R.string.Join_Meet);
    }
}
