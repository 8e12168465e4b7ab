/*
 * Reactor timer task calling updateProxySettings(false), which records the detected proxy in
 * ClientConfig without restarting the websocket.
 */
package com.belrazo.binder;

import com.belrazo.binder.reactor.ScheduledTask;

class ProxyRetryTimer extends ScheduledTask {
    final BinderManager owner;

    ProxyRetryTimer(BinderManager owner, String name, long delay, int repeatCount) {
        super(name, delay, repeatCount);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.updateProxySettings(false);
    }
}
