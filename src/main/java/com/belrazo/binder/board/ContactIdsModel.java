/*
 * Lazily creates its own ContactList and reads two disjoint string lists from it: contact titles,
 * and the emails of contacts that have no title. getInstance() makes sure the list exists. Each
 * getter builds a new ArrayList per call, which is empty when there is no list or no contacts.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactIdsModel extends Observable {
    private static Logger logger = LoggerFactory.getLogger(ContactIdsModel.class);
    private static ContactIdsModel instance;

    private ContactList contactList;
    private boolean initialized;

    public static ContactIdsModel getInstance() {
        if (instance == null) {
            synchronized (ContactIdsModel.class) {
                if (instance == null) {
                    instance = new ContactIdsModel();
                }
            }
        }

        instance.ensureInitialized();
        return instance;
    }

    public void initialize() {
        if (!initialized) {
            initialized = true;

            contactList = ContactList.create();
            contactList.initLists();
        }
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

    /**
     * Every non-empty title in contact order; duplicates stay.
     */
    public List<String> getContactIds() {
        List<String> names = new ArrayList<String>();
        if (null != contactList) {
            // getContacts() merges the added contacts into the main list first, so even this read
            // changes the list.
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                for (ContactItem item : contacts) {
                    if (null != item) {
                        String title = item.getTitle();
                        if (!TextUtils.isEmpty(title))
                            names.add(title);
                    }
                }
            }
        }
        return names;
    }

    /**
     * Complements getContactIds. A contact counts here only when its title is empty and its email
     * is not, so no contact lands in both lists. Example: items ("Bo", "b@x") and ("", "c@x") give
     * ids ["Bo"] and fallbacks ["c@x"].
     */
    public List<String> getFallbackNames() {
        List<String> names = new ArrayList<String>();
        if (null != contactList) {
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                for (ContactItem item : contacts) {
                    if (null != item) {
                        String title = item.getTitle();
                        String email = item.getEmail();
                        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(email))
                            names.add(email);
                    }
                }
            }
        }
        return names;
    }

}
