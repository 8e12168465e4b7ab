package com.belrazo.binder.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The people of the phone's address book that have an email address, offered as invitees. Each
 * becomes a ContactItem holding the address, named by the contact's display name; an address is
 * listed once. The list is read in the background when the app starts and again by the invite
 * screen's loader.
 */
public class ContactSyncManager {
    private static final String[] PROJECTION = new String[] { "display_name", "data1" };

    private static ContactSyncManager instance;

    private final List<ContactItem<String>> pendingInvitees = new ArrayList<ContactItem<String>>();
    private boolean loaded;

    public static synchronized ContactSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    private ContactSyncManager() {
    }

    /**
     * Reads the address book off the main thread. Without permission to read contacts nothing is
     * listed.
     */
    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = BinderApplicationDelegate.getContext().getContentResolver();
                Cursor cursor = null;
                try {
                    cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION,
                            "data1 NOT LIKE ''", null, null);
                    syncCursor(cursor);
                    setLoaded(true);
                } catch (SecurityException e) {
                    // no permission to read the address book
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }, "ContactSync").start();
    }

    /**
     * Replaces the invitees with the rows of cursor (display_name, data1 = email address). The
     * selection of an address that was listed before is kept.
     */
    public void syncCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        Map<String, ContactItem<String>> byAddress = new LinkedHashMap<String, ContactItem<String>>();
        int nameColumn = cursor.getColumnIndex("display_name");
        int addressColumn = cursor.getColumnIndex("data1");
        if (cursor.moveToFirst()) {
            do {
                String address = addressColumn < 0 ? null : cursor.getString(addressColumn);
                if (TextUtils.isEmpty(address) || byAddress.containsKey(address.toLowerCase())) {
                    continue;
                }
                ContactItem<String> item = new ContactItem<String>(address);
                String name = nameColumn < 0 ? null : cursor.getString(nameColumn);
                item.setCustomName(TextUtils.isEmpty(name) ? address : name);
                byAddress.put(address.toLowerCase(), item);
            } while (cursor.moveToNext());
        }
        synchronized (pendingInvitees) {
            for (ContactItem<String> old : pendingInvitees) {
                ContactItem<String> same = byAddress.get(old.getContact().toLowerCase());
                if (same != null) {
                    same.setSelected(old.isSelected());
                }
            }
            pendingInvitees.clear();
            pendingInvitees.addAll(byAddress.values());
        }
    }

    public synchronized void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean hasPendingInvitees() {
        synchronized (pendingInvitees) {
            return !pendingInvitees.isEmpty();
        }
    }

    public List<ContactItem<String>> getPendingInvitees() {
        synchronized (pendingInvitees) {
            return new ArrayList<ContactItem<String>>(pendingInvitees);
        }
    }

    /**
     * How many of the invitees are picked.
     */
    public int getInviteCount() {
        int count = 0;
        synchronized (pendingInvitees) {
            for (ContactItem<String> item : pendingInvitees) {
                if (item.isSelected()) {
                    count++;
                }
            }
        }
        return count;
    }

    public void reset() {
        synchronized (pendingInvitees) {
            pendingInvitees.clear();
        }
        setLoaded(false);
    }
}
