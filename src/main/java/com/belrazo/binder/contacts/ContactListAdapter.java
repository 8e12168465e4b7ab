/*
 * Backs a searchable list of MemberEntry rows grouped by first letter. ContactFilter saves the
 * unfiltered items in originalItems on its first pass, narrows a copy with matchesFilter and swaps
 * the visible items when results are published. sortItems orders the items through
 * ContactSectionComparator, which calls back into sectionOf. While binding, each row asks
 * getSectionForPosition and getPositionForSection whether it is the first row of its letter and
 * shows a header only then. setScrolling switches whether bindView reads avatar thumbnails.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter2;
import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ContactListAdapter extends BaseListAdapter2<MemberEntry>
        implements SectionIndexer {

    /**
     * Filtering runs on the Filter's worker thread and publishing on the UI thread; each pass
     * copies originalItems under the inherited lock and works only on its own copy.
     */
    private class ContactFilter extends Filter {

        /*
         *
         * (non-Javadoc)
         *
         * @see
         * android.widget.Filter#performFiltering(java.lang.CharSequence)
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Create the original members list if it does not exist
            if (originalItems == null) {
                // The unfiltered list is saved on the first pass only, so every later query starts
                // from the full set of members and rows dropped by an earlier query come back when
                // the query widens.
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            // Null or no filter, return the original member list
            if (TextUtils.isEmpty(constraint)) {

                ArrayList<MemberEntry> copyMembers;
                synchronized (lock) {
                    // An empty constraint publishes a fresh copy of the full list, so the adapter
                    // is never handed originalItems itself.
                    copyMembers = new ArrayList<>(originalItems);
                }

                // Prepare the results
                results.values = copyMembers;
                results.count = copyMembers.size();
            } else {
                // Compare 'contains' the filter
                final String key = constraint.toString().toLowerCase();
                ArrayList<MemberEntry> members;
                synchronized (lock) {
                    members = new ArrayList<>(originalItems);
                }
                final int count = members.size();
                final ArrayList<MemberEntry> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final MemberEntry member = members.get(i);
                    // Membership is decided by matchesFilter, which reads the inherited filterText
                    // rather than this constraint.
                    if (matchesFilter(member)) {
                        newValues.add(member);
                    }
                }

                // Prepare the results
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        /*
         *
         * (non-Javadoc)
         *
         * @see
         * android.widget.Filter#publishResults(java.lang.CharSequence,
         * android.widget.Filter.FilterResults)
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint,
                FilterResults results) {

            // Set the member list
            items = (List<MemberEntry>) results.values;

            // Refresh the list
            if (results.count > 0) {
                // items now holds the published list; a non-empty result triggers a normal
                // refresh, while zero matches invalidates the data set instead.
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * Used by sortItems; the comparator keeps a reference to this adapter so it can reuse
     * sectionOf.
     */
    private Comparator<MemberEntry> sorter = new ContactSectionComparator(this);
    /**
     * When true, bindView skips the thumbnail lookup; changed only through setScrolling.
     */
    private boolean scrolling = false;

    /**
     * Lets the base class test one item against the current filter text; the cast requires every
     * item to be a MemberEntry.
     */
    @Override
    protected boolean accept(Object item) {
        return matchesFilter((MemberEntry)item);
    }

    /**
     * Routes generic removal to removeItem, so items are matched with isSameMember rather than by
     * reference.
     */
    @Override
    public void remove(Object item) {
        removeItem((MemberEntry)item);
    }

    public ContactListAdapter(Context context) {
        super(context);
    }

    /**
     * Removes only the first visible item that isSameMember reports as the same member, and does
     * nothing when none matches; super.remove is called explicitly so the overridden remove is not
     * re-entered.
     */
    public void removeItem(MemberEntry item) {
        for (int i = 0; i < getCount(); i++) {
            if (item.isSameMember(getItem(i))) {
                super.remove(getItem(i));
                break;
            }
        }
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // Fills a new or reused row from the member at position, using the ViewHolder that newView
        // stored as the view's tag.
        final MemberEntry memberEntry = getItem(position);
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        String name = memberEntry.getName();
        // A group owner's name gets the localized Me string appended in parentheses.
        if (memberEntry.isGroupOwner())
            name += String.format(" (%s)", BinderApplicationDelegate.getString(R.string.Me));
        // set the member name
        viewHolder.title.setText(name);

        // The subtitle is hidden first because rows are reused; only restricted members then show
        // the Team_Owner text in opaque black.
        viewHolder.subtitle.setVisibility(View.GONE);
        if (memberEntry.isRestricted()) {
            String owner = BinderApplicationDelegate.getString(R.string.Team_Owner);
            viewHolder.subtitle.setVisibility(View.VISIBLE);
            viewHolder.subtitle.setText(owner);
            viewHolder.subtitle.setTextColor(0xFF000000);
        }

        // set the member avatar
        viewHolder.avatar.setShapeType(0);
        String pathString = "";
        // While scrolling, the thumbnail URI is not read and pathString stays empty for both the
        // image loader and setAvatarPath.
        if (!scrolling) {
            URI uri = memberEntry.getThumbnailUri();
            if (uri != null) {
                pathString = uri.getPath();
            }
        }
        ImageLoadHelper.loadAvatar(viewHolder.avatar.getAvatarView(), pathString);

        String letter = ContactItem.getSortLetter(memberEntry);
        viewHolder.avatar.setAvatarPath(pathString, letter);

        viewHolder.avatar.setOnline(memberEntry.isOnline());

        // Contact rows always hide the indicator.
        viewHolder.indicator.setVisibility(View.GONE);

        // Header visibility is recomputed on every bind because a reused row may earlier have been
        // the first row of a section.
        updateHeader(memberEntry, viewHolder, position);

    }

    /**
     * Inflates people_list_item without a parent and caches its subviews in a ViewHolder kept as
     * the tag, so bindView reads them back instead of searching the view tree on every bind.
     */
    @Override
    protected View newView(Context context,
            int index, ViewGroup parent, int viewType) {

        // prepare the view holder
        final ViewHolder viewHolder = new ViewHolder();

        // create the view
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.people_list_item, null);

        // keep the sub-views into the view holder
        viewHolder.sectionHeader = (TextView) view.findViewById(R.id.catalog);
        viewHolder.title = (TextView) view.findViewById(R.id.tv_title);
        viewHolder.subtitle = (TextView) view.findViewById(R.id.tv_subtitle);
        viewHolder.indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        viewHolder.avatar = (MXAvatarImageView) view
                .findViewById(R.id.user_avatar);
        viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);

        ViewRecycler.trackView(this, view);

        // keep the view holder as the view tag
        view.setTag(viewHolder);

        return view;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the index of the first item whose section letter, as a char code, equals
        // sectionIndex, or -1 when none does; for example, with Alice, Anna, Bob a query for 'B'
        // (66) returns 2. The scan is linear and calls sectionOf on each item it passes.
        for (int i = 0; i < super.getCount(); i++) {
            final MemberEntry memberEntry = super.getItem(i);
            final String sortStr = sectionOf(memberEntry.getName())
                    .toUpperCase();
            final char firstChar = sortStr.charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSectionForPosition(int)
     */
    @Override
    public int getSectionForPosition(int index) {
        // Returns the first char of the item's section as an int, for example "bob" gives "B",
        // which is 66; empty names and names not starting with an ASCII letter or ideograph give
        // '#'.
        final MemberEntry memberEntry = super.getItem(index);
        final String sortStr = sectionOf(memberEntry.getName());
        return sortStr.charAt(0);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getSections()
     */
    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Sorts the items in place through the base class; rows of one letter must be contiguous
     * because updateHeader shows a header only at a section's first index.
     */
    public void sortItems() {
        super.sort(sorter);
    }

    /**
     *
     * @param name
     * @return the first character in string
     */

    String sectionOf(String name) {
        String res;
        // Maps a name to its section: an ASCII letter is upper-cased ("alice" gives "A"), a
        // leading Chinese ideograph in the regex range is mapped by ContactItem.getFirstLetter,
        // and empty names or any other first character (digit, symbol, accented letter) give "#".
        if (TextUtils.isEmpty(name)) {
            res = "#";
        } else {
            String first = name.substring(0, 1).toUpperCase();
            if (first.matches("[A-Z]")) {
                res = first.toUpperCase();
            } else if (first.matches("[\u4e00-\u9fa5]+")) {
                String str = ContactItem.getFirstLetter(first);
                res = str;
            } else {
                res = "#";
            }

        }
        return res;
    }

    private void updateHeader(MemberEntry member, ViewHolder viewHolder,
            final int position) {
        // With Alice, Anna, Bob the header "A" shows on row 0, is hidden on row 1 because section
        // A starts at 0, and "B" shows on row 2.
        final int section = getSectionForPosition(position);
        // Show the section header only on the first item of its section
        if (position == getPositionForSection(section)) {
            viewHolder.sectionHeader.setVisibility(View.VISIBLE);
            viewHolder.sectionHeader.setText(sectionOf(member.getName()));
        } else {
            viewHolder.sectionHeader.setVisibility(View.GONE);
        }
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /*
     *
     * (non-Javadoc)
     *
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter() {
        // Created lazily and kept in the inherited filter field, so the same instance serves every
        // query.
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * Check the member against the filter
     *
     * @param member
     *            The member to check
     * @return True if the member matches the current filter, false otherwise
     */
    protected boolean matchesFilter(MemberEntry member) {
        // A null member never matches, while an empty filterText matches everyone, even members
        // with no name.
        if (member == null) {
            return false;
        }
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        final String name = member.getName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // Case-insensitive substring test using English casing rules, for example filterText "LI"
        // matches "Alice" because "alice" contains "li".
        final String key = filterText.toString().toLowerCase(Locale.ENGLISH);
        if (name.toLowerCase(Locale.ENGLISH).indexOf(key) != -1) { // Contains
            return true;
        } else {
            return false;
        }

    }

    /**
     * Holds each row's subviews, found once in newView and reused on every bind of that row.
     */
    private static class ViewHolder {
        TextView title;
        MXAvatarImageView avatar;
        TextView subtitle;
        ImageView indicator;
        CheckBox checkBox;
        TextView sectionHeader;
    }

}
