/*
 * Calls the local store and queue code directly, as screens and crons would, and checks the
 * outcome in Database rows and on the backend. One test queues a list, a task and its completion
 * before the queue runs, then follows the task's local id through the server id it gains. Another
 * stores two rows under one server id and lets the duplicate check keep the first. The last pins
 * the helper formatting and hashing rules the jobs rely on.
 */
package com.melsalin.zala;

import android.content.ContentValues;

import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** The local store's jobs through Database and the queue, as the screens and crons use them. */
public class DataLayerTest extends AppTest {

    @Test
    public void queuedListTaskCompletionAndReopeningReachTheBackendInOrder() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so a wrong offset in the due conversion would show in the
        // checks; the default zone is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Peer bob = peer("5556660001", "Bob Stone");
            int tid = bob.call("api/threads/create", "numbers", "[\"+15556660002\"]").getJSONObject("data").getInt("id");
            signedUp("5556660002", "Ann Lee");
            waitFor("Bob Stone");
            // A list, a task in it due 2030-01-05 11:00 local time (05:30 UTC), and its completion:
            // all queued before the queue runs, each needing the one before it on the backend.
            new MyLists().createList(host.app, "Groceries", tid);
            Tasks task = new Tasks();
            task.setName("Milk");
            task.setDescription("");
            task.setPriority(2);
            task.setTid(tid);
            task.setLid(1);
            // Milliseconds here; the backend and the local row both report 1893821400, the same
            // instant in seconds.
            task.setDue(1893821400000L);
            // createTask returns the local id, which stays the key for completeTask, reopenTask
            // and getTaskInfo after the server id arrives.
            int local = Tasks.createTask(host.app, task, null);
            new Tasks().completeTask(host.app, local, tid);
            // Draining the queue sends the list, the task and the completion in order.
            until(() -> Database.getProcessQueueCount() == 0);

            JSONObject served = bob.call("api/tasks/get", "tid", "" + tid).getJSONObject("data").getJSONObject("tasks")
                    .getJSONArray("data").getJSONObject(0);
            assertEquals("Milk", served.getString("name"));
            assertEquals(1893821400L, served.getLong("due"));
            assertEquals(1, served.getInt("isClosed"));
            Tasks stored = Database.getTaskInfo(local);
            // The local row now carries the server's id while still found by its local key.
            assertEquals(served.getInt("id"), stored.getId());
            assertEquals(1893821400L, stored.getDue());
            // closedByName holds the user's own name, since the user completed it.
            assertEquals("Ann Lee", stored.getClosedByName());

            // reopenTask also takes the local id and goes out through the queue again.
            new Tasks().reopenTask(host.app, local, tid, 1);
            until(() -> Database.getProcessQueueCount() == 0);
            assertEquals(0, bob.call("api/tasks/get", "tid", "" + tid).getJSONObject("data").getJSONObject("tasks")
                    .getJSONArray("data").getJSONObject(0).getInt("isClosed"));
            assertEquals(0, Database.getTaskInfo(local).getIsClosed());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aTaskStoredTwiceUnderOneServerIdKeepsItsFirstRow() throws Exception {
        // launch stops at the sign-in screen; the rows are written straight through Database with
        // no signed-up user.
        launch("phoneNumber");
        for (String name : new String[]{"Milk", "Milk again"}) {
            Tasks task = new Tasks();
            task.setName(name);
            task.setTid(5);
            // Two rows in thread 5, read back below with local keys 1 and 2 in insertion order.
            Database.addTask(task);
        }
        ContentValues live = new ContentValues();
        live.put("id", 77);
        // Both rows get server id 77, the state a task stored twice ends in.
        Database.exeUpdateQuery("tasks", live, "tid = 5");
        // As the thread's task fetch ends.
        CommonHelper.checkForDuplicateItems(host.app, 5);
        // The first row keeps its name and the second is removed.
        assertEquals("Milk", Database.getTaskInfo(1).getName());
        assertEquals(null, Database.getTaskInfo(2));
    }

    @Test
    public void helperRulesTheJobsRestOn() throws Exception {
        // A task row's due: the time this year, the year otherwise; chat rows show the time.
        Calendar due = Calendar.getInstance();
        // Jan 5 at 15:30 this year; the helpers take seconds, hence the division by 1000.
        due.set(due.get(Calendar.YEAR), Calendar.JANUARY, 5, 15, 30);
        assertEquals("Jan 5, 3:30 PM", CommonHelper.formatDueDate(due.getTimeInMillis() / 1000));
        assertEquals("3:30 PM", CommonHelper.formatOnlyTime(due.getTimeInMillis() / 1000));
        due.add(Calendar.YEAR, 1);
        // A year ahead, the time gives way to the year.
        assertEquals("Jan 5, " + due.get(Calendar.YEAR), CommonHelper.formatDueDate(due.getTimeInMillis() / 1000));
        // The upload limit shown to the user, and the md5 that the upload check sends.
        assertEquals("25.0 MB", CommonHelper.humanReadableByteCount(25000000, true));
        // With si set the unit is 1000: 25000000 bytes is 25.0 MB, and 999 is under one unit so it
        // stays in bytes.
        assertEquals("999 B", CommonHelper.humanReadableByteCount(999, true));
        File file = File.createTempFile("abc", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        // The hex digest is the standard MD5 of the three bytes "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonHelper.md5(new FileInputStream(file)));
    }
}
