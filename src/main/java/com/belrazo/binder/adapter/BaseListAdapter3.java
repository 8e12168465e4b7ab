package com.belrazo.binder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A sorted, filtered list adapter. originalItems hold all items; items are the rows shown: the
 * items that pass the filter key (setFilter, tested by matchesFilter) and the search query
 * (filter, tested by matchesQuery), in the order of getComparator(). Subclasses make a row's view
 * in newView and fill it in bindView.
 */
public abstract class BaseListAdapter3<T> extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected final Object lock = new Object();
    public List<T> items = new ArrayList<T>();
    public List<T> originalItems = new ArrayList<T>();
    protected String filterKey;
    protected String query;

    public BaseListAdapter3(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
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

    /** All items, whether shown or not (a copy). */
    public List<T> getAllItems() {
        synchronized (lock) {
            return new ArrayList<T>(originalItems);
        }
    }

    /** Puts these items in place of all items held and shows them. */
    public void setItems(Collection<? extends T> newItems) {
        synchronized (lock) {
            originalItems.clear();
            if (newItems != null) {
                originalItems.addAll(newItems);
            }
        }
        refreshItemsAndNotify();
    }

    public void addItem(T item) {
        synchronized (lock) {
            originalItems.add(item);
        }
        refreshItemsAndNotify();
    }

    public void addItems(Collection<? extends T> newItems) {
        if (newItems == null) {
            return;
        }
        synchronized (lock) {
            originalItems.addAll(newItems);
        }
        refreshItemsAndNotify();
    }

    public void removeItem(T item) {
        synchronized (lock) {
            originalItems.remove(item);
        }
        refreshItemsAndNotify();
    }

    public void clear() {
        synchronized (lock) {
            originalItems.clear();
        }
        refreshItemsAndNotify();
    }

    /** Sorts the items by getComparator() and shows them. */
    public void sort() {
        refreshItemsAndNotify();
    }

    /** The order of the items; null keeps the order they were added in. */
    protected Comparator<? super T> getComparator() {
        return null;
    }

    /** The filter key the items are tested against with matchesFilter; empty or null: none. */
    public void setFilter(String key) {
        this.filterKey = key;
        refreshItemsAndNotify();
    }

    /** The search query the items are tested against with matchesQuery; empty or null: none. */
    public void filter(String query) {
        this.query = query;
        refreshItemsAndNotify();
    }

    /** Whether this item passes the filter key (never empty here). */
    public boolean matchesFilter(T item, String filter) {
        return item != null && String.valueOf(item).toLowerCase(Locale.getDefault())
                .contains(filter.toLowerCase(Locale.getDefault()));
    }

    /** Whether this item passes the search query (never empty here); by default as matchesFilter. */
    public boolean matchesQuery(T item, String query) {
        return matchesFilter(item, query);
    }

    /** Makes the rows shown again from all items: filtered, then sorted. */
    protected void refreshItems() {
        synchronized (lock) {
            List<T> shown = new ArrayList<T>();
            for (T item : originalItems) {
                if (!TextUtils.isEmpty(filterKey) && !matchesFilter(item, filterKey)) {
                    continue;
                }
                if (!TextUtils.isEmpty(query) && !matchesQuery(item, query)) {
                    continue;
                }
                shown.add(item);
            }
            Comparator<? super T> comparator = getComparator();
            if (comparator != null) {
                Collections.sort(shown, comparator);
            }
            items.clear();
            items.addAll(shown);
        }
    }

    /** Makes the rows shown again and notifies the list. */
    private void refreshItemsAndNotify() {
        refreshItems();
        notifyDataSetChanged();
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
