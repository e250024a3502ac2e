package com.melsalin.zala.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.SearchAdapter;
import com.melsalin.zala.adaptors.ThreadsAdapter;
import com.melsalin.zala.adaptors.ViewPagerAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.Search;
import com.melsalin.zala.models.ThreadUsers;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen every part returns to: the threads and the contacts in two tabs, with search,
 * the task search, the archived chats, blocked users and settings in its menu. It opens what a
 * notification or a link asks for, and sends a user who has not signed up to sign-up.
 */
public class Home extends AppCompatActivity implements InboxView.OnFragmentInteractionListener, ContactsView.OnFragmentInteractionListener, ThreadsAdapter.ThreadsCallback, SearchAdapter.SearchAdapterCallback {
    private static final String TAG = "Home";
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final int CONTACTS_PERMISSION = 1;

    SharedPreferences sharedPreferences;
    ZDBHelper dbHelper = new ZDBHelper();
    Gson gson = new Gson();

    AppBarLayout appBarLayout;
    FrameLayout toolbarContainer;
    TabLayout tabLayout;
    ViewPager viewPager;
    MaterialSearchView searchView;
    RecyclerView searchResults;
    View archivedContainer;
    RecyclerView archivedThreads;
    TextView noArchivedThreads;

    InboxView inboxView;
    ContactsView contactsView;
    SearchAdapter searchAdapter;
    ThreadsAdapter archivedAdapter;
    List<MyThreads> archivedList = new ArrayList<>();

    private boolean isActive = false;
    private boolean isArchivedShowing = false;
    private boolean isLoggingOut = false;
    private boolean contactsAskedByUser = false;
    private String searchQuery = "";

    /**
     * A screen that shows a thread's checklist and can reload it when its data changes.
     */
    public interface UpdateConversationData {
        void updateConvData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // "0" is the default, so a user who never signed up goes to sign-up first.
        if (sharedPreferences.getString("REGISTER_PROCESS_COMPLETE", "0").matches("0")) {
            startActivity(new Intent(Home.this, SignUp.class));
            finish();
            return;
        }

        ((AppClass) getApplication()).home = Home.this;
        setContentView(R.layout.activity_home);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }

        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        toolbarContainer = (FrameLayout) findViewById(R.id.searchContainer);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchResults = (RecyclerView) findViewById(R.id.searchResults);
        archivedContainer = findViewById(R.id.archivedContainer);
        archivedThreads = (RecyclerView) findViewById(R.id.archivedThreads);
        noArchivedThreads = (TextView) findViewById(R.id.noArchivedThreads);

        Database.initiate(Home.this);

