/*
 * Declares the logging contract. The five level methods take a tag and free text. The int-id
 * methods name a table by an Android resource id and carry column titles and values. The reads
 * return logs per table, either as one string or as a list.
 */
package app.ram.testlibrary;

import android.content.Context;

import java.util.ArrayList;

public interface KIbanaLogger {

    public void v(String tag, String details);

    public void d(String tag, String details);

    public void i(String tag, String details);

    public void w(String tag, String details);

    public void e(String tag, String details);

    public void init(int id);

    public void init(int id, int f_id);

    public void update(int id, String[] title, String[]value, String where);

    public void update_second(int f_id,int id,String where,String[] title, String[]value);

    public String i(int id, ArrayList<String> values);

    public String e(int id, ArrayList<String> values);

    public String d(int id, ArrayList<String> values);

    public ArrayList<String> getAllErrorLog(int id);

    public String getAllNormalLog(int id);

    public String getAllErrorLog(int id, int f_id);

    public String getAllLog(int id, int f_id);

    public ArrayList<String> getAllLog(int id);

    /**
     * Takes its own Context, so a caller can pass one other than the logger's.
     */
    public String getLastId(String table, String mtype, Context context);


}
