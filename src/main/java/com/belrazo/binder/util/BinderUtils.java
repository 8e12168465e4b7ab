/*
 * Static helpers that turn board, session, feed, page and member objects into display strings and
 * yes/no answers for the UI. They also format phone numbers, both as a plain String and in place
 * inside an Editable, compute an MD5 hex digest and build a placeholder page thumbnail. Most name
 * helpers try a chain of getters in turn and end on an empty string rather than null. The chat and
 * board title helpers both build on getGroupChatName, which uses getMemberName and getContactName.
 * Meeting checks compare session times with System.currentTimeMillis(), so their answers change
 * with the clock. The only mutable field is topicCounter, and the two counting helpers read
 * pending entries from the BinderModel singleton's service.
 */
package com.belrazo.binder.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.chat.FeedItem.PagesCreateStatus;
import com.belrazo.binder.board.AbstractDataStore;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupInfo;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.BoardInvitedState;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.BoardResourceStatus;
import com.belrazo.proto.BelrazoMessages.FileInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and none keeps per-instance state, so callers use the class name
 * directly.
 */
public class BinderUtils {

    //****************************************************************************************************************************
    //
    // Miscellaneous
    //
    //****************************************************************************************************************************

    private static volatile int topicCounter = 0;

    /**
     * 获取Topic的名称，默认依次增长
     *
     * @return Topic名称
     */
    public static String nextTopicName() {
        // The localized Topic string is the prefix, and topicCounter is shared by the whole
        // process, so names number up in call order.
        String template = BinderApplicationDelegate.getString(R.string.Topic);
        // Pre-increment means the counter starts at 0 but the first name carries 1, then 2 and so
        // on.
        return String.format("%s %d", template, ++topicCounter);
    }

    /**
     * Returns the 32-character lowercase hex form of the 16-byte MD5 digest, or null when no
     * digest bytes were produced.
     */
    public static String md5Hex(byte[] data) {
        byte[] bytes = null;
        try {
            bytes = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (bytes == null || bytes.length == 0)
            return null;

        // Each byte becomes exactly two hex characters, so this capacity is exact.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255 ("ff") instead of
            // "ffffffff", and bytes below 0x10 get a leading zero because Integer.toHexString
            // drops it.
            if ((b & 0xff) < 0x10)
                sb.append("0");
            sb.append(Integer.toHexString(b & 0xff));
        }
        return sb.toString();
    }

    /**
     * A null session gives an empty string; otherwise the session key is kept unless a generated
     * name from the summaries is needed.
     */
    public static String getChatDisplayName(BinderSession session) {
        String name = "";

        if (session != null) {
            name = session.getKey();
            boolean defaultName = false;

            // The three default titles are matched without regard to case, so "chat" and "CHAT"
            // both count.
            if ("Conversation".equalsIgnoreCase(name) || "Chat".equalsIgnoreCase(name)
                    || "New Chat".equalsIgnoreCase(name)) {
                defaultName = true;
            }

            // The key is replaced when it is null or empty, or when the session is dirty and
            // either the key is a default title or the size is 2 or less. For example, dirty with
            // key "Chat" and size 5 is replaced, dirty with key "Design" and size 2 is replaced,
            // and key "Design" on a clean session is kept.
            if (TextUtils.isEmpty(name) || (session.isDirty() && (defaultName || session.getSize() <= 2))) {
                name = getGroupChatName(session.getSummaries());
            }
        }

        return name;
    }

    /**
     * Same rule as getChatDisplayName, applied to the board name, archived flag, member count and
     * member list.
     */
    public static String getBoardTitle(BoardState board) {
        String name = "";

        if (board != null) {
            name = board.getBoardName();
            boolean defaultName = false;

            if ("Conversation".equalsIgnoreCase(name) || "Chat".equalsIgnoreCase(name)
                    || "New Chat".equalsIgnoreCase(name)) {
                defaultName = true;
            }

            // For example, an archived board named "New Chat" with 6 members gets a generated
            // name, while an unarchived one keeps "New Chat".
            if (TextUtils.isEmpty(name) || (board.isArchived() && (defaultName || board.getMemberCount() <= 2L))) {
                name = getGroupChatName(board.getMembers());
            }
        }

        return name;
    }

