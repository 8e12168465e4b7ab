package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.model.BoardComment;
import com.belrazo.proto.model.BoardEntry;
import com.belrazo.proto.BoardInfo;
import com.belrazo.proto.BoardPage;
import com.belrazo.proto.BoardPageGroup;
import com.belrazo.proto.model.ClientRequest;
import com.belrazo.proto.model.ClientRequestParamType;
import com.belrazo.proto.model.ClientRequestType;
import com.belrazo.proto.FileInfo;
import com.belrazo.proto.model.PageRef;
import com.belrazo.proto.model.RequestParam;
import com.belrazo.proto.model.Response;
import com.belrazo.proto.model.SequenceItem;
import com.belrazo.proto.UserBoard;
import com.belrazo.proto.UserInfo;
import com.belrazo.proto.UserSelection;

/**
 * Session-level cache for one board. Lookups read from the loaded board snapshot or from the
 * concurrent maps below, and upload callbacks are routed to observers keyed by client UUID.
 * Request methods return 400 when boardId or client is missing and 10002 while requests are still
 * queued.
 */
public class BinderCache extends BinderSession {
    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);

    protected AccountListener listener = null;
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<>();
    /**
     * Keyed by page client UUID and reached from upload progress callbacks.
     */
    private ConcurrentHashMap<String, BasePage> commentsByKey = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BaseTodoManager> feedObservers = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, BoardObject> entitiesById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Object, Object> objectMap = new ConcurrentHashMap<>();
    /**
     * Keyed by resource client UUID. Each value maps "tag" to the uploaded FileInfo.
     */
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingConversionTags = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, CommentResource> attachmentsByName = new ConcurrentHashMap<>();
    /**
     * Keyed by resource client UUID for rollback progress, and by title key when a feed is
     * processed.
     */
    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> annotationsById = new ConcurrentHashMap<>();

    @Override
    public FileInfo findCoverResource(FeedItem feed) {
        FileInfo resource;
        if (board != null && board.getBoardInfo() != null) {
            resource = feed.getResource();
            // A resource with an empty path counts as absent, and the page's own resource is used
            // instead.
            if (resource == null || resource != null && StringUtils.isEmpty(resource.getPath())) {
                PageItem page = feed.getPage();
                if (page == null) {
                    resource = null;
                } else if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                    if (!page.getBoardPage().hasBackgroundSequence()) {
                        resource = null;
                    } else if (page.getBoardPage().getBackgroundSequence() == 0L) {
                        resource = null;
                    } else {
                        resource = findResourceById(page.getBoardPage().getResourcesList(),
                                page.getBoardPage().getBackgroundSequence());
                    }
                } else if (!page.hasOriginalResource()) {
                    resource = null;
                } else if (page.getOriginalResourceSequence() == 0L) {
                    resource = null;
                } else {
                    resource = findResourceById(board.getBoardInfo().getResourcesList(),
                            page.getOriginalResourceSequence());
                }
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Sends a single-resource update, marked deleted, to the feed's source board. Returns 500 when
     * the feed lacks a board id or a resource with a nonzero sequence.
     */
    public int copyFeedResource(FeedItem feed) {
        int result = 500;
        if (boardId != null && client != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String sourceBoardId = feed.getBoardId();
                if (sourceBoardId != null && (sourceBoardId == null || !StringUtils.isEmpty(sourceBoardId))) {
                    FileInfo resource = feed.getResource();
                    if (resource != null && (sourceBoardId == null || resource.getSequence() != 0L)) {
                        BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
                        boardBuilder.setId(sourceBoardId);
                        FileInfo.Builder resourceBuilder = FileInfo.newBuilder();
                        resourceBuilder.setSequence(resource.getSequence());
                        resourceBuilder.setDeleted(true);
                        boardBuilder.addResources(resourceBuilder.build());
                        result = client.getBoardRequests().updateResource(boardBuilder.build(), isSyncing());
                    } else {
                        LOG.error("no resource found in source feed");
                    }
                } else {
                    LOG.error("no board id found in source feed");
                }
            }
        } else {
            result = 400;
        }
        return result;
    }

    @Override
    public FileInfo findBinder(long sequence) {
        return null;
    }

    @Override
    public FileInfo findMeet(long resourceSequence, long pageSequence) {
        FileInfo resource = null;
        if (resourceSequence != 0L && pageSequence != 0L) {
            // Deleted pages come back null here, so their resources are never found.
            PageItem page = getHandleById(pageSequence);
            if (page != null && page.getBoardPage() != null) {
                resource = OfflineMerger.findBySequenceOrScan(page.getBoardPage().getResourcesList(), resourceSequence);
            }
        }
        return resource;
    }

    @Override
    public PageGroupItem findMeetItem(long sequence) {
        if (board != null && board.getBoardInfo() != null) {
            // Returns the first non-deleted entry with this sequence. An entry whose reference
            // fails to parse is skipped and the scan continues.
            for (BoardEntry entry : board.getBoardInfo().getEntriesList()) {
                if (!entry.isDeleted() && sequence == entry.getSequence()) {
                    PageRef pageRef = PageNode.parsePageRef(entry.getReference());
                    if (pageRef != null) {
                        return getPageGroupById(pageRef.getSequence());
                    }
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public List<PageGroupItem> fetchRecordsByIds(List<Long> sequences) {
        List<PageGroupItem> records;
        if (board != null && board.getBoardInfo() != null) {
            records = new ArrayList<>();
            // The set gives constant-time membership and merges duplicate ids. Results follow
            // board entry order, not input order, and unresolved records are dropped.
            Set<Long> sequenceSet = new HashSet<>();
            for (Long sequence : sequences) {
                sequenceSet.add(sequence);
            }
            for (BoardEntry entry : board.getBoardInfo().getEntriesList()) {
                if (!entry.isDeleted() && sequenceSet.contains(entry.getSequence())) {
                    PageRef pageRef = PageNode.parsePageRef(entry.getReference());
                    if (pageRef != null) {
                        PageGroupItem record = getPageGroupById(pageRef.getSequence());
                        if (record != null) {
                            records.add(record);
                        }
                    }
                }
            }
        } else {
            records = null;
        }
        return records;
    }

    @Override
    public PageItem resolveHandle(Object key) {
        PageItem page = null;
        if (key != null) {
            // Only Long and String keys resolve, so an Integer key returns null. Unlike
            // getHandleById, deleted pages are not filtered here.
            if (key instanceof Long) {
                page = getPageById(((Long) key).longValue());
            } else if (key instanceof String) {
                page = getHandleByName((String) key);
            }
        }
        return page;
    }

    @Override
    public PageGroupItem findRecord(Object key) {
        PageGroupItem record = null;
        if (key != null) {
            if (key instanceof Long) {
                record = getPageGroupById(((Long) key).longValue());
            } else if (key instanceof String) {
                record = getRecordByName((String) key);
            }
        }
        return record;
    }

    @Override
    public PageItem createPageFromResource(long sequence, String clientUuid) {
        PageItem page = null;
        if (board != null && board.getBoardInfo() != null) {
            // A sequence of 0 means the page has none, so it is looked up by client UUID instead.
            // Each call builds a new PageItem.
            if (sequence == 0L) {
                BoardPage pageData = findPageByKey(board.getBoardInfo().getPagesList(), clientUuid);
                if (pageData != null) {
                    page = new PageItem(client);
                    page.attachTo(this);
                    page.load(pageData, getBoardId());
                }
            } else {
                BoardPage pageData = findPageBySequence(board.getBoardInfo().getPagesList(), sequence);
                if (pageData != null) {
                    page = new PageItem(client);
                    page.attachTo(this);
                    page.load(pageData, getBoardId());
                }
            }
        }
        return page;
    }

    @Override
    public CommentResource createItemFromResource(long sequence, String clientUuid) {
        CommentResource comment = null;
        if (board != null && board.getBoardInfo() != null) {
            // Same rule as pages: a sequence of 0 falls back to lookup by client UUID.
            if (sequence == 0L) {
                BoardComment commentData = findCommentByKey(board.getBoardInfo().getCommentsList(), clientUuid);
                if (commentData != null) {
                    comment = new CommentResource(client);
                    comment.attachTo(this, this);
                    comment.load(commentData, getBoardId(), 0L);
                }
            } else {
                BoardComment commentData = findCommentBySequence(board.getBoardInfo().getCommentsList(), sequence);
                if (commentData != null) {
                    comment = new CommentResource(client);
                    comment.attachTo(this, this);
                    comment.load(commentData, getBoardId(), 0L);
                }
            }
        }
        return comment;
    }

    @Override
    public FileInfo getResourceById(long sequence) {
        FileInfo resource;
        if (board != null && board.getBoardInfo() != null) {
            resource = findResourceById(board.getBoardInfo().getResourcesList(), sequence);
            if (resource == null) {
                resource = null;
            }
        } else {
            resource = null;
        }
        return resource;
    }

    @Override
    public int countPagesForSource(FeedItem feed) {
        int count = 0;
        // Counts only for the listed feed types, and only when the feed's own board carries pages.
        // Only the first page is resolved.
        if (feed != null && feed.getFeedObject() != null && feed.getFeedObject().hasBoard()
                && feed.getFeedObject().getBoard().getPagesCount() != 0 && board != null && board.getBoardInfo() != null
                && (feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_COMMENT
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_UPDATE
                || feed.getFeedType() == BinderTypes.FeedType.FEED_EMAIL_RECEIVE)) {
            BoardPage feedPage = feed.getFeedObject().getBoard().getPages(0);
            long sequence = feedPage.getSequence();
            if (sequence == 0L) {
                String clientUuid = feedPage.getClientUuid();
                BoardPage pageData = findPageByKey(board.getBoardInfo().getPagesList(), clientUuid);
                if (pageData != null) {
                    PageItem page = new PageItem(client);
                    page.attachTo(this);
                    page.load(pageData, boardId);
                    count = page.getPageCount();
                }
            } else {
                BoardPage pageData = findPageBySequence(board.getBoardInfo().getPagesList(), sequence);
                if (pageData != null) {
                    PageItem page = new PageItem(client);
                    page.attachTo(this);
                    page.load(pageData, boardId);
                    count = page.getPageCount();
                }
            }
        }
        return count;
    }

    @Override
    public PageItem getHandleById(long sequence) {
        PageItem page = getPageById(sequence);
        return page != null && page.isDeleted() ? null : page;
    }

    @Override
    public PageGroupItem getRecordById(long sequence) {
        PageGroupItem record = getPageGroupById(sequence);
        return record != null && record.isDeleted() ? null : record;
    }

    @Override
    public PageGroupItem findItemByLinkedId(long sequence) {
        PageGroupItem record = null;
        if (sequence != 0L) {
            // A linear scan. A sequence of 0 returns null without scanning. A record matches on
            // either its group's or its page's linked sequence. If several match, map iteration
            // order decides which is returned.
            Iterator<PageGroupItem> iterator = pageGroupsById.values().iterator();
            while (iterator.hasNext()) {
                record = iterator.next();
                if (record.getGroupData() != null && record.getGroupData().hasLinkedSequence()
                        && record.getGroupData().getLinkedSequence() == sequence
                        || record.getBoardPage() != null && record.getBoardPage().hasLinkedSequence()
                        && record.getBoardPage().getLinkedSequence() == sequence) {
                    return record;
                }
            }
            record = null;
            return record;
        }
        return record;
    }

    @Override
    public SequenceItem findBoardById(long sequence) {
        // Sequences of 0 or below never match.
        return board != null && board.getBoardInfo() != null && sequence > 0L
                ? OfflineMerger.findBySequence(board.getBoardInfo().getSequenceItemsList(), sequence) : null;
    }

    @Override
    public BoardObject findEntityByKey(String key) {
        if (!StringUtils.isEmpty(key)) {
            // A linear scan returning the first entity whose reference key equals the key. An
            // empty key returns null.
            Iterator<BoardObject> iterator = entitiesById.values().iterator();
            BoardObject entity;
            do {
                if (!iterator.hasNext()) {
                    return null;
                }
                entity = iterator.next();
            } while (!entity.hasReference() || !entity.getReferenceKey().equals(key));
            return entity;
        }
        return null;
    }

    /**
     * Does nothing without a listener.
     */
    public void forwardPageEvent(String first, String second, String third, FeedItem feed) {
        if (listener != null) {
            listener.onPageEvent(first, second, third, feed);
        }
    }

    @Override
    public void onRequestAcked(ClientRequest request, long uploaded, long total) {
        if (request.hasObject()) {
            BoardInfo boardInfo = request.getObject().getBoard();
            // Only single-page requests report progress. The per-page listener in commentsByKey is
            // reached only when the account listener is also set.
            if (boardInfo != null && boardInfo.getPagesCount() == 1) {
                PageItem page = getHandleByName(boardInfo.getPages(0).getClientUuid());
                if (page != null && listener != null) {
                    listener.onPageUploadProgress(page, uploaded, total);
                    BasePage pageListener = commentsByKey.get(page.getClientUuid());
                    if (pageListener != null) {
                        pageListener.onUploadProgress(page, uploaded, total);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestRolledBack(ClientRequest request, long uploaded, long total) {
        if (request.hasObject()) {
            BoardInfo boardInfo = request.getObject().getBoard();
            if (boardInfo != null) {
                if (boardInfo.getResourcesCount() == 1) {
                    String clientUuid = boardInfo.getResources(0).getClientUuid();
                    if (!StringUtils.isEmpty(clientUuid)) {
                        FeedItem feed = annotationsByUuid.get(clientUuid);
                        if (feed != null) {
                            // -1 / -1 marks the end of the transfer
                            if (uploaded == -1L && total == -1L) {
                                notifyItemCompleted(feed);
                            } else {
                                // Reports a percentage from 0 to 100. For example, 512 of 2048
                                // bytes gives 25.0. This is float division, so a total of 0 yields
                                // Infinity or NaN instead of throwing.
                                notifyRatio(feed, uploaded * 100.0F / total);
                            }
                        }
                    }
                } else if (boardInfo.getTodosCount() == 1) {
                    String todoKey = boardInfo.getTodos(0).getClientUuid();
                    if (StringUtils.isNotEmpty(todoKey) && boardInfo.getTodos(0).getSelectionsCount() == 1) {
                        BaseTodoManager todoManager = feedObservers.get(todoKey);
                        UserSelection selection = boardInfo.getTodos(0).getSelections(0);
                        if (todoManager != null && selection != null) {
                            if (uploaded == -1L && total == -1L) {
                                todoManager.onUploadFinished(selection.getSequence());
                            } else {
                                // Unlike the resource branch above, this passes a fraction from 0
                                // to 1. For example, 512 of 2048 gives 0.25. A total of 0 gives
                                // Infinity or NaN.
                                float progress = uploaded * 1.0F / total;
                                todoManager.onUploadProgress(selection.getSequence(), progress);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestResult(ClientRequest request, Response response) {
        // Assumes the upload request carries at least one page, because getPages(0) throws on an
        // empty list.
        if (request.getType() == ClientRequestType.BOARD_REQUEST_UPLOAD_PAGE) {
            PageItem page = getHandleByName(request.getObject().getBoard().getPages(0).getClientUuid());
            if (page != null && listener != null) {
                listener.onPageUploaded(page);
            }
        } else if (request.getType() == ClientRequestType.BOARD_REQUEST_UPLOAD_COMMENT) {
            if (request.hasObject() && request.getObject().hasBoard()
                    && request.getObject().getBoard().getCommentsCount() == 1 && listener != null) {
                // The comment is built from the response, not the request, so the response must
                // carry at least one comment.
                BoardComment commentData = response.getObject().getBoard().getComments(0);
                CommentResource comment = new CommentResource(client);
                comment.load(commentData, boardId, 0L);
                listener.onCommentUploaded(comment);
            }
        } else if (request.getType() == ClientRequestType.BOARD_REQUEST_UPLOAD_RESOURCE && request.hasObject()
                && request.getObject().hasBoard() && request.getObject().getBoard().getResourcesCount() == 1) {
            FileInfo resource = request.getObject().getBoard().getResources(0);
            String clientUuid = resource.getClientUuid();
            HashMap<String, Object> tags = new HashMap<>();
            tags.put("tag", resource);
            // Keyed by the resource's client UUID. A second upload with the same UUID replaces the
            // earlier entry.
            pendingConversionTags.put(clientUuid, tags);
            if (request.getObject().getBoard().getTodosCount() == 1) {
                String todoKey = request.getObject().getBoard().getTodos(0).getClientUuid();
                if (StringUtils.isNotEmpty(todoKey) && request.getObject().getBoard().getTodos(0).getSelectionsCount() == 1) {
                    BaseTodoManager todoManager = feedObservers.get(todoKey);
                    UserSelection selection = request.getObject().getBoard().getTodos(0).getSelections(0);
                    if (todoManager != null && selection != null) {
                        todoManager.onUploadSubmitted(selection.getSequence());
                    }
                }
            }
            // The board cover is refreshed only when some param names the resource type and has
            // the value "cover". The first match ends the scan.
            if (request.getParamsCount() > 0) {
                Iterator<RequestParam> iterator = request.getParamsList().iterator();
                boolean isCover;
                while (true) {
                    if (!iterator.hasNext()) {
                        isCover = false;
                        break;
                    }
                    RequestParam param = iterator.next();
                    if (param.getName().equals(ClientRequestParamType.RESOURCE_REQUEST_RESOURCE_TYPE.name())
                            && param.getValue().equals("cover")) {
                        isCover = true;
                        break;
                    }
                }
                if (isCover) {
                    client.getBoardManager().refreshCover(boardId);
                }
                // This return and falling through both end the method, so code added after this
                // block is skipped only when params exist.
                return;
            }
        }
    }

    @Override
    public void processFeedEvent(FeedItem feed, boolean isCopy) {
        // Copy events skip the type switch but still notify the listener and clear pending
        // tracking below.
        if (isCopy) {
            copyFeedResource(feed);
        } else {
            BinderTypes.FeedType feedType = feed.getFeedType();
            if (feedType != null) {
                switch (feedType) {
                    case FEED_BOARD_COMMENT:
                        {
                            CommentResource comment = feed.getComment();
                            if (comment != null) {
                                deleteOfflineComment(comment);
                            }
                            break;
                        }
                    case FEED_PAGES_CREATE_WITH_ANNOTATION:
                    case FEED_PAGES_ANNOTATION:
                    case FEED_PAGES_UPDATE:
                    case FEED_PAGES_COMMENT:
                    case FEED_PAGES_CREATE:
                        {
                            List<PageItem> pages = feed.getPages();
                            if (pages != null) {
                                // The set collapses records shared by several pages, so
                                // countRecords sees each record once. Its order follows the
                                // HashSet, not the page order.
                                Set<PageGroupItem> records = new HashSet<>();
                                for (PageItem page : pages) {
                                    PageGroupItem record = findRecordByHandle(page);
                                    if (record != null) {
                                        records.add(record);
                                    }
                                }
                                if (records.size() > 0) {
                                    List<PageGroupItem> recordList = new ArrayList<>();
                                    for (PageGroupItem record : records) {
                                        recordList.add(record);
                                    }
                                    countRecords(recordList);
                                }
                            }
                            break;
                        }
                    case FEED_EMAIL_RECEIVE:
                        {
                            List<PageItem> pages = feed.getPages();
                            if (pages != null) {
                                addHandles(pages);
                            }
                            CommentResource comment = feed.getComment();
                            if (comment != null) {
                                deleteOfflineComment(comment);
                            }
                            break;
                        }
                    default:
                        break;
                }
            }
        }
        // The listener runs before the feed is dropped from pending tracking.
        if (listener != null) {
            listener.onFeedProcessed(feed);
        }
        // The title key takes priority. The feed sequence is used only when the key is empty and
        // the sequence is positive, so a feed with neither stays in both maps.
        synchronized (annotationsByUuid) {
            String key = getItemTitle((Object) feed);
            if (!StringUtils.isEmpty(key)) {
                annotationsByUuid.remove(key);
            } else if (feed.getFeedSequence() > 0L) {
                annotationsById.remove(Long.valueOf(feed.getFeedSequence()));
            }
        }
    }

    public List<CommentResource> getSortedComments() {
        List<CommentResource> comments = new ArrayList<>();
        for (CommentResource comment : attachmentsByName.values()) {
            if (comment != null) {
                comments.add(comment);
            }
        }
        // Sorts a fresh copy, so the map is not reordered.
        Collections.sort(comments, new AdTimeComparator(this));
        return comments;
    }

    @Override
    public int addMixed(List<PageItem> pages, List<PageGroupItem> records, BoardState target, PageItem anchor,
            boolean keepSource) {
        int result;
        if (boardId != null && client != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String pageGroup;
                String afterSequence;
                // With an anchor, the copy goes after the page preceding it, in the anchor's
                // group. An index of 0 or below sends a null afterSequence.
                if (anchor != null && anchor.getBoardPage() != null) {
                    pageGroup = anchor.getBoardPage().getPageGroup();
                    int index = getPageIndex(anchor.getClientUuid());
                    afterSequence = index > 0 ? String.valueOf(getSequenceAt(index - 1)) : null;
                } else {
                    // Without an anchor, the position comes from roundUpToHundred and no page
                    // group is set.
                    afterSequence = roundUpToHundred();
                    pageGroup = null;
                }
                BoardInfo.Builder sourceBuilder = BoardInfo.newBuilder();
                sourceBuilder.setId(boardId);
                BoardInfo.Builder targetBuilder = BoardInfo.newBuilder();
                targetBuilder.setId(target.getBoardId());
                // Both lists must be non-null, because size() is called on them directly.
                if (pages.size() > 0) {
                    for (PageItem page : pages) {
                        // Page groups are not copied as pages. Groups are sent through the records
                        // list as page references.
                        if (page.isPageGroup() && page instanceof PageGroupItem) {
                            continue;
                        }
                        BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                        pageBuilder.setSequence(getPageSequence(page));
                        targetBuilder.addPages(pageBuilder.build());
                    }
                }
                if (records.size() > 0) {
                    for (PageGroupItem record : records) {
                        PageRef.Builder refBuilder = PageRef.newBuilder();
                        refBuilder.setClientUuid(record.getGroupKey());
                        refBuilder.setSequence(record.getGroupSequence());
                        targetBuilder.addPageReferences(refBuilder.build());
                    }
                }
                UserBoard.Builder userBoardBuilder = UserBoard.newBuilder();
                userBoardBuilder.setBoard(targetBuilder.build());
                UserInfo.Builder userBuilder = UserInfo.newBuilder();
                userBuilder.addBoards(userBoardBuilder.build());
                result = client.getBoardRequests().copyPages(userBuilder.build(), sourceBuilder.build(), keepSource,
                        afterSequence, pageGroup, this, "COPYPAGE");
            }
        } else {
            result = 400;
        }
        return result;
    }

    @Override
    public int addHandles(List<PageItem> pages) {
        int result = 400;
        // A null or empty list, or a missing board id or client, returns 400 without sending
        // anything.
        if (pages != null && pages.size() != 0 && boardId != null && client != null) {
            BoardInfo.Builder boardBuilder = BoardInfo.newBuilder();
            boardBuilder.setId(boardId);
            List<RequestParam> params = new ArrayList<>();
            boolean updateCover = false;
            for (PageItem page : pages) {
                // Each group goes out as its own updatePageGroup request at once, before the
                // batched page update. Groups with an empty UUID are skipped.
                if (page.isPageGroup()) {
                    BoardInfo.Builder groupBoardBuilder = BoardInfo.newBuilder();
                    groupBoardBuilder.setId(boardId);
                    String groupUuid = page.getGroupUuid();
                    if (!StringUtils.isEmpty(groupUuid)) {
                        PageRef.Builder refBuilder = PageRef.newBuilder();
                        refBuilder.setClientUuid(groupUuid);
                        refBuilder.setDeleted(true);
                        groupBoardBuilder.addPageReferences(refBuilder.build());
                        // A cover update is requested only when a removed group is the board's
                        // first page.
                        if (isFirstPage(page)) {
                            updateCover = true;
                        }
                        client.getBoardRequests().updatePageGroup(groupBoardBuilder.build());
                    }
                    continue;
                }
                BoardPage.Builder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setSequence(page.getSequence());
                pageBuilder.setClientUuid(page.getClientUuid());
                pageBuilder.setDeleted(true);
                boardBuilder.addPages(pageBuilder.build());
            }
            // Push notifications are turned off for requests sent while syncing.
            if (isSyncing()) {
                RequestParam.Builder paramBuilder = RequestParam.newBuilder();
                paramBuilder.setName(ClientRequestParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                params.add(paramBuilder.build());
            }
            if (updateCover) {
                RequestParam.Builder paramBuilder = RequestParam.newBuilder();
                paramBuilder.setName(ClientRequestParamType.BOARD_REQUEST_UPDATE_COVER);
                params.add(paramBuilder.build());
            }
            // This is sent even when every entry was a group, so the page list may be empty.
            result = client.getBoardRequests().updatePages(boardBuilder.build(), params);
        }
        return result;
    }

    @Override
    public int addNodeTo(FeedItem feed, PageNode node, BoardState target) {
        int result = 500;
        if (boardId != null && client != null && feed != null && target != null) {
            if (hasQueuedRequests()) {
                result = 10002;
            } else {
                String sourceBoardId = feed.getBoardId();
                if (StringUtils.isEmpty(sourceBoardId)) {
                    LOG.error("no board id found in source feed!");
                } else {
                    FileInfo resource = feed.getResource();
                    // The source resource must have a nonzero sequence. Otherwise nothing is sent
                    // and 500 is returned.
                    if (resource != null && (resource == null || resource.getSequence() != 0L)) {
                        UserInfo.Builder userBuilder = UserInfo.newBuilder();
                        // The copy is requested on behalf of the current session user.
                        userBuilder.setId(client.getUserSession().getUserId());
                        BoardInfo.Builder sourceBuilder = BoardInfo.newBuilder();
                        sourceBuilder.setId(sourceBoardId);
                        FileInfo.Builder resourceBuilder = FileInfo.newBuilder();
                        resourceBuilder.setSequence(resource.getSequence());
                        sourceBuilder.addResources(resourceBuilder.build());
                        UserBoard.Builder userBoardBuilder = UserBoard.newBuilder();
                        userBoardBuilder.setBoard(sourceBuilder.build());
                        userBuilder.addBoards(userBoardBuilder.build());
                        BoardInfo.Builder targetBuilder = BoardInfo.newBuilder();
                        targetBuilder.setId(target.getBoardId());
                        if (node != null) {
                            BoardPageGroup.Builder groupBuilder = BoardPageGroup.newBuilder();
                            // The sequence is set only when positive, while the name is always
                            // set.
                            if (node.getSequence() > 0L) {
                                groupBuilder.setSequence(node.getSequence());
                            }
                            groupBuilder.setName(node.getName());
                            targetBuilder.addPageGroups(buildParentChain(node, groupBuilder).build());
                        }
                        result = client.getBoardRequests().copyResource(targetBuilder.build(), userBuilder.build(),
                                this, "COPYRESOURCE");
                    } else {
                        LOG.error("no resource found in source feed");
                    }
                }
            }
        } else {
            result = 400;
        }
        return result;
    }
}
