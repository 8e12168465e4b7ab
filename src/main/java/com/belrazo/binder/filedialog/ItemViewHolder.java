/*
 * Base RecyclerView holder keeping the selection state its subclasses share; a() reports this
 * holder to that state as a click and ignores the result.
 */
package com.belrazo.binder.filedialog;

import android.view.View;

public abstract class ItemViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements SelectableItem
{
    protected final SelectionState clickHandler;

    public ItemViewHolder(View view, SelectionState clickHandler) {
        super(view);
        this.clickHandler = clickHandler;
    }

    protected void a()
    {
        clickHandler.onItemClicked(this);
    }
}
