/*
 * Checks background jobs that run once the user is in a thread. The online status poll is checked
 * along with the session and key preferences it leaves behind. The write queue must hold a chat
 * while the Robolectric connectivity shadow reports no network, then send it once the same network
 * is restored.
 */
package com.melsalin.zala;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs that Home starts (CommonHelper.checkCrons) and the app's session tracking. */
public class CronsTest extends AppTest {

    @Test
    public void onlineStatusFromTheBackendReachesTheOneToOneThread() throws Exception {
        Peer bob = peer("5555550101", "Bob Stone");
        bob.call("api/threads/create", "numbers", "[\"+15555550102\"]", "contacts", "[\"Ann\"]");
        signedUp("5555550102", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        // "Online" shows on a one-to-one thread's status line only after the status poll has
        // answered.
        waitFor("\"Online\"");
        assertEquals("Online", ((TextView) host.find("thread_status")).getText().toString());
        // Moving between the app's own screens keeps its session open.
        assertTrue(host.app.getSharedPreferences("UserSessionActivity", 0).getBoolean("AppSessionActive", false));
        // The token renewal started with the online poll has stored its key.
        assertTrue(host.app.getSharedPreferences("USER_PREFERENCES", 0).contains("PNAUTHKEY"));
    }

    @Test
    public void aWriteQueuedOfflineIsSentWhenTheNetworkIsBack() throws Exception {
        Peer bob = peer("5555550103", "Bob Stone");
        String tid = String.valueOf(bob.call("api/threads/create", "numbers", "[\"+15555550104\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id"));
        signedUp("5555550104", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        host.step("click Messages");
        // The original NetworkInfo is kept so the connection can be restored; a null active
        // network is how the app sees being offline.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.step("type edtInput sent while offline");
        host.step("click chatCreateButton");
        // After 2.5 s the backend's chat count of 0 shows nothing went out while offline.
        host.waitFor(2500);
        assertEquals(0, bob.call("api/chat/get", "tid", tid, "limit", "20").getJSONObject("data").getJSONObject("chats").getInt("count"));

        // Restoring the saved NetworkInfo, with no further user action, must be enough for the
        // queued chat to be sent.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        host.waitFor(2500);
        assertEquals("sent while offline", bob.call("api/chat/get", "tid", tid, "limit", "20").getJSONObject("data")
                .getJSONObject("chats").getJSONArray("data").getJSONObject(0).getString("message"));
    }
}
