/*
 * Lists blocked users in a RecyclerView, each row showing the full name and either the remote
 * picture or a letter tile. Tapping a row opens a confirmation dialog, and only the positive
 * button calls unblock on the hosting context, which must implement UsersCallback or the
 * constructor throws. The adapter never drops rows itself; the shown list changes only when
 * refillList hands it a new one.
 */
package com.melsalin.zala.adaptors;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.models.BlockedUser;

import java.util.List;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.ViewHolder> {

    private List<BlockedUser> users;
    /**
     * Parsed from the saved "UID" string. A missing value gives 0, and a non-numeric one throws
     * NumberFormatException during construction.
     */
    private int currentUserId = 0;
    private Context context;
    UsersCallback callback;
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;
    SharedPreferences sharedPreferences;
    Gson gson = new Gson();
    private static final String PREF_NAME = "USER_PREFERENCES";

    private static final String TAG = "BlockedUsersAdapter";

    public BlockedUsersAdapter(List<BlockedUser> users, @NonNull Context context) {
        this.users = users;
        this.context = context;
        // The callback is taken from the context, so the adapter must be built with the hosting
        // activity that implements it.
        if (context instanceof UsersCallback) {
            callback = (UsersCallback)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        // Tile size and a 10dp corner radius are fixed once for all rows.
        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        float cornerRadius = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, cornerRadius, true);

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
    }

    /**
     * Callback interface that owning Activities must implement and is used
     * to communicate between the adapter and the owning activity.
     */
    public interface UsersCallback
    {
        /**
         * Receives the user's id and full name after the user confirms; any update to the list is
         * left to the implementer.
         */
        public void unblock(int id, String fullName);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Inflates against the parent without attaching, so the XML layout parameters apply and
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_user_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.bindThread(users.get(position));
    }

    /**
     * Swaps in the new list reference and redraws every row.
     */
    public void refillList(List<BlockedUser> tempUsers)
    {
        this.users = tempUsers;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView threadName;
        public SimpleDraweeView picture;
        public ImageView letterPicture;

        public ViewHolder(View v) {
            super(v);
            this.threadName = (TextView) v.findViewById(R.id.threadName);
            this.picture = (SimpleDraweeView) v.findViewById(R.id.threadPicture);
            this.letterPicture = (ImageView) v.findViewById(R.id.threadLetterPic);
        }

        public void bindThread(final BlockedUser user) {

            threadName.setText(user.getFullName());

            boolean isPictureAvailable = false;

            // A non-empty picture URL shows the remote image; otherwise a tile is drawn from the
            // full name. Both views are set on each bind because holders are reused.
            if(user.getPicture() != null && !user.getPicture().matches(""))
            {
                isPictureAvailable = true;

                letterPicture.setVisibility(View.GONE);
                picture.setVisibility(View.VISIBLE);

                Uri imageUri = Uri.parse(user.getPicture());
                picture.setImageURI(imageUri);
            }

            if(!isPictureAvailable)
            {
                picture.setVisibility(View.GONE);
                letterPicture.setVisibility(View.VISIBLE);

                Bitmap letterTile = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize);
                Drawable d = new BitmapDrawable(context.getResources(), letterTile);
                letterPicture.setImageDrawable(d);
            }

            // A new listener is made on each bind and captures this user, so a recycled row never
            // acts on the user it showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built for each tap, with buttons in the primary color.
                    // Cancel only dismisses it.
                    new MaterialDialog.Builder(context)
                            .title("Unblock User")
                            .titleColor(context.getResources().getColor(android.R.color.black))
                            .content("Are you sure you want to Unblock this user?")
                            .positiveText("Unblock")
                            .negativeText("Cancel")
                            .negativeColor(context.getResources().getColor(R.color.colorPrimary))
                            .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    callback.unblock(user.getId(), user.getFullName());
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .build()
                            .show();
                }
            });
        }
    }
}
