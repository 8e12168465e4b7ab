/*
 * Binds one ListItem into a file-dialog row and routes its clicks. bind fills title, details,
 * checkbox, info button, icon or thumbnail, upload progress and comment count from the view mode
 * and the shared SelectionState, keeping the item for later clicks. onClick turns a tap into a
 * listener call: info, open, or a selection toggle decided by SelectionState. Views a layout lacks
 * come back null and are skipped, except the name view, which every layout must provide.
 */
package com.belrazo.binder.filedialog;

import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

/**
 * Provide views to RecyclerView with data from dataSet.
 */
public class FileViewHolder extends SelectableViewHolder implements View.OnClickListener
{

    private final TextView nameView;
    private final ImageView iconView;
    private final ImageView thumbnailView;
    private final ImageView infoButton;
    private final CheckBox checkBox;
    private final TextView detailsView;
    private final ImageView groupIndicator;
    private final ProgressBar progressView;
    // shows the comments count
    private final TextView commentsView;

    /**
     * For header rows: whether the checkbox may show and whether a tap goes to selection instead
     * of opening.
     */
    private final boolean selectable;
    /**
     * For non-header rows: whether the checkbox may show in selection mode.
     */
    private final boolean checkable;

    private FileListAdapter3.ItemListener listener;
    private FileListAdapter3.ViewMode viewMode;

    /**
     * Set by bind; until then onClick does nothing.
     */
    private ListItem item = null;

    /**
     * Delegates with selectable false and checkable true.
     */
    public FileViewHolder(View view,
            SelectionState clickHandler,
            FileListAdapter3.ViewMode viewMode,
            FileListAdapter3.ItemListener listener,
            View.OnCreateContextMenuListener menuListener)
    {
        this(view, clickHandler, viewMode, false, listener);
    }

    public FileViewHolder(View view,
            SelectionState clickHandler,
            FileListAdapter3.ViewMode viewMode,
            boolean selectable,
            FileListAdapter3.ItemListener listener)
    {
        this(view, clickHandler, viewMode, selectable, true, listener);
    }

    /**
     * Takes clicks for the whole row and, when present, the info button; onClick tells them apart
     * by view id.
     */
    public FileViewHolder(View view,
            SelectionState clickHandler,
            FileListAdapter3.ViewMode viewMode,
            boolean selectable,
            boolean checkable,
            FileListAdapter3.ItemListener listener)
    {
        super(view, clickHandler);
        // Define click listener for the ViewHolder's View.
        this.viewMode = viewMode;
        this.selectable = selectable;
        this.checkable = checkable;
        this.listener = listener;
        view.setOnClickListener(this);
        nameView = (TextView) view.findViewById(R.id.tv_name);
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        infoButton = (ImageView) view.findViewById(R.id.iv_info);
        if (infoButton != null) {
            infoButton.setOnClickListener(this);
        }
        detailsView = (TextView) view.findViewById(R.id.tv_details);
        groupIndicator = (ImageView) view.findViewById(R.id.group_indicator_container);
        progressView = (ProgressBar) view.findViewById(R.id.pb_uploading);
        commentsView = (TextView) view.findViewById(R.id.tv_page_comments);
    }

    public void setDetails(CharSequence details)
    {
        if (detailsView != null) {
            detailsView.setText(details);
        }
    }

