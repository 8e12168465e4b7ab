package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * PageNode and PageGroupItem comparator
 */
class PageNodeItemComparator implements Comparator {

    final PageNode pageNode;

    PageNodeItemComparator(PageNode node) {
        this.pageNode = node;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Casts without checking, so every element sorted with this comparator must be a
        // PageGroupItem.
        return compareByDateThenGroup((PageGroupItem) lhs, (PageGroupItem) rhs);
    }

    /**
     * Compare 2 items by their scale, if the scales are the same, compare by the group sequence
     * 
     * @param lhsItem
     *            The first item
     * @param rhsItem
     *            The second item
     * @return The comparison result
     */
    public int compareByDateThenGroup(PageGroupItem lhsItem, PageGroupItem rhsItem) {
        // Ascending by scale, then by page group sequence. Items equal in both give 0 and keep
        // their list order, since Collections.sort is stable.
        int compareValue = 0;
        if (lhsItem.getPageGroupScale() > rhsItem.getPageGroupScale()){
            compareValue = 1;
        } else if (lhsItem.getPageGroupScale() < rhsItem.getPageGroupScale()){
            compareValue = -1;
        } else {
            if (lhsItem.getPageGroupSequence() > rhsItem.getPageGroupSequence()) {
                compareValue = 1;
            } else if (lhsItem.getPageGroupSequence() < rhsItem.getPageGroupSequence()) {
                compareValue = -1;
            }
        }
        return compareValue;
    }
}
