/*
 * Runnable that, when run, calls onDisconnected on the owner's delegate.
 */
package com.belrazo.binder;

class DisconnectedCallback implements Runnable{
    final UiThreadListener owner;
    DisconnectedCallback(UiThreadListener owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        this.owner.delegate.onDisconnected();
    }
}
