// Stand-in for the public STUN server (VPNUtils.STUN_HOST:STUN_PORT) on UDP 127.0.0.1:19302: it
// answers each binding request (RFC 5389) with a success carrying the sender's XOR-MAPPED-ADDRESS.
package com.valtavo.app.host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class StunServer implements AutoCloseable {

    private static final int COOKIE = 0x2112A442;
    private final DatagramSocket socket;

    public StunServer() throws Exception {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", 19302));
        Thread thread = new Thread(this::serve, "stun-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                ByteBuffer request = ByteBuffer.wrap(buffer, 0, packet.getLength());
                if (packet.getLength() < 20 || request.getShort(0) != 0x0001 || request.getInt(4) != COOKIE) {
                    continue;
                }
                // The answer is always a fixed 32 bytes: it echoes the request's cookie and
                // transaction ID and carries one XOR-MAPPED-ADDRESS of the IPv4 family, whereas a
                // real STUN server also answers IPv6 senders, with family 0x02.
                ByteBuffer answer = ByteBuffer.allocate(32);
                answer.putShort((short) 0x0101).putShort((short) 12).put(buffer, 4, 16);
                answer.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 0x01);
                answer.putShort((short) (packet.getPort() ^ (COOKIE >>> 16)));
                answer.putInt(ByteBuffer.wrap(packet.getAddress().getAddress()).getInt() ^ COOKIE);
                socket.send(new DatagramPacket(answer.array(), 32, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
