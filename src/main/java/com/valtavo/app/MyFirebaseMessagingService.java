/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications. A message
 * with a notification payload posts its body, and tapping it opens LoginActivity. A data message
 * from the update topic posts an update notice, but only when its app version is higher than this
 * build. That notice opens Constants.marketLink or the message's own "url". On Android O and above
 * a channel named after the app is created and the platform builder is used; below O the compat
 * builder adds sound and lights. Every notification uses id 0, so a new one replaces the one
 * already shown.
 */
package com.valtavo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    SharedPreferences userAccEditor;
    SharedPreferences userAccEditor_OPCODE;

    SharedPreferences.Editor editer;
    SharedPreferences.Editor edit;
    /**
     * Application context set in onCreate; sendNotification builds its intent with it, and
     * getContext returns null before any onCreate.
     */
    private static Context mContext;

    /**
     * Pre-O update notice; tapping it opens the trimmed link with ACTION_VIEW. FLAG_ONE_SHOT lets
     * the pending intent fire only once.
     */
    private void sendUpdateNotification(String message,String link) {

        String url = link.trim();
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse(url));
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mResultPendingIntent =
                PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 1, 1)
                .setSound(defaultSoundUri)
                .setContentIntent(mResultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
    /**
     * O and above update notice; the link is used untrimmed here. Channel id and name are both the
     * app name, so repeat calls refer to the same channel. Any exception is logged and no
     * notification is posted.
     */
    public void sendUpdateNotificationOreo(String message, String link){
        try {
            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setData(Uri.parse(link));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);
            NotificationManager notifManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            String channelId = getString(R.string.app_name);
            NotificationChannel notificationChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            }
            notificationChannel.setDescription(channelId);
            notifManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(message);
            builder.setTicker(getResources().getText(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            Notification notification = builder.build();
            // Id 0 is shared with the other notifications, so this replaces any shown one.
            notifManager.notify(0, notification);

        }catch (Exception e){
            Log.e(TAG, "update notification failed", e);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null)
            return;

        // The notification and update-topic branches are independent, so one message can post
        // both, each replacing the other under id 0.
        if (remoteMessage.getNotification() != null) {
            try{
                String body = remoteMessage.getNotification().getBody();
                Log.e(TAG, "FCM : firebase notification" + body);
                sendNotification(body);
            }catch(Exception e){
                Log.e("error","--- "+e.getMessage());
                e.printStackTrace();
            }
        }

        // Only data messages from this exact topic path are read as update notices.
        if (remoteMessage.getData() != null && remoteMessage.getFrom().equals("/topics/zaniraupdate")) {
            try {
                String marketLink = Constants.marketLink;
                String versionCode = remoteMessage.getData().get("appversion");
                String message = remoteMessage.getData().get("msg");
                if(remoteMessage.getData().containsKey("url")){
                    marketLink = remoteMessage.getData().get("url");
                }

                // Notifies only when the sent app version is above VERSION_CODE; a non-numeric version
                // throws and is silently ignored.
                if (versionCode!=null && message!=null && Integer.parseInt(versionCode) > BuildConfig.VERSION_CODE) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        sendUpdateNotificationOreo(message,marketLink);
                    }
                    else {
                        sendUpdateNotification(message,marketLink);
                    }
                }
            }catch (Exception e1){
            }
        }

    }
    /**
     * Posts a general notification that opens LoginActivity. CLEAR_TOP with SINGLE_TOP reuses an
     * existing LoginActivity at the top of the task instead of stacking a new one.
     * FLAG_UPDATE_CURRENT refreshes an existing matching pending intent, and FLAG_ONE_SHOT lets it
     * fire once.
     */
    private void sendNotification(String messageBody) {

        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // O and above need a channel; below O the compat branch sets sound and lights on the
        // notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.app_name);
            NotificationChannel notificationChannel = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            }
            notificationChannel.setDescription(channelId);
            mNotificationManager.createNotificationChannel(notificationChannel);


            notificationChannel.setDescription(channelId);
            mNotificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(getApplicationContext(), channelId);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(messageBody);
            builder.setTicker(getResources().getText(R.string.app_name));
            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            Notification notification = builder.build();
            mNotificationManager.notify(0, notification);
        } else {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setLights(Color.BLUE, 1, 1)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);


            mNotificationManager.notify( 0,/* ID of notification */ notificationBuilder.build());
        }
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so the context is set before any message callback can
        // use it.
        mContext = getApplicationContext();
        super.onCreate();
    }

    public static Context getContext(){
        return mContext;
    }

    @Override
    public void onNewToken(String token) {
    }
}
