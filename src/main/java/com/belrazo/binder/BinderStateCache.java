package com.belrazo.binder;

import com.belrazo.binder.offline.OfflineMerger;
import com.belrazo.binder.offline.OfflineRequestQueue;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.storage.LocalFileStore;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is user's local cache for different type of states or mapping values.
 *
 */
public class BinderStateCache implements ResponseCallback {
    private static final Logger logger = LoggerFactory.getLogger(BinderStateCache.class);

    /**
     * Static maps, so flags and id mappings are shared by every BinderStateCache instance and
     * outlive any one session object.
     */
    private static ConcurrentHashMap<String, Boolean> boardFlags = new ConcurrentHashMap<String, Boolean>();
    private static ConcurrentHashMap<String, Boolean> groupFlags = new ConcurrentHashMap<String, Boolean>();
    private static ConcurrentHashMap<String, String> serverIds = new ConcurrentHashMap<String, String>();
    private static ConcurrentHashMap<String, String> localIds = new ConcurrentHashMap<String, String>();
    /**
     * A plain HashSet; add and flush lock on the set itself.
     */
    private static Set<String> pendingBoards = new HashSet<String>();
    /**
     * Names given to boards here, by board id; they win over the names the server last sent.
     */
    private static ConcurrentHashMap<String, String> boardTitles = new ConcurrentHashMap<String, String>();

    private BinderManager session = null;

    public BinderStateCache(BinderManager session) {
        this.session = session;
    }

    /**
     * Methods for board notification flag
     *
     */

    public void setFlag(boolean flag, String id) {
        // Null or empty ids are ignored.
        if (!StringUtils.isEmpty(id))
            boardFlags.put(id, flag);
    }

    /**
     * This method will sync up flag cache, will remove no-existed boards from cache.
     *
     */
    public void syncBoardFlags() {
        OfflineRequestQueue queue = session.getUserSession().getUserInfo();
        if (null == queue)
            return;

        Map<String, UserBoard> boards = new HashMap<String, UserBoard>();
        // With no user boards every flag is dropped and the loop below is skipped.
        if (queue.getUser().getBoardsCount() == 0) {
            boardFlags.clear();
            return;
        }

        // Flags are keyed by the board's id (setFlag). Deleted boards are left out, so their flags
        // get removed.
        for (UserBoard b : queue.getUser().getBoardsList()) {
            if (!b.getIsDeleted())
                boards.put(b.getBoard().getId(), b);
        }

        // Ids are collected first and removed afterwards instead of inside the keySet loop.
        List<String> toDeletes = new ArrayList<String>();
        for (String id : boardFlags.keySet()) {
            if (boards.get(id) == null)
                toDeletes.add(id);
        }

        for (String id : toDeletes) {
            boardFlags.remove(id);
        }

        toDeletes.clear();
        boards.clear();
    }

    public boolean isFlagged(String id) {
        // A null id and a missing entry both read as not flagged.
        Boolean flag = false;
        if (id != null) {
            flag = boardFlags.get(id);
        }

        return (flag != null ? flag.booleanValue() : false);
    }
    
    public Boolean isMemberOnline(String userId) {
    	// Returns false when the user is not online, there is no offline queue, or userId is not
    	// found in the queue state.
    	if(session.getUserSession().getUserState() != UserState.USER_STATE_ONLINE)
    		return false;
    	
    	OfflineRequestQueue queue = session.getUserSession().getUserInfo();
        if (null == queue)
            return false;
        
        // the stored count is the log-in's (a pushed update merges the users alone): the users decide
        if( queue.getQueueState().getUsersCount()> 0 ) {

        	for(UserInfo u: queue.getQueueState().getUsersList()) {
        		// The first matching id decides the result.
        		if(u.getId().equals(userId))
        			return u.getOnline();       		
        	}
        }
        
        return false;
    }

    /**
     * Keeps the new name of a board from the moment it is renamed. Empty ids or names are ignored.
     */
    public void updateBoardName(String name, String boardId) {
        if (!StringUtils.isEmpty(boardId) && !StringUtils.isEmpty(name))
            boardTitles.put(boardId, name);
    }

    /**
     * The name kept by updateBoardName, or null.
     */
    public String getBoardTitle(String boardId) {
        return StringUtils.isEmpty(boardId) ? null : boardTitles.get(boardId);
    }

    /**
     * Methods for last access time update
     *
     */

    public void addPendingBoard(String id) {
        if (!StringUtils.isEmpty(id)) {
            synchronized (pendingBoards) {
                pendingBoards.add(id);
            }
        }
    }

