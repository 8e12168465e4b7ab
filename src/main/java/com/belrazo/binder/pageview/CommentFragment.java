/*
 * Shows a page's comments in a list and lets the user send, copy, delete, edit and play audio
 * comments. Comments come in through setItems, removeItems and onTimelineChanged into the
 * PageCommentAdapter, and user actions go out through the CommentListener given to setListener. A
 * tap or long press opens a menu dialog handled by CommentMenuListener; Delete goes on to
 * confirmDelete and DeleteConfirmListener. Audio playback shares one MediaPlayer and playingItem
 * with PlaybackCompletionListener and PlaybackProgressHandler, and that handler draws into the
 * progressBar and durationView that onAudioPlayStateChanged stores. setListener must be called
 * before onViewCreated for the input bar to appear.
 */
package com.belrazo.binder.pageview;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BasePage;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.chat.ChatListViewAdapter;
import com.belrazo.binder.fragment.ChildFragmentHost;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentFragment extends ChildFragmentHost
        implements View.OnClickListener, AdapterView.OnItemLongClickListener, PageCommentAdapter.CommentActionListener {
    private static final String TAG = CommentFragment.class.getSimpleName();
    private static Logger LOG = LoggerFactory.getLogger(CommentFragment.class);
    PageCommentAdapter adapter;
    private EditText commentInput;
    CommentListener listener;
    private BinderSession binder;
    /**
     * Identity of the comment whose audio was last started; null once playback is stopped, fails
     * or completes.
     */
    CommentResource playingItem;
    /**
     * Created on the first play click, reused through reset() for every later clip, and released
     * in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Posts the progress ticks (message what 1) that redraw the playing row; onDestroy removes
     * them all.
     */
    Handler progressHandler = new PlaybackProgressHandler(this);
    /**
     * Set from the last row that reported through onAudioPlayStateChanged; PlaybackProgressHandler
     * compares its tag with playingItem.
     */
    ProgressBar progressBar;
    TextView durationView;

    public void setBinder(BinderSession binderSession) {
        binder = binderSession;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so setItems, removeItems and the other adapter calls made before onCreate
        // return without effect.
        adapter = new PageCommentAdapter(getActivity());
        adapter.setActionListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped first so the handler never touches the player or views after
        // they are gone.
        progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playingItem = null;
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_comments, container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setAdapter(adapter);

        // The listener is read only once, here: a listener set later, or one whose isInputEnabled
        // changes, will not show or hide the input bar.
        view.findViewById(R.id.input_container).setVisibility(
                listener != null
                        && listener.isInputEnabled()
                ? View.VISIBLE : View.GONE);
        Button send = (Button) view.findViewById(R.id.btn_send);
        send.setOnClickListener(this);

        commentInput = (EditText) view.findViewById(R.id.et_comments);
        // Shows the send button only while the field holds text; its visibility is not set until
        // the text first changes.
        commentInput.addTextChangedListener(new SendButtonWatcher(this, send));
        view.findViewById(R.id.iv_close_comments).setOnClickListener(this);

        getListView().setOnScrollListener(new ListScrollListener(this));
        getListView().setOnItemLongClickListener(this);
    }

    public void onMediaCommentPublicViewUrlRequestSuccess(final String viewToken, final String publicViewURL, CommentResource item) {
        LOG.debug(TAG,"onMediaCommentPublicViewUrlRequestSuccess()");
    }

    public void onMediaCommentPublicViewUrlRequestFailed(int errorCode, String internalErrorCode, CommentResource item) {
        LOG.debug(TAG,"onMediaCommentPublicViewUrlRequestFailed()");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only a long press offers Copy; returning true consumes the press so no item click
        // follows.
        showItemMenu(position, true);
        return true;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        showItemMenu(position, false);
    }

    /**
     * Builds a menu from what the user may do with the comment at position; items whose
     * isAvailable() is true get no menu.
     */
    private void showItemMenu(int position, boolean copyable) {
        if (adapter == null) {
            return;
        }

        final CommentResource item = adapter.getItem(position);
        if (item == null || item.isAvailable()) {
            return;
        }

        // Any row still in edit mode is committed before the menu can start another action.
        adapter.commitEdit();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The keys 0, 1 and 2 are the commands CommentMenuListener compares adapter.getItemId
        // against, so both sides must change together.
        SparseIntArray options = new SparseIntArray();

        if (copyable) {
            options.put(0, R.string.Copy);
        }

        if (item.isCurrentUserAuthor()) {
            options.put(1, R.string.Delete);
        }

        if (item.isCurrentUserOwner()) {
            options.put(2, R.string.Modify);
        }

        // With no options no dialog opens, e.g. a plain tap on a comment the user neither wrote
        // nor owns.
        if (options.size() > 0) {
            final ArrayAdapter<String> menuAdapter = AndroidUtils.createStringAdapter(getActivity(), options);
            builder.setAdapter(menuAdapter, new CommentMenuListener(this, menuAdapter, item, position));
            builder.setNegativeButton(R.string.Cancel, new DismissListener(this));
            builder.show();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close_comments) {
            closeComments();
        } else if (id == R.id.btn_send) {
            sendComment(v);
        }
    }

    private void sendComment(View v) {
        AndroidUtils.hideSoftInput(v.getContext(), v);
        Editable input = commentInput.getText();
        // TextUtils.isEmpty only checks length, so whitespace-only text is still sent.
        if (!TextUtils.isEmpty(input.toString())) {
            commentInput.setText("");
            if (listener != null) {
                listener.onSendComment(input.toString());
            }
        }
    }

    private void closeComments() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    /**
     * Toggles playback: clicking the playing comment stops it; clicking another stops the current
     * clip first and starts the new one. If the file is not cached locally, the item is marked
     * DOWNLOAD and not played, though it stays playingItem.
     */
    @Override
    public void onAudioPlayClick(View v, CommentResource item) {
        if (item == null) {
            return;
        }

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // Requires the player to be running, so a comment whose clip already ended is treated as a
        // new start.
        if (isPlayingItem(item)) {
            mediaPlayer.reset();
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
            playingItem = null;
        } else {
            if (isPlaying()) {
                mediaPlayer.reset();
                updateItemState(playingItem, ChatListViewAdapter.AudioState.NORMAL);
            }
            playingItem = item;
            String res = item.cacheLocally();
            if (TextUtils.isEmpty(res)) {
                updateItemState(item, ChatListViewAdapter.AudioState.DOWNLOAD);
            } else {
                playAudio(item, res);
            }
        }
    }

    final boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private boolean isPlayingItem(CommentResource item) {
        return playingItem == item && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Stores the audio state in the item's payload and redraws the whole list; a null item still
     * triggers the redraw.
     */
    void updateItemState(CommentResource item, ChatListViewAdapter.AudioState state) {
        if (item != null) {
            item.setPayload(state);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Plays the file at path with the shared player, which must be reset or new. Each listed
     * failure logs, clears playingItem and returns the row to NORMAL.
     */
    private void playAudio(CommentResource item, String path) {
        if (TextUtils.isEmpty(path)) {
            UiUtils.showLongToast(BinderApplicationDelegate.getContext(), R.string.Failed);
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            mediaPlayer.setDataSource(fis.getFD());
            // prepare() is synchronous, so start() follows on the same thread.
            mediaPlayer.prepare();
            mediaPlayer.start();
            updateItemState(item, ChatListViewAdapter.AudioState.PLAYING);
        } catch (FileNotFoundException e) {
            Log.e("Comments", "", e);
            playingItem = null;
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        } catch (IllegalArgumentException e) {
            Log.e("Comments", "", e);
            playingItem = null;
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        } catch (SecurityException e) {
            Log.e("Comments", "", e);
            playingItem = null;
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        } catch (IllegalStateException e) {
            Log.e("Comments", "", e);
            playingItem = null;
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        } catch (IOException e) {
            Log.e("Comments", "", e);
            playingItem = null;
            updateItemState(item, ChatListViewAdapter.AudioState.NORMAL);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Replaced on every call so completion always resets the item just passed in.
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this, item));
    }

    /**
     * Rows report their progress bar and time view here; ticks start for any state but RECORDING.
     */
    @Override
    public void onAudioPlayStateChanged(ProgressBar progress, TextView time, boolean fromUser) {
        progressBar = progress;
        durationView = time;
        // The progress bar's tag must hold the row's CommentResource, or the next line fails.
        CommentResource item = (CommentResource) progress.getTag();
        if (item.getPayload() != ChatListViewAdapter.AudioState.RECORDING) {
            progressHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onCommentEdited(CommentResource item, String message) {
        if (listener != null) {
            listener.onCommentEdited(item, message);
        }
    }

    /**
     * The page is ignored; the rows are simply redrawn from the items they already hold.
     */
    public void onTimelineChanged(BasePage page) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the whole list with the page's comments; a null page leaves it empty.
     */
    public void setItems(BasePage page) {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        if (page != null) {
            List<CommentResource> items = page.getComments();
            adapter.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A comment was removed from the page: the list drops every item the page no longer holds and
     * keeps the others in their order. A null page leaves the list as it is.
     */
    public void removeItems(BasePage page) {
        if (adapter == null || page == null) {
            return;
        }
        List<CommentResource> kept = page.getComments();
        for (CommentResource item : adapter.getItems()) {
            // A null comment list from the page counts as empty, so every item is removed;
            // contains() matches by equals.
            if (kept == null || !kept.contains(item)) {
                adapter.remove(item);
            }
        }
    }

    /**
     * Leaves edit mode by clearing the editing item; nothing is committed here.
     */
    public void clearSelection() {
        if (adapter != null) {
            adapter.setEditingItem(null);
        }
    }

    /**
     * Asks before deleting; on OK the item goes to the listener's onDeleteComment, and the list
     * itself is not changed here.
     */
    void confirmDelete(CommentResource item) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.Confirm);
        b.setMessage(R.string.Delete_the_comment);
        b.setPositiveButton(R.string.OK, new DeleteConfirmListener(this, item));
        b.setNegativeButton(R.string.Cancel, new CancelListener(this));
        b.show();
    }

    /**
     * Receives the user's actions on the comment list; the fragment does nothing for an action
     * when no listener is set.
     */
    public interface CommentListener {
        /**
         * Called from the close icon.
         */
        void onCloseRequested();

        /**
         * Called from the send button with the typed, non-empty text after the field is cleared.
         */
        void onSendComment(String comment);

        /**
         * Called only after the user confirms with OK.
         */
        void onDeleteComment(CommentResource item);

        /**
         * Called with the edited text when the adapter finishes editing an item.
         */
        void onCommentEdited(CommentResource item, String message);

        /**
         * Read once in onViewCreated to show or hide the input bar.
         */
        boolean isInputEnabled();
    }
}
