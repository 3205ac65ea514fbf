/*
 * Gives commons-httpclient TLS sockets from the JVM's default SSLContext, which it looks up again
 * on every call. The plain and layered overloads pass straight to that factory. The overload that
 * takes HttpConnectionParams adds a connect timeout by binding and connecting an unconnected
 * socket itself.
 */
package com.huawei.cloudtable.serverless.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Secure socket factory for commons-httpclient's "https" protocol. TLS uses the JVM's default key
 * and trust managers, so a server certificate must be trusted by the JVM's trust store.
 */
public class CloudTableSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    private static SSLSocketFactory getSocketFactory() throws IOException {
        try {
            // SSLContext.getDefault can throw the checked NoSuchAlgorithmException, which is
            // wrapped because the interface methods declare only IOException.
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
        HttpConnectionParams params) throws IOException {
        // Null params and a configured timeout of 0 both take the plain path, whose connect has no
        // timeout of its own; a timeout of 5000 instead takes the path below and waits at most
        // 5000 ms to connect.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        Socket socket = getSocketFactory().createSocket();
        // Binding before connecting keeps the caller's local address and port; a null localAddress
        // binds to the wildcard address.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
        // also closes the socket underneath.
        return getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
