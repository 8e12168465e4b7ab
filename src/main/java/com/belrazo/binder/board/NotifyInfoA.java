/*
 * Posted by BinderListenerForwarder.onItemReceived. It delivers the captured entry to the delegate
 * set at run time, if there is one.
 */
package com.belrazo.binder.board;

class NotifyInfoA implements Runnable {
    final BinderListenerForwarder owner;
    final BoardEntry entry;

    NotifyInfoA(BinderListenerForwarder forwarder, BoardEntry boardEntry) {
        owner = forwarder;
        entry = boardEntry;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onItemReceived(entry);
    }
}
