package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * {@link FeedItem} comparator
 */
class PostComparator implements Comparator {

    final BinderCache owner;

    PostComparator(BinderCache cache) {
        this.owner = cache;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        // Both arguments must be FeedItem instances, otherwise the cast throws ClassCastException.
        return comparePostsByGroup((FeedItem) lhs, (FeedItem) rhs);
    }

    /**
     * Compare 2 feeditems by their sequence number, if the sequence numbers are the same, compare by the total size
     * when both sizes are positive
     *
     * @param lhsItem
     *            The first item
     * @param rhsItem
     *            The second item
     * @return The comparison result
     */
    public int comparePostsByGroup(FeedItem lhsItem, FeedItem rhsItem) {
        int compareValue = 0;
        if (lhsItem.getSequenceNumber() > rhsItem.getSequenceNumber()) {
            compareValue = 1;
        } else if (lhsItem.getSequenceNumber() < rhsItem.getSequenceNumber()) {
            compareValue = -1;
        } else {
            // Size breaks a sequence tie only when both sizes are positive. A zero or negative
            // size on either side yields 0, e.g. sizes 0 and 500 compare equal.
            if (lhsItem.getTotalSize() > 0 && rhsItem.getTotalSize() > 0 && lhsItem.getTotalSize() > rhsItem.getTotalSize()) {
                compareValue = 1;
            } else if (lhsItem.getTotalSize() > 0 && rhsItem.getTotalSize() > 0 && lhsItem.getTotalSize() < rhsItem.getTotalSize()) {
                compareValue = -1;
            }
        }
        return compareValue;
    }
}
