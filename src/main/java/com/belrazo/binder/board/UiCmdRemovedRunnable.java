/*
 * Runnable that, when run, hands its stored DocumentInfo to the owner's listener through
 * onReminderRemoved, skipping the call if that listener is null.
 */
package com.belrazo.binder.board;

class UiCmdRemovedRunnable implements Runnable {
    final DocumentInfo cmd;
    final UiThreadBinderListener owner;

    UiCmdRemovedRunnable(UiThreadBinderListener owner, DocumentInfo cmd) {
        this.owner = owner;
        this.cmd = cmd;
    }

    @Override
    public void run() {
        if (owner.listener != null)
            owner.listener.onReminderRemoved(cmd);
    }
}
