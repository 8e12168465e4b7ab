package com.belrazo.binder.offline;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.BoardPage;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.CachedObject.Builder;
import com.belrazo.proto.BelrazoMessages.ContactsInfo;
import com.belrazo.proto.BelrazoMessages.GroupEntry;
import com.belrazo.proto.BelrazoMessages.GroupInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.PageComment;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one key's cached object in three builders: queue has merged incoming state plus pending
 * local requests, deferredQueue has requests added while paused, and snapshot is that state with
 * the requests replayed.
 */
public class OfflineRequestQueue {

    private static final Logger logger = LoggerFactory.getLogger(OfflineRequestQueue.class);
    // pair:(resource id, last updated time stamp)
    private static ConcurrentHashMap<String, Long> todoTimestamps = new ConcurrentHashMap<String, Long>();
    private static ConcurrentHashMap<String, Long> pageTimestamps = new ConcurrentHashMap<String, Long>();
    private String key;
    private Builder queue;
    private Builder deferredQueue;
    private Builder snapshot;
    private boolean inFlight = false;
    private boolean paused = false;

    public void setKey(String key) {
        this.key = key;
    }

    public UserInfo getUser() {
        return snapshot.g();
    }

    public BoardInfo getBoard() {
        return snapshot.l();
    }

    public ContactsInfo getQueueState() {
        return queue.n();
    }

    public CachedObject copyQueue() {
        return queue.clone().d();
    }

    public void resetState(CachedObject state) {
        queue = CachedObject.q().a(state);
        snapshot = CachedObject.q();
        syncSnapshot(snapshot, queue);
        deferredQueue = CachedObject.q();
        if (queue.g().aA() > 0) {
            for (UserBoard todoBoard : queue.g().az()) {
                // skip entries without a binder UUID, they would give an empty key
                if (todoBoard.d() != null && todoBoard.d().d() != null && todoBoard.d().d().length() > 0) {
                    String key = todoBoard.d().d();
                    pageTimestamps.put(key, todoBoard.G());
                }
            }
        }
        if (queue.j().J() > 0) {
            for (GroupEntry todoBoard : queue.j().I()) {
                // skip entries without a binder UUID, they would give an empty key
                if (todoBoard.d() != null && todoBoard.d().d() != null && todoBoard.d().d().length() > 0) {
                    String key = todoBoard.d().d();
                    todoTimestamps.put(key, todoBoard.f());
                }
            }
        }
    }

