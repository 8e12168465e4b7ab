/*
 * Runnable that, when run, passes the captured flag to the owner's delegate through
 * onNetworkStateChanged.
 */
package com.belrazo.binder;

class NetworkStatusCallback implements Runnable{
    final UiThreadListener owner;
    final boolean enabled;

    NetworkStatusCallback(UiThreadListener owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        this.owner.delegate.onNetworkStateChanged(this.enabled);
    }
}
