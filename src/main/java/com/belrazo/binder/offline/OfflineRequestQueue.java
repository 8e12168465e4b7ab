/*
 * Keeps one cached object's server state together with the local requests not yet confirmed, and
 * derives from them a snapshot that the getters expose. queue holds the server base plus the
 * ordered pending requests. snapshot is rebuilt by syncSnapshot after each server change, new
 * request, confirmed head and pause toggle, and mergeSnapshot reports what changed into a caller's
 * result builder. Requests leave only from the head: dequeueNext marks one in flight, and
 * removeHead, removeHeadSeq or rollbackRequest must follow before another is handed out. Two
 * static maps, shared by every instance, record board sequences by board id.
 */
package com.belrazo.binder.offline;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.CachedObject.Builder;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.GroupBoard;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Comment;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineRequestQueue {

    private static final Logger logger = LoggerFactory.getLogger(OfflineRequestQueue.class);
    // pair:(board id, sequence of its user board or group board), read by the board lists
    private static ConcurrentHashMap<String, Long> todoTimestamps = new ConcurrentHashMap<String, Long>();
    // pair:(binder id, sequence of the user's board entry of it)
    private static ConcurrentHashMap<String, Long> pageTimestamps = new ConcurrentHashMap<String, Long>();
    private String key;
    /**
     * Server base of the object (user, group, contacts, board, agent info) plus the list of
     * pending requests; its first request is the one handed out next.
     */
    private Builder queue;
    /**
     * Requests enqueued while paused: syncSnapshot replays them into the snapshot, but dequeueNext
     * only reads queue, so they are never handed out from here.
     */
    private Builder deferredQueue;
    /**
     * Server base with pending requests applied; each rebuild assigns a new builder instead of
     * editing this one, so the previous builder can be kept for diffing.
     */
    private Builder snapshot;
    /**
     * True from dequeueNext until the head is removed or rolled back; while set, dequeueNext
     * returns null and hasPending is false.
     */
    private boolean inFlight = false;
    private boolean paused = false;

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * User, board and agent info are read from snapshot, so they include pending local requests.
     */
    public UserInfo getUser() {
        return snapshot.getUser();
    }

    public BoardInfo getBoard() {
        return snapshot.getBoard();
    }

    public com.belrazo.proto.BelrazoMessages.AgentInfo getAgentInfo() {
        return snapshot.getAgentInfo();
    }

    /**
     * Service accounts act for the system; they are not counted or shown as members.
     */
    public static boolean isExcludedUser(UserInfo user) {
        // A null user is not excluded.
        return user != null && user.getType() == com.belrazo.proto.BelrazoMessages.UserType.USER_TYPE_SERVICE;
    }

    /**
     * Unlike the snapshot getters, contacts come from the base, because syncSnapshot never copies
     * contacts into the snapshot.
     */
    public ContactsInfo getQueueState() {
        return queue.getContacts();
    }

    public CachedObject copyQueue() {
        // The builder is cloned before build so the live queue stays editable; the copy includes
        // the pending requests.
        return queue.clone().build();
    }

    /**
     * Must run before the other instance methods, since queue, snapshot and deferredQueue are null
     * until here. Replaces the base and pending list from a stored object, rebuilds the snapshot
     * and empties deferredQueue; inFlight and paused keep their current values.
     */
    public void resetState(CachedObject state) {
        queue = CachedObject.newBuilder().mergeFrom(state);
        snapshot = CachedObject.newBuilder();
        syncSnapshot(snapshot, queue);
        deferredQueue = CachedObject.newBuilder();
        // Seeds the shared sequence maps from every user board and group board of the stored
        // state; applyBoardChange later refreshes only the boards named in each change.
        if (queue.getUser().getBoardsCount() > 0) {
            for (UserBoard todoBoard : queue.getUser().getBoardsList()) {
                // skip entries without a binder UUID, they would give an empty key
                if (todoBoard.getBoard() != null && todoBoard.getBoard().getId() != null && todoBoard.getBoard().getId().length() > 0) {
                    String key = todoBoard.getBoard().getId();
                    pageTimestamps.put(key, todoBoard.getSequence());
                }
            }
        }
        if (queue.getGroup().getBoardsCount() > 0) {
            for (GroupBoard todoBoard : queue.getGroup().getBoardsList()) {
                // skip entries without a binder UUID, they would give an empty key
                if (todoBoard.getBoard() != null && todoBoard.getBoard().getId() != null && todoBoard.getBoard().getId().length() > 0) {
                    String key = todoBoard.getBoard().getId();
                    todoTimestamps.put(key, todoBoard.getSequence());
                }
            }
        }
    }

    /**
     * Merges a server update into the base for each part present in state, writing that part's
     * changes into result. Returns false when state has none of the five parts. With no pending
     * requests it returns true whenever any part was present, even if nothing changed. With
     * pending requests, result's user and board are replaced by the difference between old and new
     * snapshot, and the return value reflects only those two, while group, contacts and agent info
     * changes stay in result.
     */
    public boolean applyBoardChange(CachedObject state, Builder result) {

        boolean updated = false;
        boolean nullObject = true;

        if (state.hasUser()) {
            UserInfo.Builder merged = UserInfo.newBuilder().mergeFrom(queue.getUser());
            UserInfo.Builder changes = UserInfo.newBuilder();
            OfflineMerger.mergeUser(state.getUser(), merged, changes);
            queue.setUser(merged.build());
            result.setUser(changes.build());

            /* retrieve the user board sequence per board id */
            if (result.getUser().getBoardsCount() > 0) {
                // Sequences come from result, the changes, so only boards touched by this update
                // are refreshed.
                for (UserBoard todoBoard : result.getUser().getBoardsList()) {
                    // skip entries without a binder UUID, they would give an empty key
                    if (todoBoard.getBoard() != null && todoBoard.getBoard().getId() != null && todoBoard.getBoard().getId().length() > 0) {
                        String key = todoBoard.getBoard().getId();
                        pageTimestamps.put(key, todoBoard.getSequence());
                    }
                }
            }
            nullObject = false;
        }
        if (state.hasGroup()) {
            GroupInfo.Builder merged = GroupInfo.newBuilder();
            GroupInfo.Builder changes = GroupInfo.newBuilder();
            // merged
            merged.mergeFrom(queue.getGroup());
            OfflineMerger.mergeGroup(state.getGroup(), merged, changes);
            queue.setGroup(merged.build());
            result.setGroup(changes.build());

            if (result.getGroup().getBoardsCount() > 0) {
                for (GroupBoard todoBoard : result.getGroup().getBoardsList()) {
                    // skip entries without a binder UUID, they would give an empty key
                    if (todoBoard.getBoard() != null && todoBoard.getBoard().getId() != null && todoBoard.getBoard().getId().length() > 0) {
                        String key = todoBoard.getBoard().getId();
                        todoTimestamps.put(key, todoBoard.getSequence());
                    }
                }
            }
            nullObject = false;
        }
        if (state.hasContacts()) {
            ContactsInfo.Builder merged = ContactsInfo.newBuilder();
            ContactsInfo.Builder changes = ContactsInfo.newBuilder();
            merged.mergeFrom(queue.getContacts());
            OfflineMerger.mergeContacts(state.getContacts(), merged, changes);
            queue.setContacts(merged.build());
            result.setContacts(changes.build());

            nullObject = false;
        }
        if (state.hasBoard()) {
            BoardInfo.Builder merged = BoardInfo.newBuilder().mergeFrom(queue.getBoard());
            BoardInfo.Builder changes = BoardInfo.newBuilder();
            OfflineMerger.mergeBoard(state.getBoard(), merged, changes);
            queue.setBoard(merged.build());
            result.setBoard(changes.build());

            nullObject = false;
        }
        // Agent info replaces the base whole, with no merge, and is passed to result as received.
        if (state.hasAgentInfo()) {
            queue.setAgentInfo(state.getAgentInfo());
            result.setAgentInfo(state.getAgentInfo());
            nullObject = false;
        }

        // Reached only when state carries none of user, group, contacts, board or agent info; the
        // snapshot is left as it was and false is returned.
        if (nullObject) {
            logger.error("object has neither user nor board, key=" + key);
        } else {
            // take the change for possible snapshot update
            Builder oldSnapshot = snapshot;
            // A fresh builder keeps oldSnapshot intact for the diff below.
            Builder newSnapshot = CachedObject.newBuilder();
            syncSnapshot(newSnapshot, queue);
            snapshot = newSnapshot;

            // send if no pending locals
            if (queueSize() > 0) {
                // got pending local requests, merge the new snapshot against the older one
                result.clearUser();
                // With user and board cleared, they return to result only if mergeSnapshot finds
                // the visible user or board differs, so a server change that pending requests hide
                // from the snapshot is not reported.
                result.clearBoard();
                updated = mergeSnapshot(oldSnapshot, snapshot, result);
            } else {
                // no pending changes, just send back the new snapshot
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Fills the given snapshot from the given queue. User and board get each pending request
     * applied in order, then each deferred request while paused. Agent info and group are copied
     * as they are, and contacts are not copied. It reads this.paused and this.deferredQueue
     * whichever builders are passed.
     */
    public void syncSnapshot(Builder snapshot, Builder queue) {
        if (queue.hasUser()) {
            UserInfo.Builder intermediate = UserInfo.newBuilder().mergeFrom(queue.getUser());
            for (OfflineRequest offlineRequest : queue.getRequestsList()) {
                OfflineMerger.applyUserRequest(offlineRequest, intermediate);
            }
            if (paused) {
                // replay deferredQueues
                for (OfflineRequest offlineRequest : deferredQueue.getRequestsList()) {
                    OfflineMerger.applyUserRequest(offlineRequest, intermediate);
                }
            }
            snapshot.setUser(intermediate.build());
        }
        if (queue.hasBoard()) {
            BoardInfo.Builder intermediate = BoardInfo.newBuilder().mergeFrom(queue.getBoard());
            for (OfflineRequest offlineRequest : queue.getRequestsList()) {
                OfflineMerger.applyBoardRequest(offlineRequest, intermediate);
            }
            if (paused) {
                // replay deferredQueues
                for (OfflineRequest offlineRequest : deferredQueue.getRequestsList()) {
                    OfflineMerger.applyBoardRequest(offlineRequest, intermediate);
                }
            }
            snapshot.setBoard(intermediate.build());
        }
        if (queue.hasAgentInfo()) {
            snapshot.setAgentInfo(queue.getAgentInfo());
        }
        /// this is necessary for GroupInfo
        if (queue.hasGroup()) {
            GroupInfo.Builder intermediate = GroupInfo.newBuilder();
            intermediate.mergeFrom(queue.getGroup());
            snapshot.setGroup(intermediate.build());
        }
    }

    /**
     * Sets result's user or board only for parts present in newSnapshot that diffUser or diffBoard
     * reports as changed against oldSnapshot, passing on what those helpers leave in the merged
     * builder. Returns true if either was set; parts absent from newSnapshot are never reported.
     */
    public boolean mergeSnapshot(Builder oldSnapshot, Builder newSnapshot, Builder result) {

        boolean updated = false;
        if (newSnapshot.hasUser()) {
            UserInfo.Builder merged = UserInfo.newBuilder().mergeFrom(newSnapshot.getUser());
            if (OfflineMerger.diffUser(oldSnapshot.getUser(), merged)) {
                result.setUser(merged.build());
                updated = true;
            }
        }

        if (newSnapshot.hasBoard()) {
            BoardInfo.Builder merged = BoardInfo.newBuilder().mergeFrom(newSnapshot.getBoard());
            if (OfflineMerger.diffBoard(oldSnapshot.getBoard(), merged)) {
                result.setBoard(merged.build());
                updated = true;
            }
        }
        return updated;
    }

    // pending local changes
    public boolean enqueueRequest(OfflineRequest request, Builder result) {
        if (request.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE) {
            // remove the associated page upload request
            String clientUuid = null;
            if (request.getObject().getBoard().getPagesCount() == 1) {
                BoardPage page = request.getObject().getBoard().getPages(0);
                clientUuid = page.getClientUuid();
            }
            // remove associated page operation from queue
            int i = 0;
            // The index advances only when nothing was removed; the break right after a removal
            // keeps it from skipping or overrunning.
            while (i < queue.getRequestsCount()) {
                OfflineRequest queuedRequest = queue.getRequests(i);
                if (queuedRequest.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
                    if (queuedRequest.getObject().getBoard().getPagesCount() == 1) {
                        BoardPage page = queuedRequest.getObject().getBoard().getPages(0);
                        if (page.getClientUuid().equals(clientUuid)) {
                            logger.error("remove queued page upload request as page are removed, clientUuid="+clientUuid);
                            queue.removeRequests(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.getType() == RequestType.BOARD_REQUEST_DELETE_COMMENT) {
            // remove the associated comment post request
            String clientUuid = null;
            if (request.getObject().getBoard().getCommentsCount() == 1) {
                clientUuid = request.getObject().getBoard().getComments(0).getClientUuid();
            }
            // remove associated comment operation from queue
            int i = 0;
            while (i < queue.getRequestsCount()) {
                OfflineRequest queuedRequest = queue.getRequests(i);
                // Both upload and create comment requests count as the pending post to cancel.
                if (queuedRequest.getType() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT||queuedRequest.getType() == RequestType.BOARD_REQUEST_CREATE_COMMENT) {
                    if (queuedRequest.getObject().getBoard().getCommentsCount() == 1) {
                        if (queuedRequest.getObject().getBoard().getComments(0).getClientUuid().equals(clientUuid)) {
                            logger.error("remove queued comment upload request as comment are removed, clientUuid=" + clientUuid);
                            queue.removeRequests(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }
        if (request.getType() == RequestType.BOARD_REQUEST_DELETE_TODO) {
            String clientUuid = null;
            if (request.getObject().getBoard().getTodosCount() == 1) {
                clientUuid = request.getObject().getBoard().getTodos(0).getClientUuid();
            }
            // remove associated todo operation from queue
            int i = 0;
            while (i < queue.getRequestsCount()) {
                OfflineRequest queuedRequest = queue.getRequests(i);
                if (queuedRequest.getType() == RequestType.BOARD_REQUEST_CREATE_TODO) {
                    if (queuedRequest.getObject().getBoard().getTodosCount() == 1) {
                        if (queuedRequest.getObject().getBoard().getTodos(0).getClientUuid().equals(clientUuid)) {
                            logger.error("remove queued todo upload request as todo are removed, clientUuid=" + clientUuid);
                            queue.removeRequests(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            // remove the associated page comment post request
            String clientUuid = null;
            // Page comments are matched by the only comment of the first page; the page's own
            // client uuid is not compared.
            if (request.getObject().getBoard().getPagesCount() > 0 && request.getObject().getBoard().getPages(0).getCommentsCount() == 1) {
                BoardPage page = request.getObject().getBoard().getPages(0);
                Comment comment = page.getComments(0);
                clientUuid = comment.getClientUuid();
            }
            // remove associated page comment operation from queue
            int i = 0;
            while (i < queue.getRequestsCount()) {
                OfflineRequest queuedRequest = queue.getRequests(i);
                if (queuedRequest.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT||queuedRequest.getType() == RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT) {
                    if (queuedRequest.getObject().getBoard().getPagesCount() > 0 && queuedRequest
                                    .getObject().getBoard().getPages(0).getCommentsCount() == 1) {
                        BoardPage page = queuedRequest.getObject().getBoard().getPages(0);
                        Comment comment = page.getComments(0);

                        if (comment.getClientUuid().equals(clientUuid)) {
                            logger.error("remove queued page comment upload request as page comment are removed, clientUuid=" + clientUuid);
                            queue.removeRequests(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.getType() == RequestType.BOARD_REQUEST_DELETE_TODO_COMMENT) {
            String clientUuid = null;
            if (request.getObject().getBoard().getTodosCount() > 0 && request.getObject().getBoard().getTodos(0).getCommentsCount() == 1) {
                clientUuid = request.getObject().getBoard().getTodos(0).getComments(0).getClientUuid();
            }
            // remove associated todo comment operation from queue
            int i = 0;
            while (i < queue.getRequestsCount()) {
                OfflineRequest queuedRequest = queue.getRequests(i);
                if (queuedRequest.getType() == RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT) {
                    if (queuedRequest.getObject().getBoard().getTodosCount() > 0 && queuedRequest
                                    .getObject().getBoard().getTodos(0).getCommentsCount() == 1) {
                        if (queuedRequest.getObject().getBoard().getTodos(0).getComments(0).getClientUuid().equals(clientUuid)) {
                            logger.error("remove queued todo comment upload request as todo comment are removed, clientUuid=" + clientUuid);
                            queue.removeRequests(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }


        // While paused the request goes only into deferredQueue, so it shows in the snapshot but
        // is not handed out, and a later setPaused call discards it.
        if (paused) {
            deferredQueue.addRequests(request);
        } else {
            queue.addRequests(request);
        }

        // take the changes into snapshots
        Builder oldSnapshot = snapshot;
        Builder newSnapshot = CachedObject.newBuilder();
        syncSnapshot(newSnapshot, queue);
        snapshot = newSnapshot;
        return mergeSnapshot(oldSnapshot, snapshot, result);
    }

    /**
     * Counts queue's requests including one in flight; deferred requests are not counted.
     */
    public int queueSize() {
        return queue.getRequestsCount();
    }

    public boolean isInFlight() {
        return inFlight;
    }

    /**
     * Fills in sequences for a page comment delete, which names pages and comments by client uuid.
     * Each comment found in the base board, not the snapshot, gets the local comment's sequence
     * copied onto a rebuilt copy of the request. E.g. a delete for comment c1 on page p1, where
     * the base page p1 holds c1 with sequence 42, goes out with sequence 42. Other types, and
     * requests where nothing matched, come back as given. The queued original is not rewritten.
     */
    private OfflineRequest resolveOfflineDeletes(OfflineRequest request) {
        if (request == null) {
            return null;
        } else if (request.getType() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            boolean modified = false;
            // 1. create builder and parse
            Builder stateBuilder = CachedObject.newBuilder();
            stateBuilder.mergeFrom(request.getObject());
            BoardInfo.Builder remoteBoardBuilder = BoardInfo.newBuilder();
            remoteBoardBuilder.mergeFrom(stateBuilder.getBoard());
            BoardInfo localBoard = queue.getBoard();

            // 2. resolve client uuid
            for (int i = 0; i < remoteBoardBuilder.getPagesCount(); i++) {
                BoardPage.Builder remotePageBuilder = BoardPage.newBuilder();
                remotePageBuilder.mergeFrom(remoteBoardBuilder.getPages(i));
                String clientUuid = remotePageBuilder.getClientUuid();
                BoardPage localPage = OfflineMerger
                      .findByClientUuid(localBoard.getPagesList(), clientUuid);
                // An unmatched page keeps its comments as sent, and later pages are still
                // processed.
                if(localPage == null) {
                    logger.error("offline delete page comment with non-exiting page clientuuid="+clientUuid);
                }else {
                    for (int j = 0; j < remotePageBuilder.getCommentsCount(); j++) {

                        Comment.Builder remoteCommentBuilder = Comment.newBuilder();
                        remoteCommentBuilder.mergeFrom(remotePageBuilder.getComments(j));
                        String commentUuid = remoteCommentBuilder.getClientUuid();
                        Comment localComment = OfflineMerger
                              .findByClientUuid(localPage.getCommentsList(), commentUuid);

                        // 3. apply sequence
                        if (localComment == null) {
                            logger.error("offline delete page comment with no sequence, clientuuid="+commentUuid);
                        } else {
                            logger.debug("offline delete page comment with sequence="+localComment.getSequence()+", clientuuid="+commentUuid);
                            remoteCommentBuilder.setSequence(localComment.getSequence());
                            modified = true;
                            remotePageBuilder.setComments(j, remoteCommentBuilder.build());
                        }
                    }
                    remoteBoardBuilder.setPages(i, remotePageBuilder.build());
                }
            }
            // 4. rebuild the request if any sequence was applied
            if (modified) {
                stateBuilder.setBoard(remoteBoardBuilder.build());
                OfflineRequest.Builder newRequest = OfflineRequest.newBuilder();
                newRequest.mergeFrom(request);
                newRequest.setObject(stateBuilder.build());
                return newRequest.build();
            } else {
                return request;
            }
        } else {
            return request;
        }
    }

    // schedule
    public OfflineRequest dequeueNext() {
        // Hands out the head without removing it, and blocks further handouts until removeHead,
        // removeHeadSeq or rollbackRequest clears inFlight. Sequences are resolved against the
        // base as it is at this call, so comments not yet in the base go out without one.
        if (!inFlight && queue.getRequestsCount() > 0) {
            inFlight = true;
            // we need to resolve offline delete before sending out
            return resolveOfflineDeletes(queue.getRequests(0));
        } else {
            return null;
        }
    }

    /**
     * Same condition under which dequeueNext returns a request.
     */
    public boolean hasPending() {
        return (!inFlight && queue.getRequestsCount() > 0);
    }

    /**
     * Clears inFlight in every case, so dequeueNext can hand out the head again; the head stays
     * queued. Returns true only when the head's request id equals the given one. A null id, a
     * different id or an empty queue logs and returns false.
     */
    public boolean rollbackRequest(OfflineRequest request) {
        inFlight = false;
        // check first element
        if (queue.getRequestsCount() > 0) {
            OfflineRequest item = queue.getRequests(0);
            if (request.getRequestId() == null || !request.getRequestId().equals(item.getRequestId())) {
                logger.error("first queue item sequence="+item.getRequestId()+", sequence_to_rollback="+request.getRequestId());
                return false;
            }
        }else {
            logger.error("empty queue item, sequence_to_rollback="+request.getRequestId());
            return false;
        }
        return true;
    }

    /**
     * True only for a board flagged as a conversation whose created time is set and at or after a
     * fixed millisecond cutoff; null gives false.
     */
    public static boolean isUserReady(BoardInfo localBoard) {
        return localBoard != null && localBoard.hasIsConversation()
                && localBoard.getIsConversation()
                && localBoard.hasCreatedTime()
                && localBoard.getCreatedTime() >= 1375286400000L;
    }

    /**
     * Called when the head request is confirmed. If the request id matches, it removes the head,
     * clears inFlight, rebuilds the snapshot from the remaining requests and returns whether the
     * visible user or board changed. On a mismatch or an empty queue it returns false and leaves
     * inFlight set.
     */
    public boolean removeHead(OfflineRequest request, Builder result) {
        if (queue.getRequestsCount() > 0) {
            OfflineRequest item = queue.getRequests(0);
            if (request.getRequestId() != null && request.getRequestId().equals(item.getRequestId())) {
                // safe to remove
                queue.removeRequests(0);
                inFlight = false;

                // take the changes into snapshots
                Builder oldSnapshot = snapshot;
                Builder newSnapshot = CachedObject.newBuilder();
                syncSnapshot(newSnapshot, queue);
                snapshot = newSnapshot;
                return mergeSnapshot(oldSnapshot, snapshot, result);
            }else {
                logger.error("first queue item sequence="+item.getRequestId()+", sequence_to_remove="+request.getRequestId());
                return false;
            }
        }else {
            logger.error("empty queue item, sequence_to_remove="+request.getRequestId());
            return false;
        }
    }

    // for sync
    public boolean removeHeadSeq(OfflineRequest request) {
        // Removes a matching head like removeHead, but neither rebuilds the snapshot nor fills a
        // result, so the snapshot still reflects the removed request until the next rebuild.
        if (request == null || request.getRequestId() == null) {
            return false;
        } else {
            List<OfflineRequest> all = queue.getRequestsList();
            if (all == null || all.size() <= 0){
                logger.error("empty queue item, sequence to remove="+request.getRequestId());
                return false;
            } else {
                OfflineRequest item = all.get(0);
                if (request.getRequestId().equals(item.getRequestId())) {
                    queue.removeRequests(0);
                    inFlight = false;
                    return true;
                } else {
                    logger.error("first queue item sequence="+item.getRequestId()+", sequence to remove="+request.getRequestId());
                    return false;
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * get todo snapshot, it's NOT the todo related to board activities.
     * @return GroupInfo
     */
    public GroupInfo getTodoSnapshot() {
        return snapshot.getGroup();
    }

    /**
     * Returns false with no effect if the value is unchanged. Each real toggle empties
     * deferredQueue before rebuilding, so requests deferred while paused are discarded, not moved
     * into queue, and the rebuilt snapshot no longer shows them. Returns whether the user or board
     * changed.
     */
    public boolean setPaused(boolean newPaused, Builder result) {
        if (this.paused == newPaused) {
            return false;
        } else {
            this.paused = newPaused;
            deferredQueue.clearRequests();

            // take the change for possible snapshot update
            Builder oldSnapshot = snapshot;
            Builder newSnapshot = CachedObject.newBuilder();
            syncSnapshot(newSnapshot, queue);
            snapshot = newSnapshot;

            return mergeSnapshot(oldSnapshot, snapshot, result);
        }
    }

    /**
     * The sequence a key holds as decimal text (a member key is its user board's sequence); 0 for
     * a null, empty or non-numeric key.
     */
    public static long parseSequence(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        // E.g. "42" gives 42; a value too large for a long throws NumberFormatException and also
        // gives 0.
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the shared map filled from user board sequences by resetState and by user changes in
     * applyBoardChange; an unknown board id gives 0.
     */
    public static long getPageTimestamp(String key) {
        if (key != null && !key.isEmpty() && pageTimestamps != null) {
            Long ts = pageTimestamps.get(key);
            return ts == null ? 0 : ts;
        } else {
            return 0;
        }
    }

    // return the sequence of the group board of this board id
    public static long getTodoTimestamp(String key) {
        // Filled from group board sequences by resetState and by group changes in
        // applyBoardChange.
        if (key != null && !key.isEmpty()) {
            Long ts = todoTimestamps.get(key);
            return ts == null ? 0 : ts;
        } else {
            return 0l;
        }
    }

    /*
     * The names the board lists read: the board and user objects held by this entry, and its to-do
     * group snapshot.
     */

    public BoardInfo getBoardInfo() {
        return getBoard();
    }

    public UserInfo getUserInfo() {
        return getUser();
    }

    public GroupInfo getGroup() {
        return getTodoSnapshot();
    }

    /**
     * The requests still queued, the one in flight first; read only.
     */
    public List<OfflineRequest> getQueuedRequests() {
        // Requests held in deferredQueue are not included.
        return queue.getRequestsList();
    }
}
