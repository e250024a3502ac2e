/*
 * Robolectric tests that drive the app's conversation screens by named steps on host, while peers
 * such as Bob and Carl act only through backend calls. Each test then checks three places: what
 * the screen shows, rows in the app's local database read through local, and what the backend
 * returns to a peer or to the user's own token. openChat fills the shared fields bob and tid,
 * which bobSends and most tests rely on, so it must run before either. Waits go through waitFor
 * and until, since syncing and uploads finish after the steps that start them.
 */
package com.melsalin.zala;

import android.graphics.Bitmap;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A thread's conversation: the messages page, sending, attachments and voice notes. */
@Config(qualifiers = "h1600dp")
public class ConversationTest extends AppTest {
    static {
        // The backend replacement's developer accounts, read when it starts.
        System.setProperty("zala.developers", "+15558880172");
    }

    /**
     * The peer that writes into the user's thread; openChat or a test sets it, and bobSends signs
     * its upload with his token.
     */
    Peer bob;
    /**
     * Backend id of the thread between Bob and the user, passed as the tid field of every chat,
     * task and upload call.
     */
    int tid;

    /** Bob starts a thread with the user and writes in it; the user signs up and opens its messages. */
    void openChat(String bobNumber, String number) throws Exception {
        // Bob exists on the backend before the user signs up, so the thread below can name the
        // user's number.
        bob = peer(bobNumber, "Bob Stone");
        // The number is given without its country code and prefixed here: "5558880112" becomes
        // "+15558880112" in the JSON array of members.
        tid = bob.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id");
        // Written before sign-up, so the thread already holds "Hello Ann" the first time the app
        // loads it.
        bob.call("api/chat/create", "tid", "" + tid, "message", "Hello Ann");
        signedUp(number, "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        // Waits for the thread's own screen, recognised by its New list entry, before switching to
        // its Messages tab.
        waitFor("New list");
        host.step("click Messages");
    }

    /** Picks a photo from the gallery in the open attachments dialog, allowing storage access first if asked. */
    void pickPhoto(boolean allow) throws Exception {
        // A fixed name in the cache dir, so each call overwrites the file with a new 40 by 30 PNG.
        File photo = new File(host.app.getCacheDir(), "beach.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.step("click Photo from Gallery");
        // The first click on Photo from Gallery only raised the storage prompt, so after allowing
        // it the option is clicked again to reach the picker.
        if (allow) {
            host.step("allow");
            host.step("click Photo from Gallery");
        }
        host.step("pick " + photo);
    }

    /** Bob sends a file into the thread, as his phone's upload does: a multipart form with the file. */
    void bobSends(String name, byte[] bytes) throws Exception {
        // The boundary must not occur inside any part; the short text fields and the test's file
        // bytes here do not contain it.
        String boundary = "b6boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each field becomes one part; for tid 7 the bytes are "--b6boundary", CRLF, the
        // Content-Disposition line, a blank line, "7", then CRLF.
        for (String[] field : new String[][]{{"token", bob.token}, {"tid", "" + tid}, {"isChat", "1"}}) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes("UTF-8"));
        }
        // The file part carries only a filename and no Content-Type header, so the backend has the
        // name's extension to judge the file by.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes("UTF-8"));
        body.write(bytes);
        // The leading CRLF ends the raw file bytes, and the boundary followed by "--" closes the
        // whole form.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/uploads").openConnection();
        // Asking for the output stream with output enabled makes HttpURLConnection send a POST
        // instead of its default GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // Reading the response code finishes the request; any status other than 200 fails the
        // calling test at once.
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Reads the player's current position as text such as "00:02"; since it is zero-padded mm:ss,
     * the string comparisons in the tests order times correctly.
     */
    String played() {
        return ((TextView) host.find("txt_current_duration")).getText().toString();
    }

    /** Bob's messages show, his reply with the message it quotes; one is copied from its long-press menu. */
    @Test
    public void peersMessagesShowWithAReplyAndCopy() throws Exception {
        // Set up without openChat because the reply must already exist, with its quoted message,
        // when the user first loads the thread.
        bob = peer("5558880101", "Bob Stone");
        tid = bob.call("api/threads/create", "numbers", "[\"+15558880102\"]", "contacts", "[\"Ann\"]").getJSONObject("data").getInt("id");
        // The backend's chatId of the first message becomes the replyTo of the second.
        int first = bob.call("api/chat/create", "tid", "" + tid, "message", "Hello Ann").getJSONObject("data").getInt("chatId");
        bob.call("api/chat/create", "tid", "" + tid, "message", "Are you there?", "replyTo", "" + first);
        signedUp("5558880102", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        host.step("click Messages");
        waitFor("Are you there?");
        waitFor("reply_to_formatted_message \"Hello Ann\"");
        // The clipboard check below shows that the first matching content, "Hello Ann", is the one
        // long-pressed.
        host.step("longclick emojiContent");
        host.step("click Copy Message Text");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) host.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sentMessageReachesBackendAndTakesItsChatId() throws Exception {
        openChat("5558880111", "5558880112");
        waitFor("Hello Ann");
        host.step("type edtInput Hi Bob");
        host.step("click chatCreateButton");
        waitFor("Hi Bob");
        // local returns rows joined and ended by ";", so "1;" means one row whose sync flag is 1.
        until(() -> local("SELECT sync FROM chats WHERE message = 'Hi Bob'").equals("1;"));
        // The newest chat comes last in the returned page, hence the last index below.
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject last = chats.getJSONObject(chats.length() - 1);
        assertEquals("Hi Bob", last.getString("message"));
        // The local row has taken the backend's id in place of whatever id it held before syncing.
        assertEquals(last.getInt("id") + ";", local("SELECT id FROM chats WHERE message = 'Hi Bob'"));
    }

    @Test
    public void sentPhotoIsUploadedShownAndViewed() throws Exception {
        openChat("5558880121", "5558880122");
        waitFor("Hello Ann");
        host.step("click attachToChat");
        pickPhoto(true);
        host.step("click done_attaching");
        waitFor("chatImage");
        // Waits until exactly one row has both a positive attachmentId and a positive id, which is
        // what the lines below need to compare it with the backend.
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject attachment = chats.getJSONObject(chats.length() - 1).getJSONObject("attachment");
        assertEquals(chats.getJSONObject(chats.length() - 1).getInt("id") + ";", local("SELECT id FROM chats WHERE attachmentId > 0"));
        // The backend has the file the app sent: the app's copy of the photo, byte for byte.
        byte[] stored = new URL(attachment.getString("url")).openStream().readAllBytes();
        // The trailing ";" from local is cut off before the value is used as a path.
        String copy = local("SELECT localFileUrl FROM chats WHERE attachmentId > 0");
        assertTrue(copy, java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(copy.substring(0, copy.length() - 1)).toPath()), stored));
        // Tapped, it opens in the image viewer with its name over it.
        host.step("click chatImage");
        // Opening the viewer asks for storage access first.
        host.step("allow");
        waitFor("file_name \"" + new File(copy.substring(0, copy.length() - 1)).getName());
    }

