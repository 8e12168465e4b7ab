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
 * A filterable list adapter. items are the rows shown; once a filter has run, originalItems hold
 * all items and items the ones that pass the filter text. An item passes when accept(item) says
 * so; by default accept asks matches, which asks matchesFilter, which looks for the filter text in
 * convertToString(item), ignoring case. Subclasses make a row's view in newView and fill it in
 * bindView.
 */
public abstract class BaseListAdapter2<T> extends BaseAdapter implements Filterable {

    protected Context context;
    protected LayoutInflater inflater;
    protected final Object lock = new Object();
    protected List<T> items;
    protected List<T> originalItems;
    protected CharSequence filterText;
    protected Filter filter;
    private boolean notifyOnChange = true;

    public BaseListAdapter2(Context context) {
        this(context, null);
    }

    public BaseListAdapter2(Context context, Collection<? extends T> items) {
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

    /** All items, filtered or not (a copy). */
    public List<T> getAllItems() {
        synchronized (lock) {
            return new ArrayList<T>(originalItems != null ? originalItems : items);
        }
    }

    /** Puts these items in place of all items held, then filters them again. */
    public void setItems(Collection<? extends T> newItems) {
        synchronized (lock) {
            List<T> target = originalItems != null ? originalItems : items;
            target.clear();
            if (newItems != null) {
                target.addAll(newItems);
            }
        }
        changed();
    }

    @SuppressWarnings("unchecked")
    public void add(Object item) {
        synchronized (lock) {
            (originalItems != null ? originalItems : items).add((T) item);
        }
        changed();
    }

    public void addAll(Collection<? extends T> newItems) {
        if (newItems == null) {
            return;
        }
        synchronized (lock) {
            (originalItems != null ? originalItems : items).addAll(newItems);
        }
        changed();
    }

    public void insert(T item, int index) {
        synchronized (lock) {
            (originalItems != null ? originalItems : items).add(index, item);
        }
        changed();
    }

    public void remove(Object item) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.remove(item);
            }
            items.remove(item);
        }
        changed();
    }

    public void clear() {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.clear();
            }
            items.clear();
        }
        changed();
    }

    /** Sorts all items (and the rows shown) by this comparator. */
    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            }
            Collections.sort(items, comparator);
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
        if (originalItems != null) {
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
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }
            ArrayList<T> values;
            synchronized (lock) {
                values = new ArrayList<T>(originalItems);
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
                items = (List<T>) results.values;
            }
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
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