    /**
     * Name to show for the binder; see getBoardTitle.
     */
    public static String getBoardName(BoardState board) {
        return getBoardTitle(board);
    }

    /**
     * Name to show for a user or group; see getContactName.
     */
    public static String getUserName(GroupInfo user) {
        return getContactName(user);
    }

    /**
     * Null or empty input is rejected before the Android EMAIL_ADDRESS pattern, and matches()
     * requires the pattern to cover the whole sequence.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * The checks run in order, so an empty category gets the default-category string even when it
     * is also selected; a null category gives an empty string.
     */
    public static final String getCategoryName(CategoryEntry category) {
        String name;
        if (category == null) {
            name = "";
        } else if (category.isEmpty()) {
            name = BinderApplicationDelegate
                    .getString(R.string.Default_Category);
        } else if (category.isSelected()) {
            name = BinderApplicationDelegate
                    .getString(R.string.Business_Library);
        } else {
            name = category.getCategoryName();
        }

        return name;
    }

    //****************************************************************************************************************************
    //
    // Board-related
    //
    //****************************************************************************************************************************

    /**
     * 当前用户是否为所有者
     *
     * @param board
     * @return true, if the board is ready; false, otherwise
     */
    public static boolean isBoardReady(BoardState board) {
        // A null board counts as not ready.
        boolean result = false;

        if (board != null) {
            result = board.isCurrentUserOwner();  //user is owner
        }

        return result;
    }

    /**
     * 当前用户为所有者且会议未开始、未过期
     *
     * @param board
     * @return true, if the board is ongoing; false, otherwise
     */
    public static boolean isBoardOngoing(BoardState board) {
        // All four checks must hold. isScheduledLater looks at the session end time, so an owned
        // board that is not started stays ongoing until its end time passes.
        return (board != null && board.isCurrentUserOwner() && !board.isStarted() && isScheduledLater(board));
    }

    /**
     * 会议已开始，或在30分钟内即将开始
     *
     * @param board
     * @return true, if the meeting time is up; false, otherwise
     */
    public static boolean isUpcomingMeeting(BoardState board) {
        boolean result = false;

        if (board != null) {
            // A started board is upcoming whatever its times are and whatever the user's role is.
            if (board.isStarted()) {  //started
                result = true;
            } else if (!board.isEnded()) {  //not ended
                // Both times are compared against System.currentTimeMillis(), so they are taken as
                // epoch milliseconds.
                long startTime = board.getSessionStartTime();
                long endTime = board.getSessionEndTime();
                long now = System.currentTimeMillis();

                // starts within 30 minutes and has not ended yet
                boolean scheduled = startTime - now <= 1800000L && endTime > now;

                // Worked case: a start 20 minutes away gives a difference of 1,200,000, which
                // passes, while a start 40 minutes away gives 2,400,000, which fails. A start
                // already in the past gives a negative difference and passes while the end is
                // still ahead.
                if (scheduled) {
                    // Owners and members still in the invited state get false here even when the
                    // time window matches.
                    boolean meeting =
                            !board.isCurrentUserOwner() && board
                                    .getMemberRole() != BoardInvitedState.BOARD_INVITED;

                    if (meeting) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * 收到邀请但未开始会议
     *
     * @param board
     * @return true, if the board is ongoing; false, otherwise
     */
    public static boolean isBoardInvited(BoardState board) {
        // An invitation counts only while the session end time is still in the future.
        return (board != null && board.getMemberRole() == BoardInvitedState.BOARD_INVITED && isScheduledLater(board));
    }

    /**
     * 手动创建且会议未开始
     *
     * @param board
     * @return true, if the meeting is in progress; false, otherwise
     */
    public static boolean isMeetingInProgress(BoardState board) {
        // Gives the same answer as isBoardOngoing, apart from the instant each one reads the
        // clock, because isScheduledLater also just tests end time > now.
        return (board != null && board.isCurrentUserOwner() && !board.isStarted() && board.getSessionEndTime() > System.currentTimeMillis());
    }

    /**
     * 会议安排时间在当前实际之后
     *
     * @param board
     * @return true, if the meeting is scheduled for later; false, otherwise
     */
    public static boolean isScheduledLater(BoardState board) {
        // An end time exactly equal to now compares as 0 and counts as not later.
        return (board != null && new Date(board.getSessionEndTime()).compareTo(new Date()) > 0);
    }

    /**
     * Only lengths 8, 9 and 10 are split. Any other length, including text with spaces or signs,
     * comes back unchanged, and null or empty becomes "".
     */
    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            number = "";
        } else if (number.length() == 8) {
            // For example, "12345678" becomes "123 456 78" and a 9-digit "123456789" becomes "123
            // 456 789".
            number = String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6), number.substring(6));
        } else if (number.length() == 9) {
            number = String.format("%s %s %s", number.substring(0, 3), number.substring(3, 6), number.substring(6));
        } else if (number.length() == 10) {
            // For example, "1234567890" becomes "123 4567 890"; the middle group is four
            // characters here.
            number = String.format("%s %s %s", number.substring(0, 3), number.substring(3, 7), number.substring(7));
        }
        return number;
    }

