package com.valtavo.app.VPN;

import android.content.Intent;

import com.valtavo.app.host.TunDevice;
import com.valtavo.app.host.TunnelServer;
import com.valtavo.lite.ZaniraVPNProcessIface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.valtavo.app.VPN.UdpSshTunnelTest.await;
import static com.valtavo.app.VPN.UdpSshTunnelTest.echo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** VoTunnelService: started with its three extras, bound, connected through its AIDL interface. */
@RunWith(RobolectricTestRunner.class)
public class VoTunnelServiceTest {

    ZaniraVPNProcessIface start(int port, String secret) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent().putExtra(name + ".ADDRESS", "127.0.0.1")
                .putExtra(name + ".PORT", String.valueOf(port)).putExtra(name + ".SECRET", secret);
        VoTunnelService service = Robolectric.buildService(VoTunnelService.class, intent).create().startCommand(0, 1).get();
        ZaniraVPNProcessIface vpn = ZaniraVPNProcessIface.Stub.asInterface(service.onBind(intent));
        vpn.connect();
        return vpn;
    }

    @Test
    public void handshakeConfiguresTheTunnelThatCarriesPackets() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            TunDevice before = TunDevice.current();
            ZaniraVPNProcessIface vpn = start(server.port, "secret");
            await(() -> TunDevice.current() != before, 20);
            TunDevice tun = TunDevice.current();
            assertEquals("[10.9.0.2/32] [0.0.0.0/0] [8.8.8.8]", tun.addresses + " " + tun.routes + " " + tun.dnsServers);
            echo("10.9.0.2");
            vpn.disconnect();
            await(() -> tun.isClosed() && server.closed.get() == 1, 10);
        }
    }

    @Test
    public void refusedHandshakeLeavesTheTunnelUnconfigured() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            TunDevice before = TunDevice.current();
            start(server.port, "wrong!");
            await(() -> ShadowLog.getLogsForTag("ToyVpnService").stream().anyMatch(l -> l.msg.equals("Tunnel done")), 20);
            assertSame(before, TunDevice.current());
        }
    }
}
