package com.belrazo.binder.adapter;

import com.belrazo.binder.board.CategoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * Which categories the user has picked to filter by. Observers hear every change of the picks.
 */
public class Observer2 extends Observable {

    private static final Observer2 INSTANCE = new Observer2();

    private final List<String> selectedNames = new ArrayList<String>();

    private Observer2() {
    }

    public static Observer2 getInstance() {
        return INSTANCE;
    }

    private static String keyOf(CategoryEntry entry) {
        return entry == null ? null : entry.getCategoryName();
    }

    /** Picks or unpicks this category. */
    public synchronized void setCategorySelected(CategoryEntry entry, boolean selected) {
        String key = keyOf(entry);
        if (key == null) {
            return;
        }
        boolean changed = selected ? !selectedNames.contains(key) && selectedNames.add(key)
                : selectedNames.remove(key);
        if (changed) {
            setChanged();
            notifyObservers(entry);
        }
    }

    public synchronized boolean isCategorySelected(CategoryEntry entry) {
        String key = keyOf(entry);
        return key != null && selectedNames.contains(key);
    }

    /** Unpicks every category. */
    public synchronized void clearSelection() {
        if (!selectedNames.isEmpty()) {
            selectedNames.clear();
            setChanged();
            notifyObservers(null);
        }
    }
}
