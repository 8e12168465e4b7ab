/*
 * Posted by BinderEventListenerForwarder.onCountsUpdated. It stores the map reference itself and
 * hands it to the delegate set at run time, if any.
 */
package com.belrazo.binder.board;

import java.util.Map;

class NotifyValuesB implements Runnable {
    final BinderEventListenerForwarder owner;
    final Map values;

    NotifyValuesB(BinderEventListenerForwarder forwarder, Map counts) {
        owner = forwarder;
        values = counts;
    }

    @Override
    public void run() {
        if (owner.delegate != null) owner.delegate.onCountsUpdated(values);
    }
}
