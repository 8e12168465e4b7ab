/*
 * Singleton that maps an integer invite-screen type to the action bar's right button and, when
 * that button is pressed, to the action it runs. setupActionBar and handleAction use the same
 * numbering, so a screen passes one value to both. For example, type 9 shows Send and then returns
 * the selected names as the activity result. Most actions either post a numbered Token on the
 * BusHolder bus or push state into a shared model, and then finish the stack activity through
 * closeActivity. The static startLiveMeet starts a call whose LiveMeetCallback opens the live meet
 * screen.
 */
package com.belrazo.binder.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.MXStackActivity;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.ContactList;
import com.belrazo.binder.board.ContactSubmitModel;
import com.belrazo.binder.board.ContactValidator;
import com.belrazo.binder.board.CreateMeetModel;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MeetScheduler;
import com.belrazo.binder.board.SelectedContactsModel;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.contacts.ContactListFactory;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.timeline.ReviewFragment;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteController {
    private static Logger logger = LoggerFactory.getLogger(InviteController.class);
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * controller.
     */
    private static volatile InviteController instance = null;

    /**
     * Lazily creates the one controller; the second null check inside the lock keeps two racing
     * threads from each building one.
     */
    public static InviteController getInstance() {
        if (instance == null) {
            synchronized (InviteController.class) {
                if (instance == null) {
                    instance = new InviteController();
                }
            }
        }
        return instance;
    }

    /**
     * Types 1 and 13 always show the button (Next, Create), and 3 always shows Start in orange.
     * Types 5, 7 and 8 turn it blue. Every other listed type shows its label only when
     * memberListValid and hides it otherwise. Type 6 and any unlisted value leave the bar as it
     * was.
     */
    public void setupActionBar(ActionBarView actionView, int type, boolean memberListValid) {
        switch (type) {
            case 1:
                actionView.setRightBoldText(R.string.Next);
                break;
            case 2:
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Create);
                } else {
                    actionView.hideRight();
                }
                break;
            case 3:
                actionView.setRightButtonTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_orange));
                actionView.setRightBoldText(R.string.Start);
                break;
            case 4:
            case 10:
            case 11:
            case 14:
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Invite);
                } else {
                    actionView.hideRight();
                }
                break;
            case 5:
                // The blue color is set before the validity check, so it is applied even when the
                // button ends up hidden.
                actionView.setRightButtonTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Invite);
                } else {
                    actionView.hideRight();
                }
                break;
            case 7:
                actionView.setRightButtonTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Invite);
                } else {
                    actionView.hideRight();
                }
                break;
            case 8:
                actionView.setRightButtonTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Invite);
                } else {
                    actionView.hideRight();
                }
                break;
            case 9:
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Send);
                } else {
                    actionView.hideRight();
                }
                break;
            case 12:
                if (memberListValid) {
                    actionView.setRightBoldText(R.string.Next);
                } else {
                    actionView.hideRight();
                }
                break;
            case 13:
                actionView.setRightBoldText(R.string.Create);
                break;
            default:
                break;
        }
    }

    /**
     * Uses setupActionBar's numbering, with 4 and 10 both submitting contacts and 6 having an
     * action but no button setup. Only actions 1 and 9 read bundle, and unlisted values do
     * nothing.
     */
    public void handleAction(Activity activity, int action, Bundle bundle) {
        switch (action) {
            case 1:
                startInviteFragment(activity, bundle);
                break;
            case 2:
                sendEvent147(activity);
                break;
            case 3:
                startLiveMeet(activity, null);
                break;
            case 4:
            case 10:
                refreshContacts(activity);
                break;
            case 5:
                inviteToLiveMeet(activity);
                break;
            case 6:
                showAlertIfNotConnected(activity);
                break;
            case 7:
                clearTeamSelection(activity);
                break;
            case 8:
                dismissSelection(activity);
                break;
            case 9:
                sendSelectedContacts(activity, bundle);
                break;
            case 11:
                sendEvent211(activity);
                break;
            case 12:
                startMemberFragment(activity);
                break;
            case 13:
                inviteToNewTeam(activity);
                break;
            case 14:
                sendEvent227(activity);
                break;
            default:
                break;
        }
    }

    private void inviteToNewTeam(Activity activity) {
        BinderModel model = BinderModel.getInstance();
        // Token 225 is posted and the screen closed only when the model holds a user id; otherwise
        // the error is logged and the screen stays open.
        if (TextUtils.isEmpty(model.getUserId())) {
            logger.error("InviteMemberController: inviteToNewTeam(), team name is empty");
        } else {
            Token token = new Token(225);
            BusHolder.getInstance().post(token);
            closeActivity(activity);
        }
    }

    /**
     * Posts token 227 and closes the screen, in the same shape as sendEvent147 and sendEvent211.
     */
    private void sendEvent227(Activity activity) {
        Token token = new Token(227);
        BusHolder.getInstance().post(token);
        closeActivity(activity);
    }

    private void sendEvent211(Activity activity) {
        Token token = new Token(211);
        BusHolder.getInstance().post(token);
        closeActivity(activity);
    }

    /**
     * Returns the names held by SelectedContactsModel as the result. They are copied into an
     * ArrayList because putStringArrayListExtra takes only that type, stored under "data", and
     * every entry of extras is added beside them.
     */
    private void sendSelectedContacts(Activity activity, Bundle extras) {
        SelectedContactsModel selectedModel = SelectedContactsModel.getInstance();
        List<String> selectedList = selectedModel.getNames();
        ArrayList<String> list = new ArrayList<>(selectedList);

        Intent resultIntent = new Intent();
        resultIntent.putStringArrayListExtra("data", list);
        resultIntent.putExtras(extras);
        setResultAndFinish(activity, Activity.RESULT_OK, resultIntent);
    }

    /**
     * Opens the picker with no arguments. The board most recently given to
     * MemberSelectFragment.setBoardModel decides which binder it leaves out and whether it picks
     * an assignee.
     */
    private void startMemberFragment(Activity activity) {
        UiUtils.startStackActivity(activity, MXStackActivity.class, MemberSelectFragment.class, null);
    }

    private void setResultAndFinish(Activity activity, int result, Intent intent) {
        UiUtils.setResultAndFinish(activity, result, intent);
    }

    /**
     * Opens ReviewFragment in a stack activity and passes the caller's bundle on.
     */
    private void startInviteFragment(Activity activity, Bundle extras) {
        UiUtils.startStackActivity(activity, MXStackActivity.class, ReviewFragment.class, extras);
    }

    /**
     * Resets the MeetScheduler's contact list when one exists, then closes the screen either way.
     */
    private void clearTeamSelection(Activity activity) {
        ContactList manager = MeetScheduler.getInstance().getManager();
        if (manager != null) {
            manager.notifyReset();
        }
        closeActivity(activity);
    }

    private void inviteToLiveMeet(Activity activity) {
        // The screen is closed first, so it closes even when there is no meet or no contact list
        // to add from.
        closeActivity(activity);
        if (MeetManager.getMeetModel() == null) {
            return;
        }
        List<ContactItem<?>> list = CreateMeetModel.getInstance().getContacts();
        if (list == null) {
            return;
        }
        // names gets no entries in the loop, so participants are added only by address or by group
        // id.
        List<String> names = new ArrayList<>();
        List<String> emails = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        // Each non-null contact lands in at most one list. Binders give their group id; others
        // give their address (a member's email, another item's title), or their email only when
        // that is empty. Contacts with neither are dropped.
        for (ContactItem item : list) {
            if (item == null) {
                continue;
            }
            if (item.isBinder()) {
                // The cast holds only if every item for which isBinder() is true wraps a
                // GroupWrapper.
                GroupWrapper wrapper = (GroupWrapper) item.getContact();
                String groupId = wrapper.getGroupId();
                groups.add(groupId);
                continue;
            }
            String userName = item.getInviteAddress();
            String email = item.getEmail();
            if (!TextUtils.isEmpty(userName)) {
                emails.add(userName);
            } else if (!TextUtils.isEmpty(email)) {
                emails.add(email);
            }
        }
        // The meet model is fetched again here; the earlier null check is what keeps this call
        // from running without a meet.
        MeetManager.getMeetModel().addParticipants(names, emails, groups);
    }

    /**
     * Shared by actions 4 and 10: submits the pending contacts through ContactSubmitModel, then
     * closes the screen.
     */
    private void refreshContacts(Activity activity) {
        ContactSubmitModel contactSubmitModel = ContactSubmitModel.getInstance();
        contactSubmitModel.submitContacts();
        closeActivity(activity);
    }

    /**
     * Every closing action goes through here, which finishes the stack activity through UiUtils.
     */
    public void closeActivity(Activity activity) {
        UiUtils.finishStackActivity(activity);
    }

    /**
     * Static, so it can be called without the singleton. The meeting is titled through the _Meet
     * format string with the account's display name, the given addresses (or none) are invited
     * by email, and LiveMeetCallback opens the live meet screen.
     */
    public static void startLiveMeet(final Activity activity, List<String> emails) {
        MeetManager.startCall(
                BinderApplicationDelegate.getFormattedString(
                        R.string._Meet,
                        AccountManager.getInstance().getDisplayName()),
                emails,
                null,
                null,
                null,
                new LiveMeetCallback(activity));

    }

    private void sendEvent147(Activity activity) {
        Token token = new Token(147);
        BusHolder.getInstance().post(token);
        closeActivity(activity);
    }

    /**
     * Works like clearTeamSelection, but on the contact list that ContactListFactory returns for
     * type 8.
     */
    private void dismissSelection(Activity activity) {
        ContactList contactList = ContactListFactory.getContactListByType(8);
        if (contactList != null) {
            contactList.notifyReset();
        }
        closeActivity(activity);
    }

    /**
     * Shows a loading indicator, then validates the contacts. Only when validation fails does it
     * dismiss the indicator and close the screen. On success both the indicator and the screen are
     * left as they are.
     */
    private void showAlertIfNotConnected(Activity activity) {
        ProgressHud.showLoading(activity);
        ContactValidator contactValidator = ContactValidator.getInstance();
        boolean connected = contactValidator.validateContacts();
        if (!connected) {
            ProgressHud.dismissLocked();
            closeActivity(activity);
        }
    }
}
