/*
 * The same steps as the immediate send task, run as a scheduled task with a period and repeat
 * count. It enqueues the request on the queue, marks the key dirty, publishes the change if the
 * visible user or board changed, wakes one thread waiting on lock, then asks the owner to schedule
 * the queue's next send.
 */
package com.belrazo.binder.offline;

import com.belrazo.binder.reactor.ScheduledTask;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.CachedObject.Builder;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

/**
 * Schedule a task to send the offline request
 */
class OfflineSendTimedTask extends ScheduledTask {
    final ObjectCacheManager owner;
    final OfflineRequestQueue queue;
    final OfflineRequest request;
    final String key;
    final Object lock;

    OfflineSendTimedTask(ObjectCacheManager owner, String debugString, long newPeriod, int repeats,
                         OfflineRequestQueue queue, OfflineRequest request, String key, Object lock) {
        super(debugString, newPeriod, repeats);
        this.owner = owner;
        this.queue = queue;
        this.request = request;
        this.key = key;
        this.lock = lock;
    }

    @Override
    public void run() {
        ObjectCacheManager.logger.warn("OfflineSendRequest begin");
        long startTime = System.currentTimeMillis();
        Builder result = CachedObject.newBuilder();
        // Each run enqueues the same request object, so a task run more than once adds one copy
        // per run.
        boolean changed = queue.enqueueRequest(request, result);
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
        // Unlike the dispatch variant, it wakes the waiter without calling setCompleted.
        synchronized (lock) {
            lock.notify();
        }
        owner.scheduleNextRequest(queue);
    }
}
