/*
 * Shows the profile of the contact currently selected in BinderModel and keeps it current from two
 * sources. The model's java.util.Observable notifications rebind the whole profile. Bus events
 * refresh only the avatar or the online state, and only when they concern the same user.
 * bindContact caches the contact's user id and session: the bus handler uses the id to match
 * events, and GroupClickListener uses the session to refresh the contact. The observer and bus
 * registrations made in onCreate are undone in onDestroy, so the model stops notifying a destroyed
 * fragment.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Contact detail or profile.
 */
public class ContactDetailFragment extends MemberProfileFragment implements Observer {

    /**
     * Set by bindContact and read by GroupClickListener; null until a ContactSession has been
     * bound.
     */
    ContactSession currentContact;
    /**
     * User id of the bound session, compared against the user id in incoming bus events.
     */
    private String contactId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BinderModel.getInstance().addObserver(this);
        BusHolder.getInstance().register(this);
    }

    @Override
    protected boolean isRemoveFromContactsShown() {
        // Defaults to true when there are no arguments or the show_remove_from_contacts key is
        // absent.
        if (getArguments() != null) {
            return getArguments().getBoolean("show_remove_from_contacts", true);
        } else {
            return true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExpandableListView listView = (ExpandableListView) getListView();
        listView.setOnGroupClickListener(new GroupClickListener(this));

        // Binds whatever contact the model holds now; later changes arrive through update.
        bindCurrentContact();
    }

    private void bindCurrentContact() {
        ContactItem contact = BinderModel.getInstance().getCurrentContact();
        if (contact != null) {
            bindContact(contact);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The right action bar text closes the whole stacked activity; every other view id is
        // handled by the base class.
        if (vid == R.id.btn_right_text) {
            UiUtils.finishStackActivity(getActivity());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BinderModel.getInstance().deleteObserver(this);
        BusHolder.getInstance().unregister(this);
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage resume) {
        // Type 5 carries a ContactItem and refreshes the avatar; type 10 carries a ContactSession
        // and refreshes the online highlight. contactId is null until bindContact runs, and
        // TextUtils.equals treats two nulls as equal, so before that an event whose session has a
        // null user id would match.
        switch (resume.getType()) {
            case 5: {
                ContactSession contactSession = extractContact((ContactItem) resume.getPayload());
                if (contactSession != null && TextUtils.equals(contactSession.getUserId(), contactId)) {
                    setAvatar(contactSession);
                }
                break;
            }
            case 10: {
                ContactSession contactSession = (ContactSession) resume.getPayload();
                if (contactSession != null && TextUtils.equals(contactSession.getUserId(), contactId)) {
                    setAvatarSelected(contactSession.isOnline());
                }
                break;
            }
            default:
                break;
        }

        // The base handler runs for every event type, after the local handling.
        super.onUserContactEvent(resume);
    }

    private ContactSession extractContact(ContactItem item) {

        if (item == null) {
            return null;
        }

        Object contact = item.getContact();
        // An item that wraps anything other than a ContactSession yields null, which the caller
        // ignores.
        return contact instanceof ContactSession ? (ContactSession) contact : null;
    }

    @Override
    protected String getPeerEmail() {
        ContactItem item = BinderModel.getInstance().getCurrentContact();
        return item == null ? null : item.getTitle();
    }

    @Override
    protected String getPeerUserId() {
        ContactItem contact = BinderModel.getInstance().getCurrentContact();
        return contact == null ? null : contact.getEmail();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Model notifications are skipped once the fragment is being removed.
        if (isRemoving()) {
            return;
        }

        // Other kinds of notification data are ignored.
        if (data instanceof ContactItem) {
            bindContact((ContactItem) data);
        }
    }

    private void bindContact(ContactItem<?> contact) {
        // A contact that does not wrap a ContactSession is not bound, so the previous profile
        // stays on screen.
        if (contact != null && (contact.getContact() instanceof ContactSession)) {
            ContactSession session = (ContactSession) contact.getContact();
            String name = ContactItem.getContactName(session);
            contactId = session.getUserId();
            this.currentContact = session;

            setAvatar(session);
            setName(name);
            // Status precedence: an inactive session shows Not_Verified. An active organization
            // member shows title and company: title Lead with company Ops gives (Lead/Ops), Lead
            // alone gives (Lead), and neither gives the Business string. Anyone else gets an empty
            // status.
            if (!session.isActive()) {
                String status = String.format("(%s)", BinderApplicationDelegate
                        .getString(R.string.Not_Verified));
                setStatus(status);
            } else if (session.isOrgMember()) {
                String status = null;
                String first = session.getMemberTitle();
                String last = session.getMemberCompany();
                boolean hasFirst = !TextUtils.isEmpty(first);
                boolean hasLast = !TextUtils.isEmpty(last);
                if (hasFirst && hasLast) {
                    status = String.format("(%s/%s)", first, last);
                } else if (!hasFirst && !hasLast) {
                    status = String.format("(%s)", BinderApplicationDelegate
                            .getString(R.string.Business));
                } else {
                    status = String.format("(%s)", hasFirst ? first : last);
                }

                setStatus(status);

            } else {
                setStatus("");
            }

            setEmail(contact.getTitle());
            setPhone(session.getTitle());
            loadContacts(session.getUserId());
            setAvatarSelected(session.isOnline());
            setIndicatorIcon(contact.getDepth());
            requestContact(contact.getTitle());
        }
    }
}
