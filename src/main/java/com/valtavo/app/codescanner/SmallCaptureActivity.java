package com.valtavo.app.codescanner;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen LoginActivity.scan starts (it unlocks orientation, see the manifest entry).
 */
public class SmallCaptureActivity extends CaptureActivity {
}
