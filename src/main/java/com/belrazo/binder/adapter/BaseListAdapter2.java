package com.belrazo.binder.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * A filterable list adapter. allItems hold every item. The rows shown are filteredItems while
 * the adapter's own filter is active, else items: at first the same list as allItems; a
 * subclass's filter may put the items that pass in its place, keeping a copy of all items in
 * originalItems. An item passes the adapter's own filter when accept(item) says so; by default
 * accept asks matches, which asks matchesFilter, which looks for the filter text in
 * convertToString(item), ignoring case. Subclasses make a row's view in newView and fill it in
 * bindView.
 */
public abstract class BaseListAdapter2<T> extends BaseAdapter implements Filterable {

    protected Context context;
    protected LayoutInflater inflater;
    public final Object lock = new Object();
    public List<T> allItems;
    protected List<T> items;
    protected List<T> originalItems;
    public List<T> filteredItems;
    public CharSequence filterText;
    protected Filter filter;
    private boolean notifyOnChange = true;

    public BaseListAdapter2(Context context) {
        this(context, null);
    }

    public BaseListAdapter2(Context context, Collection<? extends T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = items != null ? new ArrayList<T>(items) : new ArrayList<T>();
        this.items = allItems;
    }

    public Context getContext() {
        return context;
    }

    /** The rows shown. */
    private List<T> shown() {
        return filteredItems != null ? filteredItems : items;
    }

    /** Whether some filter keeps rows from being shown. */
    private boolean filtering() {
        return filteredItems != null || items != allItems;
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public T getItem(int position) {
        List<T> rows = shown();
        if (position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        return shown().isEmpty();
    }

    /** The place of this item among all items; -1 when it isn't held. */
    public int indexOf(T item) {
        return allItems.indexOf(item);
    }

    public boolean hasItems() {
        return !shown().isEmpty();
    }

    /** All items, shown or not (a copy). */
    public List<T> getAllItems() {
        synchronized (lock) {
            return new ArrayList<T>(allItems);
        }
    }

    /** Puts these items in place of all items held, then filters them again. */
    public void setItems(Collection<? extends T> newItems) {
        synchronized (lock) {
            allItems.clear();
            if (newItems != null) {
                allItems.addAll(newItems);
            }
            if (originalItems != null) {
                originalItems = new ArrayList<T>(allItems);
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    public void add(Object item) {
        synchronized (lock) {
            allItems.add((T) item);
            if (originalItems != null && originalItems != allItems) {
                originalItems.add((T) item);
            }
        }
        changed();
    }

    public void addAll(Collection<? extends T> newItems) {
        if (newItems == null) {
            return;
        }
        synchronized (lock) {
            allItems.addAll(newItems);
            if (originalItems != null && originalItems != allItems) {
                originalItems.addAll(newItems);
            }
        }
        changed();
    }

    public void insert(T item, int index) {
        synchronized (lock) {
            allItems.add(index, item);
            if (originalItems != null && originalItems != allItems) {
                originalItems.add(Math.min(index, originalItems.size()), item);
            }
        }
        changed();
    }

    public void remove(Object item) {
        removeObject(item);
    }

    /** Takes this item out of all items and out of the rows shown. */
    public void removeObject(Object item) {
        synchronized (lock) {
            allItems.remove(item);
            if (originalItems != null && originalItems != allItems) {
                originalItems.remove(item);
            }
            if (items != allItems) {
                items.remove(item);
            }
            if (filteredItems != null) {
                filteredItems.remove(item);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /** Takes all items away, and any filter's rows with them. */
    public void clear() {
        synchronized (lock) {
            allItems.clear();
            items = allItems;
            originalItems = null;
            filteredItems = null;
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /** Sorts all items (and the rows shown) by this comparator. */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            Collections.sort(allItems, comparator);
            if (items != allItems) {
                Collections.sort(items, comparator);
            }
            if (originalItems != null && originalItems != allItems) {
                Collections.sort(originalItems, comparator);
            }
            if (filteredItems != null) {
                Collections.sort(filteredItems, comparator);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /** With false, changes to the items don't notify the list until notifyDataSetChanged. */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /** After a change of the items: filters them again while filtering, else notifies the list. */
    private void changed() {
        if (filtering()) {
            refresh();
        } else if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        notifyOnChange = true;
    }

    // ---- filtering

    /** Sets the filter text; applyFilter (or refresh) filters the items with it. */
    public void setFilter(String text) {
        this.filterText = text;
    }

    public CharSequence getFilterText() {
        return filterText;
    }

    /** Filters the items with the filter text (asynchronously, as a Filter does). */
    public void applyFilter() {
        getFilter().filter(filterText);
    }

    /** Filters the items again with the current filter text. */
    public void refresh() {
        applyFilter();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    /** Whether this item passes the filter text. */
    protected boolean accept(Object item) {
        return matches(item);
    }

    /** Whether this item passes the filter text. */
    @SuppressWarnings("unchecked")
    protected boolean matches(Object item) {
        return matchesFilter((T) item);
    }

    /** Whether this item passes the filter text: the text is in convertToString(item), in any case. */
    protected boolean matchesFilter(T item) {
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }
        CharSequence value = convertToString(item);
        return value != null && value.toString().toLowerCase(Locale.getDefault())
                .contains(filterText.toString().toLowerCase(Locale.getDefault()));
    }

    /** The text of an item that the filter text is looked for in. */
    protected CharSequence convertToString(Object item) {
        return item == null ? "" : item.toString();
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<T> values;
            synchronized (lock) {
                values = new ArrayList<T>(allItems);
            }
            ArrayList<T> newValues = new ArrayList<T>();
            for (T value : values) {
                if (accept(value)) {
                    newValues.add(value);
                }
            }
            results.values = newValues;
            results.count = newValues.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            synchronized (lock) {
                filteredItems = (List<T>) results.values;
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        /** A picked row goes into a text view as convertToString gives it. */
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return convertToString(resultValue);
        }
    }

    // ---- views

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
