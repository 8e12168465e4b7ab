/*
 * Receives the board query outcome of a meet join started by NotificationHandler.joinMeet and
 * closes out that attempt. Both outcomes dismiss the progress HUD that joinMeet showed and call
 * cleanup on the controller passed in. Success also stores the returned board state on the
 * application delegate, while an error shows the join-failed toast instead.
 */
package com.belrazo.binder.intent;

import android.content.Context;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderController;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.MeetCallbackAdapter;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ProgressHud;
import com.belrazo.jhk.R;

final class MeetBoardCallback extends MeetCallbackAdapter {
    /**
     * The controller that joinMeet attached this callback to; it is cleaned up on either outcome.
     */
    final BinderController meetSession;

    MeetBoardCallback(BinderController meetSession) {
        this.meetSession = meetSession;
    }

    @Override
    public void onBoardQuerySuccess(BoardState board) {
        NotificationHandler.logger.warn("MXNotificationHandler", "joinMeet onMeetBoardQuerySuccess");
        ProgressHud.dismissLocked();
        BinderApplicationDelegate.getInstance().setBoardState(board);
        this.meetSession.cleanup();
    }

    @Override
    public void onBoardQueryError(int reason, String errMsg) {
        ProgressHud.dismissLocked();
        Context context = BinderApplicationDelegate.getContext();
        UiUtils.showToast(context, R.string.Join_Failed);
        this.meetSession.cleanup();
    }
}
