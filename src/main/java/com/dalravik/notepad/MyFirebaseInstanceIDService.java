/*
 * Handles a new Firebase instance ID token: it reads and logs the token, saves it to the private
 * "smartdict" preferences under GCM_ID, and subscribes to every topic in TOPICS, which holds only
 * "global".
 */
package com.dalravik.notepad;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String[] TOPICS = {"global"};

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token: " + refreshedToken);
        SharedPreferences sm = getSharedPreferences("smartdict", MODE_PRIVATE);
        SharedPreferences.Editor ed = sm.edit();
        ed.putString("GCM_ID", refreshedToken);
        // commit writes synchronously, so the token is stored before the topic subscriptions
        // start.
        ed.commit();
        sendRegistrationToServer(refreshedToken);
        subscribeTopics();
    }

    private void subscribeTopics() {
        GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void sendRegistrationToServer(String token) {
    }
}
