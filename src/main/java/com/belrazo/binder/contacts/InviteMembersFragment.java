/*
 * Runs the invite screen: a one-tab FragmentTabHost shows a PeopleListFragment that receives this
 * fragment's own arguments. The invite type comes from those arguments, and it selects the shared
 * contact list (emptied on create), the action-bar title and the right-button handling delegated
 * to InviteController. Bus events either close the screen or toggle the right button as the typed
 * text changes. Clicks on the left text close the stack activity, and clicks on the right text
 * hand the action to InviteController.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.fragment.ActionBarProvider;
import com.belrazo.binder.fragment.ActionBarConfigurator;
import com.belrazo.binder.fragment.PendingTaskFragment;
import com.belrazo.binder.member.InviteController;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.jhk.R;

public class InviteMembersFragment extends PendingTaskFragment implements View.OnClickListener, ActionBarProvider {
    /**
     * Taken from the hosting MXStackActivity in onViewCreated; under any other activity it stays
     * null, and processEvent then ignores token 236.
     */
    protected ActionBarView actionBar;
    /**
     * Cached in onCreate and used by setupActionBar's switch; processEvent and onClick call
     * getInviteType() again, which reads the same arguments.
     */
    protected int inviteType;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.inviteType = getInviteType();
        // Registration here is paired with the unregister in onDestroy, so events arrive for the
        // whole life of the fragment.
        BusHolder.getInstance().register(this);
        // Each opening of the screen starts with an empty list. Because the list is shared, other
        // screens using the same type also see it emptied.
        ContactListFactory.getContactListByType(this.inviteType).clearContacts();
    }

    protected int getInviteType() {
        // Missing arguments or a missing key both give type 2.
        return getArguments() != null ? getArguments().getInt("invite_type", 2) : 2;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_invite_members, viewGroup, false);
        FragmentTabHost fragmentTabHost = (FragmentTabHost) inflate.findViewById(android.R.id.tabhost);
        // setup must run before addTab, because FragmentTabHost needs the child fragment manager
        // and content container before adding tabs.
        fragmentTabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        // 8 is View.GONE. With one tab, the strip is hidden; it is found by its id, as
        // FragmentTabHost finds it.
        fragmentTabHost.findViewById(android.R.id.tabs).setVisibility(8);
        // The tab receives this fragment's arguments, so PeopleListFragment sees the same invite
        // type.
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec("contacts").setIndicator("contacts"), PeopleListFragment.class, getArguments());
        return inflate;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        FragmentActivity activity = getActivity();
        if (activity instanceof MXStackActivity) {
            this.actionBar = ((MXStackActivity) activity).getActionBarView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusHolder.getInstance().unregister(this);
    }

    @com.squareup.otto.Subscribe
    public void processEvent(Token token) {
        switch (token.getType()) {
            // Token 212 closes the stack activity.
            case 212:
                UiUtils.finishStackActivity(getActivity());
                return;
            case 236:
                if (this.actionBar != null) {
                    boolean z2;
                    if (token.getSpare() != null) {
                        CharSequence charSequence = (CharSequence) token.getSpare();
                        boolean booleanValue = ((Boolean) token.tag).booleanValue();
                        if (TextUtils.isEmpty(charSequence) || !Patterns.EMAIL_ADDRESS.matcher(charSequence).matches() || booleanValue) {
                            z2 = true;
                        } else {
                            z2 = false;
                        }
                    } else {
                        z2 = true;
                    }
                    // Only types 1 and 13 react, showing Next or Create respectively; for other
                    // types the bar is left unchanged.
                    switch (getInviteType()) {
                        case 1:
                            if (z2) {
                                this.actionBar.setRightBoldText(R.string.Next);
                                return;
                            } else {
                                this.actionBar.hideRight();
                                return;
                            }
                        case 13:
                            if (z2) {
                                this.actionBar.setRightBoldText(R.string.Create);
                                return;
                            } else {
                                this.actionBar.hideRight();
                                return;
                            }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void setupActionBar(ActionBarView actionBarView) {
        // A null bar is ignored. Types 1, 2, 12, 13 and 14 get a Back button, types 4, 5, 7, 8, 9
        // and 10 get Cancel, type 3 gets only a title, and types 6 and 11 get neither.
        if (actionBarView != null) {
            switch (this.inviteType) {
                case 1:
                    actionBarView.setLeftBackText(R.string.Back);
                    actionBarView.setTitle(R.string.Invite);
                    break;
                case 2:
                    actionBarView.setLeftBackText(R.string.Back);
                    actionBarView.setTitle(R.string.Invite);
                    break;
                case 3:
                    actionBarView.setTitle(R.string.Invite_to_Meet);
                    break;
                case 4:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Invite_to_Binder);
                    break;
                case 5:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Invite_to_Meet);
                    break;
                case 7:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Invite_to_Meet);
                    break;
                case 8:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Invite_to_Meet);
                    break;
                case 9:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Email_Link);
                    break;
                case 10:
                    actionBarView.setLeftText(R.string.Cancel);
                    actionBarView.setTitle(R.string.Invite_to_Chat);
                    break;
                case 12:
                    actionBarView.setLeftBackText(R.string.Back);
                    actionBarView.setTitle(R.string.Invite);
                    break;
                case 13:
                    actionBarView.setLeftBackText(R.string.Back);
                    actionBarView.setTitle(R.string.Invite);
                    break;
                case 14:
                    actionBarView.setLeftBackText(R.string.Back);
                    actionBarView.setTitle(R.string.Invite);
                    break;
            }
            ContactList contactListByType = ContactListFactory.getContactListByType(getInviteType());
            if (contactListByType != null) {
                // When the type has a list, InviteController sets up the right button with a flag
                // for a non-empty list; a null list leaves the right side untouched.
                InviteController.getInstance().setupActionBar(actionBarView, getInviteType(), !contactListByType.isEmpty());
            }
        }
    }

    @Override
    public ActionBarConfigurator createActionBarCallback(boolean z) {
        // The flag is not consulted, and each call returns a new callback bound to this fragment.
        return new InviteActionBarCallback(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_left_text) {
            UiUtils.finishStackActivity(getActivity());
        } else if (view.getId() == R.id.btn_right_text) {
            // The keyboard is hidden before InviteController acts on the invite type and
            // arguments.
            AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), view);
            InviteController.getInstance().handleAction(getActivity(), getInviteType(), getArguments());
        }
    }

    /**
     * Opens this fragment in a new MXStackActivity with invite type 3.
     */
    public static void launch(android.support.v4.app.FragmentManager fragmentManager, Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("invite_type", 3);
        UiUtils.startStackActivity(context, MXStackActivity.class, InviteMembersFragment.class.getName(), bundle);
    }
}
