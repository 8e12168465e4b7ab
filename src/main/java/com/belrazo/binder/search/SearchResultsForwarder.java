/*
 * Adapts the binder, account and data callback interfaces to a narrow SearchListener: four
 * callbacks carrying search outcomes are relayed with their arguments in the same positions, and
 * every other callback has an empty body. The only state is the listener given to the constructor,
 * and each relaying method checks it for null first, so a forwarder built with null drops results
 * without error. Callbacks run on whatever thread the caller uses; nothing here switches threads
 * or queues events. The listener cannot be replaced after construction.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.AccountListener;
import com.belrazo.binder.board.BinderCallbacks;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardPage;
import com.belrazo.binder.board.BoardState;
import com.belrazo.binder.board.CategoryEntry;
import com.belrazo.binder.board.CommentResource;
import com.belrazo.binder.board.ContactSession;
import com.belrazo.binder.board.DataListener;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.GroupWrapper;
import com.belrazo.binder.board.Member;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.PageNode;

import java.util.List;

/**
 * Forwards search results from the binder callbacks to a {@link SearchListener}; all other callbacks are ignored.
 */
public class SearchResultsForwarder implements BinderCallbacks, AccountListener, DataListener {

    /**
     * Receives the four relayed outcomes, each from exactly one callback: onAllResults from
     * onBoardContentsLoaded, onSectionResults from onSearchResults, onSearchError from
     * onSearchFailed, and onSearchResult from the forwarder's own onSearchError.
     */
    public interface SearchListener {

        /**
         * Gets the feeds, pages and board items of one binder's search with the keyword used; the
         * forwarder passes the list objects it was given, unfiltered.
         */
        void onAllResults(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> items,
                BoardState board, String keyword);

        /**
         * Gets the list of matching binders for a search and the term that produced it.
         */
        void onSectionResults(List<BoardState> boards, String filter);

        /**
         * Gets a failed search's error code, message and the keyword it was run with, in that
         * order.
         */
        void onSearchError(int code, String msg, String filter);

        /**
         * Gets one categorised result for a binder; the forwarder hands its keyword parameter over
         * as term and its term parameter as keyword, purely by position.
         */
        void onSearchResult(int category, String term, BoardState board, String keyword);

    }

    /**
     * Null is allowed; it is written only by the constructor, and each relaying method tests it
     * before use, so a missing listener causes no NullPointerException here.
     */
    private SearchListener listener;

