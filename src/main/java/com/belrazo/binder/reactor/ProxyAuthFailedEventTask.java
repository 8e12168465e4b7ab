/*
 * Reactor event reporting a failed proxy authorization with state ERROR; the connection then
 * notifies listeners, drops the socket and schedules a reconnect.
 */
package com.belrazo.binder.reactor;

class ProxyAuthFailedEventTask extends NamedTask {
    final WebSocketCallback callback;

    ProxyAuthFailedEventTask(WebSocketCallback callback, String name) {
        super(name);
        this.callback = callback;
    }

    @Override
    public void dispatch() {
        this.callback.connection.onProxyAuthorizationFailed(BaseConnection.ConnectionState.ERROR, this.callback);
    }
}
