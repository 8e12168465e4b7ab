/*
 * Lets selection code mark a row's view and read its current position and id.
 */
package com.belrazo.binder.filedialog;

public interface SelectableItem {
    void setActivated(boolean isActivated);

    void setSelected(boolean isSelected);

    int getPosition();

    long getItemId();
}
