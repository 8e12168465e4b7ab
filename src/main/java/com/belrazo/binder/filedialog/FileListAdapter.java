/*
 * Backs a RecyclerView of folder and file rows for the file dialog. Callers fill the list with
 * addFolder and addFile, which append rows and add the shared Folders or Files header before the
 * first row of its kind, then call sortItems to order and refresh. RecyclerView asks
 * getItemViewType for a type, createItemHolder inflates its layout, and bindItemHolder records
 * each holder in the shared SelectionState before binding. Selection mode, selected pages and
 * header visibility all work on that same list and state.
 */
package com.belrazo.binder.filedialog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.DisplayConstants;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.AndroidUtils;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter
{
    /**
     * Static, so every adapter shares these two rows and each new adapter replaces them; contains
     * and remove find them in the list by equality.
     */
    private static ListItem foldersHeader, filesHeader;

    private List<ListItem> items = new ArrayList<>();
    /**
     * One selection state handed to every holder this adapter creates, so selection mode and
     * selected rows are shared by all rows.
     */
    private SelectionState host = new SelectionState();

    private FileListAdapter3.ItemListener listener;

    /** Whether the Folders and Files header rows are shown. */
    private boolean headerEnabled = true;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((FileViewHolder) holder, position);
    }

    /**
     * Stable ids let RecyclerView match rows to holders through getItemId; RecyclerView rejects
     * changing this once observers are registered, so it belongs in the constructor.
     */
    public FileListAdapter(FileListAdapter3.ItemListener listener) {
        this.listener = listener;
        foldersHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Folders), true);
        filesHeader = ListItem.createHeader(BinderApplicationDelegate.getString(R.string.Files), false);
        super.setHasStableIds(true);
    }

    /**
     * Maps a view type to a layout; types 3 to 7 also get a fixed grid height. Every holder is
     * built in LIST mode, not selectable but checkable. A type outside 1 to 9 leaves the view
     * null.
     */
    public FileViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
        case 1:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_file_list_section, parent, false);
            break;
        case 2:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
            break;
        case 3:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
            applyLayoutParams(parent.getContext(), view);
            break;
        case 4:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
            applyLayoutParams(parent.getContext(), view);
            break;
        case 5:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
            applyLayoutParams(parent.getContext(), view);
            break;
        case 6:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
            applyLayoutParams(parent.getContext(), view);
            break;
        case 7:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
            applyLayoutParams(parent.getContext(), view);
            break;
        case 8:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_tile_view, parent, false);
            break;
        case 9:
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
            break;
        }
        // Create a new view holder.
        return new FileViewHolder(
                view,
                host,
                FileListAdapter3.ViewMode.LIST,
                false, //selectable
                listener);
    }

    /**
     * Records the holder with its position and id in the selection state, then binds the row at
     * that position.
     */
    public void bindItemHolder(FileViewHolder holder, int position) {
        // Get element from your dataSet at this position and replace the contents of the view
        // with that element
        host.addItem(holder, position, holder.getItemId());
        holder.bind(items.get(position), position);
    }

    /**
     * Rows with isSection true use type 1, rows with isHeader true type 2, all others type 9.
     */
    @Override
    public int getItemViewType(int position) {
        final ListItem item = items.get(position);
        if (item.isSection()) {
            return 1;
        } else if (item.isHeader()) {
            return 2;
        }
        return 9;
    }

    /**
     * Section rows get id 1 when isHeader is true and 2 otherwise; PageNode rows use the page id,
     * PageGroupItem rows their own id, anything else RecyclerView.NO_ID from the base adapter.
     */
    @Override
    public long getItemId(int position) {
        long id;
        if (items == null) {
            id = super.getItemId(position);
        } else {
            final ListItem item = items.get(position);
            if (item.isSection()) {
                id = item.isHeader() ? 1 : 2;
            } else {
                final Object obj = item.getItem();
                if (obj instanceof PageNode) {
                    id = ((PageNode) obj).getPageId();
                } else if (obj instanceof PageGroupItem) {
                    id = ((PageGroupItem) obj).getId();
                } else {
                    id = super.getItemId(position);
                }
            }
        }
        return id;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Acts only when the mode changes; leaving selection mode clears the selection before the full
     * rebind.
     */
    public void setSelectionMode(boolean isSelectionMode) {
        if (host != null && host.isSelectionMode() != isSelectionMode) {
            if (!isSelectionMode) {
                host.clearSelection();
            }
            host.setSelectionMode(isSelectionMode);
            super.notifyDataSetChanged();
        }
    }

    /**
     * Treats each selected id as a list position and collects the objects of non-null,
     * non-isHeader rows, cast to PageGroupItem; empty when nothing is selected.
     */
    public List<PageGroupItem> getSelectedPages()
    {
        List<PageGroupItem> res = new ArrayList<>();
        if (host != null) {
            List<Integer> selected = host.getSelectedIds();
            if (selected != null)
                for (int i : selected) {
                    ListItem item = items.get(i);
                    if (item != null && item.getItem() != null && !item.isHeader()) {
                        res.add((PageGroupItem) item.getItem());
                    }
                }
        }
        return res;
    }

    /**
     * Does not notify RecyclerView; the caller must refresh.
     */
    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }

    public ListItem getItemAt(int position) {
        return (items != null && position >= 0 && position < items.size()) ? items.get(position) : null;
    }

    /**
     * Appends without sorting or notifying: two folders then a file give Folders header, folder,
     * folder, Files header, file until sortItems reorders them.
     */
    public void addFolder(PageNode folder) {
        if (headerEnabled && !items.contains(foldersHeader)) {
            items.add(foldersHeader);
        }
        items.add(ListItem.createFolder(folder));
    }

    public void addFile(PageGroupItem file) {
        if (headerEnabled && !items.contains(filesHeader)) {
            items.add(filesHeader);
        }
        items.add(ListItem.createFile(file));
    }

    /**
     * Shows or hides the Folders and Files header rows; a header shows only while rows of its kind
     * are listed. Rebinds every row when the setting changes.
     */
    public void setHeaderEnabled(boolean enabled) {
        if (headerEnabled == enabled) {
            return;
        }
        headerEnabled = enabled;
        items.remove(foldersHeader);
        items.remove(filesHeader);
        // Both headers were just removed, so the scan sees only content rows: isHeader rows count
        // as folders, other non-null rows as files, and each kind found gets its header back
        // before sorting.
        if (enabled) {
            boolean hasFolders = false;
            boolean hasFiles = false;
            for (ListItem item : items) {
                if (item != null && item.isHeader()) {
                    hasFolders = true;
                } else if (item != null) {
                    hasFiles = true;
                }
            }
            if (hasFolders) {
                items.add(foldersHeader);
            }
            if (hasFiles) {
                items.add(filesHeader);
            }
            Collections.sort(items, FileListAdapter3.sortComparator);
        }
        super.notifyDataSetChanged();
    }

    /**
     * Call after a batch of addFolder and addFile calls; rebinds every row.
     */
    public void sortItems() {
        Collections.sort(items, FileListAdapter3.sortComparator);
        super.notifyDataSetChanged();
    }

    /**
     * Height is the page-height constant times density, truncated to pixels, using the wide size
     * on tablets; a constant of 110 at density 2.0 gives 220 px.
     */
    private void applyLayoutParams(Context context, View view) {
        final float density = UiUtils.getDensity(context);
        int height = (int) (DisplayConstants.pdfPageSizeLetter[1] * density);
        if (AndroidUtils.isTablet(context)) {
            height = (int) (DisplayConstants.pdfPageSizeWide[1] * density);
        }
        view.setLayoutParams(new android.support.v7.widget.GridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
