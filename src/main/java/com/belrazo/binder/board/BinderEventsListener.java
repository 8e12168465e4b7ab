package com.belrazo.binder.board;

import java.util.List;

/**
 * Events of an open binder for a screen that shows its pages: loading, pages, files, folders,
 * members, comments, feeds, public links and the results of requests made on the binder. Public
 * links of comment resources come through PageFragment.PageEventListener (onPublicUrlReady and
 * onPublicUrlFailed), not here.
 */
public interface BinderEventsListener {

    void onCreateLoaded();

    void onPageCreated(PageItem pageItem);

    void onBoardPageUpdated(PageItem pageItem);

    void onBoardPageDeleted(PageItem pageItem);

    void onBoardPageReplaced(PageItem pageItem, PageGroupItem pageGroupItem);

    void onBoardPageOrderUpdated();

    void onMemberAdded(Member member);

    void onMemberUpdated(Member member);

    void onMemberRemoved(Member member);

    void onBoardRequestSuccess();

    void onBoardRequestError(int error, String message);

    void onCopySucceeded();

    void onCopyFailed(int errorCode, String errorMessage);

    void onBoardLoaded(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> binders, BoardState boardState, String defaultActionType);

    void onBoardError(int errorCode, String message, BoardState boardState, String defaultActionType);

    void onRequestCompleted();

    void onBoardChanged();

    void onBoardChangeFailed(int errorCode, String message);

    void onBoardRequestPublicViewUrlSuccess(String requestId, String url, String downloadUrl);

    void onBoardRequestPublicViewUrlFailed(int errorCode, String errorMessage);

    void onRequestRejected(int rejectType, String reason);

    void onRequestProgress(long complete, long total, Object tag);

    void onTaggedResult(Object tag);

    void onRequestRetry(Object tag);

    void onRequestRolledBack(long type, long error, Object tag);

    void onRequestAcked(Object tag);

    void onRequestResolved(Object tag);

    void onCommentAdded(CommentResource commentResource);

    void onCommentUpdated(CommentResource commentResource);

    void onCommentRemoved(CommentResource commentResource);

    void onFeedItemAdded(FeedItem feedItem);

    void onFeedItemUpdated(FeedItem feedItem);

    void onFeedItemRemoved(FeedItem feedItem);

    void onFeedItemProgress(FeedItem feedItem, double v);

    void onFeedItemReady(FeedItem feedItem);

    void onFeedItemDeleted(FeedItem feedItem);

    void onMediaCommentPublicViewUrlRequestSuccess(String requestId, String fullDownloadUrl, CommentResource commentResource);

    void onMediaCommentPublicViewUrlRequestFailed(int errorCode, String errorMessage, CommentResource commentResource);

    void onFeedItemPublicViewUrlSuccess(String requestId, String url, String downloadUrl, FeedItem feedItem);

    void onFeedItemProgressChanged(FeedItem feedItem, long complete, long total);

    void onFeedItemRequestFailed(int errorCode, String errorMessage, FeedItem feedItem);

    void onFeedItemShareSuccess(String requestId, String fullDownloadUrl, String thumbnailUrl, FeedItem feedItem);

    void onFeedItemShareFailed(int errorCode, String errorMessage, FeedItem feedItem);

    void onEntryClosed();

    void onErrorOccurred(int errorCode, String message);

    void onMemberStatusChanged(Member member);

    void onEntryCommitted();

    void onPageDownloadProgress(PageItem page, long taken, long total);

    void onPageLoading(PageItem pageItem, long taken, long total);

    void onPageLoaded(PageItem pageItem);

    void onBoardLoadSuccess(boolean createNew);

    void onBoardReady();

    void onFeedItemStatusChanged(FeedItem feedItem, int status, int reason);

    void onPageRequestFailed(int errorCode, String message);

    void onPageUpdateFailed(int errorCode, String message);

    void onPageRequestSuccess(String requestId);

    void onPageAction(int action, String pageId, PageItem page);

    void onPageRenamed(String oldId, PageItem page);

    void onPagesReloaded();

    void onBoardFailure(int errorCode, String message);

    void onBoardTitleChanged(String title);

    void onBoardStateChanged(int state);

    void onCommentDeleted(CommentResource commentResource);

    void onBinderAdded(BoardItem binder);

    void onBinderUpdated(BoardItem binder);

    void onBinderRemoved(BoardItem binder);

    void onResourcePublicViewUrlRequestSuccess(String url, String requestId, String downloadUrl, BoardPage boardPage);

    void onResourcePublicViewUrlRequestFailed(int errorCode, String errorMessage, BoardPage boardPage);

    void onResourceProgress(BoardPage boardPage, long complete, long total);

    void onResourceDownloaded(BoardPage boardPage);

    void onUploadSucceeded();

    void onUploadFailed(int errorCode, String message);

    void onDownloadSucceeded();

    void onDownloadFailed(int errorCode, String message);

    void onFileCreated(String name);

    void onFileCreateFailed(int errorCode, String message);

    void onRequestStarted(Object tag);

    void onRequestCancelled(Object tag);

    void onUploadProgress(long complete, long total, Object tag);

    void onFileRenamed(String name);

    void onFileRenameFailed(int errorCode, String message);

    void onNodeAdded(PageNode node);

    void onNodeUpdated(PageNode node);

    void onNodeRemoved(PageNode node);

    void onNodeLoaded(PageNode node);

    void onNodeRequestFailed(int errorCode, String message);

    void onNodeDeleted(PageNode node);

    void onNodeDeleteFailed(PageNode node, int errorCode, String message);

    void onBoardFileAdded(PageGroupItem pageGroupItem);

    void onBoardFileUpdated(PageGroupItem pageGroupItem);

    void onBoardFileDeleted(PageGroupItem pageGroupItem);

    void onNodeRenamed(PageNode node);

    void onFolderCreated(String name, String id);

    void onFolderCreateFailed(int errorCode, String message);

    void onFilesCopied();

    void onFilesCopyFailed(int errorCode, String message);

    void onNodeCopied(PageNode node);

    void onNodeCopyFailed(PageNode node, String message, int errorCode);

    void onBoardFileCopied(PageGroupItem pageGroupItem);

    void onBoardFileCopyFailed(PageGroupItem pageGroupItem, String message, int errorCode);

    void onBoardStateUpdated(BoardState boardState);

    void onBoardStateUpdateFailed(BoardState boardState, String message, int errorCode);

    void onMoveSucceeded();

    void onMoveFailed(int errorCode, String message);

    void onSyncCompleted();
}
