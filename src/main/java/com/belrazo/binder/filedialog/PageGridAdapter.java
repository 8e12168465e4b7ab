/*
 * Feeds a RecyclerView grid of pages, choosing one of four card layouts per page type and sizing
 * each card for tablet or phone. Every bound holder is registered by position with a shared
 * SelectionState, which tracks selection mode and chosen positions. setSelectionMode,
 * refreshSelectionState and getSelectedPages all act on that state. The listener given to the
 * constructor is handed to each holder.
 */
package com.belrazo.binder.filedialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.List;

public class PageGridAdapter extends RecyclerView.Adapter {


    public static interface OnPageClickListener {
        void openPageView(PageItem page);

        void onPageSelectionChanged(PageItem item, boolean selected);
    }

    /**
     * View type codes returned by getItemViewType. viewTypeOf only ever yields these four, so
     * createItemViewHolder always inflates a layout.
     */
    private static final int PAGE_TYPE_MEDIA = 1;
    private static final int PAGE_TYPE_IMAGE = 2;
    private static final int PAGE_TYPE_WEB = 3;
    private static final int PAGE_TYPE_WHITEBOARD = 4;

    private List<PageItem> pages;
    private final OnPageClickListener listener;
    private SelectionState selectionState = new SelectionState();

    public PageGridAdapter(List<PageItem> pages, OnPageClickListener listener) {
        this.pages = pages;
        this.listener = listener;
    }

    public MediaItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case PAGE_TYPE_MEDIA:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_media, parent, false);
                break;
            case PAGE_TYPE_IMAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                break;
            case PAGE_TYPE_WEB:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_web, parent, false);
                break;
            case PAGE_TYPE_WHITEBOARD:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_whiteboard, parent, false);
                break;
            default:
                break;
        }
        setItemLayoutParams(parent.getContext(), v);
        return new MediaItemViewHolder(v, selectionState, listener);
    }

    public void bindItemViewHolder(MediaItemViewHolder holder, int position) {
        // Registering before binding lets the selection state map this position to the holder and
        // apply the current mode and choice to it.
        selectionState.addItem(holder, position, getItemId(position));
        holder.bind(pages.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((MediaItemViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        PageItem page = pages.get(position);
        return page == null ? PAGE_TYPE_IMAGE : viewTypeOf(page);
    }

    public void setSelectionMode(boolean enabled) {
        // Only a real change of mode does anything. Turning the mode off also drops every chosen
        // position, and the full rebind then pushes the new state to each visible card.
        if (selectionState != null && selectionState.isSelectionMode() != enabled) {
            if (!enabled) {
                this.selectionState.clearSelection();
            }
            this.selectionState.setSelectionMode(enabled);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Marks every position as chosen, which works as select-all. It does not notify the adapter,
     * so only holders already registered are updated directly.
     */
    public void refreshSelectionState() {
        int n = getItemCount();
        for (int i = 0; i < n; i++) {
            if (selectionState != null) {
                selectionState.setItemSelected(i, getItemId(i), true);
            }
        }
    }


    /**
     * A null list is ignored. Otherwise the contents are swapped while holding the list's lock,
     * and the whole grid is rebound.
     */
    public void setPages(List<PageItem> items) {
        if (items != null) {
            synchronized (pages) {
                pages.clear();
                pages.addAll(items);
                super.notifyDataSetChanged();
            }
        }
    }

    /**
     * Audio, video and note pages use the media card, web and URL pages use the web card, and
     * whiteboards use their own card. Any other type, or no type, gets the image card.
     */
    private int viewTypeOf(PageItem item) {
        int resId = PAGE_TYPE_IMAGE;
        BinderTypes.PageType type = item.getPageType();
        if (type != null) {
            switch (type) {
                case PAGE_TYPE_AUDIO:
                case PAGE_TYPE_VIDEO:
                case PAGE_TYPE_NOTE:
                    resId = PAGE_TYPE_MEDIA;
                    break;
                case PAGE_TYPE_WEB:
                case PAGE_TYPE_URL:
                    resId = PAGE_TYPE_WEB;
                    break;
                case PAGE_TYPE_WHITEBOARD:
                    resId = PAGE_TYPE_WHITEBOARD;
                default:
                    break;
            }
        }
        return resId;
    }

    /**
     * Selection is stored by position, so pages are looked up at the chosen positions in ascending
     * order, and null pages are skipped.
     */
    public List<PageItem> getSelectedPages() {
        List<PageItem> selectedPageItems = new ArrayList<PageItem>();
        if (selectionState != null) {
            List<Integer> positions = selectionState.getSelectedIds();
            if (positions != null) {
                for (int selectedPosition : positions) {
                    PageItem item = pages.get(selectedPosition);
                    if (item != null) {
                        selectedPageItems.add(item);
                    }
                }
            }
        }
        return selectedPageItems;
    }


    /**
     * On phones the width is half of the screen width less 40 pixels: for a 1080-pixel screen,
     * (1080 - 40) / 2 = 520, and 520 * 1.1887755 truncates to a height of 618. On tablets the
     * width is a fixed 196 pixels, while the 233 height is scaled by density.
     */
    private void setItemLayoutParams(Context context, View view) {
        int width, height;
        if (AndroidUtils.isTablet(context)) {
            width = 196;
            height = (int) (233.0f * UiUtils.getDensity(context));
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // two columns, keeping the 233:196 height to width ratio
            width = (displayMetrics.widthPixels - 40) / 2;
            height = (int) (width * 1.1887755f);
        }
        view.setLayoutParams(new android.support.v7.widget.GridLayoutManager.LayoutParams(width, height));
    }
}
