/*
 * Holds the database name, the version and the CREATE statements that DBUtils.onCreate runs. The
 * table-name constants are shared with the helper classes, which build their queries from them.
 */
package com.valtavo.app.DB;

public class DBConfig {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds only
	 * udp_details.
	 */
	public static final int DB_VERSION = 14;
	public static String DB_NAME = "vpn_android";
	public static String TABLE_DETAILS = "details";
	/**
	 * The details table is used as a single row with id 1, which DBHelper writes with insert or
	 * replace.
	 */
	public static String TABLE_DETAILS_SQL = "create table if not exists `"
			+ TABLE_DETAILS + "` (" + "id" + " integer primary key," + "ip"
			+ " text," + "key" + " text, " + "network" + " text, "+"validity" + " integer,"+"lastUpdated" + " long);";

	public static String TABLE_CONNECTION = "connection";
	public static String TABLE_CONNECTION_SQL = "create table if not exists `"
			+ TABLE_CONNECTION + "` (" + "id" + " integer primary key autoincrement, "
			+ "pin" + " text," + "connected" +" integer NOT NULL default 0);";
	
	/**
	 * Seeds the connection table with an empty pin. In an empty table this first insert gets id 1,
	 * the row that DBHelper updates by id.
	 */
	public static String TABLE_CONNECTION_DEFAULT_SQL = "insert into '"
			+ TABLE_CONNECTION + "' (pin) values('')";
	public static String TABLE_ALLOWED_APPS = "allowed_apps";
	public static String TABLE_ALLOWED_APPS_SQL = "create table if not exists `"
			+ TABLE_ALLOWED_APPS + "` (" + "id" + " integer primary key autoincrement, "
			+ "package_name" + " text," + "enabled" +" text);";

	public static String TABLE_CONNECTIONS_INFORMATION = "connection_information";
	/**
	 * The id is an integer primary key without autoincrement, and ConnectionInformationHelper
	 * reads it back as the attempt's identifier.
	 */
	public static String TABLE_CONNECTIONS_INFORMATION_SQL = "create table if not exists `"
			+ TABLE_CONNECTIONS_INFORMATION + "` (" + "id" + " integer primary key,"
			+ "ip" + " text," + "protoIndex" +" text, "
			+ "startTime" + " long, "+"endTime" + " long,"
			+ "isSuccess" +" integer );";
	
	
	public static String TABLE_UDP_DETAILS = "udp_details";
	public static String TABLE_UDP_DETAILS_SQL = "create table if not exists `"
			+ TABLE_UDP_DETAILS + "` (" + "id" + " integer primary key,"
			+ "ip" + " text," + "used" +" integer);";

}
