/*
 * Displays a flat list of TaskRow entries in a RecyclerView, where each row's isHeader() value
 * picks its layout: list headers, tasks, a create-list row, empty placeholders and other option
 * rows. Binding attaches handlers that either call back into the hosting Context, which must
 * implement TaskRowAdapterCallback, or start other activities with the row's ids as extras. A long
 * press on a real task starts a drag through OnStartDragListener; onItemMove reorders the backing
 * list and records the move in adapter fields, and the holder's onItemClear reports that record
 * through reorderComplete. Ticking a task persists the completion, then removes the row after a
 * short delay, and task rows of collapsed lists remove themselves after binding, so the shared
 * lists field is edited in place by the adapter and by posted runnables.
 */
package com.melsalin.zala.adaptors;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.libs.DragAndDrop.ItemTouchHelperAdapter;
import com.melsalin.zala.libs.DragAndDrop.ItemTouchHelperViewHolder;
import com.melsalin.zala.libs.DragAndDrop.OnStartDragListener;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.ListsReorder;
import com.melsalin.zala.ui.TaskDetails;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

/**
 * The backing list is used directly: adapter positions are indices into lists, so every removal or
 * move here must be paired with the matching notify call to keep the view and the data aligned.
 */
public class ChecklistOldRecyclerAdapter extends RecyclerView.Adapter<ChecklistOldRecyclerAdapter.TaskViewHolder> implements
        ItemTouchHelperAdapter {
    /**
     * Also the default callback. The constructor rejects a context that does not implement
     * TaskRowAdapterCallback, and it is used for inflating dialogs, reading resources and starting
     * activities.
     */
    private Context context;
    Resources res;
    /**
     * Rows in display order. The adapter removes, swaps and inserts entries in this same list
     * object, so the caller's list reference sees these edits.
     */
    List<TaskRow> lists;
    List<ThreadUsers> threadUsersList;
    LayoutInflater inflater;
    /**
     * Name of the private preferences file from which the constructor reads the stored "UID"
     * value.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private TaskRowAdapterCallback callback;
    /**
     * Receives the holder to drag when a non-empty task row is long-pressed.
     */
    private final OnStartDragListener mDragStartListener;
    /**
     * Drag record: onItemMove writes taskId, reorderedListId and newPosition on each accepted
     * move, and onItemClear sends them. Until a first accepted move they hold 0, 0 and -1, and
     * later they keep the last move's values.
     */
    int taskId = 0, reorderedListId = 0, previousListId = 0, newPosition = -1;
    private static final String TAG = ChecklistOldRecyclerAdapter.class.getSimpleName();
    /**
     * Draws initial-letter tiles for assigned users who have no picture, using rounded corners of
     * 10dp converted to pixels.
     */
    LetterTileProvider tileProvider;
    Handler handler;
    /**
     * tileSize is the pixel size of R.dimen.letter_tile_size and is used as both the width and the
     * height of each letter tile bitmap.
     */
    int tileSize, userId;

    /*
      * Callback & communication between adapter and main activity
    */
    public interface TaskRowAdapterCallback {
        void deleteItem(int id, int position);
        void showListTasks(int id);
        void hideListTasks(int id);
        void createTask(int listId, String listName, int position);
        void completeTask(int id, String tid, int type, int parentListId);
        /**
         * Called from the checkbox handler with the row's current index just before that row is
         * removed from lists; the second argument is the row's getPosition() value.
         */
        void completeTaskFromInside(int position, String type, int parentListId, int taskId);
        /**
         * Called from onItemClear with the last recorded drag values, so a drag that made no
         * accepted move still reports the previous values.
         */
        void reorderComplete(int taskId, int parentListId, int newPosition);
        void showKeyboard(EditText editText);
        void hideKeyboard();
        void hideCreateForm();
        /**
         * While this returns true, a row click does not open details or toggle the list; it only
         * closes the form and the keyboard.
         */
        boolean isCreateFormOpen();
        /**
         * Called with 0 after a list is renamed or deleted, and with 1 after a list is created.
         */
        void updateThread(int action);
        void checkInviteFlag();
        void updateChecklistView();
    }

    /*
      * Sets the callback receiving adapter events
    */
    public void setCallback(TaskRowAdapterCallback callback)
    {
        // Every handler reads this field at event time rather than capturing it, so replacing the
        // callback here also affects rows that are already bound.
        this.callback = callback;
    }

    public ChecklistOldRecyclerAdapter(Context context, List<TaskRow> List, OnStartDragListener dragListener, List<ThreadUsers> threadUsersList) {
        this.context = context;
        this.lists = List;
        mDragStartListener = dragListener;
        SharedPreferences sharedPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key yields "0" and so user id 0; a stored value that is not an integer makes
        // parseInt throw NumberFormatException during construction.
        userId = Integer.parseInt(sharedPreference.getString("UID", "0"));
        res          = context.getResources();
        tileSize     = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        // The corner radius is given in dp and converted to pixels, so letter tiles look the same
        // on screens of any density.
        float radius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, radius, true);

        // This check runs after the preferences and resources have been read, so a context without
        // the callback interface still fails construction, with a RuntimeException.
        if (!(context instanceof TaskRowAdapterCallback)) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }else {
            // set callback
            callback = (TaskRowAdapterCallback) context;
        }

        // set thread users
        this.threadUsersList = threadUsersList;
    }

    /**
     * Maps view types to layouts: 1 list_header, 2 list_item, 3 list_header_options, 5
     * no_tasks_data, 6 no_tasks_for_list, 7 comment_create_form, and any other value such as 4
     * list_bottom_options. Every layout shares one holder class.
     */
    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every branch assigns a holder, so the null initial value is never returned.
        TaskViewHolder holder = null;
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header, parent, false);
            holder = new TaskViewHolder(v);
        }else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item, parent, false);
            holder = new TaskViewHolder(v);
        }else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header_options, parent, false);
            holder = new TaskViewHolder(v);
        }else if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_tasks_data, parent, false);
            holder = new TaskViewHolder(v);
        }else if (viewType == 6) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_tasks_for_list, parent, false);
            holder = new TaskViewHolder(v);
        }else if (viewType == 7) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_create_form, parent, false);
            holder = new TaskViewHolder(v);
        }else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_bottom_options, parent, false);
            holder = new TaskViewHolder(v);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the row's isHeader() value, except for task rows marked empty. For
        // example, a row with isHeader 2 and isEmptyTask true returns 6 and gets the placeholder
        // layout, while bindTaskRow still treats it as a task row and skips the task fields.
        int headerValue = lists.get(position).isHeader();
        if(headerValue == 2 && lists.get(position).isEmptyTask()){
            return 6;
        }
        return headerValue;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBindViewHolder(final TaskViewHolder holder, final int position) {
        // position is the index at bind time; handlers that capture it can be stale once earlier
        // rows are removed without rebinding this one.
        final TaskRow list = lists.get(position);
        holder.bindTaskRow(list, position);

        // Task rows open TaskDetails with the local task id and tid, and header rows toggle their
        // list through the callback. Empty placeholders and other row types do nothing here. The
        // form and keyboard are closed on every click, so a first click while the form is open
        // only closes the form.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!callback.isCreateFormOpen()) {
                    if (list.isHeader() == 2) {
                        if (!list.isEmptyTask()) {
                            Intent intent = new Intent(context, TaskDetails.class);
                            intent.putExtra("taskId", list.getLocalTaskId());
                            intent.putExtra("tid", list.getTid());
                            context.startActivity(intent);
                        }
                    } else if (list.isHeader() == 1) {
                        if (list.isListTasksVisible()) {
                            // update list object
                            callback.hideListTasks(list.getLocalListId());
                        } else {
                            // update list object
                            callback.showListTasks(list.getLocalListId());
                        }
                    }
                }

                // hide create task form and hide keyboard
                callback.hideCreateForm();
                callback.hideKeyboard();
            }
        });

        // The long-click listener is set on every bind because holders are recycled; without
        // resetting it, a holder that last showed a task would still start drags when reused for a
        // header or placeholder. Returning false leaves the long press unconsumed.
        if (list.isHeader() == 2) {
            if (!list.isEmptyTask()) {
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mDragStartListener.onStartDrag(holder);
                        return true;
                    }
                });
            }else{
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
            }
        }else{
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

        if(list.isHeader() == 2 && list.isEmptyTask()){
            // do nothing
        }
    }

    @Override
    public int getItemCount() {
        // The count is read live from lists, so it drops as soon as a posted removal edits the
        // list.
        return lists.size();
    }

    /**
     * Swipe dismissal leaves both the data and the view unchanged.
     */
    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Only task rows move, and only onto other task rows; any other pair returns false, so the
     * dragged view is not moved. Each accepted move overwrites the drag record with the target's
     * list id and task position, so after several moves in one drag only the final target is
     * reported.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        TaskRow taskRowFrom = lists.get(fromPosition);
        TaskRow taskRowTo   = lists.get(toPosition);
        if(taskRowFrom.isHeader() == 2){
            // Same list: a real target is swapped, for example dragging index 3 onto index 4
            // exchanges those two entries. An empty placeholder target is removed from lists
            // instead of being swapped.
            if((taskRowFrom.isHeader() == taskRowTo.isHeader()) && (taskRowFrom.getLocalListId() == taskRowTo.getLocalListId())){
                reorderedListId = taskRowTo.getLocalListId();
                newPosition = taskRowTo.getTaskPosition();
                taskId = taskRowFrom.getLocalTaskId();
                if(taskRowTo.isEmptyTask()){
                    lists.remove(toPosition);
                }else{
                    Collections.swap(lists, fromPosition, toPosition);
                }
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }else if((taskRowFrom.isHeader() == taskRowTo.isHeader()) && (taskRowFrom.getLocalListId() != taskRowTo.getLocalListId())){
                reorderedListId = taskRowTo.getLocalListId();
                newPosition = taskRowTo.getTaskPosition();
                taskId = taskRowFrom.getLocalTaskId();
                lists.remove(fromPosition);
                lists.add(toPosition, taskRowFrom);
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the reference is replaced; no notify call is made here, so the displayed rows change
     * only after the caller notifies the adapter.
     */
    public void setData(List<TaskRow> data) {
        lists = data;
    }

    /**
     * One holder class serves every layout. Views absent from the inflated layout are looked up by
     * id and stay null, so each bind branch must touch only the fields of its own row type. It
     * also supplies the drag highlight callbacks.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        TextView name;
        TextView hideAndShowTasks;
        TextView noOfTasks;
        TextView taskName;
        TextView attachmentInfo;
        TextView commentsCount;
        TextView dueDateInfo;
        TextView priorityInfo;
        FlowLayout assignedUsersContainer;
        FlowLayout extraContainer;
        Button createList;
        Button createTaskPerList;
        Button showCompleted;
        ImageView taskSyncStatus;
        CheckBox taskStatus;
        ImageButton menuOptions;
        LinearLayout descriptionIndicator;

        public TaskViewHolder(View v) {
            super(v);
            name                    = (TextView) v.findViewById(R.id.listName);
            menuOptions             = (ImageButton) v.findViewById(R.id.moreOptions);
            hideAndShowTasks        = (TextView) v.findViewById(R.id.hideAndShowTasks);
            noOfTasks               = (TextView) v.findViewById(R.id.noOfTasks);
            taskStatus              = (CheckBox) v.findViewById(R.id.taskStatus);
            taskName                = (TextView) v.findViewById(R.id.taskName);
            attachmentInfo          = (TextView) v.findViewById(R.id.attachmentInfo);
            dueDateInfo             = (TextView) v.findViewById(R.id.dueDateInfo);
            assignedUsersContainer  = (FlowLayout) v.findViewById(R.id.assigned_users_container);
            extraContainer          = (FlowLayout) v.findViewById(R.id.extraContainer);
            priorityInfo            = (TextView) v.findViewById(R.id.priority);
            taskSyncStatus          = (ImageView) v.findViewById(R.id.taskSyncStatus);
            createList              = (Button) v.findViewById(R.id.createList);
            createTaskPerList       = (Button) v.findViewById(R.id.addTask);
            showCompleted           = (Button) v.findViewById(R.id.showCompleted);
            descriptionIndicator    = (LinearLayout) v.findViewById(R.id.description_indicator);
            commentsCount           = (TextView) v.findViewById(R.id.comments_count);
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void bindTaskRow(final TaskRow list, final int position) {
            if (list.isHeader() == 1) {
                name.setText(list.getName());
                // The popup offers creating a task, showing completed tasks, renaming, deleting
                // and reordering lists, each acting on this header's list ids.
                menuOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide create task form
                        callback.hideCreateForm();

                        PopupMenu popup = new PopupMenu(context, menuOptions);
                        //inflating menu from xml resource
                        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                        //adding click listener
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // position is the header's index at bind time, passed on to the
                                // callback unchanged.
                                if (item.getItemId() == R.id.action_create_item) {
                                    // get list id from inside list obj
                                    callback.createTask(list.getLocalListId(), list.getName(), position);
                                }else if (item.getItemId() == R.id.action_show_completed) {
                                    // Extras are the row's tid under "id", the list name, and the
                                    // local list id under "listId"; the show-completed button
                                    // below sends the same three.
                                    Intent intent = new Intent(context, CompletedTasks.class);
                                    intent.putExtra("id", list.getTid());
                                    intent.putExtra("name", list.getName());
                                    intent.putExtra("listId", list.getLocalListId());
                                    context.startActivity(intent);
                                }else if (item.getItemId() == R.id.action_edit_list_name) {
                                    // inflate dialog view
                                    LayoutInflater li = LayoutInflater.from(context);
                                    // Inflated without a parent because the view becomes the
                                    // dialog's custom content.
                                    View promptsView = li.inflate(R.layout.update_list, null);
                                    final EditText input = (EditText) promptsView.findViewById(R.id.input);
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                                    builder
                                            .title("Update List")
                                            .titleColor(context.getResources().getColor(R.color.colorPrimary))
                                            .customView(promptsView, true)
                                            .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                            .positiveText("Update")
                                            .negativeText("Cancel")
                                            .negativeColor(context.getResources().getColor(android.R.color.black))
                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    String listName = input.getText().toString();
                                                    // matches("") rejects only the empty string, so a
                                                    // name of spaces such as "  " is accepted and saved.
                                                    if(!listName.matches("")) {
                                                        // update list
                                                        MyLists myList = new MyLists();
                                                        // The list is updated by its tid and local id before
                                                        // the thread update, so the callback sees the new
                                                        // name.
                                                        myList.updateList(context, listName, list.getTid(), list.getLocalListId());

                                                        // update thread
                                                        callback.updateThread(0);

                                                        // The soft keyboard is hidden directly through the
                                                        // input's window token as well as through the
                                                        // callback.
                                                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                                                        // hide keyboard
                                                        callback.hideKeyboard();

                                                        // close dialog
                                                        dialog.dismiss();
                                                    }else{
                                                        Toast.makeText(context, context.getString(R.string.no_list_name_error), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            })
                                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                @Override
                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                    callback.hideKeyboard();
                                                    // close dialog
                                                    dialog.dismiss();
                                                }
                                            })
                                            .cancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    callback.hideKeyboard();
                                                }
                                            })
                                            .showListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialog) {
                                                    // On show, the field is filled with the current name
                                                    // and the cursor is put at its end. setText must
                                                    // come before setSelection, because the selection
                                                    // index must lie inside the text; for a name
                                                    // "Groceries" the cursor goes to index 9.
                                                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.showSoftInput(input, 0);
                                                    // prepopulate edittexts
                                                    input.setText(list.getName());
                                                    input.requestFocus();
                                                    input.setSelection(list.getName().length());
                                                    callback.showKeyboard(input);
                                                }
                                            });
                                    MaterialDialog dialog = builder.build();
                                    dialog.show();
                                }else if (item.getItemId() == R.id.action_delete_list) {
                                    // Handles both dialog buttons: only the positive button
                                    // deletes the list, by its local id, and then requests a
                                    // thread update with 0.
                                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    //Yes button clicked
                                                    // delete list
                                                    MyLists myList = new MyLists();
                                                    myList.deleteList(context, list.getLocalListId());

                                                    // update thread
                                                    callback.updateThread(0);
                                                    dialog.dismiss();
                                                    break;

                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    //No button clicked
                                                    dialog.dismiss();
                                                    break;
                                            }
                                        }
                                    };

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle("Delete List");
                                    // The confirmation message includes the list name so the user
                                    // can see which list will be deleted.
                                    builder.setMessage("Are you sure you want to delete this List: "+list.getName())
                                            .setPositiveButton("Delete", dialogClickListener)
                                            .setNegativeButton("Cancel", dialogClickListener)
                                            .show();
                                }else if (item.getItemId() == R.id.action_reorder_list) {
                                    // Reordering lists happens in a separate screen that is given
                                    // only the row's tid.
                                    Intent intent = new Intent(context, ListsReorder.class);
                                    intent.putExtra("tid", list.getTid());
                                    context.startActivity(intent);
                                }
                                // true is returned for every item, including ids not handled
                                // above, so each menu click counts as consumed.
                                return true;
                            }
                        });

                        // hide keyboard on dismiss
                        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                callback.hideKeyboard();
                            }
                        });
                        //displaying the popup
                        popup.show();
                    }
                });

                // Either branch shows the bare count, for example 1 as "1" and 12 as "12".
                if(list.getTotalTasksCount() == 1){
                    noOfTasks.setText(list.getTotalTasksCount()+"");
                }else{
                    noOfTasks.setText(list.getTotalTasksCount()+"");
                }
                noOfTasks.setTextColor(context.getResources().getColor(R.color.gray));
                // Clicking this label runs the row's own click handler, so it follows the same
                // rules: it toggles the list unless the create form is open, and it always closes
                // the form.
                hideAndShowTasks.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemView.performClick();
                    }
                });
                // add/show completed buttons on list view
                if(list.isShowCompleted()){
                    showCompleted.setVisibility(View.VISIBLE);
                }else{
                    showCompleted.setVisibility(View.GONE);
                }
                // over ride click listener for list button
                createTaskPerList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // get list id from inside list obj
                        callback.createTask(list.getLocalListId(), list.getName(), position);
                    }
                });
                // override click listener for show completed list button
                showCompleted.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, CompletedTasks.class);
                        intent.putExtra("id", list.getTid());
                        intent.putExtra("name", list.getName());
                        intent.putExtra("listId", list.getLocalListId());
                        context.startActivity(intent);
                    }
                });
            }else if (list.isHeader() == 2) {
                // Placeholder rows skip all task fields, which keeps their holder untouched apart
                // from visibility and long-click.
                if(!list.isEmptyTask()) {
                    // show name
                    taskName.setText(list.getName());

                    // case attachments count
                    if (list.getAttachments() > 0) {
                        attachmentInfo.setText(list.getAttachments() + "");
                        attachmentInfo.setVisibility(View.VISIBLE);
                    } else {
                        attachmentInfo.setVisibility(View.GONE);
                    }

                    // case due date
                    if (list.getDue() > 0) {
                        dueDateInfo.setText(CommonHelper.formatDueDate(list.getDue()));
                        dueDateInfo.setVisibility(View.VISIBLE);
                    } else {
                        dueDateInfo.setVisibility(View.GONE);
                    }

                    // show sync status
                    if (list.getTaskStatus() == 5) {
                        taskSyncStatus.setVisibility(View.GONE);
                    } else if (list.getTaskStatus() == 6) {
                        taskSyncStatus.setVisibility(View.GONE);
                    } else if (list.getTaskStatus() == 0) {
                        taskSyncStatus.setVisibility(View.GONE);
                    } else {
                        taskSyncStatus.setVisibility(View.VISIBLE);
                        taskSyncStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);
                    }

                    // priority
                    if (list.getPriority() > 2) {
                        if (list.getPriority() == 3) {
                            priorityInfo.setVisibility(View.VISIBLE);
                            priorityInfo.setText("High");
                            Drawable leftDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_orange_14dp);
                            leftDrawable.setColorFilter(context.getResources().getColor(R.color.task_priority_high), PorterDuff.Mode.SRC_ATOP);
                            priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                            priorityInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, leftDrawable, null);
                        } else if (list.getPriority() == 4) {
                            priorityInfo.setVisibility(View.VISIBLE);
                            priorityInfo.setText("Urgent");
                            Drawable leftDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_red_14dp);
                            leftDrawable.setColorFilter(context.getResources().getColor(R.color.task_priority_urgent), PorterDuff.Mode.SRC_ATOP);
                            priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                            priorityInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, leftDrawable, null);
                        } else {
                            priorityInfo.setVisibility(View.GONE);
                        }
                    } else if (list.getPriority() == 1) {
                        priorityInfo.setVisibility(View.VISIBLE);
                        priorityInfo.setText("Low");
                        Drawable leftDrawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_blue_14dp);
                        leftDrawable.setColorFilter(context.getResources().getColor(R.color.task_priority_low), PorterDuff.Mode.SRC_ATOP);
                        priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                        priorityInfo.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, leftDrawable, null);
                    } else {
                        priorityInfo.setVisibility(View.GONE);
                    }

                    // assigned users
                    assignedUsersContainer.removeAllViews();
                    if (list.getAssignedUsers().size() > 0) {
                        List<ThreadUsers> users = list.getAssignedUsers();
                        // The raw map is used as a set of user ids already drawn, so duplicates
                        // are skipped. For example, users with ids 7, 9, 7 produce two avatars.
                        Map m = new HashMap<>();
                        for (int k = 0; k < users.size(); k++) {
                            if (!m.containsKey(users.get(k).getId())) {
                                ImageView user = new ImageView(context);
                                SimpleDraweeView userAvatar = new SimpleDraweeView(context);
                                // 40sp converted to pixels sets the size of both candidate views;
                                // only one of the two is added to the container.
                                int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, context.getResources().getDisplayMetrics());
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                                user.setLayoutParams(layoutParams);
                                userAvatar.setLayoutParams(layoutParams);

                                // initiate fresco builder
                                GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                        .setPlaceholderImage(R.drawable.user_loading)
                                        .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                                        .build();
                                userAvatar.setHierarchy(hierarchy);

                                // set letter tile or photo
                                boolean hasPicture = false;
                                // A non-null, non-empty picture string is loaded as a URI into the
                                // Fresco view; otherwise a letter tile is drawn into the plain
                                // ImageView.
                                if (users.get(k).getPicture() != null && !users.get(k).getPicture().matches("")) {
                                    userAvatar.setImageURI(Uri.parse(users.get(k).getPicture()));
                                    hasPicture = true;
                                }

                                if (!hasPicture) {
                                    // A stored colour is prefixed with "#" before being passed to
                                    // the tile provider; with no colour, the provider's overload
                                    // without a colour argument is used.
                                    String color = "";
                                    if (users.get(k).getColor() != null && !users.get(k).getColor().matches("")) {
                                        color = "#" + users.get(k).getColor();
                                    }
                                    Log.d(TAG, "1 => " + color);
                                    if (color.matches("")) {
                                        Bitmap letter = tileProvider.getLetterTile(users.get(k).getFullName(), "key", tileSize, tileSize);
                                        user.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
                                    } else {
                                        Bitmap letter = tileProvider.getLetterTile(users.get(k).getFullName(), "key", tileSize, tileSize, color);
                                        user.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
                                    }
                                    // Padding is in raw pixels, not dp. The view id is set to the
                                    // user's id.
                                    user.setPadding(4, 4, 4, 4);
                                    user.setId(users.get(k).getId());
                                    assignedUsersContainer.addView(user);
                                } else {
                                    userAvatar.setPadding(4, 4, 4, 4);
                                    userAvatar.setId(users.get(k).getId());
                                    assignedUsersContainer.addView(userAvatar);
                                }
                                // Recorded only after a view has been added, so later entries with
                                // the same id are skipped.
                                m.put(users.get(k).getId(), users.get(k).getId());
                            }
                        }
                    }// assigned user case ends

                    // task has description
                    if(list.getDescription() != null){
                        if(!list.getDescription().trim().matches("")){
                            descriptionIndicator.setVisibility(View.VISIBLE);
                        }else{
                            descriptionIndicator.setVisibility(View.GONE);
                        }
                    }else{
                        descriptionIndicator.setVisibility(View.GONE);
                    }

                    // for comments
                    if(list.getTotalComments() > 0){
                        commentsCount.setVisibility(View.VISIBLE);
                        commentsCount.setText(list.getTotalComments()+"");
                    }else{
                        commentsCount.setText("");
                        commentsCount.setVisibility(View.GONE);
                    }

                    // The old listener is cleared and the checked state is set before the listener
                    // is attached, so binding a closed task (isClosed 1) does not complete it again.
                    taskStatus.setOnCheckedChangeListener(null);
                    if (list.getIsClosed() == 1) {
                        taskStatus.setChecked(true);
                    } else {
                        taskStatus.setChecked(false);
                    }
                    // On check, the completion is saved at once through Tasks, and the row is
                    // removed 300 ms later. The row is found again with indexOf instead of the
                    // bound position, because earlier removals may have shifted it. A row that is
                    // already gone yields -1 and is skipped.
                    taskStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                            // hide create task form
                            callback.hideCreateForm();

                            if (checked) {
                                Log.d("ChecklistFragment", "CHECKED => " + list.getLocalTaskId() + " || NAME :- " + list.getName());
                                // complete task
                                Tasks tasks = new Tasks();
                                tasks.completeTask(context, list.getLocalTaskId(), list.getTid());

                                // remove from list
                                itemView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        int current = lists.indexOf(list);
                                        if (current < 0) {
                                            return;
                                        }
                                        // The callback receives the current index before the
                                        // removal, so the index still points at this row.
                                        callback.completeTaskFromInside(current, list.getPosition(), list.getLocalListId(), list.getLocalTaskId());
                                        lists.remove(current);
                                        notifyItemRemoved(current);
                                        // Rows from the removed index onward are rebound, so
                                        // handlers that captured bind-time positions get the new
                                        // ones.
                                        notifyItemRangeChanged(current, lists.size());
                                    }
                                },300);
                            } else {
                                Log.d("ChecklistFragment", "UNCHECKED => " + list.getLocalTaskId() + " || NAME :- " + list.getName());
                            }
                        }
                    });
                }// empty task check conditon ends

                // onBindViewHolder sets the long-click listener again right after this method
                // returns, and for non-empty tasks it starts the same drag.
                if(!list.isEmptyTask()) {
                    final TaskViewHolder holder = this;
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            mDragStartListener.onStartDrag(holder);
                            return true;
                        }
                    });
                }

                // Tasks of a collapsed list are removed from the backing list after binding,
                // once the current layout pass has finished.
                if (list.isListTasksVisible()) {
                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.GONE);
                    // delete list object from list items
                    itemView.post(new Runnable() {
                        @Override
                        public void run() {
                            int current = lists.indexOf(list);
                            if (current >= 0) {
                                lists.remove(current);
                                notifyItemRemoved(current);
                            }
                        }
                    });
                }
            }else if (list.isHeader() == 3) {
                // The new list is created under this row's tid, from the name typed in the dialog.
                createList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide create form
                        callback.hideCreateForm();

                        // inflate dialog view
                        LayoutInflater li = LayoutInflater.from(context);
                        View promptsView = li.inflate(R.layout.create_list, null);
                        final EditText input = (EditText) promptsView.findViewById(R.id.input);

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                        builder
                                .title("What do you want to call this list?")
                                .titleColor(context.getResources().getColor(R.color.colorPrimary))
                                .customView(promptsView, true)
                                .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                .positiveText("CREATE")
                                .negativeText("Cancel")
                                .negativeColor(context.getResources().getColor(android.R.color.black))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        String listName = input.getText().toString();
                                        // As with renaming, only an empty name is rejected;
                                        // whitespace passes.
                                        if(!listName.matches("")) {
                                            // create list
                                            MyLists myList = new MyLists();
                                            // After creating the list, the invite flag is checked,
                                            // the keyboard is hidden and the thread is updated
                                            // with 1, in that order.
                                            myList.createList(context, listName, list.getTid());

                                            // check invite flag
                                            callback.checkInviteFlag();

                                            // hide keyboard
                                            callback.hideKeyboard();

                                            // update thread
                                            callback.updateThread(1);

                                            // close dialog
                                            dialog.dismiss();
                                        }else{
                                            Toast.makeText(context, context.getString(R.string.no_list_name_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        callback.hideKeyboard();
                                        // close dialog
                                        dialog.dismiss();
                                    }
                                })
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        callback.hideKeyboard();
                                    }
                                })
                                .showListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // Focus and keyboard are requested in a 1 ms post, so they
                                        // run after onShow has returned rather than inside it.
                                        input.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.showSoftInput(input, 0);
                                                input.requestFocus();
                                            }
                                        }, 1);
                                    }
                                });
                        MaterialDialog dialog = builder.build();
                        dialog.show();
                    }
                });
            }

        }

        @Override
        public void onItemSelected() {
            // Gives the dragged row a light grey background while it is held.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * Runs when a drag or selection ends and always reports the stored drag record, even if
         * this gesture made no accepted move. It then restores the row's look: 8px padding, and
         * the border_top background on API 16 and up, where setBackground exists, or plain white
         * below that.
         */
        @Override
        public void onItemClear() {
            // notify reorder complete
            callback.reorderComplete(taskId, reorderedListId, newPosition);

            itemView.setPadding(8, 8, 8, 8);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setBackground(AppCompatResources.getDrawable(context, R.drawable.border_top));
            }else{
                itemView.setBackgroundColor(Color.WHITE);
            }
        }
    }
}
