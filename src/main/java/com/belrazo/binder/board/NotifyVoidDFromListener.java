/*
 * Posted by BinderEventListenerForwarder.onSync. It calls onSync on the delegate set at run time
 * and skips the call when there is none.
 */
package com.belrazo.binder.board;

class NotifyVoidDFromListener implements Runnable {
    final BinderEventListenerForwarder owner;

    NotifyVoidDFromListener(BinderEventListenerForwarder forwarder) {
        owner = forwarder;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onSync();
    }
}
