/*
 * Reactor task queued by BinderManager.shutdown: detaches the manager from its websocket client,
 * then cleans the client up; the client must already exist when it runs.
 */
package com.belrazo.binder;

import com.belrazo.binder.reactor.ScheduledTask;

class ShutdownTask extends ScheduledTask {
    final BinderManager owner;

    ShutdownTask(BinderManager owner, String name, long delay, int repeatCount) {
        super(name, delay, repeatCount);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.websocketClient.removeListener(this.owner);
        this.owner.websocketClient.cleanup();
    }
}
