/*
 * Holds pinned or favorite feed rows, each a chat FeedItem wrapping a board FeedItem, kept newest
 * first by sortAndRefresh. newView inflates a layout per view type and caches its views in a
 * ViewHolder stored as the view's tag. bindView reads that holder back and fills the title, label,
 * picture or audio controls, asking the Listener whether a session exists. Taps on a row's
 * indicator go to Listener.onItemRemove, and taps on an audio play button run togglePlayback on
 * one shared MediaPlayer. Audio state lives in each board FeedItem's tag (NORMAL, DOWNLOAD,
 * PLAYING), and playingItem, progressBar and timerView are shared with PlaybackProgressHandler and
 * PlaybackCompletionListener.
 */
package com.belrazo.binder.search;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.BinderModel;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.chat.ChatListViewAdapter;
import com.belrazo.binder.chat.ChatListViewAdapter.AudioState;
import com.belrazo.binder.timeline.TimelineAdapter;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

/**
 * Adapter to bind data for feeds used in pinned.
 */
public class PinnedItemAdapter extends BaseListAdapter<com.belrazo.binder.chat.FeedItem> implements View.OnClickListener {
    /**
     * Package visible so AttachmentResolver can ask isFeedMissing; bindView calls it directly, so
     * binding needs a non-null listener.
     */
    Listener listener;
    /**
     * Chooses the indicator icon in newView: 1 gives the favorite button, 2 the pin button, and
     * any other value leaves the layout's icon.
     */
    private int mode;
    /**
     * Read only when rows are created or bound, so views built before a change keep the text
     * colors newView gave them.
     */
    private boolean darkTheme;
    /** Track current playing FeedItem */
    FeedItem playingItem = null;
    /** For audio comment progressing update */
    Handler progressHandler = null;
    /**
     * The progress bar and timer of the row last passed to attachProgress; the progress handler
     * writes to these.
     */
    ProgressBar progressBar = null;
    TextView timerView = null;
    /**
     * One player for all rows; it is reset whenever playback moves to another item, is stopped, or
     * ends.
     */
    MediaPlayer mediaPlayer = new android.media.MediaPlayer();
    /**
     * Shared by all instances; orders rows newest first by feed timestamp.
     */
    private static final Comparator<com.belrazo.binder.chat.FeedItem> timeComparator = new TimeDescComparator();

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public interface Listener {
        Activity getHostActivity();

        void onItemRemove(com.belrazo.binder.chat.FeedItem feedItem);

        boolean isFeedMissing();
    }

    public PinnedItemAdapter(Context context, int mode, Listener listener) {
        super(context);
        this.mode = mode;
        this.listener = listener;
        // A Handler built with no Looper argument attaches to the constructing thread's Looper, so
        // the adapter must be created on a thread that has one, such as the UI thread.
        progressHandler = new PlaybackProgressHandler(this);
    }

    @Override
    public void onClick(View v) {
        // The indicator's tag is the chat FeedItem set in bindView, while the play button's tag is
        // the board FeedItem, so the two casts differ.
        if (v.getId() == R.id.indicator) {
            if (listener != null) {
                com.belrazo.binder.chat.FeedItem item = (com.belrazo.binder.chat.FeedItem) v.getTag();
                listener.onItemRemove(item);
            }
        } else if (v.getId() == R.id.iv_play_btn) {
            // Play button in audio comment item clicked:
            FeedItem item = (FeedItem) v.getTag();
            togglePlayback(item);
        }
    }

