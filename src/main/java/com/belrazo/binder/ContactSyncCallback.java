/*
 * Runnable that, when run, calls onUserGroupStatesChanged on the owner's delegate.
 */
package com.belrazo.binder;

class ContactSyncCallback implements Runnable{
    final UiThreadListener owner;

    ContactSyncCallback(UiThreadListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.delegate.onUserGroupStatesChanged();
    }
}
