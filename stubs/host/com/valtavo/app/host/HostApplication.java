// Stand-in for the device's process start: Robolectric (the host) does not create the manifest's
// content providers, so this application creates them, as ActivityThread does, before onCreate.
// The host keeps one JVM for all tests, so the per-process start-up singletons of androidx.startup
// and WorkManager and the app's Wi-Fi lock are cleared first, as a new process would have them.
package com.valtavo.app.host;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import java.lang.reflect.Field;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        try {
            clear(androidx.startup.AppInitializer.class, "sInstance");
            clear(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance");
            clear(androidx.work.impl.WorkManagerImpl.class, "sDelegatedInstance");
            clear(com.valtavo.app.Utility.VPNUtils.class, "wifiLock");
            // Attaches every package provider, even ones a device would start in another
            // android:process.
            for (ProviderInfo info : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                ((ContentProvider) Class.forName(info.name).newInstance()).attachInfo(this, info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
