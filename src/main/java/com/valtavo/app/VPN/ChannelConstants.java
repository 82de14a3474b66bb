package com.valtavo.app.VPN;

import com.valtavo.app.Utility.ServiceConstants;
import com.valtavo.app.VPN.SSL.TLSSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client side of the tunnel protocol. Text is UTF-8. "Swapped" = AbstractTunnel.encrypt (the 2-bit
 * groups of each byte reversed; applying it twice restores the bytes).
 * <ul>
 * <li>Frame: {@code [magic, seq, len >> 8, len & 0xFF]} then len body bytes. Magic is MAGIC_SEND
 * (23) from the client, MAGIC_RECEIVE (23) from the server (the TCP reader skips other frames).</li>
 * <li>Handshake request (TLS, TCP, UDP): one frame, magic 23, seq 0, body
 * {@code <request>#id=<id>,pin=<pin>,last=<last>#<message>}, swapped when isEncrypted.
 * request: "fetch", "fetch-final" (reconnect), "receive_and_send" (upload socket 0), "download"
 * (other upload sockets), "upload" (download sockets). id: session id, "0" until known. pin: ""
 * in the HTTP form. last: HandshakeChannel.LAST_INDEX (previous p.id, "0" if none). message:
 * client network JSON, "" for fetch and UDP. The server tells a swapped request by its first
 * word; a socket whose handshake is swapped swaps its data too, except on TLS.</li>
 * <li>Answer: one frame, magic 23, seq 0, body swapped when the request was. To fetch*: JSON
 * {@code {"pm":{"<scheme>":<port>,..},"p":{"id":"<index>","up":[..],"dp":[..]},"e":"h"}}, up/dp
 * items {@code <scheme>[:<port>][,sc<n>][,pc<n>]} (schemes ssl http udp dns ssh; pm gives the port
 * of items without one; sc repeats the item, pc = frames before the socket is replaced); optional
 * "e":"h" turns on HTTP header swapping; "" = refused. To the others:
 * {@code <params>#id=<session id>[,up=<udp port>-<udp ip>]}, params for AbstractTunnel.configure
 * ({@code a,<ip>,<prefix>} and {@code s,<domain>}, space separated); UDP needs up=, where its
 * data goes.</li>
 * <li>TLS (TLSv1.2/1.3): the client trusts any server certificate.</li>
 * <li>HTTP form (http and ssh sockets): {@code POST / HTTP/1.1\r\nHost: <server ip>\r\n
 * Content-Length: <n>\r\n\r\n} then the request frame (n bytes). Answer: an HTTP header ending
 * in {@code \r\n\r\n} (e.g. {@code HTTP/1.1 200 OK\r\nContent-Length: <n>\r\n\r\n}), then the
 * answer frame. With isHeaderEncrypted both headers are swapped (the server sees "POST" or not).</li>
 * <li>SSH: user "codec", password first 7 chars of the reversed server address + "g729.class",
 * port 22; a local forward to the server's port, then the HTTP form through it.</li>
 * <li>UDP: the request is one datagram from a fresh socket, the answer one datagram back. Then
 * CommonChannel probes the up= address from a new socket (first byte 24, then the message or
 * "hello.facebook.com") until any datagram returns; the server answers each probe (a frame with
 * magic 25 is only logged) and sends that session's frames to the probe's source address.</li>
 * <li>Data: after the handshake, frames on that socket (UDP: the probe socket) carry one IP
 * packet each, swapped when isEncrypted except on TLS. Client seq: 0, then 1..127 repeating;
 * the server should send 1..127 repeating (gaps count as lost).</li>
 * <li>Ping: a frame on upload socket 0 whose body is PayLoadWrapper.convertBytes (Java
 * serialization) of payload {@code ping {<id>} <count>}, destIp the server, destPort 2277, srcPort
 * the client's ping socket; swapped as data. The server answers with a data frame holding an
 * IPv4/UDP packet from destIp:destPort to the client's tunnel address:srcPort.</li>
 * <li>Close: header with len 1 plus one 0 byte (that socket is being replaced). Disconnect:
 * header with len 2 plus two 0 bytes on upload socket 0 (the session ends).</li>
 * </ul>
 */
public class ChannelConstants {
    /** UDP data address (slot 0) from the last answer; "0" until one names it. */
    public String[] udpIps = {"0"};
    /**
     * UDP data port (slot 0) from the last answer's up= field; "0" until one names it. It is
     * written together with udpIps.
     */
    public String[] udpPort = {"0"};

    /**
     * Builds the 4-byte header with the length big-endian, e.g. 300 gives 0x01, 0x2C. Only the low
     * 16 bits of length and the low 8 of seq survive the byte casts.
     */
    public byte[] magicHeader(int seq, int length) {
        return new byte[]{ServiceConstants.MAGIC_SEND, (byte) seq, (byte) (length >> 8), (byte) length};
    }

    /** A frame whose body is the serialized PayLoadWrapper of message (srcIp is not carried). */
    public byte[] getPayloadPacket(int seq, String srcIp, int destPort, String destIp, int srcPort,
                                   boolean encrypt, String message, byte magic) {
        // srcIp is not passed on. The body is the serialized wrapper, not the raw message bytes.
        byte[] body = PayLoadWrapper.convertBytes(message.getBytes(StandardCharsets.UTF_8), destIp, destPort, srcPort);
        return frame(magic, seq, body, encrypt);
    }

    /** Unprotected, so the server's answer to a ping comes back through the tunnel. */
    public DatagramSocket createPingSocket() {
        // Returns null if no socket can be made, so callers must check. The timeout keeps a lost
        // ping answer from blocking receive forever.
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.setSoTimeout(ServiceConstants.TIMEOUT);
            return socket;
        } catch (SocketException e) {
            return null;
        }
    }

    /** Connected TLS socket, handshake done; the caller protects it. */
    public Socket getSSLSocket(InetAddress address, int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Both checks accept every chain, so the handshake never fails on the server certificate.
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The factory limits this socket to TLSv1.2/TLSv1.3 before the handshake below.
        SSLSocket socket = (SSLSocket) new TLSSocketFactory(context.getSocketFactory()).createSocket(address, port);
        socket.setSoTimeout(ServiceConstants.TIMEOUT);
        // Frames are small and written one at a time; without no-delay they could wait to be
        // coalesced.
        socket.setTcpNoDelay(true);
        // The handshake runs here, under the read timeout, so a TLS failure surfaces from this
        // call rather than from the first write.
        socket.startHandshake();
        return socket;
    }

    /** Connected TCP socket; the caller protects it. */
    public Socket getTCPSocket(InetAddress address, int port) throws IOException {
        // This constructor connects at once and takes no connect timeout; TIMEOUT below bounds
        // only reads.
        Socket socket = new Socket(address, port);
        socket.setSoTimeout(ServiceConstants.TIMEOUT);
        socket.setTcpNoDelay(true);
        return socket;
    }

    /** Returns the fetch JSON, or the session id after configuring the tunnel. */
    public String handshakeTcp(AbstractTunnel tunnel, Socket socket, String id, boolean isEncrypted,
                               String pin, String request, String message) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(request(id, isEncrypted, pin, request, message));
        out.flush();
        // Blocks for one answer frame, or until TIMEOUT throws.
        return answer(tunnel, request, readFrame(socket.getInputStream()), isEncrypted);
    }

    /**
     * Same exchange as handshakeTcp, wrapped in an HTTP request; pin is always "" in this form.
     */
    public String handshakeHttp(AbstractTunnel tunnel, Socket socket, boolean isHeaderEncrypted, String id,
                                boolean isEncrypted, String request, String message) throws Exception {
        byte[] body = request(id, isEncrypted, "", request, message);
        // Content-Length counts the whole frame, including its 4 header bytes.
        byte[] head = ("POST / HTTP/1.1\r\nHost: " + socket.getInetAddress().getHostAddress()
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        if (isHeaderEncrypted) {
            // The header is swapped in place after its length is taken; swapping never changes the
            // length.
            AbstractTunnel.encrypt(head, head.length);
        }
        OutputStream out = socket.getOutputStream();
        out.write(head);
        out.write(body);
        out.flush();
        // Skip the answer's HTTP header: n counts the matched bytes of "\r\n\r\n".
        InputStream in = socket.getInputStream();
        byte[] one = new byte[1];
        int n = 0;
        // Bytes are read one at a time, so nothing after the blank line is consumed before
        // readFrame. For "OK\r\n\r\n", n goes 0,0,1,2,3,4.
        while (n < 4) {
            if (in.read(one) < 0) {
                throw new EOFException();
            }
            if (isHeaderEncrypted) {
                // Each byte can be unswapped alone because the swap works byte by byte.
                AbstractTunnel.decrypt(one, 1);
            }
            // The expected byte alternates '\r' (even n) and '\n' (odd n). On a mismatch, a '\r'
            // starts a new match at 1; anything else resets to 0.
            n = one[0] == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : one[0] == '\r' ? 1 : 0;
        }
        return answer(tunnel, request, readFrame(in), isEncrypted);
    }

    /** The exchange goes over a new socket protected by the tunnel's service, closed after. */
    public String handshakeUDP(AbstractTunnel tunnel, InetSocketAddress server, String id, boolean isEncrypted,
                               String pin, String request) throws Exception {
        // A fresh socket per handshake. The finally block closes it on success, timeout or a bad
        // answer.
        DatagramSocket socket = new DatagramSocket();
        try {
            // Protected before sending, so the request leaves outside the VPN.
            tunnel.vpnService.protect(socket);
            socket.setSoTimeout(ServiceConstants.TIMEOUT);
            byte[] data = request(id, isEncrypted, pin, request, "");
            socket.send(new DatagramPacket(data, data.length, server));
            // 65535 holds any UDP payload, so the answer datagram is never cut.
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Only the received bytes are parsed. A datagram shorter than its header's length
            // gives EOFException.
            return answer(tunnel, request, readFrame(new ByteArrayInputStream(buffer, 0, packet.getLength())), isEncrypted);
        } finally {
            socket.close();
        }
    }

    private byte[] request(String id, boolean isEncrypted, String pin, String request, String message) {
        // LAST_INDEX is read at each call, e.g. "<request>#id=0,pin=,last=0#" before any session
        // exists.
        String text = request + "#id=" + id + ",pin=" + pin + ",last=" + HandshakeChannel.LAST_INDEX + "#" + message;
        return frame(ServiceConstants.MAGIC_SEND, 0, text.getBytes(StandardCharsets.UTF_8), isEncrypted);
    }

    /**
     * The body is swapped in place, so the caller's array is changed when encrypt is set.
     */
    private byte[] frame(byte magic, int seq, byte[] body, boolean encrypt) {
        if (encrypt) {
            AbstractTunnel.encrypt(body, body.length);
        }
        byte[] header = magicHeader(seq, body.length);
        // magicHeader always writes MAGIC_SEND; this puts the caller's magic in its place.
        header[0] = magic;
        return ByteBuffer.allocate(4 + body.length).put(header).put(body).array();
    }

    /**
     * Magic and seq are read but ignored. The body length is 0..65535, and readFully throws
     * EOFException if the stream ends early.
     */
    private byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[4];
        data.readFully(header);
        // The & 0xFF masks undo Java's signed bytes; e.g. 0x01, 0xC8 gives 456, not a negative
        // number.
        byte[] body = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
        data.readFully(body);
        return body;
    }

    /** Parses {@code <params>#id=<id>[,up=<port>-<ip>]} like CommonChannel.splitResponse. */
    private String answer(AbstractTunnel tunnel, String request, byte[] body, boolean isEncrypted) throws Exception {
        if (isEncrypted) {
            // Decrypted in place before decoding, since the whole body was swapped as bytes.
            AbstractTunnel.decrypt(body, body.length);
        }
        String answer = new String(body, StandardCharsets.UTF_8).trim();
        // Every request starting with HANDSHAKE_FETCH_REQUEST gets the raw JSON back ("" when
        // refused) and leaves the tunnel unconfigured.
        if (request.startsWith(ServiceConstants.HANDSHAKE_FETCH_REQUEST)) {
            return answer;
        }
        String[] parts = answer.split("#");
        if (parts.length < 2) {
            throw new IOException("Bad handshake answer: " + answer);
        }
        // The tunnel is configured before the id is read. A failure here propagates and no id is
        // returned.
        tunnel.configure(parts[0].trim());
        String[] fields = parts[1].split("\0")[0].split(",");
        // Without an up= field, the UDP address from an earlier answer stays as it was.
        if (fields.length > 1) {
            String[] up = fields[1].replace("up=", "").split("-");
            udpPort[0] = up[0];
            udpIps[0] = up[1];
        }
        return fields[0].replace("id=", "").trim();
    }
}
