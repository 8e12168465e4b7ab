/*
 * Socket connection that keeps its owning socket, a separate server config and the request
 * headers, and supplies its own handshake built from them. That handshake reads the client key
 * from these headers and reports the stored server config instead of the one the parent connection
 * was given.
 */
package com.belrazo.binder.reactor;

import com.unitt.framework.websocket.NetworkSocketFacade;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketHandshake;
import com.unitt.framework.websocket.WebSocketObserver;

import java.util.Map;

class XeClientConnection extends WebSocketClientConnection {
    final WebSocketClient socket;
    final WebSocketConnectConfig config;
    final Map headers;

    XeClientConnection(WebSocketClient socket, WebSocketObserver observer, NetworkSocketFacade facade, WebSocketConnectConfig connectConfig, WebSocketConnectConfig serverConfig,
            Map headers) {
        // The parent gets connectConfig; serverConfig is kept apart and only reaches the
        // handshake.
        super(observer, facade, connectConfig);
        this.socket = socket;
        this.config = serverConfig;
        this.headers = headers;
    }

    @Override
    protected WebSocketHandshake getHandshake() {
        // A new handshake on each call, bound to this connection so it can read the headers and
        // the server config.
        return new XeHandshake(this, this.config);
    }
}
