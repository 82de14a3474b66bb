/*
 * An Android VPN service that connects and tears down a tunnel session using server details stored
 * through DBHelper, and reports each state change to other components as broadcasts. Clients bind
 * through the ZaniraVPNProcessIface stub to connect, disconnect, cancel or query state. connectVPN
 * reads the address, secret and protocol list and starts a worker thread, which builds a
 * HandshakeChannel and then runs abstractTunnel on a second thread. Status returns through
 * sendMessageToMain: on success it starts a once-per-second speed notification loop on mHandler
 * and holds a partial wake lock, and on closing codes it releases the lock. The flags isCanceled
 * and RECONNECT and the thread fields are shared between binder calls, the connectivity receiver
 * and the worker threads.
 */
package com.valtavo.app.VPN;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;

import com.valtavo.app.BuildConfig;
import com.valtavo.app.Constants;
import com.valtavo.app.DB.DBHelper;
import com.valtavo.app.Notification.InternetSpeed;
import com.valtavo.app.Notification.NotificationHelper;
import com.valtavo.app.R;
import com.valtavo.app.Utility.SessionLogUtils;
import com.valtavo.lite.ZaniraVPNProcessIface;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class VoVpnService extends VpnService {
    private static final String TAG = "Vo-VpnService";
    /**
     * Created while the service is constructed, so it posts to the main looper; only
     * mHandlerRunnable is scheduled on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs the tunnel. Disconnect, cancel, destroy and each new handshake interrupt it.
     */
    public Thread mThread;
    String network = "ssl";
    DBHelper dbHelper;
    boolean isReconnect = false;
    /**
     * Set by the binder cancel(); cleared by connect(), by disConnectVPN and by connectVPN when it
     * consumes a pending cancel.
     */
    boolean isCanceled = false;
    int wakeLockVal = PowerManager.PARTIAL_WAKE_LOCK;
    /**
     * Static, so the count outlives a single service instance. reconnect() allows attempts while
     * it is 0, 1 or 2, connect() resets it to 0, and cancel() sets it to 3 to block further
     * attempts.
     */
    private static int RECONNECT = 0;
    ZaniraVPNProcessIface vpnProcessIface;
    Timer timer;
    private PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    /**
     * Every call on this field below sits inside a catch-all handler, so a null value or a failing
     * tunnel does not stop the rest of the teardown.
     */
    AbstractTunnel abstractTunnel = null;
    private PendingIntent mConfigureIntent;
    private String mServerAddress;
    private String mServerPort;
    private byte[] mSharedSecret;
    boolean timerScheduled = false;
    private String mDownloadSpeedOutput;
    private String mUnits;
    private InternetSpeed mSpeed;
    NotificationHelper notificationHelper;
    Thread thread = null;
    HandshakeChannel handshakeChannel;

    /**
     * Any connectivity change triggers this receiver, but only the loss of every active network
     * leads to action.
     */
    BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                }
            }
            // With no active network, the session is ended only if the database still records a
            // connection; the record is reset to 0 even if disconnecting throws.
            if (netInfo == null) {
                if (dbHelper == null) {
                    dbHelper = new DBHelper(context);
                }
                if (dbHelper.getConnection()) {
                    try {
                        if (Constants.ENABLE_LOGGER)
                            Log.i("val", "nw change");
                        disConnectVPN("internal");
                    } catch (Exception e) {
                    }
                    dbHelper.updateConnection(0);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        // Logging is enabled from the build flag before anything else in the service runs.
        Constants.ENABLE_LOGGER = BuildConfig.log;
        super.onCreate();
        timer = new Timer();
        // A receiver is registered for each created instance of the service.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    /**
     * Blocks the calling thread for three seconds, then tears down with "reconnect" so no status
     * broadcast goes out, and starts a new connection. With the counter starting at 0, three
     * attempts run before the refusal message is sent.
     */
    public void reconnect() {
        if (RECONNECT < 3) {
            isReconnect = true;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            disConnectVPN("reconnect");
            connectVPN();
            RECONNECT++;
        } else {
            sendMessageToMain("Cannot Connect, Try ReLogin !", Constants.CONNECTION_REFUSED, mServerAddress);
        }
    }

    /**
     * Order matters: the handshake is cancelled and both threads interrupted before the tunnel
     * disconnects. The session log is written next, then the status broadcast and tunnel close.
     * Last, the database flag is reset and clearNotify stops the speed loop and the service.
     */
    public void disConnectVPN(String info) {
        if (handshakeChannel != null) {
            handshakeChannel.cancel();
        }
        // This clears the cancel flag before the status broadcast below. cancel() sets it to true
        // instead; the wake-lock release in sendMessageToMain runs either way.
        isCanceled = false;
        if (thread != null) {
            thread.interrupt();
        }
        if (mThread != null) {
            mThread.interrupt();
        }
        try {
            abstractTunnel.disconnect(info);
        } catch (Exception e) {
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Disconnect_from", info);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            SessionLogUtils.insertSessionDetails(jsonObject, VoVpnService.this, false);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // info must not be null. "reconnect" sends nothing, "internal" sends
        // CONNECTION_DISCONNECTED and "timeout" sends CONNECTION_TIMED_OUT. Any other value, such
        // as "user", sends CONNECTION_CLOSED, and each of these three codes releases the wake lock
        // in sendMessageToMain.
        if (!info.equals("reconnect")) {
            if (info.equals("internal")) {
                Log.d("Disconnect ", "From intenal Broadcast sended to foreground");
                sendMessageToMain("Disconnected", Constants.CONNECTION_DISCONNECTED, mServerAddress);
            } else if (info.equals("timeout")) {
                sendMessageToMain("Connection Failed, Please try again", Constants.CONNECTION_TIMED_OUT, mServerAddress);
            } else {
                sendMessageToMain("Disconnected", Constants.CONNECTION_CLOSED, mServerAddress);
            }
        }
        try {
            abstractTunnel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces the shared field with a fresh helper before writing the disconnected state.
        dbHelper = new DBHelper(VoVpnService.this);
        dbHelper.updateConnection(0);
        clearNotify();
    }

    /**
     * Callers without a reason are treated the same as a network-loss disconnect.
     */
    public void disConnectVPN() {
        disConnectVPN("internal");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients talk to the service only through this stub.
        return mBind;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Constants.ENABLE_LOGGER = BuildConfig.log;
        getPackageName();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Any earlier handshake thread is interrupted first, so at most one new handshake is started
     * per call.
     */
    public void connectVPN() {
        try {
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Permitting all operations lets the blocking reachability probe below run even when this
        // is called on the main thread.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        DBHelper dbHelper = new DBHelper(VoVpnService.this);
        Map<String, String> conndetails = dbHelper.getConnectionDetails();

        if (conndetails != null && conndetails.containsKey("ip") && conndetails.containsKey("key")) {
            mServerAddress = conndetails.get("ip").split(":")[0];
            mServerPort = "443";
            // The secret's length follows the trimmed key string encoded with the platform default
            // charset.
            mSharedSecret = conndetails.get("key").trim().getBytes();
            // The stored network list is comma-separated, so "ssl,tcp" becomes ["ssl", "tcp"] for
            // the handshake.
            final String[] protocols = dbHelper.getNetwork().split(",");
            mSpeed = new InternetSpeed(this);
            notificationHelper = new NotificationHelper(this);
            final String pin = dbHelper.getPin();

            getSharedPreferences(Constants.PREF_VPN, Context.MODE_MULTI_PROCESS);
            try {
                SessionLogUtils.insertVPNRequestDetails(VoVpnService.this, pin, "{\"Connection\",\"new\"}", mServerAddress, dbHelper.getNetwork());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // This IPv6 reachability check blocks for up to six seconds. Its result is only
                // logged, and the connection goes ahead either way.
                boolean networkFlag = InetAddress.getByName("2001:4860:4860::8888").isReachable(6000);
                Log.d("test", "---------------" + networkFlag);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (Constants.ENABLE_LOGGER)
                Log.d("Hand Shake Networks", Arrays.toString(protocols));
            // A cancel that arrived before this point is consumed here: the flag is cleared and no
            // thread starts.
            if (!isCanceled) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The channel is created on the worker thread and stored in the field so
                        // that disconnect and cancel can reach it; calls made before this
                        // assignment see the previous value.
                        handshakeChannel = new HandshakeChannel(mServerAddress, mSharedSecret, VoVpnService.this, VoVpnService.this, true, protocols, pin);
                        if (mThread != null) {
                            mThread.interrupt();
                        }
                        // Whatever abstractTunnel holds at this moment is started; it must
                        // implement Runnable or the cast throws inside this worker thread.
                        mThread = new Thread((Runnable) abstractTunnel, "Vo-Vpn-Thread");
                        mThread.start();
                    }
                });
                thread.start();
                // This relies on notificationHelper, which is created only in this branch of
                // connectVPN.
                updateForegroundNotification(12345, "Connecting...");
            } else {
                isCanceled = false;
            }
        }
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    // Returns the first seven characters of the reversed input.
    public String reversedPrefix(String in) {
        // For example, "abcdefghij" reversed is "jihgfedcba", giving "jihgfed". Input shorter than
        // seven characters throws StringIndexOutOfBoundsException.
        return new StringBuilder().append(in).reverse().toString().substring(0, 7);
    }

    @Override
    public void onDestroy() {
        // Stops the tunnel thread, the speed loop and any held wake lock when the service is
        // destroyed.
        if (mThread != null)
            mThread.interrupt();
        mHandler.removeCallbacks(mHandlerRunnable);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    public void updateForegroundNotification(final int NOTIFICATION_ID, String msg) {
        // The message becomes the main notification text with an empty detail line.
        notificationHelper.updateNotification(msg, "");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The connection flag is read before SSHTunnel is torn down. The service reconnects only
        // if the database says it was connected but no tun0 interface is up.
        dbHelper = new DBHelper(VoVpnService.this);
        boolean wasConnected = dbHelper.getConnection();
        try {
            SSHTunnel.disconnect();
        } catch (Exception e) {
        }
        if (wasConnected && !isVpnConnected()) {
            connectVPN();
        }
        super.onTaskRemoved(rootIntent);
    }

    public boolean isVpnConnected() {
        // Collects the names of interfaces that are up and returns true only when one is named
        // "tun0". If enumeration fails, the list stays empty or partial, so the result can be
        // false.
        List<String> networkList = new ArrayList<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networkList.add(networkInterface.getName());
            }
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER)
                Log.e("vpn", "isVpnUsing Network List didn't received");
        }
        if (Constants.ENABLE_LOGGER)
            Log.d("is vpn connected", networkList.contains("tun0") + "<-------------->");
        return (networkList.contains("tun0"));
    }

    private final Runnable mHandlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Deltas are taken against the previous tick. On the very first tick the baselines are
            // 0, so the whole device byte total is measured over the time since the epoch.
            long newRxBytes = TrafficStats.getTotalRxBytes();
            long newTxBytes = TrafficStats.getTotalTxBytes();
            long rxDifference = newRxBytes - mLastRxBytes;
            long txDifference = newTxBytes - mLastTxBytes;
            long updatedAt = System.currentTimeMillis();
            long timeDifference = updatedAt - mLastTime;
            mLastRxBytes = newRxBytes;
            mLastTxBytes = newTxBytes;
            mLastTime = updatedAt;
            mSpeed.calcSpeed(timeDifference, rxDifference, txDifference);
            // The resource format takes four arguments: down value and unit, then up value and
            // unit.
            String speedString = String.format(Locale.ENGLISH, getString(R.string.notif_up_down_speed),
                    mSpeed.down.speedValue, mSpeed.down.speedUnit,
                    mSpeed.up.speedValue, mSpeed.up.speedUnit);
            notificationHelper.updateNotification("Connected", speedString);
            sendDownloadSpeedToMain(mSpeed.down.speedValue, mSpeed.down.speedUnit);
            // The runnable reschedules itself every second. It only stops when clearNotify,
            // restartNotifying or onDestroy removes its callbacks.
            mHandler.postDelayed(this, 1000);
        }
    };

    private boolean isRunning = false;

    /**
     * Stops the speed loop, removes the foreground notification and asks the service to stop.
     * stopSelf(12345) only stops it if 12345 matches the latest start id, so the notification with
     * id 12345 is also cancelled directly.
     */
    public void clearNotify() {
        try {
            mHandler.removeCallbacks(mHandlerRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopForeground(true);
            stopForeground(false);
            stopSelf(12345);
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12345);
        } catch (Exception e) {
            if (Constants.ENABLE_LOGGER)
                Log.e("service", "clearNotify" + e.getMessage());
        }

    }

    /**
     * Broadcasts the reason and code every time. A success shows "Connected", restarts the speed
     * loop and acquires the wake lock once. A closing code releases it, and any other code, such
     * as CONNECTION_REFUSED or 502, only broadcasts.
     */
    public void sendMessageToMain(String reason, int code, String serverAddress) {
        Intent intent = new Intent();
        intent.setAction(Constants.CONNECTION_RECEIVER);
        intent.putExtra(Constants.REASON, reason);
        intent.putExtra(Constants.CODE, code);
        // While a cancel is pending, a success skips the notification and wake-lock handling, but the
        // release on a closing code and the broadcast below still happen.
        if (!isCanceled || code != Constants.CONNECTION_SUCCESS) {
            if (code == Constants.CONNECTION_SUCCESS) {
                updateForegroundNotification(12345, "Connected");
                restartNotifying();
                try {
                    if (wakeLock == null) {
                        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(wakeLockVal, "app:vovpnservice");
                        // Without reference counting, one release frees the lock however many
                        // times acquire ran.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();
                        if (Constants.ENABLE_LOGGER)
                            Log.i(TAG, "wakeLock.acquire() called ");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (code == Constants.CONNECTION_DISCONNECTED || code == Constants.CONNECTION_CLOSED || code == Constants.CONNECTION_TIMED_OUT) {
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                        // Nulling the lock lets the next success create and acquire a new one.
                        wakeLock = null;
                    }
                    if (Constants.ENABLE_LOGGER)
                        Log.i(TAG, " wakeLock.release() called ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        sendBroadcast(intent);
    }

    /**
     * length is a byte count; sendMessage formats it and broadcasts it as a download amount.
     */
    public void sendDownloadToMain(long length) {
        Intent intent = new Intent();
        intent.setAction(Constants.CONNECTION_LENGTH_RECEIVER);
        intent.putExtra(Constants.SPEED_TYPE, Constants.DOWNLOAD);
        sendMessage(intent, length);
    }

    /**
     * Same as the download variant, tagged as upload.
     */
    public void sendUploadToMain(long length) {
        Intent intent = new Intent();
        intent.setAction(Constants.CONNECTION_LENGTH_RECEIVER);
        intent.putExtra(Constants.SPEED_TYPE, Constants.UPLOAD);
        sendMessage(intent, length);
    }

    private void sendDownloadSpeedToMain(String speed, String unit) {
        Intent intent = new Intent();
        intent.setAction(Constants.INTERNET_SPEED_RECEIVER);
        intent.putExtra(Constants.SPEED, speed);
        intent.putExtra(Constants.UNIT, unit);
        sendBroadcast(intent);
    }

    /**
     * Decimal thresholds choose the unit. For example, 1,500,000 becomes "1.5" MB and 250,000,000
     * becomes "250" MB, while KB values are always truncated, so 999 becomes "0" KB. The two
     * output fields are overwritten on every call.
     */
    public void sendMessage(Intent intent, long length) {
        float floatValue;
        if (length >= 1000000000) {
            floatValue = length / 1e9f;
            mUnits = " GB";
        } else if (length >= 1000000) {
            floatValue = length / 1e6f;
            mUnits = " MB";
        } else {
            floatValue = length / 1e3f;
            mUnits = " KB";
        }
        if (!mUnits.equals(" KB") && floatValue < 100)
            mDownloadSpeedOutput = String.format(Locale.US, "%.1f", floatValue);
        else {
            mDownloadSpeedOutput = Integer.toString((int) floatValue);
        }
        intent.putExtra(Constants.LENGTH_SIZE, mDownloadSpeedOutput);
        intent.putExtra(Constants.LENGTH_UNIT, mUnits);

        sendBroadcast(intent);
    }

    private void restartNotifying() {
        // Removing before posting keeps a single loop running, and its first tick runs right away.
        mHandler.removeCallbacks(mHandlerRunnable);
        mHandler.post(mHandlerRunnable);
    }

    /**
     * These baselines are carried across loop restarts and are never reset.
     */
    private long mLastRxBytes = 0;
    private long mLastTxBytes = 0;
    private long mLastTime = 0;

    ZaniraVPNProcessIface.Stub mBind = new ZaniraVPNProcessIface.Stub() {
        @Override
        public void connect() throws RemoteException {
            // A fresh connect clears the retry count and both flags. If the tunnel already reports
            // connected, only code 502 is broadcast, with an empty address.
            RECONNECT = 0;
            isReconnect = false;
            isCanceled = false;
            if (!AbstractTunnel.isConnected) {
                connectVPN();
            } else {
                sendMessageToMain("Already Connected", 502, "");
            }
        }

        @Override
        public void disconnect() throws RemoteException {
            disConnectVPN("user");
        }

        @Override
        public void cancel() throws RemoteException {
            // The counter is set to 3 so a later reconnect() only reports a refusal. isCanceled
            // stays true afterwards, so a late success skips the notification and wake-lock
            // handling, and a connectVPN that reaches its cancel check does not start.
            isCanceled = true;
            RECONNECT = 3;
            if (handshakeChannel != null) {
                handshakeChannel.cancel();
            }
            isCanceled = true;
            if (thread != null) {
                thread.interrupt();
            }
            if (mThread != null) {
                mThread.interrupt();
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Disconnect_from", "User Cancel");
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                SessionLogUtils.insertSessionDetails(jsonObject, VoVpnService.this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                abstractTunnel.disconnect("user");
            } catch (Exception e) {
            }
            try {
                abstractTunnel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dbHelper = new DBHelper(VoVpnService.this);
            dbHelper.updateConnection(0);
            clearNotify();
            // CONNECTION_CLOSED is not a success code, so this final broadcast also releases any
            // held wake lock.
            sendMessageToMain("Disconnected", Constants.CONNECTION_CLOSED, mServerAddress);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            // Reports the static flag kept by AbstractTunnel, not this service's own state.
            return AbstractTunnel.isConnected;
        }

    };

}
