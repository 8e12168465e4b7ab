/*
 * Row adapter that adds text filtering over its CellItems. The first filter pass snapshots the
 * current items into allItems under the shared lock. Each pass matches a copy of that snapshot
 * against the lower-cased query, and publishResults replaces the visible items list with the
 * matches.
 */
package com.belrazo.binder.adapter;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class FilterableRowAdapter extends RowAdapter implements Filterable {
    private boolean showAllWhenEmpty = true;

    public FilterableRowAdapter(Context context) {
        super(context);

    }

    @Override
    public Filter getFilter() {

        return new RowFilter();
    }

    /**
     * <p>
     * Keeps the items whose label, detail text or search key contains the lower-cased query.
     * </p>
     */
    private class RowFilter extends Filter {

        /**
         * A null filterString keeps the item, and an empty one keeps it only if showAllWhenEmpty
         * is true. For the query ab, an item labelled Tab passes because tab contains ab. An item
         * is dropped when none of its three fields contains the query.
         */
        protected boolean matchesQuery(CellItem item, String filterString) {
            boolean valid = true;
            if (filterString != null) {
                if (filterString.length() == 0) {
                    valid = showAllWhenEmpty;
                } else if (!(item.labelText != null && item.labelText.toString().toLowerCase()
                        .indexOf(filterString) != -1)
                        && !(item.detailText != null && item.detailText.toString().toLowerCase()
                        .indexOf(filterString) != -1)
                        && !(item.searchKey != null && item.searchKey.toString().toLowerCase()
                        .indexOf(filterString) != -1)) {
                    valid = false;
                }
            }
            return valid;
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken once, so every later pass filters from the items present on
            // the first call. Copying under the lock matters because Filter runs performFiltering
            // on a worker thread.
            if (allItems == null) {
                synchronized (lock) {
                    allItems = new ArrayList<CellItem>(items);
                }
            }

            // A null prefix throws here, so callers pass at least an empty string.
            final String filterString = prefix.toString().toLowerCase();

            ArrayList<CellItem> list;
            synchronized (lock) {
                list = new ArrayList<CellItem>(allItems);
            }

            final int count = list.size();
            ArrayList<CellItem> newValues = new ArrayList<CellItem>();

            for (int i = 0; i < count; i++) {
                CellItem value = list.get(i);
                if (matchesQuery(value, filterString)) {
                    newValues.add(value);
                }
            }

            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Zero matches still replaces items with the empty list, but it then signals
            // invalidation instead of a data change.
            items = (List<CellItem>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
