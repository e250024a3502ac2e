/*
 * Drives the single RecyclerView on a task creation screen, turning a list of JSONObject rows into
 * editing widgets whose edits all land on one shared Tasks object, taskInfo. Each row carries an
 * int "type" that picks both the layout in onCreateViewHolder and the branch in bindData: name
 * editor, header, list picker, due date, assignees, note, attachment, attachment adder and
 * priority. Dialogs, the date picker listener and the host's note result write into taskInfo and
 * then call notifyDataSetChanged, so every row rebinds from that object. The host context must
 * implement TaskCreateAdapterCallback and must pass its activity results to onActivityResult here
 * for notes to be saved. Callers read the edited task back through getDataOfTask or
 * getUpdatedTaskInfo.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.EmojiTextView;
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

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

/**
 * Besides being the adapter, it is the receiver for list selection, date picking, user selection
 * and attachment events; selectedList, selectedUser, DateTimeSet and ClearDateTime are the ones
 * that write into taskInfo.
 */
public class TaskCreateRecyclerAdapter extends RecyclerView.Adapter<TaskCreateRecyclerAdapter.TaskDetailsViewHolder> implements ListSelectAdapter.ListsAdapterCallback, DateTimePicker.OnDateTimeSetListener, UserSelectAdapter.UserAdapterCallback, AttachmentsHelper.OnCompleteListener {
	private static final String TAG = TaskCreateRecyclerAdapter.class.getSimpleName();
	/**
	 * Contract the host context has to fulfil; the constructor throws a RuntimeException when the
	 * context does not implement it, so the adapter can only be built from such a host.
	 */
	public interface TaskCreateAdapterCallback {
		/**
		 * Called from the name row's TextWatcher whenever the text becomes non-empty, and once per
		 * bind when the stored name has a non-blank character.
		 */
		public void enableAddButton();
		/**
		 * Called when the edited name becomes empty; a name of only spaces still counts as
		 * non-empty here because the watcher checks length, not trimmed text.
		 */
		public void disableAddButton();
		/**
		 * Requested by a tap on the type 9 row; the adapter does not pick files itself.
		 */
		void launchAttachmentSelector();
        void updateAttachments(List<Attachments> attachments);
        /**
         * Receives the local id of an attachment after its type 8 row has already been removed
         * from activities.
         */
        void RemoveAtt(int aid);
        /**
         * Receives the attachment's local file path, and only for photo attachments whose file
         * exists on disk.
         */
        void showImagePopup(String path);
	}
    LayoutInflater inflater;


    /**
     * Row models in display order; each must carry an int "type", plus the keys its branch in
     * bindData reads, such as "headerName", "lists", "listId", "listName", "threadUsers" or
     * "attachment". The list is held by reference, so the type 8 delete button removes from the
     * caller's own list.
     */
    List<JSONObject> activities;
	private TaskCreateAdapterCallback callback;

	/**
	 * Used for inflating dialogs, reading resources and starting activities; it is cast to
	 * FragmentActivity for the date picker and to Activity for the note screen, so those rows need
	 * a host of those types.
	 */
	private Context context;
	/**
	 * SharedPreferences file read in the constructor for the current user's "UID".
	 */
	private static final String PREF_NAME = "USER_PREFERENCES";

	/**
	 * Like most view fields of the outer class, this is reassigned in every holder constructor, so
	 * it refers to the view in the most recently created row, or is null when that row's layout
	 * has no such id.
	 */
	TextView loadMore;
	LinearLayout loading;
	private FlowLayout assignedTo;
	SharedPreferences sharedPreference;
	SharedPreferences.Editor editor;
	private List<Attachments> attachments = new ArrayList<>();
	/**
	 * Parsed from the stored "UID" string, defaulting to 0 when the key is absent.
	 */
	private int currentUserId = 0;
	/**
	 * The single task being edited; every row reads from it when bound and every editing path
	 * writes to it, so rows stay consistent after notifyDataSetChanged.
	 */
	Tasks taskInfo = new Tasks();
    /**
     * Assignable users for the picker dialog, built from the type 4 row's map with null entries
     * stripped, or loaded from Database on first use when that map gave nothing; it is sorted by
     * full name each time the dialog opens.
     */
    List<ThreadUsers> threadUsersList;
    /**
     * Resources of the context, read once in the constructor for the tile size.
     */
    Resources res;

