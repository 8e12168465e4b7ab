/*
 * Handshake that takes its client key from the connection's headers rather than its own, and
 * answers the server config kept by the connection.
 */
package com.belrazo.binder.reactor;

import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;

class XeHandshake extends WebSocketHandshake {
    final XeClientConnection connection;

    XeHandshake(XeClientConnection connection, WebSocketConnectConfig config) {
        super(config);
        this.connection = connection;
    }

    @Override
    protected String getClientSecKey() {
        // Without a Sec-WebSocket-Key entry in the headers this returns null.
        return (String) this.connection.headers.get("Sec-WebSocket-Key");
    }

    @Override
    public WebSocketConnectConfig getServerConfig() {
        return this.connection.config;
    }
}
