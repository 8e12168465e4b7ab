package com.belrazo.binder.offline;

import com.belrazo.binder.reactor.NamedTask;

/**
 * a task that hands the queue to the owner for processing
 */
class OfflineFlushTask extends NamedTask {
    /**
     * Does no work itself; dispatch only hands the queue to its owner.
     */
    final ObjectCacheManager owner;
    final OfflineRequestQueue queue;

    OfflineFlushTask(ObjectCacheManager owner, String debugString, OfflineRequestQueue queue) {
        super(debugString);
        this.owner = owner;
        this.queue = queue;
    }

    @Override
    public void dispatch() {
        owner.processQueueEntry(queue);
    }
}