    /**
     * Draws initial-letter avatars for assigned users that have no picture; tileSize gives the
     * bitmap's pixel width and height.
     */
    LetterTileProvider tileProvider;
    int tileSize;
	/**
	 * Task id passed to the constructor and also copied into taskInfo, whose tid is what the user
	 * picker queries.
	 */
	private int tid = 0;
	/**
	 * Text handed to the note editor; set from the task description on each type 5 bind and
	 * replaced by a changed note in onActivityResult.
	 */
	private String note = "";
	private EmojiPopup emojiPopup;
	private RelativeLayout assignedUserContainer;
    private RelativeLayout addAttachments;
	private RelativeLayout notesContainer;
	RelativeLayout priorityContainer;
	private TextView addPeopleLabel;
	private TextView noteLable;
	private TextView noteContent;
	TextView dueDate;
	private TextView viewDescriptionMore;
    /**
     * Users ticked in the picker, keyed and valued by the same user id; the values are what get
     * joined into the assignment strings.
     */
    Map<Integer, Integer> selectedUsers = new HashMap<>();
	/**
	 * Snapshot of selectedUsers taken when the picker's complete button is pressed and copied back
	 * if the dialog is cancelled, so a cancel discards ticks made since the last confirm.
	 */
	Map<Integer, Integer> previousSelectedUsers = new HashMap<>();
    /**
     * Users of the task's thread keyed by user id, replaced from the type 4 row's "threadUsers"
     * entry or from Database; used to look up names and pictures for assigned ids.
     */
    Map<Integer, ThreadUsers> users = new HashMap<>();
	TextView setDueDate;
	RelativeLayout dueDateContainer;
    /**
     * Collects each assigned user id found while binding the type 4 row, with no duplicates.
     */
    List<Integer> globalApiUsers = new ArrayList<>();
	EditText editTaskName;
    /**
     * Used to log objects as JSON.
     */
    Gson gson = new Gson();
	TextView taskName;
	CheckBox taskCompleteStatus;
	/**
	 * List chosen for the task as shown in the list row; these two are filled from the row only
	 * while taskInfo has no list id, and from the picker afterwards.
	 */
	int selectedListId = 0;
	String selectedListName = "";
    InputMethodManager inputMethodManager;
	/**
	 * Builds taskInfo as a fresh Tasks copying only name, description, due value and priority from
	 * taskData; the assignment fields are cleared and the list id is set to 0 so the type 2 row
	 * fills it from its own data on first bind.
	 */
	public TaskCreateRecyclerAdapter(Context context, List<JSONObject> activities, int tid, Tasks taskData) {
		this.context = context;
		this.activities = activities;
		Log.d(TAG, "TaskCreateAdapter");

		// Fails fast when the host cannot receive callbacks, since every interactive row calls
		// through callback.
		if (!(context instanceof TaskCreateAdapterCallback)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		this.callback = (TaskCreateAdapterCallback) context;

		this.tid = tid;

        taskInfo.setName(taskData.getName());
        taskInfo.setDescription(taskData.getDescription());
        taskInfo.setAssignedTo("");
        taskInfo.setTid(tid);
        taskInfo.setDue(taskData.getDue());
        taskInfo.setAssigned("");
        taskInfo.setLid(0);
        taskInfo.setPriority(taskData.getPriority());

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        // Letter tiles use a 10dp offset converted to pixels for this screen's density.
        float letterTileOffset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, letterTileOffset, true);

        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreference = context.getSharedPreferences(PREF_NAME,0);
        editor = sharedPreference.edit();

        // The stored id is a string; a non-numeric value makes parseInt throw
        // NumberFormatException and the constructor fail.
        currentUserId = Integer.parseInt(sharedPreference.getString("UID", "0"));
        inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}


    /**
     * Reads the row's "type"; a missing or non-integer value is logged and falls back to 0, which
     * selects the task name layout.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject data = activities.get(position);
        int type = 0;
        try {
            type = data.getInt("type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }
    @Override
    public TaskDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_create_name_layout, parent, false);

        // bindData gives behaviour to types 0 to 5, 8, 9 and 12; rows of the other types keep
        // their inflated layout as it is.
        if(viewType == 1) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.task_details_headers, parent, false);
        } else if(viewType == 2) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.lists_content_selector, parent, false);
        } else if(viewType == 3) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.due_date_selector, parent, false);
        } else if(viewType == 4) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.assigned_users_container, parent, false);
        } else if(viewType == 5) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.task_note, parent, false);
        } else if(viewType == 6) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_create_form, parent, false);
        } else if(viewType == 7) {
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_normal, parent, false);
        } else if(viewType == 8) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_attach_layout, parent, false);
        } else if(viewType == 9) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.attachment_add_option, parent, false);
        } else if(viewType == 10) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_layout, parent, false);
        } else if(viewType == 11) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_date_seperator, parent, false);
        } else if(viewType == 12) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_priority_container, parent, false);
        } else if(viewType == 13) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_email_attachment, parent, false);
        } else if(viewType == 14) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_email_sender, parent, false);
        } else if(viewType == 15) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_creator_info, parent, false);
        } else if(viewType == 16) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_comment_container, parent, false);
        } else if(viewType == 17) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item_attach, parent, false);
        }

        return new TaskDetailsViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(TaskDetailsViewHolder holder, int position) {
        holder.bindData(activities.get(position), position);
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }


	/**
	 * Returns the live taskInfo object itself, so later edits in the rows keep changing what the
	 * caller holds.
	 */
	public Tasks getDataOfTask() {
        return taskInfo;
	}

    /**
     * Swaps in a new row list and rebinds everything; taskInfo and the selection maps are kept, so
     * edits survive the swap.
     */
    public void setData(List<JSONObject> activities) {
		this.activities = activities;
		notifyDataSetChanged();
	}

    /**
     * Returns the same object as getDataOfTask.
     */
    public Tasks getUpdatedTaskInfo() {
        return taskInfo;
    }


    /**
     * Replaces the edited task without rebinding; visible rows keep showing their old values until
     * the next notifyDataSetChanged or bind.
     */
    public void setTaskInfo(Tasks task) {
        this.taskInfo = task;
    }

    /**
     * Holds one row; its constructor looks up every id any row layout may contain, so most fields
     * are null for a given layout, and bindData finds again the views it needs for the row's type.
     */
    public class TaskDetailsViewHolder extends RecyclerView.ViewHolder {
        ImageButton delete;
        TextView taskCreatorName;
        EmojiTextView commentCpation;
        SimpleDraweeView attachmentImage;

        public SimpleDraweeView fileExtension;
        public TextView fileName;
        public TextView fileSizeTxt;
        public TextView fileNameExtension;
        public FrameLayout fileContainer;

        RelativeLayout otherContainer;
        SimpleDraweeView imageView;

        ImageView creatorPicture;
        SimpleDraweeView picture;
        TextView createdTime;
        TextView creatorName;
        TextView activityContent;
        TextView imageTitle;
        ImageView image;
        RelativeLayout attachInfoContainer;
        TextView fileSize;
        TextView detailsHeaderName;
        RelativeLayout listSelectorContainer;
        TextView listName;

