/*
 * A RecyclerView adapter that shows the file dialog as one flat list of section rows, folder rows
 * and file rows, in list or tile mode. Callers fill the list with addFolder and addFile, which
 * append the matching section row the first time it is needed. sortItems then orders the rows with
 * FileItemComparator and refreshes the view; the update and remove methods edit rows without
 * refreshing. getItemViewType picks one of nine layout codes from the row kind, view mode and page
 * type, and createItemViewHolder inflates the layout for that code. One SelectionState is shared
 * with every view holder, and the selection getters map its entries back to rows by list position.
 * fileKeys gives each multi-page file an accent color index; it is rebuilt on the first bind after
 * each sort.
 */
package com.belrazo.binder.filedialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.board.BinderSession;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.BinderUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FileListAdapter3 extends RecyclerView.Adapter {

    /**
     * These are static, so each new adapter replaces both instances for all adapters. Rows are
     * found in items by identity, because ListItem does not override equals.
     */
    private static ListItem folderHeader;
    private static ListItem fileHeader;
    private final ItemListener listener;

    /**
     * Rows in display order; a row's index is its adapter position.
     */
    private List<ListItem> items = new ArrayList<>();
    private ViewMode viewMode = ViewMode.LIST;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Shared with every FileViewHolder, so selection changes made through a holder are visible
     * here.
     */
    private SelectionState selection = new SelectionState();

    private BinderSession dataSource;
    /**
     * The index of a file key in this list is the accent color index of that file. An empty list
     * means it is rebuilt on the next bind.
     */
    private List<String> fileKeys = new ArrayList<>();

    /**
     * A raw FileItemComparator assigned to a typed Comparator through an unchecked conversion.
     */
    static Comparator<ListItem> sortComparator = new FileItemComparator();

    public enum ViewMode {
        TILE,
        LIST
    }

    /**
     * These callbacks are handed unchanged to every FileViewHolder.
     */
    public static interface ItemListener {
        void onFileCellClick(View view, int position, long key2);

        void onItemLongClick(View view, int position, long key2);

        void onItemCheck(View view, int position, long key2, boolean checked);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((FileViewHolder) viewHolder, position);
    }

    public FileListAdapter3(ItemListener itemClickListener,
                            View.OnCreateContextMenuListener contextMenuListener) {
        this.listener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        folderHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Folders), true);
        fileHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Files), false);
        // Stable ids make getItemId part of how RecyclerView tracks rows. RecyclerView only allows
        // this before the adapter has observers, which is why it is done in the constructor.
        super.setHasStableIds(true);
    }

    public void setDataSource(BinderSession binderSession) {
        this.dataSource = binderSession;
    }

    /**
     * Each case inflates the layout for one view-type code from getItemViewType; a code outside 1
     * to 9 leaves view null. Only the tile file layouts (codes 3 to 7) get grid sizing. Each
     * holder receives the view mode that is current when it is created.
     */
    public FileViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = null;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_file_list_section, viewGroup, false);
                break;

            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_folder_list_view, viewGroup, false);
                break;

            case 3:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_media_file, viewGroup, false);
                adjustItemSize(viewGroup.getContext(), view);
                break;

            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_image_file, viewGroup, false);
                adjustItemSize(viewGroup.getContext(), view);
                break;

            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_web_file, viewGroup, false);
                adjustItemSize(viewGroup.getContext(), view);
                break;

            case 6:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_whiteboard_file, viewGroup, false);
                adjustItemSize(viewGroup.getContext(), view);
                break;

            case 7:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_multi_pages_file, viewGroup, false);
                adjustItemSize(viewGroup.getContext(), view);
                break;

            case 8:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_folder_tile_view, viewGroup, false);
                break;

            case 9:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mx_item_file_list_view, viewGroup, false);
                break;
        }

        return new FileViewHolder(view, selection, viewMode, listener, contextMenuListener);
    }

    public void bindItem(final FileViewHolder viewHolder, int position) {
        if (items == null) {
            return;
        }

        ListItem item = items.get(position);
        if (item == null) {
            return;
        }

        // A recycled holder is registered again under its new position and id on every bind.
        selection.addItem(viewHolder, position, getItemId(position));
        viewHolder.bind(item, position);

        int viewType = viewHolder.getItemViewType();

        // Built once per sort, from the keys of non-overlay groups that the data source reports as
        // valid, in list order. For example, files A (valid), B (overlay) and C (valid) give [A,
        // C], so C gets color index 1. Without a data source the list stays empty.
        if (fileKeys.isEmpty()) {
            for (ListItem list : items) {
                Object itemData = list.getItem();
                if (itemData instanceof PageGroupItem) {
                    PageGroupItem group = (PageGroupItem) itemData;
                    if (!group.isGroupOverlay()) {
                        if ((null != dataSource) && (dataSource.isHandleValid(group))) {
                            fileKeys.add(group.getFileKey());
                        }
                    }
                }
            }
        }

        // multi-page file
        if (viewType == 7) {
            // The details text is the formatted size of the group view, then a middle dot and the
            // _Pages string when there is more than one page. The variable pageCount actually
            // holds the resource size in bytes, which is passed to formatFileSize.
            Object object = item.getItem();
            if (object instanceof PageGroupItem) {
                StringBuffer details = new StringBuffer();
                BoardPage groupView = ((PageGroupItem) object).createGroupView();
                if (groupView != null) {
                    Context context = BinderApplicationDelegate.getContext();
                    long pageCount = groupView.getResourceSize();
                    details.append(Formatter.formatFileSize(context, pageCount));
                }
                int numPages = getPageCount((PageGroupItem) object);
                if (numPages > 1) {
                    if (details.length() > 0) {
                        details.append("\u30fb"); // separator if needed
                    }
                    details.append(BinderApplicationDelegate.getFormattedString(R.string._Pages, new Object[]{numPages}));
                }
                viewHolder.setDetails(details.toString());

                // The index is -1 for files not in fileKeys, such as overlay groups or invalid
                // handles. In that case the holder's accent color is left unchanged.
                int colorIndex = fileKeys.indexOf(((PageGroupItem)object).getFileKey());
                if (colorIndex != -1)
                    viewHolder.setAccentColor(colorIndex);
            }
        }
    }

    // view types match the layouts in createItemViewHolder
    @Override
    public int getItemViewType(int position) {
        // Some examples: in list mode any file row is 9 and a folder row is 2. In tile mode a
        // folder row is 8, a 3-page file is 7, and a single-page video file falls through to
        // getPageLayoutType and gets 3. Section rows are 1 in both modes.
        int viewType;
        ListItem item = items.get(position);
        if (item.isSection()) {
            viewType = 1;
        } else {
            if (item.isHeader()) {
                viewType = (viewMode == ViewMode.LIST) ? 2 : 8;
            } else if (viewMode == ViewMode.LIST) {
                viewType = 9;
            } else {
                // A file row with no payload uses the image layout.
                PageGroupItem group = (PageGroupItem) item.getItem();
                if (group == null) {
                    viewType = 4;
                } else {
                    int pages = getPageCount(group);
                    // For a file with at most one page, the group object must also be a PageItem,
                    // or this cast fails.
                    viewType = (pages > 1) ? 7 : getPageLayoutType((PageItem) group);
                }
            }
        }

        return viewType;
    }

    /**
     * The Folders section uses id 1 and the Files section uses id 2. Folders use their page id and
     * files use their page-group id. Any other payload falls back to the default,
     * RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        if (items == null) {
            return super.getItemId(position);
        }

        ListItem item = items.get(position);

        if (item.isSection()) {
            return item.isHeader() ? 1 : 2;
        } else {
            Object data = item.getItem();
            if (data instanceof PageNode) {
                return ((PageNode) data).getPageId();
            } else if (data instanceof PageGroupItem) {
                return ((PageGroupItem) data).getPageGroupId();
            }
        }
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the first row whose matchesFile accepts data (same object or same group), or null if
     * there is none.
     */
    public ListItem findItem(PageGroupItem data) {
        for (ListItem item : items) {
            if (item.matchesFile(data)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Set view mode (list/tile).
     */
    public void setViewMode(ViewMode mode) {
        // A full refresh is needed because folder and file rows change view-type codes between the
        // two modes.
        if (this.viewMode != mode) {
            this.viewMode = mode;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Set selection mode (enabled/disabled).
     */
    public void setSelectionMode(boolean isSelectionMode) {
        // Selected entries are cleared before selection mode is switched off, so they do not come
        // back when it is turned on again.
        if ((selection != null) && (selection.isSelectionMode() != isSelectionMode)) {
            if (!isSelectionMode) {
                //Remove all selected position
                selection.clearSelection();
            }
            selection.setSelectionMode(isSelectionMode);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Marks every enabled item as selected.
     */
    public void restoreSelection() {
        int count = getItemCount();
        for (int position = 0; position < count; position++) {
            // Section and folder rows are enabled by default, so they are marked too unless
            // disabled; getSelectedFiles and getLastSelectedFile skip them.
            if ((selection != null) && getItemAt(position).isEnabled()) {
                selection.setItemSelected(position, getItemId(position), true);
            }
        }
    }

    /**
     * Get a list of selected files.
     */
    public List<PageGroupItem> getSelectedFiles() {
        List<PageGroupItem> list = new ArrayList<>();
        if (selection != null) {
            // Each selected id is used as an index into items, so it must still be a current
            // position. Section and folder rows are skipped, and the order of the result follows
            // getSelectedIds.
            List<Integer> ids = selection.getSelectedIds();
            if (ids != null) {
                for (Integer id : ids) {
                    ListItem item = items.get(id);
                    if (!item.isHeader() && !item.isSection()) {
                        list.add((PageGroupItem) item.getItem());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Get last selected file.
     *
     * @return Last selected file or NULL.
     */
    public PageGroupItem getLastSelectedFile() {
        if ((selection != null) && (items != null)) {
            List<Integer> ids = selection.getSelectedIds();
            if (ids != null && !ids.isEmpty()) {
                // Only the last entry is checked. If it is a section or folder row, or -1, the
                // result is null even when earlier entries are files.
                Integer id = ids.get(ids.size() - 1);
                if (id != -1) {
                    ListItem item = items.get(id);
                    if (!item.isHeader() && !item.isSection()) {
                        return (PageGroupItem) item.getItem();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Find and get next file in the list.
     *
     * @param data Current file data.
     * @return Next file data or NULL.
     */
    public PageGroupItem getNextFile(PageGroupItem data) {
        // Only the row right after the current one is considered. With rows [Files, f1, f2], the
        // next file after f1 is f2, and the next file after f2 is null because the list ends
        // there.
        if ((data != null) && (items != null)) {
            ListItem current = findItem(data);
            if (current != null) {
                int position = items.indexOf(current);
                if ((position + 1) < items.size()) {
                    ListItem item = items.get(position + 1);
                    if ((item != null) && !item.isHeader() && !item.isSection()) {
                        return (PageGroupItem) item.getItem();
                    }
                }
            }
        }
        return null;
    }

    /**
     * This reports the section flag, so it is true for the two section rows and false for folder
     * rows.
     */
    public boolean isHeader(int position) {
        ListItem item = items.get(position);
        return item.isSection();
    }

    /**
     * Neither fileKeys nor the view is refreshed here; sortItems does both.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    public ListItem getItemAt(int position) {
        if ((items != null) && (position >= 0) && (position < items.size())) {
            return items.get(position);
        }
        return null;
    }

    /**
     * The folder is appended at the end, after the section row on first use. Its final position is
     * only set by sortItems, and nothing is refreshed here.
     */
    public void addFolder(PageNode data) {
        if (!items.contains(folderHeader)) {
            items.add(folderHeader);
        }
        items.add(ListItem.createFolder(data));
    }

    /**
     * Only the first matching row is renamed, and the view is not refreshed.
     */
    public void updateFolder(PageNode data) {
        for (ListItem item : items) {
            if ((item != null) && item.matchesFolder(data)) {
                item.setTitle(data.getName());
                break;
            }
        }
    }

    public void removeFolder(PageNode data) {
        for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
            ListItem item = it.next();
            if ((item != null) && item.matchesFolder(data)) {
                it.remove();
                break;
            }
        }

        // The Folders section row is dropped once no folder rows (header but not section) remain.
        if (!hasFolders()) {
            items.remove(folderHeader);
        }
    }

    public ListItem addFile(PageGroupItem data) {
        if (!items.contains(fileHeader)) {
            items.add(fileHeader);
        }

        // The new row is returned so the caller can set its progress or enabled state.
        ListItem item = ListItem.createFile(data);
        items.add(item);
        return item;
    }

    /**
     * Renames the first matching row and returns it, or returns null if no row matches.
     */
    public ListItem updateFile(PageGroupItem data) {
        for (ListItem item : items) {
            if ((item != null) && item.matchesFile(data)) {
                item.setTitle(BinderUtils.getPageName(data));
                return item;
            }
        }
        return null;
    }

    public void removeFile(PageGroupItem data) {
        for (Iterator<ListItem> it = items.iterator(); it.hasNext(); ) {
            ListItem item = it.next();
            if ((item != null) && item.matchesFile(data)) {
                it.remove();
                // Removing a key shifts the indices of later keys, so the remaining multi-page
                // files after it get new accent colors on their next bind.
                fileKeys.remove(data.getFileKey());
                break;
            }
        }

        if (!hasFiles()) {
            items.remove(fileHeader);
        }
    }

    public void sortItems() {
        // The sort is stable, so folder rows, which compare equal, keep their insertion order.
        // fileKeys is cleared so the next bind rebuilds the color indices in the new order.
        Collections.sort(items, sortComparator);
        fileKeys.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Maps a page type to a tile layout code: image, PDF, other or unknown types use 4; video,
     * audio and note use 3; web and URL use 5; whiteboard uses 6.
     */
    private int getPageLayoutType(PageItem item) {
        int resId = 4;
        PageType type = item.getPageType();
        if (type != null) {
            switch (type) {
                case PAGE_TYPE_IMAGE:
                case PAGE_TYPE_PDF:
                    break;
                case PAGE_TYPE_VIDEO:
                case PAGE_TYPE_AUDIO:
                case PAGE_TYPE_NOTE:
                    resId = 3;
                    break;
                case PAGE_TYPE_WEB:
                case PAGE_TYPE_URL:
                    resId = 5;
                    break;
                case PAGE_TYPE_WHITEBOARD:
                    resId = 6;
                    break;
            }
        }
        return resId;
    }

    private void adjustItemSize(Context context, View view) {
        int width;
        int height;
        // Tablets get a fixed 196 by 233 dp tile, which is 392 by 466 px at density 2.0. Phones
        // get two columns: with a 1080 px wide screen the width is (1080 - 40) / 2 = 520 and the
        // height is 520 × 233 / 196, truncated to 618.
        if (AndroidUtils.isTablet(context)) {
            float density = UiUtils.getDensity(context);
            width = (int) (196.0f * density);  // fixed size
            height = (int) (233.0f * density);
        } else {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            width = (metrics.widthPixels - 40) / 2;
            height = (int) (width * (233 / 196.0f));
        }
        view.setLayoutParams(new android.support.v7.widget.GridLayoutManager.LayoutParams(width, height));
    }

    /**
     * Returns 0 when there is no data source or it returns no list; otherwise it returns the
     * number of page handles for the group.
     */
    private int getPageCount(PageGroupItem node) {
        int count = 0;

        if (dataSource != null) {
            List<PageItem> pages = dataSource.listHandlesFor(node);
            if (pages != null) {
                count = pages.size();
            }
        }
        return count;
    }

    /**
     * Folder rows are the ones that are header but not section.
     */
    private boolean hasFolders() {
        for (ListItem item : items) {
            if ((item != null) && item.isHeader() && !item.isSection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts rows that are neither header nor section, which includes page rows made by createPage
     * as well as file rows.
     */
    public boolean hasFiles() {
        if (items != null) {
            for (ListItem item : items) {
                if ((item != null) && !item.isHeader() && !item.isSection()) {
                    return true;
                }
            }
        }
        return false;
    }
}
