/*
 * Each createSocket overload passes its arguments unchanged to the wrapped factory and runs the
 * socket it returns through enableTLS, so the protocol choice is made in one place for every way
 * of opening a socket. The cipher-suite queries go straight to the wrapped factory.
 */
package com.valtavo.app.VPN.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Delegating SSLSocketFactory that enables TLS 1.2 and 1.3 (those the platform supports) on
 * every socket it makes.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * The wrapped factory makes every socket, so the trust and key settings of the context it came
     * from apply to all of them.
     */
    private final SSLSocketFactory delegate;

    public TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an existing connected socket s; autoClose, passed through, decides whether
     * closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A socket that is not an SSLSocket comes back untouched. If the socket supports neither
     * version, the list set below is empty.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            List<String> protocols = new ArrayList<String>();
            for (String protocol : ((SSLSocket) socket).getSupportedProtocols()) {
                // Only exact names pass, so "TLSv1" and "TLSv1.1" are left out; the kept names
                // follow the order getSupportedProtocols gives.
                if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
