/*
 * Two Robolectric tests bind MainActivity to a live VoVpnService instance and drive it with
 * broadcasts. The first checks that a connection-success broadcast disables the keyguard and takes
 * one Wi-Fi lock, even with two main screens, and that destroying a screen re-enables the
 * keyguard. The second checks that connection-closed and network-change broadcasts are handled
 * within two seconds while a local port-80 listener never answers.
 */
package com.valtavo.app;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.VPN.VoVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;

import app.ram.testlibrary.LogFactory;

import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionLocksTest {

    @Test
    public void connectedScreenHoldsKeyguardAndWifiLocksUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        DBHelper db = new DBHelper(app);
        db.insertConnectionDetails("127.0.0.1", "key", "ssl", 30, System.currentTimeMillis());
        db.updatePin("3751234567890123");
        VoVpnService service = Robolectric.buildService(VoVpnService.class).create().get();
        // Any bindService for VoVpnService now gets this created service's binder, so the screen
        // talks to a live service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class), service.onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The test never disables this lock itself, so a change in its isEnabled below comes from
        // the app.
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(
                ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("probe"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Both values go into one string so a failure shows them together; the starting state is
        // keyguard on and no Wi-Fi lock held.
        assertEquals("true 0", keyguard.isEnabled() + " " + shadowOf(wifi).getActiveLockCount());

        Intent connected = new Intent(Constants.CONNECTION_RECEIVER)
                .putExtra(Constants.CODE, Constants.CONNECTION_SUCCESS).putExtra(Constants.REASON, "Connected");
        app.sendBroadcast(connected);
        // a second main screen, also connected: one lock of each
        Robolectric.buildActivity(MainActivity.class).setup();
        app.sendBroadcast(connected);
        long start = System.nanoTime();
        // Runs the work queued on the main looper, including the broadcast handlers, so the timing
        // covers them.
        shadowOf(Looper.getMainLooper()).idle();
        // the screen's thread does not wait on a connect
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        assertEquals("false 1", keyguard.isEnabled() + " " + shadowOf(wifi).getActiveLockCount());
        // Only the first screen is destroyed and the second is still alive, yet the keyguard must
        // be back on; the Wi-Fi count is not checked after this.
        main.pause().stop().destroy();
        assertEquals(true, keyguard.isEnabled());
    }

    @Test
    public void closedConnectionAndNetworkBroadcastsLeaveTheScreenFreeWhileServersAreSlow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class),
                Robolectric.buildService(VoVpnService.class).create().get().onBind(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets start-up work the screen posted finish before any timing starts.
        shadowOf(Looper.getMainLooper()).idle();
        // the licence check's log table, as a sign-in leaves it, goes to a log server that never
        // answers; no STUN server answers either
        LogFactory.getLogger(app).init(R.array.doh);
        try (ServerSocket logServer = new ServerSocket(80, 10, InetAddress.getByName("127.0.0.1"))) {
            for (Intent broadcast : new Intent[]{
                    new Intent(Constants.CONNECTION_RECEIVER).putExtra(Constants.CODE, Constants.CONNECTION_CLOSED),
                    new Intent(ConnectivityManager.CONNECTIVITY_ACTION)}) {
                long start = System.nanoTime();
                // putExtra changes the intent in place and returns it, so both broadcasts carry
                // REASON "r".
                app.sendBroadcast(broadcast.putExtra(Constants.REASON, "r"));
                shadowOf(Looper.getMainLooper()).idle();
                // The intent's text is the failure message, naming which broadcast was slow.
                assertTrue(broadcast.toString(), System.nanoTime() - start < 2_000_000_000L);
            }
        }
    }
}
