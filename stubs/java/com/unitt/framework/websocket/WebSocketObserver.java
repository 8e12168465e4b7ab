/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

import java.util.List;

/** Receives what happens on a WebSocket. */
public interface WebSocketObserver {
    /** The handshake succeeded; protocol and extensions are what the server accepted. */
    void onOpen(String protocol, List<String> extensions);

    void onTextMessage(String message);

    void onBinaryMessage(byte[] message);

    void onPing(String message);

    void onPong(String message);

    /** Any frame arrived. */
    void onReceiveData();

    /** The connection closed; ex is the failure that closed it, if any. */
    void onClose(int code, String reason, Exception ex);

    void onError(Exception e);

    /** The proxy refused the credentials (HTTP 407). */
    void onProxyAuthFailed();
}
