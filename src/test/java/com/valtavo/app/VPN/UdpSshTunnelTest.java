/*
 * Drives VoVpnService's UDP and SSH transports through its AIDL interface against local UDP, SSH
 * and VPN servers, with the tun device read and written through TunDevice. Each test seeds the
 * database and connects through connect, then polls with await until the service reports connected
 * or a status code arrives. echo writes an ICMP echo request into the tun and expects
 * PacketReflector's reply back, which proves that traffic crosses the tunnel. Status broadcast
 * codes are gathered in codes by a receiver that each test instance registers, and
 * VoTunnelServiceTest reuses the static await and echo.
 */
package com.valtavo.app.VPN;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.host.PacketReflector;
import com.valtavo.app.host.SshServerStandIn;
import com.valtavo.app.host.TunDevice;
import com.valtavo.app.host.UdpVpnServer;
import com.valtavo.app.host.VpnServer;
import com.valtavo.lite.ZaniraVPNProcessIface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "up" (UDP) and "sh" (SSH) transports of VoVpnService, behind a passed licence check. */
@RunWith(RobolectricTestRunner.class)
public class UdpSshTunnelTest {
    final Application app = RuntimeEnvironment.getApplication();
    final DBHelper db = new DBHelper(app);
    /** Codes of the service's status broadcasts. */
    final List<Integer> codes = new CopyOnWriteArrayList<>();

