/*
 * Runs the main VPN screen. It binds to VoVpnService through the ZaniraVPNProcessIface binder,
 * turns connect, disconnect and cancel taps into calls on that interface, and redraws the screen
 * from the result broadcasts the service sends back. At creation it reads the stored pin from
 * DBHelper and uses it to pick a Firebase Realtime Database node holding the allowed-app settings,
 * alongside an update_version value; the database goes offline once those reads finish. The
 * DBHelper connection flag, the PREF_LAST_NETWORK_TYPE and PREF_LAST_NAT preferences, and the
 * isCanceled and isSignOut flags are shared by the click handlers, the receivers and the
 * background threads that revalidate the pin. Native ads for the main screen and for the
 * connect/disconnect dialog load on worker threads.
 */
package com.valtavo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.judemanutd.autostarter.AutoStartPermissionHelper;
import com.valtavo.app.AllowedApps.AllowedApplicationsActivity;
import com.valtavo.app.AllowedApps.ApkInfoExtractor;
import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.AdHelper;
import com.valtavo.app.Utility.ConnectView;
import com.valtavo.app.Utility.DialogHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.Utility.keyguard.KeyguardWrapper;
import com.valtavo.app.VPN.VoVpnService;
import com.valtavo.lite.ZaniraVPNProcessIface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the connect and disconnect views. The static mainactivity
 * field lets dialogs, ad loaders and background threads reach the live instance.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Replaced by a new dialog on each showProgress call, so changeScreen can only dismiss the
     * most recent one.
     */
    ProgressDialog progressDialog;
    LinearLayout connect;
    LinearLayout disconnect;
    ImageView connectImage;
    TextView connectStatus;
    Chronometer sessionTime;
    /**
     * Set in onCreate and used as the Context for dialogs, DBHelper and the ad loaders, including
     * from worker threads, so onCreate must run before any of those.
     */
    public static MainActivity mainactivity;
    DBHelper dbHelper;
    TextView validity;
    public static String pin;
    /**
     * Holds PREF_SUBSCRIBE_FIREBASE as read in onCreate. Null or "updated" triggers a topic
     * subscription, after which "update_completed" is stored so the subscription is not repeated.
     */
    public static String firebaseSubscribeState;
    TextView userNameText;
    ImageView drawerMenuImg;
    DrawerLayout navigationDrawer;
    NavigationView navigationView;
    TextView validityText;
    private AdView mAdView;

    ConnectView connectView;

    /**
     * vpnPref and prefEditor both work on the PREF_VPN file, so the CONNECTED_TIME that
     * connectionReceiver writes through the editor is the value calculateTime reads here.
     */
    SharedPreferences vpnPref;
    SharedPreferences.Editor prefEditor;
    private FrameLayout adContainerView;
    private AdView adView;
    /**
     * The overlay with a Cancel button built by showConnectLoading. Many result paths dismiss it,
     * and it is null until the first connect attempt, so each of those paths checks for null
     * first.
     */
    Dialog connectDialog;
    Dialog summaryDialog;
    /**
     * Created once by callKeyguardMgr on the first connected state and unlocked in onDestroy.
     * While it is non-null, callKeyguardMgr does nothing.
     */
    private KeyguardWrapper keyguardManager;
    /**
     * Request code for the flexible in-app update flow, checked in onActivityResult. The VPN
     * consent screen uses request code 0 instead.
     */
    private static final int RC_APP_UPDATE = 11;
    private AppUpdateManager mAppUpdateManager;


    /**
     * Registered in onCreate for INTERNET_SPEED_RECEIVER and unregistered in onDestroy and in
     * exit.
     */
    private final BroadcastReceiver internetSpeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> {
                String speed = intent.getStringExtra(Constants.SPEED);
                String unit = intent.getStringExtra(Constants.UNIT);
            });
        }
    };
    /**
     * Binder proxy to VoVpnService. It is null until onServiceConnected runs, and every connect,
     * disconnect, cancel and isConnected call goes through it.
     */
    ZaniraVPNProcessIface vpnProcessIface;
    String TAG = "MainActivity";
    boolean onCreated = false;
    /**
     * Makes the Play in-app update check run only on the first onStart of this instance. Later
     * starts only register the install listener again.
     */
    boolean isUpdateShowed = false;
    /**
     * Reset to zero on each connect attempt, result broadcast or cancel, and raised by one two
     * seconds after a successful connection.
     */
    int networkChangeCount = 0;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ad);
        // The editor is taken from the same PREF_VPN file that vpnPref reads a few lines below.
        prefEditor = getSharedPreferences(Constants.PREF_VPN, MODE_PRIVATE).edit();
        userNameText = findViewById(R.id.user_name);
        drawerMenuImg = findViewById(R.id.nav_menu_button);
        navigationDrawer = findViewById(R.id.navigationDrawer);
        connectStatus = findViewById(R.id.connect_status);
        connectImage = findViewById(R.id.connect_image);
        downloadSize = findViewById(R.id.download_size);
        uploadSize = findViewById(R.id.upload_size);
        sessionTime = findViewById(R.id.session_time);
        connect = findViewById(R.id.connect_view);
        validity = findViewById(R.id.validity);
        nativeAdView = findViewById(R.id.unifiedads);
        // This must be set before the DBHelper and the ad loaders below use mainactivity as their
        // Context.
        mainactivity = MainActivity.this;
        dbHelper = new DBHelper(MainActivity.this);
        disconnect = findViewById(R.id.disconnect);
        connect.setOnClickListener(this);
        disconnect.setOnClickListener(this);
        // The Mobile Ads SDK starts initializing here. The completion callback is empty, so the ad
        // loads later in onCreate do not wait for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        vpnPref = getSharedPreferences(Constants.PREF_VPN, MODE_PRIVATE);
        firebaseSubscribeState = vpnPref.getString(Constants.PREF_SUBSCRIBE_FIREBASE, null);
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The topic subscription is only tried when the active network is connected and available.
        // Offline, the state stays null, so the next launch tries again.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected()
                && activeNetwork.isAvailable();
        if (isConnected) {
            if ((firebaseSubscribeState == null) || (firebaseSubscribeState.equals("updated"))) {
                try {
                    // "update_completed" is stored right after the subscribe call is issued,
                    // without waiting for its outcome. If the call throws, the catch skips the
                    // store and the state keeps its old value.
                    FirebaseMessaging.getInstance().subscribeToTopic("zaniraupdate");
                    SharedPreferences.Editor editor = getSharedPreferences(Constants.PREF_VPN, Context.MODE_PRIVATE).edit();
                    editor.putString(Constants.PREF_SUBSCRIBE_FIREBASE, "update_completed");
                    editor.commit();
                    editor.apply();
                } catch (Exception e) {

                }
            }
        }
        // The pin is read into a local string. An empty string means no pin is stored; that skips
        // the whole database lookup, including checkUpdate.
        String pin = dbHelper.getPin();
        // The shared database instance and the update_version reference are kept in Constants, so
        // checkUpdate and getAllowedApps call goOffline on the same instance.
        Constants.FIREBASE_DATABASE = FirebaseDatabase.getInstance();
        Constants.UPDATE_VERSION_REFERENCE = Constants.FIREBASE_DATABASE.getReference("update_version");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        if (!pin.equals("")) {
            // One read of the root chooses the node that holds this pin's allowed-app settings.
            // The child named by the first six characters of the pin is preferred, then the child
            // named by the first three. For the pin "123456789", "123456" is checked first and
            // then "123".
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    boolean isData = false;

                    Log.e("snapshot", "-------------" + snapshot.hasChild(pin.substring(0, 6)) + "-----------------" + snapshot.hasChild(pin.substring(0, 3)));

                    if (snapshot.hasChild(pin.substring(0, 6))) {
                        Constants.ALLOWED_APPS_REFERENCE = FirebaseDatabase.getInstance().getReference(pin.substring(0, 6));
                        getAllowedApps();
                        isData = true;

                    } else if (snapshot.hasChild(pin.substring(0, 3))) {
                        Constants.ALLOWED_APPS_REFERENCE = FirebaseDatabase.getInstance().getReference(pin.substring(0, 3));
                        getAllowedApps();
                        isData = true;
                    }
                    // isData tells checkUpdate whether getAllowedApps has a listener pending. When
                    // it is false, checkUpdate takes the database offline itself.
                    checkUpdate(isData);
                }


                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // If the root read fails, the shared allowed_apps node is read instead, and
                    // checkUpdate receives false.
                    Constants.ALLOWED_APPS_REFERENCE = FirebaseDatabase.getInstance().getReference("allowed_apps");
                    getAllowedApps();
                    checkUpdate(false);
                }
            });

        }


        navigationView = findViewById(R.id.navigation);
        // Each drawer tap closes the drawer first, then passes the item id to navigationMenuClick.
        navigationView.setNavigationItemSelectedListener(menuItem -> {
            navigationDrawer.closeDrawers();
            int id = menuItem.getItemId();
            navigationMenuClick(id);
            return true;
        });
        View headerView = navigationView.getHeaderView(0);
        validityText = headerView.findViewById(R.id.validityTextView);
        if (pin != null) {
            userNameText.setText(pin);
        }

        // Validity is the number of days left as kept by DBHelper. With a stored pin and zero
        // days, the tunnel is disconnected if the service is already bound and the expiry dialog
        // is shown. Otherwise the drawer header shows the number of days.
        int validity = dbHelper.getValidity();
        if (pin != null && !pin.equals("") && validity == 0) {
            try {
                if (Constants.ENABLE_LOGGER) {
                    Log.d("Disconnect ", "Called from Validity Finish");
                }
                if (vpnProcessIface != null) {
                    vpnProcessIface.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            validityFinish();

        } else {
            validityText.setText("Pin expires in " + validity + " days");
        }
        // Each of the two permission prompts keeps appearing on launch until its OK button stores
        // the flag as true. The auto-start prompt appears only where the helper reports that the
        // device has such a setting.
        boolean isAutoStart = PrefUtil.getBooleanPreference(this, "pref_key_app_auto_start", false);
        if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(this) && !isAutoStart) {
            enableAutoStart(this);
        }

        boolean isPowerOptimization = PrefUtil.getBooleanPreference(this, "pref_key_power_optimization", false);
        // The battery-optimization prompt is only offered from API 23, where that settings screen
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPowerOptimization) {
            enablePowerOptimization(this);
        }


        // VpnService.prepare returns an intent only while the user still has to grant VPN consent.
        // If consent was already given, the OK result path runs directly, so onActivityResult
        // starts VoVpnService in both cases once consent exists.
        Intent intent = VpnService.prepare(this);
        Intent serviceIntent = new Intent(this, VoVpnService.class);
        // Binding with BIND_AUTO_CREATE happens before the consent check, so the binder can arrive
        // while the consent screen is open. onServiceConnected then brings the stored connection
        // flag in line with the service.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (intent != null) {
            startActivityForResult(intent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
        onCreated = true;
        // The speed and connection receivers stay registered from here to onDestroy, across
        // pauses, while connectionLengthReceiver follows onResume and onPause. The connectivity
        // receiver is registered without the not-exported flag because CONNECTIVITY_ACTION is sent
        // by the system.
        ContextCompat.registerReceiver(this, internetSpeedReceiver, new IntentFilter(Constants.INTERNET_SPEED_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionReceiver, new IntentFilter(Constants.CONNECTION_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The container must be found before loadAd runs, because the ad callback moves a video ad
        // into it.
        adContainerView = findViewById(R.id.ad_view_container);
        loadAd();
        // The dialog ad is preloaded so that DialogHelper has a filled ad view when the user first
        // taps connect or disconnect.
        loadAdForDialog();


        for (int i = 1; i < 10; i++) {
            System.out.println(VPNHelper.generateRandom(0, 0));
        }
        // Applies the last stored menu visibility at once. getAllowedApps updates it again when
        // the database answers.
        showOrHideAllowedApps();


    }

    /**
     * Attaches a persistent listener to update_version. Each value received is stored as
     * PREF_UPDATE_VER and then checked by update(). A read error still calls update(), so a
     * version stored on an earlier run is still enforced. The database is taken offline here only
     * when isData is false; otherwise getAllowedApps does it.
     */
    private void checkUpdate(boolean isData) {
        Constants.UPDATE_VERSION_REFERENCE.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    if (snapshot.getValue() != null) {
                        // Whole numbers arrive from the database as Long and are narrowed to int
                        // so they can be compared with VERSION_CODE in update().
                        int update = ((Long) snapshot.getValue()).intValue();
                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, update);
                        if (Constants.ENABLE_LOGGER) {
                            Log.i("Available version count", "--->" + update);
                        }
                        update();
                    }
                }
                if (!isData) {
                    Constants.FIREBASE_DATABASE.goOffline();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                databaseError.toException().printStackTrace();
                Log.e("db", "Failed to read value.", databaseError.toException());
                update();
                if (!isData) {
                    Constants.FIREBASE_DATABASE.goOffline();
                }
            }
        });
    }

    /**
     * Uses the stored version rather than a live value, so the last version received is still
     * enforced while offline.
     */
    public void update() {
        int version = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_UPDATE_VER, 0);
        // Any stored version above VERSION_CODE shows a dialog that cannot be cancelled. Both of
        // its buttons finish every activity in the task.
        if (version > BuildConfig.VERSION_CODE) {
            // The dialog uses the static mainactivity as its context, so onCreate must have run
            // before this is called.
            new AlertDialog.Builder(mainactivity)
                    .setTitle("Update Available")
                    .setMessage("Please Update and Continue")

                    // Specifying a listner allows you to take an action before dismissing the dialog.
                    // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {


                            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                            try {
                                // The market: scheme opens the store app. If no activity handles
                                // it, the web URL is opened in a browser instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            // finishAffinity runs after the store has been launched, so the user
                            // leaves this task for the store.
                            finish();
                            finishAffinity();
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            finishAffinity();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }


    }

    /**
     * On the first start only, asks Play Core whether an update is available. A flexible update
     * downloads in the background while the app stays usable, and the finished download is offered
     * through the install snackbar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!isUpdateShowed) {
            isUpdateShowed = true;
            mAppUpdateManager = AppUpdateManagerFactory.create(this);

            mAppUpdateManager.registerListener(installStateUpdatedListener);
            // Create a new request to check for the availability of an in-app update.
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

                // The flow starts only when an update is available and allows the flexible type.
                // An update already downloaded in an earlier session goes straight to the install
                // snackbar.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        // The outcome returns to onActivityResult with RC_APP_UPDATE, where only a
                        // non-OK result is logged.
                        mAppUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                // The current activity making the update request.
                                this,
                                // Include a request code to later monitor this update request.
                                RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate();
                } else {
                    Log.e(TAG, "checkForAppUpdateAvailability: something else");
                }
            });
        } else if (mAppUpdateManager != null) {
            // onStop removed the listener; it is added again so a download that finishes meanwhile
            // still offers the install.
            mAppUpdateManager.registerListener(installStateUpdatedListener);
        }

    }


    /**
     * The snackbar stays up until the user taps Install, which calls completeUpdate to install the
     * downloaded update. The null check covers a tap after the manager is gone.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.navigationDrawer), "New app is ready!", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            if (mAppUpdateManager != null) {
                mAppUpdateManager.completeUpdate();
            }
        });
        snackbar.setActionTextColor(getResources().getColor(R.color.green));
        snackbar.show();
    }

    @Override
    protected void onStop() {
        // The listener is removed on every stop and added again on the next start.
        if (mAppUpdateManager != null) {
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        super.onStop();
    }

    /**
     * DOWNLOADED offers the install, INSTALLED removes this listener, and every other status is
     * only logged.
     */
    InstallStateUpdatedListener installStateUpdatedListener = new
            InstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(InstallState state) {
                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                        popupSnackbarForCompleteUpdate();
                    } else if (state.installStatus() == InstallStatus.INSTALLED) {
                        if (mAppUpdateManager != null) {
                            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
                        }

                    } else {
                        Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
                    }
                }
            };

    /**
     * Listens on the node that ALLOWED_APPS_REFERENCE points to and rebuilds
     * Constants.ALLOWED_APPS_LIST from it, then asks ApkInfoExtractor to sync. A node with
     * children can carry show (menu visibility), add (names appended to the locally stored package
     * names) and remove (names taken out). The shared allowed_apps node is read as a flat list of
     * names. A successful read ends by taking the database offline.
     */
    private void getAllowedApps() {
        final ApkInfoExtractor apkInfoExtractor = new ApkInfoExtractor(getApplicationContext());
        Constants.ALLOWED_APPS_REFERENCE.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Log.i("val -- ", snapshot.getRef().getKey());
                if (snapshot.hasChildren()) {

                    // The list starts empty on each read. The locally stored package names are
                    // loaded only when an add child exists.
                    Constants.ALLOWED_APPS_LIST = new ArrayList<>();
                    if (snapshot.hasChild("show")) {
                        Boolean showAllowedApps = snapshot.child("show").getValue(Boolean.class);
                        Log.i("show", "-------------" + showAllowedApps);
                        // The flag is stored before showOrHideAllowedApps runs, because that
                        // method reads the preference rather than this value.
                        PrefUtil.setBooleanPreference(getApplicationContext(), Constants.PREF_SHOW_ALLOWED_APPS_MENU, showAllowedApps);
                        showOrHideAllowedApps();
                    }

                    if (snapshot.hasChild("add")) {
                        // With local names [a, b], add [c] and remove [a], the list ends as [b,
                        // c].
                        Constants.ALLOWED_APPS_LIST = new AllowedAppsHelper(getApplicationContext()).getAllPackageNames();
                        for (DataSnapshot data : snapshot.child("add").getChildren()) {
                            String packageName = data.getValue(String.class);
                            Constants.ALLOWED_APPS_LIST.add(packageName);

                        }
                    }
                    if (snapshot.hasChild("remove")) {

                        for (DataSnapshot data : snapshot.child("remove").getChildren()) {
                            String packageName = data.getValue(String.class);
                            // List.remove(Object) drops only the first matching entry, so a name
                            // listed twice keeps its other copy.
                            Constants.ALLOWED_APPS_LIST.remove(packageName);

                        }
                    }
                    // For the shared allowed_apps node, each direct child value is taken as a
                    // package name and appended after any add or remove handling.
                    if (snapshot.getRef().getKey().equals("allowed_apps")) {
                        for (DataSnapshot data : snapshot.getChildren()) {
                            String packageName = data.getValue(String.class);
                            Constants.ALLOWED_APPS_LIST.add(packageName);
                        }

                    }

                    if (Constants.ENABLE_LOGGER) {
                        Log.i("allowed Apps", Arrays.toString(new List[]{Constants.ALLOWED_APPS_LIST}));
                    }

                    // The sync runs only after the list is fully built for this read.
                    apkInfoExtractor.syncAllowedApps();
                } else {
                    // A node without children is read as holding the name of another node. The
                    // listener follows it by recursing with that name as the new reference.
                    // The database stays online until that listener has read.
                    Constants.ALLOWED_APPS_REFERENCE = FirebaseDatabase.getInstance().getReference(String.valueOf(snapshot.getValue()));
                    getAllowedApps();
                    return;
                }

                Constants.FIREBASE_DATABASE.goOffline();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                databaseError.toException().printStackTrace();
                Log.e("db", "Failed to read value.", databaseError.toException());
                // A failed read also takes the database offline, so no listener is left waiting
                // online.
                Constants.FIREBASE_DATABASE.goOffline();
            }
        });


    }

    /**
     * The menu item follows the stored flag, which defaults to false (hidden) when it was never
     * stored.
     */
    private void showOrHideAllowedApps() {
        boolean showAllowedApps = PrefUtil.getBooleanPreference(getApplicationContext(), Constants.PREF_SHOW_ALLOWED_APPS_MENU, false);
        navigationView.getMenu().findItem(R.id.nav_allowed_apps).setVisible(showAllowedApps);
    }

    /**
     * On a new thread, revalidates the pin with VPNHelper.validatePinDetails when the pin's last
     * update time is more than 13 whole hours in the past, or more than 45,000,000 ms (12.5 hours)
     * in the future. Before validating, it refreshes the stored NAT value on yet another thread
     * and records the current network type as 0 for data or 1 for Wi-Fi. A result of "5"
     * disconnects and shows the expiry dialog.
     */
    private void checkValidation(final String pin, final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dbHelper == null) {
                        dbHelper = new DBHelper(MainActivity.mainactivity);
                    }
                    long pinSavedTime = dbHelper.getLastupdatedTime();
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - pinSavedTime;
                    // A negative difference means the saved time is ahead of the clock. The size
                    // of that gap is what gets compared, in milliseconds.
                    if (timeDiff < 0) {
                        long time = timeDiff * -1;
                        if (time > 45000000L) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", VPNUtils.getStunPacket());
                                }
                            });
                            thread.start();
                            String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
                            if (networkType.equals(Constants.CONNECTED_TO_DATA)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0);
                            } else if (networkType.equals(Constants.CONNECTED_TO_WIFI)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 1);
                            }
                            // The call blocks, which is why all of this runs off the UI thread.
                            // Any exception ends the thread without a message.
                            String check = VPNHelper.validatePinDetails(pin, context, Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
                            if (check.equals("5")) {
                                try {
                                    if (Constants.ENABLE_LOGGER) {
                                        Log.d("Disconnect ", "Called from Validity Finish");
                                    }
                                    // If this throws, including before the service is bound, the
                                    // exception is swallowed and the expiry dialog still shows.
                                    vpnProcessIface.disconnect();
                                } catch (Exception e) {


                                }
                                // validityFinish builds a dialog, so it is posted back to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validityFinish();

                                    }
                                });

                            }
                        }
                    } else {
                        // Integer division rounds down, so a gap of 13 h 59 min gives 13 and does
                        // not trigger. A revalidation starts at 14 whole hours.
                        long hours = timeDiff / 1000 / 60 / 60;
                        if (hours > 13) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PrefUtil.setStringPreference(getApplicationContext(), "pref_last_nat", VPNUtils.getStunPacket());
                                }
                            });
                            thread.start();
                            String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
                            if (networkType.equals(Constants.CONNECTED_TO_DATA)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0);
                            } else if (networkType.equals(Constants.CONNECTED_TO_WIFI)) {
                                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 1);
                            }
                            String check = VPNHelper.validatePinDetails(pin, context, Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
                            if (check.equals("5")) {
                                try {
                                    if (Constants.ENABLE_LOGGER) {
                                        Log.d("Disconnect ", "Called from Validity Finish");
                                    }
                                    vpnProcessIface.disconnect();
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        validityFinish();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        thread.start();
    }

    TextView downloadSize, uploadSize;

    /**
     * Swaps the connect and disconnect views and enables the connect view again after onClick
     * disabled it. On the way to the disconnected state, it saves the chronometer text as
     * lastSessionDuration before stopping it, so showSummary can still report that duration.
     */
    public void changeScreen(boolean isConnected) {
        connect.setEnabled(true);
        connect.setClickable(true);
        if (isConnected) {

            // Both branches dismiss the progress dialog that showProgress opened for the attempt.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            disconnect.setVisibility(View.VISIBLE);
            connect.setVisibility(View.GONE);
        } else {
            lastSessionDuration = sessionTime.getText().toString();
            sessionTime.stop();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            disconnect.setVisibility(View.GONE);
            connect.setVisibility(View.VISIBLE);
        }
    }


    /**
     * OK opens LoginActivity and finishes this screen. Cancel only closes the dialog and leaves
     * the user here.
     */
    private void validityFinish() {
        new AlertDialog.Builder(mainactivity)
                .setTitle("Expired!")
                .setMessage("Pin validity expired, enter new pin to continue")

                // Specifying a listner allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("OK", (dialog, which) -> {
                    Intent intent = new Intent(mainactivity, LoginActivity.class);
                    startActivity(intent);
                    finish();

                })

                .setNegativeButton("Cancel", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create()
                .show();
    }

    /**
     * This overload is only called for activities that persist across reboots. Here it just logs
     * and defers to the superclass.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i("onsave instance ", "state");
        super.onSaveInstanceState(outState, outPersistentState);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i("onrestore instance ", "state");

    }

    /**
     * Returns the seconds between the stored CONNECTED_TIME and now as a positive number. With
     * CONNECTED_TIME at 1,000,000 ms and now at 1,090,500 ms, (1,000,000 − 1,090,500) / 1000
     * truncates to −90, which becomes 90. When nothing is stored, the default "0" makes the result
     * the seconds since the epoch. A value that does not parse leaves the result at 0.
     */
    public long calculateTime() {
        long timeDiff = 0;
        try {
            if (vpnPref == null) {
                vpnPref = getSharedPreferences(Constants.PREF_VPN, MODE_PRIVATE);
            }
            String storedCurrentTime = vpnPref.getString(Constants.CONNECTED_TIME, "0");


            Date startingTimeFormatNew = new Date(Long.parseLong(storedCurrentTime));

            Date timeFormat = new Date(System.currentTimeMillis());
            timeDiff = (startingTimeFormatNew.getTime() - timeFormat.getTime()) / 1000;

            if (timeDiff < 0) {
                timeDiff = timeDiff * -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeDiff;

    }

    /**
     * Starts from the stored flag and replaces it with the service's live answer when the service
     * is bound, then writes the result back so DBHelper and the service agree. When connected, the
     * chronometer is restored from the stored connect time instead of starting again from zero.
     */
    public void checkIsConnected() {

        isConnected = dbHelper.getConnection();
        if (vpnProcessIface != null) {
            try {
                isConnected = vpnProcessIface.isConnected();
                if (Constants.ENABLE_LOGGER) {
                    Log.d("vpn connected", "is Vpn Connected" + isConnected);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (isConnected) {
            changeScreen(true);
            dbHelper.updateConnection(1);
            sessionTime.setVisibility(View.VISIBLE);
            // setBase takes elapsedRealtime milliseconds. With 90 seconds since connecting, the
            // base becomes elapsedRealtime − 90,000, and the chronometer shows 1:30.
            sessionTime.setBase(SystemClock.elapsedRealtime() - (calculateTime() * 1000));
            sessionTime.start();
            // Only the first connected state in this instance takes the lock.
            callKeyguardMgr();
        } else {
            changeScreen(false);
            dbHelper.updateConnection(0);
            lastSessionDuration = sessionTime.getText().toString();
            sessionTime.setBase(SystemClock.elapsedRealtime());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The disconnected state also clears every notification this app has posted.
            notificationManager.cancelAll();
            sessionTime.stop();
        }
    }


    public void openMenu(View view) {
        navigationDrawer.openDrawer(Gravity.LEFT);
    }

    /**
     * Maps each drawer item id to an action. Ids not listed are ignored.
     */
    public void navigationMenuClick(int id) {


        switch (id) {
            case R.id.nav_account_detail:
                Intent intent = new Intent(MainActivity.mainactivity, AccountsActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_about:
                Intent intentAbout = new Intent(MainActivity.mainactivity, AboutActivity.class);
                startActivity(intentAbout);
                break;
            // Sign out clears the stored flag and opens LoginActivity with from=main. It then sets
            // isSignOut, so that later closed and disconnected broadcasts leave the screen alone,
            // disconnects the tunnel and finishes this activity.
            case R.id.nav_sign_out:


                dbHelper.updateConnection(0);
                Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                intentLogin.putExtra("from", "main");
                startActivity(intentLogin);
                isSignOut = true;
                try {
                    if (Constants.ENABLE_LOGGER) {
                        Log.d("Disconnect ", "Called from Sign Out");
                    }
                    vpnProcessIface.disconnect();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                try {

                    mainactivity.finish();
                } catch (Exception e) {

                }
                break;
            case R.id.nav_exit:
                exit();
                break;
            case R.id.nav_allowed_apps:
                Intent intentAllowedApps = new Intent(getApplicationContext(), AllowedApplicationsActivity.class);
                startActivity(intentAllowedApps);
                break;
            case R.id.nav_settings:
                Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
        }
    }


    /**
     * Receives traffic totals as a size, a unit and a type (download or upload). A label is
     * updated only when the combined "size unit" text differs from the last one, and the bare size
     * is kept in download or upload. The combined strings are also what the disconnect dialog and
     * showSummary show.
     */
    private final BroadcastReceiver connectionLengthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> {
                String connectionLength = intent.getStringExtra(Constants.LENGTH_SIZE);
                String unit = intent.getStringExtra(Constants.LENGTH_UNIT);
                String type = intent.getStringExtra(Constants.SPEED_TYPE);
                if (type.equals(Constants.DOWNLOAD) && (!downloadedSize.equals(connectionLength + " " + unit))) {
                    download = connectionLength;
                    downloadedSize = connectionLength + " " + unit;
                    downloadSize.setText(downloadedSize);
                } else if (type.equals(Constants.UPLOAD) && (!uploadedSize.equals(connectionLength + " " + unit))) {
                    upload = connectionLength;
                    uploadedSize = connectionLength + " " + unit;
                    uploadSize.setText(uploadedSize);
                }
            });
        }
    };

    /**
     * Shown before any traffic broadcast arrives. The values are not reset between sessions, so
     * they keep the last totals until new ones come in.
     */
    String downloadedSize = "0 KB";
    String uploadedSize = "0 KB";
    String upload = "0";
    String download = "0";
    String lastSessionDuration = "0:00";


    /**
     * Sends two session log entries tagged debug/onpause through SessionLogUtils, one for each
     * array resource. Each start is wrapped on its own, so a failure in the first does not stop
     * the second.
     */
    final void sendLog() {
        try {
            SessionLogUtils.sendSessionLog task = new SessionLogUtils.sendSessionLog(getApplicationContext());
            // The task posts in the background; the two tasks run one after the other.
            task.execute("debug", "onpause", String.valueOf(R.array.doh));
        } catch (Exception e) {

        }

        try {
            SessionLogUtils.sendSessionLog task = new SessionLogUtils.sendSessionLog(getApplicationContext());
            // The third argument is the array's resource id turned into decimal text, not the
            // array's contents.
            task.execute("debug", "onpause", String.valueOf(R.array.vpn));
        } catch (Exception e) {

        }
    }

    /**
     * Set only by sign out and never cleared in this instance. While it is true, closed and
     * disconnected broadcasts do not redraw the screen or show the summary.
     */
    boolean isSignOut = false;
    /**
     * Taken from the layout in onCreate and filled by loadAd's callback.
     */
    UnifiedNativeAdView nativeAdView = null;

    /**
     * Registers the traffic receiver for the visible period, revalidates the pin in the background
     * when one is stored, and redraws from the current connection state. Totals broadcast while
     * the activity is paused are not received, so the labels keep their last values until the next
     * broadcast after resuming.
     */
    @Override
    protected void onResume() {
        if (dbHelper == null) {
            dbHelper = new DBHelper(MainActivity.mainactivity);
        }
        try {
            ContextCompat.registerReceiver(this, connectionLengthReceiver, new IntentFilter(Constants.CONNECTION_LENGTH_RECEIVER), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String pin = dbHelper.getPin();
        if (!pin.equals("")) {
            checkValidation(pin, getApplicationContext());
        }
        // This runs even before the service is bound. In that case only the stored flag decides
        // the screen, and onServiceConnected redraws it later.
        checkIsConnected();

        onCreated = false;
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            Log.i("onpause", "onpause");
            // Unregistering throws if the receiver was not registered, for example when
            // registration in onResume failed. That exception is swallowed.
            unregisterReceiver(connectionLengthReceiver);

        } catch (Exception e) {

        }

        super.onPause();

    }


    /**
     * Undoes what onCreate set up: the receivers, the service binding and the keyguard lock. The
     * traffic receiver's unregister is wrapped because onPause has normally removed it already.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(internetSpeedReceiver);
        unregisterReceiver(connectionReceiver);
        try {
            unregisterReceiver(connectionLengthReceiver);
        } catch (Exception e) {

        }
        unregisterReceiver(networkChangeReceiver);
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (keyguardManager != null) {
                // Releases the lock that callKeyguardMgr took on the first connected state. Any
                // failure is only logged.
                keyguardManager.unlock();
            }
        } catch (Exception e) {

            Log.e("exception callend", e.getMessage());
        }

        super.onDestroy();
    }

    /**
     * Connect: with no stored pin, a dialog offers LoginActivity. With a pin, it checks for a
     * network, compares the network type with the last stored one, shows the two loading overlays,
     * disables the connect view and drops a live tunnel if the type changed. It then checks that
     * at least one allowed app is stored before passing control to handleConnection. Disconnect
     * shows the DialogHelper dialog with the dialog ad and traffic totals.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connect_view:
                String pin = dbHelper.getPin();
                if ((pin == null) || (pin.equals(""))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // Set the alert dialog title
                    builder.setTitle("No Pin Available");

                    // Display a message on alert dialog
                    builder.setMessage("Insert Pin to Connect Vpn");

                    // Set a positive button and its click listener on alert dialog
                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                        // The Ok button opens LoginActivity and finishes this screen, so the user
                        // returns here with a new pin.
                        mainactivity.finish();

                    });


                    // Display a negative button on alert dialog
                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });

                    // Display the alert dialog
                    builder.show();
                } else {


                    boolean isNetworkChanged = false;

                    String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
                    // An empty status or "noNetwork" stops here before any overlay is shown, so
                    // the connect view stays enabled.
                    if (networkType.equals("") || networkType.equals("noNetwork")) {
                        showSnackBar("No Internet");
                        return;
                    } else {
                        if (networkType.equals(Constants.CONNECTED_TO_DATA)) {
                            // isNetworkChanged becomes true when the current network type
                            // differs from the last stored one (0 data, 1 Wi-Fi). In that case a
                            // live tunnel is dropped first.
                            isNetworkChanged = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0) != 0;
                        } else if (networkType.equals(Constants.CONNECTED_TO_WIFI)) {
                            isNetworkChanged = PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0) != 1;
                        } else {
                            isNetworkChanged = false;
                        }

                    }


                    // Two overlays are shown: the progress dialog, which cannot be cancelled, and
                    // connectDialog with its own Cancel button.
                    showProgress("Connecting", "Please Wait");
                    showConnectLoading();


                    connect.setEnabled(false);
                    connect.setClickable(false);
                    // isCanceled is cleared so that the result broadcast for this attempt is acted
                    // on. The Cancel button sets it back to true.
                    isCanceled = false;
                    if (isNetworkChanged) {
                        showSnackBar("Network Change Identified");
                        if (dbHelper == null) {
                            dbHelper = new DBHelper(mainactivity);
                        }
                        // The tunnel is dropped only when the stored flag says it is up, and the
                        // flag is cleared even if the disconnect call throws.
                        if (dbHelper.getConnection()) {
                            try {

                                vpnProcessIface.disconnect();
                            } catch (Exception e) {

                            }
                            dbHelper.updateConnection(0);
                        }
                    }


                    // The outer thread only posts back to the UI thread, so the allowed-app lookup
                    // and the branch below run on the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    AllowedAppsHelper allowedAppsHelper = new AllowedAppsHelper(mainactivity);
                                    String[] allowedList = allowedAppsHelper.getAllAllowedPackageList();
                                    if (allowedList.length > 0) {
                                        Thread thread = new Thread(() -> {
                                            // This local is the negation of the stored flag, so
                                            // true means not connected. When true,
                                            // handleConnection(true) validates and connects. When
                                            // the stored flag says connected, the disconnect
                                            // dialog is shown instead.
                                            boolean isConnected = !dbHelper.getConnection();
                                            runOnUiThread(() -> {
                                                if (!isConnected) {
                                                    DialogHelper helper = new DialogHelper();
                                                    helper.showWithAd(mainactivity, dialogAdView, false, downloadedSize, uploadedSize);
                                                } else {


                                                    handleConnection(isConnected);
                                                    // A fresh dialog ad is requested right away so the
                                                    // next dialog has one ready.
                                                    loadAdForDialog();
                                                    isCanceled = false;
                                                }
                                            });
                                        });
                                        thread.start();
                                    } else {
                                        // With no allowed apps stored, the attempt stops. The
                                        // overlay is closed, and changeScreen(false) dismisses the
                                        // progress dialog and enables the connect view again.
                                        if (connectDialog != null) {
                                            connectDialog.dismiss();
                                        }
                                        showSnackBar("No allowed apps available");
                                        changeScreen(false);
                                    }
                                }
                            });
                        }
                    });
                    thread.start();

                }
                break;


            case R.id.disconnect: {


                // The same DialogHelper call used when already connected. It receives the
                // preloaded dialog ad view and the current totals.
                DialogHelper helper = new DialogHelper();
                helper.showWithAd(mainactivity, dialogAdView, false, downloadedSize, uploadedSize);

            }
            break;


        }
    }

    private UnifiedNativeAd nativeAd;

    //load ad for main activity
    public void loadAd() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(mainactivity, BuildConfig.admobUnitId);
                builder.forUnifiedNativeAd(unifiedNativeAd -> {
                    if (nativeAd != null) {
                        nativeAd.destroy();
                    }
                    nativeAd = unifiedNativeAd;

                    AdHelper.populateUnifiedNativeAdView(unifiedNativeAd, nativeAdView);
                });
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();
                builder.withNativeAdOptions(adOptions);
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (MainActivity.this.nativeAd != null) {
                            VideoController vc = MainActivity.this.nativeAd.getVideoController();
                            if (vc.hasVideoContent()) {
                                if (adContainerView != null) {
                                    ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
                                    adContainerView.addView(nativeAdView);
                                }
                                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                                    @Override
                                    public void onVideoEnd() {
                                        super.onVideoEnd();
                                    }
                                });
                            }
                            // The superclass callback runs only when an ad object exists.
                            super.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }

                }).build();
                adLoader.loadAd(new PublisherAdRequest.Builder().build());
            }
        });
        thread.start();
    }

    private UnifiedNativeAd dialogAd;
    UnifiedNativeAdView dialogAdView = null;

    /**
     * Follows the same flow as loadAd, but each ad gets a newly inflated ad_unified_alert view
     * stored in dialogAdView for DialogHelper. For a video ad, that new view is also added to
     * adContainerView.
     */
    public void loadAdForDialog() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                AdLoader.Builder builder = new AdLoader.Builder(mainactivity, BuildConfig.admobUnitId);
                builder.forUnifiedNativeAd(unifiedNativeAd -> {
                    if (dialogAd != null) {
                        dialogAd.destroy();
                    }
                    dialogAd = unifiedNativeAd;
                    // Inflated with no parent, so the dialog can attach the view later. The field
                    // is replaced on each ad, so DialogHelper always receives the latest one.
                    dialogAdView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_alert, null);
                    AdHelper.populateUnifiedNativeAdView(unifiedNativeAd, dialogAdView);
                });
                VideoOptions videoOptions = new VideoOptions.Builder()
                        .setStartMuted(true)
                        .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();
                builder.withNativeAdOptions(adOptions);
                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (dialogAd != null) {
                            VideoController vc = dialogAd.getVideoController();
                            if (vc.hasVideoContent()) {
                                if (adContainerView != null) {

                                    adContainerView.addView(dialogAdView);
                                }
                                vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                                    @Override
                                    public void onVideoEnd() {

                                        super.onVideoEnd();
                                    }
                                });
                            }
                            super.onAdLoaded();

                        }

                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                }).build();
                adLoader.loadAd(new PublisherAdRequest.Builder().build());
            }
        });
        thread.start();
    }


    /**
     * Anchored on the drawer layout so the message appears over the whole screen.
     */
    public void showSnackBar(String message) {
        Snackbar.make(navigationDrawer, message, Snackbar.LENGTH_SHORT).show();
    }

    public void share(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.invitePeopleMSG);
        sendIntent.setType("text/plain");
        // The chooser is titled with the app name and shares the fixed invite text from Constants.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.app_name)));
    }

    /**
     * Any OK result starts VoVpnService. That covers the direct call from onCreate with code 0, a
     * granted consent, and an OK from the update flow. A refused consent leaves the service
     * unstarted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, VoVpnService.class));
        }
        if (requestCode == RC_APP_UPDATE) {
            if (resultCode != RESULT_OK) {
                Log.e(TAG, "onActivityResult: app download failed");
            }
        }

    }

    /**
     * The dialog can only be closed with OK, which opens the device's auto-start screen through
     * AutoStartPermissionHelper and stores the preference so the prompt is not shown again.
     */
    private void enableAutoStart(MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Enable AutoStart")
                .setMessage("Please allow auto start for long running connection to vpn")
                .setCancelable(false).setPositiveButton("Ok", (dialog, which) -> {
            dialog.dismiss();
            AutoStartPermissionHelper.getInstance().getAutoStartPermission(activity);
            PrefUtil.setBooleanPreference(activity, "pref_key_app_auto_start", true);
        })

                .create()
                .show();
    }

    /**
     * OK opens the system battery-optimization list. If no activity handles it, the error is
     * swallowed, and the preference is saved either way.
     */
    private void enablePowerOptimization(MainActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Battery Optimization ")
                .setMessage("Please enable do not optimize battery to get long running vpn connection .")
                .setCancelable(false).setPositiveButton("Ok", (dialog, which) -> {
            dialog.dismiss();

            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                activity.startActivity(intent);
            } catch (Exception e) {

            }
            PrefUtil.setBooleanPreference(activity, "pref_key_power_optimization", true);
        })

                .create()
                .show();
    }

    /**
     * With true, checks for a network, then validates the pin on a worker thread with the VPN
     * request type. Back on the UI thread, "5" shows the expiry dialog, "0" connects through the
     * service unless DBHelper reports zero days left, and any other code reports failure. Every
     * outcome except a connect call closes connectDialog and calls changeScreen(false); after a
     * connect call, connectionReceiver finishes the job. With false, it disconnects.
     */
    public void handleConnection(boolean isConnected) {
        networkChangeCount = 0;
        if (isConnected) {
            String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
            if (networkType.equals("") || networkType.equals("noNetwork")) {
                showSnackBar("No Internet");
                changeScreen(false);
                if (connectDialog != null) {
                    connectDialog.dismiss();
                }
            } else {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            // The pin is read through a new DBHelper on the worker thread, and the
                            // validation call blocks until it returns a code.
                            String code = VPNHelper.validatePinDetails(new DBHelper(getApplicationContext()).getPin(), getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (code.equals("5")) {
                                        validityFinish();
                                        changeScreen(false);
                                        if (connectDialog != null) {
                                            connectDialog.dismiss();
                                        }
                                    } else if (code.equals("0")) {

                                        if (dbHelper.getValidity() == 0) {
                                            changeScreen(false);
                                            if (connectDialog != null) {
                                                connectDialog.dismiss();
                                            }
                                            validityFinish();
                                        } else {
                                            try {

                                                // connect only starts the attempt. Success or
                                                // failure arrives later as a broadcast to
                                                // connectionReceiver, which updates the screen.
                                                vpnProcessIface.connect();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } else {
                                        // This code already runs on the UI thread; the nested post
                                        // only queues the snackbar to run after it.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showSnackBar("Connection Failed, Try aagain");
                                            }
                                        });
                                        if (connectDialog != null) {
                                            connectDialog.dismiss();
                                        }
                                        changeScreen(false);
                                    }

                                }
                            });
                        } catch (Exception e) {

                        }

                    }
                });
                thread.start();
            }
        } else {
            try {
                changeScreen(false);
                if (Constants.ENABLE_LOGGER) {
                    Log.d("Disconnect ", "Called from User Click");
                }
                // The stored flag is cleared after the disconnect call. If the call throws, the
                // flag and the chronometer stay as they were.
                vpnProcessIface.disconnect();
                dbHelper.updateConnection(0);

                if (sessionTime != null) {
                    sessionTime.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On binding, stores the binder proxy, writes the service's live connection state into
     * DBHelper and redraws through checkIsConnected. onServiceDisconnected only logs and leaves
     * vpnProcessIface as it was.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnProcessIface = ZaniraVPNProcessIface.Stub.asInterface(service);

            try {
                boolean  isConnected = vpnProcessIface.isConnected();
                if(dbHelper==null){
                    dbHelper= new DBHelper(getApplicationContext());
                }
                Log.d("service binded","conn"+isConnected);
                // The service's answer replaces the stored flag, so a tunnel that outlived the
                // previous activity is shown as connected.
                dbHelper.updateConnection(isConnected == true ? 1 : 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            checkIsConnected();

            if (Constants.ENABLE_LOGGER) {
                Log.i(TAG, "service process interface connected ");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (Constants.ENABLE_LOGGER) {
                Log.i(TAG, "service process interface disconnected ");
            }
        }
    };

    /**
     * Reacts to system connectivity changes on Wi-Fi and mobile networks. If the type matches
     * PREF_LAST_NETWORK_TYPE, it only fetches and logs a fresh STUN result on a thread. Otherwise
     * it drops a live tunnel, stores a new NAT value and the new type, and re-registers the pin
     * with the reason DOH_REASON_NETWORK_CHANGED.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm =

                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) { // connected to the internet


                if ((activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {


                    // The stored number is compared with ConnectivityManager type constants, where
                    // TYPE_MOBILE is 0 and TYPE_WIFI is 1. Those are the same numbers onClick and
                    // checkValidation write for data and Wi-Fi. So with 0 stored, switching to
                    // Wi-Fi takes the else branch.
                    if (activeNetwork.getType() == PrefUtil.getIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0)) {

                        new Thread(() -> {
                            String newNat = VPNUtils.getStunPacket();

                            String oldNat = PrefUtil.getStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT);
                            if (Constants.ENABLE_LOGGER) {
                                Log.e("Nats", "new Nat  --->" + newNat + " old Nat  --->" + oldNat);
                            }
                            if (oldNat != null) {
                                if (!oldNat.equals("")) {
                                    newNat.equals(oldNat);
                                }
                            }
                        }).start();


                    } else {
                        showSnackBar("Network Change Identified");
                        if (dbHelper == null) {
                            dbHelper = new DBHelper(mainactivity);
                        }
                        if (dbHelper.getConnection()) {
                            try {

                                vpnProcessIface.disconnect();
                            } catch (Exception e) {

                            }
                            dbHelper.updateConnection(0);
                        }
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String newNat = VPNUtils.getStunPacket();
                                PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, newNat);
                            }
                        });
                        thread.start();

                        // The new type is stored right away, so a repeat broadcast for the same
                        // network takes the matching branch.
                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, activeNetwork.getType());
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // This runs on its own thread because the call blocks. Its result
                                // is not used here.
                                VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(), Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_NETWORK_CHANGED);

                            }
                        });
                        th.start();
                    }


                }
            }
        }
    };
    /**
     * The last state worked out by checkIsConnected.
     */
    boolean isConnected = false;
    /**
     * Set by the Cancel button and cleared on each new connect tap. While it is true, result
     * broadcasts only send logs.
     */
    boolean isCanceled = false;

    /**
     * Handles the service's result broadcasts on the UI thread and dismisses connectDialog in
     * every case. Unless the user cancelled, it shows the reason text and acts on the code.
     * Success stores the flag and CONNECTED_TIME and starts the chronometer. Refused and timed out
     * reset the screen and send logs. Closed and disconnected reset the screen unless signing out,
     * and disconnected also shows the summary.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(() -> {
                networkChangeCount = 0;
                String reason = intent.getStringExtra(Constants.REASON);
                // The code is -1 when the broadcast has no code extra.
                int code = intent.getIntExtra(Constants.CODE, -1);
                if (dbHelper == null) {
                    dbHelper = new DBHelper(mainactivity);
                }
                if (!isCanceled) {
                    showSnackBar(reason);
                }

                if (connectDialog != null) {
                    connectDialog.dismiss();
                }

                if (!isCanceled) {
                    if (code == Constants.CONNECTION_SUCCESS) {
                        dbHelper.updateConnection(1);
                        // Stored as epoch milliseconds in text form. calculateTime reads it back
                        // so the chronometer can be restored after the screen is rebuilt.
                        prefEditor.putString(Constants.CONNECTED_TIME, String.valueOf(System.currentTimeMillis()));
                        prefEditor.apply();
                        sessionTime.setVisibility(View.VISIBLE);
                        // The chronometer counts from this moment, which matches the
                        // CONNECTED_TIME just stored.
                        sessionTime.setBase(SystemClock.elapsedRealtime());
                        sessionTime.start();
                        changeScreen(true);
                        new Thread(() -> {
                            try {
                                // The wait runs on its own thread, so the screen stays responsive.
                                Thread.sleep(2000);
                                networkChangeCount++;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }).start();
                        // Takes the lock only on the first success in this instance.
                        callKeyguardMgr();
                    } else if (code == Constants.CONNECTION_REFUSED) {
                        try {

                            // The stored flag is cleared only if disconnect returns normally. Only
                            // RemoteException is caught here.
                            vpnProcessIface.disconnect();
                            dbHelper.updateConnection(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        changeScreen(false);
                        sendLog();
                    } else if (code == Constants.CONNECTION_TIMED_OUT) {
                        // On a timeout, a fresh NAT value and a pin re-registration run on
                        // background threads. The stored network type is refreshed after the
                        // re-registration returns, while the stored flag is cleared right away.
                        try {

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    PrefUtil.setStringPreference(getApplicationContext(), Constants.PREF_LAST_NAT, VPNUtils.getStunPacket());
                                }
                            });
                            thread.start();


                            Thread th = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    VPNHelper.validatePinDetails(dbHelper.getPin(), getApplicationContext(), Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);
                                    String networkType = VPNHelper.checkNetworkStatus(getApplicationContext());
                                    if (networkType.equals(Constants.CONNECTED_TO_DATA)) {
                                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0);
                                    } else if (networkType.equals(Constants.CONNECTED_TO_WIFI)) {
                                        PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 1);
                                    }

                                }
                            });
                            th.start();
                            dbHelper.updateConnection(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        changeScreen(false);
                        sendLog();


                    } else if (code == Constants.CONNECTION_CLOSED) {

                        if (!isSignOut) {
                            changeScreen(false);
                        }
                        sendLog();
                    } else if (code == Constants.CONNECTION_DISCONNECTED) {
                        Log.i("connection ", "Disconnected");
                        Log.d("Disconnected ", "From intenal Broadcast Received on foreground");
                        if (!isSignOut) {
                            changeScreen(false);
                            // Any summary still showing from an earlier disconnect is closed
                            // before a new one is built.
                            if (summaryDialog != null) {
                                summaryDialog.dismiss();
                            }
                            showSummary();
                        }
                        sendLog();

                    } else if (code == 502) {
                        if (!isSignOut) {
                            changeScreen(true);
                            if (connectDialog != null) {
                                connectDialog.dismiss();
                            }
                        }
                    }
                } else {
                    // A cancelled attempt sends logs only. The screen was already reset by the
                    // Cancel button.
                    sendLog();
                }
            });

        }
    };


    /**
     * On yes, unregisters the four receivers, disconnects, unbinds, finishes every activity in the
     * task and kills the process. All of these share the outer try, so an exception from any
     * unregister call skips every later step.
     */
    private void exit() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Do you want to exit ?")

                // Specifying a listner allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    try {
                        unregisterReceiver(internetSpeedReceiver);
                        unregisterReceiver(connectionReceiver);
                        unregisterReceiver(connectionLengthReceiver);
                        unregisterReceiver(networkChangeReceiver);
                        try {
                            if (Constants.ENABLE_LOGGER) {
                                Log.d("Disconnect ", "Called from Exit");
                            }
                            vpnProcessIface.disconnect();
                        } catch (Exception e) {
                            if (Constants.ENABLE_LOGGER) {
                                e.printStackTrace();
                            }
                        }
                        try {

                            unbindService(serviceConnection);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mainactivity.finish();
                        mainactivity.finishAffinity();
                        // Killing the process ends it at once, while the finish calls are still
                        // queued, so onDestroy may not run.
                        Process.killProcess(Process.myPid());

                    } catch (Exception e) {
                        if (Constants.ENABLE_LOGGER) {
                            Log.e("Exeption", e.getMessage());
                        }
                    }
                })

                .create()
                .show();
    }


    /**
     * Each call replaces the field with a new non-cancellable dialog, and changeScreen dismisses
     * only the latest one.
     */
    public void showProgress(String title, String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * Cancel sets isCanceled so the coming result broadcast only sends logs. It then asks the
     * service to cancel, resets the screen and the stored flag, clears notifications and closes
     * the overlay.
     */
    public void showConnectLoading() {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View progressLayout = inflater.inflate(R.layout.connect_loader, null, false);
        Button cancel = progressLayout.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCanceled = true;
                networkChangeCount = 0;
                try {
                    if (Constants.ENABLE_LOGGER) {
                        Log.d("Disconnect ", "Called from User Cancel");
                    }
                    // A RemoteException is logged, and the local reset below still runs.
                    vpnProcessIface.cancel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                networkChangeCount = 0;
                changeScreen(false);
                dbHelper.updateConnection(0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                connectDialog.dismiss();

            }
        });
        connectDialog = new Dialog(mainactivity, R.style.CustomProgressBarTheme);
        connectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparant_50)));
        connectDialog.setContentView(progressLayout);
        // The overlay cannot be closed with Back, so it ends only through Cancel or a result path
        // that dismisses it.
        connectDialog.setCancelable(false);
        connectDialog.show();

    }

    /**
     * Only the first call per instance creates and locks the wrapper and takes the Wi-Fi lock
     * through VPNUtils. Later connections skip it, and onDestroy calls unlock.
     */
    final void callKeyguardMgr() {
        try {
            if (keyguardManager == null) {

                keyguardManager = KeyguardWrapper.getKeyguardManager(mainactivity);
                keyguardManager.lock();
                VPNUtils.wifiLock(mainactivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a summary dialog with the session duration and traffic totals. When the chronometer
     * reads 0:00, the text changeScreen saved in lastSessionDuration is used instead. Any
     * exception, such as a missing view in the layout, is swallowed, and no dialog appears.
     */
    final void showSummary() {

        try {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View summaryLayout = inflater.inflate(R.layout.connection_summary, null, false);
            TextView connectTime = summaryLayout.findViewById(R.id.duration);
            // connectionReceiver calls changeScreen(false) first, which stops the chronometer but
            // does not reset it, so it normally still shows the session length here.
            if (sessionTime.getText().toString().trim().equals("0:00")) {
                connectTime.setText(lastSessionDuration);
            } else {
                connectTime.setText(sessionTime.getText().toString().trim());
            }
            TextView uploadSize = summaryLayout.findViewById(R.id.upload_size);
            TextView downloadSize = summaryLayout.findViewById(R.id.download_size);
            uploadSize.setText("" + uploadedSize);
            downloadSize.setText("" + downloadedSize);
            Log.i("show summary called", "--------" + sessionTime.getText().toString() + "--------" + uploadedSize + "--------" + downloadedSize);
            Button okButton = summaryLayout.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.ok:
                            // cancel closes the summary; summaryDialog still refers to the
                            // finished dialog until the next summary replaces it.
                            summaryDialog.cancel();
                            break;
                    }
                }
            });

            summaryDialog = new Dialog(mainactivity, R.style.CustomProgressBarTheme);

            summaryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparant_50)));
            summaryDialog.setContentView(summaryLayout);

            summaryDialog.show();
        } catch (Exception e) {

        }
    }


}
