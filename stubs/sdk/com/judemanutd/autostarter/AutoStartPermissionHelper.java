// Stand-in for the autostarter library: opens a phone maker's auto-start settings screen when one of a
// few known ones is installed.
package com.judemanutd.autostarter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AutoStartPermissionHelper {
    /**
     * Only these four screens are tried, on any device, while the library knows the screens of
     * more makers.
     */
    private static final ComponentName[] SCREENS = {
            new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    };
    private static AutoStartPermissionHelper instance;

    public static synchronized AutoStartPermissionHelper getInstance() {
        if (instance == null) {
            instance = new AutoStartPermissionHelper();
        }
        return instance;
    }

    public boolean isAutoStartPermissionAvailable(Context context) {
        return findScreen(context) != null;
    }

    /** Starts the first auto-start settings screen found; returns whether one was started. */
    public boolean getAutoStartPermission(Context context) {
        Intent intent = findScreen(context);
        if (intent == null) {
            return false;
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return true;
    }

    private Intent findScreen(Context context) {
        for (ComponentName screen : SCREENS) {
            Intent intent = new Intent().setComponent(screen);
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }
}