    /**
     * Keeps only the characters Character.isDigit accepts, which includes non-ASCII digits; "+1
     * (555) 010" gives "1555010".
     */
    public static String getDigits(Editable editable) {
        StringBuffer digits = new StringBuffer();
        int length = editable.length();
        for (int i = 0; i < length; i++) {
            char ch = editable.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
        }
        return digits.toString();
    }

    /**
     * 按 3-3-N 的格式在号码中插入空格，遇到非法字符时恢复原文本
     *
     * @param editable
     */
    public static void formatPhoneNumber(Editable editable) {
        // Text of three characters or fewer is left as it is, spaces included.
        int length = editable.length();
        if (length > 3) {
            // This is the text put back whenever a character other than a digit, or a '+' in first
            // place, is met.
            CharSequence original = editable.subSequence(0, length);
            // Stripping spaces first means the spacing is always recomputed from the digits, so
            // running again on "123 456" gives "123 456" again.
            removeSpaces(editable);
            int newLength = editable.length();
            // The digit rule records at most two positions, before the 4th and the 7th digit, so
            // three slots are enough.
            int[] spacePositions = new int[3];
            int i = 0;
            int digitCount = 0;
            // State 1 marks the start or a preceding digit, 2 a leading '+', and 4 a preceding
            // space.
            int state = 1;
            int spaceCount = 0;
            while (i < newLength) {
                int nextSpaceCount;
                switch (editable.charAt(i)) {
                    case ' ':
                        nextSpaceCount = spaceCount;
                        state = 4;
                        break;
                    // '+' is accepted only at index 0; anywhere else it falls through to default
                    // and restores the text.
                    case '+':
                        if (i == 0) {
                            nextSpaceCount = spaceCount;
                            state = 2;
                            break;
                        }
                    default: {
                        // Any other character restores the text as it was before the call and
                        // returns, so no half-formatted text is left behind.
                        editable.replace(0, newLength, original);
                        return;
                    }
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        // A digit right after the leading '+' also restores, so text such as
                        // "+1234" comes back unchanged.
                        if (state == 2) {
                            editable.replace(0, newLength, original);
                            return;
                        }
                        if (state == 3) {
                            nextSpaceCount = spaceCount + 1;
                            spacePositions[spaceCount] = i;
                        } else if (state != 4 && (digitCount == 3 || digitCount == 6)) {
                            nextSpaceCount = spaceCount + 1;
                            spacePositions[spaceCount] = i;
                        } else {
                            nextSpaceCount = spaceCount;
                        }
                        digitCount++;
                        state = 1;
                        break;
                }
                i++;
                spaceCount = nextSpaceCount;
            }
            // Each earlier insertion shifts later indexes right by one, hence position + k:
            // "1234567890" becomes "123 4567890" and then "123 456 7890".
            for (int k = 0; k < spaceCount; k++) {
                int position = spacePositions[k];
                editable.replace(position + k, position + k, " ");
            }
            // Trims any spaces left at the end, one character at a time from the back.
            for (int end = editable.length(); end > 0 && editable.charAt(end - 1) == ' '; end--) {
                editable.delete(end - 1, end);
            }
        }
    }

    /**
     * After a delete the index stays put, because the next character has moved into slot i; this
     * way two spaces in a row are both removed.
     */
    private static void removeSpaces(Editable editable) {
        int i = 0;
        while (i < editable.length()) {
            if (editable.charAt(i) == ' ') {
                editable.delete(i, i + 1);
                continue;
            }
            i++;
        }
    }

