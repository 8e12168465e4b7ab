package com.belrazo.binder.board;

import java.util.Comparator;

/**
 * Compare ranked items by ranks.
 */
class RankedItemComparator implements Comparator {

    @Override
    public int compare(Object item1, Object item2) {
        return compareItems((RankedItem) item1, (RankedItem) item2);
    }

    /**
     * Compares its two RankedItem arguments for order based on ranks.
     *
     * @param item1
     *            The first object to be compared.
     * @param item2
     *            The second object to be compared.
     * @return The value 0 if argument item1 is equal to argument item2; a value less than 0 if item1
     *         less than item2; and a value greater than 0 if item1 is greater than item2.
     * @see {@linkplain RankedItem#compareWith(RankedItem)}
     */
    public int compareItems(RankedItem item1, RankedItem item2) {
        // A null first item always gives -1. A null second item with a non-null first gives 1
        // through compareWith.
        return (item1 == null ? -1 : item1.compareWith(item2));
    }
}
