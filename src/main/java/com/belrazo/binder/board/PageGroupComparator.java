package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Orders page groups by their scale (their position), then by group id, both ascending.
 */
class PageGroupComparator implements Comparator<PageGroupItem> {

    @Override
    public int compare(PageGroupItem lhs, PageGroupItem rhs) {
        float lhsScale = lhs.getPageGroupScale();
        float rhsScale = rhs.getPageGroupScale();
        if (lhsScale != rhsScale) {
            return lhsScale < rhsScale ? -1 : 1;
        }
        long lhsId = lhs.getPageGroupId();
        long rhsId = rhs.getPageGroupId();
        return lhsId < rhsId ? -1 : (lhsId == rhsId ? 0 : 1);
    }
}
