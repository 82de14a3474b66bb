/*
 * Robolectric tests of LoginActivity, MainActivity and PrivacyPolicyActivity, where the licence
 * check is an HTTPS request to a local DohServer whose query names the tests read back. Before
 * each test, trustStandIn replaces the process-wide default HTTPS socket factory and grants the
 * phone-state permission; each test then builds its screens, seeds the database through signedIn
 * where needed, and drives clicks. The static helpers find views by text or id, read the current
 * snackbar or a titled alert, and poll with waitFor, which alternates real sleeps, letting
 * background requests finish, with main-looper idling, which runs what they post back.
 */
package com.valtavo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.app.codescanner.SmallCaptureActivity;
import com.valtavo.app.host.DohServer;

import app.ram.testlibrary.LogFactory;

import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in and the licence check, which the DoH stand-in always refuses (code "2"). */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    /**
     * Thirteen digits, the length sign-in accepts; twelve is rejected in the form test.
     */
    static final String PIN = "1234567890123";
    /**
     * The form the database holds after sign-in, and the part each query name carries after its
     * "2-1-" or "3-1-" prefix.
     */
    static final String STORED = Constants.Prefix + PIN;
    static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    /** Test-side setting: this run's HTTPS trusts the stand-in's certificate. */
    @Before
    public void trustStandIn() throws Exception {
        // An in-memory key store holding only the DohServer's certificate; "dns.google" is the
        // entry's alias.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("dns.google", DohServer.certificate());
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // Process-wide: every HttpsURLConnection opened later in this run uses this factory unless
        // it is given its own.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Sign-in asks for this permission; granting it up front lets a click go on to the check,
        // and the form test denies it to see the request.
        shadowOf(app()).grantPermissions(PHONE);
    }

    @Test
    public void signInReachesTheCheckWhichRefusesAndIsLogged() throws Exception {
        try (DohServer doh = new DohServer()) {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.pinEditText.setText(PIN);
            click(login, "Sign In");
            // Taken right after the click, so this is the loading dialog sign-in shows while the
            // check runs.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Waits until the refusal alert is up and the loading dialog has been closed.
            waitFor(() -> alert("Invalid Pin!") != null && !loading.isShowing());
            assertEquals("Please enter valid pin", shadowOf(alert("Invalid Pin!")).getMessage());
            // Exactly one query per sign-in, its name starting "2-1-" and the stored pin.
            assertEquals(1, doh.names.size());
            assertTrue(doh.names.get(0).startsWith("2-1-" + STORED + "-"));
            // The same name and the refusal also reach the app's log table.
            assertTrue(dohLog().contains("name=2-1-" + STORED + "-"));
            assertTrue(dohLog().contains("2.refused."));
        }
    }

    @Test
    public void formErrorsNoNetworkPermissionAndUnreachableCheck() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With the field empty the click only shows the pin-details snackbar.
        click(login, "Sign In");
        assertEquals("Please enter pin details", snackbar(login));
        login.pinEditText.setText(PIN);
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // A null active network makes sign-in report no Internet; the saved info is put back right
        // after.
        shadowOf(manager).setActiveNetworkInfo(null);
        click(login, "Sign In");
        assertEquals("No Internet", snackbar(login));
        shadowOf(manager).setActiveNetworkInfo(network);
        // Twelve digits fail the same form test as an empty field.
        login.pinEditText.setText("123456789012");
        click(login, "Sign In");
        assertEquals("Please enter pin details", snackbar(login));

        login.pinEditText.setText(PIN);
        // With the permission denied, the click asks for it with request code 106 and opens no
        // dialog.
        shadowOf(app()).denyPermissions(PHONE);
        click(login, "Sign In");
        assertEquals(106, shadowOf(login).getLastRequestedPermission().requestCode);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        shadowOf(app()).grantPermissions(PHONE);
        // Delivers the permission result by hand, as the system would after the user allows it,
        // which resumes the sign-in.
        login.onRequestPermissionsResult(106, new String[]{PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // no stand-in listens now: the request fails ("11")
        waitFor(() -> alert("") != null);
        assertEquals("Connection Unreachable, Please try again", shadowOf(alert("")).getMessage());
    }

    @Test
    public void scanStartsCaptureAndTakesOnlyThirteenDigits() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, "Scan QR Code");
        // The intent sent for scanning; it is reused below to deliver scan results.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SmallCaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", PIN));
        assertEquals(PIN, login.pinEditText.getText().toString());
        // One result has a letter, one has twelve digits; each gives "Invalid Pin" and leaves the
        // field empty.
        for (String bad : new String[]{"12345678901a3", "123456789012"}) {
            login.pinEditText.setText("");
            // Without this the previous "Invalid Pin" snackbar could still be the one found.
            settle();
            shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", bad));
            assertEquals("Invalid Pin", snackbar(login));
            assertEquals("", login.pinEditText.getText().toString());
        }
    }

    @Test
    public void privacyLinkOpensThePolicyPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The link opens PrivacyPolicyActivity, and the page is then built from that very intent.
        click(login, "Privacy Policy");
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.privacy_webview);
        assertEquals(Constants.PRIVACY_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void connectAsksTheCheckWhichRefuses() throws Exception {
        DBHelper db = signedIn(30, System.currentTimeMillis());
        // Puts the app's own package in the allowed-apps table with "true" before connecting.
        new AllowedAppsHelper(app()).insertPackageDetail(app().getPackageName(), "true");
        try (DohServer doh = new DohServer()) {
            MainActivity main = main().get();
            main.connect.performClick();
            // Polls until the failure snackbar shows; the text must match the app's string
            // exactly.
            waitFor(() -> "Connection Failed, Try aagain".equals(snackbar(main)));
            // onResume's re-validation may add a "2-1-" query; connect asks once
            assertEquals(1, doh.names.stream().filter(name -> name.startsWith("3-1-" + STORED + "-")).count());
            // After the refusal the screen is back in its disconnected state: connect shown and
            // enabled, disconnect gone, dialog closed, and neither the database flag nor the
            // service reports a connection.
            assertEquals(View.VISIBLE, main.connect.getVisibility());
            assertTrue(main.connect.isEnabled());
            assertEquals(View.GONE, main.disconnect.getVisibility());
            assertFalse(main.connectDialog.isShowing());
            assertFalse(db.getConnection() || main.vpnProcessIface.isConnected());
        }
    }

    @Test
    public void connectWithoutPinOffersSignInAndZeroValidityIsExpired() {
        MainActivity main = main().get();
        // No pin has been stored in this test, so connect shows the "No Pin Available" alert.
        main.connect.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears what was started so far, so the next started activity read below is the one the
        // alert's button starts.
        shadowOf(app()).clearNextStartedActivities();
        alert("No Pin Available").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Validity 0 days with a fresh stamp; a new main screen shows the Expired alert at once.
        signedIn(0, System.currentTimeMillis());
        main();
        assertEquals("Pin validity expired, enter new pin to continue", shadowOf(alert("Expired!")).getMessage());
    }

    @Test
    public void staleStampClockMovedBackAndNetworkChangeAskAgain() throws Exception {
        // A stamp 14 hours old; opening the main screen then leads to one query.
        long stale = System.currentTimeMillis() - 14 * 3600_000L;
        DBHelper db = signedIn(30, stale);
        try (DohServer doh = new DohServer()) {
            ActivityController<MainActivity> main = main();
            waitFor(() -> doh.names.size() == 1);
            // A stamp 13 hours ahead of now models a clock moved back; pause and resume then ask
            // again.
            long future = System.currentTimeMillis() + 13 * 3600_000L;
            db.insertConnectionDetails("127.0.0.1", "key", "sl:443:2", 30, future);
            main.pause().resume();
            waitFor(() -> doh.names.size() == 2);
            assertTrue(doh.names.get(0).startsWith("2-1-" + STORED + "-"));
            assertTrue(doh.names.get(1).startsWith("2-1-" + STORED + "-"));

            ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
            // A connected Wi-Fi network; the change broadcast then brings a query whose name
            // starts "2-3-" instead of "2-1-".
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> doh.names.size() == 3 && dohLog().contains("name=2-3-" + STORED + "-"));
            assertEquals(ConnectivityManager.TYPE_WIFI, (int) PrefUtil.getIntegerPreference(app(), Constants.PREF_LAST_NETWORK_TYPE, 0));
            // refused with "2": nothing else changes
            assertEquals(STORED, db.getPin());
            assertEquals(30, db.getValidity());
            assertEquals(future, db.getLastupdatedTime());
            assertNull(alert("Expired!"));
        }
    }

    /** The state a passed check leaves: pin, validity (days) and connection details. */
    static DBHelper signedIn(int validity, long lastUpdated) {
        DBHelper db = new DBHelper(app());
        db.updatePin(STORED);
        db.insertConnectionDetails("127.0.0.1", "key", "sl:443:2", validity, lastUpdated);
        return db;
    }

    /** MainActivity as the app starts it, bound to the real VoVpnService's interface. */
    static ActivityController<MainActivity> main() {
        // Creates and binds a new service on every call.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VoVpnService.class),
                Robolectric.buildService(VoVpnService.class).create().get().onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String dohLog() {
        return LogFactory.getLogger(app()).getAllLog(R.array.doh, LogFactory.TYPE_JSON_FORMAT);
    }

    /** Lets a shown snackbar time out, so the next one shows at once. */
    static void settle() {
        // Advances the main looper's clock by 10 seconds, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    static void click(Activity activity, String text) {
        // Settling first means the snackbar read after this click is the one it caused; idling
        // after runs the work the click posted.
        settle();
        find(activity.getWindow().getDecorView(), text, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last view in the tree showing the text, or (text null) with the id. */
    static View find(View view, String text, int id) {
        View found = null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), text, id);
                found = child != null ? child : found;
            }
        }
        if (found == null && (text == null ? view.getId() == id
                : view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            found = view;
        }
        return found;
    }

    static String snackbar(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The id comes from the Material library's snackbar layout; null means no snackbar is in
        // this window's tree.
        View text = find(activity.getWindow().getDecorView(), null, com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The showing alert dialog with this title, or null. */
    static AlertDialog alert(String title) {
        // Returns the first showing AlertDialog whose title equals title exactly, so alert("")
        // matches a dialog with an empty title.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms, about 20 seconds of real time; the sleep lets background
        // threads progress and the idle runs what they posted to the main thread.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so running out of rounds fails the test.
        assertTrue(done.getAsBoolean());
    }
}
