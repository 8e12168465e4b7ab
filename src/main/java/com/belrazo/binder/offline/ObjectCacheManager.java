/*
 * Keeps the current user's offline request queues in memory, one OfflineRequestQueue per board or
 * user key, loading them lazily from the cache store and writing changed ones back as key.pb files
 * under a per-user folder. sendRequest enqueues a request through a Reactor task, and queued
 * requests are dequeued by processQueueEntry and handed to the presence manager or websocket
 * client with this object as the callback. onResponse, onKeyedSuccess and onTransferFailed then
 * pop or roll back the queue head, mark the key dirty, notify subscribers and schedule the next
 * send. Dirty keys are written all at once by saveAll, or one random key per save cycle of tick. A
 * pendingboards.pb index lists the keys that still hold queued requests so they can be reloaded
 * later; openBoardObject or applyBoardUpdate must run first to set its path.
 */
package com.belrazo.binder.offline;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.binder.reactor.Reactor;
import com.belrazo.binder.reactor.ResponseCallback;
import com.belrazo.binder.reactor.ScheduledTask;
import com.belrazo.binder.request.RequestListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.timer.Tickable;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.UserBoard;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the callback and progress target for every request it routes, and its tick drives the
 * periodic saves and idle pings.
 */
public class ObjectCacheManager implements ResponseCallback, Tickable, RequestListener {
    final static Logger logger = LoggerFactory.getLogger(ObjectCacheManager.class);

    private BinderManager storage = null;
    private String userId = null;
    /**
     * Key to loaded queue; entries are added by getEntry and fullUpdate, removed only by
     * unloadIfIdle, and dropped wholesale when a user is opened.
     */
    private ConcurrentHashMap<String, OfflineRequestQueue> cache = new ConcurrentHashMap<String, OfflineRequestQueue>();
    /**
     * Each value is a plain HashSet guarded by locking on the set itself; readers copy it under
     * that lock before calling out, so callbacks never run while the lock is held.
     */
    private ConcurrentHashMap<String, Set<OfflineCallback>> subscribers = new ConcurrentHashMap<String, Set<OfflineCallback>>();
    /**
     * Keys whose queue changed since it was last written; a key here is kept in memory by
     * unsubscribe until it is synced.
     */
    private HashSet<String> dirtyKeys = new HashSet<String>();
    /**
     * Counts tick calls since the last periodic save; it is reset once it passes 30.
     */
    private int tickCount = 0;
    private ConcurrentHashMap<String, Set<OfflineSyncListener>> listeners = new ConcurrentHashMap<String, Set<OfflineSyncListener>>();
    private Random random = new Random();
    /**
     * Null until loadPendingBoards builds it for a non-empty user; while null, savePendingBoards
     * writes nothing, and close sets it back to null.
     */
    private String pendingBoardsPath = null;

    /**
     * The BinderManager supplies the cache store, the presence manager and the websocket client
     * that everything below goes through.
     */
    public ObjectCacheManager(BinderManager storage) {
        this.storage = storage;
    }

    /**
     * Drops all per-user state, then loads only this user's own entry. Unlike openBoardObject, it
     * neither seeds that entry from an object nor reads the pending-boards file, so the entry
     * exists only if it is already on disk, and pending-board saving stays off.
     */
    public void openBoard(String userId) {
        this.cache.clear();
        this.subscribers.clear();
        synchronized (dirtyKeys) {
            this.dirtyKeys.clear();
        }
        this.listeners.clear();
        this.userId = userId;
        // If the user's queue is on disk, this loads it and also posts a send for any pending
        // request.
        getEntry(userId);
    }

    /**
     * Resets state like openBoard, but takes the user key from the object and replaces the user's
     * entry with the given object instead of reading it from disk.
     */
    public void openBoardObject(CachedObject obj) {
        this.cache.clear();
        this.subscribers.clear();
        synchronized (dirtyKeys) {
            this.dirtyKeys.clear();
        }
        this.listeners.clear();
        this.userId = obj.getUser().getKey();
        // fullUpdate also marks the key dirty, so the seeded state is written on the next save.
        fullUpdate(userId, obj);

        // Besides reloading boards that still had queued requests, this sets pendingBoardsPath,
        // which turns on savePendingBoards.
        loadPendingBoards();
    }

    public void close() {
        // saveAll needs pendingBoardsPath to write the index, so the path can only be cleared
        // after it returns.
        saveAll(); // before close, save all
        pendingBoardsPath = null;
    }

    public void saveAll() {
        // Writes the index of keys with queued requests first, then writes every dirty key and
        // empties the dirty set.
        savePendingBoards();
        syncDirtyObjects();
    }

