/*
 * Runs a server search over tasks as the user types and feeds the results, page by page, to the
 * ChecklistSearch fragment. Each change in the text box calls search, which cancels the call in
 * flight, starts a fresh tasksList and, for non-empty text, requests the first page. The fragment
 * asks for later pages through getTaskData and reads the rows through getTasksData. Every reply
 * reaches show, which appends on the UI thread only while its list is still the current one, so
 * pages of an old query are dropped.
 */
package com.melsalin.zala.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import com.melsalin.zala.R;
import com.melsalin.zala.helpers.ZDBHelper;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the tasks of all the user's threads: hosts the ChecklistSearch fragment, sends the
 * typed words to the server a page at a time and hands it the rows, which open TaskDetails.
 */
public class ChecklistSearchActivity extends AppCompatActivity implements ChecklistSearch.OnFragmentInteractionListener {
    /**
     * A full page means more may follow: show offers another page only when exactly this many rows
     * came back.
     */
    private static final int PAGE_SIZE = 20;

    ZDBHelper dbHelper = new ZDBHelper();
    ChecklistSearch checklistSearch;
    ArrayList<JSONObject> tasksList = new ArrayList<>();
    /**
     * Kept so that later pages repeat the same query as their "search" value.
     */
    String searchQuery = "";
    /**
     * The latest request, held so that search can cancel it.
     */
    Call searchCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        Drawable backArrow = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);

        checklistSearch = (ChecklistSearch) getSupportFragmentManager().findFragmentById(R.id.checklistSearch);
        ((EditText) findViewById(R.id.searchTasks)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke restarts the search. Trimming makes text
                // of only spaces count as empty, which clears the results.
                search(s.toString().trim());
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A new query starts again from its first page; an empty one only clears the results. */
    private void search(String query) {
        // A cancelled call can still reach onFailure; the new list made below is what lets show
        // ignore it.
        if (searchCall != null) {
            searchCall.cancel();
        }
        searchQuery = query;
        // A new object rather than clear(): callbacks still pending hold the old list, and show
        // compares lists by reference.
        tasksList = new ArrayList<>();
        if (query.isEmpty()) {
            checklistSearch.emptySearch();
            return;
        }
        checklistSearch.showLoading();
        getTaskData();
    }

    /** Fetches the page after the task rows shown, the fragment's loading row aside. */
    @Override
    public void getTaskData() {
        // Captured so that the callbacks add to this search's list even if tasksList is replaced
        // in the meantime.
        final ArrayList<JSONObject> rows = tasksList;
        int offset = 0;
        // Rows with viewType 0 are not counted, and a row without viewType counts as a task. For
        // example, 20 tasks plus one viewType 0 row give offset 20.
        for (JSONObject row : rows) {
            offset += row.optInt("viewType", 1) == 0 ? 0 : 1;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("search", searchQuery);
            params.put("offset", offset);
            params.put("limit", PAGE_SIZE);
            searchCall = dbHelper.getCall(this, "api/tasks/search", params);
            // No call could be made, so the rows already shown stay and no further page is
            // offered.
            if (searchCall == null) {
                checklistSearch.updateData(rows, false);
                return;
            }
            searchCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed or cancelled request is shown as an empty page, which ends paging.
                    show(rows, new JSONArray());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    response.body().close();
                    JSONArray found = new JSONArray();
                    try {
                        // A missing key or bad JSON leaves found empty, which show treats as the
                        // last page.
                        found = new JSONObject(body).getJSONObject("data").getJSONObject("tasks").getJSONArray("data");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    show(rows, found);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a page to the rows of its search, unless another search has started since. */
    private void show(final ArrayList<JSONObject> rows, final JSONArray found) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compared by identity: a page from an earlier search, or one arriving while the
                // screen is finishing, is discarded.
                if (rows != tasksList || isFinishing()) {
                    return;
                }
                for (int i = 0; i < found.length(); i++) {
                    rows.add(found.optJSONObject(i));
                }
                // For example, 20 new rows pass true and let the fragment ask for more; 7 pass
                // false.
                checklistSearch.updateData(rows, found.length() == PAGE_SIZE);
            }
        });
    }

    @Override
    public ArrayList<JSONObject> getTasksData() {
        return tasksList;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
