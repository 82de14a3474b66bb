/*
 * Shows each stored allowed app in a list with its icon, its name and an enable switch. On
 * creation the two ApkInfoExtractor calls run first, and only then is the list read from
 * AllowedAppsHelper, so the adapter is built from their result. A switch change updates the row
 * object in memory and the stored enabled text together.
 */
package com.valtavo.app.AllowedApps;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.R;

import java.util.List;

/**
 * Lists the stored allowed apps with a switch each that enables or disables the app.
 */
public class AllowedApplicationsActivity extends AppCompatActivity {
    ApkInfoExtractor apkInfoExtractor;
    AllowedAppsHelper allowedAppsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_apps);
        apkInfoExtractor = new ApkInfoExtractor(this);
        allowedAppsHelper = new AllowedAppsHelper(this);
        // Both calls must come before getAllPackageList below, or the list would be read before
        // they change the stored rows.
        apkInfoExtractor.syncAllowedApps();
        apkInfoExtractor.deleteUninstalledApk();
        ListView listView = findViewById(R.id.allowed_apps_list);
        listView.setAdapter(new AppsAdapter(allowedAppsHelper.getAllPackageList()));
    }

    class AppsAdapter extends ArrayAdapter<AppsListPojo> {

        AppsAdapter(List<AppsListPojo> apps) {
            super(AllowedApplicationsActivity.this, R.layout.item_allowed_app, apps);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView offers no recycled row; otherwise the old row's
            // views are overwritten below.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_allowed_app, parent, false);
            }
            AppsListPojo app = getItem(position);
            String packageName = app.getPackage_name();
            ((ImageView) convertView.findViewById(R.id.app_icon))
                    .setImageDrawable(apkInfoExtractor.getAppIconByPackageName(packageName));
            ((TextView) convertView.findViewById(R.id.app_name)).setText(apkInfoExtractor.getAppName(packageName));
            SwitchCompat appSwitch = convertView.findViewById(R.id.app_switch);
            // The listener is cleared first so a recycled row does not write its old app's state.
            appSwitch.setOnCheckedChangeListener(null);
            // Anything other than the exact text "true", including null, shows as off.
            appSwitch.setChecked("true".equals(app.getEnabled()));
            appSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // String.valueOf gives "true" or "false", the same text format the stored rows
                // use.
                app.setEnabled(String.valueOf(isChecked));
                // The same text is stored under the package name, so the in-memory row and the
                // table agree.
                allowedAppsHelper.updatePackageEnabled(packageName, app.getEnabled());
            });
            return convertView;
        }
    }
}
