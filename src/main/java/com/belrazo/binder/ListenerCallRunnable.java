/*
 * Posted by UiThreadListener.onReady; running it calls onReady on whatever delegate the owner
 * holds at that moment.
 */
package com.belrazo.binder;

class ListenerCallRunnable implements Runnable {
    final UiThreadListener owner;
    ListenerCallRunnable(UiThreadListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.delegate.onReady();
    }
}
