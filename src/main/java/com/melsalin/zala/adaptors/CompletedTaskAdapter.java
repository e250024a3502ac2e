/*
 * Binds a list of TaskRow entries to row views for a ListView. Each row's isHeader code picks one
 * of four layouts: list header, task item, header options or bottom options. getView inflates a
 * view, fills a Cell with its widgets, then shows task details such as attachments, due date,
 * priority, comments and assigned-user avatars. User actions go to a TaskRowAdapterCallback, which
 * the constructor takes from the Context, so the hosting component must implement it. setData
 * swaps the backing rows and redraws.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.TaskRow;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.TaskDetails;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Adapter For the Lists
 */
public class CompletedTaskAdapter extends BaseAdapter {
    private static final String TAG = ListsAdapter.class.getSimpleName();
    /**
     * Backing rows; getCount and getView read it directly, and setData replaces it.
     */
    List<TaskRow> lists;
    Handler handler;
    Typeface fontAwesomeFont;
    LayoutInflater inflater;
    Resources res;
    /**
     * Pixel size of the letter tiles drawn for assigned users without a picture, read from
     * conv_letter_tile_size.
     */
    int tileSize;
    LetterTileProvider tileProvider;
    private Context context;
    /**
     * Receives row actions; taken from the Context in the constructor and replaceable through
     * setCallback.
     */
    private TaskRowAdapterCallback callback;