    public void sortAndRefresh() {
        super.sort(timeComparator);
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // every row is shown as a chat row
        return 5;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        // newView always stores a ViewHolder as the tag, so this cast holds for the views it
        // created.
        ViewHolder holder = (ViewHolder) view.getTag();
        com.belrazo.binder.chat.FeedItem entry = getItem(position);
        if (holder.indicator != null) {
            // Lets onClick report which row's indicator was tapped.
            holder.indicator.setTag(entry);
        }
        com.belrazo.binder.board.FeedItem item = entry.getFeed();
        String title = null;
        // Without a session the title pairs the feed name with its board title, falling back to
        // the feed's page group when BinderModel does not know the board; with a session it pairs
        // the name with the feed's date and time.
        if (listener.isFeedMissing()) {
            BoardState boardState = BinderModel.getInstance().findBoard(item.getBoardName());
            if (boardState == null) {
                boardState = item.getPageGroup();
            }
            // Two spaces, a bullet and two spaces separate the parts, e.g. name "Notes" and board
            // "Team" give "Notes  •  Team".
            title = String.format("%s  \u2022  %s", BinderUtils.getFeedItemName(item), BinderUtils.getBoardTitle(boardState));
        } else {
            // The flags add time, date and year with capitalized AM/PM to the app's own time
            // format flags.
            title = String.format(
                    "%s  \u2022  %s",
                    BinderUtils.getFeedItemName(item),
                    DateUtils.formatDateTime(context, item.getTimestamp(),
                            AndroidUtils.getTimeFormatFlags() | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_CAP_AMPM));
        }

        if (holder.title != null) {
            holder.title.setText(title);
        }

        switch (getItemViewType(position)) {
            case 0:
            case 5:
                if (holder.content != null) {
                    // Chat rows show the action label and message built by buildLabel.
                    String content = buildLabel(item);
                    holder.content.setText(content);
                }
                break;
            case 1: // file added
                if (holder.content != null) {
                    holder.content.setText(item.getLatestName());
                }
                break;
            case 2: // picture
                // Picture rows show the latest name as text without a session, and a thumbnail
                // with one.
                if (listener.isFeedMissing()) {
                    holder.content.setVisibility(View.VISIBLE);
                    holder.picture.setVisibility(View.GONE);
                    if (holder.content != null) {
                        String text = item.getLatestName();
                        if (text != null) {
                            holder.content.setText(text);
                        }
                    }
                } else {
                    holder.content.setVisibility(View.GONE);
                    holder.picture.setVisibility(View.VISIBLE);
                    // The thumbnail source is the first resource item, else the first of
                    // getResourceItems; with neither, the picture view is left as it was.
                    PageItem pi = item.getFirstResourceItem();
                    if (pi == null) {
                        List<PageItem> pages = item.getResourceItems();
                        if ((pages != null) && (!pages.isEmpty())) {
                            pi = pages.get(0);
                        }
                    }
                    if (pi != null) {
                        String thumburl = pi.loadThumbnail();
                        // An empty thumbnail URL falls back to a thumbnail drawn from the page
                        // itself; otherwise ImageLoadHelper loads the URL into the view.
                        if (TextUtils.isEmpty(thumburl)) {
                            if (pi != null) {
                                holder.picture.setImageDrawable(BinderUtils.createPageThumbnail(pi));
                            } else {
                                holder.picture.setVisibility(View.GONE);
                            }
                        } else {
                            ImageLoadHelper.loadThumbnail(holder.picture, thumburl);
                        }
                    }
                } // !listener.isFeedMissing()

                break;
            // The play button's tag lets onClick pass this board FeedItem to togglePlayback.
            case 3: // audio
            // show play icon
                holder.playButton.setTag(item);
                // The duration is the board comment's file size, treated as milliseconds: 4500
                // formats through TIME_FORMAT as "4.5s", and without a board comment it shows
                // "0.0s".
                long duration = 0L;
                if (entry.getFeed().getBoardComment() != null) {
                    duration = entry.getFeed().getBoardComment().getFileSize();
                }
                AudioState status = null;
                // An untagged feed counts as NORMAL.
                if (item.getTag() == null) {
                    status = AudioState.NORMAL;
                } else {
                    status = (AudioState) entry.getFeed().getTag();
                }
                if (status == AudioState.NORMAL) {
                    holder.playButton.setImageResource(darkTheme ? R.drawable.chat_play
                            : R.drawable.pageview_comment_audio_play);
                    String timeStr = TIME_FORMAT.format(duration / 1000.0f);
                    holder.timer.setText(timeStr);
                    holder.progress.setProgress(0);
                    // The feed is stored on the bar so attachProgress and the progress handler can
                    // match it against playingItem.
                    holder.progress.setTag(entry.getFeed());
                } else if (status == AudioState.DOWNLOAD) {
                    holder.playButton.setImageResource(darkTheme ? R.drawable.chat_play
                            : R.drawable.pageview_comment_audio_play);
                    if (holder.loading != null) {
                        holder.loading.setVisibility(View.VISIBLE);
                    }
                    String timeStr = TIME_FORMAT.format(duration / 1000.0f);
                    holder.timer.setText(timeStr);
                    holder.progress.setProgress(0);
                    holder.progress.setTag(entry.getFeed());
                } else if (status == AudioState.PLAYING) {
                    holder.playButton.setImageResource(darkTheme ? R.drawable.chat_stop
                            : R.drawable.pageview_comment_audio_stop);
                    holder.progress.setTag(entry.getFeed());
                    // Hands this row's bar and timer to the handler, which resumes updating them
                    // after the row is rebound.
                    attachProgress(holder.progress, holder.timer, false);
                } else {
                    holder.playButton.setImageResource(0);
                    holder.timer.setText("0");
                    holder.progress.setProgress(0);
                }

                break;
            case 4: // Hyperlink styled text
                if (holder.content != null) {
                    // Link rows show the feed's web link URL and keep their previous text when
                    // there is none.
                    String url = ChatListViewAdapter.getWebLinkUrl(item);
                    if (!TextUtils.isEmpty(url)) {
                        holder.content.setText(url);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Specify ProgressBar and Time Text for audio comment
     * 
     * @param duration text view showing the remaining audio time
     */
    public void attachProgress(ProgressBar progress, TextView duration, boolean isPlaying) {
        // Nothing is attached when the timer view is null. The progress bar's tag must already
        // hold the board FeedItem, as bindView sets it first; only a PLAYING feed starts the
        // handler's message-1 loop.
        if (duration != null) {
            progressBar = progress;
            timerView = duration;
            FeedItem item = (FeedItem) progress.getTag();
            if (item.getTag() == AudioState.PLAYING) {
                progressHandler.sendEmptyMessage(1);
            }
        }
    }

    private void togglePlayback(FeedItem item) {
        if (item != null) {
            if (mediaPlayer == null)
                mediaPlayer = new android.media.MediaPlayer();

            // Tapping the item that is already playing stops it: the player is reset, the
            // orientation unlocked and the row returned to NORMAL.
            if (isCurrentlyPlaying(item)) {
                mediaPlayer.reset();
                AndroidUtils.lockOrientation(false, listener.getHostActivity());
                item.setTag(AudioState.NORMAL);
                notifyDataSetChanged();
                playingItem = null;
            } else {
                // need to stop previous
                if (isPlayerActive()) {
                    // A different item is playing, so it is stopped and marked NORMAL before the
                    // new one starts.
                    mediaPlayer.reset();
                    AndroidUtils.lockOrientation(false, listener.getHostActivity());
                    playingItem.setTag(AudioState.NORMAL);
                    notifyDataSetChanged();
                }
                CommentResource resource = null;
                BinderTypes.FeedType type = item.getFeedType();
                // Only board comments and page comments carry audio here; for any other feed type
                // no new playback starts.
                if (type == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
                    resource = item.getBoardComment();
                } else if (type == BinderTypes.FeedType.FEED_PAGES_COMMENT) {
                    resource = item.getFirstComment();
                }
                if (resource != null && resource.isAvailable()) {
                    // playingItem is set before the cache check, so an item still downloading is
                    // already the current one.
                    playingItem = item;
                    String localPath = resource.loadFromCache(item);
                    // An empty cache path marks the row DOWNLOAD, which shows its loading spinner
                    // on the next bind; playback does not start here.
                    if (isBlank(localPath)) {
                        // not cached yet, mark as downloading
                        item.setTag(AudioState.DOWNLOAD);
                        notifyDataSetChanged();
                    } else {
                        startPlayback(item, localPath);
                    }
                }
            }
        }
    }

    private void startPlayback(FeedItem feedItem, String localUrl) {
        FileInputStream fis = null;
        // An empty path only shows a failure toast; the player and the item's state are left as
        // they are.
        if (TextUtils.isEmpty(localUrl)) {
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Failed);
        } else {
            try {
                fis = new FileInputStream(localUrl);
                // setDataSource keeps its own reference to the file descriptor, so closing the
                // stream in finally does not stop playback.
                mediaPlayer.setDataSource(fis.getFD());
                // prepare runs synchronously on the calling thread, before start.
                mediaPlayer.prepare();
                // Orientation is locked while audio plays and unlocked wherever togglePlayback
                // stops it.
                AndroidUtils.lockOrientation(true, listener.getHostActivity());
                mediaPlayer.start();
                feedItem.setTag(AudioState.PLAYING);
                notifyDataSetChanged();
            } catch (FileNotFoundException ex) {
                // Each failure clears playingItem and returns the row to NORMAL, so the next tap
                // starts over.
                playingItem = null;
                feedItem.setTag(AudioState.NORMAL);
                notifyDataSetChanged();
            } catch (IllegalArgumentException e) {

                playingItem = null;
                feedItem.setTag(AudioState.NORMAL);
                notifyDataSetChanged();
            } catch (SecurityException e) {

                playingItem = null;
                feedItem.setTag(AudioState.NORMAL);
                notifyDataSetChanged();

            } catch (IllegalStateException e) {

                playingItem = null;
                feedItem.setTag(AudioState.NORMAL);
                notifyDataSetChanged();

            } catch (IOException e) {
                mediaPlayer.reset();
                playingItem = null;
                feedItem.setTag(AudioState.NORMAL);
                notifyDataSetChanged();

            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Set after every attempt; on completion the listener resets the player and returns
            // this feed to NORMAL.
            mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, feedItem));
        }

    }

    private boolean isCurrentlyPlaying(FeedItem item) {
        // Requires both the same object and a player that is actually running, so an item in
        // DOWNLOAD state does not count as playing.
        return item == playingItem && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    final boolean isPlayerActive() {
        // Package visible for PlaybackProgressHandler, which updates the progress only while this
        // is true.
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    private boolean isBlank(String string) {
        // Null and the empty string both count as blank.
        return TextUtils.isEmpty(string);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int type) {
        View view = null;
        ViewHolder holder = new ViewHolder();
        // The view type picks the row layout; each type caches its own views in the holder and
        // leaves the rest null, which is why bindView checks for null.
        switch (getItemViewType(position)) {
            case 0:
            case 5:
                view = View.inflate(parent.getContext(), R.layout.row_pin_favorite_chat, null);
                holder.content = (TextView) view.findViewById(R.id.content);
                // Text is black on the dark theme and white otherwise.
                holder.content.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
                break;
            case 1:
                view = View.inflate(parent.getContext(), R.layout.row_pin_favorite_file, null);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.content.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
                break;
            case 2:
                view = View.inflate(parent.getContext(), R.layout.row_pin_favorite_pic, null);
                // In the picture layout the image has id content and the caption has id
                // content_name.
                holder.picture = (ImageView) view.findViewById(R.id.content);
                holder.content = (TextView) view.findViewById(R.id.content_name);
                holder.content.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
                break;
            case 3:
                view = View.inflate(parent.getContext(), R.layout.row_pin_favorite_audio, null);
                holder.playButton = (ImageView) view.findViewById(R.id.iv_play_btn);
                // The adapter handles play taps itself through onClick.
                holder.playButton.setOnClickListener(this);
                holder.progress = (ProgressBar) view.findViewById(R.id.pb_audio_progressing);
                holder.progress.setProgressDrawable(BinderApplicationDelegate
                        .getDrawableResource(darkTheme ? R.drawable.progress_horizontal
                                : R.drawable.progress_audio_comment));
                holder.loading = (ProgressBar) view.findViewById(R.id.pb_audio_loading);
                holder.timer = (TextView) view.findViewById(R.id.tv_timer_conter);
                holder.timer.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
                break;
            case 4: // url
                view = View.inflate(parent.getContext(), R.layout.row_pin_favorite_chat, null);
                holder.content = (TextView) view.findViewById(R.id.content);
                holder.content.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
                break;

            default:
                // Unknown types get an empty RelativeLayout, so every holder view stays null.
                view = new RelativeLayout(parent.getContext());
                break;
        }
        // The indicator, if the layout has one, gets the adapter as its click handler and an icon
        // chosen by mode.
        holder.indicator = (ImageView) view.findViewById(R.id.indicator);
        if (holder.indicator != null) {
            holder.indicator.setOnClickListener(this);
            switch (mode) {
                case 1: // favorites
                    holder.indicator.setImageResource(R.drawable.search_favorite_button);
                    break;
                case 2: // pinned
                    holder.indicator.setImageResource(R.drawable.search_pin_button);
                    break;
                default:
                    break;
            }
        }
        holder.title = (TextView) view.findViewById(R.id.title);
        if (holder.title != null) {
            holder.title.setTextColor(darkTheme ? Color.BLACK : Color.WHITE);
        }
        // bindView reads this holder back from the view's tag.
        view.setTag(holder);
        return view;
    }

    /**
     * Board comments show only the feed message; other types show the action label, a space and
     * the message, e.g. action "added" and message "notes.pdf" give "added notes.pdf". A null
     * label or message becomes empty, so a type with no label yields a leading space.
     */
    private String buildLabel(com.belrazo.binder.board.FeedItem item) {
        String action = null;
        BinderTypes.FeedType type = item.getFeedType();
        action = TimelineAdapter.getActionLabel(item);
        if (action == null) {
            action = "";
        }
        // find attachment label
        AttachmentResolver resolver = new AttachmentResolver(this);
        StringBuffer builder = new StringBuffer(10);
        // The resolver lets TimelineAdapter pick the attachment according to whether a session
        // exists.
        String name = TimelineAdapter.getFeedMessage(item, item.getPageGroup(), resolver);
        if (name == null) {
            name = "";
        }
        if (type == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
            builder.append(name);
        } else {
            builder.append(action);
            builder.append(" ");
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * One holder per row view; only the fields its view type uses are filled.
     */
    public static class ViewHolder {
        ImageView indicator;
        TextView title;
        TextView content;
        ImageView picture;
        ImageView playButton;
        ProgressBar progress;
        ProgressBar loading;
        TextView timer;
    }

    /**
     * Audio comment duration and progress format.
     */
    public static final DecimalFormat TIME_FORMAT = new DecimalFormat("#0.0s");

}
