/*
 * Posted by BinderListenerForwarder.onStop. It forwards onStop to the delegate if one is still set
 * when it runs.
 */
package com.belrazo.binder.board;

class NotifyVoidBFromSink implements Runnable {
    final BinderListenerForwarder owner;

    NotifyVoidBFromSink(BinderListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onStop();
    }
}
