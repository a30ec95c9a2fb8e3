/*
 * SSLSocketFactory subclass that forwards every call to the platform default factory, captured per
 * instance. Each createSocket overload, including the one that layers TLS over an existing socket,
 * returns exactly what the default factory returns.
 */
package com.cyrobex.tdlink.bm.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The TLS socket factory set as the HttpsURLConnection default; it hands out the platform's TLS
 * sockets.
 */
public class MySSLSocketFactory2 extends SSLSocketFactory {

    /**
     * Taken from SSLSocketFactory.getDefault, which is separate from HttpsURLConnection's default,
     * so installing this class there does not make it wrap itself.
     */
    private final SSLSocketFactory mFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return mFactory.createSocket();
    }

    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return mFactory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mFactory.createSocket(address, port, localAddress, localPort);
    }
}
