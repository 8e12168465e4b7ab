/*
 * Binds a list of chat feed items to Android row views. Each FeedItem's numeric type, split by
 * whether it is the user's own feed, selects one of 36 view types. newView inflates the matching
 * layout and caches its child views in a ViewHolder, and bindView fills those views through a
 * per-type bind method. Most clickable child views carry their FeedItem as the view tag, so
 * onClick and onLongClick can turn a view id into a ChatAction and pass it to the ChatListener,
 * which also supplies the current BinderSession and drives audio progress. Timestamp headers read
 * dateSeparators, so updateDateSeparators must rebuild it after the items change and before rows
 * are bound.
 */
package com.belrazo.binder.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter3;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes.AccessLevel;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BinderTypes.SessionState;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.GroupInfo;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.DurationFormatter;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.ViewRecycler;
import com.belrazo.binder.widget.MXAvatarImageView;
import com.belrazo.jhk.R;
import com.belrazo.proto.BelrazoMessages.FileInfo;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The adapter registers itself as the click and long-click listener on child views in newView, so
 * every tap on a row control arrives in onClick or onLongClick and is told apart by view id.
 */
public class ChatListViewAdapter extends BaseListAdapter3<FeedItem> implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Formats audio durations given in seconds. For example, 12340 ms becomes 12340 / 1000f =
     * 12.34, which prints as "12.3s", and 500 ms prints as "0.5s". The "#0" part keeps at least
     * one integer digit, so zero prints as "0.0s". The same instance is shared by every adapter.
     */
    public final static DecimalFormat SECONDS_FORMAT = new DecimalFormat("#0.0s");
    private final static Logger LOG = LoggerFactory.getLogger(ChatListViewAdapter.class);
    /**
     * Holds one flag per row, indexed by list position, that tells whether the row shows its
     * timestamp header. updateDateSeparators rebuilds it and bindTimeStamp reads it. The flags go
     * stale when items change until updateDateSeparators runs again.
     */
    private List<Boolean> dateSeparators;
    /**
     * Receives every row action, supplies the BinderSession and drives audio progress. It may be
     * null after clearListener or before setListener, and each use in this class checks for null
     * first.
     */
    private ChatListener listener;
    /**
     * Turns BB-code rich text into HTML for bindTextMessage. One processor is created per adapter
     * and reused for every rich-text row.
     */
    private org.kefirsf.bb.TextProcessor textFormatter = org.kefirsf.bb.BBProcessorFactory.getInstance().create();

    /**
     * Caches the child views of one row so binding does not repeat findViewById. newView fills
     * only the fields its layout provides, and the rest stay null. Most bind methods test a field
     * for null before using it. The few that do not, such as picture in bindPageThumb or
     * bottomButtons in bindComment, depend on being called only for row types whose layout has
     * that view.
     */
    public static class ViewHolder {
        public View slideUpCancel;// slide up to cancel
        public ImageView commentButton;
        public ImageView annotateButton;
        public ImageView extraButton;
        public ImageView videoPlayButton;
        public LinearLayout bottomButtons;
        public ViewGroup infoContainer;
        public ImageView playButton;
        public ImageView pageIndicator;
        public MXAvatarImageView avatar;
        public TextView timeStamp;
        public TextView timerText;
        public ProgressBar audioProgress;
        public ProgressBar sendingProgress;
        public ProgressBar uploadingProgress;
        public TextView primaryText;
        public TextView actorName;
        public ImageView picture;
        public TextView commentText;
        public ImageView optionButton;
        public ImageView noteButton;
        public TextView commentCount;
        public TextView scheduledTime;
        public ImageView emailAttachmentDropdown;
        public ViewGroup attachmentLayout;
        public TextView activities;
        public Button actionButton;
        public ImageView pinIcon;
        public ImageView favoriteIcon;
        public TextView allPinnedItems;
        public TodoContent todoContent;
        public TodoActionContent todoAction;
        public TextView subText;
        public TextView dueDate;
        public View dueDateContainer;
        public ImageView editButton;
        public TextView addMembers;
        public TextView addService;
        public TextView emailToBinder;
        public TextView topicTitle;
        public TextView description;
        public View separator;
        /**
         * Appears in pinned-item rows only. It is made visible only when the pinned comment is a
         * voice comment.
         */
        public ViewGroup audioContent;
        public LinearLayout pinContainer;
        public TextView pinTitle;
        public TextView pinSubtitle;
        public TextView pinContent;
        /**
         * Appears in pinned-item rows only. It wraps the thumbnail of a pinned file and is shown
         * only when the file has a page.
         */
        public ViewGroup picContainer;
        public LinearLayout todoContainer;
    }

    public static enum ChatAction {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        EXTRA,
        PAGE,
        ANNOTATE,
        EDIT,
        COMMENT,
        SHARE,
        EMAIL_RESOURCE,/* get email data */
        EMAIL_RESOURCE_SHARE,/* email data share */
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        TODO_LONG,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        SHOW_MEET_INFO,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        ALL_PINNED_ITEMS,
        UNFAVORITE
    }

    /**
     * Stored as the feed's state object and read by the audio, audio-comment and video binders.
     * The audio binders treat a null state as NORMAL, and bindVideo only checks whether the state
     * is PLAYING.
     */
    public static enum AudioState {
        NORMAL,
        DOWNLOAD,
        PLAYING,
        RECORDING
    }

    /**
     * Selects which rows the adapter keeps. setFilter turns it into the string key that
     * matchesFilter tests.
     */
    public static enum ChatFilter {
        NONE,
        CHAT
    }

    /**
     * Supplies this adapter with everything outside the list. That covers action handling, the
     * current binder session for the topic header and to-do activity counts, and live audio
     * progress for rows that are playing or recording.
     */
    public static interface ChatListener {

        /**
         * The feedObject argument is null for the to-do actions, the beginning-of-conversation
         * actions and ALL_PINNED_ITEMS. The sender view is null for the email attachment actions,
         * which come from onRowClick and onRowActionClick.
         */
        void onAction(ChatAction action, FeedItem feedObject, View sender, Object extra);

        /**
         * May return null. The callers then fall back to a display name built from a null session
         * and skip the add-members and activity-count logic.
         */
        BinderSession getBinder();

        /**
         * Called with forceStop set to false for rows in PLAYING or RECORDING state. The text view
         * argument is timerText for audio comments and primaryText for audio messages and pinned
         * voice comments. The progress bar's tag is set to the feed just before the call.
         */
        void bindAudioProgress(ProgressBar pb, TextView tv, boolean forceStop);
    }

    /**
     * Starts with an empty separator list, so no timestamp header is shown until
     * updateDateSeparators runs.
     */
    public ChatListViewAdapter(Context context) {
        super(context);
        dateSeparators = new ArrayList<Boolean>();
    }

    /**
     * Replaces any earlier listener. Only one listener is held at a time.
     */
    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the item at position index of the unfiltered list (clamped to its bounds). The rows
     * shown still follow getComparator() when it gives an order.
     */
    public void insert(FeedItem item, int index) {
        // Works on a copy of originalItems and passes the whole list to setItems, so originalItems
        // itself is never edited in place.
        List<FeedItem> all = new ArrayList<FeedItem>(originalItems);
        // Clamps the index into the range 0 to size. For example, with 4 items, an index of -3
        // inserts at the front and an index of 10 appends at position 4.
        all.add(Math.max(0, Math.min(index, all.size())), item);
        setItems(all);
    }

    /**
     * After this call, clicks, long clicks and audio progress requests are dropped, and the topic
     * header and to-do rows bind without a binder session.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Computes which rows show a timestamp, walking from the last row toward the first. The anchor
     * starts as the last row's time and stays fixed while rows fall within five minutes of it. A
     * row whose time is more than five minutes before the anchor becomes the new anchor, and the
     * row just after it shows a header. For example, with times of 0, 4, 8 and 12 minutes, the
     * anchor is 12, so 8 is within range and 4 is not; the anchor moves to 4, and 0 is within
     * range. The flags come out as true, false, true, false.
     */
    public void updateDateSeparators() {
        dateSeparators.clear();
        // An empty list leaves the flags empty, and bindTimeStamp then leaves every timestamp view
        // untouched.
        if (getCount() > 0) {
            FeedItem lastFeedItem = getItem(getCount() - 1);
            com.belrazo.binder.board.FeedItem lastFeed = lastFeedItem.getFeed();
            // When the last row has no feed, Long.MAX_VALUE makes the first real timestamp more
            // than five minutes older than the anchor, so that comparison is marked true.
            long lastStamp = lastFeed != null ? lastFeed.getTimestamp() : Long.MAX_VALUE;
            // Each flag is inserted at index 0, so the flag computed for row i ends up at position
            // i + 1 once the leading true is added. The header therefore appears on the row that
            // follows the gap.
            for (int i = getCount() - 2; i >= 0; --i) {
                FeedItem feedObject = getItem(i);
                com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
                // type 16 is the unread message line
                if (feed == null || feedObject == null || feedObject.getType() == 16) {
                    // Unread-line rows and rows without a feed get no header. They also leave the
                    // anchor unchanged, so the gap is measured across them.
                    dateSeparators.add(0, false);
                    continue;
                }
                long stamp = feed.getTimestamp();
                // 5 * 60 * 1000 = 300000 ms, which is five minutes. A gap of exactly five minutes
                // does not start a new group.
                if (lastStamp - stamp > 5 * 60 * 1000) {
                    dateSeparators.add(0, true);
                } else {
                    dateSeparators.add(0, false);
                    // Copying the anchor back keeps it at the newest message of the current group.
                    // Spacing is therefore measured from that group's start and not between
                    // neighbours, so a steady stream of messages four minutes apart still gets a
                    // header every few messages.
                    stamp = lastStamp;
                }
                lastStamp = stamp;
            }
            // Position 0 has no earlier row to compare with, so it always gets a header. Once
            // added, the list has one flag per row.
            dateSeparators.add(0, true); // show the first message as
                                         // separator
        }
    }

    @Override
    protected Comparator<? super FeedItem> getComparator() {
        // A null comparator means no ordering is supplied for the rows.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable: inserting a row shifts the id of
        // every row after it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item type gets two view types: an even one for the user's own feed and an odd one
        // for others. For example, a file row (type 4) from someone else gives 4 * 2 + 1 = 9, and
        // the user's own gives 8. The unread line (type 16) always gives 32 because it has only
        // one layout.
        FeedItem feedObject = getItem(position);
        if (feedObject == null) {
            // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE, so a null row's view is not recycled.
            return -1;
        } else {
            int key = (feedObject.getType() != 16 && !feedObject.isMyFeed() ? 1 : 0);
            return feedObject.getType() * 2 + key;
        }
    }

    @Override
    public int getViewTypeCount() {
        // The highest item type handled is 17, and 17 * 2 + 1 = 35, so view types 0 to 35 need 36
        // slots. A new item type above 17 would need this count raised.
        return 36;
    }

    @Override
    protected void bindView(View v, Context context, int position) {
        // newView always sets the holder as the tag, even for the loading and empty layouts, so
        // this cast does not fail.
        ViewHolder holder = (ViewHolder) v.getTag();
        FeedItem feedObject = getItem(position);
        // A null row is skipped, so the recycled view keeps its previous content.
        if (feedObject == null) return;

        // set the feed object as tag for listener
        if (holder.picture != null) {
            // These tags let onClick and onLongClick recover the FeedItem from the tapped view.
            // They are set on every bind because a recycled view may still carry a different row's
            // item.
            holder.picture.setTag(feedObject);
        }
        if (holder.playButton != null) {
            holder.playButton.setTag(feedObject);
        }
        if (holder.infoContainer != null) {
            holder.infoContainer.setTag(feedObject);
        }
        if (holder.favoriteIcon != null) {
            holder.favoriteIcon.setTag(feedObject);
        }

        // Runs for every row type before the type-specific binding. Row types whose layout has no
        // timestamp view skip it inside bindTimeStamp.
        bindTimeStamp(holder, position, context, feedObject.getFeed());

        // The cases must line up with newView's cases: each bind method reads holder fields that
        // only the layout for the same type fills. Types 13 and 16 fall to the default branch, so
        // only the timestamp is bound for them.
        switch (feedObject.getType()) {
            case 0: // audio
                bindAudio(holder, feedObject);
                break;
            case 1: // text message
                bindTextMessage(holder, feedObject);
                break;
            case 2: // comment
                bindComment(holder, feedObject, context);
                break;
            case 3: // info
                bindRelationship(holder, feedObject, context);
                break;
            case 4: // file
                bindFile(holder, feedObject);
                break;
            case 5: // video
                bindVideo(holder, feedObject, context);
                break;
            case 6: // annotation
                bindAnnotation(holder, feedObject, context);
                break;
            case 7: // web link
                bindWebLink(holder, feedObject, context);
                break;
            case 8: // picture
                bindPicture(holder, feedObject, context);
                break;
            // Type 12 uses the same layout and binding as a picture. bindFeedText and onClick tell
            // it apart by its type.
            case 12:/* show edited type like image */
                bindPicture(holder, feedObject, context);
                break;
            case 9: // meet
                bindMeet(holder, feedObject, context);
                break;
            case 10: // email
                bindEmail(holder, feedObject, context);
                break;
            case 11: // to-do
                bindTodo(holder, feedObject, context);
                break;
            case 14: // beginning of the conversation
                bindTopicHeader(holder, feedObject);
                break;
            case 15: // audio comment
                if (holder.playButton != null) { // re-set if the play button
                                                 // is not null
                    holder.playButton.setTag(feedObject);
                }
                // The audio comment binder reads feed.getState() as an AudioState to choose the
                // play icon and timer text.
                bindAudioComment(holder, feedObject, context);
                break;
            case 17: // pinned item
                bindPinned(holder, feedObject, context);
                break;
            default:
                break;
        }
    }

    /**
     * Fills a pinned-item row. First it binds the avatar and the name of the actor who pinned the
     * item. It then hides every optional section and shows only the one that fits the pinned feed:
     * a quoted text or voice comment, a link URL, or a file name with a thumbnail.
     */
    private void bindPinned(final ViewHolder holder, FeedItem feedObject, Context context) {
        // The ViewHolder and FeedItem are checked here, so a bad call is logged and the row is
        // left as it was.
        if (holder == null || feedObject == null) {
            LOG.error("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = "
                    + feedObject);
            return;
        }

        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        if (feed == null) {
            LOG.error("ChatListViewAdapter", "setFeedPin(), feedObject is null");
            return;
        }
        Member actor;
        String actorName;
        // feed pinned item
        if (holder.allPinnedItems != null) {
            // onClick reads these tags to send ALL_PINNED_ITEMS, or PAGE for a pinned file.
            holder.allPinnedItems.setTag(feedObject);
        }
        if (holder.pinContainer != null) {
            holder.pinContainer.setTag(feedObject);
        }

        // Actor
        bindAvatar(holder, feedObject);

        bindActorName(holder, feedObject);

        // Actual pinned item
        FeedType pinnedFeedType = feed.getPinnedFeedType();

        String date;
        // Every optional section is hidden first because a recycled row may still show another
        // pinned type's content. The branches below then reveal only what applies.
        if (holder.pinSubtitle != null) {
            holder.pinSubtitle.setVisibility(View.GONE);
        }
        if (holder.audioContent != null) {
            holder.audioContent.setVisibility(View.GONE);
        }
        if (holder.picContainer != null) {
            holder.picContainer.setVisibility(View.GONE);
        }
        if (holder.pinContent != null) {
            holder.pinContent.setVisibility(View.GONE);
        }
        // For a pinned comment, the subtitle names the comment's author and creation time, not the
        // person who pinned it.
        if (pinnedFeedType == FeedType.FEED_BOARD_COMMENT) {
            if (holder.pinTitle != null) {
                holder.pinTitle.setText(R.string.Pinned_a_message);
            }
            CommentResource commentResource = feed.getComment();
            if (commentResource != null) {
                // A voice comment reuses the audio player binding, which fills the play button,
                // the timer text (primaryText in this layout) and the progress bar.
                if (commentResource.isVoice() == true) {
                    if (holder.audioContent != null) {
                        holder.audioContent.setVisibility(View.VISIBLE);
                    }
                    // audio player
                    bindAudioPlayer(holder, feedObject);
                } else {
                    if (holder.pinContent != null) {
                        holder.pinContent.setVisibility(View.VISIBLE);
                        // Wraps the comment text in double quotes, so the text hello is shown as
                        // "hello".
                        holder.pinContent.setText(String.format("\"%s\"", commentResource.getText()));
                    }
                }
                actor = commentResource.getCreator();
                actorName = actor == null ? null : actor.getDisplayName();
                actorName = actorName == null ? "" : actorName;
                // Shows both the date and the time, on top of whatever base flags
                // AndroidUtils.getDateFormatFlags returns.
                date = DateUtils.formatDateTime(getContext(), commentResource.getCreatedTime(),
                        AndroidUtils.getDateFormatFlags() | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_TIME);

                if (holder.pinSubtitle != null) {
                    // The separator is the katakana middle dot, so the subtitle reads like
                    // "Ann・<date and time>". An unknown author gives an empty name before the dot.
                    holder.pinSubtitle.setVisibility(View.VISIBLE);
                    // actor and time
                    holder.pinSubtitle.setText(String.format("%s\u30fb%s", actorName, date));
                }
            }
        } else if (BinderUtils.isUrlPageFeed(feed)) {
            // This link branch is tested before the file branch. Any feed that
            // BinderUtils.isUrlPageFeed accepts is therefore titled as a link, even when its
            // pinned type is FEED_PAGES_CREATE.
            if (holder.pinTitle != null) {
                holder.pinTitle.setText(R.string.Pinned_a_link);
            }
            if (holder.pinSubtitle != null) {
                holder.pinSubtitle.setVisibility(View.VISIBLE);
                holder.pinSubtitle.setText(BinderUtils.getPageUrl(feed));
            }
        } else if (pinnedFeedType == FeedType.FEED_PAGES_CREATE) {
            if (holder.pinTitle != null) {
                holder.pinTitle.setText(R.string.Pinned_a_file);
            }
            // Uses the single page if there is one, otherwise the first page in the list.
            PageItem pageItem = getPrimaryPage(feed);
            FileInfo fileInfo = feed.getFileInfo();
            String fileName = fileInfo != null ? fileInfo.getName() : null;
            if (holder.pinSubtitle != null) {
                holder.pinSubtitle.setVisibility(View.VISIBLE);
                // The file name from the file info is preferred. The page name is used only when
                // that name is null or empty.
                if (!TextUtils.isEmpty(fileName)) {
                    holder.pinSubtitle.setText(fileName);
                } else {
                    holder.pinSubtitle.setText(BinderUtils.getPageName(pageItem));
                }
            }

            if (pageItem != null) {
                if (holder.picContainer != null) {
                    holder.picContainer.setVisibility(View.VISIBLE);
                }
                // With no thumbnail URL, a thumbnail drawable is built from the page itself.
                // Otherwise the image is loaded from the URL.
                String thumbURL = pageItem.getThumbnailUrl();
                if (TextUtils.isEmpty(thumbURL)) {
                    if (pageItem != null) {
                        holder.picture.setImageDrawable(BinderUtils.createPageThumbnail(pageItem));
                    } else {
                        holder.picture.setVisibility(View.GONE);
                    }
                } else {
                    ImageLoadHelper.loadThumbnail(holder.picture, thumbURL);
                }
            }
        }
    }

    /**
     * Returns the feed's single page, otherwise the first entry of its page list, otherwise null.
     */
    private static PageItem getPrimaryPage(com.belrazo.binder.board.FeedItem feed) {
        PageItem page = feed.getPage();
        if (page == null) {
            List<PageItem> pages = feed.getPages();

            if (pages != null && !pages.isEmpty()) {
                page = pages.get(0);
            }
        }
        return page;
    }

    /**
     * Fills the beginning-of-conversation header with the topic title, a description line, and the
     * edit and add-members controls that depend on the board state and the binder session.
     */
    private void bindTopicHeader(ViewHolder holder, FeedItem feedObject) {
        if (holder == null || feedObject == null) {
            LOG.error("ChatListViewAdapter", "setFeedPin(), holder = " + holder + ", feed = "
                    + feedObject);
            return;
        }

        // Without a listener there is no session. The title then falls back to whatever
        // BinderUtils.getChatDisplayName gives for null, and add-members stays hidden.
        BinderSession binder = null;
        if (listener != null) {
            binder = listener.getBinder();
        }

        if (holder.topicTitle != null) {
            // Puts the chat's display name into the formatted topic string resource.
            String topic = BinderApplicationDelegate.getFormattedString(R.string.Binder_Topic_,
                    new Object[]{BinderUtils.getChatDisplayName(binder)});
            holder.topicTitle.setText(topic);
        }

        // Description
        String description = null;
        if (binder != null) {
            description = binder.getOwnerId();
        }

        if (holder.description != null) {
            // When the description is empty, including when there is no binder, the header shows
            // the sentence naming who started the conversation and when.
            if (TextUtils.isEmpty(description)) {
                description = getInitiatedByText(feedObject);
            }
            holder.description.setText(description);
        }

        // Header rows are expected to carry a feed, because it is not checked for null here.
        // Without a board state, the separator, add-members and edit views keep their recycled
        // visibility.
        BoardState state = feedObject.getFeed().getBoardState();
        if (state != null) {
            if (holder.separator != null) {
                // The separator is shown only to the board owner. The edit button is shown only
                // when the state allows editing.
                holder.separator.setVisibility(state.isOwner() ? View.VISIBLE : View.GONE);
            }

            if (holder.addMembers != null) {
                holder.addMembers.setVisibility((binder != null && binder.canAddMembers()) ? View.VISIBLE
                        : View.GONE);
            }

            if (holder.editButton != null) {
                // The description text is stored on the edit button. onClick sends it as the extra
                // of BEGINNING_EDIT, so the handler receives the text currently shown.
                holder.editButton.setTag(description);
                holder.editButton.setVisibility(state.canEdit() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns null when there is no board state. Otherwise it fills the "initiated by" string with
     * the creator's full name (or an empty name) and an abbreviated date and time of the feed.
     */
    private String getInitiatedByText(FeedItem feedObject) {
        String initiated = null;
        if (feedObject != null) {
            BoardState state = feedObject.getFeed().getBoardState();
            if (state != null) {
                String actorName = null;
                Member actor = state.getCreator();
                if (actor != null) {
                    actorName = actor.getFullName();
                }

                // Argument order for the string resource: first the creator name, then the
                // formatted date and time.
                initiated = BinderApplicationDelegate.getFormattedString(
                        R.string.This_conversation_was_initiated_by, new Object[]{
                                TextUtils.isEmpty(actorName) ? "" : actorName,
                                AndroidUtils.formatDateTimeAbbrev(BinderApplicationDelegate.getAppContext(),
                                        feedObject.getFeed().getTimestamp(), false)});
            }
        }

        return initiated;
    }

    /**
     * Fills a to-do row. First a feed-type-specific binder sets the action line, the sub-text and
     * the due-date area. Then the to-do text, the activity counter, the avatar and the actor name
     * are bound. Nothing is bound when the feed has no to-do item.
     */
    private void bindTodo(ViewHolder holder, FeedItem feedObject, Context context) {
        if (feedObject == null || holder == null) {
            return;
        }

        BoardItem item = feedObject.getFeed().getTodo();

        if (item != null) {

            if (holder.todoContainer != null) {
                holder.todoContainer.setTag(feedObject);
            }

            if (holder.activities != null) {
                holder.activities.setTag(feedObject);
            }

            FeedType feedType = feedObject.getFeed().getFeedType();
            // Each variant sets the same group of views (action line, sub-text, due date) itself,
            // so a recycled to-do row does not keep the previous variant's values. Feed types not
            // listed leave those views as they were.
            switch (feedType) {
                case FEED_TODO_ASSIGN:
                    bindTodoAssign(holder, feedObject, item, context);
                    break;
                case FEED_TODO_UPDATE:
                    bindTodoUpdate(holder, feedObject, context);
                    break;
                case FEED_TODO_ATTACHMENT:
                    bindTodoAttachment(holder, feedObject, context);
                    break;
                case FEED_TODO_DUE_DATE:
                    bindTodoDueDate(holder, feedObject, item, context);
                    break;
                case FEED_TODO_COMMENT:
                    bindTodoComment(holder, feedObject, context);
                    break;
                case FEED_TODO_DELETE:
                    bindTodoDeleted(holder, feedObject, context);
                    break;
                case FEED_TODO_CREATE:
                    bindTodoCreated(holder, feedObject, context);
                    break;
                case FEED_TODO_COMPLETE:
                    bindTodoCompleted(holder, feedObject, context);
                    break;
                case FEED_TODO_REOPEN:
                    bindTodoReopened(holder, feedObject, context);
                    break;
                case FEED_TODO_DUE_DATE_ARRIVE:
                    bindTodoDueArrive(holder, feedObject, context);
                    break;
                default:
                    break;
            }

            // Created and reopened items show the full to-do text. Every other to-do feed shows
            // the brief form.
            if (holder.todoContent != null) {
                holder.todoContent.setCompleted(item.isCompleted());
                if (feedType == FeedType.FEED_TODO_CREATE || feedType == FeedType.FEED_TODO_REOPEN) {
                    holder.todoContent.showFullContent();
                } else {
                    holder.todoContent.showBriefContent();
                }
                holder.todoContent.setTodoContent(item.getName());
            }

            if (holder.activities != null && listener != null) {
                BinderSession binder = listener.getBinder();
                if (binder != null) {
                    // The activities label appears only when the count is above one and the feed
                    // is neither a create nor a delete. For example, a count of 3 shows the plural
                    // string for 3, and a count of 1 hides the label. The text is set only when it
                    // will be shown.
                    int size = binder.countBinders(item);
                    if (size > 1) {
                        String activities = BinderApplicationDelegate.getPluralString(
                                R.plurals.activities, size, new Object[]{Integer.valueOf(size)});
                        holder.activities.setText(activities);
                    }
                    holder.activities.setVisibility(size > 1 && !isTodoCreateOrDelete(feedType) ? View.VISIBLE
                            : View.GONE);
                }
            }

            bindAvatar(holder, feedObject);

            bindActorName(holder, feedObject);
        }
    }

    /**
     * Create and delete feeds hide the activities label even when the item has several activities.
     */
    private boolean isTodoCreateOrDelete(FeedType feedType) {
        return feedType == FeedType.FEED_TODO_DELETE || feedType == FeedType.FEED_TODO_CREATE;
    }

    /**
     * Due-arrival feeds show the item's name in the "is due" string, or an empty action when the
     * to-do is missing. The sub-text names the actor, and the due-date area is hidden.
     */
    private void bindTodoDueArrive(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);

            String updatetext = null;
            if (feedObject.getFeed().getTodo() != null) {
                updatetext = context.getString(R.string._is_due, feedObject.getFeed().getTodo().getName());
            } else {
                updatetext = "";
            }
            holder.todoAction.setAction(updatetext);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }
    }

    /**
     * Reopened feeds show a fixed "Reopened" action, collapsed, with the actor in the sub-text.
     * The due date is hidden.
     */
    private void bindTodoReopened(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            holder.todoAction.setAction(R.string.Reopened);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Completed feeds show a fixed "Completed" action, collapsed, with the actor in the sub-text.
     * The due date is hidden.
     */
    private void bindTodoCompleted(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            holder.todoAction.setAction(R.string.Completed);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Created feeds hide the action line. The sub-text shows "actor added" only for other people's
     * feeds.
     */
    private void bindTodoCreated(ViewHolder holder, FeedItem feedObject, Context context) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.GONE);
        }

        if (holder.subText != null) {
            if (feedObject.isMyFeed()) { // does not show sub-text for own feed
                holder.subText.setVisibility(View.GONE);
            } else {
                holder.subText.setVisibility(View.VISIBLE);
                String text = context.getString(R.string._added, BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(text);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Deleted feeds show a fixed "Deleted" action, collapsed, with the actor in the sub-text. The
     * due date is hidden.
     */
    private void bindTodoDeleted(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            holder.todoAction.setAction(R.string.Deleted);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Comment feeds put the comment text into the action view when it is not empty, and name the
     * commenter in the sub-text.
     */
    private void bindTodoComment(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            CommentResource commentResource = feedObject.getFeed().getTodoComment();
            if (commentResource != null) {
                String content = commentResource.getText();
                if (!TextUtils.isEmpty(content)) {
                    holder.todoAction.setComment(content);
                }
            }

        }

        if (holder.subText != null) {
            holder.subText.setVisibility(View.VISIBLE);

            String updatetext = context.getString(R.string._commented_,
                    BinderUtils.getActorName(feedObject.getFeed()));
            holder.subText.setText(updatetext);
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Due-date feeds are the only to-do variant that shows the due date: the action line is
     * hidden, and the date is formatted as a relative date and then placed in the "Due on" string.
     */
    private void bindTodoDueDate(ViewHolder holder, FeedItem feedObject, BoardItem item,
            Context context) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.GONE);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(true);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.VISIBLE);
        }

        if (holder.dueDate != null) {
            // The relative date is formatted with the application context, but the "Due on"
            // wrapper string comes from the adapter's own context.
            String date = null;
            date = AndroidUtils.formatRelativeDate(BinderApplicationDelegate.getAppContext(), item.getDueDate());
            date = getContext().getString(R.string.Due_on_, date);
            holder.dueDate.setText(date);
        }
    }

    /**
     * An assignee with an empty name is shown the same way as having no assignee: as "Removed the
     * assignee".
     */
    private void bindTodoAssign(ViewHolder holder, FeedItem feedObject, BoardItem item,
            Context context) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            GroupInfo assignee = feedObject.getFeed().getTargetMember();
            if (assignee != null) {
                String assigneeName = BinderUtils.getUserName(assignee);
                if (TextUtils.isEmpty(assigneeName)) {
                    holder.todoAction.setAction(context.getString(R.string.Removed_the_assignee));
                } else {
                    holder.todoAction.setAction(context.getString(R.string.Assigned_to_, assigneeName));
                }
            } else {
                holder.todoAction.setAction(context.getString(R.string.Removed_the_assignee));
            }
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Update feeds show a fixed "updated a to-do item" action, collapsed, with the actor in the
     * sub-text.
     */
    private void bindTodoUpdate(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            holder.todoAction.setAction(R.string.updated_a_to_do_item);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Attachment feeds show a fixed "Updated the attachment" action, collapsed, with the actor in
     * the sub-text.
     */
    private void bindTodoAttachment(ViewHolder holder, FeedItem feedObject, Context context) {

        if (holder.todoAction != null) {
            holder.todoAction.setVisibility(View.VISIBLE);
            holder.todoAction.setExpanded(false);
            holder.todoAction.setAction(R.string.Updated_the_attachment);
            if (holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);

                String updatetext = context.getString(R.string._updated_,
                        BinderUtils.getActorName(feedObject.getFeed()));
                holder.subText.setText(updatetext);
            }
        }

        if (holder.todoContent != null) {
            holder.todoContent.setDueDateVisible(false);
        }

        if (holder.dueDateContainer != null) {
            holder.dueDateContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an email row with the sender, subject, thumbnail and avatar. It then manages the
     * attachment area: until the item is marked received, only the attachment layout is shown;
     * once received, one row per attachment is added to the info container.
     */
    private void bindEmail(ViewHolder holder, FeedItem feedObject, Context context) {
        if (feedObject != null && holder != null) {
            if (holder.actorName != null) {
                String from = feedObject.getFeed().getEmailSender();
                // When the sender display name is empty, the sender's address is shown instead.
                String name = TextUtils.isEmpty(from) ? feedObject.getFeed().getEmailSenderAddress() : from;
                holder.actorName.setText(name);
            }
            if (holder.primaryText != null) {
                holder.primaryText.setText(feedObject.getFeed().getEmailSubject());
            }

            bindPageThumb(holder, feedObject);
            bindAvatar(holder, feedObject);
            if (holder.attachmentLayout != null) {
                holder.attachmentLayout.setTag(feedObject);
            }
            if (holder.attachmentLayout != null) {
                // The attachment layout starts hidden on every bind. The branches below make it
                // visible only for emails that have attachments and are not yet received.
                holder.attachmentLayout.setVisibility(View.GONE);
            }
            List<BoardPage> attachments = feedObject.getFeed().getEmailAttachments();
            if (attachments != null && !attachments.isEmpty()) {
                // Tapping the attachment layout marks the item received and triggers a refresh, so
                // this branch then builds the attachment rows.
                if (feedObject.isEmailReceived() == true) {
                    if (holder.attachmentLayout != null) {
                        holder.attachmentLayout.setVisibility(View.GONE);
                    }
                    bindAttachments(feedObject, holder);
                } else {
                    if (holder.attachmentLayout != null) {
                        holder.attachmentLayout.setVisibility(View.VISIBLE);
                        // Keeps a reference to the attachment layout on the item, and clears any
                        // attachment rows left from a recycled row.
                        feedObject.setAttachmentLayout(holder.attachmentLayout);
                    }
                    clearAttachments(holder);
                }
            } else {
                if (holder.attachmentLayout != null) {
                    holder.attachmentLayout.setVisibility(View.GONE);
                }
                clearAttachments(holder);
            }

            // bind favorite and pin in the middle of the row.
            bindFavoriteAndPin(holder, feedObject);
        }
    }

    /**
     * Fills a meeting row. The action button, topic line and scheduled-time line are reset first.
     * Then the feed type picks the headline text and three flags: whether the meeting counts as
     * active, whether its time line is shown, and whether a join button appears.
     */
    private void bindMeet(ViewHolder holder, FeedItem feedObject, Context context) {
        if (feedObject == null) {
            return;
        }

        bindAvatar(holder, feedObject);

        if (holder.actionButton != null) {
            // These three views start hidden on every bind because a recycled row may hold another
            // meeting's state. Only the branches below reveal them.
            holder.actionButton.setVisibility(View.GONE);
        }

        if (holder.subText != null) {
            holder.subText.setVisibility(View.GONE);
        }

        if (holder.scheduledTime != null) {
            holder.scheduledTime.setVisibility(View.GONE);
        }

        bindActorName(holder, feedObject);

        // Effect of each feed type on the flags. Start: active while the session is started, and
        // shows the time line only when not active. Schedule and reschedule: active until the
        // session ends, and always show the time line. Rename: active until ended, no time line.
        // End, cancel and recording-ready: all flags stay false.
        boolean showActive = false;
        boolean showScheduledTime = false;
        boolean showButton = false;

        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        String name = BinderUtils.getActorName(feed);
        if (feed != null) {

            FeedType feedType = feed.getFeedType();
            if (feedType == FeedType.FEED_SESSION_START) {
                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Started_a_Meet, new Object[]{name}));
                }

                SessionState sessionState = feed.getSessionState();
                showActive = (sessionState == SessionState.SESSION_STARTED);
                showScheduledTime = !showActive;
                if (holder.actionButton != null) {
                    holder.actionButton.setTag(feedObject);
                    holder.actionButton.setBackgroundResource(R.drawable.chat_meet_join_button);
                    holder.actionButton.setTextColor(0xffffffff);
                    holder.actionButton.setText(R.string.Join_Now);
                    // The join button shows only while the session is started, and onClick turns
                    // it into JOIN_MEET.
                    showButton = showActive;
                    holder.actionButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
                }
            } else if (feedType == FeedType.FEED_SESSION_END) {
                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Ended_Meet, new Object[]{name}));
                }
            } else if (feedType == FeedType.FEED_SESSION_SCHEDULE) {
                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Scheduled_a_Meet, new Object[]{name}));
                }

                showActive = !feed.isSessionEnded();
                showScheduledTime = true;
            } else if (feedType == FeedType.FEED_SESSION_RECORDING_READY) {

                if (holder.primaryText != null) {
                    holder.primaryText.setText(R.string.Meet_recording_is_ready);
                }

                if (holder.actionButton != null) {
                    // Recording-ready rows reuse the action button as a play button. onClick turns
                    // it into PLAY_MEET_RECORDING.
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setTag(feedObject);
                    holder.actionButton.setTextColor(context.getResources().getColor(
                            R.color.belrazo_blue));
                    holder.actionButton.setBackgroundResource(R.drawable.meet_play_button_white);
                    holder.actionButton.setText(R.string.Play_Now);
                }
            } else if (feedType == FeedType.FEED_SESSION_CANCEL) {

                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Removed_Meet, new Object[]{name}));
                }
            } else if (feedType == FeedType.FEED_SESSION_RENAME) {
                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Renamed_Meet, new Object[]{name}));
                }
                showActive = !feed.isSessionEnded();
            } else if (feedType == FeedType.FEED_SESSION_RESCHEDULE) {
                if (holder.primaryText != null) {
                    holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                            R.string.Rescheduled_Meet, new Object[]{name}));
                }

                showActive = !feed.isSessionEnded();
                showScheduledTime = true;
            }

            String topic = feed.getSessionTopic();
            // The topic is shown only when it is not empty. Its colour and small indicator icon
            // come from the active flag: orange with the active icon, or dark gray with the
            // inactive icon.
            if (!TextUtils.isEmpty(topic) && holder.subText != null) {
                holder.subText.setVisibility(View.VISIBLE);
                int drawableId = showActive ? R.drawable.meet_active_small_indicator
                        : R.drawable.meet_deactive_small_indicator;
                int textColor = showActive ? BinderApplicationDelegate
                        .getColorResource(R.color.orange2) : Color.DKGRAY;
                holder.subText.setTextColor(textColor);
                holder.subText.setText(topic);
                holder.subText.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);

            }

            // For an active meeting the time line is orange, otherwise dark gray.
            if (showScheduledTime && holder.scheduledTime != null) {
                holder.scheduledTime.setVisibility(View.VISIBLE);
                int textColor = showActive ? BinderApplicationDelegate
                        .getColorResource(R.color.orange2) : BinderApplicationDelegate
                        .getColorResource(R.color.belrazo_darkgray);
                holder.scheduledTime.setTextColor(textColor);
                String start = null;
                long duration;
                // A started session shows its actual start time and duration. Every other type
                // shows the scheduled times.
                if (feedType == FeedType.FEED_SESSION_START) {
                    start = DateUtils.formatDateTime(getContext(), feed.getSessionStartTime(),
                            AndroidUtils.getDateFormatFlags() | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_TIME);

                    long startTime = feed.getSessionStartTime();
                    long endTime = feed.getSessionEndTime();
                    // The duration is end minus start in milliseconds. For example, a start at
                    // 10:00 and an end at 10:45 give 2,700,000 ms, which is then passed to
                    // DurationFormatter.
                    duration = endTime - startTime;
                } else {
                    start = DateUtils.formatDateTime(getContext(), feed.getScheduledStartTime(),
                            AndroidUtils.getDateFormatFlags() | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_SHOW_TIME);
                    long startTime = feed.getScheduledStartTime();
                    long endTime = feed.getScheduledEndTime();
                    duration = endTime - startTime;
                }
                // Produces "start  •  duration", with two spaces on each side of the bullet.
                holder.scheduledTime.setText(String.format("%s  " + "\u2022" + "  %s", start,
                        DurationFormatter.formatDuration(BinderApplicationDelegate.getAppContext(), duration)));
            }
        }
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Fills a web-link row. The text reads "<actor> <added a web link>: <url>", and the URL part
     * is empty when none is found.
     */
    private void bindWebLink(ViewHolder holder, FeedItem feedObject, Context context) {
        if (feedObject != null && holder != null) {
            bindAvatar(holder, feedObject);
            bindActorName(holder, feedObject);
            if (holder.primaryText != null) {
                holder.primaryText.setTag(feedObject);
                com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
                String url = getWebLinkUrl(feed);
                holder.primaryText.setText(String.format("%s %s: %s", BinderUtils.getActorName(feed),
                        context.getString(R.string.added_a_web_link), TextUtils.isEmpty(url) ? "" : url));
            }
            bindFavoriteAndPin(holder, feedObject);
        }
    }

    /**
     * Returns the URL only when the feed, or the item it pins, is a page creation and its primary
     * page is a URL page. It returns null otherwise, including for a null feed.
     */
    public static String getWebLinkUrl(com.belrazo.binder.board.FeedItem feed) {
        String url = null;
        if (feed != null) {
            boolean isLink = feed.getFeedType() == FeedType.FEED_PAGES_CREATE
                    | feed.getPinnedFeedType() == FeedType.FEED_PAGES_CREATE;

            if (isLink) {
                PageItem page = getPrimaryPage(feed);
                if (page != null) {
                    if (page.getPageType() == PageType.PAGE_TYPE_URL) {
                        url = page.getUrl();
                    }
                }
            }
        }
        return url;
    }

    /**
     * Fills an annotation row: a page thumbnail, the avatar, "<actor> annotated a page", the actor
     * name and the favourite and pin icons.
     */
    private void bindAnnotation(ViewHolder holder, FeedItem feedObject, Context context) {
        bindPageThumb(holder, feedObject);

        bindAvatar(holder, feedObject);

        String text = BinderUtils.getActorName(feedObject.getFeed()) + " "
                + context.getString(R.string.annotated_a_page);
        if (holder.primaryText != null) {
            holder.primaryText.setText(text);
        }

        bindActorName(holder, feedObject);

        // bind favorite and pin in the middle of the row.
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Fills a video row: the thumbnail, text, avatar, a play or stop icon taken from the feed
     * state, and two progress bars. The sending bar is shown until the page is uploaded; the
     * uploading bar is shown until the feed is dispatched.
     */
    private void bindVideo(ViewHolder holder, FeedItem feedObject, Context context) {
        bindActorName(holder, feedObject);

        bindPageThumb(holder, feedObject);

        bindFeedText(holder, feedObject, context);

        bindAvatar(holder, feedObject);

        if (holder.videoPlayButton != null) {
            holder.videoPlayButton.setTag(feedObject);
        }

        // Only an AudioState value changes the icon. Any other state object, or null, leaves the
        // previous icon.
        Object stateObject = feedObject.getFeed().getState();
        if (stateObject instanceof AudioState) {
            AudioState state = (AudioState) stateObject;
            if (holder.videoPlayButton != null) {
                if (state == AudioState.PLAYING) {
                    holder.videoPlayButton.setImageResource(R.drawable.stop_button);
                } else {
                    holder.videoPlayButton.setImageResource(R.drawable.play_button);
                }
            }
        }

        // annotation is disabled for videos
        if (holder.annotateButton != null) {
            // Must run after bindPageThumb, which may enable the annotate button. Videos always
            // end with it disabled.
            holder.annotateButton.setEnabled(false);
        }

        // Hide the note button for note pages.
        if (holder.noteButton != null) {
            holder.noteButton.setTag(feedObject);
            PageItem page = feedObject.getFeed().getPage();
            // The note button is hidden for note pages and shown for every other page, or when
            // there is no page.
            if (page != null && page.getPageType() == PageType.PAGE_TYPE_NOTE) {
                holder.noteButton.setVisibility(View.GONE);
            } else {
                holder.noteButton.setVisibility(View.VISIBLE);
            }
        }

        if (holder.sendingProgress != null) {
            boolean show = true;
            PageItem page = feedObject.getFeed().getPage();
            // Without a page, or before the upload finishes, the sending bar shows and the play
            // button is disabled, so playback cannot start on an incomplete video.
            if (page != null && page.isUploaded()) {
                show = false;
            }

            holder.sendingProgress.setVisibility(show ? View.VISIBLE : View.GONE);

            if (holder.videoPlayButton != null) {
                holder.videoPlayButton.setEnabled(!show);
            }
        }

        if (holder.uploadingProgress != null) {
            double progress = feedObject.getFeed().getProgress();
            // Progress is cast to int, which truncates it: 42.9 shows as 42.
            holder.uploadingProgress.setVisibility(!feedObject.getFeed().isDispatched() ? View.VISIBLE : View.GONE);
            holder.uploadingProgress.setProgress((int) progress);
        }

        // bind favorite and pin in the middle of the row.
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Writes the actor's display name when the layout has a name view.
     */
    private void bindActorName(ViewHolder holder, FeedItem feedObject) {
        if (holder.actorName != null) {
            String actorName = BinderUtils.getActorName(feedObject.getFeed());
            holder.actorName.setText(actorName);
        }
    }

    /**
     * Fills a file row. Unsent files show the upload icon, hide the name and extra button, and
     * show progress. Sent files show a dispatched or uploading state. The text then reads "<actor>
     * added a file <name>" once dispatched, or just the file name before that. A page thumbnail
     * replaces the icon when one exists.
     */
    private void bindFile(ViewHolder holder, FeedItem feedObject) {
        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        boolean isDispatched = feed.isDispatched();
        // All icon and progress handling depends on the layout having an uploading bar. Without
        // one, only the text, thumbnail, avatar and icons are bound.
        if (holder.uploadingProgress != null) {
            if (feed.isSent() == false) {
                holder.uploadingProgress.setVisibility(View.VISIBLE);
                if (holder.picture != null) {
                    holder.picture.setImageResource(R.drawable.chat_file_upload);
                }

                if (holder.primaryText != null) {
                    holder.primaryText.setVisibility(View.GONE);
                }
                if (holder.extraButton != null) {
                    holder.extraButton.setVisibility(View.GONE);

                    // The sending bar is revealed only when the layout also has an extra button.
                    if (holder.sendingProgress != null) {
                        holder.sendingProgress.setVisibility(View.VISIBLE);
                    }
                }
                // Only file transfers show the name again. Both file and image transfer states
                // update the progress value.
                FeedItem.PagesCreateStatus pagesCreateStatus = feedObject.getCreateStatus();
                if (pagesCreateStatus == FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERING) {
                    if (holder.primaryText != null) {
                        holder.primaryText.setVisibility(View.VISIBLE);
                    }
                    holder.uploadingProgress.setProgress((int) feed.getProgress());
                } else if (pagesCreateStatus != FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED
                        && (pagesCreateStatus == FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERING
                        || pagesCreateStatus == FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_IMAGE_TRANSFERRED)) {
                    holder.uploadingProgress.setProgress((int) feed.getProgress());
                }
            } else {
                // Dispatched files get the generic file icon and the extra button. Until then the
                // upload icon and both progress bars stay visible.
                if (holder.picture != null) {
                    holder.picture
                            .setImageResource(isDispatched ? R.drawable.chat_file_unknown
                                    : R.drawable.chat_file_upload);
                }

                if (holder.primaryText != null) {
                    holder.primaryText.setVisibility(View.VISIBLE);
                }
                if (holder.extraButton != null) {
                    holder.extraButton.setVisibility(isDispatched ? View.VISIBLE : View.GONE);
                }

                holder.uploadingProgress.setVisibility(isDispatched ? View.GONE : View.VISIBLE);
                holder.uploadingProgress.setProgress((int) feed.getProgress());

                if (holder.sendingProgress != null) {
                    holder.sendingProgress.setVisibility(isDispatched ? View.GONE : View.VISIBLE);
                }
            }
        }

        if (holder.extraButton != null) {
            holder.extraButton.setTag(feedObject);
        }

        String actorName = BinderUtils.getActorName(feedObject.getFeed());
        actorName = TextUtils.isEmpty(actorName) ? "" : actorName;
        if (holder.primaryText != null) {
            holder.primaryText.setTag(feedObject);
            FileInfo fileInfo = feed.getFileInfo();
            String fileName = fileInfo != null ? fileInfo.getName() : null;
            // Before dispatch the text is just the file name, or empty, without the actor prefix.
            if (isDispatched) {
                if (!TextUtils.isEmpty(fileName)) {
                    holder.primaryText.setText(String.format("%s %s", actorName,
                            BinderApplicationDelegate.getFormattedString(R.string.added_a_file_,
                                    new Object[]{fileName})));
                } else {
                    holder.primaryText.setText(String.format("%s %s", actorName,
                            BinderApplicationDelegate.getString(R.string.added_a_file)));
                }
            } else {
                if (!TextUtils.isEmpty(fileName)) {
                    holder.primaryText.setText(fileName);
                } else {
                    holder.primaryText.setText("");
                }
            }
        }

        bindActorName(holder, feedObject);

        // Loading the page thumbnail replaces the icon set above whenever the feed has a page.
        if (holder.picture != null) {
            PageItem page = feed.getPage();
            if (page != null) {
                ImageLoadHelper.loadThumbnail(holder.picture, page.getThumbnailUrl());
            }
        }

        // Bind avatar
        bindAvatar(holder, feedObject);

        // bind favorite and pin in the middle of the row.
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Fills picture rows and edited-note rows. Both progress bars follow the dispatched flag, and
     * shared helpers then fill the thumbnail, texts, avatar, comment count, page-type badge and
     * icons.
     */
    private void bindPicture(ViewHolder holder, FeedItem feedObject, Context context) {
        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        boolean isDispatched = feed.isDispatched();
        if (holder.sendingProgress != null) {
            holder.sendingProgress.setVisibility(isDispatched ? View.GONE : View.VISIBLE);
        }

        if (holder.uploadingProgress != null) {
            holder.uploadingProgress.setVisibility(isDispatched ? View.GONE : View.VISIBLE);
            holder.uploadingProgress.setProgress((int) feed.getProgress());
        }

        bindPageThumb(holder, feedObject);
        bindActorName(holder, feedObject);
        bindFeedText(holder, feedObject, context);
        bindAvatar(holder, feedObject);
        bindAudioCount(holder, feedObject);
        // Shows the whiteboard or note badge when the feed type calls for one.
        bindPageIndicator(holder, feedObject.getFeed());
        // Bind favorite and pin icons.
        bindFavoriteAndPin(holder, feedObject);

        if (holder.noteButton != null) {
            holder.noteButton.setTag(feedObject);
        }
    }

    // Add page indicator for Whiteboard and Note
    private void bindPageIndicator(ViewHolder holder, com.belrazo.binder.board.FeedItem feed) {
        // The badge is first made visible, then hidden again unless the page is a whiteboard or a
        // web page. A web page gets the note badge.
        if (holder.pageIndicator != null && feed != null) {
            if (needsPageIndicator(feed)) {
                holder.pageIndicator.setVisibility(View.VISIBLE);
                PageItem page = feed.getPage();
                if (page == null) {
                    holder.pageIndicator.setVisibility(View.GONE);
                } else {
                    PageType pageType = page.getPageType();

                    if (pageType == PageType.PAGE_TYPE_WHITEBOARD) {
                        holder.pageIndicator.setImageResource(R.drawable.whiteboard_indicator);
                    } else if (pageType == PageType.PAGE_TYPE_WEB) {
                        holder.pageIndicator.setImageResource(R.drawable.note_indicator);
                    } else {
                        holder.pageIndicator.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.pageIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for every feed type except those listed as false, and for page creation unless
     * the file has finished transferring or failed to convert. It returns false for a null feed or
     * a null feed type.
     */
    private boolean needsPageIndicator(com.belrazo.binder.board.FeedItem feed) {
        boolean ret = false;
        if (feed != null) {
            FeedType feedType = feed.getFeedType();
            if (feedType != null) {
                switch (feedType) {
                    case FEED_PAGES_CREATE:
                        FeedItem.PagesCreateStatus status = BinderUtils.getPagesCreateStatus(feed);
                        // A page-creation feed keeps the badge while the upload is in progress. It
                        // loses the badge once the file has transferred or the conversion has
                        // failed.
                        if (FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_FILE_TRANSFERRED != status
                                && FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED != status) {
                            ret = true;
                        }
                        break;
                    // These board, membership, folder and page-housekeeping feeds never get a
                    // page-type badge.
                    case FEED_BOARD_CREATE:
                    case FEED_BOARD_NAME_CHANGE:
                    case FEED_BOARD_COMMENT:
                    case FEED_RELATIONSHIP_JOIN:
                    case FEED_RELATIONSHIP_LEAVE:
                    case FEED_RELATIONSHIP_INVITE:
                    case FEED_RELATIONSHIP_DECLINE:
                    case FEED_RELATIONSHIP_CANCEL:
                    case FEED_RELATIONSHIP_REMOVE:
                    case FEED_RELATIONSHIP_CHANGE_ROLE:
                    case FEED_PAGES_DELETE:
                    case FEED_FOLDER_CREATE:
                    case FEED_FOLDER_RENAME:
                    case FEED_FOLDER_RECYCLE:
                    case FEED_FOLDER_DELETE:
                    case FEED_PAGES_RENAME:
                    case FEED_PAGES_RECYCLE:
                    case FEED_PAGES_MOVE:
                        break;
                    default:
                        ret = true;
                        break;
                }
            }
        }

        return ret;
    }

    /**
     * Shows the comment count as a number, or blank text when the count is zero or less.
     */
    private void bindAudioCount(ViewHolder holder, FeedItem feedObject) {
        if (holder.commentCount != null) {
            if (feedObject.getFeed().getCommentCount() > 0) {
                holder.commentCount.setText(String.valueOf(feedObject.getFeed().getCommentCount()));
            } else {
                holder.commentCount.setText("");
            }
        }
    }

    /**
     * Picks the headline for page-based rows from the feed type: annotation, created clip or file,
     * comment (voice, deleted or text), or edited note. Any other type clears the text. Only the
     * first entry of the page list is used to tell a clip from a file.
     */
    private void bindFeedText(ViewHolder holder, FeedItem feedObject, Context context) {
        if (holder.primaryText != null) {
            PageType pageType = null;
            PageItem page = null;
            if (feedObject.getFeed().getPages().size() > 0) {
                page = feedObject.getFeed().getPages().get(0);
            }
            pageType = page != null ? page.getPageType() : null;
            String userName = BinderUtils.getActorName(feedObject.getFeed());
            if (feedObject.getFeed().getFeedType() == FeedType.FEED_PAGES_ANNOTATION) {
                holder.primaryText
                        .setText(userName + " " + context.getString(R.string.annotated_a_page));
            } else if (feedObject.getFeed().getFeedType() == FeedType.FEED_PAGES_CREATE
                    || feedObject.getFeed().getFeedType() == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
                String fileName = feedObject.getFeed().getFileName();
                // A note page reads as "created a clip", and every other page type reads as "added
                // a file". Each form includes the file name when there is one.
                if (pageType == PageType.PAGE_TYPE_NOTE) {
                    if (!TextUtils.isEmpty(fileName)) {
                        holder.primaryText.setText(userName + " "
                                + context.getString(R.string.created_a_clip_, fileName));
                    } else {
                        holder.primaryText.setText(userName + " "
                                + context.getString(R.string.created_a_clip));
                    }
                } else {
                    if (!TextUtils.isEmpty(fileName)) {
                        holder.primaryText
                                .setText(userName
                                        + " "
                                        + BinderApplicationDelegate.getFormattedString(R.string.added_a_file_,
                                                new Object[]{fileName}));
                    } else {
                        holder.primaryText.setText(userName + " "
                                + BinderApplicationDelegate.getString(R.string.added_a_file));
                    }
                }

            } else if (feedObject.getFeed().getFeedType() == FeedType.FEED_PAGES_COMMENT) {
                // Voice comments and deleted comments use fixed strings without the actor's name.
                // Text comments put the actor into the "commented" string.
                CommentResource dr = feedObject.getFeed().getPageComment();
                if (dr != null) {
                    if (dr.isVoice() == true) {
                        holder.primaryText.setText(BinderApplicationDelegate.getString(R.string.added_a_voice_comment));
                    } else if (dr.isDeleted() == true) {
                        holder.primaryText
                                .setText(BinderApplicationDelegate.getString(R.string.deleted_a_comment));
                    } else {
                        holder.primaryText.setText(BinderApplicationDelegate.getFormattedString(
                                R.string._commented_, new Object[]{userName}));
                    }
                }
            } else if (feedObject.getFeed().getFeedType() == FeedType.FEED_PAGES_UPDATE
                    && feedObject.getType() == 12) {
                // Update feeds get the note wording only on edited-note rows (type 12). Other
                // update rows fall through to the empty text.
                holder.primaryText
                        .setText(userName + " " + context.getString(R.string.updated_a_Note));
            } else {
                holder.primaryText.setText("");
            }
        }
    }

    /**
     * Builds an "info" line such as "Ann joined this conversation". The message comes from the
     * feed type and the board state. The leading name comes from getRelationshipTargetName, and
     * the two are joined with a space.
     */
    private void bindRelationship(ViewHolder holder, FeedItem feedObject, Context context) {
        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        FeedType feedType = feed.getFeedType();
        String message = null;
        BoardState state = feed.getBoardState();
        // Without a board state, nothing in the row is bound, not even the avatar or the name.
        if (state == null) {
            return;
        }
        if (feedType == FeedType.FEED_PAGES_CREATE
                || feedType == FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION) {
            // For page creation, only a failed conversion produces a message, with or without the
            // file name.
            FeedItem.PagesCreateStatus createStatus = feedObject.getCreateStatus();
            if (createStatus == FeedItem.PagesCreateStatus.FEED_PAGES_CREATE_FILE_CONVERT_FAILED) {
                FileInfo fileInfo = feed.getFileInfo();
                if (fileInfo != null && !TextUtils.isEmpty(fileInfo.getName())) {
                    message = BinderApplicationDelegate.getFormattedString(R.string.failed_to_generate_preview_pages,
                            new Object[]{fileInfo.getName()});
                } else {
                    message = BinderApplicationDelegate.getString(R.string.failed_to_generate_preview_page_for_this_file);
                }
            }

        } else if (feedType == FeedType.FEED_RELATIONSHIP_JOIN) {

            // A join counts as a group add when the first target is a group or team. Then the
            // actor leads the line and the member names follow "added to". Otherwise the joined
            // members lead and the message is "joined".
            boolean newGroup = false;

            List<Member> memberList = feed.getTargetMembers();
            if (memberList != null && !memberList.isEmpty()) {
                Member targetMember = memberList.get(0);
                if (targetMember != null && (targetMember.isGroup() || targetMember.isTeam())) {
                    newGroup = true;
                }
            }

            if (newGroup) {
                List<String> userNames = BinderUtils.getMemberNames(feed);
                if (userNames != null) {
                    // Names are joined with a comma and a space. For example, the members Ann and
                    // Bo give "Ann, Bo".
                    String names = org.apache.commons.lang3.StringUtils.join(userNames, ", ");
                    if (state.isConversation()) {
                        message = context.getString(R.string.added_to_this_conversation, names);
                    } else {
                        message = context.getString(R.string.added_to, names,
                                BinderUtils.getBoardName(state));
                    }
                }
            } else {
                if (state.isConversation()) {
                    message = context.getString(R.string.joined_this_conversation);
                } else {
                    message = context.getString(R.string.joined, BinderUtils.getBoardName(state));
                }
            }
        } else if (feedType == FeedType.FEED_RELATIONSHIP_LEAVE) {
            if (state.isConversation()) {
                message = context.getString(R.string.left_this_conversation);
            } else {
                message = context.getString(R.string.left, BinderUtils.getBoardName(state));
            }
        } else if (feedType == FeedType.FEED_RELATIONSHIP_INVITE) {

            // Builds the invitee list the same way, as "Ann, Bo". Each target member is cast to
            // GroupInfo to get its user name.
            StringBuffer buffer = new StringBuffer();
            List<Member> list = feed.getTargetMembers();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    String userName = BinderUtils.getUserName(((GroupInfo) list.get(i)));
                    if (buffer.length() == 0) {
                        buffer.append(userName);
                    } else {
                        buffer.append(", ");
                        buffer.append(userName);
                    }
                }
            }
            if (state.isConversation()) {
                message = context.getString(R.string.invited_to_join_this_conversation,
                        buffer.toString());
            } else {
                message = context.getString(R.string.invited_to_join, buffer.toString(),
                        BinderUtils.getBoardName(state));
            }
        } else if (feedType == FeedType.FEED_RELATIONSHIP_DECLINE) {
            message = context.getString(R.string.declined_to_join);
        } else if (feedType == FeedType.FEED_RELATIONSHIP_CANCEL) {
            message = context.getString(R.string.cancelled_the_invitation_to,
                    getActorOrTargetName(feed));
        } else if (feedType == FeedType.FEED_RELATIONSHIP_REMOVE) {
            if (state.isConversation()) {
                message = context.getString(R.string.removed_from_this_conversation,
                        getActorOrTargetName(feed));
            } else {
                message = context.getString(R.string.removed_from, getActorOrTargetName(feed),
                        BinderUtils.getBoardName(state));
            }
        } else if (feedType == FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
            // The target's access level picks viewer, editor, or a generic "changed roles"
            // wording. The level is read only when the target is a Member; otherwise it stays at
            // no access, which also leads to the generic wording.
            AccessLevel level = AccessLevel.BOARD_NO_ACCESS;
            GroupInfo info = feed.getTargetMember();
            if (info != null && info instanceof Member) {
                level = ((Member) info).getAccessLevel();
            }
            if (AccessLevel.BOARD_READ == level) {
                message = context.getString(R.string.changed_role_to_viewer,
                        getActorOrTargetName(feed));
            } else if (AccessLevel.BOARD_READ_WRITE == level) {
                message = context.getString(R.string.changed_role_to_editor,
                        getActorOrTargetName(feed));
            } else {
                message = context.getString(R.string.changed_roles, getActorOrTargetName(feed));
            }
        } else if (feedType == FeedType.FEED_PAGES_DELETE) {
            List<PageGroupItem> groups = feed.getPageGroups();
            if (groups != null && !groups.isEmpty()) {
                // One deleted group names the file when it can. Two or more report the count, so
                // three groups give the "deleted files" string with 3.
                if (groups.size() == 1) {

                    String fileName = feed.getFileName();

                    if (!TextUtils.isEmpty(fileName)) {
                        message = context.getString(R.string.deleted_a_file_, fileName);
                    } else {
                        message = context.getString(R.string.deleted_a_file);
                    }
                } else {
                    message = context.getString(R.string.deleted_files, groups.size());
                }
            } else {
                String fileName = feed.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    message = context.getString(R.string.deleted_a_file_, fileName);
                } else {
                    message = context.getString(R.string.deleted_a_file);
                }
            }
        } else if (feedType == FeedType.FEED_BOARD_NAME_CHANGE) {
            message = context.getString(R.string.renamed_this_binder_to, feed.getBoardName());
        } else if (feedType == FeedType.FEED_BOARD_CREATE) {
            if (state.isConversation()) {
                // A two-member conversation reads "has started a chat" only if some member's id
                // differs from the actor's. A conversation of any other size reads "has started a
                // new group chat", and a non-conversation board reads "created this topic".
                if (state.getMemberCount() == 2) {
                    message = null;
                    List<Member> list = state.getMembers();
                    if (list != null) {
                        for (Member member : list) {
                            if (!TextUtils.equals(member.getUserId(), feed.getActorId())) {
                                message = BinderApplicationDelegate.getString(R.string.has_started_a_chat);
                                break;
                            }
                        }
                    }
                } else {
                    message = BinderApplicationDelegate.getString(R.string.has_started_a_new_group_chat);
                }
            } else {
                message = BinderApplicationDelegate.getString(R.string.created_this_topic);
            }
        } else if (feedType == FeedType.FEED_PAGES_UPDATE) {
            List<PageItem> list = feed.getPages();
            if (list != null) {
                // More than one page reports the count. One page or none reads "viewed a page".
                if (list.size() > 1) {
                    message = context.getString(R.string.viewed_pages, list.size());
                } else {
                    message = context.getString(R.string.viewed_a_page);
                }
            }
        } else if (feedType == FeedType.FEED_FOLDER_CREATE) {

            String folderName = feed.getFolderName();
            if (!TextUtils.isEmpty(folderName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.created_a_folder_, new Object[]{folderName});
            } else {
                message = BinderApplicationDelegate.getString(R.string.created_a_folder);
            }
        } else if (feedType == FeedType.FEED_FOLDER_RENAME) {

            String folderName = feed.getFolderName();
            if (!TextUtils.isEmpty(folderName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.renamed_a_folder_to, new Object[]{folderName});
            } else {
                message = BinderApplicationDelegate.getString(R.string.renamed_a_folder);
            }
        } else if (feedType == FeedType.FEED_FOLDER_RECYCLE) {

            String folderName = feed.getFolderName();
            if (!TextUtils.isEmpty(folderName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.recycled_a_folder_, new Object[]{folderName});
            } else {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.recycled_a_folder, new Object[]{folderName});
            }
        } else if (feedType == FeedType.FEED_FOLDER_DELETE) {

            String folderName = feed.getFolderName();
            if (!TextUtils.isEmpty(folderName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.deleted_a_folder_, new Object[]{folderName});
            } else {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.deleted_a_folder, new Object[]{folderName});
            }
        } else if (feedType == FeedType.FEED_PAGES_RENAME) {

            String fileName = feed.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.renamed_a_file_, new Object[]{fileName});
            } else {
                message = BinderApplicationDelegate.getString(R.string.renamed_a_file);
            }
        } else if (feedType == FeedType.FEED_PAGES_RECYCLE) {

            String fileName = feed.getFileName();
            if (!TextUtils.isEmpty(fileName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.recycled_a_file_, new Object[]{fileName});
            } else {
                message = BinderApplicationDelegate.getString(R.string.recycled_a_file);
            }
        } else if (feedType == FeedType.FEED_PAGES_MOVE) {

            String fileName = feed.getFileName();
            String folderName = BinderUtils.getFolderPath(feed);

            // The file name and folder path are used together only when both are non-empty.
            // Otherwise the message drops the folder, and then the file name.
            if (!TextUtils.isEmpty(fileName)
                    && (folderName != null && folderName.length() > 0)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.moved_a_file_to, new Object[]{fileName, folderName.toString()});
            } else if (!TextUtils.isEmpty(fileName)) {
                message = BinderApplicationDelegate.getFormattedString(
                        R.string.moved_a_file_, new Object[]{fileName});
            } else {
                message = BinderApplicationDelegate.getString(R.string.moved_a_file);
            }
        } else {
            message = "";
        }

        // The name comes first, then a space, then the message. For example, "Ann" and "left this
        // conversation" give "Ann left this conversation".
        String name = getRelationshipTargetName(feed);
        if (holder.primaryText != null) {
            holder.primaryText.setText(String.format("%s %s", name, message));
        }

        bindActorName(holder, feedObject);
        bindAvatar(holder, feedObject);

        // Bind favorite and pin feature
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Returns the target member's group name or user name, or the actor's name when there is no
     * target. An empty result becomes "", and a null feed also gives "".
     */
    private String getActorOrTargetName(com.belrazo.binder.board.FeedItem feed) {
        String name = "";

        if (feed != null) {
            Member info = feed.getTargetMember();
            if (info != null) {
                if (info.isGroup()) {
                    name = info.getGroupName();
                } else {
                    name = BinderUtils.getUserName(info);
                }
            } else {
                name = BinderUtils.getActorName(feed);
            }

            name = TextUtils.isEmpty(name) ? "" : name;
        }

        return name;
    }

    /**
     * Chooses who leads the info line for each feed type. For a group add the actor leads; for a
     * plain join the joined members lead. For leave, the target or the actor leads. For invite,
     * decline, cancel, remove and role changes, a group target's team name leads, and otherwise
     * the actor. Every other type uses the actor.
     */
    private String getRelationshipTargetName(com.belrazo.binder.board.FeedItem feed) {
        String name = "";

        if (feed != null) {
            FeedType feedType = feed.getFeedType();
            if (feedType == FeedType.FEED_RELATIONSHIP_JOIN) {
                boolean newGroup = false;

                List<Member> memberList = feed.getTargetMembers();
                if (memberList != null && !memberList.isEmpty()) {
                    Member targetMember = memberList.get(0);
                    if (targetMember != null && (targetMember.isGroup() || targetMember.isTeam())) {
                        newGroup = true;
                    }
                }

                // For a group add the actor leads, because bindRelationship puts the member names
                // into the message.
                if (newGroup) {
                    name = BinderUtils.getActorName(feed);
                } else {
                    List<String> userNames = BinderUtils.getMemberNames(feed);
                    name = org.apache.commons.lang3.StringUtils.join(userNames, ", ");
                }
            } else if (feedType == FeedType.FEED_RELATIONSHIP_LEAVE) {
                Member info = feed.getTargetMember();
                if (info != null) {
                    if (info.isGroup()) {
                        name = info.getGroupName();
                    } else {
                        name = BinderUtils.getUserName(info);
                    }
                } else {
                    name = BinderUtils.getActorName(feed);
                }
            } else if (feedType == FeedType.FEED_RELATIONSHIP_INVITE
                    || feedType == FeedType.FEED_RELATIONSHIP_DECLINE
                    || feedType == FeedType.FEED_RELATIONSHIP_CANCEL
                    || feedType == FeedType.FEED_RELATIONSHIP_REMOVE
                    || feedType == FeedType.FEED_RELATIONSHIP_CHANGE_ROLE) {
                Member target = feed.getTargetMember();
                if (target != null && target.isGroup()) {
                    name = target.getTeamName();
                } else {
                    name = BinderUtils.getActorName(feed);
                }
            } else {
                name = BinderUtils.getActorName(feed);
            }

            name = TextUtils.isEmpty(name) ? "" : name;
        }
        return name;
    }

    /**
     * Fills an audio-comment row. The feed state (NORMAL when null) picks the play, stop or
     * recording icon and decides whether the timer shows the stored duration or is driven by the
     * listener. Nothing is bound when the feed has no page comment.
     */
    private void bindAudioComment(ViewHolder holder, FeedItem feedObject, Context context) {
        CommentResource dr = feedObject.getFeed().getPageComment();

        if (dr != null) {
            // A deleted comment hides the bottom buttons and skips the headline text.
            if (dr.isDeleted() == true) {
                holder.bottomButtons.setVisibility(View.GONE);
            } else {
                holder.bottomButtons.setVisibility(View.VISIBLE);
                bindFeedText(holder, feedObject, context);
            }
            long duration = dr.getDuration();
            com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
            AudioState state;
            // The state is cast to AudioState, so it must hold either null or an AudioState value.
            if (feed.getState() == null) {
                state = AudioState.NORMAL;
            } else {
                state = (AudioState) feed.getState();
            }

            if (holder.sendingProgress != null) {
                // For this layout the sending bar serves as a download indicator and is shown only
                // in DOWNLOAD state.
                holder.sendingProgress.setVisibility(state == AudioState.DOWNLOAD ? View.VISIBLE
                        : View.GONE);
            }

            if (state == AudioState.NORMAL) {
                holder.playButton.setImageResource(R.drawable.chat_play);
                // Idle and downloading rows show the stored duration and reset the bar. For
                // example, 12340 ms shows "12.3s".
                String text = SECONDS_FORMAT.format(duration / (float) 1000);
                holder.timerText.setText(text);
                holder.audioProgress.setProgress(0);
                holder.audioProgress.setTag(feedObject.getFeed());
            } else if (state == AudioState.DOWNLOAD) {
                holder.playButton.setImageResource(R.drawable.chat_play);
                String text = SECONDS_FORMAT.format(duration / (float) 1000);
                holder.timerText.setText(text);
                holder.audioProgress.setProgress(0);
                holder.audioProgress.setTag(feedObject.getFeed());
            } else if (state == AudioState.PLAYING) {
                // Playing and recording rows hand their bar and timer to the listener with
                // forceStop set to false. Without a listener they keep whatever the view showed
                // before.
                holder.playButton.setImageResource(R.drawable.chat_stop);
                holder.audioProgress.setTag(feedObject.getFeed());
                if (listener != null) {
                    listener.bindAudioProgress(holder.audioProgress, holder.timerText, false);
                }
            } else if (state == AudioState.RECORDING) {
                holder.playButton.setImageResource(R.drawable.chat_recording);
                holder.audioProgress.setTag(feedObject.getFeed());
                if (listener != null) {
                    listener.bindAudioProgress(holder.audioProgress, holder.timerText, false);
                }
            } else {
                holder.playButton.setImageResource(0);
                holder.timerText.setText("0");
                holder.audioProgress.setProgress(0);
            }

            // The shared page bindings also run here, so the layout must provide a picture view.
            bindAudioCount(holder, feedObject);
            bindActorName(holder, feedObject);
            bindPageThumb(holder, feedObject);
            bindAvatar(holder, feedObject);

            if (holder.noteButton != null) {
                holder.noteButton.setTag(feedObject);
            }

            // bind favorite and pin in the middle of the row.
            bindFavoriteAndPin(holder, feedObject);
        }
    }

    /**
     * Fills a comment row. A deleted comment hides the bottom buttons and shows "<actor> deleted a
     * comment"; otherwise the comment text and the usual headline are shown. The count, name,
     * thumbnail, avatar and badge are then bound in both cases.
     */
    private void bindComment(ViewHolder holder, FeedItem feedObject, Context context) {
        CommentResource dr = feedObject.getFeed().getPageComment();
        String text = dr != null ? dr.getText() : "";
        // A missing comment is treated as not deleted, and its text becomes empty.
        if (dr != null && dr.isDeleted() == true) {
            holder.bottomButtons.setVisibility(View.GONE);
            if (holder.commentText != null) {
                holder.commentText.setText("");
            }
            String deletedText = BinderUtils.getActorName(feedObject.getFeed()) + " "
                    + context.getString(R.string.deleted_a_comment);
            holder.primaryText.setText(deletedText);
        } else {
            holder.bottomButtons.setVisibility(View.VISIBLE);
            if (holder.commentText != null) {
                holder.commentText.setText(text);
            }
            bindFeedText(holder, feedObject, context);
        }
        bindAudioCount(holder, feedObject);
        bindActorName(holder, feedObject);
        bindPageThumb(holder, feedObject);
        bindAvatar(holder, feedObject);
        bindPageIndicator(holder, feedObject.getFeed());

        if (holder.noteButton != null) {
            holder.noteButton.setTag(feedObject);
        }

        // bind favorite and pin in the middle of the row.
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Fills an audio-message row. The timer text in this layout is held in primaryText.
     */
    private void bindAudio(ViewHolder holder, FeedItem feedObject) {
        bindAvatar(holder, feedObject);
        bindAudioPlayer(holder, feedObject);
        bindFavoriteAndPin(holder, feedObject);
        bindActorName(holder, feedObject);
    }

    /**
     * Drives the play button, timer text and progress bar for audio messages and pinned voice
     * comments, choosing by the feed state (NORMAL when null). The duration is read from
     * getComment, not from the page comment used by bindAudioComment.
     */
    private void bindAudioPlayer(ViewHolder holder, FeedItem feedObject) {

        long duration = 0L;
        // A missing comment leaves the duration at 0, which shows "0.0s".
        if (feedObject.getFeed().getComment() != null) {
            duration = feedObject.getFeed().getComment().getDuration();
        }
        com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
        AudioState state;
        if (feed.getState() == null) {
            state = AudioState.NORMAL;
        } else {
            state = (AudioState) feedObject.getFeed().getState();
        }

        // In idle state the sending bar stays visible until the message is sent, and the slide-up
        // hint is hidden.
        if (state == AudioState.NORMAL) {
            if (holder.slideUpCancel != null) {
                holder.slideUpCancel.setVisibility(View.GONE);
            }
            holder.playButton.setImageResource(R.drawable.chat_play);
            String text = SECONDS_FORMAT.format(duration / (float) 1000);
            holder.primaryText.setText(text);
            holder.audioProgress.setProgress(0);
            holder.audioProgress.setTag(feedObject.getFeed());
            if (holder.sendingProgress != null) {
                holder.sendingProgress
                        .setVisibility(feed.isSent() == true ? View.GONE : View.VISIBLE);
            }

        } else if (state == AudioState.DOWNLOAD) {
            holder.playButton.setImageResource(R.drawable.chat_play);
            if (holder.sendingProgress != null) {
                holder.sendingProgress.setVisibility(View.VISIBLE);
            }
            String text = SECONDS_FORMAT.format(duration / (float) 1000);
            holder.primaryText.setText(text);
            holder.audioProgress.setProgress(0);
            holder.audioProgress.setTag(feedObject.getFeed());
        } else if (state == AudioState.PLAYING) {
            holder.playButton.setImageResource(R.drawable.chat_stop);
            if (holder.sendingProgress != null) {
                holder.sendingProgress.setVisibility(View.GONE);
            }
            holder.audioProgress.setTag(feedObject.getFeed());
            if (listener != null) {
                listener.bindAudioProgress(holder.audioProgress, holder.primaryText, false);
            }
        } else if (state == AudioState.RECORDING) {
            // The slide-up-to-cancel hint appears only while recording.
            if (holder.slideUpCancel != null) {
                holder.slideUpCancel.setVisibility(View.VISIBLE);
            }
            holder.playButton.setImageResource(R.drawable.chat_recording);
            if (holder.sendingProgress != null) {
                holder.sendingProgress.setVisibility(View.GONE);
            }
            holder.audioProgress.setTag(feedObject.getFeed());
            if (listener != null) {
                listener.bindAudioProgress(holder.audioProgress, holder.primaryText, false);
            }
        } else {
            holder.playButton.setImageResource(0);
            holder.primaryText.setText("0");
            holder.audioProgress.setProgress(0);
            if (holder.sendingProgress != null) {
                holder.sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the pin and favourite icons only when the feed is pinned or a favourite. Both icons
     * start hidden in bindFavoriteAndPinViews.
     */
    private void bindFavoriteAndPin(ViewHolder holder, FeedItem feedObject) {
        if (feedObject != null) {
            if (holder.pinIcon != null) {
                holder.pinIcon.setVisibility(feedObject.getFeed().isPinned() ? View.VISIBLE : View.GONE);
            }

            if (holder.favoriteIcon != null) {
                holder.favoriteIcon.setVisibility(feedObject.getFeed().isFavorite() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Fills a text-message row. Rich text goes through the BB-code processor and is shown as HTML.
     * Plain text is auto-linked. A missing comment clears the text.
     */
    private void bindTextMessage(ViewHolder holder, FeedItem feedObject) {

        CommentResource dr = feedObject.getFeed().getComment();

        if (dr != null) {
            if (dr.isRichText()) {
                String text = this.textFormatter.process(dr.getRichText());
                // Auto-linking is turned off before setting the HTML, so it does not rewrite the
                // spans produced by Html.fromHtml. The mask applies when the text is set, so it
                // must come first.
                holder.primaryText.setAutoLinkMask(0);
                holder.primaryText.setText(Html.fromHtml(text));

            } else if (holder.primaryText != null) {
                // Plain text gets web and email links detected. newView set LinkMovementMethod, so
                // those links respond to taps.
                holder.primaryText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                holder.primaryText.setText(dr.getText());
            }
        } else {
            if (holder.primaryText != null) {
                holder.primaryText.setText("");
            }
        }

        bindAvatar(holder, feedObject);
        bindActorName(holder, feedObject);

        if (holder.sendingProgress != null) {
            // The sending bar stays visible until the message is sent.
            holder.sendingProgress.setVisibility(feedObject.getFeed().isSent() ? View.GONE : View.VISIBLE);
        }

        // bind favorite and pin in the middle of the row.
        bindFavoriteAndPin(holder, feedObject);
    }

    /**
     * Sets the avatar from the path of the actor's avatar URI and a sort letter for the actor
     * looked up by id. When the actor is found, its own avatar URI is also set. The avatar's tag
     * is set so a tap or long press reports this row.
     */
    private void bindAvatar(ViewHolder holder, FeedItem feedObject) {
        if (holder.avatar != null) {

            String url = null;
            holder.avatar.setTag(feedObject);
            com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
            URI avatarURL = feed.getActorAvatarUri();
            if (avatarURL != null) {
                url = avatarURL.getPath();
            }
            String actorId = feed.getActorId();
            Member actor = feed.lookupByName(actorId);
            // The background is reset on every bind, so a recycled avatar view does not keep an
            // earlier one.
            holder.avatar.getAvatarView().setBackgroundResource(R.drawable.avatar_view_background);
            holder.avatar.setAvatar(url, ContactItem.getSortLetter(actor));
            if (actor != null) {
                holder.avatar.setAvatarUri(actor.getAvatarUri());
            }
        }
    }

    /**
     * Shows the row's page thumbnail and tags the annotate, comment, option and extra buttons with
     * the row's item. The layout must provide a picture view, because it is used without a null
     * check.
     */
    private void bindPageThumb(ViewHolder holder, FeedItem feedObject) {

        PageItem page = null;
        page = feedObject.getFeed().getPage();
        if (page == null) {
            List<PageItem> pages = feedObject.getFeed().getPages();
            if (pages != null && !pages.isEmpty()) {
                page = pages.get(0);
            }
        }
        // The thumbnail URL is asked for with the feed, so the page can return a URL that fits
        // this feed.
        String thumbUrl = page == null ? null : page.getFeedThumbnailUrl(feedObject.getFeed());
        // The picture is made visible first because a recycled row may have hidden it. It is
        // hidden again only when there is no page at all.
        holder.picture.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(thumbUrl)) {
            if (page != null) {
                holder.picture.setImageDrawable(BinderUtils.createPageThumbnail(page));
            } else {
                holder.picture.setVisibility(View.GONE);
            }
        } else {
            ImageLoadHelper.loadThumbnail(holder.picture, thumbUrl);
        }

        // Annotate availability is set before the button's tag. bindVideo disables the button
        // again afterwards.
        updateAnnotateEnabled(holder, feedObject.getFeed());
        if (holder.annotateButton != null) {
            holder.annotateButton.setTag(feedObject);
        }
        if (holder.commentButton != null) {
            holder.commentButton.setTag(feedObject);
        }
        if (holder.optionButton != null) {
            holder.optionButton.setTag(feedObject);
        }
        if (holder.extraButton != null) {
            holder.extraButton.setTag(feedObject);
        }
    }

    /**
     * Applies only to boards that are not conversations. With write access, annotation is enabled
     * unless the first page is a URL page. With read-only or no access it is disabled. In
     * conversations the button keeps its previous state.
     */
    private void updateAnnotateEnabled(ViewHolder holder, com.belrazo.binder.board.FeedItem feed) {
        if (feed != null) {
            BoardState state = feed.getBoardState();
            if (state != null && !state.isConversation()) {
                if (state.getAccessLevel() != AccessLevel.BOARD_NO_ACCESS
                        && state.getAccessLevel() != AccessLevel.BOARD_READ) {
                    if (holder.annotateButton != null) {
                        PageItem page = null;
                        if (feed.getPages().size() > 0) {
                            page = feed.getPages().get(0);
                        }
                        if (page != null) {
                            // URL pages can never be annotated. With no pages, the button keeps
                            // its previous state.
                            if (page.getPageType() == PageType.PAGE_TYPE_URL) {
                                holder.annotateButton.setEnabled(false);
                            } else {
                                holder.annotateButton.setEnabled(true);
                            }
                        }
                    }
                } else if (holder.annotateButton != null) {
                    holder.annotateButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Shows the timestamp header when the row's separator flag is set. The time only is shown for
     * messages from the current local day; otherwise the date and year are added.
     */
    private void bindTimeStamp(ViewHolder holder, int position, Context context,
            com.belrazo.binder.board.FeedItem feed) {
        // Rows beyond the separator list keep their previous visibility, so updateDateSeparators
        // must have run for the current items.
        if (holder.timeStamp != null && position < dateSeparators.size()) {
            holder.timeStamp.setVisibility(dateSeparators.get(position) ? View.VISIBLE : View.GONE);
            if (dateSeparators.get(position)) {
                long time = feed.getTimestamp();
                long millis = System.currentTimeMillis();
                // compare the local calendar days
                int dayTime_one = (int) ((time + TimeZone.getDefault().getOffset(time)) / 1000L / 60L / 60L / 24L);
                // Adding the zone offset before dividing by 86,400,000 gives a local day number.
                // For example, at UTC+2 a message at 23:30 UTC counts as the next local day,
                // because 01:30 local is past midnight.
                int dayTime_two = (int) ((millis + TimeZone.getDefault().getOffset(millis)) / 1000L / 60L / 60L / 24L);
                String date;
                // Only messages from the same local day get a time-only header.
                if (dayTime_one == dayTime_two) {
                    date = DateUtils.formatDateTime(context, time, AndroidUtils.getDateFormatFlags()
                            | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM);
                } else {
                    date = DateUtils.formatDateTime(context, time, AndroidUtils.getDateFormatFlags()
                            | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM);
                }
                holder.timeStamp.setText(date);

            }
        }
    }

    /**
     * Builds a new row for the item's type, choosing the "to" layout for the user's own feed and
     * the "from" layout otherwise, which matches the two view types in getItemViewType. It caches
     * the child views in a ViewHolder and registers this adapter as their click listener.
     */
    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
        ViewHolder holder = new ViewHolder();
        View v = null;
        FeedItem feedObject = getItem(position);
        // The view type argument is not used. The layout is chosen again from the item itself,
        // with the same inputs getItemViewType uses.
        switch (feedObject.getType()) {
            case 1: // text message
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_talk_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_talk_from, null);
                }
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_talk_content);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                // Without LinkMovementMethod, the links added in bindTextMessage would be drawn
                // but would not respond to taps.
                holder.primaryText.setMovementMethod(LinkMovementMethod.getInstance());
                bindFavoriteAndPinViews(holder, v);
                break;
            case 2: // comment
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_comment_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_comment_from, null);
                }
                holder.commentText = (TextView) v.findViewById(R.id.tv_comment);
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.pageIndicator = (ImageView) v.findViewById(R.id.page_indicator);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                // The info container carries the row's tag. Its tap opens the page, comment or
                // meeting info, and its long press reports CONTAINER_LONG.
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.bottomButtons = (LinearLayout) v.findViewById(R.id.layout_bottom_buttons);
                bindAnnotationButton(holder, v);
                bindCommentButton(holder, v);
                bindNoteButton(holder, v);
                bindActorAndTitle(holder, v);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 0: // audio
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_audio_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_audio_from, null);
                }
                holder.slideUpCancel = v.findViewById(R.id.tv_slide_up_to_cancel);// slide
                                                                                  // to
                                                                                  // cancel
                holder.playButton = (ImageView) v.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);
                holder.audioProgress = (ProgressBar) v.findViewById(R.id.pb_audio_progressing);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_timer_conter);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);

                bindFavoriteAndPinViews(holder, v);
                break;
            case 8: // picture
            case 12: // edited picture
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_pic_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_pic_from, null);
                }

                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);
                holder.uploadingProgress = (ProgressBar) v.findViewById(R.id.pb_uploading);
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.pageIndicator = (ImageView) v.findViewById(R.id.page_indicator);
                bindActorAndTitle(holder, v);
                bindExtraButton(holder, v);
                bindAnnotationButton(holder, v);
                bindCommentButton(holder, v);
                bindNoteButton(holder, v);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 5: // video
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_video_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_video_from, null);
                }
                holder.uploadingProgress = (ProgressBar) v.findViewById(R.id.pb_uploading);
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);
                holder.videoPlayButton = (ImageView) v.findViewById(R.id.iv_video_play_btn);
                holder.videoPlayButton.setOnClickListener(this);
                holder.picture = (ImageView) v.findViewById(R.id.iv_video_src);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);

                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                bindActorAndTitle(holder, v);
                bindExtraButton(holder, v);
                bindAnnotationButton(holder, v);
                bindCommentButton(holder, v);
                bindNoteButton(holder, v);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 7: // book mark
                // Support long click. So separate it.
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_book_mark_from, null);
                }
                holder.primaryText = (TextView) v.findViewById(R.id.tv_book_mark);
                if (holder.primaryText != null) {
                    holder.primaryText.setOnClickListener(this);
                    holder.primaryText.setOnLongClickListener(this);
                }
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 4: // file
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_file_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_file_from, null);
                }
                holder.uploadingProgress = (ProgressBar) v.findViewById(R.id.pb_uploading);
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);
                holder.picture = (ImageView) v.findViewById(R.id.iv_file_icon);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_file_name);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                bindExtraButton(holder, v);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 3: // info
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_info_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_info_from, null);
                }
                holder.primaryText = (TextView) v.findViewById(R.id.tv_text_info);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 6: // annotation
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_annotation_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_annotation_from, null);
                }
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_text_info);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 9: // meet
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_meet_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_meet_from, null);
                }
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_text_info);
                holder.subText = (TextView) v.findViewById(R.id.tv_sub_info);
                holder.scheduledTime = (TextView) v.findViewById(R.id.tv_scheduled_time);
                holder.actionButton = (Button) v.findViewById(R.id.btn_action);
                // Starts hidden. bindMeet reveals the button only for a live session or a ready
                // recording.
                holder.actionButton.setVisibility(View.GONE);
                holder.actionButton.setOnClickListener(this);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 10: // email
                // Emails only have the incoming layout.
                v = View.inflate(parent.getContext(), R.layout.row_chat_email_from, null);
                // bottomButtons here is the attachment container. clearAttachments removes every
                // child after it in the info container.
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_email);
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.emailAttachmentDropdown = (ImageView) v.findViewById(R.id.iv_email_attachment_dropdown);
                holder.attachmentLayout = (ViewGroup) v.findViewById(R.id.layout_attachment);
                holder.attachmentLayout.setOnClickListener(this);
                holder.bottomButtons = (LinearLayout) v.findViewById(R.id.layout_attachment_container);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 11: // to-do
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_todo_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_todo_from, null);
                }

                // Only the activity counter and the to-do container react to taps in to-do rows.
                holder.activities = (TextView) v.findViewById(R.id.tv_todo_activities);
                holder.activities.setOnClickListener(this);
                holder.todoContent = (TodoContent) v.findViewById(R.id.layout_todo_text_content);
                holder.todoAction = (TodoActionContent) v.findViewById(R.id.tv_todo_comments);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                holder.subText = (TextView) v.findViewById(R.id.tv_todo_title);
                holder.dueDate = (TextView) v.findViewById(R.id.tv_due_date);
                holder.dueDateContainer = v.findViewById(R.id.layout_due_date_container);
                holder.todoContainer = (LinearLayout) v.findViewById(R.id.layout_todo_container);
                if (holder.todoContainer != null) {
                    holder.todoContainer.setOnClickListener(this);
                    holder.todoContainer.setOnLongClickListener(this);
                }
                bindFavoriteAndPinViews(holder, v);
                break;
            // Type 13 is a bare progress bar with an empty holder, so bindView binds nothing but
            // the timestamp check, which finds no view.
            case 13:
                // loading indicator
                v = new ProgressBar(context);
                break;
            case 14: // beginning of the conversation
                // The header has no avatar or timestamp, and its buttons report
                // beginning-of-conversation actions without a row item.
                v = View.inflate(parent.getContext(), R.layout.row_chat_beginning, null);
                holder.topicTitle = (TextView) v.findViewById(R.id.tv_binder_topic);
                holder.description = (TextView) v.findViewById(R.id.tv_description);
                holder.editButton = (ImageView) v.findViewById(R.id.iv_edit);
                holder.addMembers = (TextView) v.findViewById(R.id.tv_add_members);
                holder.addMembers.setOnClickListener(this);
                holder.addService = (TextView) v.findViewById(R.id.tv_add_service);
                holder.addService.setOnClickListener(this);
                holder.emailToBinder = (TextView) v.findViewById(R.id.tv_email_to_binder);
                holder.emailToBinder.setOnClickListener(this);
                holder.editButton.setOnClickListener(this);
                holder.separator = v.findViewById(R.id.separator);
                break;
            case 16: // unread message line
                // The unread line gets an empty holder. getItemViewType keeps it on a single view
                // type.
                v = View.inflate(parent.getContext(), R.layout.row_chat_unread_message_line, null);
                break;
            case 15: // audio comment
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_audio_comment_from,
                            null);
                }
                holder.playButton = (ImageView) v.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.audioProgress = (ProgressBar) v.findViewById(R.id.pb_audio_progressing);
                holder.sendingProgress = (ProgressBar) v.findViewById(R.id.pb_sending);// download progress
                holder.timerText = (TextView) v.findViewById(R.id.tv_timer_conter);
                holder.infoContainer = (ViewGroup) v.findViewById(R.id.layout_info_container);
                holder.infoContainer.setOnClickListener(this);
                holder.infoContainer.setOnLongClickListener(this);
                holder.bottomButtons = (LinearLayout) v.findViewById(R.id.layout_bottom_buttons);
                bindAnnotationButton(holder, v);
                bindCommentButton(holder, v);
                bindNoteButton(holder, v);
                bindActorAndTitle(holder, v);
                bindFavoriteAndPinViews(holder, v);
                break;
            case 17: // pinned item
                if (feedObject.isMyFeed()) {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_pin_to, null);
                } else {
                    v = View.inflate(parent.getContext(), R.layout.row_chat_pin_from, null);
                }

                holder.allPinnedItems = (TextView) v.findViewById(R.id.tv_all_pinned_items);
                holder.allPinnedItems.setOnClickListener(this);
                holder.pinTitle = (TextView) v.findViewById(R.id.tv_pin_title);
                holder.pinSubtitle = (TextView) v.findViewById(R.id.tv_pin_subtitle);
                holder.pinContent = (TextView) v.findViewById(R.id.tv_pin_content);
                holder.pinContainer = (LinearLayout) v.findViewById(R.id.layout_pin_container);
                holder.pinContainer.setOnClickListener(this);
                holder.audioContent = (ViewGroup) v.findViewById(R.id.layout_audio_content);// audio_content
                holder.picContainer = (ViewGroup) v.findViewById(R.id.pic_container);
                holder.picture = (ImageView) v.findViewById(R.id.iv_pic_src);
                holder.playButton = (ImageView) v.findViewById(R.id.iv_play_btn);
                holder.playButton.setOnClickListener(this);
                holder.primaryText = (TextView) v.findViewById(R.id.tv_timer_conter);
                holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
                holder.audioProgress = (ProgressBar) v.findViewById(R.id.pb_audio_progressing);// audio
                                                                                               // play
                                                                                               // progress
                bindFavoriteAndPinViews(holder, v);
                break;
            default:
                // Unknown types get an empty layout with an empty holder, so bindView binds
                // nothing for them.
                v = new RelativeLayout(parent.getContext());
                break;
        }

        // The holder is always set as the tag, which bindView relies on when it casts the tag.
        v.setTag(holder);
        // Registers the new row view with ViewRecycler.
        ViewRecycler.trackView(this, v);
        return v;
    }

    /**
     * In these layouts primaryText is the title view. Layouts that call this replace any
     * primaryText found earlier.
     */
    private void bindActorAndTitle(ViewHolder holder, View v) {
        holder.actorName = (TextView) v.findViewById(R.id.tv_actor_name);
        holder.primaryText = (TextView) v.findViewById(R.id.tv_title);
    }

    /**
     * The layout must contain the annotate button, since the listener is set without a null check.
     */
    private void bindAnnotationButton(ViewHolder holder, View v) {
        holder.annotateButton = (ImageView) v.findViewById(R.id.iv_annotate_button);
        holder.annotateButton.setOnClickListener(this);
    }

    /**
     * The layout must contain the comment button. The count view may be missing, in which case
     * bindAudioCount skips it.
     */
    private void bindCommentButton(ViewHolder holder, View v) {
        holder.commentButton = (ImageView) v.findViewById(R.id.iv_comment_button);
        holder.commentButton.setOnClickListener(this);
        holder.commentCount = (TextView) v.findViewById(R.id.tv_comment_number);
    }

    /**
     * Optional in the layout. When it exists, a tap sends EXTRA.
     */
    private void bindExtraButton(ViewHolder holder, View v) {
        holder.extraButton = (ImageView) v.findViewById(R.id.iv_extra_button);
        if (holder.extraButton != null) {
            holder.extraButton.setOnClickListener(this);
        }
    }

    /**
     * Optional in the layout. When it exists, a tap sends NOTE.
     */
    private void bindNoteButton(ViewHolder holder, View v) {
        holder.noteButton = (ImageView) v.findViewById(R.id.iv_note_button);
        if (holder.noteButton != null) {
            holder.noteButton.setOnClickListener(this);
        }
    }

    /**
     * Binds the views most row layouts share: the avatar with tap and long-press handling, the
     * timestamp, and the pin and favourite icons. Both icons start hidden until bindFavoriteAndPin
     * decides.
     */
    private void bindFavoriteAndPinViews(ViewHolder holder, View v) {
        holder.avatar = (MXAvatarImageView) v.findViewById(R.id.avatar);
        if (holder.avatar != null) {
            // Gives the avatar a 2-pixel white border.
            holder.avatar.setBorder(2, getContext().getResources().getColor(R.color.white));
            holder.avatar.setOnClickListener(this);
            holder.avatar.setOnLongClickListener(this);
        }

        holder.timeStamp = (TextView) v.findViewById(R.id.tv_timer_stamp);

        holder.pinIcon = (ImageView) v.findViewById(R.id.iv_pin);
        if (holder.pinIcon != null) {
            holder.pinIcon.setVisibility(View.GONE);
        }

        holder.favoriteIcon = (ImageView) v.findViewById(R.id.iv_favorite);
        if (holder.favoriteIcon != null) {
            holder.favoriteIcon.setOnClickListener(this);
            holder.favoriteIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Works out the row item from the tapped view's tag and maps the view id to an action. Some
     * controls call the listener directly with their own extra and return. The rest fall through
     * to one onAction call, which is made only when a listener, an item and an action all exist.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        ChatAction action = null;
        FeedItem feedObject = null;
        // Views tagged with something other than a FeedItem, such as the header's edit button
        // holding a description, leave feedObject null.
        Object tag = v.getTag();
        if (tag instanceof FeedItem) {
            feedObject = (FeedItem) v.getTag();
        }

        // Marking the email as received and refreshing makes bindEmail build the attachment rows
        // on the next bind.
        if (id == R.id.layout_attachment) {
            feedObject.setEmailReceived(true);
            notifyDataSetChanged();
            return;
        }

        if (id == R.id.iv_play_btn) {
            action = ChatAction.AUDIO;
        } else if (id == R.id.iv_video_play_btn) {
            action = ChatAction.VIDEO;
        } else if (id == R.id.iv_pic_src || id == R.id.iv_video_src || id == R.id.tv_book_mark
                || id == R.id.tv_file_name || id == R.id.layout_info_container) {
            // Taps on the picture or container open comments for comment rows and the page for
            // most other rows. Meeting rows open info only for scheduled, renamed or rescheduled
            // sessions; other meeting feeds send nothing.
            if (feedObject.getType() == 2) { // comment go here
                action = ChatAction.COMMENT;
            } else if (feedObject.getType() == 9) { // meet
                FeedType feedType = feedObject.getFeedType();
                if (feedType == FeedType.FEED_SESSION_SCHEDULE
                        || feedType == FeedType.FEED_SESSION_RENAME
                        || feedType == FeedType.FEED_SESSION_RESCHEDULE) {
                    action = ChatAction.SHOW_MEET_INFO;
                }
            } else {
                action = ChatAction.PAGE;
            }
        } else if (id == R.id.iv_extra_button) {
            action = ChatAction.EXTRA;
        } else if (id == R.id.avatar) {
            action = ChatAction.AVATAR;
        } else if (id == R.id.iv_annotate_button) {
            // Quickly edit the note.
            if (feedObject.getType() == 12) {
                // An edited note (type 12) opens straight into editing instead of annotation.
                action = ChatAction.EDIT;
            } else {
                action = ChatAction.ANNOTATE;
            }
        } else if (id == R.id.iv_comment_button) {
            action = ChatAction.COMMENT;
        } else if (id == R.id.iv_note_button) {
            action = ChatAction.NOTE;
        } else if (id == R.id.layout_todo_container) {
            // Pending to-do items ignore taps. The listener gets the BoardItem as the extra and no
            // row item.
            if (feedObject != null && !feedObject.isPending()) {
                BoardItem item = feedObject.getFeed().getTodo();
                if (listener != null) {
                    listener.onAction(ChatAction.TODO, null, v, item);
                }
            }
            return;
        } else if (id == R.id.tv_todo_activities) {
            if (feedObject != null && !feedObject.isPending()) {
                BoardItem item = feedObject.getFeed().getTodo();
                if (listener != null) {
                    listener.onAction(ChatAction.TODO_ACTIVITIES, null, v, item);
                }
            }
            return;
        } else if (id == R.id.tv_add_members) {
            if (listener != null) {
                listener.onAction(ChatAction.BEGINNING_ADD_MEMBERS, null, v, null);
            }
            return;
        } else if (id == R.id.tv_add_service) {
            if (listener != null) {
                listener.onAction(ChatAction.BEGINNING_ADD_SERVICE, null, v, null);
            }
            return;
        } else if (id == R.id.tv_email_to_binder) {
            if (listener != null) {
                listener.onAction(ChatAction.BEGINNING_EMAIL_TO_BINDER, null, v, null);
            }
            return;
        } else if (id == R.id.iv_edit) {
            if (listener != null) {
                // The extra is the description stored on the edit button in bindTopicHeader.
                listener.onAction(ChatAction.BEGINNING_EDIT, feedObject, v, v.getTag());
            }
            return;
        } else if (id == R.id.btn_action) {
            if (listener != null && feedObject != null) {
                FeedType feedType = feedObject.getFeedType();

                // Only a started session (join) and a ready recording (play) send an action. Other
                // meeting types make the button do nothing.
                if (feedType == FeedType.FEED_SESSION_START) {
                    listener.onAction(ChatAction.JOIN_MEET, feedObject, v, v.getTag());
                    return;
                } else if (feedType == FeedType.FEED_SESSION_RECORDING_READY) {
                    listener.onAction(ChatAction.PLAY_MEET_RECORDING, feedObject, v, v.getTag());
                    return;
                }
            }

            return;
        } else if (id == R.id.tv_all_pinned_items) {
            // Pending items ignore the tap. The extra is the row item taken from the tag.
            if (feedObject != null && !feedObject.isPending()) {
                if (listener != null) {
                    listener.onAction(ChatAction.ALL_PINNED_ITEMS, null, v, v.getTag());
                }
            }
            return;
        } else if (id == R.id.layout_pin_container) {
            // Only pinned files open a page. Other pinned types fall through with no action and
            // send nothing.
            com.belrazo.binder.board.FeedItem feed = feedObject.getFeed();
            if (feed != null && feed.getPinnedFeedType() == FeedType.FEED_PAGES_CREATE) {
                action = ChatAction.PAGE;
            }
        } else if (id == R.id.iv_favorite) {
            if (listener != null) {
                // The row item is sent both as the feed argument and as the extra, since bindView
                // tagged the favourite icon with it.
                listener.onAction(ChatAction.UNFAVORITE, feedObject, v, v.getTag());
            }
            return;
        }

        // For example, a tap on the comment button of a comment row reaches this line with COMMENT
        // and the row's item.
        if (listener != null && feedObject != null && action != null) {
            listener.onAction(action, feedObject, v, null);
        }
    }

    /**
     * Returns true for every long press. This consumes the event, so a long press never also fires
     * onClick.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // Every view registered for long press carries a FeedItem tag or null, so this cast does
        // not fail for those views.
        FeedItem feedObject = (FeedItem) v.getTag();
        if (id == R.id.avatar) {
            if (listener != null) {
                listener.onAction(ChatAction.AVATAR_LONG, feedObject, v, null);
            }
        } else if (id == R.id.layout_todo_container) {
            if (feedObject.getFeed().getFeedType() != FeedType.FEED_TODO_DELETE) {
                BoardItem item = feedObject.getFeed().getTodo();
                if (listener != null) {
                    listener.onAction(ChatAction.TODO_LONG, null, v, item);
                }
            }
        } else if (id == R.id.layout_info_container) {
            if (listener != null) {
                listener.onAction(ChatAction.CONTAINER_LONG, null, v, null);
            }
        } else if (id == R.id.tv_book_mark) {
            if (listener != null) {
                listener.onAction(ChatAction.CONTAINER_LONG, null, v, null);
            }
        }
        return true;
    }

    /**
     * Returns the feed of the row after the one holding the given feed. It returns null when that
     * row is last or the feed is not found.
     */
    public com.belrazo.binder.board.FeedItem getNextFeed(com.belrazo.binder.board.FeedItem feed) {
        for (int i = 0; i < getCount(); ++i) {
            // Matches by identity, not equals, so the caller must pass the same feed instance the
            // row holds.
            if (feed == getItem(i).getFeed()) {
                if (i == getCount() - 1) {
                    return null;
                } else {
                    return getItem(i + 1).getFeed();
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the attachment rows: old rows are cleared first, so repeated binds do not stack
     * duplicates, and then one row is added per attachment, in list order.
     */
    private void bindAttachments(FeedItem feedObject, ViewHolder holder) {

        if (feedObject != null) {
            List<BoardPage> list = feedObject.getFeed().getEmailAttachments();
            if (list != null && list.size() > 0) {
                clearAttachments(holder);
                // The item is marked received, so later binds take the same branch in bindEmail.
                feedObject.setEmailReceived(true);
                for (int i = 0; i < list.size(); i++) {
                    // Each row is given its index, which the click handlers pass back as the
                    // extra.
                    addAttachmentRow(holder.infoContainer, list.get(i), feedObject, i);
                }
            }
        }
    }

    /**
     * Removes every child of the info container after the attachment container, which is where
     * addAttachmentRow appends rows. When the container is not a direct child of the info
     * container, nothing is removed.
     */
    private void clearAttachments(ViewHolder holder) {
        if (holder != null && holder.infoContainer != null) {
            // remove the attachment rows added after the attachment container
            int from = holder.infoContainer.indexOfChild(holder.bottomButtons);

            // For example, with the container at index 3 and 6 children, rows 4 and 5 are removed
            // (from index 4, 2 views). When the container is the last child there is nothing to
            // remove.
            if (from != -1) {
                int to = holder.infoContainer.getChildCount() - 1;
                if (from != to) {
                    holder.infoContainer.removeViews(from + 1, to - from);
                }
            }
        }
    }

    /**
     * Adds one attachment row to the end of the parent, showing the resource name. Tapping the
     * name and tapping the share icon each get a listener that holds this adapter, the row's item
     * and its index.
     */
    private void addAttachmentRow(ViewGroup parent, BoardPage page, final FeedItem feedObject,
            final int position) {

        View v = View.inflate(parent.getContext(), R.layout.row_attachment, null);
        if (v != null) {
            TextView fileName = (TextView) v.findViewById(R.id.tv_attachment_name);
            if (fileName != null) {
                fileName.setText(page.getResourceName());
                fileName.setOnClickListener(new RowClickListener(this, feedObject, position));
            }

            ImageView share = (ImageView) v.findViewById(R.id.iv_attachment_share);
            if (share != null) {
                share.setOnClickListener(new RowActionClickListener(this, feedObject, position));
            }

            // Appended after everything else in the parent, which is the region clearAttachments
            // removes.
            parent.addView(v);
        }
    }

    /**
     * Forwards a share tap on an attachment row as EMAIL_RESOURCE_SHARE. The attachment index is
     * the extra, and no sender view is passed.
     */
    void onRowActionClick(FeedItem feedObject, int param) {
        if (listener != null && feedObject != null) {
            listener.onAction(ChatAction.EMAIL_RESOURCE_SHARE, feedObject, null, param);
        }
    }

    /**
     * Forwards a tap on an attachment name as EMAIL_RESOURCE. The attachment index is the extra,
     * and no sender view is passed.
     */
    void onRowClick(FeedItem feedObject, int param) {
        if (listener != null && feedObject != null) {
            listener.onAction(ChatAction.EMAIL_RESOURCE, feedObject, null, param);
        }
    }

    /**
     * CHAT maps to the key "chat", which matchesFilter tests. NONE maps to the empty string, which
     * keeps every item.
     */
    public void setFilter(ChatFilter filter) {
        switch (filter) {
            case CHAT:
                super.setFilter("chat");
                break;
            case NONE:
            default:
                super.setFilter("");
                break;
        }
    }

    /**
     * Only the "chat" key narrows the list, to items that report isChat. Any other filter string
     * keeps everything.
     */
    @Override
    public boolean matchesFilter(FeedItem object, String filter) {
        if (filter.equals("chat")) {
            return object.isChat();
        }
        return true;
    }
}
