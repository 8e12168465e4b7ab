/*
 * Profile screen for BinderModel's current contact. Once the view exists, it fills the inherited
 * profile fields from that contact's MemberEntry. The peer lookups read the same current contact
 * again on each call, so they follow any change to it.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.jhk.R;

public class MemberDetailFragment extends MemberProfileFragment {
    private MemberEntry memberContact;
    private String memberId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startPrivateChat();
    }

    /**
     * Returns the current contact's title, and getPeerUserId returns its email; both return null
     * when no contact is current.
     */
    @Override
    protected String getPeerEmail() {
        ContactItem currentContact = BinderModel.getInstance().getCurrentContact();
        return currentContact == null ? null : currentContact.getTitle();
    }

    @Override
    protected String getPeerUserId() {
        ContactItem currentContact = BinderModel.getInstance().getCurrentContact();
        return currentContact == null ? null : currentContact.getEmail();
    }

    private void startPrivateChat() {
        BinderModel binderModel = BinderModel.getInstance();
        ContactItem contactItem = binderModel.getCurrentContact();
        if (contactItem != null) {
            bindContact(contactItem);
        }
    }

    private void bindContact(ContactItem<?> contactItem) {
        // Only a contact that wraps a MemberEntry is shown; any other contact leaves every field
        // as the parent set it.
        if (contactItem != null && contactItem.getContact() instanceof MemberEntry) {
            MemberEntry entry = (MemberEntry) contactItem.getContact();
            String userName = ContactItem.getMemberName(entry);
            memberId = entry.getUserId();
            memberContact = entry;
            setAvatar(entry);
            setName(userName);
            // The Not_Verified status appears when the entry is not restricted, and restricted
            // entries get an empty status.
            if (!entry.isRestricted()) {
                super.setStatus(String.format("(%s)", BinderApplicationDelegate.getString(R.string.Not_Verified)));
            } else {
                super.setStatus("");
            }
            // The email field shows the contact item's title and the phone field shows the entry's
            // title. The item title is also what requestContact is given.
            setEmail(contactItem.getTitle());
            setPhone(entry.getTitle());
            loadContacts(entry.getUserId());
            setAvatarSelected(entry.isOnline());
            setIndicatorIcon(contactItem.getDepth());
            requestContact(contactItem.getTitle());
        }
    }

}
