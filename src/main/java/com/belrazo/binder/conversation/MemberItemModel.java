/*
 * Member settings table for the meeting member screen. It keeps the parent's rows and binding, and
 * colors the title of each bound cell of item type 9 red; MeetMemberListFragment closes the screen
 * when such a cell is clicked.
 */
package com.belrazo.binder.conversation;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.belrazo.binder.board.BoardController;
import com.belrazo.binder.member.MemberSettingsTable;
import com.belrazo.binder.widget.uitableview.model.IndexPath;
import com.belrazo.binder.widget.uitableview.model.TableItem;
import com.belrazo.binder.widget.uitableview.view.TableCellView;

public class MemberItemModel extends MemberSettingsTable {

    public MemberItemModel(BoardController boardController, int state) {
        // MeetMemberListFragment passes state 1.
        super(boardController, state);
    }

    @Override
    protected void addNameRow(BoardController boardController) {
        // The parent adds the name row; the extra check on an open binder with exactly two
        // participants adds nothing.
        super.addNameRow(boardController);
        if (boardController != null && boardController.isBinderOpen()
                && boardController.getParticipants().size() == 2) {
        }

    }

    @Override
    public TableCellView bindCell(Context context, IndexPath row, TableItem cellTyle,
            TableCellView recyclableView) {
        // The parent binds the cell first, so the red title only overrides its color.
        TableCellView v = super.bindCell(context, row, cellTyle, recyclableView);
        // Rows of item type 9 get a red title.
        if (super.getItemType(row) == 9) {
            TextView titleText = v.getTitleView();
            titleText.setTextColor(Color.RED);
        }
        return v;
    }
}
