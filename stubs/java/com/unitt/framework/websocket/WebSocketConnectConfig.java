/*
 * Stand-in for the UnitT WebSocket client (com.unitt.framework.websocket), which no registry here
 * serves. Written from the app's calls (reactor/WebSocketClient and its helpers); the connection
 * itself is made by the Java-WebSocket library (org.java-websocket), see WebSocketClientConnection.
 */
package com.unitt.framework.websocket;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Where and how to connect: server URL, proxy, extra handshake headers and compression. */
public class WebSocketConnectConfig {
    private URI url;
    private boolean verifySecurityKey = true;
    private String proxyHost;
    private int proxyPort;
    private String proxyUserName;
    private String proxyPassword;
    private List<HandshakeHeader> clientHeaders = new ArrayList<HandshakeHeader>();
    private boolean useCompression;
    private int maxServerWindowBits = 15;
    private final List<String> availableExtensions = new ArrayList<String>();
    private boolean activeExtensionModifiesReservedBits;

    public URI getUrl() {
        return url;
    }

    public void setUrl(URI url) {
        this.url = url;
    }

    /** Whether the server's Sec-WebSocket-Accept must match the key sent; the connection always checks it. */
    public void setVerifySecurityKey(boolean verifySecurityKey) {
        this.verifySecurityKey = verifySecurityKey;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public List<HandshakeHeader> getClientHeaders() {
        return clientHeaders;
    }

    public void setClientHeaders(List<HandshakeHeader> clientHeaders) {
        this.clientHeaders = clientHeaders != null ? clientHeaders : new ArrayList<HandshakeHeader>();
    }

    public boolean isUseCompression() {
        return useCompression;
    }

    public void setIsUseCompression(boolean useCompression) {
        this.useCompression = useCompression;
    }

    public int getMaxServerWindowBits() {
        return maxServerWindowBits;
    }

    public void setMaxServerWindowBits(int maxServerWindowBits) {
        this.maxServerWindowBits = maxServerWindowBits;
    }

    public List<String> getAvailableExtensions() {
        return availableExtensions;
    }

    public void addAvailableExtensions(List<String> extensions) {
        availableExtensions.addAll(extensions);
    }

    public void setActiveExtensionModifiesReservedBits(boolean modifies) {
        this.activeExtensionModifiesReservedBits = modifies;
    }
}
