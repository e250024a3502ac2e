/*
 * Lists ForwardThreads targets in a RecyclerView and lets the user tick them, keeping the chosen
 * thread ids in selectedThreads. Each row shows the name, a formatted time, a golden star when
 * pinned is positive, and either the thread's picture or a letter tile. A tap toggles the thread,
 * then reports the whole id list to the context through ShareThreadsCallback.updateCounts. The
 * constructor refuses any context that lacks that interface. The from value sets the mode: when it
 * is 2 only one thread can be selected at a time, and any other value allows several.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.ForwardThreads;

import java.util.ArrayList;
import java.util.List;

public class ForwardThreadsAdapter extends RecyclerView.Adapter<ForwardThreadsAdapter.ThreadsViewHolder> {
    private static final String TAG = "ForwardThreadsAdapter";
    private List<ForwardThreads> threads;
    private Context context;
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;
    /**
     * Ids of the ticked threads in tap order; each row's check mark on bind is read from this
     * list.
     */
    List<Integer> selectedThreads = new ArrayList<>();
    Gson gson = new Gson();
    /**
     * Selection mode: 2 means single selection, anything else allows multiple selection.
     */
    int from = 0;

    public ForwardThreadsAdapter(List<ForwardThreads> threads, Context context, int from){
        this.threads        = threads;
        this.context        = context;
        this.from           = from;
        // Checked up front so every later tap can call callback without a cast. A context without
        // ShareThreadsCallback fails at construction with a RuntimeException.
        if (context instanceof ShareThreadsCallback) {
            callback = (ShareThreadsCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        Resources res 		= context.getResources();
        tileSize      		= res.getDimensionPixelSize(R.dimen.letter_tile_size);
        float offset        = CommonHelper.convertDpToPixel(context, 10);
        this.tileProvider 	= new LetterTileProvider(context, offset, true);
    }

    @Override
    public ThreadsViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // Inflated against the parent with attachToRoot false, so the row's layout params come
        // from the XML while RecyclerView does the attaching.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.forward_thread_item, parent,false);
        ThreadsViewHolder holder = new ThreadsViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ThreadsViewHolder holder, int position){
        final ForwardThreads thread = threads.get(position);
        holder.bindThread(thread);
    }
    @Override
    public int getItemCount(){return threads.size();}


    /**
     * Swaps in a new list and mode and redraws all rows. selectedThreads is kept, so ids chosen
     * before a refill still show as ticked if they appear in the new list.
     */
    public void refill(List<ForwardThreads> profiles, int from){
        this.threads = profiles;
        this.from = from;
        notifyDataSetChanged();
    }

    ShareThreadsCallback callback;
    /**
     * Returns the field itself. In mode 2 each tap replaces the field with a new list, so a
     * reference fetched earlier stops tracking the selection.
     */
    public List<Integer> getSelectedThreads() {
        return selectedThreads;
    }

    /**
     * Called after every tap with the current list of selected thread ids.
     */
    public interface ShareThreadsCallback {
        void updateCounts(List<Integer> selectedUsers);
    }

    public class ThreadsViewHolder extends RecyclerView.ViewHolder{
        public TextView threadName;
        public TextView date;
        public SimpleDraweeView picture;
        public ImageView letterPicture;
        public ImageView pinnedStatus;

        public ImageView deselectUser, selectUser;

        public ThreadsViewHolder(View view){
            super(view);
            this.threadName = (TextView) view.findViewById(R.id.threadName);
            this.date = (TextView) view.findViewById(R.id.updatedDate);
            this.picture = (SimpleDraweeView) view.findViewById(R.id.threadPicture);
            this.letterPicture = (ImageView) view.findViewById(R.id.threadLetterPic);
            this.pinnedStatus = (ImageView) view.findViewById(R.id.pinnedStatus);

            this.selectUser = (ImageView) view.findViewById(R.id.select_user);
            this.deselectUser = (ImageView) view.findViewById(R.id.deselect_user);
        }

        /**
         * Try to put as minimum logic here, it happens many times so has to be smooth
         * @param thread the thread shown in this row
         */
        public void bindThread(final ForwardThreads thread){
            threadName.setText(thread.getName());
            long  completed, total;

            completed  = (thread.getCompleted() > 0) ? thread.getCompleted() : 0;
            total      = (thread.getTotal() > 0) ? thread.getTotal() : 0;

            // A null message is replaced with an empty string on the model itself, so later
            // readers of this thread see "" instead of null.
            if(thread.getMessage() == null){
                thread.setMessage("");
            }

            // Update last activity time
            date.setText(thread.formatTime());

            boolean pic = false;
            // matches("") is true only for the empty string, so any non-empty picture value is
            // treated as a URI and loaded into the drawee view.
            if(thread.getPicture()!= null && !thread.getPicture().matches("")) {
                pic = true;
                letterPicture.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);
                Uri imageUri = Uri.parse(thread.getPicture());
                picture.setImageURI(imageUri);
            }

            //Pinned status
            if(thread.getPinned() > 0) {
                pinnedStatus.setVisibility(View.VISIBLE);
                Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_star_black_18dp);
                // The star drawable is tinted golden with SRC_ATOP, which keeps its shape and
                // replaces its colour.
                drawable.setColorFilter(context.getResources().getColor(R.color.golden_color), PorterDuff.Mode.SRC_ATOP);
                pinnedStatus.setImageDrawable(drawable);
            }else {
                pinnedStatus.setVisibility(View.GONE);
            }

            // The check mark comes from selectedThreads, not from the model's selected flag, so a
            // rebind after recycling shows the right state.
            if( selectedThreads.contains(thread.getId()) ) {
                Drawable drawable2 = AppCompatResources.getDrawable(context, R.drawable.ic_done_black_8dp);
                drawable2.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                selectUser.setImageDrawable(drawable2);
                selectUser.setVisibility(View.VISIBLE);
                deselectUser.setVisibility(View.GONE);
            }else {
                deselectUser.setVisibility(View.VISIBLE);
                selectUser.setVisibility(View.GONE);
            }

            // Without a picture the row falls back to a tileSize-by-tileSize letter tile drawn
            // from the thread name. The picture view is hidden so a recycled row does not keep a
            // previous thread's image.
            if(!pic){
                picture.setVisibility(View.GONE);
                letterPicture.setVisibility(View.VISIBLE);
                Bitmap letter = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize);
                letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), letter));

            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, gson.toJson(thread));

                    // from == 2 allows only a single selection
                    if(from == 2) {
                        // Single-selection trace: with ids [A], tapping B sets B's flag from the
                        // list (false), clears the list, toggles B to true and adds it, giving
                        // [B]. Tapping B again sets its flag true, clears the list, toggles B to
                        // false, then tries to remove B from the empty list.
                        thread.setSelected(selectedThreads.contains(thread.getId()));
                        selectedThreads = new ArrayList<>();
                    }
                    // The flag lives on the model; in mode 2 it is first synced from the list of
                    // selected ids before that list is cleared.
                    thread.setSelected(thread.isSelected() ? false: true);
                    if(thread.isSelected()){
                        selectedThreads.add(thread.getId());
                    }else {
                        try {
                            // indexOf returns an int, so remove works by index here, not by value.
                            // When the id is absent, as on that second single-selection tap,
                            // indexOf gives -1 and remove(-1) throws IndexOutOfBoundsException,
                            // which the catch absorbs, leaving the list unchanged.
                            int position = selectedThreads.indexOf(thread.getId());
                            selectedThreads.remove(position);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    // Updates only this row's icons at once; other rows change on their next bind.
                    if( selectedThreads.contains(thread.getId()) ) {
                        Drawable drawable3 = AppCompatResources.getDrawable(context, R.drawable.ic_done_black_8dp);
                        drawable3.setColorFilter(context.getResources().getColor(android.R.color.white) , PorterDuff.Mode.SRC_ATOP);
                        selectUser.setImageDrawable(drawable3);
                        selectUser.setVisibility(View.VISIBLE);
                        deselectUser.setVisibility(View.GONE);
                    }else {
                        deselectUser.setVisibility(View.VISIBLE);
                        selectUser.setVisibility(View.GONE);
                    }
                    if(from == 2){
                        // In single-selection mode every row is rebound, so the previously ticked
                        // row loses its check mark.
                        notifyDataSetChanged();
                    }
                    Log.d(TAG, gson.toJson(selectedThreads));
                    // The callback receives the adapter's own list, the same object
                    // getSelectedThreads returns at this moment.
                    callback.updateCounts(selectedThreads);

                }
            });

        }
    }
}
