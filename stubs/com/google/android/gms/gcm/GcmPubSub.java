// Stand-in for GCM PubSub, which no registry here serves.
package com.google.android.gms.gcm;

import android.content.Context;

public class GcmPubSub {
    private static GcmPubSub instance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }
}
