/*
 * Shows the boards from BinderModel as timeline rows, kept sorted with a BinderComparator built on
 * this adapter and narrowed by a query and filterType through matchesFilter. getItemViewType puts
 * each board into one of five row kinds: meet, thumbnail, single avatar, four avatar slots or two
 * avatar slots. newView inflates the matching layout into a ViewHolder tag, and bindView fills it,
 * using getActionLabel and getFeedMessage to summarize the latest feed item. Buttons carry an
 * ActionTag or the board as their tag, which onClick reads to accept, decline, join, start or
 * return to a meet, or to toggle pinning. hideAvatars, scrolling, filterType and selectedId are
 * read at bind or filter time.
 */
package com.belrazo.binder.timeline;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.FeatureToggles;
import com.belrazo.binder.adapter.BaseListAdapter2;
import com.belrazo.binder.board.AccountManager;
import com.belrazo.binder.board.ActionDispatcher;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupDataSource;
import com.belrazo.binder.board.GroupInfo;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.callback.ClipRegistry;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.livemeet.MeetManager;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.EllipsizedMultilineTextView;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;

import java.net.URI;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimelineAdapter extends BaseListAdapter2<BoardState> implements View.OnClickListener {

    private static final String TAG = TimelineAdapter.class.getSimpleName();

    CategoryEntry listener;
    /**
     * Extra condition that matchesFilter applies on top of any text query. 0 adds none, 1 keeps
     * only boards whose isEnabledFlag is set, and 2 keeps only boards with unread items. Any other
     * value behaves like 0.
     */
    int filterType = 0;
    /**
     * When true, thumbnails load with an empty path, bindAvatar falls back to the default cover
     * picture, and bindAvatarGroup shows only placeholder slots.
     */
    private boolean hideAvatars = false;
    /**
     * Scratch values for compareItems. Each comparison overwrites this field with the first
     * board's key and the next field with the second board's key, so neither holds anything
     * meaningful between calls.
     */
    private Time startTime = new Time();
    private Time endTime = new Time();
    /**
     * While true, bindThumbnail passes an empty path instead of the board's own thumbnail.
     */
    private boolean scrolling = false;
    /**
     * Board uid that highlightSelected paints as selected in two-pane layouts. Null matches no
     * board.
     */
    private String selectedId;

    /**
     * Used for every sort in this class, including the one in the constructor, so adding,
     * inserting and replacing all leave the same order.
     */
    Comparator<BoardState> comparator = new BinderComparator(this);

    /**
     * Bridges the base adapter's untyped check to matchesFilter. Any object that is not a
     * BoardState fails the cast with ClassCastException.
     */
    @Override
    protected boolean matches(Object obj) {
        return matchesFilter((BoardState) obj);
    }

    /**
     * Seeds the rows with the model's current board list and sorts them at once, so the first bind
     * already sees timeline order.
     */
    public TimelineAdapter(Context context) {
        super(context, BinderModel.getInstance().getAllBoards());

        super.sort(comparator);
    }

    public void setHideAvatars(boolean hide) {
        this.hideAvatars = hide;
    }

    public void setListener(CategoryEntry listener) {
        this.listener = listener;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * matchesFilter reads this field each time it runs, so rows that were already filtered keep
     * the old type until filtering runs again. The value is not range-checked; anything other than
     * 1 or 2 adds no condition.
     */
    public void setFilterType(int type) {
        this.filterType = type;
        super.refresh();
    }

    /**
     * While true (the list is flinging) rows are bound without fetching their thumbnails; the
     * idle state rebinds them.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * The row of this board among the rows shown (the filtered ones while a filter is active), or
     * -1.
     */
    public int getItemPosition(BoardState item) {
        List<BoardState> rows = filteredItems != null ? filteredItems : allItems;
        // indexOf relies on BoardState equality, unlike hasItem and removeItem, which match with
        // isSameBoard.
        return rows == null ? -1 : rows.indexOf(item);
    }

    /**
     * Installs the rows TimelineFilter found.
     */
    void setFilteredItems(List<BoardState> rows) {
        // The swap happens under the base adapter's lock, so code that holds the same lock, such
        // as getUnreadCount, never runs in the middle of it.
        synchronized (lock) {
            filteredItems = rows;
        }
    }

    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    /**
     * Looks in allItems, even while a filter is active. Boards are matched
     * with isSameBoard, not by reference.
     */
    private boolean hasItem(BoardState item) {
        List<BoardState> items = allItems;
        if (items != null) {
            for (BoardState curItem : items) {
                if (curItem != null && curItem.isSameBoard(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A board already present by isSameBoard is ignored and nothing is re-sorted. A new board is
     * appended and the whole list sorted, so it lands at its timeline position.
     */
    public void addItem(BoardState item) {
        if (!hasItem(item)) {
            super.add(item);
            super.sort(comparator);
        }
    }

    /**
     * Unlike addItem, this re-sorts even when the board is already present, which moves an
     * existing board whose fields changed in place. The duplicate itself is neither added nor
     * swapped in.
     */
    public void insertItem(BoardState item) {
        if (!hasItem(item)) {
            super.add(item);
        }
        super.sort(comparator);
    }

    /**
     * Drops the first board that matches by isSameBoard from the filtered rows, when a filter
     * result exists, and from the full list. The removal therefore shows whether or not a filter
     * is active. At most one match per list is removed.
     */
    public void removeItem(BoardState item) {
        if (filteredItems != null) {
            for (BoardState curItem : filteredItems) {
                if (curItem != null && curItem.isSameBoard(item)) {
                    // The break right after remove is required: continuing a for-each loop over a
                    // standard java.util list after removing from it throws
                    // ConcurrentModificationException.
                    filteredItems.remove(curItem);
                    break;
                }
            }
        }
        if (allItems != null) {
            for (BoardState curItem : allItems) {
                if (curItem != null && curItem.isSameBoard(item)) {
                    removeObject(curItem);
                    break;
                }
            }
        }
    }

    /**
     * The position found by the base indexOf is reused in allItems. A board that is not found
     * leaves everything unchanged and unsorted. After the swap the list is re-sorted, because the
     * replacement's fields may order differently from the old object's.
     */
    public void replaceItem(BoardState item) {
        int pos = super.indexOf(item);
        if (pos == -1) {
            return;
        }
        allItems.set(pos, item);
        super.sort(comparator);
    }

    /**
     * Builds the actor part that bindTextRow puts before getFeedMessage's text. It returns an
     * empty string for a null feed or a feed with no type. Join events list every new member, so
     * names X and Y become "X, Y". Due-date events quote the to-do title, and types without their
     * own case use the actor name.
     */
    public static String getActionLabel(FeedItem feed) {
        if (feed == null) {
            return "";
        }
        BinderTypes.FeedType feedType = feed.getFeedType();
        if (feedType == null) {
            return "";
        }
        switch (feedType) {
            case FEED_RELATIONSHIP_JOIN: {
                List<String> newNames = BinderUtils.getMemberNames(feed);
                String joinString = org.apache.commons.lang3.StringUtils.join(newNames, ", ");
                return joinString;
            }
            // The attachment names the person who left: its description when archived, otherwise
            // its contact name. With no attachment, the feed item name is used.
            case FEED_RELATIONSHIP_LEAVE: {
                GroupInfo gi = feed.getAttachment();
                String nm = gi != null ? (gi.isArchived() ? gi.getDescription() : BinderUtils.getContactName(gi)) : BinderUtils.getFeedItemName(feed);
                return nm;
            }
            case FEED_RELATIONSHIP_INVITE:
            case FEED_RELATIONSHIP_DECLINE:
            case FEED_RELATIONSHIP_CANCEL:
            case FEED_RELATIONSHIP_REMOVE:
            // For these relationship changes, an archived member named on the feed supplies the
            // label directly; otherwise the actor name is used.
            case FEED_RELATIONSHIP_CHANGE_ROLE: {
                Member member = feed.getMember();
                if (member != null && member.isArchived()) {
                    String nm = member.getName();
                    return nm;
                }
                return BinderUtils.getActorName(feed);
            }
            // With no first page item the label is a pair of empty quotes. A to-do titled Pay rent
            // gives Pay rent wrapped in double quotes.
            case FEED_TODO_DUE_DATE_ARRIVE: {
                BoardItem bi = feed.getFirstPageItem();
                String label = bi != null ? String.format("\"%s\"", bi.getTodoTitle()) : "\"\"";
                return label;
            }
            default:
                return BinderUtils.getActorName(feed);
        }
    }

    /**
     * Picks the name inserted into the meet title format: the user id first, then the email when
     * the id is empty, and the display name only when both are empty.
     */
    private String getMeetTitle() {
        String defaultName = AccountManager.getInstance().getUserId();
        if (TextUtils.isEmpty(defaultName)) {
            defaultName = AccountManager.getInstance().getEmail();
        }
        return BinderApplicationDelegate.getFormattedString(R.string._Meet,
                new Object[]{
                        TextUtils
                                .isEmpty(defaultName) ? AccountManager.getInstance().getDisplayName() : defaultName});
    }

    /**
     * Fills a row that newView built for the same view type; a null board leaves the recycled view
     * as it was. Title and time are set first, the per-type switch fills the rest, and a final
     * pass resets rows that have no session feed.
     */
    @Override
    protected void bindView(View view, Context context, int position) {
        BoardState ci = super.getItem(position);
        if (ci == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        int type = getItemViewType(position);
        String title = BinderUtils.getBoardTitle(ci);
        // The empty case still writes an empty string, so a recycled view does not keep the
        // previous board's title.
        if (TextUtils.isEmpty(title)) {
            holder.titleText.setText("");
        } else {
            holder.titleText.setText(title);
        }

        // SESSION
        FeedItem session = ci.getSession();

        // timeText is null in layouts without a time view.
        if (holder.timeText != null) {
            // The session feed's timestamp wins; a board without one shows its creation time
            // instead.
            if (session != null) {
                holder.timeText.setText(formatTime(session.getTimestamp()));
            } else {
                holder.timeText.setText(formatTime(ci.getCreatedTime()));
            }
        }

        // Rows of types 1 to 4 share the feed summary and the unread badge and differ only in
        // their picture; type 0 is the meet row. Types 3 and 4 bind identically here. Their only
        // difference is the number of avatar slots newView created.
        switch (type) {
            case 1: {
                bindTextRow(holder, ci);
                bindThumbnail(ci, holder);
                bindUnreadCount(ci, holder);
            }
            break;
            case 2: {
                bindTextRow(holder, ci);
                bindAvatar(holder, ci.getMembers());
                bindUnreadCount(ci, holder);
            }
            break;
            case 3: {
                bindTextRow(holder, ci);
                bindAvatarGroup(holder, ci.getMembers());
                bindUnreadCount(ci, holder);
            }
            break;
            case 4: {
                bindTextRow(holder, ci);
                bindAvatarGroup(holder, ci.getMembers());
                bindUnreadCount(ci, holder);
            }
            break;
            // Each bind of a meet row first hides both buttons and the right icon. The first
            // matching state then turns buttons back on: an upcoming meeting shows Join or Return,
            // an invitation shows Accept plus reject, and an ongoing board shows Start. A board
            // that is both upcoming and invited therefore shows only the meet button.
            case 0: {
                if (TextUtils.isEmpty(title)) {
                    holder.titleText.setText(getMeetTitle());
                }
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.rightIcon.setVisibility(View.GONE);

                if (BinderUtils.isUpcomingMeeting(ci)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    String currentTitle = ci.getCurrentSessionTitle();
                    // Return is offered when the board's current session title is the meet already
                    // running, so the tap makes onClick switch that meet to full screen rather
                    // than join.
                    if (MeetManager.isCurrentMeet(currentTitle)) {
                        holder.acceptButton.setText(R.string.Return);
                        holder.acceptButton.setTag(new ActionTag(ActionTag.ACTION_RETURN_TO_MEET, ci));
                    } else {
                        holder.acceptButton.setText(R.string.Join);
                        holder.acceptButton.setTag(new ActionTag(ActionTag.ACTION_JOIN_MEET, ci));
                    }
                } else if (BinderUtils.isBoardInvited(ci)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.acceptButton
                            .setTag(new ActionTag(ActionTag.ACTION_ACCEPT_INVITATION, ci));
                    holder.acceptButton.setText(R.string.Accept);
                    holder.rejectButton.setVisibility(View.VISIBLE);
                    holder.rejectButton
                            .setTag(new ActionTag(ActionTag.ACTION_DECLINE_INVITATION, ci));
                } else if (BinderUtils.isBoardOngoing(ci)) {
                    holder.acceptButton.setVisibility(View.VISIBLE);
                    holder.acceptButton.setText(R.string.Start);
                    holder.acceptButton.setTag(new ActionTag(ActionTag.ACTION_START_MEET, ci));
                }
                holder.bodyText.setVisibility(View.VISIBLE);
                // The body line names the owner as host. Without an owner it is blanked, so a
                // recycled row does not show a stale host.
                Member om = ci.getOwnerMember();
                if (om != null) {
                    String lbl = BinderUtils.getContactName(om);
                    String text = BinderApplicationDelegate.getFormattedString(R.string.Host_,
                            new Object[]{lbl});
                    holder.bodyText.setText(text);
                } else {
                    holder.bodyText.setText("");
                }

                // These locals shadow the Time fields. A started meet reads In progress, and a
                // missing start or end (0) leaves the line empty. Otherwise only the start is
                // shown, as the locale's short date, a space and its short time. The end is tested
                // for zero but never displayed.
                long startTime = ci.getSessionStartTime();
                long endTime = ci.getSessionEndTime();
                if (ci.isStarted()) {
                    holder.infoText.setText(BinderApplicationDelegate.getString(R.string.In_Progress));
                } else if (startTime == 0 || endTime == 0) {
                    holder.infoText.setText("");
                } else {
                    Date start = new Date(startTime);
                    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

                    holder.infoText.setText(String
                            .format("%s %s", dateFormat.format(start), timeFormat.format(start)));
                }

                holder.infoText.setVisibility(View.VISIBLE);

            }
            break;
        }
        // Runs for every row type before the no-session reset, and changes the background only in
        // two-pane mode.
        highlightSelected(context, view, ci);
        // For a board with no session feed, bindTextRow wrote nothing, so this block clears what a
        // recycled row may still show: the info text, the body, the buttons and their tags. It
        // also applies to meet rows, hiding any buttons case 0 just turned on. The null right-icon
        // tag makes onClick ignore a tap on that icon.
        if (session == null) {
            holder.infoText.setText("");
            if (holder.timeText != null) {
                holder.timeText.setText(formatTime(ci.getCreatedTime()));
            }

            holder.bodyText.setVisibility(View.GONE);
            holder.acceptButton.setTag(null);
            holder.rejectButton.setTag(null);

            if (holder.rightIcon != null) {
                holder.rightIcon.setTag(null);
            }

            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only a board with a session feed is rendered here; otherwise every view is left for
     * bindView's no-session reset. The info line is the action label, a colon for board comments,
     * then the message. Label X with comment hi gives "X: hi", while other types join label and
     * message with a single space.
     */
    private void bindTextRow(ViewHolder holder, BoardState ci) {
        FeedItem session = ci.getSession();
        if (session != null) {
            holder.bodyText.setVisibility(View.GONE);
            BinderTypes.FeedType feedType = session.getFeedType();

            // The label is computed before the message so the separator chosen below can depend on
            // the feed type alone.
            String lbl = getActionLabel(session);
            String text;
            if (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                text = String.format("%s: ", lbl);
            } else {
                text = String.format("%s ", lbl);
            }

            StringBuffer buffer = new StringBuffer().append(text);
            buffer.append(getFeedMessage(session, ci, null));
            holder.infoText.setText(buffer.toString());

            // The right icon shows only when isEnabledFlag is set, and carries the board as its
            // tag so onClick can flip pinning.
            if (holder.rightIcon != null) {
                holder.rightIcon.setTag(ci);
                boolean enabled = ci.isEnabledFlag();
                holder.rightIcon.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }

            // Accept and reject appear only while the current user is in the invited state.
            // Otherwise their tags are nulled, so a stale tap does nothing.
            BinderTypes.BoardInvitedState role = ci.getMemberRole();
            if (role == BinderTypes.BoardInvitedState.BOARD_INVITED) {
                holder.acceptButton.setTag(new ActionTag(
                        ActionTag.ACTION_ACCEPT_INVITATION, ci));
                holder.rejectButton.setTag(new ActionTag(
                        ActionTag.ACTION_DECLINE_INVITATION, ci));

                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.rejectButton.setVisibility(View.VISIBLE);
            } else {
                holder.acceptButton.setTag(null);
                holder.rejectButton.setTag(null);

                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
            }

            bindIndicators(holder, ci);
        }
    }

    /**
     * The two indicator views exist only in the layouts of types 1 to 4, and the null checks let
     * this run on any holder.
     */
    private void bindIndicators(ViewHolder holder, BoardState ci) {
        if (holder == null || ci == null) {
            return;
        }

        if (holder.notificationOff != null) {
            holder.notificationOff.setVisibility(ci.isCurrentUserFlagged() ? View.VISIBLE : View.GONE);
        }

        // The to-do indicator shows the page view count when it is positive; the text is set even
        // while the view is hidden.
        if (holder.todoIndicator != null) {
            holder.todoIndicator.setVisibility(ci.getPageViews() > 0 ? View.VISIBLE
                    : View.GONE);
            holder.todoIndicator.setText(String.valueOf(ci.getPageViews()));
        }
    }

    /**
     * The count is read before the null checks, so the board must be non-null even when the layout
     * has no badge.
     */
    private void bindUnreadCount(BoardState ci, ViewHolder holder) {
        int unreadCount = ci.getPendingCount();
        if (holder == null || holder.badge == null) {
            return;
        }

        holder.badge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        // The badge is hidden for zero or negative counts. Above 999 it shows "..." instead of the
        // number, so 1000 shows "..." while 999 shows "999".
        if (unreadCount > 999) {
            holder.badge.setText("...");
        } else {
            holder.badge.setText(String.valueOf(unreadCount));
        }
    }

    /**
     * The thumbnail view is not null-checked, so the holder must come from a layout that has one.
     * While avatars are hidden or the list is scrolling, the path stays empty. Otherwise a board
     * without its own thumbnail falls back to the branding cover path.
     */
    private void bindThumbnail(BoardState ci, ViewHolder holder) {
        if (ci == null) {
            return;
        }
        holder.thumbnail.setVisibility(View.VISIBLE);
        String thumbnailUrl = "";
        if (!hideAvatars && !scrolling) {
            thumbnailUrl = ci.getThumbnailUrl();
            if (TextUtils.isEmpty(thumbnailUrl)) {
                thumbnailUrl = FeatureToggles.getInstance().getDefaultBrandingCoverPath();
            }
        }

        ImageLoadHelper.loadHomeThumb(holder.thumbnail, thumbnailUrl, false);
    }

    /**
     * Sets the single avatar of a one-avatar row. The default cover picture is used when avatars
     * are hidden, the member list is null, the list holds exactly one member, or there is no
     * non-null non-guest member (including an empty list). Otherwise the first non-guest member
     * supplies the avatar path, sort letter and verified mark.
     */
    public void bindAvatar(ViewHolder holder, List<Member> members) {
        boolean needDefaultAvatar = false;
        if (holder.avatar == null) {
            return;
        }
        holder.avatar.setVisibility(View.VISIBLE);
        if (hideAvatars || members == null) {
            needDefaultAvatar = true;
        }

        if (!needDefaultAvatar) {

            // With exactly one member, only the overlay differs between a guest and a non-guest.
            // The default picture is then applied below, and the member's own picture is never
            // shown.
            if (members.size() == 1) {
                Member target = members.get(0);
                if (target != null && target.isGuest()) {
                    holder.avatar.setOverlay(1, 0xffdddddd);
                } else {
                    holder.avatar.setOverlay(1, 0xffffffff);
                }
                needDefaultAvatar = true;
            } else {

                Member target = null;
                for (Member m : members) {
                    if (m == null) {
                        continue;
                    }
                    if (!m.isGuest()) {
                        target = m;
                        if (target != null) {
                            break;
                        }
                    }
                }
                if (target != null) {

                    String value = null;
                    URI uri = target.getAvatarUri();
                    if (uri != null) {
                        value = uri.getPath();
                    }

                    // Only the path component of the avatar URI is passed on. A member without a
                    // URI gets null, paired with their sort letter.
                    holder.avatar.setAvatar(value, ContactItem.getSortLetter(target));
                    holder.avatar.setVerified(target.isVerified());
                } else {
                    needDefaultAvatar = true;
                }
            }
        }

        if (needDefaultAvatar) {
            holder.avatar.setAvatarPictureResource(R.drawable.cover_chat);
        }
    }

    /**
     * Fills the avatar slots of a group row in member order, skipping null and guest members, then
     * pads with blank placeholders. Every slot is hidden first, so on a recycled row any slot that
     * is neither filled nor padded stays hidden. A null member list leaves all slots hidden.
     */
    public void bindAvatarGroup(ViewHolder holder, List<Member> members) {
        if (holder.avatars == null) {
            return;
        }
        for (int i = 0; i < holder.avatars.length; i++) {
            holder.avatars[i].setVisibility(View.GONE);
        }

        if (members == null) {
            return;
        }
        // After the real avatars, placeholders fill up to min(4, members - 1) slots. With four
        // members, two of them guests, on the four-slot layout: slots 0 and 1 get avatars, slot 2
        // a placeholder, and slot 3 stays hidden. getItemViewType sends exactly three members to
        // the two-slot layout and four or more to the four-slot one, so the padding stays inside
        // the array; other callers must keep that bound.
        int index = 0;
        if (!hideAvatars) {
            for (Member m : members) {
                if (m == null) {
                    continue;
                }
                if (!m.isGuest()) {
                    String value = null;
                    URI uri = m.getAvatarThumbUri();
                    if (uri != null) {
                        value = uri.getPath();
                    }
                    holder.avatars[index].setVisibility(View.VISIBLE);
                    holder.avatars[index].setAvatar(value, ContactItem.getSortLetter(m));
                    holder.avatars[index].setVerified(m.isVerified());
                    index++;
                }
                if (index >= holder.avatars.length) {
                    break;
                }
            }
        }

        // fill the remaining slots with placeholder avatars
        for (int i = index; i < Math.min(4, members.size() - 1); i++) {
            holder.avatars[i].setVisibility(View.VISIBLE);
            holder.avatars[i].setAvatar(null, null);
            holder.avatars[i].setVerified(false);
        }

    }

    /**
     * Inflates the layout for the position's view type and caches its child views in a ViewHolder
     * set as the tag, which bindView reads back. Views a layout lacks stay null in the holder.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int flags) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        int type = getItemViewType(position);
        switch (type) {
            case 0: {
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_meet, null);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);

                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.titleText = (TextView) view.findViewById(R.id.text2);
                holder.bodyText = (TextView) view.findViewById(R.id.text);
                holder.infoText = (TextView) view.findViewById(R.id.info);

                // The meet layout's right icon gets no click listener, and the meet row never puts
                // a board on it.
                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);

                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);

                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);

            }
            break;
            case 1: {
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_binder, null);

                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                holder.thumbnail = (ImageView) view.findViewById(R.id.iv_thumbnail);

                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.titleText = (TextView) view.findViewById(R.id.text2);
                holder.bodyText = (TextView) view.findViewById(R.id.text);
                // The cast requires the info view in this layout to be an
                // EllipsizedMultilineTextView.
                holder.infoText = (EllipsizedMultilineTextView) view.findViewById(R.id.info);

                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);

                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);

                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);

                holder.notificationOff = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
            }
            break;
            case 2: {
                view = LayoutInflater.from(context).inflate(R.layout.timeline_item_chat, null);

                holder.badge = (TextView) view.findViewById(R.id.tv_badge);

                holder.avatar = (MXAvatarImageView) view.findViewById(R.id.iv_avatar);

                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.titleText = (TextView) view.findViewById(R.id.text2);
                holder.bodyText = (TextView) view.findViewById(R.id.text);
                holder.infoText = (TextView) view.findViewById(R.id.info);

                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);

                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);

                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);

                holder.notificationOff = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
            }
            break;
            case 3:
            case 4: {
                if (type == 3) {
                    view = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat,
                            null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout.timeline_item_group_chat2,
                            null);
                }

                holder.badge = (TextView) view.findViewById(R.id.tv_badge);
                // Four slots for type 3 and two for type 4, matching the avatar ids looked up
                // below. bindAvatarGroup bounds its loops by this length.
                holder.avatars = new MXAvatarImageView[type == 3 ? 4 : 2];

                holder.avatars[0] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar0);
                holder.avatars[1] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar1);
                if (type == 3) {
                    holder.avatars[2] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar2);
                    holder.avatars[3] = (MXAvatarImageView) view.findViewById(R.id.iv_avatar3);
                }
                holder.timeText = (TextView) view.findViewById(R.id.time);
                holder.titleText = (TextView) view.findViewById(R.id.text2);
                holder.bodyText = (TextView) view.findViewById(R.id.text);
                holder.infoText = (TextView) view.findViewById(R.id.info);

                holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
                holder.rightIcon.setOnClickListener(this);

                holder.acceptButton = (Button) view.findViewById(R.id.btn_accept);
                holder.acceptButton.setOnClickListener(this);

                holder.rejectButton = (ImageButton) view.findViewById(R.id.btn_reject);
                holder.rejectButton.setOnClickListener(this);
                holder.notificationOff = (ImageView) view.findViewById(R.id.iv_notification_off);
                holder.todoIndicator = (TextView) view.findViewById(R.id.iv_todo_indicator);
            }
            break;
        }

        // Titles are forced to one ellipsized line in every layout.
        if (holder.titleText != null) {
            holder.titleText.setEllipsize(TextUtils.TruncateAt.END);
            holder.titleText.setHorizontallyScrolling(true);
            holder.titleText.setLines(1);
        }

        // A type outside 0 to 4 leaves the view null, and null is what gets tracked and returned.
        if (view != null) {
            view.setTag(holder);
        }
        ViewRecycler.trackView(this, view);
        return view;
    }

    /**
     * Lets a caller of getFeedMessage choose which page a page-creation feed describes. With no
     * resolver, the feed's first resource entry is used.
     */
    public interface PageResolver {
        public PageItem resolvePage(FeedItem f);
    }

    /**
     * Turns a feed item into the sentence shown after the actor label. The result is empty for a
     * null feed, a null type, or a branch that finds nothing to say. Many branches call methods on
     * the board, so it must be non-null for those types. For relationship events, the board's
     * isArchived flag picks between phrases about this conversation and phrases naming the board
     * title.
     */
    public static String getFeedMessage(FeedItem feed, BoardState ci, PageResolver pageResolver) {
        String text = "";
        if (feed == null) {
            return text;
        }

        BinderTypes.FeedType feedType = feed.getFeedType();
        if (feedType == null) {
            return text;
        }

        switch (feedType) {
            case FEED_RELATIONSHIP_JOIN: {
                if (ci.isArchived()) {
                    text = BinderApplicationDelegate.getString(R.string.joined_this_conversation);
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.joined,
                            BinderUtils.getBoardTitle(ci));
                }
            }
            break;
            case FEED_RELATIONSHIP_LEAVE: {
                if (ci.isArchived()) {
                    text = BinderApplicationDelegate.getString(R.string.left_this_conversation);
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.left,
                            BinderUtils.getBoardTitle(ci));
                }
            }
            break;
            case FEED_RELATIONSHIP_INVITE: {
                List<String> newNames = BinderUtils.getMemberNames(feed);
                if (ci.isArchived()) {
                    String joinString = org.apache.commons.lang3.StringUtils.join(newNames, ", ");
                    text = BinderApplicationDelegate.getFormattedString(R.string.invited_to_join_this_conversation,
                            joinString);
                } else {
                    String joinString = org.apache.commons.lang3.StringUtils.join(newNames, ", ");
                    text = BinderApplicationDelegate.getFormattedString(
                            R.string.invited_to_join, joinString, BinderUtils.getBoardTitle(ci));
                }
            }
            break;
            case FEED_RELATIONSHIP_DECLINE: {
                text = BinderApplicationDelegate.getString(R.string.declined_to_join);
            }
            break;
            case FEED_RELATIONSHIP_CANCEL: {
                text = BinderApplicationDelegate.getFormattedString(R.string.cancelled_the_invitation_to,
                        getActorName(feed));
            }
            break;
            case FEED_RELATIONSHIP_REMOVE: {
                if (ci.isArchived()) {
                    text = BinderApplicationDelegate.getFormattedString(
                            R.string.removed_from_this_conversation, getActorName(feed));
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.removed_from,
                            getActorName(feed), BinderUtils.getBoardTitle(ci));
                }
            }
            break;
            case FEED_RELATIONSHIP_CHANGE_ROLE: {

                // The role starts as no access, so a missing or non-Member attachment falls
                // through to the generic changed-roles text. Read access gives the viewer text and
                // read-write the editor text.
                BinderTypes.AccessLevel roleType = BinderTypes.AccessLevel.BOARD_NO_ACCESS;
                GroupInfo gi = feed.getAttachment();
                if (gi != null && gi instanceof Member) {
                    Member member = (Member) gi;
                    roleType = member.getAccessLevel();
                }

                if (BinderTypes.AccessLevel.BOARD_READ == roleType) {

                    text = BinderApplicationDelegate.getFormattedString(R.string.changed_role_to_viewer,
                            getActorName(feed));
                } else if (BinderTypes.AccessLevel.BOARD_READ_WRITE == roleType) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.changed_role_to_editor,
                            getActorName(feed));
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.changed_roles,
                            getActorName(feed));

                }
            }
            break;
            case FEED_TODO_DUE_DATE_ARRIVE: {
                text = BinderApplicationDelegate.getString(R.string.is_due);
            }
            break;
            case FEED_BOARD_COMMENT: {
                CommentResource comment = feed.getComment();
                if (comment != null) {
                    text = comment.getText();
                }
            }
            break;
            case FEED_BOARD_CREATE: {

                // For an archived board, an end time of exactly 2 selects the started-a-chat text.
                // That text is set only when some member's user id differs from the feed title.
                // Any other end time gives the group-chat text, and a board that is not archived
                // gets the created-topic text.
                if (ci.isArchived()) {
                    if (ci.getEndTime() == 2L) {
                        List<Member> members = ci.getMembers();
                        if (members != null) {
                            // find the other party of the chat
                            for (Member m : members) {
                                String id = m.getUserId();
                                if (!TextUtils.equals(id, feed.getTitle())) {
                                    String lbl = BinderUtils.getContactName(m);
                                    text = BinderApplicationDelegate
                                            .getString(R.string.has_started_a_chat);
                                    break;
                                }
                            }
                        }
                    } else {
                        text = BinderApplicationDelegate
                                .getString(R.string.has_started_a_new_group_chat);
                    }
                } else {
                    text = BinderApplicationDelegate.getString(R.string.created_this_topic);
                }

            }
            break;
            case FEED_PAGES_CREATE:
                // fall through
            case FEED_PAGES_CREATE_WITH_ANNOTATION: {
                // The resolved page's type picks the phrase, and a non-empty latest name picks its
                // named form. An unknown type, or no page at all, falls back to the file phrases.
                String name = feed.getLatestName();

                PageItem bi = null;
                if (pageResolver == null) {
                    bi = feed.getFirstResourceEntry();
                } else {
                    bi = pageResolver.resolvePage(feed);
                }

                if (bi != null) {
                    BinderTypes.PageType pageType = bi.getPageType();
                    if (pageType == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_whiteboard_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(R.string.added_a_whiteboard);
                        }
                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_photo_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(
                                    R.string.added_a_photo);
                        }
                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_WEB) {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_note_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(
                                    R.string.added_a_note);
                        }
                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO) {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_video_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(
                                    R.string.added_a_video);
                        }
                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO) {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_an_audio_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(
                                    R.string.added_an_audio);
                        }

                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_URL) {

                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_link, name);
                        } else {
                            text = BinderApplicationDelegate.getString(R.string.added_a_link_);
                        }

                    } else if (pageType == BinderTypes.PageType.PAGE_TYPE_NOTE) {

                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.recorded_a_video_clip_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(R.string.recorded_a_video_clip);
                        }

                    } else {
                        if (!TextUtils.isEmpty(name)) {
                            text = BinderApplicationDelegate.getFormattedString(R.string.added_a_file_, name);
                        } else {
                            text = BinderApplicationDelegate.getString(R.string.added_a_file);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(name)) {
                        text = BinderApplicationDelegate.getFormattedString(R.string.added_a_file_, name);
                    } else {
                        text = BinderApplicationDelegate.getString(R.string.added_a_file);
                    }
                }
            }
            break;
            case FEED_PAGES_DELETE: {
                List<PageGroupItem> pages = feed.getSubItems();
                // A null, empty or single-item list describes one file by its latest name. Two or
                // more items pass their count, so three sub-items format the deleted-files string
                // with 3.
                if (pages == null || pages.isEmpty() || pages.size() == 1) {
                    String name = feed.getLatestName();
                    if (!TextUtils.isEmpty(name)) {
                        text = BinderApplicationDelegate.getFormattedString(R.string.deleted_a_file_, name);
                    } else {
                        text = BinderApplicationDelegate.getString(R.string.deleted_a_file);
                    }
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.deleted_files, pages.size());
                }

            }
            break;
            case FEED_PAGES_UPDATE: {
                String name = feed.getLatestName();
                // Only an update whose first resource is a web page produces text; any other type
                // returns an empty string.
                if (BinderTypes.PageType.PAGE_TYPE_WEB == feed.getFirstResourceType()) {
                    if (!TextUtils.isEmpty(name)) {
                        text = BinderApplicationDelegate.getFormattedString(R.string.updated_a_note, name);
                    } else {
                        text = BinderApplicationDelegate.getString(R.string.updated_a_Note);
                    }
                }
            }
            break;
            case FEED_BOARD_NAME_CHANGE: {
                text = BinderApplicationDelegate.getFormattedString(R.string.renamed_this_binder_to,
                        feed.getBoardDescription());
            }
            break;
            case FEED_PAGES_ANNOTATION: {
                text = BinderApplicationDelegate.getString(R.string.annotated_a_page_);
            }
            break;
            case FEED_PAGES_COMMENT: {
                CommentResource comment = feed.getFirstComment();
                if (comment != null) {
                    // The order matters. A pending comment gets the pending-comment string even if
                    // it has a file. Next, an available comment or one with a positive file size
                    // counts as a voice comment. Only the rest use the commented text with the
                    // file name.
                    if (comment.isPending()) {
                        text = BinderApplicationDelegate.getString(R.string.deleted_a_comment_b41284a6020807dd924dbffb916e551a);
                    } else if (comment.isAvailable() || comment.getFileSize() > 0) {
                        text = BinderApplicationDelegate.getString(R.string.added_a_voice_comment);
                    } else {
                        text = BinderApplicationDelegate.getFormattedString(R.string.commented_on_a_page,
                                comment.getFileName());
                    }
                }
            }
            break;
            case FEED_TODO_CREATE: {
                text = BinderApplicationDelegate.getString(R.string.added_a_to_do_item);
            }
            break;
            case FEED_TODO_DELETE: {
                text = BinderApplicationDelegate.getString(R.string.deleted_a_to_do_item);
            }
            break;
            case FEED_TODO_ASSIGN: {
                GroupInfo gi = feed.getAttachment();
                // An attachment whose contact name is empty still gets the removed-assignee
                // string, formatted with that empty name. A missing attachment gets the
                // unformatted version.
                if (gi != null) {
                    String lbl = BinderUtils.getContactName(gi);
                    if (TextUtils.isEmpty(lbl)) {
                        text = BinderApplicationDelegate
                                .getFormattedString(R.string.removed_the_assignee_from_a_todo_item, lbl);
                    } else {
                        text = BinderApplicationDelegate.getFormattedString(R.string.assigned_a_to_do_item_to_, lbl);
                    }
                } else {
                    text = BinderApplicationDelegate
                            .getString(R.string.removed_the_assignee_from_a_todo_item);
                }
            }
            break;
            case FEED_TODO_COMMENT: {
                CommentResource comment = feed.getFirstBoardItem();
                // Text is set only when the feed has a first board item with a non-null file name;
                // otherwise the result stays empty.
                if (comment != null) {
                    String name = comment.getFileName();
                    if (name != null) {
                        text = BinderApplicationDelegate.getFormattedString(R.string.commented_on_a_to_do_item, name);
                    }
                }
            }
            break;
            case FEED_TODO_DUE_DATE: {
                text = BinderApplicationDelegate.getString(R.string.set_due_date_to_a_to_do_item);
            }
            break;
            case FEED_TODO_ATTACHMENT: {
                text = BinderApplicationDelegate.getString(R.string.updated_the_attachment_to_a_to_do_item);
            }
            break;
            case FEED_TODO_COMPLETE: {
                text = BinderApplicationDelegate.getString(R.string.completed_a_to_do_item);
            }
            break;
            case FEED_TODO_UPDATE: {
                text = BinderApplicationDelegate.getString(R.string.updated_a_to_do_item);
            }
            break;
            case FEED_TODO_REOPEN: {
                text = BinderApplicationDelegate.getString(R.string.reopened_a_to_do_item);
            }
            break;
            case FEED_EMAIL_RECEIVE: {

                text = BinderApplicationDelegate.getString(R.string.sent_a_message_via_email);
            }
            break;
            case FEED_FOLDER_CREATE: {
                String name = feed.getFolderName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.created_a_folder_, name);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.created_a_folder);
                }
            }
            break;
            case FEED_FOLDER_RENAME: {
                String name = feed.getFolderName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.renamed_a_folder_to, name);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.renamed_a_folder);
                }
            }
            break;

            case FEED_FOLDER_RECYCLE: {
                String name = feed.getFolderName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.recycled_a_folder_, name);
                } else {
                    // The unnamed form still goes through the formatter, with the empty or null
                    // name as its argument; the folder-delete case below does the same.
                    text = BinderApplicationDelegate.getFormattedString(R.string.recycled_a_folder, name);
                }
            }
            break;
            case FEED_FOLDER_DELETE: {
                String name = feed.getFolderName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.deleted_a_folder_, name);
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.deleted_a_folder, name);
                }
            }
            break;
            case FEED_PAGES_RENAME: {
                String name = feed.getLatestName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.renamed_a_file_, name);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.renamed_a_file);
                }
            }
            break;
            case FEED_PAGES_RECYCLE: {
                String name = feed.getLatestName();
                if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.recycled_a_file_, name);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.recycled_a_file);
                }
            }
            break;
            case FEED_PAGES_MOVE: {
                String name = feed.getLatestName();
                String path = BinderUtils.getFolderPath(feed);

                // Three levels: a name plus a non-empty folder path gives the moved-to text, a
                // name alone gives the named text, and neither gives the plain text.
                if (!TextUtils.isEmpty(name) && path != null && path.length() > 0) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.moved_a_file_to, name, path.toString());
                } else if (!TextUtils.isEmpty(name)) {
                    text = BinderApplicationDelegate.getFormattedString(R.string.moved_a_file_, name);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.moved_a_file);
                }
            }
            break;
            case FEED_SESSION_START: {
                text = BinderApplicationDelegate.getFormattedString(R.string.started_the_Meet, feed.getSessionTitle());
            }
            break;
            case FEED_SESSION_END: {
                text = BinderApplicationDelegate.getFormattedString(R.string.ended_the_Meet, feed.getSessionTitle());
            }
            break;
            case FEED_SESSION_RENAME: {
                text = BinderApplicationDelegate.getFormattedString(R.string.updated_Meet_name, feed.getSessionTitle());
            }
            break;
            case FEED_SESSION_RESCHEDULE: {
                // Start and end are each formatted with the app's time flags plus FORMAT_SHOW_TIME
                // and joined as "start - end". The schedule case below builds its range the same
                // way.
                String range = String.format("%s - %s",
                        DateUtils.formatDateTime(BinderApplicationDelegate.getContext(),
                                feed.getSessionStart(),
                                AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME), DateUtils
                                .formatDateTime(BinderApplicationDelegate.getContext(), feed.getSessionEnd(),
                                        AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME));
                text = BinderApplicationDelegate.getFormattedString(R.string.updated_Meet_time, range);
            }
            break;
            case FEED_SESSION_SCHEDULE: {
                String range = String.format("%s - %s",
                        DateUtils.formatDateTime(BinderApplicationDelegate.getContext(),
                                feed.getSessionStart(),
                                AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME), DateUtils
                                .formatDateTime(BinderApplicationDelegate.getContext(), feed.getSessionEnd(),
                                        AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME));
                text = BinderApplicationDelegate.getFormattedString(R.string.scheduled_a_Meet_on, range);
            }
            break;
            case FEED_SESSION_RECORDING_READY: {
                text = BinderApplicationDelegate.getFormattedString(R.string.Meet_recording_is_ready_for_the_Meet, feed.getSessionTitle());
            }
            break;
            case FEED_SESSION_CANCEL: {
                text = BinderApplicationDelegate.getFormattedString(R.string.canceled_the_Meet, feed.getSessionTitle());
            }
            break;
            case FEED_PIN: {
                // A pin is described by the type of what was pinned. An effective type of board
                // comment gives the message text, a URL page gives the link text, and anything
                // else the file text.
                feedType = feed.getEffectiveFeedType();
                if (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                    text = BinderApplicationDelegate.getString(R.string.Pinned_a_message);
                } else if (BinderUtils.isUrlPageFeed(feed)) {
                    text = BinderApplicationDelegate.getString(R.string.Pinned_a_link);
                } else {
                    text = BinderApplicationDelegate.getString(R.string.Pinned_a_file);
                }
            }
            break;
            default:
                // Any type without its own case is reported as viewing. A null or single-item
                // resource list gives the one-page text; two or more items give their count.
                List<PageItem> feedItems = feed.getResourceItems();
                if (feedItems == null || feedItems.size() <= 1) {
                    text = BinderApplicationDelegate.getString(R.string.viewed_page);
                } else {
                    text = BinderApplicationDelegate.getFormattedString(R.string.viewed_pages_, feedItems.size());
                }
                break;
        }
        return text;
    }

    /**
     * Used by the relationship messages. An archived attachment is named by its description and
     * any other by its contact name; a feed without an attachment gives an empty string.
     */
    private static String getActorName(FeedItem feed) {
        if (feed == null) {
            return "";
        }
        String actorName = "";
        GroupInfo gi = feed.getAttachment();
        if (gi != null) {
            actorName = gi.isArchived() ? gi.getDescription() : BinderUtils.getContactName(gi);
        }

        return actorName;
    }

    /**
     * Timestamps from today use the app's time flags with the time shown. Any other day, past or
     * future, gets an abbreviated numeric date with the year. DateUtils.isToday judges "today" in
     * the device's time zone.
     */
    private String formatTime(long time) {

        boolean today = DateUtils.isToday(time);
        if (today) {
            int flags = AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_NUMERIC_DATE;
            return DateUtils.formatDateTime(BinderApplicationDelegate.getContext(), time, flags);
        }

        int flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(BinderApplicationDelegate.getContext(), time, flags);
    }

    /**
     * With no query text, the filter type alone decides: 1 needs isEnabledFlag, 2 needs unread
     * items, and anything else matches all. With query text, a board with an empty title never
     * matches. Otherwise the title must contain the query, ignoring case, and types 1 and 2 add
     * their condition. Query plan with type 2 matches an unread board titled Q3 Planning but not a
     * read one.
     */
    protected boolean matchesFilter(BoardState ci) {
        boolean match = true;

        if (TextUtils.isEmpty(filterText)) {
            if (filterType == 1) {
                match = ci.isEnabledFlag();
            } else if (filterType == 2) {
                match = ci.hasUnreadItems();
            }
        } else {
            String title = BinderUtils.getBoardTitle(ci);
            if (TextUtils.isEmpty(title)) {
                match = false;
                return match;
            }

            // Lower-casing both sides with Locale.ENGLISH keeps the match independent of the
            // device language; for example, it avoids the Turkish dotless i rule.
            boolean textMatch = title.toLowerCase(Locale.ENGLISH)
                    .indexOf(filterText.toString().toLowerCase(Locale.ENGLISH)) != -1;

            if (filterType == 1) {
                if (!(ci.isEnabledFlag() && textMatch)) {
                    match = false;
                }
            } else if (filterType == 2) {
                if (!(ci.hasUnreadItems() && textMatch)) {
                    match = false;
                }
            } else {
                match = textMatch;
            }
        }
        return match;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filtering pass goes through the same TimelineFilter
        // bound to this adapter.
        if (filter == null) {
            filter = new TimelineFilter(this);
        }
        return filter;
    }

    /**
     * Dispatch goes by view id, then by the tag set at bind time. A null tag, which bind sets when
     * a row has nothing to offer, makes every branch do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_accept) {
            ActionTag tag = (ActionTag) v.getTag();
            if (tag != null) {
                if (tag.actionType == ActionTag.ACTION_ACCEPT_INVITATION) {
                    acceptInvitation(tag.item);
                } else if (tag.actionType == ActionTag.ACTION_JOIN_MEET) {
                    joinMeet(tag.item);
                } else if (tag.actionType == ActionTag.ACTION_START_MEET) {
                    startMeet(tag.item);
                } else if (tag.actionType == ActionTag.ACTION_RETURN_TO_MEET) {
                    returnToMeet(tag.item);
                }
            }
        } else if (id == R.id.btn_reject) {
            ActionTag tag = (ActionTag) v.getTag();
            if (tag != null && tag.actionType == ActionTag.ACTION_DECLINE_INVITATION) {
                declineInvitation(tag.item);
            }
        } else if (id == R.id.right_icon) {
            // The tag is the board itself, and pinning is set to the opposite of its current
            // isEnabledFlag.
            BoardState ci = (BoardState) v.getTag();
            if (ci != null) {
                boolean enabled = ci.isEnabledFlag();
                BinderModel.getInstance().getService().setPinned(ci, !enabled);
            }
        }

    }

    /**
     * The board argument is not used: whichever meet is current is switched to full screen, if a
     * MeetManager instance exists.
     */
    private void returnToMeet(BoardState ci) {
        MeetManager meetManager = MeetManager.getInstance();
        if (meetManager != null) {
            meetManager.switchToFullScreen();
        }
    }

    /**
     * The instance is only checked for existence. The join goes through the static call, with a
     * LiveMeetCallback bound to this adapter.
     */
    private void startMeet(BoardState ci) {
        MeetManager meetManager = MeetManager.getInstance();
        if (meetManager != null) {
            MeetManager.joinScheduledMeet(ci, new LiveMeetCallback(this));
        }
    }

    /**
     * Unlike startMeet, this neither checks for a MeetManager instance nor passes a callback.
     */
    private void joinMeet(BoardState ci) {
        MeetManager.joinScheduledCall(ci, null);
    }

    /**
     * The accept request goes out only when the dispatcher has a data source, and a null board
     * sends a null uid. The ClipRegistry listener is notified independently of that, for boards
     * that are not active, with the board uid and a bundle holding 0 under the target-view key.
     */
    private void acceptInvitation(BoardState ci) {
        GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
        if (dataSource != null) {
            ActionDispatcher.getInstance().accept(ci == null ? null : ci.getBoardUid());
        }
        if (ci != null && !ci.isActive() && ClipRegistry.getListener() != null) {
            // the entry args
            Bundle args = new Bundle();
            args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            ClipRegistry.getListener().onResult(ci.getBoardUid(), args);
        }
    }

    /**
     * Does nothing when the dispatcher has no data source.
     */
    private void declineInvitation(BoardState ci) {
        GroupDataSource dataSource = ActionDispatcher.getInstance().getDataSource();
        if (dataSource != null) {
            dataSource.declineBoard(ci);
        }
    }

    /**
     * Sums pending counts over the adapter's rows under the lock, skipping null boards and active
     * ones. Rows with pending counts 3 and 0, plus an active board with 5, give 3.
     */
    public int getUnreadCount() {
        synchronized (lock) {
            int count = 0;
            int numItems = super.getCount();
            for (int i = 0; i < numItems; i++) {
                BoardState ci = super.getItem(i);
                if (ci == null || ci.isActive()) {
                    continue;
                } else {
                    int pending = ci.getPendingCount();
                    count += pending;
                }
            }
            return count;
        }
    }

    /**
     * Must cover every value getItemViewType returns, 0 to 4. Adding a row kind means raising this
     * count, because ListView requires each view type to be below it.
     */
    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Null boards get the thumbnail row (1), and active boards get the meet row (0). Boards
        // that are not archived also get 1. Archived boards go by member count: a null list gives
        // 1, up to two members 2, exactly three 4, and four or more 3.
        BoardState ci = super.getItem(position);

        if (ci == null) {
            return 1;
        }
        if (ci.isActive()) {
            return 0;
        }
        if (!ci.isArchived()) {
            return 1;
        }

        List<Member> members = ci.getMembers();
        if (members == null || members.size() <= 2) {
            return members != null ? 2 : 1;
        }
        return members != null && members.size() == 3 ? 4 : 3;
    }

    /**
     * While a filter result exists, its emptiness decides, even if the full list has boards.
     */
    @Override
    public boolean isEmpty() {
        return filteredItems != null ? filteredItems.isEmpty() : super.isEmpty();
    }

    /**
     * Walks the rows in order and skips meet rows. It returns the first board whose role is
     * member, or whose role is something else but which is dirty. Given an invited clean board
     * followed by a member board, it returns the member board. Returns null when no row qualifies.
     */
    public BoardState getFirstNonMemberItem() {
        int count = getCount();
        int pos = 0;
        while (pos < count) {
            if (getItemViewType(pos) != 0) {
                BoardState item = getItem(pos);
                boolean invited = item.getMemberRole() != BinderTypes.BoardInvitedState.BOARD_MEMBER;
                // skip clean items whose role is not member
                if (!(invited && !item.isDirty())) {
                    return item;
                }
            }
            pos++;
        }
        return null;
    }

    private void highlightSelected(Context context, View view, BoardState item) {
        // Only two-pane layouts get a selection color. The selected uid gets the selected color
        // and every other row the list selector, so a recycled view never keeps an old highlight
        // there. In single-pane mode the background is left untouched.
        if (AndroidUtils.isTwoPane(context)) {
            if (item.getBoardUid().equals(selectedId)) {
                view.setBackgroundColor(context.getResources().getColor(R.color.list_cell_selected));
            } else {
                view.setBackgroundResource(R.drawable.time_line_list_selector);
            }
        }
    }

    /**
     * Searches the rows currently shown (the filtered ones while a filter result exists) and
     * returns the first with an equal uid, or null.
     */
    public BoardState findItemById(String id) {
        List<BoardState> items = filteredItems != null ? filteredItems : allItems;
        if (items != null) {
            for (BoardState item : items) {
                if (item.getBoardUid().equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Derives one long key per board. An active board uses its session duration once started and
     * its size before that. Any other board uses its session number, or its created time when that
     * number is 0 or negative. Larger keys sort first: keys 2000 and 1000 put the 2000 board
     * above.
     */
    int compareItems(BoardState a, BoardState b) {
        long na = 0;
        long nb = 0;
        if (a.isActive()) {
            na = a.isStarted() ? a.getSessionDuration() : a.getSize();
        } else {
            na = a.getSessionNumber();
            if (na <= 0) {
                na = a.getCreatedTime();
            }
        }

        if (b.isActive()) {
            nb = b.isStarted() ? b.getSessionDuration() : b.getSize();
        } else {
            nb = b.getSessionNumber();
            if (nb <= 0) {
                nb = b.getCreatedTime();
            }
        }

        // The keys pass through the shared Time fields, and Time.compare is given the second board
        // first, which is what makes the order descending.
        startTime.set(na);
        endTime.set(nb);
        return Time.compare(endTime, startTime);
    }

    /**
     * Pairs one of the action codes with the board a button acts on. bindView stores it as the
     * button tag, and only onClick decodes it.
     */
    private static class ActionTag {
        static final int ACTION_ACCEPT_INVITATION = 0;
        static final int ACTION_JOIN_MEET = 1;
        static final int ACTION_DECLINE_INVITATION = 2;
        static final int ACTION_START_MEET = 3;
        static final int ACTION_RETURN_TO_MEET = 4;

        int actionType;
        BoardState item;

        ActionTag(int type, BoardState ci) {
            this.actionType = type;
            this.item = ci;
        }
    }

    /**
     * Fields a layout lacks stay null. The avatar exists only in type 2, the avatar array only in
     * 3 and 4, the thumbnail in 0 and 1, and the badge, notification and to-do indicators in 1 to
     * 4. Title, body, info and both buttons are looked up in every layout and are used without
     * null checks.
     */
    public static class ViewHolder {
        public TextView timeText;
        public TextView titleText;
        public TextView bodyText;
        public TextView infoText;
        public ImageView rightIcon;
        public ImageView thumbnail;
        public MXAvatarImageView avatar;
        public MXAvatarImageView[] avatars;
        public TextView badge;
        public Button acceptButton;
        public ImageButton rejectButton;
        public ImageView notificationOff;
        public TextView todoIndicator;
    }

}
