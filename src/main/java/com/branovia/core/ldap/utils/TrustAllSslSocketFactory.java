/*
 * Builds TLS sockets that accept any server certificate. The constructor sets up a TLS SSLContext
 * whose only trust manager accepts every chain, and each SSLSocketFactory method passes straight
 * through to that context's socket factory. JNDI gets instances by calling the static getDefault,
 * which builds a new factory, with a new context, on each call.
 */
package com.branovia.core.ldap.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * The SSL sockets of a directory whose certificate is not checked (the directory's "trust all"
 * setting). JNDI creates it through the static {@link #getDefault()}.
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

    /**
     * Socket factory of the context built in the constructor; every override delegates to it.
     */
    private final SSLSocketFactory delegate;

    public TrustAllSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // TrustAllManager is the only trust manager, so the peer's chain is accepted whatever
            // its issuer, validity or host name; SecureRandom supplies the handshake randomness.
            context.init(null, new TrustManager[] {new TrustAllManager()}, new SecureRandom());
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException is checked, so an unavailable TLS protocol or a failed init
            // is rethrown unchecked, since getDefault declares no exception that could carry it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hides SSLSocketFactory.getDefault, so a caller that reaches this class's getDefault gets
     * this factory rather than the JDK's default one.
     */
    public static SocketFactory getDefault() {
        return new TrustAllSslSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Accepts every certificate and host name (an extended trust manager, so that the JDK adds no
     * host name check of its own).
     */
    private static class TrustAllManager extends X509ExtendedTrustManager {

        /**
         * A trust manager rejects a chain only by throwing CertificateException, so each empty
         * body below accepts the chain it is given.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Empty array, so no certificate authorities are named to the peer.
            return new X509Certificate[0];
        }
    }
}
