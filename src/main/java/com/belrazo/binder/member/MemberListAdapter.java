/*
 * Adapter of BoardState rows for a member list, with sorting through ItemComparator and a text
 * filter. The filter snapshots the full item list on first use, then on each run copies that
 * snapshot under the lock and keeps the rows matchesFilter accepts; publishResults swaps them in
 * as the visible items on the UI thread. Rows fall into two view types, archived and not archived.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter2;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.widget.RoundedImageView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MemberListAdapter extends BaseListAdapter2<BoardState> {

    public class ViewHolder {
        public RoundedImageView avatarView;
        public TextView nameView;
        public TextView statusView;
        public ImageView indicatorView;
    }

    /**
     * Built in the constructor with a reference back to this adapter; sortMembers() applies it to
     * the current items.
     */
    private Comparator<? super BoardState> memberComparator;
    private boolean sectionsEnabled = false;
    Time sortTimeA = new Time();
    Time sortTimeB = new Time();

    public MemberListAdapter(Context context) {
        super(context);

        this.memberComparator = new ItemComparator(this);
    }

    public void sortMembers() {
        super.sort(memberComparator);
    }

    public boolean isSectionsEnabled() {
        return sectionsEnabled;
    }

    public void setSectionsEnabled(boolean sectionsEnabled) {
        this.sectionsEnabled = sectionsEnabled;
    }

    private class MemberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {

            FilterResults results = new FilterResults();

            // The first run snapshots the unfiltered items; later runs start from that snapshot,
            // so both narrowing and widening the text work.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<BoardState>(items);
                }
            }

            // A null or empty constraint returns a copy of the whole snapshot, so every row shows
            // again.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<BoardState> list;
                synchronized (lock) {
                    list = new ArrayList<BoardState>(originalItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<BoardState> values;
                // Copied under the lock so the loop below runs without holding it.
                synchronized (lock) {
                    values = new ArrayList<BoardState>(originalItems);
                }

                final int count = values.size();
                final ArrayList<BoardState> newValues = new ArrayList<BoardState>();

                for (int i = 0; i < count; i++) {
                    final BoardState value = values.get(i);
                    // Each row goes through matchesFilter, which reads the adapter's filterText
                    // rather than this constraint.
                    if(matchesFilter(value)){
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<BoardState>) results.values;
            // A non-empty result redraws the list; zero rows invalidates the data set instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    @Override public Filter getFilter() {
        // Created once and reused, so every filter call goes through the same MemberFilter.
        if (filter == null) {
            filter = new MemberFilter();
        }
        return filter;
    }

    @Override
    protected boolean matchesFilter(BoardState board) {
        boolean matched = true;

        // A board without a title never matches, even with no filter text; otherwise an empty
        // filter matches. Matching is a case-insensitive substring test, e.g. title "Design
        // Review" with filter "view" matches.
        String title = BinderUtils.getBoardTitle(board);
        if(TextUtils.isEmpty(title)) {
            matched = false;
        } else if (!TextUtils.isEmpty(filterText)) {
            if (title.toLowerCase(Locale.ENGLISH).indexOf(
                        filterText.toString().toLowerCase(Locale.ENGLISH)) == -1) {
                matched = false;
            }
        }

        return matched;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int layout) {
        return null;
    }

    @Override
    protected void bindView(View view, Context context, int position) {

    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        BoardState board = super.getItem(position);
        // Archived boards get view type 1; others and a null item get 0, within the count of 2
        // above.
        return board == null ? 0 : board.isArchived() ? 1 : 0;
    }

}
