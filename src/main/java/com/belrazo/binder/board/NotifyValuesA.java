/*
 * Posted by BinderEventListenerForwarder.onCountsLoaded. It holds the raw map reference as given
 * and passes it to the delegate set at run time.
 */
package com.belrazo.binder.board;

import java.util.Map;

class NotifyValuesA implements Runnable {
    final BinderEventListenerForwarder owner;
    final Map values;

    NotifyValuesA(BinderEventListenerForwarder forwarder, Map counts) {
        owner = forwarder;
        values = counts;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onCountsLoaded(values);
    }
}
