/*
 * List adapter for the task list screen, built on BaseListAdapter3, whose items and originalItems
 * lists the filter override rewrites. The constructor adds a shared assignedToMe placeholder
 * first, and TaskComparator2 keeps it first when sorting. Each item uses one of three layouts.
 * Type 0 is for placeholders and ordinary boards and shows a thumbnail. Type 1 is for archived
 * boards with at most two members and shows one avatar. Type 2 is for archived boards with more
 * members and shows up to four avatars. newView and bindView both derive the type from
 * getItemViewType, so those three methods must stay in step. The counts shown on placeholder rows
 * come from a TaskCountProvider.
 */
package com.belrazo.binder.todo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter3;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.binder.widget.RoundedImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.Comparator;
import java.util.List;

public class TaskListAdapter2 extends BaseListAdapter3<BoardState> {

    /**
     * Placeholder boards that are recognised by reference, never by content. Each is built with a
     * null argument and stands for a synthetic row rather than a real board.
     */
    public static final BoardState assignedToMe = new BoardState(null);
    public static final BoardState activitiesItem = new BoardState(null);

    private TaskCountProvider countProvider = null;
    private Comparator<BoardState> comparator = null;

    public TaskListAdapter2(Context context, TaskCountProvider countProvider) {
        super(context);
        comparator = new TaskComparator2(this);
        // Added at construction so the Assigned to me row exists before any board. The fragment
        // skips position 0 on the assumption that this row is there.
        super.addItem(assignedToMe);
        this.countProvider = countProvider;
    }

    @Override
    public void sort() {
        super.sort();
    }

    @Override
    protected Comparator<? super BoardState> getComparator() {
        return comparator;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-archived boards and the placeholders get type 0. Archived boards are chosen by
        // member count: null members keep type 0, up to 2 members give type 1, and more give type
        // 2. For example, 3 members give type 2.
        int retType = 0;
        BoardState task = super.getItem(position);
        if (task != null && task != assignedToMe && task != activitiesItem) {
            boolean isSingleChat = true;

            if (task.isArchived()) {
                List<Member> members = task.getMembers();
                if (members != null && members.size() > 2) {
                    isSingleChat = false;
                }

                if (members != null) {
                    retType = (isSingleChat ? 1 : 2);
                }
            }
        }
        return retType;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // The holder only has the views filled in by newView for this type, so each case touches
        // only those fields.
        BoardState task = super.getItem(position);
        if (task != null) {
            TaskViewHolder holder = (TaskViewHolder) view.getTag();
            int itemType = getItemViewType(position);

            switch (itemType) {
                case 1: {
                    bindSingleAvatar(holder, task.getMembers());
                    holder.titleView.setText(BinderUtils.getBoardTitle(task));
                    // The page view count is used as the subtitle number.
                    holder.subtitleView.setText(String.valueOf(task.getPageViews()));
                }
                    break;
                case 2: {
                    bindAvatars(holder, task.getMembers());
                    holder.titleView.setText(BinderUtils.getBoardTitle(task));
                    holder.subtitleView.setText(String.valueOf(task.getPageViews()));
                }
                    break;
                case 0: {
                    if (task == assignedToMe) {
                        holder.titleView.setText(R.string.Assigned_to_me);
                        holder.thumbnail.setImageResource(R.drawable.todo_assign_to_me);
                        // Without a provider, the count reads 0.
                        if (countProvider != null) {
                            holder.subtitleView.setText(String.valueOf(countProvider
                                    .getAssignedCount()));
                        } else {
                            holder.subtitleView.setText("0");
                        }

                        // Placeholder icons drop the border and the indicator that real boards
                        // show.
                        holder.thumbnail.setBorderWidth(0);
                        holder.indicator.setVisibility(View.GONE);

                    } else if (task == activitiesItem) {
                        holder.titleView.setText(R.string.Activities);
                        holder.thumbnail.setImageResource(R.drawable.todo_activities);
                        if (countProvider != null) {
                            holder.subtitleView.setText(String.valueOf(countProvider
                                    .getActivityCount()));
                        } else {
                            holder.subtitleView.setText("0");
                        }

                        holder.thumbnail.setBorderWidth(0);
                    } else {
                        holder.titleView.setText(BinderUtils.getBoardTitle(task));
                        holder.thumbnail.setBorderWidth(1);
                        holder.subtitleView.setText(String.valueOf(task.getPageViews()));
                        String boardImageUrl = task.getThumbnailUrl();
                        // The board's read-only flag is passed along with the thumbnail URL.
                        ImageLoadHelper.loadHomeThumb(holder.thumbnail, boardImageUrl,
                                task.isReadOnly());

                        holder.indicator.setVisibility(View.VISIBLE);
                    }
                }
                    break;
            }
        }
    }

