/*
 * A stand-in for the product's server, which can't be had here. Not the product's code: written
 * from what the app's client sends and reads.
 */
package com.belrazo.standin;

import com.belrazo.proto.BelrazoMessages.CachedObject;
import com.belrazo.proto.BelrazoMessages.OfflineRequest;
import com.belrazo.proto.BelrazoMessages.RequestType;
import com.belrazo.proto.BelrazoMessages.Response;
import com.belrazo.proto.BelrazoMessages.ResponseCode;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket side, at /board: each binary frame from the client is one OfflineRequest, each frame
 * back one Response (its sequence is the request's message id). On open the connection gets a
 * connect response: token verified (with the user) when the Cookie header's c_user/token pair or
 * the access_token query names a live sign-in, invalid token when they name none, and plain
 * connect success when no sign-in is given. Pings are answered with pongs by the library.
 */
final class SocketFront extends WebSocketServer {
    private static final Logger log = LoggerFactory.getLogger(SocketFront.class);
    private final Hub hub;
    private final Handler handler;

    SocketFront(Hub hub, InetSocketAddress address) {
        super(address, Collections.<Draft>singletonList(new Draft_6455(new PerMessageDeflateExtension())));
        this.hub = hub;
        this.handler = new Handler(hub);
        setReuseAddr(true);
        setConnectionLostTimeout(120);
    }

    /** One client connection. */
    static final class Conn implements Hub.Peer {
        final WebSocket socket;
        final String rosterId;
        volatile String userId;
        volatile String token;
        final Set<String> follows = ConcurrentHashMap.newKeySet();
        /** Held while a frame goes out; not the socket, which the library holds while it closes (and calls onClose, which waits for the hub). */
        private final Object sending = new Object();

        Conn(WebSocket socket, String rosterId) {
            this.socket = socket;
            this.rosterId = rosterId;
        }

        @Override
        public String userId() {
            return userId;
        }

        @Override
        public String token() {
            return token;
        }

        @Override
        public String rosterId() {
            return rosterId;
        }

        @Override
        public void signedIn(String userId, String token) {
            this.userId = userId;
            this.token = token;
            if (userId == null) follows.clear();
        }

        @Override
        public boolean follows(String key) {
            return follows.contains(key);
        }

        @Override
        public void follow(String key, boolean on) {
            if (on) follows.add(key);
            else follows.remove(key);
        }

        @Override
        public void send(Response response) {
            byte[] bytes = response.toByteArray();
            try {
                // one at a time: the connection's compression takes no two frames at once (another thread's push
                // ended its deflater mid-frame: "Deflater has been closed")
                synchronized (sending) {
                    socket.send(bytes);
                }
            } catch (WebsocketNotConnectedException e) {
                // a connection that closes meanwhile loses the push, as a real server's would; it fails no one's request
            }
        }
    }

    static Map<String, String> cookies(String header) {
        Map<String, String> out = new HashMap<>();
        if (header == null) return out;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        return out;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        if (rawQuery == null) return out;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        Conn c = new Conn(socket, hub.newId("R"));
        socket.setAttachment(c);
        Map<String, String> cookie = cookies(handshake.getFieldValue("Cookie"));
        String path = handshake.getResourceDescriptor();
        Map<String, String> q = query(URI.create(path).getRawQuery());
        String uid = cookie.get("c_user");
        String token = cookie.get("token");
        String access = q.get("access_token");
        Response.Builder r = Response.newBuilder().setRequestType(RequestType.CLIENT_REQUEST_CONNECT).setServer("stand-in")
                .setRosterId(c.rosterId).setSequence(c.rosterId);
        ResponseCode code;
        Hub.Account a = null;
        if ((uid != null && !uid.isEmpty()) || (token != null && !token.isEmpty())) {
            a = hub.byToken(uid, token);
        } else if (access != null && !access.isEmpty()) {
            token = access;
            a = hub.byToken(null, access);
        }
        if (a != null) {
            code = ResponseCode.RESPONSE_CONNECTION_TOKEN_VERIFIED;
            c.signedIn(a.id, token);
            r.setUserPayload(Hub.payloadOf(hub.userView(a, token))).setToken(token);
            r.setData(CachedObject.newBuilder().setUser(hub.userView(a, token)));
        } else if (token != null || (uid != null && !uid.isEmpty())) {
            code = ResponseCode.RESPONSE_ERROR_INVALID_TOKEN;
        } else {
            code = ResponseCode.RESPONSE_CONNECT_SUCCESS;
        }
        r.setStatus(code).setCode(code);
        hub.peers.add(c);
        log.info("open {} from {} path={} -> {}{}", c.rosterId, socket.getRemoteSocketAddress(), path, code,
                a == null ? "" : " user=" + a.email);
        c.send(r.build());
        if (a != null) hub.presence(a.id, true);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Conn c = socket.getAttachment();
        if (c == null) return;
        hub.peers.remove(c);
        log.info("close {} ({} {})", c.rosterId, code, reason);
        if (c.userId != null && !hub.isOnline(c.userId)) hub.presence(c.userId, false);
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        log.warn("text frame ignored: the client sends protocol-buffer bytes");
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer message) {
        Conn c = socket.getAttachment();
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        OfflineRequest req;
        try {
            req = OfflineRequest.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            log.warn("unreadable request from {}: {}", c.rosterId, e.getMessage());
            return;
        }
        String before = c.userId;
        Response r = handler.handle(c, new Req(req));
        c.send(r);
        if (before == null && c.userId != null) hub.presence(c.userId, true);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        log.warn("socket error: {}", e.toString());
    }

    @Override
    public void onStart() {
        log.info("WebSocket listening on ws://{}:{}/board", getAddress().getHostString(), getPort());
        // the library's selector, having written a connection's queue empty, sets it back to reading alone
        // (WebSocketServer.doWrite): a frame that another thread queued just then would wait for the connection's
        // next one, so a connection with frames queued is asked to write again
        new Timer("SocketFront flush", true).schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket w : getConnections()) if (w.hasBufferedData()) onWriteDemand(w);
            }
        }, 20, 20);
    }
}
