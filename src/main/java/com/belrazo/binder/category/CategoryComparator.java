/*
 * Ranks two category entries by the view type their adapter positions give, so a lower rank sorts
 * first: selected (0), expanded (1), the undefined category (2), then the rest (3).
 */
package com.belrazo.binder.category;

import com.belrazo.binder.board.CategoryEntry;

import java.util.Comparator;

class CategoryComparator implements Comparator<CategoryEntry> {
    final CategoryFilterAdapter adapter;

    CategoryComparator(CategoryFilterAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(CategoryEntry lhs, CategoryEntry rhs) {
        return compareCategories(lhs, rhs);
    }

    public int compareCategories(CategoryEntry lhs, CategoryEntry rhs) {
        // Types range from 0 to 3, so the difference stays within -3 to 3.
        int ret = adapter.getItemViewType(adapter.indexOf(lhs)) - adapter.getItemViewType(adapter.indexOf(rhs));
        return ret;
    }
}