    /**
     * This method will send access time update method when socket connection is connected;
     *
     */
    public void flushPendingBoards() {
        // While the socket is down, ids stay queued for a later flush.
        if (!session.isWebsocketConnected())
            return;

        synchronized (pendingBoards) {
            if (pendingBoards.size() > 0) {
                for (String id : pendingBoards) {
                    sendAccessTimeUpdate(id);
                }
                // Cleared after sending. A failed update comes back through onResponse, which
                // queues the id again.
                pendingBoards.clear();
            }
        }
    }

    private void sendAccessTimeUpdate(String id) {
        if (id == null || id.length() == 0) {
            return;
        }

        if (session == null) {
            return;
        }

        UserBoard pageBoard = null;
        OfflineRequestQueue queue = session.getUserSession().getUserInfo();
        if (queue == null || queue.getUser() == null
                || queue.getUser().getBoardsCount() == 0) {
            return;
        }

        // Only a positive page timestamp is used to find the board; otherwise nothing is sent.
        long flag = OfflineRequestQueue.getPageTimestamp(id);
        if (flag > 0) {
            pageBoard = OfflineMerger.findBySequence(queue.getUser().getBoardsList(), flag);
        }

        if (pageBoard != null) {
            UserBoard.Builder ub = UserBoard.newBuilder();
            ub.setId(pageBoard.getId());
            ub.setAccessTime(0L);

            UserInfo.Builder b = UserInfo.newBuilder();
            b.addBoards(ub.build());

            // These props return as the marker in onResponse, where type and value decide whether
            // to retry.
            Map<String, Object> props = new HashMap<String, Object>();
            props.put("type", "UpdateBoardAccessTime");
            props.put("group", false);
            props.put("value", id);

            session.getFeedManager().updateUserBoard(b.build(), this, props);
        }
    }

    public boolean isPendingBoard(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }

        synchronized (pendingBoards) {
            return pendingBoards.contains(id);
        }
    }
    
    /**
     * Methods for mapping between server file id and local file path
     *
     */

    public void cacheServerId(String path, String serverId) {
        if (StringUtils.isEmpty(serverId) || StringUtils.isEmpty(path))
            return;

        LocalFileStore store = session.getCacheStore();
        // The file is imported into the cache store under the session key. Only a non-empty local
        // id is mapped.
        String localId = store.importFile(BinderManager.getSessionKey(), path);

        if (StringUtils.isNotEmpty(localId))
            serverIds.put(serverId, localId);
    }

    public void removeServerMapping(String serverId) {
        if (StringUtils.isEmpty(serverId))
            return;

        // Looks up the local id stored for serverId. The cached file is deleted before the mapping
        // is dropped.
        String localId = getServerId(serverId);
        if (StringUtils.isNotEmpty(localId)) {
            session.getCacheStore().deleteFile(localId);
            serverIds.remove(serverId);
        }
    }

    public String getServerId(String id) {
        return StringUtils.isEmpty(id) ? null : serverIds.get(id);
    }

    /**
     * Methods for mapping between local file id and file path
     *
     */

    public void cacheLocalId(String path, String localId) {
        // Stored as local id to path, the reverse of the argument order.
        if (!StringUtils.isEmpty(path) && !StringUtils.isEmpty(localId))
            localIds.put(localId, path);
    }

    public String getLocalId(String id) {
        return StringUtils.isEmpty(id) ? null : localIds.get(id);
    }

    /**
     * The board's cover has changed on the server (a new thumbnail sequence, or a cover upload
     * done): the local copy kept for the board since the upload is dropped, so the next thumbnail
     * lookup goes to the server's cover.
     */
    public void refreshCover(String boardId) {
        if (StringUtils.isEmpty(boardId))
            return;

        localIds.remove(boardId);
        removeServerMapping(boardId);
    }

    /**
     * Methods for default response callback
     *
     */

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(Response response, OfflineRequest request, Object marker) {
        // Markers that are not maps are ignored.
        if (marker != null && marker instanceof Map) {
            Map<String, Object> props = (Map<String, Object>) marker;

            String type = (String) props.get("type");
            String target = (String) props.get("value");
            @SuppressWarnings("unused")
            Boolean isGroup = (Boolean) props.get("group");

            // A failed access time update queues the board id again for the next flush. Success
            // needs no action.
            if (type.equals("UpdateBoardAccessTime")) {
                if (response.getStatus() != ResponseCode.RESPONSE_SUCCESS)
                    addPendingBoard(target);
            }
        }
    }
}
