/*
 * Backs the task-details screen's list. Each row is a JSONObject whose int "type" (0 to 16) picks
 * a layout and how it is bound: name and status, headers, list, due date, assignees, note, comment
 * form and comments, attachments, load-more, date separators, priority, email rows and creator
 * info. getView keeps references to several bound views in fields. Later public methods and picker
 * callbacks write to those views. Each edit updates the local "tasks" row matching localid =
 * taskId, and only when a row changed does it queue one Queue item for an "api/tasks/..."
 * endpoint. Everything else goes through a host that must implement TaskDetailsAdapterCallback and
 * pass results from the name and note screens back to this adapter.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.SimpleDateTimePicker;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.PriorityItem;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.Note;
import com.melsalin.zala.ui.TaskName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the ListView adapter and also as the listener for the list picker, the date-time
 * picker, list scrolling and the user picker, so those components report straight back into the
 * task state held here.
 */
public class TaskDetailsAdapter extends BaseAdapter implements ListSelectAdapter
        .ListsAdapterCallback, DateTimePicker.OnDateTimeSetListener,
        AbsListView.OnScrollListener, UserSelectAdapter
        .UserAdapterCallback {

    private static final String TAG = "TaskDetailsAdapter";
    /**
     * Name of the private SharedPreferences file the constructor reads the signed-in user's "UID"
     * from.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    /**
     * Set once in the constructor by parsing the stored "UID" string; stays 0 when no UID is
     * stored.
     */
    private int currentUserId = 0;

    SharedPreferences sharedPreference;
    /**
     * Editor taken from the same preferences in the constructor.
     */
    SharedPreferences.Editor editor;
    /**
     * Pixel size from the conv_letter_tile_size dimension, used as both width and height of every
     * generated letter tile.
     */
    int tileSize;
    Resources res;
    Gson gson;
    List<TaskComments> commentsList = new ArrayList<>();
    private Context context;
    /**
     * Row models in display order; position in getView, getItem and the delete handler indexes
     * straight into this list.
     */
    List<JSONObject> activities;
    private TaskDetailsAdapterCallback callback;
    /**
     * View fields like this one are set by the most recent getView call for their row type and
     * stay null until that row has been bound. Methods such as DateTimeSet, updateName and
     * updateDueDate write to them, so they only work once the matching row has been rendered.
     */
    TextView dueDate;
    /**
     * The task being shown. getView reads it for names, dates, assignees and email data, and the
     * edit paths update it in memory next to the database write.
     */
    Tasks taskInfo = new Tasks();
    /**
     * Local id of the task; every database update targets "localid = " plus this value, and queued
     * requests use it as their source id.
     */
    int taskId = 0;
    TextView taskName;
    EditText editTaskName;
    CheckBox taskCompleteStatus;
    TextView loadMore;
    /**
     * Last bottom-reached item count recorded by onScroll.
     */
    int preLast;

    LinearLayout loading;
    LayoutInflater inflater;
    TextView setDueDate;
    RelativeLayout dueDateContainer;
    /**
     * Non-null assignable users, built lazily from users and handed to the user selector dialog as
     * its data.
     */
    List<ThreadUsers> threadUsersList;
    /**
     * Holds one picture or letter-tile view per assigned user; cleared and rebuilt on each bind
     * and after each assignment save.
     */
    private FlowLayout assignedTo;
    private RelativeLayout assignedUserContainer;
    private TextView addPeopleLabel;


    LetterTileProvider tileProvider;
    private RelativeLayout notesContainer;
    private TextView noteContent;
    private TextView noteLable;
    private RelativeLayout addAttachments;

    private int lastNameFocusedPosition = -1;
    private Handler nameHandler = new Handler();

    private int lastCommentFocusedPosition = -1;
    private Handler commentHandler = new Handler();

    RelativeLayout priorityContainer;

    /**
     * Used as a set of user ids (key and value are the same uid). It is filled from the task's
     * assignedTo string and by selector callbacks, and it is read by updateUsers when the
     * selection is saved.
     */
    Map<Integer, Integer> selectedUsers = new HashMap<>();
    /**
     * uid to ThreadUsers lookup. The assignee row's "threadUsers" entry replaces it, or
     * Database.getThreadUsers fills it when the dialog opens with no list yet. Only ids present
     * here are drawn or restored as assigned.
     */
    Map<Integer, ThreadUsers> users = new HashMap<>();
    /**
     * Ids last shown or saved as assigned. When the selection is cleared, these become the ids
     * sent to the removeUsers endpoint, and the list is then emptied.
     */
    List<Integer> globalApiUsers = new ArrayList<>();

    /**
     * Both flags are reset to false whenever a name edit is saved or cancelled.
     */
    boolean isTaskNameOpen = false;
    boolean isCommentFocus = false;
    /**
     * Last known description text. The note result handlers compare the returned text against it,
     * after trimming, to skip writes when nothing changed.
     */
    private String note = "";

    boolean skipKeyboardClosing = false;
    Handler handler;

    /**
     * Stores the row list and task, checks the host contract, then prepares tile sizing, the
     * letter-tile provider and preferences.
     */
    public TaskDetailsAdapter(Context context,
                              List<JSONObject> activities, int taskId, Tasks taskInfo) {
        this.gson = new Gson();
        this.context = context;
        this.activities = activities;
        this.taskId = taskId;
        this.taskInfo = taskInfo;

        // The context must implement TaskDetailsAdapterCallback or construction fails with a
        // RuntimeException. Row listeners also cast it to Activity (name and note screens) and
        // FragmentActivity (due-date picker), so a plain Context fails only when those rows are
        // tapped.
        if (context instanceof TaskDetailsAdapterCallback) {
            callback = (TaskDetailsAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        res = context.getResources();
        tileSize = (int) res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        // 10 dp converted to pixels becomes the corner radius passed to the letter-tile provider.
        float radius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, radius, true);

        sharedPreference = context.getSharedPreferences
                (PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreference.edit();
        // The UID is stored as a string; a missing key yields "0", and a non-numeric value makes
        // parseInt throw out of the constructor.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));
    }

    @Override
    public int getCount() {
        // One list row per entry in activities.
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        JSONObject activity = activities.get(position);
        View view = convertView;

        try {
            // getInt throws JSONException when "type" is absent or not numeric; the catch below
            // then returns convertView as it came in.
            if (activity.getInt("type") == 0) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_name_layout, null);
            } else if (activity.getInt("type") == 1) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_details_headers, null);
            } else if (activity.getInt("type") == 2) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .lists_content_selector, null);
            } else if (activity.getInt("type") == 3) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .due_date_selector, null);
            } else if (activity.getInt("type") == 4) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .assigned_users_container, null);
            } else if (activity.getInt("type") == 5) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_note, null);
            } else if (activity.getInt("type") == 6) {
                view = LayoutInflater.from(context).inflate(R.layout.comment_create_form, null);
            } else if (activity.getInt("type") == 7) {
                // "commentObject" holds a TaskComments instance placed in the JSONObject, not JSON
                // text. The attachment layout is chosen when the comment text is empty, because
                // matches("") is true only for a zero-length string; a comment of one space gets
                // the normal layout.
                TaskComments comment = (TaskComments) activity.get("commentObject");
                if (comment.getComment().matches("")) {
                    view = LayoutInflater.from(context).inflate(R.layout
                            .comment_item_attach, null);
                } else {
                    view = LayoutInflater.from(context).inflate(R.layout
                            .comment_normal, null);
                }
            } else if (activity.getInt("type") == 8) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .grid_attach_layout, null);
            } else if (activity.getInt("type") == 9) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .attachment_add_option, null);
            } else if (activity.getInt("type") == 10) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .load_more_commets, null);
            } else if (activity.getInt("type") == 11) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .comments_date_seperator, null);
            } else if (activity.getInt("type") == 12) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_priority_container, null);
            } else if (activity.getInt("type") == 13) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_email_attachment, null);
            } else if (activity.getInt("type") == 14) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_email_sender, null);
            } else if (activity.getInt("type") == 15) {
                view = LayoutInflater.from(context).inflate(R.layout
                        .task_creator_info, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The bind pass is skipped entirely when the type cannot be read.
            return view;
        }

        // Each type below has its own try/catch, so a failure while binding one row logs the error
        // and still returns that row, partly filled, instead of dropping it.
        try {
            if (activity.getInt("type") == 0) {
                try {
                    // Stored in fields so that updateName, updateNameContent and completeItem can
                    // change this row later without rebinding.
                    taskName = (TextView) view.findViewById(R.id.taskName);
                    taskCompleteStatus = (CheckBox) view.findViewById(R.id.taskStatus);
                    editTaskName = (EditText) view.findViewById(R.id.editTaskName);

                    taskName.setText(taskInfo.getName());
                    editTaskName.setText(taskInfo.getName());

                    // isClosed 1 means completed; any other value shows the task as open.
                    if (taskInfo.getIsClosed() == 1) {
                        taskCompleteStatus.setChecked(true);
                    } else {
                        taskCompleteStatus.setChecked(false);
                    }

                    taskName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the full-screen name editor. The host receives result code
                            // 8888 and is expected to pass the data to updateNameContent.
                            Intent intent = new Intent(context, TaskName.class);
                            intent.putExtra("content", taskInfo.getName());
                            ((Activity)context).startActivityForResult(intent, 8888);
                        }
                    });
                    // The listener is attached after setChecked above, so binding the stored state
                    // does not itself complete or reopen the task. Only later toggles reach
                    // completeTask or reopenTask.
                    taskCompleteStatus.setOnCheckedChangeListener(new CompoundButton
                            .OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Tasks tasks = new Tasks();
                            if (isChecked) {
                                tasks.completeTask(context, taskId, taskInfo.getTid());
                            } else {
                                Log.d("Tasks", "From 5");
                                tasks.reopenTask(context, taskId, taskInfo.getTid(), taskInfo.getLid());
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 1) {
                try {
                    ((TextView) view.findViewById(R.id.detailsHeaderName)).setText(activity.getString
                            ("headerName"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 2) {

                try {
                    RelativeLayout listContainer = (RelativeLayout) view.findViewById(R.id
                            .listContainer);
                    TextView listNameTextView = (TextView) view.findViewById(R.id.listName);
                    List lists = (List) activity.get("lists");
                    String listName = activity.getString("listName");
                    int[] listId = {activity.getInt("listId")};

                    listNameTextView.setText(listName);

                    listContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The list picker is run by the host; this row only shows the current
                            // list name.
                            callback.updateList();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 3) {

                try {
                    setDueDate = (TextView) view.findViewById(R.id.setDueDate);
                    dueDate = (TextView) view.findViewById(R.id.dueDate);
                    dueDateContainer = (RelativeLayout) view.findViewById(R.id.dueDateContainer);

                    // With no due date the picker starts at the current time.
                    Date selectedDueDate = new Date();

                    // due holds seconds since the epoch, with 0 or less meaning none. For example,
                    // 86400 becomes new Date(86400000) because Date counts milliseconds.
                    if (taskInfo.getDue() > 0) {
                        TimeZone tz = TimeZone.getDefault();
                        int offset = tz.getRawOffset();
                        long offsetConverted = ((long) offset / 1000);
                        long duedate = taskInfo.getDue();

                        selectedDueDate = new Date(duedate * 1000);

                        dueDate.setText(CommonHelper.fullFormatDueDate(duedate));
                        dueDate.setVisibility(View.VISIBLE);
                        setDueDate.setText("DUE ON");
                    } else {
                        dueDate.setText("");
                        dueDate.setVisibility(View.GONE);
                        setDueDate.setText("Set Due Date");
                    }

                    // The anonymous click listener can only capture an effectively final local,
                    // hence the copy.
                    final Date finalSelectedDueDate = selectedDueDate;
                    dueDateContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Date now = new Date();
                            // The picker reports back through DateTimeSet or ClearDateTime on this
                            // adapter, so the due-date views captured above must still be the ones
                            // on screen.
                            SimpleDateTimePicker picker = SimpleDateTimePicker.make(
                                    "Due",
                                    now,
                                    TaskDetailsAdapter.this,
                                    ((FragmentActivity) context)
                                            .getSupportFragmentManager(),
                                    finalSelectedDueDate,
                                    new Date()
                            );
                            picker.destroy();
                            picker.show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 4) {

                try {
                    assignedUserContainer = (RelativeLayout) view.findViewById(R.id
                            .assignedUsersContainer);
                    addPeopleLabel = (TextView) view.findViewById(R.id.addPeopleLabel);
                    assignedTo = (FlowLayout) view.findViewById(R.id.assignedUsers);
                    // Unchecked cast of the row's "threadUsers" entry; a value of another type
                    // throws and is logged by this row's catch. A null entry leaves users null,
                    // and then no assignee chips are drawn.
                    users = (Map<Integer, ThreadUsers>) activity.get("threadUsers");

                    if (users != null && users.size() > 0) {
                        ThreadUsers[] threadUsersLive = users.values().toArray(
                                new ThreadUsers[0]
                        );
                        // Null values are stripped before the list is built, so the selector never
                        // receives a null user.
                        ThreadUsers[] threadUsersString = cleanUsersArray(threadUsersLive);
                        threadUsersList = new LinkedList<ThreadUsers>(Arrays.asList(threadUsersString));

                    }

                    // Opens a dialog holding a user list plus a Done button. It is built fresh on
                    // every tap from threadUsersList and the shared selectedUsers map.
                    assignedUserContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final LayoutInflater inflater = LayoutInflater.from(context);
                            final View selectorView = inflater.inflate(R
                                    .layout.users_selector, null);
                            final AlertDialog.Builder usersSelector = new AlertDialog.Builder(context);
                            usersSelector.setView(selectorView);
                            usersSelector.setCancelable(true);

                            final AlertDialog alertDialog = usersSelector.show();

                            ListView userSelectorOptions = (ListView) selectorView.findViewById(R
                                    .id.userSelectorOptions);
                            Button userSelectionComplete = (Button) selectorView.findViewById(R.id
                                    .userSelectionComplete);

                            // Cancelling discards toggles made in the dialog by rebuilding
                            // selectedUsers from the saved assignedTo string. For example, "|3|7|"
                            // splits on the pipe into "", "3", "7"; the empty piece is skipped,
                            // and 3 and 7 are kept only if users contains them. A null or empty
                            // string resets the selection to empty.
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    if (taskInfo.getAssignedTo() != null) {
                                        if (!taskInfo.getAssignedTo().matches("")) {
                                            String[] assignedToList = taskInfo.getAssignedTo().split
                                                    ("\\|");
                                            if (assignedToList.length > 0) {
                                                selectedUsers = new HashMap<>();
                                                for (int i = 0; i < assignedToList.length; i++) {
                                                    if (assignedToList[i] != null && !assignedToList[i]
                                                            .matches("")) {
                                                        int uid = Integer.parseInt(assignedToList[i]);
                                                        if (users != null && users.containsKey(uid)) {
                                                            if (!selectedUsers.containsKey(uid)) {
                                                                selectedUsers.put(uid, uid);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                selectedUsers = new HashMap<>();
                                            }
                                        } else {
                                            selectedUsers = new HashMap<>();
                                        }
                                    } else {
                                        selectedUsers = new HashMap<>();
                                    }
                                }
                            });

                            // Loads assignable users from the database only when no list exists
                            // yet. If the first lookup leaves the list null or empty, a second
                            // lookup fills threadUsersList but leaves users as the first lookup
                            // set it.
                            if (threadUsersList == null) {
                                users = Database.getThreadUsers(taskInfo.getTid(), 0);
                                if (users != null && users.size() > 0) {
                                    ThreadUsers[] threadUsersLive = users.values().toArray(
                                            new ThreadUsers[0]
                                    );
                                    ThreadUsers[] threadUsersString = cleanUsersArray(threadUsersLive);
                                    threadUsersList = new LinkedList<ThreadUsers>(Arrays.asList(threadUsersString));
                                }
                                if (threadUsersList == null || threadUsersList.size() == 0) {
                                    Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(taskInfo.getTid(), 0);
                                    if (threadUsers != null && threadUsers.size() > 0) {
                                        ThreadUsers[] threadUsersLive = threadUsers.values().toArray(
                                                new ThreadUsers[0]
                                        );
                                        ThreadUsers[] threadUsersString = cleanUsersArray(threadUsersLive);
                                        threadUsersList = new LinkedList<ThreadUsers>(Arrays.asList(threadUsersString));
                                    }
                                }
                            }

                            // With no assignable users, the dialog still opens but has no list
                            // adapter, and Done has no click handler.
                            if (threadUsersList != null && threadUsersList.size() > 0) {
                                Gson gson = new Gson();
                                // The selector receives the same selectedUsers map. This adapter's
                                // selectedUser and setUsers, its UserAdapterCallback methods,
                                // change that field.
                                UserSelectAdapter userSelectAdapter = new UserSelectAdapter(
                                        context,
                                        threadUsersList,
                                        selectedUsers
                                );
                                userSelectorOptions.setAdapter(userSelectAdapter);
                                userSelectionComplete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Done saves whatever selectedUsers holds at that moment,
                                        // then closes the dialog.
                                        updateUsers(1);
                                        alertDialog.dismiss();
                                    }
                                });
                            }
                        }
                    });

                    // Chips are rebuilt from the stored assignedTo string, not from selectedUsers,
                    // and any matching ids are merged into selectedUsers on the way.
                    assignedTo.removeAllViews();
                    boolean userPresent = false;
                    if (taskInfo.getAssignedTo() != null) {
                        if (!taskInfo.getAssignedTo().matches("")) {
                            String[] assignedToList = taskInfo.getAssignedTo().split("\\|");
                            if (assignedToList.length > 0) {
                                for (int i = 0; i < assignedToList.length; i++) {
                                    if (assignedToList[i] != null && !assignedToList[i].matches("")) {
                                        // A non-numeric piece makes parseInt throw. The row's
                                        // catch then stops the loop, leaving the chips drawn so
                                        // far and the label unchanged.
                                        int uid = Integer.parseInt(assignedToList[i]);
                                        if (users != null && users.containsKey(uid)) {
                                            userPresent = true;
                                            if (!selectedUsers.containsKey(uid)) {
                                                selectedUsers.put(uid, uid);
                                            }

                                            // Recorded so that clearing every assignee later sends
                                            // these ids to the removeUsers endpoint.
                                            if (!globalApiUsers.contains(uid)) {
                                                globalApiUsers.add(uid);
                                            }

                                            ImageView letterTileImage = new ImageView(context);
                                            SimpleDraweeView userPicture = new SimpleDraweeView(context);
                                            // 45 dp in pixels for the current screen, for example
                                            // 90 px at a density of 2.0; both chip views get this
                                            // square size.
                                            int userPictureSize = (int) TypedValue
                                                    .applyDimension(
                                                            TypedValue.COMPLEX_UNIT_DIP,
                                                            45,
                                                            context.getResources().getDisplayMetrics()
                                                    );

                                            LinearLayout.LayoutParams uparams = new LinearLayout
                                                    .LayoutParams(userPictureSize, userPictureSize);
                                            letterTileImage.setLayoutParams(uparams);
                                            userPicture.setLayoutParams(uparams);
                                            // Fresco hierarchy showing the user_loading
                                            // placeholder while the image loads, clipped to a
                                            // circle.
                                            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                                    .setPlaceholderImage(R.drawable.user_loading)
                                                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                                                    .build();
                                            userPicture.setHierarchy(hierarchy);
                                            boolean showLetterTile = true;

                                            // A non-empty picture URL shows the photo; otherwise a
                                            // letter tile is generated from the full name. Only
                                            // one of the two views is added.
                                            if (users.get(uid).getPicture() != null && !users
                                                    .get(uid).getPicture().matches("")) {
                                                showLetterTile = false;
                                                userPicture.setImageURI(Uri.parse(users
                                                        .get(uid)
                                                        .getPicture())
                                                );
                                            }

                                            if (showLetterTile) {
                                                Bitmap bitmap = tileProvider.getLetterTile(
                                                        users.get(uid).getFullName(),
                                                        "key",
                                                        tileSize,
                                                        tileSize
                                                );
                                                letterTileImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                                                letterTileImage.setPadding(4, 4, 4, 4);
                                                assignedTo.addView(letterTileImage);
                                            } else {
                                                userPicture.setPadding(4, 4, 4, 4);
                                                assignedTo.addView(userPicture);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The label reflects only whether at least one stored id matched a known user.
                    if (!userPresent) {
                        addPeopleLabel.setText("Assign to..");
                    } else {
                        addPeopleLabel.setText("ASSIGNED TO");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 5) {
                try {
                    noteLable = (TextView) view.findViewById(R.id.noteLabel);
                    noteContent = (TextView) view.findViewById(R.id.noteContent);
                    notesContainer = (RelativeLayout) view.findViewById(R.id.notesContainer);

                    // Reset first because the description check below is the only thing that
                    // switches it to "NOTE".
                    noteLable.setText("Add Note..");

                    if (taskInfo.getDescription() != null && !taskInfo.getDescription().matches("")) {
                        // Keeps the note field in step with the task so the editor opens with the
                        // current text and change detection compares against it.
                        note = taskInfo.getDescription();
                        noteContent.setText(taskInfo.getDescription());
                        noteLable.setText("NOTE");
                    }

                    notesContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, Note.class);
                            // The host receives request code 9999 and is expected to route the
                            // data to onActivityResult or updateDescription.
                            intent.putExtra("content", note);
                            ((Activity)context).startActivityForResult(intent, 9999);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 6) {
                try {
                    final EditText commentContent = (EditText) view.findViewById(R.id.commentContent);
                    final Button createComment = (Button) view.findViewById(R.id.createComment);
                    final ImageView commentAttachments = (ImageView) view.findViewById(R.id.commentAttachments);

                    createComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The text is trimmed before it is handed to the host, so
                            // whitespace-only input arrives as an empty string. This handler
                            // leaves the input box as it is.
                            String comment = commentContent.getText().toString().trim();
                            callback.createComment(comment);
                        }
                    });

                    commentAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.commentsAttachmentLauncher();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 7) {
                try {
                    final TaskComments commentObject = (TaskComments) activity.get("commentObject");
                    // Attachment comments have no text: they show creator, picture and time, and
                    // the attachment details are read from the comment's info string.
                    if (commentObject.getComment().matches("")) {
                        ImageView creatorPictureLetterTile = (ImageView) view.findViewById(R.id
                                .creatorPicture);
                        SimpleDraweeView creatorPicture = (SimpleDraweeView) view.findViewById(R.id
                                .picture);
                        TextView createdDate = (TextView) view.findViewById(R.id.createdDate);
                        TextView creatorName = (TextView) view.findViewById(R.id.creatorName);

                        JSONObject attachmentInfo = gson.fromJson(commentObject.getInfo(),
                                JSONObject.class);
                        // isPhoto and thumb_m are read only when present; a blank thumb_m leaves
                        // url null.
                        int fileType = 0;
                        String url = null;
                        if (attachmentInfo.has("isPhoto")) {
                            fileType = attachmentInfo.getInt("isPhoto");
                        }

                        if (attachmentInfo.has("thumb_m")) {
                            if (!attachmentInfo.getString("thumb_m").trim().matches("")) {
                                url = attachmentInfo.getString("thumb_m");
                            }
                        }

                        // Both views' visibility is set explicitly so exactly one avatar shows:
                        // the remote picture when its URL is non-empty, else a letter tile made
                        // from the creator name.
                        boolean hideLetterTile = false;
                        if (commentObject.getCreatorPicture() != null && !commentObject
                                .getCreatorPicture().matches("")) {
                            hideLetterTile = true;
                            creatorPicture.setVisibility(View.VISIBLE);
                            creatorPictureLetterTile.setVisibility(View.GONE);
                            creatorPicture.setImageURI(Uri.parse(commentObject.getCreatorPicture()));
                        }

                        if (!hideLetterTile) {
                            creatorPictureLetterTile.setVisibility(View.VISIBLE);
                            creatorPicture.setVisibility(View.GONE);
                            Bitmap bitmap = tileProvider.getLetterTile(
                                    commentObject.getCreatorName(),
                                    "key",
                                    tileSize,
                                    tileSize
                            );
                            creatorPictureLetterTile.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        }
                        creatorName.setText(commentObject.getCreatorName());

                        // The comment time goes through the same formatter that the due date uses.
                        createdDate.setText(CommonHelper.fullFormatDueDate(commentObject.getTime()));
                    } else {
                        ImageView creatorPictureLetterTile = (ImageView) view.findViewById(R.id
                                .creatorPicture);
                        SimpleDraweeView creatorPicture = (SimpleDraweeView) view.findViewById(R.id
                                .picture);
                        TextView createdDate = (TextView) view.findViewById(R.id.createdDate);
                        TextView activityContent = (TextView) view.findViewById(R.id.activityContent);
                        TextView creatorName = (TextView) view.findViewById(R.id.creatorName);

                        boolean hideLetterTile = false;
                        if (commentObject.getCreatorPicture() != null && !commentObject
                                .getCreatorPicture().matches("")) {
                            hideLetterTile = true;
                            creatorPicture.setVisibility(View.VISIBLE);
                            creatorPictureLetterTile.setVisibility(View.GONE);
                            creatorPicture.setImageURI(Uri.parse(commentObject.getCreatorPicture()));
                        }

                        if (!hideLetterTile) {
                            creatorPictureLetterTile.setVisibility(View.VISIBLE);
                            creatorPicture.setVisibility(View.GONE);
                            Bitmap bitmap = tileProvider.getLetterTile(commentObject.getCreatorName(),
                                    "key", tileSize, tileSize);
                            creatorPictureLetterTile.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        }
                        creatorName.setText(commentObject.getCreatorName());
                        createdDate.setText(CommonHelper.fullFormatDueDate(commentObject.getTime()));
                        activityContent.setText(commentObject.getComment());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 8) {
                try {
                    TextView attachmentName = (TextView) view.findViewById(R.id.text);
                    ImageView attachmentIcon = (ImageView) view.findViewById(R.id.image);
                    SimpleDraweeView attachmentPicture = (SimpleDraweeView) view.findViewById(R.id
                            .attachment_picture);
                    TextView fileSize = (TextView) view.findViewById(R.id.fileSize);
                    RelativeLayout attachInfoContainer = (RelativeLayout) view.findViewById(R.id
                            .attachInfoContainer);
                    ImageButton deleteFromAttachments = (ImageButton) view.findViewById(R.id
                            .deleteFromAttachments);
                    // "attachment" holds an Attachments instance placed into the row's JSONObject.
                    final Attachments attachment = (Attachments) activity.get("attachment");

                    attachmentName.setText(attachment.getName());

                    if (attachment.getIsPhoto() == 1) {
                        if (attachment.getPath() != null && !attachment.getPath().matches("")) {
                            attachmentPicture.setImageURI(Uri.parse(attachment.getPath()));
                        } else {
                            attachmentPicture.setImageURI(Uri.parse("file://" + attachment.getLocalPath()));
                        }
                    } else if (attachment.getMimeType() != null && attachment.getMimeType().contains("video/")) {
                        attachmentIcon.setImageResource(R.drawable.ic_videocam_black_24dp);
                    } else if (attachment.getMimeType() != null && attachment.getMimeType().contains("audio/")) {
                        attachmentIcon.setImageResource(R.drawable.ic_library_music_black_24dp);
                    } else if (attachment.getExtension().matches("pdf")) {
                        attachmentIcon.setImageResource(R.drawable.ic_pdf);
                    } else if (attachment.getExtension().matches("doc")
                            || attachment.getExtension().matches("docx")
                            || attachment.getExtension().matches("dot")
                            || attachment.getExtension().matches("dotx")) {
                        attachmentIcon.setImageResource(R.drawable.ic_word);
                    } else if (attachment.getExtension().matches("ppt")
                            || attachment.getExtension().matches("pptx")) {
                        attachmentIcon.setImageResource(R.drawable.ic_ppt);
                    } else if (attachment.getExtension().matches("xls")
                            || attachment.getExtension().matches("xlsx")) {
                        attachmentIcon.setImageResource(R.drawable.ic_excel);
                    } else if (attachment.getExtension().matches("txt")) {
                        attachmentIcon.setImageResource(R.drawable.ic_txt);
                    } else {
                        attachmentIcon.setImageResource(R.drawable.ic_file);
                    }

                    fileSize.setText("" + CommonHelper.humanReadableByteCount(attachment.getSize(), true));

                    // Removes the row at the position captured at bind time and refreshes, which
                    // rebinds rows with new positions. The host is then told which attachment to
                    // drop by its local id.
                    deleteFromAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                activities.remove(position);
                                notifyDataSetChanged();
                                callback.RemoveAtt(attachment.getLocalId());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                    // Photos go to the host's picker. Non-photos without a local file are
                    // downloaded by the host. A local file with a MIME type opens in an external
                    // viewer; otherwise the user sees a toast.
                    attachInfoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String errorMessage = CommonHelper.errorMessage(attachment.getExtension());
                                String mimeType = attachment.getMimeType();

                                boolean isLocalFilePresent = false;
                                // An empty local path counts as no local file. A null path throws,
                                // and the catch below shows the same error toast.
                                if (!attachment.getLocalPath().matches("")) {
                                    File localFile = new File(attachment.getLocalPath());
                                    isLocalFilePresent = localFile.exists() && localFile.isFile();
                                }

                                if (attachment.getIsPhoto() == 1) {
                                    callback.showPicker(attachment.getLocalId());
                                } else if (!isLocalFilePresent) {
                                    callback.fileDownload(attachment.getPath(), attachment);
                                } else if (mimeType != null && !mimeType.matches("")) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    File file = new File(attachment.getLocalPath());
                                    // getUriForFile only works when this authority matches a
                                    // FileProvider declared in the app manifest that covers the
                                    // file's directory. The read grant added next lets the
                                    // receiving app open the content URI.
                                    intent.setDataAndType(FileProvider.getUriForFile(
                                            context.getApplicationContext(),
                                            "com.melsalin.zala.libs.FilePicker.provider",
                                            file), mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // When no app can handle the intent, startActivity throws and
                                    // the catch shows the extension's error message.
                                    context.startActivity(intent);
                                } else {
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                String errorMessage = CommonHelper.errorMessage(attachment.getExtension());
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 9) {
                try {
                    addAttachments = (RelativeLayout) view.findViewById(R.id.addAttachments);
                    addAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callback.launchAttachmentSelector();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 10) {
                try {
                    loadMore = (TextView) view.findViewById(R.id.loadMore);
                    loading = (LinearLayout) view.findViewById(R.id
                            .commentsLoading);
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Swaps the button for a spinner before asking the host for more
                            // comments. Because rows are re-inflated on the next bind, a refresh
                            // shows the button again.
                            loadMore.setVisibility(View.GONE);
                            loading.setVisibility(View.VISIBLE);
                            callback.loadMoreComments();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 11) {
                try {
                    TextView dateHeader = (TextView) view.findViewById(R.id.dateHeader);
                    dateHeader.setText(activity.getString("date"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (activity.getInt("type") == 12) {

                try {
                    priorityContainer = (RelativeLayout) view.findViewById(R.id.priorityContainer);
                    final TextView priorityString = (TextView) view.findViewById(R.id.priority_text);
                    final TextView priorityFlag = (TextView) view.findViewById(R.id.priorityFlag);

                    // The priority stored in the row overrides taskInfo's value every time this
                    // row is bound.
                    int priorityLevel = activity.getInt("priority");
                    taskInfo.setPriority(priorityLevel);
                    updatePriority(priorityLevel, priorityString, priorityFlag);

                    priorityContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder prioirityBuilder = new AlertDialog.Builder(context);

                            // Dialog index 0 to 3 maps to priority 1 to 4, so tapping "High" at
                            // index 2 sends 3. Each choice informs the host, updates taskInfo and
                            // recolours this row.
                            final PriorityItem[] items = new PriorityItem[]{
                                    new PriorityItem("Low", R.drawable.ic_flag_blue_14dp),
                                    new PriorityItem("Normal", R.drawable.ic_flag_green_14dp),
                                    new PriorityItem("High", R.drawable.ic_flag_orange_14dp),
                                    new PriorityItem("Urgent", R.drawable.ic_flag_red_14dp)
                            };

                            ListAdapter adapter = new PriorityItemsAdapter(
                                    context,
                                    items);

                            prioirityBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    if (item == 0) {
                                        callback.setPriority(item + 1);
                                        taskInfo.setPriority(item + 1);
                                        updatePriority(item + 1, priorityString, priorityFlag);
                                    } else if (item == 1) {
                                        callback.setPriority(item + 1);
                                        taskInfo.setPriority(item + 1);
                                        updatePriority(item + 1, priorityString, priorityFlag);
                                    } else if (item == 2) {
                                        callback.setPriority(item + 1);
                                        taskInfo.setPriority(item + 1);
                                        updatePriority(item + 1, priorityString, priorityFlag);
                                    } else if (item == 3) {
                                        callback.setPriority(item + 1);
                                        taskInfo.setPriority(item + 1);
                                        updatePriority(item + 1, priorityString, priorityFlag);
                                    }
                                }
                            }).show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(activity.getInt("type") == 13) {

                try {
                    // The row is hidden when the email URL is null, empty or the literal text
                    // "null".
                    if (taskInfo.getEmailUrl() != null) {
                        if (taskInfo.getEmailUrl().matches("") || taskInfo.getEmailUrl().matches
                                ("null")) {
                            view.setVisibility(View.GONE);
                        } else {
                            TextView openEmail = (TextView) view.findViewById(R.id.open_email_option);
                            openEmail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (taskInfo.getLocalEmailUrl() != null) {
                                        if (!taskInfo.getLocalEmailUrl().trim().matches("")) {
                                            callback.openEmail("file://" + taskInfo.getLocalEmailUrl());
                                        } else {
                                            callback.emailDownload(taskInfo.getEmailUrl());
                                        }
                                    } else {
                                        callback.emailDownload(taskInfo.getEmailUrl());
                                    }
                                }
                            });
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(activity.getInt("type") == 14) {
                try {
                    // Hidden under the same null, empty or "null" rule. Tapping the address opens
                    // a chooser for a mailto message to the sender.
                    if(taskInfo.getEmailFrom() != null) {
                        if(taskInfo.getEmailFrom().matches("") || taskInfo.getEmailFrom().matches
                                ("null")){
                            view.setVisibility(View.GONE);
                        } else {
                            TextView senderFromAddress = (TextView) view.findViewById(R.id.from_email);
                            senderFromAddress.setText(taskInfo.getEmailFrom());
                            senderFromAddress.setOnClickListener(new View.OnClickListener()  {
                                @Override
                                public void onClick(View v) {
                                    Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", taskInfo.getEmailFrom(), null));
                                    context.startActivity(Intent.createChooser(sendEmail, "Send email..."));
                                }
                            });
                        }
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(activity.getInt("type") == 15) {
                try {
                    TextView creatorName = (TextView) view.findViewById(R.id.creator_name);
                    ImageView creatorIcon = (ImageView) view.findViewById(R.id.creator_icon);
                    SimpleDraweeView creatorPicture = (SimpleDraweeView) view.findViewById(R.id.creator_picture);
                    TextView taskCreatedTime = (TextView) view.findViewById(R.id.task_created_time);

                    // The task's creator name is used unless the row carries a non-empty
                    // "creatorName", which takes priority.
                    String cName = taskInfo.getCreatedByName();

                    if(activity.has("creatorName")){
                        if(!activity.getString("creatorName").matches("")){
                            cName = activity.getString("creatorName");
                        }
                    }

                    creatorName.setText(cName);

                    String cImage = "";
                    if(activity.has("creatorPicture")){
                        if(!activity.getString("creatorPicture").matches("")){
                            cImage = activity.getString("creatorPicture");
                        }
                    }

                    // With no creator picture in the row, a letter tile from the chosen name is
                    // shown and the remote picture view is hidden.
                    if(cImage.matches("")){
                        Bitmap bitmap = tileProvider.getLetterTile(cName, "key", tileSize, tileSize);
                        creatorIcon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        creatorPicture.setVisibility(View.GONE);
                        creatorIcon.setVisibility(View.VISIBLE);
                    } else {
                        creatorPicture.setImageURI(Uri.parse(cImage));
                        creatorIcon.setVisibility(View.GONE);
                        creatorPicture.setVisibility(View.VISIBLE);
                    }

                    taskCreatedTime.setText(CommonHelper.fullFormatDueDate(taskInfo.getCreated()));
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            } else if(activity.getInt("type") == 16){
                // Type 16 has no branch in the inflate pass, so its empty placeholder layout is
                // inflated here instead.
                LayoutInflater inf = LayoutInflater.from(context);
                view = inf.inflate(R.layout.empty_comment_container, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    /**
     * Maps priority 1 to 4 to Low, Normal, High and Urgent, giving the label and flag the matching
     * colour. Any other value still sets taskInfo's priority but leaves the texts as they were.
     */
    private void updatePriority(int item, TextView priorityString, TextView priorityFlag) {
        taskInfo.setPriority(item);
        if (item == 1) {
            priorityString.setText("Low");
            priorityString.setTextColor(context.getResources().getColor(R.color.task_priority_low));
            priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_low));
        } else if (item == 2) {
            priorityString.setText("Normal");
            priorityString.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
            priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
        } else if (item == 3) {
            priorityString.setText("High");
            priorityString.setTextColor(context.getResources().getColor(R.color.task_priority_high));
            priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_high));
        } else if (item == 4) {
            priorityString.setText("Urgent");
            priorityString.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
            priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
        }
    }

    /**
     * Handles only the note editor's result (request 9999, RESULT_OK and action "save"). It needs
     * the note row to have been bound, since it writes to the captured note views.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.getStringExtra("action").matches("save")) {
                    String noteContentString = data.getStringExtra("noteContent");
                    noteLable.setText("Add Note..");
                    // Trimmed comparison: "abc " returned for a stored "abc" counts as unchanged,
                    // so nothing is written or queued and the label stays "Add Note..".
                    if (!note.trim().equals(noteContentString.trim())) {
                        note = noteContentString;
                        ContentValues values = new ContentValues();
                        values.put("description", note);
                        int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " +
                                taskId);
                        // The request is queued only when the local task row was actually updated,
                        // so a missing local task produces no server call.
                        if (affectedRows != 0) {
                            Queue[] queItem = new Queue[1];
                            JSONObject postData = new JSONObject();
                            String params;

                            // An empty note clears the shown text but leaves the label at "Add
                            // Note..". This path leaves taskInfo's description unchanged.
                            if (note != null) {
                                if (!note.matches("")) {
                                    noteContent.setText(note);
                                    noteLable.setText("NOTE");
                                } else {
                                    noteContent.setText("");
                                }
                            } else {
                                noteContent.setText("");
                            }

                            try {
                                postData.put("description", note);
                                postData.put("id", taskId);
                                postData.put("z", 1);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Gson gson = new Gson();
                            // The JSON object is serialized with Gson into the queue item's params
                            // string; the queue item ties it to this task and its thread id.
                            params = gson.toJson(postData, JSONObject.class);
                            Queue queue = new Queue();
                            queue.setSourceId(taskId);
                            queue.setSource("tasks");
                            queue.setMethod("POST");
                            queue.setEndpoint("api/tasks/update");
                            queue.setParams(params);
                            queue.setThreadId(taskInfo.getTid());
                            queItem[0] = queue;
                            Database.addQueueItems(queItem);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void DateTimeSet(Date date) {
        try {
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getRawOffset();
            // Raw offset in seconds, excluding daylight saving. For UTC+1 that is 3600.
            long offsetConverted = ((long) offset / 1000);
            long duedate = date.getTime() / 1000;

            // Shifts the picked time by the zone offset before storing. For example, a pick at
            // 100000 s with a 3600 s offset stores and sends 96400.
            long localtimeStamp = (duedate - offsetConverted);

            ContentValues values = new ContentValues();
            values.put("due", localtimeStamp);

            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);

            if (affectedRows != 0) {
                JSONObject postData = new JSONObject();
                Queue[] queItem = new Queue[1];
                String params;

                postData.put("taskId", taskId);
                postData.put("z", 1);
                postData.put("due", CommonHelper.formatTime(localtimeStamp));

                Gson gson = new Gson();
                params = gson.toJson(postData, JSONObject.class);
                Queue queue = new Queue();
                queue.setSourceId(taskId);
                queue.setSource("tasks");
                queue.setMethod("POST");
                queue.setEndpoint("api/tasks/dueDate");
                queue.setParams(params);
                queue.setThreadId(taskInfo.getTid());
                queItem[0] = queue;
                Database.addQueueItems(queItem);

                dueDate.setText(CommonHelper.fullFormatDueDate(localtimeStamp));
                dueDate.setVisibility(View.VISIBLE);
                setDueDate.setText("DUE ON");
                // Adds the offset back, so taskInfo holds the picked 100000 s from the example.
                // That is the value the due-date row reads when notifyDataSetChanged rebinds it.
                taskInfo.setDue(localtimeStamp + offsetConverted);
                notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void ClearDateTime() {
        try {
            ContentValues values = new ContentValues();
            values.put("due", 0);

            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);

            if (affectedRows != 0) {
                JSONObject postData = new JSONObject();
                Queue[] queItem = new Queue[1];
                String params;

                postData.put("taskId", taskId);
                postData.put("remove", 1);

                Gson gson = new Gson();
                params = gson.toJson(postData, JSONObject.class);
                Queue queue = new Queue();
                queue.setSourceId(taskId);
                queue.setSource("tasks");
                queue.setMethod("POST");
                queue.setEndpoint("api/tasks/dueDate");
                queue.setParams(params);
                queue.setThreadId(taskInfo.getTid());
                queItem[0] = queue;
                Database.addQueueItems(queItem);

                // Updates the captured views directly without rebinding; if the due-date row was
                // never bound these calls throw and are logged.
                dueDate.setText("");
                dueDate.setVisibility(View.GONE);
                setDueDate.setText("Set Due Date");
                taskInfo.setDue(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves an inline name edit when the edit box differs from the shown name (both trimmed). It
     * then always restores the name views and shows the main toolbar, so the name row must already
     * be bound.
     */
    public void updateName() {
        String newTaskName = taskName.getText().toString().trim();
        String updatedName = editTaskName.getText().toString().trim();

        if (!newTaskName.trim().equals(updatedName.trim())) {
            isTaskNameOpen = false;
            isCommentFocus = false;

            ContentValues values = new ContentValues();
            // The untrimmed edit text goes to the database, while the trimmed version is shown,
            // kept in taskInfo and sent to the API.
            values.put("name", editTaskName.getText().toString());
            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);
            if (affectedRows != 0) {
                Queue[] queItem = new Queue[1];
                String params;

                taskName.setText(updatedName);
                editTaskName.setText(updatedName);

                JSONObject postData = new JSONObject();
                taskInfo.setName(updatedName);
                try {
                    postData.put("name", updatedName);
                    postData.put("id", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Gson gson = new Gson();
                params = gson.toJson(postData, JSONObject.class);
                Queue queue = new Queue();
                queue.setSourceId(taskId);
                queue.setSource("tasks");
                queue.setMethod("POST");
                queue.setEndpoint("api/tasks/update");
                queue.setParams(params);
                queue.setThreadId(taskInfo.getTid());
                queItem[0] = queue;
                Database.addQueueItems(queItem);
            }
        }

        taskName.setVisibility(View.VISIBLE);
        editTaskName.setVisibility(View.INVISIBLE);
        editTaskName.setVisibility(View.INVISIBLE);
        isTaskNameOpen = false;
        isCommentFocus = false;

        callback.showMainToolbar();
    }

    /**
     * Drops the edit mode flags and focus without saving. clearFocus is wrapped because
     * editTaskName is null until the name row has been bound.
     */
    public void cancelNameUpdate() {
        isTaskNameOpen = false;
        isCommentFocus = false;
        try {
            editTaskName.clearFocus();
        } catch (Exception ex) {
        }
        callback.showMainToolbar();
    }

    /**
     * Copies into an ArrayList and removes every null entry, preserving order. For example, [a,
     * null, b] becomes [a, b].
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] usersList) {
        ArrayList<ThreadUsers> tempList = new ArrayList<ThreadUsers>(Arrays.asList(usersList));
        tempList.removeAll(Collections.<ThreadUsers>singleton(null));
        return tempList.toArray(new ThreadUsers[tempList.size()]);
    }

    /**
     * Saves the current selectedUsers. With ids selected it stores them and queues assignTo; with
     * none it clears the column and queues removeUsers for the previously shown ids. It then
     * redraws the chips from the selection taken at entry.
     */
    private void updateUsers(int uiRender) {
        List<Tasks> taskInfoList = new ArrayList<>();
        // Snapshot taken before globalApiUsers is reassigned, and used for the redraw at the end.
        Integer[] selectedUIDS = selectedUsers.values().toArray(new Integer[0]);

        ContentValues values = new ContentValues();

        if (selectedUsers.size() > 0) {
            // Remembers exactly this selection so a later clear removes these ids.
            globalApiUsers = new ArrayList<Integer>(Arrays.asList(selectedUsers.values().toArray(new Integer[0])));
            Integer[] selectedTaskIds = selectedUsers.values().toArray(new Integer[0]);
            // HashMap iteration order decides the id order. For ids 3 and 7 the stored column
            // becomes "|3|7|" and the API string "3_7", matching the pipe format the rest of the
            // adapter splits.
            String selectedIDSInSeparator = "|" + implodeIntArray(selectedTaskIds, "|") + "|";
            String stringForApi = implodeIntArray(selectedTaskIds, "_");
            values.put("assignedTo", selectedIDSInSeparator);
            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);
            if (affectedRows != 0) {
                try {
                    JSONObject postData = new JSONObject();
                    Queue[] queItem = new Queue[1];
                    String params;

                    postData.put("taskId", taskId);
                    postData.put("uids", stringForApi);

                    Gson gson = new Gson();
                    params = gson.toJson(postData, JSONObject.class);
                    Queue queue = new Queue();
                    queue.setSourceId(taskId);
                    queue.setSource("tasks");
                    queue.setMethod("POST");
                    queue.setEndpoint("api/tasks/assignTo");
                    queue.setParams(params);
                    queue.setThreadId(taskInfo.getTid());
                    queItem[0] = queue;
                    Database.addQueueItems(queItem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // Clearing stores an empty string, which the rendering code treats as no assignees.
            values.put("assignedTo", "");
            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);

            List<Integer> selectedTaskIds = new ArrayList<Integer>();
            for (int i: users.keySet())
            {
                selectedTaskIds.add(i);
            }
            // The previously shown ids are joined for the API before the list is emptied; when
            // there were none, no request is queued.
            Integer[] des = (Integer[]) globalApiUsers.toArray(new Integer[0]);
            String stringForApi = implodeIntArray(des, "_");
            globalApiUsers = new ArrayList<Integer>();
            if (affectedRows != 0) {
                try {
                    if (des.length > 0) {
                        JSONObject postData = new JSONObject();
                        Queue[] queItem = new Queue[1];
                        String params;

                        postData.put("taskId", taskId);
                        postData.put("uids", stringForApi);

                        Gson gson = new Gson();
                        params = gson.toJson(postData, JSONObject.class);
                        Queue queue = new Queue();
                        queue.setSourceId(taskId);
                        queue.setSource("tasks");
                        queue.setMethod("POST");
                        queue.setEndpoint("api/tasks/removeUsers");
                        queue.setParams(params);
                        queue.setThreadId(taskInfo.getTid());
                        queItem[0] = queue;
                        Database.addQueueItems(queItem);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The chips are redrawn from the saved selection so the row matches without a full rebind;
        // ids of 0 and ids not in users are skipped.
        assignedTo.removeAllViews();

        if (selectedUIDS.length == 0) {
            addPeopleLabel.setText("Assign to..");
        } else {
            addPeopleLabel.setText("ASSIGNED TO");
            for (int i = 0; i < selectedUIDS.length; i++) {
                if (selectedUIDS[i] != null && selectedUIDS[i] != 0) {
                    int uid = selectedUIDS[i];
                    if (users != null && users.containsKey(uid)) {
                        if (!selectedUsers.containsKey(uid)) {
                            selectedUsers.put(uid, uid);
                        }

                        ImageView letterTileImage = new ImageView(context);
                        SimpleDraweeView userPicture = new SimpleDraweeView(context);
                        int userPictureSize = (int) TypedValue
                                .applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        45,
                                        context.getResources().getDisplayMetrics()
                                );

                        LinearLayout.LayoutParams uparams = new LinearLayout.LayoutParams
                                (userPictureSize, userPictureSize);
                        letterTileImage.setLayoutParams(uparams);
                        userPicture.setLayoutParams(uparams);
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                .setPlaceholderImage(R.drawable.user_loading)
                                .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                                .build();
                        userPicture.setHierarchy(hierarchy);
                        boolean showLetterTile = true;

                        if (users.get(uid).getPicture() != null && !users
                                .get(uid).getPicture().matches("")) {
                            showLetterTile = false;
                            userPicture.setImageURI(Uri.parse(users
                                    .get(uid)
                                    .getPicture())
                            );
                        }

                        if (showLetterTile) {
                            Bitmap bitmap = tileProvider.getLetterTile(
                                    users.get(uid).getFullName(),
                                    "key",
                                    tileSize,
                                    tileSize
                            );
                            letterTileImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                            letterTileImage.setPadding(4, 4, 4, 4);
                            assignedTo.addView(letterTileImage);
                        } else {
                            userPicture.setPadding(4, 4, 4, 4);
                            assignedTo.addView(userPicture);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins values with the glue and no trailing separator. For example, [3, 7] with "_" gives
     * "3_7", [5] gives "5", and an empty array gives "". A null element is appended as the text
     * "null".
     */
    public static String implodeIntArray(Integer[] inputArray, String glueString) {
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

    @Override
    public void selectedList(int listId, String listName) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Only reacts for the list whose id is activity_comment_item. It records the item count once
     * the last item becomes visible and does nothing else.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        if (view.getId() == R.id.activity_comment_item) {
            // For example, first visible 5 plus 10 visible equals 15; when the total is also 15,
            // the bottom is visible and preLast becomes 15.
            final int lastItem = firstVisibleItem + visibleItemCount;

            if (lastItem == totalItemCount) {
                if (preLast != lastItem) { //to avoid multiple calls for last item
                    preLast = lastItem;
                }
            }
        }
    }

    /**
     * Saves the note editor's result like onActivityResult, but also keeps taskInfo's description
     * in step. A blank note sends removeDescription = 1 instead of the text.
     */
    public void updateDescription(Intent data) {
        if (data.getStringExtra("action").matches("save")) {
            String noteContentString = data.getStringExtra("noteContent");
            noteLable.setText("Add Note..");
            // The trimmed comparison skips all writes when only surrounding whitespace changed.
            if (!note.trim().equals(noteContentString.trim())) {
                note = noteContentString;
                ContentValues values = new ContentValues();
                values.put("description", note);
                int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " +
                        taskId);
                if (affectedRows != 0) {
                    Queue[] queItem = new Queue[1];
                    JSONObject postData = new JSONObject();
                    String params;

                    if (note != null) {
                        if (!note.matches("")) {
                            taskInfo.setDescription(note);
                            noteContent.setText(note);
                            noteLable.setText("NOTE");
                        } else {
                            taskInfo.setDescription("");
                            noteContent.setText("");
                        }
                    } else {
                        noteContent.setText("");
                        taskInfo.setDescription("");
                    }

                    try {
                        // Whitespace-only text such as "   " is stored as is locally but sent as a
                        // removal request.
                        if (note.trim().matches("")) {
                            postData.put("removeDescription", 1);
                        } else {
                            postData.put("description", note);
                        }
                        postData.put("id", taskId);
                        postData.put("z", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Gson gson = new Gson();
                    params = gson.toJson(postData, JSONObject.class);
                    Queue queue = new Queue();
                    queue.setSourceId(taskId);
                    queue.setSource("tasks");
                    queue.setMethod("POST");
                    queue.setEndpoint("api/tasks/update");
                    queue.setParams(params);
                    queue.setThreadId(taskInfo.getTid());
                    queItem[0] = queue;
                    Database.addQueueItems(queItem);
                }
            }
        }
    }

    /**
     * Swaps in new rows and task data. notifyDataSetInvalidated makes the list rebuild every row,
     * which also refreshes the captured view fields.
     */
    public void setData(List<JSONObject> activities, Tasks taskInfo) {
        this.activities = activities;
        this.taskInfo = taskInfo;
        notifyDataSetInvalidated();
    }

    /**
     * Replaces the task without notifying the list; visible rows keep their old values until the
     * next bind.
     */
    public void updateTaskInfo(Tasks task) {
        this.taskInfo = task;
    }

    @Override
    public void selectedUser(int uid, String userName, int position) {
        try {
            if (position == 1) {
                if (!selectedUsers.containsKey(uid)) {
                    selectedUsers.put(uid, uid);
                }
            } else {
                selectedUsers.remove(uid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setUsers(Map<Integer, Integer> selectedUsers) {
        this.selectedUsers = selectedUsers;
        updateAssignedusers();
    }

    /**
     * Same toggle rule as selectedUser, for callers outside the selector.
     */
    public void updateUsers(int uid, String userName, int position) {
        try {
            if (position == 1) {
                if (!selectedUsers.containsKey(uid)) {
                    selectedUsers.put(uid, uid);
                }
            } else {
                selectedUsers.remove(uid);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a name returned from the full-screen editor when the action is "save", without
     * checking whether it changed. It updates the shown name and taskInfo, leaves the inline edit
     * box as it is, and needs the name row to be bound.
     */
    public void updateNameContent(Intent data) {
        if (data.getStringExtra("action").matches("save")) {
            String nameContent = data.getStringExtra("nameContent");
            ContentValues values = new ContentValues();
            values.put("name", nameContent);
            int affectedRows = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);
            if (affectedRows != 0) {
                Queue[] queItem = new Queue[1];
                String params;

                taskName.setText(nameContent);

                JSONObject postData = new JSONObject();
                taskInfo.setName(nameContent);
                try {
                    postData.put("name", nameContent);
                    postData.put("id", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Gson gson = new Gson();
                params = gson.toJson(postData, JSONObject.class);
                Queue queue = new Queue();
                queue.setSourceId(taskId);
                queue.setSource("tasks");
                queue.setMethod("POST");
                queue.setEndpoint("api/tasks/update");
                queue.setParams(params);
                queue.setThreadId(taskInfo.getTid());
                queItem[0] = queue;
                Database.addQueueItems(queItem);
            }
        }
    }

    /**
     * Flips completion from the current taskInfo state: it updates the checkbox and taskInfo,
     * calls reopenTask or completeTask, then rebinds the list.
     */
    public void completeItem() {
        Tasks tasks = new Tasks();
        if (taskInfo.getIsClosed() == 1) {
            Log.d("Tasks", "From 4");
            taskCompleteStatus.setChecked(false);
            taskInfo.setIsClosed(0);
            tasks.reopenTask(context, taskId, taskInfo.getTid(), taskInfo.getLid());
        } else {
            taskCompleteStatus.setChecked(true);
            taskInfo.setIsClosed(1);
            tasks.completeTask(context, taskId, taskInfo.getTid());
        }
        notifyDataSetChanged();
    }

    static class Cell {
    }

    /**
     * Each of these helpers simulates a tap on a view captured by getView, opening the same dialog
     * or picker a user tap would. They throw a NullPointerException if that row has not been bound
     * yet.
     */
    public void updateDueDate() {
        dueDateContainer.performClick();
    }

    public void updateAssignedusers() {
        assignedUserContainer.performClick();
    }

    public void updatePriorityData() {
        priorityContainer.performClick();
    }

    public void addAttachmentsLauncher() {
        addAttachments.performClick();
    }

    /**
     * Contract the host must implement. The adapter hands it list choice, comment creation,
     * attachment picking and viewing, downloads, email opening, priority changes, loading more
     * comments and toolbar changes.
     */
    public interface TaskDetailsAdapterCallback {
        void updateComments();

        void setPriority(int priority);

        void showPicker(int localId);

        void openImageViewer(TaskComments commentObject);

        /**
         * Receives the attachment's remote path together with the attachment, used when no local
         * copy exists.
         */
        void fileDownload(String path, Attachments attachment);

        /**
         * Called after the attachment's row is already removed from this adapter, with that
         * attachment's local id.
         */
        void RemoveAtt(int localId);

        void launchAttachmentSelector();

        void hideMainToolbar();

        void showMainToolbar();

        void updateList();

        void createComment(String comment);

        void emailDownload(String emailUrl);

        void loadMoreComments();

        void commentsAttachmentLauncher();

        void openEmail(String email);
    }
}
