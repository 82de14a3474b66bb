/*
 * Drives MainActivity through the remote settings it reads when it starts. Each test writes the
 * database's data as a JSON file in a temporary folder and then starts the screen again on that
 * data. start() writes or deletes the file, puts the shared database instance online and runs the
 * main looper, so the read listeners have finished before any assertion. setUp leaves a saved pin,
 * fresh connection details and a bound VPN service. tearDown puts the database back online because
 * the forced-update test leaves it offline. Push handling and the in-app update check are driven
 * through their own service start and activity lifecycle.
 */
package com.valtavo.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valtavo.app.AllowedApps.AppsListPojo;
import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.VPN.VoVpnService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Remote configuration from the Firebase database stand-in (a data file per test), the
 * forced update, the push topic, push messages and the in-app update check.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    /**
     * A fresh folder for each test, so no test sees another test's data file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private File data;

    @Before
    public void setUp() {
        data = new File(tmp.getRoot(), "database.json");
        // The system property names the file the database data is read from, so a test changes
        // what the app sees by rewriting this file.
        System.setProperty("firebase.database.file", data.getPath());
        // The state a passed licence check leaves: pin, validity, details saved just now.
        DBHelper db = new DBHelper(app);
        db.updatePin("3751234567890123");
        db.insertConnectionDetails("127.0.0.1", "k", "[]", 30, System.currentTimeMillis());
        PrefUtil.setBooleanPreference(app, "pref_key_power_optimization", true);
        // Any bind to VoVpnService receives the binder of a real, created service, so
        // MainActivity's bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class),
                Robolectric.buildService(VoVpnService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() {
        // The property and the online state would outlive this test because the database instance
        // is shared, so both are reset here.
        System.clearProperty("firebase.database.file");
        FirebaseDatabase.getInstance().goOnline();
    }

    private void write(String json) {
        // Single quotes become double quotes so tests can write JSON without escapes:
        // {'375':{'show':true}} is stored as {"375":{"show":true}}.
        try {
            Files.write(data.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wrapped unchecked so write can run inside the Runnable lambdas posted to the main
            // looper, which cannot throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Starts MainActivity as in a fresh process (database online) on this data; null: no data file. */
    private MainActivity start(String json) {
        if (json == null) {
            // With no file at all the database read fails, which drives the failure path.
            data.delete();
        } else {
            write(json);
        }
        // An earlier start may have left the shared instance offline, and then the new file would
        // not be read.
        FirebaseDatabase.getInstance().goOnline();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the start posted, including the database listeners, so the stored results
        // exist when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void install(String... names) {
        for (String name : names) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Renders the allowed-apps table as name=enabled pairs joined by spaces, for example
     * "p.add=true p.kept=false". The trim drops the last space, and an empty table gives "".
     */
    private String stored() {
        StringBuilder s = new StringBuilder();
        // The loop variable hides the field of the same name, hence this.app.
        for (AppsListPojo app : new AllowedAppsHelper(this.app).getAllPackageList()) {
            s.append(app.getPackage_name()).append('=').append(app.getEnabled()).append(' ');
        }
        return s.toString().trim();
    }

    private static MenuItem allowedAppsItem(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_allowed_apps);
    }

    @Test
    public void sixCharacterNodeWinsAndFailedRootReadFallsBackToAllowedApps() {
        install("p.six", "p.three", "p.shared");
        start("{'375123':{'add':['p.six']},'375':{'add':['p.three']},'allowed_apps':['p.shared']}");
        // The pin begins 375123, so only the six-character node is used. p.three from the
        // three-character node and p.shared from allowed_apps are not stored.
        assertEquals("p.six=true", stored());

        // The root read finds no data file; the data is there again when the fallback reads.
        data.delete();
        FirebaseDatabase.getInstance().goOnline();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Posted after create(), so the file is written after the root read has already failed and
        // before the fallback reads.
        new Handler(Looper.getMainLooper()).post(() -> write("{'375':{'add':['p.three']},'allowed_apps':['p.shared']}"));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // p.six from the first start is gone, so the fallback's list replaced the stored one, and
        // the 375 node was not used.
        assertEquals("p.shared=true", stored());
    }

    @Test
    public void allowedAppsFromAddRemoveAndRedirectAreSyncedWithInstalledApps() {
        install("p.add", "p.gone", "p.kept", "p.old", "p.other");
        AllowedAppsHelper helper = new AllowedAppsHelper(app);
        helper.insertPackageDetail("p.kept", "false");
        helper.insertPackageDetail("p.old", "true");
        start("{'375':{'add':['p.add','p.gone','p.missing'],'remove':['p.gone','p.old']}}");
        // p.gone is named in both add and remove and is removed. p.missing is not installed and is
        // skipped. p.old is removed. p.kept, in neither list, keeps its false. p.other is never
        // listed and is not added.
        assertEquals("p.add=true p.kept=false", stored());

        // A node holding a string names the node to read; "allowed_apps" lists the packages itself.
        start("{'375':'allowed_apps','allowed_apps':['p.other','p.missing']}");
        // The earlier rows are replaced: only p.other remains, because p.missing is again not
        // installed.
        assertEquals("p.other=true", stored());

        // The named node is read online: a change made after the pin's node was read is seen.
        write("{'375':'allowed_apps','allowed_apps':['p.other']}");
        FirebaseDatabase.getInstance().goOnline();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        Handler main = new Handler(Looper.getMainLooper());
        // The nested post delays the write by one more looper turn, so it lands after the pin's
        // node is read and before the named node is read. Seeing p.add rather than p.other shows
        // the second read goes to the file.
        main.post(() -> main.post(() -> write("{'375':'allowed_apps','allowed_apps':['p.add']}")));
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p.add=true", stored());
    }

    @Test
    public void showFlagIsStoredAndSetsTheMenuItemAlsoOnTheNextStart() {
        assertTrue(allowedAppsItem(start("{'375':{'show':true}}")).isVisible());
        // {} carries no show flag, so the item stays visible from the value the previous start
        // stored.
        assertTrue(allowedAppsItem(start("{}")).isVisible());
        assertFalse(allowedAppsItem(start("{'375':{'show':false}}")).isVisible());
        // The default of true passed here means the assertion holds only on a stored false.
        assertFalse(PrefUtil.getBooleanPreference(app, "show_allowed_apps", true));
    }

    @Test
    public void forcedUpdateAboveVersionTwoAndDatabaseGoesOffline() {
        // Version 3 is above two, so a dialog appears. It cannot be cancelled, and its negative
        // button finishes the screen.
        MainActivity activity = start("{'update_version':3}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A failed read still checks the version stored before.
        start(null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog object shows that the new screen raised its own prompt.
        assertNotSame(dialog, again);
        assertEquals("Update Available", shadowOf(again).getTitle());

        start("{'update_version':2}");
        // Version 2 is not above two, so no new dialog appears and the latest dialog is still the
        // previous one.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        // Offline now: a newer version in the data is not seen by the next screen.
        write("{'update_version':5}");
        // Unlike start(), this skips goOnline, so version 5 in the file is not read and no dialog
        // follows.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void topicIsSubscribedWhileOnline() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored for the second start.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start("{}");
        // With no active network the topic is not subscribed and the preference stays unset.
        assertNull(PrefUtil.getStringPreference(app, "PREF_OPCODE_FIREBASE_subscibe"));

        shadowOf(cm).setActiveNetworkInfo(network);
        start("{}");
        assertEquals("update_completed", PrefUtil.getStringPreference(app, "PREF_OPCODE_FIREBASE_subscibe"));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("zaniraupdate"));
    }

    /** Delivers a push with these extras; returns the notification it leaves, or null. */
    private Notification push(String... extras) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Cleared first so the only notification left comes from this push.
        manager.cancelAll();
        Intent intent = new Intent(app, MyFirebaseMessagingService.class);
        // Extras come as key, value pairs at even and odd indexes; an odd count throws on the
        // missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Starting the service with this intent delivers it as a push message.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private static Intent opens(Notification notification) {
        // The intent saved in the notification's content PendingIntent, which is what tapping the
        // notification opens.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        // A push without appversion shows its notification.body text and opens the login screen.
        Notification n = push("from", "/topics/news", "notification.body", "Hello");
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LoginActivity.class.getName(), opens(n).getComponent().getClassName());

        String topic = "/topics/zaniraupdate";
        // On the update topic, appversion 3 is above two, so the notification shows msg and opens
        // url.
        n = push("from", topic, "appversion", "3", "msg", "New version", "url", "https://u.example/app");
        assertEquals("New version", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://u.example/app", opens(n).getDataString());
        // Without url, the notification opens the market link instead.
        assertEquals(Constants.marketLink, opens(push("from", topic, "appversion", "3", "msg", "m")).getDataString());
        // Version 2 is not newer and "three" is not a number, so neither push leaves a
        // notification.
        assertNull(push("from", topic, "appversion", "2", "msg", "m"));
        assertNull(push("from", topic, "appversion", "three", "msg", "m"));
    }

    /** How many times the Play app-update library logged this (it logs each call it gets). */
    private static int playCoreLogs(String text) {
        // Counts entries tagged PlayCore whose message contains the text, across all logs this
        // test has made so far.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            n += item.tag.equals("PlayCore") && item.msg.contains(text) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void inAppUpdateIsAskedOnceAndTheScreenWorksWithoutAStore() {
        write("{}");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A full pause, stop, start and resume cycle runs a second start, so the counts below show
        // what repeats per start and what does not.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Asked once (the store is missing here: error -9, API not available); the listener that the
        // stop removed is registered again on the next start.
        assertEquals(1, playCoreLogs("onError(-9)"));
        assertEquals(2, playCoreLogs(": registerListener"));
        assertEquals(1, playCoreLogs(": unregisterListener"));

        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // Even with the store missing, the screen stays open, shows its connect view, and its
        // drawer still opens About.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_view).getVisibility());
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