    /**
     * False for a null page or a null type, and for note, audio, URL, video and desktop-share
     * pages; any other type, such as web or whiteboard, is editable.
     */
    public static boolean isEditablePage(PageItem page) {
        boolean result = false;
        if (page != null) {
            PageType pageType = page.getPageType();
            if (pageType != null) {
                result = !(pageType == PageType.PAGE_TYPE_NOTE || pageType == PageType.PAGE_TYPE_AUDIO
                        || pageType == PageType.PAGE_TYPE_URL || pageType == PageType.PAGE_TYPE_VIDEO
                        || pageType == PageType.PAGE_TYPE_DESKTOPSHARE);
            }
        }
        return result;
    }

    /**
     * Same exclusions as isEditablePage, with web pages also excluded.
     */
    public static boolean isAnnotatablePage(PageItem page) {
        boolean result = false;
        if (page != null) {
            PageType pageType = page.getPageType();
            if (pageType != null) {
                result = !(pageType == PageType.PAGE_TYPE_NOTE || pageType == PageType.PAGE_TYPE_AUDIO
                        || pageType == PageType.PAGE_TYPE_URL || pageType == PageType.PAGE_TYPE_WEB
                        || pageType == PageType.PAGE_TYPE_VIDEO
                        || pageType == PageType.PAGE_TYPE_DESKTOPSHARE);
            }
        }
        return result;
    }

    /**
     * Same exclusions as isAnnotatablePage, with whiteboard pages also excluded, so types such as
     * image and PDF still pass.
     */
    public static boolean isDocumentPage(PageItem page) {
        boolean result = false;
        if (page != null) {
            PageType pageType = page.getPageType();
            if (pageType != null) {
                result = !(pageType == PageType.PAGE_TYPE_NOTE || pageType == PageType.PAGE_TYPE_WHITEBOARD
                        || pageType == PageType.PAGE_TYPE_AUDIO || pageType == PageType.PAGE_TYPE_URL
                        || pageType == PageType.PAGE_TYPE_WEB || pageType == PageType.PAGE_TYPE_VIDEO
                        || pageType == PageType.PAGE_TYPE_DESKTOPSHARE);
            }
        }
        return result;
    }

    /**
     * 获得姓名
     *
     * @param group
     * @return
     */
    public static String getContactName(GroupInfo group) {
        // Takes the first non-empty value among team id, team name, avatar URL and owner id, in
        // that order. The result is never null.
        String name = "";

        if (group == null) {
            return name;
        }

        name = group.getTeamId();

        if (TextUtils.isEmpty(name)) {
            name = group.getTeamName();
        }

        if (TextUtils.isEmpty(name)) {
            name = group.getAvatarUrl();
        }

        if (TextUtils.isEmpty(name)) {
            name = group.getOwnerId();
        }

        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        return name;
    }

    /**
     * 获得姓名
     *
     * @param member
     * @return
     */
    public static String getMemberName(Member member) {
        // Group members are named by their group's group name. Every other member is cast to
        // GroupInfo and named through getContactName, so such a member must be a GroupInfo or the
        // cast throws ClassCastException.
        String name = "";

        if (member == null) {
            return name;
        }

        if (member.isGroup()) {
            name = member.getGroup().getGroupName();
        } else {
            name = getContactName((GroupInfo) member);
        }

        return name;
    }

    /**
     * 获得图片地址
     *
     * @param feed
     * @return
     */
    public static String getFeedItemName(FeedItem feed) {
        // The result is the first non-empty value among the small, medium and large image URLs,
        // the icon URL, and then the member's name, ending on "".
        String name = "";

        if (feed == null) {
            return name;
        }

        name = feed.getSmallImageUrl();

        if (TextUtils.isEmpty(name)) {
            name = feed.getMediumImageUrl();
        }

        if (TextUtils.isEmpty(name)) {
            name = feed.getLargeImageUrl();
        }

        if (TextUtils.isEmpty(name)) {
            name = feed.getIconUrl();
        }

        // none of those set: the name of the feed's member
        if (TextUtils.isEmpty(name) && feed.getMember() != null) {
            name = feed.getMember().getName();
        }

        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        return name;
    }

