package com.belrazo.binder.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorCodes;
import com.belrazo.binder.InvitationDialogActivity;
import com.belrazo.binder.board.AccountListener;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BinderManager2;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.LiveMeetListener;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.conversation.MXConversationActivity;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@linkplain NotificationHandler}: 处理 Notification 消息.
 */
public class NotificationHandler {
    static Logger logger = LoggerFactory.getLogger(NotificationHandler.class);
    /**
     * Number of offline re-queues for the current meet join. It is reset to 0 by handleMiaAction
     * and by JoinRetryHandler once the user is online, and JoinRetryHandler compares it against
     * 10.
     */
    static int retryCount;
    /**
     * Single handler instance shared with JoinRetryHandler, so removeMessages(1) here also cancels
     * a retry that JoinRetryHandler queued.
     */
    static Handler retryHandler = new JoinRetryHandler();

    /**
     * No instances; everything is reached through the static process().
     */
    private NotificationHandler() {
    }

    /**
     * A null intent or null extras are logged and ignored.
     */
    public static void process(Context context, Intent intent) {
        logger.debug("MXNotificationHandler", "process(), intent: " + intent);
        if (intent == null) {
            logger.error("MXNotificationHandler", "process() invalid intent!");
            return;
        }
        Bundle extras = intent.getExtras();
        logger.debug("MXNotificationHandler", "process(), extras = " + extras);
        if (extras == null) {
            logger.error("MXNotificationHandler", "process(), extras = null");
            return;
        }
        // The key chains below are separate if blocks, but every literal is distinct, so a key
        // runs at most one action. A null or unknown key runs none, because each literal is the
        // receiver of equals.
        String locKey = extras.getString("action_loc_key");
        if ("MIA".equals(locKey)) {
            handleMiaAction(context, extras);
        } else if ("MVA".equals(locKey)) {
            handleMvaAction(context, extras);
        }
        if ("BIA".equals(locKey)) {
            handleBiaAction(context, extras);
        } else if ("CIA".equals(locKey)) {
            handleCiaAction(context, extras);
        }
        if ("TIA".equals(locKey)) {
            handleTiaAction(context, extras);
        }
        // BDA, CDA and CLA match branches that take no action; BJA and BLA open the chat, like the
        // B- and P-family keys below.
        if ("BDA".equals(locKey)
                || "CDA".equals(locKey)) {
            // no action
        } else if ("BJA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BLA".equals(locKey)) {
            openChat(context, extras);
        } else if ("CLA".equals(locKey)) {
            // no action
        }
        if ("BCA".equals(locKey)
                || "BAA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BFA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BFDA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BPA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BVA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BMA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BNA".equals(locKey)) {
            openChat(context, extras);
        } else if ("BEA".equals(locKey)) {
            openChat(context, extras);
        }
        if ("PA".equals(locKey)) {
            openChat(context, extras);
        } else if ("PDA".equals(locKey)) {
            openChat(context, extras);
        } else if ("PCA".equals(locKey)) {
            openChat(context, extras);
        } else if ("PAA".equals(locKey)) {
            openChat(context, extras);
        }
        if ("TCRA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TUPA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TDLA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TASA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TDDA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TCPA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TCMA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TATA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TRMA".equals(locKey)) {
            openTodo(context, extras);
        } else if ("TRPA".equals(locKey)) {
            openTodo(context, extras);
        }
    }

