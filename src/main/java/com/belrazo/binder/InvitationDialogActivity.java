/*
 * Shows invitation prompts through managed dialogs with ids 110, 111 and 112. For each id,
 * onCreateDialog builds an empty AlertDialogBuilder and keeps it in inviteDialog (110 and 111) or
 * meetDialog (112). On each showing, onPrepareDialog fills that builder's title, message and
 * buttons from the args Bundle. Board invites look up a BoardState through ActionDispatcher. Meet
 * prompts hand a session key or board id to click listeners, and MeetJoinListener calls back into
 * joinMeet.
 */
package com.belrazo.binder;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.BaseActivity;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.widget.AlertDialogBuilder;
import com.belrazo.jhk.R;

import java.util.Map;

public class InvitationDialogActivity extends BaseActivity {
    /**
     * The builders are kept from onCreateDialog so onPrepareDialog can update them. Each setup
     * method leaves its dialog alone while its builder is still null.
     */
    private AlertDialogBuilder inviteDialog;
    private AlertDialogBuilder meetDialog;

    protected boolean isSplashSupported() {
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {

            // Id 110 expects an Intent under data whose URI carries a token query parameter. The
            // feed manager parses the token, and its boardid entry picks the board. A null URI or
            // a null parse result shows nothing.
            case 110: {
                Intent scanIntent = (Intent) args.get("data");
                Uri uri = scanIntent.getData();
                if (uri != null) {
                    String token = uri.getQueryParameter("token");
                    Map<String, String> params =
                            BinderApplicationDelegate.getSession().getFeedManager().parseInviteToken(token);
                    if (null != params) {
                        showBoardInviteDialog(params.get("boardid"));
                    }
                }
                break;
            }
            // Id 111 reads the board id straight from args; null args skip it.
            case 111: {
                if (args != null) {
                    showBoardInviteDialog(args.getString("board_id"));
                }
                break;
            }
            case 112: {
                setupAlertDialog(args);
                break;
            }

            default:
                super.onPrepareDialog(id, dialog, args);
        };
    }

    private void setupAlertDialog(Bundle args) {
        if (args == null)
            return;

        // action_loc_key picks the prompt. MIA offers Join and Not Now for a session key. MVA
        // offers Accept and Decline, but only for a non-empty board_id. Any other key leaves
        // meetDialog unchanged.
        String locKey = args.getString("action_loc_key");
        if ("MIA".equals(locKey)) {
            String sessionKey = args.getString("session_key");
            String name1 = args.getString("arg1");
            String name2 = args.getString("arg2");
            // arg1 and arg2 fill the two format arguments of the join text.
            String text = BinderApplicationDelegate.getFormattedString(R.string._invited_you_to_join_the_Meet, name1, name2);
            MeetJoinListener listener = new MeetJoinListener(this, sessionKey);
            if (meetDialog != null) {
                meetDialog.setTitle(R.string.Meet);
                meetDialog.setMessage(text);
                meetDialog.setPositiveButton(R.string.Join, listener);
                meetDialog.setNegativeButton(R.string.Not_Now, null);
            }
        } else if ("MVA".equals(locKey)) {
            String boardId = args.getString("board_id");
            if (!TextUtils.isEmpty(boardId)) {
                String name1 = args.getString("arg1");
                String name2 = args.getString("arg2");
                String name3 = args.getString("arg3");
                String text = BinderApplicationDelegate.getFormattedString(R.string._has_invited_you_for_a_Meet_, name1, name2, name3);
                // One listener instance, bound to the board id, is attached to both buttons.
                DialogChoiceListener listener = new DialogChoiceListener(this, boardId);
                if (meetDialog != null) {
                    meetDialog.setTitle(R.string.Meet);
                    meetDialog.setMessage(text);
                    meetDialog.setPositiveButton(R.string.Accept, listener);
                    meetDialog.setNegativeButton(R.string.Decline, listener);
                }
            }
        }
    }

    private void showBoardInviteDialog(String boardId) {
        // A board id that ActionDispatcher cannot find leaves the invite dialog unchanged.
        BoardState board = ActionDispatcher.getInstance().findBoard(boardId);
        if (board != null) {
            String text = BinderApplicationDelegate.getFormattedString(R.string.You_are_invited_as_member_of_the_Binder, board.getBoardName());
            // Accept and Decline each get their own listener, both bound to the same board id.
            DialogConfirmListener listener1 = new DialogConfirmListener(this, boardId);
            DialogDismissListener listener2 = new DialogDismissListener(this, boardId);
            if (inviteDialog != null) {
                inviteDialog.setTitle(R.string.Invite);
                inviteDialog.setMessage(text);
                inviteDialog.setPositiveButton(R.string.Accept, listener1);
                inviteDialog.setNegativeButton(R.string.Decline, listener2);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        switch (id) {

            // Ids 110 and 111 both assign inviteDialog, so the field refers to whichever of the
            // two was created last.
            case 110:

                dialog = onLoginSucceeded();
                break;

            case 111:

                dialog = onLoginSucceeded();
                break;

            case 112:
                dialog = onRegisterSucceeded();
                break;

            default:
                dialog = super.onCreateDialog(id, args);
                break;
        };
        return dialog;
    }

    @SuppressWarnings("deprecation")
    private Dialog onRegisterSucceeded() {
        meetDialog = new AlertDialogBuilder(this);
        return meetDialog.create();
    }

    /**
     * Package-private so MeetJoinListener can call it. An empty session key does nothing, and
     * joinCall gets null as its second argument.
     */
    void joinMeet(String sessionKey) {
        if (!StringUtils.isEmpty(sessionKey)) {
            MeetManager.joinCall(sessionKey, null);
        }
    }

    @SuppressWarnings("deprecation")
    private Dialog onLoginSucceeded() {
        inviteDialog = new AlertDialogBuilder(this);
        return inviteDialog.create();
    }

}
