package com.belrazo.binder.board;

import java.util.List;

/**
 * Every AccountListener callback here is empty. A subclass overrides only the callbacks it needs,
 * and every other event, errors included, is discarded without notice.
 */
public class NoOpListener
    implements AccountListener
{

    public NoOpListener()
    {
    }

    @Override
    public void onCommentResult(String s, String s1, CommentResource commentresource)
    {
    }

    @Override
    public void onPageCreated(PageNode pagenode)
    {
    }

    @Override
    public void onPageUpdated(PageNode pagenode)
    {
    }

    @Override
    public void onPageDeleted(PageNode pagenode)
    {
    }

    /**
     * Errors reaching this default are dropped, so a caller that must react to failures has to
     * override the error callbacks itself.
     */
    @Override
    public void onOpenFailed(int i, String s)
    {
    }

    @Override
    public void onFolderUpdateError(PageNode pagenode, int i, String s)
    {
    }

    @Override
    public void onFolderDeleteError(PageNode pagenode, String s, int i)
    {
    }

    @Override
    public void onFolderCreated(PageNode pagenode)
    {
    }

    @Override
    public void onFolderDeleted(PageNode pagenode)
    {
    }

    @Override
    public void onFolderUpdated(PageNode pagenode)
    {
    }

    @Override
    public void onPageCopied(PageNode pagenode)
    {
    }

    @Override
    public void onPagesReordered()
    {
    }

    @Override
    public void onResourceCopyError(int i, String s)
    {
    }

    @Override
    public void onPageGroupCreated(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onPageGroupUpdated(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onFileUpdateError(PageGroupItem pagegroupitem, String s, int i)
    {
    }

    @Override
    public void onPageGroupDeleted(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onPageGroupLoaded(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onUrlReceived(String s)
    {
    }

    @Override
    public void onCommitFailed(int i, String s)
    {
    }

    @Override
    public void onTagAdded(String s)
    {
    }

    @Override
    public void onResetFailed(int i, String s)
    {
    }

    @Override
    public void onTagRemoved(String s)
    {
    }

    @Override
    public void onNameChanged(String s)
    {
    }

    @Override
    public void onTransferProgress(long l, long l1, Object obj)
    {
    }

    @Override
    public void onDataDeleted(Object obj)
    {
    }

    @Override
    public void onConversionDone(Object obj)
    {
    }

    @Override
    public void onPageItemCreated(PageItem pageitem)
    {
    }

    @Override
    public void onPageItemDeleted(PageItem pageitem)
    {
    }

    @Override
    public void onPageItemFailed(int i, String s, PageItem pageitem)
    {
    }

    @Override
    public void onPageItemGrouped(PageItem pageitem, PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onPageItemResult(String s, PageItem pageitem)
    {
    }

    @Override
    public void onPageItemUploadProgress(PageItem pageitem, long l, long l1)
    {
    }

    @Override
    public void onPageUploaded(PageItem pageitem)
    {
    }

    @Override
    public void onPageItemProgress(PageItem pageitem, long l, long l1)
    {
    }

    @Override
    public void onPageItemUpdated(PageItem pageitem)
    {
    }

    @Override
    public void onBoardError(int i, String s)
    {
    }

    @Override
    public void onViewLinkReady(String s, String s1)
    {
    }

    @Override
    public void onShowFailed(int i, String s)
    {
    }

    @Override
    public void onPropertiesChanged(String s, String s1, String s2)
    {
    }

    @Override
    public void onBoardChanged(BoardState boardstate)
    {
    }

    @Override
    public void onFileMoveError(BoardState boardstate, String s, int i)
    {
    }

    @Override
    public void onPinFailed(int i, String s)
    {
    }

    @Override
    public void onEntryUnpinned()
    {
    }

    @Override
    public void onUnpinFailed(int i, String s)
    {
    }

    @Override
    public void onBoardLoaded(boolean flag)
    {
    }

    @Override
    public void onLockFailed(int i, String s)
    {
    }

    @Override
    public void onBoardItemCreated(BoardItem boarditem)
    {
    }

    @Override
    public void onUnlockFailed(int i, String s)
    {
    }

    @Override
    public void onBoardItemDeleted(BoardItem boarditem)
    {
    }

    @Override
    public void onBoardItemUpdated(BoardItem boarditem)
    {
    }

    @Override
    public void onUnloadFailed(int i, String s)
    {
    }

    @Override
    public void onEntryLocked()
    {
    }

    @Override
    public void onBoardPageCreated(BoardPage boardpage)
    {
    }

    @Override
    public void onEntryClosed()
    {
    }

    @Override
    public void onEntryCommitted()
    {
    }

    @Override
    public void onBoardPageFailed(int i, String s, BoardPage boardpage)
    {
    }

    @Override
    public void onRenameFailed(int i, String s)
    {
    }

    @Override
    public void onEntryHidden()
    {
    }

    @Override
    public void onBoardPageProgress(BoardPage boardpage, long l, long l1)
    {
    }

    @Override
    public void onBoardPageResult(String s, String s1, String s2, BoardPage boardpage)
    {
    }

    @Override
    public void onEntryReset()
    {
    }

    @Override
    public void onResourceCopied()
    {
    }

    @Override
    public void onMemberAdded(Member member)
    {
    }

    @Override
    public void onMemberChanged(Member member)
    {
    }

    @Override
    public void onMemberRemoved(Member member)
    {
    }

    @Override
    public void onMemberUpdated(Member member)
    {
    }

    @Override
    public void onTransferCompleted(long l, long l1, Object obj)
    {
    }

    @Override
    public void onDataCreated(Object obj)
    {
    }

    @Override
    public void onDataCleared(Object obj)
    {
    }

    @Override
    public void onTransferCanceled(long l, long l1, Object obj)
    {
    }

    @Override
    public void onConvertFailed(Object obj)
    {
    }

    @Override
    public void onDataSaved(Object obj)
    {
    }

    @Override
    public void onCommentCreated(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentUploaded(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentDeleted(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentFailed(int i, String s, CommentResource commentresource)
    {
    }

    @Override
    public void onDeleteFailed(int i, String s)
    {
    }

    @Override
    public void onCommentUpdated(CommentResource commentresource)
    {
    }

    /**
     * The lists and board state are ignored. Nothing is kept from a load unless this method is
     * overridden.
     */
    @Override
    public void onBoardContentsLoaded(List<FeedItem> list, List<PageItem> list1, List<BoardItem> list2, BoardState boardstate, String s)
    {
    }

    @Override
    public void onEntryOpened()
    {
    }

    @Override
    public void onLoadFailed(int i, String s)
    {
    }

    @Override
    public void onSyncFailed(int i, String s)
    {
    }

    @Override
    public void onEntrySynced()
    {
    }

    @Override
    public void onEntryUnlocked()
    {
    }

    @Override
    public void onSearchError(int i, String s, BoardState boardstate, String s1)
    {
    }

    @Override
    public void onBoardSaved()
    {
    }

    @Override
    public void onFeedResult(String s, String s1, String s2, FeedItem feeditem)
    {
    }

    @Override
    public void onPageEvent(String s, String s1, String s2, FeedItem feeditem)
    {
    }

    @Override
    public void onFeedFailed(int i, String s, FeedItem feeditem)
    {
    }

    @Override
    public void onFeedSaveFailed(int i, String s, FeedItem feeditem)
    {
    }

    /**
     * Progress arrives here as one double, unlike the long pairs used by the other progress
     * callbacks.
     */
    @Override
    public void onFeedProgress(FeedItem feeditem, double d)
    {
    }

    @Override
    public void onInviteFailed(int i, String s)
    {
    }

    @Override
    public void onFeedCreated(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedDeleted(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedUpdated(FeedItem feeditem)
    {
    }

    @Override
    public void onEntryLoaded()
    {
    }

    @Override
    public void onEntryUpToDate()
    {
    }

    @Override
    public void onFeedCount(FeedItem feeditem, int i, int j)
    {
    }

    @Override
    public void onFeedLoaded(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedTransferProgress(FeedItem feeditem, long l, long l1)
    {
    }

    @Override
    public void onFeedSaved(FeedItem feeditem)
    {
    }

    @Override
    public void onLeaveFailed(int i, String s)
    {
    }

    @Override
    public void onEntryOutOfDate()
    {
    }

    @Override
    public void onLoadComplete()
    {
    }

    @Override
    public void onPageItemError(PageItem pageitem)
    {
    }

    @Override
    public void onBoardThumbError()
    {
    }

    @Override
    public void onBoardPageError(BoardPage boardpage)
    {
    }

    @Override
    public void onMemberError(Member member)
    {
    }

    @Override
    public void onViewTokenError(int i, String s)
    {
    }

    @Override
    public void onEmailViewed()
    {
    }

    @Override
    public void onEmailTokenError(int i, String s)
    {
    }

    @Override
    public void onInvitationTokenError(int i, String s)
    {
    }

    @Override
    public void onUploadTokenError(int i, String s)
    {
    }

    @Override
    public void onDownloadTokenError(int i, String s)
    {
    }

    @Override
    public void onTodoCreated()
    {
    }

    @Override
    public void onTodoCreateError(int i, String s)
    {
    }

    @Override
    public void onFileDeleted()
    {
    }

    @Override
    public void setUploadToken(String s)
    {
    }

    @Override
    public void notifyUploadError(int i, String s)
    {
    }

    @Override
    public void setInvitationToken(String s)
    {
    }

    @Override
    public void notifyInvitationError(int i, String s)
    {
    }

    @Override
    public void notifyDownloadError(int i, String s)
    {
    }

    @Override
    public void notifyViewerError(int i, String s)
    {
    }

}
