package com.belrazo.binder.reactor;

import com.belrazo.binder.BinderManager;
import com.belrazo.binder.ServerConfig;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection manages the socket connections, all requests we sent to
 * Binder Server will be send through the connection. Connection deals with
 * reconnection and the pending transactions.
 */
/**
 * 负责与server端的通信，包括连接的初始化，断线重新连接和消息的发送和接收等。
 * 
 */
public class BaseConnection {
    /**
     * instacne of it's debug logger
     */
    static final Logger logger = LoggerFactory.getLogger(BaseConnection.class);

    protected enum ConnectionState {
        OPEN, ERROR, CLOSE, READ_TIMEOUT
    };

    /**
     * Set to 2000 ms by connect and forceConnect; the shortest spacing between reconnects that are
     * not at once.
     */
    private long reconnectDelay;

    /**
     * Starts at construction time, so a delayed reconnect in the first reconnectDelay waits out
     * the remainder.
     */
    private long lastReconnectTime = System.currentTimeMillis();
    private ScheduledTask reconnectTask = null;

    WebSocketClient socket = null;
    /**
     * Events carrying any other callback come from an older socket and are ignored; stopReconnect
     * sets this to null and close to a fresh callback no socket uses.
     */
    private WebSocketCallback currentCallback = null;
    private Vector<Transaction> pendingTransactions = new Vector<Transaction>();
    private boolean connected = false;
    private Map<String, String> headers = null;

    /**
     * Every socket not yet disconnected, including ones waiting for a delayed disconnect; guarded
     * by its own lock.
     */
    Vector<WebSocketClient> sockets = new Vector<WebSocketClient>();
    private Vector<ConnectionListener> listeners = new Vector<ConnectionListener>();

    /**
     * Receives the responses that match no pending transaction.
     */
    ResponseCallback callback = null;

    /**
     * Refreshed on connect setup, on open, on pongs and on messages from the current socket.
     */
    long lastReceiveTime = System.currentTimeMillis();
    private ScheduledTask checkLastRecvTask = null;
    private BinderManager server = null;
    private String accessToken = null;
    
    /**
     * constructs a socket connection over the reactor thread
     * 
     */
    public BaseConnection(BinderManager server) {
        this.server = server;
    }

