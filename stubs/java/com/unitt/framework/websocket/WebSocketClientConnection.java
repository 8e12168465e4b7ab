/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers). The WebSocket
 * protocol is spoken by the Java-WebSocket library (org.java-websocket): this class opens the TCP
 * connection (through an HTTP proxy with CONNECT when one is configured, with TLS for wss), sends
 * the handshake with the config's headers and client key, and turns the library's events into
 * WebSocketObserver calls. With compression on it offers the standard permessage-deflate
 * extension, the one Java-WebSocket implements.
 */
package com.unitt.framework.websocket;

import android.util.Base64;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.extensions.permessage_deflate.PerMessageDeflateExtension;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.PingFrame;
import org.java_websocket.handshake.ClientHandshakeBuilder;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

public class WebSocketClientConnection implements WebSocket {
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final WebSocketObserver observer;
    private final NetworkSocketFacade network;
    private final WebSocketConnectConfig config;
    private final AtomicBoolean endReported = new AtomicBoolean();
    private volatile Client client;
    private volatile boolean closed;

    public WebSocketClientConnection(WebSocketObserver observer, NetworkSocketFacade network,
            WebSocketConnectConfig config) {
        this.observer = observer;
        this.network = network;
        this.config = config;
    }

    /** The handshake to open with; subclasses may supply their own client key. */
    protected WebSocketHandshake getHandshake() {
        return new WebSocketHandshake(config);
    }

