package com.belrazo.binder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over a list of items. Subclasses make a row's view in newView and fill it in
 * bindView; a recycled row is only bound again. Changes to the items notify the list unless
 * setNotifyOnChange(false) was called (until the next notifyDataSetChanged).
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected final Object lock = new Object();
    protected List<T> items;
    private boolean notifyOnChange = true;

    public BaseListAdapter(Context context) {
        this(context, null);
    }

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        if (position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int indexOf(T item) {
        return items.indexOf(item);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    /** The items as they are now (a copy). */
    public List<T> getItems() {
        synchronized (lock) {
            return new ArrayList<T>(items);
        }
    }

    /** Puts these items in place of the ones held. */
    public void setItems(Collection<? extends T> newItems) {
        synchronized (lock) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    public void add(Object item) {
        synchronized (lock) {
            items.add((T) item);
        }
        changed();
    }

    public void addItem(T item) {
        add(item);
    }

    public void addAll(Collection<? extends T> newItems) {
        if (newItems == null) {
            return;
        }
        synchronized (lock) {
            items.addAll(newItems);
        }
        changed();
    }

    public void insert(T item, int index) {
        synchronized (lock) {
            items.add(index, item);
        }
        changed();
    }

    public void remove(Object item) {
        synchronized (lock) {
            items.remove(item);
        }
        changed();
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
        changed();
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            Collections.sort(items, comparator);
        }
        changed();
    }

    public void sortBy(Comparator<? super T> comparator) {
        sort(comparator);
    }

    /** With false, changes to the items don't notify the list until notifyDataSetChanged. */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private void changed() {
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(context, position, parent, getItemViewType(position));
        }
        bindView(view, context, position);
        return view;
    }

    /** Makes the view of a row of this view type. */
    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    /** Fills in the view of the row at this position. */
    protected abstract void bindView(View view, Context context, int position);
}
