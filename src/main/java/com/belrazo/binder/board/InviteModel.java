/*
 * Sends invitations for the contacts chosen in its own ContactList and tracks the outcome of each
 * invite. Contacts go out either in one batch through sendInvitesByName, or one by one through
 * inviteAllContacts, which empties the list as it goes. Callers feed increaseSuccess,
 * increaseFailure and resetFailures. isAllSucceeded is true once the list is empty and no failure
 * has been counted since the last reset.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteModel {
    private static Logger logger = LoggerFactory.getLogger(InviteModel.class);

    private static volatile InviteModel instance;

    private ContactList contactList;
    private boolean initialized;

    /**
     * successCount is only logged; failureCount decides isAllSucceeded.
     */
    private int successCount;
    private int failureCount;

    public static InviteModel getInstance() {
        if (instance == null) {
            synchronized (InviteModel.class) {
                if (instance == null) {
                    instance = new InviteModel();
                }
            }
        }

        instance.ensureInitialized();
        return instance;
    }

    private InviteModel() {
    }

    public ContactList getContactList() {
        return contactList;
    }

    public void initialize() {
        if (!initialized) {
            logger.info("initialize()");
            initialized = true;

            contactList = ContactList.create();
            contactList.initLists();
        }
    }

    /**
     * Returns 10000 once invites are sent, or 500 when there is no contact list. Invites go out
     * even when both lists are empty. A contact goes by its user id (a listed contact's, see
     * ContactItem.getEmail), else by its address (an address-book or typed one is its address, a
     * listed one's is its title); items with neither are dropped.
     */
    public int sendInvitesByName() {
        int interval = 500;
        if (null != contactList) {
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                List<String> names = new ArrayList<String>();
                List<String> emails = new ArrayList<String>();
                for (ContactItem item : contacts) {
                    if (null != item) {
                        String name = item.getEmail();
                        String email = item.getContact() instanceof String ? (String) item.getContact() : item.getTitle();
                        if (!TextUtils.isEmpty(name)) {
                            names.add(name);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        }
                    }
                }
                // Both lists are sent even when empty, and the contact list is left as it is.
                BinderModel.sendInvites(names, emails, (String) null);
                interval = 10000;
            }
        }
        return interval;
    }

    /**
     * Walks an explicit iterator so each item can be removed from the live internal list as it is
     * handled. Null and untitled items are removed too, but only titled items are added, with the
     * "invite_contacts" source. addedContacts is not cleared, so its items come back on the next
     * getContacts().
     */
    public void inviteAllContacts() {
        if (null != contactList) {
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                Iterator<ContactItem<?>> iterator = contacts.iterator();
                while (iterator.hasNext()) {
                    ContactItem contact = iterator.next();
                    if (null != contact) {
                        if (!TextUtils.isEmpty(contact.getTitle()))
                            BinderModel.getInstance().addContact(contact.getTitle(), "invite_contacts");
                    }
                    iterator.remove();
                }
            }
        }
    }

    public void increaseSuccess() {
        successCount++;
        logger.trace("increaseSuccess(), Success: "+successCount);
    }

    public void increaseFailure() {
        failureCount++;
        logger.trace("increaseFailure(), failures: "+failureCount);
    }

    /**
     * Called on a success: failures counted so far no longer count against isAllSucceeded.
     */
    public void resetFailures() {
        failureCount = 0;
        logger.trace("resetFailures(), Success: " + successCount);
    }

    /**
     * True only when a contact list exists, it is empty, and no failures are counted; with no
     * contact list at all it is false.
     */
    public boolean isAllSucceeded() {
        return isContactListEmpty() && failureCount == 0;
    }

    /**
     * Unlike ContactList.isEmpty, a missing list counts as not empty here.
     */
    public boolean isContactListEmpty() {
        return (null != contactList && contactList.isEmpty());
    }

    private void ensureInitialized() {
        if (!initialized) {
            logger.info("Not initialized");
            initialize();
        }
    }
}
