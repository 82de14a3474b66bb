// Part of the VPN server stand-ins: what they do with the IP packets a client tunnels to them. Each packet
// goes back to its sender with source and destination swapped; an ICMP echo request comes back as its reply.
package com.valtavo.app.host;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class PacketReflector {
    private PacketReflector() {
    }

    /** The IP packets held in data (a frame may carry more than one). */
    public static List<byte[]> split(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        for (int at = 0, n; at + 6 <= data.length; at += n) {
            n = (data[at] & 0xF0) == 0x60 ? 40 + u16(data, at + 4) : u16(data, at + 2);
            if (n < 20 || at + n > data.length) {
                break;
            }
            packets.add(java.util.Arrays.copyOfRange(data, at, at + n));
        }
        return packets;
    }

    /** The answer to packet: addresses (and UDP/TCP ports) swapped, an IPv4 echo request made an echo reply. */
    public static byte[] reflect(byte[] packet) {
        byte[] p = packet.clone();
        boolean v6 = (p[0] & 0xF0) == 0x60;
        int addr = v6 ? 8 : 12, size = v6 ? 16 : 4, ihl = v6 ? 40 : (p[0] & 0x0F) * 4;
        int protocol = p[v6 ? 6 : 9];
        swap(p, addr, addr + size, size);
        if (protocol == 6 || protocol == 17) {
            swap(p, ihl, ihl + 2, 2);
        } else if (!v6 && protocol == 1 && p[ihl] == 8) {
            p[ihl] = 0;
            checksum(p, ihl, p.length - ihl, ihl + 2);
        }
        if (!v6) {
            checksum(p, 0, ihl, 10);
        }
        return p;
    }

    /** An IPv4/UDP packet (UDP checksum 0, allowed for IPv4). */
    public static byte[] udp(String src, int srcPort, String dst, int dstPort, byte[] payload) {
        ByteBuffer b = ipv4(17, src, dst, 8 + payload.length);
        b.putShort((short) srcPort).putShort((short) dstPort).putShort((short) (8 + payload.length)).putShort((short) 0);
        return b.put(payload).array();
    }

    /** An IPv4 ICMP echo request, as a device's ping sends it. */
    public static byte[] echoRequest(String src, String dst, int id, int seq, byte[] data) {
        byte[] p = ipv4(1, src, dst, 8 + data.length).put((byte) 8).put((byte) 0).putShort((short) 0)
                .putShort((short) id).putShort((short) seq).put(data).array();
        checksum(p, 20, p.length - 20, 22);
        return p;
    }

    private static ByteBuffer ipv4(int protocol, String src, String dst, int payload) {
        byte[] p = new byte[20 + payload];
        ByteBuffer b = ByteBuffer.wrap(p);
        b.put((byte) 0x45).put((byte) 0).putShort((short) p.length).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(address(src)).put(address(dst));
        checksum(p, 0, 20, 10);
        return b;
    }

    private static byte[] address(String ip) {
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(ip);
        }
    }

    /** Writes the Internet checksum of p[off, off+len) at p[at] (which must be part of the range). */
    private static void checksum(byte[] p, int off, int len, int at) {
        p[at] = p[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < len; i += 2) {
            sum += (p[off + i] & 0xFF) << 8 | (i + 1 < len ? p[off + i + 1] & 0xFF : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        p[at] = (byte) (~sum >> 8);
        p[at + 1] = (byte) ~sum;
    }

    private static void swap(byte[] p, int a, int b, int n) {
        for (int i = 0; i < n; i++) {
            byte t = p[a + i];
            p[a + i] = p[b + i];
            p[b + i] = t;
        }
    }

    private static int u16(byte[] p, int at) {
        return (p[at] & 0xFF) << 8 | (p[at + 1] & 0xFF);
    }
}
