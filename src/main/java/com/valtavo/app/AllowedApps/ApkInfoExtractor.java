/*
 * Keeps the allowed_apps table in step with the allow list in Constants.ALLOWED_APPS_LIST and with
 * the apps actually installed, and looks up an app's icon and label through the PackageManager.
 * syncAllowedApps first deletes rows whose package is not on the allow list, then inserts an
 * enabled row for each installed, listed package that has no row yet. deleteUninstalledApk removes
 * enabled rows whose package is no longer installed. All database work goes through the one
 * AllowedAppsHelper built in the constructor, and each helper call opens and closes the database
 * itself.
 */
package com.valtavo.app.AllowedApps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.valtavo.app.Constants;
import com.valtavo.app.DB.AllowedAppsHelper;
import com.valtavo.app.R;

import java.util.ArrayList;
import java.util.List;

public class ApkInfoExtractor {
    Context context;
    AllowedAppsHelper allowedAppsHelper;

    //constructor
    public ApkInfoExtractor(Context context) {
        this.context = context;
        allowedAppsHelper = new AllowedAppsHelper(context);
    }


    //syncs the allowed apps table with the allowed list and the installed applications
    public void syncAllowedApps() {
        // A null or empty allow list skips the whole sync, so the existing rows are left as they
        // are instead of all being deleted.
        if (Constants.ALLOWED_APPS_LIST != null && Constants.ALLOWED_APPS_LIST.size() > 0) {
            PackageManager packageManager = context.getPackageManager();
            List<ApplicationInfo> packageList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            // This snapshot is taken before the deletions below. Rows deleted in the first loop
            // are still in it, but their packages are not on the allow list, so the insert loop
            // never looks them up.
            List<AppsListPojo> dbPackageList = allowedAppsHelper.getAllPackageList();
            for (int i = 0; i < dbPackageList.size(); i++) {
                // Example: the table has rows for "a" and "b" and the allow list is ["a"], so the
                // row for "b" is deleted and the row for "a" is kept.
                if (!isPackagePresentInList(Constants.ALLOWED_APPS_LIST, dbPackageList.get(i).getPackage_name())) {
                    allowedAppsHelper.deleteApps(dbPackageList.get(i).getPackage_name());
                    if (Constants.ENABLE_LOGGER)
                        Log.e("App not in list", dbPackageList.get(i).getPackage_name());
                }
            }
            for (ApplicationInfo packageInfo : packageList) {

                String packageName = packageInfo.packageName;
                if (Constants.ALLOWED_APPS_LIST.contains(packageName)) {
                    // Any existing row blocks the insert, whether it is enabled or not, so a row
                    // stored as disabled stays disabled across syncs.
                    if (!isPackagePresent(dbPackageList, packageName)) {
                        // New rows are stored with enabled set to the string "true", the exact
                        // value that getAllAllowedPackageList filters on.
                        allowedAppsHelper.insertPackageDetail(packageName, "true");
                    }
                }

            }
        }
    }


    //delete apk if it has been uninstalled
    public void deleteUninstalledApk() {
        // Only rows whose enabled value is "true" are checked, so disabled rows for uninstalled
        // apps remain in the table.
        String[] appList = allowedAppsHelper.getAllAllowedPackageList();
        if (appList != null && appList.length > 0) {
            PackageManager pm = context.getPackageManager();
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            // The installed package names are flattened into strings so that contains() can
            // compare them with the stored names. Each lookup is a linear search.
            List<String> installedAppList = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {
                installedAppList.add(packageInfo.packageName);
            }
            for (int i = 0; i < appList.length; i++) {
                if (!installedAppList.contains(appList[i])) {
                    Log.e("delete", "--" + appList[i]);
                    allowedAppsHelper.deleteApps(appList[i]);
                }
            }
        }
    }


    //returns true if package is present
    public boolean isPackagePresent(List<AppsListPojo> apps, String packagename) {
        // Matching is exact and case-sensitive on the package name. The loop stops at the first
        // hit, and an empty list gives false.
        boolean isPresent = false;
        for (AppsListPojo appsListPojo : apps) {
            String mPackageName = appsListPojo.getPackage_name();
            if (mPackageName.equals(packagename)) {
                isPresent = true;
                break;
            }
        }

        return isPresent;
    }


    //returns true if package is present
    public boolean isPackagePresentInList(List<String> apps, String packageName) {
        boolean isPresent = false;
        for (String app : apps) {
            if (app.equals(packageName)) {
                isPresent = true;
                break;
            }
        }

        return isPresent;
    }


    //returns true if package is present
    public boolean isInstalledPackagePresent(List<String> apps, String packageName) {
        boolean isPresent = false;
        for (String app : apps) {
            if (app.equals(packageName)) {
                isPresent = true;
                break;
            }
        }

        return isPresent;
    }


    //check if it is a system package
    public boolean isSystemPackage(ResolveInfo resolveInfo) {
        // Returns true when the FLAG_SYSTEM bit is set in the flags of the application that owns
        // the resolved activity.
        return ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    //to get application icon by package name
    public Drawable getAppIconByPackageName(String packageName) {
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package cannot be found, the app's own launcher icon is returned instead,
            // so callers always get a drawable.
            icon = ContextCompat.getDrawable(context, R.mipmap.ic_launcher);
        }
        return icon;
    }

    //to get application name by package name
    public String getAppName(String packageName) {
        // This stays "" when the package is not found, and that empty string is what gets
        // returned.
        String appName = "";
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo app;
        try {
            app = packageManager.getApplicationInfo(packageName, 0);
            if (app != null) {
                appName = (String) packageManager.getApplicationLabel(app);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }
}
