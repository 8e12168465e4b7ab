package com.belrazo.binder.timeline;

import android.widget.Filter;

import com.belrazo.binder.board.BoardState;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the timeline by the typed text and the adapter's filter type. An empty text with filter
 * type 0 shows every row again.
 */
class TimelineFilter extends Filter {
    final TimelineAdapter adapter;

    TimelineFilter(TimelineAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        adapter.setFilter(constraint == null ? null : constraint.toString());
        List<BoardState> source = adapter.getAllItems();
        List<BoardState> matched = new ArrayList<BoardState>();
        for (BoardState item : source) {
            if (item != null && adapter.matchesFilter(item)) {
                matched.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = matched;
        results.count = matched.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        adapter.setFilteredItems((List<BoardState>) results.values);
        adapter.notifyDataSetChanged();
    }
}
