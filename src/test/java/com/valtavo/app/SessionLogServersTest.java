/*
 * Checks, under Robolectric, that the app's session logs reach LogAndAddressServer and that its
 * public-address lookups return what the local StunServer and LogAndAddressServer see. Both
 * servers are static, class-wide state: they start once before all tests, close once after, and
 * are briefly stopped and restarted inside the lookup test. The upload test seeds the database,
 * binds VoVpnService, writes log rows, disconnects and then reads the posted JSON. The handshake
 * test runs a CommonChannel against a one-shot ServerSocket and parses the request it sends.
 */
package com.valtavo.app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.VPN.CommonChannel;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.app.host.LogAndAddressServer;
import com.valtavo.app.host.StunServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import app.ram.testlibrary.KIbanaLogger;
import app.ram.testlibrary.LogFactory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The session log upload and the public-address lookups, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionLogServersTest {

    /**
     * Stored through DBHelper.updatePin and expected back in the pin field of each uploaded vpn
     * row.
     */
    private static final String PIN = "3751234567890123";
    /**
     * Collects the log uploads in posts; the upload test reads them by index and expects the doh
     * upload before the vpn one.
     */
    private static LogAndAddressServer web;
    private static StunServer stun;
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Static so the lookup test can call it again to restart both servers after stopping them.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        web = new LogAndAddressServer();
        stun = new StunServer();
    }

    @AfterClass
    public static void stopStandIns() {
        // Runs once after the whole class, including after the lookup test has restarted the
        // servers.
        web.close();
        stun.close();
    }

    @Test
    public void sessionLogIsPostedWhenTheConnectionEnds() throws Exception {
        // Stores server, key, network list and pin as a passed licence check would, before the
        // service is created.
        DBHelper db = new DBHelper(app);
        db.insertConnectionDetails("127.0.0.1", "key", "ssl", 30, System.currentTimeMillis());
        db.updatePin(PIN);
        VoVpnService service = Robolectric.buildService(VoVpnService.class).create().get();
        // Routes bindService for VoVpnService to this instance, so the activity set up next binds
        // to the same object the test later disconnects.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoVpnService.class), service.onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // the licence check's own log entry, as VPNHelper writes it
        KIbanaLogger logger = LogFactory.getLogger(app);
        logger.init(R.array.doh);
        // Writes one doh entry with request q and response r; the first upload must contain that
        // pair in its log field.
        logger.i(R.array.doh, new ArrayList<>(Arrays.asList("q", "r")));
        // Two vpn rows go in before the disconnect: an info row with details {}, and, with true as
        // the last argument, a row the test expects at level error.
        SessionLogUtils.insertVPNRequestDetails(app, PIN, "{}", "127.0.0.1", "ssl");
        SessionLogUtils.insertSessionDetails(new JSONObject().put("Exception", "refused"), app, true);
        // Drops anything posted during setup so the count below covers only what the disconnect
        // sends.
        web.posts.clear();
        service.disConnectVPN("user");
        // Runs the main-looper work that disconnect posted.
        shadowOf(Looper.getMainLooper()).idle();
        // the uploads run in the background
        for (int i = 0; i < 100 && web.posts.size() < 2; i++) {
            Thread.sleep(100);
        }
        // After at most 100 polls of 100 ms, about 10 s, exactly two uploads are expected: doh
        // first, then vpn.
        assertEquals(2, web.posts.size());
        JSONObject doh = new JSONObject(web.posts.get(0));
        // Level, tag, table and the q/r check are joined into one string so a single assert
        // reports all four.
        assertEquals("debug onpause doh true", doh.getString("level") + " " + doh.getString("tag") + " "
                + doh.getString("table") + " " + doh.getString("log").contains("\"request\":\"q\",\"response\":\"r\""));
        JSONObject vpn = new JSONObject(web.posts.get(1));
        // The vpn upload's log holds one JSON row per line; the third is the disconnect row, whose
        // details name user from disConnectVPN.
        String[] rows = vpn.getString("log").split("\n");
        String[] expected = {"info {}", "error {\"Exception\":\"refused\"}", "info {\"Disconnect_from\":\"user\"}"};
        assertEquals("vpn 3", vpn.getString("table") + " " + rows.length);
        for (int i = 0; i < 3; i++) {
            JSONObject row = new JSONObject(rows[i]);
            assertEquals(PIN + " 127.0.0.1 ssl " + expected[i], row.getString("pin") + " " + row.getString("server")
                    + " " + row.getString("network") + " " + row.getString("logl") + " " + row.getString("details"));
        }
        // sent rows are erased
        assertEquals("", logger.getAllLog(R.array.vpn, LogFactory.TYPE_JSON_FORMAT));
    }

    @Test
    public void lookupsGiveTheAddressTheStandInsSeeOrEmpty() throws Exception {
        // With both servers up, the STUN lookup and the NAT lookup both see the loopback address
        // 127.0.0.1.
        assertEquals("127.0.0.1", VPNUtils.getStunPacket());
        assertEquals("127.0.0.1", VPNUtils.getNatip(app));
        // The result is not returned here; it is read back from the pref_ip_details preference.
        VPNUtils.getipInfo(app);
        assertEquals("127.0.0.1", new JSONObject(PrefUtil.getStringPreference(app, "pref_ip_details")).getString("ip"));
        // With both servers closed, the lookups must give the empty string instead of throwing.
        stopStandIns();
        try {
            assertEquals("", VPNUtils.getStunPacket());
            assertEquals("", VPNUtils.getNatip(app));
        } finally {
            // Restarted in finally so later tests have servers and the class teardown closes live
            // ones.
            startStandIns();
        }
    }

    /** Fresh IP details when the public address changed since last time, else the stored ones. */
    @Test
    public void handshakeMessageCarriesIpDetailsAndNetwork() throws Exception {
        // This SIM operator must come back unchanged as the message's ncode field.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("42403");
        VoVpnService service = Robolectric.buildService(VoVpnService.class).create().get();
        PrefUtil.setStringPreference(app, "pref_last_nat", "10.0.0.9");
        assertEquals("127.0.0.1 Data Du 42403", fields(handshakeMessage(service)));
        // With the last NAT matching the current address, the stored pref_ip_details is reused, so
        // ip reads stored.
        PrefUtil.setStringPreference(app, "pref_last_nat", "127.0.0.1");
        PrefUtil.setStringPreference(app, "pref_ip_details", "{\"ip\":\"stored\"}");
        assertEquals("stored Data Du 42403", fields(handshakeMessage(service)));
    }

    /**
     * getString throws JSONException if any of the four fields is missing, which fails the test.
     */
    private static String fields(JSONObject m) throws Exception {
        return m.getString("ip") + " " + m.getString("iface") + " " + m.getString("nw") + " " + m.getString("ncode");
    }

    /** Runs the channel against a socket that reads its HTTP-form handshake request, then closes. */
    private static JSONObject handshakeMessage(VoVpnService service) throws Exception {
        // Port 0 picks a free port, with a backlog of 1 and bound to loopback only;
        // try-with-resources closes it even when an assert fails.
        try (ServerSocket vpn = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The channel's only network entry is http plus this socket's port, so it connects
            // here and sends its HTTP-form request.
            CommonChannel channel = new CommonChannel("127.0.0.1", service, "key".getBytes(), service, "375",
                    false, false, false, new String[]{"http:" + vpn.getLocalPort()}, new String[0], 1, 0, new JSONObject());
            // 20 s timeouts keep a silent channel from hanging accept and the reads.
            vpn.setSoTimeout(20000);
            Thread thread = new Thread(channel);
            thread.start();
            String body;
            try (Socket socket = vpn.accept()) {
                socket.setSoTimeout(20000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = 0;
                // Reads header lines up to the blank line that ends them, keeping Content-Length;
                // 16 is the length of "Content-Length: ".
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.startsWith("Content-Length: ")) {
                        length = Integer.parseInt(line.substring(16));
                    }
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                // The body's first four bytes are skipped, and the rest is decoded as UTF-8 text.
                body = new String(frame, 4, length - 4, StandardCharsets.UTF_8);
            }
            // Closing the socket above ends the channel's exchange; join waits up to 20 s for its
            // thread.
            thread.join(20000);
            // The 32 characters are receive_and_send (16), # (1), id=0, (5), pin=, (5) and last=
            // (5).
            assertEquals("receive_and_send#id=0,pin=,last=", body.substring(0, 32));
            // Searching from index 17 passes the # at index 16, so this finds the next # and
            // parses the JSON after it.
            return new JSONObject(body.substring(body.indexOf('#', 17) + 1));
        }
    }
}
