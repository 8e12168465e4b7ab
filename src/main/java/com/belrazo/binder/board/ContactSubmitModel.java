/*
 * Collects chosen contacts in its own ContactList and submits them in one importItems call on a
 * BinderSession given through setListener. getInstance() makes sure the list exists. The listener
 * must be set before submitContacts, or nothing is imported. Each contact is sorted into teams,
 * user ids or addresses, and all three go out together with read-write access.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactSubmitModel {
    private static Logger logger = LoggerFactory.getLogger(ContactSubmitModel.class);

    private static ContactSubmitModel instance;

    private ContactList contactList;
    private boolean initialized;
    private BinderSession listener;

    private ContactSubmitModel() {
    }

    public static ContactSubmitModel getInstance() {
        if (instance == null) {
            synchronized (ContactSubmitModel.class) {
                if (instance == null) {
                    instance = new ContactSubmitModel();
                }
            }
        }

        instance.ensureInitialized();
        return instance;
    }

    /**
     * The session to import into; replacing it affects only later submits.
     */
    public void setListener(BinderSession listener) {
        this.listener = listener;
    }

    private void ensureInitialized() {
        if (!initialized) {
            logger.info("Not initialized");
            initialize();
        }
    }

    public ContactList getContactList() {
        return contactList;
    }

    public void initialize() {
        if (!initialized) {
            initialized = true;
            contactList = ContactList.create();
            contactList.initLists();
        }
    }

    /**
     * Contacts whose payload is a GroupWrapper go in as teams, and the rest by user id (see
     * ContactItem.getEmail), else by address (a typed one is its address, a listed one's its title).
     * Nothing is imported when all three lists are empty or no listener has been set.
     */
    public void submitContacts() {
        // Reading the list merges pending added contacts first. getInstance() has already created
        // contactList by this point.
        List<ContactItem<?>> contacts = contactList.getContacts();
        if (null != contacts) {
            List<String> names = new ArrayList<String>();
            List<String> emails = new ArrayList<String>();
            List<GroupWrapper> teams = new ArrayList<GroupWrapper>();
            for (ContactItem item : contacts) {
                if (null != item) {
                    if (item.getContact() instanceof GroupWrapper) {
                        teams.add((GroupWrapper) item.getContact());
                    } else {
                        String name = item.getEmail();
                        String email = item.getContact() instanceof String ? (String) item.getContact() : item.getTitle();
                        if (!TextUtils.isEmpty(name)) {
                            names.add(name);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        }
                    }
                }
            }
            if (!names.isEmpty() || !emails.isEmpty() || !teams.isEmpty()) {
                if (null != listener) {
                    if (listener.isDirty() && listener.getSize() == 1 && listener.getStatus() == 10001) {
                    }
                    // Called once per submit with all three lists, even when one or two of them
                    // are empty.
                    listener.importItems(names, emails, teams, BinderTypes.AccessLevel.BOARD_READ_WRITE, null, false);
                }
            }
        }
    }

}
