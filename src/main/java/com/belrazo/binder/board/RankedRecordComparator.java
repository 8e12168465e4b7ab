package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Compare ranked records by ranks.
 */
class RankedRecordComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareRecords((RankedRecord) obj1, (RankedRecord) obj2);
    }

    /**
     * Compares its two RankedRecord arguments for order based on ranks.
     *
     * @param obj1
     *            The first object to be compared.
     * @param obj2
     *            The second object to be compared.
     * @return The value 0 if argument obj1 is equal to argument obj2; a value less than 0 if obj1
     *         less than obj2; and a value greater than 0 if obj1 is greater than obj2.
     * @see {@linkplain RankedItem#compareWith(RankedItem)}
     */
    public int compareRecords(RankedRecord obj1, RankedRecord obj2) {
        // A null first record always gives -1. A null second record with a non-null first gives 1
        // through compareWith.
        return (obj1 == null ? -1 : obj1.compareWith(obj2));
    }
}