    {
        // Registered in the instance initializer, so each test's instance collects codes before
        // any connect; a broadcast without a CODE extra adds 0.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                codes.add(intent.getIntExtra(Constants.CODE, 0));
            }
        }, new IntentFilter(Constants.CONNECTION_RECEIVER));
    }

    /** Stores what a passed licence check leaves (server 127.0.0.1, network list), binds and connects. */
    ZaniraVPNProcessIface connect(String network) throws Exception {
        // The network string is the only list entry, such as up: plus a port or sh:8080; 30 and
        // the current time are stored alongside it.
        db.insertConnectionDetails("127.0.0.1", "key", network, 30, System.currentTimeMillis());
        db.updatePin("3751234567890123");
        VoVpnService service = Robolectric.buildService(VoVpnService.class).create().get();
        // asInterface wraps the service's binder, so the calls below go through the AIDL
        // interface.
        ZaniraVPNProcessIface vpn = ZaniraVPNProcessIface.Stub.asInterface(service.onBind(new Intent()));
        vpn.connect();
        return vpn;
    }

    /**
     * Polls every 50 ms until the condition holds or the time is up, idling the main looper each
     * round so posted broadcasts and callbacks run. The condition is checked once more at the end,
     * and assertTrue fails on timeout. seconds * 1000L is computed in long, so 20 gives a 20000 ms
     * deadline.
     */
    static void await(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    /** An echo request written into the tun comes back from the server as its reply. */
    static void echo(String tunAddress) throws Exception {
        byte[] request = PacketReflector.echoRequest(tunAddress, "1.1.1.1", 7, 1, "hi".getBytes());
        TunDevice.current().write(request);
        assertArrayEquals(PacketReflector.reflect(request), TunDevice.current().read(10000));
    }

    @Test
    public void udpFromStoredDetailsNeedsNoHandshake() throws Exception {
        try (UdpVpnServer server = new UdpVpnServer()) {
            // the row a passed check stores
            db.insertUDPConnectionDetails("a,10.8.0.9,32#id=55,up=" + server.dataPort + "-127.0.0.1", 0);
            ZaniraVPNProcessIface vpn = connect("up:" + server.udpPort);
            await(vpn::isConnected, 20);
            assertEquals("[10.8.0.9/32]", TunDevice.current().addresses.toString());
            assertEquals("1", db.getUdpDetails().get("used"));
            echo("10.8.0.9");
            // An empty handshake list on the server shows that the stored row replaced the
            // handshake.
            assertTrue(server.handshakes.isEmpty());
            vpn.disconnect();
            // Exactly one disconnect must reach the server, and the tun must close.
            await(() -> server.disconnects.get() == 1 && TunDevice.current().isClosed(), 10);
        }
    }

    @Test
    public void udpHandshakeNamesTheDataAddress() throws Exception {
        try (UdpVpnServer server = new UdpVpnServer()) {
            db.insertUDPConnectionDetails("", 1);
            ZaniraVPNProcessIface vpn = connect("up:" + server.udpPort);
            await(vpn::isConnected, 20);
            assertTrue(server.handshakes.get(0).startsWith("udp fetch#id=0,"));
            assertTrue(server.handshakes.get(1).startsWith("udp receive_and_send#id=0,"));
            assertEquals("[10.8.0.2/32]", TunDevice.current().addresses.toString());
            echo("10.8.0.2");
            vpn.disconnect();
            await(() -> !vpn.isConnected(), 10);
        }
    }

    @Test
    public void probesCarryMessageOrNameAndTheSecondProbeSocketReplacesTheFirst() throws Exception {
        // A bare socket plays the server, so the test sees each probe and chooses when to answer.
        try (DatagramSocket data = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            db.insertUDPConnectionDetails("a,10.8.0.9,32#id=55,up=" + data.getLocalPort() + "-127.0.0.1", 0);
            // The network entry and the stored data port are the same port, so all probes land on
            // this socket.
            ZaniraVPNProcessIface vpn = connect("up:" + data.getLocalPort());
            DatagramPacket probe = new DatagramPacket(new byte[200], 200);
            data.setSoTimeout(20000);
            data.receive(probe);
            // the first probe holds the swapped message, the next ones the name
            byte[] message = Arrays.copyOfRange(probe.getData(), 4, probe.getLength());
            // The bytes after the 4-byte header decrypt with AbstractTunnel.decrypt to JSON that
            // contains nw.
            assertTrue(new JSONObject(new String(AbstractTunnel.decrypt(message, message.length))).has("nw"));
            int firstPort = probe.getPort();
            data.receive(probe);
            // Later probes start with byte 24 and carry the name as text from offset 4.
            assertEquals(24, probe.getData()[0]);
            assertEquals("hello.facebook.com", new String(probe.getData(), 4, probe.getLength() - 4));
            // Probes are skipped until one comes from another source port, which means the service
            // has opened its second probe socket.
            while (probe.getPort() == firstPort) {
                data.receive(probe);
            }
            // A connected UDP socket that sends to a port with no listener gets
            // PortUnreachableException on receive, which shows the first probe socket was closed.
            try (DatagramSocket check = new DatagramSocket()) {
                check.connect(new InetSocketAddress("127.0.0.1", firstPort));
                check.send(new DatagramPacket(new byte[1], 1));
                check.setSoTimeout(2000);
                assertThrows(PortUnreachableException.class, () -> check.receive(new DatagramPacket(new byte[1], 1)));
            }
            // Answering the latest probe's sender with 25, 0, 0, 0 lets the connection complete.
            data.send(new DatagramPacket(new byte[]{25, 0, 0, 0}, 4, probe.getSocketAddress()));
            await(vpn::isConnected, 10);
            vpn.disconnect();
            await(() -> !vpn.isConnected(), 10);
        }
    }

    @Test
    public void singleUdpSocketSwitchesAndKeepsCarrying() throws Exception {
        try (UdpVpnServer server = new UdpVpnServer()) {
            // The fetch answer maps udp to the server's port and gives one upload entry, udp,pc3,
            // and no download entries.
            server.fetchAnswer = "{\"pm\":{\"udp\":" + server.udpPort + "},\"p\":{\"id\":\"7\",\"up\":[\"udp,pc3\"],\"dp\":[]}}";
            db.insertUDPConnectionDetails("", 1);
            ZaniraVPNProcessIface vpn = connect("up:" + server.udpPort);
            await(vpn::isConnected, 20);
            // the fourth frame opens a new socket, which probes the data port again
            for (int i = 0; i < 4; i++) {
                echo("10.8.0.2");
            }
            // The pause gives the new socket time to finish probing; the fifth echo then shows it
            // carries traffic.
            Thread.sleep(1000);
            echo("10.8.0.2");
            vpn.disconnect();
            await(() -> server.disconnects.get() == 1, 10);
        }
    }

    @Test
    public void sshFetchesThroughTheForwardAndDisconnectClosesTheSession() throws Exception {
        try (SshServerStandIn ssh = new SshServerStandIn(); VpnServer server = new VpnServer()) {
            // ssh and http both map to the server's HTTP port; the SSH forward delivers the fetch
            // there, so it is recorded as an http fetch.
            server.fetchAnswer = "{\"pm\":{\"ssh\":" + server.httpPort + ",\"http\":" + server.httpPort
                    + "},\"p\":{\"id\":\"7\",\"up\":[\"ssh\"],\"dp\":[]}}";
            ZaniraVPNProcessIface vpn = connect("sh:" + server.httpPort);
            await(vpn::isConnected, 20);
            // One active SSH session and at least one forward show that the tunnel went through
            // SSH.
            assertEquals(1, ssh.server.getActiveSessions().size());
            assertTrue(ssh.forwards.get() >= 1);
            assertTrue(server.handshakes.get(0).startsWith("http fetch#id=0,"));
            echo("10.8.0.2");
            vpn.disconnect();
            // Disconnect must both end the SSH session and send one disconnect to the VPN server.
            await(() -> ssh.server.getActiveSessions().isEmpty() && server.disconnects.get() == 1, 10);
        }
    }

    @Test
    public void sshDownloadSocketCarriesTheReplies() throws Exception {
        try (SshServerStandIn ssh = new SshServerStandIn(); VpnServer server = new VpnServer()) {
            // Uploads use TLS on tlsPort, and downloads use ssh, which maps to the HTTP port.
            server.fetchAnswer = "{\"pm\":{\"ssl\":" + server.tlsPort + ",\"ssh\":" + server.httpPort + ",\"http\":"
                    + server.httpPort + "},\"p\":{\"id\":\"7\",\"up\":[\"ssl\"],\"dp\":[\"ssh\"]}}";
            ZaniraVPNProcessIface vpn = connect("sl:" + server.tlsPort);
            await(vpn::isConnected, 20);
            // the reply with id 11 opens the download socket, which carries the next reply
            for (int i = 0; i < 11; i++) {
                echo("10.8.0.2");
            }
            // The third handshake belongs to the download socket, which reaches the HTTP port
            // through SSH and is recorded there with the upload role.
            await(() -> server.handshakes.size() == 3, 10);
            assertTrue(server.handshakes.get(2).startsWith("http upload#"));
            // One more echo after the download socket opens must still come back.
            echo("10.8.0.2");
            vpn.disconnect();
            await(() -> ssh.server.getActiveSessions().isEmpty(), 10);
        }
    }

    @Test
    public void silentUdpServerAndRefusedSshEndTheAttempt() throws Exception {
        // Bound but never answering, so every probe and handshake goes unanswered.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            int port = silent.getLocalPort();
            db.insertUDPConnectionDetails("a,10.8.0.9,32#id=55,up=" + port + "-127.0.0.1", 0);
            connect("up:" + port);
            // 10 probes of 2 s, then two handshakes of 10 s, 2 s apart
            await(() -> codes.contains(Constants.CONNECTION_TIMED_OUT), 70);
            // Unread probes stay queued on the socket, so one can still be read after the timeout;
            // it starts with byte 24.
            DatagramPacket probe = new DatagramPacket(new byte[100], 100);
            silent.setSoTimeout(1000);
            silent.receive(probe);
            assertEquals(24, probe.getData()[0]);
        }
        codes.clear();
        // Expects refused on the assumption that nothing listens on local port 8080.
        connect("sh:8080");
        await(() -> codes.contains(Constants.CONNECTION_REFUSED), 20);
    }
}
