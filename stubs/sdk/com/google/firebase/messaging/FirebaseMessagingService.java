// Stand-in for Firebase Cloud Messaging: the host delivers a message by starting the service with an
// Intent whose extras are the message: "from" (sender, e.g. "/topics/zaniraupdate"), optional
// "notification.body" (the notification's body) and every other extra as a data entry (as a String).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            // This runs on the main thread here, while the SDK calls it on a background thread.
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each delivered message; the default does nothing, as in the SDK. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called with a new registration token; the default does nothing, as in the SDK. */
    public void onNewToken(String token) {
    }
}
