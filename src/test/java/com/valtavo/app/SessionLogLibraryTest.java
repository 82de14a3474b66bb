/*
 * Exercises the session-log library against the app's vpn and doh table definitions, given as the
 * array resources R.array.vpn and R.array.doh. init starts a session, and each logging call stores
 * a row tagged with that session and its level. The read methods return rows one per line, either
 * as JSON or as "key = value" pairs. The tests cover trimming by session and row limits, row
 * updates with nested secondary rows, reads that erase versus reads that keep, and error reads
 * that resume after the last row they returned.
 */
package com.valtavo.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import app.ram.testlibrary.KIbanaLogger;
import app.ram.testlibrary.KLogConstants;
import app.ram.testlibrary.LogFactory;
import app.ram.testlibrary.ZaniraContextProvider;
import app.ram.testlibrary.DataBase.DBHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The session-log library (app.ram.testlibrary) on the app's two tables, vpn and doh. */
@RunWith(RobolectricTestRunner.class)
public class SessionLogLibraryTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final KIbanaLogger log = LogFactory.getLogger(app);

    @After
    public void defaultLimits() {
        KLogConstants.setSessionLimit(5);
        KLogConstants.setTableLimit(20);
    }

    private static ArrayList<String> row(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * The expected comma line of a vpn row logged with pin p, server s and network n, where sid is
     * the stored form of the session id.
     */
    private String vpnLine(String sessionId, String details, String level) {
        return "sid = " + new DBHelper(app).getSessionId(sessionId) + " ,pin = p ,details = " + details
                + " ,server = s ,network = n ,logl = " + level + " ";
    }

    @Test
    public void normalLogKeepsEveryLevelInJsonAndCommaForm() throws Exception {
        log.v("t", "m0");
        log.d("t", "m1");
        log.i("t", "m2");
        log.w("t", "m3");
        log.e("t", "m4");
        String[] levels = {"verbose", "debug", "info", "warn", "error"};
        String[] json = log.getAllNormalLog(LogFactory.TYPE_JSON_FORMAT).split("\n");
        String[] comma = log.getAllNormalLog(LogFactory.TYPE_COMMA_SEPERATED).split("\n");
        // Each format gives one line per call, in the order the entries were logged.
        assertEquals(5, json.length);
        for (int i = 0; i < 5; i++) {
            JSONObject o = new JSONObject(json[i]);
            assertEquals(levels[i] + " t m" + i, o.getString("logl") + " " + o.getString("tag") + " " + o.getString("msg"));
            // Each comma-form field ends in " ," except the last, which ends in a space.
            assertEquals("logl = " + levels[i] + " ,tag = t ,msg = m" + i + " ", comma[i]);
        }
    }

    @Test
    public void rowsAreTaggedWithSessionAndLevelAndTrimmedAtTheLimits() {
        // At most two sessions are kept, and at most three rows in a session.
        KLogConstants.setSessionLimit(2);
        KLogConstants.setTableLimit(3);
        log.init(R.array.vpn);
        String first = ZaniraContextProvider.last_session_id;
        // The first row's id is "1".
        assertEquals("1", log.i(R.array.vpn, row("p", "a1", "s", "n")));
        log.init(R.array.vpn);
        String second = ZaniraContextProvider.last_session_id;
        assertNotEquals(first, second);
        log.i(R.array.vpn, row("p", "b1", "s", "n"));
        log.e(R.array.vpn, row("p", "b2", "s", "n"));
        log.d(R.array.vpn, row("p", "b3", "s", "n"));
        // the fourth row of a session drops its oldest one
        assertEquals("5", log.i(R.array.vpn, row("p", "b4", "s", "n")));
        // the third session drops the first with its rows
        log.init(R.array.vpn);
        // The first session's id no longer resolves to a stored sid.
        assertEquals("", new DBHelper(app).getSessionId(first));
        // Only the second session's three newest rows remain; the third session has no rows yet.
        assertEquals(vpnLine(second, "b2", "error") + "\n" + vpnLine(second, "b3", "debug") + "\n"
                + vpnLine(second, "b4", "info"), log.getAllLog(R.array.vpn, LogFactory.TYPE_COMMA_SEPERATED));
    }

    @Test
    public void updatesAndSecondaryRowsAreReadUnderTheirRowThenErased() throws Exception {
        log.init(R.array.vpn);
        String id = log.i(R.array.vpn, row("p", "d", "s", "n"));
        log.i(R.array.vpn, row("p", "other", "s", "n"));
        // Sets server to s2 on the first row only.
        log.update(R.array.vpn, new String[]{"server"}, new String[]{"s2"}, id);
        // Stores a request and a response, both JSON strings, in the doh table under that row's
        // id.
        log.update_second(R.array.vpn, R.array.doh, id, new String[]{"request", "response"},
                new String[]{"{\"q\":1}", "{\"a\":2}"});
        String session = ZaniraContextProvider.last_session_id;
        String sid = new DBHelper(app).getSessionId(session);
        String[] rows = log.getAllLog(R.array.vpn, LogFactory.TYPE_JSON_FORMAT).split("\n");
        JSONObject first = new JSONObject(rows[0]);
        assertEquals("s2 info " + sid, first.getString("server") + " " + first.getString("logl") + " " + first.getString("sid"));
        // The doh rows come back nested inside the vpn row as an array, request first.
        JSONArray nested = new JSONArray(first.getString("doh"));
        assertEquals("1 2", nested.getJSONObject(0).getInt("q") + " " + nested.getJSONObject(1).getInt("a"));
        JSONObject second = new JSONObject(rows[1]);
        // The untouched row keeps server s and has no doh key.
        assertEquals("s other false", second.getString("server") + " " + second.getString("details") + " " + second.has("doh"));
        // erased, and a new session begins
        assertEquals("", log.getAllLog(R.array.vpn, LogFactory.TYPE_JSON_FORMAT));
        assertNotEquals(session, ZaniraContextProvider.last_session_id);
    }

    @Test
    public void jsonRowKeepsTheSessionItWasLoggedIn() throws Exception {
        log.init(R.array.vpn);
        log.i(R.array.vpn, row("p", "d", "s", "n"));
        String sid = new DBHelper(app).getSessionId(ZaniraContextProvider.last_session_id);
        // A later session id does not change the sid that an already written row carries.
        new DBHelper(app).insertSessionId("later");
        assertEquals(sid, new JSONObject(log.getAllLog(R.array.vpn, LogFactory.TYPE_JSON_FORMAT)).getString("sid"));
    }

    @Test
    public void errorLogResumesAfterStoredIdAndDohLogIsKept() throws Exception {
        log.init(R.array.doh);
        // a read of the still empty table skips none of its later rows
        assertEquals("", log.getAllErrorLog(R.array.doh, LogFactory.TYPE_COMMA_SEPERATED));
        log.e(R.array.doh, row("q1", "r1"));
        log.i(R.array.doh, row("q2", "r2"));
        // Only the error-level row is returned, not the info one.
        assertEquals(true, log.getAllErrorLog(R.array.doh, LogFactory.TYPE_COMMA_SEPERATED)
                .endsWith(" ,request = q1 ,response = r1 ,logl = error "));
        // This read resumes after q1's row and finds no new error.
        assertEquals("", log.getAllErrorLog(R.array.doh, LogFactory.TYPE_JSON_FORMAT));
        log.e(R.array.doh, row("q3", "r3"));
        assertEquals("q3", new JSONObject(log.getAllErrorLog(R.array.doh, LogFactory.TYPE_JSON_FORMAT)).getString("request"));
        // the doh log is read without being erased
        String all = log.getAllLog(R.array.doh, LogFactory.TYPE_JSON_FORMAT);
        assertEquals(3, all.split("\n").length);
        // Unlike the vpn table, the doh table keeps its rows after a read.
        assertEquals(all, log.getAllLog(R.array.doh, LogFactory.TYPE_JSON_FORMAT));
        // getLastId: newest row of a table whose mtype matches, "" when none does
        DBHelper db = new DBHelper(app);
        db.createDynamicTable("msg", row("mtype", "body"));
        for (String type : new String[]{"2", "3", "2", "3"}) {
            // Rows 1 to 4 carry types 2, 3, 2 and 3, so the newest row of type 2 is row 3.
            db.insert(row(type, "x"), row("mtype", "body"), "msg", "info");
        }
        assertEquals("3", log.getLastId("msg", "2", app));
        assertEquals("", log.getLastId("msg", "9", app));
    }

    @Test
    public void errorLogOfSeveralTablesResumesEachAfterItsOwnRows() {
        log.init(R.array.vpn);
        log.init(R.array.doh);
        log.e(R.array.vpn, row("p", "v1", "s", "n"));
        log.e(R.array.vpn, row("p", "v2", "s", "n"));
        log.e(R.array.doh, row("q1", "r1"));
        // Reading every table's errors moves each table's resume point past its own rows.
        log.getAllErrorLog(LogFactory.TYPE_COMMA_SEPERATED);
        log.e(R.array.vpn, row("p", "v3", "s", "n"));
        // Only vpn's new v3 row is returned; doh has no new error and gives an empty string.
        assertEquals(Arrays.asList(vpnLine(ZaniraContextProvider.last_session_id, "v3", "error"), ""),
                log.getAllErrorLog(LogFactory.TYPE_COMMA_SEPERATED));
    }

    @Test
    public void oneColumnTableTakesRows() {
        DBHelper db = new DBHelper(app);
        db.createDynamicTable("one", row("msg"));
        // insert returns 1 for the first row of a table with a single column.
        assertEquals(1, db.insert(row("x"), row("msg"), "one", "info"));
        assertEquals(true, db.getAllPrimaryLogs("one", LogFactory.TYPE_COMMA_SEPERATED).endsWith(" ,msg = x ,logl = info "));
    }
}
