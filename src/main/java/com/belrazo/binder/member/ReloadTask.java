/*
 * Runnable that reloads the owner's binder list; SelectBinderFragment posts it 500 ms after its
 * activity is created.
 */
package com.belrazo.binder.member;

class ReloadTask implements Runnable {

    final SelectBinderFragment owner;

    ReloadTask(SelectBinderFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reloadBinders();
    }
}
