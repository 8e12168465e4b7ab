/*
 * Runnable that, when run, calls onProxyAuthorizationFailed on the owner's delegate.
 */
package com.belrazo.binder;

class ProxyAuthFailedCallback implements Runnable{
    final UiThreadListener owner;
    ProxyAuthFailedCallback(UiThreadListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.delegate.onProxyAuthorizationFailed();
    }
}
