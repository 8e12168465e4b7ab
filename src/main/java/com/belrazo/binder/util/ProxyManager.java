/*
 * Detects the HTTP proxy that the default ProxySelector chooses for one target URL, and keeps its
 * address and credentials in a process-wide singleton. The first getInstance(context, url) call
 * builds it, running detection and then loading saved credentials. Later calls return the same
 * object whatever arguments they pass, until reset clears it; the no-argument getInstance returns
 * null before that first call. Credentials live in AppPreferences under keys built from the proxy
 * host and port, with the password passed through CryptoUtils Base64 helpers.
 */
package com.belrazo.binder.util;

import android.content.Context;

import com.belrazo.binder.preference.AppPreferences;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ProxyManager {
    private static ProxyManager instance = null;
    private Context context;
    private ProxyInfo proxyInfo = new ProxyInfo();
    private InetSocketAddress proxyAddress;
    private String targetUrl;

    /**
     * The first successful call fixes the target URL; a constructor exception propagates and
     * leaves instance null.
     */
    public static ProxyManager getInstance(Context context, String targetUrl) throws Exception {
        if (instance == null)
            instance = new ProxyManager(context, targetUrl);
        return instance;
    }

    public static ProxyManager getInstance() {
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    /**
     * Rejects a null or empty URL and a null context before any detection. Detection must precede
     * loadCredentials because the credential keys come from proxyAddress.
     */
    private ProxyManager(Context context, String targetUrl) throws Exception {
        if (targetUrl == null || targetUrl.isEmpty()) {
            throw new Exception("TargetUrl is not valid!");
        }

        if (context == null) {
            throw new Exception("context is null");
        }

        this.targetUrl = targetUrl;
        this.context = context;
        detectProxy();
        loadCredentials();
    }

    private void detectProxy() {
        try {
            ProxySelector proxySelector = ProxySelector.getDefault();
            // The loop takes the first HTTP entry whose address is an InetSocketAddress, skipping
            // other proxy types. A malformed URL throws URISyntaxException, which is caught,
            // leaving no proxy and enabled false.
            List<Proxy> proxyList = proxySelector.select(new URI(targetUrl));
            for (int i = 0; proxyList != null && i < proxyList.size(); i++) {
                Proxy proxy = proxyList.get(i);
                if (proxy.type() == Proxy.Type.HTTP) {
                    SocketAddress addr = proxy.address();
                    if (addr instanceof InetSocketAddress) {
                        proxyAddress = (InetSocketAddress) addr;
                        proxyInfo.host = proxyAddress.getHostName();
                        proxyInfo.port = proxyAddress.getPort();
                        proxyInfo.enabled = true;
                        break;
                    }
                }
            }
        } catch (URISyntaxException e) {
        }
    }

    private void loadCredentials() {
        if (proxyAddress != null) {
            // Keys are "<host>:<port>_user:" and "<host>:<port>_pass:"; a proxy proxy.local on
            // port 8080 gives "proxy.local:8080_user:".
            String proxyHostPort = proxyAddress.getHostName() + ":" + proxyAddress.getPort();
            String userKey = proxyHostPort + "_user:";
            String passKey = proxyHostPort + "_pass:";
            String strUser = AppPreferences.getString(userKey, null);
            String strPass = AppPreferences.getString(passKey, null);
            // Nothing is loaded unless a password is stored; a stored user name alone is ignored.
            if (strPass == null)
                return;

            try {
                CryptoUtils utils = new CryptoUtils("<ENCRYPTION_KEY>", "<ENCRYPTION_IV>");
                byte[] decoded = utils.decodeBase64(strPass);
                proxyInfo.username = strUser;
                // The decoded bytes become a String with surrounding whitespace trimmed; any
                // exception leaves both fields unset.
                proxyInfo.password = new String(decoded).trim();
            } catch (Exception e) {
            }
        }
    }

    public InetSocketAddress getProxyAddress() {
        return this.proxyAddress;
    }

    public String getUsername() {
        return proxyInfo.username;
    }

    public String getPassword() {
        return proxyInfo.password;
    }

    public boolean isProxyEnabled() {
        return proxyInfo.enabled;
    }

    /**
     * A null name or password is ignored entirely. Otherwise memory is updated even when no proxy
     * was detected, though saving then does nothing.
     */
    public void setCredentials(String username, String password) {
        if (username == null || password == null)
            return;

        proxyInfo.username = username;
        proxyInfo.password = password;

        saveCredentials(username, password);
    }

    private void saveCredentials(String username, String password) {
        if (username == null || password == null || proxyAddress == null)
            return;

        String proxyHostPort = proxyAddress.getHostName() + ":" + proxyAddress.getPort();
        String userKey = proxyHostPort + "_user:";
        String passKey = proxyHostPort + "_pass:";
        AppPreferences.putString(userKey, username);
        try {
            CryptoUtils utils = new CryptoUtils("<ENCRYPTION_KEY>", "<ENCRYPTION_IV>");
            // Encodes proxyInfo.password, which setCredentials has just set to the same password
            // argument.
            AppPreferences.putString(passKey, utils.encodeBase64(proxyInfo.password.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearCredentials() {
        // With no detected proxy there are no keys, so neither the preferences nor the in-memory
        // credentials change.
        if (proxyAddress != null) {
            String proxyHostPort = proxyAddress.getHostName() + ":" + proxyAddress.getPort();
            String userKey = proxyHostPort + "_user:";
            String passKey = proxyHostPort + "_pass:";
            AppPreferences.remove(userKey);
            AppPreferences.remove(passKey);

            proxyInfo.username = null;
            proxyInfo.password = null;
        }
    }

    public ProxyInfo getProxyInfo(){
        return proxyInfo;
    }
}
