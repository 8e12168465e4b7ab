/*
 * Reuses the binder picker of SelectBinderFragment, except that a tapped binder is not opened for
 * file, page or folder selection. Instead the binder is handed back through the event bus, and
 * then the stacked activity is finished.
 */
package com.belrazo.binder.member;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.BusHolder;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.message.Token;
import com.belrazo.binder.util.UiUtils;

/**
 * Selects a binder and posts it, together with the arguments, on the event bus.
 */
public class SelectBinderForwardFragment extends SelectBinderFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected boolean isOtherBindersMode() {
        return true;
    }

    @Override
    protected void reloadBinders() {
        super.reloadBinders();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Token 154 carries the chosen board as its spare object and this fragment's own arguments
        // as its bundle. A subscriber therefore gets both the selection and the arguments the
        // picker was opened with. A null item posts nothing and leaves the picker open.
        BoardState board = (BoardState) getListAdapter().getItem(position);
        if (board != null) {

            Token token = new Token(154);
            token.setSpare(board);
            token.setBundle(super.getArguments());

            BusHolder.getInstance().post(token);
            UiUtils.finishStackActivity(getActivity());
        }
    }
}
