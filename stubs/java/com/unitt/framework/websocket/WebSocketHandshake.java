/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

/**
 * The opening handshake of a connection: the config it is made from and the client key it sends.
 * Subclasses may supply their own Sec-WebSocket-Key.
 */
public class WebSocketHandshake {
    private final WebSocketConnectConfig config;

    public WebSocketHandshake(WebSocketConnectConfig config) {
        this.config = config;
    }

    /** The Sec-WebSocket-Key to send, or null for a fresh random one. */
    protected String getClientSecKey() {
        return null;
    }

    /** The config the handshake request is made from. */
    public WebSocketConnectConfig getServerConfig() {
        return config;
    }

    String clientSecKey() {
        return getClientSecKey();
    }
}
