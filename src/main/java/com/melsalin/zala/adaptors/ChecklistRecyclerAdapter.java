/*
 * Binds a thread's checklist to an expandable, draggable RecyclerView from one shared list of
 * (group, children) pairs, which the fragment owns and changes. Binding reads that list by
 * position. User actions (hiding lists, adding, completing and moving tasks, deleting lists) are
 * passed to the EventListener, which updates the data and the screen. List create, rename and
 * delete, and saved filters, are written to the local store here, and the listener is told
 * afterwards. setEventListener must be called before any row binds, because binding and click code
 * call the listener without a null check. selectedUsers is shared by the filter dialog, its user
 * picker and selectedUser.
 */
package com.melsalin.zala.adaptors;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.GroupPositionItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.ExpandableItemIndicator;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.ListsReorder;
import com.melsalin.zala.ui.TaskDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONObject;

/**
 * The checklist of a thread as an expandable list: each group is one list, its children are the
 * list's open tasks. Group types are the ones ChecklistFragment builds: 0 the options row on top
 * (new list, filters), 1 a list, 2 the "no lists" message and 3 the first-load message. A
 * pinned list is a hidden one: tapping its header shows or hides its tasks through the listener,
 * which keeps the hidden lists. Tasks are dragged between and inside lists after a long press.
 */
