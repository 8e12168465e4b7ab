package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.model.BoardAccessType;
import com.belrazo.proto.BoardInfo;
import com.belrazo.proto.model.BoardPage;
import com.belrazo.proto.BoardPageGroup;
import com.belrazo.proto.BoardTodo;
import com.belrazo.proto.model.Comment;
import com.belrazo.proto.model.FeedMessage;
import com.belrazo.proto.FileInfo;
import com.belrazo.proto.GroupInfo;
import com.belrazo.proto.model.MemberRole;
import com.belrazo.proto.OfflineRequest;
import com.belrazo.proto.model.PageGroupRequest;
import com.belrazo.proto.model.ResourceType;
import com.belrazo.proto.model.Response;
import com.belrazo.proto.model.TextFormat;
import com.belrazo.proto.UserInfo;

public class BinderCache extends BinderSession {

    private static final Logger LOG = LoggerFactory.getLogger(BinderCache.class);

    protected AccountListener listener = null;

    protected ConcurrentHashMap<String, PageItem> pagesByUuid = new ConcurrentHashMap<String, PageItem>();
    private ConcurrentHashMap<String, PageGroupItem> pageGroupsById = new ConcurrentHashMap<String, PageGroupItem>();
    protected ConcurrentHashMap<Long, Member> boardsById = new ConcurrentHashMap<Long, Member>();
    private ConcurrentHashMap<String, BoardItem> attachmentsByKey = new ConcurrentHashMap<String, BoardItem>();
    private ConcurrentHashMap<Object, Object> cache = new ConcurrentHashMap<Object, Object>();
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingConversionTags = new ConcurrentHashMap<String, HashMap<String, Object>>();
    protected ConcurrentHashMap<String, CommentResource> attachmentsByName = new ConcurrentHashMap<String, CommentResource>();
    protected ConcurrentHashMap<String, FeedItem> annotationsByUuid = new ConcurrentHashMap<String, FeedItem>();
    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid = new ConcurrentHashMap<String, List<FeedItem>>();
    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey = new ConcurrentHashMap<String, PageGroupItem>();

    private boolean loaded = false;
    private boolean active = false;

    /**
     * Picks a number for a new page placed just before the given page, halfway between the numbers
     * at sequence - 1 and sequence. For example, neighbours 100 and 200 give "150.0". A missing
     * page, an unknown page or a neighbour numbered 0 falls back to roundUpToHundred().
     */
    public String pageNumberFor(PageItem page) {
        if (page == null) {
            return roundUpToHundred();
        }
        int sequence = indexOfPage(page.getPageUid());
        // A page at the front has no lower neighbour to average with.
        if (sequence == 0) {
            return defaultPageNumber();
        } else if (sequence == -1) {
            return roundUpToHundred();
        }
        float before = pageNumberAt(sequence - 1);
        float after = pageNumberAt(sequence);
        if (before == 0 || after == 0) {
            return roundUpToHundred();
        }
        float value = (before + after) / 2;
        // Zero is kept out of page numbers. For example, neighbours -100 and 100 average to 0, so
        // -50 is used instead.
        if (value == 0) {
            value = (before + 0) / 2;
        }
        // When before and after are adjacent floats, the midpoint rounds onto one of them and no
        // number fits between the two pages.
        if (value == after || value == before) {
            LOG.error("cannot find page number between " + before + " and " + after);
            return roundUpToHundred();
        }
        return String.valueOf(value);
    }

    /**
     * Gives a number below the first page, rounded to a hundred. The int cast truncates toward
     * zero: top 350 gives 200, top 150 or 100 gives 0, which becomes -100, and top -50 gives -100.
     */
    private String defaultPageNumber() {
        float top = pageNumberAt(0);
        float float_number = ((int) ((top - 100) / 100)) * 100;
        if (float_number == 0) {
            float_number -= 100;
        }
        return String.valueOf(float_number);
    }

