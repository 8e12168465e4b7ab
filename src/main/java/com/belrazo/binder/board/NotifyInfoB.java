/*
 * Posted by BinderListenerForwarder.onItemRemoved. It passes the stored entry to the delegate set
 * at run time, or does nothing when that delegate is null.
 */
package com.belrazo.binder.board;

class NotifyInfoB implements Runnable {
    final BinderListenerForwarder owner;
    final BoardEntry entry;

    NotifyInfoB(BinderListenerForwarder forwarder, BoardEntry boardEntry) {
        owner = forwarder;
        entry = boardEntry;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onItemRemoved(entry);
    }
}