public class ChecklistRecyclerAdapter extends AbstractExpandableItemAdapter<ChecklistRecyclerAdapter.GroupViewHolder, ChecklistRecyclerAdapter.TaskViewHolder>
        implements ExpandableDraggableItemAdapter<ChecklistRecyclerAdapter.GroupViewHolder, ChecklistRecyclerAdapter.TaskViewHolder> {
    private static final String TAG = ChecklistRecyclerAdapter.class.getSimpleName();
    /**
     * These values are also the group view types. onCreateGroupViewHolder chooses a layout for
     * each one, and any value other than 0, 1 and 3 gets the no-data layout.
     */
    private static final int GROUP_OPTIONS = 0, GROUP_LIST = 1, GROUP_NO_LISTS = 2, GROUP_LOADING = 3;

    private Context context;
    private RecyclerViewExpandableItemManager expandableItemManager;
    /**
     * Each pair holds a group and its children. Counts, ids and bindings all read this list by
     * position, so after a change the adapter must be notified before the next layout.
     */
    private List<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>> data;
    private int threadId;
    private int whichFlag = 1;
    /**
     * Called with no null check from binding, clicks and drags, so it must be set before the first
     * bind.
     */
    private EventListener eventListener;
    /**
     * Users picked in the filter dialog. UserSelectAdapter reports each toggle to the hosting
     * activity, which hands it back through selectedUser.
     */
    private Map<Integer, Integer> selectedUsers = new HashMap<>();
    /**
     * Draws the letter avatars for assigned users who have no picture.
     */
    LetterTileProvider tileProvider;
    /**
     * Width and height, in pixels, of each letter tile bitmap.
     */
    int tileSize;
    /**
     * Reads and writes the filters column. Both sides use this same Gson form of a JSONObject.
     */
    Gson gson = new Gson();

    /*
      * Callback & communication between adapter and the checklist fragment
    */
    public interface EventListener {
        /**
         * Called with the tapped task row and its child's pinned flag, just before TaskDetails
         * opens.
         */
        void onItemViewClicked(View v, boolean pinned);
        void onGroupItemRemoved(int groupPosition);
        void onGroupItemPinned(int groupPosition);
        void checkInviteFlag();
        /**
         * groupPosition comes from groupPositionOf, so it can be RecyclerView.NO_POSITION (-1)
         * while the header is not laid out.
         */
        void createTask(int listId, String task, int groupPosition);
        /**
         * This adapter passes 1 after creating a list and 0 after renaming or deleting one.
         */
        void updateThread(int from);
        boolean showExtraButtons();
        /**
         * Called with the header's current group position and the list's local id when a shown
         * list is tapped.
         */
        void hideListTasks(int groupPosition, int listId);
        void hideKeyboard();
        void updateFilters();
        /**
         * Called with the header's current group position and the list's local id when a hidden
         * (pinned) list is tapped.
         */
        void showListTasks(int groupPosition, int listId);
        /**
         * Receives the positions exactly as the drag manager reports them in onMoveChildItem.
         */
        void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);
        void sortItemsBy(int which);
        void onChildItemPinned(int groupPosition, int childPosition);
        void onChildItemRemoved(int groupPosition, int childPosition);
        /**
         * Receives the group and child positions taken when the box was ticked, and is called 300
         * ms later.
         */
        void completeTask(int groupPosition, int childPosition);
        void showKeyboard(EditText editText);
        /**
         * Nearly every header, task and menu action calls this first.
         */
        void hideCreateForm();
    }

    /**
     * The data is held by reference: the fragment moves and removes items in the same list.
     */
    public ChecklistRecyclerAdapter(Context context, RecyclerViewExpandableItemManager expandableItemManager, List<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>> data, int threadId) {
        this.context = context;
        this.expandableItemManager = expandableItemManager;
        this.data = data;
        this.threadId = threadId;

        Resources res = context.getResources();
        // Letter tiles are drawn at this fixed pixel size. The avatar views are sized separately
        // in bindAssignedUsers.
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        // 10 dp converted to pixels for this screen's density, then passed to the tile provider.
        float radius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, radius, true);

        // The drag-and-drop and expandable managers both need stable ids.
        setHasStableIds(true);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setWhichFlag(int whichFlag) {
        this.whichFlag = whichFlag;
    }

    /**
     * Swaps the reference and redraws every row. From here on, the adapter no longer reads the old
     * list.
     */
    public void updateData(List<Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>>> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * A user toggled in the filter dialog: 1 adds the user, anything else removes it.
     */
    public void selectedUser(int userId, String name, int selected) {
        // The key and the value are both the id, so the map works as a set. The Apply button in
        // showFilterDialog reads only its keys.
        if (selected == 1) {
            selectedUsers.put(userId, userId);
        } else {
            selectedUsers.remove(userId);
        }
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getChildCount(int groupPosition) {
        // Counts the children currently held for this group.
        return data.get(groupPosition).second.size();
    }

    /**
     * Lists are keyed by their local id (1 and up); the other rows get a negative id per type so
     * that no two groups share one.
     */
    @Override
    public long getGroupId(int groupPosition) {
        AbstractExpandableDataProvider.GroupData group = data.get(groupPosition).first;
        // Examples: a list with local id 7 gets 7, the options row (type 0) gets -1, the no-lists
        // row (type 2) gets -3 and the loading row (type 3) gets -4.
        return group.getType() == GROUP_LIST ? group.getGroupId() : -(group.getType() + 1);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Stable ids are on, so each child id must stay the same for its task and differ from its
        // siblings' ids.
        return data.get(groupPosition).second.get(childPosition).getChildId();
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // The group's type is its view type, so a holder is only reused for a group of the same
        // type.
        return data.get(groupPosition).first.getType();
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Every task row uses the same list_item layout.
        return 0;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == GROUP_OPTIONS) {
            layout = R.layout.checklist_options;
        } else if (viewType == GROUP_LIST) {
            layout = R.layout.checklist_group_item;
        } else if (viewType == GROUP_LOADING) {
            layout = R.layout.checklist_loading;
        } else {
            // Type 2 and any unknown type get this layout.
            layout = R.layout.no_tasks_data;
        }
        return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public TaskViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new TaskViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(final GroupViewHolder holder, int groupPosition, int viewType) {
        // Type 2 and type 3 rows get no binding; their layouts are static.
        if (viewType == GROUP_OPTIONS) {
            bindOptions(holder);
        } else if (viewType == GROUP_LIST) {
            bindList(holder, data.get(groupPosition));
        }
    }

    private void bindOptions(GroupViewHolder holder) {
        // Passing null puts the name dialog into create mode.
        holder.createList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.hideCreateForm();
                showListNameDialog(null);
            }
        });

        // Filtering only shows once the thread has lists; filters are read for developer accounts
        // only. Sorting is in the conversation's menu.
        boolean extraButtons = eventListener.showExtraButtons();
        // Checked again on every bind, so the button follows showExtraButtons and the developer
        // flag each time the options row is redrawn.
        holder.filterItems.setVisibility(extraButtons && CommonHelper.checkIfDeveloper(context) ? View.VISIBLE : View.GONE);
        holder.filterItems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
    }

    private void bindList(final GroupViewHolder holder, Pair<AbstractExpandableDataProvider.GroupData, List<AbstractExpandableDataProvider.ChildData>> group) {
        final MyLists list = group.first.getListData();
        // A pinned group is a hidden list. This flag, read at bind time, only chooses the header
        // label.
        final boolean hidden = group.first.isPinned();

        holder.listName.setText(list.getName());
        // Shows the number of children held for the group in the data.
        holder.noOfTasks.setText(group.second.size() + "");
        holder.hideAndShowTasks.setText(hidden ? R.string.checklist_show_list : R.string.checklist_hide_list);
        // The completed-tasks button only shows when the list reports more than zero closed tasks.
        holder.showCompleted.setVisibility(list.getClosed() > 0 ? View.VISIBLE : View.GONE);

        int expandState = holder.getExpandStateFlags();
        // The indicator changes only when the manager marks the state as updated. It animates only
        // when the expanded state changed, so an ordinary rebind does not replay the animation.
        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            boolean isExpanded = (expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0;
            boolean animate = (expandState & ExpandableItemConstants.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0;
            holder.indicator.setExpandedState(isExpanded, animate);
        }

        // A tap on the header hides the list's tasks, or shows them again when hidden; the
        // listener collapses or expands the group and remembers the choice.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind, because groups can shift
                // between bind and tap.
                int groupPosition = groupPositionOf(holder);
                if (groupPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                eventListener.hideCreateForm();
                // The pinned flag is read again from the data here instead of using the bind-time
                // value, so repeated taps toggle from the current state.
                if (data.get(groupPosition).first.isPinned()) {
                    eventListener.showListTasks(groupPosition, list.getLocalid());
                } else {
                    eventListener.hideListTasks(groupPosition, list.getLocalid());
                }
            }
        });
        holder.hideAndShowTasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same show/hide code as a tap on the header.
                holder.itemView.performClick();
            }
        });
        holder.addTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position can be NO_POSITION, and it is passed to the listener as it is.
                eventListener.createTask(list.getLocalid(), list.getName(), groupPositionOf(holder));
            }
        });
        holder.showCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCompletedTasks(list);
            }
        });
        holder.menuOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.hideCreateForm();
                // The popup is anchored to the header's own menu button.
                PopupMenu popup = new PopupMenu(context, holder.menuOptions);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.action_create_item) {
                            eventListener.createTask(list.getLocalid(), list.getName(), groupPositionOf(holder));
                        } else if (item.getItemId() == R.id.action_show_completed) {
                            openCompletedTasks(list);
                        } else if (item.getItemId() == R.id.action_edit_list_name) {
                            showListNameDialog(list);
                        } else if (item.getItemId() == R.id.action_reorder_list) {
                            // The reorder screen receives the thread id under the "tid" extra.
                            Intent intent = new Intent(context, ListsReorder.class);
                            intent.putExtra("tid", threadId);
                            context.startActivity(intent);
                        } else if (item.getItemId() == R.id.action_delete_list) {
                            // The position is read when the menu item is picked and used only
                            // after the user confirms the delete.
                            confirmDeleteList(list, groupPositionOf(holder));
                        }
                        return true;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // The keyboard is hidden whenever the popup closes, whether or not an item
                        // was picked.
                        eventListener.hideKeyboard();
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public void onBindChildViewHolder(final TaskViewHolder holder, int groupPosition, int childPosition, int viewType) {
        // The child is looked up by position on each bind. The click and tick listeners below
        // capture this child and its task.
        final AbstractExpandableDataProvider.ChildData child = data.get(groupPosition).second.get(childPosition);
        final Tasks task = child.getTaskData();

        holder.taskName.setText(task.getName());

        if (task.getAttachments() > 0) {
            // When the count is zero, the whole indicator is hidden and this text is left as it
            // was.
            holder.attachmentInfo.setText(task.getAttachments() + "");
            holder.attachmentIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.attachmentIndicator.setVisibility(View.GONE);
        }

        if (task.getDue() > 0) {
            // A due value of zero or less means the task has no due date.
            holder.dueDateInfo.setText(CommonHelper.formatDueDate(task.getDue()));
            holder.dueDateIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.dueDateIndicator.setVisibility(View.GONE);
        }

        // Status 0, 5 and 6 are synced; anything else is still waiting in the queue.
        if (task.getStatus() == 0 || task.getStatus() == 5 || task.getStatus() == 6) {
            holder.taskSyncStatus.setVisibility(View.GONE);
        } else {
            holder.taskSyncStatus.setVisibility(View.VISIBLE);
            holder.taskSyncStatus.setImageResource(R.drawable.ic_hourglass_empty_black_8dp);
        }

        // priority: 1 low, 3 high, 4 urgent; normal shows nothing
        int priorityColor = 0;
        // Any other priority, such as 2 (normal), leaves priorityColor at 0, so the indicator is
        // hidden. Example: priority 2 goes to color 0, then to GONE.
        if (task.getPriority() == 1) {
            holder.priorityInfo.setText("Low");
            priorityColor = R.color.task_priority_low;
        } else if (task.getPriority() == 3) {
            holder.priorityInfo.setText("High");
            priorityColor = R.color.task_priority_high;
        } else if (task.getPriority() == 4) {
            holder.priorityInfo.setText("Urgent");
            priorityColor = R.color.task_priority_urgent;
        }
        if (priorityColor != 0) {
            holder.priorityInfo.setTextColor(context.getResources().getColor(priorityColor));
            holder.priorityIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.priorityIndicator.setVisibility(View.GONE);
        }

        // A description that is only whitespace counts as empty.
        if (task.getDescription() != null && !task.getDescription().trim().matches("")) {
            holder.descriptionIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionIndicator.setVisibility(View.GONE);
        }

        if (task.getComments() > 0) {
            holder.commentsCount.setText(task.getComments() + "");
            holder.commentsIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.commentsIndicator.setVisibility(View.GONE);
        }

        // Called on every bind, because the holder can still show avatars from the task it showed
        // before.
        bindAssignedUsers(holder.assignedUsersContainer, task.getAssignedUsers());

        // The row being dragged is highlighted.
        if ((holder.getDragStateFlags() & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
            holder.itemView.setBackgroundColor(Color.LTGRAY);
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }

        // The old listener goes before setChecked, so binding never completes a task.
        holder.taskStatus.setOnCheckedChangeListener(null);
        // The box is ticked only when isClosed is exactly 1.
        holder.taskStatus.setChecked(task.getIsClosed() == 1);
        holder.taskStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                eventListener.hideCreateForm();
                if (checked) {
                    // If the row has already left the layout, the tick does nothing and the task
                    // is not completed.
                    final int flatPosition = holder.getAdapterPosition();
                    if (flatPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Log.d(TAG, "CHECKED => " + task.getLocalid() + " || NAME :- " + task.getName());
                    // The completion is stored straight away. Only removing the row from the list
                    // waits.
                    new Tasks().completeTask(context, task.getLocalid(), threadId);

                    // The row goes after a short delay, so the tick is seen first.
                    final long expandablePosition = expandableItemManager.getExpandablePosition(flatPosition);
                    // The delayed call is posted on this row's view.
                    holder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            eventListener.completeTask(RecyclerViewExpandableItemManager.getPackedPositionGroup(expandablePosition),
                                    RecyclerViewExpandableItemManager.getPackedPositionChild(expandablePosition));
                        }
                    }, 300);
                }
            }
        });

        // The listener is told first. Then TaskDetails opens with the task's local id as "taskId"
        // and the thread id as "tid".
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.hideCreateForm();
                eventListener.onItemViewClicked(v, child.isPinned());
                Intent intent = new Intent(context, TaskDetails.class);
                intent.putExtra("taskId", task.getLocalid());
                intent.putExtra("tid", threadId);
                context.startActivity(intent);
            }
        });
    }

    /**
     * One avatar per assigned user: the photo when there is one, else a letter tile in the user's
     * colour.
     */
    private void bindAssignedUsers(FlowLayout container, List<ThreadUsers> users) {
        // Old avatars are cleared before anything else, so a recycled row never keeps them. A null
        // user list leaves the row with no avatars.
        container.removeAllViews();
        if (users == null) {
            return;
        }
        // Each avatar view is 40 sp square, converted to pixels. The tile bitmap inside it stays
        // tileSize.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, context.getResources().getDisplayMetrics());
        for (ThreadUsers user : users) {
            View avatar;
            // An empty picture string is treated like null and falls back to a letter tile.
            if (user.getPicture() != null && !user.getPicture().matches("")) {
                SimpleDraweeView picture = new SimpleDraweeView(context);
                picture.setImageURI(Uri.parse(user.getPicture()));
                avatar = picture;
            } else {
                ImageView letterView = new ImageView(context);
                Bitmap letter;
                // The stored colour has no '#', so one is added before it goes to the tile
                // provider. A null or empty colour uses the provider's default form.
                if (user.getColor() != null && !user.getColor().matches("")) {
                    letter = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize, "#" + user.getColor());
                } else {
                    letter = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize);
                }
                letterView.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
                avatar = letterView;
            }
            avatar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // Each avatar gets 4 px of padding on every side.
            avatar.setPadding(4, 4, 4, 4);
            container.addView(avatar);
        }
    }

    /**
     * Hiding and showing lists goes through the listener, so the manager never toggles a group
     * by itself.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(GroupViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return false;
    }

    @Override
    public boolean onCheckGroupCanStartDrag(GroupViewHolder holder, int groupPosition, int x, int y) {
        // Groups can never be dragged; only task rows move.
        return false;
    }

    @Override
    public boolean onCheckChildCanStartDrag(TaskViewHolder holder, int groupPosition, int childPosition, int x, int y) {
        // Only tasks inside a list group can start a drag, which is set up to begin after a long
        // press.
        return data.get(groupPosition).first.getType() == GROUP_LIST;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(GroupViewHolder holder, int groupPosition) {
        return null;
    }

    /**
     * Tasks move among the lists only, never into the options row at group 0.
     */
    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(TaskViewHolder holder, int groupPosition, int childPosition) {
        // Example: the options row plus three lists gives a count of 4, so tasks can move between
        // groups 1 and 3.
        return new GroupPositionItemDraggableRange(1, getGroupCount() - 1);
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPosition, int dropGroupPosition) {
        // Groups never accept drops, since group dragging is off.
        return false;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPosition, int draggingChildPosition, int dropGroupPosition, int dropChildPosition) {
        // A task can only drop into a list group, so the no-lists and loading rows refuse it.
        return data.get(dropGroupPosition).first.getType() == GROUP_LIST;
    }

    /**
     * Empty because group dragging is never enabled.
     */
    @Override
    public void onMoveGroupItem(int fromGroupPosition, int toGroupPosition) {
    }

    /**
     * The listener moves the task in the shared data, stores the new positions and queues the
     * reorder.
     */
    @Override
    public void onMoveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        eventListener.moveChildItem(fromGroupPosition, fromChildPosition, toGroupPosition, toChildPosition);
    }

    @Override
    public void onGroupDragStarted(int groupPosition) {
    }

    @Override
    public void onChildDragStarted(int groupPosition, int childPosition) {
        // A full redraw lets the dragged row take the grey highlight from its new drag flags.
        eventListener.hideCreateForm();
        notifyDataSetChanged();
    }

    @Override
    public void onGroupDragFinished(int fromGroupPosition, int toGroupPosition, boolean result) {
    }

    /**
     * Redraws the rows, so the counts of both lists and the highlight follow the drop.
     */
    @Override
    public void onChildDragFinished(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition, boolean result) {
        notifyDataSetChanged();
    }

    /**
     * The group position of a holder, read through the manager since the RecyclerView only knows
     * flat positions; NO_POSITION while the row is not laid out.
     */
    private int groupPositionOf(RecyclerView.ViewHolder holder) {
        int flatPosition = holder.getAdapterPosition();
        if (flatPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        // The packed expandable position holds both group and child; only the group part is
        // returned.
        return RecyclerViewExpandableItemManager.getPackedPositionGroup(expandableItemManager.getExpandablePosition(flatPosition));
    }

    private void openCompletedTasks(MyLists list) {
        Intent intent = new Intent(context, CompletedTasks.class);
        // The completed-tasks screen receives the thread id as "id", while the other screens
        // receive it as "tid".
        intent.putExtra("id", threadId);
        intent.putExtra("name", list.getName());
        intent.putExtra("listId", list.getLocalid());
        context.startActivity(intent);
    }

    /**
     * Creates a list when list is null, else renames it; an empty name keeps the dialog open.
     */
    private void showListNameDialog(final MyLists list) {
        // Create mode and rename mode inflate different layouts. Both must contain an EditText
        // with the id input.
        View promptsView = LayoutInflater.from(context).inflate(list == null ? R.layout.create_list : R.layout.update_list, null);
        final EditText input = (EditText) promptsView.findViewById(R.id.input);
        if (list != null) {
            input.setText(list.getName());
            // Rename mode starts with the current name filled in and the cursor at its end.
            input.setSelection(list.getName().length());
        }

        // Auto-dismiss is off, so the dialog stays open after an invalid name. Every button path
        // below closes it explicitly.
        new MaterialDialog.Builder(context)
                .title(list == null ? "What do you want to call this list?" : "Update List")
                .titleColor(context.getResources().getColor(R.color.colorPrimary))
                .customView(promptsView, true)
                .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                .positiveText(list == null ? "CREATE" : "Update")
                .negativeText("Cancel")
                .negativeColor(context.getResources().getColor(android.R.color.black))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String listName = input.getText().toString();
                        // A name that is empty or only whitespace only shows a toast, and the
                        // dialog stays open.
                        if (listName.trim().matches("")) {
                            Toast.makeText(context, context.getString(R.string.no_list_name_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (list == null) {
                            // Create mode stores the new list, asks the listener to check its
                            // invite flag and refreshes with flag 1.
                            new MyLists().createList(context, listName, threadId);
                            eventListener.checkInviteFlag();
                            eventListener.hideKeyboard();
                            eventListener.updateThread(1);
                        } else {
                            // Rename mode updates the name by the list's local id and refreshes
                            // with flag 0.
                            new MyLists().updateList(context, listName, threadId, list.getLocalid());
                            eventListener.hideKeyboard();
                            eventListener.updateThread(0);
                        }
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        eventListener.hideKeyboard();
                        dialog.dismiss();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Called when the dialog is cancelled, for example with the back key,
                        // since no button runs in that case.
                        eventListener.hideKeyboard();
                    }
                })
                .showListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The keyboard is requested once the dialog is shown, so the input field
                        // is ready for typing.
                        eventListener.showKeyboard(input);
                    }
                })
                .show();
    }

    private void confirmDeleteList(final MyLists list, final int groupPosition) {
        new AlertDialog.Builder(context)
                .setTitle("Delete List")
                .setMessage("Are you sure you want to delete this List: " + list.getName())
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is deleted from the store first. Then the listener removes the
                        // group from the shared data, and then the thread is refreshed.
                        new MyLists().deleteList(context, list.getLocalid());
                        eventListener.onGroupItemRemoved(groupPosition);
                        eventListener.updateThread(0);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shows the thread's stored filters and saves the choice in the form ChecklistFragment reads:
     * "priority" and "users" as ids joined by "_", in the thread's filters column.
     */
    private void showFilterDialog() {
        // The store is set up before the thread and its users are read.
        Database.initiate(context);
        List<String> priorities = new ArrayList<>();
        List<String> users = new ArrayList<>();
        MyThreads thread = Database.getThreadInfo(threadId);
        // With no thread, or with null or empty filters, the dialog opens with nothing ticked.
        if (thread != null && thread.getFilters() != null && !thread.getFilters().equals("")) {
            try {
                JSONObject filters = gson.fromJson(thread.getFilters(), JSONObject.class);
                // A missing key gives "" and splits to [""]. That empty entry matches no priority
                // box and is skipped for users. Example: "1_3" becomes ["1","3"], which ticks Low
                // and High.
                for (String id : filters.optString("priority").split("_")) {
                    priorities.add(id.trim());
                }
                for (String id : filters.optString("users").split("_")) {
                    users.add(id.trim());
                }
            } catch (Exception e) {
                // If the stored filters cannot be read, the dialog still opens with whatever was
                // parsed before the error.
                e.printStackTrace();
            }
        }

        View filterView = LayoutInflater.from(context).inflate(R.layout.checklist_filters, null);
        // The box order gives ids 1 to 4 by index + 1, matching the priority values that
        // onBindChildViewHolder reads: 1 low, 2 normal, 3 high, 4 urgent.
        final CheckBox[] priorityBoxes = new CheckBox[]{
                (CheckBox) filterView.findViewById(R.id.filterLow),
                (CheckBox) filterView.findViewById(R.id.filterNormal),
                (CheckBox) filterView.findViewById(R.id.filterHigh),
                (CheckBox) filterView.findViewById(R.id.filterUrgent)
        };
        for (int i = 0; i < priorityBoxes.length; i++) {
            // Box i is ticked when the stored priorities contain the id i + 1.
            priorityBoxes[i].setChecked(priorities.contains((i + 1) + ""));
        }

        // A new map is built each time the dialog opens, from the stored users only, so toggles
        // that were never applied are dropped. The picker and selectedUser both use this new map.
        selectedUsers = new HashMap<>();
        for (String id : users) {
            if (!id.equals("")) {
                selectedUsers.put(Integer.parseInt(id), Integer.parseInt(id));
            }
        }
        // The user picker reports to the hosting activity, which must take its callbacks.
        Map<Integer, ThreadUsers> threadUsers = Database.getThreadUsers(threadId, 0);
        // The user list is filled only when the thread has users and the host context takes the
        // picker's callbacks. Otherwise it stays empty.
        if (threadUsers != null && context instanceof UserSelectAdapter.UserAdapterCallback) {
            ((ListView) filterView.findViewById(R.id.filterUsers)).setAdapter(
                    new UserSelectAdapter(context, new ArrayList<>(threadUsers.values()), selectedUsers));
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.checklist_filter)
                .setView(filterView)
                .setPositiveButton("Apply", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Apply saves the ids of the ticked boxes together with the keys in
                        // selectedUsers at the moment it is pressed.
                        List<Integer> priorityIds = new ArrayList<>();
                        for (int i = 0; i < priorityBoxes.length; i++) {
                            if (priorityBoxes[i].isChecked()) {
                                priorityIds.add(i + 1);
                            }
                        }
                        saveFilters(priorityIds, new ArrayList<>(selectedUsers.keySet()));
                    }
                })
                .setNeutralButton("Clear", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clear saves two empty lists, which saveFilters stores as an empty
                        // string.
                        saveFilters(new ArrayList<Integer>(), new ArrayList<Integer>());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Stored as Gson's form of a JSONObject, as the sync stores the server's filters.
     */
    private void saveFilters(List<Integer> priorityIds, List<Integer> userIds) {
        ContentValues values = new ContentValues();
        // With no priorities and no users, the column is set to "", which showFilterDialog treats
        // as having no filters.
        if (priorityIds.size() == 0 && userIds.size() == 0) {
            values.put("filters", "");
        } else {
            JSONObject filters = new JSONObject();
            try {
                // Each list is written with "_" as the separator that showFilterDialog splits on.
                // Example: [1, 3] is written for the split to read back as 1 and 3.
                filters.put("priority", CommonHelper.implodeIntList(priorityIds, "_"));
                filters.put("users", CommonHelper.implodeIntList(userIds, "_"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            values.put("filters", gson.toJson(filters, JSONObject.class));
        }
        Database.initiate(context);
        // The row is chosen by the thread's integer id, built straight into the where clause.
        Database.exeUpdateQuery("threads", values, "id = " + threadId);
        // After the column is written, the listener is told to reload with the new filters.
        eventListener.updateFilters();
    }

    /**
     * Base of both holders: the drag manager keeps drag flags on it, the expandable manager
     * expand flags.
     */
    public static abstract class BaseViewHolder extends AbstractDraggableItemViewHolder implements ExpandableItemViewHolder {
        /**
         * Set only by the expandable manager, and read in bindList to update the indicator.
         */
        private int expandStateFlags;

        public BaseViewHolder(View v) {
            super(v);
        }

        @Override
        public int getExpandStateFlags() {
            return expandStateFlags;
        }

        @Override
        public void setExpandStateFlags(int flags) {
            expandStateFlags = flags;
        }
    }

    /**
     * One holder for every group type; views absent from a type's layout stay null.
     */
    public static class GroupViewHolder extends BaseViewHolder {
        /**
         * Null in every layout except the list header. Only bindList uses it.
         */
        ExpandableItemIndicator indicator;
        TextView listName;
        TextView noOfTasks;
        TextView hideAndShowTasks;
        ImageButton menuOptions;
        Button addTask;
        Button showCompleted;
        /**
         * Found only in the options layout. Only bindOptions uses it.
         */
        Button createList;
        Button filterItems;

        public GroupViewHolder(View v) {
            super(v);
            indicator = (ExpandableItemIndicator) v.findViewById(R.id.indicator);
            listName = (TextView) v.findViewById(R.id.listName);
            noOfTasks = (TextView) v.findViewById(R.id.noOfTasks);
            hideAndShowTasks = (TextView) v.findViewById(R.id.hideAndShowTasks);
            menuOptions = (ImageButton) v.findViewById(R.id.moreOptions);
            addTask = (Button) v.findViewById(R.id.addTask);
            showCompleted = (Button) v.findViewById(R.id.showCompleted);
            createList = (Button) v.findViewById(R.id.createList);
            filterItems = (Button) v.findViewById(R.id.filterItems);
        }
    }

    /**
     * Holds one task row. All views are found once when the holder is created, so binding does no
     * lookups.
     */
    public static class TaskViewHolder extends BaseViewHolder {
        CheckBox taskStatus;
        TextView taskName;
        TextView attachmentInfo;
        TextView dueDateInfo;
        TextView priorityInfo;
        TextView commentsCount;
        ImageView taskSyncStatus;
        FlowLayout assignedUsersContainer;
        LinearLayout descriptionIndicator;
        LinearLayout attachmentIndicator;
        LinearLayout commentsIndicator;
        LinearLayout priorityIndicator;
        LinearLayout dueDateIndicator;

        public TaskViewHolder(View v) {
            super(v);
            taskStatus = (CheckBox) v.findViewById(R.id.taskStatus);
            taskName = (TextView) v.findViewById(R.id.taskName);
            attachmentInfo = (TextView) v.findViewById(R.id.attachmentInfo);
            dueDateInfo = (TextView) v.findViewById(R.id.dueDateInfo);
            // The priority label; its text and colour are set only for priorities 1, 3 and 4.
            priorityInfo = (TextView) v.findViewById(R.id.priority);
            commentsCount = (TextView) v.findViewById(R.id.comments_count);
            taskSyncStatus = (ImageView) v.findViewById(R.id.taskSyncStatus);
            // Emptied and filled again with avatars on each bind by bindAssignedUsers.
            assignedUsersContainer = (FlowLayout) v.findViewById(R.id.assigned_users_container);
            descriptionIndicator = (LinearLayout) v.findViewById(R.id.description_indicator);
            attachmentIndicator = (LinearLayout) v.findViewById(R.id.attachment_indicator);
            commentsIndicator = (LinearLayout) v.findViewById(R.id.comments_indicator);
            priorityIndicator = (LinearLayout) v.findViewById(R.id.priority_indicator);
            dueDateIndicator = (LinearLayout) v.findViewById(R.id.due_date_indicator);
        }
    }
}
