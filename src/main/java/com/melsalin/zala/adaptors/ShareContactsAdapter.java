/*
 * Lists share targets from an array of ShareThreads in a RecyclerView so that shared content can
 * be sent to one of them. Each row shows the thread name and formatted time, plus either its
 * remote picture or a generated letter tile. A row tap either reports an image share at once or
 * opens a dialog that asks whether the text goes in as a chat message or a checklist item. Every
 * choice goes back to the hosting Context, which the constructor requires to implement
 * ShareThreadsCallback; refill swaps in a new array.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.ShareThreads;

public class ShareContactsAdapter extends RecyclerView.Adapter<ShareContactsAdapter.ThreadsViewHolder> {

    private final static String TAG = ThreadsAdapter.class.getSimpleName();
    /**
     * Backing data read by position and by getItemCount, so it must be non-null; refill replaces
     * the whole array.
     */
    private ShareThreads[] threads;
    private Context context;
    /**
     * The constructor's Context cast to this interface; every row tap reports through it.
     */
    ShareThreadsCallback callback;
    Resources res;
    LetterTileProvider tileProvider;
    int tileSize;
    /**
     * Fixed at construction; it picks which of the two click paths every row uses.
     */
    boolean isImageSharing = false;

    public interface ShareThreadsCallback {
        void AddTextAsChat(int threadId, String threadName);

        void AddTextAsChecklist(int threadId, String threadName);

        void AddImage(int threadId, String threadName);
    }

    public class ThreadsViewHolder extends RecyclerView.ViewHolder {

        public TextView date;
        public TextView threadName;
        public SimpleDraweeView picture;
        public ImageView letterPicture;

        public ThreadsViewHolder(View itemView) {
            super(itemView);
            threadName = (TextView) itemView.findViewById(R.id.threadName);
            date = (TextView) itemView.findViewById(R.id.updatedDate);
            picture = (SimpleDraweeView) itemView.findViewById(R.id.threadPicture);
            letterPicture = (ImageView) itemView.findViewById(R.id.threadLetterPic);
        }

        /**
         * Holders are recycled, so this runs again for each new position; it sets both image
         * views' visibility and replaces the click listener each time so nothing from a previous
         * thread remains.
         */
        public void bindThread(final ShareThreads thread) {
            threadName.setText(thread.getName());

            int completed = 0;
            int total = 0;
            if (thread.getCompleted() > 0) {
                completed = (int) thread.getCompleted();
            }
            if (thread.getTotal() > 0) {
                total = (int) thread.getTotal();
            }

            // Mutates the shared model object, so the empty string stays in the array after
            // binding.
            if (thread.getMessage() == null) {
                thread.setMessage("");
            }
            boolean hasPicture = false;
            date.setText(thread.formatTime());

            // matches("") is true only for the empty string, so a remote picture is used when the
            // value is non-null and non-empty.
            if (thread.getPicture() != null && !thread.getPicture().matches("")) {
                hasPicture = true;
                letterPicture.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(thread.getPicture());
                picture.setImageURI(uri);
            }
            if (!hasPicture) {
                picture.setVisibility(View.GONE);
                letterPicture.setVisibility(View.VISIBLE);

                // The tile is a square of tileSize pixels built from the thread name.
                Bitmap letter = tileProvider.getLetterTile(thread.getName(), "key", tileSize, tileSize);
                letterPicture.setImageDrawable(new BitmapDrawable(context.getResources(), letter));
            }


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Image sharing skips the dialog; for text, item index 0 means chat and 1
                    // means checklist, matching the order of the items array.
                    if (!isImageSharing) {
                        CharSequence[] items = new CharSequence[]{"Send Message", "Add Checklist Item"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    callback.AddTextAsChat(thread.getId(), thread.getName());
                                } else if (which == 1) {
                                    callback.AddTextAsChecklist(thread.getId(), thread.getName());
                                }
                            }
                        });
                        builder.show();
                    } else
                        callback.AddImage(thread.getId(), thread.getName());

                }
            });
        }

    }

    @Override
    public ThreadsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View threadView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shared_thread_item, parent, false);

        ThreadsViewHolder viewHolder = new ThreadsViewHolder(threadView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ThreadsViewHolder holder, int position) {
        holder.bindThread(threads[position]);
    }

    @Override
    public int getItemCount() {
        return threads.length;
    }

    public ShareContactsAdapter(ShareThreads[] threads, Context context, boolean isImageSharing) {
        this.threads = threads;
        this.context = context;
        this.isImageSharing = isImageSharing;

        // Fails fast with a RuntimeException when the Context does not implement the callback, so
        // later taps never hit a null callback.
        if (context instanceof ShareThreadsCallback) {
            callback = (ShareThreadsCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Pixel size from a dimension resource, used for both tile width and height.
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);

        // 10dp converted to pixels for the current screen density before it is given to the tile
        // provider.
        float offset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, offset, true);
    }

    /**
     * Replaces the array rather than merging, and notifyDataSetChanged makes the list rebind every
     * visible row.
     */
    public void refill(ShareThreads[] userChecklists) {
        threads = userChecklists;
        notifyDataSetChanged();
    }
}
