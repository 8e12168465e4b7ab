/*
 * Declares the callbacks a board or binder view receives as work on a board's contents runs:
 * creation, update, deletion and loading of comments, pages, page items, page groups, board pages,
 * members, feeds and to-dos, plus transfer progress, token delivery and the many request failures.
 * Most methods are abstract, so an implementer must supply a body for each of them even when it
 * has nothing to do. Only the block at the end has default empty bodies, so those are the only
 * ones a listener can leave out. Failures are reported as an int error code with a status string,
 * sometimes with the object that failed. Progress is reported as two counts, what is to be sent
 * and what has been sent.
 */
package com.belrazo.binder.board;

import java.util.List;

public interface AccountListener
{
    void onEntryOpened();

    void onEntryClosed();

    void onEntryCommitted();

    void onEntryReset();

    void onEntryHidden();

    void onResourceCopied();

    /**
     * Failure callbacks with this shape carry the int error code and status string first and then
     * the object the failed request was about, so a listener can match the error to the comment,
     * page item, board page or feed it concerns.
     */
    void onCommentFailed(int errorCode, String status, CommentResource resource);

    void onPageItemFailed(int errorCode, String status, PageItem pageItem);

    void onBoardPageFailed(int errorCode, String status, BoardPage boardPage);

    void onFeedFailed(int errorCode, String status, FeedItem feed);

    void onSearchError(int errorCode, String status, BoardState entry, String permission);

    /**
     * Reports progress for a transfer found by its long download id: the total byte count and an
     * untyped data object whose type is left to the caller and listener to agree on.
     */
    void onTransferProgress(long downloadId, long totalBytes, Object data);

    void onCommentCreated(CommentResource resource);

    void onPageCreated(PageNode page);

    void onFolderUpdateError(PageNode page, int errorCode, String status);

    void onFolderDeleteError(PageNode page, String tag, int count);

    void onPageItemCreated(PageItem pageItem);

    /**
     * Progress callbacks like this pass the amount still to send and the amount already sent as
     * longs; a listener can derive a fraction as sent divided by toSend, which needs a guard when
     * toSend is zero.
     */
    void onPageItemUploadProgress(PageItem pageItem, long toSend, long sent);

    void onPageItemGrouped(PageItem pageItem, PageGroupItem groupItem);

    void onPageGroupCreated(PageGroupItem pageGroupItem);

    void onFileUpdateError(PageGroupItem pageGroupItem, String tag, int count);

    void onBoardPageCreated(BoardPage boardPage);

    void onBoardPageProgress(BoardPage boardPage, long toSend, long sent);

    void onBoardItemCreated(BoardItem item);

    void onMemberAdded(Member member);

    void onFeedCreated(FeedItem feed);

    /**
     * onFeedProgress reports a single double, while onFeedCount uses ints, so its counts
     * are limited to int range.
     */
    void onFeedProgress(FeedItem feed, double sent);

    void onFeedCount(FeedItem feed, int toSend, int sent);

    /**
     * The long form of feed progress, so its counts are not bounded by int range the way
     * onFeedCount's are.
     */
    void onFeedTransferProgress(FeedItem feed, long toSend, long sent);

    void onFileMoveError(BoardState entry, String tag, int count);

    void onDataCreated(Object data);

    void onPageItemResult(String type, PageItem pageItem);

    void onViewLinkReady(String name, String value);

    void onCommentResult(String id1, String id2, CommentResource resource);

    void onPropertiesChanged(String name, String type, String tag);

    void onBoardPageResult(String type, String id1, String id2, BoardPage drawPage);

    void onFeedResult(String type, String tag, String id, FeedItem feed);

    /**
     * Delivers a board's loaded contents in one call: its feeds, page items and board items as
     * separate lists, along with the board they belong to and a string tag.
     */
    void onBoardContentsLoaded(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> jobs, BoardState board, String tag);

    void onUrlReceived(String url);

    void onPagesReordered();

    void onEntryUnpinned();

    void onEntryLocked();

    void onEntryUnlocked();

    /**
     * From here on, several failures carry only an error code and status with no object, so the
     * listener has to know from the callback itself which operation failed.
     */
    void onOpenFailed(int errorCode, String status);

    void onFeedSaveFailed(int errorCode, String status, FeedItem feed);

    /**
     * Completion and cancellation of a transfer identify it by both the download id and a second
     * long id, and pass the same kind of untyped data object as onTransferProgress.
     */
    void onTransferCompleted(long downloadId, long listenerId, Object data);

