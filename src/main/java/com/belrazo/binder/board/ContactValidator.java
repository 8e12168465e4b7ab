/*
 * Holds a lazily built ContactList and checks its ids by passing them to BinderModel.addContacts.
 * getContactList() builds the list on first use, but getInstance() does not, so validateContacts()
 * needs getContactList() or initialize() to run first.
 */
package com.belrazo.binder.board;

import java.util.List;

public class ContactValidator {
    private static volatile ContactValidator instance;
    private ContactList contactList;
    private boolean initialized;

    private ContactValidator() {
    }

    public static ContactValidator getInstance() {
        if (instance == null) {
            instance = new ContactValidator();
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

    public boolean validateContacts() {
        List<String> names = contactList.getAllIds();
        // getAllIds() never returns null here, so the result is whatever addContacts returns for
        // these ids.
        return names == null ? false : BinderModel.getInstance().addContacts(names, null);
    }
}
