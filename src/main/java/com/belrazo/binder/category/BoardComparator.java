/*
 * Orders grid items by their board's creation time, newest first.
 */
package com.belrazo.binder.category;

import java.util.Comparator;

final class BoardComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return compareBoards((ItemStateHolder) first, (ItemStateHolder) second);
    }

    public int compareBoards(ItemStateHolder first, ItemStateHolder second) {
        // If either argument is null the result is 1, which places the first argument after the
        // second.
        int i = 1;
        if (first == null)
            return i;

        if (second == null)
            return i;

        long firstTime = first.getBinder().getCreatedTime();
        long secondTime = second.getBinder().getCreatedTime();

        // A larger creation time means a newer board, so the older first board gets 1 and sorts
        // later; equal times give 0.
        if (firstTime < secondTime)
            return 1;

        if (firstTime > secondTime) return -1;
        return 0;
    }
}
