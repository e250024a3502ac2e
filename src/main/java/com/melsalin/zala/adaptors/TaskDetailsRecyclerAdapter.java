/*
 * Drives a RecyclerView that shows one task's details as a list of typed rows: name and
 * completion, headers, list, due date, assignees, description, priority, recurrence, attachments,
 * comments, logged hours and email details. Each row is a JSONObject whose integer "type" chooses
 * the layout in onCreateViewHolder and the branch in TaskDetailsViewHolder.bindData. Edits from
 * rows, pickers and returned activities are written to the local tasks table with
 * Database.exeUpdateQuery and, when a row changed, queued as POST items with
 * Database.addQueueItems. Navigation, downloads and comment paging go to the host through
 * TaskDetailsAdapterCallback. Holders store their views in adapter fields, which the public
 * helpers then act on.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.DateTimePicker;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.SimpleDateTimePicker;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.LoggedHour;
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
 * Renders the rows held in activities and also acts as the listener for the list picker, the
 * date-time picker, user selection and list scrolling. The task being shown lives in taskInfo and
 * its local row id in taskId. Both are read while binding and changed by the update methods, so a
 * notifyDataSetChanged after an update redraws rows from the edited taskInfo.
 */
public class TaskDetailsRecyclerAdapter extends RecyclerView.Adapter<TaskDetailsRecyclerAdapter.TaskDetailsViewHolder> implements ListSelectAdapter.ListsAdapterCallback, DateTimePicker.OnDateTimeSetListener, AbsListView.OnScrollListener, UserSelectAdapter.UserAdapterCallback{
    /**
     * Name of the private SharedPreferences file; the constructor reads its "UID" entry to fill
     * currentUserId.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final String TAG = TaskDetailsRecyclerAdapter.class.getSimpleName();
    private RelativeLayout addAttachments;
    private TextView viewDescriptionMore;
    private RelativeLayout notesContainer;
    private TextView noteContent;
    private TextView noteLable;
    private TextView addPeopleLabel;
    private RelativeLayout assignedUserContainer;
    private FlowLayout assignedTo;
    LayoutInflater inflater;
    TextView loadMore;
    LinearLayout loading;
    /**
     * True only while onBindViewHolder is inside bindData. Listeners fired by setChecked or
     * setText during binding use it to tell programmatic changes from user input.
     */
    private boolean onBind;
    /**
     * User id parsed from the stored "UID" preference; it is 0 when the preference is absent,
     * because the default string is "0".
     */
    private int currentUserId = 0;
    /**
     * Task shown by every row that reads task fields. The constructor, updateTaskInfo and setData
     * replace it, and the update methods change its fields in place after the local write, which
     * is why a later redraw shows the edit without reloading.
     */
    Tasks taskInfo = new Tasks();
    /**
     * Local row id of the task. It forms the "localid = " clause of each local update and is sent
     * as taskId, id or sourceId in queued requests.
     */
    int taskId = 0;
    /**
     * Rows to display, one per adapter position; getItemCount returns its size. Removing an
     * element, as the attachment delete does, shifts every later position down by one.
     */
    List<JSONObject> activities;
    CheckBox taskCompleteStatus;
    TextView taskName;
    RelativeLayout dueDateContainer;
    TextView dueDate;
    TextView setDueDate;
    RelativeLayout priorityContainer;
    EditText editTaskName;
    /**
     * Letter tile width and height in pixels, read from the conv_letter_tile_size dimension in the
     * constructor and passed to every getLetterTile call.
     */
    int tileSize;
    MimeTypeMap mime = MimeTypeMap.getSingleton();
    LetterTileProvider tileProvider;
    SharedPreferences sharedPreference;
    SharedPreferences.Editor editor;
    private EmojiPopup emojiPopup;
    Handler handler;

    TextView recurringLabel;
    TextView recurringInfo;
    RelativeLayout recurringContainer;

    private Context context;
    View rootView;

    List<TaskComments> commentsList = new ArrayList<>();

    private int lastNameFocusedPosition = -1;
    private Handler nameHandler = new Handler();

    private int lastCommentFocusedPosition = -1;
    private Handler commentHandler = new Handler();

    /**
     * Chosen assignee ids, used as a set: each key maps to itself, so containsKey tests membership
     * and values() lists the ids. Rebuilt from taskInfo when the assignee row binds and in
     * assignedUserDialogDismiss, edited by selectedUser and updateUsers, and saved by
     * updateUsers(int).
     */
    Map<Integer, Integer> selectedUsers = new HashMap<>();
    /**
     * Thread members by user id, taken from the assignee row's "threadUsers" entry when that row
     * binds. An assigned id with no entry here gets no avatar and is left out of selectedUsers.
     */
    Map<Integer, ThreadUsers> users = new HashMap<>();

    /**
     * Assigned ids gathered while binding the assignee row, and reset from selectedUsers when a
     * non-empty selection is saved. When a save empties the selection, these ids become the "uids"
     * of the removeUsers request and the list is cleared.
     */
    List<Integer> globalApiUsers = new ArrayList<>();
    List<ThreadUsers> threadUsersList;

    boolean isTaskNameOpen = false;
    boolean isCommentFocus = false;

    /**
     * Description last shown or saved. The description editor opens with it, and updateDescription
     * and onActivityResult compare returned text against it so an unchanged note is not written or
     * queued again.
     */
    private String globalNote = "";
    boolean skipKeyboardClosing = false;

    private TaskDetailsAdapterCallback callback;

    Gson gson = new Gson();
    /**
     * Set when onBindViewHolder asks the host for more comments and cleared by setData, so only
     * one request is made until new data arrives.
     */
    boolean isLoading = false;
    boolean isMoreDataAvailable = true;
    Resources res;

    /**
     * Count of the last visible item, recorded by onScroll when the list reaches its end; an equal
     * count is not written again.
     */
    int preLast;

    /**
     * Icon font loaded once from the assets in the constructor and applied to each icon TextView
     * during binding.
     */
    Typeface fontAwesomeFont;


