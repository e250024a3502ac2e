/*
 * Shows one thread's task lists as expandable groups, with the tasks of each list as children, and
 * keeps that view in step with the local Database. onCreateView reads threadId and isGroup from
 * the arguments. onActivityCreated binds the views, opens both preference files, parses the
 * hidden-list ids and builds the expandable, drag-drop and touch-guard managers. onResume builds
 * and wires the adapter once per view and fills it from getDataProvider, then starts a server sync
 * through refreshData. The sync's Handler answer, like most adapter callbacks, rebuilds mData from
 * the database via updateThread. Hidden lists and the sort mode persist per thread in
 * LISTS_PREFERENCES, and drag moves also queue a reorder request.
 */
package com.melsalin.zala.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.AbstractExpandableDataProvider;
import com.melsalin.zala.adaptors.ChecklistRecyclerAdapter;
import com.melsalin.zala.helpers.BackgroundProcessThread;
import com.melsalin.zala.helpers.BackgroundService;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ChecklistFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChecklistFragment extends Fragment implements RecyclerViewExpandableItemManager.OnGroupExpandListener, RecyclerViewExpandableItemManager.OnGroupCollapseListener {

    /**
     * Log tag for every Log.d call in this class, taken from the simple class name.
     */
    private static final String TAG = ChecklistFragment.class.getSimpleName();
    /**
     * Groups paired with their child rows, in display order. getDataProvider replaces the whole
     * list on each rebuild. Index 0 is always a childless placeholder group, so real list groups
     * start at index 1. moveChildItem and completeTask edit the current list in place before the
     * adapter is refreshed.
     */
    List<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>> mData = new LinkedList<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>>();
    /**
     * Maps a list's local id to its group index from the last rebuild, stored as loop index plus
     * one because of the placeholder. onActivityResult uses it to find the group for a returned
     * listId.
     */
    private Map<Integer, Integer> listsWithPosition = new HashMap<Integer, Integer>();
    /**
     * True only after a rebuild that found at least one list. The adapter reads it through
     * showExtraButtons.
     */
    private boolean showButtons = false;
    Gson gson = new Gson();

    /**
     * Raw preference value of hidden list ids joined by "_", read from key THREAD_<threadId> in
     * onActivityCreated.
     */
    private String hiddenLists = "",
            mParam2;
    /**
     * Local ids of lists the user has hidden. Each id is added once, and the list is written back
     * through updateListPreferences whenever it changes.
     */
    private List<Integer> hideTaskLists = new ArrayList<Integer>();
    /**
     * Group positions to collapse, kept next to hideTaskLists. showListTasks and onActivityResult
     * remove entries by matching position, and getDataProvider appends loop index plus one for
     * each hidden list it meets.
     */
    private List<Integer> hideTaskListsPositions = new ArrayList<Integer>();

    /**
     * Thread whose lists are shown. It keys every Database query and the ORDER_BY_, THREAD_,
     * VISIBLE_FRAG_ and LAST_TASK_GET_CALL_COMPLETED preference keys.
     */
    private int threadId = 0,
            isGroup = 0;
    /**
     * Set while a sync started by refreshData is running and cleared in its Handler, so
     * overlapping refresh requests start no second sync.
     */
    private boolean isRefreshRunning = false;
    /**
     * currentUserId is parsed from the UID preference. whichFlag is the sort mode passed to
     * Database.getTasksNew and to the adapter, and each rebuild reloads it from
     * ORDER_BY_<threadId>.
     */
    private int currentUserId = 0, whichFlag;
    /**
     * List id of the last task-creation request sent from this fragment.
     */
    private int selectedListId = 0;

    private ZDBHelper dbHelper;
    /**
     * USER_PREFERENCES holds UID, LAST_TASK_GET_CALL_COMPLETED<threadId> and
     * VISIBLE_FRAG_<threadId>. LISTS_PREFERENCES holds THREAD_<threadId> and ORDER_BY_<threadId>.
     */
    SharedPreferences sharedPreferences, sharedListsPreferences;
    SharedPreferences.Editor editor, listsEditor;
    FloatingActionButton fab;
    TextView noTasksMessage;
    ProgressBar progressBar;
    LinearLayout mainContainer;
    private OnFragmentInteractionListener mListener;
    SwipeRefreshLayout swipeRefreshLayout;
    private static final String LIST_PREF_NAME = "LISTS_PREFERENCES", PREF_NAME = "USER_PREFERENCES";

    /**
     * Sets sort mode 1 as the default, used when no ORDER_BY_ preference exists for the thread.
     */
    public ChecklistFragment() {
        // Required empty public constructor
        dbHelper = new ZDBHelper();
        whichFlag = 1;

    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ChecklistFragment.
     */
    public static ChecklistFragment newInstance(String param1, String param2) {
        ChecklistFragment fragment = new ChecklistFragment();
        // Only the two string parameters are stored here, while onCreateView reads threadId and
        // isGroup from the same arguments bundle.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional at this point, so the string parameters stay null when none were
        // set.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        threadId = getArguments().getInt("threadId");
        isGroup = getArguments().getInt("isGroup");

        // Inflated without attaching. onActivityCreated looks up the child views.
        return inflater.inflate(R.layout.fragment_checklist, container, false);
    }

    @Override public void onResume() {
        super.onResume();

        // Hides the keyboard 200 ms after resuming. The catch covers getContext() returning null
        // if the fragment is detached before the runnable runs.
        mainContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 200);

        // The cast needs material_shadow_z3 to resolve to a nine-patch drawable. It is set on
        // every resume, before the adapter check below.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3));
        Log.d(TAG, "Came Here in onResume");
        // The adapter and the managers are wired once per created view. Later resumes just reload
        // data from the database into the existing adapter.
        if (myItemAdapter == null) {
            Log.d(TAG, "HERE Adapter initiating");

            Log.d(TAG, "FROM 3");
            // Passing 1 lets getDataProvider choose the type 3 empty-state group when no lists
            // exist, the network is up and no task sync was ever recorded.
            myItemAdapter = new ChecklistRecyclerAdapter(getContext(), mRecyclerViewExpandableItemManager, getDataProvider(1), threadId);
            myItemAdapter.setWhichFlag(whichFlag);
            // Adapter callbacks are handled here. Most of them end in a rebuild from the database
            // rather than patching rows one by one.
            myItemAdapter.setEventListener(new ChecklistRecyclerAdapter.EventListener() {
                @Override public void onItemViewClicked(View v, boolean pinned) {
                    onItemViewClick(v, pinned);
                }

                @Override public void onGroupItemRemoved(int groupPosition) {


                }

                @Override public void onGroupItemPinned(int groupPosition) {

                }

                @Override public void checkInviteFlag() {

                }

                // Opens task creation for one list with request code 333, the code that
                // onActivityResult checks, and records the list id.
                @Override public void createTask(int listId, String task, final int groupPosition) {
                    checkInviteFlag();

                    Intent taskCreateNew = new Intent(getContext(), TaskCreateNew.class);
                    taskCreateNew.putExtra("tid", threadId);
                    taskCreateNew.putExtra("listId", listId);
                    getActivity().startActivityForResult(taskCreateNew, 333);
                    selectedListId = listId;
                }

                // Rebuilds groups from the database and refreshes the adapter. Only from == 1 also
                // starts a server sync, with forceCallback 0.
                @Override public void updateThread(int from) {

                    Log.d(TAG, "FROM 4");
                    mData = getDataProvider(0);
                    myItemAdapter.updateData(mData);
                    myItemAdapter.setWhichFlag(whichFlag);
                    if (from == 1)
                        refreshData(0);
                }

                @Override public boolean showExtraButtons() {
                    return showButtons;
                }

                // Hiding marks the group as pinned, redraws its header and collapses it. The id
                // and position are recorded and persisted only the first time, so repeated hides
                // do not add duplicates.
                @Override public void hideListTasks(final int groupPosition, final int listId) {
                    mData.get(groupPosition).first.setPinned(true);
                    notifyGroupItemChanged(groupPosition);
                    mRecyclerViewExpandableItemManager.collapseGroup(groupPosition);

                    if (hideTaskLists.contains(listId) == false) {
                        hideTaskLists.add(listId);
                        // The position is stored next to the id so that showListTasks and
                        // onActivityResult can find and remove it again.
                        hideTaskListsPositions.add(groupPosition);
                        updateListPreferences();
                    }

                }

                @Override
                public void hideKeyboard() {
                    mainContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
                        }
                    }, 200);
                }

                @Override public void updateFilters() {
                    updateThread(0);
                }

                // Reverses hideListTasks: the group is unpinned, redrawn and expanded, and the id
                // and its recorded position are dropped before the preference is rewritten.
                @Override public void showListTasks(int groupPosition, int listId) {
                    mData.get(groupPosition).first.setPinned(false);
                    notifyGroupItemChanged(groupPosition);
                    mRecyclerViewExpandableItemManager.expandGroup(groupPosition);

                    if (hideTaskLists.contains(listId)) {
                        // The index is looked up first because findAtPosition is an int, so remove
                        // picks the remove-by-index overload, not remove-by-value.
                        int findAtPosition = hideTaskLists.indexOf(listId);
                        hideTaskLists.remove(findAtPosition);
                        findAtPosition = hideTaskListsPositions.indexOf(groupPosition);
                        hideTaskListsPositions.remove(findAtPosition);
                        updateListPreferences();
                    }
                }

                // Applies a drag-drop move. It updates mData, forces sort mode 1, then on a
                // background thread rewrites the position and lid of the affected tasks and queues
                // a server reorder request.
                @Override public void moveChildItem(final int fromGroupPosition, final int fromChildPosition, final int toGroupPosition, final int toChildPosition) {

                    Database.initiate(getContext());
                    // The row is read before it is removed below, so the same object can be
                    // inserted into the target group.
                    final AbstractExpandableDataProvider.ChildData taskData = mData.get(fromGroupPosition).second.get(fromChildPosition);
                    final int taskId = (int) taskData.getChildId();
                    final Tasks taskInfo = Database.getTaskInfo(taskId);
                    // When the task row is not found in the local database, mData, the sort mode
                    // and the database all stay unchanged.
                    if (taskInfo != null) {

                        final AbstractExpandableDataProvider.GroupData fromList = mData.get(fromGroupPosition).first;
                        final AbstractExpandableDataProvider.GroupData toList = mData.get(toGroupPosition).first;

                        // toChildPosition counts from the list after removal. For example, in a
                        // group holding a, b and c, moving from 0 to 2 removes a to give b, c,
                        // then inserts at 2 to give b, c, a.
                        mData.get(fromGroupPosition).second.remove(fromChildPosition);
                        mData.get(toGroupPosition).second.add(toChildPosition, taskData);

                        // Any manual move sets the sort mode to 1 and stores it for this thread,
                        // so later rebuilds read mode 1 back from preferences.
                        whichFlag = 1;
                        myItemAdapter.setWhichFlag(whichFlag);
                        listsEditor.putInt("ORDER_BY_" + threadId, whichFlag);
                        // commit writes synchronously and apply queues the same edit
                        // asynchronously, so the value is saved either way.
                        listsEditor.commit();
                        listsEditor.apply();

                        BackgroundService.execute(new Runnable() {
                            @Override
                            public void run() {

                                // Fix Item positioning for From List
                                if (fromGroupPosition == toGroupPosition) {
                                    for (int j = 0; j < mData.get(fromGroupPosition).second.size(); j++) {
                                        int _taskId = (int) mData.get(fromGroupPosition).second.get(j).getChildId();
                                        ContentValues args = new ContentValues();
                                        args.put("position", j);
                                        args.put("lid", fromList.getGroupId());
                                        Database.exeUpdateQuery("tasks", args, "localId = " + _taskId);
                                    }
                                } else {
                                    // In a move between groups both groups are renumbered, and the
                                    // moved task gets the target list's id as its lid.
                                    for (int j = 0; j < mData.get(fromGroupPosition).second.size(); j++) {
                                        int _taskId = (int) mData.get(fromGroupPosition).second.get(j).getChildId();
                                        ContentValues args = new ContentValues();
                                        args.put("position", j);
                                        args.put("lid", fromList.getGroupId());
                                        Database.exeUpdateQuery("tasks", args, "localId = " + _taskId);
                                    }

                                    for (int j = 0; j < mData.get(toGroupPosition).second.size(); j++) {
                                        int _taskId = (int) mData.get(toGroupPosition).second.get(j).getChildId();
                                        ContentValues children = new ContentValues();
                                        children.put("position", j);
                                        children.put("lid", toList.getGroupId());
                                        Database.exeUpdateQuery("tasks", children, "localId = " + _taskId);
                                    }

                                }

                                // A single queue entry carries taskId, both list ids and the
                                // target index as a POST to api/tasks/reorder, tagged with
                                // threadId.
                                Queue[] queues = new Queue[1];
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("taskId", taskId);
                                    jsonObject.put("toList", toList.getGroupId());
                                    jsonObject.put("fromList", fromList.getGroupId());
                                    jsonObject.put("position", toChildPosition);
                                    jsonObject.put("z", 1);
                                } catch (JSONException je) {
                                    je.printStackTrace();
                                }

                                Gson gson = new Gson();
                                String requestBody = gson.toJson(jsonObject, JSONObject.class);
                                Queue reorderQueue = new Queue();
                                reorderQueue.setSource("tasks");
                                reorderQueue.setMethod("POST");
                                reorderQueue.setEndpoint("api/tasks/reorder");
                                reorderQueue.setParams(requestBody);
                                reorderQueue.setThreadId(threadId);
                                queues[0] = reorderQueue;

                                Database.addQueueItems(queues);

                            }
                        });
                    }

                }

                // Stores the chosen sort mode for this thread, then rebuilds so
                // Database.getTasksNew orders the tasks by it.
                @Override public void sortItemsBy(int which) {

                    whichFlag = which;
                    listsEditor.putInt("ORDER_BY_" + threadId, whichFlag);
                    listsEditor.commit();
                    listsEditor.apply();
                    updateThread(0);
                }

                @Override public void onChildItemPinned(int groupPosition, int childPosition) {

                }

                @Override public void onChildItemRemoved(int groupPosition, int childPosition) {

                }

                // Updates the list's stored count, drops the row from mData, then rebuilds from
                // the database. Any exception, including a bad position, is only printed.
                @Override public void completeTask(int groupPosition, int childPosition) {
                    try {
                        AbstractExpandableDataProvider.ChildData taskData = mData.get(groupPosition).second.get(childPosition);
                        // The list's local id equals the group id here, because getDataProvider
                        // builds each list group with its localid as the id.
                        int listId = mData.get(groupPosition).first.getListData().getLocalid();

                        Database.initiate(getContext());
                        Database.updateListsCount(listId);

                        mData.get(groupPosition).second.remove(childPosition);

                        updateThread(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override public void showKeyboard(EditText newTask) {

                }

                @Override public void hideCreateForm() {

                }
            });

            // The unwrapped adapter is kept for notifyGroupItemChanged, while the RecyclerView
            // gets the wrapped chain.
            mAdapter = myItemAdapter;

            // The expandable wrapper goes innermost and the drag-drop wrapper outside it, and the
            // outermost adapter is the one given to the RecyclerView.
            mWrappedAdapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(myItemAdapter);
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mWrappedAdapter);      // wrap for dragging

            final GeneralItemAnimator animator = new SwipeDismissItemAnimator();

            // Change animations are disabled since the animation indicator is used.
            animator.setSupportsChangeAnimations(false);


            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mWrappedAdapter);  // requires *wrapped* adapter
            mRecyclerView.setItemAnimator(animator);
            mRecyclerView.setHasFixedSize(false);

            supportsViewElevation();
            mRecyclerView.addItemDecoration(new SimpleListDividerDecorator(ContextCompat.getDrawable(getContext(), R.drawable.continue_button_style), true));

            // NOTE:
            // The initialization order determines the priority of touch event handling.
            //
            // priority: TouchActionGuard > DragAndDrop > ExpandableItem
            mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
            mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);
            mRecyclerViewDragDropManager.setCheckCanDropEnabled(true);
            mRecyclerViewExpandableItemManager.attachRecyclerView(mRecyclerView);

            // getDataProvider(1) above has just filled the recorded positions of hidden lists, so
            // those groups start collapsed even though groups expand by default.
            if (hideTaskListsPositions != null) {
                if (hideTaskListsPositions.size() > 0) {
                    for (int i = 0; i < hideTaskListsPositions.size(); i++) {
                        mRecyclerViewExpandableItemManager.collapseGroup(hideTaskListsPositions.get(i));
                    }
                }
            }
        } else {
            Log.d(TAG, "HERE Already adapter initiated");
            Log.d(TAG, "FROM 5");
            // Later resumes on the same view only reload from the database. from is 1, so the
            // never-synced empty state is still possible.
            mData = getDataProvider(1);
            myItemAdapter.updateData(mData);
            myItemAdapter.setWhichFlag(whichFlag);
        }

        // Every resume ends by starting a server sync with forceCallback 0.
        fillData(1);

    }

    /**
     * Only the value 1 starts a sync, and any other value does nothing.
     */
    public void fillData(int fetchFromServer) {
        if (fetchFromServer == 1)
            refreshData(0);
    }

    /**
     * Both arguments are ignored. It rebuilds from the database without starting a sync.
     */
    public void fillData(int allSynced, int currentListId) {
        Log.d(TAG, "FROM 1");
        mData = getDataProvider(0);
        myItemAdapter.updateData(mData);
        myItemAdapter.setWhichFlag(whichFlag);
    }

    public void updateConvDataWithRefresh() {
        refreshData(0);
    }

    /**
     * Both arguments are ignored, and the whole view is rebuilt from the database.
     */
    public void updateCompletedTask(int allSynced, int taskIdToRemove) {
        updateThread(0);
    }

    /**
     * Turns a tapped view into group and child indexes through the expandable manager. Tapping a
     * pinned group header only clears its pinned flag and redraws it, leaving hideTaskLists and
     * the stored preference unchanged.
     */
    private void onItemViewClick(View v, boolean pinned) {
        int wrappedPosition = mRecyclerView.getChildAdapterPosition(v);
        Log.d(TAG, "onItemViewClick");

        // NO_POSITION comes back for a view no longer bound to an adapter position, so the tap is
        // ignored.
        if (wrappedPosition == RecyclerView.NO_POSITION) {
            return;
        }

        long expandablePosition = mRecyclerViewExpandableItemManager.getExpandablePosition(wrappedPosition);
        int groupPosition = RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition);
        int childPosition = RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition);

        Log.d(TAG, "expandablePosition => " + expandablePosition);
        Log.d(TAG, "groupPosition => " + groupPosition);
        Log.d(TAG, "childPosition => " + childPosition);

        // A packed position whose child part is NO_POSITION refers to the group header, not a task
        // row.
        if (childPosition == RecyclerView.NO_POSITION) {
            // clicked group item
            AbstractExpandableDataProvider.GroupData item = mData.get(groupPosition).first;

            if (item.isPinned()) {
                // unpin if tapped the pinned item
                item.setPinned(false);
                notifyGroupItemChanged(groupPosition);
            }
        } else {
            // clicked child item
            Log.d(TAG, "TEST => " + childPosition);
        }
    }

    /**
     * Rebuilds mData from the local database. It sets view visibility, reloads the sort mode,
     * reads optional priority and user filters, then adds a placeholder group, one group per list
     * with its tasks as children, or a single empty-state group.
     */
    private List<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>> getDataProvider(int from) {
        Log.d(TAG, "getDataProvider => " + from);
        // The field is replaced at once, so callers that keep the old list reference no longer see
        // the new data.
        mData = new LinkedList<>();
        progressBar.setVisibility(View.GONE);
        noTasksMessage.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.VISIBLE);

        // The stored mode wins, and the current whichFlag is the default when this thread has no
        // entry.
        whichFlag = sharedListsPreferences.getInt("ORDER_BY_" + threadId, whichFlag);

        Database.initiate(getContext());
        List<MyLists> listDataList = Database.getListsNew(threadId, 0);


        MyThreads myThreadInfo = Database.getThreadInfo(threadId);
        List<Integer> priorityArray = new ArrayList<>();
        List<Integer> usersArray = new ArrayList<>();

        // Filters are read only when checkIfDeveloper returns true. Otherwise both filter lists
        // stay empty when passed to getTasksNew.
        if (CommonHelper.checkIfDeveloper(getContext())) {

            JSONObject filters = new JSONObject();

            if (myThreadInfo.getFilters() != null) {
                Log.d(TAG, "Step 2");
                if (!myThreadInfo.getFilters().equals("")) {
                    Log.d(TAG, "Step 3");
                    filters = gson.fromJson(myThreadInfo.getFilters(), JSONObject.class);
                }
            }

            String prioritiesArray[] = null, users[] = null;

            // getString throws JSONException when a key is missing. Because both reads share one
            // try block, a missing priority key also skips the users key.
            try {

                if (!filters.getString("priority").equals("")) {
                    // Values are "_"-joined ids, so "1_3" gives [1, 3]. Blank parts are skipped
                    // below, but a non-numeric part throws NumberFormatException out of this
                    // method.
                    prioritiesArray = filters.getString("priority").split("_");
                }

                if (!filters.getString("users").equals("")) {
                    users = filters.getString("users").split("_");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (prioritiesArray != null) {
                Log.d(TAG, gson.toJson(prioritiesArray));
                if (prioritiesArray.length > 0) {
                    for (int i = 0; i < prioritiesArray.length; i++) {
                        if (!prioritiesArray[i].trim().equals("")) {
                            priorityArray.add(Integer.parseInt(prioritiesArray[i].trim()));
                        }
                    }
                }
            }

            if (users != null) {
                Log.d(TAG, gson.toJson(users));
                if (users.length > 0) {
                    for (int i = 0; i < users.length; i++) {
                        if (!users[i].trim().equals("")) {
                            usersArray.add(Integer.parseInt(users[i].trim()));
                        }
                    }
                }
            }

        }

        // Tasks come back grouped by list local id and already filtered and sorted by the database
        // call.
        Map<Integer, List<Tasks>> tasksListMap = Database.getTasksNew(threadId, 0, whichFlag, priorityArray, usersArray);

        Map<Integer, ThreadUsers> threadUsersMap = Database.getThreadUsers(threadId, 0);

        // Placeholder group with id 0 and type 0, always the first group with no children. This is
        // why list group indexes are offset by one.
        ConcreteGroupData tempData = new ConcreteGroupData(0, "", new MyLists(), 0);
        List<AbstractExpandableDataProvider.ChildData> children = new ArrayList<AbstractExpandableDataProvider.ChildData>();
        mData.add(new Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>(tempData, children));

        NetworkConnectivity myNetwork = new NetworkConnectivity(getContext());

        if (listDataList != null) {
            if (listDataList.size() > 0) {
                // When lists exist, the adapter is told to show its extra buttons. getDataProvider
                // hides the floating button in each of its three branches.
                showButtons = true;
                fab.setVisibility(View.GONE);

                for (int i = 0; i < listDataList.size(); i++) {
                    int listId = listDataList.get(i).getLocalid();
                    String listName = listDataList.get(i).getName();

                    ConcreteGroupData listData = new ConcreteGroupData(listId, listName, listDataList.get(i), 1);

                    // Hidden lists start pinned, and their group index of i + 1 is queued for
                    // collapsing.
                    if (hideTaskLists.contains(listId)) {
                        listData.setPinned(true);
                        hideTaskListsPositions.add(i + 1);
                    } else {
                        listData.setPinned(false);
                    }

                    // Stored as i + 1, the list's index in mData after the placeholder.
                    listsWithPosition.put(listId, i + 1);
                    children = new ArrayList<>();

                    if (tasksListMap != null) {

                        if (tasksListMap.size() > 0) {
                            if (tasksListMap.containsKey(listId)) {
                                if (tasksListMap.get(listId).size() > 0) {
                                    List<Tasks> listTasks = tasksListMap.get(listId);

                                    for (int j = 0; j < listTasks.size(); j++) {
                                        long taskId = listTasks.get(j).getLocalid();
                                        String text = listTasks.get(j).getName();
                                        Tasks currentTask = listTasks.get(j);

                                        // assignedTo holds "|"-separated user ids. For example,
                                        // "4|9" resolves ids 4 and 9 through threadUsersMap, and
                                        // ids missing from the map are skipped.
                                        if (currentTask.getAssignedTo() != null) {
                                            if (!currentTask.getAssignedTo().matches("")) {
                                                // The pipe is escaped because String.split takes a
                                                // regular expression, where a bare "|" would match
                                                // between every character.
                                                String usersString[] = currentTask.getAssignedTo().split("\\|");

                                                if (usersString.length > 0) {

                                                    List<ThreadUsers> threadUsers = new ArrayList<>();

                                                    for (int k = 0; k < usersString.length; k++) {
                                                        if (usersString[k] != null) {

                                                            if (!usersString[k].matches("")) {
                                                                // A non-numeric id here throws
                                                                // NumberFormatException, which is not caught in this
                                                                // method.
                                                                int userId = Integer.parseInt(usersString[k]);
                                                                if (threadUsersMap != null) {
                                                                    if (threadUsersMap.containsKey(userId)) {

                                                                        // contains prevents adding the same user twice when
                                                                        // an id repeats in the string.
                                                                        if (!threadUsers.contains(threadUsersMap.get(userId)))
                                                                            threadUsers.add(threadUsersMap.get(userId));

                                                                    }
                                                                }
                                                            }

                                                        }
                                                    }

                                                    // Assigned users are set only when at least one id
                                                    // resolved, so tasks with none keep whatever value
                                                    // they already had.
                                                    if (threadUsers.size() > 0) {
                                                        currentTask.setAssignedUsers(threadUsers);
                                                    }

                                                }
                                            }
                                        }

                                        // The child id is the task's local id, which moveChildItem
                                        // later uses as localId in its database updates.
                                        children.add(new ConcreteChildData(taskId, text, currentTask));
                                    }
                                }
                            }
                        }
                    }

                    mData.add(new Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>(listData, children));
                }
            } else {
                fab.setVisibility(View.GONE);
                showButtons = false;
                ConcreteGroupData messageData = new ConcreteGroupData(0, "", new MyLists(), 2);
                if ((from == 1) && myNetwork.isNetworkAvailable()) {
                    long lastTaskSync = sharedPreferences.getLong("LAST_TASK_GET_CALL_COMPLETED" + threadId, 0);

                    if (lastTaskSync == 0) {
                        messageData = new ConcreteGroupData(0, "", new MyLists(), 3);
                    }
                }
                List childrenData = new ArrayList<AbstractExpandableDataProvider.ChildData>();
                mData.add(new Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>(messageData, childrenData));


            }
        } else {
            // A null result from getListsNew is treated exactly like an empty list.
            fab.setVisibility(View.GONE);
            showButtons = false;
            ConcreteGroupData messageData = new ConcreteGroupData(0, "", new MyLists(), 2);
            if ((from == 1) && myNetwork.isNetworkAvailable()) {
                long lastTaskSync = sharedPreferences.getLong("LAST_TASK_GET_CALL_COMPLETED" + threadId, 0);

                if (lastTaskSync == 0) {
                    messageData = new ConcreteGroupData(0, "", new MyLists(), 3);
                }
            }
            List childrenData = new ArrayList<AbstractExpandableDataProvider.ChildData>();
            mData.add(new Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>(messageData, childrenData));

        }

        // Logs the whole rebuilt structure serialized with Gson.
        Log.d(TAG, gson.toJson(mData));
        return mData;
    }

    private android.support.v7.widget.RecyclerView mRecyclerView;
    private android.support.v7.widget.RecyclerView.LayoutManager mLayoutManager;
    /**
     * mAdapter holds the unwrapped adapter, and mWrappedAdapter holds the drag-drop wrapper given
     * to the RecyclerView.
     */
    private android.support.v7.widget.RecyclerView.Adapter mAdapter;
    private android.support.v7.widget.RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewExpandableItemManager mRecyclerViewExpandableItemManager;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    ChecklistRecyclerAdapter myItemAdapter;

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
        void triggerLogout();
    }

    /**
     * Scrolls so an expanded group and its children come into view. Margins are 16 dp converted to
     * pixels, so a density of 2.0 gives 32 px above and below.
     */
    private void adjustScrollPositionOnGroupExpanded(int groupPosition) {
        int childItemHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.list_item_height);
        int topMargin = (int) (getActivity().getResources().getDisplayMetrics().density * 16); // top-spacing: 16dp
        int bottomMargin = topMargin; // bottom-spacing: 16dp

        mRecyclerViewExpandableItemManager.scrollToGroup(groupPosition, childItemHeight, topMargin, bottomMargin);
    }

    /**
     * Always returns false.
     */
    private boolean supportsViewElevation() {
        return false;
    }

    /**
     * Binds views, preferences and managers. It must run before onResume, which uses
     * mainContainer, the managers and the preference editors.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainContainer = (LinearLayout) getView().findViewById(R.id.mainContainer);
        sharedPreferences = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // The UID string goes through Integer.parseInt, so a non-numeric stored value throws here,
        // and a missing one gives 0.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

        sharedListsPreferences = getContext().getSharedPreferences(LIST_PREF_NAME, Context.MODE_PRIVATE);
        listsEditor = sharedListsPreferences.edit();
        hiddenLists = sharedListsPreferences.getString("THREAD_" + threadId, "");

        mRecyclerView = (android.support.v7.widget.RecyclerView) getView().findViewById(R.id.recycler_view);

        // The stored string is parsed back into ids, so "12_15" gives [12, 15]. An entry that does
        // not parse is printed and skipped.
        if (hiddenLists.matches("") == false) {
            String[] listIds = hiddenLists.split("_");

            if (listIds.length > 0) {
                for (int i = 0; i < listIds.length; i++) {
                    try {
                        hideTaskLists.add(Integer.parseInt(listIds[i]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swiperefresh);

        Database.initiate(getContext());

        fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        progressBar = (ProgressBar) getView().findViewById(R.id.loading_tasks);
        noTasksMessage = (TextView) getView().findViewById(R.id.noTasksMessage);
        // This lookup of listsContainer replaces the recycler_view reference assigned above, so
        // the manager setup and adapter use listsContainer.
        mRecyclerView = (android.support.v7.widget.RecyclerView) getView().findViewById(R.id.listsContainer);
        mLayoutManager = new LinearLayoutManager(getContext());

        // null means no saved expand or collapse state is restored.
        mRecyclerViewExpandableItemManager = new RecyclerViewExpandableItemManager(null);
        mRecyclerViewExpandableItemManager.setOnGroupExpandListener(this);
        mRecyclerViewExpandableItemManager.setOnGroupCollapseListener(this);
        // Every group starts expanded. Hidden lists are collapsed afterwards in onResume.
        mRecyclerViewExpandableItemManager.setDefaultGroupsExpandedState(true);

        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);

        // drag & drop manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // A new view needs the adapter built and wired again with these managers in onResume.
        myItemAdapter = null;
        // A drag starts only on long press, never on plain movement.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        try {
            mainContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fab.setVisibility(View.GONE);

        // The floating button opens task creation with only the thread id, as a plain start with
        // no result code and no list.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent taskCreateNew = new Intent(getContext(), TaskCreateNew.class);
                taskCreateNew.putExtra("tid", threadId);
                getActivity().startActivity(taskCreateNew);
            }
        });

        // Pull-to-refresh asks for a sync with forceCallback 1, and the Handler in refreshData
        // stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                refreshData(1);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, android.R.color.black);

    }

    /**
     * Removes every null entry in place and returns the same list object.
     */
    public static List<TaskRow> clean(List<TaskRow> list) {
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Returns a new array without null entries, leaving the input array unchanged.
     */
    public static MyLists[] cleanListArray(MyLists[] list) {
        List<MyLists> myList = new ArrayList<MyLists>(Arrays.asList(list));
        myList.removeAll(Collections.singleton(null));
        return (myList.toArray(new MyLists[myList.size()]));
    }

    /**
     * Handles request code 333. When the returned list is hidden, it is unpinned, expanded and
     * removed from the hidden ids and recorded positions, then the preference is rewritten, as in
     * showListTasks.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 333) && (data != null)) {
            int list = data.getIntExtra("listId", 0);

            if (list != 0) {
                if (hideTaskLists.contains(list) == true) {
                    if (listsWithPosition.containsKey(list)) {
                        // The group index comes from the last rebuild. Any exception from a stale
                        // index is caught and printed.
                        int position = listsWithPosition.get(list);

                        try {
                            mData.get(position).first.setPinned(false);
                            notifyGroupItemChanged(position);
                            mRecyclerViewExpandableItemManager.expandGroup(position);

                            if (hideTaskLists.contains(list)) {
                                int findAtPosition = hideTaskLists.indexOf(list);
                                hideTaskLists.remove(findAtPosition);
                                findAtPosition = hideTaskListsPositions.indexOf(position);
                                hideTaskListsPositions.remove(findAtPosition);
                                updateListPreferences();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts one background sync for this thread and returns at once. The main-looper Handler
     * clears the running flag and stops the spinner, rebuilds on codes 200 or 201, and asks the
     * host to log out on 403, while other codes only stop the spinner.
     */
    public void refreshData(final int forceCallback) {
        if (!isRefreshRunning) {
            isRefreshRunning = true;
            final BackgroundProcessThread startSync = new BackgroundProcessThread(getContext());
            final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    isRefreshRunning = false;
                    message.getData();
                    swipeRefreshLayout.setRefreshing(false);
                    if (message.what == 200) {
                        updateThread(0);
                    } else if (message.what == 201) {
                        updateThread(0);
                    } else if (message.what == 403) {
                        try {
                            Log.d(TAG, "Triggering Logout ChecklistFragment");
                            // mListener is null after onDetach, and the catch absorbs the
                            // resulting exception.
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
                    // The sync gets the Handler, the thread id and forceCallback, and it reports
                    // back by sending a Message to that Handler.
                    startSync.updateSingleThread(handler, threadId, forceCallback, false);
                }
            });
        } else {
            // A sync is already running, so this request only stops the spinner it caused.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException.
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
        mListener = null;
    }

    /**
     * Child row holding the task's local id, its name and the full Tasks record. setTaskData does
     * nothing, and the id can be changed through setChildId.
     */
    public static final class ConcreteChildData extends AbstractExpandableDataProvider.ChildData {

        private long mId;
        private final String mText;
        private boolean mPinned;
        private Tasks mTaskData;

        ConcreteChildData(long id, String text, Tasks taskData) {
            mId = id;
            mText = text;
            mTaskData = taskData;
        }

        @Override
        public long getChildId() {
            return mId;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override public Tasks getTaskData() {
            return mTaskData;
        }

        @Override public void setTaskData(Tasks taskData) {

        }

        public void setChildId(long id) {
            mId = id;
        }
    }

    /**
     * Group row for one list. Its type is 0 for the placeholder, 1 for a real list, or 2 or 3 for
     * an empty-state message. setListData and setType do nothing, so the type is fixed at
     * construction.
     */
    public static final class ConcreteGroupData extends AbstractExpandableDataProvider.GroupData {

        private final long mId;
        private final String mText;
        private MyLists mListData;
        private long mNextChildId;
        private boolean mPinned;
        private int mType = 0;

        ConcreteGroupData(long id, String text, MyLists listData, int type) {
            mId = id;
            mText = text;
            mNextChildId = 0;
            mListData = listData;
            this.mType = type;
        }

        @Override
        public boolean isSectionHeader() {
            return false;
        }

        @Override
        public int getType() {
            return mType;
        }

        @Override
        public long getGroupId() {
            return mId;
        }

        @Override
        public MyLists getListData() {
            return mListData;
        }

        @Override
        public void setListData(MyLists listData) {

        }

        @Override
        public void setType(int type) {

        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        /**
         * Returns the counter before incrementing it, so calls on a new group yield 0, 1, 2 in
         * turn.
         */
        public long generateNewChildId() {
            long id = mNextChildId;
            mNextChildId += 1;
            return id;
        }



    }

    /**
     * Each expansion, whether from the user or from code, scrolls to show the group.
     */
    @Override public void onGroupExpand(int groupPosition, boolean fromUser, Object payload) {
        adjustScrollPositionOnGroupExpanded(groupPosition);
    }

    @Override public void onGroupCollapse(int groupPosition, boolean fromUser, Object payload) {
    }

    /**
     * Converts a group index to its flat adapter position, which counts the expanded children
     * above it. For example, with the childless placeholder at 0 and group 1 expanded with 3
     * children, group 2 is at flat position 5.
     */
    public void notifyGroupItemChanged(int groupPosition) {
        final long expandablePosition = RecyclerViewExpandableItemManager.getPackedPositionForGroup(groupPosition);
        final int flatPosition = mRecyclerViewExpandableItemManager.getFlatPosition(expandablePosition);
        mAdapter.notifyItemChanged(flatPosition);
    }

    /**
     * Joins values with the glue, so [3, 7, 9] with "_" gives "3_7_9". An empty array gives "".
     */
    public static String implodeIntArray( Integer[] inputArray, String glueString) {
        String output = "";
        if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray[0]);
            for (int i=1; i<inputArray.length; i++) {
                sb.append(glueString);
                sb.append(inputArray[i]);
            }
            output = sb.toString();
        }
        return output;
    }

    /**
     * Writes the hidden ids joined by "_", or "" when none remain, under THREAD_<threadId>. That
     * is the format onActivityCreated parses back.
     */
    private void updateListPreferences() {

        if (hideTaskLists.size() > 0) {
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

    public int getWhichFlag() {
        return whichFlag;
    }

    /**
     * Same steps as the adapter's sortItemsBy callback: the mode is stored for this thread, then
     * the view is rebuilt.
     */
    public void sortItemsBy(int which) {
        whichFlag = which;
        listsEditor.putInt("ORDER_BY_" + threadId, whichFlag);
        listsEditor.commit();
        listsEditor.apply();
        updateThread(0);
    }

    /**
     * Returns a new array without null entries.
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] list) {
        List<ThreadUsers> myList = new ArrayList<ThreadUsers>(Arrays.asList(list));
        myList.removeAll(Collections.singleton(null));
        return (myList.toArray(new ThreadUsers[myList.size()]));
    }

    public void completeTask(int flag, String msg, int listId, int taskId) {

    }

    public void completeTaskFromInside(int flag, String msg, int listId, int taskId) {
    }

    /**
     * Forwarded only after onResume has built the adapter, and ignored before that.
     */
    public void selectedUser(int userId, String times, int time) {
        if (myItemAdapter != null) {
            myItemAdapter.selectedUser(userId, times, time);
        }
    }

    public boolean isCreateFormOpen() {
        return false;
    }

    /**
     * Acts only while the fragment is visible. When shown, it hides the keyboard and stores 1
     * under VISIBLE_FRAG_<threadId>, and this method writes no other value to that key.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisible()) {
            if (isVisibleToUser) {

                try {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "Checklist is visible to user");
                editor.putInt("VISIBLE_FRAG_" + threadId, 1);
                editor.commit();
                editor.apply();
            } else {
                Log.d(TAG, "Checklist is not visible to user");
            }
        }

    }

    public void updateConvData() {

    }

    public void updateLocalData() {

    }

    /**
     * Focuses the field at once, then shows the keyboard 200 ms later from the field's own message
     * queue.
     */
    public void showKeyboard(final EditText Name) {
        Name.setFocusable(true);
        Name.requestFocus();
        Name.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(Name, 0);
            }
        }, 200);
    }

    /**
     * Hides the keyboard 200 ms later, using the main container's window token.
     */
    public void hideKeyboard() {
        mainContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Hides the keyboard at once, with no delay.
     */
    public void hideCreateForm() {

            try {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mainContainer.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Same request as the adapter's createTask callback, using request code 333. The type and
     * value arguments are ignored.
     */
    public void createTask(int listId, String value, int type) {
        checkInviteFlag();

        Intent taskCreateNew = new Intent(getContext(), TaskCreateNew.class);
        taskCreateNew.putExtra("tid", threadId);
        taskCreateNew.putExtra("listId", listId);
        getActivity().startActivityForResult(taskCreateNew, 333);
        selectedListId = listId;

    }

    /**
     * The position is ignored, and the whole view is rebuilt from the database.
     */
    public void archiveTask(int currentPosition) {
        updateThread(0);
    }

    /**
     * Rebuilds from the database without starting a sync. It needs myItemAdapter, which only
     * exists after onResume has run for the current view.
     */
    public void updateThread(int from) {
        Log.d(TAG, "FROM 2");
        mData = getDataProvider(0);
        myItemAdapter.updateData(mData);
        myItemAdapter.setWhichFlag(whichFlag);
    }

    public void deleteItem(int parentPosition, int childPosition) {

    }

    public void hideListTasks(int groupPosition) {

    }

    public void showListTasks(int groupPosition) {

    }

    public void reorderComplete(int fromGroupPosition, int toGroupPosition, int toChildPosition) {

    }

    public void DateTimeSet(Date myDate) {

    }

    public void ClearDateTime() {

    }

    public void checkInviteFlag() {

    }
}
