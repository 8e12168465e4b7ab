package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadPoster;

import java.util.List;

/**
 * Forwards the callbacks of the listener it wraps, an AccountListener or a DownloadListener, to
 * the main thread. The wrapped listener is read when the call is posted and again when it runs,
 * so setListener(null) also drops events already posted.
 */
class ListenerWrapper implements AccountListener, DownloadListener {

    private volatile AccountListener account;
    private volatile DownloadListener download;

    ListenerWrapper(AccountListener listener) {
        this.account = listener;
    }

    ListenerWrapper(DownloadListener listener) {
        this.download = listener;
    }

    /**
     * Wraps listener from now on, in place of the one given before; null detaches it.
     */
    void setListener(Object listener) {
        account = listener instanceof AccountListener ? (AccountListener) listener : null;
        download = listener instanceof DownloadListener ? (DownloadListener) listener : null;
    }

    @Override
    public void onEntryOpened() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryOpened();
                }
            });
        }
    }

    @Override
    public void onEntryClosed() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryClosed();
                }
            });
        }
    }

    @Override
    public void onEntryCommitted() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryCommitted();
                }
            });
        }
    }

    @Override
    public void onEntryReset() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryReset();
                }
            });
        }
    }

    @Override
    public void onEntryHidden() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryHidden();
                }
            });
        }
    }

    @Override
    public void onResourceCopied() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onResourceCopied();
                }
            });
        }
    }

    @Override
    public void onCommentFailed(final int errorCode, final String status, final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentFailed(errorCode, status, resource);
                }
            });
        }
    }

    @Override
    public void onPageItemFailed(final int errorCode, final String status, final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemFailed(errorCode, status, pageItem);
                }
            });
        }
    }

    @Override
    public void onBoardPageFailed(final int errorCode, final String status, final BoardPage boardPage) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardPageFailed(errorCode, status, boardPage);
                }
            });
        }
    }

    @Override
    public void onFeedFailed(final int errorCode, final String status, final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedFailed(errorCode, status, feed);
                }
            });
        }
    }

    @Override
    public void onSearchError(final int errorCode, final String status, final BoardState entry, final String permission) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onSearchError(errorCode, status, entry, permission);
                }
            });
        }
    }

    @Override
    public void onTransferProgress(final long downloadId, final long totalBytes, final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTransferProgress(downloadId, totalBytes, data);
                }
            });
        }
    }

    @Override
    public void onCommentCreated(final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentCreated(resource);
                }
            });
        }
    }

    @Override
    public void onPageCreated(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageCreated(page);
                }
            });
        }
    }

    @Override
    public void onFolderUpdateError(final PageNode page, final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFolderUpdateError(page, errorCode, status);
                }
            });
        }
    }

    @Override
    public void onFolderDeleteError(final PageNode page, final String tag, final int count) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFolderDeleteError(page, tag, count);
                }
            });
        }
    }

    @Override
    public void onPageItemCreated(final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemCreated(pageItem);
                }
            });
        }
    }

    @Override
    public void onPageItemUploadProgress(final PageItem pageItem, final long toSend, final long sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemUploadProgress(pageItem, toSend, sent);
                }
            });
        }
    }

    @Override
    public void onPageItemGrouped(final PageItem pageItem, final PageGroupItem groupItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemGrouped(pageItem, groupItem);
                }
            });
        }
    }

    @Override
    public void onPageGroupCreated(final PageGroupItem pageGroupItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageGroupCreated(pageGroupItem);
                }
            });
        }
    }

    @Override
    public void onFileUpdateError(final PageGroupItem pageGroupItem, final String tag, final int count) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFileUpdateError(pageGroupItem, tag, count);
                }
            });
        }
    }

    @Override
    public void onBoardPageCreated(final BoardPage boardPage) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardPageCreated(boardPage);
                }
            });
        }
    }

    @Override
    public void onBoardPageProgress(final BoardPage boardPage, final long toSend, final long sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardPageProgress(boardPage, toSend, sent);
                }
            });
        }
    }

    @Override
    public void onBoardItemCreated(final BoardItem item) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardItemCreated(item);
                }
            });
        }
    }

    @Override
    public void onMemberAdded(final Member member) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onMemberAdded(member);
                }
            });
        }
    }

    @Override
    public void onFeedCreated(final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedCreated(feed);
                }
            });
        }
    }

    @Override
    public void onFeedProgress(final FeedItem feed, final double sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedProgress(feed, sent);
                }
            });
        }
    }

    @Override
    public void onFeedCount(final FeedItem feed, final int toSend, final int sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedCount(feed, toSend, sent);
                }
            });
        }
    }

    @Override
    public void onFeedTransferProgress(final FeedItem feed, final long toSend, final long sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedTransferProgress(feed, toSend, sent);
                }
            });
        }
    }

    @Override
    public void onFileMoveError(final BoardState entry, final String tag, final int count) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFileMoveError(entry, tag, count);
                }
            });
        }
    }

    @Override
    public void onDataCreated(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDataCreated(data);
                }
            });
        }
    }

    @Override
    public void onPageItemResult(final String type, final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemResult(type, pageItem);
                }
            });
        }
    }

    @Override
    public void onViewLinkReady(final String name, final String value) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onViewLinkReady(name, value);
                }
            });
        }
    }

    @Override
    public void onCommentResult(final String id1, final String id2, final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentResult(id1, id2, resource);
                }
            });
        }
    }

    @Override
    public void onPropertiesChanged(final String name, final String type, final String tag) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPropertiesChanged(name, type, tag);
                }
            });
        }
    }

    @Override
    public void onBoardPageResult(final String type, final String id1, final String id2, final BoardPage drawPage) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardPageResult(type, id1, id2, drawPage);
                }
            });
        }
    }

    @Override
    public void onFeedResult(final String type, final String tag, final String id, final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedResult(type, tag, id, feed);
                }
            });
        }
    }

    @Override
    public void onBoardContentsLoaded(final List<FeedItem> feeds, final List<PageItem> pages, final List<BoardItem> jobs, final BoardState board, final String tag) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardContentsLoaded(feeds, pages, jobs, board, tag);
                }
            });
        }
    }

    @Override
    public void onUrlReceived(final String url) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onUrlReceived(url);
                }
            });
        }
    }

    @Override
    public void onPagesReordered() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPagesReordered();
                }
            });
        }
    }

    @Override
    public void onEntryUnpinned() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryUnpinned();
                }
            });
        }
    }

    @Override
    public void onEntryLocked() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryLocked();
                }
            });
        }
    }

    @Override
    public void onEntryUnlocked() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryUnlocked();
                }
            });
        }
    }

    @Override
    public void onOpenFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onOpenFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onFeedSaveFailed(final int errorCode, final String status, final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedSaveFailed(errorCode, status, feed);
                }
            });
        }
    }

    @Override
    public void onTransferCompleted(final long downloadId, final long listenerId, final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTransferCompleted(downloadId, listenerId, data);
                }
            });
        }
    }

    @Override
    public void onCommentUpdated(final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentUpdated(resource);
                }
            });
        }
    }

    @Override
    public void onPageUpdated(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageUpdated(page);
                }
            });
        }
    }

    @Override
    public void onPageItemUpdated(final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemUpdated(pageItem);
                }
            });
        }
    }

    @Override
    public void onPageItemProgress(final PageItem pageItem, final long toSend, final long sent) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemProgress(pageItem, toSend, sent);
                }
            });
        }
    }

    @Override
    public void onPageGroupUpdated(final PageGroupItem pageGroupItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageGroupUpdated(pageGroupItem);
                }
            });
        }
    }

    @Override
    public void onBoardItemUpdated(final BoardItem item) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardItemUpdated(item);
                }
            });
        }
    }

    @Override
    public void onMemberUpdated(final Member member) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onMemberUpdated(member);
                }
            });
        }
    }

    @Override
    public void onFeedUpdated(final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedUpdated(feed);
                }
            });
        }
    }

    @Override
    public void onConversionDone(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onConversionDone(data);
                }
            });
        }
    }

    @Override
    public void onNameChanged(final String name) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onNameChanged(name);
                }
            });
        }
    }

    @Override
    public void onPageEvent(final String type, final String tag, final String id, final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageEvent(type, tag, id, feed);
                }
            });
        }
    }

    @Override
    public void onResourceCopyError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onResourceCopyError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onTransferCanceled(final long downloadId, final long listenerId, final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTransferCanceled(downloadId, listenerId, data);
                }
            });
        }
    }

    @Override
    public void onCommentDeleted(final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentDeleted(resource);
                }
            });
        }
    }

    @Override
    public void onPageDeleted(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageDeleted(page);
                }
            });
        }
    }

    @Override
    public void onPageItemDeleted(final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemDeleted(pageItem);
                }
            });
        }
    }

    @Override
    public void onPageGroupDeleted(final PageGroupItem pageGroupItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageGroupDeleted(pageGroupItem);
                }
            });
        }
    }

    @Override
    public void onBoardItemDeleted(final BoardItem item) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardItemDeleted(item);
                }
            });
        }
    }

    @Override
    public void onMemberRemoved(final Member member) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onMemberRemoved(member);
                }
            });
        }
    }

    @Override
    public void onFeedDeleted(final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedDeleted(feed);
                }
            });
        }
    }

    @Override
    public void onDataDeleted(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDataDeleted(data);
                }
            });
        }
    }

    @Override
    public void onTagAdded(final String tag) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTagAdded(tag);
                }
            });
        }
    }

    @Override
    public void onCommitFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommitFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onCommentUploaded(final CommentResource resource) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onCommentUploaded(resource);
                }
            });
        }
    }

    @Override
    public void onFolderCreated(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFolderCreated(page);
                }
            });
        }
    }

    @Override
    public void onPageUploaded(final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageUploaded(pageItem);
                }
            });
        }
    }

    @Override
    public void onPageGroupLoaded(final PageGroupItem pageGroupItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageGroupLoaded(pageGroupItem);
                }
            });
        }
    }

    @Override
    public void onMemberChanged(final Member member) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onMemberChanged(member);
                }
            });
        }
    }

    @Override
    public void onFeedLoaded(final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedLoaded(feed);
                }
            });
        }
    }

    @Override
    public void onConvertFailed(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onConvertFailed(data);
                }
            });
        }
    }

    @Override
    public void onTagRemoved(final String tag) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTagRemoved(tag);
                }
            });
        }
    }

    @Override
    public void onEntryLoaded() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryLoaded();
                }
            });
        }
    }

    @Override
    public void onResetFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onResetFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onFolderDeleted(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFolderDeleted(page);
                }
            });
        }
    }

    @Override
    public void onFeedSaved(final FeedItem feed) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFeedSaved(feed);
                }
            });
        }
    }

    @Override
    public void onDataSaved(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDataSaved(data);
                }
            });
        }
    }

    @Override
    public void onBoardSaved() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardSaved();
                }
            });
        }
    }

    @Override
    public void onBoardError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onFolderUpdated(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFolderUpdated(page);
                }
            });
        }
    }

    @Override
    public void onDataCleared(final Object data) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDataCleared(data);
                }
            });
        }
    }

    @Override
    public void onBoardLoaded(final boolean hide) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardLoaded(hide);
                }
            });
        }
    }

    @Override
    public void onEntrySynced() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntrySynced();
                }
            });
        }
    }

    @Override
    public void onBoardChanged(final BoardState entry) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardChanged(entry);
                }
            });
        }
    }

    @Override
    public void onShowFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onShowFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onPageCopied(final PageNode page) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageCopied(page);
                }
            });
        }
    }

    @Override
    public void onPinFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPinFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onUnpinFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onUnpinFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onEntryUpToDate() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryUpToDate();
                }
            });
        }
    }

    @Override
    public void onLockFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onLockFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onEntryOutOfDate() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEntryOutOfDate();
                }
            });
        }
    }

    @Override
    public void onUnlockFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onUnlockFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onLoadFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onLoadFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onUnloadFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onUnloadFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onSyncFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onSyncFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onRenameFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onRenameFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onDeleteFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDeleteFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onInviteFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onInviteFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onLeaveFailed(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onLeaveFailed(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onImportSuccess() {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onImportSuccess();
                }
            });
        }
    }

    @Override
    public void onFailure(final int i, final String s) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onFailure(i, s);
                }
            });
        }
    }

    @Override
    public void onUploaded(final FileEntry fileentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onUploaded(fileentry);
                }
            });
        }
    }

    @Override
    public void onPreviewProgress(final FileEntry fileentry, final long l, final long l1) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onPreviewProgress(fileentry, l, l1);
                }
            });
        }
    }

    @Override
    public void onItemAdded(final FolderEntry folderentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onItemAdded(folderentry);
                }
            });
        }
    }

    @Override
    public void onImportFailure(final int i, final String s) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onImportFailure(i, s);
                }
            });
        }
    }

    @Override
    public void onFileDescribed(final FileEntry fileentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onFileDescribed(fileentry);
                }
            });
        }
    }

    @Override
    public void onDownloadProgress(final FileEntry fileentry, final long l, final long l1) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onDownloadProgress(fileentry, l, l1);
                }
            });
        }
    }

    @Override
    public void onItemUpdated(final FolderEntry folderentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onItemUpdated(folderentry);
                }
            });
        }
    }

    @Override
    public void onFileRenamed(final FileEntry fileentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onFileRenamed(fileentry);
                }
            });
        }
    }

    @Override
    public void onItemRemoved(final FolderEntry folderentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onItemRemoved(folderentry);
                }
            });
        }
    }

    @Override
    public void onFileUploaded(final FolderEntry folderentry) {
        if (download != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (download != null) download.onFileUploaded(folderentry);
                }
            });
        }
    }

    @Override
    public void onLoadComplete() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onLoadComplete();
                }
            });
        }
    }

    @Override
    public void onFileCopied() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFileCopied();
                }
            });
        }
    }

    @Override
    public void onFileMoved(final BoardState entry) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFileMoved(entry);
                }
            });
        }
    }

    @Override
    public void onPageItemError(final PageItem pageItem) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onPageItemError(pageItem);
                }
            });
        }
    }

    @Override
    public void onBoardThumbError() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardThumbError();
                }
            });
        }
    }

    @Override
    public void onBoardPageError(final BoardPage boardPage) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onBoardPageError(boardPage);
                }
            });
        }
    }

    @Override
    public void onMemberError(final Member member) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onMemberError(member);
                }
            });
        }
    }

    @Override
    public void onViewTokenError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onViewTokenError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onEmailViewed() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEmailViewed();
                }
            });
        }
    }

    @Override
    public void onEmailTokenError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onEmailTokenError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onInvitationTokenError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onInvitationTokenError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onUploadTokenError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onUploadTokenError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onDownloadTokenError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onDownloadTokenError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onTodoCreated() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTodoCreated();
                }
            });
        }
    }

    @Override
    public void onTodoCreateError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onTodoCreateError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void onFileDeleted() {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.onFileDeleted();
                }
            });
        }
    }

    @Override
    public void setUploadToken(final String token) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.setUploadToken(token);
                }
            });
        }
    }

    @Override
    public void notifyUploadError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.notifyUploadError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void setInvitationToken(final String token) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.setInvitationToken(token);
                }
            });
        }
    }

    @Override
    public void notifyInvitationError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.notifyInvitationError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void notifyDownloadError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.notifyDownloadError(errorCode, status);
                }
            });
        }
    }

    @Override
    public void notifyViewerError(final int errorCode, final String status) {
        if (account != null) {
            MainThreadPoster.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (account != null) account.notifyViewerError(errorCode, status);
                }
            });
        }
    }
}
