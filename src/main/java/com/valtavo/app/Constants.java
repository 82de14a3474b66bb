/*
 * Collects the app's shared settings in static fields: preference keys, connection and request
 * status codes, broadcast action names, URLs, JSON field names for an IP lookup reply, and
 * Firebase and Context references. Many fields are not final, so any code can reassign them at
 * runtime and every reader then sees the new value. The reference-typed fields start as null until
 * other code assigns them. A single method builds the default list of allowed app package names.
 */
package com.valtavo.app;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.List;

public class Constants {
    /**
     * REQUEST_NORMAL and CONNECTION_SUCCESS below both hold 200, so a check on the value alone
     * cannot tell which group a code came from.
     */
    public static final int CONNECTION_CANCELED = 400;
    /**
     * Copied from the build config when the class loads, so it starts as false with the current
     * build; because it is not final, it can be switched later at runtime.
     */
    public static boolean ENABLE_LOGGER =BuildConfig.log;
    /**
     * Null until assigned; readers must handle null, and getDefaultAllowedAppsList gives a list to
     * fall back on.
     */
    public static List<String> ALLOWED_APPS_LIST = null;
    public static FirebaseDatabase FIREBASE_DATABASE;
    public static String PREF_VPN = "pref_vpn";
    public static String CONNECTED_TIME = "connected_time";
    public static String LAST_TRANS_ID = "last_trans_id";
    public static String LAST_CONNECTION_ID = "last_connection_id";
    public static int CONNECTION_REFUSED = 6000;
    public static int CONNECTION_TIMED_OUT = 6003;
    public static int CONNECTION_CLOSED = 6002;
    public static int CONNECTION_DISCONNECTED = 500;
    public static int NO_ALLOWED_APPS = 6001;
    public static int CONNECTION_SUCCESS = 200;
    public static int REQUEST_NORMAL = 200;
    public static int REQUEST_REGISTER = 201;
    public static String REASON = "reason";
    public static String CODE = "code";
    public static final String PREF_AUTOSTART = "enableAutoStart";
    public static String SPEED = "speed";
    public static String UNIT = "unit";
    public static String SPEED_TYPE = "speed_type";
    public static String DOWNLOAD = "download";
    public static String UPLOAD = "upload";
    public static String LENGTH_SIZE = "length_size";
    public static String LENGTH_UNIT = "length_unit";

    public static String PREF_WORKER_STATE = "pref_worker_state";
    public static String PREF_PING_COUNT = "pref_ping_count";
    public static String PREF_UPDATE_VER = "pref_update_ver";
    public static String PREF_FAIL_SAFE = "pref_fail_safe";
    public static final String PREF_LAST_NAT = "pref_last_nat";
    public static String PREF_NOTIFICATION_PRIORITY = "notificationPriority";
    public static String PREF_NOTIFICATION_LOCK_SCREEN = "notificationOnLockScreen";
    public static String PREF_CONNECTION_TYPE = "connection_type";
    public static String PREF_LAST_NETWORK_TYPE = "network_type";
    public static String PREF_FIRST = "is_first";
    public static final String PREF_DATE = "pref_date";
    public static String PRIVACY_URL = "http://privacy.example/privacy.html";
    public static String SITE_URL = "https://vpn-site.example/";

    /**
     * A shared Context that stays null until some code stores one; anything stored here stays
     * reachable for as long as the class is loaded.
     */
    public static Context context;

    public static String CONNECTED_TO_WIFI = "wifi";
    public static String CONNECTED_TO_DATA = "mobileData";

    /**
     * The DoH reason codes and request types are separate groups that reuse the same numbers, for
     * example 2 is both DOH_REASON_SERVER_TIMEOUT and DOH_REQUEST_TYPE_REGISTER.
     */
    public static int DOH_REASON_USER_RESET = 1;
    public static int DOH_REASON_SERVER_TIMEOUT = 2;
    public static int DOH_REASON_NETWORK_CHANGED = 3;

