/*
 * Opens the app's SQLite database named by DBConfig, creating the normal log and session primary
 * tables on first use and dropping and recreating both when the version changes. Callers must call
 * open() before anything else: it stores the writable database in the public db field, and close()
 * and the insert, delete, update, execSQL and execRawQuery wrappers all work through that field,
 * which stays null until then.
 */
package app.ram.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils extends SQLiteOpenHelper {
    public SQLiteDatabase db;

    public DBUtils(Context context) {
        super(context, DBConfig.DATABASE_NAME, null, DBConfig.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBConfig.NORMAL_LOG);
        db.execSQL(DBConfig.SESSION_PRIMARY_TBL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both fixed tables are rebuilt; the dynamic log tables are left in place.
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_NORMAL_LOG);
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_SESSION_PRIMARY);
        onCreate(db);
    }

    public DBUtils open() throws SQLException {
        // getWritableDatabase first runs onCreate for a new file, or onUpgrade when the stored
        // version differs from DBConfig.DATABASE_VERSION.
        db = this.getWritableDatabase();
        return this;
    }

    @Override
    public void close() {
        db.close();
    }

    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert fails.
        return db.insert(tableName, nullColumnHack, values);
    }

    public int delete(String tableName, String whereClause, String[] args) {
        return db.delete(tableName, whereClause, args);
    }

    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(tableName, values, whereClause, whereArgs);
    }

    public void execSQL(String mSql) {
        db.execSQL(mSql);
    }

    public Cursor execRawQuery(String squery) {
        // No selection arguments are passed, so any values must already be written into squery.
        return db.rawQuery(squery, null);
    }
}
