/*
 * Stores log rows in SQLite tables whose names live as JSON arrays in shared preferences, main
 * tables under TABLE_NAMES and linked secondary tables under SECONDARY_TABLE_NAMES. Each main row
 * carries logl and a sid equal to the _id of a session_primary_tbl row, taken from
 * ZaniraContextProvider.last_session_id. Secondary rows point back to a main row through
 * f_tbl_name and f_tbl_id. Export methods turn a cursor into one JSON object or one
 * comma-separated line per row, resolving sid to the session's sid text and attaching linked
 * secondary rows. When a session is trimmed, its secondary rows are erased before its main rows,
 * because they are found through those main rows' _id.
 */
package app.ram.testlibrary.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.ram.testlibrary.Constants;
import app.ram.testlibrary.LogFactory;
import app.ram.testlibrary.ZaniraContextProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHelper extends DBUtils {
    /**
     * Recompiled by each insert call and closed before that call returns, so it is not reused
     * across calls.
     */
    SQLiteStatement insertStmt;
    /**
     * Used to read the shared preferences that list table names, and the resources that list
     * secondary-table fields.
     */
    public Context context;

    public DBHelper(Context c) {
        super(c);
        context = c;
    }

    /**
     * Creates a main log table if absent, with _id, an integer sid, one text column per name in
     * values in order, then logl. For ["a","b","c"] the columns are _id, sid, "a", "b", "c", logl.
     * values must be non-empty: get(0) on an empty list throws, and only SQLException is caught.
     */
    public void createDynamicTable(String tbl, ArrayList<String> values) {
        try {

            String query = "_id integer primary key autoincrement ,";
            query = query + "sid integer,";
            query = query + quoteIdentifier(values.get(0)) + " text,";

            int i = 1;
            for (i = 1; i < values.size() - 1; i++) {
                query = query + quoteIdentifier(values.get(i));
                query = query + " text";
                query = query + ",";
            }
            // After the loop i is the last index, except for a one-element list, where i is 1 and
            // the only name is already in. This adds the last name with the comma that precedes
            // logl.
            if (i < values.size()) {
                query = query + quoteIdentifier(values.get(i)) + " text,";

            }
            query = query + "logl text";

            // IF NOT EXISTS makes a repeat call with the same name a no-op, and an existing table
            // keeps its old columns.
            String stmt = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tbl) + "(" + query + ");";
            open();
            execSQL(stmt);
            close();
        } catch (SQLException e) {
            Log.i("CreateTable Exception ", e.getMessage());
        }

    }

    //setting datas to fileds
    public long insert(ArrayList<String> values, ArrayList<String> titles, String table, String logl) {
        int i = 0;
        // Columns come from titles but bound values from values, so both lists are expected to be
        // the same length and order; titles must be non-empty.
        String query = quoteIdentifier(titles.get(0)) + ",";
        String query2 = "?,";
        for (i = 1; i < titles.size() - 1; i++) {
            query = query + quoteIdentifier(titles.get(i));
            query = query + ",";
            query2 = query2 + "?,";

        }
        // After the loop i points at the last title; for a one-element list i is 1, past
        // the end, and the name already added above is not repeated.
        if (i < titles.size()) {
            query = query + quoteIdentifier(titles.get(i)) + ",";
            query2 = query2 + "?,";
        }
        query = query + "logl,";
        query2 = query2 + "?,";
        query = query + "sid";
        query2 = query2 + "?";
        // For titles ["a","b","c"] and table t this gives insert into
        // "t"("a","b","c",logl,sid)values(?,?,?,?,?).
        String query3 = "insert into " + quoteIdentifier(table) + "(" + query + ")values(" + query2 + ")";

        // SQLiteStatement bind positions start at 1, so values fill positions 1 through
        // values.size().
        int bindposition = 1;
        open();
        insertStmt = db.compileStatement(query3);

        for (i = 0; i < values.size(); i++) {
            insertStmt.bindString(bindposition, values.get(i));
            ++bindposition;
        }

        // logl and sid sit right after the title columns, so their bind positions are fixed at
        // size+1 and size+2. For three columns that is 4 and 5.
        insertStmt.bindString(titles.size() + 1, logl);
        // The sid stored is ZaniraContextProvider.last_session_id. EraseAll sets it to the newest
        // session_primary_tbl _id, which getSessionId maps back to that session's sid text on
        // export.
        insertStmt.bindString(titles.size() + 2, ZaniraContextProvider.last_session_id);

        try {
            // executeInsert returns the new row's ID, or -1 if the insert failed.
            return insertStmt.executeInsert();
        } finally {
            insertStmt.close();
        }
    }

    /**
     * Updates only the row whose _id equals id; args map column names to their new values.
     */
    public void updateValues(String tbl, ContentValues args, String id) {
        open();
        update(tbl, args, "_id=?", new String[]{id});
    }

    /**
     * Writes one normal_log row with _id assigned by autoincrement; that table has no sid column,
     * so no session is recorded.
     */
    public void insertNormalLog(String logLevel, String tag, String log) {
        ContentValues args = new ContentValues();
        args.put("logl", logLevel);
        args.put("tag", tag);
        args.put("msg", log);
        open();
        insert(DBConfig.TABLE_NORMAL_LOG, null, args);
    }

    /**
     * Exports rows of tbl_name with logl 'error' and _id greater than id, so passing the last
     * exported _id yields only newer errors. The result is the empty string when nothing matches
     * or when conversion throws, since that exception is swallowed.
     */
    public String getAllErrorLogs(String tbl_name, int logformats, String id) {
        String selectQuery = "select * from " + quoteIdentifier(tbl_name) + " where _id > ? and logl='error'";
        open();
        Cursor c = db.rawQuery(selectQuery, new String[]{id});
        String logConverted = "";
        try {
            if (c.moveToFirst()) {
                if (logformats == LogFactory.TYPE_COMMA_SEPERATED) {
                    logConverted = cursorToCommaSeperated(c, tbl_name);
                } else {
                    logConverted = cursorToJson(c, tbl_name);
                }
            }
        } catch (Exception ex) {
        }
        c.close();
        return logConverted;

    }

    /**
     * Returns, as text, the _id of the row with the highest _id in table. Returns the empty string
     * when the table is empty or the read throws.
     */
    public String getLastSessionDetails(String table) {
        String selectQuery = "select * from " + quoteIdentifier(table) + " ORDER BY _id DESC LIMIT 1";
        open();
        Cursor cursor = execRawQuery(selectQuery);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {

                    return cursor.getString(cursor
                            .getColumnIndex("_id"));
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    cursor.close();
                }
            }
            // Reached only when moveToFirst found no row, or after getString threw and the finally
            // block ran.
            cursor.close();
        }
        return "";
    }

    /**
     * Exports every row of tbl_name. Passing the table name lets the converters attach linked
     * secondary rows.
     */
    public String getAllPrimaryLogs(String tbl_name, int logformats) {
        String selectQuery = "SELECT * FROM " + quoteIdentifier(tbl_name);
        open();
        Cursor c = execRawQuery(selectQuery);
        String logConverted = "";
        try {
            if (c.moveToFirst()) {
                if (logformats == LogFactory.TYPE_COMMA_SEPERATED) {
                    logConverted = cursorToCommaSeperated(c, tbl_name);
                } else {
                    logConverted = cursorToJson(c, tbl_name);
                }
            }
        } catch (Exception ex) {
        }
        c.close();
        return logConverted;

    }

    /**
     * normal_log has no sid column, and the empty table name passed to the converters skips the
     * secondary-table lookup.
     */
    public String getAllNormalLogs(int logformat) {
        String selectQuery = "SELECT * FROM " + DBConfig.TABLE_NORMAL_LOG;
        open();
        Cursor c = execRawQuery(selectQuery);
        String logConverted = "";
        try {
            if (c.moveToFirst()) {
                if (logformat == LogFactory.TYPE_COMMA_SEPERATED) {
                    logConverted = cursorToCommaSeperated(c, "");
                } else {
                    logConverted = cursorToJson(c, "");
                }
            }
        } catch (Exception ex) {

        }
        c.close();
        return logConverted;

    }

    /**
     * Returns one JSON object per row, joined by newlines, and closes the cursor it is given. Text
     * values are copied, with ver parsed as an int. Integer-typed columns other than sid are left
     * out, and null or real values become the empty string. A row with _id 4, logl "error" and tag
     * NULL yields {"logl":"error","tag":""} plus any sid.
     */
    public String cursorToJson(Cursor cursor, String tbl_name) {
        String log = "";
        // Rewinds, so every row is read wherever the caller left the cursor.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int totalColumn = cursor.getColumnCount();
            JSONObject rowObject = new JSONObject();
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {

                    try {
                        if (cursor.getColumnName(i).equals("sid")) {
                            // sid is written as the text sid of the session stored in this row.
                            rowObject.put(cursor.getColumnName(i), getSessionId(cursor.getString(i)));
                        } else if (cursor.getString(i) != null && cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            if (cursor.getColumnName(i).equals("ver")) {
                                // A ver value that is not a number makes parseInt throw; the catch
                                // logs it and that key is left out of the object.
                                int value = Integer.parseInt(cursor.getString(i));
                                rowObject.put(cursor.getColumnName(i), value);

                            } else {
                                rowObject.put(cursor.getColumnName(i), cursor.getString(i));
                            }
                        } else if (cursor.getType(i) != Cursor.FIELD_TYPE_INTEGER) {
                            rowObject.put(cursor.getColumnName(i), "");
                        }

                    } catch (Exception e) {
                        Log.e("TAG_NAME", e.getMessage());
                    }
                }
            }
            // For a named table, each secondary table listed in preferences is searched for rows
            // that link to this row through f_tbl_name and f_tbl_id.
            if (tbl_name != "") {

                SharedPreferences prefs = context.getSharedPreferences(
                        Constants.PREF_NAME, Context.MODE_PRIVATE);
                String secondaryName = prefs.getString(Constants.SECONDARY_TABLE_NAMES, "");
                if(secondaryName!="") {
                    try {
                        JSONArray jsonArray = new JSONArray(secondaryName);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            String sectables = jsonArray.getString(j);

                            String selectQuery = "SELECT * FROM " + quoteIdentifier(sectables) + " WHERE f_tbl_name = ? AND f_tbl_id = ?";
                            open();
                            // The row's own _id is the link key. An exception here or in
                            // getallSecondaryValue ends the secondary loop for this row only, and
                            // the next row is still converted.
                            Cursor c = db.rawQuery(selectQuery, new String[]{tbl_name,
                                    cursor.getString(cursor.getColumnIndex("_id"))});
                            if (c.getCount() > 0) {
                                JSONArray json_array = getallSecondaryValue(c, sectables);
                                if (json_array.length() > 0) {
                                    // The array is stored as its JSON text, so readers get a
                                    // string value rather than a nested array.
                                    rowObject.put(sectables, json_array.toString());
                                }

                            }
                            c.close();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Rows are separated by a newline, with none before the first row or after the last.
            if (log.equals("")) {
                log = rowObject.toString();
            } else {
                log = log + "\n" + rowObject;
            }
            cursor.moveToNext();
        }
        // The cursor is closed here, so callers must not read from it afterwards.
        cursor.close();
        return log;
    }

    /**
     * Returns one line per row as "name = value ," pairs; as in cursorToJson, sid is resolved
     * from the row's own value.
     */
    public String cursorToCommaSeperated(Cursor cursor, String tbl_name) {
        String log = "";
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int totalColumn = cursor.getColumnCount();
            String rowObject = "";
            for (int i = 0; i < totalColumn; i++) {
                if (cursor.getColumnName(i) != null) {

                    try {
                        // Unlike cursorToJson, null, real and integer-typed columns other than sid
                        // are skipped entirely rather than written as empty strings.
                        if (cursor.getColumnName(i).equals("sid")) {
                            rowObject = rowObject + cursor.getColumnName(i) + " = " + getSessionId(cursor.getString(i)) + " ,";
                        } else if (cursor.getString(i) != null && cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            if (cursor.getColumnName(i).equals("ver")) {
                                int value = Integer.parseInt(cursor.getString(i));
                                rowObject = rowObject + cursor.getColumnName(i) + " = " + value + " ,";

                            } else {
                                rowObject = rowObject + cursor.getColumnName(i) + " = " + cursor.getString(i) + " ,";
                            }
                        }

                    } catch (Exception e) {
                        Log.e("TAG_NAME", e.getMessage());
                    }
                }
            }
            // Drops only the final comma, so "logl = error ,tag = a ," becomes "logl = error ,tag
            // = a ". An empty row string makes substring(0, -1) throw out of this method.
            rowObject = rowObject.substring(0, rowObject.length() - 1);

            //To add secondary table value

            if (tbl_name != "") {

                SharedPreferences prefs = context.getSharedPreferences(
                        Constants.PREF_NAME, Context.MODE_PRIVATE);
                String secondaryName = prefs.getString(Constants.SECONDARY_TABLE_NAMES, "");
                if(secondaryName!="") {
                    try {
                        JSONArray jsonArray = new JSONArray(secondaryName);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            String sectables = jsonArray.getString(j);
                            String selectQuery = "SELECT * FROM " + quoteIdentifier(sectables) + " WHERE f_tbl_name = ? AND f_tbl_id = ?";
                            open();
                            Cursor c = db.rawQuery(selectQuery, new String[]{tbl_name,
                                    cursor.getString(cursor.getColumnIndex("_id"))});
                            if (c.getCount() > 0) {
                                JSONArray json_array = getallSecondaryValue(c, sectables);
                                if (json_array.length() > 0) {
                                    // Appends ",<table>= " followed by the array's JSON text after
                                    // the row's pairs.
                                    rowObject = rowObject + "," + sectables + "=" + " " + json_array;
                                }

                            }
                            c.close();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            if (log.equals("")) {
                log = rowObject;
            } else {
                log = log + "\n" + rowObject;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return log;

    }

    /**
     * Maps a session_primary_tbl _id to that row's sid text. Returns the empty string when no row
     * matches or the read throws. A null id becomes the text "null" and matches no row.
     */
    public String getSessionId(String id) {
        String selectQuery = "select * from session_primary_tbl where _id = ?";
        open();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {

                    return cursor.getString(cursor
                            .getColumnIndex("sid"));
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    cursor.close();
                }
            }
            cursor.close();
        }
        return "";
    }

    /**
     * Creates a secondary table if absent. _id, f_tbl_id and f_tbl_name link each row to a
     * main-table row, followed by one text column per name in values. values must be non-empty, as
     * only SQLException is caught.
     */
    public void createSecondTable(String tbl, ArrayList<String> values) {
        try {
            String query = "_id integer primary key autoincrement ,";
            query = query + "f_tbl_id integer ,";
            query = query + "f_tbl_name text ,";

            query = query + quoteIdentifier(values.get(0)) + " text,";

            int i = 1;
            for (i = 1; i < values.size() - 1; i++) {
                query = query + quoteIdentifier(values.get(i));
                query = query + " text";
                query = query + ",";
            }
            // Adds the last name without a trailing comma. For a one-element list it instead
            // strips the comma left after the first name, so ["a"] ends with "a" text.
            if (i < values.size()) {
                query = query + quoteIdentifier(values.get(i)) + " text";
            } else {
                query = query.substring(0, query.length() - 1);
            }
            String stmt = "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(tbl) + "(" + query + ");";

            open();
            execSQL(stmt);
        } catch (SQLException e) {
            Log.i("CreateTable Exception ", e.getMessage());
        }
    }


    /**
     * args should hold f_tbl_name and f_tbl_id naming the main row, because exports and erases
     * find secondary rows only through those two columns.
     */
    public void insertSecondtableValues(String table, ContentValues args) {
        open();
        insert(table, null, args);
    }

    public String convertJsonArrayFromSecondary(String tbl, String id) {

        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        String secondaryName = prefs.getString(Constants.SECONDARY_TABLE_NAMES, "");
        if (secondaryName != "") {
            try {
                JSONArray jsonArray = new JSONArray(secondaryName);
                for (int j = 0; j < jsonArray.length(); j++) {
                    String selectQuery = "SELECT * FROM " + quoteIdentifier(jsonArray.getString(j)) + " WHERE f_tbl_name = ? AND f_tbl_id = ?";
                    open();
                    db.rawQuery(selectQuery, new String[]{tbl, id}).close();
                    close();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Wraps a name in double quotes and doubles any inner quote, making it an SQLite identifier:
     * my"log becomes "my""log". name must be non-null.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Builds a JSON array from a secondary-table cursor. For each row, it reads every field listed
     * in the string-array resource named after tbl and parses it as a JSON object. A value that is
     * not a JSON object skips that row's remaining fields. An unknown resource name makes
     * getIdentifier return 0, and getStringArray then throws to the caller.
     */
    private JSONArray getallSecondaryValue(Cursor cursor, String tbl) {
        JSONArray json_array = new JSONArray();
        Resources res = context.getResources();
        int valuenames = res.getIdentifier(tbl, "array", context.getPackageName());
        String[] fieldNames = res.getStringArray(valuenames);
        // moveToNext from a fresh cursor's start position also visits the first row, so the cursor
        // must not have been moved before this call.
        while (cursor.moveToNext()) {
            try {

                for (int i = 0; i < fieldNames.length; i++) {
                    json_array.put(new JSONObject(cursor.getString(cursor.getColumnIndex(fieldNames[i]))));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return json_array;
    }

    //Erase All (reseting all tabl vales)
    public void EraseAll() {
        // Empties session_primary_tbl and every table listed under TABLE_NAMES and
        // SECONDARY_TABLE_NAMES, then starts a new session. A failure in open() is ignored, and
        // the deletes still run.
        try {

            open();

        } catch (Exception e) {
        }
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        String names = prefs.getString(Constants.TABLE_NAMES, "");
        delete(DBConfig.TABLE_SESSION_PRIMARY, null, null);
        if (names != "") {
            // Bad JSON in one preference stops deletion for that list only; the other list is
            // still processed.
            try {
                JSONArray jsonArray = new JSONArray(names);
                for (int i = 0; i < jsonArray.length(); i++) {
                    delete(jsonArray.getString(i), null, null);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String secondaryName = prefs.getString(Constants.SECONDARY_TABLE_NAMES, "");
        if (secondaryName != "") {
            try {
                JSONArray jsonArray = new JSONArray(secondaryName);
                Log.e("json arra", "kjbsddhvbv ====" + jsonArray.length());
                for (int l = 0; l < jsonArray.length(); l++) {
                    Log.e("json arra", "-------------------" + l);
                    delete(jsonArray.getString(l), null, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A fresh session row is inserted after the wipe and its _id is made current, so later
        // insert calls tag rows with a session that exists.
        ZaniraContextProvider.dbHelper.insertSessionId(String.valueOf(System.currentTimeMillis()));
        ZaniraContextProvider.last_session_id = ZaniraContextProvider.dbHelper.getLastSessionId();
    }

    //Inserting session id
    public void insertSessionId(String dateTime) {
        // sid holds the given text, which EraseAll passes as the current time in milliseconds.
        ContentValues values = new ContentValues();
        values.put("sid", dateTime);
        values.put("time", System.currentTimeMillis());
        open();
        insert(DBConfig.TABLE_SESSION_PRIMARY, null, values);

    }


    //Get only last session id
    public String getLastSessionId() {
        // Returns the highest session_primary_tbl _id as text, the form insert stores in sid, or
        // the empty string when there are no sessions.
        String selectQuery = "select * from " + DBConfig.TABLE_SESSION_PRIMARY + " ORDER BY _id DESC LIMIT 1";
        open();
        Cursor c = execRawQuery(selectQuery);
        if (c != null) {
            if ((c.moveToFirst())) {
                try {

                    return c.getString(c
                            .getColumnIndex("_id"));
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    c.close();
                }
            }
            c.close();
        }
        return "";
    }

    public String getLastSessionTableId(String table, String mtype, Context context) {
        // Returns the _id of the newest row whose mtype equals the given one, or the empty string.
        String selectQuery = "select * from " + quoteIdentifier(table) + " WHERE mtype = ? ORDER  BY _id DESC LIMIT 1";
        open();
        // mtype is bound as text. table must have an mtype column, or rawQuery throws.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(mtype)});
        if (c != null) {
            if ((c.moveToFirst())) {
                try {

                    return c.getString(c
                            .getColumnIndex("_id"));
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    c.close();
                }
            }
            c.close();
        }
        return "";
    }


    /**
     * When session_primary_tbl holds at least limit rows, removes the cursor's first session
     * together with its rows in every main and secondary table. Only one session goes per call:
     * with limit 5 and 7 sessions, one call leaves 6.
     */
    public void resetSessionTables(int limit) {
        open();
        String selectQuery = "select * from " + DBConfig.TABLE_SESSION_PRIMARY;
        Cursor cursor = execRawQuery(selectQuery);
        if (cursor != null) {
            if (limit <= cursor.getCount()) {
                if (cursor.moveToFirst()) {
                    String primaryId = cursor.getString(cursor.getColumnIndex("_id"));
                    delete(DBConfig.TABLE_SESSION_PRIMARY, "_id=?", new String[]{primaryId});
                    eraseSessionDetail(primaryId);
                }
            }
            cursor.close();
        }
    }

    /**
     * Removes one session's rows from every main table listed under TABLE_NAMES, along with their
     * linked secondary rows.
     */
    public void eraseSessionDetail(String primaryId) {
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        String names = prefs.getString(Constants.TABLE_NAMES, "");
        if (names != "") {
            try {
                JSONArray jsonArray = new JSONArray(names);
                for (int k = 0; k < jsonArray.length(); k++) {
                    // Secondary rows go first because they are found through the main rows' _id,
                    // which the next delete removes.
                    eraseSecondaryTableDetails(primaryId, jsonArray.getString(k));
                    delete(jsonArray.getString(k), "sid=?", new String[]{primaryId});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses db without calling open(), so the caller must have opened it, as resetSessionTables
     * does. Every main row with the given sid has its linked secondary rows deleted.
     */
    public void eraseSecondaryTableDetails(String sid, String primaryTblName) {
        String selectQuery = "SELECT * FROM " + quoteIdentifier(primaryTblName) + " where sid = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sid)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                eraseSecondarySessionDetail(cursor.getString(cursor.getColumnIndex("_id")), primaryTblName);
            }
            cursor.close();
        }

    }

    /**
     * Deletes rows in every secondary table that point at primaryId in primaryTblName. Bad
     * preference JSON stops the remaining deletes.
     */
    private void eraseSecondarySessionDetail(String primaryId, String primaryTblName) {
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        String secondaryName = prefs.getString(Constants.SECONDARY_TABLE_NAMES, "");
        if (secondaryName != "") {
            try {
                JSONArray jsonArray = new JSONArray(secondaryName);
                for (int l = 0; l < jsonArray.length(); l++) {
                    delete(jsonArray.getString(l), "f_tbl_id=? AND f_tbl_name=?", new String[]{primaryId, primaryTblName});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Calls deleteTableOverLimitValues once per session, so each main table loses at most one row
     * per session per call.
     */
    public void resetTableValues(int limit) {
        open();
        String selectQuery = "select * from " + DBConfig.TABLE_SESSION_PRIMARY;
        Cursor cursor = execRawQuery(selectQuery);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                deleteTableOverLimitValues(cursor.getString(cursor.getColumnIndex("_id")), limit);
            }
            cursor.close();
        }
    }

    /**
     * For each main table, if the session owns at least limit rows, deletes the cursor's first
     * such row and then its linked secondary rows. With limit 50 and 52 rows for a session, one
     * call leaves 51. db is used without open(), relying on resetTableValues having opened it.
     */
    public void deleteTableOverLimitValues(String sid, int limit) {
        SharedPreferences prefs = context.getSharedPreferences(
                Constants.PREF_NAME, Context.MODE_PRIVATE);
        String names = prefs.getString(Constants.TABLE_NAMES, "");
        if (names != "") {
            try {
                JSONArray jsonArray = new JSONArray(names);
                for (int k = 0; k < jsonArray.length(); k++) {
                    String selectQuery = "SELECT * FROM " + quoteIdentifier(jsonArray.getString(k)) + " where sid = ?";
                    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(sid)});
                    if (cursor != null) {
                        if (cursor.getCount() >= limit) {
                            if (cursor.moveToFirst()) {
                                String primaryId = cursor.getString(cursor.getColumnIndex("_id"));
                                delete(jsonArray.getString(k), "_id=?", new String[]{primaryId});
                                eraseSecondarySessionDetail(primaryId, jsonArray.getString(k));
                            }
                        }
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
