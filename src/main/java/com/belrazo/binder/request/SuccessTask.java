package com.belrazo.binder.request;

import com.belrazo.binder.reactor.NamedTask;
import com.belrazo.proto.BelrazoMessages;

/**
 * Reactor task that reports a failure to the request's listener. key names the task. tag, not key,
 * becomes the listener's key argument.
 */
class SuccessTask extends NamedTask {
    final BinderResourceMgr owner;
    final Request request;
    final BelrazoMessages.Response callback;
    final String tag;

    SuccessTask(BinderResourceMgr owner, String key, Request request, String tag,
            BelrazoMessages.Response callback) {
        super(key);
        this.owner = owner;
        this.request = request;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void dispatch() {
        request.getListener().onTransferFailed(request.getTag(), tag, request.getBody(), callback);
    }
}
