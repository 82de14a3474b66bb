/*
 * A content provider used for its startup hook: onCreate stores the application context and a
 * DBHelper in static fields. last_session_id is a static slot that KLog's init methods fill. Each
 * of the other overrides returns 0 or null without doing anything.
 */
package app.ram.testlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.ram.testlibrary.DataBase.DBHelper;

public class ZaniraContextProvider extends ContentProvider {

    public static DBHelper dbHelper;
    public static Context appContext;
    /**
     * Empty until a KLog init call sets it, and shared by all KLog instances.
     */
    public static String last_session_id = "";


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DBHelper(getContext());
        appContext = getContext();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
