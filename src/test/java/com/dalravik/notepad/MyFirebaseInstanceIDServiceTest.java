/*
 * Starts MyFirebaseInstanceIDService with the instance-ID event intent and checks its token
 * refresh. The token it stores in the "smartdict" preferences under GCM_ID must be non-empty and
 * equal to the one FirebaseInstanceId reports. The "global" topic must also be subscribed.
 */
package com.dalravik.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void tokenRefreshStoresTheTokenAndSubscribesToGlobal() {
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
        // create then startCommand delivers the event intent the way the system would, so the
        // service's handling has run before the assertions.
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create().startCommand(0, 1).get();

        // The empty-string default lets the isEmpty check below catch a missing token.
        String token = service.getSharedPreferences("smartdict", 0).getString("GCM_ID", "");
        assertFalse(token.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("global"));
    }
}
