package com.belrazo.binder.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.jhk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The address book people offered on the invite screen, sorted by name and narrowed by the typed
 * text. In selectable mode a row shows whether it is picked; otherwise it offers to add the person
 * as a contact.
 */
public class ContactsAdapter extends BaseAdapter {

    public interface ContactsAdapterListener {
        void onAddContact(ContactItem newItem);
    }

    private static final Comparator<ContactItem<?>> BY_NAME = new Comparator<ContactItem<?>>() {
        @Override
        public int compare(ContactItem<?> lhs, ContactItem<?> rhs) {
            return nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
        }
    };

    private final Context context;
    private final List<ContactItem<?>> allItems = new ArrayList<ContactItem<?>>();
    private final List<ContactItem<?>> shownItems = new ArrayList<ContactItem<?>>();
    private ContactsAdapterListener listener;
    private boolean selectable;
    private String filterText;
    private boolean scrolling;
    private List<ContactItem<?>> pendingItems;

    public ContactsAdapter(Context context) {
        this.context = context;
    }

    public void setListener(ContactsAdapterListener listener) {
        this.listener = listener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    /**
     * Adds the items not listed yet; rebuildItems then sorts and filters them.
     */
    public void addItems(List<? extends ContactItem<?>> items) {
        for (ContactItem<?> item : items) {
            if (item != null && !allItems.contains(item)) {
                allItems.add(item);
            }
        }
    }

    public void rebuildItems() {
        Collections.sort(allItems, BY_NAME);
        applyFilter();
    }

    /**
     * While the list flings, a new filter result is held back so rows do not change under the
     * user's finger; it is shown once the list comes to rest.
     */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
        if (!scrolling && pendingItems != null) {
            show(pendingItems);
            pendingItems = null;
        }
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Shows the items whose name or address contains the filter text, ignoring case.
     */
    public void applyFilter() {
        List<ContactItem<?>> result = new ArrayList<ContactItem<?>>();
        if (TextUtils.isEmpty(filterText)) {
            result.addAll(allItems);
        } else {
            String text = filterText.toLowerCase(Locale.ENGLISH);
            for (ContactItem<?> item : allItems) {
                String address = item.getContact() == null ? "" : item.getContact().toString();
                if (nameOf(item).toLowerCase(Locale.ENGLISH).contains(text)
                        || address.toLowerCase(Locale.ENGLISH).contains(text)) {
                    result.add(item);
                }
            }
        }
        if (scrolling) {
            pendingItems = result;
        } else {
            show(result);
        }
    }

    private void show(List<ContactItem<?>> items) {
        shownItems.clear();
        shownItems.addAll(items);
        notifyDataSetChanged();
    }

    public int indexOfItem(ContactItem<?> item) {
        int index = shownItems.indexOf(item);
        return index < 0 ? android.widget.AdapterView.INVALID_POSITION : index;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public ContactItem<?> getItem(int position) {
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
            view = LayoutInflater.from(context).inflate(R.layout.row_invite_contact, parent, false);
        }
        final ContactItem<?> item = getItem(position);
        ((TextView) view.findViewById(R.id.tv_title)).setText(nameOf(item));
        TextView address = (TextView) view.findViewById(R.id.tv_email);
        address.setText(item.getContact() == null ? "" : item.getContact().toString());

        ImageView indicator = (ImageView) view.findViewById(R.id.iv_indicator);
        View add = view.findViewById(R.id.btn_action);
        if (selectable) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setImageResource(item.isSelected()
                    ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
            add.setVisibility(View.GONE);
        } else {
            indicator.setVisibility(View.GONE);
            add.setVisibility(View.VISIBLE);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAddContact(item);
                    }
                }
            });
        }
        return view;
    }

    private static String nameOf(ContactItem<?> item) {
        String title = item.getTitle();
        return title == null ? "" : title;
    }
}
