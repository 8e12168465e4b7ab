/*
 * Sets up the contacts screen's action bar: the title reads Contacts, the left button is hidden
 * and the right button shows Close. PeopleListFragment creates it through createActionBarCallback.
 */
package com.belrazo.binder.contacts;

import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

class ContactsActionBarConfigurator implements com.belrazo.binder.fragment.ActionBarConfigurator {
    final PeopleListFragment fragment;

    ContactsActionBarConfigurator(PeopleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void configureActionBar(ActionBarView actionBarView) {
        actionBarView.setTitle(R.string.Contacts);
        actionBarView.hideLeft();
        actionBarView.setRightRegularText(R.string.Close);
    }
}
