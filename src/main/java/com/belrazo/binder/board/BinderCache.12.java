package com.belrazo.binder.board;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardInfo.BoardInfoBuilder;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import com.belrazo.proto.BelrazoMessages.FileInfo;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.BoardTodo;
import com.belrazo.proto.BelrazoMessages.BoardTodo.BoardTodoBuilder;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.Handle;
import com.belrazo.proto.BelrazoMessages.BoardMeta;
import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineState;
import com.belrazo.binder.util.StringUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinderCache extends BinderSession {

    private static final Logger LOG3 = LoggerFactory.getLogger(BinderCache.class);

    private ConcurrentHashMap<String, BaseTodoManager> feedObservers =
            new ConcurrentHashMap<String, BaseTodoManager>();

    protected ConcurrentHashMap<Long, Member> boardsById =
            new ConcurrentHashMap<Long, Member>();

    private ConcurrentHashMap<String, BoardItem> attachmentsByKey =
            new ConcurrentHashMap<String, BoardItem>();

    private ConcurrentHashMap<Object, Object> cache =
            new ConcurrentHashMap<Object, Object>();

    protected ConcurrentHashMap<Long, FeedItem> annotationsById =
            new ConcurrentHashMap<Long, FeedItem>();

    protected ConcurrentHashMap<String, List<FeedItem>> annotationListsByUuid =
            new ConcurrentHashMap<String, List<FeedItem>>();

    protected ConcurrentHashMap<String, PageGroupItem> pageGroupsByKey =
            new ConcurrentHashMap<String, PageGroupItem>();

    private ConcurrentHashMap<Long, FeedItem> feedsByLongKey =
            new ConcurrentHashMap<Long, FeedItem>();

    private ConcurrentHashMap<Long, FeedItem> boardFeedsById =
            new ConcurrentHashMap<Long, FeedItem>();

    private boolean loaded = false;
    
    private long boardFeedTime = 0;
    
    private String boardTitle = "";

    private String boardLabel = "";

    /**
     * Copies a resource of this binder into another binder.
     * 
     * @param page resource to be copied.
     * @param existingBoard target binder
     */
    @Override
    public int moveEntry(ResourceItem page, BoardState existingBoard) {

        // Returns 400 when the session has no board or client, and 500 when the page is missing or
        // has id 0.
        if (boardId == null || client == null) {
            return 400;
        }

        if (page == null || page.getPageId() == 0) {
            LOG3.error("no resource found in source feed");
            return 500;
        }

        // The source resource is given by sequence inside the current user's board. The target
        // only needs its id.
        UserInfo.UserInfoBuilder uiBuilder = UserInfo.newBuilder();
        uiBuilder.setId(client.getCurrentUser().getId());

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        FileInfo.FileInfoBuilder fiBuilder = FileInfo.newBuilder();
        fiBuilder.setSequence(page.getPageId());

        biBuilder.addResource(fiBuilder.build());

        UserBoard.UserBoardBuilder ubBuilder = UserBoard.newBuilder();
        ubBuilder.setBoard(biBuilder.build());

        uiBuilder.addBoard(ubBuilder.build());

        BoardInfo targetBoardInfo = null;
        BoardInfo.BoardInfoBuilder biBuilder2 = BoardInfo.newBuilder();

        biBuilder2.setId(existingBoard.getBoardId());

        targetBoardInfo = biBuilder2.build();

        // The tag string is handed back with the response to this object.
        return client.getRequests().copyResource(
            targetBoardInfo, uiBuilder.build(), this, "COPYRESOURCE");
    }

    /**
     * Deletes a file or page from a binder.
     * 
     * @param feedItem Feed for the file or page.
     */
    public int deleteFeed(FeedItem feedItem) {

        // The field boardId must be set even though the request below uses the feed's own board
        // id.
        if ((boardId == null) || (client == null) || (feedItem == null)) {
            return 400;
        }

        // This local shadows the field, so the delete targets the board named in the feed.
        String boardId = feedItem.getBoardId();
        if (StringUtils.isEmpty(boardId)) {
            LOG3.error("no board id found in source feed!");
            return 500;
        }

        FileInfo resource = feedItem.getResource();
        // Sequence 0 means the resource has no server identity, so there is nothing to delete.
        if (resource == null || resource.getSequence() == 0) {
            LOG3.error("no resource found in source feed");
            return 500;
        }

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        FileInfo.FileInfoBuilder fiBuilder = FileInfo.newBuilder();
        fiBuilder.setSequence(resource.getSequence());
        fiBuilder.setDeleted(true);

        biBuilder.addResource(fiBuilder.build());

        return client.getRequests().deleteResource(biBuilder.build(), getRequestFlag());
    }

    @Override
    public boolean isDirty() {
        // Dirty means the server copy is incomplete or the offline layer has local changes not yet
        // sent.
        if (boardState != null) {
            BoardInfo boardInfo = boardState.getBoardInfo();
            if(boardInfo != null &&
                (boardInfo.isIncomplete() || 
                 OfflineState.isModified(boardInfo))) {
                return true;
            }
        }        
        return false;
    }

    /*
     * Clears the conversation flag of the current binder.
     */
    @Override
    public int getStatus() {

        // Stays 400 when there is no board or it is not a conversation; otherwise it is the update
        // request's result.
        int returnStatus = 400;
        BoardState existingBoard = getBoardState();
        if (existingBoard != null) {
            if (existingBoard.isConversation()) {
                BoardInfo.BoardInfoBuilder biBuilder = 
                    BoardInfo.newBuilder();
                biBuilder.setId(existingBoard.getBoardId());
                biBuilder.setConversation(false);
                BoardInfo binderInfo = biBuilder.build();
                returnStatus = client.getRequests().updateBoard(binderInfo, this, "SET_ISCONVERSATION");
            }
        }
        return returnStatus;
    }

    @Override
    public String getDisplayName() {
        String name = null;

        // Takes the first user entry of the board. Returns null when there are no users.
        if(boardState != null &&
            boardState.getBoardInfo().getUsersList() != null &&
            boardState.getBoardInfo().getUsersCount() > 0) {
            name = boardState.getBoardInfo().getUsers(0).getUser().getName();
        }
        return name;
    }

    @Override
    public long getCreatedTime() {
        long retVal = 0;
        if(client != null && 
            boardState != null &&
            boardState.getBoardInfo() != null) {    
            BoardInfo boardInfo = boardState.getBoardInfo();        
            // 0 when there is no client, no board state or no user entry.
            if(boardInfo.getUsersCount() > 0) {
                retVal = boardInfo.getUsers(0).getUser().getCreatedTime();
            }
        }
        return retVal;
    }

    @Override
    public long getUpdatedTime() {
        long retVal = 0;
        if(client != null && 
            boardState != null &&
            boardState.getBoardInfo() != null) {    
            BoardInfo boardInfo = boardState.getBoardInfo();        
            if(boardInfo.getUsersCount() > 0) {
                retVal = boardInfo.getUsers(0).getUser().getUpdatedTime();
            }
        }
        return retVal;
    }

    @Override
    public int renameHandle(BoardEntity handle, String name) {

        // Stays 400 for an empty name or a null handle.
        int retVal = 400;

        if (!StringUtils.isEmpty(name) && (handle != null)) {
            BoardInfo.BoardInfoBuilder boardInfoBuilder = BoardInfo.newBuilder();
            boardInfoBuilder.setId(boardId);
            // Page groups are renamed through a handle carrying the group's sequence and uuid.
            // Everything else is renamed as a page.
            if (handle.isPageGroup() && handle instanceof PageGroupItem) {
                PageGroupItem page = (PageGroupItem)handle;

                Handle.HandleBuilder handleBuilder = Handle.newBuilder();
                handleBuilder.setSequence(page.getGroupSequence());
                handleBuilder.setClientUuid(page.getGroupUuid());
                handleBuilder.setName(name);

                boardInfoBuilder.addHandle(handleBuilder.build());

                retVal = client.getRequests().renamePageGroup(boardInfoBuilder.build());

            } else {
                BoardPage.BoardPageBuilder pageBuilder = BoardPage.newBuilder();
                pageBuilder.setName(name);
                pageBuilder.setSequence(handle.getPageSequence());
                pageBuilder.setClientUuid(handle.getPageUuid());

                boardInfoBuilder.addPage(pageBuilder.build());

                retVal = client.getRequests().renamePage(boardInfoBuilder.build());
            }
        }

        return retVal;
    }

    /**
     * Returns the last member of the current user met before a team member
     * whose team is known locally; without such a member, that team member.
     */
    @Override
    public Member getSummary() {

        Member bSummaryAnything = null;
        Member bs = null;

        if(client != null) {
            Iterator<Long> iter = boardsById.keySet().iterator();
            while (true) {
                if (!iter.hasNext()) {
                    bs = null;
                    // A member of a team group with an empty group id is skipped before the
                    // current-user check, so it can never become the fallback result.
                    break;
                }
                Long boardId = iter.next();
                bs = boardsById.get(boardId);
                // Scans in the map's iteration order, which is unspecified, so "last" and "first"
                // here depend on that order. Reaching a team member whose group the local store
                // knows stops the scan with that member in bs; running out of members leaves bs
                // null.
                if (bs.isGroup() && (bs.getGroupType() != null) && (bs.getGroupType() ==
                        BinderTypes.GroupType.GROUP_TYPE_TEAM)) {
                    String teamId = bs.getGroupId();
                    if (StringUtils.isEmpty(teamId)) {
                        continue;
                    }
                    if (client.getStore().findGroup(teamId) != null) {
                        break;
                    }
                }
                if ((bs.getUserId() != null) &&
                        bs.getUserId().equals(client.getCurrentUser().getId())) {
                    bSummaryAnything = bs;
                }
            }

            return bSummaryAnything == null ? bs : bSummaryAnything;
        }

        return null;
    }

    /**
     * Saves the board state to the local store.
     */
    @Override
    public void setReady(boolean dirty) {
        // client must be set, since it is used without a check.
        client.getStore().saveBoard(dirty, boardState);
    }

    @Override
    public int addFile(String fileName, String description, long id, BoardState existingBoard) {

        if (existingBoard != null) {
            return createCommentEntry(fileName, description, id, existingBoard.getBoardId());
        } else {
            return 500;
        }
    }

    public int createCommentEntry(String fileName, String description, long id, String bid) {
        String guid = java.util.UUID.randomUUID().toString();
        UserInfo.UserInfoBuilder uiBuilder = UserInfo.newBuilder();
        uiBuilder.setId(client.getCurrentUser().getId());
        Comment.CommentBuilder cmntBuilder = Comment.newBuilder();
        cmntBuilder.setClientUuid(guid);
        cmntBuilder.setCreator(uiBuilder.build());

        if (!StringUtils.isEmpty(fileName)) {
            cmntBuilder.setText(fileName);
        }

        if (!StringUtils.isEmpty(description)) {
            cmntBuilder.setDescription(description);
        }

        // A reference id is attached only when positive. 0 or a negative value means none.
        if (id > 0) {
            cmntBuilder.setReferenceId(id);
        }

        cmntBuilder.setCreatedTime(System.currentTimeMillis());

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(bid);

        biBuilder.addComment(cmntBuilder.build());

        // The request variant depends on whether a description was set.
        if (!StringUtils.isEmpty(description)) {
            return client.getRequests().createCommentWithDescription(biBuilder.build(), getRequestFlag());
        } else {
            return client.getRequests().createComment(biBuilder.build(), getRequestFlag());
        }
    }

    @Override
    public Member getBoardForFeed(FeedItem item) {

        Member retVal = null;
        if (item == null ||
            item.getFeed() == null ||
            boardState == null) {

            return retVal;
        }

        BoardInfo board = item.getFeed().getBoard();

        // The member sequence comes from the feed's first member, and is resolved against the
        // local board's member list. Each call builds a new Member.
        if (board == null || board.getMembersCount() <= 0) {
            return retVal;
        }

        long sequenceNo = board.getMembers(0).getSequence();
        BoardMeta bm = OfflineMerger.findBySequence(
            boardState.getBoardInfo().getMembersList(), sequenceNo);
        if(bm != null) {
            retVal = new Member(client);
            retVal.bind(this, item);
            retVal.setMember(bm, boardState.getBoardInfo().getId());
        }
        return retVal;

    }

    @Override
    public Member getBoardForFeedAndId(FeedItem item, long sequenceNo) {

        Member retVal = null;
        if (item == null ||
                item.getFeed() == null ||
                boardState == null ||
                sequenceNo <= 0) {

            return retVal;
        }

        BoardInfo board = item.getFeed().getBoard();

        // The feed still needs at least one member even though sequenceNo is passed in. A
        // sequenceNo of 0 or below returns null.
        if (board == null || board.getMembersCount() <= 0) {
            return retVal;
        }

        BoardMeta bm = OfflineMerger.findBySequence(
                boardState.getBoardInfo().getMembersList(), sequenceNo);
        if(bm != null) {
            retVal = new Member(client);
            retVal.bind(this, item);
            retVal.setMember(bm, boardState.getBoardInfo().getId());
        }
        return retVal;

    }

    @Override
    public BoardItem getTodo(long sequenceNo, String uuid) {

        BoardItem retVal = null;

        if (boardState == null ||
            boardState.getBoardInfo() == null) {

            return retVal;
        }

        if (sequenceNo == 0) {
            BoardTodo todo = OfflineMerger.findByClientUuid(
                boardState.getBoardInfo().getTodosList(), uuid);
            if(todo != null) {
                // Before we decide to allocate a new BoardItem consult the cache:
                retVal = attachmentsByKey.get( uuid );
                // A cached BoardItem is reused so that callers share one instance per uuid. A
                // freshly built one is not added to the cache here.
                if (retVal == null) {
                    retVal = new BoardItem(client);
                    retVal.bind(this, this, boardId);
                    retVal.setTodo(todo);
                }
            }
        } else {
            BoardTodo todo = OfflineMerger.findBySequenceOrScan(
                    boardState.getBoardInfo().getTodosList(), sequenceNo);
            if(todo != null && !StringUtils.isEmpty(todo.getClientUuid())) {
                // Before we decide to allocate a new BoardItem consult the cache:
                String key = todo.getClientUuid();
                retVal = attachmentsByKey.get( key );
                if (retVal == null) {
                    retVal = new BoardItem(client);
                    retVal.bind(this, this, boardId);
                    retVal.setTodo(todo);
                }
            }
        }

        return retVal;
    }

    @Override
    public CommentResource getTodoCommentView(FeedItem feedItem) {

        if (feedItem == null ||
            feedItem.getFeed() == null ||
            !feedItem.getFeed().hasBoard() ||
            feedItem.getFeed().getBoard().getTodosCount() == 0) {

            return null;
        }

        if (boardState == null || boardState.getBoardInfo() == null) {
            return null;
        }

        if (feedItem.getType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {

            BoardTodo todo = feedItem.getFeed().getBoard().getTodos(0);

            if (todo.getCommentsCount() == 0) {
                return null;
            }

            Comment comment = todo.getComments(0);

            long todoSequenceNo = todo.getSequence();
            BoardTodo parentTodo = null;

            if (todoSequenceNo == 0) {
                String uuid = todo.getClientUuid();
                parentTodo = OfflineMerger.findByClientUuid(boardState.getBoardInfo().getTodosList(),
                    uuid);
                if (parentTodo != null) {
                    Comment subcomment = findByName(parentTodo.getCommentsList(), comment.getClientUuid());
                    if (subcomment != null) {
                        CommentResource cr = new CommentResource(client);
                        cr.bind(this, this);                        
                        cr.bindComment(subcomment, getLabel(), 0);
                        return cr;
                    }
                }
            } else {
                parentTodo = OfflineMerger.findBySequenceOrScan(
                    boardState.getBoardInfo().getTodosList(), todoSequenceNo);
                if (parentTodo != null) {
                    Comment subcomment = findById(parentTodo.getCommentsList(), comment.getSequence());
                    if (subcomment != null) {
                        CommentResource cr = new CommentResource(client);
                        cr.bind(this, this);                        
                        cr.bindComment(subcomment, getLabel(), todoSequenceNo);
                        return cr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the board id.
     */
    @Override
    public String getBoardGuid() {
        return this.boardId;
    }
    
    public String getBoardPath() {
        
        String boardPath = "";

        if(boardState != null &&
           boardState.getBoardInfo() != null) {
            if(boardState.getBoardInfo().getUsersCount() > 0) {
                String path = boardState.getBoardInfo().getUsers(0).getUser().getPath();
                if(path != null && path.length() > 0) {
                    // With path "abc" the result is serverUrl + "/abc". It stays "" when the board
                    // has no user entry or an empty path.
                    boardPath = com.belrazo.binder.ServerConfig.serverUrl + "/" + path;
                }
            }
        }
        
        return boardPath;
    }

    @Override
    public List<BoardItem> getBinders() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        // The order follows rankedRecords, which stays locked while it is read. Records with no
        // cached item, and deleted or pending items, are left out.
        synchronized (rankedRecords){
            for (RankedRecord rankedRecord : rankedRecords ) {
                String uuid = rankedRecord.getClientUuid();
                BoardItem p = attachmentsByKey.get(uuid);
                if (p != null && !p.isDeleted() && !p.isPending()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    @Override
    public List<BoardItem> getPendingBinders() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        // Pending items come back in the map's iteration order.
        for (BoardItem boardItem : attachmentsByKey.values()) {
            if (boardItem != null &&
                    !boardItem.isDeleted() &&
                    boardItem.isPending()) {
                result.add(boardItem);
            }
        }
        return result;
    }

    @Override
    public BoardItem getBinderByName(String title) {
        return createOfflineBoardTodo( title, null );
    }

    public BoardItem createOfflineBoardTodo(String title, String filename) {
        BoardItem newBoardItem = null;

        if (client == null || StringUtils.isEmpty(title)) {
            return newBoardItem;
        }

        com.belrazo.proto.BelrazoMessages.BoardTodo.BoardTodoBuilder todoBuilder =
            BoardTodo.newBuilder();

        String uuid = java.util.UUID.randomUUID().toString();

        todoBuilder.setClientUuid(uuid);
        todoBuilder.setName(title);

        long timestamp = System.currentTimeMillis();
        todoBuilder.setCreatedTime(timestamp);
        todoBuilder.setUpdatedTime(timestamp);

        if (!StringUtils.isEmpty(filename)) {
            todoBuilder.setNote(filename);
        }

        // Assign the member picked by getSummary(), if any:
        Member sponsor = getSummary();
        if (sponsor != null) {
            todoBuilder.setAssignee(sponsor.getUser());
        }

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        biBuilder.addTodo(todoBuilder.build());

        int result = client.getRequests().createTodoOffline(biBuilder.build());
        // A non-null result relies on the offline request having already put the new item into
        // attachmentsByKey under this uuid. Otherwise null is returned even on success.
        if (result == 10000) {
            newBoardItem = attachmentsByKey.get( uuid );
            if (newBoardItem == null) {
                LOG3.error("offlineCreateBoardTodo, todo not created.");
            }
        } else {
            LOG3.error("offlineCreateBoardTodo failed, result=" + result);
        }

        return newBoardItem;
    }

    @Override
    public int addBinder(BoardItem boardItem) {

        if (client == null || boardItem == null) {
            return 0x196;
        }

        // The method returns 0x1F4 whatever the request result; the result only decides what gets
        // logged.
        int returnStatus = 0x1F4;

        String guid = boardItem.getClientUuid();

        BoardTodoBuilder todoBuilder = BoardTodo.newBuilder();
        if (boardItem.getSequence() > 0) {
            todoBuilder.setSequence(boardItem.getSequence());
        }
        todoBuilder.setClientUuid(guid);
        todoBuilder.setDeleted(true);

        BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);

        biBuilder.addTodo(todoBuilder.build());

        int result = client.getRequests().deleteTodoOffline(biBuilder.build());
        // 10000 is the success code of the offline request. An item still cached under the uuid
        // after success means the local removal did not happen.
        if(result == 10000) {
            BoardItem newItem = attachmentsByKey.get(guid);
            if(newItem != null) {
                LOG3.error("offlineDeleteBoardTodo, todo not deleted.");
            }
        } else {
            LOG3.error("offlineDeleteBoardTodo failed, result=" + result);
        }

        return returnStatus;
    }

    @Override
    public BaseTodoManager fetchTask(BoardItem boardItem,
            TodoListener observer) {
        BaseTodoManager now = null;
        if (client == null ||
            boardItem == null) {
            return now;
        }
        String key = boardItem.getClientUuid();
        if (key == null) {
            return now;
        }

        // At most one manager per client uuid: any running one is stopped and dropped before a new
        // one is started. If the item is not cached, null is returned with the old manager already
        // stopped.
        now = feedObservers.get(key);

        if (now != null) {
            now.stop();
            this.feedObservers.remove(key);
        }

        BoardItem p = attachmentsByKey.get(key);

        if (p == null) {
            return null;
        }

        now = new TodoManager(client);

        // The list may be null when no feed items are cached for this uuid.
        List<FeedItem> list = annotationListsByUuid.get(key);

        now.init( observer, this, this, this.boardId, list );

        now.setEnabled(p.getTodo(), true);

        feedObservers.put(key, now);

        return now;
    }

    @Override
    public void closeBinder(BoardItem boardItem) {
        if (client == null ||
            boardItem == null) {
            return;
        }
        String key = boardItem.getClientUuid();
        if (key == null) {
            return;
        }

        // Stops before removing, so a manager is never left running without an entry in the map.
        BaseTodoManager now = feedObservers.get(key);

        if (now != null) {
            now.stop();
            this.feedObservers.remove(key);
        }
    }

    @Override
    public int setBinderFlag(BoardItem boardItem, boolean flagged) {
        if (client == null ||
                boardItem == null) {
            return 406;
        }
        String key = boardItem.getClientUuid();

        BoardTodo.BoardTodoBuilder btBuilder = BoardTodo.newBuilder();
        btBuilder.setClientUuid(key);

        if (boardItem.getSequence() > 0) {
            btBuilder.setSequence(boardItem.getSequence());
        }

        btBuilder.setFlagged(flagged);
        if (flagged) {
            // Place the item before the first ranked one.
            synchronized (rankedRecords){
                if (rankedRecords.size() > 0) {
                    RankedRecord record = rankedRecords.get(0);
                    BoardItem item = attachmentsByKey.get(record.getClientUuid());
                    // The new order is 100 below the first ranked item's order, sent as a string:
                    // an order of 250 gives "150.0". With no ranked records, no order is sent.
                    float position = item.getOrder() - 100;
                    btBuilder.setOrder(String.valueOf(position));
                }
            }
        }

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);
        biBuilder.addTodo(btBuilder.build());

        int result = client.getRequests().updateTodo(biBuilder.build());
        return result;
    }

    @Override
    public int setBinderActive(BoardItem boardItem, boolean active) {
        if (client == null ||
                boardItem == null) {
            return 406;
        }
        String key = boardItem.getClientUuid();

        BoardTodo.BoardTodoBuilder btBuilder = BoardTodo.newBuilder();
        btBuilder.setClientUuid(key);

        if (boardItem.getSequence() > 0) {
            btBuilder.setSequence(boardItem.getSequence());
        }

        btBuilder.setActive(active);

        // Deactivating a flagged item also moves it ahead of the first ranked item, using the same
        // order rule as setBinderFlag.
        boolean sendSecondMessage = false;
        if (!active && boardItem.isFlagged()) {
            synchronized (rankedRecords){
                if (rankedRecords.size() > 0) {
                    RankedRecord record = rankedRecords.get(0);
                    BoardItem item = attachmentsByKey.get(record.getClientUuid());
                    float position = item.getOrder() - 100;
                    btBuilder.setOrder(String.valueOf(position));
                    sendSecondMessage = true;
                }
            }
        }

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(boardId);
        biBuilder.addTodo(btBuilder.build());

        BoardInfo bInfo = biBuilder.build();

        int result = client.getRequests().updateTodoState(bInfo);
        if (sendSecondMessage) {
            result = client.getRequests().updateTodo(bInfo);
        }
        return result;
    }

    @Override
    public BoardItem getBinderById(long sequenceNo) {
        BoardItem boardItem = null;
        Iterator<BoardItem> iter = attachmentsByKey.values().iterator();
        // Returns the first non-deleted match in map order. A sequenceNo of 0 matches any item
        // still without a server sequence.
        while (iter.hasNext()) {
            BoardItem anItem = iter.next();
            if (anItem != null &&
                    !anItem.isDeleted() &&
                        anItem.getSequence() == sequenceNo) {
                boardItem = anItem;
                break;
            }
        }
        return boardItem;
    }

    @Override
    public int moveBinder (BoardItem item, BoardState parent) {

        if (item == null || parent == null || client == null) {
            // 0x1F4 when the item, the parent or the client is missing.
            return 0x1F4;
        }

        int returnStatus =  0x1F4;

        BoardTodo.BoardTodoBuilder todoBuilder = BoardTodo.newBuilder();

        String guid = java.util.UUID.randomUUID().toString();
        todoBuilder.setClientUuid(guid);

        String title = item.getName();
        todoBuilder.setName(title);

        long time = System.currentTimeMillis();
        todoBuilder.setCreatedTime(time);
        todoBuilder.setUpdatedTime(time);

        String description = item.getNote();
        if (!StringUtils.isEmpty(description)) {
            todoBuilder.setNote(description);
        }

        Member sponsor = parent.getSponsor();
        if (sponsor != null) {
            todoBuilder.setAssignee(sponsor.getUser());
        }

        BoardInfo.BoardInfoBuilder biBuilder = BoardInfo.newBuilder();
        biBuilder.setId(parent.getBoardId());

        biBuilder.addTodo(todoBuilder.build());

        returnStatus = client.getRequests().createTodo(biBuilder.build(), this, "CREATEBOARDTODO");

        return returnStatus;
    }

}
