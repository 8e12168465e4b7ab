/*
 * Turns a belrazo link into one action: parseAction reads the query parameters into a UriAction,
 * and handleIntent runs the matching handler. The meet, binder-join and digest-view handlers need
 * the network. When the user is not offline they call their ...Directly method at once; otherwise
 * they show a loading indicator and post a message to retryHandler, which calls the same
 * ...Directly method once the user is online. The ...Directly methods dismiss that indicator, read
 * the link's parameters, and show dialogs only when the context is a BaseActivity. retryCount and
 * retryHandler are static and shared by every pending action.
 */
package com.belrazo.binder.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches belrazo links to one action each. Network-bound actions run at once when the user is
 * online; otherwise they are queued on retryHandler and checked again every WAIT_NETWORKING_MILLS.
 */
public class SchemeHandler {
    private static Logger logger = LoggerFactory.getLogger(SchemeHandler.class);

    private SchemeHandler() {
    }

    /**
     * handleIntent has no case for NONE or VIEW, so links parsed to either of them are not acted
     * on.
     */
    public static enum UriAction {
        NONE, VIEW, JOIN_BINDER, JOIN_MEET, ADD_CONTACT, VIEW_FROM_DIGEST_EMAIL, MEET_SCHEDULE
    }

    public static void handleIntent(Context context, Intent intent) {
        if (intent != null) {
            UriAction action = parseAction(intent);

            switch (action) {
                case JOIN_MEET:
                    handleJoinMeet(context, intent);
                    break;

                case JOIN_BINDER:
                    handleJoinBinder(context, intent);
                    break;

                case ADD_CONTACT:
                    // Contact links are dropped until the app's user state is set; unlike the
                    // other actions, they are neither run later nor retried.
                    if (BinderApplicationDelegate.isUserStateSet())
                        handleAddContact(context, intent);
                    break;

                case VIEW_FROM_DIGEST_EMAIL:
                    handleDigestView(context, intent);
                    break;

                case MEET_SCHEDULE:
                    handleMeetSchedule(context, intent);
                    break;
            }
        } else {
            logger.warn("BelrazoSchemeHandler", "process(), intent is empty");
        }
    }

    /**
     * Shared by all four retry kinds and reset to zero by each handle method, so a new link
     * restarts the count of any message already waiting.
     */
    static int retryCount = 0;

    /**
     * Built with no Looper argument, so this Handler runs its messages on the looper of the thread
     * that first initializes SchemeHandler.
     */
    static Handler retryHandler = new RetryHandler();

    private static void handleMeetSchedule(Context context, Intent intent) {
        retryCount = 0;
        if (!BinderApplicationDelegate.isUserOffline()) {
            meetScheduleDirectly(context, intent);
        } else {
            // The loading indicator shown here is dismissed by meetScheduleDirectly when the retry
            // reaches it.
            ProgressHud.showLoading(context);
            Message message = Message.obtain();
            message.what = SCHEDULE_MEET_EVENT_ID;
            // RetryHandler reads index 0 as the Context and index 1 as the Intent, so this order
            // must be kept.
            message.obj = new Object[]{context, intent};
            retryHandler.sendMessageDelayed(message, WAIT_NETWORKING_MILLS);
        }
    }

    static void meetScheduleDirectly(Context context, Intent intent) {
        if (context == null || intent == null) {
            logger.error("BelrazoSchemeHandler", "meetScheduleDirectly(), illegal parameters");
            return;
        }

        // Clears the loading indicator shown by handleMeetSchedule when this method runs from
        // RetryHandler.
        ProgressHud.dismissLocked();

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String boardid = uri.getQueryParameter("binderid");

        if (TextUtils.isEmpty(boardid)) {
            logger.warn("BelrazoSchemeHandler", "meetScheduleDirectly(), boardid is empty");
            return;
        }

        // The binderid parameter is looked up as a binder name; a missing or inactive binder ends
        // the call silently.
        BoardState board = BinderManager2.getInstance().findBinderByName(boardid);
        if (board == null || !board.isActive()) {
            return;
        }

        // An owner with an unstarted meet starts it; anyone, the owner included, joins a started
        // meet; a non-owner with an unstarted meet sees an alert. Example: owner=true,
        // started=true takes the join branch.
        if (board.isCurrentUserOwner() && !board.isStarted()) {
            MeetManager.getInstance().startScheduledCall(board, new MeetStartCallback(context));
        } else if (board.isStarted()) {
            MeetManager.joinScheduledCall(board, new ScheduleMeetCallback(context));
        } else if (context instanceof BaseActivity) {
            ((BaseActivity) context).showAlertDialog(R.string.Failed, BinderApplicationDelegate.getString(R.string.The_Meet_has_not_started));
        }
    }

