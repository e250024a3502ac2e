/*
 * Backs a RecyclerView of search results in which each row is a JSONObject, drawn either as a task
 * card or, when its "viewType" is 0, as a loading row. When the last row is bound and more data is
 * expected, onBindViewHolder calls the registered OnLoadMoreListener once and sets isLoading,
 * which blocks further calls until the caller reports back through updateFlags.
 * SearchViewHolder.bindTask fills a task card from the row's JSON: name, attachment count, due
 * date, priority label, description marker and circular avatars of assigned users. Tapping a task
 * card opens TaskDetails with either a local or a live task id.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.ui.TaskDetails;

import java.util.ArrayList;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistSearchAdapter extends RecyclerView.Adapter<ChecklistSearchAdapter.SearchViewHolder> {

    /**
     * Name of the private preferences file from which the constructor reads the "UID" entry.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";

    private static final String TAG = ChecklistSearchAdapter.class.getSimpleName();

    private Context context;

    Resources res;

    /**
     * One JSON object per row. The constructor and update() keep the caller's list reference
     * rather than copying it, so later changes the caller makes to that list show up here.
     */
    ArrayList<JSONObject> searchItems = new ArrayList<JSONObject>();

    OnLoadMoreListener loadMoreListener;

    /**
     * isLoading becomes true when a load-more request is fired and is cleared only by updateFlags;
     * once isMoreDataAvailable is false, no further requests are fired.
     */
    boolean isLoading = false, isMoreDataAvailable = true;

    int currentUserId = 0;

    ZDBHelper dbHelper = new ZDBHelper();

    Typeface fontAwesomeFont;

    boolean onBind = false;

    SharedPreferences sharedPreferences;

    /**
     * Pixel width and height of letter tiles, taken from a dimension resource so it follows screen
     * density.
     */
    int tileSize;

    LetterTileProvider tileProvider;

    Gson gson = new Gson();

    public ChecklistSearchAdapter(Context context, ArrayList<JSONObject> searchItems) {

        this.context = context;

        this.searchItems = searchItems;

        // Database is initiated before any row is bound, since the click handler queries it for
        // local task ids.
        Database.initiate(this.context);

        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);

        float radius = CommonHelper.convertDpToPixel(context, 10);

        tileProvider = new LetterTileProvider(this.context, radius, true);

        this.sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // With no stored "UID" the default "0" gives 0; a stored value that is not an integer
        // makes parseInt throw, and the constructor fails.
        this.currentUserId = Integer.parseInt(this.sharedPreferences.getString("UID", "0"));

        // The icon font is loaded once here and reused by every holder, because each icon is a
        // TextView drawn with this typeface.
        this.fontAwesomeFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");

    }

    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;

        // getItemViewType only yields 1 or 0, so 1 inflates the task card and 0 falls through to
        // the loading layout.
        if (viewType == 1) {

            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.task_search_item, parent, false);

        } else {

            LayoutInflater mInflater = LayoutInflater.from(this.context);

            itemView = mInflater.inflate(R.layout.loading_layout, null);

        }

        SearchViewHolder viewHolder = new SearchViewHolder(itemView);

        return viewHolder;
    }

    /**
     * Returns 0 only when "viewType" exists, is not null and reads as the integer 0. A missing
     * key, a null value or another number gives 1. A value getInt cannot convert, such as "abc",
     * throws, is caught, and also gives 1.
     */
    @Override
    public int getItemViewType(int position) {

        JSONObject rowObj = searchItems.get(position);

        int isTask = 1;

        try {
            if (!rowObj.isNull("viewType")) {
                if (rowObj.getInt("viewType") == 0) {
                    isTask = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isTask;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {

        // Fires when the last position is bound. With 20 rows, position 19 satisfies 19 >= 19. If
        // no listener is set, isLoading stays false, so the check runs again on the next bind of
        // that row.
        if (position >= getItemCount() - 1 && isMoreDataAvailable && !isLoading) {

            if (loadMoreListener != null) {

                isLoading = true;

                loadMoreListener.onLoadMore();

            }
        }

        final JSONObject rowObj = (JSONObject) searchItems.get(position);

        // onBind is true only while bindTask runs for this row.
        onBind = true;

        holder.bindTask(rowObj, position);

        onBind = false;

        // Properties to distinguish the loader layout.

        int isTask = 1;

        try {
            if (!rowObj.isNull("viewType")) {
                if (rowObj.getInt("viewType") == 0) {
                    isTask = 0;
                }
            }
        } catch (Exception e) {
            isTask = 1;
        }

        // Only task rows get a click listener; loading rows use a separate view type, so they
        // never reuse a task card's holder.
        if (isTask == 1) {

            // Set click listener on each task
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, gson.toJson(rowObj));
                    try {
                        // "id" and "tid" are stored as strings and parsed. A non-numeric value
                        // throws, the catch below swallows it, and no screen is opened.
                        int taskId = Integer.parseInt(rowObj.getString("id"));
                        Intent mIntent = new Intent(context, TaskDetails.class);
                        mIntent.putExtra("tid", Integer.parseInt(rowObj.getString("tid")));
                        Database.initiate(context);
                        // The code treats a result of 0 as meaning there is no local record. In
                        // that case the server id is passed with isLive 1; otherwise the local id
                        // is passed with isLive 0.
                        int localTaskId = Database.getLocalTaskId(taskId);
                        if (localTaskId == 0) {
                            mIntent.putExtra("taskId", taskId);
                            mIntent.putExtra("isLive", 1);
                        } else {
                            mIntent.putExtra("taskId", localTaskId);
                            mIntent.putExtra("isLive", 0);
                        }
                        context.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        // End click listener on each task
    }

    /**
     * Called by the owner after a load finishes. Clearing isLoading lets the next bind of the last
     * row request again, and passing false stops all further requests.
     */
    public void updateFlags(boolean isMoreDataAvailable) {
        this.isMoreDataAvailable = isMoreDataAvailable;
        this.isLoading = false;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {

        this.loadMoreListener = loadMoreListener;

    }

    @Override
    public int getItemCount() {
        return searchItems.size();
    }

    /**
     * Only the reference is replaced. No notify call is made here, so the caller must notify the
     * adapter before the RecyclerView redraws.
     */
    public void update(ArrayList<JSONObject> tasks) {
        this.searchItems = tasks;
    }

    /**
     * Implemented by the owner to fetch the next page. It is called on the binding thread from
     * onBindViewHolder.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Looks up child views once per inflated layout. For the loading layout these ids may not
     * exist, so the fields can be null, but bindTask reads them only for task rows.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {

        TextView taskName, attachmentInfo, dueDateInfo, priorityInfo;

        FlowLayout assignedUsersContainer;

        public LinearLayout descriptionIndicator;

        public LinearLayout attachmentIndicator;

        public LinearLayout commentsIndicator;

        public LinearLayout priorityIndicator;

        public LinearLayout dueDateIndicator;

        FlowLayout extraContainer;

        public TextView descriptionIcon;

        public TextView attachmentIcon;

        public TextView commentIcon;

        public TextView priorityIcon;

        public TextView dueDateIcon;

        public TextView commentsCount;

        public SearchViewHolder(View itemView) {

            super(itemView);

            taskName = (TextView) itemView.findViewById(R.id.taskName);

            attachmentInfo = (TextView) itemView.findViewById(R.id.attachmentInfo);

            dueDateInfo = (TextView) itemView.findViewById(R.id.dueDateInfo);

            assignedUsersContainer = (FlowLayout) itemView.findViewById(R.id.assigned_users_container);

            extraContainer = (FlowLayout) itemView.findViewById(R.id.extraContainer);

            priorityInfo = (TextView) itemView.findViewById(R.id.priority);

            descriptionIndicator = (LinearLayout) itemView.findViewById(R.id.description_indicator);

            attachmentIndicator = (LinearLayout) itemView.findViewById(R.id.attachment_indicator);

            commentsIndicator = (LinearLayout) itemView.findViewById(R.id.comments_indicator);

            priorityIndicator = (LinearLayout) itemView.findViewById(R.id.priority_indicator);

            dueDateIndicator = (LinearLayout) itemView.findViewById(R.id.due_date_indicator);
            
            descriptionIcon = (TextView) itemView.findViewById(R.id.description_icon);

            attachmentIcon = (TextView) itemView.findViewById(R.id.attachment_icon);

            commentIcon = (TextView) itemView.findViewById(R.id.comment_icon);

            priorityIcon = (TextView) itemView.findViewById(R.id.priority_icon);

            dueDateIcon = (TextView) itemView.findViewById(R.id.due_date_icon);

            commentsCount = (TextView) itemView.findViewById(R.id.comments_count);

        }

        /**
         * Repeats the same viewType test as getItemViewType. All task binding sits in one try
         * block, so an exception at any step skips the remaining steps, and views not yet reached
         * keep what a recycled holder showed before.
         */
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void bindTask(JSONObject rowObj, int position) {

            // Properties to distinguish the loader layout.

            int isTask = 1;

            try {

                if (!rowObj.isNull("viewType")) {

                    if (rowObj.getInt("viewType") == 0) {

                        isTask = 0;

                    } else {

                        isTask = 1;

                    }

                }

            } catch (Exception e) {

                isTask = 1;

            }

            if (isTask == 1) {

                try {

                    final JSONObject jsonObject = rowObj;

                    taskName.setText(jsonObject.getString("name"));

                    JSONObject attachments = jsonObject.getJSONObject("attachments");
                    attachmentIcon.setTypeface(fontAwesomeFont);

                    // A count above 0 is shown as text; 0 or less hides both the count and its
                    // indicator.
                    if (attachments.getInt("count") > 0) {
                        attachmentInfo.setText("" + attachments.getInt("count"));
                        attachmentInfo.setVisibility(View.VISIBLE);
                        attachmentIndicator.setVisibility(View.VISIBLE);
                    } else {
                        attachmentInfo.setVisibility(View.GONE);
                        attachmentIndicator.setVisibility(View.GONE);
                    }

                    dueDateIcon.setTypeface(fontAwesomeFont);

                    // "due" is a numeric string. An empty string or a value of 0 or less hides the
                    // due date, and a positive value is formatted by CommonHelper.formatDueDate. A
                    // non-numeric string throws, which the outer catch handles.
                    if (!jsonObject.getString("due").matches("")) {
                        if (Long.parseLong(jsonObject.getString("due")) > 0) {
                            dueDateInfo.setText(CommonHelper.formatDueDate(Long.parseLong(jsonObject.getString("due"))));
                            dueDateInfo.setVisibility(View.VISIBLE);
                            dueDateIndicator.setVisibility(View.VISIBLE);
                        } else {
                            dueDateInfo.setVisibility(View.GONE);
                            dueDateIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        dueDateInfo.setVisibility(View.GONE);
                        dueDateIndicator.setVisibility(View.GONE);
                    }

                    // Defaults to 2 when "priority" is missing, null or empty. The mapping is 1 to
                    // Low, 3 to High and 4 to Urgent; 2 and any other value, such as 0 or 5, hide
                    // the priority views.
                    int taskPriority = 2;

                    priorityIcon.setTypeface(fontAwesomeFont);

                    if (jsonObject.has("priority") && !jsonObject.isNull("priority") && !jsonObject.getString("priority").matches("")) {
                        taskPriority = Integer.parseInt(jsonObject.getString("priority"));
                    }

                    // For example, priority "4" passes > 2, misses == 3 and matches == 4, so it
                    // shows Urgent in the urgent colour.
                    if (taskPriority > 2) {
                        if (taskPriority == 3) {
                            priorityInfo.setVisibility(View.VISIBLE);
                            priorityIndicator.setVisibility(View.VISIBLE);
                            priorityInfo.setText("High");
                            priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                            priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_high));
                        } else if (taskPriority == 4) {
                            priorityInfo.setVisibility(View.VISIBLE);
                            priorityIndicator.setVisibility(View.VISIBLE);
                            priorityInfo.setText("Urgent");
                            priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                            priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_urgent));
                        } else {
                            priorityInfo.setVisibility(View.GONE);
                            priorityIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        if (taskPriority == 1) {
                            priorityInfo.setVisibility(View.VISIBLE);
                            priorityIndicator.setVisibility(View.VISIBLE);
                            priorityInfo.setText("Low");
                            priorityInfo.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                            priorityIcon.setTextColor(context.getResources().getColor(R.color.task_priority_low));
                        } else {
                            priorityInfo.setVisibility(View.GONE);
                            priorityIndicator.setVisibility(View.GONE);
                        }
                    }

                    descriptionIcon.setTypeface(fontAwesomeFont);

                    // The description marker shows only for a present, non-null description that
                    // is not blank after trimming, so "   " hides it.
                    if (jsonObject.has("description")) {
                        if (!jsonObject.isNull("description")) {
                            if (!jsonObject.getString("description").trim().matches("")) {
                                descriptionIndicator.setVisibility(View.VISIBLE);
                            } else {
                                descriptionIndicator.setVisibility(View.GONE);
                            }
                        } else {
                            descriptionIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        descriptionIndicator.setVisibility(View.GONE);
                    }

                    // Comment count and indicator are hidden for every row in this adapter.
                    commentsIndicator.setVisibility(View.GONE);
                    commentsCount.setVisibility(View.GONE);

                    // Holders are recycled, so avatars from the previously bound row must be
                    // removed before this row's are added.
                    assignedUsersContainer.removeAllViews();

                    // A row without "assignedToUsers" leaves the avatar container empty.
                    if (jsonObject.has("assignedToUsers")) {

                        JSONArray assignedUsers = jsonObject.getJSONArray("assignedToUsers");

                        for (int auIndex = 0; auIndex < assignedUsers.length(); auIndex++) {

                            JSONObject tXRow = (JSONObject) assignedUsers.get(auIndex);

                            // Both views are built on every pass, but only one of them is added:
                            // the drawee when a picture is set, otherwise the letter tile.
                            ImageView imageView = new ImageView(context);

                            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context);

                            // Converts 40 scaled pixels to pixels and truncates to int; at a
                            // scaled density of 2.0 this gives 80. The one params object sets both
                            // width and height on both views.
                            int DP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, context.getResources().getDisplayMetrics());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DP, DP);

                            imageView.setLayoutParams(params);

                            simpleDraweeView.setLayoutParams(params);

                            // The drawee is rounded to a circle and shows the user_loading
                            // placeholder until the picture arrives.
                            simpleDraweeView.setHierarchy(
                                    new GenericDraweeHierarchyBuilder(context.getResources())
                                            .setPlaceholderImage(R.drawable.user_loading)
                                            .setRoundingParams(new RoundingParams().setRoundAsCircle(true))
                                            .build()
                            );

                            boolean isPicUrlAvailable = false;

                            // A non-empty "picture" string is parsed as a URI and loaded by the
                            // drawee; an empty one falls through to the letter tile.
                            if (tXRow.getString("picture") != null && !tXRow.getString("picture").matches("")) {

                                simpleDraweeView.setImageURI(Uri.parse(tXRow.getString("picture")));

                                isPicUrlAvailable = true;

                            }

                            // Without a picture, fall back to a letter tile
                            if (!isPicUrlAvailable) {

                                String colorCode = "";

                                // A stored colour such as "ff5722" becomes "#ff5722" and selects
                                // the tile overload that takes a colour; an empty colour uses the
                                // overload without one.
                                if (tXRow.getString("color") != null && !tXRow.getString("color").matches("")) {

                                    colorCode = "#" + tXRow.getString("color");

                                }

                                Log.d(TAG, "1 => " + colorCode);

                                if (colorCode.matches("")) {

                                    // Width and height are both tileSize, so the tile is square;
                                    // the ImageView's params then size it to the DP value computed
                                    // above.
                                    Bitmap letterTile = tileProvider.getLetterTile(tXRow.getString("fullName"), "key", tileSize, tileSize);
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), letterTile);
                                    imageView.setImageDrawable(bitmapDrawable);

                                } else {

                                    Bitmap letterTile = tileProvider.getLetterTile(tXRow.getString("fullName"), "key", tileSize, tileSize, colorCode);
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), letterTile);
                                    imageView.setImageDrawable(bitmapDrawable);

                                }

                                imageView.setPadding(4, 4, 4, 4);

                                // The user's id string is parsed into the view id. A non-numeric
                                // id throws, which stops this user and every later one in the
                                // list.
                                imageView.setId(Integer.parseInt(tXRow.getString("id")));

                                assignedUsersContainer.addView(imageView);

                            } else {

                                simpleDraweeView.setPadding(4, 4, 4, 4);

                                simpleDraweeView.setId(Integer.parseInt(tXRow.getString("id")));

                                assignedUsersContainer.addView(simpleDraweeView);

                            }

                        }

                    }

                } catch (Exception e) {
                    // Binding errors are only printed, so a malformed row shows partly filled or
                    // stale views instead of crashing.
                    e.printStackTrace();
                }

            }

        }

    }

}