    @Test
    public void voiceNoteIsRecordedSentAndPlayed() throws Exception {
        openChat("5558880131", "5558880132");
        waitFor("Hello Ann");
        // Tapping the record button asks for microphone access, which is allowed next.
        host.step("click audioCreateButton");
        host.step("allow");
        waitFor("Recording");
        host.step("click send_record");
        // Only the prefix is matched, because the rest of the recording's name varies from run to
        // run.
        waitFor("audio_file_name \"ZALA-REC-");
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        JSONObject attachment = chats.getJSONObject(chats.length() - 1).getJSONObject("attachment");
        assertEquals("m4a", attachment.getString("extension"));
        // The backend keeps the exact byte count of the recorded note, 16000.
        assertEquals(16000, attachment.getInt("size"));
        host.step("click play_and_pause");
        waitFor("txt_total_duration \"00:10\"");
        // The note plays at least two seconds before being paused, so the position is clearly past
        // zero.
        until(() -> played().compareTo("00:02") >= 0);
        // The first tap on btn_play pauses; two seconds later the position must be unchanged, and
        // the second tap resumes it so the position moves again.
        host.step("click btn_play");
        String at = played();
        host.waitFor(2000);
        assertEquals(at, played());
        host.step("click btn_play");
        until(() -> !played().equals(at));
        assertNotEquals(at, played());
    }

