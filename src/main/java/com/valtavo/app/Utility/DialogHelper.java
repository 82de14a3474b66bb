package com.valtavo.app.Utility;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.valtavo.app.MainActivity;
import com.valtavo.app.R;

public class DialogHelper {

    /**
     * Disconnect dialog with the session's transfer sizes and, when loaded, the native ad. The
     * confirm button calls handleConnection(isConnected) on the activity; cancel only dismisses.
     */
    public void showWithAd(MainActivity activity, UnifiedNativeAdView adView, boolean isConnected,
                           String downloaded, String uploaded) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_disconnect, null, false);
        ((TextView) view.findViewById(R.id.dialog_downloaded)).setText("Downloaded: " + downloaded);
        ((TextView) view.findViewById(R.id.dialog_uploaded)).setText("Uploaded: " + uploaded);
        // With no ad the container stays empty and the dialog shows only the sizes.
        if (adView != null) {
            // The same ad view is reused between dialogs, so it is detached from the old one.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((FrameLayout) view.findViewById(R.id.dialog_ad_container)).addView(adView);
        }
        final Dialog dialog = new Dialog(activity, R.style.CustomProgressBarTheme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.transparant_50)));
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_confirm).setOnClickListener(v -> {
            // isConnected is the value captured when the dialog was shown, not its value at click
            // time. The dialog is dismissed before the connection changes.
            dialog.dismiss();
            activity.handleConnection(isConnected);
        });
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
