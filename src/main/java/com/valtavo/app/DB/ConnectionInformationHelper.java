/*
 * Records connection attempts in the connection_information table. An insert stores the ip, the
 * protocol index and the start time, and publishes the new row id through
 * ServiceConstants.INFORMATION_ID. updateConnectionStatus later stamps the end time and a success
 * flag onto a row chosen by id. getLastConnectionIndex returns the protocol index of the newest
 * row for an ip.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.valtavo.app.Utility.ServiceConstants;

public class ConnectionInformationHelper extends DBUtils {
    String sQuery;

    public ConnectionInformationHelper(Context context) {
        super(context);
    }

    public int insertConnectionInformation(String ip, String protoIndex) {
        ContentValues values = new ContentValues();
        values.put("ip", ip);
        values.put("protoIndex", protoIndex);
        values.put("startTime", System.currentTimeMillis());
        open();
        long newRowId = insert(DBConfig.TABLE_CONNECTIONS_INFORMATION, null,
                values);
        close();
        // SQLiteDatabase.insert returns -1 on failure, and in that case INFORMATION_ID becomes
        // "-1".
        ServiceConstants.INFORMATION_ID = String.valueOf(newRowId);
        return 0;
    }

    public void delete(String tableName) {

        open();
        int res = delete(tableName, null, null);
        System.out.println(res);
        close();

    }

    public void deleteConnections(String ip) {

        open();
        int res = delete(DBConfig.TABLE_CONNECTIONS_INFORMATION,
                "ip=?",
                new String[]{ip});
        System.out.println(res);
        close();

    }

    public String getLastConnectionIndex(String ip) {
        // The ip is bound as a parameter. Ordering by id descending with limit 1 selects the row
        // with the highest id for that ip.
        sQuery = "select * from " + DBConfig.TABLE_CONNECTIONS_INFORMATION + " where ip = ? order by id DESC limit 1";

        // "0" is returned when the ip has no rows.
        String protocolIndex = "0";
        open();
        Cursor cursor = getSQLiteDatabase().rawQuery(sQuery, new String[]{String.valueOf(ip)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                protocolIndex =cursor.getString(cursor
                        .getColumnIndex("protoIndex"));
            }
        }
        cursor.close();
        close();
        return protocolIndex;
    }

    /**
     * The id is passed as text and matched against the integer primary key. isSuccess is stored as
     * given.
     */
    public void updateConnectionStatus(int isSuccess, String id) {
        ContentValues values = new ContentValues();
        values.put("endTime", System.currentTimeMillis());
        values.put("isSuccess",isSuccess);
        open();
        update(DBConfig.TABLE_CONNECTIONS_INFORMATION, values,
                "id=?", new String[]{id});
        close();
    }
}