    /** A photo on a task's comment is an upload too: the upload queue goes on past it to the chat's photo. */
    @Test
    public void photoInChatUploadsAfterAPhotoOnATaskComment() throws Exception {
        openChat("5558880141", "5558880142");
        host.step("click Checklists");
        // A list and a task are needed because comments, and so their photos, attach to a task.
        host.step("click createList");
        host.step("type input Groceries");
        host.step("click CREATE");
        waitFor("\"Groceries\"");
        host.step("click addTask");
        host.step("type editTaskName Buy milk");
        host.step("click createTask");
        waitFor("\"Buy milk\"");
        // Drains the queue of the list and task work, so the empty-queue check later covers only
        // the two photo uploads.
        until(() -> local("SELECT count(*) FROM queue").equals("0;"));
        host.step("click Buy milk");
        waitFor("No comments yet");
        host.step("click commentAttachments");
        pickPhoto(true);
        // Back leaves the task for the conversation, whose Messages tab is reopened.
        host.step("back");
        waitFor("== Conversation");
        host.step("click Messages");
        host.step("click attachToChat");
        // Storage was already granted for the comment's photo, so no prompt comes this time.
        pickPhoto(false);
        host.step("click done_attaching");
        waitFor("chatImage");
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("1;"));
        // Both uploads went, the comment's first.
        assertEquals("1;", local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0"));
        // An empty queue after the chat photo's upload means the comment's upload queued before it
        // has left the queue as well.
        assertEquals("0;", local("SELECT count(*) FROM queue"));
        // The first open task is Buy milk, the only task in the thread.
        int taskId = bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data").getJSONObject("tasks").getJSONArray("data").getJSONObject(0).getInt("id");
        JSONObject comment = bob.call("api/tasks/comments", "tid", "" + tid, "taskId", "" + taskId, "onlyComments", "1", "limit", "10").getJSONArray("data").getJSONObject(0);
        // The comment's photo, picked as a PNG, is kept on the backend as jpeg.
        assertEquals("jpeg", comment.getJSONObject("info").getString("extension"));
    }

    /** A voice note Bob sent shows when the thread is opened again; tapped, it is downloaded and plays. */
    @Test
    public void peersVoiceNoteIsDownloadedAndPlayed() throws Exception {
        openChat("5558880151", "5558880152");
        waitFor("Hello Ann");
        // 3000 bytes of the value 7, so the downloaded copy can be compared byte for byte and its
        // size shows as "3.0 kB".
        byte[] note = new byte[3000];
        java.util.Arrays.fill(note, (byte) 7);
        bobSends("hello.m4a", note);
        // Leaving and reopening the thread makes the app load Bob's new message.
        host.step("back");
        waitFor("== Home");
        host.step("click Bob Stone");
        host.step("click Messages");
        waitFor("file_size \"3.0 kB\"");
        // The first tap asks for storage; allowed, the next tap downloads the note.
        host.step("click play_and_pause");
        host.step("allow");
        // Close dismisses what remains on screen after the storage grant, so the second tap
        // reaches the player.
        host.step("click Close");
        host.step("click play_and_pause");
        waitFor("audio_player_title \"hello.m4a\"");
        until(() -> played().compareTo("00:01") >= 0);
        assertTrue(played(), played().compareTo("00:01") >= 0);
        // The saved copy is found by its file name's ending, and its bytes must match what Bob
        // sent.
        String saved = local("SELECT localFileUrl FROM chats WHERE localFileUrl LIKE '%hello.m4a'");
        assertTrue(saved, java.util.Arrays.equals(note, java.nio.file.Files.readAllBytes(new File(saved.substring(0, saved.length() - 1)).toPath())));
    }

