/*
 * A reactor task that applies one new local request when dispatched. It enqueues the request on
 * the queue, marks the key dirty, publishes the change if the visible user or board changed, wakes
 * one thread waiting on lock, and then asks the owner to schedule the queue's next send.
 */
package com.belrazo.binder.offline;

import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.CachedObject.Builder;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

/**
 * Schedule a task to send the offline request
 */
class OfflineSendTask extends NamedTask {
    final ObjectCacheManager owner;
    final OfflineRequestQueue queue;
    final OfflineRequest request;
    final String key;
    final Object lock;

    OfflineSendTask(ObjectCacheManager owner, String desc, OfflineRequestQueue queue, OfflineRequest request, String key, Object lock) {
        super(desc);
        this.owner = owner;
        this.queue = queue;
        this.request = request;
        this.key = key;
        this.lock = lock;
    }

    @Override
    public void dispatch() {
        ObjectCacheManager.logger.warn("OfflineSendRequest begin");
        long startTime = System.currentTimeMillis();
        Builder result = CachedObject.newBuilder();
        boolean changed = queue.enqueueRequest(request, result);
        // The key is marked dirty even when nothing visible changed, since the pending list itself
        // changed.
        owner.markDirty(key);
        ObjectCacheManager.logger.info("offline send request, key=" + key + ", changed=" + changed +
                ", queued=" + queue.queueSize());

        if (changed) {
            owner.publishChange(key, result.build());
        } else {
            ObjectCacheManager.logger.debug("no relevant changes detected, key=" + key + ", queued=" + queue.queueSize());
        }
        long duration = System.currentTimeMillis() - startTime;
        ObjectCacheManager.logger.warn("OfflineSendRequest end, cost="+duration);
        // Completion is marked under the same lock before notify, and the next send is scheduled
        // only after that.
        synchronized (lock) {
            setCompleted(true);
            lock.notify();
        }
        owner.scheduleNextRequest(queue);
    }
}
