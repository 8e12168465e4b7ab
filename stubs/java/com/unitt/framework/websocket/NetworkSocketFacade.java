/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

import java.io.IOException;
import java.net.Socket;

/** Opens the TCP connection a WebSocket runs over (to the server, or to a proxy). */
public interface NetworkSocketFacade {
    Socket connect(String host, int port, int timeoutMillis) throws IOException;
}
