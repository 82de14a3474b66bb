/*
 * Keeps single-row state in three tables: details (ip, key, network, validity, lastUpdated),
 * connection (pin, connected) and udp_details (ip, used). The writers target id 1, either with
 * insert or replace using a fixed id '1' or with an update where id is 1. The readers select the
 * whole table and take only the first row, falling back to a default when the table is empty. Each
 * call opens the database and closes it again before returning.
 */
package com.valtavo.app.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DBHelper extends DBUtils {
	String sQuery;
	public DBHelper(Context context) {
		super(context);
	}

	public int insertConnectionDetails(String ip, String key, String network, int validity,long time) {
		
		// The fixed id '1' makes a second call replace the first row instead of adding a new one.
		// All values are bound as strings, and the column affinity turns numeric text into
		// numbers.
		String sql = "insert or replace into " +DBConfig.TABLE_DETAILS +"(id,ip,key,network,validity,lastUpdated) values " +
				"('1',?,?,?,?,?);";
		Log.e("squery", sql);
		open();
		execSQL(sql, new Object[]{String.valueOf(ip), String.valueOf(key), String.valueOf(network),
				String.valueOf(validity), String.valueOf(time)});
		close();
		return 0;
	}

	public Map<String, String> getConnectionDetails() {
		Map<String, String> details = new HashMap<String, String>();
		sQuery = "select * from " + DBConfig.TABLE_DETAILS;

		open();
		Cursor cursor = execRawQuery(sQuery);
		// Only the first row is read, and an empty table gives an empty map. Only ip and key are
		// copied into it.
		if (cursor.moveToFirst()) {
			
			details.put("ip", cursor.getString(cursor
					.getColumnIndex("ip")));
			details.put("key", cursor.getString(cursor
					.getColumnIndex("key")));
		}

		cursor.close();
		close();
		return details;
	}
	
	public void delete(String tableName) {

		open();
		int res = delete(tableName, null, null);
		System.out.println(res);
		close();

	}
	
	public int getValidity() {
		try{
		sQuery = "select * from " + DBConfig.TABLE_DETAILS;
		int details=0;
		open();
		Cursor cursor = execRawQuery(sQuery);
		// Returns 0 when the table has no row. After any exception the method retries by calling
		// itself.
		if (cursor.moveToFirst()) {
			 details = cursor.getInt(cursor
					.getColumnIndex("validity"));

		}

		cursor.close();
		close();
		return details;
		}catch(Exception e){
			e.printStackTrace();
		}
		return getValidity();
	  }
	
	public String getNetwork() {
		sQuery = "select * from " + DBConfig.TABLE_DETAILS;
		String network = "";
		open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			 network = cursor.getString(cursor
					.getColumnIndex("network"));

		}

		cursor.close();
		close();
		return network;
	}
	
	public String getPin() {
		try{
		sQuery = "select * from " + DBConfig.TABLE_CONNECTION;
		String pin = "";
		open();
		Cursor cursor = execRawQuery(sQuery);
		// Returns "" when the connection table has no row.
		if (cursor.moveToFirst()) {
			 pin = cursor.getString(cursor
					.getColumnIndex("pin"));

		}

		cursor.close();
		close();
		return pin;
		}catch(Exception e){
			e.printStackTrace();
		}
		return getPin();
	}
	
	
	public boolean getConnection() {
		sQuery = "select * from " + DBConfig.TABLE_CONNECTION;
		boolean connection = false;
		try
		{
		open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			 // Connected means the stored value equals exactly 1. The result is false when there
			 // is no row or when any exception is swallowed.
			 connection = cursor.getInt(cursor
					.getColumnIndex("connected")) ==1;

		}

		cursor.close();
		close();
		}catch(Exception e){}
		return connection;
	}
	
	public void updatePin(String pin) {
		ContentValues values = new ContentValues();
		values.put("pin", pin);
		open();
		int update = 0;
		// Only the row with id 1 changes. If that row does not exist, nothing is updated.
		update = update(DBConfig.TABLE_CONNECTION, values, "id=?",
				new String[] { "1"});
		close();
	}
	
	public void updateNetwork(String network) {
		ContentValues values = new ContentValues();
		values.put("network", network);
		open();
		update(DBConfig.TABLE_DETAILS, values, "id=?",
				new String[] { "1"});
		close();
	}
	
	public void updateConnection(int isConnected) {
		try
		{
		ContentValues values = new ContentValues();
		values.put("connected", isConnected);
		open();
		update(DBConfig.TABLE_CONNECTION, values, "id=?",
				new String[] { "1"});
		close();
		}catch(Exception e){e.printStackTrace();}
	}
	
	public String getIpDetails() {
		sQuery = "select * from " + DBConfig.TABLE_DETAILS;
		String ip="";
		open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			 ip = cursor.getString(cursor.getColumnIndex("ip"));

		}

		cursor.close();
		close();
		return ip;
	}
	
	public long getLastupdatedTime() {
		sQuery = "select * from " + DBConfig.TABLE_DETAILS;
		// Stays 0 when there is no row or when the query throws.
		long lastUpdated = 0;
		try
		{
		open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			lastUpdated = cursor.getLong(cursor.getColumnIndex("lastUpdated"));

		}

		cursor.close();
		close();
		}catch(Exception e){}
		return lastUpdated;
	}
	
	public void updatevalidity(String validity) {
		ContentValues values = new ContentValues();
		values.put("validity", validity);
		open();
		int update = 0;
		update = update(DBConfig.TABLE_DETAILS, values, "id=?",
				new String[] { "1"});
		close();
	}
	
	

	public void insertUDPConnectionDetails(String ip, int used) {
		
		// Same single-row replace pattern as insertConnectionDetails, applied to the udp_details
		// table.
		String sql = "insert or replace into " +DBConfig.TABLE_UDP_DETAILS +"(id,ip,used) values " +
				"('1',?,?);";
		Log.e("squery", sql);
		open();
		execSQL(sql, new Object[]{String.valueOf(ip), String.valueOf(used)});
		close();
	}
	
	public void updateUdpUsed(int used) {
		ContentValues values = new ContentValues();
		values.put("used", used);
		open();
		// Has no effect until insertUDPConnectionDetails has created the row with id 1.
		update(DBConfig.TABLE_UDP_DETAILS, values, "id=?",
				new String[] { "1"});
		close();
	}
	
	public Map<String, String> getUdpDetails() {
		Map<String, String> details = new HashMap<String, String>();
		sQuery = "select * from " + DBConfig.TABLE_UDP_DETAILS;

		open();
		Cursor cursor = execRawQuery(sQuery);
		if (cursor.moveToFirst()) {
			
			details.put("ip", cursor.getString(cursor
					.getColumnIndex("ip")));
			// The integer column used is read back as a string, for example "1".
			details.put("used", cursor.getString(cursor
					.getColumnIndex("used")));
		}

		cursor.close();
		close();
		return details;
	}
}
