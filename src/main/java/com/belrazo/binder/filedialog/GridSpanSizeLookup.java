/*
 * Tells the picker's grid how many columns each row fills: rows that the adapter reports through
 * isFolderAt take the whole width, and the rest take one cell each.
 */
package com.belrazo.binder.filedialog;

import android.support.v7.widget.GridLayoutManager;

class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    final GridLayoutManager layoutManager;
    final SelectPageFragment fragment;

    GridSpanSizeLookup(SelectPageFragment fragment, GridLayoutManager layoutManager) {
        this.fragment = fragment;
        this.layoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        // With no adapter yet, every row spans all columns; with a span count of 3, a section row
        // gets 3 and a page tile gets 1.
        return (this.fragment.adapter == null || this.fragment.adapter.isFolderAt(position)) ? this.layoutManager.getSpanCount() : 1;
    }
}
