/*
 * Ranks adapter rows only by their isSection and isHeader flags, for SelectPageAdapter.sortItems.
 */
package com.belrazo.binder.filedialog;

import java.util.Comparator;

class ItemOrderComparator implements Comparator<ListItem> {
    final SelectPageAdapter adapter;

    ItemOrderComparator(SelectPageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(ListItem item1, ListItem item2) {
        // A row with both flags sorts ahead of anything. A section row without the header flag
        // sorts after section or header-flagged rows and before plain rows.
        if (item1.isSection()) {
            if (item1.isHeader()) {
                return -1;
            }
            return (item2.isSection() || item2.isHeader()) ? 1 : -1;
        } else if (item2.isSection()) {
            if (item2.isHeader()) {
                return 1;
            }
            if (item1.isSection() || item1.isHeader()) {
                return -1;
            }
            return 1;
        } else {
            // Two rows without the section flag compare equal; as Collections.sort is stable, they
            // keep the order they were added in.
            return 0;
        }
    }
}
