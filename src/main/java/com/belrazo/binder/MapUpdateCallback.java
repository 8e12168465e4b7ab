/*
 * Runnable that, when run, passes the stored map to the owner's delegate through
 * onPresenceChanged.
 */
package com.belrazo.binder;

import java.util.Map;

class MapUpdateCallback implements Runnable{
    final UiThreadListener owner;
    final Map params;

    MapUpdateCallback(UiThreadListener owner, Map params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {
        this.owner.delegate.onPresenceChanged(this.params);
    }
}
