/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketClientConnection;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;

public final class SimpleSocketFactory {
    private SimpleSocketFactory() {
    }

    /** A WebSocket over a plain TCP socket, made with the config as it stands when open() is called. */
    public static WebSocket create(WebSocketConnectConfig config, WebSocketObserver observer) {
        return new WebSocketClientConnection(observer, new NetworkSocket(), config);
    }
}
