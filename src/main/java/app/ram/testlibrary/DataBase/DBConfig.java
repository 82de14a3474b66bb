/*
 * Constants for the SQLite log database: file name, schema version, a list limit, create
 * statements and table names.
 */
package app.ram.testlibrary.DataBase;

public interface DBConfig {
    String DATABASE_NAME = "log.db";
    int DATABASE_VERSION = 8;
    int MAXIMUM_LIST = 50;

    String NORMAL_LOG = "create table normal_log(_id integer primary key autoincrement, " +
            "logl text," +
            "tag text," +
            "msg text)";


    /**
     * insertSessionId fills sid with its argument and time with System.currentTimeMillis().
     */
    String SESSION_PRIMARY_TBL = "create table session_primary_tbl(_id integer primary key autoincrement, " +
            "sid text," +
            "time long)";

    String TABLE_NORMAL_LOG = "normal_log";
    String TABLE_SESSION_DETAILS = "session_details_tbl";
    String TABLE_SESSION_INVITE = "session_invite_tbl";
    String TABLE_SESSION_PRIMARY = "session_primary_tbl";


}