    /**
     * Reports only items that are already in the local maps. Entries with an empty client uuid or
     * a non-positive sequence are skipped. The listener is still called, with empty lists, when
     * the response carries no board.
     */
    private void collectBoardPages(Response res, String clientUuid) {
        if (res == null || res.hasObject() == false) {
            return;
        }
        Vector<PageItem> pages = new Vector<PageItem>();
        Vector<FeedItem> annotations = new Vector<FeedItem>();
        Vector<BoardItem> comments = new Vector<BoardItem>();
        BoardInfo info = res.getObject().getBoard();
        if (info == null) {
            if (listener != null) {
                listener.onBoardItemsUpdated(annotations, pages, comments, getContext(), clientUuid);
            }
            return;
        }
        if (info.getPagesCount() > 0) {
            for (BoardPage pg : info.getPagesList()) {
                String pgId = pg.getClientUuid();
                if (pgId == null || pgId.length() <= 0) {
                    continue;
                }
                PageItem page = pagesByUuid.get(pgId);
                if (page != null) {
                    pages.add(page);
                }
            }
        }

        if (info.getFeedsCount() > 0) {
            for (FeedMessage msg : info.getFeedsList()) {
                long id = msg.getSequence();
                if (id > 0l) {
                    FeedItem annotation = annotationsByUuid.get(String.valueOf(id));
                    if (annotation != null)
                        annotations.add(annotation);
                }
            }
        }

        if (info.getTodosCount() > 0) {
            for (BoardTodo todo : info.getTodosList()) {
                String key = todo.getClientUuid();
                if (key != null && key.length() > 0) {
                    BoardItem item = attachmentsByKey.get(key);
                    if (item != null) {
                        comments.add(item);
                    }
                } else
                    continue;
            }
        }

        if (listener != null) {
            listener.onBoardItemsUpdated(annotations, pages, comments, getContext(), clientUuid);
        }
    }

    @Override
    public int search(String keyword) {

        // Only the first 100 results are requested.
        return runSearch(keyword, 0, 100);
    }

    public int runSearch(String keyword, int start, int size) {

        // Returns 500 without sending a request when there is no app or keyword.
        if (app == null || keyword == null) {
            return 500;
        }

        BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        //build boardInfo
        BoardInfo boardInfo = builder.build();

        return app.getBoardService().searchBoard(boardInfo, keyword, start, size, this, "SEARCH");
    }

    @Override
    public String getPageGroupKey(String clientUuid) {

        PageGroupItem group = getRecordByName(clientUuid);
        return group != null ? group.getPageGroupKey() : null;
    }

