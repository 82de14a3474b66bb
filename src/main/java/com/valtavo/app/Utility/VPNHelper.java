package com.valtavo.app.Utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ram.testlibrary.KIbanaLogger;
import app.ram.testlibrary.LogFactory;

import com.valtavo.app.BuildConfig;
import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class VPNHelper {

    /** An IPv4 address with a port, e.g. "10.0.0.1:443". */
    public static final Pattern validateIp = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d):\\d{1,5}$");

    /** Constants.CONNECTED_TO_WIFI, Constants.CONNECTED_TO_DATA or "noNetwork". */
    public static String checkNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no network. Types other than Wi-Fi and mobile also end in
        // "noNetwork".
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return Constants.CONNECTED_TO_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return Constants.CONNECTED_TO_DATA;
            }
        }
        return "noNetwork";
    }

    /** True when READ_PHONE_STATE is granted; otherwise requests it with code 106. */
    public static boolean checkAndRequestPermissions(Context context, Activity activity) {
        // A false result only means the permission is not granted yet. The user's answer arrives
        // in the activity's onRequestPermissionsResult with request code 106.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 106);
        return false;
    }

    /** A random number from min to max, both included. */
    public static int generateRandom(int min, int max) {
        // max must be at least min, and max - min + 1 must fit in an int. For example,
        // generateRandom(3, 5) gives 3, 4 or 5.
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Accepts text that parses as either a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    public static String simOperatorNo(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    /**
     * Licence check over DNS over HTTPS. The query name is
     * "&lt;requestType&gt;-&lt;reason&gt;-&lt;pin&gt;-&lt;deviceId&gt;" under the node domain; the CNAME answer
     * starts with the result code label. On "0" the next labels are the server ip ('.' written
     * '-'), the key, the network list (':' written '-', ',' written '_') and the validity days,
     * e.g. "0.10-0-0-1.secret.sl-443-2_tp-80-0.30.node.dns-host.example."; these are stored
     * with the pin. Returns the code, "10" with no CNAME answer, "11" when the request fails.
     * A passed check asks again with request type DOH_REQUEST_UDP_PORT; the labels between its code "0"
     * and the node domain are the UDP handshake answer that CommonChannel.initiateUdps reads (spaces
     * written '_'), stored with used 0; with none, "" is stored with used 1 (the UDP path shakes hands).
     */
    public static String validatePinDetails(String pin, Context context, int requestType, int reason) {
        // Labels are joined with '-', so pin and device id must contain no '-' or '.' for the
        // answer labels to line up.
        String request = BuildConfig.gdomain + requestType + "-" + reason + "-" + pin + "-"
                + VPNUtils.getAndroidId(context) + BuildConfig.dnsUrl;
        String response;
        // Stays "10" when the Answer array is missing or holds no CNAME (type 5).
        String code = "10";
        String udp = "";
        try {
            HttpsURLConnection connection = (HttpsURLConnection) VPNUtils.open(request);
            response = VPNUtils.read(connection);
            JSONArray answers = new JSONObject(response).optJSONArray("Answer");
            // Only the first CNAME answer is read.
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.getInt("type") == 5) {
                    String[] labels = answer.getString("data").split("\\.");
                    code = labels[0];
                    if (code.equals("0") && requestType == Constants.DOH_REQUEST_UDP_PORT) {
                        // Removes the part of BuildConfig.dnsUrl before its first '&', plus a dot,
                        // then drops the leading "0" label and turns '_' back into spaces.
                        udp = answer.getString("data").replace(BuildConfig.dnsUrl.split("&")[0] + ".", "")
                                .replaceFirst("^0\\.?", "").replace('_', ' ');
                    } else if (code.equals("0")) {
                        DBHelper dbHelper = new DBHelper(context);
                        // Too few labels or a non-numeric day count throws here, which turns the
                        // result into "11".
                        dbHelper.insertConnectionDetails(labels[1].replace('-', '.'), labels[2],
                                labels[3].replace('-', ':').replace('_', ','), Integer.parseInt(labels[4]),
                                System.currentTimeMillis());
                        dbHelper.updatePin(pin);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure in the request, the JSON or the labels gives "11", even after a "0" was
            // read.
            e.printStackTrace();
            response = e.toString();
            code = "11";
        }
        // Logging errors are swallowed, so they never change the returned code.
        try {
            KIbanaLogger logger = LogFactory.getLogger(context);
            logger.init(R.array.doh);
            logger.i(R.array.doh, new ArrayList<>(Arrays.asList(request, response)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestType == Constants.DOH_REQUEST_UDP_PORT) {
            // The UDP result is always stored, even after a failure: "" with used 1, otherwise
            // used 0.
            new DBHelper(context).insertUDPConnectionDetails(udp, udp.isEmpty() ? 1 : 0);
        } else if (code.equals("0")) {
            // Recursion is only one level deep, since the nested call has the UDP type. Its code
            // is ignored and the outer code is returned.
            validatePinDetails(pin, context, Constants.DOH_REQUEST_UDP_PORT, reason);
        }
        return code;
    }
}
