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
    public void onCommentReady(String s, String s1, CommentResource commentresource)
    {
    }

    @Override
    public void onContextAdded(PageNode pagenode)
    {
    }

    @Override
    public void onContextChanged(PageNode pagenode)
    {
    }

    @Override
    public void onContextCleared(PageNode pagenode)
    {
    }

    /**
     * Errors reaching this default are dropped, so a caller that must react to failures has to
     * override the error callbacks itself.
     */
    @Override
    public void onContextError(int i, String s)
    {
    }

    @Override
    public void onContextFailed(PageNode pagenode, int i, String s)
    {
    }

    @Override
    public void onContextNamed(PageNode pagenode, String s, int i)
    {
    }

    @Override
    public void onContextRemoved(PageNode pagenode)
    {
    }

    @Override
    public void onContextSelected(PageNode pagenode)
    {
    }

    @Override
    public void onContextSynced(PageNode pagenode)
    {
    }

    @Override
    public void onContextUpdated(PageNode pagenode)
    {
    }

    @Override
    public void onDone()
    {
    }

    @Override
    public void onDoneError(int i, String s)
    {
    }

    @Override
    public void onGroupAdded(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onGroupChanged(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onGroupNamed(PageGroupItem pagegroupitem, String s, int i)
    {
    }

    @Override
    public void onGroupRemoved(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onGroupUpdated(PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onIdChanged(String s)
    {
    }

    @Override
    public void onIdError(int i, String s)
    {
    }

    @Override
    public void onKeyChanged(String s)
    {
    }

    @Override
    public void onKeyError(int i, String s)
    {
    }

    @Override
    public void onMessage(String s)
    {
    }

    @Override
    public void onNameChanged(String s)
    {
    }

    @Override
    public void onObjectProgress(long l, long l1, Object obj)
    {
    }

    @Override
    public void onObjectRemoved(Object obj)
    {
    }

    @Override
    public void onObjectUpdated(Object obj)
    {
    }

    @Override
    public void onPageAdded(PageItem pageitem)
    {
    }

    @Override
    public void onPageDeleted(PageItem pageitem)
    {
    }

    @Override
    public void onPageError(int i, String s, PageItem pageitem)
    {
    }

    @Override
    public void onPageGroupChanged(PageItem pageitem, PageGroupItem pagegroupitem)
    {
    }

    @Override
    public void onPageNamed(String s, PageItem pageitem)
    {
    }

    @Override
    public void onPageProgress(PageItem pageitem, long l, long l1)
    {
    }

    @Override
    public void onPageRemoved(PageItem pageitem)
    {
    }

    @Override
    public void onPageRolledBack(PageItem pageitem, long l, long l1)
    {
    }

    @Override
    public void onPageUpdated(PageItem pageitem)
    {
    }

    @Override
    public void onPairError(int i, String s)
    {
    }

    @Override
    public void onPairResult(String s, String s1)
    {
    }

    @Override
    public void onTextFailed(int i, String s)
    {
    }

    @Override
    public void onTextResult(String s, String s1, String s2)
    {
    }

    @Override
    public void onBoardChanged(BoardState boardstate)
    {
    }

    @Override
    public void onBoardNamed(BoardState boardstate, String s, int i)
    {
    }

    @Override
    public void onError(int i, String s)
    {
    }

    @Override
    public void onFinish()
    {
    }

    @Override
    public void onFinishError(int i, String s)
    {
    }

    @Override
    public void onStateChanged(boolean flag)
    {
    }

    @Override
    public void onStateError(int i, String s)
    {
    }

    @Override
    public void onBinderAdded(BoardItem boarditem)
    {
    }

    @Override
    public void onBinderError(int i, String s)
    {
    }

    @Override
    public void onBinderRemoved(BoardItem boarditem)
    {
    }

    @Override
    public void onBinderUpdated(BoardItem boarditem)
    {
    }

    @Override
    public void onCancelError(int i, String s)
    {
    }

    @Override
    public void onCancelled()
    {
    }

    @Override
    public void onEntryAdded(BoardPage boardpage)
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
    public void onEntryError(int i, String s, BoardPage boardpage)
    {
    }

    @Override
    public void onEntryFailed(int i, String s)
    {
    }

    @Override
    public void onEntryHidden()
    {
    }

    @Override
    public void onEntryProgress(BoardPage boardpage, long l, long l1)
    {
    }

    @Override
    public void onEntryReady(String s, String s1, String s2, BoardPage boardpage)
    {
    }

    @Override
    public void onEntryReset()
    {
    }

    @Override
    public void onEntryShown()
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
    public void onSizeChanged(long l, long l1, Object obj)
    {
    }

    @Override
    public void onTargetChanged(Object obj)
    {
    }

    @Override
    public void onTargetCleared(Object obj)
    {
    }

    @Override
    public void onTargetProgress(long l, long l1, Object obj)
    {
    }

    @Override
    public void onTargetRemoved(Object obj)
    {
    }

    @Override
    public void onTargetSelected(Object obj)
    {
    }

    @Override
    public void onCommentAdded(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentChanged(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentDeleted(CommentResource commentresource)
    {
    }

    @Override
    public void onCommentError(int i, String s, CommentResource commentresource)
    {
    }

    @Override
    public void onCommentFailed(int i, String s)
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
    public void onItemsLoaded(List<FeedItem> list, List<PageItem> list1, List<BoardItem> list2, BoardState boardstate, String s)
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
    public void onSyncFinished()
    {
    }

    @Override
    public void onSyncStarted()
    {
    }

    @Override
    public void onBoardFailed(int i, String s, BoardState boardstate, String s1)
    {
    }

    @Override
    public void onCompleted()
    {
    }

    @Override
    public void onFeedReady(String s, String s1, String s2, FeedItem feeditem)
    {
    }

    @Override
    public void onFeedCancelled(String s, String s1, String s2, FeedItem feeditem)
    {
    }

    @Override
    public void onFeedCancelError(int i, String s, FeedItem feeditem)
    {
    }

    @Override
    public void onFeedError(int i, String s, FeedItem feeditem)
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
    public void onMemberError(int i, String s)
    {
    }

    @Override
    public void onFeedAdded(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedRemoved(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedUpdated(FeedItem feeditem)
    {
    }

    @Override
    public void onLoadFinished()
    {
    }

    @Override
    public void onLoadStarted()
    {
    }

    @Override
    public void onFeedCount(FeedItem feeditem, int i, int j)
    {
    }

    @Override
    public void onFeedFinished(FeedItem feeditem)
    {
    }

    @Override
    public void onFeedRange(FeedItem feeditem, long l, long l1)
    {
    }

    @Override
    public void onFeedStarted(FeedItem feeditem)
    {
    }

    @Override
    public void onRefreshFailed(int i, String s)
    {
    }

    @Override
    public void onRefreshStarted()
    {
    }

}
