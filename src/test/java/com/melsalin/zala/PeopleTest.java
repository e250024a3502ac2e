/*
 * Covers people-facing flows. Device contacts added through host steps are synced and marked by
 * whether the backend knows them, and chats, groups, blocking, sharing and invites are driven
 * through the UI. marks reads the stored contacts as a compact string that until compares, and
 * thread finds a thread in a peer's list. Each test checks the outcome both on screen and through
 * the peer's or the user's API calls.
 */
package com.melsalin.zala;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyContacts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People: the device's contacts synced and marked, chats and groups with them, blocked users, sharing into a thread. */
public class PeopleTest extends AppTest {

    /** The contacts of the device as the app stored them, with 1 where the backend marked them on the app. */
    String marks() {
        // Each contact becomes name, a space, its isZala mark and ';', read with region US.
        StringBuilder out = new StringBuilder();
        // The address book is read in the background: until then there are no contacts (null).
        MyContacts[] contacts = Database.getUniqueContactsWithFilter("", "US");
        // A null result yields an empty string, so until keeps waiting rather than failing.
        for (MyContacts c : contacts == null ? new MyContacts[0] : contacts) {
            out.append(c.getName()).append(' ').append(c.getIsZala()).append(';');
        }
        return out.toString();
    }

    String text(String id) {
        // Reads a TextView's current text by view id, used for the conversation title checks.
        return ((TextView) host.find(id)).getText().toString();
    }

    @Test
    public void contactsAreSyncedAndAChatStartsWithThePeerOnTheApp() throws Exception {
        // The three-argument peer registers under a +44 code; the device contact holds the full
        // +44 number so the backend can match it.
        Peer bob = peer("+44", "5559990001", "Bob Stone");
        signedUp("5559990002", "Ann Lee");
        // Both contacts are on the device before the permission is granted, so the first
        // address-book read sees them.
        host.step("contact Bob Stone +445559990001");
        host.step("contact Carl Moss +445559990099");
        host.step("click Contacts");
        host.step("allow");
        waitFor("Bob Stone");
        // After the sync only the number registered on the backend is marked 1; the other has no
        // account.
        until(() -> marks().equals("Bob Stone 1;Carl Moss 0;"));
        assertEquals("Bob Stone 1;Carl Moss 0;", marks());
        host.step("click Bob Stone");
        waitFor("== Conversation ==");
        assertEquals("Bob Stone", text("thread_name"));
        // On the peer's side the new thread is named after the user and has both as members, count
        // 2.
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
        // Typing o matches both contacts, yet only one "On Zala" label must appear. split with
        // limit -1 keeps trailing empty parts, so the part count minus one is the label count: one
        // label gives two parts.
        String found = host.step("type select_participants o");
        assertEquals(found, 1, found.split("On Zala", -1).length - 1);
        host.step("click Bob Stone");
        host.step("click go_to_next");
        host.step("menu move_to_next");
        waitFor("== Conversation ==");
        assertEquals("Trip", text("thread_name"));
        JSONObject group = bob.call("api/threads/get").getJSONObject("data").getJSONArray("threads").getJSONObject(0);
        assertEquals("Trip", group.getString("name"));
        // isGroup comes back as the string "1".
        assertEquals("1", group.getString("isGroup"));
        assertEquals(2, group.getJSONObject("users").getInt("count"));
    }

    @Test
    public void aBlockedUserIsUnblockedFromTheBlockedUsersScreen() throws Exception {
        Peer bob = peer("5559990021", "Bob Stone");
        signedUp("5559990022", "Ann Lee");
        String token = host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("TOKEN", "");
        // The block is posted straight to the backend with the user's token, so the app learns of
        // it only from the blocked-users fetch.
        post("api/users/block", "offender", String.valueOf(bob.id), "token", token);
        host.step("menu action_blocked");
        // The list must be shown without the loading_threads spinner still over it.
        assertFalse("no spinner over the list", waitFor("Bob Stone").contains("loading_threads"));
        host.step("click Bob Stone");
        host.step("click Unblock");
        waitFor("No blocked users");
        // isAll asks for every blocked user; an empty array shows the unblock reached the backend.
        assertEquals(0, post("api/users/blocked", "isAll", "1", "token", token).getJSONObject("data").getJSONArray("contacts").length());

        // Offline, the screen shows the list it fetched before: nobody, not a list still loading.
        host.step("back");
        // With no active network the screen cannot refetch and must show the empty list from its
        // last fetch.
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
        host.step("share See you at noon");
        // The share lands on the thread chooser, which must not keep its spinner.
        assertFalse("no spinner over the list", waitFor("== ThreadsActivity ==").contains("loading_threads"));
        host.step("click Bob Stone");
        // Send Message opens the conversation with the shared text in the input, which the next
        // wait checks.
        host.step("click Send Message");
        waitFor("See you at noon");
        host.step("click chatCreateButton");
        // A count of 1 shows the text went out once.
        until(() -> bob.call("api/chat/get", "tid", tid).getJSONObject("data").getJSONObject("chats").getInt("count") == 1);
        assertEquals("See you at noon", bob.call("api/chat/get", "tid", tid).getJSONObject("data").getJSONObject("chats")
                .getJSONArray("data").getJSONObject(0).getString("message"));
    }

