package com.melsalin.zala;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A thread's conversation: the messages page, sending, attachments and voice notes. */
@Config(qualifiers = "h1600dp")
public class ConversationTest extends AppTest {
    Peer bob;
    int tid;

    /** Bob starts a thread with the user and writes in it; the user signs up and opens its messages. */
    void openChat(String bobNumber, String number) throws Exception {
        bob = peer(bobNumber, "Bob Stone");
        tid = bob.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id");
        bob.call("api/chat/create", "tid", "" + tid, "message", "Hello Ann");
        signedUp(number, "Ann Lee");
        host.step("click Bob Stone");
        waitFor("New list");
        host.step("click Messages");
    }

    String local(String sql) {
        SQLiteDatabase db = host.app.openOrCreateDatabase("zala.db", 0, null);
        try (Cursor c = db.rawQuery(sql, null)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(';');
            }
            return out.toString();
        }
    }

    @Test
    public void peersMessageShows() throws Exception {
        openChat("5558880101", "5558880102");
        waitFor("Hello Ann");
    }

    @Test
    public void sentMessageReachesBackendAndTakesItsChatId() throws Exception {
        openChat("5558880111", "5558880112");
        waitFor("Hello Ann");
        host.step("type edtInput Hi Bob");
        host.step("click chatCreateButton");
        waitFor("Hi Bob");
        until(() -> local("SELECT sync FROM chats WHERE message = 'Hi Bob'").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject last = chats.getJSONObject(chats.length() - 1);
        assertEquals("Hi Bob", last.getString("message"));
        assertEquals(last.getInt("id") + ";", local("SELECT id FROM chats WHERE message = 'Hi Bob'"));
    }
}
