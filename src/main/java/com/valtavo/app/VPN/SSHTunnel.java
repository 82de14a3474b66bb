package com.valtavo.app.VPN;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.valtavo.app.Utility.ServiceConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The "ssh" transport: one SSH session to the server that carries local port forwards.
 */
public class SSHTunnel {
    /**
     * One session is shared by every caller. All methods are static synchronized, so init, pf and
     * disconnect never interleave.
     */
    private static Session session;

    /**
     * Opens the session (host key not checked), its socket protected from the VPN. A session
     * that is still connected is reused, so every ssh slot forwards through the same one.
     */
    public static synchronized void init(String user, String password, String host, int port,
                                         final VoVpnService service) throws JSchException {
        if (session != null && session.isConnected()) {
            return;
        }
        // The session is stored only after connect succeeds, so after a failure the next init
        // tries again.
        Session newSession = new JSch().getSession(user, host, port);
        newSession.setPassword(password);
        newSession.setConfig("StrictHostKeyChecking", "no");
        newSession.setSocketFactory(new SocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                Socket socket = new Socket();
                // setSoTimeout creates the descriptor that protect needs before connecting.
                socket.setSoTimeout(ServiceConstants.TIMEOUT);
                service.protect(socket);
                // This timeout bounds the TCP connect; the one passed to session.connect bounds
                // the SSH login.
                socket.connect(new InetSocketAddress(host, port), ServiceConstants.TIMEOUT);
                return socket;
            }

            @Override
            public InputStream getInputStream(Socket socket) throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream(Socket socket) throws IOException {
                return socket.getOutputStream();
            }
        });
        newSession.connect(ServiceConstants.TIMEOUT);
        session = newSession;
    }

    /** Forwards 127.0.0.1:localPort through the session to host:remotePort; returns the local port. */
    public static synchronized int pf(String host, int remotePort, int localPort, VoVpnService service) throws JSchException {
        // Needs a connected session from init; session is null before it and after disconnect. The
        // host and remotePort are reached from the server's side.
        return session.setPortForwardingL("127.0.0.1", localPort, host, remotePort);
    }

    public static synchronized void disconnect() {
        if (session != null) {
            session.disconnect();
            // Cleared so the next init builds a new session instead of reusing a closed one.
            session = null;
        }
    }
}
