/*
 * Keeps one process-wide model of the signed-in user's boards, contacts and teams, backed by the
 * data store taken from the session's user account. The model registers itself as that store's
 * listener, and nearly every callback wraps its payload in a numbered ResumeMessage and posts it
 * on the BusHolder bus. A few callbacks also update the cached contact and team item lists. The
 * instance setters notify Observable observers directly. getInstance lazily runs initialize(),
 * which creates the lists and attaches the store. cleanup() releases the store and empties that
 * state, and the next getInstance call can build it again.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.UserState;
import com.belrazo.binder.contacts.ContactItem;
import com.belrazo.binder.message.ResumeMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Observable carries current-contact and current-board changes, while DataListener makes this
 * instance the data store's callback target.
 */
public class BinderModel extends Observable implements DataListener {
    private static Logger log = LoggerFactory.getLogger(BinderModel.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible to other threads.
     */
    private static volatile BinderModel instance = null;

    /**
     * Null before initialize() and after cleanup(); most accessors below check for that and fall
     * back to null, empty lists or zero.
     */
    private AbstractDataStore dataService;
    private ContactItem<?> currentContact;
    private Member currentBoard;
    /**
     * Both item caches exist only between initialize() and cleanup(); outside that window they are
     * null.
     */
    private List<ContactItem<?>> contactList;
    private List<ContactItem<?>> teamList;

    /**
     * Monitor guarding walks over contactList in the account callbacks, clearSelections and
     * findContactInfo.
     */
    private Object lock = new Object();
    /**
     * Volatile because getInstance reads it through ensureInitialized without holding any lock.
     */
    private volatile boolean initialized;
    /**
     * Gate for onAccountAdded, onAccountRemoved and onAccountChanged; while false those callbacks
     * return at once, and cleanup() sets it false.
     */
    private boolean enabled;
    private boolean active;
    /**
     * Reported with messages 11 and 12 by onRefreshed and onIndexError, each of which clears it
     * after posting.
     */
    private ContactSession pendingContact;
    private String userId;

    private BinderModel() {
    }

    /**
     * Double-checked creation under the class lock, then an initialization check on every call, so
     * callers get an initialized model whenever the user state is not none.
     */
    public static BinderModel getInstance() {
        if (instance == null) {
            synchronized (BinderModel.class) {
                if (instance == null) {
                    instance = new BinderModel();
                }
            }
        }
        // Runs on each call, not only on creation, so a model emptied by cleanup() is rebuilt on
        // the next access.
        instance.ensureInitialized();
        return instance;
    }

    private void attachService() {
        // Binds to the account of the current session, so the model must be re-attached through
        // cleanup() and initialize() for a different session.
        dataService = BinderApplicationDelegate.getSession().getUserAccount();
        // From here on, the store's events arrive through the DataListener methods below.
        dataService.setListener(this);
    }

    /**
     * Rebuilds teamList from the store's groups, wrapping each non-null group; it needs
     * initialize() to have created teamList.
     */
    public void reloadTeams() {
        // Cleared first so that a null group list from a detached store leaves the cache empty
        // rather than stale.
        teamList.clear();
        List<GroupWrapper> groups = getTeams();
        if (groups != null) {
            for (GroupWrapper group : groups) {
                if (group != null) {
                    ContactItem<GroupWrapper> item = new ContactItem<GroupWrapper>(group);
                    teamList.add(item);
                }
            }
        }
    }

    /**
     * Appends a wrapper only when no cached item's contact equals the group, so a repeated call
     * leaves at most one item per group; returns quietly before initialize().
     */
    public void addTeam(GroupWrapper group) {
        if (group == null || teamList == null) {
            return;
        }
        for (ContactItem<?> item : teamList) {
            if (item.getContact().equals(group)) {
                return;
            }
        }
        ContactItem<GroupWrapper> item = new ContactItem<GroupWrapper>(group);
        teamList.add(item);
    }

    public void removeTeam(GroupWrapper group) {
        if (group == null || teamList == null) {
            return;
        }
        // Finds the first item whose contact equals the group and removes it.
        for (ContactItem<?> item : teamList) {
            if (item.getContact().equals(group)) {
                // Breaking right after the removal keeps the enhanced-for iterator from being
                // advanced over a modified list, which would throw
                // ConcurrentModificationException.
                teamList.remove(item);
                break;
            }
        }
    }

    /**
     * Creates a contact item for each non-null store contact that has no item yet, matched by
     * reference through findContactInfo.
     */
    public void addMissingContacts() {
        List<ContactSession> contacts = getContacts();
        if (contacts != null) {
            for (ContactSession contact : contacts) {
                if (contact != null) {
                    ContactItem<?> item = findContactInfo(contact);
                    if (item == null) {
                        createContactInfo(contact);
                    }
                }
            }
        }
    }

    public AbstractDataStore getService() {
        return dataService;
    }

    public ContactItem<?> getCurrentContact() {
        return currentContact;
    }

    public void setCurrentContact(ContactItem<?> currentContact) {
        this.currentContact = currentContact;
        // Observable.notifyObservers only delivers after setChanged, so this pair is what reaches
        // observers; each call notifies, even when the same contact is set again.
        super.setChanged();
        super.notifyObservers(currentContact);
    }

    public Member getCurrentBoard() {
        return this.currentBoard;
    }

    public void setCurrentBoard(Member currentBoard) {
        this.currentBoard = currentBoard;
        // Same setChanged-then-notify rule as setCurrentContact, with the board as the argument.
        super.setChanged();
        super.notifyObservers(currentBoard);
    }

    /**
     * Idempotent: a second call only logs. Pairs with cleanup(), which clears the flag so this can
     * run again.
     */
    public void initialize() {
        if (initialized) {
            log.info("initialize(), already been initialized");
            return;
        }

        log.info("initialize()");
        initialized = true;
        contactList = new ArrayList<ContactItem<?>>();
        teamList = new ArrayList<ContactItem<?>>();
        // Attached last, after both lists exist, so callbacks that touch contactList or teamList
        // find them allocated.
        attachService();
    }

    /**
     * Tears down in reverse of initialize(): selection first, then the store, then both caches.
     */
    public void cleanup() {
        log.info("cleanup()");
        currentContact = null;
        currentBoard = null;

        if (dataService != null) {
            // Released before being dropped, so the store's own resources are freed and not just
            // this reference.
            dataService.release();
            dataService = null;
        }

        if (contactList != null) {
            contactList.clear();
            contactList = null;
        }

        if (teamList != null) {
            teamList.clear();
            teamList = null;
        }

        // Disabling stops the account callbacks from touching contactList, which is now null.
        setEnabled(false);
        setActive(false);
        // Cleared last, so the next getInstance call can run initialize() again if the user state
        // allows it.
        initialized = false;
    }

    public void deleteBoard(String boardId) {
        if (!TextUtils.isEmpty(boardId) && dataService != null) {
            dataService.removeById(boardId);
        }
    }

    /**
     * create a board with the given members, or reuse an existing one
     * 
     * @param emails the emails
     * @param phones the phones
     * @param name name
     * @return 10000 if a board with these members exists, else the result of the create request
     */
    public static int createBoardFromLists(List<String> emails, List<String> phones, String name) {
        // These static helpers read the instance field directly and do not run getInstance, so
        // they throw unless a model with an attached store already exists.
        if (instance == null || instance.dataService == null) {
            throw new IllegalStateException("model not initialized");
        }

        String uid = AccountManager.getInstance().getLocale();
        String email = AccountManager.getInstance().getUserEmail();
        // Only one self entry is added: the account value from getLocale goes into emails when
        // non-empty, otherwise the user e-mail goes into phones; a null list is replaced by a new
        // one, and a non-null list passed in gains the entry itself.
        if (!TextUtils.isEmpty(uid)) {
            if (emails == null) {
                emails = new ArrayList<String>();
            }

            emails.add(uid);
        } else if (!TextUtils.isEmpty(email)) {
            if (phones == null) {
                phones = new ArrayList<String>();
            }

            phones.add(email);
        }

        // The first board whose members match the two lists is taken as the existing one; when
        // none match, a new board is requested with these lists and the name.
        List<BoardState> entries = instance.dataService.getEntriesFiltered(emails, phones);
        if (entries == null || entries.isEmpty()) {
            return instance.dataService.addUsers(emails, phones, null, name);
        }

        // a board with these members already exists
        BoardState entry = entries.get(0);
        // Calls the rename callback directly, so listeners get message 20 carrying the existing
        // board with the requested name as its detail.
        instance.onEntryRenamed(entry, name);
        return 10000;
    }

    /**
     * Invites many contacts with one contact invite request: each name goes as a contact's jid,
     * each email as a contact's email. The reply reaches the data store's CONTACT_INVITE handling.
     *
     * @param names the names
     * @param emails the emails
     * @param message the invite message, or null
     * @return the request result, or 400 when both lists are empty
     */
    public static int sendInvites(List<String> names, List<String> emails, String message) {
        if (instance == null || instance.dataService == null) {
            throw new IllegalStateException("model not initialized");
        }

        // One UserInfo holds every invitee as a nested Contact; names fill the jid field and
        // e-mails fill the email field.
        com.belrazo.proto.BelrazoMessages.UserInfo.Builder userBuilder =
                com.belrazo.proto.BelrazoMessages.UserInfo.newBuilder();
        if (names != null) {
            for (String name : names) {
                // Null and empty strings are skipped, so a list of blanks counts as empty.
                if (!TextUtils.isEmpty(name)) {
                    userBuilder.addContacts(com.belrazo.proto.BelrazoMessages.Contact.newBuilder()
                            .setUser(com.belrazo.proto.BelrazoMessages.UserInfo.newBuilder().setJid(name)));
                }
            }
        }
        if (emails != null) {
            for (String email : emails) {
                if (!TextUtils.isEmpty(email)) {
                    userBuilder.addContacts(com.belrazo.proto.BelrazoMessages.Contact.newBuilder()
                            .setUser(com.belrazo.proto.BelrazoMessages.UserInfo.newBuilder().setEmail(email)));
                }
            }
        }
        // For example, names ["", "x"] and emails null yield one contact and go on to the request;
        // names [""] and emails [""] yield none and return 400.
        if (userBuilder.getContactsCount() == 0) {
            return 400;
        }

        // The data store is passed in as the handler for the reply, tagged "CONTACT_INVITE".
        return BinderApplicationDelegate.getSession().getFeedManager().contactInvite(userBuilder.build(),
                message, instance.dataService, "CONTACT_INVITE");
    }

    /**
     * Returns null when no store is attached, otherwise the store's lookup by id.
     */
    public BoardState getBoard(String boardId) {
        return dataService == null ? null : dataService.findEntry(boardId);
    }

    /**
     * Returns a new list, so callers may change it without touching the store's own collection;
     * empty when no store is attached.
     */
    public List<BoardState> getAllBoards() {
        List<BoardState> copy;
        if (dataService == null) {
            copy = new ArrayList<BoardState>();
        } else {
            copy = new ArrayList<BoardState>();
            for (BoardState entry : dataService.getAllEntries()) {
                copy.add(entry);
            }
        }

        return copy;
    }

    /**
     * Keeps an entry only when it is non-null, not active, not archived (if excludeReadOnly), and
     * its uid differs from replacementUid (if filterByUid). It must also have owner or read-write
     * access.
     */
    public List<BoardState> getWritableBoards(boolean excludeReadOnly, boolean filterByUid,
            String replacementUid) {
        List<BoardState> copy;
        if (dataService == null) {
            copy = new ArrayList<BoardState>();
        } else {
            copy = new ArrayList<BoardState>();
            for (BoardState entry : dataService.getAllEntries()) {
                if (entry == null) {
                    continue;
                }

                // Active entries are dropped before any other test.
                boolean isActive = entry.isActive();
                if (isActive) {
                    continue;
                }

                if (excludeReadOnly && entry.isArchived()) {
                    continue;
                }

                // TextUtils.equals treats two nulls as equal, so a null replacementUid filters out
                // entries whose uid is null.
                if (filterByUid && TextUtils.equals(replacementUid, entry.getBoardUid())) {
                    continue;
                }

                // For example, an inactive, unarchived entry with read-write access is kept; the
                // same entry with owner access is also kept; any other access level drops it.
                BinderTypes.AccessLevel access = entry.getAccessLevel();
                boolean ok =
                        (access == BinderTypes.AccessLevel.BOARD_READ_WRITE || access == BinderTypes.AccessLevel.BOARD_OWNER);
                if (ok) {
                    copy.add(entry);
                }
            }
        }

        return copy;
    }

    public List<BoardState> searchBoards(String text) {
        // Empty list rather than null when no store is attached.
        return dataService == null ? new ArrayList<BoardState>() : dataService.getEntries(text);
    }

    @Override
    public void onEntrySaved(BoardState entry) {
        // The entry callbacks share one shape: a ResumeMessage with a fixed code (0 saved, 1
        // removed, 2 added, 3 updated) and the entry as data.
        ResumeMessage msg = new ResumeMessage(0);
        msg.setData(entry);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryRemoved(BoardState entry) {
        ResumeMessage msg = new ResumeMessage(1);
        msg.setData(entry);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryAdded(BoardState entry) {
        ResumeMessage msg = new ResumeMessage(2);
        msg.setData(entry);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onAccountUpdated(ContactSession contact, String message) {
        // Unlike onAccountAdded, this ignores the enabled flag and looks up the item without
        // holding the lock, creating one if the contact is not cached.
        ContactItem<?> item = findContactInfo(contact);
        if (item == null) {
            item = createContactInfo(contact);
        }

        // Message 7 carries the item as data and the callback's message text as detail.
        ResumeMessage msg = new ResumeMessage(7);
        msg.setData(item);
        msg.setDetail(message);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onError(int errorCode, String errorMessage, String detail) {
        // Message 8 carries code, text and detail unchanged.
        ResumeMessage msg = new ResumeMessage(8);
        msg.setCode(errorCode);
        msg.setText(errorMessage);
        msg.setDetail(detail);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryRenamed(BoardState entry, String filePath) {
        ResumeMessage msg = new ResumeMessage(20);
        msg.setData(entry);
        msg.setDetail(filePath);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onPartialError(int errorCode, String entryId, String errorMessage) {
        // The entry id travels in the text field and the error message in the detail field.
        ResumeMessage msg =
                new ResumeMessage(21);
        msg.setCode(errorCode);
        msg.setText(entryId);
        msg.setDetail(errorMessage);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onReady() {
        // nothing to do
    }

    @Override
    public void onJoinError(int errorCode, String errorMessage) {
        // nothing to do
    }

    @Override
    public void onEntryUpdated(BoardState entry) {
        ResumeMessage msg = new ResumeMessage(3);
        msg.setData(entry);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryLoaded(BoardState contact) {
        // nothing to do
    }

    @Override
    public void onAccountDeleted(ContactSession contact) {
        // nothing to do
    }

    @Override
    public void onAccountUpdatedFlag(ContactSession contact) {
        // nothing to do

    }

    @Override
    public void onNotifyError(int errorCode, String errorMessage) {
        // nothing to do
    }

    public List<ContactSession> getContacts() {
        return dataService == null ? null : dataService.getContacts();
    }

    public List<GroupWrapper> getTeams() {
        return dataService == null ? null : dataService.getTeams();
    }

    public List<ContactItem<?>> getContactInfoList() {
        return contactList;
    }

    public List<ContactItem<?>> cloneContactInfos() {
        // Copies every non-null item and clears the copy's selection, so selection made on the
        // returned list never shows up in the cached items.
        List<ContactItem<?>> clone = new ArrayList<ContactItem<?>>();
        if (contactList != null) {
            for (ContactItem<?> item : contactList) {
                if (item != null) {
                    // Relies on ContactItem.clone(); how deep that copy goes is up to ContactItem.
                    ContactItem<?> copy = (ContactItem<?>) item.clone();
                    copy.setSelected(false);
                    clone.add(copy);
                }
            }
        }

        return clone;
    }

    public List<ContactItem<?>> getTeamList() {
        return teamList;
    }

    private ContactItem<ContactSession> createContactInfo(ContactSession contact) {
        log.debug("createContactInfo(), contact = " + contact.getEmail());
        // Items built here take the contact's e-mail as custom name and depth 3, and they get a
        // sort key before they are cached.
        ContactItem<ContactSession> info = new ContactItem<ContactSession>(contact);
        info.setCustomName(contact.getEmail());
        info.setDepth(3);
        // sort key: upper-case initial, pinyin initial for Chinese, else "#"
        String letter = info.getName().substring(0, 1).toUpperCase();
        if (letter.matches("[A-Z]")) {
            info.setSortKey(letter.toUpperCase());
        } else if (letter.matches("[\u4e00-\u9fa5]+")) {
            String pinyin = ContactItem.getFirstLetter(letter);
            info.setSortKey(pinyin);
        } else {
            info.setSortKey("#");
        }

        // Needs contactList created by initialize().
        contactList.add(info);
        return info;
    }

    @Override
    public void onAccountAdded(ContactSession contact) {
        // Dropped entirely while disabled, so no item is created and no message 4 is posted.
        if (!enabled) {
            return;
        }

        ContactItem<?> item = null;
        // findContactInfo locks the same monitor again; Java monitors are reentrant, so the nested
        // lock does not block.
        synchronized (lock) {
            item = findContactInfo(contact);
            if (item == null) {
                item = createContactInfo(contact);
            }

            ResumeMessage msg = new ResumeMessage(4);
            msg.setData(item);
            // Posted inside the lock, so the item sent is the one cached at that moment.
            BusHolder.getInstance().post(msg);
        }
    }

    @Override
    public void onAccountRemoved(ContactSession contact) {
        if (!enabled) {
            return;
        }

        ContactItem<?> item = null;
        synchronized (lock) {
            // Walks the list by index, matching by reference; on a match it recomputes the item's
            // sort key with the same rule as createContactInfo and stops.
            int count = contactList.size();
            for (int i = 0; i < count; i++) {
                item = contactList.get(i);
                if (item == null) {
                    continue;
                }
                if (item.getContact() == contact) {
                    String letter = item.getName().substring(0, 1).toUpperCase();
                    if (letter.matches("[A-Z]")) {
                        item.setSortKey(letter.toUpperCase());
                    } else if (letter.matches("[\u4e00-\u9fa5]+")) {
                        String pinyin = ContactItem.getFirstLetter(letter);
                        item.setSortKey(pinyin);
                    } else {
                        item.setSortKey("#");
                    }
                    break;
                }
                // Reset after each miss, so when nothing matches, message 5 is posted with null
                // data.
                item = null;
            }

            ResumeMessage msg = new ResumeMessage(5);
            msg.setData(item);
            BusHolder.getInstance().post(msg);
        }
    }

    @Override
    public void onAccountChanged(ContactSession contact) {
        if (!enabled) {
            return;
        }

        ContactItem<?> item = null;
        synchronized (lock) {
            // Matches by reference and removes the first hit; breaking right after remove keeps
            // the index loop from reading past the shortened list.
            int count = contactList.size();
            for (int i = 0; i < count; i++) {
                item = contactList.get(i);
                if (item == null) {
                    continue;
                }
                if (item.getContact() == contact) {
                    contactList.remove(item);
                    break;
                }
                // As in onAccountRemoved, message 6 carries null when no cached item matches.
                item = null;
            }

            ResumeMessage msg = new ResumeMessage(6);
            msg.setData(item);
            BusHolder.getInstance().post(msg);
        }
    }

    @Override
    public void onRefreshed() {
        ResumeMessage msg = new ResumeMessage(11);
        // Posts whatever contact is pending, which may be null, and then clears it.
        msg.setData(pendingContact);
        BusHolder.getInstance().post(msg);
        pendingContact = null;
    }

    @Override
    public void onIndexError(int errorCode, String errorMsg) {
        ResumeMessage msg = new ResumeMessage(12);
        // Error counterpart of onRefreshed: same pending contact as data, plus code and text, and
        // the field is cleared afterwards.
        msg.setData(pendingContact);
        msg.setCode(errorCode);
        msg.setText(errorMsg);
        BusHolder.getInstance().post(msg);
        pendingContact = null;
    }


    @Override
    public void onGroupSyncError(int errorCode, String errorMsg) {
        // nothing to do
    }

    @Override
    public void onHistoryError(int errorCode, String errorMsg) {
        // nothing to do
    }

    @Override
    public void onAccountLoaded(ContactSession contact) {
        ResumeMessage msg = new ResumeMessage(10);
        // Posts the raw contact, not a cached item.
        msg.setData(contact);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onResult(String boardName, BinderTypes.ContactStatus boardPermissionsData) {
        ResumeMessage msg = new ResumeMessage(13);
        // Data is a two-element array: [0] the board name, [1] the permission status.
        Object[] results = new Object[2];
        results[0] = boardName;
        results[1] = boardPermissionsData;
        msg.setData(results);

        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onResultError(String boardId, int errorCode, BinderTypes.ContactStatus boardPermissionsData) {
        ResumeMessage msg = new ResumeMessage(14);
        // Only the id and code are posted; the permission status given to this callback is not
        // forwarded.
        msg.setData((Object) boardId);
        msg.setCode(errorCode);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryDeleted(BoardState entry) {
        // Message 15 is separate from onEntryRemoved's message 1.
        ResumeMessage msg = new ResumeMessage(15);
        msg.setData(entry);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordSaved(BoardItem todo) {
        // The record callbacks map saved, failed, synced and error to messages 16 to 19; the two
        // failures also carry code and text.
        ResumeMessage msg = new ResumeMessage(16);
        msg.setData(todo);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordFailed(BoardItem todo, int errorCode, String message) {
        ResumeMessage msg = new ResumeMessage(17);
        msg.setData(todo);
        msg.setCode(errorCode);
        msg.setText(message);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordSynced(BoardItem todo) {
        ResumeMessage msg = new ResumeMessage(18);
        msg.setData(todo);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordError(BoardItem todo, int errorCode, String message) {
        log.warn("onUpdateBoardTodoFailed code=" + errorCode + " message=" + message);
        ResumeMessage msg = new ResumeMessage(19);
        msg.setData(todo);
        msg.setCode(errorCode);
        msg.setText(message);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onCleared() {
        // nothing to do
    }

    @Override
    public void onMoveError(int resultCode, String message) {
        // nothing to do
    }

    /**
     * A favorite removed (onRecordCopied) or added (onRecordMoved): ResumeMessage 9, which an open
     * favorites list reloads on.
     */
    @Override
    public void onRecordCopied(FeedItem feed) {
        // Both this and onRecordMoved post the same code, so listeners cannot tell the two events
        // apart from the message code alone.
        ResumeMessage msg = new ResumeMessage(9);
        msg.setData(feed);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordMoved(FeedItem feed) {
        ResumeMessage msg = new ResumeMessage(9);
        msg.setData(feed);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onRecordDeleted(FeedItem feed) {
        // nothing to do
    }

    @Override
    public void onRecordArchived(FeedItem feed) {
        // nothing to do
    }

    @Override
    public void onStopped() {
        // nothing to do
    }

    @Override
    public void onGroupRemoved(GroupWrapper group) {
        // The message goes out before the group is removed from teamList, so listeners handling it
        // may still see the group cached.
        ResumeMessage msg = new ResumeMessage(
                24);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
        removeTeam(group);
    }

    @Override
    public void onGroupAdded(GroupWrapper group) {
        // Only posts; teamList is not changed here.
        ResumeMessage msg = new ResumeMessage(
                25);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onGroupChanged(GroupWrapper group) {
        // Posts and then adds the group to teamList if no equal group is cached, so repeated
        // changes do not duplicate it.
        ResumeMessage msg = new ResumeMessage(
                26);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
        addTeam(group);
    }

    @Override
    public void onGroupDeleted(GroupWrapper group) {
        // Only posts; the cached team list keeps the group.
        ResumeMessage msg = new ResumeMessage(
                22);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onLockError(int resultCode, String message) {
        // onFail callback of create team group
        log.warn("onTeamGroupCreateFailed code=" + resultCode + " message=" + message);
        // Carries only the code and message, with no data.
        ResumeMessage msg = new ResumeMessage(23);
        msg.setCode(resultCode);
        msg.setText(message);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onGroupUpdated(GroupWrapper group) {
        ResumeMessage msg = new ResumeMessage(27);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onGroupError(GroupWrapper group, int resultCode, String message) {
        // onFail callback of update team group
        log.warn("onTeamGroupUpdateFailed code=" + resultCode + " message=" + message);
        // Unlike onLockError, the group goes along as data.
        ResumeMessage msg = new ResumeMessage(28);
        msg.setCode(resultCode);
        msg.setText(message);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onGroupLoaded(GroupWrapper group) {
        // Message 29 carries the loaded group, with no update to teamList.
        ResumeMessage msg =
                new ResumeMessage(29);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onGroupRemoveFailed(GroupWrapper group, int resultCode, String message) {
        // onFail callback of delete team group
        log.warn("onTeamGroupDeleteFailed code=" + resultCode + " message=" + message);
        // teamList is left untouched when the delete fails.
        ResumeMessage msg = new ResumeMessage(30);
        msg.setCode(resultCode);
        msg.setText(message);
        msg.setData(group);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryGroupRemoved(BoardState board, GroupWrapper group) {
        ResumeMessage msg = new ResumeMessage(
                31);
        // Board-group events post a two-element array, [0] board and [1] group, with codes 31
        // removed, 32 added and 33 updated.
        Object[] results = new Object[2];
        results[0] = board;
        results[1] = group;
        msg.setData(results);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryGroupAdded(BoardState board, GroupWrapper group) {
        ResumeMessage msg =
                new ResumeMessage(32);
        Object[] results = new Object[2];
        results[0] = board;
        results[1] = group;
        msg.setData(results);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryGroupUpdated(BoardState board, GroupWrapper group) {
        ResumeMessage msg = new ResumeMessage(
                33);
        Object[] results = new Object[2];
        results[0] = board;
        results[1] = group;
        msg.setData(results);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onEntryError(BoardState board, int errorId, String errorMsg) {
        // nothing to do
    }

    public void createBinder(String firstName, String lastName, String email) {
        // Does nothing when no store is attached.
        if (dataService != null) {
            dataService.addUser(firstName, lastName, email, null);
        }
    }

    /**
     * to add multiple contacts
     * 
     * @return false if the list is null
     */
    public boolean addContacts(List<String> phones, String name) {
        // Returns true for any non-null list, even when every addContact call skips its entry;
        // each phone is sent with the same name.
        if (phones == null)
            return false;
        for (String phone : phones) {
            addContact(phone, name);
        }

        return true;
    }

    public void createBinderWithDefaults(String firstName, String lastName, String email) {
        // Same as createBinderWithName with no board name.
        createBinderWithName(firstName, lastName, email, null);
    }

    public void createBinderWithName(String firstName, String lastName, String email,
            String boardName) {
        // An empty first name makes this a no-op.
        if (dataService != null && !TextUtils.isEmpty(firstName)) {
            dataService.addUserFull(firstName, lastName, email, null, boardName);
        }
    }

    /**
     * to add a stand-alone contact
     */
    public boolean addContact(String contactItem, String portrait) {
        // Empty ids return false. An id already matching a contact e-mail also returns false.
        // Otherwise the result is true, even when no store is attached and nothing is sent.
        boolean ret = false;
        if (TextUtils.isEmpty(contactItem)) {
            return ret;
        }

        // to check the contact with same ID is already in the list
        if (!containsContact(contactItem)) {
            if (dataService != null) {
                // The second argument is passed in the slot that createBinderWithName uses for the
                // board name.
                dataService.addUserFull(contactItem, null, null, null, portrait);
            }

            ret = true;
        }

        return ret;
    }

    /**
     * Goes through getInstance(), which may trigger initialization. Contacts with an empty e-mail
     * value never match.
     */
    public boolean containsContact(String uid) {

        // Returns false when the store gives null or no contacts.
        List<ContactSession> contacts = getInstance().getContacts();
        if (contacts == null || contacts.isEmpty())
            return false;

        for (ContactSession contact : contacts) {
            if (contact == null)
                continue;
            String identifier = contact.getEmail();
            if (TextUtils.isEmpty(identifier))
                continue;
            // Exact, case-sensitive comparison of the contact's e-mail with the given id.
            if (TextUtils.equals(identifier, uid)) {
                return true;
            }
        }

        return false;
    }

    public void clearSelections() {
        // Needs both lists from initialize(); under the lock, every cached contact and team item
        // is deselected.
        synchronized (lock) {
            int count = contactList.size();
            for (int i = 0; i < count; i++) {
                ContactItem<?> info = contactList.get(i);
                if (info != null) {
                    info.setSelected(false);
                }
            }

            count = teamList.size();
            for (int i = 0; i < count; i++) {
                ContactItem<?> info = teamList.get(i);
                if (info != null) {
                    info.setSelected(false);
                }
            }
        }
    }

    /**
     * Reference match, not equals, so an equal but distinct session object is treated as missing
     * and gets a new item.
     */
    private ContactItem<?> findContactInfo(ContactSession contact) {
        ContactItem<?> item = null;
        synchronized (lock) {
            int count = contactList.size();
            for (int i = 0; i < count; i++) {
                item = contactList.get(i);
                if (item == null) {
                    continue;
                }
                if (contact == item.getContact()) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * to return whether the model is enabled to receive contact updates
     */
    public boolean isEnabled() {
        // Reports the enabled flag only; it does not reflect whether the model has been
        // initialized.
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        // Stored and cleared by cleanup(), but not read anywhere in this class besides isActive.
        this.active = active;
    }

    /**
     * Among the store's pending entries, keeps those with a non-zero page-view count; empty
     * without a store.
     */
    public List<BoardState> getBoardsWithUpdates() {
        List<BoardState> changed = new ArrayList<BoardState>();
        if (dataService != null) {
            for (BoardState entry : dataService.getPendingEntries()) {
                long pageViews = entry.getPageViews();
                if (pageViews != 0) {
                    changed.add(entry);
                }
            }
        }

        return changed;
    }

    /**
     * to refresh a contact
     */
    public void refreshContact(ContactSession item) {
        if (dataService != null) {
            // Hands the session back to the store's addAccount; nothing happens without a store.
            dataService.addAccount(item);
        }
    }

    private void ensureInitialized() {
        // Skipped while the application reports no user state, so getInstance can return an
        // uninitialized model with a null store.
        if (!this.initialized && !BinderApplicationDelegate.isUserStateNone()) {
            log.info("Not initialized");
            this.initialize();
        }
    }

    public int getUnreadCountFor(String email) {
        // Calls the store without a null check, so it needs an attached store.
        int count = dataService.countEntries(email);
        return count;
    }

    public int addTeamMember(GroupWrapper group, String email) {
        // Both team helpers call the store without a null check and return its integer result as
        // is.
        return dataService.addGroupWithName(group, email);
    }

    public int getTeamMemberCount(GroupWrapper group) {
        return dataService.addGroup(group);
    }

    public List<BoardState> getBoardsFromLists(List<String> emails, List<String> phones, List<String> users) {
        return dataService == null ? new ArrayList<BoardState>() : dataService.getEntriesByFilter(emails, phones, users);
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public int getOnlineStatus(Object obj) {
        // Returns 500 when no user id is set or the session is not online; otherwise it returns
        // getUnreadCountFor(userId).
        if (TextUtils.isEmpty(userId) || BinderApplicationDelegate.getSession().getUserState() != UserState.USER_STATE_ONLINE) {
            return 500;
        }

        return getUnreadCountFor(userId);
    }

    public int getUnreadBoardCount() {
        // These count accessors return 0 and findBoard returns null when no store is attached;
        // otherwise they pass the store's values through.
        return dataService != null ? dataService.getSize() : 0;
    }

    public int getPendingCount() {
        return dataService != null ? dataService.getCount() : 0;
    }

    public BoardState findBoard(String boardUid) {
        return dataService != null ? dataService.findEntry(boardUid) : null;
    }
}
