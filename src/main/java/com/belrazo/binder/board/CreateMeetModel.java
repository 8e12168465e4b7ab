/*
 * Keeps the state for setting up a meet (chosen contacts, the target binder and pending page
 * items) in a lazily created singleton. The constructor initializes at once, so the contact list
 * exists from the first getInstance(). release() clears the state and discards the instance, so
 * the next getInstance() builds a new one. Observers register on the inner ContactList, not on
 * this Observable.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateMeetModel extends Observable {
    private static Logger logger = LoggerFactory.getLogger(CreateMeetModel.class);

    private static final String TAG = CreateMeetModel.class.getSimpleName();

    private static volatile CreateMeetModel instance;
    private boolean initialized;
    private ContactList contactList;
    private BoardState binder;
    private List<PageItem> pendingItems;


    private CreateMeetModel() {
        logger.warn("{}: UICreateMeetModel this{}", TAG, this);
        initialize();
    }

    /**
     * Clears the flag, then cleanup empties the items and contacts, then drops the instance. The
     * ContactList object itself is kept, so a caller holding the old model still sees the same
     * list, now empty.
     */
    public static void release() {
        if (instance != null) {
            instance.setInitialized(false);
            instance.cleanup();
        }
        instance = null;
    }

    /**
     * Creates the model on the first call; the constructor's initialize() builds the contact list
     * right away.
     */
    public static CreateMeetModel getInstance() {
        if (instance == null) {
            instance = new CreateMeetModel();
        }
        return instance;
    }

    public void initialize() {
        if (!initialized) {
            setInitialized(true);
            contactList = ContactList.create();
            contactList.initLists();
        }
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void cleanup() {
        logger.warn("{}: UICreateMeetModel cleanup this={}", TAG, this);
        if (pendingItems != null) {
            pendingItems.clear();
        }
        if (binder != null) {
            binder = null;
        }
        if (contactList != null) {
            contactList.clearContacts();
        }
    }

    public ContactList getContactList() {
        return contactList;
    }

    public void setBinder(BoardState binder) {
        this.binder = binder;
    }

    public List<ContactItem<?>> getContacts() {
        if (contactList == null)
            return null;
        return contactList.getContacts();
    }

    /**
     * Creates the list on first use and appends to it; items must be non-null because addAll is
     * called with it.
     */
    public void addPendingItems(List<PageItem> items) {
        if (pendingItems == null) {
            pendingItems = new ArrayList<PageItem>();
        }
        pendingItems.addAll(items);
    }

    /**
     * Observers added here receive the ContactList's ContactListEvent notifications. Nothing is
     * registered while the list is null.
     */
    public void registerListener(final Observer obs) {
        if (contactList != null) {
            contactList.addObserver(obs);
        }
    }

    public void unregisterListener(final Observer obs) {
        if (contactList != null) {
            contactList.deleteObserver(obs);
        }
    }
}
