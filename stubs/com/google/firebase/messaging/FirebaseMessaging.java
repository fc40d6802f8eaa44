// Stand-in for Firebase Cloud Messaging, which no registry here serves: it keeps the topics subscribed to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Only recorded locally, nothing sent.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
