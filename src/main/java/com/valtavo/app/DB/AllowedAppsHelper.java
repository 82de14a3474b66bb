/*
 * Reads and writes the allowed_apps table, in which each row pairs a package name with an enabled
 * flag stored as text. Every method opens the shared database, runs one insert, delete, update or
 * query, and closes it again. The read methods build a fresh list or array on each call, so
 * callers get a snapshot that later writes do not change.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valtavo.app.AllowedApps.AppsListPojo;

import java.util.ArrayList;
import java.util.List;

public class AllowedAppsHelper extends DBUtils {
    /**
     * This field is overwritten by each read method before it runs its query.
     */
    String sQuery;


    //constructor
    public AllowedAppsHelper(Context context) {
        super(context);
    }


    //insert apk package info
    public int insertPackageDetail(String packageName, String isEnabled) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("enabled", isEnabled);
        // open() must come first because insert() works through the db field that open() sets.
        open();
        insert(DBConfig.TABLE_ALLOWED_APPS, null, values);
        close();
        // Always returns 0. The row id that insert() produces is discarded.
        return 0;
    }


    //delete all rows of the given table
    public void delete(String tableName) {
        open();
        int res = delete(tableName, null, null);
        System.out.println(res);
        close();
    }

    //delete single app content
    public void deleteApps(String app) {
        open();
        // Deletes every row with this package name, so any duplicate rows for the package are
        // removed together.
        int res = delete(DBConfig.TABLE_ALLOWED_APPS, "package_name=?", new String[]{app});
        System.out.println(res);
        close();
    }


    //get all allowed apps including disabled apps
    public List<AppsListPojo> getAllPackageList() {
        List<AppsListPojo> packageDetailPojoList = new ArrayList<AppsListPojo>();
        // Returns all rows, including disabled ones, sorted by package name in ascending order.
        sQuery = "select * from " + DBConfig.TABLE_ALLOWED_APPS + " order by " + "package_name" + " ASC";
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AppsListPojo packageDetailPojo = new AppsListPojo();
                packageDetailPojo.setPackage_name(cursor.getString(cursor
                        .getColumnIndex("package_name")));
                packageDetailPojo.setEnabled(cursor.getString(cursor
                        .getColumnIndex("enabled")));
                packageDetailPojoList.add(packageDetailPojo);
            }
        }
        cursor.close();
        close();
        return packageDetailPojoList;
    }


    //update allowed apps table
    public void updatePackageEnabled(String packageName, String isEnabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", isEnabled);
        open();
        update(DBConfig.TABLE_ALLOWED_APPS, values, "package_name=?",
                new String[]{packageName});
        close();
    }


    //get all allowed apps excluding disabled apps
    public String[] getAllAllowedPackageList() {
        // Matches only rows whose enabled text is exactly 'true'.
        sQuery = "select * from " + DBConfig.TABLE_ALLOWED_APPS + " where enabled='true'";
        int i = 0;
        String[] packageNames = new String[0];
        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor != null) {
            // The array is sized to the row count before it is filled, with i as the write index.
            // When there are no rows the result is an empty array.
            packageNames = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                packageNames[i] = cursor.getString(cursor
                        .getColumnIndex("package_name"));
                i++;
            }
        }
        cursor.close();
        close();
        return packageNames;
    }

    /**
     * Returns the package names of every row regardless of the enabled flag. There is no ORDER BY,
     * so SQL gives no guaranteed order.
     */
    public List<String> getAllPackageNames() {
        List<String> packageNames = new ArrayList<String>();
        sQuery = "select * from " + DBConfig.TABLE_ALLOWED_APPS;

        open();
        Cursor cursor = execRawQuery(sQuery);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                packageNames.add(cursor.getString(cursor
                        .getColumnIndex("package_name")));
            }
        }
        cursor.close();
        close();
        return packageNames;
    }
}
