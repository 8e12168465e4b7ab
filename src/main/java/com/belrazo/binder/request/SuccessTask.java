package com.belrazo.binder.request;

import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.proto.ProtoMessages;

/**
 * Reactor task that reports success to the request's listener. key names the task. tag, not key,
 * becomes the listener's key argument.
 */
class SuccessTask extends NamedTask {
    final BinderResourceMgr owner;
    final Request request;
    final ProtoMessages.OfflineResponse callback;
    final String tag;

    SuccessTask(BinderResourceMgr owner, String key, Request request, String tag,
            ProtoMessages.OfflineResponse callback) {
        super(key);
        this.owner = owner;
        this.request = request;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void dispatch() {
        request.getListener().onSuccess(request.getTag(), tag, request.getBody(), callback);
    }
}
