package com.belrazo.binder;

/**
 * Runnable that passes the stored admin flag to the owner's delegate onAdminChanged.
 */
class AdminChangedCallback implements Runnable{
    final UiThreadListener owner;
    final boolean isAdmin;

    AdminChangedCallback(UiThreadListener owner, boolean isAdmin) {
        this.owner = owner;
        this.isAdmin = isAdmin;
    }

    @Override
    public void run() {
        this.owner.delegate.onAdminChanged(this.isAdmin);
    }
}
