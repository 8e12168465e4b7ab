/*
 * Runnable that, when run, passes the stored notification Bundle to the owner's delegate through
 * onNotificationReceived.
 */
package com.belrazo.binder;

import android.os.Bundle;

class BundleCallback implements Runnable{
    final UiThreadListener owner;
    final Bundle bundle;

    BundleCallback(UiThreadListener owner, Bundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        this.owner.delegate.onNotificationReceived(this.bundle);
    }
}
