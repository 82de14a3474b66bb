/*
 * Handles pin sign-in: the user types or scans a 13-digit pin, a prefix is added, and the pin is
 * checked over the network before MainActivity opens. onCreate fills the pin field from the stored
 * pin, starts a native ad load and schedules background work if the worker preference is false.
 * signIn and the permission callback both show a non-cancelable loading dialog, which holds the
 * loaded ad once, and call validatePinDetails. That method waits, either for the ad video to end
 * or for 4 seconds, then calls validate on a background thread. validate maps the result code to
 * MainActivity or to an alert, and dismisses the loading dialog held in the shared field.
 */
package com.valtavo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.AdHelper;
import com.valtavo.app.Utility.PrefUtil;
import com.valtavo.app.Utility.VPNHelper;
import com.valtavo.app.Utility.VPNUtils;
import com.valtavo.app.codescanner.SmallCaptureActivity;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static handle to the last created instance, used as the Context for scheduling work and for
     * the loading dialog.
     */
    static LoginActivity thisLoginActivity;
    /**
     * Loading dialog made by show(); validate dismisses it whatever the outcome.
     */
    Dialog dialog = null;
    EditText pinEditText;
    TextView version;
    RelativeLayout contentRoot;
    /**
     * Mirrors Constants.PREF_WORKER_STATE at startup; when false, onCreate schedules the worker.
     */
    boolean workStatus=false;
    /**
     * Set the first time show() adds the ad view, and never cleared in this class, so the ad is
     * placed in at most one loading dialog per instance.
     */
    boolean loginClick=false;

    /**
     * Latest loaded native ad, or null if none has loaded; validatePinDetails reads it to decide
     * how long to wait.
     */
    private UnifiedNativeAd nativeAd;
    private static final String SIMPLE_TEMPLATE_ID = "10104090";
    /**
     * Tag passed to VPNUtils.scheduleWork to identify the scheduled work.
     */
    private static final String TAG_MY_WORK = "com.zanira.vpn.vpn_worker";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both assignments come before loadAd and scheduleWork, which run on this instance.
        Constants.context = this;
        thisLoginActivity = this;

        pinEditText = (EditText) findViewById(R.id.username);
        version = findViewById(R.id.versoion);
        contentRoot = findViewById(R.id.content_root);
        loadAd();
        DBHelper dbHelper = new DBHelper(this);
        String registered_pin = dbHelper.getPin();
        // Defaults to false when the preference was never written, so a fresh install schedules
        // the work.
        workStatus = PrefUtil.getBooleanPreference(getApplicationContext(), Constants.PREF_WORKER_STATE, false);
        if (registered_pin != null && !registered_pin.equals("")) {
            // stored pin carries a 3-character prefix
            pinEditText.setText(registered_pin.substring(3));
        }
        // Any failure while scheduling is swallowed, so the screen still opens.
        try {
            if (!workStatus) {
                VPNUtils.scheduleWork(TAG_MY_WORK, thisLoginActivity);
            }
        } catch (Exception e) {

        }

        version.setText(BuildConfig.VERSION_NAME);
    }

    /**
     * Launches the ZXing scanner with SmallCaptureActivity; the scanned text comes back through
     * onActivityResult under the "SCAN_RESULT" extra.
     */
    public void scan(View view) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.setCaptureActivity(SmallCaptureActivity.class);
        integrator.initiateScan();
    }

    /**
     * Requests one native ad; if it fails, nativeAd stays null and validatePinDetails uses the
     * fixed delay.
     */
    public void loadAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, BuildConfig.admobUnitId);

        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // OnUnifiedNativeAdLoadedListener implementation.


                if (nativeAd != null) {
                    // The previous ad is destroyed before its replacement is kept.
                    nativeAd.destroy();
                }

                nativeAd = unifiedNativeAd;

                UnifiedNativeAdView unifiedNativeAdView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);
                // The inflated view is kept in adView so show() can place it inside the loading
                // dialog.
                adView = unifiedNativeAdView;
                AdHelper.populateUnifiedNativeAdView(unifiedNativeAd, unifiedNativeAdView);
            }
        });



        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        }).build();

        adLoader.loadAd(new PublisherAdRequest.Builder().build());
    }

    public static boolean isVideoPlaying=false;
    /**
     * Delays validation on a new thread so the loaded ad can be seen. With a video ad, validation
     * waits for the video end callback; with a non-video ad or no ad, it sleeps 4000 ms and then
     * validates on this same thread.
     */
    private void validatePinDetails(final String pin){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if(nativeAd != null){

                        VideoController vc = nativeAd.getVideoController();

                        if(vc.hasVideoContent()){
                            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                                @Override
                                public void onVideoEnd() {
                                    // Called on the UI thread; validate runs on its own thread,
                                    // as it does after the fixed delay.
                                    new Thread(() -> validate(pin)).start();
                                    super.onVideoEnd();
                                }
                            });
                        }else{
                            try {
                                Thread.sleep(4000);

                            }catch (Exception e){}
                            validate(pin);
                        }
                    }else{
                        try {
                            Thread.sleep(4000);

                        }catch (Exception e){}
                        validate(pin);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Runs off the UI thread, and UI work is posted with runOnUiThread. Example: if the register
     * request returns "0" and the VPN request returns "5", the Expired alert shows. If the
     * register request returns "2", the VPN request is skipped and Invalid Pin shows.
     */
    private void validate(final String pin){
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The STUN result is saved on its own thread, so the pin requests below do not
                    // wait for it.
                    PrefUtil.setStringPreference(getApplicationContext(),"pref_last_nat", VPNUtils.getStunPacket());
                }
            }).start();
            String result;

            String networkStatus = VPNHelper.checkNetworkStatus(getApplicationContext());
            // Stores 0 for mobile data and 1 for Wi-Fi; any other status leaves the last stored
            // value.
            if(networkStatus.equals(Constants.CONNECTED_TO_DATA)){
                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 0);
            }else if(networkStatus.equals(Constants.CONNECTED_TO_WIFI)){
                PrefUtil.setIntegerPreference(getApplicationContext(), Constants.PREF_LAST_NETWORK_TYPE, 1);
            }
            result = VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_REGISTER, Constants.DOH_REASON_USER_RESET);



            // The VPN request is sent only after the register request succeeds, so "0" below means
            // both returned "0".
            if(result.equals("0")){
                result = VPNHelper.validatePinDetails(pin, getApplicationContext(), Constants.DOH_REQUEST_TYPE_VPN, Constants.DOH_REASON_USER_RESET);
            }

            // Codes with no branch here, such as "3", show nothing; the loading dialog is still
            // dismissed.
            if(result.equals("0")){    //connected
                Intent mvpActivity = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(mvpActivity);
                finish();
            }else if(result.equals("1")){   //status inactive
                runOnUiThread(() -> showAlertDialog("Inactive Pin!", "Please contact seller"));
            }else if(result.equals("2")){    //invalid pin
                runOnUiThread(() -> showAlertDialog("Invalid Pin!", "Please enter valid pin"));
            }else if(result.equals("4")){    //invalid connection
                runOnUiThread(() -> showAlertDialog("Unknown Connection!", "Please try after some times"));
            }else if(result.equals("5")){    //expired
                runOnUiThread(() -> showAlertDialog("Expired!", "Pin validity expired, enter new pin to continue"));
            }else if(result.equals("6")){    //in use
                runOnUiThread(() -> showAlertDialog("Pin In use!", "Pin already in use, enter new pin to continue"));
            }else if(result.equals("11")){    //exception while sending request
                runOnUiThread(() -> showAlertDialog("", "Connection Unreachable, Please try again"));
            }else if(result.equals("10")){    //no response received
                runOnUiThread(() -> showAlertDialog("", "Connection Failed, Please try again"));
            }
            // Runs after every result branch, so the loading dialog never stays up once validation
            // returns.
            if(dialog!=null){
                dialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if(dialog!=null){
                dialog.dismiss();
            }
        }
    }
    /**
     * Click handler: stops at no network; without the permission, the request result continues in
     * onRequestPermissionsResult.
     */
    public void signIn(View view) {

        String networkStatus = VPNHelper.checkNetworkStatus(getApplicationContext());
        if (networkStatus.equals("noNetwork")) {
            showSnackBar("No Internet");
            return;
        }
        if (VPNHelper.checkAndRequestPermissions(getApplicationContext(), this)) {

            final String pin = pinEditText.getText().toString().trim();
            // A 13-character pin passes even if it has non-digits; only scanned pins are checked
            // for digits.
            if (pin.equals("") || pin.length()!=13) {
                showSnackBar("Please enter pin details");
            } else {
                show(thisLoginActivity, "loading");
                // The prefix is added here, not in the field, matching onCreate, which strips 3
                // characters from the stored pin.
                validatePinDetails(Constants.Prefix + pin);
            }
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 106 is handled; other codes are ignored.
        if (requestCode == 106) {
            Map<String, Integer> perms = new HashMap<>();
            // READ_PHONE_STATE starts as granted in the map and is overwritten only if it is among
            // the returned permissions. If it is absent, the code treats it as granted.
            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            if (Constants.ENABLE_LOGGER) {
                Log.v("apppermission", "PhoneState  services permission granted" + grantResults.length + " |" + grantResults.toString() + " | " + permissions.toString());
            }
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {


                    final String pin = pinEditText.getText().toString().trim();
                    // Unlike signIn, empty and wrong-length pins get separate messages.
                    if (pin.equals("")) {
                        showSnackBar("Please enter pin details");
                    } else if(pin.length()!=13){
                        showSnackBar("Please enter valid pin details");
                    } else {


                        show(thisLoginActivity, "loading");

                        validatePinDetails(Constants.Prefix + pin);
                    }






                } else {
                    // True when the user denied without choosing never to be asked again; then OK
                    // asks again, else the user is sent to settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        showDialogOK("PhoneState Permission required for this app",
                                (dialog, which) -> {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            VPNHelper.checkAndRequestPermissions(getApplicationContext(), LoginActivity.this);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                });
                    } else {

                        showSnackBar("Go to settings and enable permissions");
                    }
                }
            }
        }
    }
    /**
     * One listener serves both buttons, and it tells them apart by the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(LoginActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }
    UnifiedNativeAdView adView = null;

    /**
     * Builds and shows the loading dialog and stores it in the dialog field. It can't be cancelled
     * by the user, so only validate closes it.
     */
    public Dialog show(Context context, CharSequence message) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.laoder_with_ad, null);

        TextView text = view.findViewById(R.id.cp_title);
        if(message!=null){
            text.setText(message);

        }

        ConstraintLayout bgView = view.findViewById(R.id.cp_bg_view);
        CardView card = view.findViewById(R.id.cp_cardview);
        card.setVisibility(View.VISIBLE);
        bgView.setBackgroundColor(Color.parseColor("#60000000"));
        card.setCardBackgroundColor(Color.parseColor("#70000000"));
        text.setTextColor(Color.WHITE);

        FrameLayout frameLayout = view.findViewById(R.id.frame_adView);

        try {
            if (frameLayout.getParent() != null) {
                frameLayout.removeView(adView);
            }
        }catch (Exception e){}

            // adView is null until an ad has loaded; with no ad, the frame keeps its inflated
            // contents.
            if (adView != null && !loginClick) {
                loginClick = true;
                // The frame is cleared before the ad view is added.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }

        dialog = new Dialog(context, R.style.CustomProgressBarTheme);


        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();

        return dialog;
    }

    /**
     * OK only closes the alert so the user can retry, while Exit finishes this activity and all
     * below it in the task.
     */
    public void showAlertDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(
                LoginActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> {
                    dialog.dismiss();
                })
                .setNegativeButton("Exit", (dialog, which) -> {
                    finish();
                    finishAffinity();
                })
                .create();

        alertDialog.show();
    }
    public void privacyPolicy(View view) {
        Intent privacyIntent = new Intent(getApplicationContext(), PrivacyPolicyActivity.class);
        startActivity(privacyIntent);
    }
    public void showSnackBar(String msg) {
        // Snackbars attach to contentRoot, so they need onCreate to have run.
        Snackbar.make(contentRoot, msg, Snackbar.LENGTH_SHORT).show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("SCAN_RESULT")) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // A scan is accepted only if it is exactly 13 digits. It is put in the field
                // without the prefix, as signIn expects.
                if (extras.get("SCAN_RESULT") != null && extras.get("SCAN_RESULT").toString().matches("[0-9]+") && extras.get("SCAN_RESULT").toString().length() == 13) {
                    pinEditText.setText(extras.get("SCAN_RESULT").toString());
                } else {
                    showSnackBar("Invalid Pin");
                }
            }
        }
    }
}
