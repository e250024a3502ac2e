/*
 * Renders a mixed list of TaskRow entries, where each row's isHeader code picks its layout and
 * behavior: 1 is a list header with a popup menu, 2 is a task, 3 is a create-list row, 5 is a
 * no-tasks placeholder, and any other value is a list footer with add-task and show-completed
 * buttons. The constructor reads the user id from shared preferences, prepares letter-tile avatars
 * and requires the Context to implement TaskRowAdapterCallback. Rows call that callback to hide
 * the create form or keyboard, show the keyboard, create a task, or refresh after a list is
 * deleted. Checking a task completes it through Tasks, slides the row out and removes it from the
 * shared list. Tapping a task opens TaskDetails, and other actions start ListsReorder or
 * CompletedTasks with ids passed as extras.
 */
package com.melsalin.zala.adaptors;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.ListsReorder;
import com.melsalin.zala.ui.TaskDetails;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class ListsAdapter extends BaseAdapter {
    /**
     * The name of the shared preferences file that holds the "UID" entry read in the constructor.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static final String TAG = ListsAdapter.class.getSimpleName();

    public interface TaskRowAdapterCallback {
        void completeTask(int arrayPosition,String taskName,int taskId, int listId);
        void createTask(int listId, String listName);
        void updateThread();
        void hideKeyboard();
        void hideCreateForm();
        void showKeyboard(EditText e);
    }
    /**
     * The caller's list reference itself; completing a task removes its row from this same list.
     */
    List<TaskRow> lists;
    private Context context;

    Handler handler;
    private TaskRowAdapterCallback callback;
    int userId;
    LayoutInflater inflater;
    /**
     * Builds fallback avatars from a user's full name when the user has no picture.
     */
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;

    public ListsAdapter(final Context context, List<TaskRow> lists) {
        this.context = context;
        this.lists = lists;
        this.handler = handler;

        //Load User ID
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing entry defaults to "0"; a stored value that is not an integer makes parseInt
        // throw, and the adapter is not built.
        String userIdStr = prefs.getString("UID", "0");
        userId = Integer.parseInt(userIdStr);

        //Picture Data
        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        // The tile corner radius is 10dp, converted to pixels for the current screen.
        final float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, cornerRadius, true);

        // Any Context that does not implement the callback is rejected at construction, since
        // every row type calls it.
        if (context instanceof TaskRowAdapterCallback) {
            this.callback = (TaskRowAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public int getCount() {
        return lists.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    /**
     * Uses notifyDataSetInvalidated rather than notifyDataSetChanged, so the list view treats the
     * old data as no longer valid.
     */
    public void setData(List<TaskRow> lists) {
        this.lists = lists;
        notifyDataSetInvalidated();
    }


    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The view passed in is always replaced by a fresh layout for the row's type, so rows of
     * different types never reuse each other's views.
     */
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final TaskRow list = (TaskRow) lists.get(position);
        // Each row gets a new Cell, and only the fields for its own row type are filled; the rest
        // stay null.
        Cell cell = new Cell();
        if (list.isHeader() == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.list_header, null);
            cell.name = (TextView) view.findViewById(R.id.listName);
            cell.menuOptions = (ImageButton) view.findViewById(R.id.moreOptions);
        } else if (list.isHeader() == 2) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item, null);
            cell.taskStatus = (CheckBox) view.findViewById(R.id.taskStatus);
            cell.taskName = (TextView) view.findViewById(R.id.taskName);
            cell.attachmentInfo = (TextView) view.findViewById(R.id.attachmentInfo);
            cell.dueDateInfo = (TextView) view.findViewById(R.id.dueDateInfo);
            cell.assignedUsersContainer = (FlowLayout) view.findViewById(R.id.assigned_users_container);
            cell.taskSyncStatus = (ImageView) view.findViewById(R.id.taskSyncStatus);
        } else if (list.isHeader() == 3) {
            view = LayoutInflater.from(context).inflate(R.layout.list_header_options, null);
            cell.createList = (Button) view.findViewById(R.id.createList);
        } else if (list.isHeader() == 5) {
            view = LayoutInflater.from(context).inflate(R.layout.no_tasks_data, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_bottom_options, null);
            cell.createTaskPerList = (Button) view.findViewById(R.id.addTask);
            cell.showCompleted = (Button) view.findViewById(R.id.showCompleted);
            // INVISIBLE keeps the button's space, so the add-task button stays in the same place
            // whether or not completed tasks exist.
            if (!list.isShowCompleted()) {
                cell.showCompleted.setVisibility(View.INVISIBLE);
            }
        }
        view.setTag(cell);
        if (list.isHeader() == 1) {
            cell.name.setText(list.getName());

            final ImageButton button = cell.menuOptions;
            cell.menuOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closes any open create form before the menu appears, which the other row
                    // actions also do first.
                    callback.hideCreateForm();
                    PopupMenu popup = new PopupMenu(context, button);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater()
                            .inflate(R.menu.popup_menu, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Shows the rename dialog, then puts the current name in the input and
                            // moves focus to it so the keyboard opens on it.
                            if (item.getItemId() == R.id.action_edit_list_name) {
                                LayoutInflater li = LayoutInflater.from(context);
                                View promptsView = li.inflate(R.layout.update_list, null);

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                EditText userInput = (EditText) promptsView.findViewById(R.id.input);
                                // set dialog view
                                alertDialogBuilder.setView(promptsView);
                                alertDialogBuilder.show();
                                userInput.setText(list.getName());
                                userInput.requestFocus();
                                callback.showKeyboard(userInput);
                            } else if (item.getItemId() == R.id.action_delete_list) {

                                // Only the positive button deletes, by the list's local id, then
                                // calls updateThread so the host can reload rows; cancel only
                                // closes the dialog.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                MyLists _lists = new MyLists();
                                               _lists.deleteList(context,list.getLocalListId());
                                               callback.updateThread();
                                                dialog.dismiss();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                };

                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
                                builder.setTitle("Delete List");
                                builder.setMessage("Are you sure you want to delete this List: "+list.getName())
                                        .setPositiveButton("Delete", dialogClickListener)
                                        .setNegativeButton("Cancel", dialogClickListener).show();

                            }else if(item.getItemId() == R.id.action_reorder_list){
                                Toast.makeText(context,"Test Came Here",Toast.LENGTH_SHORT).show();
                                // The reorder screen is given the list's tid under the "tid"
                                // extra.
                                Intent intent = new Intent(context,ListsReorder.class);
                                intent.putExtra("tid", list.getTid());
                                context.startActivity(intent);
                            }
                            // Returns true for every item, so each menu click counts as handled.
                            return true;
                        }
                    });
                    // Every way of closing the popup hides the keyboard, including after a rename
                    // prompt opened it.
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            callback.hideKeyboard();
                        }
                    });
                    popup.show(); //showing popup menu

                }
            });
        } else if (list.isHeader() == 2) {
            cell.taskName.setText(list.getName());

            // The count appears only when above zero; for example, 3 attachments show "3" and 0
            // hides the label.
            if(list.getAttachments() > 0){
                cell.attachmentInfo.setText(""+list.getAttachments());
                cell.attachmentInfo.setVisibility(View.VISIBLE);
            }else{
                cell.attachmentInfo.setVisibility(View.GONE);
            }

            // A due value of 0 or less hides the label; otherwise CommonHelper formats it.
            if(list.getDue() > 0){
                cell.dueDateInfo.setText(CommonHelper.formatDueDate(list.getDue()));
                cell.dueDateInfo.setVisibility(View.VISIBLE);
            }else{
                cell.dueDateInfo.setVisibility(View.GONE);
            }

            // Status 5 shows the done-all icon, 6 shows its active variant loaded through
            // AppCompatResources, 0 shows the single done icon, and any other value, such as 3,
            // shows the hourglass.
            if(list.getTaskStatus() == 5){
                cell.taskSyncStatus.setImageResource(R.drawable.ic_done_all_black_8dp);
            }else if(list.getTaskStatus() == 6){
                Drawable icon = AppCompatResources.getDrawable(context, R.drawable.ic_done_all_black_8dp_active);
                cell.taskSyncStatus.setImageDrawable(icon);
            }else{
                if(list.getTaskStatus() == 0){
                    cell.taskSyncStatus.setImageResource(R.drawable.ic_done_black_8dp);
                }else{
                    cell.taskSyncStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);
                }
            }

            // Starts the avatar strip empty so it ends up with exactly one view per assigned user.
            cell.assignedUsersContainer.removeAllViews();
            if(list.getAssignedUsers().size() > 0){
                List<ThreadUsers> assigned = list.getAssignedUsers();
                Log.d(TAG,"USERS SIZE => "+assigned.size());
                boolean isSet;
                // Each avatar is 45dp square; applyDimension multiplies by display density, so at
                // density 2.0 it is 90 by 90 pixels.
                int baseDimens = 45;
                for(int a=0; a < assigned.size() ;a++){
                    ImageView imageView = new ImageView(context);
                    SimpleDraweeView image = new SimpleDraweeView(context);

                    int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDimens, context.getResources().getDisplayMetrics());
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseDimens, context.getResources().getDisplayMetrics());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(width,height));
                    image.setLayoutParams(new LinearLayout.LayoutParams(width,height));

                    // Reset for each user. A non-empty picture URL goes to the drawee view;
                    // otherwise a letter tile is built from the full name.
                    isSet = false;
                    if(assigned.get(a).getPicture() != null && !assigned.get(a).getPicture().matches("")){
                        String shareThumbUrl = ""+assigned.get(a).getPicture();
                        Uri myUri = Uri.parse(shareThumbUrl);
                        image.setImageURI(myUri);
                        isSet = true;
                    }
                    if(!isSet) {
                        Bitmap letter = tileProvider.getLetterTile(assigned.get(a).getFullName(), "key", tileSize, tileSize);
                        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
                    }
                    if(a == 0){
                        imageView.setPadding(4, 4,4,4);
                    }else{
                        imageView.setPadding(4, 4,4,4);
                    }
                    // Only one of the two views built for this user is added; the other is
                    // discarded.
                    cell.assignedUsersContainer.addView(isSet ? image : imageView);
                }
            }
            // Captured so the checkbox listener can animate the whole row, not just the checkbox.
            final View finalCellView = view;
            // The initial state is set before the listener is attached, so binding a closed
            // task (isClosed 1) does not fire it.
            if(list.getIsClosed() == 1){
                cell.taskStatus.setChecked(true);
            }else{
                cell.taskStatus.setChecked(false);
            }
            cell.taskStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    callback.hideCreateForm();
                    // Only a change to checked acts; unchecking a box does nothing here.
                    if (isChecked) {
                        Tasks _task = new Tasks();
                        // The task is completed in storage before the animation starts, so it
                        // stays completed even if the row's removal never runs.
                        _task.completeTask(context,list.getLocalTaskId(),list.getTid());
                        //Show Out Animation and Delete
                        Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
                        anim.setAnimationListener(new Animation.AnimationListener()
                        {
                            @Override
                            public void onAnimationStart(Animation animation) {}
                            @Override
                            public void onAnimationRepeat(Animation animation) {}
                            @Override
                            public void onAnimationEnd(Animation animation)
                            {
                                // Removes the row object itself, so earlier removals do not
                                // shift it.
                                lists.remove(list);
                                // Rebuilds the visible rows once the removed task's slide-out has
                                // finished.
                                notifyDataSetChanged();
                            }

                        });
                        // Start the animation
                        finalCellView.startAnimation(anim);
                    }
                }
            });
        } else if (list.isHeader() == 3) {
            // Opens the create-list dialog from the create_list layout, with focus and the
            // keyboard on its input.
            cell.createList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    callback.hideCreateForm();

                    LayoutInflater li = LayoutInflater.from(context);
                    View promptsView = li.inflate(R.layout.create_list, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    EditText userInput = (EditText) promptsView.findViewById(R.id.input);
                    // set dialog view
                    alertDialogBuilder.setView(promptsView);
                    alertDialogBuilder.show();
                    // Asks the system for the soft keyboard directly and also through the
                    // callback, so the host can react as well.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(userInput, 0);
                    userInput.requestFocus();
                    callback.showKeyboard(userInput);

                    alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            callback.hideKeyboard();
                        }
                    });
                }
            });
        } else if (list.isHeader() != 5) {
            cell.createTaskPerList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host creates the task, given the footer's local list id and list name.
                    callback.createTask(list.getLocalListId(), list.getName());
                }
            });
            cell.showCompleted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CompletedTasks receives the tid as "id", plus the list's name and local id.
                    Intent intent = new Intent(context, CompletedTasks.class);
                    intent.putExtra("id", list.getTid());
                    intent.putExtra("name", list.getName());
                    intent.putExtra("listId", list.getLocalListId());
                    context.startActivity(intent);
                }
            });
        }

        // Every row type hides the create form and keyboard on tap, but only task rows open
        // TaskDetails.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.hideCreateForm();
                callback.hideKeyboard();
                if (list.isHeader() == 2) {
                    Intent intent = new Intent(context, TaskDetails.class);
                    // TaskDetails gets both the local task id and the tid.
                    intent.putExtra("taskId", list.getLocalTaskId());
                    intent.putExtra("tid", list.getTid());
                    context.startActivity(intent);
                }
            }
        });

        return view;
    }

    /**
     * Replaces the callback taken from the Context in the constructor.
     */
    public void setCallback(TaskRowAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Holds the views for every row type; a given row fills only the fields its layout has.
     */
    static class Cell {
        public TextView name;
        public Button createList;
        public Button createTaskPerList;
        public CheckBox taskStatus;
        public TextView taskName;
        public TextView attachmentInfo;
        public TextView dueDateInfo;
        public ImageButton menuOptions;
        public Button showCompleted;
        public FlowLayout assignedUsersContainer;
        public ImageView taskSyncStatus;
    }
}
