/*
 * Opens the main screen in the state a passed licence check leaves, reaches each drawer screen
 * through the drawer's own menu actions, and checks what those screens show, store and start.
 * openMain saves the pin and connection details and binds a real VoVpnService. It also keeps that
 * service in a field that vpnNotification and the tunnel check use later, so openMain must run
 * first. pick, open and click each idle the main looper after acting, so posted work has run
 * before any assertion. snackbar polls for its message within a bounded amount of simulated time.
 */
package com.valtavo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valtavo.app.AllowedApps.AllowedApplicationsActivity;
import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Notification.NotificationHelper;
import com.valtavo.app.VPN.AbstractTunnel;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.app.host.TunDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens, each reached from the main screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(app);
    /**
     * Set by openMain and null until then.
     */
    private VoVpnService service;

    /** The main screen in the state a passed licence check leaves, bound to the real VPN service. */
    private MainActivity openMain() {
        db.updatePin("3751234567890123");
        // This 30 is why the accounts screen shows an expiry of today plus 30 days.
        db.insertConnectionDetails("127.0.0.1", "key", "ssl", 30, System.currentTimeMillis());
        service = Robolectric.buildService(VoVpnService.class).create().get();
        // Binding to VoVpnService yields this service's binder, so the main screen talks to the
        // same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoVpnService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Picks a drawer item and returns the intent it started. */
    private static Intent pick(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(item, 0);
        shadowOf(getMainLooper()).idle();
        // Takes the oldest started activity not yet taken, or null if there is none.
        return shadowOf(main).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails early if the intent targets another screen. The same intent can be opened again to
        // get a fresh instance that reads current data.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view whose text matches; if none matches, get(0) throws
        // IndexOutOfBoundsException.
        views.get(0).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits (bounded) for a snackbar and returns its text, then waits out its display time. */
    private static String snackbar(Activity activity) {
        TextView text = null;
        // Up to 100 steps of 100 ms, so at most 10 s of simulated time, until the snackbar's text
        // view exists.
        for (int i = 0; i < 100 && text == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        }
        String shown = text == null ? null : text.getText().toString();
        // Five more seconds pass so that a later call does not find this snackbar's text.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        return shown;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void accountsShowPinExpiryAndDeviceAndCopyThem() {
        // Set before the screen opens, which shows it as the device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Intent intent = pick(openMain(), R.id.nav_account_detail);
        AccountsActivity accounts = open(intent, AccountsActivity.class);
        // The 16-character pin is shown without its first three characters.
        assertEquals("1234567890123", text(accounts, R.id.pin));
        // Expiry is today plus the 30 saved by openMain, formatted as day/month/year.
        assertEquals(LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(accounts, R.id.expire));
        assertEquals("a1b2c3d4", text(accounts, R.id.device_id));
        assertEquals(Build.MODEL, text(accounts, R.id.device_model));
        assertEquals(Build.VERSION.RELEASE, text(accounts, R.id.os_version));
        click(accounts, "Copy Pin");
        assertEquals("1234567890123", clipboard());
        assertEquals("Pin copied to clipboard", snackbar(accounts));
        click(accounts, "Copy Device ID");
        assertEquals("a1b2c3d4", clipboard());
        assertEquals("Device ID copied to clipboard", snackbar(accounts));

        // a pin that is not 16 characters long is not shown
        db.updatePin("1234567890123");
        // The saved intent opens a fresh accounts screen, which reads the 13-character pin and
        // leaves the field empty.
        assertEquals("", text(open(intent, AccountsActivity.class), R.id.pin));
    }

    @Test
    public void aboutShowsVersionAndOpensSiteAndPrivacyPolicy() {
        AboutActivity about = open(pick(openMain(), R.id.nav_about), AboutActivity.class);
        assertEquals("Version : 1.1 [2]", text(about, R.id.vesrsion));
        click(about, "Visit Site");
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Constants.SITE_URL, site.getDataString());
        click(about, "Privacy Policy");
        PrivacyPolicyActivity privacy = open(shadowOf(about).getNextStartedActivity(), PrivacyPolicyActivity.class);
        // The privacy screen loads the privacy URL into its WebView.
        assertEquals(Constants.PRIVACY_URL, shadowOf((android.webkit.WebView) privacy.findViewById(R.id.privacy_webview)).getLastLoadedUrl());
    }

    /** The VPN service's notification, made as the service makes it. */
    private Notification vpnNotification() {
        // Each call builds the notification again from the current settings, for the service that
        // openMain set.
        new NotificationHelper(service).updateNotification("Connected", "");
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void settingsSwitchesPersistAndTheVpnNotificationFollowsThem() {
        Intent intent = pick(openMain(), R.id.nav_settings);
        SettingsActivity settings = open(intent, SettingsActivity.class);
        // Before any switch is touched, the notification has low priority and is hidden on the
        // lock screen.
        assertEquals(Notification.PRIORITY_LOW, vpnNotification().priority);
        assertEquals(Notification.VISIBILITY_SECRET, vpnNotification().visibility);

        settings.findViewById(R.id.switch_notification_priority).performClick();
        // A fresh instance shows the click was saved, not only drawn.
        settings = open(intent, SettingsActivity.class);
        assertTrue(((Checkable) settings.findViewById(R.id.switch_notification_priority)).isChecked());
        assertFalse(((Checkable) settings.findViewById(R.id.switch_notification_lock_screen)).isChecked());
        // High priority moves the notification to the vpn_status_high channel and leaves
        // lock-screen visibility unchanged.
        assertEquals(Notification.PRIORITY_HIGH, vpnNotification().priority);
        assertEquals("vpn_status_high", vpnNotification().getChannelId());
        assertEquals(Notification.VISIBILITY_SECRET, vpnNotification().visibility);

        settings.findViewById(R.id.switch_notification_lock_screen).performClick();
        // The lock-screen switch alone makes the notification public.
        assertEquals(Notification.VISIBILITY_PUBLIC, vpnNotification().visibility);
    }

    private void install(String packageName, String label, Drawable icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the name the list shows; the icon is registered separately on
        // the package manager.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName, icon);
    }

    @Test
    public void allowedAppsSwitchesChooseTheTunnelsAppsAndUninstalledOnesGo() throws Exception {
        // A drawable of its own, so the list's icon can be matched to this app.
        Drawable chromeIcon = new ColorDrawable(1);
        install("com.android.chrome", "Chrome", chromeIcon);
        install("org.telegram.messenger", "Telegram", new ColorDrawable(2));
        // the pin's "375" node adds both and shows the drawer item
        MainActivity main = openMain();
        Intent intent = pick(main, R.id.nav_allowed_apps);
        ListView list = open(intent, AllowedApplicationsActivity.class).findViewById(R.id.allowed_apps_list);
        // Both installed apps are listed, the first-installed one in row 0.
        assertEquals(2, list.getChildCount());
        View chrome = list.getChildAt(0);
        View telegram = list.getChildAt(1);
        assertEquals("Chrome", ((TextView) chrome.findViewById(R.id.app_name)).getText().toString());
        assertEquals(chromeIcon, ((ImageView) chrome.findViewById(R.id.app_icon)).getDrawable());
        assertEquals("Telegram", ((TextView) telegram.findViewById(R.id.app_name)).getText().toString());

        AllowedAppsHelper helper = new AllowedAppsHelper(app);
        telegram.findViewById(R.id.app_switch).performClick();
        // The second row's switch stores its app as "false".
        assertEquals("false", helper.getAllPackageList().get(1).getEnabled());
        // configure() lets only the enabled app through the tunnel
        new AbstractTunnel("127.0.0.1", 443, new byte[0], service, app) {
            @Override
            public void disconnect(String message) {
            }
        }.configure("a,10.0.0.2,32");
        // Only the app that is still enabled reaches the tun device.
        assertEquals(Arrays.asList("com.android.chrome"), TunDevice.current().allowedApps);
        // Two more clicks turn the second app on and then off again, which leaves it disabled.
        telegram.findViewById(R.id.app_switch).performClick();
        assertEquals("true", helper.getAllPackageList().get(1).getEnabled());
        telegram.findViewById(R.id.app_switch).performClick();

        shadowOf(app.getPackageManager()).deletePackage("com.android.chrome");
        list = open(pick(main, R.id.nav_allowed_apps), AllowedApplicationsActivity.class).findViewById(R.id.allowed_apps_list);
        // The uninstalled app has gone from the list and the table. The remaining app is disabled,
        // so no package is allowed.
        assertEquals(1, list.getChildCount());
        assertEquals(0, helper.getAllAllowedPackageList().length);

        main.findViewById(R.id.connect_view).performClick();
        // With no package allowed, tapping connect shows a message instead of connecting.
        assertEquals("No allowed apps available", snackbar(main));
    }

    @Test
    public void drawerOpensFromMenuButtonAndItsItemsOpenTheirScreens() {
        MainActivity main = openMain();
        DrawerLayout drawer = main.findViewById(R.id.navigationDrawer);
        main.findViewById(R.id.nav_menu_button).performClick();
        // Robolectric draws no frames: step the drawer's slide as frames would
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each step moves simulated time 16 ms and lets computeScroll advance the slide, for
            // at most 100 steps.
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        int[] items = {R.id.nav_account_detail, R.id.nav_about, R.id.nav_allowed_apps, R.id.nav_settings};
        List<Class<?>> screens = Arrays.asList(AccountsActivity.class, AboutActivity.class,
                AllowedApplicationsActivity.class, SettingsActivity.class);
        for (int i = 0; i < items.length; i++) {
            // Each item starts the screen at the same index in screens.
            assertEquals(screens.get(i).getName(), pick(main, items[i]).getComponent().getClassName());
        }

        pick(main, R.id.nav_exit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit ?", shadowOf(dialog).getMessage().toString());
        // Declining the exit dialog keeps the screen open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(main.isFinishing());

        // A connection flag of 1 is set first so the sign-out can be seen clearing it.
        db.updateConnection(1);
        Intent login = pick(main, R.id.nav_sign_out);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("main", login.getStringExtra("from"));
        assertFalse(db.getConnection());
        assertTrue(main.isFinishing());
        // the service was told to disconnect: it reports the closed connection
        Intent closed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The newest broadcast carries CONNECTION_CLOSED; 0 is returned if the extra is missing,
        // which fails the check.
        assertEquals(Constants.CONNECTION_CLOSED, closed.getIntExtra(Constants.CODE, 0));

        // The first screen finished on sign-out, so a new one is opened for the exit check.
        main = openMain();
        pick(main, R.id.nav_exit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Confirming exit finishes the screen and kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void shareOffersTheInviteMessage() {
        MainActivity main = openMain();
        click(main, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text send intent that carries the invite message.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Constants.invitePeopleMSG, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
