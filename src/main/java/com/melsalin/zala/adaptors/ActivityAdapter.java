/*
 * Feeds a RecyclerView with Activity records, drawing type 2 entries as a loading row and the rest
 * as an entry with avatar, thread name, time and HTML-styled text. When the last row is bound and
 * more data is expected, it calls the OnLoadMoreListener once and waits for setData or
 * datasetUpdated to clear the loading flag. Tapping a row opens TaskDetails when it has both a
 * task id and a thread id, or Conversation when it has only a thread id, unless the constructor
 * flags turn that tap off.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.TaskDetails;

import java.util.List;

import org.json.JSONObject;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ActivityHolder> {
    Gson gson = new Gson();
    /**
     * isLoading blocks repeat load-more calls while a page is being fetched; the caller switches
     * isMoreDataAvailable off when no pages remain.
     */
    boolean isLoading = false, isMoreDataAvailable=true;
    List<Activity> activities;
    Handler handler;
    LayoutInflater inflater;
    OnLoadMoreListener loadMoreListener;

    private static final String TAG ="ActivityAdapter";
    private Context context;
    Resources res;
    int tileSize;
    /**
     * Any non-zero value disables the matching tap: thread rows for noThreadClickEvent, task rows
     * for noTaskClickEvent.
     */
    int noThreadClickEvent = 0;
    int noTaskClickEvent = 0;
    LetterTileProvider tileProvider;

    public interface OnLoadMoreListener{
        void onLoadMore();
    }

    public ActivityAdapter(final Context context, List<Activity> activities,int noThreadClickEvent,int noTaskClickEvent) {
        this.context = context;
        this.activities = activities;
        this.noThreadClickEvent = noThreadClickEvent;
        this.noTaskClickEvent = noTaskClickEvent;
        this.res = context.getResources();
        this.tileSize = res.getDimensionPixelSize(R.dimen.conv_letter_tile_size);
        float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        this.tileProvider = new LetterTileProvider(context, cornerRadius, true);
    }

    @Override
    public ActivityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Type 1 is a normal entry and any other type gets the loading layout. Inflating with a
        // null parent means the layout parameters of the XML root are not applied.
        if(viewType == 1)
        {
            view = LayoutInflater.from(context).inflate(R.layout.activity_item, null);
        }
        else
        {
            view = LayoutInflater.from(context).inflate(R.layout.loading_layout, null);
        }
        ActivityHolder holder = new ActivityHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ActivityHolder holder, int position) {
        // Fires on the last position: with 20 items, binding position 19 triggers it. isLoading is
        // set before the call so a rebind of that row does not ask again. With no listener set,
        // nothing happens and the flag stays false.
        if(position >= getItemCount()-1 && isMoreDataAvailable && !isLoading){
            if(loadMoreListener != null){
                isLoading=true;
                loadMoreListener.onLoadMore();
            }
        }
        Activity activity = activities.get(position);
        // Only type 1 entries are filled in; the loading row has nothing to bind.
        if(activity.getType() == 1)
        {
            holder.bindActivity(activity,position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int itemLayout;
        if (activities.get(position).getType() == 2) {
            itemLayout = 2;
        } else {
            itemLayout = 1;
        }
        return itemLayout;
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    public class ActivityHolder extends RecyclerView.ViewHolder {
        public ImageView creatorPicture;
        public SimpleDraweeView picture;
        public TextView createdTime;
        public TextView threadName;
        public TextView activityContent;

        public ActivityHolder(View itemView) {
            super(itemView);
            this.creatorPicture = (ImageView) itemView.findViewById(R.id.creatorPicture);
            this.picture = (SimpleDraweeView) itemView.findViewById(R.id.picture);
            this.createdTime = (TextView) itemView.findViewById(R.id.createdDate);
            this.threadName = (TextView) itemView.findViewById(R.id.threadName);
            this.activityContent = (TextView) itemView.findViewById(R.id.activityContent);
        }

        public void bindActivity(final Activity activity,int position) {
            boolean isPictureAvailable = false;

            // Both views are switched on every bind because holders are recycled. A non-empty
            // picture URL shows the remote image; otherwise a letter tile is built from the
            // creator's name.
            if(activity.getCreatorPicture() != null && !activity.getCreatorPicture().matches(""))
            {
                picture.setVisibility(View.VISIBLE);
                creatorPicture.setVisibility(View.GONE);

                isPictureAvailable = true;
                Uri imageUri = Uri.parse(activity.getCreatorPicture());
                picture.setImageURI(imageUri);
            }

            if(!isPictureAvailable)
            {
                creatorPicture.setVisibility(View.VISIBLE);
                picture.setVisibility(View.GONE);

                Bitmap letterTile = tileProvider.getLetterTile(activity.getCreatorName(), "key", tileSize, tileSize);
                Drawable d = new BitmapDrawable(context.getResources(), letterTile);
                creatorPicture.setImageDrawable(d);

            }

            // Prefixes the comment with the creator's name, then wraps every occurrence of that
            // name in bold: name "Ana" and comment "added a list" give " <b> Ana </b>  added a
            // list".
            String fullName = activity.getCreatorName()+" "+activity.getComment();
            String activityStr = fullName.replace(activity.getCreatorName()," <b> "+activity.getCreatorName()+" </b> ");
            try
            {
                // When the info JSON has a non-blank "name", each occurrence of it is colored with
                // the primary color. Integer.toHexString gives that color as eight hex digits
                // including alpha, which Color.parseColor accepts. Any parse or lookup failure
                // leaves the text with only the creator's name in bold.
                JSONObject infoObj = gson.fromJson(activity.getInfo(),JSONObject.class);
                if(infoObj.has("name") && !infoObj.getString("name").trim().matches(""))
                {
                    String hex = "#"+Integer.toHexString(context.getResources().getColor(R.color.colorPrimary));
                    int colorCode = Color.parseColor(hex);
                    activityStr = activityStr.replace(infoObj.getString("name"),"<font color='"+colorCode+"'>"+infoObj.getString("name")+"</font>");
                }
            }
            catch (Exception e)
            {

            }
            try
            {
                threadName.setText(activity.getThreadName());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            createdTime.setText(activity.formatTime(activity.getTime()));
            activityContent.setText(Html.fromHtml(activityStr));

            // Zero or negative ids become 0, which the tap handler reads as "no target".
            final int tappedTaskId = activity.getTaskId() > 0 ? activity.getTaskId() : 0;
            final int tappedThreadId = activity.getTid() > 0 ? activity.getTid() : 0;
            // A row with neither id gets no click listener. Any listener from a previous item is
            // cleared first, so a recycled row does not keep it.
            itemView.setOnClickListener(null);
            if(tappedTaskId > 0 || tappedThreadId > 0) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With both ids set, the task opens. A result of 0 from
                        // Database.getLocalTaskId means the task is not stored locally, so the
                        // server id is passed with isLive 1; otherwise the local id is passed. A
                        // row with a task id but no thread id gets a listener that does nothing.
                        if (tappedTaskId != 0 && tappedThreadId != 0) {
                            if (noTaskClickEvent == 0) {
                                Intent taskIntent = new Intent(context, TaskDetails.class);
                                taskIntent.putExtra("tid", tappedThreadId);
                                Database.initiate(context);
                                int localTaskId = Database.getLocalTaskId(tappedTaskId);
                                if (localTaskId == 0) {
                                    taskIntent.putExtra("taskId", tappedTaskId);
                                    taskIntent.putExtra("isLive", 1);
                                } else {
                                    taskIntent.putExtra("taskId", localTaskId);
                                }
                                context.startActivity(taskIntent);
                            }
                        } else if (tappedThreadId != 0 && tappedTaskId == 0) {
                            // With only a thread id, the conversation opens with its checklist
                            // shown.
                            if (noThreadClickEvent == 0) {
                                Intent threadIntent = new Intent(context, Conversation.class);
                                threadIntent.putExtra("id", tappedThreadId);
                                threadIntent.putExtra("showChecklist",1);
                                context.startActivity(threadIntent);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Replaces the list and clears isLoading, so the next bind of the last row may request another
     * page.
     */
    public void setData(List<Activity> activities)
    {
        this.activities=activities;
        notifyDataSetChanged();
        isLoading=false;
    }
    public void datasetUpdated(){
        notifyDataSetChanged();
        isLoading=false;
    }

    /**
     * Passing false stops further load-more calls until it is set to true again.
     */
    public void setMoreDataAvailable(boolean moreDataAvailable) {
        isMoreDataAvailable = moreDataAvailable;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }
}
