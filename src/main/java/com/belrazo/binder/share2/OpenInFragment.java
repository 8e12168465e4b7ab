/*
 * Binder picker that hands the chosen binder back to the calling activity. A list tap or a newly
 * created binder is stored as the selected binder and returned with result code -1 (RESULT_OK)
 * along with the fragment's arguments, while a null list entry finishes with the cancel code.
 */
package com.belrazo.binder.share2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.board.BinderManager;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenInFragment extends SelectBinderFragment {
    private static Logger LOG = LoggerFactory.getLogger(OpenInFragment.class);

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        AndroidUtils.hideSoftInput(this.getActivity(), view);
        BoardState board = (BoardState) this.getListAdapter().getItem(position);
        // A null item finishes with result code 0 (RESULT_CANCELED) and leaves the selected binder
        // unchanged.
        if (board == null) {
            UiUtils.setResultAndFinishKeepingAnimation(this.getActivity(), 0, null);
        } else {
            this.returnResult(board);
        }

    }

    @Override
    protected void openCreatedBinder(BoardState board) {
        LOG.trace("OpenInFragment", "onNewBoardCreated()");
        this.returnResult(board);
    }

    private void returnResult(BoardState board) {
        // The selection is stored in the shared BinderManager before finishing, so it is set
        // before the caller receives the result.
        BinderManager.getInstance().setSelectedBinder(board);
        Intent intent = new Intent();
        Bundle arguments = this.getArguments();
        // The fragment's arguments are copied into the result, which returns them to the caller
        // alongside the selection.
        if (arguments != null) {
            intent.putExtras(arguments);
        }

        UiUtils.setResultAndFinishKeepingAnimation(this.getActivity(), -1, intent);
    }

    @Override
    protected boolean isCurrentBinderShown() {
        return false;
    }
}
