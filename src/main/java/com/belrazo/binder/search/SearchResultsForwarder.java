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
     * Receives only the four search callbacks this class relays. Every other callback in the
     * implemented interfaces is dropped.
     */
    public interface SearchListener {

        /**
         * Arguments arrive unchanged and in the same order as the binder callback passed them.
         */
        void onAllResults(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> items,
                BoardState board, String keyword);

        /**
         * Relayed from onSectionResults with the same list and term.
         */
        void onSectionResults(List<BoardState> boards, String filter);

        /**
         * Relayed from onSearchFailed, whose label argument becomes msg here.
         */
        void onSearchError(int code, String msg, String filter);

        /**
         * Arguments are passed by position. The value named keyword in the callback arrives here
         * as term, and the value named term arrives as keyword.
         */
        void onSearchResult(int category, String term, BoardState board, String keyword);

    }

    /**
     * May be null. Every relay checks it first, so a null listener turns this object into a sink
     * that ignores everything.
     */
    private SearchListener listener;

    /**
     * A null listener is accepted; see the field.
     */
    public SearchResultsForwarder(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * Account add, remove, change, load and sync events have nothing to do with search results and
     * are dropped.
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
     * Binder entry lifecycle events are not relayed.
     */
    @Override
    public void onEntryAdded(BoardState binder) {
    }

    @Override
    public void onEntryRemoved(BoardState binder) {
    }

    @Override
    public void onEntryChanged(BoardState binder) {
    }

    @Override
    public void onAccountUpdated(ContactSession session, String url) {
    }

    /**
     * Open, close, refresh and sync outcomes, including errors, are dropped. Only search failures
     * reach the listener.
     */
    @Override
    public void onOpenFailed(int error, String message, String object) {
    }

    @Override
    public void onAccountLoaded(ContactSession session) {
    }

    @Override
    public void onAccountLoadError(int error, String message) {
    }

    @Override
    public void onAccountSynced(ContactSession session) {
    }

    @Override
    public void onAccountSyncError(int error, String message) {
    }

    @Override
    public void onSyncDone() {
    }

    @Override
    public void onSyncFailed(int error, String message) {
    }

    @Override
    public void onEntryOpened(BoardState binder, String fileId) {
    }

    @Override
    public void onCloseFailed(int error, String message, String object) {
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void onRefreshFailed(int error, String message) {
    }

    @Override
    public void onEntryDetached(BoardState binder) {
    }

    @Override
    public void onEntrySaved(BoardState binder) {
    }

    @Override
    public void onEntryUpdated(BoardState binder) {
    }

    /**
     * Category events are ignored.
     */
    @Override
    public void onCategoryAdded(CategoryEntry category) {
    }

    @Override
    public void onCategoryRemoved(CategoryEntry category) {
    }

    @Override
    public void onCategoryChanged(CategoryEntry category) {
    }

    @Override
    public void onLoaded() {
    }

    /**
     * Page, member and board events are ignored. Search results come only through the relays
     * further down.
     */
    @Override
    public void onPageAdded(PageItem page) {
    }

    @Override
    public void onPageRemoved(PageItem page) {
    }

    @Override
    public void onPageGroupAdded(PageItem page, PageGroupItem group) {
    }

    @Override
    public void onPageUpdated(PageItem page) {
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
    public void onMemberChanged(Member member) {
    }

    @Override
    public void onBoardReady() {
    }

    @Override
    public void onBoardError(int error, String message) {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void onStopError(int error, String message) {
    }

    @Override
    public void onMergeDone() {
    }

    @Override
    public void onMergeError(int error, String message) {
    }

    @Override
    public void onSaveDone() {
    }

    @Override
    public void onSaveError(int error, String message) {
    }

    /**
     * Relays every argument unchanged; the lists are passed on as the same references.
     */
    @Override
    public void onAllResults(List<FeedItem> feeds, List<PageItem> pages,
            List<BoardItem> resources, BoardState binder, String keyword) {
        // This is skipped silently when no listener was given.
        if (listener != null) {
            listener.onAllResults(feeds, pages, resources, binder, keyword);
        }
    }

    /**
     * Relayed by position, so the callback's keyword lands in the listener's term parameter and
     * term lands in keyword.
     */
    @Override
    public void onSearchResult(int category, String keyword, BoardState binder, String term) {
        if (listener != null) {
            listener.onSearchResult(category, keyword, binder, term);
        }
    }

    /**
     * Link, object, comment and feed callbacks below are all dropped.
     */
    @Override
    public void onLinkBuilt(String remoteUri, String localUri, String token) {
    }

    @Override
    public void onLinkError(int error, String message) {
    }

    @Override
    public void onObjectsFetched(long pos, long limit, Object token) {
    }

    @Override
    public void onObjectLoaded(Object object) {
    }

    @Override
    public void onObjectUpdated(Object item) {
    }

    @Override
    public void onObjectRangeChanged(long start, long end, Object token) {
    }

    @Override
    public void onObjectDeleted(Object item) {
    }

    @Override
    public void onObjectRestored(Object item) {
    }

    @Override
    public void onCommentAdded(CommentResource comment) {
    }

    @Override
    public void onCommentDeleted(CommentResource comment) {
    }

    @Override
    public void onCommentUpdated(CommentResource comment) {
    }

    @Override
    public void onFeedAdded(FeedItem feed) {
    }

    @Override
    public void onFeedRemoved(FeedItem feed) {
    }

    @Override
    public void onFeedChanged(FeedItem feed) {
    }

    @Override
    public void onFeedProgress(FeedItem feed, double percent) {
    }

    @Override
    public void onFeedLoaded(FeedItem feed) {
    }

    @Override
    public void onFeedFailed(FeedItem item) {
    }

    @Override
    public void onFeedRange(FeedItem feed, long start, long end) {
    }

    @Override
    public void onCommentPosted(String feedId, String commentId, CommentResource comment) {
    }

    @Override
    public void onCommentError(int error, String feedId, CommentResource comment) {
    }

    @Override
    public void onFeedItemStored(String feedId, String commentId, String itemId, FeedItem item) {
    }

    @Override
    public void onFeedItemError(int error, String feedId, FeedItem item) {
    }

    @Override
    public void onFeedItemSent(String feedId, String commentId, String itemId, FeedItem item) {
    }

    @Override
    public void onFeedItemFailed(int error, String feedId, FeedItem item) {
    }

    @Override
    public void onBoardPageAdded(String binderId, String fileId, String pageId, BoardPage page) {
    }

    @Override
    public void onBoardPageError(int error, String message, BoardPage page) {
    }

    @Override
    public void onJoined() {
    }

    @Override
    public void onJoinError(int error, String message) {
    }

    @Override
    public void onMemberDeleted(Member member) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onPageProgress(PageItem page, long current, long total) {
    }

    @Override
    public void onPageRange(PageItem page, long start, long end) {
    }

    @Override
    public void onPageLoaded(PageItem page) {
    }

    /**
     * Loading changes are not relayed here. Only results and search failures reach the listener.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
    }

    @Override
    public void onLoadError(int error, String message) {
    }

    @Override
    public void onQuit() {
    }

    @Override
    public void onFeedCount(FeedItem feed, int count, int capacity) {
    }

    @Override
    public void onQuitError(int error, String message) {
    }

    @Override
    public void onNameChanged(String name) {
    }

    @Override
    public void onPageError(int error, String message, PageItem page) {
    }

    @Override
    public void onPageNamed(String name, PageItem page) {
    }

    @Override
    public void onUploaded() {
    }

    @Override
    public void onUploadError(int error, String message) {
    }

    @Override
    public void onTagAdded(String tag) {
    }

    @Override
    public void onBoardPageProgress(BoardPage page, long current, long total) {
    }

    @Override
    public void onBoardPageLoaded(BoardPage page) {
    }

    @Override
    public void onCommentRestored(CommentResource comment) {
    }

    @Override
    public void onBoardItemAdded(BoardItem item) {
    }

    @Override
    public void onBoardItemRemoved(BoardItem item) {
    }

    @Override
    public void onBoardItemChanged(BoardItem item) {
    }

    @Override
    public void onMoved() {
    }

    @Override
    public void onMoveError(int error, String message) {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onSubscribed() {
    }

    @Override
    public void onSubscribeError(int error, String message) {
    }

    @Override
    public void onTagRemoved(String tag) {
    }

    @Override
    public void onTagError(int error, String message) {
    }

    @Override
    public void onObjectMoved(Object item) {
    }

    @Override
    public void onObjectCreated(Object item) {
    }

    @Override
    public void onObjectRangeUpdated(long start, long end, Object token) {
    }

    @Override
    public void onTagDeleted(String tag) {
    }

    @Override
    public void onTagDeleteError(int error, String message) {
    }

    @Override
    public void onPageNodeAdded(PageNode page) {
    }

    @Override
    public void onPageNodeRemoved(PageNode page) {
    }

    @Override
    public void onPageNodeChanged(PageNode page) {
    }

    @Override
    public void onPageNodeDeleted(PageNode page) {
    }

    @Override
    public void onPageNodeDeleteError(int error, String message) {
    }

    @Override
    public void onPageNodeUpdated(PageNode page) {
    }

    @Override
    public void onPageNodeError(PageNode page, int code, String message) {
    }

    @Override
    public void onPageGroupRemoved(PageGroupItem group) {
    }

    @Override
    public void onPageGroupChanged(PageGroupItem group) {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem group) {
    }

    @Override
    public void onPageNodeMoved(PageNode page) {
    }

    @Override
    public void onLabelChanged(String oldName, String newName) {
    }

    @Override
    public void onLabelError(int error, String message) {
    }

    @Override
    public void onUnsubscribed() {
    }

    @Override
    public void onUnsubscribeError(int error, String message) {
    }

    @Override
    public void onPageNodeLoaded(PageNode page) {
    }

    @Override
    public void onPageNodeRenamed(PageNode page, String name, int index) {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem group) {
    }

    @Override
    public void onPageGroupNamed(PageGroupItem group, String name, int index) {
    }

    @Override
    public void onEntryDeleted(BoardState binder) {
    }

    @Override
    public void onEntryNamed(BoardState binder, String name, int index) {
    }

    @Override
    public void onLocked() {
    }

    @Override
    public void onLockError(int error, String message) {
    }

    @Override
    public void onUnlocked() {
    }

    @Override
    public void onUnlockError(int error, String message) {
    }

    /**
     * Relays the section list and term unchanged when a listener is set.
     */
    @Override
    public void onSectionResults(List<BoardState> binders, String term) {
        if (listener != null) {
            listener.onSectionResults(binders, term);
        }
    }

    /**
     * Search failures are mapped to onSearchError: code stays code, label becomes msg, and keyword
     * becomes filter.
     */
    @Override
    public void onSearchFailed(int code, String label, String keyword) {
        if (listener != null) {
            listener.onSearchError(code, label, keyword);
        }
    }

    @Override
    public void onEntryArchived(BoardState binder) {
    }

    @Override
    public void onGenericError(int error, String message) {
    }

    @Override
    public void onEntryRenamed(BoardState binder, String newName) {
    }

    @Override
    public void onUpdateFailed(int error, String message, String object) {
    }

    @Override
    public void onEntryLinked(BoardState binder) {
    }

    @Override
    public void onEntryFavorited(BoardState binder) {
    }

    @Override
    public void onFavoriteError(int error, String message) {
    }

    @Override
    public void onCategoryDeleted(CategoryEntry category) {
    }

    @Override
    public void onCategoryDeleteError(int error, String message) {
    }

    @Override
    public void onEntryCategoryAdded(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onEntryCategoryRemoved(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onEntryCategoryChanged(BoardState binder, CategoryEntry category) {
    }

    @Override
    public void onAccountDeleted(ContactSession session) {
    }

    /**
     * Despite its name, this result callback is not one of the relayed search callbacks and is
     * dropped.
     */
    @Override
    public void onResult(String term, BinderTypes.ContactStatus type) {
    }

    @Override
    public void onResultError(String term, int error, BinderTypes.ContactStatus type) {
    }

    @Override
    public void onEntryFlagged(BoardState binder) {
    }

    @Override
    public void onBoardItemLoaded(BoardItem item) {
    }

    @Override
    public void onBoardItemError(BoardItem item, int error, String message) {
    }

    @Override
    public void onBoardItemUpdated(BoardItem item) {
    }

    @Override
    public void onBoardItemRemoveFailed(BoardItem item, int error, String message) {
    }

    /**
     * Group and entry-group events are ignored.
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
    public void onGroupDeleteError(int error, String message) {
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
     * Cache, record and entry check events are ignored, including their errors.
     */
    @Override
    public void onCacheReady() {
    }

    @Override
    public void onCacheError(int error, String message) {
    }

    @Override
    public void onCacheCleared() {
    }

    @Override
    public void onCacheClearError(int error, String message) {
    }

    @Override
    public void onEntryChecked(BoardState binder) {
    }

    @Override
    public void onEntryError(BoardState binder, int error, String message) {
    }

}
