/*
 * Runs VoTunnelService against a local TLS TunnelServer, passing address, port and secret as
 * start-intent extras keyed by the package name. Before each test the default trust store points
 * at a temporary PKCS12 file that holds the server's certificate, and Conscrypt's default hostname
 * verifier is set; after each test both are reset. Tests bind through the AIDL interface, connect,
 * and watch TunDevice.current() change to a configured device, using await and echo from
 * UdpSshTunnelTest. loops counts the service's worker threads, so a test can check that they end.
 */
package com.valtavo.app.VPN;

import android.app.Service;
import android.content.Intent;

import com.valtavo.app.host.TunDevice;
import com.valtavo.app.host.TunnelServer;
import com.valtavo.lite.ZaniraVPNProcessIface;

import org.conscrypt.Conscrypt;
import org.conscrypt.OkHostnameVerifier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import static com.valtavo.app.VPN.UdpSshTunnelTest.await;
import static com.valtavo.app.VPN.UdpSshTunnelTest.echo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** VoTunnelService: started with its three extras, bound, connected through its AIDL interface. */
@RunWith(RobolectricTestRunner.class)
public class VoTunnelServiceTest {

    /**
     * Test-side settings: this run's default trust store holds the stand-in's certificate, and the host check
     * uses Android's verifier (the JDK's default one refuses every host).
     */
    @Before
    public void trustStandIn() throws Exception {
        Conscrypt.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store that gets the certificate entry.
        trusted.load(null, null);
        trusted.setCertificateEntry("tunnel", TunnelServer.certificate());
        // The file is deleted when the JVM exits; its password must match the trustStorePassword
        // set below.
        File file = File.createTempFile("trusted", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trusted".toCharArray());
        }
        // Set before the service connects, so its TLS handshake trusts the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
    }

    @After
    public void trustDefault() {
        // Clears the verifier and both properties so the next test starts without them.
        Conscrypt.setDefaultHostnameVerifier(null);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    ZaniraVPNProcessIface bind(int port, String secret) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Extra keys are the package name plus .ADDRESS, .PORT and .SECRET, and the port is passed
        // as a string.
        Intent intent = new Intent().putExtra(name + ".ADDRESS", "127.0.0.1")
                .putExtra(name + ".PORT", String.valueOf(port)).putExtra(name + ".SECRET", secret);
        // startCommand(0, 1) passes flags 0 and start id 1, so the service reads the extras before
        // it is bound.
        VoTunnelService service = Robolectric.buildService(VoTunnelService.class, intent).create().startCommand(0, 1).get();
        return ZaniraVPNProcessIface.Stub.asInterface(service.onBind(intent));
    }

    ZaniraVPNProcessIface start(int port, String secret) throws Exception {
        ZaniraVPNProcessIface vpn = bind(port, secret);
        vpn.connect();
        return vpn;
    }

    /** Live threads running the service's packet loops (or a disconnect's close). */
    static long loops() {
        // Counts live threads whose stack has a frame in a class named VoTunnelService$...,
        // meaning a nested or anonymous class; zero means every packet loop and close task has
        // ended.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().startsWith(VoTunnelService.class.getName() + "$"))).count();
    }

    @Test
    public void handshakeConfiguresTheTunnelThatCarriesPackets() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            // A different instance later on means the handshake built a new tun.
            TunDevice before = TunDevice.current();
            ZaniraVPNProcessIface vpn = start(server.port, "secret");
            await(() -> TunDevice.current() != before, 20);
            TunDevice tun = TunDevice.current();
            // Addresses, routes and DNS servers all come from the server's handshake reply.
            assertEquals("[10.9.0.2/32] [0.0.0.0/0] [8.8.8.8]", tun.addresses + " " + tun.routes + " " + tun.dnsServers);
            echo("10.9.0.2");
            vpn.disconnect();
            // Disconnect must close the device and the server's side, counted exactly once.
            await(() -> tun.isClosed() && server.closed.get() == 1, 10);
        }
    }

    @Test
    public void connectOnAThreadWithoutLooperSetsUpTheTunnel() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            TunDevice before = TunDevice.current();
            ZaniraVPNProcessIface vpn = bind(server.port, "secret");
            // connect runs on a plain thread with no Looper, and get rethrows anything it threw.
            FutureTask<Void> connect = new FutureTask<>(() -> {
                vpn.connect();
                return null;
            });
            new Thread(connect).start();
            connect.get();
            await(() -> TunDevice.current() != before, 20);
            vpn.disconnect();
            // The session ends with the device closed and no service threads left.
            await(() -> TunDevice.current().isClosed() && loops() == 0, 10);
        }
    }

    @Test
    public void connectingAgainEndsThePreviousSession() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            TunDevice before = TunDevice.current();
            ZaniraVPNProcessIface vpn = start(server.port, "secret");
            await(() -> TunDevice.current() != before, 20);
            TunDevice first = TunDevice.current();
            vpn.connect();
            // the old socket, device and packet loops end; the new session carries packets
            await(() -> first.isClosed() && TunDevice.current() != first && server.closed.get() == 1 && loops() == 2, 20);
            echo("10.9.0.2");
            vpn.disconnect();
            // After the second session's disconnect, the device closes and the loop count drops to
            // zero.
            await(() -> TunDevice.current().isClosed() && loops() == 0, 10);
        }
    }

    @Test
    public void refusedHandshakeLeavesTheTunnelUnconfigured() throws Exception {
        try (TunnelServer server = new TunnelServer("secret")) {
            TunDevice before = TunDevice.current();
            // The wrong secret makes the server refuse the handshake.
            start(server.port, "wrong!");
            await(() -> ShadowLog.getLogsForTag("ToyVpnService").stream().anyMatch(l -> l.msg.equals("Tunnel done")), 20);
            // The same device instance means no tun was built for the refused attempt.
            assertSame(before, TunDevice.current());
            await(() -> ShadowLog.getLogsForTag("ToyVpnService").stream().anyMatch(l -> l.msg.startsWith("Got ")), 20);
            // Both log lines must have appeared, and the Connected toast must never have been
            // shown.
            assertFalse(ShadowToast.showedToast("Connected"));
        }
    }

    @Test
    public void restartWithoutIntentKeepsTheServiceSticky() {
        // With no intent and the retry flag, onStartCommand must still return START_STICKY.
        VoTunnelService service = Robolectric.buildService(VoTunnelService.class).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 2));
    }
}
