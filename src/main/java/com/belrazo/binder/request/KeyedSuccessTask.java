/*
 * Carries a keyed success result as a named reactor task. When dispatched, it passes the stored
 * target, both keys, the offline request and the response to the request's listener through
 * onKeyedSuccess.
 */
package com.belrazo.binder.request;

import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.proto.BelrazoMessages;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;

class KeyedSuccessTask extends NamedTask {
    final BinderResourceMgr owner;
    final Request request;
    final Object target;
    final String key;
    final String value;
    final OfflineRequest data;
    final BelrazoMessages.Response callback;

    KeyedSuccessTask(BinderResourceMgr owner, String name, Request request, Object target,
            String key, String value, OfflineRequest data, BelrazoMessages.Response callback) {
        super(name);
        this.owner = owner;
        this.request = request;
        this.target = target;
        this.key = key;
        this.value = value;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void dispatch() {
        // key and value arrive as the listener's key1 and key2, in that order.
        request.getListener().onKeyedSuccess(target, key, value, data, callback);
    }
}
