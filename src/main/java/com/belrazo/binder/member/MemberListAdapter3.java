/*
 * Adapter for member rows, backed by the base class's items list, which may also hold the shared
 * INVITE_PLACEHOLDER as an Invite row. addMember and setMembers keep entries unique by identity or
 * isSameMember. refresh sorts with MemberComparator so the Invite row ends up last. bindView fills
 * the MemberViewHolder that newView stores in each row's tag; displayMode 1 adds a role label, and
 * any other mode hides it.
 */
package com.belrazo.binder.member;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This is an adapter class for displaying a list of Member objects
 * 
 */
public class MemberListAdapter3 extends BaseListAdapter<Member> {

    /**
     * A Member built with null that stands for the Invite row; sorting, counting and binding all
     * identify it by reference.
     */
    public static final Member INVITE_PLACEHOLDER = new Member(null);

    /**
     * Defaults to 0; only the value 1 shows role labels in bindView.
     */
    private int displayMode;

    private Comparator<Member> memberComparator = new MemberComparator(this);

    public MemberListAdapter3(Context context) {
        super(context);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Sorts in place without notifying the list; refresh adds the notification.
     */
    public void sortMembers() {
        Collections.sort(items, memberComparator);
    }

    /**
     * Uses List.indexOf, so matching follows Member.equals rather than the isSameMember test used
     * by addMember and removeMember.
     */
    public int indexOfMember(Member member) {
        return items.indexOf(member);
    }

    public int getPosition(Member member) {
        return indexOfMember(member);
    }

    /**
     * Replaces the rows with the given members, skipping duplicates as addMember does.
     */
    public void setMembers(List<? extends Member> members) {
        // Clearing first and then routing through addMember drops nulls and later duplicates in
        // the given list; for example, three members whose third isSameMember as the first leave
        // two rows. The clear also removes an Invite row unless the given list contains it, and a
        // null list leaves the adapter empty.
        items.clear();
        if (members != null) {
            for (Member member : members) {
                addMember(member);
            }
        }
    }

    /**
     * The number of member rows, not counting the Invite row.
     */
    public int getMemberCount() {
        int count = 0;
        for (Member m : items) {
            if (m != INVITE_PLACEHOLDER) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sorts the rows and redraws the list.
     */
    public void refresh() {
        sortMembers();
        notifyDataSetChanged();
    }

    /**
     * Adds the member only when no non-null entry is the same object or isSameMember with it, and
     * returns true only in that case; a null member returns false and changes nothing. The scan is
     * linear, and a new row is appended at the end until the next sort.
     */
    public boolean addMember(Member member) {
        boolean ret = false;
        if (member != null) {
            boolean exist = false;
            Iterator<Member> iterator = items.iterator();
            while (iterator.hasNext()) {
                Member m = iterator.next();
                if (m != null && (member == m || m.isSameMember(member))) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                items.add(member);
            }

            ret = !exist;
        }
        return ret;
    }

    /**
     * Removes the first entry that matches as in addMember and returns true. The loop ends right
     * after items.remove, so the iterator is not advanced over the changed list. A null member or
     * no match returns false.
     */
    public boolean removeMember(Member member) {
        if (member != null) {
            Iterator<Member> iterator = items.iterator();
            while (iterator.hasNext()) {
                Member m = iterator.next();
                if (m != null && (member == m || m.isSameMember(member))) {
                    items.remove(m);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void bindView(View v, Context context, int position) {

        // The tag is the holder that newView attached.
        MemberViewHolder holder = (MemberViewHolder) v.getTag();
        Member member = getItem(position);
        holder.member = member;
        // The Invite row uses blue text, the invite drawable with no border, and a hidden role
        // view.
        if (member == INVITE_PLACEHOLDER) {
            holder.nameView.setText(R.string.Invite);
            holder.nameView.setTextColor(BinderApplicationDelegate.getColorResource(R.color.belrazo_blue));
            holder.roleView.setVisibility(View.GONE);
            holder.avatarView.setAvatarPictureResource(R.drawable.invite_member);
            holder.avatarView.setBorderWidth(0);

            holder.roleView.setText(R.string.Invite);
        } else {
            holder.roleView.setVisibility(View.VISIBLE);

            // Only the path part of the avatar URI is passed on, so scheme, host and query are
            // dropped; a null URI or a null path gives null.
            URI uri = member.getAvatarUri();
            String uriStr = null;
            if (uri != null) {
                String thumbUrl = uri.getPath();
                if (thumbUrl != null) {
                    uriStr = thumbUrl;
                }
            }

            holder.avatarView.setBorderWidth(2);

            // Teams always show the default team avatar; other members use the avatar path
            // together with the sort letter from ContactItem.
            if (member.isTeam()) {
                // Set team images
                int resource = R.drawable.default_team_avatar;
                holder.avatarView.setAvatarPictureResource(resource);
            } else {
                holder.avatarView.setAvatarPicture(uriStr, ContactItem.getSortLetter(member));
            }

            holder.avatarView.setPresence(member.getPresence());
            holder.nameView.setText(ContactItem.getUserName(member));

            // Reset explicitly so a row view that last showed the Invite row does not keep its
            // blue text; border width and role visibility are reset the same way above.
            holder.nameView.setTextColor(Color.BLACK);

            // Later checks override earlier ones. Team membership beats pending, and pending beats
            // the access level, so an owner whose invite is not yet accepted shows Pending and a
            // pending team member shows Team. Owners otherwise get Binder_Owner, read-write
            // members Editor, and every other level Viewer.
            if (member != null && displayMode == 1) {
                final BinderTypes.AccessLevel level = member.getAccessLevel();

                String output = null;
                switch (level) {
                    case BOARD_OWNER:
                        output = BinderApplicationDelegate.getString(R.string.Binder_Owner);
                        break;
                    case BOARD_READ_WRITE:
                        output = BinderApplicationDelegate.getString(R.string.Editor);
                        break;
                    default:
                        output = BinderApplicationDelegate.getString(R.string.Viewer);
                        break;
                }

                if (member.getInvitedState() != BinderTypes.BoardInvitedState.BOARD_MEMBER) {
                    output = BinderApplicationDelegate.getString(R.string.Pending);
                }

                if (member.isTeamMember()) {
                    output = BinderApplicationDelegate.getString(R.string.Team);
                }

                // A label X is shown as "(X)".
                holder.roleView.setText(String.format("(%s)", output));
            } else {
                holder.roleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates row_invited_member with a fixed cell size taken from the member_avatar_cell
     * dimensions, and stores the holder in the view's tag for bindView.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        MemberViewHolder holder = new MemberViewHolder();
        View view = View.inflate(context, R.layout.row_invited_member, null);

        holder.avatarView = (MXAvatarImageView) view.findViewById(R.id.iv_member_avatar);
        holder.nameView = (TextView) view.findViewById(R.id.tv_member_name);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.roleView = (TextView) view.findViewById(R.id.tv_member_role);

        int width = BinderApplicationDelegate.getDimensionSize(R.dimen.member_avatar_cell_width);
        int height = BinderApplicationDelegate.getDimensionSize(R.dimen.member_avatar_cell_height);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);

        view.setTag(holder);
        return view;
    }

    /**
     * Cached child views for one row, plus the Member last bound to it.
     */
    public static class MemberViewHolder {
        public Member member;
        public MXAvatarImageView avatarView;
        public TextView nameView;
        public TextView roleView;
    }

}
