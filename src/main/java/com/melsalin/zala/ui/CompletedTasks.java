/*
 * Shows one list's completed tasks from the local database and keeps them current with a
 * background sync. onResume registers the screen in AppClass, redraws from the database and starts
 * a sync for changes; pulling down starts a full sync. Each sync answers through a main-thread
 * Handler whose message code decides between redrawing and logging out. fillData turns the stored
 * tasks into TaskRow objects, newest closed first, with assignees resolved from the thread's
 * users. The reopen, complete and update callbacks all end in fillData, so the screen is redrawn
 * from the database rather than patched row by row.
 */
package com.melsalin.zala.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.CompletedTaskAdapter;
import com.melsalin.zala.adaptors.ListsAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The completed items of one list. Opened with the thread id ("id"), the list name ("name") and
 * the local list id ("listId"). It shows what the database holds and fetches the thread's closed
 * tasks from the server; unticking an item reopens it, which takes it off this screen.
 */
public class CompletedTasks extends AppCompatActivity implements CompletedTaskAdapter.TaskRowAdapterCallback, ListsAdapter.TaskRowAdapterCallback {
    private static final String TAG = CompletedTasks.class.getSimpleName();

    /**
     * Both read 0 when their extra is missing; they select what the database reads and the sync
     * cover.
     */
    int threadId = 0, listId = 0;
    String listName = "";
    /**
     * Set before a sync starts and cleared only when its message arrives on the main thread, so
     * overlapping refreshes are refused.
     */
    private boolean isRefreshRunning = false;
    ListView completedTasksList;
    ProgressBar progressBar;
    TextView noTasksMessage;
    SwipeRefreshLayout swipeRefreshLayout;
    CompletedTaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed_tasks);

        threadId = getIntent().getIntExtra("id", 0);
        listId = getIntent().getIntExtra("listId", 0);
        // A missing name leaves the title empty rather than null.
        if (getIntent().getStringExtra("name") != null) {
            listName = getIntent().getStringExtra("name");
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(listName);
        getSupportActionBar().setSubtitle(R.string.completed_tasks_title);
        Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        completedTasksList = (ListView) findViewById(R.id.completedTasksList);
        progressBar = (ProgressBar) findViewById(R.id.loading_tasks);
        noTasksMessage = (TextView) findViewById(R.id.noTasksMessage);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull asks for a full fetch.
                refreshData(1);
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.black);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppClass) getApplicationContext()).completedTasks = this;
        // onResume runs after onCreate and on every return to the screen, so stored rows appear at
        // once and the sync for changes follows.
        fillData();
        refreshData(0);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if the reference still points at this screen, since a newer CompletedTasks
        // may have registered itself in its own onResume.
        if (((AppClass) getApplicationContext()).completedTasks == this) {
            ((AppClass) getApplicationContext()).completedTasks = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the rows from the database, latest completed first.
     */
    public void fillData() {
        Database.initiate(this);
        Map<Integer, Tasks> tasks = Database.getCompletedTasks(threadId, listId);
        // The assignee lookup below reads this map by the ids parsed from assignedTo.
        Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(threadId, 0);

        List<Tasks> sortedTasks = new ArrayList<>();
        // A null map gives no rows, and the empty message is shown.
        if (tasks != null) {
            sortedTasks.addAll(tasks.values());
        }
        // The database orders by closedOn, but hands the rows over in a map.
        Collections.sort(sortedTasks, new Comparator<Tasks>() {
            @Override
            public int compare(Tasks left, Tasks right) {
                // right before left gives descending order: closedOn 300 sorts ahead of 100.
                return Long.compare(right.getClosedOn(), left.getClosedOn());
            }
        });

        List<TaskRow> rows = new ArrayList<>();
        for (Tasks task : sortedTasks) {
            TaskRow row = new TaskRow();
            row.setHeader(2);
            row.setName(task.getName());
            row.setTid(threadId);
            row.setLid(task.getLid());
            row.setLocalListId(listId);
            row.setTaskId(task.getId());
            row.setLocalTaskId(task.getLocalid());
            row.setTaskPosition(task.getPosition());
            // The position is stored twice, once as a number and once as text.
            row.setPosition(task.getPosition() + "");
            row.setIsClosed(task.getIsClosed());
            row.setClosedOn(task.getClosedOn());
            row.setClosedByName(task.getClosedByName());
            row.setAttachments(task.getAttachments());
            row.setDue(task.getDue());
            row.setAssignedTo(task.getAssignedTo());
            row.setAssigned(task.getAssigned());
            row.setTaskStatus(task.getStatus());
            row.setCreator(task.getCreator());
            row.setPriority(task.getPriority());
            row.setTotalComments(task.getComments());
            row.setDescription(task.getDescription());

            // assignedTo holds user ids joined by "|", e.g. "|3|7|"; unknown ids are skipped.
            List<ThreadUsers> assignedUsers = new ArrayList<>();
            if (task.getAssignedTo() != null && threadUsers != null) {
                // split keeps a leading empty part but drops trailing ones, so "|3|7|" gives "",
                // "3" and "7"; the "" fails to parse and lands in the catch.
                for (String userId : task.getAssignedTo().split("\\|")) {
                    try {
                        ThreadUsers user = threadUsers.get(Integer.parseInt(userId.trim()));
                        // ThreadUsers does not override equals, so contains compares references. A
                        // repeated id returns the same map object, so its user is added once.
                        if (user != null && !assignedUsers.contains(user)) {
                            assignedUsers.add(user);
                        }
                    } catch (NumberFormatException e) {
                        // empty part
                    }
                }
            }
            row.setAssignedUsers(assignedUsers);
            rows.add(row);
        }

        noTasksMessage.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
        // The adapter is built on the first fill only; later fills hand it new data.
        if (adapter == null) {
            adapter = new CompletedTaskAdapter(this, rows);
            completedTasksList.setAdapter(adapter);
        } else {
            adapter.setData(rows);
        }
    }

    /**
     * Fetches the thread's closed tasks; one fetch at a time. A full fetch (1) comes from the
     * pull-to-refresh, otherwise only what changed since the last one.
     */
    public void refreshData(final int fullFetch) {
        // A request made while a sync runs is dropped, and the pull spinner is stopped so it does
        // not spin with nothing behind it.
        if (isRefreshRunning) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        isRefreshRunning = true;
        // The progress bar appears only when nothing is listed; otherwise the old rows stay
        // visible during the sync.
        if (adapter == null || adapter.getCount() == 0) {
            progressBar.setVisibility(View.VISIBLE);
        }
        final BackgroundProcessThread startSync = new BackgroundProcessThread(this);
        // A new Handler for each refresh, bound to the main looper so its reply can touch views.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Every reply code ends the refresh and hides both spinners, whatever its outcome.
                isRefreshRunning = false;
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // Only 200 and 201 redraw from the database; other codes leave the rows as they
                // were.
                if (message.what == 200 || message.what == 201) {
                    fillData();
                } else if (message.what == 403) {
                    // The catch stops any exception from the logout call, such as when home is not
                    // set, from escaping handleMessage.
                    try {
                        ((AppClass) getApplicationContext()).home.triggerLogout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                // The sync runs on a background thread, and only the handler touches views.
                startSync.updateSingleThread(handler, threadId, fullFetch, true);
            }
        });
    }

    @Override
    public void reopenTaskFromInside(int position, String taskPosition, int listId, int taskId) {
        Log.d(TAG, "Reopened => " + taskId);
        Database.initiate(this);
        // The list's counts are updated in the database before the rows are read again.
        Database.updateListsCount(listId);
        fillData();
    }

    @Override
    public void completeTask(int position, String taskName, int listId, int taskId) {
        Database.initiate(this);
        Database.updateListsCount(listId);
        fillData();
    }

    @Override
    public void updateThread() {
        fillData();
    }

    /**
     * New items go to this list's thread and list, as from the checklist.
     */
    @Override
    public void createTask(int localListId, String name) {
        Intent taskCreateNew = new Intent(this, TaskCreateNew.class);
        // The thread comes from this screen and the list id from the caller.
        taskCreateNew.putExtra("tid", threadId);
        taskCreateNew.putExtra("listId", localListId);
        startActivity(taskCreateNew);
    }

    @Override
    public void hideCreateForm() {
        hideKeyboard();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The list's window token is used only to reach this window's keyboard.
        imm.hideSoftInputFromWindow(completedTasksList.getWindowToken(), 0);
    }

    @Override
    public void showKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }
}