    /**
     * Merges each part present in state into queue and puts only the per-part changes into result.
     * Returns whether the caller should publish; when state carries none of the handled parts it
     * only logs and returns false.
     */
    public boolean applyBoardChange(CachedObject state, Builder result) {

        boolean updated = false;
        boolean nullObject = true;

        if (state.c()) {
            UserInfo.Builder merged = UserInfo.bB().a(queue.g());
            UserInfo.Builder changes = UserInfo.bB();
            OfflineMerger.mergeUser(state.d(), merged, changes);
            queue.a(merged.d());
            result.a(changes.d());

            /* retrieve the last updated date per board */
            if (result.g().aA() > 0) {
                // Timestamps come from result, the changes, so only boards touched by this update
                // are refreshed.
                for (UserBoard todoBoard : result.g().az()) {
                    // skip entries without a binder UUID, they would give an empty key
                    if (todoBoard.d() != null && todoBoard.d().d() != null && todoBoard.d().d().length() > 0) {
                        String key = todoBoard.d().d();
                        pageTimestamps.put(key, todoBoard.G());
                    }
                }
            }
            nullObject = false;
        }
        if (state.e()) {
            GroupInfo.Builder merged = GroupInfo.ac();
            GroupInfo.Builder changes = GroupInfo.ac();
            // merged
            merged.a(queue.j());
            OfflineMerger.mergeGroup(state.f(), merged, changes);
            queue.a(merged.d());
            result.a(changes.d());

            if (result.j().J() > 0) {
                for (GroupEntry todoBoard : result.j().I()) {
                    // skip entries without a binder UUID, they would give an empty key
                    if (todoBoard.d() != null && todoBoard.d().d() != null && todoBoard.d().d().length() > 0) {
                        String key = todoBoard.d().d();
                        todoTimestamps.put(key, todoBoard.f());
                    }
                }
            }
            nullObject = false;
        }
        if (state.m()) {
            ContactsInfo.Builder merged = ContactsInfo.k();
            ContactsInfo.Builder changes = ContactsInfo.k();
            merged.a(queue.n());
            OfflineMerger.mergeContacts(state.n(), merged, changes);
            queue.a(merged.d());
            result.a(changes.d());

            nullObject = false;
        }
        if (state.g()) {
            BoardInfo.Builder merged = BoardInfo.aW().a(queue.l());
            BoardInfo.Builder changes = BoardInfo.aW();
            OfflineMerger.mergeBoard(state.h(), merged, changes);
            queue.a(merged.d());
            result.a(changes.d());

            nullObject = false;
        }

        if (nullObject) {
            logger.error("object has neither user nor board, key=" + key);
        } else {
            // take the change for possible snapshot update
            Builder oldSnapshot = snapshot;
            // The old snapshot is kept so mergeSnapshot can compare it with the rebuilt one.
            Builder newSnapshot = CachedObject.q();
            syncSnapshot(newSnapshot, queue);
            snapshot = newSnapshot;

            // send if no pending locals
            if (queueSize() > 0) {
                // got pending local requests, merge the new snapshot against the older one
                result.h();
                result.m();
                // With local requests pending, the incoming delta alone would not match what the
                // user sees, so the returned flag comes from diffing the two snapshots. queueSize
                // counts only queue, not deferredQueue.
                updated = mergeSnapshot(oldSnapshot, snapshot, result);
            } else {
                // no pending changes, just send back the new snapshot
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Queued requests are applied first and deferred ones after, matching the order they were
     * added; deferred ones count only while paused.
     */
    public void syncSnapshot(Builder snapshot, Builder queue) {
        if (queue.f()) {
            UserInfo.Builder intermediate = UserInfo.bB().a(queue.g());
            for (OfflineRequest offlineRequest : queue.o()) {
                OfflineMerger.applyRequestToUser(offlineRequest, intermediate);
            }
            if (paused) {
                // replay deferredQueues
                for (OfflineRequest offlineRequest : deferredQueue.o()) {
                    OfflineMerger.applyRequestToUser(offlineRequest, intermediate);
                }
            }
            snapshot.a(intermediate.d());
        }
        if (queue.k()) {
            BoardInfo.Builder intermediate = BoardInfo.aW().a(queue.l());
            for (OfflineRequest offlineRequest : queue.o()) {
                OfflineMerger.applyRequestToBoard(offlineRequest, intermediate);
            }
            if (paused) {
                // replay deferredQueues
                for (OfflineRequest offlineRequest : deferredQueue.o()) {
                    OfflineMerger.applyRequestToBoard(offlineRequest, intermediate);
                }
            }
            snapshot.a(intermediate.d());
        }
        /// this is necessary for GroupInfo
        if (queue.i()) {
            GroupInfo.Builder intermediate = GroupInfo.ac();
            intermediate.a(queue.j());
            snapshot.a(intermediate.d());
        }
    }

    /**
     * Only the user and board parts are compared; contacts and group changes never reach result
     * here. Returns true if either part put changes into result.
     */
    public boolean mergeSnapshot(Builder oldSnapshot, Builder newSnapshot, Builder result) {

        boolean updated = false;
        if (newSnapshot.f()) {
            UserInfo.Builder merged = UserInfo.bB().a(newSnapshot.g());
            if (OfflineMerger.mergeUserChanges(oldSnapshot.g(), merged)) {
                result.a(merged.d());
                updated = true;
            }
        }

        if (newSnapshot.k()) {
            BoardInfo.Builder merged = BoardInfo.aW().a(newSnapshot.l());
            if (OfflineMerger.mergeBoardChanges(oldSnapshot.l(), merged)) {
                result.a(merged.d());
                updated = true;
            }
        }
        return updated;
    }

    // pending local changes
    public boolean enqueueRequest(OfflineRequest request, Builder result) {
        // Each delete branch first drops at most one queued create or upload with the same client
        // UUID, then the delete itself is still queued. If the delete does not carry exactly one
        // item, clientUuid stays null and nothing matches.
        if (request.d() == RequestType.BOARD_REQUEST_DELETE_PAGE) {
            // remove the associated page upload request
            String clientUuid = null;
            if (request.k().h().Z() == 1) {
                BoardPage page = request.k().h().a(0);
                clientUuid = page.aT();
            }
            // remove associated page operation from queue
            int i = 0;
            while (i < queue.p()) {
                OfflineRequest queuedRequest = queue.a(i);
                if (queuedRequest.d() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
                    if (queuedRequest.k().h().Z() == 1) {
                        BoardPage page = queuedRequest.k().h().a(0);
                        if (page.aT().equals(clientUuid)) {
                            logger.error("remove queued page upload request as page are removed, clientUuid="+clientUuid);
                            // Only the first match is removed; breaking right away also avoids
                            // skipping the element that shifts into index i.
                            queue.b(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.d() == RequestType.BOARD_REQUEST_DELETE_COMMENT) {
            // remove the associated comment post request
            String clientUuid = null;
            if (request.k().h().ar() == 1) {
                clientUuid = request.k().h().i(0).N();
            }
            // remove associated comment operation from queue
            int i = 0;
            while (i < queue.p()) {
                OfflineRequest queuedRequest = queue.a(i);
                if (queuedRequest.d() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT||queuedRequest.d() == RequestType.BOARD_REQUEST_CREATE_COMMENT) {
                    if (queuedRequest.k().h().ar() == 1) {
                        if (queuedRequest.k().h().i(0).N().equals(clientUuid)) {
                            logger.error("remove queued comment upload request as comment are removed, clientUuid=" + clientUuid);
                            queue.b(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }
        if (request.d() == RequestType.BOARD_REQUEST_DELETE_TODO) {
            String clientUuid = null;
            if (request.k().h().at() == 1) {
                clientUuid = request.k().h().j(0).T();
            }
            // remove associated todo operation from queue
            int i = 0;
            while (i < queue.p()) {
                OfflineRequest queuedRequest = queue.a(i);
                if (queuedRequest.d() == RequestType.BOARD_REQUEST_CREATE_TODO) {
                    if (queuedRequest.k().h().at() == 1) {
                        if (queuedRequest.k().h().j(0).T().equals(clientUuid)) {
                            logger.error("remove queued todo upload request as todo are removed, clientUuid=" + clientUuid);
                            queue.b(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.d() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            // remove the associated page comment post request
            String clientUuid = null;
            // Only the first page is looked at, and only when it holds exactly one comment.
            if (request.k().h().Z() > 0 && request.k().h().a(0).aF() == 1) {
                BoardPage page = request.k().h().a(0);
                PageComment comment = page.b(0);
                clientUuid = comment.N();
            }
            // remove associated page comment operation from queue
            int i = 0;
            while (i < queue.p()) {
                OfflineRequest queuedRequest = queue.a(i);
                if (queuedRequest.d() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT||queuedRequest.d() == RequestType.BOARD_REQUEST_CREATE_PAGE_COMMENT) {
                    if (queuedRequest.k().h().Z() > 0 && queuedRequest
                                    .k().h().a(0).aF() == 1) {
                        BoardPage page = queuedRequest.k().h().a(0);
                        PageComment comment = page.b(0);

                        if (comment.N().equals(clientUuid)) {
                            logger.error("remove queued page comment upload request as page comment are removed, clientUuid=" + clientUuid);
                            queue.b(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }

        if (request.d() == RequestType.BOARD_REQUEST_DELETE_TODO_COMMENT) {
            String clientUuid = null;
            if (request.k().h().at() > 0 && request.k().h().j(0).L() == 1) {
                clientUuid = request.k().h().j(0).a(0).N();
            }
            // remove associated todo comment operation from queue
            int i = 0;
            while (i < queue.p()) {
                OfflineRequest queuedRequest = queue.a(i);
                if (queuedRequest.d() == RequestType.BOARD_REQUEST_CREATE_TODO_COMMENT) {
                    if (queuedRequest.k().h().at() > 0 && queuedRequest
                                    .k().h().j(0).L() == 1) {
                        if (queuedRequest.k().h().j(0).a(0).N().equals(clientUuid)) {
                            logger.error("remove queued todo comment upload request as todo comment are removed, clientUuid=" + clientUuid);
                            queue.b(i);
                            break;
                        }
                    }
                }
                i++;
            }
        }


        // Requests added while paused go to deferredQueue, so queueSize, dequeueNext and
        // hasPending do not see them.
        if (paused) {
            deferredQueue.a(request);
        } else {
            queue.a(request);
        }

        // take the changes into snapshots
        Builder oldSnapshot = snapshot;
        // The snapshot is rebuilt so the result shows the new request as if it were already
        // applied.
        Builder newSnapshot = CachedObject.q();
        syncSnapshot(newSnapshot, queue);
        snapshot = newSnapshot;
        return mergeSnapshot(oldSnapshot, snapshot, result);
    }

    public int queueSize() {
        return queue.p();
    }

    public boolean isInFlight() {
        return inFlight;
    }

    /**
     * Only delete-page-comment requests are rewritten. Each comment gets the sequence of the local
     * comment with the same client UUID. A new request is built only if at least one sequence was
     * filled in, and the queued request is left unchanged.
     */
    private OfflineRequest resolveOfflineDeletes(OfflineRequest request) {
        if (request == null) {
            return null;
        } else if (request.d() == RequestType.BOARD_REQUEST_DELETE_PAGE_COMMENT) {
            boolean modified = false;
            // 1. create builder and parse
            Builder stateBuilder = CachedObject.q();
            stateBuilder.a(request.k());
            BoardInfo.Builder remoteBoardBuilder = BoardInfo.aW();
            remoteBoardBuilder.a(stateBuilder.l());
            BoardInfo localBoard = queue.l();

            // 2. resolve client uuid
            for (int i = 0; i < remoteBoardBuilder.D(); i++) {
                BoardPage.Builder remotePageBuilder = BoardPage.bf();
                remotePageBuilder.a(remoteBoardBuilder.a(i));
                String clientUuid = remotePageBuilder.ac();
                BoardPage localPage = OfflineMerger
                      .findPageByClientUuid(localBoard.Y(), clientUuid);
                // A page with no local match is logged and kept as it is in the outgoing request.
                if(localPage == null) {
                    logger.error("offline delete page comment with non-exiting page clientuuid="+clientUuid);
                }else {
                    for (int j = 0; j < remotePageBuilder.Z(); j++) {

                        PageComment.Builder remoteCommentBuilder = PageComment.X();
                        remoteCommentBuilder.a(remotePageBuilder.e(j));
                        String commentUuid = remoteCommentBuilder.g();
                        PageComment localComment = OfflineMerger
                              .findCommentByClientUuid(localPage.aE(), commentUuid);

                        // 3. apply sequence
                        if (localComment == null) {
                            logger.error("offline delete page comment with no sequence, clientuuid="+commentUuid);
                        } else {
                            logger.debug("offline delete page comment with sequence="+localComment.L()+", clientuuid="+commentUuid);
                            remoteCommentBuilder.h(localComment.L());
                            modified = true;
                            remotePageBuilder.a(j, remoteCommentBuilder.d());
                        }
                    }
                    remoteBoardBuilder.a(i, remotePageBuilder.d());
                }
            }
            // 4. rebuild the request if any sequence was applied
            if (modified) {
                stateBuilder.a(remoteBoardBuilder.d());
                OfflineRequest.Builder newRequest = OfflineRequest.p();
                newRequest.a(request);
                newRequest.a(stateBuilder.d());
                return newRequest.d();
            } else {
                return request;
            }
        } else {
            return request;
        }
    }

    // schedule
    public OfflineRequest dequeueNext() {
        // Only one request is in flight at a time. The head stays in the queue until removeHead or
        // removeHeadSeq matches it, and null is returned while busy or empty.
        if (!inFlight && queue.p() > 0) {
            inFlight = true;
            // we need to resolve offline delete before sending out
            return resolveOfflineDeletes(queue.a(0));
        } else {
            return null;
        }
    }

    public boolean hasPending() {
        return (!inFlight && queue.p() > 0);
    }

    public boolean rollbackRequest(OfflineRequest request) {
        // inFlight is cleared before the check, so even a mismatched rollback lets dequeueNext
        // hand out the head again. Nothing is removed, and true means only that the request
        // matches the head.
        inFlight = false;
        // check first element
        if (queue.p() > 0) {
            OfflineRequest item = queue.a(0);
            if (request.f() == null || !request.f().equals(item.f())) {
                logger.error("first queue item sequence="+item.f()+", sequence_to_rollback="+request.f());
                return false;
            }
        }else {
            logger.error("empty queue item, sequence_to_rollback="+request.f());
            return false;
        }
        return true;
    }

    /**
     * Null gives false; otherwise all three flags must hold and the timestamp must reach the fixed
     * threshold.
     */
    public static boolean isUserReady(BoardInfo localBoard) {
        return localBoard != null && localBoard.m()
                && localBoard.n()
                && localBoard.aS()
                && localBoard.aT() >= 1375286400000L;
    }

    /**
     * The head is popped and inFlight cleared only when the request matches it. A null value never
     * matches. The return value is the snapshot diff caused by the removal.
     */
    public boolean removeHead(OfflineRequest request, Builder result) {
        if (queue.p() > 0) {
            OfflineRequest item = queue.a(0);
            if (request.f() != null && request.f().equals(item.f())) {
                // safe to remove
                queue.b(0);
                inFlight = false;

                // take the changes into snapshots
                Builder oldSnapshot = snapshot;
                Builder newSnapshot = CachedObject.q();
                syncSnapshot(newSnapshot, queue);
                snapshot = newSnapshot;
                return mergeSnapshot(oldSnapshot, snapshot, result);
            }else {
                logger.error("first queue item sequence="+item.f()+", sequence_to_remove="+request.f());
                return false;
            }
        }else {
            logger.error("empty queue item, sequence_to_remove="+request.f());
            return false;
        }
    }

    // for sync
    public boolean removeHeadSeq(OfflineRequest request) {
        // Matches the head like removeHead, but the snapshot is not rebuilt, so it still shows the
        // removed request until the next rebuild.
        if (request == null || request.f() == null) {
            return false;
        } else {
            List<OfflineRequest> all = queue.o();
            if (all == null || all.size() <= 0){
                logger.error("empty queue item, sequence to remove="+request.f());
                return false;
            } else {
                OfflineRequest item = all.get(0);
                if (request.f().equals(item.f())) {
                    queue.b(0);
                    inFlight = false;
                    return true;
                } else {
                    logger.error("first queue item sequence="+item.f()+", sequence to remove="+request.f());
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
        return snapshot.j();
    }

    /**
     * Returns false when nothing changes. Toggling decides whether deferred requests are replayed
     * into the snapshot, so the snapshot is diffed again.
     */
    public boolean setPaused(boolean newPaused, Builder result) {
        if (this.paused == newPaused) {
            return false;
        } else {
            this.paused = newPaused;
            deferredQueue.q();

            // take the change for possible snapshot update
            Builder oldSnapshot = snapshot;
            Builder newSnapshot = CachedObject.q();
            syncSnapshot(newSnapshot, queue);
            snapshot = newSnapshot;

            return mergeSnapshot(oldSnapshot, snapshot, result);
        }
    }

    /**
     * Returns 0 for a null or empty key or one never recorded.
     */
    public static long getPageTimestamp(String key) {
        if (key != null && !key.isEmpty() && pageTimestamps != null) {
            Long ts = pageTimestamps.get(key);
            return ts == null ? 0 : ts;
        } else {
            return 0;
        }
    }

    // return the last updated time of the todo entry
    public static long getTodoTimestamp(String key) {
        // Returns 0 for a null or empty key or one never recorded.
        if (key != null && !key.isEmpty()) {
            Long ts = todoTimestamps.get(key);
            return ts == null ? 0 : ts;
        } else {
            return 0l;
        }
    }
}
