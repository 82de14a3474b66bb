/*
 * Shows two switches, notification priority and lock-screen visibility, each loaded from and saved
 * to a boolean preference that NotificationHelper reads on its next update.
 */
package com.valtavo.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.valtavo.app.Utility.PrefUtil;

/**
 * Notification settings read by NotificationHelper; each switch is saved as soon as it changes.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        bind(findViewById(R.id.switch_notification_priority), Constants.PREF_NOTIFICATION_PRIORITY);
        bind(findViewById(R.id.switch_notification_lock_screen), Constants.PREF_NOTIFICATION_LOCK_SCREEN);
    }

    private void bind(SwitchCompat switchCompat, String key) {
        // The stored value is applied before the listener is attached, so loading it does not
        // write it back; an unset key shows as off.
        switchCompat.setChecked(PrefUtil.getBooleanPreference(this, key, false));
        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) ->
                PrefUtil.setBooleanPreference(this, key, isChecked));
    }
}
