package com.belrazo.binder.board;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages;

/**
 * Decides which feed entries to show by checking them against the board in the session state and
 * the local page and attachment caches.
 */
public class BinderCache extends BinderSession {

    private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);
    protected Request listener = null;
    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<>();
    /**
     * Stays null until buildIdIndex fills it. Only pagesByUuid is created eagerly.
     */
    protected ConcurrentHashMap<Long, PageItem> pagesById = null;
    protected ConcurrentHashMap<String, CommentResource> attachmentsByName = new ConcurrentHashMap<>();

    /**
     * Returns the first item whose name equals the given name. Items with empty names are skipped,
     * so an empty name never matches. A null list gives null.
     */
    private BelrazoMessages.CommentItem findByName(List<BelrazoMessages.CommentItem> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.CommentItem item = (BelrazoMessages.CommentItem)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.CommentItem findById(List<BelrazoMessages.CommentItem> list, long commentId) {
        // A null list gives null without calling the merger.
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, commentId);
    }

    private BelrazoMessages.Attachment findAttachmentByName(List<BelrazoMessages.Attachment> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.Attachment item = (BelrazoMessages.Attachment)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.Attachment findAttachmentById(List<BelrazoMessages.Attachment> list, long commentId) {
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, commentId);
    }

    // Lazily indexes the cached pages by their page number.
    private void buildIdIndex() {
        // The index is built only once, while the field is null. Pages put into pagesByUuid later
        // are not added here.
        if (this.pagesById == null) {
            this.pagesById = new ConcurrentHashMap();
            Iterator iterator = this.pagesByUuid.values().iterator();

            while(iterator.hasNext()) {
                PageItem item = (PageItem)iterator.next();
                // Pages numbered zero or below are left out. If two pages share a number, the one
                // iterated last wins.
                if (item.getPageNumber() > 0) {
                    this.pagesById.put(item.getPageNumber(), item);
                }
            }
        }

    }

    private BelrazoMessages.FileInfo findResourceByName(List<BelrazoMessages.FileInfo> list, String name) {
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                BelrazoMessages.FileInfo item = (BelrazoMessages.FileInfo)iterator.next();
                String itemName = item.getName();
                if (!StringUtils.isEmpty(itemName) && itemName.equals(name)) {
                    return item;
                }
            }
        }

        return null;
    }

    private BelrazoMessages.FileInfo findResourceById(List<BelrazoMessages.FileInfo> list, long id) {
        return list == null ? null : OfflineMerger.findBySequenceOrScan(list, id);
    }

    private boolean isTodoVisible(FeedItem feed) {
        boolean visible = true;
        BoardItem pageLikeItem = feed.getFirstPageItem();
        if (pageLikeItem != null) {
            BinderTypes.FeedType feedType = feed.getFeedType();
            if (feedType != null) {
                switch(feedType) {
                    case FEED_TODO_CREATE:
                    case FEED_TODO_ATTACHMENT:
                    case FEED_TODO_UPDATE:
                    case FEED_TODO_ASSIGN:
                    case FEED_TODO_DUE_DATE:
                    case FEED_TODO_COMPLETE:
                    case FEED_TODO_REOPEN:
                    case FEED_TODO_DUE_DATE_ARRIVE:
                        visible = pageLikeItem.isEnabled();
                        break;
                    case FEED_TODO_CREATE_WITH_RESOURCE:
                        break;
                    case FEED_TODO_COMMENT:
                        if (!pageLikeItem.isEnabled()) {
                            CommentResource comment = feed.getFirstBoardItem();
                            if (comment != null) {
                                visible = comment.isPending();
                            }
                        }
                        break;
                    case FEED_TODO_DELETE:
                    default:
                        visible = false;
                }
            }
        }

        return visible;
    }

    // Checks the feed's pages, resource or comment against the board (when pending) or the local caches.
    public boolean isFeedItemVisible(Object entryOrFeed, boolean isBoardSitePending) {
        boolean visible = false;
        boolean ret = true;
        // Without session state or a board the result is always false.
        if (this.sessionState != null && this.sessionState.getBoard() != null) {
            FeedItem feedItem = null;
            if (entryOrFeed instanceof FeedItem) {
                feedItem = (FeedItem)entryOrFeed;
            } else if (entryOrFeed instanceof BelrazoMessages.Message2) {
                feedItem = new FeedItem(this.context);
                feedItem.setTag(this);
                feedItem.setEntry((BelrazoMessages.Message2)entryOrFeed);
            }

            if (feedItem != null) {
                BinderTypes.FeedType feedType = feedItem.getFeedType();
                if (feedType != null) {
                    if (feedItem.isTodoFeed()) {
                        ret = this.isTodoVisible(feedItem);
                    } else {
                        long commentId;
                        switch(feedType) {
                            case FEED_PAGES_CREATE:
                            case FEED_PAGES_UPDATE:
                            case FEED_PAGES_ANNOTATION:
                            case FEED_PAGES_COMMENT:
                            case FEED_PAGES_CREATE_WITH_ANNOTATION:
                            case FEED_EMAIL_RECEIVE:
                                List<PageItem> PageItemList = feedItem.getResourceItems();
                                int itemCount = 0;
                                boolean visibleOrNot = true;
                                if (PageItemList != null && PageItemList.size() > 0) {
                                    pageScan: {
                                        // An empty or null page list leaves itemCount at 0 and
                                        // visibleOrNot true.
                                        itemCount = PageItemList.size();
                                        Iterator iterator = PageItemList.iterator();

                                        while(true) {
                                            while(iterator.hasNext()) {
                                                PageItem pageItem = (PageItem)iterator.next();
                                                commentId = pageItem.getPageNumber();
                                                String uid = pageItem.getPageUid();
                                                BelrazoMessages.Attachment attachment;
                                                // A page number of 0 means the page has no id yet,
                                                // so the attachment is looked up by the page uid
                                                // used as its name. Otherwise it is looked up by
                                                // number. A missing attachment counts as visible.
                                                if (commentId == 0L) {
                                                    if (isBoardSitePending) {
                                                        attachment = null;
                                                        if (this.sessionState.getBoard().getAttachmentCount() > 0) {
                                                            attachment = this.findAttachmentByName(this.sessionState.getBoard().getAttachments(), uid);
                                                        }

                                                        visibleOrNot = attachment != null ? attachment.isVisible() : true;
                                                    } else {
                                                        // When not pending, a page counts as visible only
                                                        // while pagesByUuid has no entry for its uid.
                                                        visibleOrNot = this.pagesByUuid.get(uid) == null;
                                                    }

                                                    if (!visibleOrNot) {
                                                        // The first hidden page stops the scan, and the
                                                        // whole feed is reported hidden.
                                                        break pageScan;
                                                    }
                                                } else {
                                                    if (isBoardSitePending) {
                                                        attachment = null;
                                                        if (this.sessionState.getBoard().getAttachmentCount() > 0) {
                                                            attachment = this.findAttachmentById(this.sessionState.getBoard().getAttachments(), commentId);
                                                        }

                                                        visibleOrNot = attachment != null ? attachment.isVisible() : true;
                                                    } else {
                                                        visibleOrNot = this.pagesByUuid.get(uid) == null;
                                                    }

                                                    if (!visibleOrNot) {
                                                        break pageScan;
                                                    }
                                                }
                                            }

                                            // This is reached only when every page passed.
                                            visibleOrNot = true;
                                            break;
                                        }
                                    }
                                }

                                if (!visibleOrNot) {
                                    return false;
                                }

                                BelrazoMessages.FileInfo info = feedItem.getCurrentResource();
                                // The readiness check is skipped when there is no current
                                // resource, when it is the board-as-PDF resource, or when it is an
                                // image with at least one visible page. ret is still true here, so
                                // these cases are visible.
                                if (info == null || info.getType() == BelrazoMessages.ResourceType.BOARD_RESOURCE_BOARD_AS_PDF || itemCount > 0 && visibleOrNot && info.getMimeType() != null && info.getMimeType().startsWith("image/")) {
                                    return ret;
                                }

                                commentId = info.getResourceId();
                                String resourceName = info.getName();
                                // A resource id of 0 falls back to a lookup by name. If the
                                // resource is not found, ret stays true.
                                if (commentId == 0L) {
                                    BelrazoMessages.FileInfo resource = this.findResourceByName(this.sessionState.getBoard().getFileInfos(), resourceName);
                                    if (resource != null) {
                                        ret = resource.isReady();
                                    }
                                } else {
                                    BelrazoMessages.FileInfo resource = this.findResourceById(this.sessionState.getBoard().getFileInfos(), commentId);
                                    if (resource != null) {
                                        ret = resource.isReady();
                                    }
                                }

                                visible = ret;
                                break;
                            case FEED_BOARD_COMMENT:
                                CommentResource comment = feedItem.getComment();
                                if (comment == null) {
                                    // A board comment feed with no comment object is treated as
                                    // visible.
                                    return ret;
                                }

                                commentId = comment.getCommentId();
                                String commentKey = comment.getDisplayName();
                                BelrazoMessages.CommentItem item2 = null;
                                if (isBoardSitePending) {
                                    // A pending comment without an id is matched by display name.
                                    // If no comment matches it is visible, as it is when an id
                                    // lookup finds nothing.
                                    if (commentId == 0L) {
                                        if (isBoardSitePending) {
                                            if (this.sessionState.getBoard().getCommentCount() > 0) {
                                                item2 = this.findByName(this.sessionState.getBoard().getComments(), commentKey);
                                            }

                                            visible = item2 != null ? item2.isVisible() : true;
                                        }
                                    } else {
                                        if (this.sessionState.getBoard().getCommentCount() > 0) {
                                            item2 = this.findById(this.sessionState.getBoard().getComments(), commentId);
                                        }

                                        if (item2 != null) {
                                            ret = item2.isVisible();
                                        }

                                        visible = ret;
                                    }
                                } else {
                                    // Outside the pending state, a comment is hidden when its
                                    // display name is a key in attachmentsByName.
                                    if (this.attachmentsByName.get(commentKey) != null) {
                                        ret = false;
                                    }

                                    visible = ret;
                                }
                                break;
                            // Feed types not listed here end with visible still false, so they are
                            // hidden.
                            default:
                                break;
                        }

                        ret = visible;
                    }
                }
            }
        } else {
            ret = false;
        }

        return ret;
    }


    @Override
    public void onQueueCleared(String key, OfflineRequestQueue data) {
        LOG3.debug("onObjectLoaded, board id=" + key);

        // A null queue fails with 500 and skips the superclass handling and the load state update.
        if (data == null) {
            if (this.listener != null) {
                this.listener.fail(500, "no object has been loaded");
            }
        } else {
            // The superclass runs first, then the load state is set and broadcast. Only after that
            // does the listener hear complete, so it sees the board as loaded.
            super.onQueueCleared(key, data);
            this.updateLoadState(true, true);
            this.notifyLoadResult(true);

            if (this.listener != null) {
                this.listener.complete();
            }
        }

    }


    @Override
    public void onQueueUpdated(String key, OfflineRequestQueue data) {
        // A null queue sends no up-to-date notice.
        if (data != null) {
            if (this.listener != null) {
                this.listener.onUpToDate();
            }

            LOG3.debug("LOADBOARD onBoardUpToDate:");
        }

    }


    @Override
    public void onResultUpdated(String key, BelrazoMessages.ErrorResponse error) {
        LOG3.error("onObjectLoadFailed, key=" + key);

        if (this.listener != null) {
            // The listener is reset before it is told of the failure.
            this.listener.reset();
            // The defaults of 500 and a fixed message are used only when no error response is
            // given. Otherwise the protobuf status enum number and the error's message are used.
            int status = 500;
            String message = "load board failed from server.";
            if (error != null) {
                status = error.getStatus().getNumber();
                message = error.getMessage();
            }

            this.listener.fail(status, message);
        }

    }

}
