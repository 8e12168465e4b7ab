/*
 * Runnable that, when run, calls onConnected on the owner's delegate.
 */
package com.belrazo.binder;

class ConnectedCallback implements Runnable{
    final UiThreadListener owner;
    ConnectedCallback(UiThreadListener owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        this.owner.delegate.onConnected();
    }
}
