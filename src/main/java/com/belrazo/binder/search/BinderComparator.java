/*
 * Orders search items so binder items come before all other types, and binders among themselves by
 * descending sequence. compare casts both arguments to SearchItem and delegates to compareBinders.
 * Two non-binder items compare as equal.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.BoardState;

import java.util.Comparator;

class BinderComparator implements Comparator {
    final SearchResultAdapter owner;

    BinderComparator(SearchResultAdapter adapter) {
        owner = adapter;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareBinders((SearchItem)obj1, (SearchItem)obj2);
    }

    public int compareBinders(SearchItem item1, SearchItem item2) {
        int cmp = 0;

        // Binders come before every other item; other items compare equal, so a stable sort keeps
        // their relative order.
        if (item1.itemType != item2.itemType) {
            // Each side maps to 0 for a binder and 1 otherwise, so a binder against another type
            // gives 0 - 1 = -1 and sorts first.
            cmp = (item1.itemType == SearchItem.ItemType.ItemBinder ? 0 : 1)
                    - (item2.itemType == SearchItem.ItemType.ItemBinder ? 0 : 1);
        } else {
            if (item1.itemType == SearchItem.ItemType.ItemBinder) {
                BoardState board1 = (BoardState)item1.tag;
                BoardState board2 = (BoardState)item2.tag;

                // The sequence is the session number when positive, else the creation time. For
                // example, session 0 with creation time 1000 gives 1000 and session 7 gives 7, so
                // the first board sorts ahead.
                long sequence1 = board1.getSessionNumber() > 0 ? board1.getSessionNumber() : board1.getCreatedTime();
                long sequence2 = board2.getSessionNumber() > 0 ? board2.getSessionNumber() : board2.getCreatedTime();
                if (sequence1 < sequence2) {
                    cmp = 1;
                } else if (sequence1 > sequence2) {
                    cmp = -1;
                }
            }
        }

        return cmp;
    }
}
