/*
 * Tracks whether a grid is in selection mode and which positions are chosen, and pushes that state
 * onto the items registered by position. Every change reaches the affected items through
 * applySelection. Because choices are keyed by position, a selection stays with a position even if
 * a different item later sits there.
 */
package com.belrazo.binder.filedialog;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class SelectionState {
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private WeakItemCache items = new WeakItemCache();

    private boolean selectionMode;

    public void setSelectionMode(boolean enabled) {
        selectionMode = enabled;
        notifyAllItems();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void notifyAllItems() {
        for (SelectableItem item : this.items.getAllItems()) {
            applySelection(item);
        }
    }

    /**
     * The mode goes to setSelected and the position's choice goes to setActivated; a position
     * never set reads as false.
     */
    private void applySelection(SelectableItem item) {
        if (item != null) {
            item.setSelected(selectionMode);
            item.setActivated(selectedItems.get(item.getPosition()));
        }
    }

    public boolean isItemSelected(int position, long id) {
        return selectedItems.get(position);
    }

    public void setItemSelected(int position, long id, boolean selected) {
        selectedItems.put(position, (selected));
        applySelection(items.getItem(position));
    }

    /**
     * Items are notified before the map is cleared, so they show the empty selection only when it
     * is next applied, such as when they are re-added on bind.
     */
    public void clearSelection() {
        setSelectionMode(false);
        selectedItems.clear();
    }

    /**
     * Returns the positions whose flag is true, in ascending key order. A position toggled off
     * keeps its key with the value false and is skipped.
     */
    public List<Integer> getSelectedIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                ids.add(selectedItems.keyAt(i));
            }
        }
        return ids;
    }

    public void addItem(SelectableItem item, int position, long id) {
        items.putItem(item, position);
        applySelection(item);
    }

    public boolean onItemClicked(SelectableItem item) {
        return toggleItem(item.getPosition(), item.getItemId());
    }

    // toggles the item only while in selection mode; returns whether it was handled
    private boolean toggleItem(int position, long id) {
        boolean handled;
        if (selectionMode) {
            boolean isSelected = isItemSelected(position, id);
            setItemSelected(position, id, !isSelected);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
