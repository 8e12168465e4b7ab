/*
 * Declares the callbacks that AbstractDataStore.setListener installs, covering lifecycle signals,
 * contact lookup results, and the add, update, remove, load and failure events for board entries,
 * board items, feeds, contacts and groups. Every method is abstract, so an implementer must supply
 * each one.
 */
package com.belrazo.binder.board;


public interface DataListener {
    void onRefreshed();

    void onCleared();

    void onStopped();

    void onReady();

    /**
     * The result of looking up an email address (userId): whether it belongs to a registered user.
     */
    void onResult(String userId, BinderTypes.ContactStatus status);

    /**
     * The error form of onResult: it carries the same address and status along with an int error
     * code.
     */
    void onResultError(String userId, int error, BinderTypes.ContactStatus status);

    void onEntryAdded(BoardState object);

    void onEntryRemoved(BoardState object);

    void onEntryUpdated(BoardState object);

    void onEntryLoaded(BoardState object);

    /**
     * Error callbacks for entries, records and groups pass the object first, followed by an int
     * code and a message.
     */
    void onEntryError(BoardState object, int error, String message);

    void onEntrySaved(BoardState object);

    void onRecordError(BoardItem object, int error, String message);

    void onRecordFailed(BoardItem object, int error, String message);

    void onRecordSaved(BoardItem object);

    void onRecordSynced(BoardItem object);

    void onRecordCopied(FeedItem object);

    void onRecordMoved(FeedItem object);

    void onRecordArchived(FeedItem object);

    void onRecordDeleted(FeedItem object);

    void onAccountUpdated(ContactSession object, String tag);

    void onAccountUpdatedFlag(ContactSession object);

    void onAccountChanged(ContactSession object);

    void onAccountAdded(ContactSession object);

    void onAccountRemoved(ContactSession object);

    void onAccountLoaded(ContactSession object);

    void onAccountDeleted(ContactSession object);

    void onGroupAdded(GroupWrapper object);

    /**
     * The entry-group variants report a group change together with the BoardState the group
     * belongs to, while the plain group callbacks pass only the group.
     */
    void onEntryGroupAdded(BoardState object, GroupWrapper group);

    void onGroupUpdated(GroupWrapper object);

    void onEntryGroupUpdated(BoardState object, GroupWrapper group);

    void onGroupRemoved(GroupWrapper object);

    void onEntryRenamed(BoardState object, String tag);

    void onEntryDeleted(BoardState object);

    void onEntryGroupRemoved(BoardState object, GroupWrapper group);

    void onGroupError(GroupWrapper object, int error, String message);

    void onGroupRemoveFailed(GroupWrapper object, int error, String message);

    void onGroupDeleted(GroupWrapper object);

    void onGroupChanged(GroupWrapper object);

    void onGroupLoaded(GroupWrapper object);

    /**
     * Among the object-less errors, only this one and onPartialError also carry a request id
     * string, so the failure can be matched to the request that caused it.
     */
    void onError(int error, String message, String requestId);

    void onLockError(int error, String message);

    void onJoinError(int error, String message);

    void onNotifyError(int error, String message);

    void onGroupSyncError(int error, String message);

    void onHistoryError(int error, String message);

    void onPartialError(int error, String message, String requestId);

    void onMoveError(int error, String message);

    void onIndexError(int error, String message);
}