    private static void handleDigestView(Context context, Intent intent) {
        retryCount = 0;
        if (!BinderApplicationDelegate.isUserOffline()) {
            viewBinderDirectly(context, intent);
        } else {
            ProgressHud.showLoading(context);
            Message message = Message.obtain();
            message.what = VIEW_BINDER_EVENT_ID;
            message.obj = new Object[]{context, intent};
            retryHandler.sendMessageDelayed(message, WAIT_NETWORKING_MILLS);
        }
    }

    /**
     * Called for digest-email links, which parseAction recognises by a non-empty binderid.
     */
    static void viewBinderDirectly(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        ProgressHud.dismissLocked();

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String boardid = uri.getQueryParameter("binderid");
        String useremail = uri.getQueryParameter("email");

        // The email in the link is compared against the signed-in user's email.
        final String userEmail = AccountManager.getInstance().getUserEmail();

        if (useremail != null && userEmail != null && !useremail.equalsIgnoreCase(userEmail)) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showAlertDialog(R.string.Failed,
                        BinderApplicationDelegate.getFormattedString(R.string.The_invitation_was_sent_to_Log_in_as_to_accept_this_invitation, new Object[]{useremail, useremail}));
            }
            return;
        }

        // The board must be known to ActionDispatcher. If it is, the binder id and a bundle with
        // the target-view value 2 go to the registered ClipRegistry listener; nothing happens when
        // no listener is registered.
        if (ActionDispatcher.getInstance().findBoard(boardid) != null) {
            if (ClipRegistry.getListener() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 2);
                ClipRegistry.getListener().onResult(boardid, bundle);
            }
        } else {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showAlertDialog(R.string.Failed, BinderApplicationDelegate.getString(R.string.This_binder_is_not_in_your_binder_list));
            }
        }
    }

    private static void handleAddContact(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        // The invite token is parsed for its email. The bus event is posted only when that email
        // equals the signed-in email exactly, case included, and TextUtils.equals also counts two
        // nulls as equal.
        String token = uri.getQueryParameter("token");
        String userEmail = AccountManager.getInstance().getUserEmail();

        Map<String, String> dict = BinderApplicationDelegate.getSession().getFeedManager().parseInviteToken(token);
        if (dict != null) {
            String email = dict.get("email");

            logger.info("openContactListWithToken(), email = {}", email);
            if (TextUtils.equals(userEmail, email)) {
                Token evt = new Token(155);
                BusHolder.getInstance().post(evt);
            }
        }
    }

    private static void handleJoinBinder(Context context, Intent intent) {
        retryCount = 0;
        if (!BinderApplicationDelegate.isUserOffline()) {
            joinBinderDirectly(context, intent);
        } else {
            ProgressHud.showLoading(context);
            Message message = Message.obtain();
            message.what = JOIN_BINDER_EVENT_ID;
            message.obj = new Object[]{context, intent};
            retryHandler.sendMessageDelayed(message, WAIT_NETWORKING_MILLS);
        }
    }

    static void joinBinderDirectly(Context context, Intent intent) {
        if (context == null || intent == null) {
            logger.error("joinBinderDirectly(), illegal parameters");
            return;
        }

        ProgressHud.dismissLocked();

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String token = uri.getQueryParameter("token");

        // The binder id and the invited email come from the parsed invite token, not from the
        // link; an unparsable token returns with no message.
        Map<String, String> dict = BinderApplicationDelegate.getSession().getFeedManager().parseInviteToken(token);
        if (dict == null) {
            return;
        }

        String boardid = dict.get("boardid");
        String useremail = dict.get("email");

        logger.info("joinBinder(), boardid = {}", boardid);
        logger.info("joinBinder(), useremail = {}", useremail);

        String myEmail = AccountManager.getInstance().getUserEmail();
        // Same case-insensitive email check as viewBinderDirectly, skipped when either email is
        // null.
        if (useremail != null && myEmail != null && !useremail.equalsIgnoreCase(myEmail)) {

            if (context instanceof BaseActivity) {
                ((BaseActivity) context)
                        .showAlertDialog(R.string.Failed,
                                BinderApplicationDelegate.getFormattedString(R.string.The_invitation_was_sent_to_Log_in_as_to_accept_this_invitation, new Object[]{useremail, useremail}));
            }
            return;
        }

        final BoardState board = BinderModel.getInstance().getBoard(boardid);
        if (board != null) {
            // An invited member gets dialog 110 with the intent to act on; any other role is told
            // the binder was already accepted.
            if (board.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_INVITED) {
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).showDialogWithIntent(110, intent);
                }
            } else {
                if (context instanceof BaseActivity) {
                    String boardname = board.getBoardName();
                    ((BaseActivity) context)
                            .showAlertDialogWithData(R.string.Accepted,
                                    BinderApplicationDelegate.getFormattedString(R.string.You_already_accepted_the_Binder, new Object[]{boardname}), intent);
                }
            }
        } else {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).showAlertDialog(R.string.Failed, BinderApplicationDelegate.getString(R.string.This_binder_is_not_in_your_binder_list));
            }
        }
    }

    /**
     * The intent must not be null; handleIntent checks this before calling. Tests run in order and
     * the first match wins: view and join compare case-insensitively and need a token, while
     * add_contact and meetschedule compare exactly, and meetschedule needs no token. Otherwise a
     * session code means JOIN_MEET and a binderid means a digest view. Example:
     * action=JOIN&token=t&sessioncode=s gives JOIN_BINDER; action=Add_Contact&binderid=b skips
     * add_contact and gives VIEW_FROM_DIGEST_EMAIL.
     */
    public static UriAction parseAction(Intent intent) {

        Uri uri = intent.getData();
        if (uri == null) {
            return UriAction.NONE;
        }

        String action = uri.getQueryParameter("action");
        logger.info("getUriAction(), action = {}", action);

        UriAction uriAction = UriAction.NONE;
        if ("view".equalsIgnoreCase(action) && !TextUtils.isEmpty(uri.getQueryParameter("token"))) {
            uriAction = UriAction.VIEW;
        } else if ("join".equalsIgnoreCase(action) && !TextUtils.isEmpty(uri.getQueryParameter("token"))) {
            uriAction = UriAction.JOIN_BINDER;
        } else if ("add_contact".equals(action) && !TextUtils.isEmpty(uri.getQueryParameter("token"))) {
            uriAction = UriAction.ADD_CONTACT;
        } else if ("meetschedule".equals(action)) {
            uriAction = UriAction.MEET_SCHEDULE;
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("sessioncode"))) {
            uriAction = UriAction.JOIN_MEET;
        } else if (!TextUtils.isEmpty(uri.getQueryParameter("binderid"))) {
            uriAction = UriAction.VIEW_FROM_DIGEST_EMAIL;
        }

        return uriAction;
    }

    /**
     * Delay before each connectivity check: 10 * 1000 = 10 000 ms, so one failed retry cycle of
     * four checks lasts about 40 s.
     */
    static final long WAIT_NETWORKING_MILLS = 10 * 1000;
    /**
     * Used as Message.what; RetryHandler switches on these same four values to pick the
     * ...Directly method.
     */
    static final int JOIN_MEET_EVENT_ID = 0;
    static final int JOIN_BINDER_EVENT_ID = 1;
    static final int SCHEDULE_MEET_EVENT_ID = 2;
    static final int VIEW_BINDER_EVENT_ID = 3;

    /**
     * Same flow as the other handle methods, with JOIN_MEET_EVENT_ID as the message code.
     */
    private static void handleJoinMeet(Context context, Intent intent) {
        retryCount = 0;

        if (!BinderApplicationDelegate.isUserOffline()) {
            joinMeetDirectly(context, intent);
        } else {
            ProgressHud.showLoading(context);
            Message message = Message.obtain();
            message.what = JOIN_MEET_EVENT_ID;
            message.obj = new Object[]{context, intent};
            retryHandler.sendMessageDelayed(message, WAIT_NETWORKING_MILLS);
        }
    }

    static void joinMeetDirectly(Context context, Intent intent) {
        if (context == null || intent == null) {
            logger.error("joinMeetDirectly(), illegal parameters");
            return;
        }

        ProgressHud.dismissLocked();

        Uri uri = intent.getData();

        if (uri == null) {
            return;
        }

        // parseAction chose JOIN_MEET only for a non-empty sessioncode, which is passed to
        // joinCall as the session key; JoinMeetCallback opens the meet screen once joined.
        String session_key = uri.getQueryParameter("sessioncode");
        logger.info("joinMeet(), session_key = {}", session_key);
        MeetManager.getInstance().joinCall(session_key, new JoinMeetCallback(context));
    }
}
