/*
 * Posted by BinderEventListenerForwarder.onReset. It calls onReset on the delegate set at run
 * time, or does nothing if that delegate is null.
 */
package com.belrazo.binder.board;

class NotifyVoidAFromListener implements Runnable {
    final BinderEventListenerForwarder owner;

    NotifyVoidAFromListener(BinderEventListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onReset();
    }
}
