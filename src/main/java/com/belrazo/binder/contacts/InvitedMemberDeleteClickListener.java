/*
 * Click handler for an invitee's delete control: it removes the clicked avatar view from the
 * InvitedMembersView, reports the removed contact to the view's listener when one is set, then
 * hides the soft keyboard.
 */
package com.belrazo.binder.contacts;

import android.view.View;

import com.belrazo.binder.util.AndroidUtils;

class InvitedMemberDeleteClickListener implements View.OnClickListener {
    final ContactItem contact;
    final InvitedMembersView membersView;

    InvitedMemberDeleteClickListener(InvitedMembersView invitedMembersView, ContactItem contactItem) {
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
