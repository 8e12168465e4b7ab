package com.belrazo.binder.reactor;

/**
 * Listens for the connection changed evnet of server, like
 * connected or disconnected.
 */
public interface ConnectionListener {
    /**
     * get called when connected to server
     */
    public void onConnected();

    /**
     * get called when disconnected to server
     */
    public void onDisconnected();

    /**
     * get called when connection used by proxy server failed the
     * authorization request
     */
    public void onProxyAuthorizationFailed();
}
