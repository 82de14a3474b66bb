// Stand-in for the server VoTunnelService talks to: TLS on 127.0.0.1, port of its own; its certificate (SAN IP
// 127.0.0.1) is made by keytool at first start, and a run that asks it must trust certificate().
// The handshake [0, the first 5 bytes of the secret] is answered with 0 and the tunnel parameters when they
// match the secret it was given, else with 1; then frames [23, seq, length] + IP packet go both ways, each packet
// reflected through PacketReflector.
package com.valtavo.app.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TunnelServer implements Closeable {
    private static KeyStore keys;
    public final int port;
    /** The parameters VoTunnelService.configure parses: m(tu), a(ddress), r(oute), d(ns), s(earch domain). */
    public volatile String params = "m,1400 a,10.9.0.2,32 r,0.0.0.0,0 d,8.8.8.8 s,vpn.example";
    /** Client connections that have ended. */
    public final AtomicInteger closed = new AtomicInteger();
    private final byte[] secret;
    private final ServerSocket server;

    public TunnelServer(String secret) throws Exception {
        this.secret = Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), 5);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys(), DohServer.PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        port = server.getLocalPort();
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "tunnel-server-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // server closed
            }
        }, "tunnel-server");
        t.setDaemon(true);
        t.start();
    }

    /** The stand-in's certificate, for the run's trust store. */
    public static Certificate certificate() throws Exception {
        return keys().getCertificate("tunnel");
    }

    private static synchronized KeyStore keys() throws Exception {
        if (keys == null) {
            keys = DohServer.keyStore("tunnel", "CN=127.0.0.1", "SAN=ip:127.0.0.1");
        }
        return keys;
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] hello = new byte[6];
            in.readFully(hello);
            boolean ok = hello[0] == 0 && Arrays.equals(Arrays.copyOfRange(hello, 1, 6), secret);
            out.write(ok ? ("\0" + params).getBytes(StandardCharsets.UTF_8) : new byte[]{1});
            out.flush();
            for (int seq = 1; ok; ) {
                for (byte[] p : PacketReflector.split(VpnServer.readFrame(in))) {
                    out.write(VpnServer.frame(seq, PacketReflector.reflect(p)));
                    seq = seq % 127 + 1;
                }
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            closed.incrementAndGet();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
