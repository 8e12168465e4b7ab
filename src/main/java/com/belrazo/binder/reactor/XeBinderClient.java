package com.belrazo.binder.reactor;

import com.belrazo.binder.BinderManager;
import com.belrazo.proto.BelrazoMessages.Attribute;
import com.belrazo.proto.BelrazoMessages.BoardInfo;
import com.belrazo.proto.BelrazoMessages.ClientContext;
import com.belrazo.proto.BelrazoMessages.MessageContext;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.FolderInfo;
import com.belrazo.proto.BelrazoMessages.RequestItem;
import com.belrazo.proto.BelrazoMessages.RequestObject;
import com.belrazo.proto.BelrazoMessages.RequestParam;
import com.belrazo.proto.BelrazoMessages.SessionInfo;
import com.belrazo.proto.BelrazoMessages.RequestParamType;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class represents an BinderClient instance, which provides a single
 * connection with the Binder servers and common methods to communicate with them
 * <p>
 * An application may created multiple instances of XeBinderClient to provide multiple
 * concurrent connections with the Binder servers.
 */
public class XeBinderClient {
    private static final Logger logger = LoggerFactory.getLogger(XeBinderClient.class);
    BinderManager server = null;
    /**
     * Each instance owns one ConnectionManager, and so one connection and its listeners.
     */
    private ConnectionManager connectionManager = null;

    /**
     * Leaves server and connectionManager null, so the connect methods skip their work but still
     * return their codes.
     */
    protected XeBinderClient() {}

    /**
     * Creates an BinderClient instance and specific timeout abaout following requests
     */
    public XeBinderClient(BinderManager server, long timeoutMilliSeconds) {
        this.server = server;
        // The timeout is handed to the manager for its requests.
        this.connectionManager = new DefaultConnectionManager(this, timeoutMilliSeconds);
    }

    /**
     * Creates an BinderClient instance and specific timeout to 60 seconds
     */
    public XeBinderClient(BinderManager server) {
        // 60000 ms is the documented 60 second default.
        this(server, 60000);

        // Builds empty protobuf messages once
        UserInfo userInfo = UserInfo.newBuilder().build();
        BoardInfo boardInfo = BoardInfo.newBuilder().build();
        MessageContext cmd = MessageContext.newBuilder().setUserInfo(userInfo).setBoardInfo(boardInfo).build();
        OfflineRequest.newBuilder().setContext(cmd).build();
        Response.newBuilder().build();
    }

    /**
     * restart connection
     */
    public void restart() {
        if (this.connectionManager != null) {
            this.connectionManager.restart();
        }
    }

    /**
     * Initiate the process of connecting to a Binder server with credentials.
     * <p>
     * This method is asynchronous, but the it will return 10001 immediately. The
     * connection process may have progress
     * when the method returns, if application want more details over the informations,
     * implements ConnectionListener interface to get noticed.
     * <p>
     * Note:<br>
     * The connection process may not connect to the server if the service is not
     * available, you must check the result of connection by implemented a ConnectionListener.
     * <p>
     *
     * @param uid is the user name for a connection
     * @param token is one of uid/token pair to specify a connection
     * @return 10001
     * <p>
     * @see #connectAtOnce(String ,String)
     * @see #addListener(ConnectionListener)
     */
    public int connect(String uid, String token) {
        // The code is returned even with no manager; whether connecting worked only shows through
        // ConnectionListener.
        if (this.connectionManager != null) {
            this.connectionManager.reconnect(uid, token, false);
        }

        return 10001;
    }

    /**
     * Initiate the process of connecting to a Binder server instantly with credentials.
     * <p>
     * This method is asynchronous, but the it will return 10001 immediately. The
     * connection process may have progress
     * When the method returns, if application want more details over the informations,
     * implements ConnectionListener interface to get noticed.
     * <p>
     * Unlike the method {@link #connect(String, String)}, this method will break the
     * lower layer connection immediately.
     * <p>
     *
     * @param uid is the user name for a connection
     * @param token is one of uid/token pair to specify a connection
     *
     * @return 10001
     *
     * @see #connect(String ,String)
     * @see #addListener(ConnectionListener)
     */
    public int connectAtOnce(String uid, String token) {
        if (this.connectionManager != null) {
            // The true flag makes the connection drop its current socket at once instead of
            // keeping it for a delayed disconnect.
            this.connectionManager.reconnect(uid, token, true);
        }

        return 10001;
    }

