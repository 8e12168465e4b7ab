/*
 * Shows the profile of a Member taken from BinderModel.getCurrentBoard when the fragment is
 * created, and binds that member into the base profile views once the view exists. The invite_type
 * argument is kept in inviteType. ProfileActionBarConfig2 reads it to choose between a Back button
 * on the left and a Close button on the right, and onClick handles the left button itself. The
 * fragment is registered on the event bus only between onCreate and onDestroy.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.message.ResumeMessage;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

/**
 * Contact detail or profile.
 */
public class InviteeProfileFragment extends MemberProfileFragment {

    private Member invitee;
    int inviteType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing invite_type key give 0, which the action bar treats as
        // the Close layout.
        inviteType = startCall();

        BusHolder.getInstance().register(this);

        // The member is read only once here, so later changes in the model are not shown by this
        // fragment.
        invitee = BinderModel.getInstance().getCurrentBoard();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BusHolder.getInstance().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindInvitee(invitee);
    }

    @Override
    protected boolean shouldAddHeader() {
        // No header is added when the bound member is the current user; a null member keeps the
        // header.
        return !startPrivateChat();
    }

    private boolean startPrivateChat() {
        return invitee != null && invitee.isMyself();
    }

    private int startCall() {
        if (getArguments() != null) {
            return getArguments().getInt("invite_type", 0);
        }

        return 0;
    }

    @Override
    protected String getPeerEmail() {
        Member member = BinderModel.getInstance().getCurrentBoard();
        // Reads the model again instead of the cached invitee, so the result reflects the model at
        // call time; null when no member is set.
        return member == null ? null : member.getEmail();
    }

    @Override
    @com.squareup.otto.Subscribe
    public void onUserContactEvent(ResumeMessage resume) {
        super.onUserContactEvent(resume);
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean primary) {
        return new ProfileActionBarConfig2(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // The left text is the Back button that ProfileActionBarConfig2 shows for invite types 4
        // and 7.
        if (vid == R.id.btn_left_text) {
            UiUtils.finishStackActivity(getActivity());
        } else {
            super.onClick(v);
        }
    }

    private void bindInvitee(Member invitee) {
        if (invitee == null) {
            return;
        }

        setAvatar(invitee);
        setName(ContactItem.getUserName(invitee));

        // Shows Not_Verified when isVerified() is false. Otherwise shows Business when isOrgMember() is true, and an
        // empty status in all other cases.
        if (!invitee.isVerified()) {
            String status = String.format("(%s)", BinderApplicationDelegate
                    .getString(R.string.Not_Verified));
            setStatus(status);
        } else if (invitee.isOrgMember()) {
            String status = String.format("(%s)", BinderApplicationDelegate
                    .getString(R.string.Business));
            setStatus(status);
        } else {
            setStatus("");
        }

        setEmail(invitee.getEmail());
        setPhone(invitee.getPhone());
        loadContacts(invitee.getUserId());
        requestContact(invitee.getEmail());
        setAvatarSelected(invitee.isOnline());
    }
}
