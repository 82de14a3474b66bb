package app.ram.testlibrary;

import android.content.Context;

public class LogFactory {

    /**
     * These format codes are not read anywhere in these files.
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
