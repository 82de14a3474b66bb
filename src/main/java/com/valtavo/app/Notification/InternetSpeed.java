/*
 * Converts byte counts over a time span into per-second download and upload speeds, each held as
 * display text with a decimal unit (B, KB, MB, GB, steps of 1000).
 */
package com.valtavo.app.Notification;

import android.content.Context;

import java.util.Locale;

/**
 * Turns byte counts over a time span into per-second download and upload speeds.
 */
public class InternetSpeed {

    public Speed down;
    public Speed up;

    public InternetSpeed(Context context) {
        // Both speeds start as "0" B until calcSpeed runs.
        down = new Speed(0);
        up = new Speed(0);
    }

    /** Sets down and up from the bytes received and sent during timeMs milliseconds. */
    public void calcSpeed(long timeMs, long rxBytes, long txBytes) {
        // Clamps the span to at least 1 ms so zero or negative input cannot divide by zero; e.g. 0
        // ms with 500 bytes counts as 500000 B/s.
        long time = Math.max(timeMs, 1);
        // e.g. 3,000,000 bytes over 2000 ms gives 1,500,000 B/s, shown as "1.5" MB.
        down = new Speed(rxBytes * 1000 / time);
        up = new Speed(txBytes * 1000 / time);
    }

    public static class Speed {
        public String speedValue;
        public String speedUnit;

        Speed(long bytesPerSecond) {
            float value;
            if (bytesPerSecond >= 1000000000) {
                value = bytesPerSecond / 1e9f;
                speedUnit = "GB";
            } else if (bytesPerSecond >= 1000000) {
                value = bytesPerSecond / 1e6f;
                speedUnit = "MB";
            } else if (bytesPerSecond >= 1000) {
                value = bytesPerSecond / 1e3f;
                speedUnit = "KB";
            } else {
                value = bytesPerSecond;
                speedUnit = "B";
            }
            // Values below 100 keep one decimal unless the unit is B; e.g. 45600 B/s shows "45.6"
            // KB, 150000 B/s shows "150" KB.
            speedValue = value < 100 && !speedUnit.equals("B")
                    ? String.format(Locale.US, "%.1f", value) : Integer.toString((int) value);
        }
    }
}
