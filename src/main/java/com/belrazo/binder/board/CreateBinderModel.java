/*
 * Gathers what is needed to create a binder (name, cover path, owner group, category settings and
 * chosen contacts) and sends it in steps through the data source from ActionDispatcher.
 * createBinder sends the create request. After that, sendSettingsTo, sendCoverTo and
 * createBoardWith apply the category, cover and members to the resulting binder. cleanup() drops
 * the contact list, name and cover, and the next getInstance() re-initializes. Owner, settings and
 * mode are reset by neither call and carry over to the next flow.
 */
package com.belrazo.binder.board;

import android.text.TextUtils;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.UserState;
import com.belrazo.binder.contacts.ContactItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateBinderModel {
    private static Logger logger = LoggerFactory.getLogger(CreateBinderModel.class);

    private static volatile CreateBinderModel instance;

    private ContactList contactList;
    private String binderName;
    private String coverPath;
    private GroupWrapper owner;
    private CategoryEntry settings;
    private boolean initialized;
    private boolean pending;
    private boolean contactsSent;

    private BinderCreateCallback callback;
    // 1 creates a board, any other value a binder
    private int mode = 0;

    public interface BinderCreateCallback {
    }

    public static CreateBinderModel getInstance() {
        if (instance == null) {
            synchronized (CreateBinderModel.class) {
                if (instance == null) {
                    instance = new CreateBinderModel();
                }
            }
        }

        // cleanup() clears initialized, so the next call here builds a fresh contact list.
        instance.ensureInitialized();
        return instance;
    }

    private CreateBinderModel() {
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
        if (initialized) {
            logger.info("initialize(), already been initialized");
        } else {
            logger.info("initialize()");
            initialized = true;
            binderName = null;
            coverPath = null;

            pending = false;
            contactsSent = false;

            contactList = ContactList.create();
            contactList.initLists();
        }
    }

    public void cleanup() {
        logger.info("cleanup()");
        initialized = false;
        // Both lists are emptied before the reference is dropped, so anyone still holding the old
        // ContactList sees it empty.
        if (null != contactList) {
            contactList.clearContacts();
            contactList.clearAdded();
            contactList = null;
        }
        binderName = null;
        coverPath = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns 500 unless a request is actually sent, in which case it returns the value the data
     * source gives back. Nothing is sent, and the callback is not stored, without a binder name and
     * an online session.
     */
    public int createBinder(BinderCreateCallback callback) {
        int interval = 500;
        if (null != binderName && BinderApplicationDelegate.getSession().getUserState() == UserState.USER_STATE_ONLINE) {
            this.callback = callback;
            GroupDataSource service = ActionDispatcher.getInstance().getDataSource();
            if (null != service) {
                if (mode == 1) {
                    interval = service.createBoard(binderName);
                } else {
                    // Every request outside mode 1 is tagged with this fixed source string.
                    interval = service.createBoardWithSource(binderName, "com.belrazo.binder.createBinder");
                }
            }
        }
        return interval;
    }

    public void sendSettingsTo(BoardState binder) {
        // Without settings nothing is moved, even though getSettings() would report the default
        // binder info.
        if (null != settings) {
            GroupDataSource service = ActionDispatcher.getInstance().getDataSource();
            if (null != service) {
                service.moveBoardToCategory(binder, settings);
            }
        }
    }

    public void sendCoverTo(BoardState binder) {
        if (!TextUtils.isEmpty(coverPath)) {
            GroupDataSource service = ActionDispatcher.getInstance().getDataSource();
            if (null != service) {
                service.uploadBoardCover(binder, coverPath);
            }
        }
    }

    public boolean hasContacts() {
        return contactList != null && !contactList.isEmpty();
    }

    /**
     * Adds only unverified contacts: binder items as groups (their payload is cast to
     * GroupWrapper), others by title, else by email. With includeOwner, the owner group is
     * appended unless a group with the same id is already there. The request goes out even when
     * all lists are empty. Afterwards the contacts list is emptied whether or not a data source
     * was found. addedContacts is not cleared, so the next getContacts() merges those back in.
     */
    public void createBoardWith(BoardState board, boolean includeOwner) {
        if (null != contactList) {
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                List<String> names = new ArrayList<String>();
                List<String> emails = new ArrayList<String>();
                List<GroupWrapper> groups = new ArrayList<GroupWrapper>();
                for (ContactItem item : contacts) {
                    if (null != item) {
                        if (!item.isVerified()) {
                            String name = item.getTitle();
                            String email = item.getEmail();

                            if (item.isBinder()) {
                                groups.add((GroupWrapper) item.getContact());
                            } else if (!TextUtils.isEmpty(name)) {
                                names.add(name);
                            } else if (!TextUtils.isEmpty(email)) {
                                emails.add(email);
                            }
                        }
                    }
                }

                if (includeOwner && owner != null) {
                    boolean found = false;
                    for (GroupWrapper g : groups) {
                        // equals is called on each group's id, so every collected group needs a
                        // non-null id.
                        if (g.getGroupId().equals(owner.getGroupId())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        groups.add(owner);
                    }
                }
                GroupDataSource service = ActionDispatcher.getInstance().getDataSource();
                if (null != service) {
                    service.addBoardMembersWithTeams(board, BinderTypes.AccessLevel.BOARD_READ_WRITE, names, emails, groups, false, null);
                }

            }
            contactList.clearContacts();
        }
    }

    /**
     * Joins display names with ", ". i is checked after it is incremented, so with LIMIT 3 the
     * loop breaks once i reaches 4. Example: names A to E give "A, B, C, D". Items with empty
     * names are skipped and not counted. Returns "" with no list or no names.
     */
    public String getContactNames() {
        String ret = "";
        if (null != contactList) {
            List<ContactItem<?>> contacts = contactList.getContacts();
            if (null != contacts) {
                int i = 0;
                final int LIMIT = 3;
                for (ContactItem item : contacts) {
                    if (null != item) {
                        String name = item.getDisplayName();
                        if (!TextUtils.isEmpty(name)) {
                            if (TextUtils.isEmpty(ret)) {
                                ret = String.format("%s", name);
                            } else {
                                ret = String.format("%s, %s", ret, name);
                            }
                            i++;
                            if (i > LIMIT)
                                break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public void setBinderName(String binderName) {
        this.binderName = binderName;
    }

    public void setCoverPath(String path) {
        this.coverPath = path;
    }

    public void setOwner(GroupWrapper owner) {
        this.owner = owner;
    }

    public GroupWrapper getOwner() {
        return this.owner;
    }

    /**
     * The binder is being created for a group: an owner group is set.
     */
    public boolean isFromGroup() {
        return this.owner != null;
    }

    /**
     * Name of the owner group, or null without one.
     */
    public String getGroupName() {
        return this.owner != null ? this.owner.getGroupName() : null;
    }

    public CategoryEntry getSettings() {
        // Falls back to the dispatcher's default binder info while no settings are set; the
        // fallback is not stored.
        return null == settings ? ActionDispatcher.getInstance().getDefaultBinderInfo() : settings;
    }

    public void setSettings(CategoryEntry settings) {
        this.settings = settings;
    }

}
