package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * PageItem scale and id comparator
 */
class ItemDateIdComparator implements Comparator {

    final BinderCache owner;

    ItemDateIdComparator(BinderCache cache) {
        this.owner = cache;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Raw Comparator: both arguments must be PageGroupItem instances, otherwise the cast
        // throws ClassCastException.
        return compareByDateThenId((PageGroupItem) lhs, (PageGroupItem) rhs);
    }

    /**
     * Compare 2 items by their scale, if the scales are the same, compare by the group id
     * 
     * @param lhsItem
     *            The first item
     * @param rhsItem
     *            The second item
     * @return The comparison result
     */
    public int compareByDateThenId(PageGroupItem lhsItem, PageGroupItem rhsItem) {
        // Ascending by page group scale, ties broken by page group id; items equal in both compare
        // as 0.
        int compareValue = 0;
        if (lhsItem.getPageGroupScale() > rhsItem.getPageGroupScale()){
            compareValue = 1;
        } else if (lhsItem.getPageGroupScale() < rhsItem.getPageGroupScale()) {
            compareValue = -1;
        } else {
            if (lhsItem.getPageGroupId() > rhsItem.getPageGroupId()) {
                compareValue = 1;
            } else if (lhsItem.getPageGroupId() < rhsItem.getPageGroupId()) {
                compareValue = -1;
            }
        }
        return compareValue;
    }
}