    /**
     * Shows the first non-null member who is not the current user, using the path of their picture
     * URI and their sort letter. If no such member is found, the default avatar resource is shown.
     */
    private void bindSingleAvatar(TaskViewHolder holder, List<Member> members) {
        holder.avatar.setVisibility(View.VISIBLE);
        boolean rc = false;
        if (members != null) {
            for (Member m : members) {
                if (m != null) {
                    if (!m.isMyself()) {
                        URI imageuri = m.getPictureUri();
                        String thumbUrl = imageuri != null ? imageuri.getPath() : null;
                        holder.avatar.setAvatarPicture(thumbUrl, ContactItem.getSortLetter(m));
                        holder.avatar.setOnlineStatus(m.isOnline());
                        rc = true;
                        break;
                    }
                }
            }
        }
        if (!rc) {
            // set to default avatar
            holder.avatar.setAvatarPictureResource(R.drawable.user_default_avatar);
        }
    }

    /**
     * All four slots are hidden first so that recycled rows lose their old avatars. Then up to
     * four members other than the current user fill the slots in order, each with their thumbnail
     * path, sort letter and online state.
     */
    public void bindAvatars(TaskViewHolder holder, List<Member> members) {
        if (holder.avatars != null) {
            int i = 0;
            for (i = 0; i < holder.avatars.length; i++) {
                holder.avatars[i].setVisibility(View.GONE);
            }

            if (members != null) {
                i = 0;
                for (Member m : members) {
                    if (m != null) {
                        if (!m.isMyself()) {
                            URI imageuri = m.getThumbnailUri();
                            String thumbUrl = imageuri != null ? imageuri.getPath() : null;
                            holder.avatars[i].setVisibility(View.VISIBLE);
                            holder.avatars[i].setAvatarPicture(thumbUrl, ContactItem.getSortLetter(m));
                            holder.avatars[i].setOnlineStatus(m.isOnline());
                            i++;
                        }
                        // Checked after each non-null member, so the loop stops once four slots
                        // are filled.
                        if (i > 3) { // max 4 avatars
                            break;
                        }
                    }
                }

                // Slots from i up to min(4, member count - 1) get blank avatars. For example, 5
                // entries with one null and one self fill three slots, and min(4, 4) = 4, so slot
                // 3 is shown blank.
                for (int j = i; j < Math.min(4, members.size() - 1); j++) {
                    holder.avatars[j].setVisibility(View.VISIBLE);
                    holder.avatars[j].setAvatarPicture(null, null);
                    holder.avatars[j].setOnlineStatus(false);
                }
            }
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        View ret = null;
        TaskViewHolder holder = new TaskViewHolder();
        switch (getItemViewType(position)) {
            case 1: {
                ret = LayoutInflater.from(context).inflate(R.layout.chat_tasks_list_item, null);
                holder.avatar = (MXAvatarImageView) ret.findViewById(R.id.image);
            }
                break;
            case 2: {
                ret = LayoutInflater.from(context).inflate(R.layout.groupchat_tasks_list_item, null);
                // The group layout has exactly four avatar views, which matches the four-avatar
                // limit in bindAvatars.
                holder.avatars = new MXAvatarImageView[4];
                holder.avatars[0] = (MXAvatarImageView) ret.findViewById(R.id.iv_avatar0);
                holder.avatars[1] = (MXAvatarImageView) ret.findViewById(R.id.iv_avatar1);
                holder.avatars[2] = (MXAvatarImageView) ret.findViewById(R.id.iv_avatar2);
                holder.avatars[3] = (MXAvatarImageView) ret.findViewById(R.id.iv_avatar3);
            }
                break;
            case 0: {
                ret = LayoutInflater.from(context).inflate(R.layout.main_tasks_list_item, null);
                holder.thumbnail = (RoundedImageView) ret.findViewById(R.id.image);
                holder.indicator = (ImageView) ret.findViewById(R.id.iv_todo_indicator);
            }
                break;
        }

        holder.titleView = (TextView) ret.findViewById(R.id.title);
        holder.subtitleView = (TextView) ret.findViewById(R.id.subtitle);
        ret.setTag(holder);
        return ret;
    }

    /**
     * Only the fields for the inflated layout are set and the others stay null: avatar for type 1,
     * avatars for type 2, and thumbnail and indicator for type 0.
     */
    public static class TaskViewHolder {
        public MXAvatarImageView avatar;
        public RoundedImageView thumbnail;
        public TextView titleView;
        public TextView subtitleView;
        public MXAvatarImageView[] avatars;
        public ImageView indicator;
    }

    @Override
    public boolean matchesFilter(BoardState t, String keyword) {
        boolean ret = true;

        if (t != assignedToMe) {
            String boardName = BinderUtils.getBoardTitle(t);
            ret = !TextUtils.isEmpty(boardName)
                    && boardName.toLowerCase().contains(keyword.toLowerCase());
        }

        return ret;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Supplies the numbers shown in the subtitles of the two placeholder rows; these are read
     * again on every bind.
     */
    public interface TaskCountProvider {
        public int getAssignedCount();

        public int getActivityCount();
    }

    @Override
    public void filter(String query) {
        super.filter(query);

        // an empty query shows every item again
        if (TextUtils.isEmpty(query) && items != null) {
            // Replaces whatever the base filter left in items with the full originalItems list.
            items.clear();
            items.addAll(originalItems);
        }
    }
}