    public static int DOH_REQUEST_TYPE_REGISTER = 2;
    public static int DOH_REQUEST_TYPE_VPN = 3;
    public static int DOH_REQUEST_UDP_PORT = 5;
    /**
     * The IP_INFO_ keys name fields of the JSON object returned by IP_INFO_URL.
     */
    public static String IP_INFO_URL = "http://ipinfo.io/json";
    public static String IP_INFO_IP = "ip";
    public static String IP_INFO_CITY = "city";
    public static String IP_INFO_REGION = "region";
    public static String IP_INFO_COUNTRY = "country";
    public static String IP_INFO_LOCATION = "loc";
    public static String IP_INFO_ORG = "org";
    public static String IP_INFO_POSTAL = "postal";
    public static String IP_INFO_TIMEZONE = "timezone";
    public static String invitePeopleMSG = "Hey, I am using Zanira VPN  for better experiance . \n\n PlayStore Link :  https://play.google.com/store/apps/details?id=com.zanira.vpn";
    public static String marketLink = "market://details?id=com.zanira.vpn&hl=en";
    public static String Prefix = "375";
    public static final String DUDATA = "42403";
    public static final String ETHISLATDATA = "42402";
    public static final String ETHISLATDATAA = "4242";
    public static final String PREF_SHOW_ALLOWED_APPS_MENU = "show_allowed_apps";
    public static final String PREF_SM_DNS_FAILSAFE = "PREF_SM_DNS_FAILSAFE";
    /**
     * Each broadcast action is the application id followed directly by a name, with no separator
     * between them.
     */
    public static final String CONNECTION_LENGTH_RECEIVER = "com.zanira.vpnconnectionLengthReceiver";
    public static final String CONNECTION_RECEIVER = "com.zanira.vpnconnectionReceiver";
    public static final String INTERNET_SPEED_RECEIVER = "com.zanira.vpninternetSpeedReceiver";
    /**
     * Three endpoints that each answer with the caller's public IP address as plain text.
     */
    public static final String[] NAT_IP_URLS = new String[]{"http://checkip.amazonaws.com/","http://ipinfo.io/ip","http://icanhazip.com/"};
    public static int SCAN_QR_REQUEST_CODE = 2;
    /**
     * Sixteen characters long, so it passes the 16-character check that AccountsActivity applies
     * before showing a pin.
     */
    public static final String TRAIL_PIN = "3116525091584103";

    /**
     * Holds the same ad unit id as BuildConfig.admobUnitId.
     */
    public static final String AD_MANAGER_AD_UNIT_ID="ca-app-pub-3940256099942544/2247696110";


    public static final String TAP_TO_CONNECT = "Tap To Connect";
    public static final String TAP_TO_DISCONNECT = "Tap To Disconnect";

    /**
     * Builds a new fixed-size list of 16 package names on each call; set works, but add or remove
     * throws UnsupportedOperationException, so callers who need to grow it must copy it first.
     */
    public static List<String> getDefaultAllowedAppsList(){
        return Arrays.asList("com.zayan.ui2","com.petra.dial.app", "com.whatsapp", "com.whatsapp.w4b"
                ,"com.microsoft.teams"
                ,"org.telegram.messenger"
                ,"com.google.android.apps.meetings"
                ,"com.skype.raider"
                ,"com.skype.m2"
                ,"com.microsoft.office.lync15"
                ,"com.facebook.orca"
                ,"com.imo.android.imoim"
                ,"com.viber.voip"
                ,"com.imo.android.imoimhd"
                ,"com.imo.android.imov"
                ,"im.thebot.messenger");
    }

    public static final String WAKELOCK_TAG = "2131886114:wakeLock";
    public static final String WORK_STATUS = "work_status";
    public static final String PREF_SUBSCRIBE_FIREBASE = "PREF_OPCODE_FIREBASE_subscibe";
    /**
     * Firebase references that stay null until other code assigns them, then are shared by every
     * reader of this class.
     */
    public static DatabaseReference ALLOWED_APPS_REFERENCE;
    public static DatabaseReference FAIL_SAFE_URL_REFERENCE;
    public static DatabaseReference SHOW_ALLOWED_APPS_REFERENCE;
    public static DatabaseReference UPDATE_VERSION_REFERENCE;
    public static DatabaseReference PING_COUNT_REFERENCE;
    public static DatabaseReference OFF_KIBANA_LOG_REFERENCE;

    public static final String FAIL_SAFE="";

    public static String PREF_OFF_KIBANA_LOG = "pref_off_kibana_log";

}