    /**
     * Initiate the process of connecting to a Binder server with access-token.
     * <p>
     * This method is asynchronous, but the it will return 10001 immediately. The
     * connection process may have progress
     * when the method returns, if application want more details over the informations,
     * implements ConnectionListener interface to get noticed.
     *
     * @param accessToken is the token used to access Binder
     *
     * @return  10001 if the request is in the progress of connection,
     * 401 if the access token is empty
     *
     * @see #addListener(ConnectionListener)
     * @see #connect(String, String)
     * @see #connectAtOnce(String, String)
     */
    public int connectWithToken(String accessToken) {
        int errCode = 10001;
        // A null or empty token gives 401 before the manager is touched.
        if (accessToken==null || accessToken.length()==0) {
            errCode = 401;
        }
        else  {
            if (connectionManager!= null) {
                connectionManager.connectWithToken(accessToken);
            }
        }
        return errCode;
    }

    public BaseConnection newConnection() {
        return new SubscriptionAwareConnection(this, this.server);
    }

    /**
     * 设置登录时所需的HEAD信息并连接服务器
     */
    public void connectWithHeaders(Map<String, String> headers, ResponseCallback callback) {
        this.connectionManager.connect(headers, callback);
    }

    /**
     * 设置所有的HEAD信息(UID,TOKEN,Proxy-Authorization,etc)，如代理授权信息等
     */
    public void setHeaders(Map<String, String> headers) {
        // Replaces the current connection's headers; they are only sent when that connection next
        // opens a socket.
        this.connectionManager.getConnection().setHeaders(headers);
    }

    public void clearAccessToken() {
        // Clears the token used to build the board URL on the next reconnect; the open socket is
        // left as it is.
        this.connectionManager.getConnection().clearAccessToken();
    }

    /**
     * Gets disconnected from the connected server actively.
     *
     */
    public void cleanup() {
        this.connectionManager.cleanup();
    }

    /**
     * Adds the ConnectionListener for the connection events
     */
    public void addListener(ConnectionListener listener) {
        connectionManager.addListener(listener);
    }

    /**
     * Removes the ConnectionListener
     */
    public void removeListener(ConnectionListener listener) {
        connectionManager.removeListener(listener);
    }

    /**
     * Sets the debug mode; does nothing.
     */
    public void setDebugMode(boolean debug) {
    }

    protected int doTransaction(Transaction transaction) {
        int retCode;

        BaseConnection connection = this.connectionManager.getConnection();
        // Not connected gives 10201 and nothing is queued; 10001 below means posted to the
        // reactor, not yet sent.
        if (!connection.isConnected()) {
            return 10201;
        }

        this.connectionManager.doTransaction(transaction);
        // The timeout starts on the calling thread right after posting, so it also covers the wait
        // before the reactor sends.
        transaction.startTimeout();

        retCode = 10001;

        return retCode;
    }

    /**
     * Sends a request to the Mox Server
     */
    public int sendRequest(OfflineRequest request, ResponseCallback callback, Object userData) {
        Transaction transaction = new Transaction(this.connectionManager, request, callback, userData);
        return this.doTransaction(transaction);
    }

