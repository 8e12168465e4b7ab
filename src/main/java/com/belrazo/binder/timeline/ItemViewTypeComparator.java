/*
 * Orders CategoryEntry items by the view type the FilterAdapter gives at each entry's current
 * position, so a sort groups entries of the same type with lower types first.
 */
package com.belrazo.binder.timeline;

import com.belrazo.binder.board.CategoryEntry;

import java.util.Comparator;

final class ItemViewTypeComparator implements Comparator<CategoryEntry> {
    final TimelineFragment.FilterAdapter adapter;

    ItemViewTypeComparator(TimelineFragment.FilterAdapter adapter) {
        this.adapter = adapter;
    }
    
    public int compare(CategoryEntry lhs, CategoryEntry rhs) {
        return compareItems(lhs, rhs);
    }
    
    public int compareItems(CategoryEntry lhs, CategoryEntry rhs) {
        // indexOf is looked up on every comparison, so the order depends on where entries sit in
        // the adapter at sort time.
        return adapter.getItemViewType(adapter.indexOf(lhs)) - adapter.getItemViewType(adapter.indexOf(rhs));
    }
}
