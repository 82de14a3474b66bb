// Stand-in for the VPN server's UDP side ("up"/"ds" transports), next to VpnServer's TLS and HTTP. A handshake
// port answers each request with one datagram (fetch: fetchAnswer, by default one UDP upload socket; others:
// "<params>#id=<id>,up=<dataPort>-127.0.0.1"). The data port answers each probe with a message frame (magic 25),
// then carries the session's data frames (magic 23) both ways with the probe's source address, reflecting
// packets as VpnServer does.
package com.valtavo.app.host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UdpVpnServer extends VpnServer {
    public final int udpPort, dataPort;
    private final DatagramSocket handshake, data;
    private final Map<SocketAddress, Conn> conns = new ConcurrentHashMap<>();
    private volatile Session session;
    /** Whether data is swapped: as the last handshake request was (with stored details there is none: swapped). */
    private volatile boolean swap = true;

    public UdpVpnServer() throws Exception {
        handshake = bind();
        data = bind();
        udpPort = handshake.getLocalPort();
        dataPort = data.getLocalPort();
        fetchAnswer = "{\"pm\":{\"udp\":" + udpPort + "},\"p\":{\"id\":\"7\",\"up\":[\"udp\"],\"dp\":[]}}";
        loop(handshake, this::onHandshake);
        loop(data, this::onData);
    }

    @Override
    public void close() throws IOException {
        handshake.close();
        data.close();
        super.close();
    }

    private void onHandshake(DatagramPacket p) throws IOException {
        byte[] body = readFrame(new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength())));
        boolean swapped = body.length > 0 && (body[0] < 'a' || body[0] > 'z');
        String text = new String(swapped ? swap(body) : body, StandardCharsets.UTF_8);
        handshakes.add("udp " + text);
        String answer = fetchAnswer;
        if (!text.startsWith("fetch")) {
            session = session(text);
            swap = swapped;
            answer = params + "#id=" + session.id + ",up=" + dataPort + "-127.0.0.1";
        }
        byte[] a = answer.getBytes(StandardCharsets.UTF_8);
        send(handshake, frame(0, swapped ? swap(a) : a), p.getSocketAddress());
    }

    private void onData(DatagramPacket p) throws IOException {
        SocketAddress from = p.getSocketAddress();
        byte[] d = p.getData();
        if (d[0] == 23) {
            Conn conn = conns.get(from);
            if (conn != null) {
                onFrame(session, conn, readFrame(new DataInputStream(new ByteArrayInputStream(d, 0, p.getLength()))));
            }
            return;
        }
        // a probe (first byte 24, or zero bytes): this address now receives the session's frames
        if (session == null) {
            session = session("#id=0,");
        }
        Conn conn = new Conn(swap, "receive_and_send", new OutputStream() {
            @Override
            public void write(int b) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                send(data, java.util.Arrays.copyOfRange(b, off, off + len), from);
            }
        });
        conns.put(from, conn);
        session.conns.add(conn);
        byte[] message = frame(0, "hello".getBytes(StandardCharsets.UTF_8));
        message[0] = 25;
        send(data, message, from);
    }

    private interface Handler {
        void handle(DatagramPacket p) throws IOException;
    }

    private static DatagramSocket bind() throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress("127.0.0.1", 0));
        return s;
    }

    private static void send(DatagramSocket s, byte[] b, SocketAddress to) throws IOException {
        s.send(new DatagramPacket(b, b.length, to));
    }

    private static void loop(DatagramSocket s, Handler handler) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    s.receive(p);
                    handler.handle(p);
                } catch (IOException | RuntimeException e) {
                    // closed, or a datagram that is not a frame
                }
            }
        }, "udp-vpn-server-" + s.getLocalPort());
        t.setDaemon(true);
        t.start();
    }
}
