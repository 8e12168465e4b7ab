/*
 * List adapter for page comments with two row types: type 0 for text comments and type 1 for audio
 * comments, picked by isAvailable. Every row shows the owner, a relative date and an avatar. A
 * text row matching the editing item swaps its label for an EditText and wires key and editor
 * listeners to commitEdit. commitEdit reports non-empty text through CommentActionListener and
 * then ends editing. Play clicks on audio rows and playback progress also go through the listener.
 */
package com.belrazo.binder.pageview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.adapter.BaseListAdapter;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.chat.ChatListViewAdapter.AudioState;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

import java.net.URI;
import java.text.DecimalFormat;

public class PageCommentAdapter extends BaseListAdapter<CommentResource> implements View.OnClickListener {

    /**
     * Seconds with one decimal: 2500 ms gives "2.5s", and 400 ms gives "0.4s" because of the "#0"
     * part.
     */
    public static final DecimalFormat DURATION_FORMAT = new DecimalFormat("#0.0s");

    /**
     * EditText of the row being edited, captured in bindView; commitEdit reads it, and
     * setEditingItem(null) clears it.
     */
    private EditText editText;
    private CommentResource editingItem;
    private CommentActionListener actionListener = null;

    public PageCommentAdapter(Context context) {
        super(context);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final CommentResource item = super.getItem(position);
        final ViewHolder holder = (ViewHolder) view.getTag();

        // Owner line reads "target · relative date", with the date taken from getSize.
        holder.ownerText.setText(
                String.format("%s · %s",
                        item.getLinkTarget(),
                        AndroidUtils.formatRelativeDate(context, item.getSize())));

        // Without a URI the row shows the default avatar instead of loading one.
        URI uri = item.buildUri();
        if (uri != null) {
            ImageLoadHelper.loadAvatar(holder.avatarView, uri.getPath());
        } else {
            holder.avatarView.setImageResource(R.drawable.user_default_avatar);
        }

        switch (this.getItemViewType(position)) {
            case 0:
                String text = item.getText();
                holder.contentText.setText(text);
                holder.contentEdit.setText(text);
                // Compared by identity, so only this exact object enters edit mode, not an equal
                // copy.
                if (editingItem != null && editingItem == item) {
                    holder.contentText.setVisibility(View.GONE);
                    holder.contentEdit.setVisibility(View.VISIBLE);
                    editText = holder.contentEdit;
                    if (editText != null) {
                        editText.setOnKeyListener(new CommentKeyListener(this));
                        editText.setOnEditorActionListener(new CommentEditorActionListener(this));
                    }
                    holder.contentEdit.requestFocus();
                    // Puts the cursor after the text; "abc" gives selection 3.
                    if (!TextUtils.isEmpty(text)) {
                        holder.contentEdit.setSelection(text.length());
                    }
                } else {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentEdit.setVisibility(View.GONE);
                }
                break;
            case 1:
                // The same check getItemViewType used to choose this row type.
                if (item.isAvailable()) {
                    // The play button carries its item so onClick can hand it to the listener.
                    holder.playButton.setTag(item);
                    updateAudioState(holder, item, getContext());
                }
                break;
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int layoutRes) {
        final ViewHolder holder = new ViewHolder();
        View view = null;
        switch (this.getItemViewType(position)) {
            case 0:
                // Inflated without a parent, so the root's layout params from XML are not applied.
                view = LayoutInflater.from(context).inflate(R.layout.row_normal_page_comment, null);
                holder.ownerText = (TextView) view.findViewById(R.id.tv_owner);
                holder.contentText = (TextView) view.findViewById(R.id.tv_content);
                holder.avatarView = (ImageView) view.findViewById(R.id.iv_user_avator);
                holder.contentEdit = (EditText) view.findViewById(R.id.et_content);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.row_audio_page_comment, null);
                holder.ownerText = (TextView) view.findViewById(R.id.tv_owner);
                holder.avatarView = (ImageView) view.findViewById(R.id.iv_user_avator);
                holder.playButton = (ImageView) view.findViewById(R.id.iv_play);
                // The adapter handles play clicks itself and forwards them to actionListener.
                holder.playButton.setOnClickListener(this);
                holder.durationText = (TextView) view.findViewById(R.id.tv_duration);
                holder.playProgress = (ProgressBar) view.findViewById(R.id.play_progress);
                holder.loadingProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
                break;
        }
        // bindView reads this holder back from the tag.
        view.setTag(holder);
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        CommentResource resource = super.getItem(position);
        // A null item falls back to the text row type.
        if (resource != null && resource.isAvailable()) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
                if (actionListener != null) {
                    actionListener.onAudioPlayClick(view, (CommentResource) view.getTag());
                }
                break;
            default:
                break;
        }
    }

    public void setActionListener(CommentActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Rebinds every row, so the new editing row switches to its EditText and the old one goes back
     * to plain text.
     */
    public void setEditingItem(CommentResource item) {
        if (item == null) {
            editText = null;
        }
        this.editingItem = item;
        super.notifyDataSetChanged();
    }

    public void commitEdit() {
        // Without a visible edit field only the editing state is cleared.
        if (editText != null && editText.getVisibility() == View.VISIBLE) {
            AndroidUtils.hideSoftInput(editText.getContext(), editText);
            final String value = editText.getText().toString();
            // Empty text is dropped, not reported. editingItem is still set here because
            // setEditingItem(null) runs afterwards.
            if (!TextUtils.isEmpty(value) && actionListener != null) {
                actionListener.onCommentEdited(editingItem, value);
            }
        }
        setEditingItem(null);
    }

    private void updateAudioState(ViewHolder holder, CommentResource resource, Context context) {
        if (resource == null) {
            return;
        }
        boolean isNew = resource.isPending();
        // getFileSize is used as milliseconds; 12345 formats as "12.3s".
        long duration = resource.getFileSize();

        Object tag = resource.getPayload();
        // The payload must be null or an AudioState; null counts as NORMAL.
        final AudioState state = (tag == null) ? AudioState.NORMAL : (AudioState) tag;

        if (state == AudioState.NORMAL) {
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_play);
            String text = DURATION_FORMAT.format(duration / 1000.0f);
            holder.durationText.setText(text);
            holder.playProgress.setProgress(0);
            holder.playProgress.setTag(resource);
        } else if (state == AudioState.DOWNLOAD) {
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_play);
            String text = DURATION_FORMAT.format(duration / 1000.0f);
            holder.durationText.setText(text);
            holder.playProgress.setProgress(0);
            holder.playProgress.setTag(resource);
        } else if (state == AudioState.PLAYING) {
            // While playing, the listener gets the progress bar and duration label to drive them;
            // false is the isStop argument.
            holder.playButton.setImageResource(R.drawable.pageview_comment_audio_stop);
            holder.playProgress.setTag(resource);
            if (actionListener != null) {
                // update play progress
                actionListener.onAudioPlayStateChanged(holder.playProgress, holder.durationText, false);
            }
        } else {
            if (state == AudioState.RECORDING) { // nothing to update while recording

            } else {
                // Any other state clears the icon and shows "0".
                holder.playButton.setImageResource(0);
                holder.durationText.setText("0");
                holder.playProgress.setProgress(0);
            }
        }
    }

    private static class ViewHolder {
        public ImageView avatarView;
        public TextView ownerText;
        public TextView contentText;
        public ImageView playButton;
        public TextView durationText;
        public EditText contentEdit;
        public ProgressBar playProgress;
        public ProgressBar loadingProgress;
    }

    public interface CommentActionListener {
        void onAudioPlayClick(View view, CommentResource item);

        void onAudioPlayStateChanged(ProgressBar progressingIndicator, TextView durationText,
                boolean isStop);

        void onCommentEdited(CommentResource item, String comment);
    }
}
