package com.melsalin.zala;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Home's threads page: the threads that others made, and a row's options (pin, mute, archive) on screen and backend. */
public class InboxTest extends AppTest {
    Peer bob, dan;
    int bobTid;

    /** Dan, then a second later Bob, start a thread with the user, who signs up: Home lists the newer one first. */
    void threadsFromBobAndDan(String bobNumber, String danNumber, String number) throws Exception {
        dan = peer(danNumber, "Dan Webb");
        dan.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]");
        // Waiting for the next whole second gives Bob's thread a later second than Dan's, so the
        // newer-first order asserted below is fixed.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(50);
        }
        bob = peer(bobNumber, "Bob Stone");
        bobTid = bob.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id");
        signedUp(number, "Ann Lee");
        waitFor("Dan Webb");
        assertTrue(host.screen().indexOf("Bob Stone") < host.screen().indexOf("Dan Webb"));
    }

    /** The thread with that name as the backend has it for the user (archived ones when asked). */
    JSONObject mine(String name, boolean archived) throws Exception {
        // A peer holding the user's token reads the backend as the user sees it.
        Peer me = new Peer();
        me.token = host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("TOKEN", "");
        JSONArray threads = me.call("api/threads/get", archived ? "isArchived" : "isAll", "1").getJSONObject("data").getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("name").equals(name)) {
                return threads.getJSONObject(i);
            }
        }
        // Null when absent, which the until checks in the tests wait on.
        return null;
    }

    /** A row's option, from its long click. */
    void option(String thread, String option) throws Exception {
        host.step("longclick " + thread);
        host.step("click " + option);
    }

    @Test
    public void pinnedThreadComesFirstUnpinAndMuteReachTheBackend() throws Exception {
        threadsFromBobAndDan("5557770101", "5557770102", "5557770103");
        option("Dan Webb", "Mark as Favorite");
        String screen = waitFor("pinnedStatus");
        // The pinned row goes above the newer unpinned one.
        assertTrue(screen.indexOf("Dan Webb") < screen.indexOf("Bob Stone"));
        // pinned is nonzero while the thread is pinned and 0 after unpinning.
        until(() -> mine("Dan Webb", false).getLong("pinned") > 0);
        assertTrue(mine("Dan Webb", false).getLong("pinned") > 0);

        option("Dan Webb", "Remove from Favorite");
        screen = host.screen();
        // Unpinned, Dan falls back below the newer Bob.
        assertTrue(!screen.contains("pinnedStatus") && screen.indexOf("Bob Stone") < screen.indexOf("Dan Webb"));
        until(() -> mine("Dan Webb", false).getLong("pinned") == 0);
        assertEquals(0, mine("Dan Webb", false).getLong("pinned"));

        option("Bob Stone", "Mute");
        waitFor("mute_icon");
        until(() -> mine("Bob Stone", false).getInt("isMuted") == 1);
        assertEquals(1, mine("Bob Stone", false).getInt("isMuted"));
    }

    @Test
    public void archivedThreadLeavesHomeAndUnarchiveBringsItBack() throws Exception {
        threadsFromBobAndDan("5557770201", "5557770202", "5557770203");
        // Pinned first, so the row that gets archived is a pinned one.
        option("Dan Webb", "Mark as Favorite");
        option("Dan Webb", "Archive");
        assertTrue(!host.screen().contains("Dan Webb"));
        until(() -> mine("Dan Webb", true) != null);
        assertEquals(1, mine("Dan Webb", true).getInt("archived"));

        // With the pinned thread gone, a push about another thread moves that row up; it still archives.
        host.push(new JSONObject().put("message", "hello").put("title", "Bob Stone").put("extra", new JSONObject()
                .put("tid", bobTid).put("category", "ZALACHAT").put("uid", bob.id).toString()));
        option("Bob Stone", "Archive");
        // With both threads archived, Home has nothing to list.
        waitFor("No conversations yet");

        host.step("menu action_archived");
        waitFor("Dan Webb");
        option("Dan Webb", "Unarchive");
        // Unarchived, Dan leaves the archived list, while Bob, still archived, stays on it.
        assertTrue(!host.screen().contains("Dan Webb") && host.screen().contains("Bob Stone"));
        until(() -> mine("Dan Webb", false) != null);
        assertEquals(0, mine("Dan Webb", false).getInt("archived"));
        host.step("back");
        // Back on Home, Dan is listed again.
        waitFor("Dan Webb");
    }

    /** A pull down on Home's list refreshes it: a thread that Bob made meanwhile shows. */
    @Test
    public void pullToRefreshShowsANewThread() throws Exception {
        peer("5557770301", "Dan Webb").call("api/threads/create", "numbers", "[\"+15557770303\"]", "contacts", "[\"Ann\"]");
        signedUp("5557770303", "Ann Lee");
        waitFor("Dan Webb");
        // Made after Home loaded, so it can only show through the refresh.
        peer("5557770302", "Bob Stone").call("api/threads/create", "numbers", "[\"+15557770303\"]", "contacts", "[\"Ann\"]");
        assertTrue(host.step("scroll rv_recycler_view up").contains("toast: Updating..."));
        waitFor("Bob Stone");
    }
}