    void onCommentUpdated(CommentResource resource);

    void onPageUpdated(PageNode page);

    void onPageItemUpdated(PageItem pageItem);

    void onPageItemProgress(PageItem pageItem, long toSend, long sent);

    void onPageGroupUpdated(PageGroupItem pageGroupItem);

    void onBoardItemUpdated(BoardItem item);

    void onMemberUpdated(Member member);

    void onFeedUpdated(FeedItem feed);

    void onConversionDone(Object data);

    void onNameChanged(String name);

    void onPageEvent(String type, String tag, String id, FeedItem feed);

    void onResourceCopyError(int errorCode, String status);

    void onTransferCanceled(long downloadId, long listenerId, Object data);

    void onCommentDeleted(CommentResource resource);

    void onPageDeleted(PageNode page);

    void onPageItemDeleted(PageItem pageItem);

    void onPageGroupDeleted(PageGroupItem pageGroupItem);

    void onBoardItemDeleted(BoardItem item);

    void onMemberRemoved(Member member);

    void onFeedDeleted(FeedItem feed);

    void onDataDeleted(Object data);

    void onTagAdded(String tag);

    void onCommitFailed(int errorCode, String status);

    void onCommentUploaded(CommentResource resource);

    void onFolderCreated(PageNode page);

    void onPageUploaded(PageItem pageItem);

    void onPageGroupLoaded(PageGroupItem pageGroupItem);

    void onMemberChanged(Member member);

    void onFeedLoaded(FeedItem feed);

    void onConvertFailed(Object data);

    void onTagRemoved(String tag);

    void onEntryLoaded();

    void onResetFailed(int errorCode, String status);

    void onFolderDeleted(PageNode page);

    void onFeedSaved(FeedItem feed);

    void onDataSaved(Object data);

    void onBoardSaved();

    void onBoardError(int errorCode, String status);

    void onFolderUpdated(PageNode page);

    void onDataCleared(Object data);

    /**
     * Called with the outcome of a board load; success is false when the load did not complete.
     */
    void onBoardLoaded(boolean success);

    void onEntrySynced();

    void onBoardChanged(BoardState entry);

    void onShowFailed(int errorCode, String status);

    void onPageCopied(PageNode page);

    void onPinFailed(int errorCode, String status);

    void onUnpinFailed(int errorCode, String status);

    void onEntryUpToDate();

    void onLockFailed(int errorCode, String status);

    void onEntryOutOfDate();

    void onUnlockFailed(int errorCode, String status);

    void onLoadFailed(int errorCode, String status);

    void onUnloadFailed(int errorCode, String status);

    void onSyncFailed(int errorCode, String status);

    void onRenameFailed(int errorCode, String status);

    void onDeleteFailed(int errorCode, String status);

    void onInviteFailed(int errorCode, String status);

    void onLeaveFailed(int errorCode, String status);

    /**
     * Callbacks BinderCache fires for board loading, download errors, token requests, to-do
     * creation, a file's copy or move done, and file deletion. They do nothing unless a listener
     * overrides them.
     */
    default void onLoadComplete() {
    }

    default void onFileCopied() {
    }

    default void onFileMoved(BoardState entry) {
    }

    default void onPageItemError(PageItem pageItem) {
    }

    default void onBoardThumbError() {
    }

    default void onBoardPageError(BoardPage boardPage) {
    }

    default void onMemberError(Member member) {
    }

    default void onViewTokenError(int errorCode, String status) {
    }

    default void onEmailViewed() {
    }

    default void onEmailTokenError(int errorCode, String status) {
    }

    default void onInvitationTokenError(int errorCode, String status) {
    }

    default void onUploadTokenError(int errorCode, String status) {
    }

    default void onDownloadTokenError(int errorCode, String status) {
    }

    default void onTodoCreated() {
    }

    default void onTodoCreateError(int errorCode, String status) {
    }

    default void onFileDeleted() {
    }

    /**
     * The token setters hand a token string to the listener, and each has a matching notify method
     * for the error path; with the default bodies a listener that does not override them drops
     * both the token and the error.
     */
    default void setUploadToken(String token) {
    }

    default void notifyUploadError(int errorCode, String status) {
    }

    default void setInvitationToken(String token) {
    }

    default void notifyInvitationError(int errorCode, String status) {
    }

    default void notifyDownloadError(int errorCode, String status) {
    }

    default void notifyViewerError(int errorCode, String status) {
    }
}
