/*
 * Implements the logger on a DBHelper and the private log_details SharedPreferences file. A
 * resource id becomes a table name through its resource entry name, and its column titles come
 * from the string array it points to. init(id) starts a new session, creates the table and adds
 * its name to a JSON array under TABLE_NAMES. The list-returning reads later walk that array.
 * Error reads resume from a per-table id kept in preferences, then store the latest session
 * details as the next resume point.
 */
package app.ram.testlibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import app.ram.testlibrary.DataBase.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class KLog implements KIbanaLogger {

    Context context;

    DBHelper dbHelper;

    SharedPreferences sharedPreferences;
    /**
     * Shared editor used by every preference write in this class.
     */
    SharedPreferences.Editor editor;


    /**
     * Opens the DBHelper and the preferences once, and the methods reuse them, except init(id) and
     * getLastId, which build a fresh DBHelper.
     */
    public KLog(Context context) {
        this.context = context;
        this.dbHelper = new DBHelper(context);
        this.sharedPreferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        this.editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();


    }

    /**
     * Each level method stores a row through insertNormalLog, passing the level string from
     * Constants (verbose, debug, info, warn or error) as the first argument.
     */
    @Override
    public void v(String tag, String details) {
        dbHelper.insertNormalLog(Constants.VERBOSE, tag, details);
    }

    @Override
    public void d(String tag, String details) {
        dbHelper.insertNormalLog(Constants.DEBUG, tag, details);
    }

    @Override
    public void i(String tag, String details) {
        dbHelper.insertNormalLog(Constants.INFO, tag, details);
    }

    @Override
    public void w(String tag, String details) {
        dbHelper.insertNormalLog(Constants.WARN, tag, details);
    }

    @Override
    public void e(String tag, String details) {
        dbHelper.insertNormalLog(Constants.ERROR, tag, details);
    }


    /**
     * Order matters: session tables are cut to the session limit (5 unless changed) before the new
     * session id, the current time in milliseconds, is inserted. The last session id is read back
     * into the provider's static field only after that insert.
     */
    @Override
    public void init(int id) {
        //reset session table values
        dbHelper.resetSessionTables(KLogConstants.getSessionLimit());
        //insert latest session id
        dbHelper.insertSessionId(String.valueOf(System.currentTimeMillis()));
        ZaniraContextProvider.last_session_id = dbHelper.getLastSessionId();

        // The table name is the entry name of the resource id, so R.array.orders gives "orders",
        // and its columns are that array's strings.
        String table = context.getResources().getResourceEntryName(id);
        new DBHelper(context).createDynamicTable(table, getTitles(id));
        // Registering the name here is what makes the table visible to getAllErrorLog(int) and
        // getAllLog(int).
        insertTableDetailOnPref(table, Constants.TABLE_NAMES);
    }

    /**
     * Unlike init(id), this starts no new session and registers neither table name in preferences.
     */
    @Override
    public void init(int id, int f_id) {
        ZaniraContextProvider.last_session_id = dbHelper.getLastSessionId();
        String table = context.getResources().getResourceEntryName(id);
        String table_second = context.getResources().getResourceEntryName(f_id);
        dbHelper.createDynamicTable(table, getTitles(id));
        dbHelper.createDynamicTable(table_second, getTitles(f_id));
        dbHelper.convertJsonArrayFromSecondary("test", "6");
    }

    /**
     * Pairs title[i] with value[i], so value must be at least as long as title or the loop throws.
     * where is passed through unchanged as the update condition.
     */
    @Override
    public void update(int id, String[] title, String[] value, String where) {
        String table = context.getResources().getResourceEntryName(id);
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < title.length; i++) {
            contentValues.put(title[i], value[i]);
        }
        dbHelper.updateValues(table, contentValues, where);
    }

    /**
     * Creates the secondary table and registers it under SECONDARY_TABLE_NAMES. It then inserts
     * one row that holds the first table's name in f_tbl_name and the where argument in f_tbl_id,
     * followed by the title/value pairs.
     */
    @Override
    public void update_second(int f_id, int id, String where, String[] title, String[] value) {
        String table = context.getResources().getResourceEntryName(id);
        ArrayList<String> arrayList = getTitles(id);
        dbHelper.createSecondTable(table, arrayList);
        insertTableDetailOnPref(table, Constants.SECONDARY_TABLE_NAMES);
        String table_first = context.getResources().getResourceEntryName(f_id);
        ContentValues contentValues = new ContentValues();
        contentValues.put("f_tbl_name", table_first);
        contentValues.put("f_tbl_id", where);

        for (int i = 0; i < title.length; i++) {
            contentValues.put(title[i], value[i]);
        }
        dbHelper.insertSecondtableValues(table, contentValues);
    }

    /**
     * The row-logging variants return insertDetails' result as a string.
     */
    @Override
    public String i(int id, ArrayList<String> values) {
        return insertDetails(id, values, Constants.INFO);
    }

    @Override
    public String e(int id, ArrayList<String> values) {
        return insertDetails(id, values, Constants.ERROR);
    }

    @Override
    public String d(int id, ArrayList<String> values) {
        return insertDetails(id, values, Constants.DEBUG);
    }

    /**
     * Returns one entry per registered table, in the order the tables were registered. On a JSON
     * or read failure, the tables read so far are still returned.
     */
    @Override
    public ArrayList<String> getAllErrorLog(int id) {
        String table_names = sharedPreferences.getString(Constants.TABLE_NAMES, "");

        ArrayList<String> tabledetails = new ArrayList<>();

        if (table_names != "") {
            try {
                JSONArray jsonArray = new JSONArray(table_names);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // The resume id defaults to "0" when it is absent or stored empty. For
                    // example, a first read of table orders looks up PREF_LAST_INSERT_IDorders and
                    // gets "0".
                    String last_inserted_id = sharedPreferences.getString(Constants.PREF_LAST_INSERT_ID + jsonArray.getString(i), "0");
                    if (last_inserted_id.equals(""))
                        last_inserted_id = "0";
                    tabledetails.add(dbHelper.getAllErrorLogs(jsonArray.getString(i), id, last_inserted_id));
                    // The resume point is replaced right after each table's read, so the next call
                    // passes these session details as its starting id.
                    String last_session = dbHelper.getLastSessionDetails(jsonArray.getString(i));
                    if (editor == null)
                        editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
                    // Each table keeps its own resume id under a key ending in its name.
                    editor.putString(Constants.PREF_LAST_INSERT_ID + jsonArray.getString(i), last_session);
                    editor.apply();

                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        return tabledetails;
    }

    @Override
    public String getAllNormalLog(int id) {
        return dbHelper.getAllNormalLogs(id);
    }

    /**
     * Single-table form with the same resume logic as the list form. The table comes from id, and
     * f_id is passed on to getAllErrorLogs.
     */
    @Override
    public String getAllErrorLog(int id, int f_id) {

        String table_name = context.getResources().getResourceEntryName(id);
        String last_inserted_id = sharedPreferences.getString(Constants.PREF_LAST_INSERT_ID + table_name, "0");
        if (last_inserted_id.equals(""))
            last_inserted_id = "0";
        String tabledetails = dbHelper.getAllErrorLogs(table_name, f_id, last_inserted_id);
        String last_session = dbHelper.getLastSessionDetails(table_name);
        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(Constants.PREF_LAST_INSERT_ID + table_name, last_session);
        editor.apply();
        editor.commit();

        return tabledetails;

    }

    /**
     * Reads the table named by id, then calls EraseAll unless that table is named doh. If EraseAll
     * throws, it is tried once more and a second failure is ignored, and the read result is
     * returned either way.
     */
    @Override
    public String getAllLog(int id, int f_id) {


        String table_name = context.getResources().getResourceEntryName(id);
        String second_table_details = dbHelper.getAllPrimaryLogs(table_name, f_id);
        if (!table_name.equals("doh")) {
            try {
                dbHelper.EraseAll();
            } catch (Exception e) {
                try {
                    dbHelper.EraseAll();
                } catch (Exception ee) {

                }

            }
        }


        return second_table_details;
    }

    /**
     * Reads every registered table. EraseAll then runs after all reads, whether or not the stored
     * JSON parsed, with the same single retry as above.
     */
    @Override
    public ArrayList<String> getAllLog(int id) {

        String table_names = sharedPreferences.getString(Constants.TABLE_NAMES, "");
        ArrayList<String> tabledetails = new ArrayList<>();

        if (table_names != "") {
            try {
                JSONArray jsonArray = new JSONArray(table_names);

                for (int i = 0; i < jsonArray.length(); i++) {
                    tabledetails.add(dbHelper.getAllPrimaryLogs(jsonArray.getString(i), id));


                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                dbHelper.EraseAll();
            } catch (Exception e) {
                try {
                    dbHelper.EraseAll();
                } catch (Exception ee) {

                }

            }
        }
        return tabledetails;
    }

    /**
     * Uses a new DBHelper on the passed context rather than the logger's own.
     */
    @Override
    public String getLastId(String table, String mtype, Context context) {
        return new DBHelper(context).getLastSessionTableId(table, mtype, context);
    }

    /**
     * Calls resetTableValues with the table limit (20 unless changed) before inserting, so the new
     * row is added after the trim. The result is the insert's long return as a string, or "0" if
     * the insert threw.
     */
    public String insertDetails(int id, ArrayList<String> values, String type) {
        //reset table values for every single table
        dbHelper.resetTableValues(KLogConstants.getTableLimit());
        ArrayList<String> arrayList = getTitles(id);
        String table = context.getResources().getResourceEntryName(id);
        long l = 0;
        try {
            l = dbHelper.insert(values, arrayList, table, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(l);
    }

    /**
     * Copies the string array behind the resource id into a mutable list of column titles.
     */
    private ArrayList<String> getTitles(int id) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(id)));
    }

    /**
     * Adds table to the JSON array under pref_key only if it is not already present, so repeated
     * init calls keep one entry per name. A first call stores ["orders"] for table orders.
     */
    private void insertTableDetailOnPref(String table, String pref_key) {
        if (editor == null)
            editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();

        String table_names = sharedPreferences.getString(pref_key, "");
        if (table_names == "") {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(table);
            editor.putString(pref_key, jsonArray.toString());
            editor.apply();
            editor.commit();
        } else {

            try {
                boolean isThere = false;
                JSONArray jsonArray = new JSONArray(table_names);

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.getString(i).equals(table)) {
                        isThere = true;
                    }

                }
                if (!isThere) {
                    jsonArray.put(table);

                    editor.putString(pref_key, jsonArray.toString());
                    editor.apply();
                    editor.commit();

                }

            } catch (Exception e) {
                // A stored value that is not a JSON array is left unchanged.
                e.printStackTrace();
            }


        }
    }
}
