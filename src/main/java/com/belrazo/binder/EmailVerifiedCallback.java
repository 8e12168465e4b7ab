/*
 * Runnable that passes the captured flag to the delegate's onPendingSyncChanged, which broadcasts
 * it as emailVerified.
 */
package com.belrazo.binder;

class EmailVerifiedCallback implements Runnable{
    final UiThreadListener owner;
    final boolean enabled;

    EmailVerifiedCallback(UiThreadListener owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        this.owner.delegate.onPendingSyncChanged(this.enabled);
    }
}
