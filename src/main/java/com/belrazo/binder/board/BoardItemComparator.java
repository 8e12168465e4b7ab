/*
 * Orders board items by timestamp through compareWith; a null first item sorts before anything, a
 * null second after.
 */
package com.belrazo.binder.board;

import java.util.Comparator;

class BoardItemComparator implements Comparator {
    @Override
    public int compare( Object a, Object b ) {
        return compareItems((BoardItem) a, (BoardItem) b);
    }
    public int compareItems( BoardItem a, BoardItem b ) {
        if (a == null) return -1;
        return a.compareWith(b);
    }
}