    /**
     * Requires context to implement TaskRowAdapterCallback, otherwise a RuntimeException is
     * thrown, so the adapter cannot exist without a host to handle callbacks. The Font Awesome
     * typeface is loaded from assets once here and reused by every task row.
     */
    public CompletedTaskAdapter(Context context, List<TaskRow> lists) {
        this.context = context;
        this.lists = lists;
        this.handler = handler;
        fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        // The 10 dp tile margin is converted to pixels before it reaches the tile provider; at
        // density 2.0 this gives 20 px.
        float conv_margin = CommonHelper.convertDpToPixel(context,10);
        tileProvider = new LetterTileProvider(context, conv_margin, true);

        // checking for type and throwing in case we didn't implemented listener in activity
        if (context instanceof TaskRowAdapterCallback) {
            callback = (TaskRowAdapterCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * @return -> notify how many rows we have
     */
    @Override
    public int getCount() {
        // Row count is the size of the backing list, so lists must be non-null.
        return lists.size();
    }

    @Override
    public Object getItem(int i) {
        // Every position returns null; getView reads rows straight from lists instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * put the information of the task row in the layout cell
     * @return View
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View getView(final int position, View view,final ViewGroup parent) {
        final TaskRow list = lists.get(position);
        // outside of if statement so accessible by other methods (onClick)
        // lets extend cell View
        final Cell cell = new Cell();
        // isHeader works as a row type code: 1 is a list header, 2 a task item, 3 the header
        // options with a create-list button, and any other value the bottom options with add-task
        // and show-completed buttons. A new view is inflated on each call and the passed-in view
        // is not reused, so each Cell starts from the layout defaults.
        if(list.isHeader()==1){

            view = LayoutInflater.from(context).inflate(R.layout.list_header,null);
            cell.name = (TextView) view.findViewById(R.id.listName);
            cell.menuOptions = (ImageButton) view.findViewById(R.id.moreOptions);
        }else  if(list.isHeader()==2){

            view = LayoutInflater.from(context).inflate(R.layout.list_item,null);
            cell.taskStatus = (CheckBox) view.findViewById(R.id.taskStatus);
            cell.taskName = (TextView) view.findViewById(R.id.taskName);
            cell.attachmentInfo = (TextView) view.findViewById(R.id.attachmentInfo);
            cell.dueDateInfo = (TextView) view.findViewById(R.id.dueDateInfo);
            cell.assignedUsersContainer = (FlowLayout) view.findViewById(R.id.assigned_users_container);
            cell.priorityInfo = (TextView) view.findViewById(R.id.priority);
            cell.taskSyncStatus = (ImageView) view.findViewById(R.id.taskSyncStatus);
            cell.descriptionIndicator = (LinearLayout) view.findViewById(R.id.description_indicator);
            cell.attachmentIndicator = (LinearLayout) view.findViewById(R.id.attachment_indicator);
            cell.commentsIndicator = (LinearLayout) view.findViewById(R.id.comments_indicator);
            cell.priorityIndicator = (LinearLayout) view.findViewById(R.id.priority_indicator);
            cell.dueDateIndicator = (LinearLayout) view.findViewById(R.id.due_date_indicator);
            cell.descriptionIcon = (TextView) view.findViewById(R.id.description_icon);
            cell.attachmentIcon = (TextView) view.findViewById(R.id.attachment_icon);
            cell.commentIcon = (TextView) view.findViewById(R.id.comment_icon);
            cell.priorityIcon = (TextView) view.findViewById(R.id.priority_icon);
            cell.dueDateIcon = (TextView) view.findViewById(R.id.due_date_icon);
            cell.commentsCount = (TextView) view.findViewById(R.id.comments_count);



        }else  if(list.isHeader()==3){
            view = LayoutInflater.from(context).inflate(R.layout.list_header_options,null);
            cell.createList = (Button) view.findViewById(R.id.createList);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.list_bottom_options,null);
            cell.createTaskPerList = (Button) view.findViewById(R.id.addTask);
            cell.showCompleted = (Button) view.findViewById(R.id.showCompleted);
        }
        // The Cell is stored as the view's tag; only the widgets for this row type are assigned
        // and the rest stay null.
        view.setTag(cell);

        if(list.isHeader()==1){
            cell.name.setText(list.getName());
            final ImageButton button = cell.menuOptions;

            // The overflow button first asks the host to hide its create form, then opens
            // popup_menu anchored on the button itself.
            cell.menuOptions.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    callback.hideCreateForm();
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(context, button);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater()
                            .inflate(R.menu.popup_menu, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Edit shows a dialog built from update_list with its input prefilled
                            // with the list name and focused, and asks the input method manager to
                            // show the soft keyboard for it.
                            if(item.getItemId()==R.id.action_edit_list_name){
                                LayoutInflater li = LayoutInflater.from(context);
                                View promptsView = li.inflate(R.layout.update_list, null);
                                // Building the dialog
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                final EditText editName = (EditText) promptsView.findViewById(R.id.input);


                                alertDialogBuilder.setView(promptsView);
                                alertDialogBuilder.show();
                                ((InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE)).showSoftInput(editName, 0);
                                editName.setText(list.getName());
                                editName.requestFocus();
                            }else if(item.getItemId()==R.id.action_delete_list){

                                // Delete asks for confirmation first; only the positive button
                                // removes the list by its local id and then asks the host to
                                // refresh through updateThread, while the negative button just
                                // dismisses.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:

                                                //Yes button clicked
                                                MyLists myLists = new MyLists();
                                                myLists.deleteList(context,list.getLocalListId());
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
                            }


                            // Every menu item is reported as handled.
                            return true;
                        }
                    });

                    popup.show();//showing popup menu

                }

            });
        }else if(list.isHeader()==2){

            // Rows flagged as empty tasks keep their layout defaults and get no checkbox listener;
            // only the row click set further down applies to them.
            if(!list.isEmptyTask()){
                cell.taskName.setText(list.getName());

                // The indicator icons are glyphs, so they need the Font Awesome typeface to
                // render.
                cell.descriptionIcon.setTypeface(fontAwesomeFont);
                cell.attachmentIcon.setTypeface(fontAwesomeFont);
                cell.dueDateIcon.setTypeface(fontAwesomeFont);
                cell.commentIcon.setTypeface(fontAwesomeFont);
                cell.priorityIcon.setTypeface(fontAwesomeFont);


                // Check if multiple attachments
                if(list.getAttachments()>0){
                    cell.attachmentInfo.setText(list.getAttachments()+"");
                    cell.attachmentInfo.setVisibility(View.VISIBLE);
                    cell.attachmentIndicator.setVisibility(View.VISIBLE);
                }else{
                    cell.attachmentInfo.setVisibility(View.GONE);
                    cell.attachmentIndicator.setVisibility(View.GONE);
                }

                // check if a due date exists
                if(list.getDue()>0l){
                    cell.dueDateInfo.setText(CommonHelper.formatDueDate(list.getDue()));
                    cell.dueDateInfo.setVisibility(View.VISIBLE);
                    cell.dueDateIndicator.setVisibility(View.VISIBLE);
                }else{
                    cell.dueDateInfo.setVisibility(View.GONE);
                    cell.dueDateIndicator.setVisibility(View.GONE);
                }


                // Sync stuff on tasks
                if(list.getTaskStatus() == 5){
                    cell.taskSyncStatus.setVisibility(View.GONE);
                }else if(list.getTaskStatus() == 6){
                    cell.taskSyncStatus.setVisibility(View.GONE);
                }else if(list.getTaskStatus() == 0){
                    cell.taskSyncStatus.setVisibility(View.GONE);
                }else{
                    cell.taskSyncStatus.setVisibility(View.GONE);
                    cell.taskSyncStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);

                }

                // show priority
                if(list.getPriority()>2){

                    if(list.getPriority()==3){
                        cell.priorityInfo.setVisibility(View.VISIBLE);
                        cell.priorityIndicator.setVisibility(View.VISIBLE);
                        cell.priorityInfo.setText("High");
                        cell.priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                        cell.priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                    }else if(list.getPriority()==4){
                        cell.priorityInfo.setVisibility(View.VISIBLE);
                        cell.priorityIndicator.setVisibility(View.VISIBLE);
                        cell.priorityInfo.setText("Urgent");
                        cell.priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                        cell.priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));

                    }else{
                        cell.priorityInfo.setVisibility(View.GONE);
                        cell.priorityIndicator.setVisibility(View.GONE);
                    }

                }else{
                    if(list.getPriority()==1){
                        cell.priorityInfo.setVisibility(View.VISIBLE);
                        cell.priorityIndicator.setVisibility(View.VISIBLE);
                        cell.priorityInfo.setText("Low");
                        cell.priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                        cell.priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                    }else{
                        cell.priorityInfo.setVisibility(View.GONE);
                        cell.priorityIndicator.setVisibility(View.GONE);
                    }

                }

                // Check if we have a description on this task
                if(list.getDescription()!=null){
                    if(!list.getDescription().trim().matches("")){
                        cell.descriptionIndicator.setVisibility(View.VISIBLE);
                    }else{
                        cell.descriptionIndicator.setVisibility(View.GONE);
                    }

                }else{
                    cell.descriptionIndicator.setVisibility(View.GONE);
                }


                // Check if we have comments to display
                if(list.getTotalComments()>0){
                    cell.commentsCount.setVisibility(View.VISIBLE);
                    cell.commentsIndicator.setVisibility(View.VISIBLE);
                    cell.commentsCount.setText(list.getTotalComments()+"");
                }else{
                    cell.commentsCount.setVisibility(View.GONE);
                    cell.commentsIndicator.setVisibility(View.GONE);
                    cell.commentsCount.setText("");
                }
                // check if there are any assigned users
                cell.assignedUsersContainer.removeAllViews();
                // getAssignedUsers must return a non-null list. Each user gets one avatar view,
                // added to the flow layout in list order.
                if(list.getAssignedUsers().size()>0){
                    List<ThreadUsers> assignedUsers = list.getAssignedUsers();

                    for(int i = 0; i <assignedUsers.size();i++){
                        boolean userAvatar = false;
                        ImageView imageView = new ImageView(context);
                        SimpleDraweeView userImage = new SimpleDraweeView(context);
                        // 45 dp converted to pixels with the display density; at density 3.0 this
                        // is 135 px, used for both width and height.
                        int dimenInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, context.getResources().getDisplayMetrics());
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dimenInPixel,dimenInPixel);

                        imageView.setLayoutParams(params);
                        userImage.setLayoutParams(params);
                        // The Fresco hierarchy shows user_loading until the image arrives and
                        // crops it to a circle with a 1 px dark grey border.
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                                .setPlaceholderImage(R.drawable.user_loading)
                                .setRoundingParams(new RoundingParams().setRoundAsCircle(true).setBorder(context.getResources().getColor(android.R.color.darker_gray),1))
                                .build();
                        userImage.setHierarchy(hierarchy);

                        // A non-null, non-empty picture string is loaded as a URI into the drawee
                        // view; otherwise a letter tile built from the user's full name at
                        // tileSize fills a plain ImageView. Both views are created on each pass
                        // but only the chosen one is added.
                        if(assignedUsers.get(i).getPicture()!=null && !assignedUsers.get(i).getPicture().matches("")){
                            userImage.setImageURI(Uri.parse(assignedUsers.get(i).getPicture()));
                            userAvatar = true;
                        }

                        if(userAvatar==false){

                            Bitmap letter = tileProvider.getLetterTile(assignedUsers.get(i).getFullName(), "key", tileSize, tileSize);
                            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
                            int padding = 4;

                            // setPadding takes pixels, so this is 4 px whatever the density.
                            imageView.setPadding(padding, padding, padding, padding);
                            cell.assignedUsersContainer.addView(imageView);
                        }else{
                            final int padding = 4;
                            userImage.setPadding(padding, padding, padding, padding);
                            cell.assignedUsersContainer.addView(userImage);
                        }

                    }
                }

                final View finalView = view;
                // Unchecking reopens the task locally through Tasks.reopenTask with its local task
                // id, tid and local list id. Then, 300 ms later on the row view's queue, the host
                // is told through reopenTaskFromInside with the adapter position, the row's own
                // position and both local ids. Checking only hides the create form.
                cell.taskStatus.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        callback.hideCreateForm();

                        if(!isChecked){
                            Tasks task = new Tasks();
                            Log.d("Tasks", "From 6");
                            task.reopenTask(context, list.getLocalTaskId(), list.getTid(), list.getLocalListId());


                            finalView.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    callback.reopenTaskFromInside(position,list.getPosition(),list.getLocalListId(), list.getLocalTaskId());
                                }
                            }, 300);

                        }

                    }
                });
                // The listener is attached before the state is set, so any change of state here
                // fires onCheckedChanged. getIsClosed of 1 checks the box; any other value
                // unchecks it and then clicks it, which toggles it to checked and so takes the
                // listener's isChecked true path.
                if(list.getIsClosed()==1){
                    cell.taskStatus.setChecked(true);

                }else{
                    cell.taskStatus.setChecked(false);
                    cell.taskStatus.performClick();
                }
            }


        }else if(list.isHeader()==3){

            // Create list first hides the host's create form, then opens a dialog built from
            // create_list with an empty, focused input and requests the soft keyboard for it.
            cell.createList.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    callback.hideCreateForm();
                    LayoutInflater li = LayoutInflater.from(context);
                    View promptsView = li.inflate(R.layout.create_list, null);
                    // Building the dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    final EditText editName = (EditText) promptsView.findViewById(R.id.input);


                    alertDialogBuilder.setView(promptsView);
                    alertDialogBuilder.show();
                    ((InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE)).showSoftInput(editName, 0);
                    editName.requestFocus();

                }

            });

        }else{

            // Add task hands this row's local list id and name to the host through createTask.
            cell.createTaskPerList.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    callback.createTask(list.getLocalListId(),list.getName());

                }

            });

            cell.showCompleted.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                }

            });
        }


        // Tapping a row opens TaskDetails only for task rows (type 2), passing the local task id
        // as taskId and the row's tid as tid; taps on the other row types do nothing.
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(list.isHeader()==2){
                    Intent intent = new Intent(context, TaskDetails.class);
                    intent.putExtra("taskId",list.getLocalTaskId());
                    intent.putExtra("tid",list.getTid());
                    context.startActivity(intent);
                }


            }

        });

        return view;
    }

    /**
     * used to update incoming data
     * @param lists
     */
    public void setData(List<TaskRow> lists) {
        // Replaces the backing list and notifies observers so the list view redraws every row.
        this.lists = lists;
        notifyDataSetChanged();
    }

    public void setCallback(TaskRowAdapterCallback callback) {
        // Overrides the callback that the constructor took from the Context.
        this.callback = callback;
    }


    /**
     * Actions the adapter hands to its host; this adapter calls updateThread, hideCreateForm,
     * createTask and reopenTaskFromInside.
     */
    public interface TaskRowAdapterCallback{
        void updateThread();
        void hideCreateForm();
        void createTask(int localListId, String name);
        void completeTask(int status,String shareId, int listId, int tasId);
        void reopenTaskFromInside(int status,String shareId, int listId, int tasId);

    }

    /**
     * Class representing widgets in each list item view
     */
    static class Cell {
        /**
         * View holder for one row, grouped by row type: name and menuOptions for headers, the task
         * fields for items, the two buttons for bottom options and createList for header options.
         * Only the group matching the inflated layout is assigned.
         */
        public TextView name;
        public ImageButton menuOptions;

        public TextView taskName;
        public CheckBox taskStatus;
        public TextView dueDateInfo;
        public TextView attachmentInfo;
        public TextView priorityInfo;
        public ImageView taskSyncStatus;
        public FlowLayout assignedUsersContainer;
        public LinearLayout descriptionIndicator;
        public LinearLayout attachmentIndicator;
        public LinearLayout commentsIndicator;
        public LinearLayout priorityIndicator;
        public LinearLayout dueDateIndicator;
        public TextView descriptionIcon;
        public TextView attachmentIcon;
        public TextView commentIcon;
        public TextView priorityIcon;
        public TextView dueDateIcon;
        public TextView commentsCount;


        public Button createTaskPerList;
        public Button showCompleted;

        public Button createList;



    }

}
