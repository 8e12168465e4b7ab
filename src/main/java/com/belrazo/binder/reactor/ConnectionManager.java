package com.belrazo.binder.reactor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the connection to the server and posts its work to the reactor thread.
 */

public class ConnectionManager {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionManager.class);

    BaseConnection connection = null;
    private long timeoutMillis;

    /**
     * Creates the manager; a subclass creates its connection by {@link #createConnection()} once
     * its own fields are set.
     * 
     * @param timeout
     *            Time will be used as the timeout threshold of requests, this value
     *            will be used as millisecond.
     */
    public ConnectionManager(long timeout) {
        this.timeoutMillis = timeout;
    }

    /**
     * Creates a manager with a timeout of 60 seconds
     */
    public ConnectionManager() {
        this(60000);
    }

    /**
     * 添加ConnectionListener监听器，用于通知连接状态的变化。
     */
    public void addListener(ConnectionListener listener) {
        if (connection != null) {
            connection.addListener(listener);
        }
    }

    /**
     * 移除ConnectionListener监听器
     */
    public void removeListener(ConnectionListener listener) {
        if (connection != null) {
            connection.removeListener(listener);
        }
    }

    protected long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    protected void connect(Map<String, String> headers, ResponseCallback callback) {
        logger.info("init XeBinderClient");
        // A connection missing at this point is created on first connect.
        if (this.connection == null) {
            this.connection = createConnection();
        }
        this.connection.connect(headers, callback);
    }

    public void restart() {
        if (this.connection != null) {
            // Nothing is posted without a connection; the stop and the new connect run back to
            // back in one reactor task.
            RestartConnectionTask task = new RestartConnectionTask(this, "restartConnection");
            Reactor.getInstance().post(task);
        }
    }

    /**
     * 重置credentials重新连接服务器。
     * @param uid
     *            登录用户的UID
     * @param token
     *            当前登录用户的Token
     * @param atOnce
     *            是否立即重连
     */
    public void reconnect(String uid, String token, boolean atOnce) {
        logger.warn("reconnectWithUIDAndToken uid=" + uid + " disconnectedAtOnce=" + atOnce);

        // With no connection the credentials are only logged and then dropped.
        if (this.connection != null) {
            this.connection.connectWithCredentials(uid, token, atOnce);
        }
    }

    /**
     * 连接服务器
     * @param accessToken
     *            用户访问Binder的token
     */
    public void connectWithToken(String accessToken) {
        if (this.connection != null) {
            this.connection.connectWithToken(accessToken);
        }
    }

    public void cleanup() {
        logger.info("cleanup");

        if (this.connection != null) {
            this.connection.close();
        }
    }

    /**
     * Does the transaction in the reactor thread
     * 
     * @param transaction
     *            is a transaction which will be done.
     */
    protected void doTransaction(Transaction transaction) {
        // Posting returns at once; the request is sent later, when the reactor dispatches the
        // task.
        TransactionTask transactionTask = new TransactionTask(this, "XeBinderTransaction", transaction);
        Reactor.getInstance().post(transactionTask);

        logger.debug("doTransaction, no wait, sequence=" + transaction.getMessageId());
    }

    /**
     * create the connection
     */
    protected BaseConnection createConnection() {
        // The default connection has no BinderManager.
        return new BaseConnection(null);
    }

    /**
     * get the created connection
     */
    protected BaseConnection getConnection() {
        return this.connection;
    }
}