    /**
     * Applies a change to the current user's own entry. If that entry is neither in memory nor on
     * disk, the board becomes the entry's full state and no change is published.
     */
    public void applyBoardUpdate(CachedObject board) {
        OfflineRequestQueue entry = getEntry(userId);
        if (entry == null) {
            fullUpdate(userId, board);
        } else {
            CachedObject.Builder builder = CachedObject.newBuilder();
            // applyBoardChange fills the builder with what subscribers should see and reports
            // whether anything relevant changed.
            boolean changed = entry.applyBoardChange(board, builder);

            // schedule to delay save
            markDirty(userId);

            if (changed) {
                publishChange(userId, builder.build());
            } else {
                logger.debug("no relevant changes detected, key=" + userId + ", queued=" + entry.queueSize());
            }
        }

        // After each board update, this re-reads the pending-boards file so listed keys are
        // loaded, and then posts a send for every cached entry that has pending requests.
        loadPendingBoards();
        for (String key: cache.keySet()) {
            OfflineRequestQueue entry2 = cache.get(key);
            if (entry2 != null) {
                this.scheduleNextRequest(entry2);
            }
        }
    }

    /**
     * Empty or null keys return null without touching the store; the store is asked for the object
     * under the current user.
     */
    private CachedObject loadFromDisk(String key) {
        CachedObject object = null;
        if ((key != null) && (key.length() != 0)) {
            object = storage.getCacheStore().loadBoardObject(key, userId);
            logger.info("load object from disk, key=" + key + ", exist=" + (object != null));
        }
        return object;
    }

    /**
     * Returns the in-memory queue, loading it from disk on first use. Every successful lookup also
     * calls scheduleNextRequest, so a plain lookup posts a flush task whenever the queue has
     * pending work. The result is null for an empty key or when nothing is stored.
     */
    public OfflineRequestQueue getEntry(String key) {
        OfflineRequestQueue entry = null;

        if ((key != null) && (key.length() != 0)) {
            // now, load the entry
            entry = cache.get(key);
            if (entry != null) {
                this.scheduleNextRequest(entry);
            } else {
                // check whether object exists on disk...
                CachedObject object = loadFromDisk(key);
                if (object != null) {
                    OfflineRequestQueue newEntry = new OfflineRequestQueue();
                    newEntry.setKey(key);
                    newEntry.resetState(object);
                    cache.put(key, newEntry);

                    this.scheduleNextRequest(newEntry);
                    // The map is read back rather than returning newEntry directly.
                    entry = cache.get(key);
                }
            }
        }

        return entry;
    }

    /**
     * Adds the callback to the key's subscriber set and returns the key's queue, loading it if
     * needed. A null subscriber only performs the lookup; an empty key returns null.
     */
    public OfflineRequestQueue subscribe(String key, OfflineCallback subscriber) {
        if ((key != null) && (key.length() != 0)) {
            // add to subscriber set
            if (subscriber != null) {
                Set<OfflineCallback> set;
                // Retries until the subscriber lands in the set that is actually mapped to the
                // key, because other threads may create or remove that set at the same time.
                while (true) {
                    set = subscribers.get(key);
                    if (set == null) {
                        set = new HashSet<OfflineCallback>();
                        set.add(subscriber);

                        // If another thread installed a set first, putIfAbsent returns it, the
                        // freshly built set is discarded, and the next pass adds to the winner's
                        // set.
                        if (subscribers.putIfAbsent(key, set) == null) {
                            break;
                        }
                    } else {
                        synchronized (set) {
                            // unsubscribe and clearSubscribers remove an emptied set from the map
                            // while holding its lock. This identity check keeps the subscriber
                            // from being added to such a detached set and lost; on a mismatch the
                            // loop starts over.
                            if (subscribers.get(key) == set) {
                                set.add(subscriber);
                                break;
                            }
                        }
                    }
                }
                logger.info("subscribe, key=" + key + ", new subscriber=" + subscriber + ", subscribers=" + set.size());
            }

            return getEntry(key);
        } else {
            return null;
        }
    }

    /**
     * Returns true only while other subscribers remain after the removal; it returns false when no
     * set exists or when this was the last one.
     */
    public boolean unsubscribe(String key, OfflineCallback subscriber) {
        boolean found = false;

        if ((key != null) && (key.length() != 0)) {
            Set<OfflineCallback> set = subscribers.get(key);
            if (set != null) {
                found = true;
                synchronized (set) {
                    set.remove(subscriber);
                    logger.info("unsubscribe, key=" + key + ", removed subscriber=" + subscriber + ", subscribers="
                            + set.size());
                    if (set.size() == 0) {
                        // remove the key
                        subscribers.remove(key);
                        // From here on, found means "still subscribed", so the check below sees
                        // false once the last subscriber leaves.
                        found = false;
                    }

                    // if no subscribers now, and not in dirty map, then unload it.
                    if (!found && !dirtyKeys.contains(key)) {
                        unloadIfIdle(key);
                    }
                }
            }
        }

        return found;
    }