        ImageButton openEmoticons;

        ImageView userImage;
        SimpleDraweeView userPicture;
        TextView createdDate;
        Button createComment;
        ImageView commentAttachmentButton;
        TextView dateHeader;
        TextView priorityText;
        TextView priorityFlag;
        TextView openEmail;
        TextView fromEmail;
        EmojiEditText commentContent;


        public TaskDetailsViewHolder(View itemView) {
            // Lookups here write both the holder's fields and the outer adapter's view fields; ids
            // absent from the layout yield null.
            super(itemView);

            taskName = (TextView)itemView.findViewById(R.id.taskName);
            taskCompleteStatus = (CheckBox)itemView.findViewById(R.id.taskStatus);
            editTaskName = (EditText)itemView.findViewById(R.id.editTaskName);
            detailsHeaderName = (TextView)itemView.findViewById(R.id.detailsHeaderName);
            listSelectorContainer = (RelativeLayout)itemView.findViewById(R.id.listContainer);
            listName = (TextView)itemView.findViewById(R.id.listName);
            setDueDate = (TextView)itemView.findViewById(R.id.setDueDate);
            dueDate = (TextView)itemView.findViewById(R.id.dueDate);
            dueDateContainer = (RelativeLayout)itemView.findViewById(R.id.dueDateContainer);
            assignedUserContainer = (RelativeLayout)itemView.findViewById(R.id.assignedUsersContainer);
            addPeopleLabel = (TextView)itemView.findViewById(R.id.addPeopleLabel);
            assignedTo = (FlowLayout) itemView.findViewById(R.id.assignedUsers);

            // Only layouts with a note label overwrite noteLable and noteContent, so other rows do
            // not null out the note views that onActivityResult writes to.
            if (itemView.findViewById(R.id.noteLabel) != null) {
                noteLable = (TextView)itemView.findViewById(R.id.noteLabel);
                noteContent = (TextView)itemView.findViewById(R.id.noteContent);
            }
            notesContainer = (RelativeLayout)itemView.findViewById(R.id.notesContainer);
            viewDescriptionMore = (TextView)itemView.findViewById(R.id.button_toggle);
            commentContent = (EmojiEditText)itemView.findViewById(R.id.commentContent);
            openEmoticons = (ImageButton)itemView.findViewById(R.id.openEmoticons);
            createComment = (Button)itemView.findViewById(R.id.createComment);
            commentAttachmentButton = (ImageView)itemView.findViewById(R.id.commentAttachments);

            otherContainer = (RelativeLayout)itemView.findViewById(R.id.other_attachment_container);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.image_attachment_container);


            creatorPicture = (ImageView)itemView.findViewById(R.id.creatorPicture);
            picture = (SimpleDraweeView) itemView.findViewById(R.id.picture);
            createdTime = (TextView)itemView.findViewById(R.id.createdDate);
            creatorName = (TextView)itemView.findViewById(R.id.creatorName);
            activityContent = (TextView)itemView.findViewById(R.id.activityContent);
            imageTitle = (TextView)itemView.findViewById(R.id.text);
            image = (ImageView) itemView.findViewById(R.id.image);
            attachmentImage = (SimpleDraweeView)itemView.findViewById(R.id.attachment_picture);
            fileSize = (TextView)itemView.findViewById(R.id.fileSize);
            attachInfoContainer = (RelativeLayout)itemView.findViewById(R.id.attachInfoContainer);
            delete = (ImageButton)itemView.findViewById(R.id.deleteFromAttachments);
            addAttachments = (RelativeLayout)itemView.findViewById(R.id.addAttachments);

            loadMore = (TextView)itemView.findViewById(R.id.loadMore);
            loading = (LinearLayout)itemView.findViewById(R.id.commentsLoading);
            dateHeader = (TextView)itemView.findViewById(R.id.dateHeader);
            priorityContainer = (RelativeLayout)itemView.findViewById(R.id.priorityContainer);
            priorityText = (TextView)itemView.findViewById(R.id.priority_text);
            priorityFlag = (TextView)itemView.findViewById(R.id.priorityFlag);
            openEmail = (TextView)itemView.findViewById(R.id.open_email_option);
            fromEmail = (TextView)itemView.findViewById(R.id.from_email);
            taskCreatorName = (TextView)itemView.findViewById(R.id.creator_name);
            userImage = (ImageView)itemView.findViewById(R.id.creator_icon);
            userPicture = (SimpleDraweeView) itemView.findViewById(R.id.creator_picture);
            createdDate = (TextView)itemView.findViewById(R.id.task_created_time);

            fileExtension = (SimpleDraweeView)itemView.findViewById(R.id.file_extension_image);
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            fileSizeTxt = (TextView) itemView.findViewById(R.id.file_size);
            fileNameExtension = (TextView) itemView.findViewById(R.id.file_extension_name);
            fileContainer = (FrameLayout) itemView.findViewById(R.id.file_description_container);
            commentCpation = (EmojiTextView)itemView.findViewById(R.id.caption_content);

        }

