// Stand-in for Google Mobile Ads: callbacks of an ad load; the defaults do nothing, as in the SDK.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
