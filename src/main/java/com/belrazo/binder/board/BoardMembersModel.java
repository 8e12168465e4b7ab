/*
 * Keeps a lazily created ContactList and adds its contacts as members to each binder in a given
 * list, through ActionDispatcher. getInstance() builds the list before returning, so callers can
 * use getContactList() straight away.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BoardMembersModel extends Observable {
    private static Logger logger = LoggerFactory.getLogger(BoardMembersModel.class);
    private static BoardMembersModel instance;

    private ContactList contactList;
    private boolean initialized;

    public static BoardMembersModel getInstance() {
        if (instance == null) {
            synchronized (BoardMembersModel.class) {
                if (instance == null) {
                    instance = new BoardMembersModel();
                }
            }
        }

        // Runs on every getInstance() call, so the contact list exists before the instance is
        // handed out.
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
     * Splits contacts into titles and, for contacts with no title, emails; an item with neither is
     * skipped. The same two lists go to every binder. Nothing happens for a null or empty binders
     * list or a null contactList, but with no contacts each binder still gets empty lists.
     */
    public void addBoardMembers(List<BoardState> binders) {
        if (null != binders && !binders.isEmpty()) {
            List<String> names = new ArrayList<String>();
            List<String> emails = new ArrayList<String>();
            if (null != contactList) {
                List<ContactItem<?>> contacts = contactList.getContacts();
                if (null != contacts) {
                    for (ContactItem item : contacts) {
                        if (null != item) {
                            String name = item.getTitle();
                            String email = item.getEmail();
                            if (!TextUtils.isEmpty(name)) {
                                names.add(name);
                            } else if (!TextUtils.isEmpty(email)) {
                                emails.add(email);
                            }
                        }
                    }
                }
                for (BoardState binder : binders) {
                    ActionDispatcher.getInstance().addMembers(binder, names, emails);
                }
            }
        }
    }
}
