/*
 * Keeps the flat list of ListItem rows behind the picker's grid: headings, folder rows and page
 * tiles. SelectPageFragment.loadFolder clears it, then adds folders through addFolder and pages
 * through addPage, each of which appends its heading before the first row of its kind. It then
 * calls sortItems, which reorders the rows with ItemOrderComparator and redraws the grid.
 * getItemViewType maps each row to one of six layouts that createItemViewHolder inflates, sizing
 * the four thumbnail layouts to the screen; bindItem then fills the holder and numbers pages from
 * the file heading.
 */
package com.belrazo.binder.filedialog;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectPageAdapter extends RecyclerView.Adapter {
    /**
     * Shared by every instance and rebuilt by each constructor; contains and indexOf find them in
     * the row list through ListItem.equals.
     */
    private static ListItem folderHeader;
    private static ListItem fileHeader;
    private List<ListItem> items = new ArrayList();
    private Comparator<ListItem> comparator = new ItemOrderComparator(this);
    /**
     * Handed to every holder this adapter creates; the constructor starts it with selection mode
     * off.
     */
    private SelectionState selection = new SelectionState();
    private final PreviewListener previewListener;
    private final FileListAdapter3.ItemListener binderListener;

    public interface PreviewListener {
        void onPreview(PageItem pageItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((PageItemViewHolder) holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    /**
     * The fragment passes itself as both listeners. Stable ids are turned on, so getItemId must
     * give each row an id that stays with it when sortItems moves rows.
     */
    public SelectPageAdapter(PreviewListener previewListener, FileListAdapter3.ItemListener binderListener) {
        this.previewListener = previewListener;
        this.binderListener = binderListener;
        this.selection.setSelectionMode(false);
        folderHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Folders), true);
        fileHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Files), false);
        super.setHasStableIds(true);
    }

    /**
     * True for section-flagged rows, which GridSpanSizeLookup stretches across the full grid
     * width; a position outside the list throws from List.get.
     */
    public boolean isFolderAt(int position) {
        ListItem item = this.items.get(position);
        return item.isSection();
    }

    /**
     * View types 1 to 4 are page tiles and get a fixed, screen-derived size, while types 5 and 6
     * keep the size their layout declares.
     */
    public PageItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_media, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_image, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_web, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item_whiteboard, parent, false);
                applyThumbnailSize(parent.getContext(), view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_file_list_section, parent, false);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
                break;
        }
        return new PageItemViewHolder(view, this.selection, this.previewListener, this.binderListener);
    }

    /**
     * Page numbers count from the file heading: with the heading at position 3, the row at
     * position 5 shows 2. A number is set only while that heading is in the list, and rows with
     * the header flag never get one.
     */
    public void bindItem(PageItemViewHolder holder, int position) {
        ListItem listItem = this.items.get(position);
        holder.bind(listItem);
        if (!listItem.isHeader()) {
            int filePos = this.items.indexOf(fileHeader);
            if (filePos != -1) {
                holder.setPageNumber(position - filePos);
            }
        }
    }

    /**
     * Section rows take type 5, the section layout, and header-flagged rows take 6, the folder
     * tile. Other rows get a type from pageViewType, or 2 if they hold no PageItem.
     */
    @Override
    public int getItemViewType(int position) {
        ListItem item = this.items.get(position);
        if (item.isSection()) {
            return 5;
        }
        if (item.isHeader()) {
            return 6;
        }
        if (item == null) {
            return 2;
        }
        Object obj = item.getItem();
        return obj instanceof PageItem ? pageViewType((PageItem) obj) : 2;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Rows are appended, so the heading lands before this folder only when it is the first folder
     * added; sortItems settles the final order.
     */
    public void addFolder(PageNode node) {
        if (!this.items.contains(folderHeader)) {
            this.items.add(folderHeader);
        }
        this.items.add(ListItem.createFolder(node));
    }

    /**
     * Works as addFolder does, but for pages and the Files heading.
     */
    public void addPage(PageItem page) {
        if (!this.items.contains(fileHeader)) {
            this.items.add(fileHeader);
        }
        this.items.add(ListItem.createPage(page));
    }

    /**
     * Section rows take the fixed ids 1 or 2, chosen by their header flag. Folder rows use the
     * PageNode's page id and page rows the PageItem's page number; anything else falls back to the
     * default id.
     */
    @Override
    public long getItemId(int position) {
        if (this.items == null) {
            return super.getItemId(position);
        }
        ListItem item = this.items.get(position);
        if (item.isSection()) {
            return item.isHeader() ? 1L : 2L;
        }
        Object obj = item.getItem();
        if (obj instanceof PageNode) {
            return ((PageNode) obj).getPageId();
        }
        if (obj instanceof PageItem) {
            return ((PageItem) obj).getPageNumber();
        }
        return super.getItemId(position);
    }

    /**
     * Does not notify the view: loadFolder refills the list and then calls sortItems, whose
     * notifyDataSetChanged redraws the grid.
     */
    public void clear() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    /**
     * Returns null for any position out of range, so click handlers can pass a position without
     * checking it.
     */
    public ListItem getItem(int position) {
        return (this.items == null || position < 0 || position >= this.items.size()) ? null : this.items.get(position);
    }

    /**
     * Sorts the rows in place by their flags, then rebinds every row, since any position may have
     * moved.
     */
    public void sortItems() {
        Collections.sort(this.items, this.comparator);
        super.notifyDataSetChanged();
    }

    /**
     * Video, note and audio pages share the media tile (1), whiteboard pages take 4, and web and
     * URL pages take 3. Any other type, or none, falls to the image tile (2).
     */
    private int pageViewType(PageItem pageItem) {
        BinderTypes.PageType pageType = pageItem.getPageType();
        int viewType = 2;
        if (pageType != null) {
            switch (pageType) {
                case PAGE_TYPE_VIDEO:
                case PAGE_TYPE_NOTE:
                case PAGE_TYPE_AUDIO:
                    viewType = 1;
                    break;
                case PAGE_TYPE_WHITEBOARD:
                    viewType = 4;
                    break;
                case PAGE_TYPE_WEB:
                case PAGE_TYPE_URL:
                    viewType = 3;
                    break;
            }
        }
        return viewType;
    }

    /**
     * Tablets use a fixed tile of 196 by 233 pixels. Elsewhere two tiles share the screen width
     * less 40 pixels, and the height keeps the same 233/196 aspect: a 1080-pixel-wide screen gives
     * (1080 - 40) / 2 = 520 wide and (int) (520 * 1.1887755) = 618 high.
     */
    private void applyThumbnailSize(Context context, View img) {
        int w;
        int h;
        if (AndroidUtils.isTablet(context)) {
            w = 196;
            h = 233;
        } else {
            // "window" is the value of Context.WINDOW_SERVICE.
            WindowManager windowManager = (WindowManager) context.getSystemService("window");
            DisplayMetrics outMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(outMetrics);
            w = (outMetrics.widthPixels - 40) / 2;
            h = (int) (w * 1.1887755f);
        }
        // GridLayoutManager.LayoutParams is used because the tile is laid out by the picker's
        // GridLayoutManager.
        ViewGroup.LayoutParams mpar = new GridLayoutManager.LayoutParams(w, h);
        img.setLayoutParams(mpar);
    }
}
