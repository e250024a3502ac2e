/*
 * Drives a task-creation screen as a ListView of mixed rows. Each row is a JSONObject whose int
 * "type" picks the layout that getView inflates and binds: task name, header, list picker, due
 * date, assignees, note, comment form, comments, attachments, add-attachment button, load-more,
 * date separator or priority. Every editor writes into one shared Tasks object, taskInfo, which
 * the host reads back through getUpdatedTaskInfo or getDataOfTask. The host Context must implement
 * TaskCreateAdapterCallback, and the adapter passes itself to pickers and list adapters as their
 * listener. Some row views are kept in fields when their row is drawn and are reused by later
 * callbacks, so those callbacks need that row to have been shown first.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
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
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.SimpleDateTimePicker;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.PriorityItem;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskCreateAdapter extends BaseAdapter implements ListSelectAdapter.ListsAdapterCallback, DateTimePicker.OnDateTimeSetListener, UserSelectAdapter.UserAdapterCallback, AttachmentsHelper.OnCompleteListener{

    private static final String TAG = TaskCreateAdapter.class.getSimpleName();
    /**
     * Name of the SharedPreferences file from which the constructor reads the signed-in user's id
     * under the key "UID".
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private Context context;
    /**
     * Compared with each comment's creator in the type 7 row to choose the "by me" layout; it
     * stays 0 when no UID is stored.
     */
    private int currentUserId = 0;
    /**
     * The task being built. Every row editor and picker callback writes here, and the constructor
     * copies only the name, description, due and priority of the task it is given.
     */
    Tasks taskInfo = new Tasks();
    /**
     * Local task id that updateDescription uses in its database WHERE clause and in the queued
     * request; this class never assigns it.
     */
    int taskId = 0;
    /**
     * Row descriptors. Each holds an int "type" plus type-specific keys, such as "headerName",
     * "lists", "threadUsers", "commentObject", "attachment" or "date".
     */
    List<JSONObject> activities;
    /**
     * Chosen assignees, keyed and valued by the same user id (put(id, id)), so values() yields the
     * ids.
     */
    Map<Integer, Integer> selectedUsers = new HashMap<>();
    /**
     * Snapshot of selectedUsers taken when the picker's Done button is pressed; cancelling the
     * picker restores selectedUsers from it.
     */
    Map<Integer, Integer> previousSelectedUsers = new HashMap<>();
    Resources res;
    /**
     * Users that can be assigned, by id. It is filled from the type 4 row's "threadUsers" object
     * or from Database.getThreadUsers, and assignee avatars are drawn only for ids present here.
     */
    Map<Integer, ThreadUsers> users = new HashMap<>();
    /**
     * Ids taken from taskInfo's assignedTo string and found in users, added once each while the
     * type 4 row is drawn.
     */
    List<Integer> globalApiUsers = new ArrayList<>();
    /**
     * Pixel size read from a dimension resource and used as both width and height of generated
     * letter-tile bitmaps.
     */
    int tileSize;
    LetterTileProvider tileProvider;
    /**
     * Sorted, null-free list that the user picker shows. It stays null until a users map with
     * entries has been seen.
     */
    List<ThreadUsers> threadUsersList;
    boolean isTaskNameOpen = false;
    SharedPreferences sharedPreference;
    SharedPreferences.Editor editor;
    /**
     * These fields are bound when the type 4 and type 5 rows are drawn. updateUsers and
     * onActivityResult dereference them, so those rows must have been built before either runs.
     */
    private TextView noteLable, addPeopleLabel, viewDescriptionMore;
    private FlowLayout assignedTo;
    private TextView noteContent;
    private RelativeLayout notesContainer, addAttachments, assignedUserContainer;

    ListView commentsContainer;
    private ListView attachListView;
    EditText commentContent;
    Button createComment;
    boolean isCommentFocus = false;
    InputMethodManager inputMethodManager;
    /**
     * Current note text. It starts empty, is seeded from the description by the type 5 row, and is
     * compared against what the Note screen returns.
     */
    private String note = "";
    /**
     * Thread id from the constructor, also copied into taskInfo. It is attached to the update
     * request that updateDescription queues.
     */
    private int tid = 0;

    AlertDialog attachmentDialog;
    private GridView gridView;
    private GridViewOptionsAdapter gridAdapter;
    private String imageFilePath = "";
    private boolean addMore = false;
    private GridViewAttachAdapter gridAttachAdapter;
    private List<Attachments> attachments = new ArrayList<>();
    private int attachmentIndex = 0;
    /**
     * Host activity, cast from the constructor's context. Rows use it to toggle the add button,
     * open attachment selection, show image popups and remove attachments.
     */
    private TaskCreateAdapterCallback callback;
    boolean skipKeyboardClosing = false;
    Gson gson = new Gson();
    /**
     * Id and name of the chosen list. They are set from the type 2 row descriptor on first draw or
     * from the list dialog, and the name is what the list row displays.
     */
    int selectedListId = 0;
    String selectedListName = "";
    LayoutInflater inflater;
    Handler handler;
    /**
     * Due date views, rebound each time the type 3 row is drawn. DateTimeSet and ClearDateTime
     * update whichever instances were bound last.
     */
    TextView dueDate;
    RelativeLayout dueDateContainer;
    TextView setDueDate;
    TextView taskName;


    /**
     * Fails with a RuntimeException when the context does not implement TaskCreateAdapterCallback.
     * It starts taskInfo with the incoming name, description, due and priority, empty assignee
     * strings and list id 0. It then prepares letter tiles, preferences and the input method
     * manager.
     */
    public TaskCreateAdapter(Context context, List<JSONObject> activities, int tid, Tasks task) {
        this.context = context;
        this.activities = activities;
        Log.d(TAG, "TaskCreateAdapter");
        // Check that the activity is using the implementation class
        if (context instanceof TaskCreateAdapterCallback) {
            this.callback = (TaskCreateAdapterCallback) context;
        }else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        this.tid = tid;
        taskInfo.setName(task.getName());
        taskInfo.setDescription(task.getDescription());
        // Starting with no assignees means the type 4 row draws no avatars until selectedUser
        // fills this string.
        taskInfo.setAssignedTo("");
        taskInfo.setTid(tid);

        taskInfo.setDue(task.getDue());
        taskInfo.setAssigned("");
        // Zero marks "no list chosen yet", so the first draw of the type 2 row takes the list from
        // its row descriptor.
        taskInfo.setLid(0);
        taskInfo.setPriority(task.getPriority());

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        // Letter tiles get a 10 dp corner radius, converted to pixels for the current screen
        // density.
        float mLetterTileRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, mLetterTileRadius, true);

        sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreference.edit();
        // A missing UID falls back to "0" and parses to 0; a stored non-numeric value would make
        // parseInt throw here.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID","0"));

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public int getCount() {
        // One list row per descriptor, so adding or removing descriptors followed by
        // notifyDataSetChanged changes the screen.
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        final JSONObject object = activities.get(position);
        try {
            // Task name editor. Each redraw inflates a new EditText, fills it from taskInfo, puts
            // the cursor at the end, takes focus and attaches a new watcher.
            if (object.getInt("type") == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.task_create_name_layout, null);

                Log.d(TAG, "getView TEST");
                EditText taskName = (EditText) view.findViewById(R.id.editTaskName);
                taskName.setText(taskInfo.getName());
                // A null name would throw here, and the outer catch would return the row unbound.
                taskName.setSelection(taskInfo.getName().length());
                taskName.requestFocus();
                taskName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.d(TAG, "onTextChanged => " + s.toString());
                        taskInfo.setName(s.toString());
                        // Only an empty string disables the add button. Typing "  " still enables
                        // it because length is 2.
                        if(s.length() == 0){
                            callback.disableAddButton();
                        }else{
                            callback.enableAddButton();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // This check only enables the button and never disables it. A whitespace-only name
                // trims to "" and leaves the button as the host set it until the user types.
                if(!taskInfo.getName().trim().matches("")){
                    callback.enableAddButton();
                }
            } else if(object.getInt("type") == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.task_details_headers, null);
                TextView header = (TextView) view.findViewById(R.id.detailsHeaderName);
                header.setText(object.getString("headerName"));
            } else if(object.getInt("type") == 2) {
                view = LayoutInflater.from(context).inflate(R.layout.lists_content_selector, null);
                final List<MyLists> testLists = (List<MyLists>) object.get("lists");
                int listId = object.getInt("listId");

                // The row descriptor is read only while taskInfo has no list. For example, with
                // row listId 5 the first draw stores lid 5 and the row's name, and later draws
                // keep lid 5 and the last chosen name. A row listId of 0 leaves lid at 0, so the
                // descriptor is read again on the next draw.
                if(taskInfo.getLid() != 0){
                    listId = taskInfo.getLid();
                }else{
                    selectedListName = object.getString("listName");
                    selectedListId = object.getInt("listId");
                }
                taskInfo.setLid(listId);

                RelativeLayout listContainer = (RelativeLayout) view.findViewById(R.id.listContainer);
                final TextView listName = (TextView) view.findViewById(R.id.listName);
                listName.setText(selectedListName);
                listContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        View lf =(LayoutInflater.from(context)).inflate(R.layout.lists_selector, null);

                        AlertDialog.Builder showListOptions = new AlertDialog.Builder(context);
                        showListOptions.setView(lf);
                        showListOptions.setCancelable(true);
                        // show() returns the dialog, which the item listener needs in order to
                        // dismiss itself after a pick.
                        final AlertDialog dialog = showListOptions.show();
                        ListView listSelectorOptions = (ListView) lf.findViewById(R.id.listSelectorOptions);
                        listSelectorOptions.setAdapter(new ListSelectAdapter(context, testLists));
                        listSelectorOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                // The dialog adapter was built from the same testLists, so the
                                // clicked index maps directly to a list entry.
                                MyLists list = testLists.get(i);
                                taskInfo.setLid(list.getLocalid());
                                selectedListId = list.getLocalid();
                                selectedListName = list.getName();
                                listName.setText(list.getName());
                                dialog.dismiss();
                            }
                        });
                    }
                });
            } else if(object.getInt("type") == 3) {
                // Due date row. It shows either the formatted due date under "DUE ON" or a "Set
                // Due Date" prompt when due is 0 or less.
                view = LayoutInflater.from(context).inflate(R.layout.due_date_selector, null);
                setDueDate = (TextView) view.findViewById(R.id.setDueDate);
                dueDate = (TextView) view.findViewById(R.id.dueDate);
                dueDateContainer = (RelativeLayout) view.findViewById(R.id.dueDateContainer);
                Date showDate = new Date();
                if(taskInfo.getDue() > 0){
                    // Due is held in seconds, as DateTimeSet below stores it, so it is multiplied
                    // by 1000 for the Date, which takes milliseconds, and goes to the formatter
                    // as is.
                    showDate = new Date(taskInfo.getDue()*1000L);
                    dueDate.setText(CommonHelper.fullFormatDueDate(taskInfo.getDue()));
                    dueDate.setVisibility(View.VISIBLE);
                    setDueDate.setText("DUE ON");

                }else{
                    dueDate.setText("");
                    dueDate.setVisibility(View.GONE);
                    setDueDate.setText("Set Due Date");
                }
                // Captured at draw time as the picker's starting date. A due date set later
                // reaches the picker only after this row is redrawn.
                final Date finalSelectedDueDate = showDate;

                dueDateContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes this adapter as the date listener, so picks arrive in DateTimeSet
                        // and clears arrive in ClearDateTime. The context must be a
                        // FragmentActivity, or the cast throws ClassCastException on click.
                        SimpleDateTimePicker stp = SimpleDateTimePicker.make("Due", new Date(), TaskCreateAdapter.this, ((FragmentActivity)context).getSupportFragmentManager(), finalSelectedDueDate, new Date());
                        stp.destroy();
                        stp.show();
                    }
                });
            } else if(object.getInt("type") == 4) {
                // Assignee row. It rebuilds the candidate list from "threadUsers" and draws
                // avatars for ids in taskInfo's assignedTo.
                view = LayoutInflater.from(context).inflate(R.layout.assigned_users_container, null);
                assignedUserContainer = (RelativeLayout) view.findViewById(R.id.assignedUsersContainer);
                addPeopleLabel = (TextView) view.findViewById(R.id.addPeopleLabel);
                assignedTo = (FlowLayout) view.findViewById(R.id.assignedUsers);
                // Overwrites users on every draw, even with null. The click handler then falls
                // back to the database.
                users = (Map<Integer, ThreadUsers>) object.get("threadUsers");

                if(users != null && users.size() > 0) {
                    ThreadUsers[] mUsers = users.values().toArray(new ThreadUsers[0]);
                    // Map values can include nulls, so they are stripped before building the list
                    // the picker shows.
                    mUsers = cleanUsersArray(mUsers);
                    threadUsersList = new LinkedList<>(Arrays.asList(mUsers));
                }

                assignedUserContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final View uf =(LayoutInflater.from(context)).inflate(R.layout.users_selector, null);

                        AlertDialog.Builder showUserOptions = new AlertDialog.Builder(context);
                        showUserOptions.setView(uf);
                        showUserOptions.setCancelable(true);
                        final AlertDialog dialog = showUserOptions.show();

                        ListView userSelectorOptions = (ListView) uf.findViewById(R.id.userSelectorOptions);
                        Button userSelectionComplete = (Button) uf.findViewById(R.id.userSelectionComplete);

                        // Cancelling throws away any toggles made in the dialog. selectedUsers
                        // becomes a new copy of the last confirmed snapshot and the avatars are
                        // redrawn from it.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                selectedUsers = new HashMap<>();
                                if(previousSelectedUsers.size() > 0){
                                    for (Map.Entry<Integer, Integer> entry : previousSelectedUsers.entrySet()) {
                                        selectedUsers.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                updateUsers(1);
                            }
                        });

                        // Runs only when the row supplied no usable users. It loads the thread's
                        // users by taskInfo's tid and also replaces the users map that avatar
                        // drawing relies on.
                        if(threadUsersList == null){
                            users = (Database.getThreadUsers(taskInfo.getTid(), 0));
                            if(users != null && users.size() > 0) {
                                ThreadUsers[] mUsers = users.values().toArray(new ThreadUsers[0]);
                                mUsers = cleanUsersArray(mUsers);
                                threadUsersList = new LinkedList<>(Arrays.asList(mUsers));
                            }

                            if(threadUsersList == null || threadUsersList.size() == 0){
                                // A second lookup runs when the first left the list empty. Its
                                // result goes into a local map, so users itself is not changed by
                                // it.
                                Map<Integer, ThreadUsers> t = Database.getThreadUsers(taskInfo.getTid(), 0);
                                if(t != null && t.size() > 0) {
                                    ThreadUsers[] mUsers = t.values().toArray(new ThreadUsers[0]);
                                    mUsers = cleanUsersArray(mUsers);
                                    threadUsersList = new LinkedList<>(Arrays.asList(mUsers));
                                }
                            }
                        }
                        // With no users, no adapter or Done listener is installed, so the dialog
                        // opens empty and can only be cancelled.
                        if(threadUsersList != null && threadUsersList.size() > 0) {
                            Gson g = new Gson();
                            Log.d(TAG, "******************---- USERS ----*****************");
                            Log.d(TAG, g.toJson(threadUsersList));
                            Log.d(TAG, g.toJson(selectedUsers));
                            // Sort by full name, ignoring case
                            Collections.sort(threadUsersList, new Comparator<ThreadUsers>() {
                                public int compare(ThreadUsers o1, ThreadUsers o2) {
                                    return o1.getFullName().compareToIgnoreCase(o2.getFullName());
                                }
                            });
                            // Hands the picker the current selection so already-assigned users can
                            // be shown as chosen.
                            userSelectorOptions.setAdapter(new UserSelectAdapter(context, threadUsersList, selectedUsers));

                            userSelectionComplete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG, "Selected Users size => " + selectedUsers.size());
                                    // Both branches start a new snapshot, so later toggles on
                                    // selectedUsers do not leak into it. An empty selection leaves
                                    // an empty snapshot.
                                    if(selectedUsers.size() == 0){
                                        previousSelectedUsers = new HashMap<Integer, Integer>();
                                    }else{
                                        previousSelectedUsers = new HashMap<Integer, Integer>();
                                        for (Map.Entry<Integer, Integer> entry : selectedUsers.entrySet()) {
                                            previousSelectedUsers.put(entry.getKey(), entry.getValue());
                                        }
                                    }

                                    // Redraws the avatar row from the confirmed selection before
                                    // the dialog closes.
                                    updateUsers(1);

                                    dialog.dismiss();
                                }
                            });

                        }
                    }
                });

                // Rebuilds avatars from assignedTo, which selectedUser writes as "|3|7|".
                // Splitting on the escaped pipe gives ["", "3", "7"] because String.split drops
                // trailing empties, and the leading "" is skipped. Ids missing from users are
                // skipped without a mark. A non-numeric piece makes parseInt throw, and the outer
                // catch then leaves the label unset.
                boolean hasAssignedUsers = false;
                if(taskInfo.getAssignedTo() != null && !taskInfo.getAssignedTo().matches("")){
                    String[] split = taskInfo.getAssignedTo().split("\\|");
                    if(split.length > 0){
                        for(int i = 0; i < split.length; i++) {
                            if (split[i] != null && !split[i].matches("")) {
                                int currentInt = Integer.parseInt(split[i]);
                                if (users != null && users.containsKey(currentInt)) {

                                    Log.d(TAG, "USER IDIDIDID => " + currentInt);

                                    // Syncs the selection with assignedTo so the picker opens with
                                    // these users already chosen.
                                    if (!selectedUsers.containsKey(currentInt)) selectedUsers.put(currentInt, currentInt);
                                    if (!globalApiUsers.contains(currentInt)) globalApiUsers.add(currentInt);


                                    ImageView image = new ImageView(context);
                                    SimpleDraweeView imagePicture = new SimpleDraweeView(context);
                                    // The avatar box is 45 dp in pixels, for example 90 px at
                                    // density 2.0. It is separate from tileSize, which only sets
                                    // the tile bitmap's resolution.
                                    int tSize =
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tSize, tSize);

                                    image.setLayoutParams(lp);
                                    imagePicture.setLayoutParams(lp);

                                    // Fresco hierarchy that shows a loading placeholder and crops
                                    // the picture to a circle.
                                    GenericDraweeHierarchy hier = new GenericDraweeHierarchyBuilder(context.getResources())
                                            .setPlaceholderImage(R.drawable.user_loading)
                                            .setRoundingParams(RoundingParams.asCircle())
                                            .build();
                                    imagePicture.setHierarchy(hier);

                                    boolean hasPicture = false;

                                    // Users with a picture URL get the network image. The others
                                    // get a letter tile built from their full name, and only one
                                    // of the two views is added.
                                    if (users.get(currentInt).getPicture() != null && !users.get(currentInt).getPicture().matches("")) {
                                        hasPicture = true;
                                        imagePicture.setImageURI(Uri.parse(users.get(currentInt).getPicture()));
                                    }


                                    if (!hasPicture) {
                                        Bitmap letterTile = tileProvider.getLetterTile(users.get(currentInt).getFullName(), "key", tileSize, tileSize);
                                        image.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
                                        image.setPadding(4, 4, 4, 4);
                                        assignedTo.addView(image);
                                    } else {

                                        imagePicture.setPadding(4, 4, 4, 4);
                                        assignedTo.addView(imagePicture);
                                    }

                                    hasAssignedUsers = true;
                                }
                            }
                        }
                    }
                }
                // The label reflects whether at least one listed id was found in users, not just
                // whether assignedTo was non-empty.
                if(hasAssignedUsers){
                    addPeopleLabel.setText("ASSIGNED TO");
                }else{
                    addPeopleLabel.setText("Assign to..");
                }

            } else if(object.getInt("type") == 5) {
                // Note row. It starts hidden with an "Add Note.." label and switches to the
                // description text under "NOTE" when one exists.
                view = LayoutInflater.from(context).inflate(R.layout.task_note, null);
                noteLable = (TextView) view.findViewById(R.id.noteLabel);
                noteContent = (TextView) view.findViewById(R.id.noteContent);
                notesContainer = (RelativeLayout) view.findViewById(R.id.notesContainer);
                viewDescriptionMore = (TextView) view.findViewById(R.id.button_toggle);
                viewDescriptionMore.setVisibility(View.GONE);
                noteLable.setText("Add Note..");
                noteContent.setVisibility(View.GONE);
                if(taskInfo.getDescription() != null && !taskInfo.getDescription().matches("")){
                    // Seeding note here means the Note screen opens with the existing description
                    // and the result comparison is made against it.
                    note = taskInfo.getDescription();
                    noteContent.setText(taskInfo.getDescription());
                    noteContent.setVisibility(View.VISIBLE);
                    noteLable.setText("NOTE");
                }

                notesContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 9999 must match the check in onActivityResult, and the
                        // context must be an Activity for the cast.
                        Intent stickyNote = new Intent(context, Note.class);
                        stickyNote.putExtra("content", note);
                        ((Activity)context).startActivityForResult(stickyNote, 9999);
                    }
                });

            } else if(object.getInt("type") == 6) {
                view = LayoutInflater.from(context).inflate(R.layout.comment_create_form, null);
            } else if(object.getInt("type") == 7) {
                // Comment row. Comments by the current user use the "by me" layout without a
                // creator name; others show the creator's name.
                final TaskComments comment = (TaskComments) object.get("commentObject");
                if(comment.getCreator() == currentUserId){
                    view = LayoutInflater.from(context).inflate(R.layout.comment_item_by_me, null);
                    // The inner try keeps the inflated layout even if formatting the time or
                    // binding a field fails.
                    try {
                        TextView createdDate = (TextView) view.findViewById(R.id.createdDate);
                        TextView activityContent = (TextView) view.findViewById(R.id.activityContent);

                        createdDate.setText(CommonHelper.formatOnlyTime(comment.getTime()));
                        activityContent.setText(comment.getComment());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    view = LayoutInflater.from(context).inflate(R.layout.comment_item, null);

                    try {
                        TextView creatorName = (TextView) view.findViewById(R.id.creatorName);
                        TextView createdDate = (TextView) view.findViewById(R.id.createdDate);
                        TextView activityContent = (TextView) view.findViewById(R.id.activityContent);
                        creatorName.setText(comment.getCreatorName());
                        createdDate.setText(CommonHelper.formatOnlyTime(comment.getTime()));
                        activityContent.setText(comment.getComment());
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }else if(object.getInt("type") == 8){
                // Attachment row. It shows name, thumbnail or type icon, size, a delete button and
                // a tap-to-open area.
                view = LayoutInflater.from(context).inflate(R.layout.grid_attach_layout, null);

                TextView attachName = (TextView) view.findViewById(R.id.text);
                ImageView attachIcon = (ImageView) view.findViewById(R.id.image);
                SimpleDraweeView attachmentPicture = (SimpleDraweeView) view.findViewById(R.id.attachment_picture);
                TextView fileSize = (TextView) view.findViewById(R.id.fileSize);
                RelativeLayout attachInfoContainer = (RelativeLayout) view.findViewById(R.id.attachInfoContainer);
                ImageButton deleteFromAttachments = (ImageButton) view.findViewById(R.id.deleteFromAttachments);
                final Attachments attachment = (Attachments) object.get("attachment");
                attachName.setText(attachment.getName());
                if(attachment.getIsPhoto() == 1){
                    Log.d(TAG, "ATTACHMENT ITEM");
                    Log.d(TAG, gson.toJson(attachment));
                    if(attachment.getPath() != null && !attachment.getPath().matches("")){
                        attachmentPicture.setImageURI(Uri.parse(attachment.getPath()));
                    }else{
                        attachmentPicture.setImageURI(Uri.parse("file://" + attachment.getLocalPath()));
                    }
                }else{
                    Log.d(TAG, "HERE MIME TYPE " + attachment.getMimeType());
                    // MIME prefixes are checked before the extension. The extension tests are
                    // exact and case-sensitive, so "pdf" gets the PDF icon but "PDF" falls through
                    // to the generic file icon. A null extension throws and is caught by the outer
                    // handler.
                    if(attachment.getMimeType() != null && attachment.getMimeType().contains("video/")){
                        attachIcon.setImageResource(R.drawable.ic_videocam_black_24dp);
                    }else if(attachment.getMimeType() != null && attachment.getMimeType().contains("audio/")){
                        attachIcon.setImageResource(R.drawable.ic_library_music_black_24dp);
                    }else if(attachment.getExtension().matches("pdf")){
                        attachIcon.setImageResource(R.drawable.ic_pdf);
                    }else if(attachment.getExtension().matches("doc") || attachment.getExtension().matches("docx")
                            || attachment.getExtension().matches("dot") || attachment.getExtension().matches("dotx")){
                        attachIcon.setImageResource(R.drawable.ic_word);
                    }else if(attachment.getExtension().matches("ppt") || attachment.getExtension().matches("pptx")){
                        attachIcon.setImageResource(R.drawable.ic_ppt);
                    }else if(attachment.getExtension().matches("xls") || attachment.getExtension().matches("xlsx")){
                        attachIcon.setImageResource(R.drawable.ic_excel);
                    }else if(attachment.getExtension().matches("txt")){
                        attachIcon.setImageResource(R.drawable.ic_txt);
                    }else{
                        attachIcon.setImageResource(R.drawable.ic_file);
                    }
                }
                // Size is formatted through CommonHelper with its boolean flag set to true; the
                // empty-string prefix only forces String concatenation.
                fileSize.setText("" + CommonHelper.humanReadableByteCount(attachment.getSize(), true));

                // Removes the descriptor at the position captured when the row was drawn, redraws,
                // then tells the host which attachment local id to drop. Any exception, such as an
                // index that no longer exists, is caught and printed.
                deleteFromAttachments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            activities.remove(position);
                            notifyDataSetChanged();
                            Log.d("TaskDetails", "Deleting at " + position);
                            Log.d("TaskDetails", "Local Id => " + attachment.getLocalPath());
                            callback.RemoveAtt(attachment.getLocalId());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Acts only when the local path names an existing regular file; otherwise a tap
                // does nothing. Photos open in the host's popup. Other files open through
                // ACTION_VIEW when a MIME type exists, or show the extension-based error toast
                // when it does not.
                attachInfoContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String errorMessage = CommonHelper.errorMessage(attachment.getExtension());
                            String mimeType = attachment.getMimeType();
                            Log.d(TAG, "" + mimeType);
                            Log.d(TAG, attachment.getLocalPath());
                            File file;
                            if(!attachment.getLocalPath().matches("")
                                    && (file = new File(attachment.getLocalPath())).exists() && file.isFile()){
                                if(attachment.getIsPhoto() == 1){
                                    callback.showImagePopup(attachment.getLocalPath());
                                }else if(mimeType != null && !mimeType.matches("")){
                                    Intent openFile = new Intent(Intent.ACTION_VIEW);
                                    File localFile = new File(attachment.getLocalPath());
                                    // The authority string must match a FileProvider declared in
                                    // the app manifest. The read grant lets the receiving app open
                                    // the content URI.
                                    openFile.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(),
                                            "com.melsalin.zala.libs.FilePicker.provider", localFile), mimeType);
                                    openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(openFile);
                                }else{
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }catch (Exception e){
                            // Failures, for example when no installed app can handle the view
                            // intent, show the same extension-based error message.
                            e.printStackTrace();
                            String errorMessage = CommonHelper.errorMessage(attachment.getExtension());
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }else if(object.getInt("type") == 9){
                // Add-attachment row. Choosing files is left entirely to the host.
                view = LayoutInflater.from(context).inflate(R.layout.attachment_add_option, null);

                addAttachments = (RelativeLayout) view.findViewById(R.id.addAttachments);
                addAttachments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.launchAttachmentSelector();
                    }
                });
            }else if(object.getInt("type") == 10){
                // Load-more row. It is inflated with no listener in this class.
                view = LayoutInflater.from(context).inflate(R.layout.load_more_commets, null);
            }else if(object.getInt("type") == 11){
                // Date separator. The "date" string is shown exactly as given, with no formatting.
                view = LayoutInflater.from(context).inflate(R.layout.comments_date_seperator, null);

                TextView dateHeader = (TextView) view.findViewById(R.id.dateHeader);

                String dateToShow = object.getString("date");

                dateHeader.setText(dateToShow);
            }else if(object.getInt("type") == 12){
                // Priority row. It shows the current priority's label and colour and opens a
                // four-item chooser on tap.
                view = LayoutInflater.from(context).inflate(R.layout.task_priority_container, null);
                int priority = taskInfo.getPriority();
                taskInfo.setPriority(priority);
                final TextView priorityText = (TextView) view.findViewById(R.id.priority_text);
                final TextView priorityFlag = (TextView) view.findViewById(R.id.priorityFlag);


                // A priority outside 1..4, such as 0, leaves the text and flag with their layout
                // defaults.
                updatePriority(priority, priorityText, priorityFlag);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Items are listed in priority order 1 to 4, so the clicked index plus one
                        // is the priority id. The current priority is passed to every item.
                        PriorityItem[] priorityItems = {
                                new PriorityItem(1, "Low", R.drawable.ic_flag_blue_14dp, taskInfo.getPriority()),
                                new PriorityItem(2, "Normal", R.drawable.ic_flag_green_14dp, taskInfo.getPriority()),
                                new PriorityItem(3, "High", R.drawable.ic_flag_orange_14dp, taskInfo.getPriority()),
                                new PriorityItem(4, "Urgent", R.drawable.ic_flag_red_14dp, taskInfo.getPriority()),
                        };
                        ListAdapter adapter = new PriorityItemsAdapter(context, priorityItems);
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, tapping "High" at index 2 stores priority 3, and
                                // the branch below recolours the row to match.
                                taskInfo.setPriority(which + 1);
                                if(which == 0){
                                    updatePriority(which + 1, priorityText, priorityFlag);
                                }else if(which == 1){
                                    updatePriority(which + 1, priorityText, priorityFlag);
                                }else if(which == 2){
                                    updatePriority(which + 1, priorityText, priorityFlag);
                                }else if(which == 3){
                                    updatePriority(which + 1, priorityText, priorityFlag);
                                }
                            }
                        });
                        builder.show();
                    }
                });
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        // May be the unchanged convertView when no type matched or when an exception struck before
        // inflation.
        return view;
    }

    /**
     * Stores the priority before the switch, so values outside 1..4 are still saved while the
     * views stay untouched. Cases 1 to 4 set matching text and colour on both the label and the
     * flag.
     */
    private void updatePriority(int priority, TextView priorityText, TextView priorityFlag) {
        taskInfo.setPriority(priority);
        switch (priority) {
            case 1:
                priorityText.setText("Low");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                taskInfo.setPriority(1);
                break;
            case 2:
                priorityText.setText("Normal");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
                priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
                taskInfo.setPriority(2);
                break;
            case 3:
                priorityText.setText("High");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                taskInfo.setPriority(3);
                break;
            case 4:
                priorityText.setText("Urgent");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                priorityFlag.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                taskInfo.setPriority(4);
                break;
            default:
                break;
        }
    }

    /**
     * Copies into a resizable list, since Arrays.asList does not support removal, then removeAll
     * with a null singleton drops every null. Order is kept, so [a, null, b] becomes [a, b].
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] user){
        List<ThreadUsers> list = new ArrayList<>(Arrays.asList(user));
        list.removeAll(Collections.singleton(null));
        return list.toArray(new ThreadUsers[list.size()]);
    }

    /**
     * Clears and redraws the avatar row from selectedUsers. Ids that are 0, null or absent from
     * users are skipped. HashMap iteration decides the avatar order. The type 4 row must have been
     * drawn so that assignedTo and addPeopleLabel are bound. taskInfo's assignedTo string is not
     * changed here.
     */
    private void updateUsers(int i){
        Integer[] assignedUsers = selectedUsers.values().toArray(new Integer[0]);
        assignedTo.removeAllViews();
        if (assignedUsers.length == 0) {
            addPeopleLabel.setText("Assign task to..");
        } else {
            addPeopleLabel.setText("Assigned to");
            for(int j = 0; j < assignedUsers.length; j++){

                if (assignedUsers[j] != null && assignedUsers[j] != 0) {

                    int currentInt = assignedUsers[j];

                    if(users != null && users.containsKey(currentInt)){
                        if(!selectedUsers.containsKey(currentInt)) selectedUsers.put(currentInt, currentInt);

                        ImageView image = new ImageView(context);
                        SimpleDraweeView imagePicture = new SimpleDraweeView(context);

                        int tSize =
                                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tSize, tSize);

                        image.setLayoutParams(lp);
                        imagePicture.setLayoutParams(lp);

                        GenericDraweeHierarchy hier = new GenericDraweeHierarchyBuilder(context.getResources())
                                .setPlaceholderImage(R.drawable.user_loading)
                                .setRoundingParams(RoundingParams.asCircle())
                                .build();
                        imagePicture.setHierarchy(hier);

                        boolean hasPicture = false;

                        if (users.get(currentInt).getPicture() != null && !users.get(currentInt).getPicture().matches("")) {
                            hasPicture = true;
                            imagePicture.setImageURI(Uri.parse(users.get(currentInt).getPicture()));
                        }

                        if (!hasPicture) {
                            Bitmap letterTile = tileProvider.getLetterTile(users.get(currentInt).getFullName(), "key", tileSize, tileSize);
                            image.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
                            image.setPadding(4, 4, 4, 4);
                            assignedTo.addView(image);
                        } else {
                            imagePicture.setPadding(4, 4, 4, 4);
                            assignedTo.addView(imagePicture);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the values with glueString, for example [3, 7] with "|" gives "3|7". An empty array
     * gives "" and a single element has no glue. Null elements are appended as "null", and a null
     * array throws.
     */
    public static String implodeIntArray(Integer[] inputArray, String glueString) {

        /** Output variable */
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
     * Handles the Note result for request code 9999. Saving text equal to the current note
     * (ignoring outer whitespace) keeps the description in taskInfo and leaves the shown note
     * untouched. The action extra must be present or this throws.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 9999 && resultCode == Activity.RESULT_OK){
            // getStringExtra returns null when the extra is absent, and calling matches on it
            // throws.
            String action = data.getStringExtra("action");
            if(action.matches("save")){
                String noteUpdate = data.getStringExtra("noteContent");
                // The label is reset first, so an unchanged save shows "Add Note.." until the
                // redraw below sets it again from the description.
                noteLable.setText("Add Note..");
                // Clearing the note to "" counts as a change: content and label are updated here,
                // and the redraw then hides the empty note and shows "Add Note..".
                if(!note.trim().equals(noteUpdate.trim())){
                    note = noteUpdate;
                    noteContent.setText(note);
                    noteContent.setVisibility(View.VISIBLE);
                    noteLable.setText("NOTE");
                    taskInfo.setDescription(note);
                }else{
                    taskInfo.setDescription(note);
                }
            }
            // Redraws for every OK result with code 9999, whether or not the action was "save".
            notifyDataSetChanged();
        }
    }

    /**
     * Adds or removes one id in the selection only. Unlike selectedUser, it neither rewrites
     * taskInfo's assignee strings nor redraws avatars.
     */
    public void updateUsers(int id, String fullName, int selected){
        try{
            if(selected == 1){
                if(!selectedUsers.containsKey(id)) selectedUsers.put(id, id);
            }else{
                selectedUsers.remove(id);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addTask() {
    }

    /**
     * Persists a changed note. It updates the tasks row whose localid equals taskId and, only when
     * the update reports a non-zero count, refreshes the note views and queues a POST to
     * api/tasks/update for later sending. Unchanged text after trimming does nothing beyond
     * resetting the label.
     */
    public void updateDescription(Intent data) {
        String action = data.getStringExtra("action");
        if(action.matches("save")){
            String noteUpdate = data.getStringExtra("noteContent");
            noteLable.setText("Add Note..");
            if(!note.trim().equals(noteUpdate.trim())){
                note = noteUpdate;
                ContentValues values = new ContentValues();
                values.put("description", note);
                // The UI and the queue follow the database result, so a count of 0 leaves the old
                // note on screen even though the note field already holds the new text.
                int i = Database.exeUpdateQuery("tasks", values, "localid = " + taskId);
                if( i != 0){
                    Queue[] queues = new Queue[1];
                    JSONObject object = new JSONObject();
                    if(note != null){
                        if(!note.matches("")){
                            taskInfo.setDescription(note);
                            noteContent.setText(note);
                            noteContent.setVisibility(View.VISIBLE);
                            noteLable.setText("NOTE");
                        }else{
                            // An empty note hides the content but, unlike the non-empty branch,
                            // leaves the label at "Add Note..".
                            taskInfo.setDescription("");
                            noteContent.setText("");
                            noteContent.setVisibility(View.GONE);
                        }
                    }else{
                        noteContent.setText("");
                        taskInfo.setDescription("");
                        noteContent.setVisibility(View.GONE);
                    }
                    try {
                        object.put("description", note);
                        object.put("id", taskId);
                        object.put("z", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The JSON request body is produced by running the JSONObject through Gson,
                    // and the queue item records the task id, the "tasks" source and the thread
                    // id.
                    String params2 = new Gson().toJson(object, JSONObject.class);
                    Queue q2 = new Queue();
                    q2.setSourceId(taskId);
                    q2.setSource("tasks");
                    q2.setMethod("POST");
                    q2.setEndpoint("api/tasks/update");
                    q2.setParams(params2);
                    q2.setThreadId(tid);
                    queues[0] = q2;
                    Database.addQueueItems(queues);
                }
            }
        }
    }

    /**
     * Builds the four attachment source options, Files, Photo, Video and Audio, with ids 1, 2, 4
     * and 5 in that order.
     */
    private ArrayList<ImageItem> getData() {
        final ArrayList<ImageItem> imageItems = new ArrayList<>();
        Drawable fIcon = AppCompatResources.getDrawable(context, R.drawable.ic_insert_drive_file_black_24dp);
        Drawable pIcon = AppCompatResources.getDrawable(context, R.drawable.ic_camera_alt_black_24dp1);
        Drawable vIcon = AppCompatResources.getDrawable(context, R.drawable.ic_videocam_black_24dp);
        Drawable aIcon = AppCompatResources.getDrawable(context, R.drawable.ic_music_video_black_60dp);

        imageItems.add(new ImageItem(fIcon, "Files", 1));
        imageItems.add(new ImageItem(pIcon, "Photo", 2));
        imageItems.add(new ImageItem(vIcon, "Video", 4));
        imageItems.add(new ImageItem(aIcon, "Audio", 5));
        return imageItems;
    }

    /**
     * Replaces the row descriptors and invalidates the list. taskInfo, the selection and the
     * chosen list survive the swap.
     */
    public void setData(List<JSONObject> jsonObjects) {
        this.activities = jsonObjects;
        notifyDataSetInvalidated();
    }

    // Attachment helper callbacks
    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> attachments, int attachmentFrom) {

    }

    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> attachments, int attachmentFrom) {

    }

    /**
     * Updates only the list id. selectedListName and the shown list name are set only by the list
     * row's own dialog.
     */
    @Override
    public void selectedList(int lid, String listName) {
        taskInfo.setLid(lid);
    }

    @Override
    public void selectedUser(int id, String fullname, int selected) {
        try{
            if(selected == 1){
                if(!selectedUsers.containsKey(id)) selectedUsers.put(id, id);
            }else{
                selectedUsers.remove(id);
            }
            if(selectedUsers.size() > 0){
                Integer[] assignees = selectedUsers.values().toArray(new Integer[0]);
                String assignedToImp = implodeIntArray(assignees, "|");
                taskInfo.setAssignedTo("|" + assignedToImp + "|");
                taskInfo.setLiveAssignedTo(implodeIntArray(assignees, "_"));
            }else{
                taskInfo.setAssignedTo("");
                taskInfo.setLiveAssignedTo("");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setUsers(Map<Integer, Integer> users) {

    }

    @Override
    public void DateTimeSet(Date date) {
        TimeZone.getDefault();

        long d = date.getTime()/1000L;
        dueDate.setText(CommonHelper.fullFormatDueDate(d));
        dueDate.setVisibility(View.VISIBLE);
        setDueDate.setText("DUE ON");
        taskInfo.setDue(date.getTime()/1000L);
    }

    @Override
    public void ClearDateTime() {
        dueDate.setText("");
        dueDate.setVisibility(View.GONE);
        setDueDate.setText("Set Due Date");
        taskInfo.setDue(0L);
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    /**
     * Returns the live taskInfo object, not a copy, so the caller sees and can change the same
     * instance the rows edit.
     */
    public Tasks getUpdatedTaskInfo() {
        return taskInfo;
    }

    /**
     * Replaces the object every row editor writes into. Rows pick up its values only on their next
     * draw, since nothing is notified here.
     */
    public void setTaskInfo(Tasks taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Tasks getDataOfTask() {
        return taskInfo;
    }

    /**
     * Must be implemented by the Context given to the constructor; otherwise construction fails.
     */
    public interface TaskCreateAdapterCallback{
        void enableAddButton();
        void disableAddButton();
        void launchAttachmentSelector();
        void updateAttachments(List<Attachments> attachments);
        void showImagePopup(String path);
        void RemoveAtt(int id);
    }

    /**
     * Returns the adapter's own attachments list rather than a copy.
     */
    public List<Attachments> getAttachedFiles(){
        return attachments;
    }

}