    /**
     * Starts connecting to the server in the reactor thread.
     *
     * @param headers
     *            设置HTTP头,如代理授权信息和Login时得到的cookie等
     * @param callback
     *            receives the responses that match no pending transaction
     */
    public void connect(Map<String, String> headers, ResponseCallback callback) {

        // Any exception is logged and swallowed, so the caller gets no error.
        try {
            this.headers = headers;
            this.callback = callback;
            setReconnectDelay(2000L);
            this.lastReceiveTime = System.currentTimeMillis();

            StartInitTask evt = new StartInitTask(this, "startInit");
            // Runs inline when already on the reactor thread, else posts, so setup always happens
            // on the reactor thread.
            if (!Reactor.getInstance().isReactorThread()) {
                Reactor.getInstance().post(evt);
            }
            else {
                evt.dispatch();
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    // same as connect method, but break the current connection immediately
    public void forceConnect(Map<String, String> headers, ResponseCallback callback) {
        try {
            this.headers = headers;
            this.callback = callback;
            setReconnectDelay(2000);
            this.lastReceiveTime = System.currentTimeMillis();

            ForceStartInitTask evt = new ForceStartInitTask(this, "startInit");

            if (!Reactor.getInstance().isReactorThread()) {
                Reactor.getInstance().post(evt);
            }
            else {
                evt.dispatch();
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 重置credentials并重新连接server
     * 
     * @param uid
     *            登录用户的UID
     * @param token
     *            登录用户的token
     * @param atOnce
     *            是否马上连接(破坏现有连接)
     */
    public void connectWithCredentials(String uid, String token, boolean atOnce) {
        // Existing headers are copied without any Cookie, matched ignoring case, then a new Cookie
        // is added; uid "u1" and token "t1" give "c_user=u1; token=t1", and a null part becomes
        // empty.
        Map headers = new HashMap();
        if (this.headers != null) {
            Iterator iterator = this.headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry item = (Map.Entry) iterator.next();
                if (!((String) item.getKey()).equalsIgnoreCase("Cookie")) {
                    headers.put(item.getKey(), item.getValue());
                }
            }
        }
        headers.put("Cookie", "c_user=" + (uid == null ? "" : uid) + "; token=" + (token == null ? "" : token));

        // The response callback from the last connect is kept either way.
        if (atOnce) {
            forceConnect(headers, this.callback);
        }
        else {
            connect(headers, this.callback);
        }
    }

    /**
     * 重置access-token并重新连接server
     * 
     * @param accessToken
     *            用户访问Binder的token
     */
    public void connectWithToken(String accessToken) {
        // The stored token is used by buildBoardUrl on every later reconnect until cleared.
        this.accessToken = accessToken;

        // Any Cookie header is dropped and not replaced, so an earlier uid/token cookie is not
        // sent with the token.
        Map headers = new HashMap();
        if (this.headers != null) {
            Iterator iterator = this.headers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry item = (Map.Entry) iterator.next();
                if (!((String) item.getKey()).equalsIgnoreCase("Cookie")) {
                    headers.put(item.getKey(), item.getValue());
                }
            }
        }

        connect(headers, this.callback);
    }

    /**
     * 设置所有的HEAD信息(UID,TOKEN,Proxy-Authorization,etc)，如代理授权信息等
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * clear access-token
     */
    public void clearAccessToken() {
        this.accessToken = null;
    }

    /**
     * Sets the delay time of reconnection.
     * 
     * @param millis
     *            the number of milliseconds to reconnect to server as delay
     *            time
     */
    protected void setReconnectDelay(long millis) {
        this.reconnectDelay = millis;
    }

    /**
     * Reconnects to server. Unless atOnce is set, the connection is tried
     * later after the reconnect delay.
     * 
     */
    public void reconnect(ConnectionState state, boolean atOnce) {
        long now = System.currentTimeMillis();
        long duration = 0;

        // Without atOnce the attempt is always scheduled, never made here. With reconnectDelay
        // 2000, a last attempt 500 ms ago waits 1500 ms; one 3000 ms ago, or a clock reading the
        // same or earlier, waits the full 2000 ms.
        if (!atOnce) {
            // if we just try to connect the server later, we need to check for
            // the reconnectDelay first, the shortest duration between
            // reconnection will be reconnectDelay
            duration = now - this.lastReconnectTime;
            if (duration > 0 && duration < this.reconnectDelay) {
                tryConnectLater(state, this.reconnectDelay - duration);
                return;
            }
            else {
                tryConnectLater(state, this.reconnectDelay);
                return;
            }
        }
        else {
            // check if network is avaliable
            if (server.getConnectivityChecker() != null && !server.getConnectivityChecker().isAvailable()) {
                tryConnectLater(state, this.reconnectDelay);
                return;
            }
        }

        logger.info("beginReconnect, reason=" + state + ", atOnce=" + atOnce + ", server=" + ServerConfig.socketUrl);

        // Set only when an attempt is really made, so scheduled retries are spaced from the last
        // real attempt.
        this.lastReconnectTime = now;

        // the old socket cannot listen to any event from now on.
        synchronized (sockets) {
            // Socket and callback are replaced together under the sockets lock, so close and
            // stopReconnect see the new socket already registered.
            this.socket = new WebSocketClient();
            currentCallback = new WebSocketCallback(this);
            sockets.add(socket);
            logger.info("beginReconnect, websocket=" + socket + ", total=" + sockets.size());

            // Headers and the access token are read at this moment, so setHeaders and
            // connectWithToken take effect here.
            String boardUrlString=server.buildBoardUrl(accessToken);
            this.socket.connect(boardUrlString, currentCallback,this.headers);
        }
    }

    public void close() {
        if (this.reconnectTask != null) {
            Reactor.getInstance().unschedule(this.reconnectTask);
            this.reconnectTask = null;
        }
        if (this.checkLastRecvTask != null) {
            Reactor.getInstance().unschedule(this.checkLastRecvTask);
            this.checkLastRecvTask = null;
        }

        this.connected = false;
        // Listeners hear the disconnect before they are cleared and get nothing afterwards.
        notifyConnectionState(connected);

        synchronized (this.listeners) {
            listeners.clear();
        }

        synchronized (this.sockets) {
            // A fresh callback used by no socket, so events still queued from the closed sockets
            // fail the identity check.
            currentCallback = new WebSocketCallback(this);

            if (sockets.size() == 0) {
                logger.info("cleanup, no connection");
            }
            ListIterator<WebSocketClient> it = sockets.listIterator();
            while (it.hasNext()) {
                WebSocketClient socket = it.next();
                // Each socket leaves the list before it is disconnected.
                it.remove();
                logger.info("cleanup, websocket=" + socket + ", total=" + sockets.size());
                socket.disconnect(ConnectionState.CLOSE);
            }
        }
    }

    /**
     * Disconnects with the server.
     * 
     * @param reason
     *            is the reason for connection to disconnect
     * @param atOnce
     *            disconnects the socket now instead of after a delay
     */

    public void stopReconnect(ConnectionState reason, boolean atOnce) {
        logger.info("stopReconnect, reason=" + reason);

        // we do not try to reconnect after disconnect from the server
        if (this.reconnectTask != null) {
            Reactor.getInstance().unschedule(this.reconnectTask);
        }
        
        //cancel pending check.
        if (this.checkLastRecvTask != null) {
            Reactor.getInstance().unschedule(this.checkLastRecvTask);
        }

        if (atOnce) {
            // At once: listeners are told disconnected even if already disconnected, and only the
            // current socket is dropped.
            this.connected = false;
            notifyConnectionState(connected);

            synchronized (sockets) {
                if (this.socket != null) {
                    sockets.remove(socket);
                    logger.info("stopReconnect, websocket=" + socket + ", total=" + sockets.size());

                    // Clearing the callback makes every later event from this socket stale.
                    currentCallback = null;
                    this.socket.disconnect(reason);
                }
            }
        }
        else {
            // Delayed: nothing happens unless connected; the socket's events are ignored at once,
            // but it is disconnected only after 60000 ms.
            if (connected) {
                this.connected = false;
                notifyConnectionState(connected);

                if (this.socket != null) {
                    currentCallback = null;
                    DelayedDisconnectTask task = new DelayedDisconnectTask(this, "DelayedDisconnect",60000, 1, reason);
                    Reactor.getInstance().schedule(task);
                }
            }
        }
    }

    /**
     * 当connection中的connected状态有变化时，通知所有注册的listeners。
     */
    public void notifyConnectionState(boolean connected) {
        // Listeners run on the calling thread while the lock is held; one must not add or remove
        // listeners during the call, as the live iterator would fail.
        synchronized (listeners) {
            Iterator<ConnectionListener> it = listeners.iterator();
            while (it.hasNext()) {
                ConnectionListener listener = it.next();
                if (connected) {
                    listener.onConnected();
                }
                else {
                    listener.onDisconnected();
                }
            }
        }
    }

    /**
     * 添加ConnectionListener监听器，用于通知连接状态的变化。
     */
    public void addListener(ConnectionListener listener) {
        synchronized (listeners) {
            // A listener already present by equals is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * 移除ConnectionListener监听器
     */
    public void removeListener(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Handles the socket-opened events, Register the events here and make an
     * handle for that, when it is notified a state of opened from socket library 
     * , it will call this method immediately
     */
    public void onConnect(ConnectionState state, WebSocketCallback callback) {
        // Events from an older socket are ignored.
        if (callback != currentCallback) {
            return;
        }

        logger.debug("onConnect, reason=" + state);

        if (state == ConnectionState.OPEN) {

            // On open, a receive check is posted 60000 ms ahead, replacing any earlier check so
            // only one is pending.
            this.lastReceiveTime = System.currentTimeMillis();

            if (this.checkLastRecvTask != null) {
                Reactor.getInstance().unschedule(this.checkLastRecvTask);
            }

            this.checkLastRecvTask = new ReceiveTimeoutTask(this, "CheckLastRecv", 60 * 1000 /* 1 min */, 0);
            Reactor.getInstance().schedule(this.checkLastRecvTask);
        }
        else {
            logger.error("The connection is failed with the reason = " + state);
            // Any state other than OPEN drops the socket now and retries after reconnectDelay.
            stopReconnect(state, true);
            tryConnectLater(state, this.reconnectDelay);
        }
    }

    /**
     * Handles the socket-disconnect event, Register the events here and make an
     * handle for that, when it is notified a state of disconnected from socket library 
     * , it will call this method immediately
     */

    public void onDisconnect(ConnectionState state, WebSocketCallback callback) {
        if (callback != currentCallback) {
            logger.info("ignore the error from previous connection");
            return;
        }

        logger.debug("onDisconnect, reason=" + state);
        // Drops the current socket at once, then schedules a retry spaced by reconnectDelay from
        // the last attempt.
        stopReconnect(state, true);
        reconnect(state, false);
    }

    /**
     * Handles the proxy authorization failed event. Register the events here and make an
     * handle for that, when it is notified a state of proxy authorization failed from socket library
     * , it will call this method immediately
     */

    public void onProxyAuthorizationFailed(ConnectionState state, WebSocketCallback callback) {
        if (callback != currentCallback) {
            logger.info("ignore the error from previous connection");
            return;
        }

        logger.debug("onProxyAuthorizationFailed, reason=" + state);
        // Listeners hear the proxy failure before the socket is dropped and the retry scheduled.
        synchronized (this.listeners) {
            Iterator<ConnectionListener> it = listeners.iterator();
            while (it.hasNext()) {
                ConnectionListener listener = it.next();
                listener.onProxyAuthorizationFailed();
            }
        }

        stopReconnect(state, true);
        reconnect(state, false);
    }

    private void markConnected() {
        // Reached only through a CONNECT response on the current socket.
        this.connected = true;

        notifyConnectionState(connected);
    }

    private void tryConnectLater(ConnectionState state, long delay) {
        logger.info("tryConnectLater, reason=" + state + ", delay=" + delay);

        // post the event into reactor thread, to call the internal method of
        // socket.connect in reactor thread.
        if (this.reconnectTask != null) {
            // Only one reconnect task is pending; a new request replaces the earlier one, and the
            // new task runs after delay with repeat count 1.
            Reactor.getInstance().unschedule(this.reconnectTask);
        }

        this.reconnectTask = new DisconnectTask(this, "Reconnect", delay, 1, state);
        Reactor.getInstance().schedule(this.reconnectTask);
    }

    /**
     * on receive pong
     */
    public void onPong(WebSocketCallback callback) {
        if (callback != currentCallback) {
            return;
        }

        this.lastReceiveTime = System.currentTimeMillis();
    }

    /**
     * Refreshes the transactions when we received a response, we will find the
     * transaction by its message id
     * 
     * @param response
     *            message from server or lower layer socket connection
     */
    public void onMessage(Response response, WebSocketCallback callback) {
        // The response is handled whatever socket it came from; only the current socket's messages
        // refresh the receive time.
        this.handleResponse(response, callback);

        if (callback == currentCallback) {
            this.lastReceiveTime = System.currentTimeMillis();
        }
    }

    /**
     * handle response
     */
    public void handleResponse(Response response, WebSocketCallback callback) {
        // Connected is set only by a CONNECT response on the current socket while not yet
        // connected.
        if ((response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT) && (callback == currentCallback) && (!this.connected)) {
            logger.debug("The connection is established, sequence=" + response.getSequence());
            markConnected();
        }
        // Subscription data matches no transaction; subclasses handle it after this returns.
        if (response.getResponseType() == ResponseType.RESPONSE_SUBSCRIPTION_DATA) {
            return;
        }

        // The response sequence is matched against request message ids.
        Transaction transaction = removeTransaction(response.getSequence());
        if (transaction == null) {
            logger.warn("receiveResponse, not found, sequence=" + response.getSequence());

            // An unmatched response reaches the connect callback only for connect, login, register
            // and logout, with null request and user data; others are only logged.
            if ((this.callback != null) && ((response.getRequestType() == RequestType.CLIENT_REQUEST_CONNECT) || (response.getRequestType() == RequestType.USER_REQUEST_LOGIN) || (response.getRequestType() == RequestType.USER_REQUEST_REGISTER) || (response.getRequestType() ==
                    RequestType.USER_REQUEST_LOGOUT))) {
                this.callback.onResponse(response, null, null);
            }
        }
        else {
            logger.debug("receive ack, sequence=" + response.getSequence());
        }

        if (transaction != null) {
            // A transaction already completed is logged, then completed again with this response.
            if (transaction.isCompleted()) {
                logger.error("receiveResponse, transaction is already completed with result=" + transaction.getState() + ", sequence=" + transaction.getMessageId());
            }
            transaction.complete(Transaction.AckState.ACKED,response);
        }
    }

    /**
     * Finds and removes the pending transaction with the given message id
     * 
     * @param messageId
     * @return the removed transaction, or null if none matches
     */
    protected Transaction removeTransaction(String messageId) {
        Transaction transaction = null;

        synchronized (this.pendingTransactions) {
            Enumeration<Transaction> it = pendingTransactions.elements();
            while (it.hasMoreElements()) {
                transaction = it.nextElement();
                // A null id matches nothing; the first match is removed and returned at once, so
                // the enumeration never goes on over the changed vector.
                if (messageId != null && messageId.equals(transaction.getMessageId())) {
                    pendingTransactions.remove(transaction);
                    return transaction;
                }
            }
        }
        transaction = null;
        return transaction;
    }

    /**
     * SendTransaction the transaction to the lower layer
     * 
     * @return -1 if not connected, else the result of sending
     */
    public int sendTransaction(Transaction transaction) {
        int result = 0;

        // When not connected the result is -1 and the transaction is not queued.
        if (!connected) {
            logger.error("not connected");
            result = -1;
        }
        else {
            // It is queued before sending so a response arriving afterwards can find it.
            this.addTransaction(transaction);
            result = sendRequest(transaction);
        }

        return result;
    }

    /**
     * Sends the request of a transaction through the current socket,
     * unless the transaction is already completed.
     */
    protected int sendRequest(Transaction transaction) {
        logger.info("send request, type=" + transaction.getRequest().getRequestType() + ", seq=" + transaction.getRequest().getMessageId());
        try {
            logger.debug("ClientRequest: " + transaction.getRequest());
        }
        catch (Throwable throwable) {
            logger.error("[Caught by code]" + throwable.getMessage(), throwable);
        }

        // The completed check holds the transaction lock, but the send itself happens after the
        // lock is released.
        synchronized (transaction.lock) {
            if (transaction.isCompleted()) {
                logger.debug("Will not send a completed transaction, sequence=" + transaction.getMessageId() + ", result=" + transaction.getState());
                return 0;
            }
        }

        // Always goes through the current socket and returns its result.
        return socket.send(transaction.toBytes());
    }

    /**
     * adds the transaction into the pending transactions
     */
    private void addTransaction(Transaction transaction) {
        synchronized (this.pendingTransactions) {
            // A transaction already queued is not added twice.
            if (!pendingTransactions.contains(transaction)) {
                this.pendingTransactions.add(transaction);
            }
        }
    }

    /**
     * get the state of connection, make it clear by the method.
     * 
     * @return the state which the connection is at now, if it is true, it
     *         indicates that connection is connected with the server and alive
     */
    public boolean isConnected() {
        // True only from a CONNECT response until the next close or stop.
        return this.connected;
    }
}
