/*
 * Posted by BinderListenerForwarder.onStart. It forwards onStart to the delegate if one is set
 * when it runs.
 */
package com.belrazo.binder.board;

class NotifyVoidAFromSink implements Runnable {
    final BinderListenerForwarder owner;

    NotifyVoidAFromSink(BinderListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onStart();
    }
}
