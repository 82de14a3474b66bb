package app.ram.testlibrary;

import android.content.Context;

public class LogFactory {

    /**
     * Output formats of the log reads: JSON objects, or comma-separated name = value pairs.
     */
    public static int TYPE_JSON_FORMAT = 1;
    public static int TYPE_COMMA_SEPERATED = 2;

    /**
     * Every call builds a new KLog with its own DBHelper.
     */
    public static KIbanaLogger getLogger(Context context) {
        return new KLog(context);

    }
}
