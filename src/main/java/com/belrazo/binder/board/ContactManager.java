/*
 * Connects the session's AbstractDownloadManager to the rest of the app as a lazily created
 * singleton. After initialize, it registers itself as the store's DownloadListener and turns each
 * callback into an EmptyMessage posted on the shared Otto bus, tagged with a numeric type and
 * carrying the FolderEntry, FileEntry or error code and reason involved. The progress and rename
 * callbacks post nothing. Its other methods pass straight through to the store, returning empty
 * defaults or doing nothing while no store is held, so callers must run initialize before anything
 * reaches the store, and cleanup releases the store.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderApplicationDelegate;
import com.belrazo.binder.BusHolder;
import com.belrazo.binder.message.EmptyMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactManager implements DownloadListener {
    private static Logger logger = LoggerFactory.getLogger(ContactManager.class);
    private AbstractDownloadManager store;
    private boolean initialized;
    /**
     * Unlike AccountManager, getInstance here never initializes, so initialize must be called
     * explicitly.
     */
    private static ContactManager instance = null;

    private ContactManager() {
    }

    public AbstractDownloadManager getStore() {
        return store;
    }

    public String getDownloadUrl() {
        return this.store == null ? "" : this.store.getDownloadUrl();
    }

    public boolean hasEntries() {
        List<FolderEntry> entries = getEntries();
        // A null or empty list both report false; the second check can only be reached when the
        // list is non-empty.
        if (entries == null || entries.isEmpty()) return false;
        return !entries.isEmpty();
    }

    public List<FolderEntry> getEntries() {
        // A fresh empty list is returned when no store is held, so callers never get null from
        // this path.
        return store == null ? new ArrayList<FolderEntry>() : store.getItems();
    }

    public static ContactManager getInstance() {
        if (instance == null) {
            synchronized (ContactManager.class) {
                if (instance == null) {
                    instance = new ContactManager();
                }
            }
        }
        return instance;
    }

    public void initialize() {
        if (initialized) {
            logger.info("initialize(), already been initialized");
            return;
        }

        logger.info("initialize()");
        // initialized is set before the store is fetched, so if fetching or setListener throws,
        // later initialize calls return early without a store.
        initialized = true;
        store = BinderApplicationDelegate.getSession().getDownloadManager();
        store.setListener(this);
    }

    public void cleanup() {
        logger.info("cleanup()");

        // Releasing and nulling the store makes the pass-through methods below do nothing until
        // initialize runs again.
        if (store != null) {
            store.cleanup();
            store = null;
        }

        initialized = false;
    }

    @Override
    public void onItemAdded(FolderEntry item) {
        // Item added, updated and removed post types 8, 9 and 10, each carrying the FolderEntry.
        EmptyMessage msg = new EmptyMessage();
        msg.setType(8);
        msg.setFolderEntry(item);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onItemUpdated(FolderEntry item) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(9);
        msg.setFolderEntry(item);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onItemRemoved(FolderEntry item) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(10);
        msg.setFolderEntry(item);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onFileUploaded(FolderEntry item) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(1);
        msg.setFolderEntry(item);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onFailure(int code, String reason) {
        // Failures post type 2 with the code and reason, and onImportFailure uses type 7 with the
        // same fields.
        EmptyMessage msg = new EmptyMessage();
        msg.setType(2);
        msg.setErrorCode(code);
        msg.setMessage(reason);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onUploaded(FileEntry files) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(3);
        msg.setFileEntry(files);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onPreviewProgress(FileEntry files, long current, long total) {

    }

    @Override
    public void onFileRenamed(FileEntry file) {

    }

    @Override
    public void onFileDescribed(FileEntry item) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(5);
        msg.setFileEntry(item);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onDownloadProgress(FileEntry files, long current, long total) {

    }

    @Override
    public void onImportSuccess() {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(6);
        BusHolder.getInstance().post(msg);
    }

    @Override
    public void onImportFailure(int code, String reason) {
        EmptyMessage msg = new EmptyMessage();
        msg.setType(7);
        msg.setErrorCode(code);
        msg.setMessage(reason);
        BusHolder.getInstance().post(msg);
    }

    public void deleteItem(FolderEntry mCurrentEntry) {
        // Hands the entry to the store's listSubFolder; without a store the call is dropped.
        if (store != null) {
            store.listSubFolder(mCurrentEntry);
        }
    }

    public void addGroup(FileEntry src) {
        if (store != null) {
            // Hands the entry to the store's listFolder; without a store the call is dropped.
            store.listFolder(src);
        }
    }

    public void updateItem(FolderEntry dst, String key) {
        if (store != null) {
            // Hands the entry and key to the store's setAuthKey; without a store the call is
            // dropped.
            store.setAuthKey(dst, key);
        }
    }
}