    public void bind(ListItem item, int position)
    {
        this.item = item;
        final Object obj = this.item.getItem();
        // List mode shows the full title and the modified time, followed by a middle-dot separator
        // and the resource size when the item is a PageGroupItem whose group view exists.
        if (viewMode == FileListAdapter3.ViewMode.LIST) {
            nameView.setText(this.item.getTitle(true));

            StringBuffer sb = new StringBuffer();
            sb.append(BinderApplicationDelegate.getFormattedString(R.string.Modified,
                    AndroidUtils.formatDateTime(BinderApplicationDelegate.getContext(), this.item.getTimestamp())));

            if (obj instanceof PageGroupItem) {
                PageGroupItem pgi = (PageGroupItem)obj;
                BoardPage bpg = pgi.createGroupView();
                if (bpg != null) {
                    String size = Formatter.formatFileSize(BinderApplicationDelegate.getContext(), bpg.getResourceSize());
                    sb.append(String.format("\u30FB%s", size));
                }
            }
            setDetails(sb.toString());
        } else {
            nameView.setText(this.item.getTitle(false));
            final int type = getItemViewType();
            if (detailsView != null) {
                detailsView.setVisibility((type == 7) ? View.VISIBLE : View.GONE);
            }
        }
        // Header rows show the checkbox in selection mode when selectable; other rows must also be
        // enabled and checkable. The checked state is read for this position.
        if (checkBox != null) {
            if (this.item.isHeader()) {
                checkBox.setVisibility(selectable && clickHandler.isSelectionMode() ? View.VISIBLE : View.GONE);
            } else {
                checkBox.setVisibility((this.item.isEnabled() && clickHandler.isSelectionMode() && checkable) ? View.VISIBLE : View.GONE);
            }
            checkBox.setChecked(clickHandler.isItemSelected(position, 0));
        }
        // Hidden for disabled rows and during selection mode.
        if (infoButton != null) {
            infoButton.setVisibility((!this.item.isEnabled() || clickHandler.isSelectionMode()) ? View.GONE : View.VISIBLE);
        }
        // Header rows get a folder icon, small in tile mode; other rows load a thumbnail.
        if (this.item.isHeader()) {
            if (iconView != null) {
                iconView.setImageResource((viewMode == FileListAdapter3.ViewMode.TILE) ? R.drawable.files_folder_small : R.drawable.files_folder_big);
            }
        } else {
            loadThumbnail();
        }
        // For previewable items the bar shows the progress, truncated to int, only while the item
        // is not enabled.
        if (progressView != null) {
            if (!this.item.isPreviewable()) {
                progressView.setVisibility(View.GONE);
            } else {
                progressView.setProgress((int) this.item.getProgress());
                progressView.setVisibility(this.item.isEnabled() ? View.GONE : View.VISIBLE);
            }
        }
        // Shown only for PageGroupItem rows with at least one comment and no visible checkbox.
        if (commentsView != null) {
            final boolean selectable = checkBox != null && checkBox.getVisibility() == View.VISIBLE;
            if (obj instanceof PageGroupItem && !selectable)
            {
                final PageGroupItem pgi = (PageGroupItem)obj;
                if (pgi.getCommentCount() > 0) {
                    commentsView.setVisibility(View.VISIBLE);
                    commentsView.setText(String.valueOf(pgi.getCommentCount()));
                } else {
                    commentsView.setVisibility(View.GONE);
                }
            } else {
                commentsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: the info button reports a long click, a non-selectable header opens directly,
     * then the selection state may take the tap as a toggle, syncing the checkbox to the activated
     * state and reporting onItemCheck; otherwise the tap opens the row.
     */
    @Override
    public void onClick(View v) {
        if (item == null) {
            return;
        }
        if (v.getId() == R.id.iv_info) {
            if (listener != null) {
                listener.onItemLongClick(infoButton, getAdapterPosition(), getItemId());
            }
        } else if (item.isHeader() && !selectable) {
            if (listener != null) {
                listener.onFileCellClick(itemView, getAdapterPosition(), getItemId());
            }
        } else if (clickHandler.onItemClicked(this)) {
            if (checkBox != null) {
                checkBox.setChecked(super.isActivated());
            }
            if (listener != null) {
                listener.onItemCheck(itemView, getAdapterPosition(), getItemId(), super.isActivated());
            }
        } else {
            if (listener != null) {
                listener.onFileCellClick(itemView, getAdapterPosition(), getItemId());
            }
        }
    }

    /**
     * The icon view crops to fill; the thumbnail view fits inside.
     */
    private void loadThumbnail() {
        if (item != null) {
            if (iconView != null) {
                applyThumbnail(iconView, true);
            }
            if (thumbnailView != null) {
                applyThumbnail(thumbnailView, false);
            }
        }
    }

    /**
     * With a key the image loads from it; without one, whiteboard pages get a generated thumbnail
     * and other PageGroupItems a placeholder, which in tile mode also drops the border.
     */
    private void applyThumbnail(final ImageView view, boolean cropToFill) {
        final String url = item.getKey();
        boolean hasThumb = true;
        if (TextUtils.isEmpty(url)) {
            final Object obj = item.getItem();
            if (obj instanceof PageGroupItem) {
                final PageGroupItem bpg = (PageGroupItem) obj;
                if (bpg.getPageType() == BinderTypes.PageType.PAGE_TYPE_WHITEBOARD) {
                    view.setImageDrawable(BinderUtils.createPageThumbnail(bpg));
                } else {
                    if (viewMode == FileListAdapter3.ViewMode.TILE) {
                        hasThumb = false;
                        view.setImageResource(R.drawable.files_unknown_big);
                    } else {
                        view.setImageResource(R.drawable.files_unknown_normal);
                    }
                }
            }
        } else {
            ImageView.ScaleType scaleType = (cropToFill) ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE;
            ImageLoadHelper.loadScaled(view, url, scaleType);
        }
        if (hasThumb) {
            view.setBackgroundResource(R.drawable.thumbnail_border);
        } else {
            view.setBackgroundResource(0);
        }
    }

    /**
     * Cycles through the palette: with five colors, position 7 uses index 2. Also stores the
     * position on the bound item.
     */
    public void setAccentColor(int position) {
        final int index = position % DisplayConstants.colorPalette.length;
        int color = DisplayConstants.colorPalette[index];
        if (item != null) {
            item.setPosition(position);
        }
        if (groupIndicator != null) {
            groupIndicator.setBackgroundColor(color);
        }
    }
}
