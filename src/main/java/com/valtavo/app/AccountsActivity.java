/*
 * Shows the user's account details: a pin and a validity period read from the local database, an
 * expiry date worked out from that period, and the device's id, model and OS release. Copy
 * handlers put the pin or device id on the clipboard and confirm with a snackbar. After the views
 * are filled, onCreate starts a background thread that requests a native ad and binds it into the
 * ad view. The activity keeps the most recent ad in a field so it can destroy a replaced ad and
 * destroy the last one when the screen closes.
 */
package com.valtavo.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Utility.AdHelper;
import com.valtavo.app.Utility.VPNUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AccountsActivity extends AppCompatActivity {

    /**
     * Bound in onCreate; the copy handlers read their current text, so they rely on onCreate
     * having run first.
     */
    TextView pinTextView,expiresTextView,deviceId,deviceModel,osVersion;

    private FrameLayout adContainerView;
  
    LinearLayout rootLayout;


    /**
     * Holds the most recently loaded ad so it can be released when a newer one arrives or when the
     * activity is destroyed.
     */
    private UnifiedNativeAd nativeAd;

    UnifiedNativeAdView nativeAdView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        // The completion callback is empty, so loadAd is called without waiting for initialization
        // to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        rootLayout = findViewById(R.id.accountsRoot);
        pinTextView = findViewById(R.id.pin);
        expiresTextView = findViewById(R.id.expire);
        deviceId = findViewById(R.id.device_id);
        deviceModel = findViewById(R.id.device_model);
        osVersion = findViewById(R.id.os_version);
        nativeAdView = findViewById(R.id.unifiedads);
        DBHelper db = new DBHelper(getApplicationContext());
        String pin = db.getPin();
        // Only a 16-character pin is displayed, with its first three characters dropped, so 16
        // characters become 13; any other length leaves the view's layout text in place.
        if(!pin.equals("") && pin.length()==16){
            pin = pin.substring(3);
            pinTextView.setText(pin);
        }

        Date today = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime (today);
        // Calendar.DATE addition rolls over month and year boundaries, so adding 30 to a date late
        // in a month lands in the next month.
        cal.add(Calendar.DATE, db.getValidity());//minus number would decrement the days
        Date expDate =  cal.getTime();
        // Formats as two-digit day, two-digit month and four-digit year, separated by slashes.
        String dateString = new SimpleDateFormat("dd/MM/yyyy").format(expDate);

        System.out.println(dateString);
        expiresTextView.setText(dateString);
        deviceId.setText(VPNUtils.getAndroidId(getApplicationContext()));
        deviceModel.setText(Build.MODEL);
        osVersion.setText(Build.VERSION.RELEASE);
        loadAd();

    }
    /**
     * Copies what is shown, so after trimming in onCreate it is the 13-character value, not the
     * stored pin.
     */
    public void copyPin(View view){
        copyData(pinTextView.getText().toString());
        showSnackBar("Pin copied to clipboard");
    }

    public void copyDeviceId(View view){
        copyData(deviceId.getText().toString());
        showSnackBar("Device ID copied to clipboard");
    }

    public void copyData(String textToCopy){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is given an empty label; only its text matters here.
        ClipData clip = ClipData.newPlainText("", textToCopy);
        clipboard.setPrimaryClip(clip);

    }

    public void showSnackBar(String message){
        // Anchored on the root layout so the snackbar can find a parent to attach to.
        Snackbar.make(rootLayout,message,Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The loader is built and started on a new thread, using MainActivity.mainactivity rather than
     * this activity as its context.
     */
    public void loadAd(){
        new Thread(new Runnable() {
            @Override public void run() {

                AdLoader.Builder builder = new AdLoader.Builder(MainActivity.mainactivity, BuildConfig.admobUnitId);

                builder.forUnifiedNativeAd(
                        new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                                // The ad being replaced is destroyed before the field is
                                // overwritten, so only one ad stays held at a time.
                                if (nativeAd != null) {
                                    nativeAd.destroy();
                                }
                                nativeAd = unifiedNativeAd;

                                // Fills the layout's native ad view with the loaded ad's assets.
                                AdHelper.populateUnifiedNativeAdView(unifiedNativeAd, nativeAdView);

                            }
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
                        // Nothing happens, not even the superclass call, unless the ad listener
                        // has already stored an ad.
                        if (nativeAd != null) {
                            VideoController vc = nativeAd.getVideoController();

                            // The ad view is added to the container only when the loaded ad
                            // carries video content and this screen has a container.
                            if (vc.hasVideoContent()) {
                                if (adContainerView != null) {
                                    adContainerView.addView(nativeAdView);
                                }



                                // The callback only forwards the video-end event to the default
                                // handler.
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
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The held ad is released before the superclass teardown runs.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

}
