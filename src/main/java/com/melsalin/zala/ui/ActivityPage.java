/*
 * Lists activity entries for a thread or task from the local database and refreshes them from the
 * server in the background. It also pages in more entries when the adapter asks for them. Each
 * redraw reads the database; a fetch then redraws again through a main-looper handler, or logs the
 * user out on HTTP 403. Entries are deduplicated by id through activityList and kept in finalList
 * sorted highest id first, and the adapter shares that same list. While a page is fetched, a
 * placeholder entry of type 2 is appended and then removed before the next redraw. The filter menu
 * item toggles onlyMe, which limits both the query and the fetch to the current user's entries.
 */
package com.melsalin.zala.ui;

import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ActivityAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.MyThreads;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ActivityPage extends AppCompatActivity {

    private static final String TAG = "ActivityPage";
    SharedPreferences sharedPreferences;
    NetworkConnectivity connectivity;
    private ActivityAdapter adapter;
    /**
     * The adapter is given this same list object, so every change here is followed by a notify
     * call to keep the view in step.
     */
    List<Activity> finalList = new ArrayList<>();
    /**
     * Read from the "tid" and "taskId" extras, 0 when absent; a positive value also sets the
     * adapter's list or task flag.
     */
    private int threadId = 0;
    private int taskId = 0;
    /**
     * 1 when the filter shows only the current user's entries, 0 for everyone.
     */
    private int onlyMe = 0;
    private RecyclerView listsView;
    private int hardRefresh = 0;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    /**
     * Checked before Database.getThreadInfo when resolving an entry's thread name.
     */
    HashMap<Integer, String> threadNames = new HashMap<>();
    private int previousLastItem = 0;
    /**
     * True from onCreate or onResume until onPause; other code reads it through isViewActive.
     */
    private boolean isActiveActivity;
    private int currentUserId = 0;
    /**
     * Used as a set of ids already in finalList, so a re-read entry is not added twice; it is
     * cleared together with finalList when the filter changes.
     */
    Map<Integer, Integer> activityList = new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // draw the system bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.superHeaderColor));
        }

        Drawable backDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back_black_24dp);
        backDrawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(AppCompatResources.getDrawable(this, R.drawable.bottom_shadow));
        }

        listsView = (RecyclerView) findViewById(R.id.listView);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        listsView.setLayoutManager(llm);


        Intent myIntent = getIntent(); // gets the previously created intent
        threadId = myIntent.getIntExtra("tid", 0);
        taskId = myIntent.getIntExtra("taskId", 0);
        sharedPreferences = getSharedPreferences(getString(R.string.user_preferences), MODE_PRIVATE);
        // UID is stored as a string and defaults to "0"; a stored value that is not an integer
        // makes onCreate throw.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID","0"));
        footer = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading_layout, null);
        isActiveActivity = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectivity = new NetworkConnectivity(this);
        if (connectivity.isNetworkAvailable() == false) {
            CommonHelper.showNotice(this, "No Internet. Offline mode");
        }
        isActiveActivity = true;
        ((AppClass)getApplicationContext()).activityPage = this;
        // Redraws from the database at offset 0 and then starts a server fetch; entries already
        // shown stay, and activityList keeps them from being added again.
        fillData(0,1);
    }

    @Override
    protected void onPause() {
        isActiveActivity = false;
        super.onPause();
    }

    /**
     * Depends on connectivity having been set in onResume.
     */
    public void internetNetwork()
    {
        if(connectivity.isNetworkAvailable()){
            CommonHelper.showMessage(this,"Connected to Internet. Online mode");
        }else{
            CommonHelper.showMessage(this,"No Internet. Offline mode");
        }
    }


    /**
     * listSize is the offset used for both the database read and the server fetch, and
     * defaultValue 1 means a fetch follows the redraw. The fetch's handler calls back with 0, so
     * each fetch causes exactly one more redraw and never another fetch.
     */
    private void fillData(int listSize, int defaultValue) {
        Database.initiate(this);
        // Uses the same filters as the server fetch: thread, task, offset, and the creator id,
        // which is 0 when not filtering.
        List<Activity> lists = Database.getActivity(threadId, taskId, listSize, onlyMe == 1 ? currentUserId : 0);
        if(finalList.size()>0) {
            try {
                // A trailing type-2 entry is the placeholder from loadMore; it is removed before
                // new rows are merged so it never gets sorted in among them. Any exception here is
                // ignored.
                if (finalList.get(finalList.size()-1).getType()==2)
                {
                    // Remove the loading placeholder
                    finalList.remove(finalList.size() - 1);
                    // After removal, size() equals the placeholder's old index. For example, with
                    // 11 items the placeholder sits at 10, and removing it leaves size 10.
                    adapter.notifyItemRemoved(finalList.size());
                }
            }
            catch (Exception e)
            {
            }
        }

        if(lists != null)
        {
            hardRefresh = 0;
            Log.d(TAG, lists.size()+" Activities");
            if (lists.size() > 0) {
                for (int i = 0; i < lists.size(); i++) {
                    Activity activity = lists.get(i);
                    String creatorName = activity.getCreatorName();
                    String creatorPicture = activity.getCreatorPicture();
                    try{
                        JSONObject creatorInfo;
                        if(activity.getCreatorInfo() != null) {
                            creatorInfo = gson.fromJson(activity.getCreatorInfo(), JSONObject.class);
                        }
                    }catch (Exception e){
                        Log.d(TAG,"Came here in catch");
                        e.printStackTrace();
                    }
                    // Entries created by the current user are labelled "You " whatever creator
                    // name is stored.
                    if(currentUserId==activity.getCreator())
                    {
                        creatorName = "You ";
                    }
                    activity.setCreatorName(creatorName);
                    activity.setCreatorPicture(creatorPicture);
                    String threadName = "";
                    try {
                        if(threadNames.containsKey(activity.getTid()))
                        {
                            threadName = threadNames.get(activity.getTid());
                        }
                        else {
                            MyThreads myThreads = Database.getThreadInfo(activity.getTid());
                            if(myThreads!=null)
                            {
                                threadName = myThreads.getName();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.setThreadName(threadName);
                    // Skips ids already shown, because a redraw after a fetch re-reads rows from
                    // the same offset.
                    if(!activityList.containsKey(activity.getId())) {
                        finalList.add(activity);
                    }
                    activityList.put(activity.getId(),activity.getId());
                }
                // The whole list is re-sorted by id descending on every redraw, so appended rows
                // end up in place whatever order they arrived in.
                Collections.sort(finalList,new Comparator<Activity>() {
                    @Override
                    public int compare(final Activity object1, final Activity object2) {
                        if (object1.getId() > object2.getId())
                            return -1;
                        else if (object1.getId() < object2.getId())
                            return 1;
                        else
                            return 0;

                    };
                });


                // specify an adapter
                if(adapter==null) {
                    // The adapter is built only on the first non-empty result; later redraws hand
                    // it the same list and refresh everything.
                    int isList = threadId>0?1:0;
                    int isTask = taskId>0?1:0;
                    adapter = new ActivityAdapter(this, finalList, isList, isTask);
                    listsView.setAdapter(adapter);
                    adapter.setLoadMoreListener(new ActivityAdapter.OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            // Posting defers loadMore to a later turn of the main thread, outside
                            // the adapter's own callback.
                            listsView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The current size, before the placeholder is added, is the
                                    // offset for the next batch.
                                    loadMore(finalList.size(), 1);
                                }
                            });

                        }
                    });
                }
                else{
                    adapter.setData(finalList);
                    adapter.notifyDataSetChanged();
                }

            }
        }
        if(defaultValue==1) {
            hardRefresh=1;
            getData(listSize);
        }
    }

    public boolean isViewActive()
    {
        return isActiveActivity;
    }


    /**
     * The result arrives as a Message on a main-looper handler. A 403 status logs the user out;
     * any other status redraws from the database at the same offset with defaultValue 0.
     */
    private void getData(final int listSize) {
            Handler uiHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    ActivityPage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(msg.what==HttpURLConnection.HTTP_FORBIDDEN)
                            {
                                logout();
                            }
                            else{
                                fillData(listSize, 0);
                            }
                        }
                    });
                }
            };
            // With "Only Me" the user's own id goes as the creator, so only their entries are fetched.
            new BackgroundProcessThread(this).getActivity(threadId, taskId, 1, uiHandler, listSize, onlyMe == 1 ? currentUserId : 0);
    }


    /**
     * Delegates to the home screen held on AppClass; if that call throws, for example because the
     * reference is missing, the exception is printed and ignored.
     */
    private void logout()
    {
        try {
            ((AppClass)getApplicationContext()).home.triggerLogout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Appends a type-2 placeholder so the adapter can show a loading row, then fetches; the next
     * fillData removes the placeholder before merging results.
     */
    private void loadMore(final int listSize, final int defaultValue) {
        try
        {
            Activity loadingActivity = new Activity();
            loadingActivity.setType(2);
            finalList.add(loadingActivity);
            adapter.notifyItemInserted(finalList.size() - 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        getData(listSize);
    }

    View footer;

    /**
     * Used only to parse creatorInfo inside fillData.
     */
    Gson gson = new Gson();
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        //respond to menu item selection

        if (id == android.R.id.home) {
            onBackPressed();
        }
        else if (id==R.id.action_filter)
        {
            // Toggles between showing only the user's own entries and everyone's; the list is
            // loaded again for the choice and the menu title is rebuilt to match.
            if(onlyMe==0)
            {
                onlyMe = 1;
            }
            else
            {
                onlyMe = 0;
            }
            // Both the list and the id set are cleared so entries under the new filter are not
            // dropped as duplicates of earlier ones.
            finalList.clear();
            activityList.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            fillData(0, 1);
            this.invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and re-inflated each time, so the filter title always reflects onlyMe;
        // invalidateOptionsMenu after a toggle triggers this.
        menu.clear();
        getMenuInflater().inflate(R.menu.activity_page_options, menu);
        MenuItem menuItem = menu.findItem(R.id.action_filter);
        if(onlyMe==0)
        {
            // The title names what the next tap will do, not what is currently shown.
            menuItem.setTitle("Only Me");
        }
        else
        {
            menuItem.setTitle("Show All");
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
