/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

/** A client WebSocket: open() connects in the background, events go to its WebSocketObserver. */
public interface WebSocket {
    void open();

    void close();

    void sendMessage(byte[] message);

    void ping(String message);
}
