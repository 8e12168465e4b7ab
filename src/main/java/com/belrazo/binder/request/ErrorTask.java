package com.belrazo.binder.request;

import com.belrazo.binder.reactor.NamedTask;

/**
 * Reports a fetched file. key and value become onFetched's key and path. name only labels the task.
 */
class ErrorTask extends NamedTask {
    final BinderResourceMgr owner;
    final Request request;
    final String key;
    final String value;
    final Object target;

    ErrorTask(BinderResourceMgr owner, String name, Request request, Object target, String key,
            String value) {
        super(name);
        this.owner = owner;
        this.request = request;
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public void dispatch() {
        request.getListener().onFetched(target, key, value);
    }
}
