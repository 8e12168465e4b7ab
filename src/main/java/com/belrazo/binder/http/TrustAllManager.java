/*
 * An X509TrustManager whose client and server checks return without throwing for any chain, and
 * whose getAcceptedIssuers returns null.
 */
package com.belrazo.binder.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
    final TrustAllSocketFactory socketFactory;

    TrustAllManager(TrustAllSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] xcs, String string) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] xcs, String string) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
