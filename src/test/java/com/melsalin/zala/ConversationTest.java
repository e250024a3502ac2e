package com.melsalin.zala;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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

    @Test
    public void sentPhotoIsUploadedAndShown() throws Exception {
        openChat("5558880121", "5558880122");
        waitFor("Hello Ann");
        File photo = new File(host.app.getCacheDir(), "beach.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.step("click attachToChat");
        host.step("click Photo from Gallery");
        host.step("allow");
        host.step("click Photo from Gallery");
        host.step("pick " + photo);
        host.step("click done_attaching");
        waitFor("chatImage");
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject attachment = chats.getJSONObject(chats.length() - 1).getJSONObject("attachment");
        assertEquals(chats.getJSONObject(chats.length() - 1).getInt("id") + ";", local("SELECT id FROM chats WHERE attachmentId > 0"));
        // The backend has the file the app sent: the app's copy of the photo, byte for byte.
        byte[] stored = new java.util.Scanner(new java.net.URL(attachment.getString("url")).openStream(), "ISO-8859-1").useDelimiter("\\A").next().getBytes("ISO-8859-1");
        String copy = local("SELECT localFileUrl FROM chats WHERE attachmentId > 0");
        assertTrue(copy, java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(copy.substring(0, copy.length() - 1)).toPath()), stored));
    }

    @Test
    public void voiceNoteIsRecordedSentAndPlayed() throws Exception {
        openChat("5558880131", "5558880132");
        waitFor("Hello Ann");
        host.step("click audioCreateButton");
        host.step("allow");
        waitFor("Recording");
        host.step("click send_record");
        waitFor("audio_file_name \"ZALA-REC-");
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject attachment = chats.getJSONObject(chats.length() - 1).getJSONObject("attachment");
        assertEquals("m4a", attachment.getString("extension"));
        assertEquals(16000, attachment.getInt("size"));
        host.step("click play_and_pause");
        waitFor("txt_total_duration \"00:10\"");
        waitFor("txt_current_duration \"00:02\"");
        host.step("click btn_play");
        String at = ((android.widget.TextView) host.find("txt_current_duration")).getText().toString();
        host.waitFor(2000);
        assertEquals(at, ((android.widget.TextView) host.find("txt_current_duration")).getText().toString());
        host.step("click btn_play");
        waitFor("txt_current_duration \"00:0" + (Integer.parseInt(at.substring(4)) + 1) + "\"");
    }
}
