/*
 * Adapts socket observer callbacks to the WebSocketClient. It forwards binary data, connect, pong,
 * disconnect and proxy-auth events to the client's listener, starts pings on open, stops them on
 * close, and timestamps incoming data. Each forward checks the listener for null, since
 * clearListener() may have removed it.
 */
package com.belrazo.binder.reactor;

import com.unitt.framework.websocket.WebSocketObserver;

import java.util.List;

class WebSocketListener implements WebSocketObserver {
    final WebSocketClient client;

    WebSocketListener(WebSocketClient webSocketClient) {
        this.client = webSocketClient;
    }

    /**
     * Text frames are ignored; only binary messages reach the listener.
     */
    @Override
    public void onTextMessage(String message) {
    }

    @Override
    public void onBinaryMessage(byte[] data) {
        WebSocketClient.logger.debug("On Binary Message: " + data.length + ", websocket=" + client);
        if (client.listener != null) {
            client.listener.onReceive(data);
        }
    }

    @Override
    public void onOpen(String arg0, List<String> arg1) {
        if (client.listener != null) {
            client.listener.onConnect();
        }
        // Pings start only once the socket reports it is open.
        Reactor.getInstance().schedule(client.pingTask);
    }

    @Override
    public void onPing(String message) {
        WebSocketClient.logger.debug("ping, msg=" + message + ", websocket=" + client);
    }

    @Override
    public void onPong(String message) {
        WebSocketClient.logger.debug("pong, msg=" + message + ", websocket=" + client);
        if (client.listener != null) {
            client.listener.onPong(message);
        }
    }

    @Override
    public void onReceiveData() {
        WebSocketClient.logger.debug("receiving, websocket=" + client);
        client.setLastReceiveTime(System.currentTimeMillis());
    }

    @Override
    public void onClose(int code, String reason, Exception ex) {
        WebSocketClient.logger.debug("On Close: status=" + code + ", message=" + reason + ", exception=" + ex);
        // Pings are unscheduled before onDisconnect, so the ping task stops firing once the socket
        // has closed.
        Reactor.getInstance().unschedule(client.pingTask);
        if (client.listener != null) {
            client.listener.onDisconnect();
        }
    }

    @Override
    public void onError(Exception e) {
        WebSocketClient.logger.error("onError, e=" + e.getMessage(), e);
        // Errors are reported as a close with code -1, so the listener sees them as onDisconnect.
        onClose(-1, "onError", e);
    }

    @Override
    public void onProxyAuthFailed() {
        // Unlike onClose, this neither stops pings nor calls onDisconnect.
        WebSocketClient.logger.error("PROXY:websocket proxy authorization failed");
        if (client.listener != null) {
            client.listener.onProxyAuthorizationFailed();
        }
    }
}
