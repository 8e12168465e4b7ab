/*
 * Handles group taps in ContactDetailFragment's expandable list. A tap on group 1, once a contact
 * session is bound, asks BinderModel to refresh that contact and closes the stacked activity. Taps
 * on other groups, or before any contact is bound, do nothing here.
 */
package com.belrazo.binder.member;

import android.view.View;
import android.widget.ExpandableListView;

import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.util.UiUtils;

class GroupClickListener implements ExpandableListView.OnGroupClickListener {

    final ContactDetailFragment owner;

    GroupClickListener(ContactDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (groupPosition == 1) {
            if (owner.currentContact != null) {
                BinderModel.getInstance().refreshContact(owner.currentContact);
                UiUtils.finishStackActivity(owner.getActivity());
            }
        }
        // Returning false leaves the tap unconsumed, so the list's default expand or collapse
        // handling still runs.
        return false;
    }
}
