/*
 * Receives socket events and turns each into a reactor event that carries this callback, so
 * BaseConnection handles them inside the reactor and can ignore events from any callback other
 * than its current one. A new callback is made for each connect attempt and on close, which is how
 * events from stale sockets are told apart. Received bytes are parsed into a Response before
 * posting, pongs only refresh liveness, and open, disconnect, timeout and proxy failure become
 * connection state changes.
 */
package com.belrazo.binder.reactor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.belrazo.proto.BelrazoMessages.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提供了消息接收等一系列回调接口
 * 
 */
public class WebSocketCallback{
    private static final Logger logger = LoggerFactory.getLogger(WebSocketCallback.class);
    BaseConnection connection = null;

    public WebSocketCallback(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * 与server通信链路打开
     */
    public void onConnect() {
        OpenEventTask evt = new OpenEventTask(this, "onConnect");
        Reactor.getInstance().post(evt);
    }

    /**
     * 与server端通信链路断开
     */
    public void onDisconnect() {
        DisconnectEventTask evt = new DisconnectEventTask(this, "onDisconnect");
        Reactor.getInstance().post(evt);
    }

    /**
     * 代理授权验证失败
     */
    /**
     * The socket gave up connecting (timed out, or could not start); handled as a disconnect.
     */
    public void onTimeout() {
        // Posted as a disconnect event, so the connection treats a timeout exactly like a dropped
        // link: state ERROR, stop the socket and schedule a reconnect.
        DisconnectEventTask evt = new DisconnectEventTask(this, "onTimeout");
        Reactor.getInstance().post(evt);
    }

    public void onProxyAuthorizationFailed() {
        ProxyAuthFailedEventTask evt = new ProxyAuthFailedEventTask(this, "onProxyAuthorizationFailed");
        Reactor.getInstance().post(evt);
    }

    /**
     * 收到response
     */
    public void onReceive(byte[] message) {
        // A null message is ignored and posts nothing.
        if (message != null) {
            try {
                logger.debug("recv response, size=" + message.length);

                Response response = Response.parseFrom(message);
                logger.debug("recv response, type=" + response.getRequestType() + ", seq=" + response.getSequence() + ", code=" + response.getResponseType() + ", server=" + response.getServer());

                ReceiveEventTask evt = new ReceiveEventTask(this, "onReceive", response);
                Reactor.getInstance().post(evt);
            } catch (InvalidProtocolBufferException e) {
                logger.error(e.toString(), e);
            }
        }
    }

    /**
     * 收到server端的pong
     */
    public void onPong(String message) {
        // The connection only records when a pong arrived, so the message text is not passed on.
        PongEventTask evt = new PongEventTask(this, "onPong");
        Reactor.getInstance().post(evt);
    }

};
