/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

/** One extra header of the opening handshake request. */
public class HandshakeHeader {
    private final String key;
    private final String value;

    public HandshakeHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