    /**
     * Display name of the user who made the feed; empty when it is unknown.
     */
    public static String getActorName(FeedItem feed) {
        // A null feed, a null member or a null display name all give ""; an empty display name is
        // passed through as it is.
        Member actor = feed != null ? feed.getMember() : null;
        String name = actor != null ? actor.getDisplayName() : null;
        return name != null ? name : "";
    }

    /**
     * 获得被分配者姓名
     *
     * @param feed
     * @return
     */
    public static String getAssigneeName(FeedItem feed) {
        // The attachment's display name is used whenever hasDisplayName is true, even if it is
        // empty; otherwise getMemberName decides. With no attachment the result is "", which
        // getFeedActionText shows as a removed assignee.
        String name = "";

        if (feed == null) {
            return name;
        }

        Member group = feed.getAttachment();
        if (group != null) {
            if (group.hasDisplayName()) {
                name = group.getDisplayName();
            } else {
                name = getMemberName(group);
            }
        }

        return name;
    }

    /**
     * 获得所有人的姓名
     *
     * @param feed
     * @return
     */
    public static List<String> getMemberNames(FeedItem feed) {
        // Each member without a display name is cast to GroupInfo for getContactName. Names that
        // come out empty are skipped, so the list can be shorter than the attachments.
        List<String> names = new ArrayList<>();

        if (feed == null) {
            return names;
        }

        List<Member> members = feed.getAttachments();

        if (members != null) {
            for (Member member : members) {
                if (member != null) {
                    String name = null;

                    if (member.hasDisplayName()) {
                        name = member.getDisplayName();
                    } else {
                        name = getContactName((GroupInfo) member);
                    }

                    if (!TextUtils.isEmpty(name)) {
                        names.add(name);
                    }
                }
            }
        }

        return names;
    }

    /**
     * 创建与页面尺寸相符的白色占位图
     *
     * @param page
     * @return
     */
    public static Drawable createPageThumbnail(PageItem page) {
        // A null page gives null. Width comes from getPageSize and height from getPageTimestamp,
        // both cast to int, and when either is zero or negative no intrinsic size is set here.
        ShapeDrawable d = null;

        if (page == null) {
            return d;
        }

        d = new ShapeDrawable(new RectShape());
        // An empty Rect gives zero padding on every side.
        d.setPadding(new Rect());

        int w = (int) page.getPageSize();
        int h = (int) page.getPageTimestamp();

        if (h > 0 && w > 0) {
            // Index 0 of thumbnailSize is used as the box width and index 1 as the box height. A
            // page smaller than the box on both axes keeps its own size.
            if (h < DisplayConstants.thumbnailSize[1] && w < DisplayConstants.thumbnailSize[0]) {
                d.setIntrinsicWidth(w);
                d.setIntrinsicHeight(h);
            } else if ((long) h * DisplayConstants.thumbnailSize[0] > (long) w * DisplayConstants.thumbnailSize[1]) {
                d.setIntrinsicWidth((w * DisplayConstants.thumbnailSize[1] / h));
                d.setIntrinsicHeight(DisplayConstants.thumbnailSize[1]);
            } else {
                d.setIntrinsicWidth(DisplayConstants.thumbnailSize[0]);
                d.setIntrinsicHeight(h * DisplayConstants.thumbnailSize[0] / w);
            }
        }

        d.getPaint().setColor(android.graphics.Color.WHITE);

        return d;
    }

