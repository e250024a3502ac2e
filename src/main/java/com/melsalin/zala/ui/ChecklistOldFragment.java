/*
 * Shows one thread's checklists: it reads that thread's lists, tasks and users from the local
 * Database and flattens them into one sorted list of TaskRow items for a RecyclerView adapter.
 * Each flattened list has a thread header row, then per list a header row, a footer row, and
 * either its open task rows or a placeholder row. fillData does each rebuild and is called from
 * onResume, from adapter and Home callbacks, and after a background refresh. refreshData runs
 * BackgroundProcessThread.updateSingleThread off the main thread and posts the result to a
 * main-looper Handler. Reorder and archive actions update local tables and enqueue Queue items for
 * the server. onCreateView must read threadId before onActivityCreated binds views and loads
 * hidden lists, because fillData uses both.
 */
package com.melsalin.zala.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.ChecklistOldRecyclerAdapter;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.ListSelectAdapter;
import com.melsalin.zala.adaptors.UserSelectAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTime;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.libs.DragAndDrop.OnStartDragListener;
import com.melsalin.zala.libs.DragAndDrop.SimpleItemTouchHelperCallback;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for the row adapter, the list and user pickers, the date-time
 * picker, Home and the drag helper, so most of its public methods are entered from those
 * components rather than from the lifecycle.
 */
public class ChecklistOldFragment extends Fragment implements OnStartDragListener, ChecklistOldRecyclerAdapter.TaskRowAdapterCallback, Comparator<MyLists>, ListSelectAdapter.ListsAdapterCallback, UserSelectAdapter.UserAdapterCallback, DateTimePicker.OnDateTimeSetListener, Home.UpdateConversationData, GridViewAttachAdapter.RemoveAttachment {
    private static final String TAG = ChecklistOldFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * SharedPreferences file that holds, per thread, the collapsed list ids under the key
     * "THREAD_" plus threadId.
     */
    private static final String LIST_PREF_NAME = "LISTS_PREFERENCES";
    private static final int MULTIPLE_READ_WRITE_PERMISSIONS_CHECKLIST = 20230;
    /**
     * User preferences file: "UID" is read in onActivityCreated, and "VISIBLE_FRAG_" plus threadId
     * is written in setUserVisibleHint.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    Resources res;
    ImageView threadImage;
    LinearLayout backToHome;
    ImageView backToHomeButton;
    LinearLayout mainContainer;
    TextView noTasksMessage;
    TextView threadName;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    List<ThreadUsers> threadUsersList;
    /**
     * Rows currently shown, in sorted order. fillData builds them in a local list of the same name
     * and assigns this field only after building, so callbacks such as completeTask and
     * archiveTask work on the last complete build.
     */
    List<TaskRow> finalList;
    Map<Integer, MyLists> lists;
    LinearLayoutManager llm;
    LetterTileProvider tileProvider;
    ZDBHelper dbHelper = new ZDBHelper();
    SharedPreferences sharedPreferences;
    SharedPreferences sharedListsPreferences;
    FloatingActionButton fab;
    Date selectedDueDate;
    /**
     * Lets only one background refresh run at a time; set in refreshData and cleared in its
     * Handler when the result arrives.
     */
    private boolean isRefreshRunning = false;
    int difference = 0;
    /**
     * Read from the fragment arguments in onCreateView; used as the key for every Database query
     * here, the preference keys and the queued requests.
     */
    private int threadId = 0;
    private int isGroup = 0;
    private String name = "";
    private ChecklistOldRecyclerAdapter adapter;
    /**
     * Ids picked through selectedUser, with each id stored as both key and value. Only the map's
     * size is used, to choose the add-people icon.
     */
    Map<Integer, Integer> selectedUsers = new HashMap<>();
    int tileSize;
    private int selectedListId = 0;
    SharedPreferences.Editor editor;
    SharedPreferences.Editor listsEditor;
    int currentUserId = 0;
    int focusLocation = 0;
    boolean isFirstCall = true;
    Gson gson = new Gson();
    /**
     * Local list ids whose tasks are collapsed. Loaded in onActivityCreated, changed by
     * hideListTasks and showListTasks, saved by updateListPreferences, and checked in fillData.
     */
    private List<Integer> hideTaskLists = new ArrayList<>();
    /**
     * Raw stored form of hideTaskLists, ids joined by "_", as read from sharedListsPreferences.
     */
    private String hiddenLists = "";

    private OnFragmentInteractionListener mListener;
    private RecyclerView listsView;
    private ItemTouchHelper mItemTouchHelper;
    private String mParam1;
    private String mParam2;
    private boolean isActiveActivity;

    public ChecklistOldFragment() {
        // Required empty public constructor
    }

