/*
 * Supplies the participant list screen's action bar: a Participants title, a Cancel text button on
 * the left and an add-contact image button on the right.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ActionBarConfig implements ActionBarConfigurator {
    final ParticipantListFragment fragment;

    ActionBarConfig(ParticipantListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBar) {
        actionBar.setTitle(R.string.Participants);
        actionBar.setLeftText(R.string.Cancel);
        actionBar.setRightImage(R.drawable.add_contact_button);
    }
}
