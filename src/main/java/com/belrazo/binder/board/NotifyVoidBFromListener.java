/*
 * Posted by BinderEventListenerForwarder.onClear. It calls onClear on the delegate set at run
 * time, or does nothing when there is none.
 */
package com.belrazo.binder.board;

class NotifyVoidBFromListener implements Runnable {
    final BinderEventListenerForwarder owner;

    NotifyVoidBFromListener(BinderEventListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onClear();
    }
}
