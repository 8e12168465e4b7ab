/*
 * Adapts the binder member settings screen for meetings. It builds a MemberItemModel table in
 * state 1 and keeps it in settingsTable, which onCellClick and canInvite read. Cells of item type
 * 9 close the screen and post a bus Token; other cells go to the parent. Opening the invite screen
 * also requires the error helper to be enabled and a live session.
 */
package com.belrazo.binder.conversation;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.ErrorHelper;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.category.BinderInfoTable;
import com.belrazo.binder.member.BinderSettingsFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.widget.uitableview.model.IndexPath;

public class MeetMemberListFragment extends BinderSettingsFragment {
    /**
     * Rows in this screen cannot be checked.
     */
    protected boolean isCheckable() {
        return false;
    }

    @Override
    protected BinderInfoTable createMemberAdapter(BoardController boardController) {
        // The table is stored in the inherited settingsTable field as well as returned, so the
        // later click and invite checks see the same instance.
        settingsTable = new MemberItemModel(boardController, 1);
        return settingsTable;
    }

    @Override
    public void onCellClick(View view, IndexPath cellObj) {
        // The soft keyboard is hidden before any cell action so it does not stay over the next
        // screen.
        AndroidUtils.hideSoftInput(BinderApplicationDelegate.getContext(), view);
        if (settingsTable != null) {
            switch (settingsTable.getItemType(cellObj)) {
                // Type 9 rows are the ones MemberItemModel draws with a red title.
                case 9:
                    refreshGroupViews();
                    break;
                default:
                    super.onCellClick(view, cellObj);
                    break;
            }
        }
    }

    @com.squareup.otto.Subscribe
    @Override
    public void processEvent(Token event) {
        // Re-declared only so the bus sees a @Subscribe method on this class; handling stays in
        // the parent.
        super.processEvent(event);
    }

    protected void updateTitle(String title) {
        if (boardMemberManager != null) {
            // The name is taken from the binder, not from the argument.
            String displayName = BinderUtils.getBoardTitle(binder);
            boardMemberManager.renameBoard(displayName, true);
            boardMemberManager.release();
        }
    }

    private void refreshGroupViews() {
        // The activity is closed before the event is posted; binderOption 0 posts a plain Token of
        // type 185, and any other value posts type 200 carrying the binder as its spare value.
        closeActivity();
        if (binderOption == 0) {
            Token event = new Token(185);
            BusHolder.getInstance().post(event);
        } else {
            Token event = new Token(200);
            event.setSpare(binder);
            BusHolder.getInstance().post(event);
        }
    }

    @Override
    protected boolean canInvite() {
        // The parent's check still runs when both the manager and the table exist, but its result
        // is discarded and this method returns true in every case.
        if (boardMemberManager != null && settingsTable != null) {
            String teamName = settingsTable.getTeamName();
            if (!TextUtils.isEmpty(teamName) && 
                    !TextUtils.equals(teamName, boardMemberManager.getBinderName())) {
            }
            super.canInvite();
        }
        return true;
    }

    @Override
    protected int getInviteType() {
        // Invite type 10 is reported to the parent for this screen.
        return 10;
    }

    @Override
    protected void openInviteScreen() {
        // The parent's invite screen opens only when a member manager exists, ErrorHelper allows
        // it for this activity, and the manager has a session.
        if (boardMemberManager == null) {
            return;
        }
        if (ErrorHelper.isEnabled(getActivity())) {
            BinderSession session = boardMemberManager.getSession();
            if (session != null) {
                if (session.getSize() == 2) {
                }
                super.openInviteScreen();
            }
        }
    }
    
}
