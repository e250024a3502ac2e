/*
 * Exercises a thread's checklist page end to end. The user opens a thread a peer started and
 * creates lists and tasks through the UI; each change is checked on screen, in the local tables
 * through local() queries, and on the backend through the peer's API. openThread sets the bob and
 * tid fields that backendTasks reads. sent waits for the local queue table to empty, so backend
 * checks come after the queue drains. The tests cover completion, comments, edits in the details
 * screen, drag reordering, the free-plan time-log prompt, task search across threads and calendar
 * events written from due dates.
 */
package com.melsalin.zala;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** A thread's checklist page and the task screens, from Home through the conversation. */
@Config(qualifiers = "h1600dp")
public class ChecklistTest extends AppTest {
    static {
        // The backend replacement's developer accounts, read when it starts.
        System.setProperty("zala.developers", "+15553330172,+15553330182");
    }

    /**
     * Set by openThread and by the calendar test, and read by backendTasks; tests that declare
     * their own locals with these names leave the fields unset and do not call backendTasks.
     */
    Peer bob;
    int tid;

    /** Bob starts a thread with the user, who signs up and opens it on its checklist page. */
    void openThread(String bobNumber, String number) throws Exception {
        bob = peer(bobNumber, "Bob Stone");
        // The contacts entry names the user as the peer sees them; the new thread's id is read
        // from the reply's data object.
        tid = bob.call("api/threads/create", "numbers", "[\"+1" + number + "\"]", "contacts", "[\"Ann\"]")
                .getJSONObject("data").getInt("id");
        // Waiting for "New list" checks that opening the thread lands on its checklist page.
        signedUp(number, "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        waitFor("New list");
    }

    /** Creates a list and lets the queue take it to the backend. */
    void createList(String name) throws Exception {
        host.step("click createList");
        host.step("type input " + name);
        host.step("click CREATE");
        waitFor("\"" + name + "\"");
        // Draining the queue after each create keeps the next step from racing it, so a task made
        // next finds its list already on the backend.
        sent();
    }

    /** Creates a task in the list and lets the queue take it to the backend. */
    void createTask(String name) throws Exception {
        host.step("click addTask");
        host.step("type editTaskName " + name);
        host.step("click createTask");
        waitFor("\"" + name + "\"");
        sent();
    }

    /** Waits until the app's write queue has gone to the backend. */
    void sent() throws Exception {
        // At most 50 rounds of 200 ms, about ten seconds. local returns each row followed by ';',
        // so an empty queue reads "0;". If the queue has not drained by then, the loop ends
        // without failing and leaves the later assertions to show it.
        for (int i = 0; i < 50 && !local("SELECT count(*) FROM queue").equals("0;"); i++) {
            host.waitFor(200);
        }
    }

    /** The thread's open tasks as the backend has them, in their order. */
    JSONArray backendTasks() throws Exception {
        // Draining the queue first makes the backend's copy include every local change made so
        // far.
        sent();
        // isOpen 1 limits the reply to open tasks, so completed ones drop out, which
        // completeAndReopenTask relies on.
        return bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data").getJSONObject("tasks").getJSONArray("data");
    }

    @Test
    public void listAndTaskWithDueDateShowOnScreenAndBackend() throws Exception {
        openThread("5553330101", "5553330102");
        createList("Groceries");
        host.step("click addTask");
        host.step("type editTaskName Buy milk");
        // Opening the due-date picker and confirming with Set keeps whatever date it proposes;
        // only the presence of a due is checked.
        host.step("click set_due_date_container");
        host.step("click Set");
        host.step("click createTask");
        String screen = waitFor("\"Buy milk\"");
        // dueDateInfo on the row shows the due date reached the local screen.
        assertTrue(screen, screen.contains("dueDateInfo"));
        // The task is read after the queue drains, through backendTasks.
        JSONObject task = backendTasks().getJSONObject(0);
        assertEquals("Buy milk", task.getString("name"));
        assertNotEquals("", task.getString("due"));
        // The list is read from the lists block of the same tasks fetch.
        assertEquals("Groceries", bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data")
                .getJSONObject("lists").getJSONArray("data").getJSONObject(0).getString("name"));
        // The queue's reply gave the local rows their live ids.
        assertEquals(task.getInt("id") + ";", local("SELECT id FROM tasks"));
        assertEquals(task.getString("due") + ";", local("SELECT due FROM tasks"));
    }

    @Test
    public void peersListAndTaskSyncOntoThePage() throws Exception {
        Peer bob = peer("5553330111", "Bob Stone");
        int tid = bob.call("api/threads/create", "numbers", "[\"+15553330112\"]", "contacts", "[\"Ann\"]").getJSONObject("data").getInt("id");
        // With z set, the created list is read from the reply's z.d object, which gives the list
        // id the task needs.
        JSONObject list = bob.call("api/lists/create", "name", "Hardware", "tid", "" + tid, "z", "1").getJSONObject("z").getJSONObject("d");
        // Priority 4 is the value the page labels Urgent, as the assertion below and
        // editTaskInItsDetails both show.
        bob.call("api/tasks/create", "name", "Nails", "lid", list.getString("id"), "tid", "" + tid, "priority", "4", "z", "1");
        signedUp("5553330112", "Ann Lee");
        waitFor("Bob Stone");
        host.step("click Bob Stone");
        String screen = waitFor("\"Nails\"");
        assertTrue(screen, screen.contains("\"Hardware\"") && screen.contains("\"Urgent\""));
    }

    @Test
    public void completeAndReopenTask() throws Exception {
        openThread("5553330121", "5553330122");
        createList("Groceries");
        createTask("Buy milk");
        // Tapping the status box completes the only open task, after which the list offers Show
        // completed.
        host.step("click taskStatus");
        waitFor("Show completed");
        // The backend's open tasks are now empty.
        assertEquals(0, backendTasks().length());
        host.step("click showCompleted");
        waitFor("Completed items");
        // Its details, opened a second later, leave it completed when it was.
        String closedOn = local("SELECT closedOn FROM tasks");
        host.waitFor(1100);
        host.step("click Buy milk");
        waitFor("== TaskDetails");
        // The queue is drained so any write the details screen queues has reached the local row
        // before it is compared.
        sent();
        assertEquals(closedOn, local("SELECT closedOn FROM tasks"));
        host.step("back");
        waitFor("Completed items");
        // Tapping the status again reopens the task, emptying the completed list and putting it
        // back among the backend's open tasks.
        host.step("click taskStatus");
        waitFor("No completed items in this list");
        assertEquals("Buy milk", backendTasks().getJSONObject(0).getString("name"));
        host.step("back");
        // Back on the checklist page, the reopened task shows among the open ones.
        waitFor("\"Buy milk\"");
    }

    @Test
    public void commentOnTask() throws Exception {
        openThread("5553330131", "5553330132");
        createList("Groceries");
        createTask("Buy milk");
        host.step("click Buy milk");
        waitFor("No comments yet");
        host.step("type commentContent Two bottles please");
        host.step("click createComment");
        waitFor("\"Two bottles please\"");
        // The backend task id is needed for the comments query.
        int taskId = backendTasks().getJSONObject(0).getInt("id");
        // onlyComments asks for comments alone, at most ten of them.
        JSONObject comments = bob.call("api/tasks/comments", "tid", "" + tid, "taskId", "" + taskId, "onlyComments", "1", "limit", "10");
        assertEquals("Two bottles please", comments.getJSONArray("data").getJSONObject(0).getString("message"));
    }

    @Test
    public void editTaskInItsDetails() throws Exception {
        openThread("5553330141", "5553330142");
        createList("Groceries");
        createList("Hardware");
        createTask("Buy milk");
        host.step("click Buy milk");
        waitFor("No comments yet");
        // Priority, notes, name and list are changed in turn, the text edits each saved with
        // action_save before the next begins.
        host.step("menu action_change_priority");
        host.step("click Urgent");
        host.step("click notesContainer");
        host.step("type noteContent Whole milk");
        host.step("menu action_save");
        host.step("click taskName");
        host.step("type nameContent Buy oat milk");
        host.step("menu action_save");
        host.step("menu action_change_list");
        host.step("click Hardware");
        String screen = waitFor("\"Buy oat milk\"");
        // listName "Hardware" in the dump shows the task now sits under the second list.
        assertTrue(screen, screen.contains("\"Urgent\"") && screen.contains("\"Whole milk\"") && screen.contains("listName \"Hardware\""));
        JSONObject task = backendTasks().getJSONObject(0);
        // Urgent is stored on the backend as priority "4", returned as a string.
        assertEquals("4", task.getString("priority"));
        assertEquals("Whole milk", task.getString("description"));
        assertEquals("Buy oat milk", task.getString("name"));
        // Deleting from the details returns to the conversation and removes the task from the
        // backend's open tasks.
        host.step("menu action_delete_item");
        host.step("click Delete");
        waitFor("== Conversation");
        assertEquals(0, backendTasks().length());
    }

    @Test
    public void reorderTwoTasksByDrag() throws Exception {
        openThread("5553330151", "5553330152");
        createList("Groceries");
        // Zucchini is created first, so it sits above Apples until the drag.
        createTask("Zucchini");
        createTask("Apples");
        // Dropping Apples onto Zucchini takes Zucchini's place, so Apples comes first on the
        // backend and in the local position column.
        host.step("drag Apples onto Zucchini");
        JSONArray tasks = backendTasks();
        assertEquals("Apples", tasks.getJSONObject(0).getString("name"));
        assertEquals("Zucchini", tasks.getJSONObject(1).getString("name"));
        // The local query joins names in position order, giving "Apples;Zucchini;".
        assertEquals("Apples;Zucchini;", local("SELECT name FROM tasks ORDER BY position"));
    }

    @Test
    public void reorderListsByDrag() throws Exception {
        openThread("5553330161", "5553330162");
        createList("Groceries");
        createList("Hardware");
        // Lists are reordered on their own screen, reached from the page's more-options menu.
        host.step("click moreOptions");
        host.step("click Reorder lists");
        waitFor("== ListsReorder");
        host.step("drag Hardware onto Groceries");
        // Local positions change at once; sent then lets the queue carry the new order to the
        // backend.
        assertEquals("Hardware;Groceries;", local("SELECT name FROM lists ORDER BY position"));
        sent();
        JSONArray lists = bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data").getJSONObject("lists").getJSONArray("data");
        assertEquals("Hardware", lists.getJSONObject(0).getString("name"));
    }

    @Test
    public void loggingHoursOnTheFreePlanShowsTheUpgradePrompt() throws Exception {
        // This user's number is in the developer list set in the static block, which the test
        // relies on for Log hours to show.
        openThread("5553330171", "5553330172");
        // A developer account sees time tracking; BILLING_INFO stays as the backend sent it, unpaid.
        createList("Groceries");
        createTask("Buy milk");
        host.step("click Buy milk");
        waitFor("Log hours");
        host.step("click addTimeLogs");
        // Done with the default entry on the unpaid plan shows the upgrade prompt.
        host.step("click Done");
        waitFor("Upgrade to Zala Pro");
        // loggedTime 0 shows nothing was logged on the backend.
        assertEquals(0, backendTasks().getJSONObject(0).getInt("loggedTime"));
    }

    @Test
    public void searchListsTasksOfTwoThreadsPageByPageAndOpensOne() throws Exception {
        Peer bob = peer("5553330901", "Bob Stone");
        // The first pass makes a thread with an empty name and the second one named Weekend. Each
        // gets a Groceries list, its matching tasks and a Bread task that the query must not
        // match.
        for (String name : new String[]{"", "Weekend"}) {
            int tid = bob.call("api/threads/create", "numbers", "[\"+15553330902\"]", "contacts", "[\"Ann\"]", "name", name)
                    .getJSONObject("data").getInt("id");
            String lid = bob.call("api/lists/create", "name", "Groceries", "tid", "" + tid, "z", "1").getJSONObject("z").getJSONObject("d").getString("id");
            // The first thread's 21 matches fill the first page: the second thread's task comes on the next.
            for (int i = 0; i < (name.isEmpty() ? 21 : 1); i++) {
                // For i from 0 to 20 the names run Buy milk 0 through Buy milk 20.
                bob.call("api/tasks/create", "name", name.isEmpty() ? "Buy milk " + i : "Milk for the weekend", "lid", lid, "tid", "" + tid, "z", "1");
            }
            bob.call("api/tasks/create", "name", "Bread", "lid", lid, "tid", "" + tid, "z", "1");
        }
        signedUp("5553330902", "Ann Lee");
        host.step("menu action_search_tasks");
        host.step("type searchTasks milk");
        String screen = waitFor("\"Milk for the weekend\"");
        // Buy milk 20 is the last of the first thread's tasks and the weekend task is on the next
        // page, so the wait passing means the second page loaded. "milk" also matches "Milk", so
        // case does not matter to the search.
        assertTrue(screen, screen.contains("\"Buy milk 20\"") && !screen.contains("Bread"));
        host.step("click Milk for the weekend");
        waitFor("== TaskDetails");
        host.step("back");
        host.step("type searchTasks plums");
        screen = waitFor("No search results for this query");
        // No "milk" on screen shows the earlier results were cleared for the new query.
        assertTrue(screen, !screen.contains("milk"));
    }

    /** A task moved to another list in its details before its creation came back from the backend stays there, on the backend and on the checklist page. */
    @Test
    public void taskMovedToAnotherListStaysThere() throws Exception {
        openThread("5553330191", "5553330192");
        createList("Groceries");
        createList("Hardware");
        host.step("click addTask");
        host.step("type editTaskName Buy milk");
        // No sent follows the create, so the move happens while the create may still be in the
        // queue.
        host.step("click createTask");
        host.step("click Buy milk");
        host.step("menu action_change_list");
        host.step("click Hardware");
        waitFor("listName \"Hardware\"");
        host.step("back");
        waitFor("== Conversation");
        // Index 1 holds the list created second, Hardware.
        JSONArray lists = bob.call("api/tasks/get", "tid", "" + tid, "isOpen", "1").getJSONObject("data").getJSONObject("lists").getJSONArray("data");
        assertEquals(lists.getJSONObject(1).getInt("id"), backendTasks().getJSONObject(0).getInt("lid"));
        String screen = host.step("screen");
        // The task row comes after the Hardware header in the dump, so the page lists it under
        // Hardware.
        assertTrue(screen, screen.indexOf("taskName \"Buy milk\"") > screen.indexOf("listName \"Hardware\""));
    }

    /**
     * A developer with the calendar switch on and both calendar permissions allowed: the task sync
     * writes a due date as an event in the phone's calendar; CalendarActivity deletes the calendar.
     */
    @Test
    public void dueDateGoesToThePhonesCalendarUntilItIsDeleted() throws Exception {
        // The fields are set here without openThread because the task with its due date must exist
        // before sign-up; this number is in the developer list.
        bob = peer("5553330181", "Bob Stone");
        tid = bob.call("api/threads/create", "numbers", "[\"+15553330182\"]", "contacts", "[\"Ann\"]").getJSONObject("data").getInt("id");
        int lid = bob.call("api/lists/create", "tid", "" + tid, "name", "Groceries").getJSONObject("z").getJSONObject("d").getInt("id");
        bob.call("api/tasks/create", "tid", "" + tid, "lid", "" + lid, "name", "Buy milk", "due", "2026-12-20 10:00");
        signedUp("5553330182", "Ann Lee");
        host.step("menu action_settings");
        // enableCalendar asks for the calendar permissions, which allow grants.
        host.step("click enableCalendar");
        host.step("allow");
        host.step("back");
        host.step("click Bob Stone");
        waitFor("Buy milk");
        android.net.Uri events = android.provider.CalendarContract.Events.CONTENT_URI;
        // Each event title is the task name prefixed with its open state.
        until(() -> calendar(events).contains("[OPEN] Buy milk"));
        // Exactly one event shows the sync wrote the task once.
        assertEquals("[OPEN] Buy milk;", calendar(events));
        host.step("back");
        host.step("menu action_settings");
        host.step("click openCalendar");
        host.step("click Delete calendar");
        // Joining both query results gives an empty string only when no calendars and no events
        // remain.
        assertEquals("", calendar(android.provider.CalendarContract.Calendars.CONTENT_URI) + calendar(events));
    }

    /** The titles (calendars: names) in the phone's calendar provider, each followed by ';'. */
    String calendar(android.net.Uri uri) {
        // Events URIs have events in their path and carry a title column, while calendars carry a
        // name, so the column follows the path.
        String column = uri.getPath().contains("events") ? "title" : "name";
        // The cursor is closed by try-with-resources once the rows are read.
        try (android.database.Cursor c = host.app.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) {
                out.append(c.getString(0)).append(';');
            }
            return out.toString();
        }
    }
}
