/*
 * Posted by BinderEventListenerForwarder.onDone. It calls onDone on the delegate set at run time,
 * or does nothing if that delegate is null.
 */
package com.belrazo.binder.board;

class NotifyVoidNFromListener implements Runnable {
    final BinderEventListenerForwarder owner;

    NotifyVoidNFromListener(BinderEventListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onDone();
    }
}