    /**
     * Passing null creates a forwarder that accepts every callback but delivers nothing.
     */
    public SearchResultsForwarder(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Account lifecycle events are dropped; this class keeps no account state, so repeated or
     * out-of-order account events make no difference to it.
     */
    @Override
    public void onAccountAdded(ContactSession session) {
    }

    @Override
    public void onAccountRemoved(ContactSession session) {
    }

    @Override
    public void onAccountChanged(ContactSession session) {
    }

    /**
     * Entry add, remove and change events update nothing here; the forwarder holds no list of
     * binders to keep in step.
     */
    @Override
    public void onEntryAdded(BoardState binder) {
    }

    @Override
    public void onEntryRemoved(BoardState binder) {
    }

    @Override
    public void onBoardChanged(BoardState binder) {
    }

    @Override
    public void onAccountUpdated(ContactSession session, String url) {
    }

    /**
     * General errors end here; a SearchListener only hears of a failure through onSearchFailed, so
     * failures reported by this or the other error callbacks never reach it.
     */
    @Override
    public void onError(int error, String message, String object) {
    }

    @Override
    public void onAccountLoaded(ContactSession session) {
    }

    @Override
    public void onOpenFailed(int error, String message) {
    }

    @Override
    public void onAccountUpdatedFlag(ContactSession session) {
    }

    @Override
    public void onGroupSyncError(int error, String message) {
    }

    @Override
    public void onEntrySynced() {
    }

    @Override
    public void onSyncFailed(int error, String message) {
    }

    @Override
    public void onBoardCreatedWithSource(BoardState binder, String fileId) {
    }

    @Override
    public void onPartialError(int error, String message, String object) {
    }

    /**
     * A refresh neither starts a new search nor clears results already relayed; this method has no
     * body.
     */
    @Override
    public void onRefreshed() {
    }

    @Override
    public void onLeaveFailed(int error, String message) {
    }

    @Override
    public void onBoardDeleted(BoardState binder) {
    }

    @Override
    public void onEntrySaved(BoardState binder) {
    }

    @Override
    public void onEntryUpdated(BoardState binder) {
    }

    @Override
    public void onCategoryAdded(CategoryEntry category) {
    }

    @Override
    public void onCategoryCreated(CategoryEntry category) {
    }

    @Override
    public void onCategoryUpdated(CategoryEntry category) {
    }

    @Override
    public void onEntryOpened() {
    }

    @Override
    public void onPageItemCreated(PageItem page) {
    }

    @Override
    public void onPageItemDeleted(PageItem page) {
    }

    @Override
    public void onPageItemGrouped(PageItem page, PageGroupItem group) {
    }

    @Override
    public void onPageItemUpdated(PageItem page) {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onMemberAdded(Member member) {
    }

    @Override
    public void onMemberRemoved(Member member) {
    }

    @Override
    public void onMemberUpdated(Member member) {
    }

    @Override
    public void onBoardMembersUpdated() {
    }

    @Override
    public void onBoardMemberRequestFailed(int error, String message) {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onShowFailed(int error, String message) {
    }

    @Override
    public void onResourceCopied() {
    }

    @Override
    public void onCommitFailed(int error, String message) {
    }

    @Override
    public void onEntryCommitted() {
    }

    @Override
    public void onResetFailed(int error, String message) {
    }

    /**
     * A failed viewer link request is handled as onResetFailed handles it.
     */
    @Override
    public void notifyViewerError(int error, String message) {
        // onResetFailed has an empty body, so a viewer error is dropped; any body given to
        // onResetFailed would also run for viewer errors.
        onResetFailed(error, message);
    }

    @Override
    public void notifyDownloadError(int error, String message) {
    }

    /**
     * Relays one binder's content search to onAllResults; resources becomes the listener's items
     * argument, and the lists are the same objects, not copies, so changes the listener makes to
     * them are visible to anyone else holding them.
     */
    @Override
    public void onBoardContentsLoaded(List<FeedItem> feeds, List<PageItem> pages,
            List<BoardItem> resources, BoardState binder, String keyword) {
        if (listener != null) {
            listener.onAllResults(feeds, pages, resources, binder, keyword);
        }
    }

    /**
     * Calls the listener's onSearchResult, not its onSearchError. Arguments move by position, so
     * this method's keyword becomes the listener's term: for example (2, "a", b, "c") arrives as
     * category 2, term "a", binder b, keyword "c".
     */
    @Override
    public void onSearchError(int category, String keyword, BoardState binder, String term) {
        if (listener != null) {
            listener.onSearchResult(category, keyword, binder, term);
        }
    }

    @Override
    public void onPropertiesChanged(String remoteUri, String localUri, String token) {
    }

    @Override
    public void onBoardError(int error, String message) {
    }

    /**
     * A finished transfer is ignored just as its progress is; the token is not inspected.
     */
    @Override
    public void onTransferCompleted(long pos, long limit, Object token) {
    }

    @Override
    public void onConvertFailed(Object object) {
    }

    @Override
    public void onConversionDone(Object item) {
    }

    @Override
    public void onTransferProgress(long start, long end, Object token) {
    }

    @Override
    public void onDataDeleted(Object item) {
    }

    @Override
    public void onDataCleared(Object item) {
    }

    @Override
    public void onCommentCreated(CommentResource comment) {
    }

    @Override
    public void onCommentDeleted(CommentResource comment) {
    }

    @Override
    public void onCommentUpdated(CommentResource comment) {
    }

    @Override
    public void onFeedCreated(FeedItem feed) {
    }

    @Override
    public void onFeedDeleted(FeedItem feed) {
    }

    @Override
    public void onFeedUpdated(FeedItem feed) {
    }

    /**
     * Progress callbacks such as this one, and the transfer and upload progress callbacks, are
     * discarded, so a SearchListener gets no progress updates, only final results.
     */
    @Override
    public void onFeedProgress(FeedItem feed, double percent) {
    }

    @Override
    public void onFeedLoaded(FeedItem feed) {
    }

    @Override
    public void onFeedSaved(FeedItem item) {
    }

    @Override
    public void onFeedTransferProgress(FeedItem feed, long start, long end) {
    }

    @Override
    public void onCommentResult(String feedId, String commentId, CommentResource comment) {
    }

    @Override
    public void onCommentFailed(int error, String feedId, CommentResource comment) {
    }

    @Override
    public void onPageEvent(String feedId, String commentId, String itemId, FeedItem item) {
    }

    @Override
    public void onFeedFailed(int error, String feedId, FeedItem item) {
    }

    @Override
    public void onFeedResult(String feedId, String commentId, String itemId, FeedItem item) {
    }

    @Override
    public void onFeedSaveFailed(int error, String feedId, FeedItem item) {
    }

    @Override
    public void onBoardPageResult(String binderId, String fileId, String pageId, BoardPage page) {
    }

    @Override
    public void onBoardPageFailed(int error, String message, BoardPage page) {
    }

    @Override
    public void onEntryReset() {
    }

    @Override
    public void onJoinError(int error, String message) {
    }

    @Override
    public void onMemberChanged(Member member) {
    }

    @Override
    public void onEntryHidden() {
    }

    @Override
    public void onPageItemUploadProgress(PageItem page, long current, long total) {
    }

    @Override
    public void onPageItemProgress(PageItem page, long start, long end) {
    }

    @Override
    public void onPageUploaded(PageItem page) {
    }

    /**
     * Board load notifications do nothing here; SearchListener has no method for them.
     */
    @Override
    public void onBoardLoaded(boolean loading) {
    }

    @Override
    public void onLoadFailed(int error, String message) {
    }

    @Override
    public void onEntryClosed() {
    }

    @Override
    public void onFeedCount(FeedItem feed, int count, int capacity) {
    }

    @Override
    public void onResourceCopyError(int error, String message) {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onPageItemFailed(int error, String message, PageItem page) {
    }

    @Override
    public void onPageItemResult(String name, PageItem page) {
    }

    @Override
    public void onPagesReordered() {
    }

    /**
     * Pin and unpin failures are dropped as well, so the listener cannot tell that a pin request
     * failed.
     */
    @Override
    public void onPinFailed(int error, String message) {
    }

    @Override
    public void onTagAdded(String tag) {
    }

    @Override
    public void onBoardPageProgress(BoardPage page, long current, long total) {
    }

    @Override
    public void onBoardPageCreated(BoardPage page) {
    }

    @Override
    public void onCommentUploaded(CommentResource comment) {
    }

    @Override
    public void onBoardItemCreated(BoardItem item) {
    }

    @Override
    public void onBoardItemDeleted(BoardItem item) {
    }

    @Override
    public void onRecordSaved(BoardItem item) {
    }

    @Override
    public void onEntryUnpinned() {
    }

    @Override
    public void onMoveError(int error, String message) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onBoardSaved() {
    }

    @Override
    public void onUnpinFailed(int error, String message) {
    }

    @Override
    public void onTagRemoved(String tag) {
    }

    @Override
    public void onRenameFailed(int error, String message) {
    }

    @Override
    public void onDataSaved(Object item) {
    }

    @Override
    public void onDataCreated(Object item) {
    }

    @Override
    public void onTransferCanceled(long start, long end, Object token) {
    }

    @Override
    public void onUrlReceived(String tag) {
    }

    @Override
    public void onDeleteFailed(int error, String message) {
    }

    /**
     * Page, folder and page-group changes are ignored; results already relayed are not revised
     * when the pages they came from change.
     */
    @Override
    public void onPageCreated(PageNode page) {
    }

    @Override
    public void onPageDeleted(PageNode page) {
    }

    @Override
    public void onPageUpdated(PageNode page) {
    }

    @Override
    public void onPageCopied(PageNode page) {
    }

    @Override
    public void onLockFailed(int error, String message) {
    }

    @Override
    public void onFolderUpdated(PageNode page) {
    }

    @Override
    public void onFolderUpdateError(PageNode page, int code, String message) {
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem group) {
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem group) {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem group) {
    }

    @Override
    public void onFolderDeleted(PageNode page) {
    }

    @Override
    public void onViewLinkReady(String oldName, String newName) {
    }

    @Override
    public void onInviteFailed(int error, String message) {
    }

    @Override
    public void onEntryUpToDate() {
    }

    @Override
    public void onUnloadFailed(int error, String message) {
    }

    @Override
    public void onFolderCreated(PageNode page) {
    }

    @Override
    public void onFolderDeleteError(PageNode page, String name, int index) {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem group) {
    }

    @Override
    public void onFileUpdateError(PageGroupItem group, String name, int index) {
    }

    @Override
    public void onEntryDeleted(BoardState binder) {
    }

    @Override
    public void onFileMoveError(BoardState binder, String name, int index) {
    }

    /**
     * Lock state changes and their errors are ignored.
     */
    @Override
    public void onEntryLocked() {
    }

    @Override
    public void onLockError(int error, String message) {
    }

    @Override
    public void onEntryUnlocked() {
    }

    @Override
    public void onUnlockFailed(int error, String message) {
    }

    /**
     * Relays the binder list and term to onSectionResults with no filtering; with a null listener
     * the list is dropped.
     */
    @Override
    public void onSearchResults(List<BoardState> binders, String term) {
        if (listener != null) {
            listener.onSectionResults(binders, term);
        }
    }

    /**
     * The one failure path to the listener: code, label and keyword go to onSearchError as its
     * code, msg and filter, so (7, "timeout", "abc") arrives unchanged in that order.
     */
    @Override
    public void onSearchFailed(int code, String label, String keyword) {
        if (listener != null) {
            listener.onSearchError(code, label, keyword);
        }
    }

    /**
     * This overload and the no-argument onEntryLoaded further down are separate interface methods;
     * both are empty.
     */
    @Override
    public void onEntryLoaded(BoardState binder) {
    }

    @Override
    public void onNotifyError(int error, String message) {
    }

    @Override
    public void onEntryRenamed(BoardState binder, String newName) {
    }

    @Override
    public void onCreateBoardWithSourceFailed(int error, String message, String object) {
    }

    @Override
    public void onBoardCreated(BoardState binder) {
    }

    @Override
    public void onBoardAdded(BoardState binder) {
    }

    @Override
    public void onHistoryError(int error, String message) {
    }

    @Override
    public void onCategoryDeleted(CategoryEntry category) {
    }

    @Override
    public void onCategoryRequestFailed(int error, String message) {
    }

    @Override
    public void onBoardAddedToCategory(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onBoardRemovedFromCategory(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onBoardUpdatedInCategory(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onAccountDeleted(ContactSession session) {
    }

    /**
     * Contact status lookups are not relayed even though they report results; only the four
     * methods that test the listener reach it.
     */
    @Override
    public void onResult(String term, BinderTypes.ContactStatus type) {
    }

    @Override
    public void onResultError(String term, int error, BinderTypes.ContactStatus type) {
    }

    /** No listener interface declares this callback; nothing calls it. */
    public void onEntryFlagged(BoardState binder) {
    }

    @Override
    public void onRecordSynced(BoardItem item) {
    }

    @Override
    public void onRecordError(BoardItem item, int error, String message) {
    }

    @Override
    public void onBoardItemUpdated(BoardItem item) {
    }

    @Override
    public void onRecordFailed(BoardItem item, int error, String message) {
    }

    /**
     * Group membership and group load events are ignored, along with the entry-group callbacks
     * below.
     */
    @Override
    public void onGroupAdded(GroupWrapper group) {
    }

    @Override
    public void onGroupRemoved(GroupWrapper group) {
    }

    @Override
    public void onGroupChanged(GroupWrapper group) {
    }

    @Override
    public void onGroupDeleted(GroupWrapper group) {
    }

    @Override
    public void onIndexError(int error, String message) {
    }

    @Override
    public void onGroupLoaded(GroupWrapper group) {
    }

    @Override
    public void onGroupError(GroupWrapper group, int error, String message) {
    }

    @Override
    public void onGroupUpdated(GroupWrapper group) {
    }

    @Override
    public void onGroupRemoveFailed(GroupWrapper group, int error, String message) {
    }

    @Override
    public void onEntryGroupAdded(BoardState entry, GroupWrapper group) {
    }

    @Override
    public void onEntryGroupRemoved(BoardState entry, GroupWrapper group) {
    }

    @Override
    public void onEntryGroupUpdated(BoardState entry, GroupWrapper group) {
    }

    @Override
    public void onRecordMoved(FeedItem feed) {
    }

    @Override
    public void onRecordCopied(FeedItem feed) {
    }

    @Override
    public void onRecordDeleted(FeedItem feed) {
    }

    @Override
    public void onRecordArchived(FeedItem feed) {
    }

    /**
     * No-argument form of onEntryLoaded; it does nothing, like the BoardState form above.
     */
    @Override
    public void onEntryLoaded() {
    }

    @Override
    public void onCopyBoardFailed(int error, String message) {
    }

    @Override
    public void onEntryOutOfDate() {
    }

    @Override
    public void onBoardRequestFailed(int error, String message) {
    }

    @Override
    public void onBoardCopied(BoardState binder) {
    }

    @Override
    public void onEntryError(BoardState binder, int error, String message) {
    }

    @Override
    public void onBoardsReloaded() {
    }

    /**
     * Board creation failures are not relayed either; like every callback without a listener
     * check, this one accepts the event and takes no action.
     */
    @Override
    public void onCreateBoardFailed(int error, String message) {
    }

}
