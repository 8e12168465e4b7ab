/*
 * A single row of the file list, whose kind is set by two flags: section rows have section set
 * (header marks the Folders section), folder rows have only header set, and file or page rows have
 * neither. The static factories set those flags and store the payload: a PageNode for folders, a
 * PageGroupItem for files, a PageItem for pages, and nothing for section rows. Every derived
 * getter (timestamp, thumbnail key, type, preview and edit rules) branches on the runtime type of
 * the payload.
 */
package com.belrazo.binder.filedialog;

import android.text.TextUtils;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BinderTypes.PageType;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;
import com.belrazo.binder.util.BinderUtils;

public class ListItem<T extends Object> {
    private boolean header; // item is a folder header
    private boolean section; // item is a section header (Files, Folders)
    private String title; // display title
    private T payload;
    private double progress = 0;
    private boolean enabled = true;
    private int position;

    public ListItem(String title) {
        this.title = title;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }


    /**
     * When isHeader is true the row becomes the Folders section, which FileItemComparator sorts
     * first; when it is false the row becomes the Files section.
     */
    public static ListItem createHeader(String title, boolean isHeader) {
        ListItem item = new ListItem(title);
        item.setSection(true);
        item.setHeader(isHeader);
        return item;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Returns null for null data; otherwise it makes a header row that is not a section row,
     * titled with the folder name.
     */
    public static ListItem createFolder(PageNode data) {
        if (data == null) {
            return null;
        }

        ListItem item = new ListItem(data.getName());
        item.setHeader(true);
        item.payload = data;
        return item;
    }

    /**
     * The title is null, so getTitle(true) falls back to the page-type label. Both flags stay
     * false, so the adapter treats this row like a file row.
     */
    public static ListItem createPage(PageItem data) {
        ListItem item = null;
        if (data != null) {
            item = new ListItem(null);
            item.payload = data;
        }
        return item;
    }

    public static ListItem createFile(PageGroupItem data) {
        if (data == null) {
            return null;
        }

        String title = BinderUtils.getPageName(data);

        ListItem item = new ListItem(title);
        item.payload = data;

        return item;
    }

    /**
     * A missing timestamp (0) is reported as the current time, so the value changes between calls
     * for such rows.
     */
    public long getTimestamp() {
        long time = 0;
        if (payload instanceof PageNode) {
            time = ((PageNode) payload).getTimestamp();
        } else if (payload instanceof PageGroupItem) {
            time = ((PageGroupItem) payload).getPageTimestamp();
        }
        return (time == 0) ? System.currentTimeMillis() : time;
    }

    public String getKey() {
        String imgKey = null;
        // PageGroupItem is tested first, so an object that is both types reports its group
        // thumbnail key. Folder and section rows return null.
        if (payload instanceof PageGroupItem) {
            imgKey = ((PageGroupItem) payload).getThumbnailKey();
        } else if (payload instanceof PageItem) {
            imgKey = ((PageItem) payload).getThumbnailKey();
        }
        return imgKey;
    }

    /**
     * Returns null for overlay groups and for any payload that is not a PageGroupItem.
     */
    public BoardPage getFileVersion() {
        BoardPage groupPage = null;
        if (payload instanceof PageGroupItem) {
            PageGroupItem pageGroupItem = (PageGroupItem) payload;
            if (!pageGroupItem.isGroupOverlay()) {
                groupPage = pageGroupItem.createGroupView();
            }
        }
        return groupPage;
    }

    public T getItem() {
        return payload;
    }

    /**
     * True for a file row.
     */
    public boolean isFile() {
        return !header && payload instanceof PageGroupItem;
    }

    /**
     * True for a file still waiting for its upload: the server has not given it an id yet.
     */
    public boolean isPending() {
        return payload instanceof PageGroupItem && ((PageGroupItem) payload).isOffline();
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean isHeader) {
        header = isHeader;
    }

    /**
     * The stored title wins unless it is null or empty. After that, the page-type label is used
     * only when forceType is set and the payload is a PageItem; otherwise an empty string is
     * returned.
     */
    public String getTitle(boolean forceType) {
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else if (forceType && payload instanceof PageItem) {
            return BinderUtils.getPageTypeLabel((PageItem) payload);
        }
        return "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSection() {
        return section;
    }

    public void setSection(boolean isSection) {
        this.section = isSection;
    }

    /**
     * Rows whose payload is not a PageGroupItem match only by identity. A null argument therefore
     * matches rows with no payload, such as section rows.
     */
    public boolean matchesFile(PageGroupItem data) {
        if (payload == data) {
            return true;
        } else if (payload instanceof PageGroupItem) {
            return ((PageGroupItem)payload).isSameGroup(data);
        }
        return false;
    }

    /**
     * Works the same way for folders: same object first, then isSamePageAs on a PageNode payload.
     */
    public boolean matchesFolder(PageNode data) {
        if (payload == data) {
            return true;
        } else if (payload instanceof PageNode) {
            return ((PageNode)payload).isSamePageAs(data);
        }
        return false;
    }

    public PageType getPageType() {
        return !(payload instanceof PageItem) ? null : ((PageItem) payload).getPageType();
    }

    /**
     * Without a page type, only group payloads are previewable. With a page type, web, URL and
     * whiteboard pages are not.
     */
    public boolean isPreviewable() {
        PageType pageType = getPageType();
        if (pageType == null) {
            return payload instanceof PageGroupItem;
        }

        return pageType == BinderTypes.PageType.PAGE_TYPE_IMAGE
                || pageType == BinderTypes.PageType.PAGE_TYPE_AUDIO
                || pageType == BinderTypes.PageType.PAGE_TYPE_PDF
                || pageType == BinderTypes.PageType.PAGE_TYPE_VIDEO
                || pageType == BinderTypes.PageType.PAGE_TYPE_NOTE;

    }

    /**
     * Anything that is not a PageItem, including folder and section rows, is editable; a page is
     * editable only when it is unnumbered.
     */
    public boolean isEditable() {
        return !(payload instanceof PageItem) ? true : ((PageItem) payload).isUnnumbered();
    }
}