        // After a re-creation the pager's fragment manager brings back the old pages, and
        // onAttachFragment points inboxView and contactsView at them.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(InboxView.newInstance("", ""), "Conversations");
        viewPagerAdapter.addFragment(ContactsView.newInstance("", ""), "Contacts");
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                checkToolbarStatus(position);
            }
        });

        searchResults.setLayoutManager(new LinearLayoutManager(Home.this));
        archivedThreads.setLayoutManager(new LinearLayoutManager(Home.this));
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                fillSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                fillSearch(newText);
                return false;
            }
        });
        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                searchResults.setVisibility(View.VISIBLE);
                fillSearch("");
            }

            @Override
            public void onSearchViewClosed() {
                searchResults.setVisibility(View.GONE);
            }
        });

        // A rotation keeps the intent, so only the first creation acts on its extras.
        if (savedInstanceState == null) {
            openFromIntent(getIntent());
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof InboxView) {
            inboxView = (InboxView) fragment;
            // The menu resource is inflated by the threads page; Home handles its items.
            inboxView.setHasOptionsMenu(true);
        } else if (fragment instanceof ContactsView) {
            contactsView = (ContactsView) fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        CommonHelper.checkCrons(Home.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
    }

    @Override
    protected void onDestroy() {
        AppClass appClass = (AppClass) getApplication();
        if (appClass.home == Home.this) {
            appClass.home = null;
        }
        super.onDestroy();
    }

    /**
     * Does what a notification or a link asked for when it opened Home: open a conversation, open
     * a task, or start a conversation with a user who joined.
     */
    private void openFromIntent(Intent intent) {
        if (intent.getIntExtra("fromNotification", 0) == 1) {
            Log.d(TAG, "Opened from notification, clickedFrom " + intent.getIntExtra("clickedFrom", 0));
            if (intent.getIntExtra("createConversation", 0) == 1) {
                // id is the uid of the user the notification is about.
                createConversation(intent.getIntExtra("id", 0));
            } else if (intent.getIntExtra("openTaskDetails", 0) == 1) {
                openTask(intent.getIntExtra("tid", 0), intent.getIntExtra("taskId", 0), intent.getIntExtra("isLive", 0));
            } else if (intent.getIntExtra("openConversation", 0) == 1 || intent.getIntExtra("clickedFrom", 0) == 2) {
                // clickedFrom 2 is the notification of one thread; the global one has id -1.
                openConversation(intent.getIntExtra("id", 0), intent.getStringExtra("name"));
            }
        } else if (intent.hasExtra("thread")) {
            int threadId = intent.getIntExtra("thread", 0);
            if (intent.getIntExtra("isTaskLinkSet", 0) == 1) {
                // The link carries the server's task id: a task not stored here opens live.
                int taskId = intent.getIntExtra("task", 0);
                int localTaskId = Database.getLocalTaskId(taskId);
                if (localTaskId == 0) {
                    openTask(threadId, taskId, 1);
                } else {
                    openTask(threadId, localTaskId, 0);
                }
            } else {
                openConversation(threadId, null);
            }
        }
    }

    /**
     * Opens a thread's conversation. A thread not stored yet is fetched with the threads first.
     */
    private void openConversation(final int threadId, final String name) {
        if (threadId <= 0) {
            return;
        }
        MyThreads thread = Database.getThreadInfo(threadId);
        if (thread != null) {
            startConversation(thread, name);
            return;
        }
        final BackgroundProcessThread startSync = new BackgroundProcessThread(Home.this);
        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 403) {
                            triggerLogout();
                            return;
                        }
                        MyThreads syncedThread = Database.getThreadInfo(threadId);
                        if (syncedThread != null) {
                            startConversation(syncedThread, name);
                        } else {
                            CommonHelper.showError(Home.this, "This conversation is not available");
                        }
                    }
                };
                startSync.getThreads(handler, false);
            }
        });
    }

    private void startConversation(MyThreads thread, String name) {
        Intent intent = new Intent(Home.this, Conversation.class);
        intent.putExtra("name", name != null ? name : thread.getName());
        intent.putExtra("id", thread.getId());
        intent.putExtra("picture", thread.getPicture());
        startActivity(intent);
    }

    private void openTask(int threadId, int taskId, int isLive) {
        if (taskId == 0) {
            return;
        }
        Intent intent = new Intent(Home.this, TaskDetails.class);
        intent.putExtra("tid", threadId);
        intent.putExtra("taskId", taskId);
        intent.putExtra("isLive", isLive);
        startActivity(intent);
    }

    /**
     * Opens the one-on-one conversation with a user, and asks the server to create it when there
     * is none yet.
     */
    private void createConversation(int uid) {
        int threadId = Database.getCommonThread(uid);
        if (threadId != 0) {
            openConversation(threadId, null);
            return;
        }
        ThreadUsers user = Database.getThreadUserInfo(uid);
        if (user.getPhoneNumber() == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("numbers", new JSONArray().put(user.getPhoneNumber()).toString());
            data.put("contacts", new JSONArray().put(user.getFullName() != null ? user.getFullName() : "").toString());
            Call call = dbHelper.formSubmit(Home.this, "api/threads/create", data);
            if (call == null) {
                CommonHelper.showError(Home.this, "Please check your internet connection");
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonHelper.showError(Home.this, "Please check your internet connection");
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    response.body().close();
                    try {
                        final JSONObject reply = new JSONObject(body);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (reply.getString("status").matches("success")) {
                                        openConversation(reply.getJSONObject("data").getInt("tid"), null);
                                    } else {
                                        CommonHelper.showError(Home.this, reply.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                hideArchived();
                return true;
            case R.id.action_search:
                searchView.showSearch();
                return true;
            case R.id.action_search_tasks:
                startActivity(new Intent(Home.this, ChecklistSearchActivity.class));
                return true;
            case R.id.action_archived:
                showArchived();
                return true;
            case R.id.action_blocked:
                startActivity(new Intent(Home.this, BlockedUsers.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(Home.this, Settings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else if (isArchivedShowing) {
            hideArchived();
        } else {
            super.onBackPressed();
        }
    }

    /* ================= Search ================= */

    /**
     * Lists the conversations, the archived chats and the contacts whose name (or a contact's
     * number) contains the query, each under its header, or a notice where a part has none.
     */
    private void fillSearch(String query) {
        searchQuery = query;
        String match = query.trim().toLowerCase(Locale.ENGLISH);
        List<Search> conversations = new ArrayList<>();
        List<Search> archived = new ArrayList<>();
        List<Search> contacts = new ArrayList<>();

        List<Search> threads = Database.getSearchThreads();
        if (threads != null) {
            for (Search thread : threads) {
                if (contains(thread.getLabel(), match)) {
                    if (thread.getArchived() == 1) {
                        thread.setType(2);
                        archived.add(thread);
                    } else {
                        conversations.add(thread);
                    }
                }
            }
        }
        boolean contactsAllowed = ContextCompat.checkSelfPermission(Home.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (contactsAllowed) {
            String simCountry = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toUpperCase();
            List<Search> phoneContacts = Database.getSearchContacts(sharedPreferences.getString("COUNTRY_CODE", simCountry));
            if (phoneContacts != null) {
                for (Search contact : phoneContacts) {
                    if (contains(contact.getLabel(), match) || contains(contact.getNumber(), match)) {
                        contacts.add(contact);
                    }
                }
            }
        }

        List<Search> items = new ArrayList<>();
        addSection(items, 4, conversations, 7);
        addSection(items, 5, archived, 8);
        if (contactsAllowed) {
            addSection(items, 6, contacts, 9);
        } else {
            items.add(searchRow(6));
            items.add(searchRow(10));
        }

        if (searchAdapter == null) {
            searchAdapter = new SearchAdapter(Home.this, items);
            searchResults.setAdapter(searchAdapter);
        } else {
            searchAdapter.update(items);
        }
    }

    private static boolean contains(String text, String match) {
        return text != null && text.toLowerCase(Locale.ENGLISH).contains(match);
    }

    private static void addSection(List<Search> items, int headerType, List<Search> rows, int emptyType) {
        items.add(searchRow(headerType));
        if (rows.isEmpty()) {
            items.add(searchRow(emptyType));
        } else {
            items.addAll(rows);
        }
    }

    private static Search searchRow(int type) {
        Search search = new Search();
        search.setType(type);
        return search;
    }

    @Override
    public void testFunction() {
        Log.d(TAG, "testFunction");
    }

    @Override
    public void accessContacts() {
        getContactsPermission(true);
    }

    /* ================= Archived chats ================= */

    private void showArchived() {
        isArchivedShowing = true;
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        archivedContainer.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle("Archived chats");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fillArchived();

        final BackgroundProcessThread startSync = new BackgroundProcessThread(Home.this);
        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 403) {
                            triggerLogout();
                        } else if (isArchivedShowing) {
                            fillArchived();
                        }
                    }
                };
                startSync.getArchivedThreads(handler);
            }
        });
    }

    private void fillArchived() {
        archivedList = new ArrayList<>();
        MyThreads[] threads = Database.getArchivedThreads("");
        if (threads != null) {
            archivedList.addAll(Arrays.asList(threads));
        }
        noArchivedThreads.setVisibility(archivedList.isEmpty() ? View.VISIBLE : View.GONE);
        if (archivedAdapter == null) {
            archivedAdapter = new ThreadsAdapter(archivedList, Home.this);
            archivedThreads.setAdapter(archivedAdapter);
        } else {
            archivedAdapter.refillList(archivedList);
        }
    }

    private void hideArchived() {
        isArchivedShowing = false;
        archivedContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle(R.string.app_name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /* ================= ThreadsAdapter.ThreadsCallback ================= */

    /**
     * A thread was archived from the threads page, or unarchived from the archived chats.
     */
    @Override
    public void archiveThread(int threadId) {
        if (isArchivedShowing) {
            fillArchived();
            if (inboxView != null) {
                inboxView.fillThreads("", 0);
            }
        } else if (inboxView != null) {
            inboxView.archiveThread(threadId);
        }
    }

    @Override
    public void pinThread(int threadId) {
        if (inboxView != null) {
            inboxView.pinThread(threadId);
        }
    }

    @Override
    public void unpinThread(int threadId) {
        if (inboxView != null) {
            inboxView.unpinThread(threadId);
        }
    }

    /**
     * Leaving a group the user confirmed on its row: the request is queued like the row's other
     * actions, and the thread stays listed until the server's reply marks it left.
     */
    @Override
    public void leaveGroup(int threadId) {
        JSONObject queueParams = new JSONObject();
        try {
            queueParams.put("tid", threadId);
            queueParams.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Queue queue = new Queue();
        queue.setSource("threads");
        queue.setMethod("POST");
        queue.setEndpoint("api/threads/leave");
        queue.setParams(gson.toJson(queueParams, JSONObject.class));
        queue.setThreadId(threadId);
        Database.addQueueItems(new Queue[]{queue});
        if (inboxView != null) {
            inboxView.leaveGroup(threadId);
        }
    }

    @Override
    public void updateData() {
        if (inboxView != null) {
            inboxView.updateData();
        }
    }

    /* ================= The pages' listeners ================= */

    @Override
    public void onFragmentInteraction(String view) {
        Log.d(TAG, "Page ready: " + view);
        checkToolbarStatus(viewPager.getCurrentItem());
    }

    /**
     * Sign-out: the settings and every local table are wiped, then sign-up opens. The crons, the
     * pages and the screens may all ask at once, from any thread; only the first one acts.
     */
    @Override
    public void triggerLogout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLoggingOut) {
                    return;
                }
                isLoggingOut = true;
                Log.d(TAG, "Logging out");
                CommonHelper.firebaseAuth(Home.this, 0);
                sharedPreferences.edit().clear().commit();
                Database.initiate(Home.this);
                Database.destroy(Home.this);
                try {
                    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    ShortcutBadger.removeCount(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(Home.this, SignUp.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void checkFirebase() {
        CommonHelper.firebaseAuth(Home.this, 1);
    }

    /**
     * The toolbar scrolls away with a list only while that list is shown.
     */
    @Override
    public void disableCollapse() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarContainer.getLayoutParams();
        params.setScrollFlags(0);
        toolbarContainer.setLayoutParams(params);
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public void enableCollapse() {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbarContainer.getLayoutParams();
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        toolbarContainer.setLayoutParams(params);
    }

    private void checkToolbarStatus(int position) {
        try {
            if (position == 0 && inboxView != null) {
                inboxView.checkToolbarStatus();
            } else if (position == 1 && contactsView != null) {
                contactsView.checkToolbarStatus();
            }
        } catch (Exception e) {
            // A page whose views are not made yet reports on its own resume.
            e.printStackTrace();
        }
    }

    /**
     * Asks for the contacts. When the user asked from the page and the system no longer shows the
     * request, the app's settings page opens instead.
     */
    @Override
    public void getContactsPermission(boolean shouldShowRequestPermissionRationale) {
        contactsAskedByUser = shouldShowRequestPermissionRationale;
        ActivityCompat.requestPermissions(Home.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CONTACTS_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (contactsView != null) {
                contactsView.fillContacts("", 0);
            }
            if (searchView.isSearchOpen()) {
                fillSearch(searchQuery);
            }
        } else if (contactsAskedByUser && !ActivityCompat.shouldShowRequestPermissionRationale(Home.this, Manifest.permission.READ_CONTACTS)) {
            CommonHelper.openAppSettingsPage(Home.this);
        }
    }

    @Override
    public void updateThreads() {
        if (inboxView != null) {
            inboxView.fillThreads("", 0);
        }
    }

    /* ================= Called by the crons, the push service and Conversation ================= */

    public boolean isHomeViewActive() {
        return isActive;
    }

    /**
     * Online states from the online cron, handed to the threads page (which redraws on the UI
     * thread itself).
     */
    public void updateStatus(JSONObject response) {
        if (inboxView != null) {
            inboxView.updateStatus(response);
        }
    }

    /**
     * A conversation was read: its row loses its unread count.
     */
    public void updateNotifications(final int threadId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inboxView != null) {
                    inboxView.updateThread(threadId, false, 0);
                }
            }
        });
    }

    /**
     * A push was stored for a thread (isNew 1), or a thread was read elsewhere (0): its row is
     * redrawn from the local data, and a new one moves up.
     */
    public void updateSingleThreadFromNotification(final int threadId, final int isNew) {
        if (threadId <= 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inboxView == null) {
                    return;
                }
                if (isNew == 1) {
                    inboxView.updateThread(threadId);
                } else {
                    MyThreads thread = Database.getThreadInfo(threadId);
                    inboxView.updateThread(threadId, false, thread != null ? thread.getUnreadNotifications() : 0);
                }
            }
        });
    }
}
