/*
 * Tests how the app handles push notifications. A peer account, Bob, creates a thread with the
 * user through the backend. `push` then hands the app a payload shaped like a Play services
 * message. Robolectric's shadow NotificationManager and `host.badge` show the result. `tid` and
 * `bob`, set in `threadFromBob`, tie each push to the thread that should receive it.
 */
package com.melsalin.zala;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Play services deliver them: grouped notifications, the launcher badge, the tap, the push token. */
public class PushTest extends AppTest {
    /**
     * The thread id from `threads/create`, which `push` puts in the extra and `text` uses as the
     * notification id to look up.
     */
    int tid;
    Peer bob;

    /** Bob starts a one-to-one thread with the user, who signs up and sees it on Home. */
    void threadFromBob(String bobNumber, String number) throws Exception {
        bob = peer(bobNumber, "Bob Stone");
        // The user's number gets a "+1" prefix, so the backend reads it as a full international
        // number.
        tid = bob.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id");
        // The user signs up only after the thread exists, so Home should list it on first load.
        signedUp(number, "Ann Lee");
        waitFor("Bob Stone");
    }

    void push(String category, int uid, String message) throws Exception {
        // "extra" is a JSON string nested inside the payload, not a nested object.
        host.push(new JSONObject().put("message", message).put("title", "Bob Stone").put("extra", new JSONObject()
                .put("tid", tid).put("category", category).put("uid", uid).put("isRead", 1).toString()));
    }

    /**
     * Lists the notifications the app currently shows, read through Robolectric's shadow.
     */
    StatusBarNotification[] shown() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    String text(int id) {
        for (StatusBarNotification n : shown()) {
            if (n.getId() == id) {
                // Gives "title / text", for example "Bob Stone / Bob Stone: hello there".
                return n.getNotification().extras.getString("android.title") + " / " + n.getNotification().extras.get("android.text");
            }
        }
        // No shown notification has this id.
        return null;
    }

    @Test
    public void chatPushNotifiesAndSetsTheBadgeAndAReadPushClearsThem() throws Exception {
        threadFromBob("5555550001", "5555550002");
        push("ZALACHAT", bob.id, "Bob Stone: hello there");
        assertEquals("Bob Stone / Bob Stone: hello there", text(tid));
        // Id 0 holds the group summary that goes with the thread's notification.
        assertNotNull("the group summary", text(0));
        assertEquals(1, host.badge);

        // The thread was read (on another device): the silent push about this user clears it.
        int me = Integer.parseInt(host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("UID", ""));
        // A ZALAS push names the signed-in user's own uid, with an empty message.
        push("ZALAS", me, "");
        // Both the thread notification and the group summary are gone.
        assertEquals(0, shown().length);
        assertEquals(0, host.badge);
    }

    @Test
    public void tapOpensTheThreadAndItsPushesAreNotShownWhileItIsOpen() throws Exception {
        threadFromBob("5555550003", "5555550004");
        push("ZALACHAT", bob.id, "Bob Stone: first");
        host.step("notification Bob Stone: first");
        waitFor("== Conversation ==");
        assertEquals("Bob Stone", ((TextView) host.find("thread_name")).getText().toString());

        push("ZALACHAT", bob.id, "Bob Stone: second");
        // The second push leaves the first notification's text unchanged.
        assertEquals("Bob Stone / Bob Stone: first", text(tid));
        assertEquals(0, host.badge);
    }

    @Test
    public void tokenRefreshFetchesATokenAndHandsItOn() throws Exception {
        launch("phoneNumber");
        // A one-element array, so the anonymous receiver can store the token.
        final String[] token = new String[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                token[0] = intent.getStringExtra("token");
            }
        }, new IntentFilter("RegistrationSuccess"));
        // Play services start the app's token refresh service.
        host.app.startService(new Intent("com.google.android.gms.iid.InstanceID").setPackage(host.app.getPackageName()));
        // Gives the service time to broadcast the token before the check.
        host.waitFor(1000);
        assertNotNull(token[0]);
    }
}
