/*
 * A form screen for creating one task inside a thread. Every listener writes into the single Tasks
 * object taskInfo, and the add button later hands it to Tasks.createTask. The name, description,
 * priority and due date are saved as a draft in the TASK_PREFERENCES store on back press, read
 * back in onCreate, and cleared once a task is created. The user picker edits selectedUsers live
 * and keeps the last confirmed choice in previousSelectedUsers so a cancel can restore it. The
 * list picker only works after fillData has loaded the lists, and fillData runs only when a
 * non-zero "tid" extra arrives.
 */
package com.melsalin.zala.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.adaptors.GridViewAttachAdapter;
import com.melsalin.zala.adaptors.ListSelectAdapter;
import com.melsalin.zala.adaptors.UserSelectAdapter;
import com.melsalin.zala.helpers.AttachmentsHelper;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.ImageOverlayView;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.SimpleDateTimePicker;
import com.melsalin.zala.libs.FrescoImageViewer.ImageViewer;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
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

import org.json.JSONObject;

/**
 * Activity that also receives callbacks from the date picker, the user and list adapters, and
 * AttachmentsHelper, so results from those components land back in taskInfo and the icon badges.
 */
public class TaskCreateNew extends AppCompatActivity implements DateTimePicker.OnDateTimeSetListener, UserSelectAdapter.UserAdapterCallback,
        AttachmentsHelper.OnCompleteListener, GridViewAttachAdapter.RemoveAttachment,
        ListSelectAdapter.ListsAdapterCallback {

    private static final String TAG = TaskCreateNew.class.getSimpleName();

    /**
     * USER_PREFERENCES store; only its "UID" entry is read here.
     */
    SharedPreferences sharedPreference ;
    SharedPreferences.Editor editor ;

    /**
     * TASK_PREFERENCES store that holds the unsent draft between visits; onBackPressed writes it
     * and a successful create clears it.
     */
    SharedPreferences taskSharedPreference;
    SharedPreferences.Editor taskPrefEditor;

    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final String TASK_PREF_NAME = "TASK_PREFERENCES";

    Gson gson = new Gson();

    /**
     * Current picker selection. selectedUser stores the same int as both key and value, and
     * updateUsers builds the assignment strings from the values.
     */
    Map<Integer, Integer> selectedUsers = new HashMap< >();
    /**
     * Snapshot of the last confirmed selection. The cancel paths copy it back into selectedUsers
     * so unconfirmed ticks are dropped.
     */
    Map<Integer, Integer> previousSelectedUsers = new HashMap< >();
    /**
     * Taken from the "tid" extra. A value of 0 means fillData is skipped, so the list name gets no
     * click handler.
     */
    private int tid = 0;
    int currentUserId = 0;
    /**
     * Taken from the "listId" extra. fillData may replace it with the first list by position
     * before it is copied into taskInfo.
     */
    int listId = 0;
    /**
     * Set together with selectedListName whenever a row is tapped in the list picker dialog.
     */
    int selectedListId = 0;
    String selectedListName = "";

    Map<Integer, ThreadUsers> users = new HashMap< >();

    List<Integer> globalApiUsers = new ArrayList< >();
    MyThreads threadData = new MyThreads();

    /**
     * Incremented each time the action_task_add menu item is chosen.
     */
    int count = 1;
    /**
     * True only when the "fromShare" extra equals exactly 1. It makes the home button open
     * Conversation instead of going back.
     */
    boolean fromShare = false;
    String threadName = "";
    /**
     * Name passed in by the caller. When it is non-blank after trimming, it overrides the draft
     * name.
     */
    String taskNameStr = null;

    /**
     * Passed to the AttachmentsHelper constructor when the helper is created.
     */
    ArrayList<Attachments> localAttachments = new ArrayList<>();

    // Attachments Code
    List<String> filePaths = new ArrayList<>();
    List<JSONObject> fileData = new ArrayList<>();
    Map<String, Integer> fileIndex = new HashMap<>();

    int imageCount = 0;

    /**
     * The task being built. The text watchers, pickers and callbacks all update it, and create and
     * back press read from it rather than from the views.
     */
    Tasks taskInfo = new Tasks();

    /**
     * Built on the first opening of the user picker and reused on later openings. Once it is set,
     * even to an empty list, it is not loaded again.
     */
    List<ThreadUsers> threadUsersList;

    Resources res;
    int tileSize;
    LetterTileProvider tileProvider;
    boolean onTouch = false;

    EditText editTaskDescription;

    ScrollView scrollForm;

    TextView assignedBadge;

    EditText editTaskName;

    FrameLayout listSelectContainer;
    TextView listName;
    ImageView closeForm;

    ImageView selectUsers;
    ImageView addAttachments;
    FragmentManager fm;

    AttachmentsHelper attachmentHelper;

    /**
     * Files chosen for the task. It stays null until fillData, the attach button or
     * onFilesAttachedToChat creates it, and it is passed as-is to createTask.
     */
    ArrayList<Attachments> attachments;

    ImageView selectDueDate;
    TextView attachBadge;
    LinearLayout addAttachmentsContainer;
    LinearLayout addAssignedUsersContainer;
    LinearLayout setDueDateContainer;
    Button taskAddButton;
    NetworkConnectivity connectivity;
    ImageOverlayView imageOverlay;
    private ImageViewer imageViewer;

    /**
     * Reads the user id, finds the views and reads the intent extras. It runs fillData before
     * copying tid and listId into taskInfo, so a list id corrected by fillData is the one used. It
     * then restores the draft and wires every click, text and touch handler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_create_new);

        sharedPreference = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = sharedPreference.edit();

        taskSharedPreference = this.getSharedPreferences(TASK_PREF_NAME, MODE_PRIVATE);
        taskPrefEditor = taskSharedPreference.edit();

        // parseInt throws NumberFormatException if the stored "UID" is not numeric. A missing
        // entry yields 0.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));

        scrollForm = (ScrollView) findViewById(R.id.scroll_form);
        selectDueDate = (ImageView) findViewById(R.id.set_due_date);
        selectUsers = (ImageView) findViewById(R.id.set_assigned_users);
        addAttachments = (ImageView) findViewById(R.id.add_attachments);
        listName = (TextView) findViewById(R.id.list_name);
        listSelectContainer = (FrameLayout) findViewById(R.id.list_select_container);
        editTaskName = (EditText) findViewById(R.id.editTaskName);
        editTaskDescription = (EditText) findViewById(R.id.editTaskDescription);
        assignedBadge = (TextView) findViewById(R.id.assigned_badge);
        closeForm = (ImageView) findViewById(R.id.close_form);
        Drawable closeIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_close_black_24dp);
        // SRC_ATOP tints only the icon's opaque pixels, so the shape keeps its transparency while
        // turning gray.
        closeIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        closeForm.setImageDrawable(closeIcon);
        taskAddButton = (Button) findViewById(R.id.createTask);

        attachBadge = (TextView) findViewById(R.id.attach_badge);
        addAttachmentsContainer = (LinearLayout) findViewById(R.id.add_attachments_container);
        addAssignedUsersContainer = (LinearLayout) findViewById(R.id.add_assigned_users_container);
        setDueDateContainer = (LinearLayout) findViewById(R.id.set_due_date_container);

        // The Database helper is initialised before fillData and the user lookups below query it.
        Database.initiate(TaskCreateNew.this);

        Intent intent = this.getIntent();

        tid = intent.getIntExtra("tid", 0);
        listId = intent.getIntExtra("listId", 0);
        // A missing extra defaults to 0, so fromShare stays false.
        if (intent.getIntExtra("fromShare", 0) == 1) {
            fromShare = true;
        }
        taskNameStr = intent.getStringExtra("taskName");
        threadName = intent.getStringExtra("name");

        // Runs before taskInfo.setLid so that a listId reset or defaulted inside fillData is the
        // value stored in the task.
        if (tid != 0) {
            fillData();
        }

        res = getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        // Converts 10dp to pixels for the letter size used by LetterTileProvider.
        float tileLetterFontSize = CommonHelper.convertDpToPixel(TaskCreateNew.this, 10);
        tileProvider = new LetterTileProvider(TaskCreateNew.this, tileLetterFontSize, true);

        taskInfo.setTid(tid);
        taskInfo.setLid(listId);
        // Restores the draft. A missing name or description gives "", a missing due date gives 0
        // (no due date), and a missing priority gives 2.
        taskInfo.setName(taskSharedPreference.getString("TASK_NAME", ""));
        taskInfo.setDescription(taskSharedPreference.getString("TASK_DESCRIPTION", ""));
        taskInfo.setDue(taskSharedPreference.getLong("TASK_DUE_DATE", 0));
        taskInfo.setPriority(taskSharedPreference.getInt("TASK_PRIORITY", 2));

        // matches("") is true only for an empty string, so this fills the name only when the
        // trimmed extra has at least one character.
        if (taskNameStr != null && !taskNameStr.trim().matches("")) {
            taskInfo.setName(taskNameStr.trim());
        }

        closeForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if (!taskInfo.getName().matches("")) {
            editTaskName.setText(taskInfo.getName());
            // Places the cursor after the restored text so typing continues at the end.
            editTaskName.setSelection(editTaskName.getText().length());
            editTaskName.findFocus();
        }

        if (!taskInfo.getDescription().matches("")) {
            editTaskDescription.setText(taskInfo.getDescription());
        }

        // Copies the whole field into taskInfo on every change, which keeps the name that create
        // and back press read in step with the field.
        editTaskName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                taskInfo.setName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same sync for the description, logging each change.
        editTaskDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(TAG, "onTextChanged => " + charSequence.toString());
                taskInfo.setDescription(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Drawable dueDateIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_today_black_36dp);
        dueDateIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        selectDueDate.setImageDrawable(dueDateIcon);

        // Opens the date picker starting at the saved due time, or now if none is set. The
        // activity is passed in as the listener, and the result arrives through DateTimeSet or
        // ClearDateTime below.
        setDueDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date dueDate = new Date();
                if (taskInfo.getDue() > 0) {
                    dueDate = new Date(taskInfo.getDue());
                }
                SimpleDateTimePicker simpleDateTimePicker =
                        SimpleDateTimePicker.make(
                                "Due",
                                new Date(),
                                TaskCreateNew.this,
                                getSupportFragmentManager(),
                                dueDate,
                                new Date()
                        );
                simpleDateTimePicker.destroy();
                simpleDateTimePicker.show();
            }
        });
        // The icon forwards its tap to the container so that both share one handler.
        selectDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDueDateContainer.performClick();
            }
        });

        Drawable userIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_person_add_active_24dp);
        userIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        selectUsers.setImageDrawable(userIcon);

        // Loads the thread's users up front. If this yields nothing, the picker retries the query
        // when it first opens.
        users = Database.getThreadUsers(taskInfo.getTid(), 0);
        // Builds a fresh dialog each time it is opened. Ticks change selectedUsers through
        // selectedUser, Done confirms them into previousSelectedUsers, and cancelling restores the
        // confirmed set.
        addAssignedUsersContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater userSelectorInflater = LayoutInflater.from(TaskCreateNew.this);
                View userSelectorView = userSelectorInflater.inflate(R.layout.users_selector, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TaskCreateNew.this);
                dialogBuilder.setView(userSelectorView);
                dialogBuilder.setCancelable(true);
                final AlertDialog dialog = dialogBuilder.show();

                final ListView userSelectList = (ListView) userSelectorView.findViewById(R.id.userSelectorOptions);

                final Button userSelectionComplete = (Button) userSelectorView.findViewById(R.id.userSelectionComplete);
                final Button userSelectionCancel = (Button) userSelectorView.findViewById(R.id.userSelectionCancel);

                // Handles a back press or an outside tap, since the dialog is cancelable. Example:
                // with {5} confirmed, ticking 7 gives {5, 7}, and cancelling puts selectedUsers
                // back to {5} before updateUsers redraws the badge.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        Log.d(TAG, "Dialog onCancel ******** ");
                        Log.d(TAG, "PPPP => " + gson.toJson(previousSelectedUsers));

                        // A new map is built rather than reusing previousSelectedUsers itself, so
                        // later ticks cannot alter the confirmed snapshot.
                        selectedUsers = new HashMap<>();
                        if (previousSelectedUsers.size() > 0) {
                            for (Map.Entry<Integer, Integer> item : previousSelectedUsers.entrySet()) {
                                selectedUsers.put(item.getKey(), item.getValue());
                            }
                        }

                        Log.d(TAG, gson.toJson(selectedUsers));

                        updateUsers(1);
                        dialog.dismiss();
                    }
                });

                // The list is built only once. The first try uses the users loaded in onCreate,
                // then it falls back to a fresh query, and if both fail it settles on an empty
                // list.
                if (threadUsersList == null) {
                    Log.d(TAG, gson.toJson(users));

                    if (users != null && users.size() > 0) {
                        // Removes null map values before they reach the adapter and the name sort.
                        ThreadUsers[] usersArray = cleanUsersArray(users.values().toArray(new ThreadUsers[0]));

                        threadUsersList = new LinkedList<>(Arrays.asList(usersArray));
                    }

                    if (threadUsersList == null) {
                        threadUsersList = new ArrayList<>();
                    }

                    if (threadUsersList.size() == 0) {
                        Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(taskInfo.getTid(), 0);

                        if (threadUsers != null && threadUsers.size() > 0) {
                            ThreadUsers[] usersArray = cleanUsersArray(threadUsers.values().toArray(new ThreadUsers[0]));

                            threadUsersList = new LinkedList<>(Arrays.asList(usersArray));
                        }
                    }
                }

                // With no users, the list gets no adapter and the two buttons get no handlers, so
                // only cancelling the dialog closes it.
                if (threadUsersList != null && threadUsersList.size() > 0) {
                    Log.d(TAG, "******************---- USERS ----*****************");
                    Log.d(TAG, gson.toJson(threadUsersList));
                    Log.d(TAG, gson.toJson(selectedUsers));

                    // Sorts in place by full name, ignoring case, and the order persists for later
                    // openings.
                    Collections.sort(threadUsersList, new Comparator<ThreadUsers>() {
                        @Override
                        public int compare(ThreadUsers lhs, ThreadUsers rhs) {
                            return lhs.getFullName().compareToIgnoreCase(rhs.getFullName());
                        }
                    });

                    // The adapter receives the current selectedUsers map and reports each tick
                    // through the selectedUser callback.
                    userSelectList.setAdapter(new UserSelectAdapter(TaskCreateNew.this, threadUsersList, selectedUsers));
                    userSelectList.setDivider(null);
                    userSelectList.setDividerHeight(0);

                    // Confirms the picks by copying them into a fresh previousSelectedUsers map,
                    // then rebuilds the assignment strings and the badge.
                    userSelectionComplete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.d(TAG, "Selected Users size => " + selectedUsers.size());

                            previousSelectedUsers = new HashMap<>();
                            if (selectedUsers.size() > 0) {
                                for (Map.Entry<Integer, Integer> item : selectedUsers.entrySet()) {
                                    previousSelectedUsers.put(item.getKey(), item.getValue());
                                }
                            }

                            updateUsers(1);
                            dialog.dismiss();
                        }
                    });

                    // Does the same restore as the cancel listener. A cancel listener is needed as
                    // well because dismiss does not fire OnCancelListener.
                    userSelectionCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectedUsers = new HashMap<>();

                            if (previousSelectedUsers.size() > 0) {
                                for (Map.Entry<Integer, Integer> item : previousSelectedUsers.entrySet()) {
                                    selectedUsers.put(item.getKey(), item.getValue());
                                }
                            }

                            Log.d(TAG, gson.toJson(selectedUsers));

                            updateUsers(1);
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
        selectUsers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAssignedUsersContainer.performClick();
            }
        });

        // Creates the attachment dialog helper bound to this activity, the thread id and
        // localAttachments.
        if (attachmentHelper == null) {
            attachmentHelper = new AttachmentsHelper(this, 4, tid, localAttachments, false);
        } else {
            if (attachmentHelper.isActive()) {
                attachmentHelper.setContext(this);
            }
        }
        fm = getSupportFragmentManager();

        Drawable attachmentIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_attach_file_black_24dp);
        attachmentIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        addAttachments.setImageDrawable(attachmentIcon);

        // Any exception from dismissing an earlier helper is swallowed, so the helper is still
        // shown. It is first handed the current list, which is created empty if it is null.
        addAttachmentsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    attachmentHelper.dismiss();
                } catch (Exception e) {
                }

                if (attachments == null) {
                    attachments = new ArrayList<>();
                }
                attachmentHelper.updateLocalAttachments(attachments);
                attachmentHelper.show(fm, "Dialog Fragment");
            }
        });
        addAttachments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAttachmentsContainer.performClick();
            }
        });

        // Rejects a blank trimmed name with a toast. It then checks that the chosen list still
        // exists before creating the task, clearing the draft, returning the list id as the result
        // and closing.
        taskAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (taskInfo.getName().trim().matches("")) {
                    Toast.makeText(TaskCreateNew.this, "Please enter task name", Toast.LENGTH_SHORT).show();
                } else {
                    boolean isValidList = isListValid(taskInfo.getLid());
                    if (isValidList) {
                        Tasks task = new Tasks();
                        task.createTask(TaskCreateNew.this, taskInfo, attachments);

                        // clear removes every draft key in TASK_PREFERENCES, so the next form
                        // opens empty.
                        taskPrefEditor.clear();
                        taskPrefEditor.apply();
                        taskPrefEditor.commit();

                        try {
                            // The caller receives the list the task went into under the "listId"
                            // extra with RESULT_OK.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("listId", taskInfo.getLid());
                            setResult(Activity.RESULT_OK, resultIntent);
                        } catch (Exception e) {
                            // do nothing
                        }

                        // Hides the keyboard before finish so it does not stay up over the
                        // previous screen.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(closeForm.getWindowToken(), 0);

                        finish();
                    } else {
                        new MaterialDialog.Builder(TaskCreateNew.this)
                                .title("Error")
                                .titleColor(getResources().getColor(android.R.color.holo_red_light))
                                .content("It looks like that List is no longer available.")
                                .positiveColor(getResources().getColor(android.R.color.black))
                                .positiveText("Okay")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build()
                                .show();

                        // Reloads the lists and rebuilds the list picker so that a remaining list
                        // can be chosen before retrying.
                        fillData();
                    }
                }
            }
        });

        // Shows the primary-coloured icon when the restored draft already has a due date.
        if (taskInfo.getDue() > 0) {
            Drawable dueDateIconActive = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_today_black_36dp);
            dueDateIconActive.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            selectDueDate.setImageDrawable(dueDateIconActive);
        }

        // Tells a tap on the form from a scroll by comparing the down and up positions. A tap
        // moves focus to the description. It returns false, so the ScrollView still handles the
        // event and scrolls.
        scrollForm.setOnTouchListener(new View.OnTouchListener() {

            // Maximum movement, in pixels on each axis, for a touch to still count as a tap.
            private int CLICK_ACTION_THRESHOLD = 200;
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = motionEvent.getX();
                        startY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float endX = motionEvent.getX();
                        float endY = motionEvent.getY();
                        if (isAClick(startX, endX, startY, endY)) {
                            Log.d(TAG, "scrollForm.setOnClickListener");
                            editTaskDescription.requestFocus();
                        }
                        break;
                }
                return false;
            }

            // Example: a down at (100, 300) and an up at (140, 420) move by 40 and 120, both
            // within 200, so this is a tap. An up at (100, 550) moves 250 vertically, so it is
            // not.
            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                if (differenceX > CLICK_ACTION_THRESHOLD || differenceY > CLICK_ACTION_THRESHOLD) {
                    return false;
                }
                return true;
            }

        });
        scrollForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "scrollForm.setOnClickListener");
                editTaskDescription.requestFocus();
            }
        });
    }

    /**
     * Initialises the database again before asking it whether the list id is still valid.
     */
    private boolean isListValid(int listId) {
        Database.initiate(TaskCreateNew.this);
        return Database.isValidList(listId);
    }

    /**
     * Hides the keyboard and saves the draft fields. If users are assigned or files are attached,
     * neither of which is part of the draft, it asks before leaving. Discard clears both and calls
     * itself again; that second pass finds nothing to warn about and goes back normally.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(closeForm.getWindowToken(), 0);

        // The draft name and description are stored trimmed, and a blank value is stored as "".
        if (taskInfo.getName() != null) {
            if (!taskInfo.getName().trim().matches("")) {
                taskPrefEditor.putString("TASK_NAME", taskInfo.getName().trim());
            } else {
                taskPrefEditor.putString("TASK_NAME", "");
            }
        }

        if (taskInfo.getDescription() != null) {
            if (!taskInfo.getDescription().trim().matches("")) {
                taskPrefEditor.putString("TASK_DESCRIPTION", taskInfo.getDescription().trim());
            } else {
                taskPrefEditor.putString("TASK_DESCRIPTION", "");
            }
        }

        taskPrefEditor.putInt("TASK_PRIORITY", taskInfo.getPriority());

        // A due time of zero or below is stored as 0, which restores as no due date.
        if (taskInfo.getDue() > 0) {
            taskPrefEditor.putLong("TASK_DUE_DATE", taskInfo.getDue());
        } else {
            taskPrefEditor.putLong("TASK_DUE_DATE", 0);
        }

        boolean isUserAdded = false;
        // The flag also becomes true when attachments exist, so either kind of unsaved data
        // triggers the warning.
        if (taskInfo.getAssignedTo() != null && !taskInfo.getAssignedTo().matches("")) {
            isUserAdded = true;
        }

        if (attachments != null && attachments.size() > 0) {
            isUserAdded = true;
        }

        // The draft is written before the dialog appears, so it survives whichever button is
        // pressed.
        taskPrefEditor.apply();
        taskPrefEditor.commit();

        if (isUserAdded) {
            new MaterialDialog.Builder(this)
                    .title("Warning")
                    .titleColor(getResources().getColor(R.color.task_priority_high))
                    .content(getString(R.string.task_create_back_press_warning))
                    .positiveText("Cancel")
                    .cancelable(true)
                    .negativeText("Discard")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        // After these two are emptied, the recursive onBackPressed skips the
                        // warning and calls super.
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            taskInfo.setAssignedTo("");
                            attachments = new ArrayList<>();

                            onBackPressed();
                        }
                    })
                    .build()
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Loads the thread info and its lists. It checks listId against the loaded map and falls back
     * to the first list by position, shows that list's name and wires the list picker. If no lists
     * are found, it shows an error that leaves the screen and returns before wiring anything.
     */
    private void fillData() {
        Log.d(TAG, "FILL DATA ====>>>>");

        Database.initiate(TaskCreateNew.this);
        threadData = Database.getThreadInfo(tid);

        Map<Integer, MyLists> listss;
        listss = Database.getLists(tid, 0);

        if (listss == null) {
            listss = new HashMap< >();
        }

        // An empty or null result closes the screen when the dialog is dismissed or cancelled. The
        // return leaves listId unchanged and listName without a handler.
        if (listss.size() == 0) {
            new MaterialDialog.Builder(this)
                    .title("Error")
                    .titleColor(getResources().getColor(android.R.color.holo_red_light))
                    .content("It looks like that List is no longer available. Please Create a new List and try adding the Item again.")
                    .negativeText("Okay")
                    .negativeColor(getResources().getColor(android.R.color.black))
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            onBackPressed();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    })
                    .build()
                    .show();

            return;
        } else {
            Log.d(TAG, gson.toJson(listss));
        }

        users = Database.getThreadUsers(tid, 0);

        // An id that is missing from the loaded map is reset to 0 so the default below is used
        // instead.
        if (listId != 0) {
            boolean listExists = listss.containsKey(listId);
            if (!listExists) {
                listId = 0;
            }
        }

        MyLists[] listsTemp = (MyLists[]) listss.values().toArray(new MyLists[0]);
        listsTemp = cleanListArray(listsTemp);
        final List<MyLists> testLists = new LinkedList< >(Arrays.asList(listsTemp));

        // Sorts ascending by position, and Collections.sort keeps equal positions in their map
        // order. Example: positions A=2, B=0, C=1 sort to B, C, A.
        Collections.sort(testLists, new Comparator<MyLists>() {
            @Override
            public int compare(MyLists lhs, MyLists rhs) {
                if (lhs.getPosition() > rhs.getPosition()) {
                    return 1;
                } else if (lhs.getPosition() < rhs.getPosition()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        // With no valid id, the first list after sorting is used, which is B in the example above.
        if (listId == 0) {
            listId = testLists.get(0).getLocalid();
        }

        if (attachments == null) {
            attachments = new ArrayList<>();
        }

        Log.d(TAG, "List Id => " + listId);

        Log.d(TAG, gson.toJson(listss.get(listId)));

        // The shown name is looked up in the map using listId as the key.
        listName.setText(listss.get(listId).getName());

        // Opens a new list dialog on every tap. Choosing a row stores its local id in taskInfo,
        // which the add button checks and saves, and updates the shown name.
        listName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater userSelectorInflater = LayoutInflater.from(TaskCreateNew.this);
                View userSelectorView = userSelectorInflater.inflate(R.layout.lists_selector, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TaskCreateNew.this);
                dialogBuilder.setView(userSelectorView);
                dialogBuilder.setCancelable(true);
                final AlertDialog dialog = dialogBuilder.show();

                final ListView listSelectList = (ListView) userSelectorView.findViewById(R.id.listSelectorOptions);

                ListSelectAdapter listsAdapter = new ListSelectAdapter(TaskCreateNew.this, testLists);
                listSelectList.setAdapter(listsAdapter);
                listSelectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        MyLists item = testLists.get(i);
                        taskInfo.setLid(item.getLocalid());
                        selectedListId = item.getLocalid();
                        selectedListName = item.getName();
                        listName.setText(item.getName());

                        dialog.dismiss();
                    }
                });
            }
        });

        // The surrounding container forwards its tap to the name so both open the same picker.
        listSelectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listName.performClick();
            }
        });
    }

    /**
     * Copies the array into a list and removeAll drops every null while keeping order. Example:
     * [a, null, b] becomes [a, b].
     */
    public static MyLists[] cleanListArray(MyLists[] nullStringArray) {
        List<MyLists> nullStringList = new ArrayList<>(Arrays.asList(nullStringArray));
        nullStringList.removeAll(Collections.singleton(null));
        return nullStringList.toArray(new MyLists[nullStringList.size()]);
    }

    /**
     * Same null removal as cleanListArray, applied to thread users.
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] nullStringArray) {
        List<ThreadUsers> nullStringList = new ArrayList<>(Arrays.asList(nullStringArray));
        nullStringList.removeAll(Collections.singleton(null));
        return nullStringList.toArray(new ThreadUsers[nullStringList.size()]);
    }

    /**
     * Joins the values with the glue string between them. Example: [3, 7, 12] with "|" gives
     * "3|7|12". An empty array gives "", and a null array throws NullPointerException on length.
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

    /**
     * Turns selectedUsers into taskInfo's two assignment strings and redraws the user icon and
     * badge. Example: ids 3 and 7 give "|3|7|" and "3_7". The order follows the HashMap's
     * iteration order, not the order of selection.
     */
    private void updateUsers(int realtime) {
        Log.d(TAG, "SELECTED USERS");
        Log.d(TAG, gson.toJson(selectedUsers));

        if (selectedUsers.size() > 0) {
            Integer[] uids = selectedUsers.values().toArray(new Integer[0]);
            taskInfo.setAssignedTo("|" + implodeIntArray(uids, "|") + "|");
            taskInfo.setLiveAssignedTo(implodeIntArray(uids, "_"));
        } else {
            taskInfo.setAssignedTo("");
            taskInfo.setLiveAssignedTo("");
        }

        if (selectedUsers.size() > 0) {
            Integer[] uids = selectedUsers.values().toArray(new Integer[0]);
            taskInfo.setAssignedTo("|" + implodeIntArray(uids, "|") + "|");
            taskInfo.setLiveAssignedTo(implodeIntArray(uids, "_"));

            Drawable userIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_person_add_active_24dp);
            userIcon.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            selectUsers.setImageDrawable(userIcon);
            // The badge shows the number of assigned users, or "Assign" in gray when there are
            // none.
            assignedBadge.setText("" + selectedUsers.size());
            assignedBadge.setVisibility(View.VISIBLE);
        } else {
            taskInfo.setAssignedTo("");
            taskInfo.setLiveAssignedTo("");

            Drawable userIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_person_add_active_24dp);
            userIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            selectUsers.setImageDrawable(userIcon);
            assignedBadge.setText("Assign");
            assignedBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the home button, a shared entry reopens Conversation for the thread with NEW_TASK and
     * CLEAR_TOP and finishes. Otherwise the normal back path runs, which saves the draft. Every
     * case still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                if (fromShare) {
                    Intent intent2 = new Intent(TaskCreateNew.this, Conversation.class);
                    intent2.putExtra("id", tid);
                    intent2.putExtra("fromShare", 1);
                    intent2.putExtra("name", threadName);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    startActivity(intent2);
                    finish();
                } else {
                    onBackPressed();
                }
                break;

            case R.id.action_task_add:
                count++;
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void selectedList(int id, String name) {
        // do nothing
    }

    /**
     * Selection changes arrive through selectedUser instead, so this callback changes nothing.
     */
    @Override
    public void setUsers(Map<Integer, Integer> selectedUsers) {

    }

    /**
     * Stores the chosen moment as epoch milliseconds and tints the icon to show that a due date is
     * set.
     */
    @Override
    public void DateTimeSet(Date date) {
        taskInfo.setDue(date.getTime());
        Drawable dueDateIconActive = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_today_black_36dp);
        dueDateIconActive.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        selectDueDate.setImageDrawable(dueDateIconActive);
    }

    /**
     * Resets the due time to 0, which every check in this class treats as no due date, and greys
     * the icon.
     */
    @Override
    public void ClearDateTime() {
        taskInfo.setDue(0);
        Drawable dueDateIcon = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_today_black_36dp);
        dueDateIcon.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
        selectDueDate.setImageDrawable(dueDateIcon);
    }

    /**
     * Forwards every result except request code 9999 to the attachment helper.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 9999) {
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called by UserSelectAdapter. An inGroup value of 1 adds the id as both key and value, and
     * adding it again changes nothing. Any other value removes it, and removing an absent id has
     * no effect.
     */
    @Override
    public void selectedUser(int position, String username, int inGroup) {
        try {
            if (inGroup == 1) {
                if (!selectedUsers.containsKey(position)) {
                    selectedUsers.put(position, position);
                }
            } else {
                selectedUsers.remove(position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> attachments, int chatId) {
        Log.d(TAG, "Attached Files");
        Log.d(TAG, gson.toJson(attachments));

        this.attachments = new ArrayList< >();
        for (int i = 0; i < attachments.size(); i++) {
            Attachments att = attachments.get(i);
            JSONObject temp = new JSONObject();
            String tempStr = "";
            String attachmentType = "" + CommonHelper.getAttachmentType(att.getExtension());
            // If building the JSON throws, tempStr stays "" and that empty string is still stored
            // as the attachment data.
            try {
                temp.put("width", "" + att.getImageWidth());
                temp.put("height", "" + att.getImageHeight());
                temp.put("thumb", "file://" + att.getLocalPath());
                temp.put("url", "file://" + att.getLocalPath());
                temp.put("extension", att.getExtension());
                temp.put("size", att.getSize());
                temp.put("name", att.getName());
                temp.put("type", CommonHelper.getAttachmentType(att.getExtension()));
                tempStr = gson.toJson(temp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, tempStr);
            attachments.get(i).setAttachmentData(tempStr);
            this.attachments.add(attachments.get(i));
        }

        attachments.clear();
        updateAttachments();
    }

    /**
     * Shows the attachment count in primary colour, or "Attach" in gray when the list is empty.
     */
    private void updateAttachments() {
        if (this.attachments.size() > 0) {
            Drawable attachmentIconActive = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_attach_file_black_24dp);
            attachmentIconActive.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            addAttachments.setImageDrawable(attachmentIconActive);
            attachBadge.setText("" + this.attachments.size());
            attachBadge.setVisibility(View.VISIBLE);
        } else {
            Drawable attachmentIconActive = AppCompatResources.getDrawable(TaskCreateNew.this, R.drawable.ic_attach_file_black_24dp);
            attachmentIconActive.setColorFilter(getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
            addAttachments.setImageDrawable(attachmentIconActive);
            attachBadge.setText("Attach");
            attachBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only logs the delivered files; the task's attachment list and badge are not changed.
     */
    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> attachments, int chatId) {
        Log.d(TAG, "Attached Files Comment");
        Log.d(TAG, gson.toJson(attachments));
    }

    @Override
    public void RemoveAtt(int threadId, int chatId) {
        // do nothing
    }

}
