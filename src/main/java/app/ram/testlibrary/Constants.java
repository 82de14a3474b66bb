package app.ram.testlibrary;

public class Constants {

    /**
     * Prefix of the per-table keys (prefix plus table name) under which the resume point for
     * error-log reads is stored, written from the last session details.
     */
    public static String PREF_LAST_INSERT_ID = "PREF_LAST_INSERT_ID";

    public static String current_session_id = "";

    public static String PREF_NAME = "log_details";

    /**
     * Preference key holding a JSON array of primary table names, kept free of duplicates.
     */
    public static String TABLE_NAMES = "table_names";

    public static String SECONDARY_TABLE_NAMES = "secondary_table_names";

    public static String VERBOSE = "verbose";
    public static String DEBUG = "debug";
    public static String INFO = "info";
    public static String WARN = "warn";
    public static String ERROR = "error";

}
