/*
 * Click handler for an invitee's remove control, with the same steps as the delete listener:
 * remove the clicked avatar view, notify the view's listener if set, then hide the soft keyboard.
 */
package com.belrazo.binder.contacts;

import android.view.View;

import com.belrazo.binder.util.AndroidUtils;

class InvitedMemberRemoveClickListener implements View.OnClickListener {
    final ContactItem contact;
    final InvitedMembersView membersView;

    InvitedMemberRemoveClickListener(InvitedMembersView invitedMembersView, ContactItem contactItem) {
        this.membersView = invitedMembersView;
        this.contact = contactItem;
    }

    @Override
    public void onClick(View view) {
        this.membersView.removeAvatarView(view);
        if (this.membersView.listener != null) {
            this.membersView.listener.onInviteeRemoved(this.contact);
        }
        AndroidUtils.hideSoftInput(this.membersView.getContext(), view);
    }
}
