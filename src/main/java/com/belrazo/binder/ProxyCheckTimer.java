/*
 * Reactor timer task that calls updateProxySettings(true), so a proxy change it detects also
 * restarts the websocket.
 */
package com.belrazo.binder;

import com.belrazo.binder.reactor.ScheduledTask;

class ProxyCheckTimer extends ScheduledTask {
    final BinderManager owner;

    ProxyCheckTimer(BinderManager owner, String name, long delay, int repeatCount) {
        super(name, delay, repeatCount);
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.updateProxySettings(true);
    }
}
