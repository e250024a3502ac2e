/*
 * Drives the app's own background fetch, send queue and error handling against the backend
 * replacement. Peers made with peer() create threads and chats over its API. Each test signs the
 * user up, then either calls app code directly (BackgroundProcessThread, Database) or steps the UI
 * through host. It waits with until or waitFor before checking local rows, shared preferences or
 * the backend's own replies.
 */
package com.melsalin.zala;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.MyThreads;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's own fetches, queue and error paths against the running backend replacement. */
public class BackendTest extends AppTest {

    @Test
    public void threadsChangedAfterTheLastFetchFillTheLocalThreads() throws Exception {
        // The user signs up before the thread and chat exist, so only the fetch started below can
        // bring them into the local store.
        signedUp("5556660012", "Ann Lee");
        Peer bob = peer("5556660011", "Bob Stone");
        int tid = bob.call("api/threads/create", "numbers", "[\"+15556660012\"]").getJSONObject("data").getInt("id");
        bob.call("api/chat/create", "tid", "" + tid, "message", "Lunch at one?");
        // The fetch as the inbox starts it: after the first sync it asks only for what changed.
        final int[] what = {-1};
        // The one-slot array lets the anonymous handler store a value the test reads; -1 marks
        // that no message has arrived, since the handler stores whatever msg.what it gets.
        new BackgroundProcessThread(host.app).getThreads(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                what[0] = msg.what;
            }
        }, false);
        // Only the arrival of a reply is awaited, not its what value, so a failed fetch shows up
        // as the assertions below failing.
        until(() -> what[0] != -1);
        MyThreads[] threads = Database.getAllThreads("");
        assertEquals(1, threads.length);
        assertEquals(tid, threads[0].getId());
        assertEquals("Bob Stone", threads[0].getName());
        assertEquals("Lunch at one?", threads[0].getMessage());
    }

    @Test
    public void sentMessageKeepsTheServersChatId() throws Exception {
        Peer bob = peer("5556660013", "Bob Stone");
        // The peer creates the thread before the user's number is signed up, so the thread is
        // already waiting when Home first lists threads.
        int tid = bob.call("api/threads/create", "numbers", "[\"+15556660014\"]").getJSONObject("data").getInt("id");
        signedUp("5556660014", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        host.step("type edtInput Hello Bob");
        host.step("click chatCreateButton");
        // An empty queue means the send has gone to the backend and its reply has been applied to
        // the local row.
        until(() -> Database.getProcessQueueCount() == 0);
        // As the chat page reads them: thread, count, before.
        List<ChatMessage> chats = Database.getChats(tid, 10, 0);
        int served = bob.call("api/chat/get", "tid", "" + tid).getJSONObject("data").getJSONObject("chats")
                .getJSONArray("data").getJSONObject(0).getInt("id");
        assertEquals("Hello Bob", chats.get(0).getMessage());
        // Equality with the id the backend served shows the local chat row took the server's id.
        assertEquals(served, chats.get(0).getId());
    }

    @Test
    public void aMessageToSomeoneWhoBlockedYouClosesTheThread() throws Exception {
        Peer bob = peer("5556660017", "Bob Stone");
        int tid = bob.call("api/threads/create", "numbers", "[\"+15556660018\"]").getJSONObject("data").getInt("id");
        signedUp("5556660018", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        // The block uses the user's UID from preferences and comes after the thread is open, so
        // the chat screen is already showing when the send is refused.
        bob.call("api/users/block", "offender", host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("UID", ""));
        host.step("type edtInput Hello Bob");
        host.step("click chatCreateButton");
        waitFor("You have been blocked by this user");
        // A null thread info means the block reply removed the thread from the local store.
        assertEquals(null, Database.getThreadInfo(tid));
    }

    @Test
    public void billingFromTheArchivedFetchDecidesThePlan() throws Exception {
        signedUp("5556660015", "Ann Lee");
        host.step("menu action_archived");
        // Waiting for the BILLING_INFO key keeps the assertions from reading before the fetch has
        // stored it.
        until(() -> host.app.getSharedPreferences("USER_PREFERENCES", 0).contains("BILLING_INFO"));
        assertTrue(host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("BILLING_INFO", "").contains("\"isCustomer\":\"no\""));
        assertFalse(CommonHelper.isProPlan(host.app));
        // The plan changes only on the backend replacement, so the second Archived fetch is what
        // must carry it into isProPlan.
        host.backend.setPaidPlan("+15556660015", "pro");
        host.step("menu action_archived");
        until(() -> CommonHelper.isProPlan(host.app));
        assertTrue(CommonHelper.isProPlan(host.app));
    }

    @Test
    public void aTokenTheBackendDidNotIssueLogsOut() throws Exception {
        signedUp("5556660016", "Ann Lee");
        // commit writes synchronously, so the token the backend never issued is in place before
        // the fetch reads it.
        host.app.getSharedPreferences("USER_PREFERENCES", 0).edit().putString("TOKEN", "not-issued").commit();
        host.step("menu action_archived");
        // The sign-in screen's phoneNumber field appearing, with TOKEN removed, is the logout.
        waitFor("phoneNumber");
        assertFalse(host.app.getSharedPreferences("USER_PREFERENCES", 0).contains("TOKEN"));
    }
}
