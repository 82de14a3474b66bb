/*
 * Base class for all the table helpers. It is an SQLiteOpenHelper that creates the schema from
 * DBConfig and holds a single open database in the db field. Callers must call open() before any
 * wrapper and close() afterwards, because every wrapper forwards directly to db.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBUtils extends SQLiteOpenHelper {
    /**
     * This field is null until open() is called, and it is shared by every method of the instance.
     */
    public SQLiteDatabase db;


    public DBUtils(Context context) {
        super(context, DBConfig.DB_NAME, null, DBConfig.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The default connection row is inserted only after the connection table has been created.
        db.execSQL(DBConfig.TABLE_ALLOWED_APPS_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTION_SQL);
        db.execSQL(DBConfig.TABLE_DETAILS_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTION_DEFAULT_SQL);
        db.execSQL(DBConfig.TABLE_CONNECTIONS_INFORMATION_SQL);
        db.execSQL(DBConfig.TABLE_UDP_DETAILS_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only the udp table is rebuilt; the other tables are created if missing
        db.execSQL("DROP TABLE IF EXISTS " + DBConfig.TABLE_UDP_DETAILS);
        // The create-if-not-exists statements keep the other tables and their data, so only
        // udp_details starts out empty after an upgrade.
        onCreate(db);
    }


    public DBUtils open() throws SQLException {
        // getWritableDatabase creates the database, or upgrades it through onCreate or onUpgrade,
        // when needed.
        db = this.getWritableDatabase();
        return this;

    }


    @Override
    public void close() {
        // Closes only the database held in db. Calling this before open() would dereference a null
        // field.
        db.close();

    }


    public long insert(String tableName, String nullColumnHack,
                       ContentValues values) {
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(tableName, nullColumnHack, values);
    }


    public int delete(String tableName, String whereClause, String[] args) {
        return db.delete(tableName, whereClause, args);
    }


    public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs) {

        return db.update(tableName, values, whereClause, whereArgs);
    }


    public Cursor query(String tableName, String[] columns, String whereClause, String[] whereArgs, String group, String having, String order) {

        return db.query(tableName, columns, whereClause, whereArgs, group, having, order);
    }

    public Cursor query(String tableName, String[] columns) {

        return db.query(tableName, columns,
                null, null, null, null, null);
    }

    public Cursor query(String tableName, String[] columns, String whereClause, String[] whereArgs, String group, String having, String order, String limit) {

        return db.query(tableName, columns, whereClause, whereArgs, group, having, order, limit);
    }
    public Cursor query(boolean distinct,String tableName, String[] columns, String whereClause, String[] whereArgs, String group, String having, String order, String limit) {

        return db.query(distinct,tableName, columns, whereClause, whereArgs, group, having, order, limit);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    public Cursor execRawQuery(String sql) {
        // No bind arguments are passed, so the callers build their SQL from DBConfig's table-name
        // constants.
        return db.rawQuery(sql, null);
    }
}
