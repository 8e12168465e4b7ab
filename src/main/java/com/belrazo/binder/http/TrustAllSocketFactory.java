/*
 * An Apache SSLSocketFactory that builds its sockets from its own TLS context instead of the
 * superclass's. The truststore goes to the superclass, so it does not govern the trust checks on
 * sockets created here.
 */
package com.belrazo.binder.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

class TrustAllSocketFactory extends SSLSocketFactory {
    /**
     * Field initialisers run after super(truststore) and before the constructor body; a
     * NoSuchAlgorithmException from getInstance is covered by the constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
    {
        super(truststore);

        //use the platform's default trust managers
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws java.io.IOException
    {
        // After TLS is layered over the existing socket, the superclass's hostname verifier checks
        // the host and throws on a mismatch before the socket is returned.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // Returns an unconnected socket from the same context.
        return sslContext.getSocketFactory().createSocket();
    }
}