    /**
     * constructs an offline request and specific an callback to notify application
     */
    public int buildAndSendMessage(RequestType type, MessageContext ctx, ClientContext cc, CachedObject payload, List<Attribute> attrs, ResponseCallback callback, Object userData) {
        OfflineRequest.Builder reqBuilder = OfflineRequest.newBuilder();
        // A random UUID message id is the key later matched against a response's sequence; a
        // response whose sequence equals this id completes this transaction.
        reqBuilder.setRequestType(type).setMessageId((UUID.randomUUID().toString()));

        // A context is set only when ctx or cc is given; cc replaces any client context carried in
        // ctx.
        if (ctx != null || cc != null) {
            MessageContext.Builder mcBuilder = MessageContext.newBuilder();
            if (ctx != null) {
                // Merging into a new builder leaves the caller's ctx unchanged.
                mcBuilder.mergeFrom(ctx);
            }
            if (cc != null) {
                mcBuilder.setClientContext(cc);
            }
            reqBuilder.setContext(mcBuilder.build());
        }

        if (payload != null) {
            reqBuilder.setPayload(payload);
        }

        // Attributes are appended in list order; null means none.
        if (attrs != null) {
            reqBuilder.addAllAttributes(attrs);
        }

        OfflineRequest request = reqBuilder.build();
        return this.sendRequest(request, callback, userData);
    }

    /**
     * Sends a request whose objects come as a RequestObject: its user, board and group travel in
     * the request's payload, the rest as in
     * {@link #sendRequest(RequestType, CachedObject, SessionInfo, FolderInfo, List, ResponseCallback, Object)}.
     */
    public int send(RequestType type, RequestObject object, SessionInfo session, FolderInfo folder, List<RequestParam> params, ResponseCallback callback, Object userData) {
        CachedObject payload = null;
        if (object != null) {
            CachedObject.Builder pb = CachedObject.newBuilder();
            if (object.hasUser()) {
                pb.setUser(object.getUser());
            }
            if (object.hasBoard()) {
                pb.setBoard(object.getBoard());
            }
            if (object.hasGroup()) {
                pb.setGroup(object.getGroup());
            }
            payload = pb.build();
        }
        return this.sendRequest(type, payload, session, folder, params, callback, userData);
    }

    /**
     * Constructs a request from its slots and sends it: the objects (and the meeting session,
     * when given) in the payload, the folder in its own field, and each parameter as a
     * RequestItem. Slots a request does not use are null.
     */
    public int sendRequest(RequestType type, CachedObject payload, SessionInfo session, FolderInfo folder, List<RequestParam> params, ResponseCallback callback, Object userData) {
        OfflineRequest.Builder reqBuilder = OfflineRequest.newBuilder();
        reqBuilder.setRequestType(type).setMessageId(UUID.randomUUID().toString());

        if (payload != null || session != null) {
            CachedObject.Builder pb = payload != null ? payload.toBuilder() : CachedObject.newBuilder();
            if (session != null) {
                pb.setSession(session);
            }
            reqBuilder.setPayload(pb.build());
        }
        if (folder != null) {
            reqBuilder.setFolder(folder);
        }
        if (params != null) {
            for (RequestParam param : params) {
                RequestItem.Builder ib = RequestItem.newBuilder();
                RequestParamType key = param.hasKey() ? param.getKey() : param.getType();
                ib.setType(key).setName(key);
                if (param.hasValue()) {
                    ib.setStringValue(param.getValue());
                } else if (param.hasStringValue()) {
                    ib.setStringValue(param.getStringValue());
                }
                reqBuilder.addParams(ib.build());
            }
        }
        return this.sendRequest(reqBuilder.build(), callback, userData);
    }

    /**
     * Sends a request taken from the offline queue. A queued request names its type and id in
     * type/request_id and its objects in object; they are copied to request_type, message_id and
     * payload where those are unset, so the connection matches the response to it and the
     * server reads it like any other request. The rest of the request, object included, is sent
     * unchanged: the response callback gets this request back and finds its queue by the object.
     */
    public int handleRequest(OfflineRequest request, ResponseCallback callback, Object userData) {
        OfflineRequest.Builder reqBuilder = request.toBuilder();
        if (!request.hasRequestType() && request.hasType()) {
            reqBuilder.setRequestType(request.getType());
        }
        if (!request.hasMessageId()) {
            reqBuilder.setMessageId(request.hasRequestId() ? request.getRequestId() : UUID.randomUUID().toString());
        }
        if (!request.hasPayload() && request.hasObject()) {
            reqBuilder.setPayload(request.getObject());
        }
        return this.sendRequest(reqBuilder.build(), callback, userData);
    }
}
