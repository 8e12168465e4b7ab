/*
 * Wraps one WebSocket connection. connect() builds the handshake config, applies optional proxy
 * settings and headers, picks a socket implementation and opens it, and WebSocketListener feeds
 * socket events back to the registered WebSocketCallback. Writes, pings and close all lock the
 * socket object, so they do not interleave. A ping task runs every 15 s on the reactor while the
 * socket is open, and the listener keeps lastReceiveTime current. Failures inside connect() do not
 * propagate to the caller; instead a one-shot task is scheduled 3 s later.
 */
package com.belrazo.binder.reactor;

import com.unitt.framework.websocket.HandshakeHeader;
import com.unitt.framework.websocket.WebSocket;
import com.unitt.framework.websocket.WebSocketConnectConfig;
import com.unitt.framework.websocket.WebSocketObserver;
import com.unitt.framework.websocket.simple.NetworkSocket;
import com.unitt.framework.websocket.simple.SimpleSocketFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClient {

    static final Logger logger = LoggerFactory.getLogger(WebSocketClient.class);

    private long lastReceiveTime = 0;
    WebSocketCallback listener = null;
    /**
     * Runs 0 means unlimited, so this pings every 15000 ms from onOpen until it is unscheduled on
     * disconnect or close.
     */
    ScheduledTask pingTask = new PingTask(this, "Ping", 15000L, 0);

    public void clearListener() {
        this.listener = null;
    }

    private WebSocket socket = null;

    private WebSocketObserver observer = new WebSocketListener(this);

    /**
     * Issue a request to connect to server. If Connected, callback onConnect().
     * Otherwise, callback onDisconnect().
     */
    public void connect(String server, WebSocketCallback listener,
            Map<String, String> clientHeaders) {
        // The listener is stored before any failure path, so observer callbacks from this attempt
        // can reach it.
        this.listener = listener;
        try {
            WebSocketConnectConfig wcConfig = new WebSocketConnectConfig();
            wcConfig.setVerifySecurityKey(true);
            URI uri = new URI(server);
            wcConfig.setUrl(uri);

            logger.debug("CROSS DC: connecting to server url:" + server);
            // support proxy
            if (ClientConfig.enabled) {
                // A proxy needs a non-empty host and a positive port; credentials are set only
                // when a user name is given.
                if (ClientConfig.host != null && ClientConfig.host.length() > 0
                        && ClientConfig.port > 0) {
                    logger.debug("PROXY: stablish websocket connection with proxy server "
                            + ClientConfig.host + ":" + ClientConfig.port + " username:"
                            + ClientConfig.uid);
                    wcConfig.setProxyHost(ClientConfig.host);
                    wcConfig.setProxyPort(ClientConfig.port);
                    if (ClientConfig.uid != null && ClientConfig.uid.length() > 0) {
                        wcConfig.setProxyUserName(ClientConfig.uid);
                        wcConfig.setProxyPassword(ClientConfig.token);
                    }
                } else {
                    logger.error("PROXY:websocket proxy server is null or invalid proxy port");
                    // With the proxy enabled but its settings invalid, no socket is opened; a
                    // one-shot task fires after 3000 ms instead.
                    ScheduledTask proxyTask = new SocketTimeoutTask(this, "onDisconnect", 3000, 1);
                    Reactor.getInstance().schedule(proxyTask);
                    return;
                }
            }

            boolean useSimple = true;
            if (clientHeaders != null && clientHeaders.size() > 0) {
                List<HandshakeHeader> headers = new ArrayList<HandshakeHeader>();
                for (Map.Entry<String, String> entry : clientHeaders.entrySet()) {
                    headers.add(new HandshakeHeader(entry.getKey(), entry.getValue()));
                }
                // A caller-supplied Sec-WebSocket-Key switches to XeClientConnection, which also
                // receives the raw header map; a null or empty map keeps the simple socket.
                if (clientHeaders.containsKey("Sec-WebSocket-Key")) {
                    useSimple = false;
                }
                wcConfig.setClientHeaders(headers);
            }

            if (useSimple) {
                this.socket = SimpleSocketFactory.create(wcConfig, observer);
            } else {
                this.socket = new XeClientConnection(this, observer, new NetworkSocket(), wcConfig,
                        wcConfig, clientHeaders);
            }

            // These options go onto the config after the socket was built with it but before
            // open() is called; the window size of 10 matches the extension string from
            // getExtensions().
            wcConfig.setIsUseCompression(true);
            wcConfig.setMaxServerWindowBits(10);
            wcConfig.addAvailableExtensions(getExtensions());
            wcConfig.setActiveExtensionModifiesReservedBits(true);

            this.socket.open();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Any exception, such as a malformed server URI, schedules a one-shot SocketRetryTask
            // 3000 ms later instead of propagating.
            ScheduledTask disconnectTask = new SocketRetryTask(this, "onDisconnect", 3000, 1);
            Reactor.getInstance().schedule(disconnectTask);
        }
    }

    /**
     * Disconnect the connection.
     */
    public void disconnect(BaseConnection.ConnectionState connectionState) {
        logger.debug("disconnect, reason=" + connectionState);
        // Pings are stopped before the socket is closed; the listener is not cleared here.
        Reactor.getInstance().unschedule(pingTask);
        if (socket != null) {
            synchronized (socket) {
                socket.close();
            }
        }
    }

    /**
     * Sends the data to the server if it is not null.
     * 
     * @param data
     * @return always 0
     */
    public int send(byte[] data) {
        // Null data is ignored; the result is 0 either way, so it carries no success information.
        if (data != null) {
            synchronized (socket) {
                socket.sendMessage(data);
            }
        }
        return 0;
    }

    /**
     * Called from PingTask on the reactor thread; sends an empty ping payload under the socket
     * lock that send() and disconnect() also use.
     */
    final synchronized void sendPing() {
        synchronized (socket) {
            socket.ping("");
        }
    }

    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    /**
     * Set by WebSocketListener.onReceiveData each time data arrives.
     */
    public void setLastReceiveTime(long lastReceiveTime) {
        this.lastReceiveTime = lastReceiveTime;
    }

    private List<String> getExtensions() {
        List<String> extensions = new ArrayList<String>();
        extensions.add("permessage-deflate-draft-18;client_max_window_bits=10;server_max_window_bits=10");
        return extensions;
    }
}
