package app.ram.testlibrary;

/**
 *
 * Row limit for the log tables and the session tables; change them through the static setters.
 *
 */

public class KLogConstants {

    /**
     * Defaults: 20 rows per log table and 5 sessions; the setters accept any value unchecked.
     */
    private static int tableLimits = 20;
    private static int sessionLimits = 5;

    public static int getSessionLimit(){
        return sessionLimits;
    }

    public static void setSessionLimit(int sessionLimit){
        sessionLimits = sessionLimit;
    }

    public static int getTableLimit(){
        return tableLimits;
    }

    public static void setTableLimit(int tableLimit){
        tableLimits=tableLimit;
    }
}
