package com.melsalin.zala;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyContacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** People: the device's contacts synced and marked, chats and groups with them, blocked users, sharing into a thread. */
public class PeopleTest extends AppTest {

    /** The contacts of the device as the app stored them, with 1 where the backend marked them on the app. */
    String marks() {
        StringBuilder out = new StringBuilder();
        for (MyContacts c : Database.getUniqueContactsWithFilter("", "US")) {
            out.append(c.getName()).append(' ').append(c.getIsZala()).append(';');
        }
        return out.toString();
    }

    String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void contactsAreSyncedAndAChatStartsWithThePeerOnTheApp() throws Exception {
        Peer bob = peer("+44", "5559990001", "Bob Stone");
        signedUp("5559990002", "Ann Lee");
        host.step("contact Bob Stone +445559990001");
        host.step("contact Carl Moss +445559990099");
        host.step("click Contacts");
        host.step("allow");
        waitFor("Bob Stone");
        until(() -> marks().equals("Bob Stone 1;Carl Moss 0;"));
        assertEquals("Bob Stone 1;Carl Moss 0;", marks());
        host.step("click Bob Stone");
        waitFor("== Conversation ==");
        assertEquals("Bob Stone", text("thread_name"));
        JSONArray threads = bob.call("api/threads/get").getJSONObject("data").getJSONArray("threads");
        assertEquals(1, threads.length());
        assertEquals("Ann Lee", threads.getJSONObject(0).getString("name"));
        assertEquals(2, threads.getJSONObject(0).getJSONObject("users").getInt("count"));
    }

    @Test
    public void aGroupOfTwoIsMadeWithAContactMarkedOnTheApp() throws Exception {
        Peer bob = peer("+44", "5559990011", "Bob Stone");
        signedUp("5559990013", "Ann Lee");
        host.step("contact Bob Stone +445559990011");
        host.step("contact Carl Moss +445559990012");
        host.step("allow");
        until(() -> marks().equals("Bob Stone 1;Carl Moss 0;"));
        host.step("click New group");
        host.step("type group_name Trip");
        host.step("click add_members");
        String found = host.step("type select_participants o");
        assertEquals(found, 1, found.split("On Zala", -1).length - 1);
        host.step("click Bob Stone");
        host.step("click go_to_next");
        host.step("menu move_to_next");
        waitFor("== Conversation ==");
        assertEquals("Trip", text("thread_name"));
        JSONObject group = bob.call("api/threads/get").getJSONObject("data").getJSONArray("threads").getJSONObject(0);
        assertEquals("Trip", group.getString("name"));
        assertEquals("1", group.getString("isGroup"));
        assertEquals(2, group.getJSONObject("users").getInt("count"));
    }

    @Test
    public void aBlockedUserIsUnblockedFromTheBlockedUsersScreen() throws Exception {
        Peer bob = peer("5559990021", "Bob Stone");
        signedUp("5559990022", "Ann Lee");
        String token = host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("TOKEN", "");
        post("api/users/block", "offender", String.valueOf(bob.id), "token", token);
        host.step("menu action_blocked");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        host.step("click Unblock");
        waitFor("No blocked users");
        assertEquals(0, post("api/users/blocked", "isAll", "1", "token", token).getJSONObject("data").getJSONArray("contacts").length());

        // Offline, the screen shows the list it fetched before: nobody, not a list still loading.
        host.step("back");
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.step("menu action_blocked");
        waitFor("No blocked users");
    }

    @Test
    public void aSharedTextIsSentIntoAThread() throws Exception {
        Peer bob = peer("5559990031", "Bob Stone");
        final String tid = String.valueOf(bob.call("api/threads/create", "numbers", "[\"+15559990032\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id"));
        signedUp("5559990032", "Ann Lee");
        waitFor("Bob Stone");
        // Another app shares a text; the user picks Zala in the system's share sheet.
        host.app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See you at noon")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        waitFor("== ThreadsActivity ==");
        host.step("click Bob Stone");
        host.step("click Send Message");
        waitFor("See you at noon");
        host.step("click chatCreateButton");
        until(() -> bob.call("api/chat/get", "tid", tid).getJSONObject("data").getJSONObject("chats").getInt("count") == 1);
        assertEquals("See you at noon", bob.call("api/chat/get", "tid", tid).getJSONObject("data").getJSONObject("chats")
                .getJSONArray("data").getJSONObject(0).getString("message"));
    }
}