    /**
     * Puts only param1 and param2 into the arguments. onCreateView reads "threadId" and "isGroup"
     * from the same Bundle, so a caller must add those keys as well; Bundle.getInt yields 0 for an
     * absent key.
     */
    public static ChecklistOldFragment newInstance(String param1, String param2) {
        ChecklistOldFragment fragment = new ChecklistOldFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent here, so the two optional strings stay null in that case.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Unlike onCreate, this reads the arguments without a null check, so the fragment must be
        // created with an arguments Bundle. threadId has to be set here, before onActivityCreated
        // builds the preference key from it.
        threadId = getArguments().getInt("threadId");
        isGroup = getArguments().getInt("isGroup");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checklist_old, container, false);
    }

    @Override
    public void onResume() {
        // onResume follows onActivityCreated in the fragment lifecycle, so mainContainer and the
        // other views are already bound when this runs.
        super.onResume();
       // this enables the keyboard hiding behaviour
       mainContainer.postDelayed(new Runnable() {
           public void run() {
               try {
                   InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                   imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }, 200);
       // selectNew of 0 rebuilds from the local Database only; no network refresh is started on
       // resume.
       fillData(0, 0);


    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        new BackgroundProcessThread(getContext());
        // One layout manager is kept for the fragment and reused by fillData, completeTask and
        // updateThread, which lets updateThread scroll it.
        llm = new LinearLayoutManager(getActivity());
        llm.setSmoothScrollbarEnabled(true);
        llm.scrollToPosition(0);
        res = getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        tileProvider = new LetterTileProvider(getContext());
        sharedPreferences = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // The user id is stored as a string, so it is parsed here; a missing key gives 0.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

        //Code for hiding task lists if any
        sharedListsPreferences = getContext().getSharedPreferences(LIST_PREF_NAME, Context.MODE_PRIVATE);
        listsEditor = sharedListsPreferences.edit();
        // Stored value looks like "12_7_30", which becomes hideTaskLists [12, 7, 30]; a piece that
        // is not a number is skipped by the empty catch.
        hiddenLists = sharedListsPreferences.getString("THREAD_" + threadId, "");
        // matches("") is true only for the empty string, which is what updateListPreferences
        // stores when nothing is collapsed, so no split happens then.
        if (!hiddenLists.matches("")) {
            String[] items = hiddenLists.split("_");
            if (items.length > 0) {
                for (int i = 0; i < items.length; i++) {
                    try {
                        hideTaskLists.add(Integer.parseInt(items[i]));
                    } catch (Exception e) {

                    }
                }
            }
        }

        // Views are found here rather than in onCreateView; fillData, the keyboard helpers and the
        // icon setters all depend on these fields being set.
        swipeRefreshLayout = getView().findViewById(R.id.swiperefresh);
        Database.initiate(getContext());
        threadImage = getView().findViewById(R.id.image_threadInfo);
        backToHome = getView().findViewById(R.id.backToHome);
        backToHomeButton = getView().findViewById(R.id.backToHomeButton);
        listsView = getView().findViewById(R.id.listsContainer);
        mainContainer = getView().findViewById(R.id.mainContainer);
        threadName = getView().findViewById(R.id.threadName);
        fab = getView().findViewById(R.id.fab);
        progressBar = getView().findViewById(R.id.loading_tasks);
        noTasksMessage = getView().findViewById(R.id.noTasksMessage);

        // this enables the keyboard hiding behaviour
        try {
            // Same delayed keyboard hide as in onResume; an exception thrown while posting is
            // ignored.
            mainContainer.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
                }
            }, 200);
        } catch (Exception e) {

        }

        // The floating button is hidden and never shown again in this class.
        fab.setVisibility(View.GONE);

        // A pull gesture starts a refresh with newScroll 1; the spinner is stopped by
        // refreshData's Handler, or at once if a refresh is already running.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        Log.d(TAG, "onRefresh called from SwipeRefreshLayout");
                                                        refreshData(1);
                                                    }
                                                }
        );
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.black);

    }

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Each time the menu becomes visible the first-call flag is set back to true.
		if (menuVisible){
			isFirstCall = true;
		}
	}

    /**
     * Rebuilds finalList and the adapter from the local Database. Each row's position string is
     * parsed as a double and sorted, so a list at position 3 yields header "3", tasks "3.00000" to
     * "3.99999" and footer "3.99999999". That groups every list's rows under its header. selectNew
     * of 1 also starts a background refresh once the rebuild is done.
     */
    public void fillData(int selectNew, int newlyCreatedList) {
        try {
            // The loader and the empty message are hidden first; an empty thread is shown as a
            // header 5 row inside the list.
            progressBar.setVisibility(ProgressBar.GONE);
            noTasksMessage.setVisibility(TextView.GONE);
            listsView.setVisibility(RecyclerView.VISIBLE);

            Map<Integer, MyLists> myLists = new HashMap<>();

            Database.initiate(getContext());
            //Get all the lists and tasks belonging to the thread
            Map<Integer, MyLists> lists = Database.getLists(threadId, 0);
            Map<Integer, Tasks> tasks = Database.getTasks(threadId, 0);
            Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(threadId, 0);

            List<Tasks> newTASKs;
            int totalLists = 0;
            int totalTasks = 0;

            // If getLists returned null, size throws and the exception is caught here, so the
            // count stays 0.
            try {
                totalLists = lists.size();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Groups open tasks by their lid: archived and closed tasks are dropped here. Adding
            // to a list that already exists copies the old list into a new ArrayList and appends,
            // so the result is the same as a plain append.
            Map<Integer, List<Tasks>> tasksMap = new HashMap<>();
            if (tasks != null && tasks.size() > 0) {
                totalTasks = tasks.size();
                for (Map.Entry entry : tasks.entrySet()) {
                    Tasks tmpTasks = (Tasks) entry.getValue();
                    if (tmpTasks.getArchived() == 0) {
                        if (tmpTasks.getIsClosed() == 0) {

                            if (tasksMap.containsKey(tmpTasks.getLid())) {
                                newTASKs = new ArrayList<>();
                                //Get all the tasks under a list
                                Tasks[] emptyTasks = new Tasks[0];
                                emptyTasks = tasksMap.get(tmpTasks.getLid()).toArray(emptyTasks);

                                for (int j = 0; j < emptyTasks.length; j++) {
                                    newTASKs.add(emptyTasks[j]);
                                }
                                newTASKs.add(tmpTasks);
                                tasksMap.put(tmpTasks.getLid(), newTASKs);
                            } else {
                                newTASKs = new ArrayList<>();
                                newTASKs.add(tmpTasks);
                                tasksMap.put(tmpTasks.getLid(), newTASKs);
                            }

                        }
                    }
                }

            }

            List<TaskRow> finalList = new ArrayList<>();

            //Let's get the items in the lists and allocate them accordingly
            TaskRow threadHeaderRow = new TaskRow();
            threadHeaderRow.setHeader(3);
            threadHeaderRow.setTid(threadId);
            threadHeaderRow.setPosition("0");
            finalList.add(threadHeaderRow);

            if (lists != null && lists.size() > 0) {

                // HashMap values come in no fixed order; the final order comes from the position
                // sort further down.
                MyLists[] listarray = new MyLists[0];
                listarray = lists.values().toArray(listarray);

                for (int i = 0; i < listarray.length; i++) {

                    // Archived lists get no rows at all, including no header and no footer.
                    if (listarray[i].getArchived() != 1) {
                        // Copy used only for the list sort below; its id is set from the local id,
                        // the same as localid.
                        MyLists tmpListInfo = new MyLists();
                        tmpListInfo.setLocalid(listarray[i].getLocalid());
                        tmpListInfo.setId(listarray[i].getLocalid());
                        tmpListInfo.setTid(listarray[i].getTid());
                        tmpListInfo.setName(listarray[i].getName());
                        tmpListInfo.setPosition(listarray[i].getPosition());
                        myLists.put(listarray[i].getLocalid(), tmpListInfo);

                        TaskRow taskRow = new TaskRow();
                        int mlistId = listarray[i].getLocalid();
                        Tasks test[] = new Tasks[0];
                        int totalTasksCount = 0;
                        // Counts open tasks from tasksMap, which is keyed by task lid and looked
                        // up with the list's local id. The count is taken even for a collapsed
                        // list, so its header still shows how many tasks it hides.
                        if (tasksMap.containsKey(listarray[i].getLocalid())
                                && (test = tasksMap.get(listarray[i].getLocalid()).toArray(test)) != null && test.length > 0) {
                            totalTasksCount = test.length;
                        }

                        // Header code 1 is the list header; its position is the bare list
                        // position, for example "3", so it sorts before any "3.xxxxx" row.
                        taskRow.setHeader(1);
                        taskRow.setName(listarray[i].getName());
                        taskRow.setLid(mlistId);
                        taskRow.setPosition("" + listarray[i].getPosition());
                        taskRow.setTid(threadId);
                        taskRow.setLocalListId(listarray[i].getLocalid());
                        taskRow.setTotalTasksCount(totalTasksCount);

                        boolean isVisible = true;

                        // The header records whether the list is collapsed so the adapter can draw
                        // it that way.
                        if (hideTaskLists.contains(listarray[i].getLocalid())) {
                            taskRow.setListTasksVisible(false);
                            isVisible = false;
                        } else {
                            taskRow.setListTasksVisible(true);
                            isVisible = true;
                        }

                        // A list with any closed tasks marks both its header and its footer so the
                        // adapter can offer the completed tasks.
                        if (listarray[i].getClosed() > 0) {
                            taskRow.setShowCompleted(true);
                        }

                        finalList.add(taskRow);

                        //Add the footer to the list
                        TaskRow footer = new TaskRow();
                        footer.setHeader(4);
                        footer.setLid(mlistId);
                        footer.setLocalListId(listarray[i].getLocalid());
                        footer.setTid(threadId);
                        footer.setName(listarray[i].getName());
                        footer.setPosition(listarray[i].getPosition() + ".99999999");
                        footer.setLocalListId(listarray[i].getLocalid());
                        footer.setShowCompleted(false);
                        if (listarray[i].getClosed() > 0) {
                            footer.setShowCompleted(true);
                        }

                        finalList.add(footer);

                        // Task rows are added only for a visible list that has open tasks. A
                        // collapsed list, or one with no open tasks, goes to the else branch and
                        // gets one placeholder row, so every shown list has at least one row
                        // between header and footer.
                        if (tasksMap.containsKey(listarray[i].getLocalid()) && isVisible) {
                            //Get the tasks under the list and set the rows under the current list
                            Tasks[] listTasks = new Tasks[0];
                            listTasks = tasksMap.get(listarray[i].getLocalid()).toArray(listTasks);
                            if (listTasks != null) {
                                if (listTasks.length > 0) {
                                    for (int j = 0; j < listTasks.length; j++) {
                                        Tasks tmpTask = listTasks[j];

                                        if (mlistId == tmpTask.getLid()) {

                                            if (tmpTask.getArchived() == 0) {
                                                if (tmpTask.getIsClosed() == 0) {

                                                    TaskRow anotherRow = new TaskRow();
                                                    anotherRow.setHeader(2);
                                                    anotherRow.setName(tmpTask.getName());
                                                    anotherRow.setLid(mlistId);
                                                    anotherRow.setTaskId(tmpTask.getId());
                                                    anotherRow.setLocalTaskId(tmpTask.getLocalid());
                                                    // Task position is zero-padded to five digits: list
                                                    // 3 with task position 12 gives "3.00012". A task at
                                                    // position 0 gives "3.00000", which equals the
                                                    // header's value; Collections.sort is stable and the
                                                    // header was added first, so it stays on top.
                                                    anotherRow.setPosition(listarray[i].getPosition() + "." + String.format("%05d", tmpTask.getPosition()));
                                                    anotherRow.setTaskPosition(tmpTask.getPosition());
                                                    anotherRow.setTid(threadId);
                                                    anotherRow.setLocalListId(listarray[i].getLocalid());
                                                    anotherRow.setAttachments(tmpTask.getAttachments());
                                                    anotherRow.setDue(tmpTask.getDue());
                                                    anotherRow.setAssignedTo(tmpTask.getAssignedTo());
                                                    anotherRow.setAssigned(tmpTask.getAssigned());
                                                    anotherRow.setTaskStatus(tmpTask.getStatus());
                                                    anotherRow.setCreator(tmpTask.getCreator());
                                                    anotherRow.setPriority(tmpTask.getPriority());
                                                    anotherRow.setTotalComments(tmpTask.getComments());
                                                    anotherRow.setDescription(tmpTask.getDescription());

                                                    if (hideTaskLists.contains(listarray[i].getLocalid())) {
                                                        anotherRow.setListTasksVisible(false);
                                                    } else {
                                                        anotherRow.setListTasksVisible(true);
                                                    }

                                                    // assignedTo holds user ids separated by "|".
                                                    // "4|9||4" yields users 4 and 9: the empty piece is
                                                    // skipped, the repeated 4 is dropped by contains,
                                                    // and ids missing from threadUsers are ignored.
                                                    if (anotherRow.getAssignedTo() != null && !anotherRow.getAssignedTo().matches("")) {
                                                        String explode[] = anotherRow.getAssignedTo().split("\\|");
                                                        if (explode.length > 0) {
                                                            List<ThreadUsers> tmpUsers = new ArrayList<>();
                                                            for (int k = 0; k < explode.length; k++) {
                                                                if (explode[k] == null || explode[k].matches("")) {
                                                                    continue;
                                                                }
                                                                // A piece that is not a number throws here; the
                                                                // outer catch then ends the whole rebuild, and the
                                                                // previous rows stay on screen.
                                                                int convertInt = Integer.parseInt(explode[k]);
                                                                if (threadUsers != null && threadUsers.containsKey(convertInt)) {
                                                                    if(!tmpUsers.contains(threadUsers.get(convertInt)))
                                                                        tmpUsers.add(threadUsers.get(convertInt));
                                                                }
                                                            }
                                                            // Assigned users are set only when at least one id
                                                            // matched a thread user, so rows with no match keep
                                                            // whatever default TaskRow has.
                                                            if (tmpUsers.size() > 0) {
                                                                anotherRow.setAssignedUsers(tmpUsers);
                                                            }
                                                        }
                                                    }

                                                    finalList.add(anotherRow);
                                                }
                                            }

                                        }
                                    }
                                } else {
                                    //No tasks under the current list
                                    //Add an empty row
                                    TaskRow newRow = new TaskRow();
                                    newRow.setHeader(2);
                                    newRow.setEmptyTask(true);
                                    newRow.setLid(mlistId);
                                    newRow.setLocalListId(listarray[i].getLocalid());
                                    newRow.setPosition(listarray[i].getPosition() + ".0");
                                    newRow.setTaskPosition(0);
                                    finalList.add(newRow);
                                }

                            } else {
                                //No tasks under the current list
                                //Add an empty row
                                TaskRow newRow = new TaskRow();
                                newRow.setHeader(2);
                                newRow.setEmptyTask(true);
                                newRow.setLid(mlistId);
                                newRow.setLocalListId(listarray[i].getLocalid());
                                newRow.setPosition(listarray[i].getPosition() + ".0");
                                newRow.setTaskPosition(0);
                                finalList.add(newRow);
                            }
                        } else {
                            //No tasks under the current list
                            //Add an empty row
                            TaskRow newRow = new TaskRow();
                            newRow.setHeader(2);
                            newRow.setEmptyTask(true);
                            newRow.setLid(mlistId);
                            newRow.setLocalListId(listarray[i].getLocalid());
                            newRow.setPosition(listarray[i].getPosition() + ".0");
                            newRow.setTaskPosition(0);
                            finalList.add(newRow);
                        }

                    }
                }
            }


            //Remove null values from the list (Safeguard from exceptions)
            finalList = clean(finalList);

            // threadUsersList is replaced only when the thread has users; otherwise it keeps its
            // value from an earlier build.
            if (threadUsers != null && threadUsers.size() > 0) {
                ThreadUsers[] cleanUsers = new ThreadUsers[0];
                cleanUsers = threadUsers.values().toArray(cleanUsers);
                cleanUsers = cleanUsersArray(cleanUsers);
                threadUsersList = new LinkedList<>(Arrays.asList(cleanUsers));
            }

            //If there are no lists under the thread, add a new row with header 5
            if (finalList.size() == 1) {
                TaskRow newRow = new TaskRow();
                newRow.setHeader(5);
                newRow.setTid(threadId);
                newRow.setPosition("99999999999");
                finalList.add(newRow);
            } else {
                //Sort lists by its positions
                MyLists[] listPosition = new MyLists[0];
                listPosition = myLists.values().toArray(listPosition);
                listPosition = cleanListArray(listPosition);

                List<MyLists> listItem = new LinkedList<MyLists>(Arrays.asList(listPosition));
                // Sorts the local copy of the lists by their integer position, using the ascending
                // order -1, 0, 1.
                Collections.sort(listItem, new Comparator<MyLists>() {
                    @Override
                    public int compare(MyLists left, MyLists right) {
                        if (left.getPosition() > right.getPosition()) {
                            return 1;
                        } else if (left.getPosition() < right.getPosition()) {
                            return -1;
                        } else {
                            return 0;
                        }

                    }
                });


            }

            // The field is replaced only after every row is built, so a failure earlier in this
            // method leaves the old rows in place.
            this.finalList = finalList;

            //Sort rows by their positions
            Collections.sort(this.finalList, new Comparator<TaskRow>() {
                @Override
                public int compare(TaskRow left, TaskRow right) {
                    try {
                        if (Double.parseDouble(left.getPosition()) > Double.parseDouble(right.getPosition())) {
                            return 1;
                        } else if (Double.parseDouble(left.getPosition()) < Double.parseDouble(right.getPosition())) {
                            return -1;
                        } else {
                            return 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 0;

                }
            });


            //Set adapter to recyclerview or update it
            if (adapter == null) {
                adapter = new ChecklistOldRecyclerAdapter(getContext(), finalList, this, threadUsersList);
                listsView.setAdapter(adapter);
                listsView.setLayoutManager(llm);


                // SimpleItemTouchHelperCallback wraps the adapter so that drags started from
                // onStartDrag go through mItemTouchHelper.
                ItemTouchHelper.Callback callback =
                        new SimpleItemTouchHelperCallback(adapter);
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(listsView);
            } else {
                adapter.setData(finalList);
                listsView.setLayoutManager(llm);
                adapter.notifyDataSetChanged();
            }
            // Keeps the RecyclerView itself from taking focus, for example away from the text
            // fields in its rows.
            listsView.setFocusable(false);


            // The refresh runs after the local rebuild. Its Handler calls fillData with selectNew
            // 0 when it succeeds, so the two methods do not keep calling each other.
            if (selectNew == 1) {
                refreshData(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a second touch helper that allows left swipes, refuses moves and does nothing when a
     * row is swiped away.
     */
    private void initSwipe() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listsView);
    }

    /**
     * Tints the attach icon with the primary colour; it looks the view up in this fragment's
     * layout, so it needs getView to be non-null.
     */
    private void enableAttachmentsIcon() {
        ImageView addAttachment = getView().findViewById(R.id.addAttachment);
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_attach_file_black_24dp);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        addAttachment.setImageDrawable(drawable);
    }

    /**
     * Same icon tinted black again, the inactive state.
     */
    private void disableAttachmentsIcon() {
        ImageView addAttachment = getView().findViewById(R.id.addAttachment);
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_attach_file_black_24dp);
        drawable.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
        addAttachment.setImageDrawable(drawable);
    }

    /**
     * Removes all nulls in place and returns the same list object, not a copy.
     */
    static public List<TaskRow> clean(List<TaskRow> list) {
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Copies the array into an ArrayList, removes every null and returns a new, shorter array; the
     * input array is left unchanged.
     */
    static public MyLists[] cleanListArray(MyLists[] list) {
        List<MyLists> list2 = new ArrayList<MyLists>(Arrays.asList(list));
        list2.removeAll(Collections.singleton(null));
        list = list2.toArray(new MyLists[list2.size()]);
        return list;
    }

    /**
     * Refreshes this thread from the server on a BackgroundService thread. A second call while one
     * is running only stops the spinner. Results come back through a main-looper Handler, so the
     * UI calls in it run on the main thread.
     */
    public void refreshData(int newScroll) {
        if (!isRefreshRunning) {
            isRefreshRunning = true;
            BackgroundProcessThread backgroundProcessThread = new BackgroundProcessThread(getContext());
            Handler uiMessage = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // The flag is cleared for every reply code before anything else, so a failed
                    // refresh does not block later ones.
                    isRefreshRunning = false;
                    m.getData();
                    swipeRefreshLayout.setRefreshing(false);
                    // 200 rebuilds from the updated local Database. 403 asks the host to log out,
                    // and a detached fragment has a null listener, which the catch absorbs. Any
                    // other code only stops the spinner.
                    if (m.what == 200) {
                        fillData(0, -1);
                    } else if (m.what == 403) {
                        try {
                            Log.d(TAG, "Triggering Logout Checklist" + "Fragment");
                            mListener.triggerLogout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            BackgroundService.execute(new Runnable() {
                @Override
                public void run() {
                    // newScroll is passed through unchanged; the final false argument is passed as
                    // given.
                    backgroundProcessThread.updateSingleThread(uiMessage, threadId, newScroll, false);
                }
            });

        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Joins values with the glue string: [12, 7, 30] with "_" gives "12_7_30", a one-element array
     * gives just that value, and an empty array gives "".
     */
    public static String implodeIntArray(Integer[] inputArray, String glueString) {

		/* Output variable */
        String output = "";

        if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray[0]);

            for (int i = 1; i < inputArray.length; i++) {
                sb.append(glueString);
                sb.append(inputArray[i]);
            }

            output = sb.toString();
        }

        return output;
    }

    /**
     * Same null removal as cleanListArray, for thread users; the result is wrapped in a LinkedList
     * in fillData.
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] users) {
        List<ThreadUsers> list2 = new ArrayList<ThreadUsers>(Arrays.asList(users));
        list2.removeAll(Collections.singleton(null));
        users = list2.toArray(new ThreadUsers[list2.size()]);
        return users;
    }

    /**
     * Forwards the Uri to the host activity when one is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws, so
        // the fragment cannot run without one.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; calls made through mListener after this point, such as the 403
        // logout, reach a null reference.
        mListener = null;
    }

    /**
     * Called by Home. It rebuilds locally, then for newScroll 1 scrolls to the last row of the
     * field finalList, which fillData has just replaced.
     */
    @Override
    public void updateThread(int newScroll) {
        try {


            fillData(0, -1);
            if (newScroll == 1) {
                Log.d(TAG, "Came Here in if condition");
                llm.scrollToPosition(finalList.size() - 1);
                listsView.setLayoutManager(llm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * value is the adapter position of the completed task. The row is removed only if it still
     * holds that local task id, so a stale position does not remove another row. The list's footer
     * then gets its completed flag from the closed count that updateListsCount returns, and its
     * header count goes down by one, never below 0.
     */
    @Override
    public void completeTask(int value, String number, int listId, int localTaskId) {
        try {
            int position = value;

            if (localTaskId == finalList.get(position).getLocalTaskId()) {
                finalList.remove(position); //Remove task from the checklist
            }

            Database.initiate(getContext());
            Database.updateListsCount(listId);

            for (int i = 0; i < finalList.size(); i++) {
                if (finalList.get(i).isHeader() == 4) {
                    TaskRow taskToUpdate = finalList.get(i);
                    if (taskToUpdate.getLocalListId() == listId) {
                        Database.initiate(getContext());
                        JSONObject listInfo = Database.updateListsCount(listId);
                        try {
                            // A null result, or one without "closed", throws here; the empty catch
                            // leaves the footer's flag as it was.
                            if (listInfo.getInt("closed") > 0) {
                                taskToUpdate.setShowCompleted(true);
                            } else {
                                taskToUpdate.setShowCompleted(false);
                            }
                        } catch (Exception e) {

                        }
                        finalList.set(i, taskToUpdate);
                    }
                } else {
                    if (finalList.get(i).isHeader() == 1) {
                        TaskRow taskToUpdate = finalList.get(i);
                        if (taskToUpdate.getLocalListId() == listId) {
                            try {
                                // Example: a count of 3 becomes 2; a count of 0 would become -1
                                // and is clamped to 0.
                                int count = taskToUpdate.getTotalTasksCount() - 1;
                                if (count < 0) {
                                    taskToUpdate.setTotalTasksCount(0);
                                } else {
                                    taskToUpdate.setTotalTasksCount(count);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            finalList.set(i, taskToUpdate);
                        }


                    }
                }
            }


            //Set adapter to recyclerview or update it
            if (adapter == null) {
                adapter = new ChecklistOldRecyclerAdapter(getContext(), finalList, this, threadUsersList);
                listsView.setAdapter(adapter);
                listsView.setLayoutManager(llm);
                ItemTouchHelper.Callback callback =
                        new SimpleItemTouchHelperCallback(adapter);
                mItemTouchHelper = new ItemTouchHelper(callback);
                mItemTouchHelper.attachToRecyclerView(listsView);
            } else {
                listsView.setLayoutManager(llm);
                adapter.setData(finalList);
                adapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens TaskCreate for this thread and the chosen list, and remembers the list id in
     * selectedListId.
     */
    @Override
    public void createTask(int listid, String listname, int alistId) {

        checkInviteFlag();


        Intent createTaskIntent = new Intent(getContext(), TaskCreate.class);
        createTaskIntent.putExtra("tid", threadId);
        createTaskIntent.putExtra("listId", listid);
        getContext().startActivity(createTaskIntent);
        selectedListId = listid;
    }

    /**
     * Same footer and header updates as completeTask, but the task row is not removed. Each
     * changed row is notified one by one, and then the whole adapter is refreshed again. It relies
     * on the adapter already built by fillData.
     */
    @Override
    public void completeTaskFromInside(int position, String taskId, int listId, int localTaskId) {
        try {
            TaskRow theRow = finalList.get(position);

            Database.initiate(getContext());
            Database.updateListsCount(listId);

            for (int i = 0; i < finalList.size(); i++) {
                if (finalList.get(i).isHeader() == 4) {
                    TaskRow taskToUpdate = finalList.get(i);
                    if (taskToUpdate.getLocalListId() == listId) {
                        Database.initiate(getContext());
                        JSONObject listInfo = Database.updateListsCount(listId);
                        try {
                            if (listInfo.getInt("closed") > 0) {
                                taskToUpdate.setShowCompleted(true);
                            } else {
                                taskToUpdate.setShowCompleted(false);
                            }
                        } catch (Exception e) {

                        }
                        finalList.set(i, taskToUpdate);
                        adapter.notifyItemChanged(i);
                    }
                } else {
                    if (finalList.get(i).isHeader() == 1) {
                        TaskRow taskToUpdate = finalList.get(i);
                        if (taskToUpdate.getLocalListId() == listId) {
                            try {
                                int count = taskToUpdate.getTotalTasksCount() - 1;
                                if (count < 0) {
                                    taskToUpdate.setTotalTasksCount(0);
                                } else {
                                    taskToUpdate.setTotalTasksCount(count);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            finalList.set(i, taskToUpdate);
                            adapter.notifyItemChanged(i);
                        }


                    }
                }
            }


            try {
                adapter.setData(finalList);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the keyboard at once, unlike hideKeyboard, which waits 200 ms.
     */
    @Override
    public void hideCreateForm() {
        try {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void hideKeyboard() {
        // Delayed by 200 ms like the hides in onResume and onActivityCreated.
        mainContainer.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
            }
        }, 200);
    }

    @Override
    public boolean isCreateFormOpen() {
        // This fragment never reports an open create form to the adapter.
        return false;
    }


    /**
     * Home calls this to redraw from local data; no network refresh is started.
     */
    @Override
    public void updateConvData() {
        fillData(0, -1);
    }

    @Override
    public void selectedUser(int id, String name, int selectedFlag) {
        try {
            // A flag of 1 adds the id and any other value removes it; removing an id that is not
            // there leaves the map unchanged.
            if (selectedFlag == 1) {
                selectedUsers.put(id, id);
            } else {
                selectedUsers.remove(id);
            }

            ImageView AddPeople = getView().findViewById(R.id.addPeople);
            // An empty selection shows the plain icon; one or more selected users show the active
            // icon tinted with the primary colour.
            if (selectedUsers.size() == 0) {
                AddPeople.setImageResource(R.drawable.ic_person_add_black_24dp);
            } else {

                Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_person_add_active_24dp);
                drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                AddPeople.setImageDrawable(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ClearDateTime() {
        // Clearing the date resets the alarm icon to its untinted drawable.
        selectedDueDate = null;
        ImageButton dueDate = getView().findViewById(R.id.dueDate);
        dueDate.setImageDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.ic_alarm_black_24dp));
    }

    @Override
    public void DateTimeSet(Date selectedDate) {
        // Stores the chosen date and tints the alarm icon to show that a due date is set.
        selectedDueDate = selectedDate;
        ImageButton dueDate = getView().findViewById(R.id.dueDate);
        Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_alarm_black_24dp);
        drawable.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        dueDate.setImageDrawable(drawable);
        DateTime theDateSelectedObj = new DateTime(selectedDate);
        Log.v(TAG, "Date and Time selected: " + theDateSelectedObj.getDateString());

    }

    @Override
    public void showKeyboard(final EditText mNewListName) {
        // Focus is requested at once, and the keyboard is shown 200 ms later so that the view is
        // ready to receive it.
        mNewListName.setFocusable(true);
        mNewListName.requestFocus();
        mNewListName.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager lManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(mNewListName, 0);
            }
        }, 200);
    }

    @Override
    public void setUsers(Map<Integer, Integer> users) {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only acts when the fragment is added, shown and has a view. Becoming visible stores 1
        // under "VISIBLE_FRAG_" plus threadId; becoming hidden only logs and does not change that
        // value.
        if (isVisible()) {
            if (isVisibleToUser)
            {
                Log.d(TAG, "Checklist is visible to user");
                //Update the active fragment variable (in preferences)
                editor.putInt("VISIBLE_FRAG_" + threadId, 1);
                editor.commit();
                editor.apply();
            } else {
                Log.d(TAG, "Checklist is not visible to user");

            }
        }

    }

    /**
     * reorderedTaskId is a task's local id. The target list's tasks are renumbered 0..n-1 with the
     * moved id at newPosition: ids [5, 8, 2] with task 2 moved to 0 become [2, 5, 8] with
     * positions 0, 1, 2. If the task came from another list, its lid is then changed and that list
     * is renumbered again. A move request is queued and the view rebuilt. An unknown task id does
     * nothing.
     */
    @Override
    public void reorderComplete(int reorderedTaskId, int listToUpdate, int newPosition) {
        Database.initiate(getContext());
        Tasks oldTaskInfo = Database.getTaskInfo(reorderedTaskId);

        if(oldTaskInfo != null) {
            // Local ids of the target list's tasks, in the order getTasksWithPosition returns
            // them; each list index becomes that task's new position.
            List<Tasks> newListTasks = Database.getTasksWithPosition(listToUpdate);
            List<Integer> newTasks = new ArrayList<>();

            if (newListTasks != null) {
                Log.d(TAG, "Came Here");
                if (newListTasks.size() > 0) {
                    Log.d(TAG, "Tasks ArrayList Size => " + newListTasks.size());
                    Log.d(TAG, "Tasks ArrayList First id => " + newListTasks.get(0).getLocalid());
                    for (int i = 0; i < newListTasks.size(); i++) {
                        Log.d(TAG, "Task Id => " + newListTasks.get(i).getLocalid());
                        Log.d(TAG, "Task Position => " + newListTasks.get(i).getPosition());
                        newTasks.add(i, newListTasks.get(i).getLocalid());
                    }
                }
            }

            if (newTasks.size() > 0) {
                // The moved id is taken out only when it is already in the target list; a task
                // arriving from another list is simply inserted.
                int oldTaskObjPosition = newTasks.indexOf(reorderedTaskId);
                if (oldTaskObjPosition > -1) {
                    //Remove from the old position
                    newTasks.remove(newTasks.indexOf(reorderedTaskId));
                }
                //Add to the new position
                newTasks.add(newPosition, reorderedTaskId);

                //Update the positions in the database table
                for (int i = 0; i < newTasks.size(); i++) {
                    ContentValues values = new ContentValues();
                    values.put("position", i);
                    Database.exeUpdateQuery("tasks", values, "localId = " + newTasks.get(i));
                }
            }

            // When the list changes, lid is updated before the second read, so
            // getTasksWithPosition now returns the moved task as part of the target list.
            if (listToUpdate != oldTaskInfo.getLid()) {
                //Task was moved to a new list: store the new list and renumber its tasks
                ContentValues values = new ContentValues();
                values.put("lid", listToUpdate);
                Database.exeUpdateQuery("tasks", values, "localId = " + reorderedTaskId);

                List<Tasks> otherListTasks = Database.getTasksWithPosition(listToUpdate);
                List<Integer> otherTaskIds = new ArrayList<>();

                if (otherListTasks != null && otherListTasks.size() > 0) {
                    //Do the position mapping
                    for (int i = 0; i < otherListTasks.size(); i++) {
                        otherTaskIds.add(i, otherListTasks.get(i).getLocalid());
                    }
                }

                if (otherTaskIds.size() > 0) {
                    int movedIndex = otherTaskIds.indexOf(reorderedTaskId);
                    if (movedIndex > -1) {
                        otherTaskIds.remove(movedIndex);
                        // Math.min keeps the index in range: with 2 other tasks and newPosition 5
                        // the task goes to index 2, the end of the list.
                        otherTaskIds.add(Math.min(newPosition, otherTaskIds.size()), reorderedTaskId);
                    }

                    for (int i = 0; i < otherTaskIds.size(); i++) {
                        ContentValues values1 = new ContentValues();
                        values1.put("position", i);
                        Database.exeUpdateQuery("tasks", values1, "localId = " + otherTaskIds.get(i));
                    }
                }
            }

            Queue localQueue[];
            localQueue = new Queue[1];
            // Request body for the move: the local task id, the target list and the new index,
            // together with a "z" value of 1.
            JSONObject reorderParams = new JSONObject();
            String queueParams = null;

            try {
                reorderParams.put("taskId", reorderedTaskId);
                reorderParams.put("toList", listToUpdate);
                reorderParams.put("position", newPosition);
                reorderParams.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSONObject is turned into a string by Gson and stored as the queue item's
            // params.
            queueParams = new Gson().toJson(reorderParams, JSONObject.class);

            Queue task = new Queue();
            task.setSource("tasks");
            task.setMethod("POST");
            task.setEndpoint("api/tasks/move");
            task.setParams(queueParams);
            task.setThreadId(threadId);
            localQueue[0] = task;

            // The request is stored locally in the queue with this thread's id and is not sent
            // from here.
            Database.addQueueItems(localQueue);
            fillData(0, -1);
        }
    }

    /**
     * Both parameters are ignored; the view is simply rebuilt from the local Database.
     */
    public void updateCompletedTask(int taskId, int listId){
        fillData(0, -1);
    }

    /**
     * Marks the task archived in the local table. Only when exeUpdateQuery returns 1 is an archive
     * request queued for the server. The view is rebuilt either way, and fillData leaves archived
     * tasks out.
     */
    @Override
    public void deleteItem(int taskId, int listId) {
        Database.initiate(getContext());

        ContentValues values = new ContentValues();
        values.put("archived", 1);

        // taskId is matched against the local id column here, and the same value is sent as "id"
        // in the queued request.
        if (Database.exeUpdateQuery("tasks", values, "localid = " + taskId) == 1) {
            Queue localQueue[];
            localQueue = new Queue[1];

            JSONObject taskAchiveParams = new JSONObject();
            String queueParams = null;
            try {
                taskAchiveParams.put("id", taskId);
                taskAchiveParams.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            queueParams = new Gson().toJson(taskAchiveParams, JSONObject.class);

            Queue task = new Queue();
            task.setSource("tasks");
            task.setMethod("POST");
            task.setEndpoint("api/tasks/archive");
            task.setParams(queueParams);
            task.setThreadId(threadId);
            localQueue[0] = task;

            Database.addQueueItems(localQueue);
        }

        fillData(0, -1);
    }

    /**
     * Removes task rows whose server task id matches, marking each archived first. The adapter is
     * refreshed after each removal; this changes the view only, not the Database.
     */
    public void archiveTask(int taskId) {
        if (finalList.size() > 0) {
            for (int i = 0; i < finalList.size(); i++) {
                if (finalList.get(i).isHeader() == 2) {
                    TaskRow theTask = finalList.get(i);
                    if (theTask.getTaskId() == taskId) {
                        theTask.setArchived(1);
                        finalList.remove(i);
                        adapter.setData(finalList);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void hideListTasks(int listId) {
        // The contains check keeps each list id in hideTaskLists at most once; collapsing a list
        // that is already collapsed does nothing.
        if (!hideTaskLists.contains(listId)) {
            hideTaskLists.add(listId);
            fillData(0, -1);
            updateListPreferences();
        }
    }

    @Override
    public void showListTasks(int listposition) {
        // Despite its name the argument is a list id. It is turned into an index first because
        // remove with an int argument removes by index, not by value.
        if (hideTaskLists.contains(listposition)) {
            int position = hideTaskLists.indexOf(listposition);
            hideTaskLists.remove(position);
            fillData(0, -1);
            updateListPreferences();
        }
    }

    /**
     * Saves hideTaskLists under "THREAD_" plus threadId: [12, 7] is stored as "12_7", and an empty
     * list as "", which onActivityCreated reads as no collapsed lists.
     */
    private void updateListPreferences() {
        if (hideTaskLists.size() > 0) {
            //Store the list in string form
            Integer[] listIds = new Integer[hideTaskLists.size()];
            for (int i = 0; i < hideTaskLists.size(); i++) {
                listIds[i] = hideTaskLists.get(i);
            }
            listsEditor.putString("THREAD_" + threadId, implodeIntArray(listIds, "_"));
            listsEditor.apply();
            listsEditor.commit();
        } else {
            listsEditor.putString("THREAD_" + threadId, "");
            listsEditor.apply();
            listsEditor.commit();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // mItemTouchHelper is created in fillData together with the adapter, so a drag can start
        // only after the first successful build.
        mItemTouchHelper.startDrag(holder);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void fireChecklistUpdateCall();

        void triggerInvite();

        /**
         * Called from refreshData's Handler when the background update replies with 403.
         */
        void triggerLogout();

        void unarchiveThread();
    }

    /**
     * Rebuilds from local data only.
     */
    public void updateLocalData() {
        fillData(0, -1);
    }

    /**
     * Rebuilds from local data, then starts a background refresh through fillData's selectNew
     * flag.
     */
    public void updateConvDataWithRefresh() {
        fillData(1, -1);
    }


    @Override
    public void checkInviteFlag() {

    }

    @Override
    public int compare(MyLists o1, MyLists o2) {
        // Treats every pair of lists as equal; fillData sorts with its own anonymous comparators
        // instead.
        return 0;
    }

    @Override
    public void updateChecklistView(){
    }
    @Override
    public void selectedList(int listId, String listColor) {

    }

	@Override
	public void RemoveAtt(int attachmentId, int position) {

	}
}