    /**
     * Maps to-do feed types to a localized action phrase. A null type and every type not listed
     * give ""; the feed itself must not be null, or getFeedType throws.
     */
    public static String getFeedActionText(
            FeedItem feed) {

        String text = "";
        FeedType feedType = feed.getFeedType();

        if (feedType != null) {
            switch (feedType) {
                case FEED_TODO_DUE_DATE: {
                    // The first page item only decides whether any text is built. The date comes
                    // from the first to-do of the feed entry's board and is formatted relative to
                    // now by AndroidUtils.
                    BoardItem item = feed.getFirstPageItem();

                    if (item != null) {
                        // The due date is the one this feed set, not the to-do's date now.
                        String dueDate = AndroidUtils.formatRelativeDate(
                                BinderApplicationDelegate.getContext(), feed.getEntry().getBoard().getTodos(0).getDueDate());
                        text =
                                BinderApplicationDelegate
                                        .getFormattedString(R.string.set_due_date, new Object[]{dueDate});
                    }
                }
                break;

                case FEED_TODO_CREATE:
                case FEED_TODO_CREATE_WITH_RESOURCE:
                    text = BinderApplicationDelegate.getString(R.string.created_this_to_do);
                    break;

                case FEED_TODO_UPDATE:
                    text = BinderApplicationDelegate.getString(R.string.updated_this_to_do);
                    break;

                case FEED_TODO_DELETE:
                    text = BinderApplicationDelegate.getString(R.string.deleted_this_to_do);
                    break;

                case FEED_TODO_ASSIGN: {
                    // An empty name, from no attachment or a nameless one, selects the removal
                    // phrase instead of the assigned-to text.
                    String assigneeName = BinderUtils.getAssigneeName(feed);
                    if (TextUtils.isEmpty(assigneeName)) {
                        text = BinderApplicationDelegate.getString(R.string.removed_the_assignee);
                    } else {
                        text = BinderApplicationDelegate.getFormattedString(R.string.assigned_to,
                                new Object[]{assigneeName});
                    }
                }
                break;

                // Attachment changes reuse the same updated-this-to-do text as FEED_TODO_UPDATE.
                case FEED_TODO_ATTACHMENT:
                    text = BinderApplicationDelegate.getString(R.string.updated_this_to_do);
                    break;

                case FEED_TODO_COMPLETE:
                    text = BinderApplicationDelegate.getString(R.string.completed_this_to_do);
                    break;

                case FEED_TODO_REOPEN:
                    text = BinderApplicationDelegate.getString(R.string.reopened_this_to_do);
                    break;

                default:
                    break;
            }
        }

        return text;
    }

    /**
     * A null list gives the Group Chat string. A single member is named only when it is the
     * current user, and longer lists join the other members' names with ", ".
     */
    private static String getGroupChatName(List<Member> members) {
        String groupChatName = "";
        if (members == null) {
            groupChatName = BinderApplicationDelegate.getString(R.string.Group_Chat);
        } else if (members.size() == 1) {
            Member member = members.get(0);
            if (member != null) {
                if (member.isCurrentUser()) {
                    groupChatName = getMemberName(member);
                }
            }
        } else {
            // index counts appended names, not members seen, so current-user entries do not use up
            // a slot.
            int index = 0;
            for (Member member : members) {
                if (member != null) {
                    String memberName = getMemberName(member);
                    if (!member.isCurrentUser()) {
                        if (TextUtils.isEmpty(groupChatName)) {
                            groupChatName = String.format("%s", memberName);
                        } else {
                            groupChatName =
                                    String.format("%s, %s", groupChatName, memberName);
                        }
                        index++;
                    }
                    // The break comes after the fourth appended name, so at most four appear;
                    // members A (current user), B, C, D, E and F give "B, C, D, E".
                    if (index > 3) {
                        break;
                    }
                }
            }
        }
        // An empty result from any branch, including an empty list or a lone member who is not the
        // current user, ends on the Group Chat string.
        if (TextUtils.isEmpty(groupChatName)) {
            groupChatName = BinderApplicationDelegate.getString(R.string.Group_Chat);
        }

        return groupChatName;
    }

    /**
     * Web and note pages both map to the Note string. Types not listed, such as audio and desktop
     * share, give "" just like a null page.
     */
    public static String getPageTypeLabel(PageItem page) {
        String type = "";
        if (page == null) {
            return type;
        }

        PageType pageType = page.getPageType();
        if (pageType == PageType.PAGE_TYPE_URL) {
            type = BinderApplicationDelegate.getString(R.string.Web_Page);
        } else if (pageType == PageType.PAGE_TYPE_WHITEBOARD) {
            type = BinderApplicationDelegate.getString(R.string.Whiteboard);
        } else if (pageType == PageType.PAGE_TYPE_WEB) {
            type = BinderApplicationDelegate.getString(R.string.Note);
        } else if (pageType == PageType.PAGE_TYPE_IMAGE) {
            type = BinderApplicationDelegate.getString(R.string.Image_File);
        } else if (pageType == PageType.PAGE_TYPE_VIDEO) {
            type = BinderApplicationDelegate.getString(R.string.Video_File);
        } else if (pageType == PageType.PAGE_TYPE_PDF) {
            type = BinderApplicationDelegate.getString(R.string.PDF_File);
        } else if (pageType == PageType.PAGE_TYPE_NOTE) {
            type = BinderApplicationDelegate.getString(R.string.Note);
        }

        return type;
    }