    /**
     * Clearing and removing under the set's lock makes any concurrent subscribe fail its identity
     * check and retry with a new set.
     */
    public void clearSubscribers(String boardId) {
        if (StringUtils.isNotEmpty(boardId)) {
            Set<OfflineCallback> set = subscribers.get(boardId);
            if (set != null) {
                synchronized (set) {
                    set.clear();
                    subscribers.remove(boardId);
                }
            }
        }
    }

    /**
     * Replaces the whole state of a queue, creating the entry if needed, and marks it dirty.
     * Unlike partialUpdate, it publishes nothing to subscribers.
     */
    public void fullUpdate(String key, CachedObject object) {
        if ((key == null) || (key.length() == 0)) {
            logger.error("full update, key is empty, object=" + object);
            return;
        }

        OfflineRequestQueue entry = cache.get(key);
        if (entry == null) {
            logger.info("full update, new, key=" + key);
            OfflineRequestQueue newEntry = new OfflineRequestQueue();
            // Unlike getEntry, this new entry is not given its key here.
            newEntry.resetState(object);
            cache.put(key, newEntry);
        } else {
            logger.info("full update, key=" + key);
            entry.resetState(object);
        }

        // mark the key as dirty, try saving again
        markDirty(key);
    }

    /**
     * Merges a change into a loaded or loadable entry. If the key is neither in memory nor on
     * disk, the change is logged and dropped.
     */
    public void partialUpdate(String key, CachedObject object) {
        // get the entry first, and process so that it will cause the object be loaded
        OfflineRequestQueue entry = getEntry(key);
        if (entry == null) {
            logger.error("partial update, key=" + key + ", but object was not loaded");
            return;
        }

        CachedObject.Builder builder = CachedObject.newBuilder();
        boolean changed = entry.applyBoardChange(object, builder);

        logger.info("partial update, key=" + key + ", changed=" + changed);

        // mark the key as dirty, try save it later if needed
        markDirty(key);

        if (changed) {
            publishChange(key, builder.build());
        } else {
            logger.debug("no relevant changes detected, key=" + key + ", queued=" + entry.queueSize());
        }
    }

    /**
     * Delivers a change to a snapshot of the key's subscribers, so a callback that subscribes or
     * unsubscribes does not alter the set being iterated, and no lock is held while callbacks run.
     */
    public void publishChange(String key, CachedObject obj) {
        if ((key != null) && (key.length() != 0)) {
            Set<OfflineCallback> set = subscribers.get(key);
            if (set != null) {
                HashSet<OfflineCallback> copy;
                synchronized (set) {
                    copy = new HashSet<OfflineCallback>(set);
                }

                if (copy != null) {
                    logger.info("publish object change, key=" + key + ", subscribers=" + copy.size());
                    for (OfflineCallback subscriber : copy) {
                        logger.debug("publish to subscriber=" + subscriber);
                        subscriber.onBoardUpdated(key, obj);
                    }
                }
            }
        }
    }

    /**
     * The first listener for a key creates its set; later listeners are added under the set's
     * lock.
     */
    public void addListener(String key, OfflineSyncListener listener) {
        if ((key != null) && (key.length() != 0)) {
            Set<OfflineSyncListener> set = listeners.get(key);
            if (set == null) {
                set = new HashSet<OfflineSyncListener>();
                set.add(listener);
                listeners.put(key, set);
            } else {
                synchronized (set) {
                    set.add(listener);
                }
            }
        }
    }

