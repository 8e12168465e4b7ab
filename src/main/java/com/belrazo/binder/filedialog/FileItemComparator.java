/*
 * Puts file-dialog rows in this order: the Folders section, then folder rows, then the Files
 * section, then file rows. Folder rows tie with each other, and file rows are ranked by
 * BinderCache.ITEM_ORDER.
 */
package com.belrazo.binder.filedialog;

import com.belrazo.binder.board.BinderCache;
import com.belrazo.binder.board.PageGroupItem;

import java.util.Comparator;

final class FileItemComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareItems((ListItem)lhs, (ListItem)rhs);
    }

    public int compareItems(ListItem entity, ListItem item) {
        int result = -1;

        // For section rows, the one flagged as header (Folders) sorts first. The other one (Files)
        // sorts after every section and folder row and before every file row.
        if (entity.isSection()) {
            if (entity.isHeader()) {
                result = -1;
            } else if (item.isSection()) {
                result = 1;
            } else if (item.isHeader()) {
                result = 1;
            } else {
                result = -1;
            }
        } else if (item.isSection()) {
            if (item.isHeader()) {
                result = 1;
            } else if (entity.isSection() || entity.isHeader()) {
                result = -1;
            } else {
                result = 1;
            }
        } else {
            if (entity.isHeader()) {
                if (item.isHeader()) {
                    result = 0;
                } else {
                    result = -1; // folder then file
                }
            } else if (item.isHeader()) {
                result = 1; // folder then file
            } else {
                Object data1 = entity.getItem();
                Object data2 = item.getItem();

                // Both are plain file rows here, so both payloads must be PageGroupItem or this
                // cast throws ClassCastException.
                result = BinderCache.ITEM_ORDER.compare((PageGroupItem)data1, (PageGroupItem)data2);
            }
        }

        return result;
    }
}
