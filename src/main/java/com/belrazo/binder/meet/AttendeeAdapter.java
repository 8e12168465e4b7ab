package com.belrazo.binder.meet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.util.ImageLoadHelper;
import com.belrazo.jhk.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The attendees of a meet being scheduled, as avatar tiles, followed by the invite tile. Each
 * tile's tag is its ViewHolder; the invite tile holds ADD_ITEM as its contact.
 */
public class AttendeeAdapter extends BaseAdapter {

    /** Stands for the invite tile at the end of the list. */
    public static final ContactItem<?> ADD_ITEM = new ContactItem<Object>();

    public static class ViewHolder {
        public ContactItem<?> contact;
        public ImageView avatar;
        public TextView name;
    }

    private final Context context;
    private final List<ContactItem<?>> attendees = new ArrayList<ContactItem<?>>();
    /** Whether the invite tile ends the list. */
    private boolean addItemShown = true;

    public AttendeeAdapter(Context context) {
        this.context = context;
    }

    public List<ContactItem<?>> getAttendees() {
        return attendees;
    }

    public boolean containsAttendee(ContactItem<?> contact) {
        return attendees.contains(contact);
    }

    /**
     * Adds the contacts not yet present; call refresh afterwards.
     */
    public void addAttendees(List<ContactItem<?>> contacts) {
        for (ContactItem<?> contact : contacts) {
            if (contact != null && !attendees.contains(contact)) {
                attendees.add(contact);
            }
        }
    }

    public void removeAttendee(ContactItem<?> contact) {
        if (attendees.remove(contact)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Drops every attendee; the invite tile stays as it is. Call refresh afterwards.
     */
    public void clear() {
        attendees.clear();
    }

    /**
     * Adds one contact if not yet present, or shows the invite tile when given ADD_ITEM. Call
     * refresh afterwards.
     */
    public void addItem(ContactItem<?> item) {
        if (item == ADD_ITEM) {
            addItemShown = true;
        } else if (item != null && !attendees.contains(item)) {
            attendees.add(item);
        }
    }

    /**
     * Removes one contact, or hides the invite tile when given ADD_ITEM. Call refresh afterwards.
     */
    public void removeItem(ContactItem<?> item) {
        if (item == ADD_ITEM) {
            addItemShown = false;
        } else {
            attendees.remove(item);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Adds the contacts not yet present; call refresh afterwards.
     */
    public void addAll(List<? extends ContactItem> contacts) {
        if (contacts != null) {
            for (ContactItem<?> contact : contacts) {
                addItem(contact);
            }
        }
    }

    @Override
    public int getCount() {
        return attendees.size() + (addItemShown ? 1 : 0);
    }

    @Override
    public ContactItem<?> getItem(int position) {
        return position < attendees.size() ? attendees.get(position) : ADD_ITEM;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_meet_attendee, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ContactItem<?> contact = getItem(position);
        holder.contact = contact;
        if (contact == ADD_ITEM) {
            holder.avatar.setImageResource(android.R.drawable.ic_input_add);
            holder.name.setText(R.string.Invite);
        } else {
            URI uri = contact.getAvatarThumbUri();
            ImageLoadHelper.loadMeetAttendeeAvatar(holder.avatar, uri == null ? null : uri.getPath());
            holder.name.setText(contact.getDisplayName());
        }
        return view;
    }
}