    /** The thread menu: pin, conversation info, activity (everyone's, then Only Me), archive (back to Home), as the backend keeps them for the user. */
    @Test
    public void threadMenuPinsOpensInfoAndActivityAndArchives() throws Exception {
        openChat("5558880161", "5558880162");
        waitFor("Hello Ann");
        // The user's backend token, taken from the app's preferences, lets the test query the
        // backend as the user.
        String token = host.app.getSharedPreferences("USER_PREFERENCES", 0).getString("TOKEN", "");
        host.step("click More options");
        host.step("click Mark as Favorite");
        until(() -> local("SELECT count(*) FROM queue").equals("0;"));
        // With isAll the user's threads are listed, and this thread is the first; a non-zero
        // pinned value records the favorite mark.
        JSONObject mine = post("api/threads/get", "isAll", "1", "token", token).getJSONObject("data").getJSONArray("threads").getJSONObject(0);
        assertNotEquals(0, mine.getLong("pinned"));
        host.step("click More options");
        host.step("click Conversation info");
        // Conversation info shows Bob's full number.
        waitFor("userNumber \"+15558880161\"");
        host.step("back");
        bob.call("api/lists/create", "name", "Groceries", "tid", "" + tid);
        // Bob's new list is read back through tasks/get to learn its id, which the tasks below
        // need.
        String lid = "" + bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data").getJSONObject("lists").getJSONArray("data").getJSONObject(0).getInt("id");
        bob.call("api/tasks/create", "name", "Bread", "lid", lid, "tid", "" + tid, "priority", "0");
        // Posted with the user's own token, so the activity feed shows this task as "You added
        // Milk".
        post("api/tasks/create", "name", "Milk", "lid", lid, "tid", "" + tid, "priority", "0", "token", token);
        host.step("click More options");
        host.step("click Activity");
        waitFor("Bob Stone added Bread");
        waitFor("You added Milk");
        // The filter menu action switches the feed to Only Me, so Bob's entry must leave the
        // screen.
        host.step("menu action_filter");
        until(() -> !host.screen().contains("Bob Stone added Bread"));
        // waitFor returns the screen text, used here as the failure message.
        assertTrue(waitFor("You added Milk"), !host.screen().contains("Bob Stone added Bread"));
        host.step("back");
        host.step("click More options");
        host.step("click Archive");
        waitFor("== Home");
        until(() -> local("SELECT count(*) FROM queue").equals("0;"));
        // The archived threads list the user's thread first once the queued archive has synced.
        JSONArray archived = post("api/threads/get", "isArchived", "1", "token", token).getJSONObject("data").getJSONArray("threads");
        assertEquals(tid, archived.getJSONObject(0).getInt("id"));
    }

    /**
     * A developer's menu: export chat saves the backend's text, then the unpaid plan's upgrade prompt
     * opens the plan page (unpaid) and back leaves it; Files lists the thread's files, and a tapped
     * one is downloaded and handed to a viewer.
     */
    @Test
    public void exportChatAndFilesFromTheMenu() throws Exception {
        openChat("5558880171", "5558880172");
        // Bob's file is sent before the menu is used, so Files has an entry to list.
        bobSends("notes.txt", "milk, bread".getBytes("UTF-8"));
        waitFor("Hello Ann");
        host.step("click More options");
        host.step("click Export chat");
        host.step("allow");
        // The upgrade prompt appears right after the export, and the saved file is checked while
        // it shows.
        waitFor("Upgrade to Zala Pro");
        // The export is written under external storage in Zala/Files, with Bob's display name in
        // the file name.
        File export = new File(android.os.Environment.getExternalStorageDirectory(), "Zala/Files/Zala-conversation-with-Bob Stone.txt");
        String text = new String(java.nio.file.Files.readAllBytes(export.toPath()), "UTF-8");
        assertTrue(text, text.contains("Bob Stone: Hello Ann"));
        host.step("click Upgrade");
        waitFor("Your plan: Free (unpaid)");
        host.step("back");
        // Yes answers the dialog shown after going back from the plan page, returning to the
        // conversation.
        host.step("click Yes");
        waitFor("== Conversation");
        host.step("click More options");
        host.step("click Files");
        waitFor("notes.txt");
        host.step("click notes.txt");
        // The tapped file was downloaded into Zala/Files and handed to a viewer through the
        // FilePicker provider's content URI.
        waitFor("android.intent.action.VIEW content://com.melsalin.zala.libs.FilePicker.provider/zala/Zala/Files/notes.txt");
    }

