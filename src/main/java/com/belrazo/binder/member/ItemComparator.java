package com.belrazo.binder.member;

import android.text.format.Time;

import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.BinderUtils;

import java.util.Comparator;

class ItemComparator implements Comparator<Object> {

    final MemberListAdapter owner;

    ItemComparator(MemberListAdapter owner) {
        this.owner = owner;
    }

    /**
     * Sorts larger values first, because the second argument is compared to the first. The value
     * is the session number when it is positive, otherwise the updated time. Example: values 100 and 200 sort
     * as 200, then 100.
     */
    @Override
    public int compare(Object a, Object b) {
        return compareItems((BoardState)a, (BoardState)b);
    }

    public int compareItems(BoardState board1, BoardState board2) {
        long timeA = board1.getSessionNumber() > 0 ? board1.getSessionNumber() : board1.getUpdatedTime();
        long timeB = board2.getSessionNumber() > 0 ? board2.getSessionNumber() : board2.getUpdatedTime();

        // Reuses the owner's two Time fields, so each comparison overwrites them.
        owner.sortTimeA.set(timeA);
        owner.sortTimeB.set(timeB);

        int retVal = 0;
        retVal = Time.compare(owner.sortTimeB, owner.sortTimeA);
        // Time keeps whole seconds, so values within the same second tie. Ties fall back to a
        // case-insensitive title order. If either title is null, the result stays 0.
        if (retVal == 0) {
            String name1 = BinderUtils.getBoardTitle(board1);
            String name2 = BinderUtils.getBoardTitle(board2);

            if (name1 != null && name2 != null) {
                retVal = name1.compareToIgnoreCase(name2);
            }
        }

        return retVal;
    }

}
