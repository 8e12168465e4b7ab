package com.belrazo.binder.adapter;

import android.content.Context;

/**
 * The listing of one folder in a file browser: its items, the folder's title, and the item picked
 * last (which the listing may mark).
 */
public abstract class Result<T> extends BaseListAdapter<T> {

    private final String title;
    private T selected;

    public Result(Context context, String title) {
        super(context);
        this.title = title;
    }

    /** The folder's name. */
    public String getTitle() {
        return title;
    }

    public void setSelected(T item) {
        this.selected = item;
        notifyDataSetChanged();
    }

    public T getSelected() {
        return selected;
    }

    public boolean isSelected(T item) {
        return selected != null && selected.equals(item);
    }
}