    public static String getPageName(PageItem page) {
        String pageName = null;

        // Files (page groups) are named by their group's name, and other pages by their label. The
        // result is never null.
        if (page instanceof PageGroupItem) {
            PageGroupItem overlayPage = (PageGroupItem) page;
            pageName = overlayPage.getPageGroupName();
        } else if (page != null) {
            pageName = page.getPageLabel();
        }

        if (pageName == null) {
            pageName = "";
        }
        return pageName;
    }

    /**
     * 获得文档路径
     *
     * @param feed
     * @return
     */
    public static String getFolderPath(FeedItem feed) {
        // Each non-empty folder name gets a leading slash and one slash closes the path, so ["a",
        // "", "b"] gives "/a/b/". A null feed, a null list or a list with no non-empty names gives
        // null, not "".
        String path = null;

        if (feed != null) {
            StringBuffer result = null;
            List<String> list = feed.getFolderPath();
            if (list != null) {
                result = null;
                for (String folder : list) {
                    if (!TextUtils.isEmpty(folder)) {
                        if (result == null) {
                            result = new StringBuffer(String.format("/%s", folder));
                        } else {
                            result.append(String.format("/%s",
                                    folder));
                        }
                    }
                }
                // The closing slash is added only once some folder has been appended.
                if (result != null && result.length() > 0) {
                    result.append("/");
                }

            }
            if (result != null) {
                path = result.toString();
            }
        }

        return path;
    }

    /**
     * A null page or a null element list counts the same as an empty one.
     */
    public static boolean hasEntries(BasePage basePage) {
        return basePage != null && basePage.getElements() != null
                && basePage.getElements().size() > 0;
    }

    /**
     * Feeds that are not page-create, and feeds with only a first resource item but no current
     * resource, keep INVALID. With neither a current resource nor a first resource item, the
     * result is ADD_PAGE. A current resource is judged by its file as an image, a non-viewable
     * file or a viewable file.
     */
    public static PagesCreateStatus getPagesCreateStatus(FeedItem feed) {
        PagesCreateStatus status = PagesCreateStatus.FEED_PAGES_CREATE_INVALID;
        if (feed != null && feed.getFeedType() == FeedType.FEED_PAGES_CREATE) {
            if (feed.getCurrentResource() == null && feed.getFirstResourceItem() == null) {
                status = PagesCreateStatus.FEED_PAGES_CREATE_ADD_PAGE;
            } else if (feed.getCurrentResource() != null) {
                FileInfo file = feed.getCurrentResource();
                BoardResourceStatus state = file.getResourceStatus();
                // The image test takes the extension, while the viewable test below takes the
                // whole file name.
                String ext = MimeTypes.getExtension(file.getFileName());
                if (MimeTypes.isImageFile(ext)) {
                    // For an image with no first resource item on a board with pages, an existing
                    // first board page means convert-failed. A null first page means
                    // convert-failed only when the status says so, and transferring otherwise. Any
                    // other image case is ADD_PAGE.
                    if (feed.getFirstResourceItem() == null
                            && feed.getEntry().getBoard().getPagesCount() != 0) {
                        if (feed.getEntry().getBoard().getPages(0) != null) {
                            status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                        } else {
                            if (BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED == state) {
                                status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                            } else {
                                status = PagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERING;
                            }
                        }
                    } else {
                        status = PagesCreateStatus.FEED_PAGES_CREATE_ADD_PAGE;
                    }
                } else if (!MimeTypes.isViewableFile(file.getFileName())) {
                    // Non-viewable files are judged only by bytes transferred: 0 means still
                    // transferring, and any other amount means transferred.
                    if (file.getTransferredSize() == 0L) {
                        status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                    } else {
                        status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                    }
                } else {
                    // For viewable files, a convert-failed status takes priority. Converted or
                    // converting counts as transferred only when the page count is positive and
                    // equals the resource item count, as in 5 of 5; 3 of 5, 0 of 0 and any other
                    // status stay transferring.
                    if (BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERT_FAILED == state) {
                        status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED;
                    } else if (BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED == state
                            || BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING == state) {
                        int page_count = feed.getResourcePageCount();
                        if (page_count > 0 && page_count == feed.getResourceItems().size()) {
                            status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED;
                        } else {
                            status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                        }
                    } else {
                        status = PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING;
                    }
                }
            }
        }

        return status;
    }

