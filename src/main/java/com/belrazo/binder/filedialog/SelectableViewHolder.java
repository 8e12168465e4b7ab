/*
 * A view holder that keeps its activated state on the item view itself, while the selected flag is
 * only kept in a field of the holder.
 */
package com.belrazo.binder.filedialog;

import android.view.View;

public class SelectableViewHolder extends ItemViewHolder implements SelectableItem {
    private boolean selected = false;

    public SelectableViewHolder(View view, SelectionState state) {
        super(view, state);
    }

    @Override
    public void setActivated(boolean isActivated) {
        itemView.setActivated(isActivated);
    }

    public boolean isActivated() {
        return itemView.isActivated();
    }

    @Override
    public void setSelected(boolean isSelected) {
        boolean update = isSelected != this.selected;
        this.selected = isSelected;
    }
}
