/*
 * Holds one lazily created ContactList of selected contacts and exposes the flattened ids of its
 * entries. getContactList() builds the list on first use, but getInstance() does not.
 */
package com.belrazo.binder.board;

import java.util.List;

public class SelectedContactsModel {
    private static volatile SelectedContactsModel instance;

    private ContactList contactList;
    private boolean initialized;

    private SelectedContactsModel() {
    }

    public static SelectedContactsModel getInstance() {
        if (instance == null) {
            synchronized (SelectedContactsModel.class) {
                if (instance == null) {
                    instance = new SelectedContactsModel();
                }
            }
        }
        return instance;
    }

    public ContactList getContactList() {
        if (!initialized)
            initialize();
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
     * Returns null until the list exists, so getContactList() or initialize() must run first.
     * After that, getAllIds() gives a new list each time.
     */
    public List<String> getNames() {
        return contactList == null ? null : contactList.getAllIds();
    }
}
