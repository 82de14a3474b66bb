// Stand-in for Firebase Cloud Messaging: no server is contacted; topic subscriptions are only
// recorded, so whoever plays the messaging server can see them.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The SDK returns a Task, but this returns nothing.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    /** The topics subscribed to so far (stand-in only: read by the host that delivers messages). */
    public Set<String> getTopics() {
        return Collections.unmodifiableSet(topics);
    }
}
