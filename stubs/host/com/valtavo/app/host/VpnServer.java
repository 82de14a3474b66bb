// Stand-in for the VPN server that HandshakeChannel and CommonChannel talk to: in-process on 127.0.0.1,
// ports of its own, the protocol of ChannelConstants' Javadoc over TLS (a self-signed certificate made at
// start) and TCP (HTTP form, plain or header-swapped). It answers the fetch with JSON naming its own ports,
// reflects data frames through PacketReflector, answers pings, and records what it saw for tests.
package com.valtavo.app.host;

import com.valtavo.app.VPN.PayLoadWrapper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VpnServer implements Closeable {
    private static SSLContext tlsContext;

    public final int tlsPort, httpPort;
    /** Answer to "fetch" requests; by default one TLS upload socket and no download socket. */
    public volatile String fetchAnswer;
    /** The tunnel parameters of the handshake answer; the first "a,<ip>,<prefix>" is the client's tunnel address. */
    public volatile String params = "a,10.8.0.2,32";
    /** Every handshake request, "<ssl|http|http-h> <request text>" (http-h: the HTTP header came swapped). */
    public final List<String> handshakes = new CopyOnWriteArrayList<>();
    /** IP packets received in data frames, and the payload text of each ping. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    public final List<String> pings = new CopyOnWriteArrayList<>();
    /** Disconnect frames (session ended) and close frames (socket replaced) received. */
    public final AtomicInteger disconnects = new AtomicInteger(), closes = new AtomicInteger();

    private final ServerSocket tls, tcp;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(100);

    public VpnServer() throws Exception {
        tls = listen(context().getServerSocketFactory().createServerSocket());
        tcp = listen(new ServerSocket());
        tlsPort = tls.getLocalPort();
        httpPort = tcp.getLocalPort();
        fetchAnswer = "{\"pm\":{\"ssl\":" + tlsPort + ",\"http\":" + httpPort
                + "},\"p\":{\"id\":\"7\",\"up\":[\"ssl\"],\"dp\":[]}}";
        accept(tls, false);
        accept(tcp, true);
    }

    @Override
    public void close() throws IOException {
        tls.close();
        tcp.close();
        for (Closeable c : open) {
            c.close();
        }
    }

    /** One client socket of a session; role is its handshake request (e.g. "upload" = a download socket). */
    static class Conn {
        final boolean swap;
        final String role;
        final OutputStream out;

        Conn(boolean swap, String role, OutputStream out) {
            this.swap = swap;
            this.role = role;
            this.out = out;
        }

        void send(byte[] frame) throws IOException {
            out.write(frame);
            out.flush();
        }
    }

    /** A session: its sockets and the sequence number of the frames sent to it (1..127). */
    static class Session {
        final String id;
        final List<Conn> conns = new CopyOnWriteArrayList<>();
        private int seq;

        Session(String id) {
            this.id = id;
        }

        /**
         * Sends packet on the newest download socket, or when there is none on the socket it answers
         * (a "download" socket is send-only: its frames are answered on the receive_and_send socket).
         */
        synchronized void send(byte[] packet, Conn from) {
            Conn to = from;
            for (Conn c : conns) {
                if (c.role.equals("upload") || c.role.equals("receive_and_send") && to.role.equals("download")) {
                    to = c;
                }
            }
            seq = seq % 127 + 1;
            try {
                to.send(frame(seq, to.swap ? swap(packet.clone()) : packet));
            } catch (IOException e) {
                conns.remove(to);
            }
        }
    }

    /** The session a handshake request names ("#id=<id>,"); a new one for "0" or an unknown id. */
    Session session(String request) {
        String id = request.split("#")[1].split(",")[0].substring(3);
        Session s = sessions.get(id);
        if (s == null) {
            s = new Session(String.valueOf(ids.incrementAndGet()));
            sessions.put(s.id, s);
        }
        return s;
    }

    /** Handles a data frame's body: close, disconnect, ping or IP packets. */
    void onFrame(Session s, Conn from, byte[] body) {
        if (body.length == 1 && body[0] == 0) {
            closes.incrementAndGet();
            s.conns.remove(from);
        } else if (body.length == 2 && body[0] == 0 && body[1] == 0) {
            disconnects.incrementAndGet();
            sessions.remove(s.id);
        } else {
            if (from.swap) {
                swap(body);
            }
            if (body.length > 1 && body[0] == (byte) 0xAC && body[1] == (byte) 0xED) {
                PayLoadWrapper ping = PayLoadWrapper.convertObj(body);
                pings.add(new String(ping.getPayload(), StandardCharsets.UTF_8));
                s.send(PacketReflector.udp(ping.getDestIp(), ping.getDestPort(), params.split(" ")[0].split(",")[1],
                        ping.getSrcPort(), ping.getPayload()), from);
            } else {
                for (byte[] p : PacketReflector.split(body)) {
                    packets.add(p);
                    s.send(PacketReflector.reflect(p), from);
                }
            }
        }
    }

    private void serve(Socket socket, boolean http) {
        Session session = null;
        Conn conn = null;
        try {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            String transport = "ssl";
            boolean headSwap = false;
            if (http) {
                // the HTTP header up to "\r\n\r\n"; swapped unless it starts with "POST"
                int b = in.read(), n = 0;
                headSwap = b != 'P';
                transport = headSwap ? "http-h" : "http";
                while (true) {
                    if (b < 0) {
                        throw new EOFException();
                    }
                    int c = headSwap ? swap(new byte[]{(byte) b})[0] : b;
                    n = c == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : c == '\r' ? 1 : 0;
                    if (n == 4) {
                        break;
                    }
                    b = in.read();
                }
            }
            DataInputStream data = new DataInputStream(in);
            byte[] body = readFrame(data);
            boolean swap = body.length > 0 && (body[0] < 'a' || body[0] > 'z');
            String text = new String(swap ? swap(body) : body, StandardCharsets.UTF_8);
            handshakes.add(transport + " " + text);
            conn = new Conn(swap && http, text.split("#")[0], socket.getOutputStream());
            if (!text.startsWith("fetch")) {
                session = session(text);
            }
            byte[] answer = (session == null ? fetchAnswer : params + "#id=" + session.id).getBytes(StandardCharsets.UTF_8);
            byte[] frame = frame(0, swap ? swap(answer) : answer);
            if (http) {
                byte[] head = ("HTTP/1.1 200 OK\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                reply.write(headSwap ? swap(head) : head);
            }
            reply.write(frame);
            conn.send(reply.toByteArray());
            if (session != null) {
                session.conns.add(conn);
                while (true) {
                    onFrame(session, conn, readFrame(data));
                }
            }
        } catch (IOException e) {
            // the client closed the socket
        } finally {
            if (session != null) {
                session.conns.remove(conn);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
            open.remove(socket);
        }
    }

    private ServerSocket listen(ServerSocket server) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        return server;
    }

    private void accept(ServerSocket server, boolean http) {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    open.add(s);
                    Thread c = new Thread(() -> serve(s, http), "vpn-server-conn");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // server closed
            }
        }, "vpn-server-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static byte[] readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        byte[] body = new byte[(head[2] & 0xFF) << 8 | (head[3] & 0xFF)];
        in.readFully(body);
        return body;
    }

    /** A server frame: magic 23, seq, length, body. */
    static byte[] frame(int seq, byte[] body) {
        byte[] f = new byte[4 + body.length];
        f[0] = 23;
        f[1] = (byte) seq;
        f[2] = (byte) (body.length >> 8);
        f[3] = (byte) body.length;
        System.arraycopy(body, 0, f, 4, body.length);
        return f;
    }

    /** The protocol's byte swap (the 2-bit groups of each byte reversed), in place. */
    static byte[] swap(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            int v = b[i] & 0xFF;
            b[i] = (byte) ((v & 3) << 6 | (v & 0xC) << 2 | (v & 0x30) >> 2 | v >> 6);
        }
        return b;
    }

    /** TLS with a self-signed certificate made by the JDK's keytool, once per run. */
    static synchronized SSLContext context() throws Exception {
        if (tlsContext == null) {
            File store = new File(System.getProperty("java.io.tmpdir"), "vpnserver-" + System.nanoTime() + ".p12");
            char[] pass = "stand-in".toCharArray();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vpn", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            p.waitFor();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            store.delete();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            tlsContext = SSLContext.getInstance("TLS");
            tlsContext.init(kmf.getKeyManagers(), null, null);
        }
        return tlsContext;
    }
}