    /** The members' screen of a group the user administers: add a person, change the picture, leave. */
    @Test
    public void groupInfoAddsAPersonChangesThePictureAndLeaves() throws Exception {
        Peer bob = peer("5559990041", "Bob Stone");
        peer("+44", "5559990042", "Dan Ford");
        JSONObject trip = bob.call("api/threads/create", "numbers", "[\"+15559990043\"]", "contacts", "[\"Ann\"]", "name", "Trip").getJSONObject("data");
        final String tid = trip.getString("id");
        JSONArray members = trip.getJSONObject("users").getJSONArray("data");
        // Every member other than the peer, the user included, is made an admin, matching the
        // group the user administers in this test.
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getInt("id") != bob.id) {
                bob.call("api/threads/addAdmin", "tid", tid, "uid", members.getJSONObject(i).getString("id"));
            }
        }
        signedUp("5559990043", "Ann Lee");
        // Dan is registered under +44 and added as a device contact, so he shows in the add-people
        // search.
        host.step("contact Dan Ford +445559990042");
        host.step("allow");
        waitFor("Trip");
        host.step("click Trip");
        waitFor("== Conversation ==");
        // Tapping the toolbar opens the thread's info screen.
        host.step("click dummyToolBar");
        waitFor("Add people");

        host.step("click Add people");
        waitFor("== AddPeopleToConversation ==");
        host.step("type select_participants Dan");
        host.step("click Dan Ford");
        host.step("menu move_to_next");
        waitFor("== ThreadInfo ==");
        // The participants list is scrolled until Dan shows, since he may be below the visible
        // rows.
        until(() -> host.step("scroll participants down").contains("Dan Ford"));
        assertTrue(host.screen().contains("Dan Ford"));
        // Three members on the backend: the peer, the user and Dan.
        assertEquals(3, bob.call("api/threads/info", "tid", tid).getJSONObject("data").getJSONObject("users").getInt("count"));

        File photo = File.createTempFile("beach", ".png");
        try (OutputStream out = new FileOutputStream(photo)) {
            // An 8x8 PNG written to a temp file is what the picker hands back.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.step("click Change picture");
        host.step("pick " + photo);
        // An empty picture string means no upload yet; the stored name keeps the .png extension.
        until(() -> !thread(bob, tid).getString("picture").isEmpty());
        assertTrue(thread(bob, tid).getString("picture").endsWith(".png"));

        host.step("click Leave group");
        // Confirming Leave returns to the conversation, after which the backend lists two members.
        host.step("click Leave");
        waitFor("== Conversation ==");
        until(() -> thread(bob, tid).getJSONObject("users").getInt("count") == 2);
        assertEquals(2, thread(bob, tid).getJSONObject("users").getInt("count"));
    }

    static JSONObject thread(Peer peer, String tid) throws Exception {
        // Looks up the thread by id in the peer's thread list, compared as strings; returns null
        // when absent.
        JSONArray threads = peer.call("api/threads/get").getJSONObject("data").getJSONArray("threads");
        for (int i = 0; i < threads.length(); i++) {
            if (threads.getJSONObject(i).getString("id").equals(tid)) {
                return threads.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void aContactNotOnTheAppIsInvitedBySms() throws Exception {
        // Carl has no account, so his mark is 0 and his conversation offers an invite.
        signedUp("5559990052", "Ann Lee");
        host.step("contact Carl Moss +445559990059");
        host.step("allow");
        until(() -> marks().equals("Carl Moss 0;"));
        host.step("click Carl Moss");
        waitFor("== Conversation ==");
        host.step("menu action_invite");
        waitFor("Invite Carl");
        // The SMS choice fires a SENDTO intent to the contact's smsto number, which the host
        // reports as waiting for the system.
        assertTrue(host.step("click SMS").contains("waiting for the system: android.intent.action.SENDTO smsto:+445559990059"));
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void aChatStartsWithAContactFoundInHomesSearch() throws Exception {
        Peer bob = peer("+44", "5559990061", "Bob Stone");
        signedUp("5559990062", "Ann Lee");
        host.step("contact Bob Stone +445559990061");
        host.step("allow");
        until(() -> marks().equals("Bob Stone 1;"));
        host.step("menu action_search");
        host.step("type searchTextView Bob");
        // The search lists the contact with its number as stored (the contacts page formats it).
        waitFor("searchNumber \"+445559990061\"");
        // Tapping the number opens a one-to-one conversation named after the contact; on the
        // peer's side it is named after the user.
        host.step("click +445559990061");
        waitFor("== Conversation ==");
        assertEquals("Bob Stone", text("thread_name"));
        assertEquals("Ann Lee", bob.call("api/threads/get").getJSONObject("data").getJSONArray("threads").getJSONObject(0).getString("name"));
    }
}
