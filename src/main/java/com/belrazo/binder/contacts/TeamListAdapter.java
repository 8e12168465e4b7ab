/*
 * Backs a searchable list of teams grouped by first letter, each item a ContactItem whose contact
 * is cast to GroupWrapper. TeamFilter narrows a copy of the unfiltered items with matchesFilter,
 * sortItems orders them through TeamSectionComparator, and a bound row shows its letter header
 * only when it is the first row of that letter. Every row also holds a horizontal HListView with
 * its own MemberAvatarAdapter; bindView refills it with the team's members and records the row
 * position in it, so TeamItemClickListener can report member taps against the right team.
 */
package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.adapter.BaseListAdapter2;
import com.belrazo.binder.board.GroupManagerBase;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.MemberEntry;
import com.belrazo.binder.board.TeamGroup;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TeamListAdapter extends BaseListAdapter2<ContactItem<?>>
        implements SectionIndexer {

    private static class ViewHolder {
        TextView title;
        HListView memberAvatars;
        MXAvatarImageView avatar;
        TextView sectionHeader;
        ImageView indicator;
        CheckBox checkBox;
    }

    /**
     * Filtering runs on the Filter's worker thread and publishing on the UI thread; each pass
     * copies originalItems under the inherited lock and builds its result only from that copy.
     */
    private class TeamFilter extends Filter {

        /*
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
                // from the full set of teams.
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (TextUtils.isEmpty(constraint)) {
                // Null or no filter, return the original member list
                ArrayList<ContactItem<?>> copyTeams;
                synchronized (lock) {
                    // An empty constraint publishes a fresh copy of the full list rather than
                    // originalItems itself.
                    copyTeams = new ArrayList<>(originalItems);
                }

                // Prepare the results
                results.values = copyTeams;
                results.count = copyTeams.size();
            } else {
                // Compare 'contains' the filter
                final String key = constraint.toString().toLowerCase();
                ArrayList<ContactItem<?>> teams;
                synchronized (lock) {
                    teams = new ArrayList<>(originalItems);
                }
                final int count = teams.size();
                final ArrayList<ContactItem<?>> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final ContactItem<?> team = teams.get(i);
                    // Membership is decided by matchesFilter, which reads the inherited filterText
                    // rather than this constraint.
                    if (matchesFilter(team)) {
                        newValues.add(team);
                    }
                }

                // Prepare the results
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.widget.Filter#publishResults(java.lang.CharSequence,
         * android.widget.Filter.FilterResults)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {

            // Set the member list
            items = (List<ContactItem<?>>) results.values;

            // Refresh the list
            if (results.count > 0) {
                // A non-empty result refreshes the list normally; zero matches invalidates the
                // data set instead.
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    // Adapter for the member avatars shown in a team row
    class MemberAvatarAdapter extends BaseListAdapter<MemberEntry> {

        /**
         * The team row this adapter was last bound to, set by bindView before the refill and read
         * by TeamItemClickListener.
         */
        private int position;

        public MemberAvatarAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View view, Context context,
                int position) {
            // Passes the member's full picture path, or an empty path when there is no URI,
            // together with the member's sort letter.
            final MemberEntry item = getItem(position);
            final MXAvatarImageView avatar = (MXAvatarImageView) view;
            URI uri = item.getPictureUri();
            String path = "";
            if (uri != null)
                path = uri.getPath();
            avatar.setAvatar(path, ContactItem.getSortLetter(item));
        }

        @Override
        protected View newView(Context context,
                int position, ViewGroup parent, int viewType) {

            // Each avatar is a bare MXAvatarImageView sized 40 by 40 dp, converted to pixels for
            // the context's screen density.
            final MXAvatarImageView member = new MXAvatarImageView(context);
            // Set the avatar frame size
            member.setLayoutParams(new AbsHListView.LayoutParams(
                    UiUtils.dpToPx(context, 40.0F), UiUtils
                            .dpToPx(context, 40.0F)));
            return member;

        }

        public void setPosition(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /**
     * Used by sortItems; the comparator keeps this adapter so it can reuse sectionOf.
     */
    private Comparator<ContactItem<?>> sorter = new TeamSectionComparator(this);
    private boolean showCheckbox;
    private static final String TAG = TeamListAdapter.class.getSimpleName();

    /**
     * Package-visible so TeamItemClickListener can read it; null means member taps are ignored.
     */
    OnMemberClickListener memberClickListener;

    public interface OnMemberClickListener {
        public void onMemberClick(int position);
    }

    public void setMemberClickListener(OnMemberClickListener memeberClickListener) {
        this.memberClickListener = memeberClickListener;

    }

    @Override
    protected boolean accept(Object item) {
        // Lets the base class test one item against the filter text; every item must be a
        // ContactItem wrapping a GroupWrapper.
        return matchesFilter((ContactItem) item);
    }

    /**
     * Routes generic adds through addItem, so a team whose contact is already listed is skipped.
     */
    @Override
    public void add(Object item) {
        addItem((ContactItem) item);
    }

    public TeamListAdapter(Context context) {
        super(context);
    }

    /**
     * Adds only when no current item has an equal contact; for example, adding two items wrapping
     * the same GroupWrapper leaves a single row.
     */
    public void addItem(ContactItem<?> itemToAdd) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getContact().equals(itemToAdd.getContact())) {
                Log.d(TAG, "add: has the item");
                return;
            }
        }

        super.add(itemToAdd);
    }

    /**
     * Returns the index of the first item whose contact equals teamToFound, or -1 when none does.
     */
    public int indexOfTeam(GroupWrapper teamToFound) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getContact().equals(teamToFound)) {
                Log.d(TAG, "add: has the item");
                return i;
            }
        }

        return -1;
    }

    @Override
    protected void bindView(View view, Context context,
            int position) {
        // The unchecked cast below relies on every item wrapping a GroupWrapper.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // get the item at the current position
        final ContactItem<GroupWrapper> item = (ContactItem<GroupWrapper>)getItem(position);
        String name = item.getContact().getGroupName();
        // Teams owned by the current user get the localized Owned text appended in parentheses.
        if (item.getContact().isCurrentUserOwner()) {
            name = name + " (" + BinderApplicationDelegate.getString(R.string.Owned) + ")";
        }

        viewHolder.title.setText(name);

        // A TeamGroup for the current session loads this row's team and is cleaned up before the
        // bind continues.
        GroupManagerBase groupManage = new TeamGroup(BinderApplicationDelegate.getSession());
        groupManage.loadGroup(null, item.getContact());
        groupManage.cleanup();

        // set the team avatar
        viewHolder.avatar.setShapeType(0);
        viewHolder.avatar.setAvatarPictureResource(R.drawable.default_team_avatar);

        // The checkbox's visibility and checked state are set on every bind, because a reused row
        // keeps the state of the team it showed before.
        viewHolder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        viewHolder.checkBox.setChecked(item.isSelected());

        updateHeader(item.getContact(), viewHolder, position);

        List<MemberEntry> members = item.getContact().getMembers();
        MemberAvatarAdapter memberAdapter = (MemberAvatarAdapter) viewHolder.memberAvatars.getAdapter();
        // The position is stored before the refill so a later member tap reports this row; clear
        // runs before addAll so avatars left from the team this view showed earlier are dropped.
        memberAdapter.setPosition(position);
        memberAdapter.clear();
        memberAdapter.addAll(members);

    }

    @Override
    protected View newView(Context context,
            int index, ViewGroup parent, int viewType) {
        // Each inflated row gets its own MemberAvatarAdapter attached to its HListView, which
        // bindView then refills for whichever team the row shows.
        final ViewHolder viewHolder = new ViewHolder();

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View convertView = inflater.inflate(R.layout.team_list_item,
                null);
        viewHolder.sectionHeader = (TextView)convertView
                .findViewById(R.id.catalog);
        viewHolder.title = (TextView) convertView
                .findViewById(R.id.tv_title);
        viewHolder.indicator = (ImageView) convertView
                .findViewById(R.id.iv_indicator);
        viewHolder.avatar = (MXAvatarImageView) convertView
                .findViewById(R.id.team_avatar);
        viewHolder.avatar.setBorder(1, 0xFFDDDDDD);

        viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
        viewHolder.memberAvatars = (HListView) convertView
                .findViewById(R.id.gv_member_avatars);

        MemberAvatarAdapter memberAvatarAdapter = new MemberAvatarAdapter(context);
        viewHolder.memberAvatars.setAdapter(memberAvatarAdapter);
        // The avatar strip does not take focus and is not clickable, while its item click listener
        // still forwards member taps.
        viewHolder.memberAvatars.setFocusable(false);
        viewHolder.memberAvatars.setClickable(false);

        viewHolder.memberAvatars.setOnItemClickListener(new TeamItemClickListener(this));

        ViewRecycler.trackView(this, convertView);
        convertView.setTag(viewHolder);

        return convertView;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.SectionIndexer#getPositionForSection(int)
     */
    @Override
    public int getPositionForSection(int sectionIndex) {

        // Returns the index of the first team whose section char equals sectionIndex, or -1; for
        // example, with teams Alpha and Beta a query for 'B' (66) returns 1.
        for (int i = 0; i < super.getCount(); i++) {
            final ContactItem<?> contact = super.getItem(i);
            final String sortStr = sectionOf(
                    ((GroupWrapper) contact.getContact()).getGroupName())
                    .toUpperCase();

            final char firstChar = sortStr.charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;

    }

    @Override
    public int getSectionForPosition(int index) {

        final ContactItem<?> contact = super.getItem(index);
        // Returns the section letter's char code, for example "design" gives "D", which is 68; an
        // unnamed team gives '#'.
        final String sortStr = sectionOf(((GroupWrapper) contact.getContact()).getGroupName());
        return sortStr.charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    /**
     * Sorts in place; teams of one letter must be contiguous because updateHeader shows a header
     * only at a section's first index.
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
        // An ASCII letter is upper-cased, a leading Chinese ideograph in the regex range is mapped
        // by ContactItem.getFirstLetter, and empty names or any other first character give "#".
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

    private void updateHeader(GroupWrapper team, ViewHolder viewHolder,
            final int position) {
        // With teams Alpha, Apex, Beta the header "A" shows on row 0, is hidden on row 1, and "B"
        // shows on row 2.
        final int section = getSectionForPosition(position);
        // Show the section header only on the first item of its section
        if (position == getPositionForSection(section)) {
            viewHolder.sectionHeader.setVisibility(View.VISIBLE);
            viewHolder.sectionHeader.setText(sectionOf(team.getGroupName()));
        } else {
            viewHolder.sectionHeader.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        // Created once and kept in the inherited filter field for every later query.
        if (filter == null) {
            filter = new TeamFilter();
        }
        return filter;
    }

    protected boolean matchesFilter(ContactItem<?> item) {
        // A null item never matches, and an empty filterText matches every team, even unnamed
        // ones.
        if (item == null) {
            return false;
        }

        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        final String name = ((GroupWrapper) item.getContact()).getGroupName();
        if (TextUtils.isEmpty(name)) {
            return false;
        }

        // Case-insensitive substring test with English casing rules, for example filterText "ops"
        // matches "DevOps".
        final String key = filterText
                .toString().toLowerCase(Locale.ENGLISH);

        if (name.toLowerCase(Locale.ENGLISH).indexOf(key) != -1) { // Contains
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes effect on rows bound after the call, so the list needs a refresh for rows already on
     * screen.
     */
    public void setShowCheckbox(boolean show) {
        showCheckbox = show;
    }

    /**
     * Removes only the first item whose contact equals team; nothing happens when none matches.
     */
    public void removeTeam(GroupWrapper team) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getContact().equals(team)) {
                super.remove(getItem(i));
                break;
            }
        }
    }

}