    /** A video from the gallery, a photo from the camera and an audio file, attached together, are all uploaded. */
    @Test
    public void videoCameraPhotoAndAudioAreUploaded() throws Exception {
        openChat("5558880181", "5558880182");
        waitFor("Hello Ann");
        File video = new File(host.app.getCacheDir(), "clip.mp4");
        // 5000 zero bytes are enough for a video entry; its tile shows the size as "5.0 kB".
        java.nio.file.Files.write(video.toPath(), new byte[5000]);
        File photo = new File(host.app.getCacheDir(), "shot.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.step("click attachToChat");
        host.step("click Video from Gallery");
        host.step("allow");
        host.step("pick " + video);
        waitFor("5.0 kB");
        // Its tile in the dialog opens it in a viewer.
        host.step("click 5.0 kB");
        // Only the provider's prefix is matched, because the rest of the URI depends on the copied
        // file.
        waitFor("android.intent.action.VIEW content://com.melsalin.zala.libs.FilePicker.provider/");
        host.step("click addMoreAttachments");
        host.step("click Take a Photo");
        // The camera option asks for its permission, and the picked file stands in for the taken
        // photo.
        host.step("allow");
        host.step("pick " + photo);
        File song = new File(host.app.getCacheDir(), "song.mp3");
        java.nio.file.Files.write(song.toPath(), new byte[4000]);
        host.step("click addMoreAttachments");
        host.step("click Audio");
        host.step("pick " + song);
        host.step("click done_attaching");
        // Three rows with a positive attachment id and a positive id: the video, the camera photo
        // and the audio file.
        until(() -> local("SELECT count(*) FROM chats WHERE attachmentId > 0 AND id > 0").equals("3;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        // "Hello Ann" plus the three attachments, which follow it in the order they were added.
        assertEquals(4, chats.length());
        assertEquals("mp4", chats.getJSONObject(1).getJSONObject("attachment").getString("extension"));
        // The camera photo is checked by its type field and not by an extension.
        assertEquals("1", chats.getJSONObject(2).getJSONObject("attachment").getString("type"));
        assertEquals("mp3", chats.getJSONObject(3).getJSONObject("attachment").getString("extension"));
    }

    /** Long-pressed, Bob's message is quoted above the input; the next message replies to it, on the backend and on screen. */
    @Test
    public void replyQuotesTheMessageAndReachesBackend() throws Exception {
        openChat("5558880201", "5558880202");
        waitFor("Hello Ann");
        host.step("longclick emojiContent");
        host.step("click Reply");
        waitFor("replying_to_message \"Hello Ann\"");
        host.step("type edtInput Yes, here");
        host.step("click chatCreateButton");
        waitFor("reply_to_formatted_message \"Hello Ann\"");
        until(() -> local("SELECT sync FROM chats WHERE message = 'Yes, here'").equals("1;"));
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        // Index 0 is "Hello Ann" and index 1 the user's reply, whose replyTo must point at it.
        assertEquals(chats.getJSONObject(0).getInt("id"), chats.getJSONObject(1).getJSONObject("replyTo").getInt("id"));
        assertEquals("Yes, here", chats.getJSONObject(1).getString("message"));
    }

    /** Bob's message, forwarded from its long-press menu into Ann's thread with Carl, reaches that thread. */
    @Test
    public void forwardedMessageReachesTheChosenThread() throws Exception {
        // Carl's thread with the user exists before openChat signs the user up, so it is there to
        // forward into.
        Peer carl = peer("5558880213", "Carl Moss");
        int other = carl.call("api/threads/create", "numbers", "[\"+15558880212\"]", "contacts", "[\"Ann\"]").getJSONObject("data").getInt("id");
        openChat("5558880211", "5558880212");
        waitFor("Hello Ann");
        host.step("longclick emojiContent");
        host.step("click Forward");
        host.step("click Carl Moss");
        host.step("click Send");
        // Polls Carl's view of his thread until the forwarded text appears in it.
        until(() -> carl.call("api/chat/get", "tid", "" + other, "limit", "10").toString().contains("Hello Ann"));
        JSONArray chats = carl.call("api/chat/get", "tid", "" + other, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        assertEquals("Hello Ann", chats.getJSONObject(chats.length() - 1).getString("message"));
        // The forwarded message is stored under the user's number and not Bob's.
        assertEquals("+15558880212", chats.getJSONObject(chats.length() - 1).getString("number"));
    }

    /** Bob's reply quotes his photo; tapping the quoted photo opens it in the image viewer. */
    @Test
    public void quotedPhotoOpensInTheViewer() throws Exception {
        openChat("5558880221", "5558880222");
        waitFor("Hello Ann");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is built in memory, since it is only ever sent by Bob.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        bobSends("sun.png", png.toByteArray());
        JSONArray chats = bob.call("api/chat/get", "tid", "" + tid, "limit", "10").getJSONObject("data").getJSONObject("chats").getJSONArray("data");
        // The last chat in the page is the photo just uploaded, and the reply quotes its id.
        bob.call("api/chat/create", "tid", "" + tid, "message", "Nice?", "replyTo", "" + chats.getJSONObject(chats.length() - 1).getInt("id"));
        host.step("back");
        waitFor("== Home");
        host.step("click Bob Stone");
        host.step("click Messages");
        waitFor("reply_to_image");
        host.step("click reply_to_image");
        // The quoted photo opens in a dialog.
        waitFor("-- dialog --");
    }

    /** Bob wrote more than one page; scrolled to the top, the older messages are fetched and shown. */
    @Test
    public void olderMessagesLoadAtTheTop() throws Exception {
        bob = peer("5558880231", "Bob Stone");
        tid = bob.call("api/threads/create", "numbers", "[\"+15558880232\"]", "contacts", "[\"Ann\"]").getJSONObject("data").getInt("id");
        // Forty-five messages, more than the forty the first load fetches, leaving Notes 1 to 5
        // for an older page.
        for (int i = 1; i <= 45; i++) {
            if (i == 6) {
                Thread.sleep(1000); // the older page a second before the rest: the chat orders by times in seconds
            }
            bob.call("api/chat/create", "tid", "" + tid, "message", "Note " + i);
        }
        signedUp("5558880232", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        host.step("click Messages");
        waitFor("Note 45");
        // The first load holds the newest forty, Notes 6 to 45.
        assertEquals("40;", local("SELECT count(*) FROM chats"));
        // A person's flicks up to the oldest loaded message load the older ones; a further flick shows them.
        for (int i = 0; i < 5 && !local("SELECT count(*) FROM chats").equals("45;"); i++) {
            host.step("scroll listsContainer up");
        }
        until(() -> local("SELECT count(*) FROM chats").equals("45;"));
        // One more flick brings the fetched older messages into view.
        host.step("scroll listsContainer up");
        // The trailing space matches "Note 1" alone, not Notes 10 to 19.
        waitFor("emojiContent \"Note 1 ");
    }

    /** A document Bob sent shows as a file row with its name and size; tapped, it is downloaded and handed to a viewer. */
    @Test
    public void peersDocumentShowsItsFileRowAndOpens() throws Exception {
        openChat("5558880241", "5558880242");
        waitFor("Hello Ann");
        bobSends("plan.pdf", "milk, bread".getBytes("UTF-8"));
        host.step("back");
        waitFor("== Home");
        host.step("click Bob Stone");
        host.step("click Messages");
        String screen = waitFor("file_name \"plan.pdf\"");
        // "milk, bread" is 11 bytes, shown as "11 B".
        assertTrue(screen, screen.contains("file_size \"11 B\""));
        host.step("click file_description_container");
        // Opening the document asks for storage access first, then it is downloaded and handed to
        // a viewer.
        host.step("allow");
        waitFor("android.intent.action.VIEW content://com.melsalin.zala.libs.FilePicker.provider/zala/Zala/Files/plan.pdf");
    }
}