    @Override
    public PageItem mergeHandle(List<PageItem> pages, String name, PageItem beforePage, PageNode parent) {
        if (boardId == null || app == null) {
            return null;
        }
        String firstPageUid = null;
        for (PageItem page : pages) {
            if (page.isPageGroup()) {
                LOG.debug("cannot use CBoardPageGroup to create group");
                return null;
            }
            firstPageUid = (firstPageUid == null ? page.getPageUid() : firstPageUid);
        }
        int count = pages.size();
        // rank: 100, 200, 300, ...
        float seq = (int) (((pageNumberAt(pageCount() - 1) + 100) / 100)) * 100;
        float step = 100f;
        // append to last page if before page is nil
        if (beforePage != null && count > 0) {
            // idx: index of beforePage in rankedItems
            int idx = indexOfPage(beforePage.getPageUid());
            if (idx == 0) {
                // beforePage is the first page: number the new pages below it, 100 apart
                seq = (int) (((pageNumberAt(0) - 100) / 100)) * 100 - (count * 100f);
                step = 100;
            } else if (idx > 0) {
                float before = pageNumberAt(idx - 1);
                float after = pageNumberAt(idx);
                if (before < after) {
                    // Spreads the pages evenly inside the gap. For example, before 100, after 200
                    // and 3 pages gives step 25 and numbers 125, 150, 175.
                    step = (after - before) / (count + 1);
                    seq = before + step;
                } else if (before == after) {
                    // equal numbers: renumber the following pages to make room
                    step = (100 + before - before) / (count + 1);
                    seq = before + step;
                    after += 100;
                    // page number 0 is skipped
                    if (after == 0) {
                        after += 100;
                    }
                    BoardInfo.BoardInfoBuilder reqBoardBuilder = BoardInfo.newBuilder();
                    reqBoardBuilder.setId(boardId);
                    // Held for the whole loop so the index walk sees a stable size and order.
                    synchronized (rankedItems) {

                        for (int i = idx, size = rankedItems.size(); i < size; ++i) {
                            RankedItem item = rankedItems.get(i);
                            // Renumbering stops at the first page whose rank already clears the
                            // next free number.
                            if (item.getRank() >= after) {
                                break;
                            }
                            BoardPage.BoardPageBuilder reqBoardPageBuilder = BoardPage.newBuilder();
                            // The server sequence identifies the page when present; otherwise its
                            // client uuid does.
                            if (item.getId() > 0) {
                                reqBoardPageBuilder.setSequence(item.getId());
                            } else if (StringUtils.isNotEmpty(item.getName())) {
                                reqBoardPageBuilder.setClientUuid(item.getName());
                            }
                            reqBoardPageBuilder.setPageNumber(String.valueOf(after));
                            after += 100;
                            // page number 0 is skipped
                            if (after == 0) {
                                after += 100;
                            }
                            reqBoardBuilder.addPages(reqBoardPageBuilder.build());
                        }
                    }
                    // Renumbering is sent only if some page moved. A failure here returns before
                    // any group is created.
                    if (reqBoardBuilder.getPagesCount() > 0) {
                        if (app.getBoardService().updatePages(reqBoardBuilder.build()) != 10000) {
                            LOG.error("update remaining pages after " + before + " failed");
                            return null;
                        }
                    }
                } else {
                    LOG.error("cannot find page number between " + before + " and " + after);
                }
            }
        }

        // The group is identified by this fresh uuid. After creation it is read back from
        // pageGroupsById under the same key, and if it is not there the method returns null.
        String groupClientUuid = UUID.randomUUID().toString();
        String beforePageId = beforePage == null ? "" : beforePage.getPageUid();
        LOG.info("group clientUuid=" + groupClientUuid + ", firstPage clientUuid="
                + firstPageUid + ", beforePage clientUuid=%@" + beforePageId);
        PageGroupRequest.PageGroupRequestBuilder reqBuilder = PageGroupRequest.newBuilder();
        reqBuilder.setName(name);
        reqBuilder.setClientUuid(groupClientUuid);

        BoardInfo.BoardInfoBuilder binfoBuilder = BoardInfo.newBuilder();
        binfoBuilder.setId(boardId);
        // With a parent, the new group is sent nested under the chain of its ancestors rather than
        // as a top-level group.
        if (parent != null) {
            BoardPageGroup.BoardPageGroupBuilder subPageGroupBuilder = BoardPageGroup.newBuilder();
            subPageGroupBuilder.setId(parent.getPageId());
            subPageGroupBuilder.setTitle(parent.getTitle());

            // optional, for creating subpagegroup
            subPageGroupBuilder.addChildren(reqBuilder.build());

            binfoBuilder.addNestedPageGroups(buildParentChain(parent, subPageGroupBuilder).build());
        } else {
            binfoBuilder.addPageGroups(reqBuilder.build());
        }

        if (app.getBoardService().createPageGroup(binfoBuilder.build()) != 10000) {
            LOG.error("create pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        PageGroupItem group = getRecordByName(groupClientUuid);
        if (group == null) {
            LOG.error("create empty pagegroup failed, groupClientUuid=" + groupClientUuid);
            return null;
        }

        // An empty page list yields an empty group and no page update.
        if (count == 0) {
            return group;
        }

        // add pages to pagegroup
        BoardInfo.BoardInfoBuilder ibuilder = BoardInfo.newBuilder();
        ibuilder.setId(boardId);
        for (PageItem po : pages) {
            BoardPage.BoardPageBuilder pbuilder = BoardPage.newBuilder();
            pbuilder.setClientUuid(po.getPageUid());
            pbuilder.setSequence(po.getPageNumber());
            pbuilder.setPageGroupId(groupClientUuid);
            // Pages get consecutive numbers seq, seq + step, and so on, in list order.
            pbuilder.setPageNumber("" + seq);
            pbuilder.setOriginalSequence(0L);
            pbuilder.setOriginalClientUuid("");

            ibuilder.addPages(pbuilder.build());

            seq += step;
        }

        if (app.getBoardService().updatePages(ibuilder.build()) != 10000) {
            LOG.error("add pages to pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // This only logs pages whose group id differs after the update; the group is still
        // returned.
        for (PageItem po : pages) {
            if (po.getPageNote() != null && !po.getPageNote().equals(groupClientUuid)) {
                LOG.error("page group id not set correctly, sequence=" + po.getPageNumber() + ", clientUuid="
                        + po.getPageUid() + ", groupId=" + po.getPageNote());
            }
        }

        return group;
    }

    @Override
    public PageGroupItem getRecordByName(String pageGroupId) {
        if (pageGroupId == null) {
            return null;
        } else {
            return pageGroupsById.get(pageGroupId);
        }
    }

    @Override
    public int requestRecordingViewToken() {
        if (StringUtils.isEmpty(boardId)) {
            LOG.error("empty board id");
            return 500;
        }

        BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        FileInfo.FileInfoBuilder fbuilder = FileInfo.newBuilder();
        fbuilder.setType(ResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO);
        builder.addResources(fbuilder.build());

        return app.getBoardService().requestViewToken(builder.build(), this, "RECORDINGVIEWTOKEN");
    }

    @Override
    public FeedItem createNodeFrom(FeedMessage msg) {
        // Deleted messages never map to a cached annotation.
        if (msg == null || (msg.isDeleted() == true)) {
            return null;
        }
        FeedItem annotation = null;
        long id = msg.getSequence();
        // Uses the server sequence when it is positive, otherwise the key from keyOf(msg).
        if (id > 0l) {
            String key = String.valueOf(id);
            annotation = annotationsByUuid.get(key);
        } else {
            String txid = keyOf(msg);
            if (!StringUtils.isEmpty(txid)) {
                annotation = annotationsByUuid.get(txid);
            }
        }
        return annotation;
    }

    @Override
    public FeedItem getNodeById(long id) {
        FeedItem annotation = null;
        if (id > 0l) {
            String key = String.valueOf(id);
            annotation = annotationsByUuid.get(key);
        }

        return annotation;
    }

    @Override
    public String getOwnerId() {
        if (currentBoard == null || currentBoard.getBoard() == null) {
            return null;
        }
        return currentBoard.getBoard().getDescription();
    }

    @Override
    public int countByName(String ownerId) {
        int result = 10000;
        if (ownerId == null) {
            ownerId = "";
        }

        if (boardId != null && app != null) {
            String oldOwnerId = getOwnerId();
            // No request is sent when the description already holds this non-empty value.
            if (StringUtils.isNotEmpty(oldOwnerId) && oldOwnerId.equals(ownerId)) {
                return result;
            }
            BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
            builder.setId(boardId);
            builder.setDescription(ownerId);

            result = app.getBoardService().updateBoard(builder.build());
            // Success is logged as an error if the cached description still differs afterwards,
            // but 10000 is still returned.
            if (result == 10000) {
                String newOwnerId = getOwnerId();
                if (newOwnerId != null) {
                    if (!newOwnerId.equals(ownerId)) {
                        LOG.error("description not updated");
                    }
                }
            } else {
                LOG.error("update board failed, result=" + result);
            }
        } else {
            result = 400;
        }
        return result;

    }

    @Override
    public int countBinders(BoardItem todo) {
        if (todo == null || StringUtils.isEmpty(todo.getSubtitle())) {
            return 0;
        }
        int count = 0;
        List<FeedItem> annotations = annotationListsByUuid.get(todo.getSubtitle());
        if (annotations == null || annotations.size() == 0) {
            return count;
        }

        for (FeedItem item : annotations) {
            BinderTypes.FeedType type = item.getFeedType();

            if (type == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
                continue;
            }
            if (type == BinderTypes.FeedType.FEED_TODO_COMMENT) {
                CommentResource comment = item.getFirstBoardItem();
                if (comment != null && !comment.isPending()) {
                    count++;
                } else {
                    continue;
                }
            } else {
                count++;
            }
        }
        return count;
    }

    private int syncGroupPages(PageGroupItem group) {
        int count = 0;
        List<PageItem> pages = listHandlesFor(group);

        if (pages != null && pages.size() == 0) {
            group.setCoverPage((BoardPage) null, boardId);
        } else {
            PageItem item = pages.get(0);
            BoardPage first = item.getPage();
            group.setCoverPage(first, boardId);
            count = pages.size();
        }

        return count;
    }

    @Override
    public PageGroupItem findRecordByHandle(PageItem item) {

        if (!loaded || item == null || item.getPageUid() == null) {
            // not enough info
            return null;
        }
        PageGroupItem group = null;
        if (!StringUtils.isEmpty(item.getPageNote())) {
            group = pageGroupsById.get(item.getPageNote());
        } else {
            String itemId = item.getPageUid();
            group = pageGroupsById.get(itemId);
        }
        if (group == null) {
            group = pageGroupsByKey.get(item.getPageUid());
        }

        return group;
    }

    private PageGroupItem findGroupOfPage(BoardPage page) {
        PageGroupItem group = null;

        // Same lookup order as findRecordByHandle, but from a BoardPage.
        if (!loaded) {
            // not enough info
            return null;
        }

        if (!StringUtils.isEmpty(page.getPageGroupId())) {
            group = pageGroupsById.get(page.getPageGroupId());
        } else {
            String id = page.getClientUuid();
            group = pageGroupsById.get(id);
        }

        if (group == null) {
            group = pageGroupsByKey.get(page.getClientUuid());
        }

        return group;
    }

    @Override
    public List<PageItem> listHandlesFor(PageItem group) {
        List<PageItem> items = null;
        if (group == null) {
            return items;
        }

        items = new ArrayList<PageItem>();
        if (!group.isPageGroup() || !(group instanceof PageGroupItem)) {
            return items;
        }

        PageGroupItem pageGroup = (PageGroupItem) group;
        // It's possible that this group only list one page
        if (pageGroup.isGroupOverlay()) {
            String uid = pageGroup.getPageUid();
            if (StringUtils.isNotEmpty(uid)) {
                PageItem item = pagesByUuid.get(uid);
                // only a page that is not in a page group
                if (item != null && StringUtils.isEmpty(item.getPageNote())) {
                    items.add(item);
                }
            }
            return items;
        }

        // Pages are returned in display order, filtered by matchesTask.
        int count = pageCount();
        for (int i = 0; i < count; i++) {
            String itemId = pageUidAt(i);
            if (!StringUtils.isEmpty(itemId)) {
                PageItem item = pagesByUuid.get(itemId);
                if (item != null) {
                    if (matchesTask(item, pageGroup)) {
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    public boolean hasCurrentUserBoard() {
        // True if any cached member has the current user's id.
        String creatorId = app.getCurrentUser().getUserId();
        if (!StringUtils.isEmpty(creatorId)) {
            Iterator<Long> it = boardsById.keySet().iterator();
            while (it.hasNext()) {
                Long boardId = it.next();

                Member m = boardsById.get(boardId);
                if (!StringUtils.isEmpty(m.getUserId()) && m.getUserId().equals(creatorId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        String creatorId = app.getCurrentUser().getUserId();
        boolean busy = (!StringUtils.isEmpty(creatorId)) && (!hasCurrentUserBoard())
                && getAccessLevel() == BinderTypes.AccessLevel.BOARD_OWNER ? true : false;
        return busy;
    }

    @Override
    public int setSortOrder(BinderTypes.AccessLevel sortOrder) {
        if (boardId == null || app == null) {
            return 400;
        }
        String groupId = app.getCurrentUser().getUserId();
        if (StringUtils.isEmpty(groupId)) {
            return 400;
        }

        BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
        builder.setId(boardId);

        GroupInfo.GroupInfoBuilder ginfoBuilder = GroupInfo.newBuilder();
        ginfoBuilder.setId(groupId);

        MemberRole.MemberRoleBuilder mbuilder = MemberRole.newBuilder();
        mbuilder.setGroup(ginfoBuilder.build());
        mbuilder.setAccessType(BoardAccessType.valueOf(sortOrder.name()));

        builder.addMembers(mbuilder.build());

        //build boardInfo
        BoardInfo boardInfo = builder.build();

        return app.getBoardService().updateMembers(boardInfo, (String) null, this, "BOARDMEMBER");
    }

    @Override
    public void onRequestCompleted(Object userObject, String notifyCenter, String name,
                             OfflineRequest req, Response res) {
        String commentId = res.getId();
        // Only HashMap user objects carrying a "type" entry are handled; all other completions are
        // ignored.
        if (userObject instanceof HashMap) {
            HashMap map = (HashMap) userObject;
            Object typeObj = map.get("type");
            if (typeObj != null) {
                if (((String) typeObj).equals("ServerConvert")) {
                    Object tag = map.get("tag");
                    // A non-empty response id means the conversion started. The map is stored
                    // under that id before dispatchConversionStatus() runs, so later status
                    // updates can find the tag.
                    if (!StringUtils.isEmpty(commentId)) {
                        if (listener != null)
                            listener.onConvertStarted(tag);
                        pendingConversionTags.put(commentId, map);
                        dispatchConversionStatus();
                    } else {
                        if (listener != null)
                            listener.onConvertFailed(tag);
                    }
                } else if (((String) typeObj).equals("UPLOADRECORDING")) {
                    Object tag = map.get("tag");
                    if (!StringUtils.isEmpty(commentId)) {
                        if (listener != null)
                            listener.onRecordingUploaded(tag);
                    } else {
                        if (listener != null)
                            listener.onRecordingUploadFailed(tag);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestUpdated(Object userObject, String notifyCenter, OfflineRequest req, Response res) {
    }

    @Override
    public CommentResource createComment(String number, String text, long time, String uuid) {
        return createOfflineComment(number, null, text, time, uuid);
    }

    /**
     * Creates a comment through the service and returns the cached copy keyed by its client uuid.
     * Returns null if there is no board or app, if the call fails, or if the cache has no entry
     * afterwards.
     */
    public CommentResource createOfflineComment(String file, String richText,
                                                String text, long pageNumber, String commentUuid) {
        CommentResource comment = null;

        if (boardId == null || app == null) {
            return comment;
        }
        // A missing uuid is replaced so the created comment can still be found in
        // attachmentsByName.
        if (StringUtils.isEmpty(commentUuid)) {
            commentUuid = java.util.UUID.randomUUID().toString();
        }

        UserInfo.UserInfoBuilder userBuilder = UserInfo.newBuilder();

        Comment.CommentBuilder cbuilder = Comment.newBuilder();
        cbuilder.setClientUuid(commentUuid);
        cbuilder.setCreator(userBuilder.build());
        if (!StringUtils.isEmpty(file)) {
            cbuilder.setResourceName(file);
        }

        if (!StringUtils.isEmpty(text)) {
            cbuilder.setText(text);
        }

        // Rich text is always marked as BBCode.
        if (!StringUtils.isEmpty(richText)) {
            cbuilder.setRichText(richText);
            cbuilder.setRichTextFormat(TextFormat.TEXT_FORMAT_BBCODE);
        }

        // The page sequence is set only when it is positive; otherwise the comment is not tied to
        // a page.
        if (pageNumber > 0) {
            cbuilder.setPageSequence(pageNumber);
        }

        cbuilder.setCreatedTime(System.currentTimeMillis());

        BoardInfo.BoardInfoBuilder binfoBuilder = BoardInfo.newBuilder();
        binfoBuilder.setId(boardId);
        binfoBuilder.addComments(cbuilder.build());

        int result = -1;
        // Comments with text use the text endpoint; all others use the plain comment endpoint.
        if (!StringUtils.isEmpty(text)) {
            result = app.getBoardService().createBoardTextComment(binfoBuilder.build(), isSyncing());
        } else {
            result = app.getBoardService().createBoardComment(binfoBuilder.build(), isSyncing());
        }
        if (result == 10000) {
            comment = attachmentsByName.get(commentUuid);
            if (comment == null) {
                LOG.error("offlineCreateBoardComment, comment not created.");
            }
        } else {
            LOG.error("offlineCreateBoardComment failed, result=" + result);
        }

        return comment;
    }

    /**
     * Looks the comment up again by id and display name before deleting it. The listener is
     * notified and the local entry removed whatever the delete call returned.
     */
    public void removePage(CommentResource comment) {
        if (comment == null) {
            return;
        }
        CommentResource c = findComment(comment.getCommentId(),
                comment.getDisplayName());
        if (c != null) {
            deleteOfflineComment(c);

            if (listener != null)
                listener.onCommentDeleted(c);

            attachmentsByName.remove(c.getDisplayName());
        }
    }

    /**
     * Sends a deletion marked by both sequence and client uuid and returns the service result.
     * Returns 400 without a board or app.
     */
    public int deleteOfflineComment(CommentResource comment) {
        int result = 400;

        if (boardId == null || app == null) {
            return result;
        }

        String commentUuid = comment.getDisplayName();

        Comment.CommentBuilder cbuilder = Comment.newBuilder();
        cbuilder.setSequence(comment.getCommentId());
        cbuilder.setClientUuid(commentUuid);
        cbuilder.setDeleted(true);

        BoardInfo.BoardInfoBuilder builder = BoardInfo.newBuilder();
        builder.setId(boardId);
        builder.addComments(cbuilder.build());

        result = app.getBoardService().deleteComment(builder.build());
        if (result == 10000) {
            CommentResource removed = attachmentsByName.get(commentUuid);
            if (removed != null) {
                LOG.error("offlineDeleteComment, comment not created.");
            }

        } else {
            LOG.error("offlineDeleteComment failed, result=" + result);
        }

        return result;
    }

}
