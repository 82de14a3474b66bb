/*
 * Static typed getters and setters for boolean, int and string values in the app's single private
 * preference file.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtavo.app.Constants;

/**
 * Typed access to the app's preference file Constants.PREF_VPN.
 */
public class PrefUtil {

    private static SharedPreferences getPreferences(Context context) {
        // Android returns the same SharedPreferences instance for a name, so looking it up on
        // every call does not reload the file.
        return context.getSharedPreferences(Constants.PREF_VPN, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        // getBoolean throws ClassCastException when the key holds a value of another type.
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        // apply() writes to disk in the background; readers in the same process see the new value
        // at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntegerPreference(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setIntegerPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /** Returns null when the key is unset. */
    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }
}
