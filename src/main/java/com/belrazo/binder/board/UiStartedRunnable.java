/*
 * Runnable that, when run, calls onTodoUpdated on the owner's listener, unless that listener is
 * null at that moment.
 */
package com.belrazo.binder.board;

class UiStartedRunnable implements Runnable {
    final UiThreadBinderListener owner;

    UiStartedRunnable(UiThreadBinderListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onTodoUpdated();
    }
}
