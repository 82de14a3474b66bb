/*
 * Network helpers for the VPN: a periodic WorkManager job that starts VoVpnService, public-address
 * lookups by STUN and by HTTP services, a shared Wi-Fi lock, and the open/read pair that other
 * helpers in this package use for HTTP. read() always disconnects the connection that open()
 * returned.
 */
package com.valtavo.app.Utility;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valtavo.app.Constants;
import com.valtavo.app.VPN.VoVpnService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

public class VPNUtils {

    /** Public STUN server asked for the device's public address. */
    public static final String STUN_HOST = "stun.l.google.com";
    public static final int STUN_PORT = 19302;
    /**
     * Goes into every STUN request header and is XORed with the mapped address in the reply.
     */
    private static final int STUN_MAGIC_COOKIE = 0x2112A442;

    /**
     * Created on the first wifiLock() call and kept for later calls.
     */
    private static WifiManager.WifiLock wifiLock;

    /** Keeps VoVpnService started in the background. */
    public static class VpnWorker extends Worker {

        public VpnWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // The service is started again each time the job runs.
            getApplicationContext().startService(new Intent(getApplicationContext(), VoVpnService.class));
            return Result.success();
        }
    }

    public static void scheduleWork(String tag, Context context) {
        // 15 minutes is the shortest period WorkManager allows for periodic work.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(VpnWorker.class, 15, TimeUnit.MINUTES).build();
        // KEEP leaves an existing job with the same tag untouched, so repeated calls do not reset
        // its schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
        PrefUtil.setBooleanPreference(context, Constants.PREF_WORKER_STATE, true);
    }

    /**
     * Public IPv4 address ("a.b.c.d") from a STUN binding request (RFC 5389), read from the
     * XOR-MAPPED-ADDRESS attribute; "" on any failure.
     */
    public static String getStunPacket() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Without a timeout receive() could block forever; after 3 s it throws and the method
            // returns "".
            socket.setSoTimeout(3000);
            // 20-byte header: type 0x0001 (binding request), body length 0, the cookie, then a
            // 12-byte random transaction id.
            byte[] request = new byte[20];
            ByteBuffer header = ByteBuffer.wrap(request);
            header.putShort((short) 0x0001).putShort((short) 0).putInt(STUN_MAGIC_COOKIE);
            byte[] transactionId = new byte[12];
            new SecureRandom().nextBytes(transactionId);
            header.put(transactionId);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(STUN_HOST), STUN_PORT));
            byte[] buffer = new byte[512];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            ByteBuffer response = ByteBuffer.wrap(buffer, 0, packet.getLength());
            // 0x0101 is a binding success response; anything else returns "".
            if (response.getShort() != 0x0101) {
                return "";
            }
            // Skips the 20-byte header to the first attribute.
            response.position(20);
            while (response.remaining() >= 4) {
                int type = response.getShort() & 0xFFFF;
                int length = response.getShort() & 0xFFFF;
                // Values are padded to 4-byte boundaries; e.g. length 8 advances 8, length 5 also
                // advances 8.
                int next = response.position() + ((length + 3) & ~3);
                // XOR-MAPPED-ADDRESS, IPv4 family
                if (type == 0x0020 && length >= 8 && response.get(response.position() + 1) == 0x01) {
                    int ip = response.getInt(response.position() + 4) ^ STUN_MAGIC_COOKIE;
                    // The unsigned shift keeps the first octet positive when the top bit is set.
                    return (ip >>> 24) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
                }
                // Capping at the limit stops a truncated attribute from moving past the end; the
                // loop then ends.
                response.position(Math.min(next, response.limit()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** Public address from the first Constants.NAT_IP_URLS service that answers; "" if none does. */
    public static String getNatip(Context context) {
        for (String url : Constants.NAT_IP_URLS) {
            try {
                // Returns from the first URL whose read succeeds, even with an empty body; a
                // failing URL is logged and the next tried.
                return read(open(url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /** Stores the JSON from Constants.IP_INFO_URL in preference "pref_ip_details". */
    public static void getipInfo(Context context) {
        try {
            // On failure the stored value is left as it was.
            PrefUtil.setStringPreference(context, "pref_ip_details", read(open(Constants.IP_INFO_URL)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Acquires the one Wi-Fi lock, made once, that stays held for the life of the process. */
    public static void wifiLock(Context context) {
        if (wifiLock == null) {
            // The application context keeps the static lock from holding on to an activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "VPNWifiLock");
        }
        // WifiLocks are reference-counted by default, so checking isHeld keeps repeated calls from
        // stacking acquisitions.
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 10 s, so a host that does not respond fails with an IOException instead
        // of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    /** Reads the whole response body, trimmed. */
    static String read(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks become '\n', and the final trim removes the last one.
                body.append(line).append('\n');
            }
        } finally {
            // Runs even when reading throws, so every connection is released.
            connection.disconnect();
        }
        return body.toString().trim();
    }
}