    /** Connects in the background; the observer hears onOpen, or onError/onClose on failure. */
    @Override
    public void open() {
        WebSocketHandshake handshake = getHandshake();
        final WebSocketConnectConfig cfg = handshake.getServerConfig();
        final URI uri = cfg.getUrl();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (HandshakeHeader header : cfg.getClientHeaders()) {
            headers.put(header.getKey(), header.getValue());
        }
        List<IExtension> extensions = new ArrayList<IExtension>();
        if (cfg.isUseCompression()) {
            extensions.add(new PerMessageDeflateExtension());
        }
        final Client c = new Client(uri, new KeyedDraft(extensions, handshake.clientSecKey()), headers);
        client = c;
        Thread connector = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = openSocket(cfg, uri);
                    if (closed) {
                        socket.close();
                        reportClose(-1, "closed before connecting", null);
                        return;
                    }
                    c.setSocket(socket);
                    c.connect();
                } catch (ProxyAuthException e) {
                    observer.onProxyAuthFailed();
                    reportError(e);
                } catch (Exception e) {
                    reportError(e);
                }
            }
        }, "WebSocketConnect");
        connector.setDaemon(true);
        connector.start();
    }

    @Override
    public void close() {
        closed = true;
        Client c = client;
        if (c != null) {
            c.close();
        }
    }

    /** Sends one binary message; nothing is sent while the socket is not open. */
    @Override
    public void sendMessage(byte[] message) {
        Client c = client;
        if (c != null && c.isOpen()) {
            c.send(message);
        }
    }

    /** Sends a ping carrying message; nothing is sent while the socket is not open. */
    @Override
    public void ping(String message) {
        Client c = client;
        if (c != null && c.isOpen()) {
            PingFrame frame = new PingFrame();
            frame.setPayload(ByteBuffer.wrap((message != null ? message : "").getBytes(UTF8)));
            c.sendFrame(frame);
        }
    }

    private static int portOf(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        return isSecure(uri) ? 443 : 80;
    }

    private static boolean isSecure(URI uri) {
        String scheme = uri.getScheme();
        return "wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The TCP connection to the server, tunnelled through the proxy if one is set, with TLS for wss. */
    private Socket openSocket(WebSocketConnectConfig cfg, URI uri) throws IOException {
        String host = uri.getHost();
        int port = portOf(uri);
        Socket socket;
        if (cfg.getProxyHost() != null && cfg.getProxyHost().length() > 0 && cfg.getProxyPort() > 0) {
            socket = network.connect(cfg.getProxyHost(), cfg.getProxyPort(), CONNECT_TIMEOUT_MILLIS);
            try {
                tunnel(socket, host, port, cfg.getProxyUserName(), cfg.getProxyPassword());
            } catch (IOException e) {
                socket.close();
                throw e;
            }
        } else {
            socket = network.connect(host, port, CONNECT_TIMEOUT_MILLIS);
        }
        if (isSecure(uri)) {
            socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, host, port, true);
        }
        return socket;
    }

    /** Asks an HTTP proxy for a tunnel to host:port (HTTP CONNECT, basic authorization if given). */
    private static void tunnel(Socket socket, String host, int port, String user, String password) throws IOException {
        StringBuilder request = new StringBuilder();
        request.append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(':').append(port).append("\r\n");
        if (user != null && user.length() > 0) {
            String credentials = user + ":" + (password != null ? password : "");
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP)).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = socket.getOutputStream();
        out.write(request.toString().getBytes(UTF8));
        out.flush();

        InputStream in = socket.getInputStream();
        String statusLine = readLine(in);
        // The rest of the response head is read up to its blank line, and not past it.
        String line;
        do {
            line = readLine(in);
        } while (line.length() > 0);
        String[] parts = statusLine.split(" ");
        int status = parts.length > 1 ? parseInt(parts[1]) : -1;
        if (status == 407) {
            throw new ProxyAuthException(statusLine);
        }
        if (status < 200 || status > 299) {
            throw new IOException("Proxy refused the tunnel: " + statusLine);
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        if (c == -1 && sb.length() == 0) {
            throw new IOException("Proxy closed the connection");
        }
        return sb.toString();
    }

    /** The first of error and close is passed on; the app treats both as the end of the socket. */
    private void reportError(Exception e) {
        if (endReported.compareAndSet(false, true)) {
            observer.onError(e);
            Client c = client;
            if (c != null && c.isOpen()) {
                c.close();
            }
        }
    }

    private void reportClose(int code, String reason, Exception e) {
        if (endReported.compareAndSet(false, true)) {
            observer.onClose(code, reason, e);
        }
    }

    private static String text(Framedata frame) {
        ByteBuffer payload = frame.getPayloadData();
        byte[] bytes = new byte[payload.remaining()];
        payload.duplicate().get(bytes);
        return new String(bytes, UTF8);
    }

    static class ProxyAuthException extends IOException {
        ProxyAuthException(String statusLine) {
            super("Proxy authorization failed: " + statusLine);
        }
    }

    /** Draft 6455 that sends the given Sec-WebSocket-Key instead of a random one, when there is one. */
    static class KeyedDraft extends Draft_6455 {
        private final String clientKey;

        KeyedDraft(List<IExtension> extensions, String clientKey) {
            super(extensions);
            this.clientKey = clientKey;
        }

        @Override
        public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
            super.postProcessHandshakeRequestAsClient(request);
            if (clientKey != null && clientKey.length() > 0) {
                request.put("Sec-WebSocket-Key", clientKey);
            }
            return request;
        }

        @Override
        public Draft copyInstance() {
            List<IExtension> copies = new ArrayList<IExtension>();
            for (IExtension extension : getKnownExtensions()) {
                copies.add(extension.copyInstance());
            }
            return new KeyedDraft(copies, clientKey);
        }
    }

    private class Client extends WebSocketClient {
        Client(URI uri, Draft draft, Map<String, String> headers) {
            super(uri, draft, headers, CONNECT_TIMEOUT_MILLIS);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Closed while it was being made, before the library could take the close: ended now.
            if (closed) {
                close();
                return;
            }
            String protocol = handshake.getFieldValue("Sec-WebSocket-Protocol");
            String extensionHeader = handshake.getFieldValue("Sec-WebSocket-Extensions");
            List<String> extensions = new ArrayList<String>();
            if (extensionHeader != null && extensionHeader.length() > 0) {
                for (String extension : extensionHeader.split(",")) {
                    extensions.add(extension.trim());
                }
            }
            observer.onOpen(protocol, Collections.unmodifiableList(extensions));
        }

        @Override
        public void onMessage(String message) {
            observer.onReceiveData();
            observer.onTextMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            observer.onReceiveData();
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            observer.onBinaryMessage(data);
        }

        @Override
        public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata frame) {
            super.onWebsocketPing(conn, frame);
            observer.onReceiveData();
            observer.onPing(text(frame));
        }

        @Override
        public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata frame) {
            observer.onReceiveData();
            observer.onPong(text(frame));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            reportClose(code, reason, null);
        }

        @Override
        public void onError(Exception ex) {
            reportError(ex);
        }
    }
}
