package com.belrazo.binder.board;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.request.RequestListener;

import java.util.List;

/**
 * Base for a data store bound to a BinderManager session. It also acts as the ResponseCallback,
 * MeetProvider and RequestListener for its own requests. Subclasses supply the storage and the
 * operations below.
 */
public abstract class AbstractDataStore extends UserItem implements ResponseCallback, MeetProvider, RequestListener {
    public AbstractDataStore(BinderManager session) {
        super(session);
    }

    /**
     * Pins or unpins the binder in the user's list: the flag the list shows as the pin
     * (BoardState.isEnabledFlag) is the one saveEntry sends, so this sends that request.
     */
    public int setPinned(BoardState board, boolean pinned) {
        return saveEntry(board, pinned);
    }

    /**
     * Marks the binder read: its access time update is queued (see updateEntry) and sent at once
     * when the connection is up, otherwise at the next flush.
     */
    public void markAsRead(BoardState board) {
        if (board == null) {
            return;
        }
        updateEntry(board);
        if (binderManager != null) {
            binderManager.getHeartbeatManager().flushPendingBoards();
        }
    }

    /**
     * Concrete stores report entry, record, account and group changes through the DataListener
     * given here.
     */
    public abstract void setListener(DataListener listener);

    /**
     * Lets go of the store; see cleanup.
     */
    public void release() {
        cleanup();
    }

    /**
     * Marks the todo done or not done; see removeRecord.
     */
    public int setTaskCompleted(BoardItem todo, boolean completed) {
        return removeRecord(todo, completed);
    }

    /**
     * Sends the todo's changes; see saveRecord.
     */
    public int updateTask(BoardItem todo, boolean isDraft) {
        return saveRecord(todo, isDraft);
    }

    /**
     * Removes the feed from the user's favorites; see insertRecord.
     */
    public int removeFavorite(FeedItem feed) {
        return insertRecord(feed);
    }

    /**
     * Removes the feed from the user's mentions; see removeRecordAs.
     */
    public int removeMention(FeedItem feed) {
        return removeRecordAs(feed);
    }

    /**
     * The user's favorite feeds; see getRecords.
     */
    public List<FeedItem> getFavorites() {
        return getRecords();
    }

    /**
     * The user's contacts; see getAccounts.
     */
    public List<ContactSession> getContacts() {
        return getAccounts();
    }

    /**
     * The user's teams; see getGroups.
     */
    public List<GroupWrapper> getTeams() {
        return getGroups();
    }

    public abstract int addUser(String type, String tag2, String permission, String tag4);

    public abstract int addUserFull(String name, String tag2, String email, String tag4, String permission);

    public abstract int addUsers(List<String> names, List<String> emails, List<String> tagLabels, String scale);

    public abstract int addGroup(GroupWrapper group);

    public abstract int addAccount(ContactSession account);

    public abstract int addGroupWithName(GroupWrapper group, String name);

    public abstract int removeRecord(BoardItem record, boolean perform);

    public abstract int removeById(String objectId);

    public abstract int saveRecord(BoardItem record, boolean isDraft);

    public abstract int removeRecordAs(FeedItem record);

    public abstract int insertRecord(FeedItem record);

    public abstract int countEntries(String objectId);

    public abstract int getCount();

    public abstract int getSize();

    public abstract List<BoardState> getAllEntries();

    public abstract List<BoardState> getPendingEntries();

    public abstract List<FeedItem> getRecords();

    public abstract List<FeedItem> getRecordList();

    public abstract List<GroupWrapper> getGroups();

    public abstract BoardState findEntry(String objectId);

    public abstract void updateEntry(BoardState board);

    public abstract int saveEntry(BoardState board, boolean hasProfile);

    public abstract int removeEntry(BoardState board, boolean isFollowed);

    public abstract List<ContactSession> getAccountList();

    public abstract List<BoardState> getEntries(String objectId);

    /**
     * Filters take lists of values, so an empty list may mean no match or no filter depending on
     * the subclass.
     */
    public abstract List<BoardState> getEntriesFiltered(List<String> owners, List<String> followers);

    public abstract List<ContactSession> getAccounts();

    public abstract List<BoardState> getEntriesByFilter(List<String> timestamps, List<String> username, List<String> password);
}
