package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * The people list of the contacts and directory screens: contacts sorted by their sort key and
 * name, narrowed by the filter text. Opening a group replaces the items with its children after
 * beginUpdate has kept the level above, which reload brings back. In invite mode each row shows
 * whether it is picked.
 */
public class Request extends BaseAdapter {

    private static final Comparator<ContactItem<?>> ORDER = new Comparator<ContactItem<?>>() {
        @Override
        public int compare(ContactItem<?> lhs, ContactItem<?> rhs) {
            String lk = lhs.getSortKey() == null ? "" : lhs.getSortKey();
            String rk = rhs.getSortKey() == null ? "" : rhs.getSortKey();
            int result = lk.compareToIgnoreCase(rk);
            return result != 0 ? result : nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
        }
    };

    private final Context context;
    private final List<ContactItem<?>> allItems = new ArrayList<ContactItem<?>>();
    private final List<ContactItem<?>> shownItems = new ArrayList<ContactItem<?>>();
    private final Stack<List<ContactItem<?>>> levels = new Stack<List<ContactItem<?>>>();
    private boolean showCheckbox;
    private boolean notifyEnabled = true;
    private String filter;
    private boolean scrolling;

    public Request(Context context) {
        this.context = context;
    }

    public void setShowCheckbox(boolean show) {
        this.showCheckbox = show;
    }

    /**
     * While off, changes to the items do not redraw the list; notifyDataSetChanged turns it on
     * again.
     */
    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
    }

    /**
     * While the list scrolls, rows are drawn without fetching avatars; going idle redraws them.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Applies the filter text again and redraws.
     */
    public void refresh() {
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        shownItems.clear();
        if (TextUtils.isEmpty(filter)) {
            shownItems.addAll(allItems);
        } else {
            String text = filter.toLowerCase(Locale.ENGLISH);
            for (ContactItem<?> item : allItems) {
                if (nameOf(item).toLowerCase(Locale.ENGLISH).contains(text)
                        || item.getFirstAddress().toLowerCase(Locale.ENGLISH).contains(text)) {
                    shownItems.add(item);
                }
            }
        }
    }

    public void addItem(ContactItem<?> item) {
        if (item != null) {
            allItems.add(item);
            changed();
        }
    }

    public void addItems(Collection<? extends ContactItem<?>> items) {
        if (items != null) {
            allItems.addAll(items);
            changed();
        }
    }

    public void addAll(Collection<? extends ContactItem<?>> items) {
        addItems(items);
    }

    public void removeItem(ContactItem<?> item) {
        allItems.remove(item);
        changed();
    }

    public void clear() {
        clearItems();
    }

    public void clearItems() {
        allItems.clear();
        changed();
    }

    public void sortItems() {
        Collections.sort(allItems, ORDER);
        changed();
    }

    public int indexOf(ContactItem<?> item) {
        return shownItems.indexOf(item);
    }

    public int indexOfItem(ContactItem<?> item) {
        return indexOf(item);
    }

    /**
     * The listed person whose first address is email, ignoring case; null when none.
     */
    public ContactItem<?> findContact(String email) {
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        for (ContactItem<?> item : allItems) {
            if (email.equalsIgnoreCase(item.getFirstAddress())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Keeps the items shown now, so reload can return to them after a group was opened.
     */
    public void beginUpdate() {
        levels.push(new ArrayList<ContactItem<?>>(allItems));
    }

    /**
     * Returns to the items kept by the last beginUpdate.
     */
    public void reload() {
        if (!levels.isEmpty()) {
            allItems.clear();
            allItems.addAll(levels.pop());
            changed();
        }
    }

    public boolean isAtRoot() {
        return levels.isEmpty();
    }

    @Override
    public void notifyDataSetChanged() {
        notifyEnabled = true;
        super.notifyDataSetChanged();
    }

    private void changed() {
        shownItems.clear();
        shownItems.addAll(allItems);
        if (!TextUtils.isEmpty(filter)) {
            applyFilter();
            if (notifyEnabled) {
                super.notifyDataSetChanged();
            }
        } else if (notifyEnabled) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public Object getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_contact_person, parent, false);
        }
        ContactItem<?> item = shownItems.get(position);
        ((TextView) view.findViewById(R.id.tv_title)).setText(nameOf(item));
        ((TextView) view.findViewById(R.id.tv_email)).setText(item.getFirstAddress());
        ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
        URI uri = item.getAvatarThumbUri();
        ImageLoadHelper.loadAvatar(avatar, uri == null || scrolling ? null : uri.getPath());
        ImageView indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        if (showCheckbox) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setImageResource(item.isSelected()
                    ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        } else {
            indicator.setVisibility(View.GONE);
        }
        return view;
    }

    private static String nameOf(ContactItem<?> item) {
        String name = item.getDisplayName();
        return name == null ? "" : name;
    }
}
