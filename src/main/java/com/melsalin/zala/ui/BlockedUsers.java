/*
 * Shows the user's blocked contacts in a list and lets each one be unblocked. On creation a
 * background task asks BackgroundProcessThread to sync blocked contacts and hands it a main-thread
 * Handler. Each reply sets a stored first-sync flag and, unless the reply code is 403, redraws the
 * list. updateView always reads the list from the local Database, so sync results and local
 * deletions both reach the screen through it. Unblocking is an asynchronous OkHttp request. When
 * the server reports success, the local row is deleted and the view is redrawn.
 */
package com.melsalin.zala.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.BlockedUsersAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.BlockedUser;
import com.melsalin.zala.models.MyThreads;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedUsers extends AppCompatActivity implements BlockedUsersAdapter.UsersCallback {
    // Define Variables
    private static final String TAG = "BlockedUsers";
    private static final String PREF_NAME = "USER_PREFERENCES";
    LinearLayout empty;
    TextView noThreads;
    ProgressBar loading;
    NetworkConnectivity connectivity;
    BlockedUsersAdapter threadsAdapter;
    List<MyThreads> threadsList = new ArrayList<>();
    private Map<String, String> phoneNumberToName = new HashMap<>();
    private Map<String, String> phoneNumberToPicture = new HashMap<>();
    private String currentUserNumber = "";
    RecyclerView rv;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Starts as 0 and becomes 1 once any sync reply has arrived. updateView uses it to choose
     * between a loading spinner and the "no threads" message when the list is empty.
     */
    int stillToSync = 0;
    Gson gson = new Gson();
    /**
     * Builds the network calls used by unblock.
     */
    ZDBHelper dbHelper = new ZDBHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_users);

        // Set Toolbar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setStatusBarColor exists only from API 21. The window must draw system bar backgrounds
        // and must not be translucent, or the colour is not applied.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The back arrow is tinted with the primary colour so it stays visible on the toolbar.
        Drawable backArrow = android.support.v7.content.res.AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backArrow.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backArrow);
        // Before Lollipop, a shadow drawable is set as the bar background under the toolbar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bottom_shadow));
        }

        // Preference Manager
        sharedPreferences = getSharedPreferences("USER_PREFERENCES", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Set the Adapter
        rv = (RecyclerView) findViewById(R.id.rv_recycler_view);
        empty = (LinearLayout) findViewById(R.id.emptyThreadsView);
        noThreads = (TextView) findViewById(R.id.no_threads);
        loading = (ProgressBar) findViewById(R.id.loading_threads);

        rv.setHasFixedSize(true);
        // The flag is kept in preferences, so after the first sync has ever replied, later visits
        // show the empty message straight away instead of a spinner.
        stillToSync = sharedPreferences.getInt("FIRST_BLOCKED_THREAD_SYNC", 0);
        String userCountryCode = sharedPreferences.getString("RETURN_COUNTRY_CODE", "");
        String userPhoneNumber = sharedPreferences.getString("PHONE_NUMBER", "");
        // Joins country code and number, e.g. "44" and "7700900" give "447700900".
        currentUserNumber = userCountryCode+""+userPhoneNumber;
        final BackgroundProcessThread startSync = new BackgroundProcessThread(BlockedUsers.this);
        // Runs off the main thread so the sync request does not block the UI.
        BackgroundService.execute(new Runnable() {
            @Override
            public void run () {
                // The Handler is bound to the main looper, so handleMessage already runs on the UI
                // thread.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage (final Message msg) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run () {
                                msg.getData();
                                // Any reply, 403 included, marks the first sync as done. From then
                                // on an empty list shows the "no threads" message, not the
                                // spinner.
                                editor.putInt("FIRST_BLOCKED_THREAD_SYNC", 1);
                                editor.commit();
                                editor.apply();
                                stillToSync = sharedPreferences.getInt("FIRST_BLOCKED_THREAD_SYNC", 0);
                                // A 403 reply leaves the screen as it is. A reply of 0 or any
                                // other code redraws it from the database.
                                switch (msg.what) {
                                    case 0:
                                        updateView();
                                        break;
                                    case 403:
                                        break;
                                    default:
                                        updateView();
                                        break;
                                }
                            }
                        });
                    }
                };
                // Passes the main-thread handler so the sync can report its result back to this
                // screen.
                startSync.getBlockedContacts(handler);
                // Shows whatever is already stored locally once getBlockedContacts returns,
                // separately from the handler's reply.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        updateView();
                    }
                });
            }
        });

    }

    /**
     * Redraws the screen from the local blocked-users table. Three outcomes are possible: a
     * non-empty list fills the RecyclerView; a null or empty result, or any exception, shows the
     * empty layout. In the empty layout, stillToSync picks the spinner (0) or the message (1).
     */
    private void updateView() {
    // Get All Blocked users and build views
        Database.initiate(BlockedUsers.this);
        try {
            List<BlockedUser> users = Database.getBlockedUsers("");
            if (users != null) {
                if (users.size() > 0) {
                    // The adapter and layout manager are created only on the first non-empty
                    // result. Later calls hand the new list to the existing adapter through
                    // refillList.
                    if (threadsAdapter == null) {
                        threadsAdapter = new BlockedUsersAdapter(users, BlockedUsers.this);
                        rv.setAdapter(threadsAdapter);
                        threadsAdapter.notifyDataSetChanged();
                        rv.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.INVISIBLE);
                        LinearLayoutManager llm = new LinearLayoutManager(BlockedUsers.this);
                        rv.setLayoutManager(llm);
                    } else {
                        ((BlockedUsersAdapter) rv.getAdapter()).refillList(users);
                    }
                } else {
                    // With no sync reply yet, an empty table may simply not be filled, so a
                    // spinner is shown instead of "no threads".
                    if (stillToSync == 0) {
                        rv.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        noThreads.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                    } else {
                        rv.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                        noThreads.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    }
                }
            } else {
                // A null result is treated exactly like an empty list.
                if (stillToSync == 0) {
                    rv.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    noThreads.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                } else {
                    rv.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    noThreads.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
            // A failed query falls back to the same spinner-or-message choice as an empty list.
            if (stillToSync == 0) {
                rv.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                noThreads.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
            } else {
                rv.setVisibility(View.GONE);
                empty.setVisibility(View.VISIBLE);
                noThreads.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback from the adapter when a row's unblock action is used. It posts the user id to the
     * unblock endpoint and shows a blocking progress dialog while the request runs. It updates the
     * local table only after the server confirms.
     */
    @Override
    public void unblock(int selectedId, String userName) {
        JSONObject object = new JSONObject();
        try {
            // Request body has the form {"offender": 17} for selectedId 17.
            object.put("offender", selectedId);
            Log.d(TAG, gson.toJson(object));
            final Call call = dbHelper.formSubmit(BlockedUsers.this, "api/users/unblock", object);
            // Copied into a final local so the callback classes can read it.
            final int id = selectedId;
            // If formSubmit returns no call, no request is sent and no dialog appears.
            if (call != null) {
                // Not cancelable and not dismissed by outside taps, so the user stays on this
                // dialog until the response or failure arrives.
                final MaterialDialog progress = new MaterialDialog.Builder(BlockedUsers.this)
                        .title(getString(R.string.unblockibg_user))
                        .content(R.string.unblock_user_message)
                        .cancelable(false)
                        .progress(true, 0)
                        .progressIndeterminateStyle(false)
                        .canceledOnTouchOutside(false)
                        .build();
                progress.show();
                // enqueue runs the request asynchronously. Work that touches views or the database
                // is posted back with runOnUiThread.
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        progress.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        progress.dismiss();
                        // The body can be read only once, so it is read into a string and then
                        // closed.
                        final String jsonData = response.body().string();
                        response.body().close();
                        Log.d(TAG, jsonData);
                        try {
                            final JSONObject jsonObj = new JSONObject(jsonData);
                            // String.matches needs the whole status to match the pattern, so only
                            // exactly "success" counts.
                            if (jsonObj.getString("status").matches("success")) {
                                BlockedUsers.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // Removes the local row for the unblocked id and redraws.
                                        // If it was the last row, updateView switches to the empty
                                        // layout.
                                        Database.deleteQuery("blockedUsers", "id =  " + id);
                                        updateView();
                                    }
                                });
                            } else {
                                // Any other status shows the server's "message" field. If that
                                // field is missing, the error is only printed.
                                BlockedUsers.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            CommonHelper.showError(BlockedUsers.this, jsonObj.getString("message"));
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e){
                            // A body that is not valid JSON shows nothing to the user. The dialog
                            // has already been dismissed.
                            e.printStackTrace();
                        }
                    }
                });




            }
        } catch (Exception e) {
            // Errors while building the request body or the dialog are only printed.
            e.printStackTrace();
        }
    }
}