        /**
         * Branches on the row's "type" and wires that row's views to taskInfo; any exception
         * inside, such as an absent JSON key or a failed cast, is caught and printed, leaving the
         * row partly bound.
         */
        public void bindData(JSONObject activity, final int position) {
            try {
                if(activity.getInt("type") == 0) {
                    // Fills the editor from taskInfo and puts the cursor after the last character
                    // before taking focus.
                    editTaskName = (EditText)itemView.findViewById(R.id.editTaskName);
                    editTaskName.setText(taskInfo.getName());
                    editTaskName.setSelection(taskInfo.getName().length());
                    editTaskName.requestFocus();
                    // Each keystroke copies the whole text into taskInfo's name and toggles the
                    // host's add button by whether the text is empty.
                    editTaskName.addTextChangedListener(new TextWatcher() {
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            Log.d(TAG, "onTextChanged => " + s.toString());
							taskInfo.setName(s.toString());
							if(s.length() == 0) {
								callback.disableAddButton();
							} else {
								callback.enableAddButton();
							}
                        }

                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // String.matches with an empty pattern is true only for the empty string, so
                    // this enables the button when the trimmed name has any character.
                    if(!taskInfo.getName().trim().matches("")) {
                        callback.enableAddButton();
                    }
                } else if(activity.getInt("type") == 1) {
                    detailsHeaderName = (TextView)itemView.findViewById(R.id.detailsHeaderName);
                    detailsHeaderName.setText(activity.getString("headerName"));
                } else if(activity.getInt("type") == 2) {
                    // The cast expects the row to hold a List of MyLists under "lists"; the picker
                    // dialog shows and indexes this same list.
                    final List<MyLists> testLists = (List<MyLists>)activity.get("lists");
                    int listId = activity.getInt("listId");

                    // A list id already on taskInfo, from an earlier bind or the picker, wins over
                    // the row's default; only while it is 0 are the row's listId and listName
                    // adopted. Example: a first bind with row listId 5 stores lid 5 and the row's
                    // name, and later binds keep 5 and whatever name was picked since.
                    if(taskInfo.getLid() != 0) {
                        listId = taskInfo.getLid();
                    } else {
                        selectedListName = activity.getString("listName");
                        selectedListId = activity.getInt("listId");
                    }

                    taskInfo.setLid(listId);
                    final RelativeLayout listSelectorContainer = (RelativeLayout)itemView.findViewById(R.id.listContainer);
                    final TextView listName = (TextView)itemView.findViewById(R.id.listName);
                    listName.setText(selectedListName);

                    // Opens a dialog listing testLists; picking an entry stores its local id on
                    // taskInfo and in selectedListId, shows its name in the row and closes the
                    // dialog.
                    listSelectorContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LayoutInflater li = LayoutInflater.from(context);
                            View promptsView = li.inflate(R.layout.lists_selector, null);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setView(promptsView);
                            alertDialogBuilder.setCancelable(true);
                            final AlertDialog dialog = alertDialogBuilder.show();

                            final ListView optionList = (ListView) promptsView.findViewById(R.id.listSelectorOptions);

                            optionList.setAdapter(new ListSelectAdapter(context, testLists));
                            optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // This position is the dialog list's own and shadows the row
                                    // position of bindData.
                                    MyLists list = testLists.get(position);
                                    taskInfo.setLid(list.getLocalid());
                                    selectedListId = list.getLocalid();
                                    selectedListName = list.getName();
                                    listName.setText(list.getName());
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                } else if(activity.getInt("type") == 3) {
                    setDueDate = (TextView)itemView.findViewById(R.id.setDueDate);
                    dueDate = (TextView)itemView.findViewById(R.id.dueDate);
                    dueDateContainer = (RelativeLayout)itemView.findViewById(R.id.dueDateContainer);

                    // dtobj is the picker's initial date: now, unless a due value is stored.
                    Date dtobj = new Date();
                    // Any positive due value shows the formatted date under a "Due on" label; 0,
                    // as set by ClearDateTime, hides the date and shows the "Set Due Date" prompt.
                    if(taskInfo.getDue() > 0) {
                        dtobj = new Date(taskInfo.getDue());
                        dueDate.setText(CommonHelper.fullFormatDueDate(taskInfo.getDue()));
                        dueDate.setVisibility(View.VISIBLE);
		                setDueDate.setText("Due on");

                    } else {
		                dueDate.setText("");
		                dueDate.setVisibility(View.GONE);
		                setDueDate.setText("Set Due Date");
	                }

                    // One-element array so the anonymous click listener can replace the initial
                    // date while the captured reference stays final.
                    final Date[] finalSelectedDueDate = {dtobj};
                    dueDateContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

							if (taskInfo.getDue() > 0) {
								// The stored due value is in seconds, as DateTimeSet stores it, so
								// it is turned into milliseconds for the picker's initial date.
								finalSelectedDueDate[0] = new Date(taskInfo.getDue() * 1000L);
                            }
                            // Opens the picker through the host's support fragment manager with
                            // this adapter as the listener, so the chosen date comes back through
                            // DateTimeSet.
                            SimpleDateTimePicker dlp = SimpleDateTimePicker.make("Due",new Date(), TaskCreateRecyclerAdapter.this,
                                    ((FragmentActivity)context).getSupportFragmentManager(), finalSelectedDueDate[0], new Date());
                            dlp.destroy();
                            dlp.show();
                        }
                    });
                } else if(activity.getInt("type") == 4) {
                    assignedUserContainer = (RelativeLayout)itemView.findViewById(R.id.assignedUsersContainer);
                    addPeopleLabel = (TextView)itemView.findViewById(R.id.addPeopleLabel);
                    assignedTo = (FlowLayout) itemView.findViewById(R.id.assignedUsers);
                    // Replaces the adapter-wide users map with the row's "threadUsers"; a row
                    // without that key throws here and the rest of the branch is skipped.
                    users = (Map<Integer,ThreadUsers>)activity.get("threadUsers");
			        if(users != null && users.size() > 0) {
				        // Null entries are stripped before the picker list is built, so the sort
				        // comparator never receives a null user.
				        ThreadUsers[] clean = cleanUsersArray(users.values().toArray(new ThreadUsers[0]));
				        threadUsersList = new LinkedList<>(Arrays.asList(clean));
			        }
			        try {
			    	    // Clears avatars from an earlier bind so the loop below does not stack
			    	    // duplicates in the flow layout.
			    	    assignedTo.removeAllViews();
			        } catch (Exception e) {
			    	    e.printStackTrace();
			        }

	                // Opens the multi-select user dialog; the ticked state lives in selectedUsers,
	                // which is handed to the dialog's adapter.
	                assignedUserContainer.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
			                LayoutInflater li = LayoutInflater.from(context);
			                View promptsView = li.inflate(R.layout.users_selector, null);
			                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			                alertDialogBuilder.setView(promptsView);
			                alertDialogBuilder.setCancelable(true);
			                final AlertDialog dialog = alertDialogBuilder.show();
			                final ListView optionList = (ListView) promptsView.findViewById(R.id.userSelectorOptions);
			                Button complete = (Button) promptsView.findViewById(R.id.userSelectionComplete);

			                // Cancelling restores the selection confirmed last time
			                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				                @Override
				                public void onCancel(DialogInterface dialog) {
					                Log.d(TAG,"Dialog onCancel ******** ");
					                // selectedUsers is replaced by a new map holding the snapshot
					                // rather than cleared in place; the next dialog opening passes
					                // that new map to its adapter.
					                selectedUsers = new HashMap<>();
					                if(previousSelectedUsers.size() > 0) {
						                selectedUsers = new HashMap<>();
						                for(Map.Entry<Integer, Integer> entry : previousSelectedUsers.entrySet()) {
							                selectedUsers.put(entry.getKey(), entry.getValue());
						                }
					                }
					                // Rebuilds the assignment strings from the restored selection
					                // and rebinds, so the avatars match the last confirmed choice.
					                updateUsers(1);
				                }
			                });

			                // When the row supplied no users, loads the thread's users for
			                // taskInfo's tid from Database, running the same query once more if
			                // the first attempt left the list empty.
			                if(threadUsersList == null) {
				                users = Database.getThreadUsers(taskInfo.getTid(), 0);
				                if(users != null && users.size() > 0) {
					                ThreadUsers[] clean = cleanUsersArray(users.values().toArray(new ThreadUsers[0]));
					                threadUsersList = new LinkedList<>(Arrays.asList(clean));
				                }

				                if(threadUsersList == null || threadUsersList.size() == 0) {
					                Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(taskInfo.getTid(), 0);
					                if (threadUsers != null && threadUsers.size() > 0) {
						                ThreadUsers[] clean = cleanUsersArray(threadUsers.values().toArray(new ThreadUsers[0]));
						                threadUsersList = new LinkedList<>(Arrays.asList(clean));
					                }
				                }
			                }

			                // With no users available the dialog still shows, but its list gets no
			                // adapter and its complete button no listener.
			                if (threadUsersList != null && threadUsersList.size() > 0) {
				                Gson gson = new Gson();
				                Log.d(TAG, "******************---- USERS ----*****************");
				                Log.d(TAG, gson.toJson(threadUsersList));
				                Log.d(TAG, gson.toJson(selectedUsers));

				                // Orders users by full name, ignoring case, so the dialog shows
				                // them alphabetically.
				                Collections.sort(threadUsersList, new Comparator<ThreadUsers>() {
					                public int compare(ThreadUsers one, ThreadUsers other) {
						                return one.getFullName().compareToIgnoreCase(other.getFullName());
					                }
				                });

				                optionList.setAdapter(new UserSelectAdapter(context, threadUsersList, selectedUsers));

				                complete.setOnClickListener(new View.OnClickListener() {
					                @Override
					                public void onClick(View v) {
						                Log.d(TAG, "Selected Users size => " + selectedUsers.size());
						                // The snapshot is rebuilt as a separate map, so later
						                // ticks in selectedUsers do not change it.
						                previousSelectedUsers = new HashMap<>();
						                if (selectedUsers.size() > 0) {
							                for (Map.Entry<Integer, Integer> entry : selectedUsers.entrySet()) {
								                previousSelectedUsers.put(entry.getKey(), entry.getValue());
							                }
						                }
						                // Rebuilds the assignment strings from the confirmed
						                // selection and rebinds, which redraws the avatars in the
						                // type 4 row.
						                updateUsers(1);
						                dialog.dismiss();
					                }
				                });

			                }
		                }
	                });

                    // Draws an avatar for each id in taskInfo's assignedTo that is also a key of
                    // users; ids not in users are skipped silently.
                    boolean isAssigned = false;
                    if (taskInfo.getAssignedTo() != null && !taskInfo.getAssignedTo().matches("")) {
	                    // assignedTo has the form "|3|7|"; splitting on a literal bar gives "",
	                    // "3", "7" because Java drops only trailing empty strings, and the empty
	                    // first piece is skipped below.
	                    String[] assignedArr = taskInfo.getAssignedTo().split("\\|");

	                    if (assignedArr.length > 0) {
		                    List<Integer> tmp = new ArrayList<>();
		                    for (int i = 0; i < assignedArr.length; i++) {
			                    if (assignedArr[i] != null && !assignedArr[i].matches("")) {
				                    // A non-numeric piece makes parseInt throw, ending the branch
				                    // through the outer catch with the label left as it was.
				                    int userId = Integer.parseInt(assignedArr[i]);
				                    if (users != null && users.containsKey(userId)) {
					                    Log.d(TAG, "USER IDIDIDID => " + userId);
					                    // Seeds the picker selection from the stored assignment so
					                    // reopening the dialog shows these users ticked.
					                    if (!selectedUsers.containsKey(userId)) {
						                    selectedUsers.put(userId, userId);
					                    }

					                    if (!globalApiUsers.contains(userId)) {
						                    globalApiUsers.add(userId);
					                    }

					                    ImageView oldAssignedTo = new ImageView(context);
					                    SimpleDraweeView oldAssignedImage = new SimpleDraweeView(context);
					                    float dp = 45f;

					                    Resources r = context.getResources();
					                    // 45dp converted to pixels at the display density; for
					                    // example 135 pixels at a density of 3, used as both width
					                    // and height of each avatar.
					                    float px = TypedValue.applyDimension(
							                    TypedValue.COMPLEX_UNIT_DIP,
							                    dp,
							                    r.getDisplayMetrics()
					                    );

					                    int dpp = (int) px;

					                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpp, dpp);

					                    oldAssignedTo.setLayoutParams(layoutParams);
					                    oldAssignedImage.setLayoutParams(layoutParams);
					                    oldAssignedImage.setHierarchy(new GenericDraweeHierarchyBuilder(context.getResources())
											                    .setPlaceholderImage(R.drawable.user_loading)
											                    .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
					                                    .build());

					                    // A non-empty picture URI is loaded into a round drawee
					                    // with the user_loading placeholder; otherwise a letter
					                    // tile from the user's full name goes into a plain
					                    // ImageView. Only the chosen view is added to the flow
					                    // layout.
					                    boolean hasPicture = false;
					                    if (users.get(userId).getPicture() != null && !users.get(userId).getPicture().matches("")) {
						                    Uri source = Uri.parse(users.get(userId).getPicture());
						                    oldAssignedImage.setImageURI(source);
						                    hasPicture = true;
					                    }

					                    if (!hasPicture) {
						                    Bitmap generated = tileProvider.getLetterTile(users.get(userId).getFullName(), "key", tileSize, tileSize);
						                    oldAssignedTo.setImageDrawable(new BitmapDrawable(context.getResources(), generated));
						                    oldAssignedTo.setPadding(4, 4, 4, 4);
						                    assignedTo.addView(oldAssignedTo);
					                    } else {
						                    oldAssignedImage.setPadding(4, 4, 4, 4);
						                    assignedTo.addView(oldAssignedImage);
					                    }

					                    isAssigned = true;
				                    }
			                    }
		                    }
	                    }
                    }

                    // The label reads "Assigned to" when at least one avatar was drawn and "Assign
                    // to.." otherwise.
                    if (isAssigned) {
	                    addPeopleLabel.setText("Assigned to");
                    } else {
	                    addPeopleLabel.setText("Assign to..");
                    }
                } else if(activity.getInt("type") == 5) {
                    // Starts from the empty state on each bind and switches to the NOTE label with
                    // visible text only when the task has a non-empty description; the toggle
                    // button stays hidden.
                    noteLable = (TextView)itemView.findViewById(R.id.noteLabel);
                    noteContent = (TextView)itemView.findViewById(R.id.noteContent);
                    notesContainer = (RelativeLayout)itemView.findViewById(R.id.notesContainer);
                    viewDescriptionMore = (TextView) itemView.findViewById(R.id.button_toggle);
                    viewDescriptionMore.setVisibility(View.GONE);
                    noteLable.setText("Add Note..");
                    noteContent.setVisibility(View.GONE);
                    if(taskInfo.getDescription() != null && !taskInfo.getDescription().matches("")) {
                        // Keeps note in step with the description so the editor opens with it and
                        // onActivityResult compares against it.
                        note = taskInfo.getDescription();
                        noteContent.setText(taskInfo.getDescription());
                        noteContent.setVisibility(View.VISIBLE);
                        noteLable.setText("NOTE");
                    }
                    notesContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 9999 is the one onActivityResult checks; the host has
                            // to hand its result back to this adapter.
                            Intent noteIntent = new Intent(context, Note.class);
                            noteIntent.putExtra("content", note);
                            ((Activity)context).startActivityForResult(noteIntent, 9999);
                        }
                    });
                } else if(activity.getInt("type") == 6 || activity.getInt("type") == 7) {

                } else if(activity.getInt("type") == 8) {
                    TextView text = (TextView)itemView.findViewById(R.id.text);
                    ImageView image = (ImageView) itemView.findViewById(R.id.image);
                    SimpleDraweeView attachmentImage = (SimpleDraweeView)itemView.findViewById(R.id.attachment_picture);
                    TextView fileSize = (TextView)itemView.findViewById(R.id.fileSize);
                    RelativeLayout attachInfoContainer = (RelativeLayout)itemView.findViewById(R.id.attachInfoContainer);
                    ImageButton delete = (ImageButton)itemView.findViewById(R.id.deleteFromAttachments);

                    // The row carries its Attachments object under "attachment"; the click
                    // listeners below capture it.
                    final Attachments item = (Attachments)activity.get("attachment");

                    text.setText(item.getName());

                    if(item.getIsPhoto() == 1) {
                        Log.d(TAG, "ATTACHMENT ITEM");
                        Log.d(TAG, gson.toJson(item));
                        Uri source = null;
                        if(item.getPath() != null && !item.getPath().matches("")) {
                            source = Uri.parse(item.getPath());
                        } else {
                            source = Uri.parse("file://" + item.getLocalPath());
                        }
                        attachmentImage.setImageURI(source);
                    } else {
                        Log.d(TAG, "HERE MIME TYPE " + item.getMimeType());

                        // With a MIME type, video and audio types win over the extension; without
                        // one only the extension is checked. String.matches needs the whole
                        // extension to equal the pattern, case-sensitively, so "PDF" falls through
                        // to the generic file icon.
                        if(item.getMimeType() != null) {
                            if(item.getMimeType().contains("video/")) {
                                image.setImageResource(R.drawable.ic_videocam_black_24dp);
                            } else if(item.getMimeType().contains("audio/")) {
                                image.setImageResource(R.drawable.ic_library_music_black_24dp);
                            } else if(item.getExtension().matches("pdf")) {
                                image.setImageResource(R.drawable.ic_pdf);
                            } else if(item.getExtension().matches("doc") || item.getExtension().matches("docx") || item.getExtension().matches("dot") || item.getExtension().matches("dotx")) {
                                image.setImageResource(R.drawable.ic_word);
                            } else if(item.getExtension().matches("ppt") || item.getExtension().matches("pptx")) {
                                image.setImageResource(R.drawable.ic_ppt);
                            } else if(item.getExtension().matches("xls") || item.getExtension().matches("xlsx")) {
                                image.setImageResource(R.drawable.ic_excel);
                            } else if(item.getExtension().matches("txt")) {
                                image.setImageResource(R.drawable.ic_txt);
                            } else {
                                image.setImageResource(R.drawable.ic_file);
                            }
                        } else {
                            if(item.getExtension().matches("pdf")) {
                                image.setImageResource(R.drawable.ic_pdf);
                            } else if(item.getExtension().matches("doc") || item.getExtension().matches("docx") || item.getExtension().matches("dot") || item.getExtension().matches("dotx")) {
                                image.setImageResource(R.drawable.ic_word);
                            } else if(item.getExtension().matches("ppt") || item.getExtension().matches("pptx")) {
                                image.setImageResource(R.drawable.ic_ppt);
                            } else if(item.getExtension().matches("xls") || item.getExtension().matches("xlsx")) {
                                image.setImageResource(R.drawable.ic_excel);
                            } else if(item.getExtension().matches("txt")) {
                                image.setImageResource(R.drawable.ic_txt);
                            } else {
                                image.setImageResource(R.drawable.ic_file);
                            }
                        }
                    }

                    fileSize.setText("" + CommonHelper.humanReadableByteCount(item.getSize(), true));

                    // Removes this row from activities at the position captured at bind time,
                    // rebinds so later rows get fresh positions, then tells the host the
                    // attachment's local id. Any failure, such as an out-of-range position, is
                    // printed and ignored.
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                activities.remove(position);
                                notifyDataSetChanged();
                                Log.d("TaskDetails", "Deleting at " + position);
                                Log.d("TaskDetails", "Local Id => " + item.getLocalPath());
                                callback.RemoveAtt(item.getLocalId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Opens the attachment only when its local path names an existing regular
                    // file; otherwise the tap does nothing.
                    attachInfoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The error text is chosen from the extension up front for the
                                // toasts below.
                                String errorMessage = CommonHelper.errorMessage(item.getExtension());

                                String mimetype = item.getMimeType();
                                Log.d(TAG, mimetype);
                                Log.d(TAG, item.getLocalPath());
                                boolean check = false;
                                if(!item.getLocalPath().matches("")) {
                                    File mainFile = new File(item.getLocalPath());

                                    if (mainFile.exists() && mainFile.isFile()) {
                                        check = true;
                                    }
                                }

                                if(check) {
                                    // Photos go to the host's popup; other files are offered to an
                                    // outside viewer through a FileProvider content URI, and an
                                    // empty or null MIME type shows the extension-specific error
                                    // toast instead.
                                    if (item.getIsPhoto() == 1) {
                                        callback.showImagePopup(item.getLocalPath());
                                    } else {
                                        if (mimetype != null) {
                                            if (!mimetype.matches("")) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                File mainFile = new File(item.getLocalPath());
                                                intent.setDataAndType(FileProvider.getUriForFile(context.getApplicationContext(), "com.melsalin.zala.libs.FilePicker.provider", mainFile), mimetype);
                                                // Without this flag the receiving app could not read
                                                // the content URI.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                context.startActivity(intent);
                                            } else {
                                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    }
								}
                            } catch (Exception e) {
                                e.printStackTrace();
                                String errorMessage = CommonHelper.errorMessage(item.getExtension());
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else if(activity.getInt("type") == 9) {
                    addAttachments = (RelativeLayout)itemView.findViewById(R.id.addAttachments);
                    addAttachments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.launchAttachmentSelector();
                        }
                    });
                } else if(activity.getInt("type") == 10) {

                } else if(activity.getInt("type") == 11) {

                } else if(activity.getInt("type") == 12) {
                    // Stores the current priority again and paints the row from it; a priority
                    // outside 1 to 4 leaves the row's text and colour as inflated.
                    int priority = taskInfo.getPriority();
                    taskInfo.setPriority(priority);
                    TextView priorityText = (TextView)itemView.findViewById(R.id.priority_text);
                    TextView priorityFlag = (TextView)itemView.findViewById(R.id.priorityFlag);

                    updatePriority(priority, priorityText, priorityFlag);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds the four dialog entries with ids 1 to 4, each told the
                            // current priority, and shows them through PriorityItemsAdapter.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            PriorityItem normal = new PriorityItem(1, "Low", R.drawable.ic_flag_blue_14dp, taskInfo.getPriority());
                            PriorityItem low = new PriorityItem(2, "Normal", R.drawable.ic_flag_green_14dp, taskInfo.getPriority());
                            PriorityItem high = new PriorityItem(3, "High",R.drawable.ic_flag_orange_14dp, taskInfo.getPriority());
                            PriorityItem urgent = new PriorityItem(4, "Urgent",R.drawable.ic_flag_red_14dp, taskInfo.getPriority());
                            PriorityItem[] items = {normal, low, high, urgent};

                            PriorityItemsAdapter prioAdapter = new PriorityItemsAdapter(context, items);

                            builder.setAdapter(prioAdapter, new DialogInterface.OnClickListener() {
                                // The tapped index i becomes priority i + 1; for example the third
                                // entry, i = 2, stores 3 and paints "High".
                                public void onClick(DialogInterface dialog, int i) {
                                    taskInfo.setPriority(i + 1);
                                    if(i == 0) {
                                        updatePriority(i + 1, priorityText, priorityFlag);
                                    } else if(i == 1) {
                                        updatePriority(i + 1, priorityText, priorityFlag);
                                    } else if(i == 2) {
                                        updatePriority(i + 1, priorityText, priorityFlag);
                                    } else if(i == 3) {
                                        updatePriority(i + 1, priorityText, priorityFlag);
                                    }
                                }
                            });

                            builder.show();

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles only request 9999 with RESULT_OK; the result must carry an "action" extra, and for
     * "save" a "noteContent" extra, after which every row is rebound.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9999) {
            if (resultCode == Activity.RESULT_OK) {
                String action = data.getStringExtra("action");
                if(action.matches("save")) {
                    String noteData = data.getStringExtra("noteContent");
                    // Writes to the note views last captured by a holder, so a type 5 row must
                    // have been created before a result arrives.
                    noteLable.setText("Add Note..");
                    // Saving text identical to the current note, ignoring surrounding whitespace,
                    // keeps the current task description.
                    if(!note.trim().equals(noteData.trim())) {
                        note = noteData;
                        noteContent.setText(note);
                        noteContent.setVisibility(View.VISIBLE);
                        noteLable.setText("NOTE");
                        taskInfo.setDescription(note);
                    } else {
                        taskInfo.setDescription(note);
                    }

                }

                // Rebinding runs the type 5 branch again, which redraws the label and text from
                // taskInfo's description, so the label ends up right even when the note was
                // unchanged.
                notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onFilesAttachedToChat(ArrayList<Attachments> files, int requestCode) {

    }

    @Override
    public void onFilesAttachedToComment(ArrayList<Attachments> files, int requestCode) {

    }

    @Override
    public void selectedList(int listId, String listName) {
	   taskInfo.setLid(listId);
    }

    @Override
    public void setUsers(Map<Integer, Integer> selectedUsers) {

    }

    @Override
    public void selectedUser(int userId, String userName, int isSelected) {
        try {
            if(isSelected == 1) {
	            if(!selectedUsers.containsKey(userId)) {
		            selectedUsers.put(userId, userId);
	            }
            } else {
	            selectedUsers.remove(userId);
            }

	        if(selectedUsers.size() > 0) {
                Integer[] takeMapValues = selectedUsers.values().toArray(new Integer[0]);
                taskInfo.setAssignedTo("|" + implodeIntArray(takeMapValues, "|") + "|");
                taskInfo.setLiveAssignedTo(implodeIntArray(takeMapValues, "_"));
	        } else {
                taskInfo.setAssignedTo("");
                taskInfo.setLiveAssignedTo("");
	        }

        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    @Override
    public void DateTimeSet(Date date) {
        // DateTimeSet stores the due value in seconds (getTime()/1000), and the type 3 row turns it
        // back into milliseconds for the picker.
        taskInfo.setDue((date.getTime()/1000));
        // Rebinds so the type 3 row shows the new date and the "Due on" label.
        notifyDataSetChanged();
    }

    @Override
    public void ClearDateTime() {
        // A due value of 0 means none; the rebound type 3 row then hides the date and shows the
        // prompt.
        taskInfo.setDue(0);
        notifyDataSetChanged();
    }
    public void addTask() {}
    /**
     * Drops every null element; an array of only nulls yields an empty array.
     */
    private ThreadUsers[] cleanUsersArray(ThreadUsers[] users) {
	   List<ThreadUsers> list = new ArrayList<ThreadUsers>(Arrays.asList(users));
	   list.removeAll(Collections.singleton(null));
	   return list.toArray(new ThreadUsers[list.size()]);
    }

    /**
     * Joins values with glueString between them and none at the ends; for example [3, 7] with "|"
     * gives "3|7", an empty array gives an empty string, and a null element is appended as "null".
     */
    public static String implodeIntArray(Integer[] inputArray, String glueString) {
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
     * Changes selectedUsers only; unlike selectedUser it leaves taskInfo's assignment strings and
     * the views as they are until updateUsers(int) runs.
     */
    public void updateUsers(int userId,  String fullName, int isSelected) {
	    try {
		    if (isSelected == 1) {
			    if (!selectedUsers.containsKey(userId)) {
				    selectedUsers.put(userId, userId);
			    }
		    } else {
			    selectedUsers.remove(userId);
		    }
	    } catch (Exception e) {
		    e.printStackTrace();
	    }
    }

    /**
     * Rebuilds assignedTo as bar-wrapped ids and the live assignment as underscore-joined ids from
     * selectedUsers, then rebinds so the type 4 row redraws its avatars from the new assignedTo.
     */
    private void updateUsers(int isSelected) {
	    List<ThreadUsers>updatedUsersList = new ArrayList<>();
	    Integer[] takeMapValues = selectedUsers.values().toArray(new Integer[0]);
        Log.d(TAG, "SELECTED USERS");
        Log.d(TAG, gson.toJson(selectedUsers));
	    if(selectedUsers.size() > 0) {
            Integer[] takeMapValues1 = selectedUsers.values().toArray(new Integer[0]);
            taskInfo.setAssignedTo("|" + implodeIntArray(takeMapValues1, "|") + "|");
            taskInfo.setLiveAssignedTo(implodeIntArray(takeMapValues1, "_"));
	    } else {
            taskInfo.setAssignedTo("");
            taskInfo.setLiveAssignedTo("");
	    }
	    notifyDataSetChanged();
    }

	/**
	 * Stores the priority first, so values outside 1 to 4 are kept too, then sets the label and a
	 * matching colour on both text and flag for 1 Low, 2 Normal, 3 High and 4 Urgent.
	 */
	private void updatePriority(int priority, TextView priorityText, TextView priorityFlag) {
        taskInfo.setPriority(priority);
		switch(priority) {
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
		}
	}
}
