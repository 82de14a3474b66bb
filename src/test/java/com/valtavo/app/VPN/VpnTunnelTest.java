/*
 * Exercises VoVpnService end to end over TLS and HTTP against a fresh VpnServer per test, with
 * MainActivity wherever the screen is checked. setUp allows the app's own package, binds the
 * service, registers receivers for status codes and size broadcasts, and stores a network list as
 * a passed licence check would. tearDown disconnects if the service is still connected and closes
 * the server. Tests connect through the AIDL interface and then check the recorded handshakes, the
 * TunDevice configuration, echo round trips, socket switching, the screen, notifications, the wake
 * lock and failure codes.
 */
package com.valtavo.app.VPN;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.MainActivity;
import com.valtavo.app.R;
import com.valtavo.app.host.LogAndAddressServer;
import com.valtavo.app.host.PacketReflector;
import com.valtavo.app.host.TunDevice;
import com.valtavo.app.host.VpnServer;
import com.valtavo.lite.ZaniraVPNProcessIface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VPN tunnel over TLS and HTTP against the server and tun device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnTunnelTest {
    /**
     * Expected right after pin= in the handshake lines the server records.
     */
    static final String PIN = "3751234567890123";
    Application app;
    VpnServer server;
    /**
     * AIDL view of the bound service; destroyWhileConnected points it at its own service, so
     * tearDown disconnects that one.
     */
    ZaniraVPNProcessIface vpn;
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    /**
     * Each entry joins speed type, size and unit, for example upload1 KB.
     */
    final List<String> sizes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new VpnServer();
        // Only the app's own package is marked allowed, so the tun's allowed-apps list holds just
        // that package.
        new AllowedAppsHelper(app).insertPackageDetail(app.getPackageName(), "true");
        IBinder binder = Robolectric.buildService(VoVpnService.class).create().get().onBind(new Intent());
        // Makes bindService from MainActivity return this same binder, so the screen and the test
        // drive one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class), binder);
        vpn = ZaniraVPNProcessIface.Stub.asInterface(binder);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a CODE extra adds -1.
                codes.add(intent.getIntExtra(Constants.CODE, -1));
            }
        }, new IntentFilter(Constants.CONNECTION_RECEIVER));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sizes.add(intent.getStringExtra(Constants.SPEED_TYPE) + intent.getStringExtra(Constants.LENGTH_SIZE)
                        + intent.getStringExtra(Constants.LENGTH_UNIT));
            }
        }, new IntentFilter(Constants.CONNECTION_LENGTH_RECEIVER));
        // Default list: TLS on the server's TLS port with suffix 2, which goes through a fetch
        // first.
        network("sl:" + server.tlsPort + ":2");
    }

    @After
    public void tearDown() throws Exception {
        if (vpn.isConnected()) {
            vpn.disconnect();
        }
        server.close();
    }

    /** The state a passed licence check leaves. */
    void network(String list) {
        DBHelper db = new DBHelper(app);
        // Each call stores a new list, and tests call it again to switch transport before the next
        // connect.
        db.insertConnectionDetails("127.0.0.1", "secret-key", list, 30, System.currentTimeMillis());
        db.updatePin(PIN);
    }

    /**
     * Polls every 20 ms and fails with timed out once 20 s pass, idling the main looper each
     * round; the last idle runs work posted just as the condition became true.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void connect() throws Exception {
        // Cleared first so a SUCCESS from an earlier connect cannot satisfy the wait.
        codes.clear();
        vpn.connect();
        await(() -> codes.contains(Constants.CONNECTION_SUCCESS));
        assertTrue(vpn.isConnected());
    }

    void disconnect() throws Exception {
        codes.clear();
        vpn.disconnect();
        // Waits for both the CLOSED code and the device closing.
        await(() -> codes.contains(Constants.CONNECTION_CLOSED) && TunDevice.current().isClosed());
    }

    /** An ICMP echo request written into the device comes back as the server's reply. */
    static void echo(int seq, int size) throws Exception {
        byte[] request = PacketReflector.echoRequest("10.8.0.2", "192.0.2.1", 9, seq, new byte[size]);
        TunDevice.current().write(request);
        assertArrayEquals(PacketReflector.reflect(request), TunDevice.current().read(5000));
    }

    MainActivity screen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The always-true condition returns at once, but await still idles the main looper, which
        // runs what the activity posted during setup.
        await(() -> true);
        return activity;
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void connectWithFetchShowsConnectedScreenAndNotification() throws Exception {
        server.params = "a,10.8.0.9,24 s,vpn.example";
        MainActivity activity = screen();
        connect();
        // A fetch comes first, then receive_and_send, and each carries the stored PIN.
        assertTrue(server.handshakes.get(0).startsWith("ssl fetch#id=0,pin=" + PIN + ","));
        assertTrue(server.handshakes.get(1).startsWith("ssl receive_and_send#id=0,pin=" + PIN + ","));
        TunDevice tun = TunDevice.current();
        assertEquals(Arrays.asList("10.8.0.9/24"), tun.addresses);
        assertEquals(Arrays.asList(app.getPackageName()), tun.allowedApps);
        assertTrue(shown(activity, R.id.disconnect));
        assertFalse(shown(activity, R.id.connect_view));
        // The session_time view's private mStarted field is read by reflection to confirm its
        // timer is running.
        assertTrue(ReflectionHelpers.getField(activity.findViewById(R.id.session_time), "mStarted"));
        // 12345 is the id of the notification the service posts while connected.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(12345);
        assertEquals("Connected", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void directEntriesSkipTheFetch() throws Exception {
        // Suffix 1 on TLS and suffix 0 on HTTP go straight to receive_and_send, so two connects
        // give exactly two handshakes and no fetch.
        network("sl:" + server.tlsPort + ":1");
        connect();
        echo(1, 8);
        disconnect();
        network("tp:" + server.httpPort + ":0");
        connect();
        echo(1, 8);
        assertEquals(2, server.handshakes.size());
        assertTrue(server.handshakes.get(0).startsWith("ssl receive_and_send#id=0,"));
        assertTrue(server.handshakes.get(1).startsWith("http receive_and_send#id=0,"));
    }

    @Test
    public void echoComesBackOverTlsAndHttpAndSizesShow() throws Exception {
        MainActivity activity = screen();
        connect();
        // The 1200-byte payload produces upload1 KB and download1 KB broadcasts, which the screen
        // shows as "1  KB" with two spaces.
        echo(1, 1200);
        await(() -> sizes.contains("upload1 KB") && sizes.contains("download1 KB"));
        assertEquals("1  KB", text(activity.getWindow().getDecorView(), R.id.upload_size));
        assertEquals("1  KB", text(activity.getWindow().getDecorView(), R.id.download_size));
        // The fetch answer maps http to the HTTP port; the loop sends it once as is and once with
        // "e":"h" added.
        String fetch = "{\"pm\":{\"http\":" + server.httpPort + "},\"p\":{\"id\":\"8\",\"up\":[\"http\"],\"dp\":[]}";
        for (String answer : new String[]{fetch + "}", fetch + ",\"e\":\"h\"}"}) {
            disconnect();
            server.fetchAnswer = answer;
            connect();
            echo(2, 100);
        }
        // By index, 0 and 1 are the first connect's fetch and receive_and_send; each loop connect
        // adds a fetch (2, 4) and then a data handshake, so 3 is http and 5, after the "e":"h"
        // answer, is http-h.
        assertTrue(server.handshakes.get(3).startsWith("http receive_and_send#"));
        assertTrue(server.handshakes.get(5).startsWith("http-h receive_and_send#"));
    }

    @Test
    public void downloadSocketsOpenAfterTenFramesAndSocketsSwitch() throws Exception {
        // ssl,pc14 is the only upload entry, and http,pc4 is the only download entry.
        server.fetchAnswer = "{\"pm\":{\"ssl\":" + server.tlsPort + ",\"http\":" + server.httpPort
                + "},\"p\":{\"id\":\"9\",\"up\":[\"ssl,pc14\"],\"dp\":[\"http,pc4\"]}}";
        connect();
        for (int i = 1; i <= 11; i++) {
            echo(i, 40);
        }
        // the reply with id 11 opens the download socket; its 4th frame and the 15th upload switch sockets
        await(() -> count("http upload#") == 1);
        for (int i = 12; i <= 15; i++) {
            echo(i, 40);
        }
        // After echoes 12 to 15 there must be a second http upload, one ssl download and exactly
        // one socket closed on the server.
        await(() -> count("http upload#") == 2 && count("ssl download#") == 1 && server.closes.get() == 1);
        // Echo 16 shows that the switched sockets still carry traffic.
        echo(16, 40);
    }

    /**
     * Counts recorded handshakes that contain role anywhere in the line.
     */
    int count(String role) {
        return (int) server.handshakes.stream().filter(h -> h.contains(role)).count();
    }

    @Test
    public void switchingSecondUploadSocketClosesItAndKeepsSocketZero() throws Exception {
        // Two ssl upload entries, and only the second carries pc2.
        server.fetchAnswer = "{\"pm\":{\"ssl\":" + server.tlsPort + "},\"p\":{\"id\":\"9\",\"up\":[\"ssl\",\"ssl,pc2\"],\"dp\":[]}}";
        connect();
        // frames take a random socket; the third on socket 1 replaces it
        for (int i = 1; count("ssl download#") < 2; i++) {
            // Stops at 59 echoes, so a switch that never happens fails instead of looping forever.
            assertTrue(i < 60);
            echo(i, 40);
        }
        // The 3 s pause lets the replaced socket close; exactly one close is expected.
        Thread.sleep(3000);
        assertEquals(1, server.closes.get());
        // socket 0 outlives its read timeout: the keepalive ping is answered through it
        byte[] answer = TunDevice.current().read(15000);
        // Bytes 20 and 21 of the reply, read as one big-endian 16-bit number, must equal 2277.
        assertEquals(2277, (answer[20] & 0xFF) << 8 | (answer[21] & 0xFF));
        echo(99, 40);
        // Still one close after echo 99, so socket 0 was never replaced.
        assertEquals(1, server.closes.get());
    }

    @Test
    public void disconnectFromScreenSendsDisconnectFrameAndLog() throws Exception {
        MainActivity activity = screen();
        connect();
        // The log server runs only around the disconnect, so the vpn table upload lands in its
        // posts.
        try (LogAndAddressServer logServer = new LogAndAddressServer()) {
            codes.clear();
            activity.findViewById(R.id.disconnect).performClick();
            // The disconnect button opens a confirm dialog, and clicking dialog_confirm carries
            // out the disconnect.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
            await(() -> codes.contains(Constants.CONNECTION_CLOSED)
                    && logServer.posts.stream().anyMatch(log -> log.contains("\"table\":\"vpn\"")));
        }
        assertEquals(1, server.disconnects.get());
        assertTrue(TunDevice.current().isClosed());
        assertFalse(vpn.isConnected());
        assertTrue(shown(activity, R.id.connect_view));
        assertFalse(shown(activity, R.id.disconnect));
    }

    @Test
    public void cancelFromConnectOverlayClosesTunnel() throws Exception {
        MainActivity activity = screen();
        // Opens the connect overlay; its cancel view is taken before connecting so it can be
        // clicked once the tunnel is up.
        activity.findViewById(R.id.connect_view).performClick();
        Dialog overlay = ShadowDialog.getLatestDialog();
        assertTrue(overlay.isShowing());
        View cancel = overlay.findViewById(R.id.cancel);
        connect();
        codes.clear();
        cancel.performClick();
        await(() -> codes.contains(Constants.CONNECTION_CLOSED) && TunDevice.current().isClosed());
        assertEquals(1, server.disconnects.get());
        assertFalse(vpn.isConnected());
        assertTrue(shown(activity, R.id.connect_view));
        assertFalse(overlay.isShowing());
        // Cancel also removes every notification, including the connected one.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
    }

    @Test
    public void cancelWhileConnectedReleasesTheWakeLock() throws Exception {
        connect();
        // A wake lock is held while connected, and cancel must release it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        codes.clear();
        vpn.cancel();
        await(() -> codes.contains(Constants.CONNECTION_CLOSED));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destroyWhileConnectedStopsSpeedUpdatesAndWakeLock() throws Exception {
        // A separate service, kept as a controller so the test can destroy it; vpn is replaced so
        // tearDown talks to this one.
        ServiceController<VoVpnService> service = Robolectric.buildService(VoVpnService.class).create();
        vpn = ZaniraVPNProcessIface.Stub.asInterface(service.get().onBind(new Intent()));
        connect();
        List<String> speeds = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                speeds.add(intent.getStringExtra("speed"));
            }
        }, new IntentFilter(Constants.INTERNET_SPEED_RECEIVER));
        service.destroy();
        // No speed broadcast during 3 s of main-looper time after destroy means speed updates
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(speeds.isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void failurePathsReachTheScreen() throws Exception {
        MainActivity activity = screen();
        int closed;
        // Opening and closing a ServerSocket on port 0 yields a local port that is then expected
        // to have no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        network("sl:" + closed + ":2");
        vpn.connect();
        await(() -> codes.size() >= 2);
        // Codes must be exactly REFUSED and then CLOSED, after which the connect view is back.
        assertEquals(Arrays.asList(Constants.CONNECTION_REFUSED, Constants.CONNECTION_CLOSED), codes);
        assertTrue(shown(activity, R.id.connect_view));

        network("sl:" + server.tlsPort + ":2");
        connect();
        // no traffic: the read times out and the keepalive ping goes out, answered through the tunnel
        byte[] answer = TunDevice.current().read(15000);
        assertEquals("ping {101} 1", server.pings.get(0));
        assertEquals(2277, (answer[20] & 0xFF) << 8 | (answer[21] & 0xFF));
        // A 1200-byte echo whose upload later appears as "1  KB" in the summary dialog.
        echo(1, 1200);

        codes.clear();
        // Connecting while already connected gives code 502, with no new handshake (still two) and
        // the tunnel still up.
        vpn.connect();
        await(() -> codes.contains(502));
        assertEquals(2, server.handshakes.size());
        assertTrue(vpn.isConnected());

        codes.clear();
        // Clearing the active network and broadcasting CONNECTIVITY_ACTION makes the service send
        // one disconnect to the server and report DISCONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> codes.contains(Constants.CONNECTION_DISCONNECTED));
        assertEquals(1, server.disconnects.get());
        Dialog summary = ShadowDialog.getLatestDialog();
        assertTrue(summary.isShowing());
        // The summary shows the duration as minutes and two-digit seconds, such as 0:07, and the
        // upload total.
        assertTrue(text(summary.getWindow().getDecorView(), R.id.duration).matches("\\d+:\\d\\d"));
        assertEquals("1  KB", text(summary.getWindow().getDecorView(), R.id.upload_size));
        assertTrue(shown(activity, R.id.connect_view));
    }
}
