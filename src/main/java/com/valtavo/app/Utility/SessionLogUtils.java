package com.valtavo.app.Utility;

import android.content.Context;
import android.os.AsyncTask;

import app.ram.testlibrary.KIbanaLogger;
import app.ram.testlibrary.LogFactory;

import com.valtavo.app.BuildConfig;
import com.valtavo.app.R;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Session log of the VPN connection in the "vpn" table (columns pin, details, server, network).
 */
public class SessionLogUtils {

    /**
     * Static and overwritten by each request, so later session events carry the latest pin, server
     * and network. Events logged before any request get empty fields.
     */
    private static String lastPin = "";
    private static String lastServer = "";
    private static String lastNetwork = "";

    /** Starts a log session and records the connection request. */
    public static void insertVPNRequestDetails(Context context, String pin, String details, String server, String network) {
        lastPin = pin;
        lastServer = server;
        lastNetwork = network;
        KIbanaLogger logger = LogFactory.getLogger(context);
        logger.init(R.array.vpn);
        // The values follow the table's column order: pin, details, server, network.
        logger.i(R.array.vpn, new ArrayList<>(Arrays.asList(pin, details, server, network)));
    }

    /** Records an event of the current session, at error level when isError. */
    public static void insertSessionDetails(JSONObject details, Context context, boolean isError) {
        // Same column order as the request row, with details stored as its JSON text.
        ArrayList<String> values = new ArrayList<>(Arrays.asList(lastPin, details.toString(), lastServer, lastNetwork));
        KIbanaLogger logger = LogFactory.getLogger(context);
        if (isError) {
            logger.e(R.array.vpn, values);
        } else {
            logger.i(R.array.vpn, values);
        }
    }

    /**
     * Executed with level, tag and the table's array id: posts that table's log as JSON
     * {"level","tag","table","log"} to the session log server and returns its answer.
     */
    public static class sendSessionLog extends AsyncTask<String, Void, String> {

        private final Context context;

        public sendSessionLog(Context context) {
            this.context = context;
        }

        /**
         * params are 0 the level, 1 the tag and 2 the array resource id as decimal text. "table"
         * is the resource entry name, e.g. "vpn" for R.array.vpn. A bad id or any I/O error
         * returns "" instead of throwing.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                int id = Integer.parseInt(params[2]);
                JSONObject body = new JSONObject();
                body.put("level", params[0]);
                body.put("tag", params[1]);
                body.put("table", context.getResources().getResourceEntryName(id));
                body.put("log", LogFactory.getLogger(context).getAllLog(id, LogFactory.TYPE_JSON_FORMAT));
                HttpURLConnection connection = VPNUtils.open("http://" + BuildConfig.sessionLogIp + "/log");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The body stream is closed before the response is read, which completes the
                // request.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                return VPNUtils.read(connection);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
