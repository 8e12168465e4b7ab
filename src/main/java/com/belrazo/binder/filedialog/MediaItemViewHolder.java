/*
 * Binds one PageItem into a grid cell and routes taps through the shared SelectionState. bind
 * shows a play button, a thumbnail or neither by view type, then sets the checkbox and a one-based
 * page number from the adapter position. A tap either toggles selection and reports the change, or
 * opens the page, through the OnPageClickListener.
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
public class MediaItemViewHolder extends SelectableViewHolder implements View.OnClickListener
{
    private final PageGridAdapter.OnPageClickListener callback;

    private final TextView infoView;
    private final CheckBox checkBox;
    private final TextView commentsView;
    private final ImageView thumbnailView;
    private final ImageView webIndicator;
    private final TextView newIndicator;
    private final ImageView playButton;
    private final ImageView mediaIcon;
    private PageItem page;

    public MediaItemViewHolder(View view,
                               SelectionState clickHandler,
                               PageGridAdapter.OnPageClickListener callback)
    {
        super(view, clickHandler);
        // Define click listener for the ViewHolder's View.
        this.callback = callback;
        view.setOnClickListener(this);
        infoView = (TextView) view.findViewById(R.id.tv_page_info);
        checkBox = (CheckBox) view.findViewById(R.id.iv_page_selected);
        commentsView = (TextView) view.findViewById(R.id.tv_page_comments);

        // Dereferenced without a null check, so every layout used with this holder must contain
        // this view.
        newIndicator = (TextView) view.findViewById(R.id.iv_new_indicator);
        newIndicator.setVisibility(View.GONE);
        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        webIndicator = (ImageView) view.findViewById(R.id.web_indicator);
        playButton = (ImageView) view.findViewById(R.id.iv_media_play);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        mediaIcon = (ImageView) view.findViewById(R.id.media_icon);
    }

    /**
     * When the selection state takes the tap, the checkbox follows the activated state and the
     * callback hears the change; otherwise the page opens.
     */
    @Override
    public void onClick(View v) {
        if (clickHandler.onItemClicked(this)) {
            if (checkBox != null) {
                checkBox.setChecked(super.isActivated());
            }
            if (callback != null) {
                callback.onPageSelectionChanged(page, super.isActivated());
            }
        } else {
            if (callback != null) {
                callback.openPageView(page);
            }
        }
    }

    public void bind(PageItem page)
    {
        this.page = page;
        // Type 1 gets a thumbnail plus play button, types 2 to 4 only a thumbnail, other types
        // neither.
        int type = getItemViewType();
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
        // Visible only in selection mode; the checked state is read for the current adapter
        // position.
        if (checkBox != null) {
            checkBox.setVisibility(clickHandler.isSelectionMode() ? View.VISIBLE : View.GONE);
            checkBox.setChecked(clickHandler.isItemSelected(getAdapterPosition(), 0));
        }
        // Position 0 shows 1, position 4 shows 5.
        if (infoView != null) {
            infoView.setText(String.valueOf(getAdapterPosition() + 1));
        }
    }

    private void showPlayButton() {
        loadThumbnail();
        if (playButton != null) {
            // Tags the button with the page, shows it and hides the media icon.
            playButton.setTag(page);
            playButton.setImageResource(R.drawable.play_button);
            playButton.setVisibility(View.VISIBLE);
        }
        if (mediaIcon != null) {
            mediaIcon.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        if (page == null) {
            return;
        }
        // An empty URL falls back to a drawable generated from the page itself.
        String url = page.loadThumbnail();
        if (thumbnailView != null) {
            if (TextUtils.isEmpty(url)) {
                thumbnailView.setImageDrawable(BinderUtils.createPageThumbnail(page));
            } else {
                ImageLoadHelper.loadThumbnail(thumbnailView, url);
            }
        }
    }

}