    /**
     * Returns the row's "type" as the view type, with one remap: a type 7 comment whose text is
     * exactly empty becomes 17, the attachment comment layout. For example {type:7, comment:""}
     * gives 17 and {type:7, comment:"Hi"} gives 7. Any failure while reading, such as a missing
     * "type" or a non-comment object under "commentObject", is printed and yields 0, the task name
     * layout.
     */
    @Override
    public int getItemViewType(int position) {

        int itemType = 0;
        JSONObject object = activities.get(position);

        try {
            itemType = object.getInt("type");

            if (itemType == 7) {
                // String.matches with an empty pattern is true only for an empty string, so a
                // comment made of a single space stays type 7.
                if (((TaskComments) object.get("commentObject")).getComment().matches("")) {
                    itemType = 17;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemType;
    }

    /**
     * List picker callback with no effect here; list changes go through the host's updateList.
     */
    @Override
    public void selectedList(int listId, String listName) {

    }

    /**
     * Picks the layout for a view type. Type 0, and any number outside 1 to 21, keeps the task
     * name layout inflated first. Every branch inflates with attachToRoot false because the
     * RecyclerView attaches the view itself.
     */
    @Override
    public TaskDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_name_layout, parent, false);


        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_details_headers, parent, false);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lists_content_selector, parent, false);
        } else if (viewType == 3) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.due_date_selector, parent, false);
        } else if (viewType == 4) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assigned_users_container, parent, false);
        } else if (viewType == 5) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_note, parent, false);
        } else if (viewType == 6) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_create_form, parent, false);
        } else if (viewType == 7) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_normal, parent, false);
        } else if (viewType == 8) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_attach_layout, parent, false);
        } else if (viewType == 9) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_add_option, parent, false);
        } else if (viewType == 10) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false);
        } else if (viewType == 11) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_date_seperator, parent, false);
        } else if (viewType == 12) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_priority_container, parent, false);
        } else if (viewType == 13) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_email_attachment, parent, false);
        } else if (viewType == 14) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_email_sender, parent, false);
        } else if (viewType == 15) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_creator_info, parent, false);
        } else if (viewType == 16) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comment_container, parent, false);
        } else if (viewType == 17) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_attach, parent, false);
        } else if (viewType == 18) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.checklist_item_id_info, parent, false);
        } else if (viewType == 19) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_hours, parent, false);
        } else if (viewType == 20) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.log_hours_item, parent, false);
        } else if (viewType == 21) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_recurring_container, parent, false);
        }

        return new TaskDetailsViewHolder(v);
    }

    /**
     * Binds the row at this position and, when the row is a comment (view type 7 or 17), may first
     * trigger loading of the next comment page.
     */
    @Override
    public void onBindViewHolder(TaskDetailsViewHolder holder, int position) {
        JSONObject object = activities.get(position);

        if (getItemViewType(position) == 7 || getItemViewType(position) == 17) {
            Log.d(TAG, "Position => " + position);
            Log.d(TAG, "Item Count => " + getItemCount());
            // Requests the next page only from the last position, only while more data is flagged,
            // only with no request pending and only with a host. With 20 rows, binding position 19
            // passes because 19 >= 20 - 1; isLoading then blocks repeats until setData clears it.
            if (((position >= getItemCount() - 1) && isMoreDataAvailable && !isLoading) && callback != null) {
                Log.d(TAG, "CAME HERERRERERER");
                isLoading = true;
                callback.onLoadMoreComments();
            }
        }

        // Brackets bindData so the completion checkbox listener ignores the setChecked calls made
        // while binding; the reset afterwards lets later user taps through.
        onBind = true;
        holder.bindData(object, position);
        onBind = false;

    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    /**
     * Returns the adapter's own taskInfo reference, which carries every local edit applied so far.
     */
    public Tasks getUpdatedTaskInfo() {
        return taskInfo;
    }

    /**
     * Rebuilds selectedUsers from taskInfo's stored assignees, discarding selections that were not
     * saved. A null, empty or fully blank assignedTo leaves an empty map.
     */
    public void assignedUserDialogDismiss() {

        if (taskInfo.getAssignedTo() != null) {
            if (!taskInfo.getAssignedTo().matches("")) {
                // The stored form is pipe-wrapped, as written by updateUsers(int). For "|3|7|" the
                // split gives ["", "3", "7"], because String.split drops trailing empty pieces but
                // keeps the leading one, which the next check skips.
                String[] assignedUsers = taskInfo.getAssignedTo().split("\\|");
                if (assignedUsers.length > 0) {

                    selectedUsers = new HashMap<>();


                    for (int i = 0; i < assignedUsers.length; i++) {
                        if (assignedUsers[i] != null && !assignedUsers[i].matches("")) {
                            // A piece that is not a number throws NumberFormatException here, and
                            // this method does not catch it.
                            int uid = Integer.parseInt(assignedUsers[i]);
                            // Ids missing from users are dropped, so selectedUsers only holds
                            // members of the current thread.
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

    /**
     * Reports whether the comment emoji popup is open. Before the comment form has bound,
     * emojiPopup is null; the resulting exception is swallowed and false is returned.
     */
    public boolean isEmojiPopupOpened() {
        boolean isEmojiOpen = false;
        try {
            isEmojiOpen = this.emojiPopup.isShowing();
        } catch (Exception e) {

        }

        return isEmojiOpen;
    }

    /**
     * Dismisses the emoji popup; the exception raised while the popup has not been built yet is
     * printed and ignored.
     */
    public void closeEmojiPopup() {
        try {
            this.emojiPopup.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holder shared by all row types. Its fields, and several adapter fields it assigns, point at
     * views of the last holder to set them, so adapter helpers like completeItem or updateDueDate
     * work only on that holder's views.
     */
    public class TaskDetailsViewHolder extends RecyclerView.ViewHolder {
        EmojiTextView commentCaption;

        EmojiEditText commentContent;
        ImageButton openEmoticons;
        Button createComment;
        ImageView commentAttachmentButton;
        RelativeLayout otherContainer;
        SimpleDraweeView imageView;
        SimpleDraweeView picture;
        TextView creatorName;
        ImageView creatorPicture;
        TextView createdTime;
        TextView activityContent;
        ImageView image;
        SimpleDraweeView attachmentImage;
        TextView fileSize;

        //Attach Name View

        public TextView fileNameExtension;

        EmojiTextView imageTitle;



        public TextView fileSizeTxt;
        public FrameLayout fileContainer;

        public TextView fileName;
        public SimpleDraweeView fileExtension;
        TextView attachmentIcon;
        TextView infoIcon;
        TextView descriptionIcon;
        TextView assignedUsersIcon;
        TextView priorityFlag;
        TextView recurringIcon;
        TextView dueDateIcon;
        TextView listIcon;
        TextView timeLogsIcon;
        RelativeLayout addTimeLogs;
        TextView loggedHourTimestamp;
        SimpleDraweeView contactImage;
        ImageView contactImg;
        TextView logComment;
        TextView hours;
        RelativeLayout idContainer;
        TextView checklistItemId;
        RelativeLayout attachInfoContainer;
        ImageButton delete;
        ImageButton uploadingAttachments;

        //Date Header
        TextView dateHeader;


        //Priority
        TextView priorityText;

        TextView openEmail;
        TextView fromEmail;

        TextView taskCreatorName;
        ImageView userImage;
        SimpleDraweeView userPicture;
        TextView createdDate;


        TextView detailsHeaderName;
        TextView subHeaderContent;

        RelativeLayout listSelectorContainer;
        TextView listName;


        /**
         * Looks up every known view id regardless of which layout was inflated; ids absent from
         * this layout leave the field null. Assignments to unqualified names such as taskName,
         * dueDateContainer or addAttachments write adapter fields, not holder fields.
         */
        public TaskDetailsViewHolder(View itemView) {
            super(itemView);


            //Task Name
            taskName = (TextView) itemView.findViewById(R.id.taskName);
            taskCompleteStatus = (CheckBox) itemView.findViewById(R.id.taskStatus);
            editTaskName = (EditText) itemView.findViewById(R.id.editTaskName);


            //HeaderName
            detailsHeaderName = (TextView) itemView.findViewById(R.id.detailsHeaderName);
            subHeaderContent = (TextView) itemView.findViewById(R.id.subheader_content);


            //List Wrapper
            listSelectorContainer = (RelativeLayout) itemView.findViewById(R.id.listContainer);
            listName = (TextView) itemView.findViewById(R.id.listName);


            //DueDate
            setDueDate = (TextView) itemView.findViewById(R.id.setDueDate);
            dueDate = (TextView) itemView.findViewById(R.id.dueDate);
            dueDateContainer = (RelativeLayout) itemView.findViewById(R.id.dueDateContainer);


            assignedUserContainer = (RelativeLayout) itemView.findViewById(R.id.assignedUsersContainer);
            addPeopleLabel = (TextView) itemView.findViewById(R.id.addPeopleLabel);
            assignedTo = (FlowLayout) itemView.findViewById(R.id.assignedUsers);


            //Task Note
            noteLable = (TextView) itemView.findViewById(R.id.noteLabel);
            noteContent = (TextView) itemView.findViewById(R.id.noteContent);
            notesContainer = (RelativeLayout) itemView.findViewById(R.id.notesContainer);
            viewDescriptionMore = (TextView) itemView.findViewById(R.id.button_toggle);




            //Comment Layout
            commentContent = (EmojiEditText) itemView.findViewById(R.id.commentContent);
            openEmoticons = (ImageButton) itemView.findViewById(R.id.openEmoticons);
            createComment = (Button) itemView.findViewById(R.id.createComment);
            commentAttachmentButton = (ImageView) itemView.findViewById(R.id.commentAttachments);


            //Comment Normal;
            otherContainer = (RelativeLayout) itemView.findViewById(R.id.other_attachment_container);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_attachment_container);
            creatorPicture = (ImageView) itemView.findViewById(R.id.creatorPicture);
            picture = (SimpleDraweeView) itemView.findViewById(R.id.picture);
            createdTime = (TextView) itemView.findViewById(R.id.createdDate);
            creatorName = (TextView) itemView.findViewById(R.id.creatorName);
            activityContent = (TextView) itemView.findViewById(R.id.activityContent);


            //Grid Item Layout
            imageTitle = (EmojiTextView) itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            attachmentImage = (SimpleDraweeView) itemView.findViewById(R.id.attachment_picture);
            fileSize = (TextView) itemView.findViewById(R.id.fileSize);
            attachInfoContainer = (RelativeLayout) itemView.findViewById(R.id.attachInfoContainer);
            delete = (ImageButton) itemView.findViewById(R.id.deleteFromAttachments);
            uploadingAttachments = (ImageButton) itemView.findViewById(R.id.uploadingAttachments);




            addAttachments = (RelativeLayout) itemView.findViewById(R.id.addAttachments);
            loadMore = (TextView) itemView.findViewById(R.id.loadMore);
            loading = (LinearLayout) itemView.findViewById(R.id.commentsLoading);


            //Date Header
            dateHeader = (TextView) itemView.findViewById(R.id.dateHeader);


            //Priority
            priorityContainer = (RelativeLayout) itemView.findViewById(R.id.priorityContainer);
            priorityText = (TextView) itemView.findViewById(R.id.priority_text);

            openEmail = (TextView) itemView.findViewById(R.id.open_email_option);
            fromEmail = (TextView) itemView.findViewById(R.id.from_email);
            taskCreatorName = (TextView) itemView.findViewById(R.id.creator_name);
            userImage = (ImageView) itemView.findViewById(R.id.creator_icon);
            userPicture = (SimpleDraweeView) itemView.findViewById(R.id.creator_picture);
            createdDate = (TextView) itemView.findViewById(R.id.task_created_time);




            recurringContainer = (RelativeLayout) itemView.findViewById(R.id.recurringContainer);
            recurringLabel = (TextView) itemView.findViewById(R.id.make_recurring);
            recurringInfo = (TextView) itemView.findViewById(R.id.recurringInfo);


            //Checklist Item id
            checklistItemId = (TextView) itemView.findViewById(R.id.checklist_item_id);
            idContainer = (RelativeLayout) itemView.findViewById(R.id.idContainer);




            hours = (TextView) itemView.findViewById(R.id.logged_hours);
            logComment = (TextView) itemView.findViewById(R.id.logged_hours_comment);
            contactImg = (ImageView) itemView.findViewById(R.id.contactPicture);
            contactImage = (SimpleDraweeView) itemView.findViewById(R.id.threadPicture);
            loggedHourTimestamp = (TextView) itemView.findViewById(R.id.logged_timestamp);
            addTimeLogs = (RelativeLayout) itemView.findViewById(R.id.addTimeLogs);
            timeLogsIcon = (TextView) itemView.findViewById(R.id.time_logs_icon);
            listIcon = (TextView) itemView.findViewById(R.id.list_icon);
            dueDateIcon = (TextView) itemView.findViewById(R.id.due_date_icon);
            recurringIcon = (TextView) itemView.findViewById(R.id.recurring_icon);
            priorityFlag = (TextView) itemView.findViewById(R.id.priorityFlag);
            assignedUsersIcon = (TextView) itemView.findViewById(R.id.assigned_user_icon);
            descriptionIcon = (TextView) itemView.findViewById(R.id.description_icon);
            infoIcon = (TextView) itemView.findViewById(R.id.info_icon);
            attachmentIcon = (TextView) itemView.findViewById(R.id.attachment_icon);

            //Files
            fileExtension = (SimpleDraweeView) itemView.findViewById(R.id.file_extension_image);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            fileSizeTxt = (TextView) itemView.findViewById(R.id.file_size);
            fileNameExtension = (TextView) itemView.findViewById(R.id.file_extension_name);
            fileContainer = (FrameLayout) itemView.findViewById(R.id.file_description_container);

            commentCaption = (EmojiTextView) itemView.findViewById(R.id.caption_content);
        }


        /**
         * Fills the views for one row by branching on the row's stored "type". Each branch repeats
         * the findViewById calls for its views so the shared adapter fields point at this holder
         * again. Any exception, such as a missing key in rowObj, is printed and ends binding for
         * this row, leaving the remaining views as they were.
         */
        public void bindData(JSONObject rowObj, final int position) {

            try {
                if (rowObj.getInt("type") == 0) {

                    //Task Name
                    taskName = (TextView) itemView.findViewById(R.id.taskName);
                    taskCompleteStatus = (CheckBox) itemView.findViewById(R.id.taskStatus);
                    editTaskName = (EditText) itemView.findViewById(R.id.editTaskName);

                    Log.d(TAG, gson.toJson(taskInfo));
                    Log.d(TAG, gson.toJson(rowObj));

                    taskName.setText(taskInfo.getName());
                    editTaskName.setText(taskInfo.getName());

                    taskName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the TaskName screen with the current name under request code
                            // 8888, calling the host's setNoUpdateFlag before the launch.
                            Intent intent = new Intent(context, TaskName.class);
                            intent.putExtra("content", taskInfo.getName());
                            callback.setNoUpdateFlag();
                            ((Activity) context).startActivityForResult(intent, 8888);
                        }
                    });


                    // The listener is set before setChecked below; changes made while binding
                    // are ignored, so only user changes write complete or reopen.
                    taskCompleteStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (onBind) {
                                return;
                            }
                            // A fresh Tasks object is used only to call completeTask or
                            // reopenTask; taskInfo's isClosed flag is set first so later redraws
                            // show the new state.
                            Tasks taskInfoObj = new Tasks();

                            Log.d("Tasks", "From 2");
                            if (isChecked) {
                                taskInfo.setIsClosed(1);
                                taskInfoObj.completeTask(context, taskId, taskInfo.getTid());
                            } else {
                                taskInfo.setIsClosed(0);
                                taskInfoObj.reopenTask(context, taskId, taskInfo.getTid(), taskInfo.getLid());
                            }
                        }
                    });


                    if (taskInfo.getIsClosed() == 1) {
                        taskCompleteStatus.setChecked(true);
                    } else {
                        taskCompleteStatus.setChecked(false);
                    }


                } else if (rowObj.getInt("type") == 1) {

                    // Header row: "headerName" is required, and the sub header text is set only
                    // when "subHeader" exists, is not JSON null and is not empty.
                    detailsHeaderName = (TextView) itemView.findViewById(R.id.detailsHeaderName);
                    subHeaderContent = (TextView) itemView.findViewById(R.id.subheader_content);

                    detailsHeaderName.setText(rowObj.getString("headerName"));

                    if(!rowObj.isNull("subHeader")) {
                        if(!rowObj.getString("subHeader").equals("")) {
                            subHeaderContent.setText(rowObj.getString("subHeader"));
                        }
                    }

                } else if (rowObj.getInt("type") == 2) {
                    //Lists
                    listSelectorContainer = (RelativeLayout) itemView.findViewById(R.id.listContainer);
                    // Lists row: "lists", "listName" and "listId" must all be present, otherwise a
                    // getter throws and the outer catch stops this bind before the click listener
                    // is attached.
                    listName = (TextView) itemView.findViewById(R.id.listName);
                    listIcon = (TextView) itemView.findViewById(R.id.list_icon);
                    List myLists = (List) rowObj.get("lists");

                    String selectedList = rowObj.getString("listName");
                    int[] selectedLists = new int[1];
                    selectedLists[0] = rowObj.getInt("listId");

                    listName.setText(selectedList);


                    listIcon.setTypeface(fontAwesomeFont);

                    listSelectorContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Changing the list is left to the host.
                            callback.updateList();
                        }
                    });

                } else if (rowObj.getInt("type") == 3) {
                    //Due Date Selector
                    setDueDate = (TextView) itemView.findViewById(R.id.setDueDate);
                    dueDate = (TextView) itemView.findViewById(R.id.dueDate);
                    dueDateIcon = (TextView) itemView.findViewById(R.id.due_date_icon);
                    dueDateContainer = (RelativeLayout) itemView.findViewById(R.id.dueDateContainer);


                    // Starting date for the picker: now, or the stored due time when one is set.
                    Date tempSelectedDate = new Date();

                    dueDateIcon.setTypeface(fontAwesomeFont);
                    // Due is stored in epoch seconds and 0 means no due date. Date needs
                    // milliseconds, so 1700000000 seconds becomes new Date(1700000000000).
                    if (taskInfo.getDue() > 0) {
                        int offset = TimeZone.getDefault().getRawOffset() / 1000;
                        long dueTime = taskInfo.getDue();
                        tempSelectedDate = new Date(dueTime * 1000);
                        dueDate.setText(CommonHelper.fullFormatDueDate(dueTime));
                        dueDate.setVisibility(View.VISIBLE);
                        setDueDate.setText("Due on");
                    } else {
                        dueDate.setText("");
                        dueDate.setVisibility(View.GONE);
                        setDueDate.setText("Set Due Date");
                    }


                    final Date finalSelectedDueDate = tempSelectedDate;
                    dueDateContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The adapter passes itself as the picker's listener, so a chosen date
                            // comes back through DateTimeSet and a clear through ClearDateTime,
                            // which write the new due time and redraw.
                            SimpleDateTimePicker dateTimePicker = SimpleDateTimePicker.make("Due", new Date(), TaskDetailsRecyclerAdapter.this, ((FragmentActivity) context).getSupportFragmentManager(),
                                    (Date) finalSelectedDueDate, new Date());
                            dateTimePicker.destroy();
                            dateTimePicker.show();
                        }
                    });


                } else if (rowObj.getInt("type") == 4) {
                    //Assigned user Container

                    assignedUserContainer = (RelativeLayout) itemView.findViewById(R.id.assignedUsersContainer);
                    addPeopleLabel = (TextView) itemView.findViewById(R.id.addPeopleLabel);
                    assignedTo = (FlowLayout) itemView.findViewById(R.id.assignedUsers);
                    assignedUsersIcon = (TextView) itemView.findViewById(R.id.assigned_user_icon);


                    // Selection is reset and rebuilt from taskInfo on every bind of this row, so
                    // unsaved choices do not survive a redraw.
                    selectedUsers = new HashMap<>();

                    // The row carries the member map as a Java Map object, which is cast back
                    // here.
                    users = (Map<Integer, ThreadUsers>) rowObj.get("threadUsers");

                    assignedUsersIcon.setTypeface(fontAwesomeFont);


                    if (users != null && users.size() > 0) {

                        // Null values are removed before building threadUsersList; threadUsersList
                        // keeps its previous value when the map is null or empty.
                        ThreadUsers[] temp = users.values().toArray(new ThreadUsers[0]);
                        ThreadUsers[] cleanedTemp = cleanUsersArray(temp);
                        threadUsersList = new LinkedList<ThreadUsers>(Arrays.asList(cleanedTemp));
                    }


                    assignedUserContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.updateAssignedUsers();
                        }
                    });

                    // Clears avatars added by an earlier bind of this recycled view so they are
                    // not shown twice.
                    assignedTo.removeAllViews();

                    // Becomes true once at least one stored assignee is a known member, which
                    // switches the label text below.
                    boolean isLabelNormal = false;



                    if (taskInfo.getAssignedTo() != null) {
                        if (!taskInfo.getAssignedTo().matches("")) {

                            String[] assignedUsers = taskInfo.getAssignedTo().split("\\|");

                            if (assignedUsers.length > 0) {
                                for (int i = 0; i < assignedUsers.length; i++) {
                                    if (assignedUsers[i] != null && !assignedUsers[i].matches("")) {
                                        int uid = Integer.parseInt(assignedUsers[i]);

                                        if (users != null && users.containsKey(uid)) {
                                            if (!selectedUsers.containsKey(uid)) {
                                                selectedUsers.put(uid, uid);
                                            }

                                            // globalApiUsers only grows here, skipping duplicates;
                                            // updateUsers(int) replaces or clears it.
                                            if (!globalApiUsers.contains(uid)) {
                                                globalApiUsers.add(uid);
                                            }


                                            isLabelNormal = true;



                                            ImageView profileImage = new ImageView(context);
                                            SimpleDraweeView profileImageObj = new SimpleDraweeView(context);

                                            // Avatar size is 45 dp converted to pixels for the
                                            // screen; at a density of 2.0 this gives 90 pixels for
                                            // both width and height.
                                            int size = (int) TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics()
                                            );
                                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                                            profileImage.setLayoutParams(params);
                                            profileImageObj.setLayoutParams(params);

                                            // The drawee shows the user_loading placeholder until
                                            // the picture loads and is clipped to a circle.
                                            GenericDraweeHierarchy listHolder = new GenericDraweeHierarchyBuilder(context.getResources())
                                                    .setPlaceholderImage(R.drawable.user_loading)
                                                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true)).build();
                                            profileImageObj.setHierarchy(listHolder);

                                            boolean hasImage = false;
                                            // A non-empty picture URL selects the drawee view;
                                            // otherwise a letter tile from the user's full name is
                                            // drawn in the plain ImageView.
                                            if (users.get(uid).getPicture() != null && !users.get(uid).getPicture().matches("")) {
                                                hasImage = true;
                                                profileImageObj.setImageURI(Uri.parse(users.get(uid).getPicture()));
                                            }

                                            if (!hasImage) {
                                                String color = "";
                                                // The stored colour lacks the hash sign, so "ff8800"
                                                // becomes "#ff8800" for the coloured tile; an empty
                                                // colour uses the getLetterTile overload without a
                                                // colour argument.
                                                if (users.get(uid).getColor() != null && !users.get(uid).getColor().matches("")) {
                                                    color = "#" + users.get(uid).getColor();
                                                }
                                                if (color.matches("")) {


                                                    Bitmap bitmap = tileProvider.getLetterTile(users.get(uid).getFullName(), "key", tileSize, tileSize);
                                                    profileImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                                                } else {


                                                    Bitmap bitmap = tileProvider.getLetterTile(users.get(uid).getFullName(), "key", tileSize, tileSize, color);
                                                    profileImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                                                }


                                                profileImage.setPadding(4, 4, 4, 4);

                                                assignedTo.addView(profileImage);
                                            } else {

                                                profileImageObj.setPadding(4, 4, 4, 4);

                                                assignedTo.addView(profileImageObj);
                                            }


                                        }
                                    }
                                }
                            }

                        }
                    }

                    // The label text depends only on whether an avatar for a known member was
                    // added.
                    if (isLabelNormal) {
                        addPeopleLabel.setText("Assigned to");
                    } else {
                        addPeopleLabel.setText("Assign to..");
                    }


                } else if (rowObj.getInt("type") == 5) {

                    //Task Note
                    noteLable = (TextView) itemView.findViewById(R.id.noteLabel);
                    noteContent = (TextView) itemView.findViewById(R.id.noteContent);
                    notesContainer = (RelativeLayout) itemView.findViewById(R.id.notesContainer);
                    // globalNote tracks the current description so the editor opens with it and
                    // later saves compare against it.
                    globalNote = taskInfo.getDescription();


                    viewDescriptionMore = (TextView) itemView.findViewById(R.id.button_toggle);


                    descriptionIcon = (TextView) itemView.findViewById(R.id.description_icon);

                    descriptionIcon.setTypeface(fontAwesomeFont);

                    // Four lines are allowed at first so that, after layout, a line count above
                    // three shows the text is longer than the collapsed size.
                    noteContent.setMaxLines(4);
                    noteLable.setText("Add Description..");
                    viewDescriptionMore.setVisibility(View.GONE);

                    if (taskInfo.getDescription() != null) {
                        if (!taskInfo.getDescription().matches("")) {
                            globalNote = taskInfo.getDescription();
                            noteContent.setText(taskInfo.getDescription());
                            noteContent.setVisibility(View.VISIBLE);



                            // getLineCount is only meaningful once the TextView has been laid out,
                            // so the check runs in a posted Runnable. For a six-line description
                            // the count reads 4, which collapses the view to 3 lines with an
                            // ellipsis and shows the toggle.
                            noteContent.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (noteContent.getLineCount() > 3) {
                                            noteContent.setMaxLines(3);
                                            noteContent.setEllipsize(TextUtils.TruncateAt.END);
                                            viewDescriptionMore.setVisibility(View.VISIBLE);
                                        }

                                        // The toggle lifts the line limit and hides itself. The
                                        // views are looked up again from this holder's itemView
                                        // because the adapter fields may by then belong to another
                                        // holder.
                                        viewDescriptionMore.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                noteContent = (TextView) itemView.findViewById(R.id.noteContent);
                                                viewDescriptionMore = (TextView) itemView.findViewById(R.id.button_toggle);
                                                viewDescriptionMore.setVisibility(View.GONE);
                                                noteContent.setMaxLines(Integer.MAX_VALUE);
                                                noteContent.setEllipsize(null);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            noteLable.setText("Description");
                        } else {
                            noteContent.setVisibility(View.GONE);
                            viewDescriptionMore.setVisibility(View.GONE);
                        }
                    } else {
                        noteContent.setVisibility(View.GONE);
                        viewDescriptionMore.setVisibility(View.GONE);
                    }


                    // Opens the Note editor with globalNote under request code 9999, the code
                    // onActivityResult handles.
                    notesContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, Note.class);
                            intent.putExtra("content", globalNote);
                            callback.setNoUpdateFlag();
                            ((Activity) context).startActivityForResult(intent, 9999);
                        }
                    });


                } else if (rowObj.getInt("type") == 6) {

                    //Comment Create Container
                    commentContent = (EmojiEditText) itemView.findViewById(R.id.commentContent);
                    createComment = (Button) itemView.findViewById(R.id.createComment);
                    commentAttachmentButton = (ImageView) itemView.findViewById(R.id.commentAttachments);
                    openEmoticons = (ImageButton) itemView.findViewById(R.id.openEmoticons);


                    // Sends the trimmed text to the host, closes the emoji popup and clears the
                    // box. A blank comment reaches the host as an empty string; any rejection of
                    // it is up to the host.
                    createComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String stripedContent = commentContent.getText().toString().trim();
                            callback.createComment(stripedContent);

                            try {
                                emojiPopup.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            commentContent.setText("");
                        }
                    });


                    commentAttachmentButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.commentsAttachmentLauncher();
                        }
                    });

                    // The attachment button is shown only while the box is empty: typing one
                    // character hides it and deleting the last one shows it again.
                    commentContent.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (s.length() > 0) {
                                commentAttachmentButton.setVisibility(View.GONE);
                            } else {
                                commentAttachmentButton.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });


                    // The mood icon is tinted grey with SRC_ATOP so it keeps its shape but takes
                    // the tint colour.
                    Drawable emojiList = AppCompatResources.getDrawable(context, R.drawable.ic_mood_black_24dp);

                    emojiList.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                    openEmoticons.setImageDrawable(emojiList);



                    // A new popup is built on every bind of the comment form and replaces the
                    // emojiPopup field that isEmojiPopupOpened, closeEmojiPopup and the send
                    // button use. When the soft keyboard closes, the popup is dismissed and the
                    // button goes back to the mood icon.
                    emojiPopup = EmojiPopup.Builder.fromRootView(rootView).setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                        @Override
                        public void onKeyboardClose() {
                            if (emojiPopup != null) {
                                emojiPopup.dismiss();

                                Drawable emojiList = AppCompatResources.getDrawable(context, R.drawable.ic_mood_black_24dp);

                                emojiList.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                                openEmoticons.setImageDrawable(emojiList);


                            }

                        }
                    }).setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                        @Override
                        public void onEmojiPopupShown() {

                            // When the popup opens with a blank box, setting a space and then
                            // empty text runs the text watcher twice and leaves the box empty, so
                            // the attachment button ends up visible.
                            commentContent.findFocus();
                            if (commentContent.getText().toString().trim().matches("")) {
                                commentContent.setText(" ");
                                commentContent.setText("");
                            }

                        }
                    }).build(commentContent);

                    openEmoticons.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The icon shows what the next tap will do: the keyboard icon while
                            // the popup is open after this toggle, the mood icon while it is
                            // closed. It is chosen from the state before toggle, so it matches the
                            // state after it.
                            if (emojiPopup.isShowing()) {
                                Drawable emojiList = AppCompatResources.getDrawable(context, R.drawable.ic_mood_black_24dp);

                                emojiList.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                                openEmoticons.setImageDrawable(emojiList);


                            } else {
                                Drawable keyboardList = AppCompatResources.getDrawable(context, R.drawable.ic_keyboard_black_24dp);

                                keyboardList.setColorFilter(context.getResources().getColor(android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                                openEmoticons.setImageDrawable(keyboardList);
                            }

                            emojiPopup.toggle();
                        }
                    });


                } else if (rowObj.getInt("type") == 7) {
                    //Comment Model with normal layout
                    creatorPicture = (ImageView) itemView.findViewById(R.id.creatorPicture);
                    picture = (SimpleDraweeView) itemView.findViewById(R.id.picture);
                    createdTime = (TextView) itemView.findViewById(R.id.createdDate);
                    activityContent = (TextView) itemView.findViewById(R.id.activityContent);
                    creatorName = (TextView) itemView.findViewById(R.id.creatorName);

                    // Plain comment row: avatar, creator name, formatted time and the comment
                    // text.
                    TaskComments commentData = (TaskComments) rowObj.get("commentObject");

                    boolean containPic = false;

                    // A non-empty creator picture URL is loaded into the drawee; otherwise the
                    // ImageView shows a letter tile from the creator name.
                    if (commentData.getCreatorPicture() != null && !commentData.getCreatorPicture().matches("")) {
                        picture.setVisibility(View.VISIBLE);
                        creatorPicture.setVisibility(View.GONE);

                        Uri uri = Uri.parse(commentData.getCreatorPicture());
                        picture.setImageURI(uri);
                        containPic = true;
                    }

                    if (!containPic) {
                        creatorPicture.setVisibility(View.VISIBLE);
                        picture.setVisibility(View.GONE);


                        String url = "";
                        if (url.matches("")) {
                            Bitmap bitmap = tileProvider.getLetterTile(commentData.getCreatorName(), "key", tileSize, tileSize);
                            creatorPicture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        } else {

                            Bitmap bitmap = tileProvider.getLetterTile(commentData.getCreatorName(), "key", tileSize, tileSize, "");
                            creatorPicture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        }

                    }


                    creatorName.setText(commentData.getCreatorName());
                    createdTime.setText(CommonHelper.fullFormatDueDate(commentData.getTime()));
                    activityContent.setText(commentData.getComment());
                    // Linkify.ALL turns web addresses, email addresses, phone numbers and map
                    // addresses in the text into clickable links.
                    Linkify.addLinks(activityContent, Linkify.ALL);


                } else if (rowObj.getInt("type") == 8) {
                    //Comment File Grid View
                    imageTitle = (EmojiTextView) itemView.findViewById(R.id.text);
                    image = (ImageView) itemView.findViewById(R.id.image);
                    attachmentImage = (SimpleDraweeView) itemView.findViewById(R.id.attachment_picture);
                    fileSize = (TextView) itemView.findViewById(R.id.fileSize);
                    attachInfoContainer = (RelativeLayout) itemView.findViewById(R.id.attachInfoContainer);
                    delete = (ImageButton) itemView.findViewById(R.id.deleteFromAttachments);
                    uploadingAttachments = (ImageButton) itemView.findViewById(R.id.uploadingAttachments);


                    // Attachment grid cell: title, state icon, preview or type icon and size, plus
                    // delete and open actions.
                    Attachments temp = (Attachments) rowObj.get("attachment");

                    // A non-empty caption is preferred; a null or empty caption falls back to the
                    // file name.
                    if(temp.getCaption() != null) {
                        if(!temp.getCaption().matches("")) {
                            imageTitle.setText(temp.getCaption());
                        } else {
                            imageTitle.setText(temp.getName());
                        }
                    } else {
                        imageTitle.setText(temp.getName());
                    }


                    // While isUploading is 1, the uploading icon replaces the delete button, so a
                    // file still in transfer has no delete button here.
                    if (temp.getIsUploading() == 1) {
                        uploadingAttachments.setVisibility(View.VISIBLE);
                        delete.setVisibility(View.GONE);
                    } else {
                        delete.setVisibility(View.VISIBLE);
                        uploadingAttachments.setVisibility(View.GONE);
                    }

                    if (temp.getIsPhoto() == 1) {

                        image.setVisibility(View.GONE);
                        attachmentImage.setVisibility(View.VISIBLE);

                        Uri uri;

                        if (temp.getPath() != null && !temp.getPath().matches("")) {

                            uri = Uri.parse(temp.getPath());
                        } else {
                            uri = Uri.parse("file://" + temp.getLocalPath());
                        }

                        attachmentImage.setImageURI(uri);

                    } else {
                        Log.d(TAG, "HERE MIME TYPE " + temp.getMimeType());
                        Log.d(TAG, TaskDetailsRecyclerAdapter.this.gson.toJson(temp));
                        attachmentImage.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);

                        // Video and audio are recognised from the MIME type. Everything else, or a
                        // null MIME type, is matched on the extension. The extension comparisons
                        // are exact, case-sensitive full matches, so "PDF" gets the generic file
                        // icon. A null extension on these paths throws and ends the bind.
                        if (temp.getMimeType() != null) {
                            if (temp.getMimeType().contains("video/")) {
                                image.setImageResource(R.drawable.ic_videocam_black_24dp);
                            } else if (temp.getMimeType().contains("audio/")) {
                                image.setImageResource(R.drawable.ic_library_music_black_24dp);
                            } else if (temp.getExtension().matches("pdf")) {
                                image.setImageResource(R.drawable.ic_pdf);
                            } else if (temp.getExtension().matches("doc") || temp.getExtension().matches("docx") || temp.getExtension().matches("dot")
                                    || temp.getExtension().matches("dotx")) {
                                image.setImageResource(R.drawable.ic_word);
                            } else if (temp.getExtension().matches("ppt") || temp.getExtension().matches("pptx")) {
                                image.setImageResource(R.drawable.ic_ppt);
                            } else if (temp.getExtension().matches("xls") || temp.getExtension().matches("xlsx")) {
                                image.setImageResource(R.drawable.ic_excel);
                            } else if (temp.getExtension().matches("txt")) {
                                image.setImageResource(R.drawable.ic_txt);
                            } else {
                                image.setImageResource(R.drawable.ic_file);
                            }
                        } else {
                            if (temp.getExtension().matches("pdf")) {
                                image.setImageResource(R.drawable.ic_pdf);
                            } else if (temp.getExtension().matches("doc") || temp.getExtension().matches("docx") || temp.getExtension().matches("dot")
                                    || temp.getExtension().matches("dotx")) {
                                image.setImageResource(R.drawable.ic_word);
                            } else if (temp.getExtension().matches("ppt") || temp.getExtension().matches("pptx")) {
                                image.setImageResource(R.drawable.ic_ppt);
                            } else if (temp.getExtension().matches("xls") || temp.getExtension().matches("xlsx")) {
                                image.setImageResource(R.drawable.ic_excel);
                            } else if (temp.getExtension().matches("txt")) {
                                image.setImageResource(R.drawable.ic_txt);
                            } else {
                                image.setImageResource(R.drawable.ic_file);
                            }
                        }


                    }


                    // The size goes through CommonHelper.humanReadableByteCount with true as the
                    // second argument.
                    fileSize.setText("" + CommonHelper.humanReadableByteCount(temp.getSize(), true));

                    final Attachments finalTemp = temp;
                    // Asks for confirmation before deleting; cancelling only closes the dialog.
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            try {
                                MaterialDialog.Builder deleteDialog = new MaterialDialog.Builder(context)
                                        .title("Delete Attachment")
                                        .content("Are you sure you want to delete this Attachment Item")
                                        .positiveText("Delete")
                                        .negativeText("Cancel")
                                        .cancelable(true)
                                        .positiveColor(context.getResources().getColor(android.R.color.holo_red_dark))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // The row is removed at the position captured when
                                                // this cell was bound. The whole list is then
                                                // redrawn and the host is told which local
                                                // attachment id to drop.
                                                activities.remove(position);
                                                notifyDataSetChanged();
                                                callback.RemoveAtt(finalTemp.getLocalId());

                                            }
                                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        });
                                deleteDialog.build().show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                    final Attachments finalTemp1 = temp;
                    // Opening order: a photo goes to the host's picker with isUploading 0, a file
                    // with no local copy is downloaded by the host, and a local file is opened by
                    // an external viewer. A null local path throws and lands in the catch, which
                    // shows the extension's error message.
                    attachInfoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                String mimeType = "";
                                String errorMessage = "";
                                int fileExist = 0;



                                mimeType = finalTemp1.getMimeType();
                                errorMessage = CommonHelper.errorMessage(finalTemp1.getExtension());

                                if (!finalTemp1.getLocalPath().matches("")) {
                                    File temp = new File(finalTemp1.getLocalPath());

                                    // Only an existing regular file counts; a path that names a
                                    // directory or a missing file leads to a download.
                                    if (temp.exists() && temp.isFile()) {
                                        fileExist = 1;
                                    }
                                }

                                if (finalTemp1.getIsPhoto() == 1) {

                                    callback.showPicker(finalTemp1.getLocalId(), 0);

                                } else if (fileExist == 0) {
                                    callback.fileDownload(finalTemp1.getPath(), finalTemp1);
                                } else {

                                    if (mimeType != null) {
                                        if (!mimeType.matches("")) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            File file = new File(finalTemp1.getLocalPath());
                                            // FileProvider turns the private file into a content
                                            // URI under this authority, and
                                            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving
                                            // app read it.
                                            Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", file);
                                            intent.setDataAndType(uri, mimeType);
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            context.startActivity(intent);

                                        } else {
                                            // A null or empty MIME type leaves no viewer to
                                            // choose, so the extension's error message is shown
                                            // instead.
                                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                    }


                                }


                            } catch (Exception e) {
                                e.printStackTrace();

                                String errorMessage = "";
                                errorMessage = CommonHelper.errorMessage(finalTemp1.getExtension());
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });


                } else if (rowObj.getInt("type") == 9) {
                    //Add Button layout
                    addAttachments = (RelativeLayout) itemView.findViewById(R.id.addAttachments);
                    attachmentIcon = (TextView) itemView.findViewById(R.id.attachment_icon);

                    attachmentIcon.setTypeface(fontAwesomeFont);

                    // Opens the host's attachment selector; addAttachmentsLauncher triggers the
                    // same listener from code.
                    addAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.launchAttachmentSelector();
                        }
                    });


                } else if (rowObj.getInt("type") == 10) {


                    loadMore = (TextView) itemView.findViewById(R.id.loadMore);
                    loading = (LinearLayout) itemView.findViewById(R.id.commentsLoading);

                    // Swaps the link for the spinner before asking the host for older comments, so
                    // the link cannot be tapped a second time.
                    loadMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            loadMore.setVisibility(View.GONE);
                            loading.setVisibility(View.VISIBLE);
                            callback.loadMoreComments();
                        }
                    });
                } else if (rowObj.getInt("type") == 11) {

                    dateHeader = (TextView) itemView.findViewById(R.id.dateHeader);

                    // Date separator row; the "date" text is shown as given.
                    String headerName = rowObj.getString("date");
                    dateHeader.setText(headerName);

                } else if (rowObj.getInt("type") == 12) {

                    // Priority is read from taskInfo, not from the row.
                    final int priority = taskInfo.getPriority();

                    //Priority Container
                    priorityContainer = (RelativeLayout) itemView.findViewById(R.id.priorityContainer);
                    priorityText = (TextView) itemView.findViewById(R.id.priority_text);
                    priorityFlag = (TextView) itemView.findViewById(R.id.priorityFlag);

                    priorityFlag.setTypeface(fontAwesomeFont);

                    // Sets text and colours for the priority and writes it back to taskInfo.
                    updatePriority(priority, priorityText, priorityFlag);


                    priorityContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.updatePriority();
                        }
                    });


                } else if (rowObj.getInt("type") == 13) {
                    // The email row is hidden when the email URL is null, empty or the literal
                    // text "null".
                    if (taskInfo.getEmailUrl() != null) {
                        if (!taskInfo.getEmailUrl().matches("") && !taskInfo.getEmailUrl().matches("null")) {
                            openEmail = (TextView) itemView.findViewById(R.id.open_email_option);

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
                        } else {

                            itemView.setVisibility(View.GONE);
                        }
                    } else {
                        itemView.setVisibility(View.GONE);
                    }


                } else if (rowObj.getInt("type") == 14) {
                    if (taskInfo.getEmailFrom() != null) {

                        // The sender row is hidden for a null, empty or literal "null" address.
                        if (!taskInfo.getEmailFrom().matches("") && !taskInfo.getEmailFrom().matches("null")) {
                            TextView fromEmail = (TextView) itemView.findViewById(R.id.from_email);

                            fromEmail.setText(taskInfo.getEmailFrom());

                            fromEmail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // ACTION_SENDTO with a mailto URI limits the chooser to email
                                    // apps and fills in the recipient.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", taskInfo.getEmailFrom(), null));
                                    context.startActivity(Intent.createChooser(intent, "Send email..."));
                                }
                            });
                        } else {

                            itemView.setVisibility(View.GONE);
                        }


                    } else {
                        itemView.setVisibility(View.GONE);
                    }

                } else if (rowObj.getInt("type") == 15) {
                    // Creator row, using the views found in the constructor. The row's non-empty
                    // "creatorName" and "creatorPicture" override the task's creator name and the
                    // default of no picture.
                    String creatorName = taskInfo.getCreatedByName();
                    String creatorPicture = "";

                    if (rowObj.has("creatorName")) {
                        if (!rowObj.getString("creatorName").matches("")) {
                            creatorName = rowObj.getString("creatorName");
                        }
                    }

                    taskCreatorName.setText(creatorName);

                    if (rowObj.has("creatorPicture")) {
                        if (!rowObj.getString("creatorPicture").matches("")) {
                            creatorPicture = rowObj.getString("creatorPicture");
                        }
                    }


                    // A non-empty picture string loads into the drawee; otherwise a letter tile is
                    // drawn from the creator name.
                    boolean canLoad = false;
                    if (creatorPicture.matches("")) {
                        canLoad = false;
                    } else {
                        canLoad = true;
                    }

                    if (canLoad) {
                        Uri uri = Uri.parse(creatorPicture);
                        userPicture.setImageURI(uri);

                        userImage.setVisibility(View.GONE);
                        userPicture.setVisibility(View.VISIBLE);
                    } else {
                        Bitmap bitmap = tileProvider.getLetterTile(creatorName, "key", tileSize, tileSize);
                        userImage.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                        userPicture.setVisibility(View.GONE);
                        userImage.setVisibility(View.VISIBLE);
                    }


                    // The task's created time is formatted the same way as due dates.
                    createdDate.setText(CommonHelper.fullFormatDueDate(taskInfo.getCreated()));





                } else if (rowObj.getInt("type") == 16) {

                } else if (rowObj.getInt("type") == 17) {

                    // Attachment comment row: the comment's "info" JSON describes the file and
                    // decides between an image preview and a file card.
                    otherContainer = (RelativeLayout) itemView.findViewById(R.id.other_attachment_container);
                    imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_attachment_container);
                    creatorPicture = (ImageView) itemView.findViewById(R.id.creatorPicture);
                    picture = (SimpleDraweeView) itemView.findViewById(R.id.picture);
                    createdTime = (TextView) itemView.findViewById(R.id.createdDate);
                    creatorName = (TextView) itemView.findViewById(R.id.creatorName);
                    fileName = (TextView) itemView.findViewById(R.id.file_name);

                    final TaskComments list = (TaskComments) rowObj.get("commentObject");

                    // list.getInfo() is parsed with Gson into a JSONObject. Keys read below
                    // without a has check, such as "name", "type" and "extension", must be present
                    // or the bind ends in the outer catch.
                    final JSONObject attachmentData = gson.fromJson(list.getInfo(), JSONObject.class);

                    boolean isDownloaded = false;


                    boolean isImage = false;
                    // isImage trace: isPhoto 1 sets it, but the thumb_m check then decides. With
                    // {isPhoto:1} and no thumb_m the result is false; with a non-blank thumb_m it
                    // is true; with thumb_m present but blank the isPhoto value stands.
                    if (attachmentData.has("isPhoto")) {
                        if (attachmentData.getInt("isPhoto") == 1) {
                            isImage = true;
                        }
                    }

                    if (attachmentData.has("thumb_m")) {
                        if (!attachmentData.getString("thumb_m").trim().matches("")) {
                            isImage = true;
                        }
                    } else {
                        isImage = false;
                    }


                    Log.d(TAG, "" + gson.toJson(list));

                    // The caption is hidden first so a recycled view does not keep an earlier
                    // caption, then shown only for a non-empty "caption".
                    commentCaption.setVisibility(View.GONE);
                    if (attachmentData.has("caption")) {
                        if (!attachmentData.getString("caption").matches("")) {
                            commentCaption.setText(attachmentData.getString("caption"));
                            commentCaption.setVisibility(View.VISIBLE);
                        }
                    }

                    // Image case: the medium thumbnail URL is shown, and a tap opens the host's
                    // image viewer for this comment's local id.
                    if (isImage) {

                        otherContainer.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);


                        Uri uri = Uri.parse(attachmentData.getString("thumb_m"));
                        imageView.setImageURI(uri);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.openImageViewer(list.getLocalId());
                            }
                        });


                    } else {
                        imageView.setVisibility(View.GONE);
                        otherContainer.setVisibility(View.VISIBLE);


                        String localUrl = "";
                        String fileUrl = "";

                        fileName.setText(attachmentData.getString("name"));

                        // Without a "url" key, localUrl and fileUrl both stay empty and
                        // isDownloaded stays false.
                        if (attachmentData.has("url")) {

                            // A comment counts as downloaded only when its local path names an
                            // existing regular file.
                            if (list.getLocalPath() != null && !list.getLocalPath().matches("")) {
                                File temp = new File(list.getLocalPath());

                                if (temp.exists() && temp.isFile()) {
                                    isDownloaded = true;
                                    localUrl = "file://" + list.getLocalPath();
                                }
                            }



                            if (localUrl.matches("")) {
                                if (attachmentData.getString("url") != null && !attachmentData.getString("url").matches("")) {
                                    fileUrl = attachmentData.getString("url");
                                }
                            }
                        }


                        // Starts at 5, and the checks below replace it with the "type" value.
                        // Numbers and strings of digits are accepted; other strings throw
                        // NumberFormatException into the outer catch.
                        int type = 5;
                        Uri uri;

                        if (attachmentData.get("type") instanceof Integer) {
                            type = attachmentData.getInt("type");
                        } else if (attachmentData.get("type") instanceof Float) {
                            type = (int) attachmentData.get("type");
                        } else if (attachmentData.get("type") instanceof Double) {
                            type = (int) attachmentData.getDouble("type");
                        } else {
                            type = Integer.parseInt(attachmentData.getString("type"));
                        }

                        // Types 2 and 4 get the play icon with a VIDEO or AUDIO label; every other
                        // type gets a document icon chosen by extension and the extension in
                        // capitals.
                        if (type != 2 && type != 4) {

                            // Icons are given to the drawee as res: URIs whose path is the
                            // drawable resource id; ic_file remains when no list below contains
                            // the extension.
                            uri = new Uri.Builder()
                                    .scheme("res")
                                    .path(String.valueOf(R.drawable.ic_file))
                                    .build();

                            List<String> pdf = new ArrayList<String>();
                            pdf.add("pdf");

                            List<String> word = new ArrayList<String>();
                            word.add("doc");
                            word.add("docx");
                            word.add("dot");
                            word.add("dotx");

                            List<String> ppt = new ArrayList<String>();
                            ppt.add("ppt");
                            ppt.add("pptx");

                            List<String> excel = new ArrayList<String>();
                            excel.add("xls");
                            excel.add("xlsx");

                            List<String> txt = new ArrayList<String>();
                            txt.add("txt");




                            // List.contains compares exactly, so "PDF" or "Docx" keep the generic
                            // icon.
                            if (pdf.contains(attachmentData.getString("extension"))) {
                                uri = new Uri.Builder()
                                        .scheme("res")
                                        .path(String.valueOf(R.drawable.ic_pdf))
                                        .build();
                            } else if (word.contains(attachmentData.getString("extension"))) {
                                uri = new Uri.Builder()
                                        .scheme("res")
                                        .path(String.valueOf(R.drawable.ic_word))
                                        .build();
                            } else if (ppt.contains(attachmentData.getString("extension"))) {
                                uri = new Uri.Builder()
                                        .scheme("res")
                                        .path(String.valueOf(R.drawable.ic_ppt))
                                        .build();
                            } else if (excel.contains(attachmentData.getString("extension"))) {
                                uri = new Uri.Builder()
                                        .scheme("res")
                                        .path(String.valueOf(R.drawable.ic_excel))
                                        .build();
                            } else if (txt.contains(attachmentData.getString("extension"))) {
                                uri = new Uri.Builder()
                                        .scheme("res")
                                        .path(String.valueOf(R.drawable.ic_txt))
                                        .build();
                            }

                            fileExtension.setImageURI(uri);
                            fileNameExtension.setText(attachmentData.getString("extension").toUpperCase());

                        } else {

                            uri = new Uri.Builder()
                                    .scheme("res")
                                    .path(String.valueOf(R.drawable.ic_play_circle_outline_black_32dp))
                                    .build();
                            Log.d(TAG, "IS VIDEO => " + uri.toString() + " |||| CAME HERE");

                            fileExtension.setImageURI(uri);

                            if (type == 2) {
                                fileNameExtension.setText("VIDEO");
                            } else {
                                fileNameExtension.setText("AUDIO");
                            }

                        }



                        fileName.setText(attachmentData.getString("name"));






                        // The size may arrive as a Double, a numeric String or an Integer. Doubles
                        // and Integers are shown only when above 0. A String that is not a number
                        // throws into the local catch, leaving the size text as it was.
                        if (attachmentData.getString("size") != null) {
                            if (!attachmentData.getString("size").matches("")) {

                                try {

                                    if (attachmentData.get("size") instanceof Double) {

                                        if (attachmentData.getDouble("size") > 0) {
                                            fileSizeTxt.setText(CommonHelper.humanReadableByteCount((long) attachmentData.getDouble("size"), true));
                                        }
                                    } else {

                                        if (attachmentData.get("size") instanceof String) {
                                            if (!attachmentData.getString("size").matches("")) {
                                                fileSizeTxt.setText(CommonHelper.humanReadableByteCount(Long.parseLong(attachmentData.getString("size")), true));
                                            }
                                        } else {
                                            if(attachmentData.get("size") instanceof Integer)  {
                                                if(attachmentData.getInt("size") > 0) {
                                                    fileSizeTxt.setText(CommonHelper.humanReadableByteCount(attachmentData.getInt("size"), true));
                                                }
                                            }
                                        }


                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        }

                        // Copies of the flags are made final so the click listener can capture
                        // them.
                        final boolean finalIsDownloaded = isDownloaded;
                        final boolean finalIsImage = isImage;

                        otherContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // A local copy opens with a MIME type guessed from the file
                                    // name's extension by MimeTypeMap; an unknown extension shows
                                    // the extension's error message.
                                    if (finalIsDownloaded) {
                                        String mimeType = mime.getMimeTypeFromExtension(getFileExt(attachmentData.getString("name")));
                                        String errorMessage = CommonHelper.errorMessage(getFileExt(attachmentData.getString("name")));

                                        if (mimeType != null) {
                                            if (!mimeType.matches("")) {
                                                try {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    File file = new File(list.getLocalPath());
                                                    Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", file);
                                                    intent.setDataAndType(uri, mimeType);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    context.startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                            } else {

                                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {

                                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        // Without a local copy, an Attachments object is built for
                                        // the host's download: both id and localId take the
                                        // comment's local id, isComment is 1, isPhoto follows the
                                        // image flag and the comment time is kept.
                                        Attachments attachmentObj = new Attachments();
                                        attachmentObj.setId(list.getLocalId());
                                        attachmentObj.setLocalId(list.getLocalId());
                                        try {
                                            attachmentObj.setName(attachmentData.getString("name"));
                                        } catch (JSONException attachmentObjName) {
                                            attachmentObjName.printStackTrace();
                                        }
                                        attachmentObj.setIsComment(1);
                                        if(finalIsImage) {
                                            attachmentObj.setIsPhoto(1);
                                        } else {
                                            attachmentObj.setIsPhoto(0);
                                        }
                                        attachmentObj.setTime(list.getTime());


                                        callback.fileDownload(attachmentData.getString("url"), attachmentObj);
                                    }


                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }


                    // The avatar logic matches the plain comment row: a picture URL if present,
                    // otherwise a letter tile from the creator name.
                    if (list.getCreatorPicture() != null && !list.getCreatorPicture().matches("")) {
                        picture.setVisibility(View.VISIBLE);
                        creatorPicture.setVisibility(View.GONE);

                        Uri uri = Uri.parse(list.getCreatorPicture());
                        picture.setImageURI(uri);
                    } else {
                        creatorPicture.setVisibility(View.VISIBLE);
                        picture.setVisibility(View.GONE);

                        Bitmap bitmap = tileProvider.getLetterTile(list.getCreatorName(), "key", tileSize, tileSize);
                        creatorPicture.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }

                    creatorName.setText(list.getCreatorName());
                    createdTime.setText(CommonHelper.fullFormatDueDate(list.getTime()));
                } else if (rowObj.getInt("type") == 18 ) {
                    Log.d(TAG + ":ID", gson.toJson(rowObj));

                    // Checklist id row, using the views found in the constructor. A non-zero "id"
                    // is shown, and tapping the container shares the row's "url" as plain text; an
                    // id of 0 shows "Yet to Sync" and no listener is attached in this bind.
                    checklistItemId.setVisibility(View.VISIBLE);
                    infoIcon.setTypeface(fontAwesomeFont);
                            if(rowObj.getInt("id") != 0) {
                                checklistItemId.setText("" + rowObj.getInt("id"));

                                idContainer.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, rowObj.getString("url"));
                                            context.startActivity(Intent.createChooser(sendIntent, "Share link!"));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            } else {
                                checklistItemId.setText("Yet to Sync");
                            }

                } else if (rowObj.getInt("type") == 19) {
                    // Time log button row; a tap asks the host to open time logging.
                    addTimeLogs = (RelativeLayout) itemView.findViewById(R.id.addTimeLogs);
                    timeLogsIcon = (TextView) itemView.findViewById(R.id.time_logs_icon);

                    timeLogsIcon.setTypeface(fontAwesomeFont);


                    addTimeLogs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.launchTimeLog();
                        }
                    });
                } else if (rowObj.getInt("type") == 20) {

                    hours = (TextView) itemView.findViewById(R.id.logged_hours);
                    logComment = (TextView) itemView.findViewById(R.id.logged_hours_comment);
                    contactImg = (ImageView) itemView.findViewById(R.id.contactPicture);
                    contactImage = (SimpleDraweeView) itemView.findViewById(R.id.threadPicture);
                    loggedHourTimestamp = (TextView) itemView.findViewById(R.id.logged_timestamp);

                    // Logged hour row: the "log" entry holds a LoggedHour object.
                    LoggedHour log = (LoggedHour) rowObj.get("log");


                    // The logged amount is formatted by CommonHelper.formatLoggedHour; the person
                    // placeholder is set first and replaced below.
                    hours.setText(CommonHelper.formatLoggedHour(log.getLog()));
                    contactImg.setImageResource(R.drawable.ic_person_black_60dp);


                    boolean hasPicture = false;
                    if (log.getCreatorPicture() != null && !log.getCreatorPicture().matches("")) {
                        hasPicture = true;

                        contactImg.setVisibility(View.GONE);
                        contactImage.setVisibility(View.VISIBLE);

                        Uri uri = Uri.parse(log.getCreatorPicture());

                        contactImage.setImageURI(uri);
                    }


                    // The comment text is shown only when non-empty; a null comment throws here
                    // and ends the bind.
                    if (!log.getComment().equals("")) {
                        logComment.setText(log.getComment());
                        logComment.setVisibility(View.VISIBLE);
                    } else {
                        logComment.setVisibility(View.GONE);
                    }


                    if (!hasPicture) {

                        contactImage.setVisibility(View.GONE);
                        contactImg.setVisibility(View.VISIBLE);

                        Bitmap bitmap = tileProvider.getLetterTile(log.getCreatorName(), "key", tileSize, tileSize);
                        contactImg.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                    }

                    // The timestamp line is the formatted creation date, then ", " and the creator
                    // name.
                    loggedHourTimestamp.setText(CommonHelper.fullFormatDueDate(log.getCreated()) + ", " + log.getCreatorName());
                } else if (rowObj.getInt("type") == 21) {

                    recurringContainer = (RelativeLayout) itemView.findViewById(R.id.recurringContainer);
                    recurringLabel = (TextView) itemView.findViewById(R.id.make_recurring);
                    recurringInfo = (TextView) itemView.findViewById(R.id.recurringInfo);
                    recurringIcon = (TextView) itemView.findViewById(R.id.recurring_icon);

                    // A positive recurrence pattern shows the summary built by updateView;
                    // otherwise the row reads "Make Recurring" and hides the summary.
                    if (taskInfo.getRecurrencePattern() > 0) {
                        updateView(recurringInfo);
                        recurringLabel.setText("Recurring");

                    } else {
                        recurringLabel.setText("Make Recurring");
                        recurringInfo.setText("");
                        recurringInfo.setVisibility(View.GONE);
                    }

                    recurringIcon.setTypeface(fontAwesomeFont);

                    recurringContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Editing recurrence is done in the host's popup.
                            callback.openRecurringPopup();

                        }
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * Requires a context that implements TaskDetailsAdapterCallback. Through its casts the code
     * also needs an Activity for the name and description editors and a FragmentActivity for the
     * due date picker.
     */
    public TaskDetailsRecyclerAdapter(Context context, List<JSONObject> activities, int taskId, Tasks taskInfo, View rootView) {
        this.context = context;
        this.activities = activities;
        this.taskId = taskId;
        this.taskInfo = taskInfo;
        this.rootView = rootView;

        if (context instanceof TaskDetailsAdapterCallback) {
            callback = (TaskDetailsAdapterCallback) context;
        } else {
            // Fails at once when the context does not implement the callback, rather than later
            // when a row calls it.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        res = context.getResources();

        tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);

        // A corner rounding of 10 dp is converted to pixels for the letter tiles.
        float rounding = CommonHelper.convertDpToPixel(context, 10);

        tileProvider = new LetterTileProvider(context, rounding, true);

        sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreference.edit();

        // A stored UID that is not a number throws NumberFormatException out of the constructor.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));

        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");


    }

    /**
     * Picker callback: z of 1 adds the id to selectedUsers and any other value removes it. The
     * name is not stored.
     */
    @Override
    public void selectedUser(int id, String name, int z) {
        Log.d(TAG, "Select user function");

        try {
            if (z == 1) {
                if (!selectedUsers.containsKey(id)) {
                    selectedUsers.put(id, id);
                }
            } else {
                selectedUsers.remove(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Stores the caller's map itself as the selection, then calls updateAssignedUsers, which
     * clicks the held assignee container and so reaches the host's updateAssignedUsers. The
     * assignee row must have been created first.
     */
    @Override
    public void setUsers(Map<Integer, Integer> users) {
        selectedUsers = users;
        updateAssignedUsers();
    }

    /**
     * Drops null entries while keeping order: [a, null, b] gives [a, b].
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] array) {
        List<ThreadUsers> list = new ArrayList<ThreadUsers>(Arrays.asList(array));
        list.removeAll(Collections.singleton(null));
        return list.toArray(new ThreadUsers[list.size()]);
    }

    /**
     * Same add or remove rule as selectedUser, for callers outside the picker.
     */
    public void updateUsers(int id, String name, int z) {
        try {


            if (z == 1) {
                if (!selectedUsers.containsKey(id)) {
                    selectedUsers.put(id, id);
                }
            } else {
                selectedUsers.remove(id);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Saves selectedUsers as the task's assignees locally, queues the matching request, redraws
     * and repaints the avatars on the held assignee FlowLayout.
     */
    public void updateUsers(int z) {

        List<Integer> temp = new ArrayList<Integer>();


        // Snapshot of the selected ids taken before saving; the avatar loop below iterates over
        // it.
        Integer keys[] = this.selectedUsers.values().toArray(new Integer[0]);

        ContentValues cv = new ContentValues();

        if (this.selectedUsers.size() > 0) {



            //Task updated locally
            globalApiUsers = new ArrayList<Integer>(Arrays.asList(selectedUsers.values().toArray(new Integer[0])));


            // Two encodings of one selection: the local column uses pipes with wrapping pipes, and
            // the request uses underscores. For ids 3 and 7, assignedTo becomes "|3|7|" and
            // liveAssignedTo "3_7", in the map's iteration order.
            String assignedUsers = "";
            String liveAssignedUsers = "";
            Integer[] usersObj = this.selectedUsers.values().toArray(new Integer[0]);

            assignedUsers = "|" + TaskDetailsRecyclerAdapter.implodeIntArray(usersObj, "|") + "|";
            liveAssignedUsers = TaskDetailsRecyclerAdapter.implodeIntArray(usersObj, "_");


            cv.put("assignedTo", assignedUsers);

            this.taskInfo.setAssignedTo(assignedUsers);
            this.taskInfo.setLiveAssignedTo(liveAssignedUsers);

            // The request is queued only when the local update reports a changed row.
            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

            if (updated != 0) {
                try {
                    JSONObject objRequest = new JSONObject();
                    Queue queueObj = new Queue();




                    objRequest.put("taskId", taskId);
                    objRequest.put("uids",  liveAssignedUsers);

                    String rawJson = gson.toJson(objRequest, JSONObject.class);


                    // Each queued item names the "tasks" source, the task's local id and its
                    // thread id along with endpoint and JSON parameters.
                    queueObj.setSourceId(taskId);
                    queueObj.setSource("tasks");
                    queueObj.setMethod("POST");
                    queueObj.setEndpoint("api/tasks/assignTo");
                    queueObj.setParams(rawJson);
                    queueObj.setThreadId(taskInfo.getTid());

                    Queue[] queueArray = {queueObj};
                    Database.addQueueItems(queueArray);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else {
            // An empty selection clears the stored assignees. When the local update changed a row
            // and globalApiUsers had ids, a removeUsers request is queued for those ids.
            cv.put("assignedTo", "");
            this.taskInfo.setAssignedTo("");
            this.taskInfo.setLiveAssignedTo("");

            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);


            List<Integer> prevUsers = new ArrayList<Integer>();

            for (Integer key : this.users.keySet()) {
                prevUsers.add(key);
            }


            // The ids are captured before globalApiUsers is cleared, so the removal request still
            // names them.
            Integer[] globalIntArray = this.globalApiUsers.toArray(new Integer[0]);
            String tempUsers = TaskDetailsRecyclerAdapter.implodeIntArray(globalIntArray, "_");

            Log.d(TAG, "Size of array => " + globalIntArray.length);

            this.globalApiUsers = new ArrayList<Integer>();


            if (updated != 0) {

                try {
                    if (globalIntArray.length > 0) {
                        JSONObject objRequest = new JSONObject();
                        Queue queueObj = new Queue();




                        objRequest.put("taskId", taskId);
                        objRequest.put("uids", tempUsers);

                        String rawJson = gson.toJson(objRequest, JSONObject.class);


                        queueObj.setSourceId(taskId);
                        queueObj.setSource("tasks");
                        queueObj.setMethod("POST");
                        queueObj.setEndpoint("api/tasks/removeUsers");
                        queueObj.setParams(rawJson);
                        queueObj.setThreadId(taskInfo.getTid());

                        Queue[] queueArray = {queueObj};
                        Database.addQueueItems(queueArray);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
        // notifyDataSetChanged schedules a rebind; the avatars are also drawn right away on the
        // held FlowLayout, which is null until an assignee row has been created.
        notifyDataSetChanged();
        if (this.assignedTo != null) {
            this.assignedTo.removeAllViews();
            if (keys.length == 0) {
                // Label for an empty selection.
                this.addPeopleLabel.setText("Assign Item to..");
            } else {
                addPeopleLabel.setText("ASSIGNED TO");
                for (int i = 0; i < keys.length; i++) {
                    // Null or zero ids are skipped, and ids without an entry in users get no
                    // avatar.
                    if (keys[i] != null && keys[i] != 0) {

                        int uid = keys[i];

                        if (this.users != null && this.users.containsKey(uid)) {
                            if (!this.selectedUsers.containsKey(uid)) {
                                this.selectedUsers.put(uid, uid);
                            }


                            ImageView profileImage = new ImageView(this.context);
                            SimpleDraweeView profileImageObj = new SimpleDraweeView(this.context);


                            int size = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP, 45, this.context.getResources().getDisplayMetrics()
                            );
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                            profileImage.setLayoutParams(params);
                            profileImageObj.setLayoutParams(params);

                            GenericDraweeHierarchy listHolder = new GenericDraweeHierarchyBuilder(this.context.getResources())
                                    .setPlaceholderImage(R.drawable.user_loading)
                                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true)).build();
                            profileImageObj.setHierarchy(listHolder);

                            boolean hasImage = false;
                            if (this.users.get(uid).getPicture() != null && !this.users.get(uid).getPicture().matches("")) {
                                hasImage = true;
                                profileImageObj.setImageURI(Uri.parse(this.users.get(uid).getPicture()));
                            }

                            if (!hasImage) {
                                String color = "";
                                if (this.users.get(uid).getColor() != null && !this.users.get(uid).getColor().matches("")) {
                                    color = "#" + this.users.get(uid).getColor();
                                }
                                if (color.matches("")) {


                                    Bitmap bitmap = tileProvider.getLetterTile(this.users.get(uid).getFullName(), "key", tileSize, tileSize);
                                    profileImage.setImageDrawable(new BitmapDrawable(this.context.getResources(), bitmap));
                                } else {


                                    Bitmap bitmap = tileProvider.getLetterTile(this.users.get(uid).getFullName(), "key", tileSize, tileSize, color);
                                    profileImage.setImageDrawable(new BitmapDrawable(this.context.getResources(), bitmap));
                                }


                                profileImage.setPadding(4, 4, 4, 4);

                                this.assignedTo.addView(profileImage);
                            } else {

                                profileImageObj.setPadding(4, 4, 4, 4);

                                this.assignedTo.addView(profileImageObj);
                            }


                        }
                    }
                }
            }
        }

    }


    /**
     * Joins the integers with the glue string: [3, 7] with "_" gives "3_7", a single element gives
     * just that number, and an empty array gives "".
     */
    public static String implodeIntArray(Integer[] inputArray,
                                         String glueString) {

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
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * For the list view with id activity_comment_item, records when the last visible item reaches
     * the total; nothing else is triggered here.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (view.getId() == R.id.activity_comment_item) {

            // Example: first visible 10 and 5 visible items make lastItem 15, which equals a total
            // of 15, so preLast becomes 15.
            final int lastItem = firstVisibleItem + visibleItemCount;

            if (lastItem == totalItemCount) {
                if (preLast != lastItem) { //to avoid multiple calls for last item
                    preLast = lastItem;
                }
            }


        }
    }


    /**
     * Callbacks the hosting context must implement; the adapter calls them for navigation,
     * pickers, downloads, comment creation and paging.
     */
    public interface TaskDetailsAdapterCallback {
        void hideMainToolbar();

        void showMainToolbar();

        void createComment(String comment);

        void commentsAttachmentLauncher();

        void launchAttachmentSelector();

        void RemoveAtt(int id);

        void updatePriority();

        void loadMoreComments();

        void updateAssignedUsers();

        void openEmail(String url);

        void openImageViewer(int attId);

        void updateList();

        void setNoUpdateFlag();

        void downloadFile(String url, Attachments fileObj, int localObjId);

        void fileDownload(String url, Attachments item);

        void emailDownload(String url);

        void setPriority(int priority);

        void launchTimeLog();

        void updateComments();
        void openRecurringPopup();
        void showPicker(int localId, int isUploading);

        void onLoadMoreComments();
    }

    /**
     * Replaces the task without redrawing; call notifyDataSetChanged afterwards to show it.
     */
    public void updateTaskInfo(Tasks taskInfo) {
        this.taskInfo = taskInfo;
    }


    /**
     * Due date picker result: stores the date locally in seconds and queues the dueDate request,
     * then updates taskInfo and redraws. Nothing changes in memory when the local update affects
     * no row.
     */
    @Override
    public void DateTimeSet(Date selectedDate) {
        try {
            // Milliseconds to seconds: 1700000000123 ms becomes 1700000000.
            long skyDue = (selectedDate.getTime() / 1000L);
            //Task updated locally
            ContentValues cv = new ContentValues();
            cv.put("due", skyDue);
            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

            if (updated != 0) {
                JSONObject objRequest = new JSONObject();
                Queue queueObj = new Queue();

                int offset = TimeZone.getDefault().getRawOffset() / 1000;

                // The request value subtracts the zone's raw offset from the stored seconds. With
                // a raw offset of 7200000 ms the offset is 7200, so 1700000000 becomes 1699992800
                // before CommonHelper.formatTime.
                long serverDue = skyDue - offset;


                objRequest.put("taskId", taskId);
                objRequest.put("z", 1);
                objRequest.put("due", CommonHelper.formatTime(serverDue));

                String rawJson = gson.toJson(objRequest, JSONObject.class);


                queueObj.setSourceId(taskId);
                queueObj.setSource("tasks");
                queueObj.setMethod("POST");
                queueObj.setEndpoint("api/tasks/dueDate");
                queueObj.setParams(rawJson);
                queueObj.setThreadId(taskInfo.getTid());


                Queue[] queueArray = {queueObj};
                Database.addQueueItems(queueArray);


                taskInfo.setDue(skyDue);
                notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picker clear: stores 0 as the due time and queues a dueDate request carrying remove 1
     * instead of a date.
     */
    @Override
    public void ClearDateTime() {
        try {
            //Task updated locally
            ContentValues cv = new ContentValues();
            cv.put("due", 0);
            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

            if (updated != 0) {
                JSONObject objRequest = new JSONObject();
                Queue queueObj = new Queue();


                objRequest.put("taskId", taskId);
                objRequest.put("remove", 1);

                String rawJson = gson.toJson(objRequest, JSONObject.class);


                queueObj.setSourceId(taskId);
                queueObj.setSource("tasks");
                queueObj.setMethod("POST");
                queueObj.setEndpoint("api/tasks/dueDate");
                queueObj.setParams(rawJson);
                queueObj.setThreadId(taskInfo.getTid());


                Queue[] queueArray = {queueObj};
                Database.addQueueItems(queueArray);


                taskInfo.setDue(0);
                notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves an inline name edit. It compares the shown name with the edit box, both trimmed, and
     * writes and queues only when they differ. It then switches back to the read-only name and
     * shows the toolbar. The name row views must exist.
     */
    public void updateName() {
        String actualName = taskName.getText().toString().trim();
        String newName = editTaskName.getText().toString().trim();

        if (!actualName.trim().equals(newName.trim())) {
            isTaskNameOpen = false;
            isCommentFocus = false;
            //Update locally

            ContentValues cv = new ContentValues();
            cv.put("name", editTaskName.getText().toString());
            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

            if (updated != 0) {
                JSONObject objRequest = new JSONObject();
                Queue queueObj = new Queue();

                String text = newName;


                taskName.setText(text);
                editTaskName.setText(text);

                taskInfo.setName(text);
                try {
                    objRequest.put("name", text);
                    objRequest.put("id", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String rawJson = gson.toJson(objRequest, JSONObject.class);


                queueObj.setSourceId(taskId);
                queueObj.setSource("tasks");
                queueObj.setMethod("POST");
                queueObj.setEndpoint("api/tasks/update");
                queueObj.setParams(rawJson);
                queueObj.setThreadId(taskInfo.getTid());


                Queue[] queueArrayObj = {queueObj};
                Database.addQueueItems(queueArrayObj);
            }
        }

        taskName.setVisibility(View.VISIBLE);
        editTaskName.setVisibility(View.INVISIBLE);
        editTaskName.setVisibility(View.INVISIBLE);
        isTaskNameOpen = false;
        isCommentFocus = false;

        this.callback.showMainToolbar();
    }

    /**
     * Leaves the name unchanged: clears the flags and edit focus and shows the toolbar; a missing
     * edit box is ignored.
     */
    public void cancelNameUpdate() {
        isTaskNameOpen = false;
        isCommentFocus = false;



        try {
            editTaskName.clearFocus();

        } catch (Exception e) {

        }
        this.callback.showMainToolbar();
    }

    /**
     * Handles the TaskName screen's result. For action "save" the returned "nameContent" is
     * written locally and, when a row changed, taskInfo is updated, the list redrawn and an update
     * request queued. data must hold an "action" extra, since a null action throws.
     */
    public void updateNameContent(Intent data) {
        String action = data.getStringExtra("action");
        if (action.matches("save")) {
            String nameContent = data.getStringExtra("nameContent");


            //Local update for the name content
            ContentValues cv = new ContentValues();
            cv.put("name", nameContent);
            int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

            if (updated != 0) {
                JSONObject objRequest = new JSONObject();
                Queue queueObj = new Queue();

                taskInfo.setName(nameContent);
                notifyDataSetChanged();
                try {
                    objRequest.put("name", nameContent);
                    objRequest.put("id", taskId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String rawJson = gson.toJson(objRequest, JSONObject.class);


                queueObj.setSourceId(taskId);
                queueObj.setSource("tasks");
                queueObj.setMethod("POST");
                queueObj.setEndpoint("api/tasks/update");
                queueObj.setParams(rawJson);
                queueObj.setThreadId(taskInfo.getTid());


                Queue[] queueArray = {queueObj};
                Database.addQueueItems(queueArray);
            }
        }
    }

    /**
     * Returns the text after the last dot: "report.final.pdf" gives "pdf". With no dot,
     * lastIndexOf returns -1, so the whole string is returned; a name ending in a dot gives "".
     */
    public static String getFileExt(String contentUrl) {
        return contentUrl.substring(contentUrl.lastIndexOf(".") + 1, contentUrl.length());
    }

    /**
     * Saves a description returned by the note editor when action is "save" and the text differs
     * from globalNote. It writes the local row, updates views and taskInfo, queues a description
     * request and redraws.
     */
    public void updateDescription(Intent data) {
        String action = data.getStringExtra("action");

        if (action.matches("save")) {
            String noteText = data.getStringExtra("noteContent");

            try {
                noteLable.setText("Add Description..");
            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.d(TAG, "Came Here");
            Log.d(TAG, "NOte value => " + noteText);


            boolean matches = false;

            try {
                // If globalNote or noteText is null the trim throws, matches stays false, and the
                // text is treated as changed.
                matches = globalNote.trim().equals(noteText.trim());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!matches) {

                this.globalNote = noteText;

                //Critical note updated
                ContentValues cv = new ContentValues();
                cv.put("description", this.globalNote);
                int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

                if (updated != 0) {
                    JSONObject objRequest = new JSONObject();
                    Queue queueObj = new Queue();

                    // A null or empty note clears taskInfo's description and hides the text; a
                    // non-empty one is shown under the DESCRIPTION label.
                    if (globalNote == null) {
                        try {
                            noteContent.setText("");
                            noteContent.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        taskInfo.setDescription("");
                    } else {
                        if (!globalNote.matches("")) {
                            taskInfo.setDescription(globalNote);
                            try {
                                noteContent.setText(globalNote);
                                noteLable.setText("DESCRIPTION");
                                noteContent.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            taskInfo.setDescription("");
                            try {
                                noteContent.setText("");
                                noteContent.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    try {
                        objRequest.put("description", globalNote);
                        objRequest.put("id", taskId);
                        objRequest.put("z", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String rawJson = gson.toJson(objRequest, JSONObject.class);
                    queueObj.setSourceId(taskId);
                    queueObj.setSource("tasks");
                    queueObj.setMethod("POST");
                    queueObj.setEndpoint("api/tasks/description");
                    queueObj.setParams(rawJson);
                    queueObj.setThreadId(taskInfo.getTid());

                    Queue[] queueArray = {queueObj};
                    Database.addQueueItems(queueArray);

                }
            }


            // The redraw runs for every save action, whether or not anything changed.
            notifyDataSetChanged();
        }

    }


    /**
     * Handles request code 9999, the note editor, with RESULT_OK. A changed description is written
     * locally and, when a row changed, shown and queued with the api/tasks/update endpoint. Other
     * request codes are ignored here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {

                String action = data.getStringExtra("action");

                if (action.matches("save")) {


                    String noteText = data.getStringExtra("noteContent");

                    noteLable.setText("Add Description..");


                    // A null globalNote counts as changed; otherwise trimmed texts are compared,
                    // so added spaces alone do not save.
                    if (globalNote == null || !globalNote.trim().equals(noteText.trim())) {

                        globalNote = noteText;

                        //Critical note updated
                        ContentValues cv = new ContentValues();
                        cv.put("description", globalNote);
                        int updated = Database.exeUpdateQuery("tasks", cv, "localid = " + taskId);

                        if (updated != 0) {
                            JSONObject objRequest = new JSONObject();
                            Queue queueObj = new Queue();

                            if (globalNote == null) {
                                noteContent.setText("");
                                noteContent.setVisibility(View.GONE);
                            } else {
                                if (!globalNote.matches("")) {
                                    noteContent.setText(globalNote);
                                    noteContent.setVisibility(View.VISIBLE);
                                    noteLable.setText("NOTE");
                                } else {
                                    noteContent.setText("");
                                    noteContent.setVisibility(View.GONE);
                                }
                            }

                            try {
                                objRequest.put("description", globalNote);
                                objRequest.put("id", taskId);
                                objRequest.put("z", 1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String rawJson = gson.toJson(objRequest, JSONObject.class);
                            queueObj.setSourceId(taskId);
                            queueObj.setSource("tasks");
                            queueObj.setMethod("POST");
                            queueObj.setEndpoint("api/tasks/update");
                            queueObj.setParams(rawJson);
                            queueObj.setThreadId(taskInfo.getTid());

                            Queue[] queueArray = {queueObj};
                            Database.addQueueItems(queueArray);

                        }
                    }

                }

            }
        }
    }




    /**
     * Swaps in new rows, task and root view without redrawing, and clears isLoading so the next
     * comment page can be requested; call notifyDataSetChanged afterwards to redraw.
     */
    public void setData(List<JSONObject> activities, Tasks taskInfo, View rootView) {
        this.activities = activities;
        this.taskInfo = taskInfo;
        this.rootView = rootView;


        Log.d(TAG, gson.toJson(this.taskInfo));

        isLoading = false;
    }

    /**
     * Maps priority 1 to Low, 2 Normal, 3 High and 4 Urgent, colouring both text and flag icon;
     * any other value leaves both views as they were. The value is also stored in taskInfo.
     */
    private void updatePriority(int priority, TextView priorityText, TextView icon) {
        taskInfo.setPriority(priority);

        switch (priority) {
            case 1:
                priorityText.setText("Low");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                icon.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                break;
            case 2:
                priorityText.setText("Normal");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
                icon.setTextColor(context.getResources().getColor(R.color.task_priority_normal));
                break;
            case 3:
                priorityText.setText("High");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                icon.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                break;
            case 4:
                priorityText.setText("Urgent");
                priorityText.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                icon.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                break;
        }


    }

    /**
     * Builds the HTML recurrence summary from taskInfo and shows it. Any exception, such as a
     * non-numeric day string, is printed and leaves the view unchanged.
     */
    private void updateView(TextView recurringInfo) {
        try {


            if (taskInfo.getRecurrencePattern() > 0) {

                // Day numbers are 1-based from Monday: 1 is Monday and 7 Sunday.
                String[] weekDays = new String[7];
                weekDays[0] = "Monday";
                weekDays[1] = "Tuesday";
                weekDays[2] = "Wednesday";
                weekDays[3] = "Thursday";
                weekDays[4] = "Friday";
                weekDays[5] = "Saturday";
                weekDays[6] = "Sunday";

                String tempString = "";

                // Unit word for the repeat interval: pattern 1 gives Days, 2 Weeks, 3 Months and 4
                // Years.
                tempString = "Days";
                if (taskInfo.getRecurrencePattern() == 2) {
                    tempString = "Weeks";
                } else if (taskInfo.getRecurrencePattern() == 3) {
                    tempString = "Months";
                } else if (taskInfo.getRecurrencePattern() == 4) {
                    tempString = "Years";
                }

                switch (taskInfo.getRecurrencePattern()) {
                    case 1: //Daily
                        // An interval of 1 or less gives just the bold frequency; 3 gives "Daily,
                        // Repeats every 3 Days".
                        if (taskInfo.getRepeatsEvery() > 1) {
                            tempString = "<b>Daily</b>, Repeats every <b>" + taskInfo.getRepeatsEvery() + " " + tempString + "</b>";
                        } else {
                            tempString = "<b>Daily</b>";
                        }


                        break;
                    case 2: //Weekly

                        String extension1 = "";
                        String weeklyString;
                        List<String> days = new ArrayList<String>();

                        // recurrenceDaysStr holds underscore-separated day numbers; "1_3" gives
                        // "Weekly, Repeats on Monday, Wednesday". A number outside 1 to 7 throws
                        // and falls to the catch.
                        if (!taskInfo.getRecurrenceDaysStr().equals("")) {
                            String[] activeDays = taskInfo.getRecurrenceDaysStr().split("_");

                            if (activeDays.length > 0) {

                                for (int i = 0; i < activeDays.length; i++) {
                                    days.add(weekDays[Integer.parseInt(activeDays[i]) - 1]);
                                }
                            }

                            extension1 = ", Repeats on <b>" + TextUtils.join(", ", days) + "</b>";
                            weeklyString = "<b>Weekly</b>" + extension1;

                        } else {
                            weeklyString = "<b>Weekly</b>";
                        }



                        if (taskInfo.getRepeatsEvery() > 1) {
                            tempString = weeklyString  + ", Repeats every <b>" + taskInfo.getRepeatsEvery() + " " + tempString + "</b>";
                        } else {
                            tempString = weeklyString;
                        }

                        break;
                    case 3: //Monthly
                        if (taskInfo.getRepeatsEvery() > 1) {
                            tempString = "<b>Monthly</b>, Repeats every <b>" + taskInfo.getRepeatsEvery() + " " + tempString + "</b>";
                        } else {
                            tempString = "<b>Monthly</b>";
                        }

                        // The day of month must be numeric. Suffixes: 1, 21 and 31 get st; 2 and
                        // 22 get nd; 3 and 23 get rd; others get th, so 22 gives "22nd of the
                        // month" and 12 gives "12th of the month".
                        int monthDay = Integer.parseInt(taskInfo.getRecurrenceDaysStr());
                        String position = monthDay + "th of the month";
                        if (monthDay == 1 || monthDay == 21 || monthDay == 31) {
                            position = monthDay + "st of the month";
                        } else if (monthDay == 2 || monthDay == 22) {
                            position = monthDay + "nd of the month";
                        } else if (monthDay == 3 || monthDay == 23) {
                            position = monthDay + "rd of the month";
                        }

                        tempString = tempString + ", On <b>" + position + "</b>";
                        break;
                    case 4: //Yearly
                        if (taskInfo.getRepeatsEvery() > 1) {
                            // Yearly with interval 2 reads "Yearly, 2 Years".
                            tempString = "<b>Yearly</b>, <b>" + taskInfo.getRepeatsEvery() + " " + tempString + "</b>";
                        } else {
                            tempString = "<b>Yearly</b>";
                        }

                        break;
                }



                // End type 1 appends the occurrence count, and type 2 appends the end date, parsed
                // as a long for CommonHelper.formatOnlyDate; other values add nothing.
                if (taskInfo.getRecurrenceEndType() == 1) {
                    tempString = tempString + ", Ends After <b>" + taskInfo.getRecurrenceEndValue() + " occurrences</b>";
                } else if (taskInfo.getRecurrenceEndType() == 2) {
                    tempString = tempString + ", Ends On <b>" + CommonHelper.formatOnlyDate(Long.parseLong(taskInfo.getRecurrenceEndValue())) + "</b>";
                }



                // Html.fromHtml renders the <b> tags as bold spans.
                recurringInfo.setText(Html.fromHtml(tempString));
                recurringInfo.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a new priority and redraws; the priority row picks it up from taskInfo when it
     * rebinds.
     */
    public void updatePriority(int priority) {
        taskInfo.setPriority(priority);
        notifyDataSetChanged();
    }

    /**
     * Toggles completion from outside the row. A closed task is reopened and an open one
     * completed, with taskInfo and the checkbox updated before the redraw. The name row's checkbox
     * must have been found first.
     */
    public void completeItem() {

        Log.d("Tasks", "From 1");

        Tasks taskInfoObj = new Tasks();
        if (taskInfo.getIsClosed() == 1) {
            taskCompleteStatus.setChecked(false);
            taskInfo.setIsClosed(0);
            taskInfoObj.reopenTask(context, taskId, taskInfo.getTid(), taskInfo.getLid());
        } else {
            taskCompleteStatus.setChecked(true);
            taskInfo.setIsClosed(1);
            taskInfoObj.completeTask(context, taskId, taskInfo.getTid());
        }
        notifyDataSetChanged();
    }

    /**
     * Opens the due date picker by clicking the held container, so a due date row must have been
     * created or bound first.
     */
    public void updateDueDate() {

        dueDateContainer.performClick();
    }

    /**
     * Reaches the host's assignment flow through the held assignee container's click listener.
     */
    public void updateAssignedUsers() {
        assignedUserContainer.performClick();
    }

    /**
     * Triggers the priority row's click, which asks the host to change the priority.
     */
    public void updatePriorityData() {
        priorityContainer.performClick();
    }
    /**
     * Triggers the add attachment row's click, which opens the host's attachment selector.
     */
    public void addAttachmentsLauncher() {
        addAttachments.performClick();
    }

}
