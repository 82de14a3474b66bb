// Stand-in for the VPN tun device that VpnService.Builder.establish() gives on Android (Robolectric has
// none): one end of a UNIX-domain socket pair is the app's ParcelFileDescriptor, the other end is the
// device's IP stack, which a test writes and reads one IP packet at a time.
package com.valtavo.app.host;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TunDevice {
    private static volatile TunDevice current;

    /** What the Builder was given: "ip/prefix" addresses and routes, DNS servers, allowed packages, session. */
    public final List<String> addresses, routes, dnsServers, allowedApps;
    public final String session;
    final ParcelFileDescriptor pfd;
    private final SocketChannel app, stack;
    private final LinkedBlockingQueue<byte[]> fromApp = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    /** The device the last establish() made (null before any). */
    public static TunDevice current() {
        return current;
    }

    TunDevice(List<String> addresses, List<String> routes, List<String> dnsServers, List<String> allowedApps,
              String session) throws Exception {
        this.addresses = addresses;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.allowedApps = allowedApps;
        this.session = session;
        Path path = Files.createTempDirectory("tun").resolve("s");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            // The pair is a stream, unlike a real tun descriptor where each read gives one whole
            // packet: here one read by the app may return several packets joined, or part of one.
            app = SocketChannel.open(UnixDomainSocketAddress.of(path));
            stack = server.accept();
        }
        Files.delete(path);
        Files.delete(path.getParent());
        Field field = app.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        pfd = new ParcelFileDescriptor((FileDescriptor) field.get(app)) {
            @Override
            public void close() {
                TunDevice.this.close();
            }
        };
        Thread reader = new Thread(this::readPackets, "tun-stack");
        reader.setDaemon(true);
        reader.start();
        current = this;
    }

    /** Gives one IP packet to the app, as if the device's stack sent it. */
    public void write(byte[] packet) throws IOException {
        synchronized (stack) {
            stack.write(ByteBuffer.wrap(packet));
        }
    }

    /** The next IP packet the app wrote into the device, or null after timeoutMs. */
    public byte[] read(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** True once the app closed its descriptor. */
    public boolean isClosed() {
        return closed;
    }

    private void readPackets() {
        try {
            DataInputStream in = new DataInputStream(Channels.newInputStream(stack));
            byte[] head = new byte[6];
            while (true) {
                in.readFully(head);
                // The stream keeps no packet boundaries, so each packet is cut by its header's
                // length field (IPv4 total length, or 40 plus the IPv6 payload length).
                int length = (head[0] & 0xF0) == 0x60 ? 40 + ((head[4] & 0xFF) << 8 | (head[5] & 0xFF))
                        : (head[2] & 0xFF) << 8 | (head[3] & 0xFF);
                byte[] packet = new byte[length];
                System.arraycopy(head, 0, packet, 0, 6);
                in.readFully(packet, 6, length - 6);
                fromApp.add(packet);
            }
        } catch (IOException e) {
            // the app closed the device
        }
    }

    /** The app's end is closed first, so a reader blocked on it gets end of file, then a closed descriptor. */
    private void close() {
        closed = true;
        try {
            app.close();
            stack.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
