/*
 * A support-library fragment that shows the user's conversation threads in a RecyclerView, filled
 * from the local Database helper, with each thread's preview text, name and picture rewritten by
 * updateThreadData before display. onResume rebuilds the list through fillThreads and then starts
 * a background sync with BackgroundProcessThread. That sync, like pull-to-refresh, replies through
 * a Handler on the main looper that refills the list, shows a toast or asks the host to log out.
 * The list and its helpers share state: threadsList, the threadWithPosition index from thread id
 * to list position, pinnedCount, and the online-status maps. Every method that reorders the list
 * rebuilds threadWithPosition afterwards. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package com.melsalin.zala.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ThreadsAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InboxView extends Fragment implements ThreadsAdapter.ThreadsCallback {
    /**
     * Last search string given to fillThreads. syncThreads and unpinThread pass it back so a
     * refresh keeps the filter, while the refresh handler and the pinned-thread paths of
     * updateThread call fillThreads with "" and so clear it.
     */
    private String query = "";

    /**
     * Bundle keys used by newInstance to store its two arguments and by onCreate to read them
     * back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "Home:Inbox";
    /**
     * Name of the private SharedPreferences file holding the user's uid, phone number, country
     * code and the first-sync flag.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity, set in onAttach and set to null in onDetach; the Handler callbacks
     * dereference it after background work finishes.
     */
    private OnFragmentInteractionListener mListener;

    RecyclerView rv;
    LinearLayout empty;
    TextView noThreads;
    ProgressBar loading;
    /**
     * Reset to null in onViewCreated, so the first fillThreads after a new view is created builds
     * a fresh adapter bound to the new RecyclerView.
     */
    ThreadsAdapter threadsAdapter;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Index from thread id to its position in threadsList. Each method that removes, inserts or
     * moves entries rebuilds it from scratch; lookups still confirm that the entry at the stored
     * position has the same id before using it.
     */
    Map<Integer, Integer> threadWithPosition = new HashMap<Integer, Integer>();
    /**
     * Maps a user uid to the thread id of the one-to-one thread with that user, filled in
     * fillThreads when "+" plus the thread's getIsGroup value equals a stored user's phone number.
     * It is not cleared between fills, and updateStatus(JSONObject) uses it to route presence
     * changes.
     */
    Map<Integer, Integer> userIdToThread = new HashMap<Integer, Integer>();
    /**
     * Last known online value per thread id, seeded from getIsOnline in fillThreads and updated by
     * updateStatus. Threads reloaded from Database in pinThread and updateThread get this value
     * put back on them.
     */
    Map<Integer, Integer> threadToStatus = new HashMap<Integer, Integer>();
    /**
     * Backing list for the adapter. fillThreads replaces it with a new ArrayList, so the adapter
     * must be handed each new instance through refillList.
     */
    List<MyThreads> threadsList = new ArrayList<MyThreads>();
    /**
     * Cache from the phone-number part returned by CommonHelper.getUserName to a display name, so
     * repeated placeholders skip Database.getUserName; onResume clears it.
     */
    private Map<String, String> phoneNumberToName = new HashMap<String, String>();
    /**
     * Cache of resolved profile pictures keyed by the thread's getIsGroup value without a leading
     * '+'; onResume clears it so pictures are looked up again.
     */
    private Map<String, String> phoneNumberToPicture = new HashMap<String, String>();

    /**
     * Number of pinned threads, counted in fillThreads and adjusted by pinThread and
     * archiveThread. updateThread uses it as the insertion index for unpinned threads, which puts
     * them right after that many entries.
     */
    int pinnedCount = 0;
    /**
     * Country code and phone number joined as stored, set in onViewCreated and used by
     * updateThreadData to show the current user's own placeholders as "You".
     */
    private String currentUserNumber = "";
    /**
     * Sent to the host through onFragmentInteraction by onButtonPressed.
     */
    String currentView = "inbox";

    Gson gson = new Gson();

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Copy of the FIRST_THREAD_SYNC preference: 0 until a syncThreads reply has been handled, then
     * 1. While it is 0 an empty list shows the loading spinner; once it is 1 it shows the "no
     * threads" text.
     */
    int stillToSync = 0;
    int currentUserId = 0;

    /**
     * Set to 1 only for the duration of onResume's fillThreads call, which makes that call also
     * start syncThreads.
     */
    int firstCall = 1;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public InboxView() {
    }

    /**
     * Packs both strings into the arguments bundle, which survives fragment re-creation, and
     * onCreate reads them back.
     */
    public static InboxView newInstance(String param1, String param2) {
        InboxView fragment = new InboxView();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_threads, container, false);
    }

    /**
     * The uri argument is not read; the listener only receives currentView.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(currentView);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("HOMEINIT", "Inbox onActivityCreated");
    }

    /**
     * Runs before onResume, which relies on the views and preferences fetched here; it also sets
     * up pull-to-refresh and the refresh trigger distance.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("HOMEINIT", "Inbox onViewCreated");

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);

        rv = (RecyclerView) getView().findViewById(R.id.rv_recycler_view);
        // Drops any adapter from an earlier view so fillThreads attaches a new one to this
        // RecyclerView.
        threadsAdapter = null;
        empty = (LinearLayout) getView().findViewById(R.id.emptyThreadsView);
        noThreads = (TextView) getView().findViewById(R.id.no_threads);
        loading = (ProgressBar) getView().findViewById(R.id.loading_threads);

        rv.setHasFixedSize(true);
        rv.setFocusable(true);

        // The editor is kept so syncThreads can later write the first-sync flag.
        sharedPreferences = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        stillToSync = sharedPreferences.getInt("FIRST_THREAD_SYNC", 0);
        // UID is stored as a string; the default "0" keeps parseInt working when none is saved,
        // but a non-numeric value would throw NumberFormatException here.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
        // For example a stored code "+1" and number "234" give "+1234"; with neither stored this
        // is the empty string.
        currentUserNumber = sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + sharedPreferences.getString("PHONE_NUMBER", "");

        // Pull-to-refresh: without a network connection it shows a toast and stops the spinner at
        // once. Otherwise it takes the Firebase database offline, asks BackgroundProcessThread for
        // threads, and the reply handler brings Firebase back online.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        NetworkConnectivity networkConnectivity = new NetworkConnectivity(getContext());
                        if (networkConnectivity.isNetworkAvailable()) {
                            // Built here on the main thread because it needs the fragment's
                            // context, which the background runnable reads through the final
                            // local.
                            final BackgroundProcessThread startSync = new BackgroundProcessThread(getContext());
                            Toast.makeText(getContext(), "Updating...", Toast.LENGTH_SHORT).show();
                            try {
                                // Failures here are only logged so the thread sync still starts.
                                FirebaseDatabase.getInstance().goOffline();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            BackgroundService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Bound to the main looper, so handleMessage runs on the UI
                                    // thread whatever thread getThreads replies from.
                                    Handler handler = new Handler(Looper.getMainLooper()) {
                                        @Override
                                        public void handleMessage(final Message msg) {
                                            try {
                                                // Reconnects Firebase for every reply, whatever its
                                                // code.
                                                FirebaseDatabase.getInstance().goOnline();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Stops the spinner first so it ends for every
                                                        // outcome.
                                                        swipeRefreshLayout.setRefreshing(false);
                                                        Bundle data = msg.getData();
                                                        // Reply codes are handled as follows: 403 asks the
                                                        // host to log out, 9999 shows a connectivity toast,
                                                        // 999 changes nothing, and any other code, say 200,
                                                        // rebuilds the list from the local database.
                                                        if (data.isEmpty()) {
                                                            if (data.getString("message", "message").matches("logout")) {
                                                                mListener.triggerLogout();
                                                            } else if (msg.what == 403) {
                                                                mListener.triggerLogout();
                                                            } else if (msg.what == 9999) {
                                                                try {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getContext(), "Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else if (msg.what != 999) {
                                                                // Passes an empty query, which clears any search
                                                                // filter, and syncRequested 0, so the rebuild does
                                                                // not start another sync.
                                                                fillThreads("", 0);
                                                            }
                                                        } else {
                                                            // Bundles with data get the same code handling
                                                            // without the message check.
                                                            Log.d(TAG, "Handler message empty -> "+msg.what);
                                                            if (msg.what == 403) {
                                                                mListener.triggerLogout();
                                                            }else if (msg.what == 9999) {
                                                                try {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Toast.makeText(getContext(), "Network connectivity problem. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    });
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else if (msg.what != 999) {
                                                                fillThreads("", 0);
                                                            }
                                                        }
                                                        // Called after every reply; the try absorbs the
                                                        // exception when mListener is null after detach.
                                                        try {
                                                            mListener.checkFirebase();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            } catch (Exception e) {
                                            }
                                        }
                                    };
                                    // Passes true as the second argument, where syncThreads passes
                                    // false.
                                    startSync.getThreads(handler, true);
                                }
                            });
                        } else {
                            // No network: nothing is synced and the spinner is reset immediately.
                            Toast.makeText(getContext(), "Please check your internet connection and try again.", Toast.LENGTH_SHORT).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });

        // This listener stays registered, so the trigger distance is recomputed on every layout
        // pass; the work is posted so it reads the RecyclerView height after layout finishes.
        swipeRefreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        swipeRefreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int height = rv.getHeight();
                                    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                                    // 120 dp converted to pixels; at density 2.0 this is 240 px.
                                    int defaultPx = 120;
                                    int defaultTriggerPxHeight = (int) (defaultPx * metrics.density);
                                    int fivePercentThreeSwipeRefreshHeight = (int) (0.8 * height);
                                    // Uses the smaller of 80% of the list height and 120 dp. For
                                    // example a 250 px list at density 2.0 gives min(200, 240) =
                                    // 200 px, so short lists stay refreshable.
                                    int finalSwipeRefreshTriggerHeight = (int) Math.min(fivePercentThreeSwipeRefreshHeight, defaultTriggerPxHeight);
                                    swipeRefreshLayout.setDistanceToTriggerSync(finalSwipeRefreshTriggerHeight);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }
        );

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.black);
        Log.d("HOMEINIT", "Inbox onViewCreated END");
    }

    /**
     * Clears the name and picture caches so updateThreadData resolves them again, then rebuilds
     * the list from the database and starts a background sync.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("HOMEINIT", "Inbox onResume");
        phoneNumberToName = new HashMap<String, String>();
        phoneNumberToPicture = new HashMap<String, String>();
        // fillThreads only starts syncThreads when passed 1; the flag is reset below once that
        // call returns.
        firstCall = 1;

        this.fillThreads(query, firstCall);
        // When the list is hidden for the empty or loading state, the toolbar is told not to
        // collapse.
        if(rv.getVisibility() != View.VISIBLE)
        {
            mListener.disableCollapse();
        }
        try{
            // Clears a spinner that may still be showing from an earlier refresh.
            swipeRefreshLayout.setRefreshing(false);
        }catch (Exception e){}

        firstCall = 0;
        Log.d("HOMEINIT", "Inbox onResume END");
    }

    /**
     * Nothing extra is saved; onResume rebuilds all list state from the database.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Runs BackgroundProcessThread.getThreads in the background and handles its reply on the main
     * looper. Unlike pull-to-refresh it keeps the current query, and when nothing has been synced
     * before, a 999 reply shows the "no threads" state. After any reply it records the first sync
     * as done.
     */
    public void syncThreads() {
        final BackgroundProcessThread startSync = new BackgroundProcessThread(getContext());
        BackgroundService.execute(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Bundle data = msg.getData();
                        Log.d(TAG, "In Handler");
                        // Same code handling as pull-to-refresh: 403 logs out, 9999 shows a toast,
                        // and a code other than 999 refills the list.
                        if (data.isEmpty()) {
                            Log.d(TAG, data.getString("message", "message"));
                            if (data.getString("message", "message").matches("logout")) {
                                mListener.triggerLogout();
                            } else if (msg.what == 403) {
                                mListener.triggerLogout();
                            } else if (msg.what == 9999) {
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Network connectivity problem. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (msg.what != 999) {
                                Log.d(TAG + ":Inbox", "Here 4");
                                // syncRequested 0 so the refill does not start a further sync.
                                fillThreads(query, 0);
                            } else if (stillToSync == 0) {
                                // A 999 reply before the first sync completes leaves the list
                                // unfilled, so the empty state is set up here with the "no
                                // threads" text instead of the spinner.
                                rv.setVisibility(View.INVISIBLE);
                                empty.setVisibility(View.VISIBLE);
                                noThreads.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                            }
                        } else {
                            // Bundles with data take the same path; exceptions from the calls
                            // inside are caught and logged.
                            try {
                                Log.d(TAG, "Handler message empty");
                                if (msg.what == 403) {
                                    mListener.triggerLogout();
                                } else if (msg.what == 9999) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getContext(), "Network connectivity problem. Please check your internet connection.", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (msg.what != 999) {
                                    Log.d(TAG + ":Inbox", "Here 5");
                                    fillThreads(query, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            mListener.checkFirebase();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // apply writes to disk asynchronously but updates the in-memory
                        // preferences at once, so the read below already sees 1.
                        editor.putInt("FIRST_THREAD_SYNC", 1);
                        editor.apply();
                        // From now on an empty list in fillThreads shows the "no threads" text
                        // rather than the spinner.
                        stillToSync = sharedPreferences.getInt("FIRST_THREAD_SYNC", 0);
                    }
                };
                // Passes false as the second argument, where pull-to-refresh passes true.
                startSync.getThreads(handler, false);
            }
        });
    }

    /**
     * Rebuilds the whole list from Database.getAllThreads: it counts pinned threads, links
     * one-to-one threads to user uids for presence updates, rewrites each thread through
     * updateThreadData, records its position, then shows the list or the empty state.
     * syncRequested 1 starts syncThreads afterwards, whether or not threads were found. Any
     * exception hides the list, shows the empty container and hides the spinner.
     */
    public void fillThreads(final String query, int syncRequested) {
        Log.d(TAG, "FILLING THREADS?");
        // Stored before the database work so later refreshes reuse the same filter even if this
        // call fails.
        this.query = query;
        try {
            // Counters and the position index start over because positions are reassigned from the
            // database order; userIdToThread and threadToStatus are only added to.
            pinnedCount = 0;
            threadWithPosition = new HashMap<Integer, Integer>();
            threadsList = new ArrayList<MyThreads>();
            MyThreads[] arrayResult = Database.getAllThreads(query);
            if (arrayResult != null) {
                if (arrayResult.length > 0) {
                    List<ThreadUsers> allUsers;
                    // Built from every stored user; if two users share a phone number, the later
                    // uid wins.
                    Map<String, Integer> phoneNumberToUserId = new HashMap<String, Integer>();
                    allUsers = Database.getAllUsers();
                    if (allUsers != null && allUsers.size() > 0) {
                        for (int j = 0; j < allUsers.size(); j++) {
                            phoneNumberToUserId.put(allUsers.get(j).getPhoneNumber(), allUsers.get(j).getUid());
                        }
                    }

                    for (int i = 0; i < arrayResult.length; i++) {
                        // A pinned value above zero marks a pinned thread.
                        if (arrayResult[i].getPinned() > (long) 0.0) {
                            this.pinnedCount++;
                        }
                        // The key is "+" followed by the thread's getIsGroup value, so a user
                        // stored as "+123" matches a thread whose getIsGroup is "123", and that
                        // user's uid maps to this thread's id.
                        if (phoneNumberToUserId.containsKey("+" + arrayResult[i].getIsGroup())) {
                            userIdToThread.put(phoneNumberToUserId.get("+" + arrayResult[i].getIsGroup()), arrayResult[i].getId());
                            threadToStatus.put(arrayResult[i].getId(), arrayResult[i].getIsOnline());
                        }

                        // updateThreadData changes the thread's name, picture and message and
                        // returns it; the array slot is reassigned with the result.
                        arrayResult[i] = updateThreadData(arrayResult[i]);
                        threadWithPosition.put(arrayResult[i].getId(), i);
                        // The list holds exactly i entries at this point, so add(i, ...) appends
                        // and list positions equal array indexes.
                        threadsList.add(i, arrayResult[i]);
                    }

                    // Non-empty result: show the list and hide the empty container.
                    rv.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.INVISIBLE);

                    Log.d(TAG, "First Filling");
                    // The adapter is created once per view and kept for later calls. After that, the
                    // new list is handed over through refillList.
                    if (threadsAdapter == null) {
                        // First fill for this view: the adapter takes the current list and the
                        // layout manager is attached with it.
                        threadsAdapter = new ThreadsAdapter(threadsList, getContext());
                        rv.setAdapter(threadsAdapter);
                        threadsAdapter.notifyDataSetChanged();
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        rv.setLayoutManager(layoutManager);
                    } else {
                        Log.d(TAG, "Threads Refilling");
                        Log.d(TAG, gson.toJson(threadsList));
                        // threadsList was replaced by a new ArrayList at the start of this fill,
                        // so the adapter is given the current instance.
                        threadsAdapter.refillList(threadsList);
                    }
                } else {
                    // Zero threads: with stillToSync 1 the "no threads" text is shown, otherwise a
                    // spinner while the first sync is pending.
                    rv.setVisibility(View.INVISIBLE);
                    empty.setVisibility(View.VISIBLE);
                    if (stillToSync == 1) {
                        noThreads.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    } else {
                        noThreads.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                rv.setVisibility(View.INVISIBLE);
                empty.setVisibility(View.VISIBLE);
                if (stillToSync == 1) {
                    noThreads.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                } else {
                    noThreads.setVisibility(View.GONE);
                    loading.setVisibility(View.VISIBLE);
                }
            }
            // The sync starts after the cached rows are shown, so the user sees local data while
            // the server is asked.
            if (syncRequested == 1) {
                syncThreads();
            }
        } catch (Exception e) {
            // Exceptions are logged and the UI falls back to an empty container without the
            // spinner; noThreads keeps its previous visibility.
            Log.d(TAG, e.toString());
            e.printStackTrace();
            rv.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * Fails fast with a RuntimeException when the host activity does not implement
     * OnFragmentInteractionListener, so mListener is non-null while the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Handlers that run after this point see a null listener; the checkFirebase calls sit inside
     * try blocks that catch the resulting exception.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Adds the activity_home_action menu entries to the host's options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_home_action, menu);
    }

    /**
     * Moves a thread to the top. The thread is reloaded from the database, its cached online value
     * is put back, it is decorated again, and it is inserted at index 0. For example with
     * pinnedCount 1, a thread at position 3 moves to 0, pinnedCount becomes 2, and the entries at
     * 0 to 2 shift to 1 to 3.
     */
    @Override
    public void pinThread(int threadId) {
        if (threadWithPosition.containsKey(threadId)) {
            Integer position = threadWithPosition.get(threadId);
            // The position comes from threadWithPosition, which has to be rebuilt after each
            // reorder for this lookup to point at the right entry; the id check below confirms it.
            if (threadsList.get(position) != null) {
                MyThreads thread = threadsList.get(position);
                if (threadId == thread.getId()) {
                    MyThreads threadToAdd = Database.getThreadInfo(threadId);
                    // The reloaded row carries the database's online value, so the latest presence
                    // from threadToStatus is applied over it.
                    if (threadToStatus.containsKey(threadId)) {
                        threadToAdd.setIsOnline(threadToStatus.get(threadId));
                    }

                    threadToAdd = updateThreadData(threadToAdd);

                    // Counted before the move so later unpinned inserts land after this thread.
                    pinnedCount++;
                    threadsList.remove((int) position);
                    threadsAdapter.notifyItemRemoved(position);

                    threadsList.add(0, threadToAdd);
                    threadsAdapter.notifyItemInserted(0);

                    // Every position has changed, so the index is rebuilt from the whole list.
                    threadWithPosition = new HashMap<Integer, Integer>();
                    for (int i = 0; i < threadsList.size(); i++) {
                        threadWithPosition.put(threadsList.get(i).getId(), i);
                    }
                    threadsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does no local reordering; a full fillThreads with the current query recomputes both the
     * order and pinnedCount from the database.
     */
    @Override
    public void unpinThread(int threadId) {
        Log.d(TAG, "***********  unpinThread  *************");
        fillThreads(this.query, 0);
    }

    @Override
    public void leaveGroup(int threadId) {

    }

    /**
     * Drops the thread from the list, lowering pinnedCount when it was pinned so unpinned inserts
     * keep landing right after the pinned block, then rebuilds the position index. Ids not in the
     * index leave the list unchanged, but the empty check below still runs.
     */
    @Override
    public void archiveThread(int threadId) {
        Log.d(TAG, "***********  archiveThread  *************");
        if (threadWithPosition.containsKey(threadId)) {
            Integer position = threadWithPosition.get(threadId);
            if (threadsList.get(position) != null) {
                // Uses the pinned value held in the list, not a fresh database read.
                if (threadsList.get(position).getPinned() > (long) 0.0) {
                    pinnedCount--;
                }
                // The cast makes this remove by index rather than by object equality.
                threadsList.remove((int) position);
                threadsAdapter.notifyDataSetChanged();
                threadWithPosition = new HashMap<Integer, Integer>();
                for (int i = 0; i < threadsList.size(); i++) {
                    threadWithPosition.put(threadsList.get(i).getId(), i);
                }
            }
        }

        //CHECK FOR EMPTY STATE
        if (threadsList.size() == 0) {
            // With the last thread archived, the list is hidden and the "no threads" text replaces
            // it.
            rv.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            noThreads.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateData() {

    }

    /**
     * Refreshes one thread and sets its unread count. A thread already listed is reloaded and
     * replaced at the same position, so the index needs no rebuild. A new thread is inserted at
     * pinnedCount when unpinned, or a full fill is triggered when pinned. Archived threads return
     * early, which also skips the visibility changes at the end; exceptions are only logged.
     */
    public void updateThread(int threadId, boolean removeFromArchive, int unreadMessageCount) {
        Log.d(TAG, "***********  updateThread  *************");
        //Add or Update Thread
        try {
            // A thread not in the index is treated as new.
            if (threadWithPosition.containsKey(threadId)) {
                Integer position = threadWithPosition.get(threadId);
                if (threadsList.get(position) != null) {
                    MyThreads thread = threadsList.get(position);
                    if (threadId == thread.getId()) {

                        // If getThreadInfo returns null here, the getArchived call throws and the
                        // outer catch leaves the list unchanged.
                        MyThreads threadToAdd = Database.getThreadInfo(threadId);

                        //CHECK IF THREAD IS ARCHIVED
                        if (threadToAdd.getArchived() == 1) {
                            //DO NOT UPDATE
                            return;
                        }

                        // Decorated before the unread count and online value are set so those two
                        // values are not overwritten.
                        threadToAdd = updateThreadData(threadToAdd);

                        // The count comes from the caller rather than the database row.
                        threadToAdd.setUnreadNotifications(unreadMessageCount);
                        if (threadToStatus.containsKey(threadId)) {
                            threadToAdd.setIsOnline(threadToStatus.get(threadId));
                        }

                        // The entry keeps its position, so pinned order and the index stay valid.
                        threadsList.set(position, threadToAdd);
                        if (threadsAdapter == null) {
                            threadsAdapter = new ThreadsAdapter(threadsList, getContext());
                            rv.setAdapter(threadsAdapter);
                            threadsAdapter.notifyDataSetChanged();
                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            rv.setLayoutManager(layoutManager);
                        } else {
                            // Notifies the single row, hands over the list, then redraws
                            // everything.
                            threadsAdapter.notifyItemChanged(position);
                            threadsAdapter.refillList(threadsList);
                            threadsAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else {
                //NEW THREAD
                MyThreads threadToAdd = Database.getThreadInfo(threadId);
                // A null result means the database has no such thread; nothing is added and the
                // index is not touched.
                if (threadToAdd != null) {
                    threadToAdd = updateThreadData(threadToAdd);
                    // Here the thread is decorated before the archive check, whereas the
                    // existing-thread path checks first.
                    if (threadToAdd.getArchived() == 1) {
                        //DO NOT ADD TO ARRAY
                        return;
                    }

                    threadToAdd.setUnreadNotifications(unreadMessageCount);
                    // A new pinned thread's place among the pinned ones is not known here, so the
                    // list is rebuilt with an empty query, which also recounts pinnedCount.
                    if (threadToAdd.getPinned() > (long) 0.0) {
                        this.fillThreads("", 0);
                    } else {
                        // Inserting at pinnedCount puts the thread first among unpinned ones; with
                        // pinnedCount 2 it lands at index 2 and the former index 2 moves to 3.
                        threadsList.add(pinnedCount, threadToAdd);
                        if (threadsAdapter == null) {
                            threadsAdapter = new ThreadsAdapter(threadsList, getContext());
                            rv.setAdapter(threadsAdapter);
                            threadsAdapter.notifyDataSetChanged();
                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                            rv.setLayoutManager(layoutManager);
                        } else {
                            threadsAdapter.notifyItemChanged(pinnedCount);
                            threadsAdapter.refillList(threadsList);
                            threadsAdapter.notifyDataSetChanged();
                        }
                    }
                    // The insert shifted every later position, so the index is rebuilt.
                    threadWithPosition = new HashMap<Integer, Integer>();
                    for (int i = 0; i < threadsList.size(); i++) {
                        threadWithPosition.put(threadsList.get(i).getId(), i);
                    }
                }
            }

            // Reached after any non-returning path, including a silent no-op when the thread
            // failed its id check.
            rv.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            noThreads.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the position index as JSON after the update.
        Log.d(TAG, gson.toJson(threadWithPosition));
    }

    /**
     * Like the three-argument updateThread but with no unread count, and it reorders: a listed
     * unpinned thread not already at the head of the unpinned block moves there. New threads are
     * added as in the other overload. Exceptions on the new-thread path cause a full refill
     * instead of being dropped.
     */
    public void updateThread(int threadId) {
        try {
            Log.d(TAG, "***********  updateThread  *************");
            if (threadWithPosition.containsKey(threadId)) {
                Integer position = threadWithPosition.get(threadId);
                if (threadsList.get(position) != null) {
                    MyThreads thread = threadsList.get(position);
                    if (threadId == thread.getId()) {

                        MyThreads threadToAdd = Database.getThreadInfo(threadId);

                        //CHECK IF THREAD IS ARCHIVED
                        if (threadToAdd.getArchived() == 1) {
                            //DO NOT UPDATE
                            return;
                        }
                        // The online value is applied before updateThreadData here; that method
                        // does not touch it, so the order makes no difference to the result.
                        if (threadToStatus.containsKey(threadId)) {
                            threadToAdd.setIsOnline(threadToStatus.get(threadId));
                        }
                        threadToAdd = updateThreadData(threadToAdd);

                        // Unpinned threads not already at the top of the unpinned block move there
                        if (thread.getPinned() > (long) 0.0 || position == pinnedCount) {
                            // Pinned threads, and unpinned ones already at index pinnedCount, stay
                            // where they are. The pinned test reads the old list entry, not the
                            // reloaded row.
                            threadsList.set(position, threadToAdd);
                            try {
                                threadsAdapter.notifyItemChanged(position);
                                threadsAdapter.refillList(threadsList);
                                threadsAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        } else {
                            // Example: with pinnedCount 2, an unpinned thread at 5 is removed and
                            // inserted at 2, and the threads at 2 to 4 shift to 3 to 5.
                            threadsList.remove((int) position);
                            threadsList.add(pinnedCount, threadToAdd);
                            try {
                                // Adapter exceptions are swallowed so the index rebuild below
                                // still runs.
                                threadsAdapter.refillList(threadsList);
                                threadsAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }

                        }
                        threadWithPosition = new HashMap<Integer, Integer>();
                        for (int i = 0; i < threadsList.size(); i++) {
                            threadWithPosition.put(threadsList.get(i).getId(), i);
                        }
                    }
                }
            } else {
                // Database or decoration failures for a new thread reach the inner catch, which
                // falls back to a full refill.
                try {
                    //NEW THREAD
                    MyThreads threadToAdd = Database.getThreadInfo(threadId);
                    // A null row means there is nothing to add, and the index stays as it was.
                    if (threadToAdd != null) {
                        if (threadToAdd.getArchived() == 1) {
                            return;
                        }
                        threadToAdd = updateThreadData(threadToAdd);
                        if (threadToAdd.getPinned() > (long) 0.0) {
                            this.fillThreads("", 0);
                        } else {
                            threadsList.add(pinnedCount, threadToAdd);
                            try {
                                if (threadsAdapter == null) {
                                    threadsAdapter = new ThreadsAdapter(threadsList, getContext());
                                    rv.setAdapter(threadsAdapter);
                                    threadsAdapter.notifyDataSetChanged();
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                                    rv.setLayoutManager(layoutManager);
                                } else {
                                    threadsAdapter.refillList(threadsList);
                                    threadsAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Also runs after the pinned path's full refill, which has just built the
                        // same index.
                        threadWithPosition = new HashMap<Integer, Integer>();
                        for (int i = 0; i < threadsList.size(); i++) {
                            threadWithPosition.put(threadsList.get(i).getId(), i);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    //SOMETHING WRONG - FALLBACK TO DO A FULL UPDATE
                    this.fillThreads("", 0);
                }
            }
            // Forces the list visible after every update that does not return early, even when
            // nothing changed.
            rv.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            noThreads.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Decorates a thread in place and returns it. A getIsGroup value other than "1" is a
     * one-to-one thread: its name becomes "Me" when it is the current user, and its picture is
     * resolved through phoneNumberToPicture or Database.getUserPicture. For groups, a leading
     * "name:" prefix is stripped from the message. Then every %||...||% placeholder in the message
     * is swapped for a display name. An exception inside the placeholder loop leaves the message
     * as it was before the loop.
     */
    private MyThreads updateThreadData(MyThreads thread) {
        // String.matches compares the whole value against the pattern "1", so only exactly "1" is
        // treated as a group.
        if (!thread.getIsGroup().matches("1")) {
            //THIS is NOT GROUP
            if (sharedPreferences == null) {
                sharedPreferences = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
            }

            // A local with the field's name; it shadows the field only inside this if block, and
            // the placeholder loop below uses the field.
            String currentUserNumber = sharedPreferences.getString("RETURN_COUNTRY_CODE", "") + sharedPreferences.getString("PHONE_NUMBER", "");
            // Expects both numbers to be non-empty: charAt(0) on an empty string throws, and this
            // branch has no catch of its own, so the exception goes to the caller.
            if (currentUserNumber.charAt(0) == '+') {
                currentUserNumber = currentUserNumber.substring(1, currentUserNumber.length());
            }
            String isGroup = thread.getIsGroup();
            if (isGroup.charAt(0) == '+') {
                isGroup = isGroup.substring(1, isGroup.length());
            }

            // matches treats isGroup as a regular expression that must cover the whole string; for
            // digit-only numbers that is plain equality, so "1234" versus "1234" gives "Me".
            if (currentUserNumber.matches(isGroup)) {
                thread.setName("Me");
            }

            // On a cache miss the picture is resolved once through Database.getUserPicture and
            // stored under the stripped number.
            if (phoneNumberToPicture.containsKey(isGroup)) {
                thread.setPicture(phoneNumberToPicture.get(isGroup));
            } else {
                String profilePic = Database.getUserPicture(thread.getPicture(), thread.getIsGroup(), 0);
                thread.setPicture(profilePic);
                phoneNumberToPicture.put(isGroup, profilePic);
            }
        } else {
            // If the message starts with the group's name followed by ':', replace removes every
            // occurrence of that prefix, not only the leading one.
            String messageContent = thread.getMessage();
            if (messageContent.indexOf(thread.getName() + ":") == 0) {
                messageContent = messageContent.replace(thread.getName() + ":", "");
                thread.setMessage(messageContent);
            }
        }
        // Runs for groups and one-to-one threads alike, starting from the message as already
        // adjusted above.
        String messageContent = thread.getMessage();
        int replaceMsgContent = 1;
        try {
            // Ends when CommonHelper.getUserName returns null or an array that is not a pair, so
            // it depends on that helper reporting no placeholder once all are replaced.
            while (replaceMsgContent != 0) {
                String[] userNDisplayName = CommonHelper.getUserName(messageContent);
                if (userNDisplayName != null) {
                    if (userNDisplayName.length == 2) {
                        String displayName = "";
                        // Checks whether the field number, which may include a leading '+',
                        // contains the first element of the pair; if so the placeholder reads
                        // "You".
                        if (currentUserNumber.toString().contains("" + userNDisplayName[0].toString())) {
                            displayName = "You";
                        } else {
                            // Names are cached per first element so each number reaches
                            // Database.getUserName at most once per cache lifetime.
                            if (phoneNumberToName.containsKey(userNDisplayName[0])) {
                                displayName = phoneNumberToName.get(userNDisplayName[0]);
                            } else {
                                // The pair's elements are passed in reverse order, second one
                                // first, with 1 as the third argument.
                                displayName = Database.getUserName(userNDisplayName[1], userNDisplayName[0], 1);
                                phoneNumberToName.put(userNDisplayName[0], displayName);
                            }
                        }
                        // Builds the token from the text between the first "%||" and the first
                        // "||%" and replaces every copy of it. For example "Hi %||x||% and
                        // %||x||%" becomes "Hi Ann and Ann" in one pass when the name is Ann.
                        messageContent = messageContent.replace("%||" + messageContent.substring(messageContent.indexOf("%||") + 3, messageContent.indexOf("||%")).toString() + "||%", displayName);
                    } else {
                        replaceMsgContent = 0;
                    }
                } else {
                    replaceMsgContent = 0;
                }
            }
            // Only reached when the loop finishes without an exception.
            thread.setMessage(messageContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thread;
    }


    /**
     * Full rebuild with an empty query, which also clears any search filter.
     */
    public void updateStatus() {
        this.fillThreads("", 0);
    }

    /**
     * Applies presence changes. Every key except lastActive and zalaVersion is read as a
     * one-character prefix followed by a numeric user id, for example "x42" gives 42. Only users
     * linked to a thread in userIdToThread and threadToStatus are considered, and a value equal to
     * the cached one causes no redraw. A bad key throws inside the per-key try, so the remaining
     * keys are still processed.
     */
    public void updateStatus(JSONObject response) {
        Iterator<String> iter = response.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // Both are full-string regex matches against fixed names, so only these exact keys are
            // skipped.
            if (key.matches("lastActive") || key.matches("zalaVersion")) {
                //DONOTHING
            } else {
                try {
                    // substring(1) drops the first character; an empty key throws and is caught
                    // below.
                    Integer currentUser = Integer.parseInt(key.substring(1));
                    if (userIdToThread.containsKey(currentUser)) {
                        int threadId = userIdToThread.get(currentUser);
                        // Only threads whose status was seeded in fillThreads take part.
                        if (threadToStatus.containsKey(userIdToThread.get(currentUser))) {
                            // Comparing against the cached value avoids a redraw when presence has
                            // not changed.
                            if (response.getInt(key) != threadToStatus.get(threadId)) {
                                threadToStatus.put(threadId, response.getInt(key));
                                if (threadWithPosition.containsKey(threadId)) {
                                    Integer position = threadWithPosition.get(threadId);
                                    if (threadsList.get(position) != null) {
                                        MyThreads thread = threadsList.get(position);
                                        if (threadId == thread.getId()) {
                                            thread.setIsOnline(response.getInt(key));
                                            threadsList.set(position, thread);

                                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                                // Posted with runOnUiThread so the adapter is
                                                // touched on the UI thread even when this method
                                                // runs elsewhere; the fragment must still be
                                                // attached because getContext is cast to Activity.
                                                public void run() {
                                                    if (threadsAdapter == null) {
                                                        threadsAdapter = new ThreadsAdapter(threadsList, getContext());

                                                        rv.setAdapter(threadsAdapter);
                                                        threadsAdapter.notifyDataSetChanged();
                                                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                                                        rv.setLayoutManager(layoutManager);
                                                    } else {
                                                        threadsAdapter.refillList(threadsList);
                                                        threadsAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });

                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Lets the toolbar collapse only while the thread list is visible rather than the empty or
     * loading view.
     */
    public void checkToolbarStatus() {
        if (rv.getVisibility() != View.VISIBLE){
            mListener.disableCollapse();
        }else{
            mListener.enableCollapse();
        }
    }

    /**
     * Sets or clears the typing flag on a listed thread and redraws the list on the UI thread. Ids
     * missing from the index, or whose entry fails the id check, are ignored.
     */
    public void addTypeingFor(int threadId, boolean add) {
        Log.d("CommonHelper:INBOX", "addTypeingFor => " + threadId);
        if (threadWithPosition.containsKey(threadId)) {
            Log.d("CommonHelper:INBOX", "addTypeingFor STEP 1");
            Integer position = threadWithPosition.get(threadId);
            if (threadsList.get(position) != null) {
                Log.d("CommonHelper:INBOX", "addTypeingFor STEP 2");
                MyThreads thread = threadsList.get(position);
                if (threadId == thread.getId()) {
                    Log.d("CommonHelper:INBOX", "addTypeingFor STEP 3");
                    Log.d("CommonHelper:INBOX", "addTypeingFor 23");
                    // Stored as 1 for typing and 0 otherwise.
                    if (add) {
                        thread.setIsTyping(1);
                    } else {
                        thread.setIsTyping(0);
                    }

                    // The same object is already at this position; set leaves the list unchanged
                    // before the redraw.
                    threadsList.set(position, thread);
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        // Builds the adapter if none exists yet, otherwise passes the list again
                        // and redraws all rows.
                        public void run() {
                            Log.d("CommonHelper:INBOX", "addTypeingFor 25");
                            if (threadsAdapter == null) {
                                threadsAdapter = new ThreadsAdapter(threadsList, getContext());

                                rv.setAdapter(threadsAdapter);
                                threadsAdapter.notifyDataSetChanged();
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

                                rv.setLayoutManager(layoutManager);
                            } else {
                                threadsAdapter.refillList(threadsList);
                                threadsAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                }
            }
        }
    }

    /**
     * Contract the host activity must fulfil, enforced in onAttach: it receives the current view
     * name, handles logout and the Firebase check after a sync, and switches toolbar collapsing on
     * and off.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String view);

        void triggerLogout();

        void checkFirebase();

        void disableCollapse();

        void enableCollapse();
    }
}
