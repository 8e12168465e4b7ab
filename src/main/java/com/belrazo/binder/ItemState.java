/*
 * Describes one listed choice: its name, enabled state and OfflineCallback payload are fixed by
 * the constructor, while the selected flag can change.
 */
package com.belrazo.binder;

import com.belrazo.binder.offline.OfflineCallback;

class ItemState {
    private String name;
    private boolean enabled;
    private OfflineCallback payload;
    /**
     * Starts false, as the constructor leaves it unset, until setSelected is called.
     */
    private boolean selected;

    public ItemState(String name, boolean enabled, OfflineCallback payload) {
        super();
        this.name = name;
        this.enabled = enabled;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public OfflineCallback getPayload() {
        return payload;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
