/*
 * Maps adapter positions to weakly held selectable items, so the cache does not keep recycled
 * holders alive. Each lookup drops an entry whose item was collected or now reports a different
 * position.
 */
package com.belrazo.binder.filedialog;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class WeakItemCache {
    private SparseArray<WeakReference<SelectableItem>> itemRefs = new SparseArray<>();

    public SelectableItem getItem(int position) {
        WeakReference<SelectableItem> ref = itemRefs.get(position);
        SelectableItem item = (ref == null) ? null : ref.get();

        // drop references that were collected or now point at another position
        if ((ref != null) && ((item == null) || (item.getPosition() != position))) {
            itemRefs.remove(position);
            item = null;
        }

        return item;
    }

    public void putItem(SelectableItem item, int position) {
        itemRefs.put(position, new WeakReference<>(item));
    }

    public List<SelectableItem> getAllItems() {
        List<SelectableItem> items = new ArrayList<>();
        // The loop walks backwards because getItem may remove the current entry, which would shift
        // the entries after it. Inserting at index 0 keeps the result in ascending position order.
        for (int i = itemRefs.size() - 1; i >= 0; i--) {
            SelectableItem item = getItem(itemRefs.keyAt(i));
            if (item != null) {
                items.add(0, item);
            }
        }
        return items;
    }
}
