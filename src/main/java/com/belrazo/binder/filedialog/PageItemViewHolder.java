/*
 * Binds a ListItem into a page-preview cell. The constructor hides the checkbox, new marker, play
 * button and info button, and only showPlayButton brings one back, for view type 1. bind draws a
 * thumbnail and title from the wrapped item, while setPageNumber sets the number label from a
 * value the caller supplies. Taps open header rows through the ItemListener and preview PageItem
 * rows through the PreviewListener.
 */
package com.belrazo.binder.filedialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

/**
 * Provide views to RecyclerView with data from dataSet.
 */
public class PageItemViewHolder extends SelectableViewHolder implements View.OnClickListener
{

    private final SelectPageAdapter.PreviewListener callback;
    private final FileListAdapter3.ItemListener listener;

    private final TextView infoView;
    private final CheckBox checkBox;
    private final TextView commentsView;
    private final ImageView thumbnailView;
    private final ImageView webIndicator;
    private final TextView newIndicator;
    private final ImageView playButton;
    private final ImageView mediaIcon;

    private final TextView nameView;
    private final ImageView infoButton;
    /**
     * Null until bind gets a non-null item; taps are ignored until then.
     */
    private ListItem item;

    public PageItemViewHolder(View view,
                              SelectionState clickHandler,
                              SelectPageAdapter.PreviewListener callback,
                              FileListAdapter3.ItemListener listener)
    {
        super(view, clickHandler);
        // Define click listener for the ViewHolder's View.
        this.callback = callback;
        this.listener = listener;
        view.setOnClickListener(this);
        infoView = (TextView) view.findViewById(R.id.tv_page_info);
        checkBox = (CheckBox) view.findViewById(R.id.iv_page_selected);
        if (checkBox != null) {
            checkBox.setVisibility(View.GONE);
        }
        commentsView = (TextView) view.findViewById(R.id.tv_page_comments);

        newIndicator = (TextView) view.findViewById(R.id.iv_new_indicator);
        if (newIndicator != null) {
            newIndicator.setVisibility(View.GONE);
        }
        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        webIndicator = (ImageView) view.findViewById(R.id.web_indicator);
        playButton = (ImageView) view.findViewById(R.id.iv_media_play);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView) view.findViewById(R.id.media_icon);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        infoButton = (ImageView)view.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * A header row goes to onFileCellClick only when a listener exists; otherwise, including a
     * header with no listener, the callback previews the wrapped object if it is a PageItem, and
     * anything else does nothing.
     */
    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        if (item.isHeader() && listener != null) {
            listener.onFileCellClick(itemView, getAdapterPosition(), getItemId());
        } else if (callback != null) {
            final Object obj = item.getItem();
            if (obj instanceof PageItem) {
                callback.onPreview((PageItem)obj);
            }
        }

    }

    /**
     * A null item is ignored and the previous item stays bound. Type 1 adds a play button over the
     * thumbnail, types 2 to 4 load only the thumbnail, other types set just the title.
     */
    public void bind(ListItem item)
    {
        if (item != null) {
            this.item = item;
            final int type = getItemViewType();
            switch (type) {
                case 1:
                    showPlayButton();
                    break;
                case 2:
                case 3:
                case 4:
                    loadThumbnail();
                    break;
                default:
                    break;
            }

            if (nameView != null) {
                nameView.setText(this.item.getTitle(true));
            }
        }
    }

    /**
     * Unlike the grid holder, the number is not derived from the adapter position.
     */
    public void setPageNumber(int pageNumber)
    {
        if (infoView != null) {
            infoView.setText(String.valueOf(pageNumber));
        }
    }

    private void showPlayButton() {
        loadThumbnail();
        if (playButton != null) {
            // The play button is tagged with the ListItem, not the wrapped page.
            playButton.setTag(item);
            playButton.setImageResource(R.drawable.play_button);
            playButton.setVisibility(View.VISIBLE);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        if (item == null) {
            return;
        }
        // With no key, only a wrapped PageItem gets a generated thumbnail; other items keep the
        // image the view already had.
        String url = item.getKey();
        if (thumbnailView != null) {
            if (TextUtils.isEmpty(url)) {
                final Object obj = item.getItem();
                if (obj instanceof PageItem) {
                    final PageItem page = (PageItem)obj;
                    thumbnailView.setImageDrawable(BinderUtils.createPageThumbnail(page));
                }
            } else {
                ImageLoadHelper.loadThumbnail(thumbnailView, url);
            }
        }
    }

}
