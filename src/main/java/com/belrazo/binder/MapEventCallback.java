/*
 * Runnable that, when run, passes the stored map to the owner's delegate through
 * onUserGroupChanged.
 */
package com.belrazo.binder;

import java.util.Map;

class MapEventCallback implements Runnable{
    final UiThreadListener owner;
    final Map params;

    MapEventCallback(UiThreadListener owner, Map params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void run() {
        this.owner.delegate.onUserGroupChanged(this.params);
    }
}