    /**
     * 确认是否有某人
     *
     * @param board
     * @param targetGroupId
     * @return
     */
    public static boolean containsMember(BoardState board, String targetGroupId) {
        // Compares each member group's id with targetGroupId through TextUtils.equals and stops at
        // the first match; a null board or an empty id gives false.
        boolean result = false;

        if (board == null || TextUtils.isEmpty(targetGroupId)) {
            return result;
        }

        List<GroupWrapper> groupList = board.getMemberGroups();
        if (groupList != null && !groupList.isEmpty()) {
            for (GroupWrapper group : groupList) {
                if (group != null && TextUtils.equals(group.getGroupId(), targetGroupId)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public static boolean isUrlPageFeed(FeedItem feed) {
        boolean isUrl = false;

        if (feed != null) {
            PageItem item = null;

            // The feed qualifies when either its own type or its effective type is page-create.
            if (feed.getFeedType() == FeedType.FEED_PAGES_CREATE
                    || feed.getEffectiveFeedType() == FeedType.FEED_PAGES_CREATE) {
                // The page checked is the first resource item, or else the first entry of the
                // resource items.
                item = feed.getFirstResourceItem(); //preferred
                if (item == null) {
                    List<PageItem> items = feed.getResourceItems();
                    if (items != null && !items.isEmpty()) {
                        item = items.get(0);
                    }
                }
            }

            isUrl = (item != null && item.getPageType() == PageType.PAGE_TYPE_URL);
        }

        return isUrl;
    }

    public static String getPageUrl(FeedItem feed) {
        // Picks the page the same way as isUrlPageFeed, but unlike that method it needs a non-null
        // feed. For a URL page it returns the page's getPageOwnerId value; otherwise it returns
        // "".
        if (feed.getFeedType() == FeedType.FEED_PAGES_CREATE
                || feed.getEffectiveFeedType() == FeedType.FEED_PAGES_CREATE) {
            PageItem item = feed.getFirstResourceItem(); //preferred
            if (item == null) {
                List<PageItem> items = feed.getResourceItems();
                if (items != null && !items.isEmpty()) {
                    item = items.get(0);
                }
            }

            if (item != null && item.getPageType() == PageType.PAGE_TYPE_URL) {
                return item.getPageOwnerId();
            }
        }

        return "";
    }

    /**
     * 统计所有课件中的条目总数
     *
     * @return count of attachments
     */
    public static int countAttachments() {
        // Adds up the filtered item counts of all pending entries in the BinderModel service. A
        // missing service, a null list or null boards contribute nothing, so the result can be 0.
        int total = 0;
        AbstractDataStore service = BinderModel.getInstance().getService();
        if (service != null) {
            List<BoardState> boards = service.getPendingEntries();
            if (boards != null) {
                for (BoardState board : boards) {
                    if (board != null) {
                        List<BoardItem> items = board.getFilteredItems();
                        if (items != null) {
                            total += items.size();
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * 统计有效的课件，存在并且至少被看过一次
     *
     * @return the valid boards
     */
    public static List<BoardState> getNonEmptyBoards() {
        // Keeps pending entries whose page-view count is above zero, in the service's order. The
        // list is always new and is empty when there is no service or list.
        List<BoardState> validBoards = new ArrayList<>();
        AbstractDataStore service = BinderModel.getInstance().getService();
        if (service != null) {
            List<BoardState> boards = service.getPendingEntries();
            if (boards != null) {
                for (BoardState board : boards) {
                    if (board != null && board.getPageViews() > 0L) {
                        validBoards.add(board);
                    }
                }
            }
        }
        return validBoards;
    }

}
