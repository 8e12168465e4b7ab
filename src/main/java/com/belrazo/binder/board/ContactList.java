/*
 * Observable holder of chosen contacts, kept in two lists, contacts and addedContacts, plus a
 * separate names list. Both contact lists start null, so initLists() must run after create()
 * before addContact or notifyContactsAdded, which use contacts directly. Observers receive
 * ContactListEvent objects: CONTACT_ADDED from addContact and notifyContactsAdded, CONTACT_UPDATED
 * from removeContact and updateContact, and CONTACT_LIST_RESET from notifyReset.
 * addContactSilently and addContacts change the list without notifying.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ContactList extends Observable {

    private List<ContactItem<?>> contacts;
    private List<ContactItem<?>> addedContacts;
    private List<String> names = new ArrayList<String>();

    private ContactList() {
    }

    public static ContactList create() {
        return new ContactList();
    }

    public void initLists() {
        contacts = new ArrayList<ContactItem<?>>();
        addedContacts = new ArrayList<ContactItem<?>>();
    }

    public void clearContacts() {
        if (null != contacts) {
            contacts.clear();
        }
    }

    public void clearAdded() {
        if (null != addedContacts)
            addedContacts.clear();
    }

    public List<String> getNames() {
        return names;
    }

    public void clearNames() {
        names.clear();
    }

    /**
     * Flattens contacts into ids. A binder item gives the names of its GroupWrapper's members, and
     * any other item gives its own title; empty names are skipped. Example: a group with members
     * "a" and "b" plus a contact titled "c" give ["a", "b", "c"]. Returns a new empty list before
     * initLists().
     */
    public List<String> getAllIds() {
        if (null == contacts)
            return new ArrayList<String>();

        List<String> ids = new ArrayList<String>();
        for (ContactItem<?> item : contacts) {
            if (item.isBinder()) {
                Object ref = item.getContact();
                if (ref instanceof GroupWrapper) {
                    List<MemberEntry> members = ((GroupWrapper) ref).getMembers();
                    if (null != members) {
                        for (MemberEntry m : members) {
                            if (null != m) {
                                String name = m.getName();
                                if (!TextUtils.isEmpty(name))
                                    ids.add(name);
                            }
                        }
                    }
                }
            } else {
                String name = item.getTitle();
                if (!TextUtils.isEmpty(name))
                    ids.add(name);
            }
        }
        return ids;
    }

    /**
     * Merges each addedContacts item not already present (by equals) into contacts, then returns
     * the live internal list. Later changes to that list show up here, and repeated calls add
     * nothing twice.
     */
    public List<ContactItem<?>> getContacts() {
        if (addedContacts != null) {
            for (ContactItem<?> item : addedContacts) {
                if (contacts.indexOf(item) == -1)
                    contacts.add(item);
            }
        }
        return contacts;
    }

    /**
     * When the item is present this produces two CONTACT_UPDATED events: one from removeContact
     * carrying the stored item, then one carrying the argument. When the item is absent, only the
     * second event fires.
     */
    public void updateContact(ContactItem<?> item) {
        if (item != null) {
            removeContact(item);
            setChanged();
            notifyObservers(new ContactListEvent(ContactListEvent.CONTACT_UPDATED, item));
        }
    }

    public void addContact(ContactItem<?> item) {
        if (null != item) {
            contacts.add(item);
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag, so setChanged() is needed before each notification.
            setChanged();
            notifyObservers(new ContactListEvent(ContactListEvent.CONTACT_ADDED, item));
        }
    }

    public void notifyContactsAdded() {
        if (contacts.size() == 0 || contacts == null) return;

        // Sends one event per contact, so observers see the whole list replayed as additions.
        for (ContactItem item : contacts) {
            setChanged();
            notifyObservers(new ContactListEvent(ContactListEvent.CONTACT_ADDED, item));
        }
    }

    public void addContactSilently(ContactItem<?> item) {
        if (null != item && contacts != null) {
            contacts.add(item);
        }
    }

    public void addContacts(List<ContactItem<?>> items) {
        if (null != items && !items.isEmpty() && contacts != null) {
            contacts.addAll(items);
        }
    }


    /**
     * Removes only the first item equal to target, and notifies only when one is found.
     */
    public void removeContact(ContactItem<?> target) {
        if (null != target && contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                ContactItem<?> item = contacts.get(i);
                if (item.equals(target)) {
                    contacts.remove(i);
                    // the chosen strip (InvitedMembersView) drops the avatar on CONTACT_UPDATED
                    setChanged();
                    notifyObservers(new ContactListEvent(ContactListEvent.CONTACT_UPDATED, item));
                    // The break right after the removal keeps the loop from walking the shifted
                    // indexes.
                    break;
                }
            }
        }
    }

    public void notifyReset() {
        setChanged();
        notifyObservers(new ContactListEvent(ContactListEvent.CONTACT_LIST_RESET, null));
    }

    /**
     * Compares email with the item's title, and only for items whose payload is a ContactSession
     * reporting isGroup().
     */
    public ContactItem<?> findGuestByEmail(String email) {
        if (null != contacts && !contacts.isEmpty()) {
            for (ContactItem<?> item : contacts) {
                Object obj = item.getContact();
                if (obj instanceof ContactSession) {
                    ContactSession s = (ContactSession) obj;
                    if (s.isGroup()) {
                        if (TextUtils.equals(item.getTitle(), email)) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return (contacts == null || contacts.isEmpty());
    }

    /**
     * Event payload for observers; contact is null for CONTACT_LIST_RESET.
     */
    public static class ContactListEvent {
        public static final int CONTACT_ADDED = 100;
        public static final int CONTACT_UPDATED = 101;
        public static final int CONTACT_LIST_RESET = 102;
        public int type;
        public ContactItem<?> contact;

        public ContactListEvent(int eventType, ContactItem<?> item) {
            type = eventType;
            contact = item;
        }
    }
}
