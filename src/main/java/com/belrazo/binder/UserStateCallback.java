/*
 * Runnable that, when run, passes the captured state to the owner's delegate through
 * onUserStateChanged.
 */
package com.belrazo.binder;

class UserStateCallback implements Runnable{
    final UiThreadListener owner;
    final UserState state;

    UserStateCallback(UiThreadListener owner, UserState state) {
        this.owner = owner;
        this.state = state;
    }

    @Override
    public void run() {
        this.owner.delegate.onUserStateChanged(this.state);
    }
}