    /**
     * The key's set is removed once its last listener is gone.
     */
    public void removeListener(String key, OfflineSyncListener listener) {
        if ((key != null) && (key.length() != 0)) {
            Set<OfflineSyncListener> set = listeners.get(key);
            if (set != null) {
                synchronized (set) {
                    set.remove(listener);
                    if (set.size() == 0) {
                        listeners.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Returns a copy taken under the set's lock, or null when the key is empty or has no
     * subscriber set.
     */
    public Set<OfflineCallback> getSubscribers(String objectKey) {
        Set<OfflineCallback> _subscribers = null;
        if (!StringUtils.isEmpty(objectKey)) {
            Set<OfflineCallback> set = subscribers.get(objectKey);
            if (set != null) {
                _subscribers = new HashSet<OfflineCallback>();
                synchronized (set) {
                    for (OfflineCallback subscriber : set) {
                        _subscribers.add(subscriber);
                    }
                }
            }
        }

        return _subscribers;
    }

    /**
     * Sends a sync result to a snapshot of the key's listeners, taken the same way as in
     * publishChange.
     */
    public void notifyListeners(String key, SessionInfo result) {
        if ((key != null) && (key.length() != 0)) {
            Set<OfflineSyncListener> set = listeners.get(key);
            if (set != null) {
                HashSet<OfflineSyncListener> copy;
                synchronized (set) {
                    copy = new HashSet<OfflineSyncListener>(set);
                }

                if (copy != null) {
                    for (OfflineSyncListener listener : copy) {
                        listener.onSyncResult(key, result);
                    }
                }
            }
        }
    }

    /**
     * The key is written later, either by saveRandomDirtyObject on a tick or by syncDirtyObjects
     * on saveAll.
     */
    public void markDirty(String key) {
        synchronized (dirtyKeys) {
            dirtyKeys.add(key);
        }
    }

    @Override
    public void tick() {
        // The counter starts at 0 and is checked after the increment, so the first save happens on
        // the 31st call. The counter then returns to 0, so each later save also comes 31 calls
        // apart.
        tickCount++;

        // save every 30 ticks
        if (tickCount > 30) {
            // Only one dirty key is written per cycle. With many dirty keys, each one waits a
            // random number of cycles unless saveAll runs first.
            saveRandomDirtyObject();
            savePendingBoards(); // save the pending boards as well
            tickCount = 0;
        }

        // report progress on a regular basis
        for (String key: listeners.keySet()) {
            Set<OfflineSyncListener> set = listeners.get(key);
            if (set != null) {
                HashSet<OfflineSyncListener> copy;
                synchronized (set) {
                    copy = new HashSet<OfflineSyncListener>(set);
                }
                for (OfflineSyncListener listener : copy) {
                    listener.onSyncIdle();
                }
            }
        }
    }

    // unloads the object when it has no key, no subscribers and no queued requests
    public void unloadIfIdle(String key) {
        if ((key == null) || (key.length() == 0)) {
            return;
        }

        // check flags
        // skip any request queue that has a board
        OfflineRequestQueue entry = cache.get(key);
        // A key that was never loaded or has already been unloaded is only logged.
        if (entry == null) {
            logger.error("object not loaded, key=" + key);
            return;
        } else {
            if ((entry.getBoard() != null) && (entry.getBoard().getKey() != null) && (entry.getBoard().getKey().length() > 0)) {
                return;
            } else if (hasSubscribers(key)) {
                // still subscribed, must not be unloaded
                return;
            } else if (entry.queueSize() != 0) {
                // has more requests, must not be unload
                return;
            }
        }

        // now, safe to unload
        cache.remove(key);
        logger.debug("unload object, key=" + key + ", objects_cached=" + cache.size());
    }

    /**
     * Reads the size under the set's lock; a key with no set counts as having no subscribers.
     */
    private boolean hasSubscribers(String key) {
        boolean rs = false;

        Set<OfflineCallback> set = subscribers.get(key);
        if (set != null) {
            synchronized (set) {
                if (set.size() != 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return rs;
    }

    /**
     * Writes every dirty entry to basePath/user/key.pb, or under "anonymous" when no user is set,
     * then tries to unload each one. The whole pass holds the dirtyKeys lock, so markDirty calls
     * wait until it ends.
     */
    private void syncDirtyObjects() {
        String basePath = storage.getCacheStore().getBasePath();

        synchronized (dirtyKeys) {
            for (String key : dirtyKeys) {
                OfflineRequestQueue entry = cache.get(key);
                // A dirty key whose entry is gone has nothing to write; it is still removed by the
                // clear below.
                if (entry == null) {
                    // already been unloaded
                    continue;
                }

                String targetFile = basePath + "/" + ((userId != null) && (userId.length() != 0) ? userId : "anonymous") + "/" + key + ".pb";
                // A copy of the queue is written to a temporary resource and then moved onto the
                // target. When saveProtoTemp returns null, the existing target file is left as it
                // was.
                String resource = storage.getCacheStore().saveProtoTemp(entry.copyQueue(), key, userId);

                if (resource != null) {
                    logger.debug("sync saving, file=%@" + resource);

                    boolean rs = storage.getCacheStore().moveFile(resource, targetFile);

                    logger.debug("move resource from " + resource + " to " + targetFile + ". " + rs);
                }

                // check whether to unload it if idle
                unloadIfIdle(key);
            }

            // Every key is cleared, even when its write returned no resource.
            dirtyKeys.clear();
        }
    }

    /**
     * Takes one dirty key at random out of the set under the lock, then writes it outside the lock
     * so markDirty is not blocked during file I/O. For example, with three dirty keys, nextInt(3)
     * picks index 0, 1 or 2.
     */
    private void saveRandomDirtyObject() {
        if (userId == null) {
            return;
        }

        String key = null;
        synchronized (dirtyKeys) {
            int count = dirtyKeys.size();
            if (count == 0) {
                return;
            }

            Object[] array = dirtyKeys.toArray();
            if ((array == null) || (array.length == 0)) {
                return;
            }

            int randomIndex = random.nextInt(array.length);
            key = (String) array[randomIndex];
            if (key == null) {
                return;
            }

            // The key is removed before it is written, so a key marked dirty again during the
            // write stays in the set for a later save.
            dirtyKeys.remove(key);
        }

        if (key != null) {
            saveObjectToFile(key);
        }
    }

    /**
     * Uses the same path and temp-then-move steps as syncDirtyObjects, but never unloads the
     * entry.
     */
    private void saveObjectToFile(String key) {
        if ((key == null) || (key.length() == 0)) {
            return;
        }

        OfflineRequestQueue entry = cache.get(key);
        if (entry == null) {
            return;
        }

        String basePath = storage.getCacheStore().getBasePath();

        String targetFile = basePath + "/" + ((userId != null) && (userId.length() != 0) ? userId : "anonymous") + "/" + key + ".pb";
        String resource = storage.getCacheStore().saveProtoTemp(entry.copyQueue(), key, userId);

        if (resource != null) {
            logger.debug("saving, file=%@" + resource);
            boolean rs = storage.getCacheStore().moveFile(resource, targetFile);

            logger.debug("move resource from " + resource + " to " + targetFile + ". " + rs);
        }
    }

    /**
     * Sends with no extra params and with urgent set to true.
     */
    public int sendRequest(RequestType type, CachedObject object) {
        return sendRequest(type, object, null);
    }

    public int sendRequest(RequestType type, CachedObject object, List<RequestItem> extras) {
        return sendRequest(type, object, extras, true);
    }

    /**
     * Builds an OfflineRequest for the object's queue and hands it to the reactor. The key is the
     * board id when it is non-empty, otherwise the user id. The method returns 404 when neither id
     * is set or the queue cannot be found, and 10000 once the task has been handed off.
     */
    public int sendRequest(RequestType type, CachedObject object, List<RequestItem> extras, boolean urgent) {
        String key = null;

        if (object.hasBoard() && (object.getBoard().getId() != null) && (object.getBoard().getId().length() != 0)) {
            key = object.getBoard().getId();
        } else if (object.hasUser() && (object.getUser().getId() != null) && (object.getUser().getId().length() != 0)) {
            key = object.getUser().getId();
        } else {
            logger.error("object key not found in request, type=" + type);
            return 404;
        }

        OfflineRequestQueue entry = getEntry(key);
        if (entry == null) {
            logger.error("object not found in request, key=" + key);
            return 404;
        }

        OfflineRequest.Builder builder = OfflineRequest.newBuilder();
        builder.setType(type);
        // Each request gets a fresh random id, so sending the same object twice creates two
        // distinct requests.
        builder.setRequestId(UUID.randomUUID().toString());
        builder.setObject(object);
        if (null != extras) {
            builder.addAllParams(extras);
        }

        final OfflineRequest req = builder.build();

        // A per-call monitor shared with the task; the caller waits on it until the task reports
        // it is complete.
        Object lock = new Object();

        if (urgent) {
            NamedTask task = new OfflineSendTask(this, "OfflineSendRequest[" + key + "]", entry, req, key, lock);

            // Off the reactor thread, the caller posts the task and blocks until it completes. On
            // the reactor thread itself, the task is dispatched inline, because waiting there
            // would block the thread that has to run it.
            if (!Reactor.getInstance().isReactorThread()) {
                synchronized (lock) {
                    Reactor.getInstance().post(task);
                    if (urgent) {
                        // wait until the task has been handled on the reactor thread
                        while (!task.isCompleted()) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                logger.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            } else {
                task.dispatch();
            }
        } else {
            // Non-urgent sends go through the reactor's schedule call with the timing arguments
            // shown, instead of being posted for immediate handling.
            ScheduledTask task = new OfflineSendTimedTask(this, "OfflineSendRequest[" + key + "]", 10, 1, entry, req, key, lock);

            if (!Reactor.getInstance().isReactorThread()) {
                synchronized (lock) {
                    Reactor.getInstance().schedule(task);
                    if (urgent) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                }
            } else {
                // On the reactor thread, the scheduled task is run inline instead of being
                // scheduled.
                task.run();
            }
        }

        // 10000 is the same code that processQueueEntry treats as "handed off, drop the head".
        return 10000;
    }

    /**
     * Takes the next request from the queue and routes it by type. Upload types go to the presence
     * manager and everything else goes to the websocket client. In every route, this object is the
     * callback and the request is the context that later comes back to onProgress and the result
     * callbacks.
     */
    public void processQueueEntry(OfflineRequestQueue entry) {
        logger.debug("key=" + entry.getKey() + ", queued=" + entry.queueSize() + ", pending=" + entry.isInFlight());

        OfflineRequest req = entry.dequeueNext();
        // A null result means there is nothing to send right now, so the queue is left as it is.
        if (req == null) {
            return;
        }

        int rc;

        if (req.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
            rc = storage.getPresenceManager().uploadPage(req, this, req);
        } else if (req.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_COMMENT) {
            rc = storage.getPresenceManager().uploadPageComment(req, this, req);
        } else if (req.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE_ELEMENT) {
            rc = storage.getPresenceManager().uploadPageElement(req, this, req);
        } else if (req.getType() == RequestType.USER_REQUEST_UPLOAD_PROFILE_PICTURES) {
            rc = storage.getPresenceManager().uploadProfilePictures(req, this, req);
        } else if (req.getType() == RequestType.BOARD_REQUEST_UPLOAD_COMMENT) {
            rc = storage.getPresenceManager().uploadComment(req, this, req);
        } else if (req.getType() == RequestType.BOARD_REQUEST_UPLOAD_RESOURCE) {
            rc = storage.getPresenceManager().uploadResource(req, this, req);
        } else if (req.getType() == RequestType.BOARD_REQUEST_UPDATE_TODO_ATTACHMENT) {
            // A to-do attachment update whose board carries pages is sent as a resource upload;
            // without pages it goes over the websocket.
            if (req.getObject() != null && req.getObject().getBoard() != null && req.getObject().getBoard().getPagesCount() > 0) {
                rc = storage.getPresenceManager().uploadResource(req, this, req);
            } else {
                rc = storage.getWebsocketClient().handleRequest(req, this, req);
            }
        } else {
            rc = storage.getWebsocketClient().handleRequest(req, this, req);
        }

        // Result codes: 10000 means the call has been handed off, so the head is removed; 10001
        // leaves the queue untouched; any other code rolls the request back, and 404 also drops
        // the head so an unknown object is not resent.
        if (rc == 10000) {
            // delayed callback has been sent to the reactor, remove head from entry, and try to send next request anyway
            logger.debug("remove sequence=" + req.getSequence() + ", result=" + rc);
            entry.removeHeadSeq(req);
        } else if (rc == 10001) {
            // silent, do nothing
        } else {
            logger.debug("rollback sequence=" + req.getSequence() + ", result=" + rc);
            entry.rollbackRequest(req);

            if (rc == 404) {
                // remove the head
                entry.removeHeadSeq(req);
            }
        }
    }

    /**
     * Posts a flush task only when the queue reports pending work, so calling this on an idle
     * queue costs nothing.
     */
    public void scheduleNextRequest(OfflineRequestQueue entry) {
        if (entry.hasPending()) {
            // post a task that sends the next queued request
            OfflineFlushTask task = new OfflineFlushTask(this, "sendNextRequestFromQueue", entry);
            Reactor.getInstance().post(task);
        }
    }

    @Override
    public void onResponse(Response r, OfflineRequest req, Object context) {
        if (req == null) {
            return;
        }

        String key = null;
        // The key is found the same way as in sendRequest, board id first and then user id, but
        // presence is tested with hasId rather than by an empty check.
        if (req.hasObject() && req.getObject().hasBoard() && req.getObject().getBoard().hasId()) {
            key = req.getObject().getBoard().getId();
        } else if (req.hasObject() && req.getObject().hasUser() && req.getObject().getUser().hasId()) {
            key = req.getObject().getUser().getId();
        } else {
            logger.error("object key not found in request, type=" + req.getType());
            return;
        }

        OfflineRequestQueue entry = getEntry(key);
        if (entry == null) {
            logger.error("object not found in request, key=" + key);
            return;
        }

        if (r.getCode() == ResponseCode.RESPONSE_ERROR_DISCONNECTED) {
            logger.debug("rollback sequence=" + req.getSequence() + ", code=" + r.getCode() + ", message=" + r.getMessage());
            entry.rollbackRequest(req);
        } else {
            if (r.getCode() != ResponseCode.RESPONSE_SUCCESS) {
                logger.error("sequence=" + req.getSequence() + ", code=" + r.getCode() + ", message=" + r.getMessage());
            }

            CachedObject.Builder builder = CachedObject.newBuilder();
            boolean changed = entry.removeHead(req, builder);

            // schedule to delay save
            markDirty(key);

            if (changed) {
                publishChange(key, builder.build());
            } else {
                logger.debug("no relevant changes detected, key=" + key + ", queued=" + entry.queueSize());
            }

            // now, optimistically send the next request
            this.scheduleNextRequest(entry);
        }
    }

    @Override
    public void onProgress(Object context, String target, long live, long total) {
        if (context == null) {
            return;
        }

        if (context instanceof OfflineRequest) {
            OfflineRequest request = (OfflineRequest) context;
            // getRequestKey yields a key only for objects that carry a board, so requests that
            // hold only a user get no progress callbacks.
            String key = getRequestKey(request);
            if (!StringUtils.isEmpty(key)) {
                Set<OfflineCallback> set = subscribers.get(key);
                if (set != null) {
                    HashSet<OfflineCallback> copy;
                    synchronized (set) {
                        copy = new HashSet<OfflineCallback>(set);
                    }

                    if (copy != null) {
                        logger.debug("key=" + key + ", subscribers=" + copy.size());
                        for (OfflineCallback subscriber : copy) {
                            if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_PAGE) {
                                subscriber.onPageUploadProgress(request, live, total);
                            } else if (request.getType() == RequestType.BOARD_REQUEST_UPLOAD_RESOURCE) {
                                subscriber.onResourceUploadProgress(request, live, total);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onFetched(Object context, String target, String error) {

    }

    private String getRequestKey(OfflineRequest request) {
        return (request.hasObject()) ? getObjectKey(request.getObject()) : null;
    }

    /**
     * Returns the board id when the object has a board; the user id is used only when that board
     * id is empty, and an object without a board yields null.
     */
    private String getObjectKey(CachedObject object) {
        String key = null;
        if (object.hasBoard() && object.getBoard().hasId()) {
            key = object.getBoard().getId();
            if (StringUtils.isEmpty(key)) {
                if (object.hasUser() && !StringUtils.isEmpty(object.getUser().getId())) {
                    key = object.getUser().getId();
                } else {
                    key = null;
                }
            }
        }

        return key;
    }

    @Override
    public void onKeyedSuccess(Object target, String fromSid, String toSid, OfflineRequest raw, Response result) {
        if (result == null || result.getCode() != ResponseCode.RESPONSE_SUCCESS) {
            onResponse(result, raw, target);
            return;
        }

        String key = null;
        if (raw != null && raw.hasObject()) {
            if (raw.getObject().hasBoard() && raw.getObject().getBoard().hasId()) {
                key = raw.getObject().getBoard().getId();
            } else if (raw.getObject().hasUser() && raw.getObject().getUser().hasId()) {
                key = raw.getObject().getUser().getId();
            } else {
                logger.error("object key not found in request, type=" + raw.getType());
                return;
            }
        }
        // With a null raw request the key stays null, so getEntry returns null and the result is
        // only logged.
        OfflineRequestQueue entry = getEntry(key);
        if (entry == null) {
            logger.error("object not found in request, key=" + key);
            return;
        }

        Set<OfflineCallback> set = subscribers.get(key);
        if (set != null) {
            HashSet<OfflineCallback> copy;
            synchronized (set) {
                copy = new HashSet<OfflineCallback>(set);
            }

            if (copy == null) {
                return;
            }

            logger.info("key=" + key + ", subscribers=" + copy.size());
            for (OfflineCallback subscriber : copy) {
                subscriber.onRequestResult(raw, result);
            }
        }

        // now, optimistically send the next request
        CachedObject.Builder builder = CachedObject.newBuilder();
        if (entry.removeHead(raw, builder)) {
            publishChange(key, builder.build());
        }
        markDirty(key);
        this.scheduleNextRequest(entry);
    }

    @Override
    public void onTransferFailed(Object target, String fromSid, OfflineRequest raw, Response result) {
        if (target != null) {
            if (target instanceof OfflineRequest) {
                OfflineRequest req = (OfflineRequest) target;
                if (RequestType.BOARD_REQUEST_UPLOAD_PAGE == req.getType() || RequestType.BOARD_REQUEST_UPLOAD_RESOURCE == req.getType()) {
                    // The specific errorCode is preferred when present; otherwise the number of
                    // the general response code is used.
                    int errorCode = result.getCode().getNumber();
                    if (result.hasErrorCode()) {
                        errorCode = result.getErrorCode().getNumber();
                    }
                    storage.getPresenceManager().handleErrorResponse(errorCode, result);
                    String key = getRequestKey(req);
                    if (StringUtils.isEmpty(key)) {
                        return;
                    }
                    Set<OfflineCallback> set = subscribers.get(key);
                    if (set != null) {
                        HashSet<OfflineCallback> copy;
                        synchronized (set) {
                            copy = new HashSet<OfflineCallback>(set);
                        }

                        if (copy == null) {
                            return;
                        }

                        logger.info("key=" + key + ", subscribers=" + copy.size());
                        for (OfflineCallback subscriber : copy) {
                            subscriber.onRequestError(req, errorCode, result.getMessage());
                        }
                    }
                }
            }
            // The queue is settled with raw, not with the request taken from target, so the two
            // refer to the same queue only when they carry the same key.
            this.onResponse(result, raw, target);
        }
    }

    /**
     * Passes the auth state to the queue's setPaused and publishes whatever that changes. The key
     * is not marked dirty here.
     */
    public void saveObjectChanges(boolean validAuth, OfflineRequestQueue entry) {
        CachedObject.Builder builder = CachedObject.newBuilder();
        boolean changed = entry.setPaused(validAuth, builder);

        if (changed) {
            publishChange(entry.getKey(), builder.build());
        }
    }

    // loads the boards that were saved with queued requests
    private void loadPendingBoards() {
        // Sets pendingBoardsPath to basePath/user/pendingboards.pb, reads the whole file in 16 KB
        // chunks and loads each listed board key through getEntry. getEntry also posts sends for
        // any pending requests. A missing or unreadable file is logged and leaves the cache as it
        // was.
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        int totalRead = 0;

        String basePath = storage.getCacheStore().getBasePath();

        if ((userId != null) && (userId.length() != 0)) {
            // init path
            pendingBoardsPath = basePath + File.separator + userId + File.separator + "pendingboards.pb";

            try {
                input = new BufferedInputStream(new FileInputStream(pendingBoardsPath));

                output = new ByteArrayOutputStream();

                byte[] buffer = new byte[16384];
                int length;

                while ((length = input.read(buffer)) != -1) {
                    totalRead += length;
                    output.write(buffer, 0, length);
                }

                // An empty file parses nothing, so an empty index and a zero-byte file behave the
                // same.
                if (totalRead > 0) {
                    CachedObject obj = CachedObject.parseFrom(output.toByteArray());
                    if (obj.hasUser() && (obj.getUser().getBoardsCount() > 0)) {
                        List<UserBoard> boards = obj.getUser().getBoardsList();
                        for (UserBoard entry : boards) {
                            String key = entry.getBoard().getKey();
                            if ((key != null) && (key.length() > 0)) {
                                // now, load the entry
                                OfflineRequestQueue entry2 = getEntry(key);
                                if (entry2 == null) {
                                    logger.error("object not found, key=" + key);
                                    continue;
                                }

                                logger.debug("loading object from pending boards key=" + key + ", queued requests=" + entry2.queueSize());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            // Streams are closed after the try rather than in a finally, which still runs because
            // every exception is caught above.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        } else {
            logger.debug("current_user_id is nil");
        }
    }

    /**
     * Overwrites the index with one UserBoard per cached key whose queue is non-empty, in the
     * CachedObject layout that loadPendingBoards reads. When no queue has requests, an index with
     * zero boards is still written.
     */
    public void savePendingBoards() {
        if (pendingBoardsPath == null) {
            logger.debug("pendingBoardsFile is nil");
            return;
        }

        // Only this method locks on the map object; other map users rely on the ConcurrentHashMap
        // itself.
        synchronized (cache) {
            UserInfo.Builder builder = UserInfo.newBuilder();

            for (String key : cache.keySet()) {
                OfflineRequestQueue entry = cache.get(key);
                if ((entry != null) && (entry.queueSize() > 0)) {
                    BoardInfo.Builder builder2 = BoardInfo.newBuilder();
                    builder2.setKey(key);

                    UserBoard.Builder builder3 = UserBoard.newBuilder();
                    builder3.setBoard(builder2.build());

                    builder.addBoards(builder3.build());
                }
            }

            CachedObject.Builder object = CachedObject.newBuilder();
            object.setUser(builder.build());

            CachedObject obj = object.build();

            // save to the pending boards file
            BufferedOutputStream output = null;

            try {
                output = new BufferedOutputStream(new FileOutputStream(pendingBoardsPath, false));

                byte[] proto = obj.toByteArray();
                logger.debug("saving pending boards, count=" + obj.getUser().getBoardsCount() + ", size=" + proto.length);

                output.write(proto);
                output.flush();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /*
     * The names the session and subscription managers call: a board's queue is its cache entry,
     * subscribing a callback subscribes it to the entry's key, and loading a user opens the cache
     * for that user.
     */

    public OfflineRequestQueue getQueue(String key) {
        // Looking a queue up this way also posts a send when the queue has pending requests, as
        // getEntry does.
        return getEntry(key);
    }

    public OfflineRequestQueue getOrCreateQueue(String key, OfflineCallback callback) {
        // Returns null when the key is empty or the queue is neither in memory nor on disk.
        return subscribe(key, callback);
    }

    public OfflineRequestQueue subscribeBoard(String key, OfflineCallback callback) {
        return subscribe(key, callback);
    }

    public boolean unsubscribeBoard(String key, OfflineCallback callback) {
        // Returns true only while other subscribers remain for the key.
        return unsubscribe(key, callback);
    }

    public boolean removeCallback(String key, OfflineCallback callback) {
        return unsubscribe(key, callback);
    }

    public Set<OfflineCallback> getBoardListeners(String key) {
        // Returns a copy of the subscriber set, or null when there is none.
        return getSubscribers(key);
    }

    public void loadUser(String userId) {
        // Goes through openBoard, so the pending-boards file is not read and its path is not set.
        openBoard(userId);
    }

    /**
     * Saves what is pending and stops saving until a user is loaded again.
     */
    public void reset() {
        // close clears pendingBoardsPath after saving, and it stays null until loadPendingBoards
        // runs again.
        close();
    }

    public void updateBoard(boolean validAuth, OfflineRequestQueue entry) {
        // The key is not marked dirty here, so the paused state reaches disk only with a later
        // save of that key.
        saveObjectChanges(validAuth, entry);
    }

    /**
     * The board is gone: its subscribers are dropped and its entry unloaded.
     */
    public void removeGroup(String boardId) {
        // Clearing first lets unloadIfIdle pass its subscriber check. The entry still stays loaded
        // when its board has a key or it has queued requests.
        clearSubscribers(boardId);
        unloadIfIdle(boardId);
    }
}
