/*
 * Feeds an expandable list with chat feed items grouped by calendar day, each day a group and its
 * items the children. addChats files every item under the stored key for its day, found by
 * isSameDay, or under a new key taken from its own timestamp. sortAndNotify then puts the days,
 * and the items within each day, newest first before notifying the list. dates fixes the group
 * order and messagesByDate holds each key's items, so both must change together. Child rows show
 * an avatar, a title of actor, time and board, and text picked by feed kind.
 */
package com.belrazo.binder.search;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MentionedMeAdapter extends BaseExpandableListAdapter {
    /**
     * Items per day key; each key is the same Date instance that groupByDate adds to dates, so a
     * lookup with a key from dates finds its list.
     */
    private Map<Date, List<com.belrazo.binder.chat.FeedItem>> messagesByDate = new HashMap<>();
    /**
     * Group order: one key per calendar day, holding the timestamp of the first item seen for that
     * day, sorted newest first by sortAndNotify.
     */
    private List<Date> dates = new ArrayList<>();

    private static final Comparator<com.belrazo.binder.chat.FeedItem> messageComparator = new MessageTimeComparator();
    private static final Comparator<Date> dateComparator = new DateDescComparator();
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public int getGroupCount() {
        return dates.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range position throws from List.get, while a null key or a key with no list
        // reports zero children.
        Date date = dates.get(groupPosition);
        if (date != null) {
            List<com.belrazo.binder.chat.FeedItem> list = messagesByDate.get(date);
            if (list != null) {
                return list.size();
            }
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return dates.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Date date = dates.get(groupPosition);
        if (date != null) {
            List<com.belrazo.binder.chat.FeedItem> list = messagesByDate.get(date);
            if (list != null) {
                return list.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The inflated root is cast to TextView below, so the section layout's root must be a
            // TextView.
            convertView = inflater.inflate(R.layout.mentioned_me_section_view, null);
        }

        Date date = (Date) getGroup(groupPosition);
        if (date != null) {
            ((TextView) convertView).setText(dayFormat.format(date));
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.row_mentioned_me, null);
            holder = new ViewHolder();
            holder.avatar = (MXAvatarImageView) convertView.findViewById(R.id.avatar);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        }
        // Read back for both fresh and recycled rows, so any recycled view must carry the
        // ViewHolder tag set above.
        holder = (ViewHolder) convertView.getTag();

        com.belrazo.binder.chat.FeedItem item = (com.belrazo.binder.chat.FeedItem) getChild(groupPosition, childPosition);
        if (item != null) {
            bindAvatar(holder, item);

            FeedItem feedItem = item.getFeed();
            if (feedItem != null) {
                CommentResource resource = null;
                if (feedItem.isTodoFeed()) {
                    resource = feedItem.getFirstBoardItem();
                } else if (feedItem.isPageComment()) {
                    resource = feedItem.getFirstComment();
                } else {
                    resource = feedItem.getBoardComment();
                }
                String content = resource != null ? resource.getText() : null;
                // A missing resource or text shows as an empty line.
                if (content == null) {
                    content = "";
                }
                holder.content.setText(content);

                // Skipped when the row has no title view; otherwise the line reads actor, time and
                // board name separated by bullets, with the time from Android DateUtils using the
                // app's time-format flags plus the bits 0x101.
                if (holder.title != null) {
                    String title = String.format("%s  •  %s  •  %s", 
                            BinderUtils.getActorName(feedItem),
                            DateUtils.formatDateTime(parent.getContext(), feedItem.getTimestamp(),
                                    AndroidUtils.getTimeFormatFlags() | 0x101),
                            BinderUtils.getBoardName(feedItem.getPageGroup()));
                    holder.title.setText(title);
                }
            }
        }

        return convertView;
    }

    /**
     * Tags the avatar with the chat item and shows the path of the feed's file URI, null when
     * there is no URI, with a sort letter for the member whose name matches the feed title.
     * Presence is set only when such a member is found.
     */
    private void bindAvatar(ViewHolder holder, com.belrazo.binder.chat.FeedItem chatItem) {
        if (holder.avatar != null) {
            holder.avatar.setTag(chatItem);

            URI uri = chatItem.getFeed().getFileUri();
            String avatarPath = uri != null ? uri.getPath() : null;
            Member member = chatItem.getFeed().lookupByName(chatItem.getFeed().getTitle());
            holder.avatar.getAvatarView().setBackgroundResource(R.drawable.avatar_view_background);
            holder.avatar.setAvatar(avatarPath, ContactItem.getSortLetter(member));
            if (member != null) {
                holder.avatar.setPresence(member.getPresence());
            }
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class ViewHolder {
        public MXAvatarImageView avatar;
        public TextView title;
        public TextView content;
    }

    /**
     * Merges into existing groups instead of replacing them; nothing checks for duplicates, so
     * adding the same list twice shows each item twice.
     */
    public void addChats(List<com.belrazo.binder.chat.FeedItem> chats) {
        groupByDate(chats);
        sortAndNotify();
    }

    /**
     * Groups the messages by the day they were posted.
     */
    private void groupByDate(List<com.belrazo.binder.chat.FeedItem> chats) {
        for (com.belrazo.binder.chat.FeedItem item : chats) {
            // Example: items at 09:00 and 18:30 on one day share the 09:00 key if that item comes
            // first, since findGroup matches by calendar day and only an unseen day adds a key.
            Date date = new Date(item.getFeed().getTimestamp());
            Date key = findGroup(date);
            if (key == null) {
                dates.add(date);
                key = date;
            }
            List<com.belrazo.binder.chat.FeedItem> group = messagesByDate.get(key);
            if (group == null) {
                group = new ArrayList<com.belrazo.binder.chat.FeedItem>();
                messagesByDate.put(key, group);
            }
            group.add(item);
        }
    }

    /**
     * Linear scan using commons-lang isSameDay, which compares era, year and day of year in the
     * default time zone; null means no stored key shares the day.
     */
    private Date findGroup(Date date) {
        for (Date key : dates) {
            if (org.apache.commons.lang3.time.DateUtils.isSameDay(key, date)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Takes one occurrence matching by equals out of every day list that holds the item. Any day
     * left empty is dropped from both collections through the iterator, which keeps the loop over
     * dates valid. It does not notify; callers refresh the list.
     */
    public void removeChat(com.belrazo.binder.chat.FeedItem chat) {
        if (messagesByDate != null) {
            Iterator<Date> itor = dates.iterator();
            while (itor.hasNext()) {
                Date date = itor.next();
                if (date != null) {
                    List<com.belrazo.binder.chat.FeedItem> list = messagesByDate.get(date);
                    if (list != null && list.remove(chat)) {
                        if (list.isEmpty()) { //Remove entire group as well.
                            messagesByDate.remove(date);
                            itor.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both levels are re-sorted on every call, so items merged by addChats end up in order before
     * the list rebuilds its rows.
     */
    public void sortAndNotify() {
        Collections.sort(dates, dateComparator);
        for (List<com.belrazo.binder.chat.FeedItem> messages : messagesByDate.values()) {
            Collections.sort(messages, messageComparator);
        }
        super.notifyDataSetChanged();
    }
}
