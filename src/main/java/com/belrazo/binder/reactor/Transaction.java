/*
 * Tracks one request until a response or a one-shot timeout settles it. complete() is the only
 * place that sets completed; its lock lets the first caller win, so the callback fires at most
 * once. startTimeout() schedules a TransactionTimeoutTask for the client's timeout, which calls
 * complete(TIMEOUT, null) on the reactor thread. Any other completion cancels that task.
 */
package com.belrazo.binder.reactor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.belrazo.proto.BelrazoMessages.ResponseDetailCode;

/**
 * A request sent over the connection, completed by a response or a timeout.
 */
public class Transaction {
    private static final Logger logger = LoggerFactory.getLogger(Transaction.class);
    private ConnectionManager client = null;
    private String messageId = null;
    private OfflineRequest request = null;
    private Response response = null;
    private ResponseCallback callback = null;
    private Object context = null;
    private ScheduledTask timeoutTask = null;
    /**
     * Guards completed, response and state inside complete(); any thread waiting on this monitor
     * is woken by notifyAll when the transaction settles.
     */
    protected Object lock = new Object();
    private long createdAt = System.currentTimeMillis();
    private boolean completed = false;

    protected enum AckState {
        UNSPECIFIED, TIMEOUT, ACKED
    }

    /**
     * Stays UNSPECIFIED until complete() runs.
     */
    private AckState state = AckState.UNSPECIFIED;

    /**
     * Default contructor. need set Request and Callback later
     */
    public Transaction(ConnectionManager client) {
        this.client = client;
    }

    public Transaction(ConnectionManager client, OfflineRequest request, ResponseCallback callback,
            Object context) {
        this(client);
        this.setRequest(request);
        this.setCallback(callback);
        this.setContext(context);
    }

    public ConnectionManager getClient() {
        return client;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * @param callback the callback to set
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    /**
     * @param context the context to set
     */
    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * @return the request
     */
    public OfflineRequest getRequest() {
        return request;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(OfflineRequest request) {
        this.request = request;
        // The message id comes from the request; it is the key removeTransaction receives on
        // timeout.
        this.messageId = request.getMessageId();
    }

    /**
     * @param response the response to set
     */
    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Returns the serialized request, or null if there is none.
     */
    public byte[] toBytes() {
        return getRequest() != null ? getRequest().toByteArray() : null;
    }

    /**
     * Sends the transaction unless it has already completed.
     */
    public void send() {
        // A completed transaction, including a timed-out one, is not sent again.
        if (completed) {
            return;
        }
        getClient().getConnection().sendTransaction(this);
    }

    /**
     * transaction complete
     * 
     * @param ackState
     * @param response
     */
    public void complete(AckState ackState, Response response) {
        // A timeout without a server response gets a built error response, so the callback still
        // receives a non-null one.
        if (ackState == AckState.TIMEOUT && response == null) {
            Response.Builder rspBuilder = Response.newBuilder();
            rspBuilder.setStatus(ResponseCode.RESPONSE_ERROR_TIMEOUT);
            rspBuilder.setDetailCode(ResponseDetailCode.DETAIL_CODE_CLIENT_TIMEOUT);
            response = rspBuilder.build();
        }
        synchronized (lock) {
            // Second and later calls return here. For example, a response that arrives after the
            // timeout fired leaves the TIMEOUT result in place and does not call the callback
            // again.
            if (completed) {
                return;
            }
            this.completed = true;
            this.setResponse(response);
            this.setState(ackState);
            lock.notifyAll();
        }
        // A timeout task has runs=1 and the reactor removes it after it fires, so only the
        // connection's pending entry needs dropping; on other outcomes the still-pending timer is
        // cancelled instead.
        if (ackState == AckState.TIMEOUT) {
            getClient().getConnection().removeTransaction(getMessageId());
        } else {
            cancelTimeout();
        }
        logger.debug("complete, sequence=" + this.getMessageId() + ", result=" + this.state);
        // The callback runs outside the lock on the completing thread, which for a timeout is the
        // reactor thread.
        if (callback != null) {
            if (ackState == AckState.ACKED || ackState == AckState.TIMEOUT) {
                callback.onResponse(response, request, context);
            } else {
                callback.onResponse(response, request, context);
            }
        }
    }

    public void startTimeout() {
        // The interval counts from this call, since a new task records its creation time as its
        // last run.
        timeoutTask = new TransactionTimeoutTask(this,
                "TransactionTimeout",
                getClient().getTimeoutMillis(),
                1);
        Reactor.getInstance().schedule(timeoutTask);
    }

    public void cancelTimeout() {
        // Does nothing if startTimeout() was never called.
        if (timeoutTask != null) {
            Reactor.getInstance().unschedule(timeoutTask);
        }
    }

    /**
     * @return the state
     */
    public AckState getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(AckState state) {
        this.state = state;
    }

    /**
     * @return the completed
     */
    public boolean isCompleted() {
        return completed;
    }

}
