/*
 * Posted by BinderEventListenerForwarder.onRefresh. It calls onRefresh on the delegate set at run
 * time, or does nothing if that delegate is null.
 */
package com.belrazo.binder.board;

class NotifyVoidCFromListener implements Runnable {
    final BinderEventListenerForwarder owner;

    NotifyVoidCFromListener(BinderEventListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onRefresh();
    }
}
