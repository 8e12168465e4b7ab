/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket.simple;

import com.unitt.framework.websocket.NetworkSocketFacade;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A plain TCP socket. */
public class NetworkSocket implements NetworkSocketFacade {
    @Override
    public Socket connect(String host, int port, int timeoutMillis) throws IOException {
        Socket socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), timeoutMillis);
        return socket;
    }
}