    private static void openTodo(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "openTodo(), extras = " + extras);
        String binderId = extras.getString("board_id");
        if (!TextUtils.isEmpty(binderId)) {
            if (com.belrazo.binder.callback.ClipRegistry.getListener() != null) {
                Bundle targetExtras = new Bundle();
                targetExtras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 1);
                com.belrazo.binder.callback.ClipRegistry.getListener().onResult(binderId,
                        targetExtras);
            } else {
                MXConversationActivity.openTodoDetail(context, binderId, 0L);
            }
        } else {
            logger.error("MXNotificationHandler", "openTodo, boardId = " + binderId);
        }
    }

    /**
     * Same routing as openTodo, but with target view 0 and the chat screen. An empty board_id
     * returns early after logging.
     */
    private static void openChat(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "openChat(), " + extras);
        String binderId = extras.getString("board_id");
        if (TextUtils.isEmpty(binderId)) {
            logger.error("MXNotificationHandler", "openChat(), binder id is empty");
            return;
        }
        if (com.belrazo.binder.callback.ClipRegistry.getListener() != null) {
            Bundle targetExtras = new Bundle();
            targetExtras.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            com.belrazo.binder.callback.ClipRegistry.getListener().onResult(binderId, targetExtras);
        } else {
            logger.warn("MXNotificationHandler", "openChat(), callback listener is null!");
            MXConversationActivity.openChat(context, binderId, null);
        }
    }

    /**
     * Acts only when no user state is set and the context is an InvitationDialogActivity, in which
     * case it shows the login-required alert. With user state set, it does nothing.
     */
    private static void handleTiaAction(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "onTIA(), " + extras);
        if (!BinderApplicationDelegate.isUserStateSet()) {
            if (context instanceof InvitationDialogActivity) {
                InvitationDialogActivity invitationActivity = (InvitationDialogActivity) context;
                invitationActivity.showAlertDialog(R.string.Failed,
                        BinderApplicationDelegate.getString(
                                R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }
        }
    }

    /**
     * Shares the login gate with handleTiaAction but returns after it. With user state set and a
     * non-empty board_id, it posts a Token on the bus: 210 when isAppActive is true, and 158
     * otherwise, including when the flag is absent, since getBoolean defaults to false.
     */
    private static void handleCiaAction(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "onCIA(), " + extras);
        if (!BinderApplicationDelegate.isUserStateSet()) {
            if (context instanceof InvitationDialogActivity) {
                InvitationDialogActivity invitationActivity = (InvitationDialogActivity) context;
                invitationActivity.showAlertDialog(R.string.Failed,
                        BinderApplicationDelegate.getString(
                                R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }
            return;
        }
        boolean isActive = extras.getBoolean("isAppActive");
        String binderId = extras.getString("board_id");
        if (!TextUtils.isEmpty(binderId)) {
            if (isActive) {
                Token bt = new Token(210);
                BusHolder.getInstance().post(bt);
            } else {
                Token bt = new Token(158);
                BusHolder.getInstance().post(bt);
            }
        }
    }

    /**
     * After the same login gate, looks the board up in ActionDispatcher. An unknown board shows
     * nothing.
     */
    private static void handleBiaAction(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "onBIA(), " + extras);
        if (!BinderApplicationDelegate.isUserStateSet()) {
            if (context instanceof InvitationDialogActivity) {
                InvitationDialogActivity invitationActivity = (InvitationDialogActivity) context;
                invitationActivity.showAlertDialog(R.string.Failed,
                        BinderApplicationDelegate.getString(
                                R.string.You_must_be_logged_in_to_Belrazo_to_accept_the_invitation),
                        extras);
            }
            return;
        }
        String sessionUser = extras.getString("arg2");
        String binderId = extras.getString("board_id");
        BoardState binder = ActionDispatcher.getInstance().findBoard(binderId);

        if (binder != null) {
            // While the member role is still BOARD_INVITED, dialog 111 is shown with the extras.
            // Any other role gets the already-accepted alert, with arg2 formatted into the
            // message.
            if (binder.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_INVITED) {
                if (context instanceof InvitationDialogActivity) {
                    InvitationDialogActivity invitationActivity = (InvitationDialogActivity) context;
                    invitationActivity.showDialogWithArgs(111, extras);
                }
            } else {
                if (context instanceof InvitationDialogActivity) {
                    InvitationDialogActivity invitationActivity = (InvitationDialogActivity) context;
                    invitationActivity.showAlertDialog(R.string.Accepted,
                            BinderApplicationDelegate.getFormattedString(
                                    R.string.You_already_accepted_the_Binder, sessionUser),
                            extras);
                }
            }
        }
    }

    /**
     * Resetting the counter and removing pending what=1 messages first means a new invitation
     * cancels any retry left from an earlier one and starts with a full budget.
     */
    private static void handleMiaAction(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "onMIA(), " + extras);
        retryCount = 0;
        retryHandler.removeMessages(1);
        String sessionKey = extras.getString("session_key");

        // When offline, the session key travels in msg.obj to JoinRetryHandler after 3 seconds;
        // otherwise the meet is joined at once.
        if (BinderApplicationDelegate.isUserOffline()) {
            Message msg = Message.obtain();
            msg.what = 1;
            msg.obj = sessionKey;
            retryHandler.sendMessageDelayed(msg, 3000L);
        } else {
            joinMeet(sessionKey);
        }
    }

    /**
     * Unlike handleBiaAction, there is no login gate here, and the board comes from BinderManager2
     * by name. A missing or inactive board is ignored.
     */
    private static void handleMvaAction(Context context, Bundle extras) {
        logger.debug("MXNotificationHandler", "onMVA(), " + extras);
        String binderId = extras.getString("board_id");
        if (!TextUtils.isEmpty(binderId)) {
            String sessionUser = extras.getString("arg2");
            BinderManager2 bm = BinderManager2.getInstance();
            BoardState binder = bm.findBinderByName(binderId);
            if (binder == null || !binder.isActive()) {
                return;
            }
            // An invited member gets dialog 112; any other role gets an already-accepted alert
            // naming arg2.
            if (binder.getMemberRole() == BinderTypes.BoardInvitedState.BOARD_INVITED) {
                if (context instanceof InvitationDialogActivity) {
                    InvitationDialogActivity instance = (InvitationDialogActivity) context;
                    instance.showDialogWithArgs(112, extras);
                }
            } else {
                if (context instanceof InvitationDialogActivity) {
                    InvitationDialogActivity instance = (InvitationDialogActivity) context;
                    instance.showAlertDialog(R.string.Done,
                            BinderApplicationDelegate.getFormattedString(
                                    R.string.You_already_accepted_the_meet_, sessionUser),
                            extras);
                }
            }
        }
    }

    /**
     * Called from handleMiaAction and from JoinRetryHandler once the user is online. If the
     * session has no controller, nothing happens, not even a toast.
     */
    static void joinMeet(String sessionKey) {
        logger.warn("MXNotificationHandler",
                "joinMeet session_key=" + sessionKey);
        BinderController meetSession = BinderApplicationDelegate.getSession().getBinderController();
        if (meetSession != null) {
            // initialize attaches a MeetBoardCallback before joinSession is issued, so the board
            // query's success or error reaches that callback, which dismisses the HUD shown below
            // and calls cleanup.
            meetSession.initialize((AccountListener) null, (LiveMeetListener) new MeetBoardCallback(meetSession));
            // On a failure code, cleanup and the join-failed toast happen here rather than in the
            // callback, and no HUD is shown.
            if (ErrorCodes.isFailure(meetSession.joinSession(sessionKey))) {
                meetSession.cleanup();
                Context context = BinderApplicationDelegate.getContext();
                UiUtils.showToast(context, R.string.Join_Failed);
            } else {
                // The loading HUD is cancelable and is shown over the top activity;
                // MeetBoardCallback dismisses it on either query outcome.
                ProgressHud.showLoadingCancelable(MeetManager.getTopActivity(), false);
            }
        }
    }
}
