package com.belrazo.binder.meet;

import android.view.View;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.member.SelectBinderFragment;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;

/**
 * "Copy to binder" for a meet: lists the binders the user may write to. A pick posts Token 210 on
 * the bus with the chosen board as its spare, which MeetInfoFragment copies the meet into, then
 * finishes. A null item does nothing.
 */
public class CopyToBinderFragment extends SelectBinderFragment {

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        BoardState board = (BoardState) getListAdapter().getItem(position);
        if (board != null) {
            Token token = new Token(210);
            token.setSpare(board);
            BusHolder.getInstance().post(token);
            UiUtils.finishStackActivity(getActivity());
        }
    }
}
