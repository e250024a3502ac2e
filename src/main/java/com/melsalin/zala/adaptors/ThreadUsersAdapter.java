/*
 * Shows the members of a conversation thread in a RecyclerView, where each item's getIsHeader
 * value picks the row: 1, 2 and 3 become action rows for adding people, deleting the group and
 * leaving it, and any other value becomes a participant row. Participant rows show the name,
 * number, a picture or colored letter tile, and an admin badge. Tapping a participant row opens a
 * list of options built at bind time from the viewer's admin flag and the row user's fields. Group
 * changes go back through the ThreadUserActions callback, which the host Context must implement,
 * while call, invite, contact and profile options start intents directly. Starting a conversation
 * that has no thread yet posts to the server, stores the returned thread through addThreadData and
 * opens it; a refusal with code 0133 can lead to unblockUser, which repeats that store-and-open
 * path.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.Invitation;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.ThreadInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header markers and real participants share one list and one ordering, because each position's
 * view type is read straight from that item's getIsHeader value.
 */
public class ThreadUsersAdapter extends RecyclerView.Adapter<ThreadUsersAdapter.UserViewHolder> {

    /**
     * Base log tag; the network callbacks log under this tag with ":GET" appended.
     */
    private static final String TAG = "ThreadUsersAdapter";
    /**
     * Backing list read by getItemCount, getItemViewType and onBindViewHolder. The array
     * constructor leaves it null when it is given a null array, so it must be non-null before the
     * RecyclerView first asks for a count.
     */
    private List<ThreadUsers> usersList;
    /**
     * When true, each participant row other than the viewer's own gets the admin option set and a
     * visible more-options button; it is read at bind time, so a change shows only on rows bound
     * afterwards.
     */
    private boolean isAdmin = false;
    /**
     * Decides whether the admin badge appears and whether non-admin viewers are offered View
     * Profile.
     */
    private boolean isGroup = false;
    private Context context;
    /**
     * Viewer's id, parsed from the UID preference with "0" as the default. It keeps options off
     * the viewer's own row and picks the per-viewer name, picture and number keys in thread JSON.
     */
    private int currentUserId;
    Resources res;

    /**
     * Width and height in pixels of the square letter tile, read once from the letter_tile_size
     * dimension.
     */
    int tileSize;
    /**
     * Draws the initials bitmap for participants who have no usable picture.
     */
    LetterTileProvider tileProvider;
    private final static String PREF_NAME = "USER_PREFERENCES";
    /**
     * Supplies the UID read at construction and the TOKEN sent with the create-thread request.
     */
    SharedPreferences sharedPreferences;
    /**
     * Id of the thread these members belong to, as given to either constructor.
     */
    private int threadId;
    /**
     * The host Context cast to ThreadUserActions; both constructors set it or throw, so the click
     * handlers call it without a null check.
     */
    ThreadUserActions callback;
    /**
     * Builds the HTTP calls for thread creation and unblocking. A null Call from formSubmit means
     * no request is queued and no progress dialog appears.
     */
    ZDBHelper dbHelper = new ZDBHelper();
    /**
     * Array form of the data, set by the array constructor and the array setData; binding reads
     * usersList, not this field.
     */
    private ThreadUsers[] users;

    /**
     * Used only to log the created thread's JSON in the admin conversation path.
     */
    Gson zGson = new Gson();

    /**
     * Host-side operations the adapter triggers. The three uid methods receive the row user's
     * getUid. addPeople comes from header type 1 with no prompt, while deleteGroup and leaveGroup
     * run only after the positive button of their confirmation dialogs.
     */
    public interface ThreadUserActions{
        void addAsAdmin(int uid);
        void removeAsAdmin(int uid);
        void removeFromGroup(int uid);
        void addPeople();
        void leaveGroup();
        void deleteGroup();
    }

    /**
     * Builds the adapter over a ThreadUsers array. getItemCount, getItemViewType and
     * onBindViewHolder all read usersList, which this constructor fills from the array when one
     * is given.
     */
    public ThreadUsersAdapter(ThreadUsers[] usersList, Context context, boolean isAdmin, int threadId, boolean isGroup){
        // The raw array is kept, and the rows get a separate ArrayList copy, so later edits to
        // that list do not write through to the caller's array.
        this.users = usersList;
        this.usersList = usersList != null ? new ArrayList<>(Arrays.asList(usersList)) : null;
        this.context = context;
        this.res = context.getResources();
        // Resolves the tile size once, so each bind reuses the same pixel value and does not look
        // it up again.
        this.tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        // A 10dp offset converted to pixels for this screen's density, passed to
        // LetterTileProvider together with true.
        float offset = CommonHelper.convertDpToPixel(context, 10.0f);
        tileProvider = new LetterTileProvider(context, offset, true);
        this.isAdmin = isAdmin;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An absent UID parses as 0. A stored UID that is not numeric makes Integer.parseInt
        // throw, which stops construction.
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
        this.threadId = threadId;
        this.isGroup = isGroup;
        // The host has to implement ThreadUserActions; any other Context makes construction fail
        // with a RuntimeException.
        if(context instanceof ThreadUserActions){
            callback = (ThreadUserActions) context;
        }else{
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Keeps the caller's list itself, not a copy, so the caller's later edits to that list are
     * what the next bind sees; the users array stays null here.
     */
    public ThreadUsersAdapter(List<ThreadUsers> usersList, Context context, boolean isAdmin, int threadId, boolean isGroup){
        this.usersList = usersList;
        this.context = context;
        this.res = context.getResources();
        this.tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);
        float offset = CommonHelper.convertDpToPixel(context, 10.0f);
        tileProvider = new LetterTileProvider(context, offset, true);
        this.isAdmin = isAdmin;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));
        this.threadId = threadId;
        this.isGroup = isGroup;
        if(context instanceof ThreadUserActions){
            callback = (ThreadUserActions) context;
        }else{
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * viewType is the item's getIsHeader value: 1 inflates add_people_layout, 2
     * delete_group_layout, 3 leave_group_layout, and any other value participent. All four share
     * UserViewHolder, so view ids a layout lacks come back null, and bindUser touches those views
     * only on participant rows.
     */
    @Override
    public ThreadUsersAdapter.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThreadUsersAdapter.UserViewHolder rowHolder;
        if(viewType==1){
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.add_people_layout, parent, false);
            rowHolder = new ThreadUsersAdapter.UserViewHolder(v1);
        }else if(viewType==2) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.delete_group_layout, parent, false);
            rowHolder = new ThreadUsersAdapter.UserViewHolder(v1);
        }
        else if(viewType==3) {
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.leave_group_layout, parent, false);
            rowHolder = new ThreadUsersAdapter.UserViewHolder(v1);
        }else{
            View v1 = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.participent, parent, false);
            rowHolder = new ThreadUsersAdapter.UserViewHolder(v1);
        }
        return rowHolder;
    }

    /**
     * Any integer can come back here. Values other than 1, 2 and 3, such as 0, all land in the
     * participant layout.
     */
    @Override
    public int getItemViewType(int position) {
        return usersList.get(position).getIsHeader();
    }

    /**
     * Rebinding is needed on every call because holders are recycled, and bindUser resets the
     * row's listeners each time.
     */
    @Override
    public void onBindViewHolder(ThreadUsersAdapter.UserViewHolder holder, int position) {
        holder.bindUser(usersList.get(position));
    }

    /**
     * Counts header rows as well as participants, since both live in usersList.
     */
    @Override
    public int getItemCount() {
        return usersList.size();
    }

    /**
     * Replaces only the admin flag and the array field; usersList, which the rows read, stays as
     * it was, and no change notification is sent.
     */
    public void setData(ThreadUsers[] users, boolean isAdmin){
        this.isAdmin = isAdmin;
        this.users = users;
    }

    /**
     * Takes the caller's list by reference and the new admin flag. Bound rows keep their old
     * options until the caller notifies the adapter and they are bound again.
     */
    public void setData(List<ThreadUsers> usersList, boolean isAdmin){
        this.isAdmin = isAdmin;
        this.usersList = usersList;
    }

    /**
     * Holds the views of any of the four row layouts. It implements OnClickListener with an empty
     * onClick, so the holder itself can serve as a do-nothing click handler for the viewer's own
     * row.
     */
    public class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final ImageButton userMoreOptions;
        private final ImageView picture;
        private final SimpleDraweeView threadPicture;
        private final TextView userName;
        private final TextView userNumber;
        private final TextView admin;

        /**
         * The empty onClick is installed first; bindUser later replaces the row listener according
         * to the row type and the viewer.
         */
        public UserViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // Each lookup returns null when the inflated layout has no view with that id, which is
            // why these fields are used only in the participant branch.
            userName = (TextView)itemView.findViewById(R.id.userName);
            userNumber = (TextView)itemView.findViewById(R.id.userNumber);
            admin = (TextView)itemView.findViewById(R.id.adminIndicator);
            picture = (ImageView)itemView.findViewById(R.id.contactPicture);
            threadPicture = (SimpleDraweeView)itemView.findViewById(R.id.threadPicture);
            userMoreOptions = (ImageButton)itemView.findViewById(R.id.userMoreOptions);
        }

        /**
         * Intentionally empty, so setting the holder as the listener gives a row that reacts to no
         * tap.
         */
        @Override
        public void onClick(View view) {

        }

        /**
         * Every branch sets the itemView click listener again, because a recycled holder would
         * otherwise keep the listener, and the captured options list, of the row it showed before.
         */
        public void bindUser(ThreadUsers user){
            if(user.getIsHeader()==1){
                // Type 1 row: the tap goes straight to the host with no confirmation.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callback.addPeople();
                            }
                        }
                );
            }else if(user.getIsHeader()==2){
                // Type 2 row: deleting the group first needs a confirmation with Delete and Cancel
                // buttons.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // One listener serves both buttons and tells them apart by which.
                                // Positive runs deleteGroup; negative only dismisses.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                callback.deleteGroup();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Are you sure you want to Delete this Project?").setPositiveButton("Delete", dialogClickListener)
                                        .setNegativeButton("Cancel", dialogClickListener);
                                // create() is called before show() so that the OnShowListener can
                                // be attached to this dialog instance.
                                final AlertDialog dialog = builder.create();
                                // The button colors are set in onShow because getButton returns
                                // null until the dialog's views exist, which happens on show.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override public void onShow(DialogInterface dialogInterface) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                    }
                                });
                                dialog.show();
                            }
                        }
                );
            }else if(user.getIsHeader()==3){
                // Type 3 row: same confirmation pattern as delete, but the positive button runs
                // leaveGroup.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Positive runs leaveGroup and negative dismisses; other which
                                // values, such as a neutral button, fall through the switch with
                                // no effect.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                callback.leaveGroup();
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Are you sure you want to Leave this Project?").setPositiveButton("Leave", dialogClickListener)
                                        .setNegativeButton("Cancel", dialogClickListener);
                                final AlertDialog dialog = builder.create();
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override public void onShow(DialogInterface dialogInterface) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(android.R.color.holo_red_dark));
                                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
                                    }
                                });
                                dialog.show();
                            }
                        }
                );
            }else {
                // Participant row: name and number are set first, then the picture or tile, the
                // badge and the options.
                userName.setText(user.getFullName());
                userNumber.setText(user.getPhoneNumber());
                boolean isThreadPicture = false;
                // A picture counts only when it is non-null and, once trimmed, is neither empty
                // nor the literal text null. The patterns have no regex metacharacters, so matches
                // acts as an exact comparison; for example " null " trims to "null" and falls back
                // to the tile.
                if (user.getPicture() != null && !user.getPicture().trim().matches("") && !user.getPicture().trim().matches("null")) {
                    picture.setVisibility(View.GONE);
                    threadPicture.setVisibility(View.VISIBLE);
                    // The picture string is parsed as a URI and loaded into the SimpleDraweeView,
                    // while the plain ImageView is hidden.
                    Uri tempUri = Uri.parse(user.getPicture());
                    threadPicture.setImageURI(tempUri);
                    isThreadPicture = true;
                }

                // The badge needs both an admin value of exactly 1 and a group thread, so
                // one-to-one threads never show it.
                if (user.getAdmin() == 1 && isGroup) {
                    admin.setVisibility(View.VISIBLE);
                } else {
                    admin.setVisibility(View.GONE);
                }

                // Both views get their visibility set explicitly, so a recycled holder that last
                // showed a photo switches back to the tile.
                if (!isThreadPicture) {
                    threadPicture.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);
                    // The stored color has no leading #, so "ff5722" becomes "#ff5722"; a null or
                    // empty color leaves this empty, and the tile uses the provider's
                    // default-color overload.
                    String color = "";
                    if (user.getColor() != null && !user.getColor().matches("")) {
                        color = "#" + user.getColor();
                    }
                    if (color.matches("")) {
                        // The tile comes from the full name with the fixed key "key", at tileSize
                        // by tileSize pixels, wrapped as a BitmapDrawable using the context's
                        // resources.
                        Bitmap b = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize);
                        picture.setImageDrawable(new BitmapDrawable(context.getResources(), b));
                    } else {
                        Bitmap b = tileProvider.getLetterTile(user.getFullName(), "key", tileSize, tileSize, color);
                        picture.setImageDrawable(new BitmapDrawable(context.getResources(), b));
                    }
                }

                // An admin viewer gets management options on every row except their own; a row
                // whose uid equals currentUserId falls through to the last branch.
                if (isAdmin && user.getUid() != currentUserId) {
                    userMoreOptions.setVisibility(View.VISIBLE);
                    // The more-options button only forwards to the row click, so both open the
                    // same options dialog.
                    userMoreOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            itemView.performClick();
                        }
                    });
                    // Each option is a JSON object with a numeric code and a display name. The
                    // dialog shows them in list order, and its click handler reads the code back
                    // by position. Example: admin viewer, row user not admin, getIsOnZala 1,
                    // getThreadId 12, getIsInContacts 1 gives codes 3, 2, 4, 6, 7, so tapping
                    // index 3 reads code 6.
                    final List<JSONObject> optionsList = new ArrayList<>();
                    // Only put can throw here, and it is caught below, which would end building
                    // and keep the options added so far.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // An admin row user gets Remove as Administrator (1), any other gets Make
                        // Administrator (3); Remove from Project (2) follows in both cases.
                        if(user.getAdmin()==1){
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 1);
                            jsonObject.put("name", "Remove as Administrator");
                            optionsList.add(jsonObject);
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 2);
                            jsonObject.put("name", "Remove from Project");
                            optionsList.add(jsonObject);
                        }else{
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 3);
                            jsonObject.put("name", "Make Administrator");
                            optionsList.add(jsonObject);
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 2);
                            jsonObject.put("name", "Remove from Project");
                            optionsList.add(jsonObject);
                        }
                        // Call (4) is added for every row that reaches this list.
                        jsonObject = new JSONObject();
                        jsonObject.put("code", 4);
                        jsonObject.put("name", "Call");
                        optionsList.add(jsonObject);
                        // Exactly one of Invite (5) or Start Conversation (6) is added. Invite
                        // appears for any getIsOnZala value other than 1.
                        if (user.getIsOnZala() != 1) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 5);
                            jsonObject.put("name", "Invite");
                            optionsList.add(jsonObject);
                        } else {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 6);
                            jsonObject.put("name", "Start Conversation");
                            optionsList.add(jsonObject);
                        }
                        // View Profile (7) needs a positive thread id; unlike the non-admin list,
                        // this one does not check isGroup.
                        if (user.getThreadId() > 0) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 7);
                            jsonObject.put("name", "View Profile");
                            optionsList.add(jsonObject);
                        }
                        // Add to Contacts (8) appears only for getIsInContacts equal to 0, so
                        // values such as 1 or -1 leave it out.
                        if (user.getIsInContacts() == 0) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 8);
                            jsonObject.put("name", "Add to Contacts");
                            optionsList.add(jsonObject);
                        }
                    } catch (Exception e) {

                    }
                    // Each tap builds a new dialog over the list captured at bind time, with
                    // UserOptions as its list adapter.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                            builder1.setAdapter(new UserOptions(context, optionsList.toArray(new JSONObject[0])), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // which is the tapped position, so the code read here is
                                        // whatever option sits at that index in optionsList.
                                        switch (optionsList.get(which).getInt("code")) {
                                            case 1:
                                                // Admin changes pass getUid, the same id the own-row
                                                // check uses, and the callback expects the uid.
                                                callback.removeAsAdmin(user.getUid());
                                                break;
                                            case 2:
                                                // The row user leaves the group only through the
                                                // host; the adapter itself does not remove the row.
                                                callback.removeFromGroup(user.getUid());
                                                break;
                                            case 3:
                                                // As with removal, the host makes the change; the
                                                // badge updates only after the data is changed and
                                                // the row is bound again.
                                                callback.addAsAdmin(user.getUid());
                                                break;
                                            case 4:
                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in and does not place the call, so no call
                                                // permission is needed.
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                callIntent.setData(Uri.parse("tel:" + user.getPhoneNumber()));
                                                context.startActivity(callIntent);
                                                break;
                                            case 5:
                                                // Passes the row's name and number to Invitation
                                                // with false as the third argument.
                                                new Invitation(context).showDialog(user.getFullName(), user.getPhoneNumber(), false);
                                                break;
                                            case 6:
                                                // An existing thread id opens Conversation at once,
                                                // with the row's name, thread id and picture as
                                                // extras.
                                                if (user.getThreadId() > 0) {
                                                    Intent intent = new Intent(context, Conversation.class);
                                                    intent.putExtra("name", user.getFullName());
                                                    intent.putExtra("id", user.getThreadId());
                                                    intent.putExtra("picture", user.getPicture());
                                                    context.startActivity(intent);
                                                } else {
                                                    // With no thread yet, a new one is requested from
                                                    // api/threads/create. numbers and contacts are JSON
                                                    // array text built by hand, e.g. number 5551234
                                                    // becomes ["5551234"].
                                                    JSONObject jsonObject1 = new JSONObject();
                                                    NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
                                                    // Without a network connection, no request is built
                                                    // and an error message is shown instead.
                                                    if (networkConnectivity.isNetworkAvailable()) {
                                                        try {
                                                            // The stored TOKEN is sent; a fixed fallback string
                                                            // goes out when no token has been saved.
                                                            jsonObject1.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                                                            jsonObject1.put("numbers", "[\"" + user.getPhoneNumber() + "\"]");
                                                            jsonObject1.put("contacts", "[\"" + user.getFullName() + "\"]");

                                                            // formSubmit can throw IOException or return null;
                                                            // in both cases nothing is queued and no progress
                                                            // dialog appears.
                                                            Call call = dbHelper.formSubmit(context, "api/threads/create", jsonObject1);
                                                            if (call != null) {
                                                                // The progress dialog is shown before enqueue, and
                                                                // it is dismissed in both onFailure and onResponse.
                                                                final ProgressDialog progress = new ProgressDialog(context);
                                                                progress.setTitle(context.getString(R.string.loading));
                                                                progress.setMessage(context.getString(R.string.creating_conversation));
                                                                progress.show();
                                                                // OkHttp runs these callbacks on a background
                                                                // thread, which is why the dialogs below are posted
                                                                // through runOnUiThread.
                                                                call.enqueue(new Callback() {
                                                                    @Override
                                                                    public void onFailure(Call call, IOException e) {
                                                                        Log.d(TAG + ":GET", "ERRRRRORR");
                                                                        e.printStackTrace();
                                                                        Log.d(TAG + ":GET", call.toString());
                                                                        progress.dismiss();
                                                                    }

                                                                    @Override
                                                                    public void onResponse(Call call, Response response) throws IOException {
                                                                        // The body is read in full as a string before
                                                                        // parsing; a read failure leaves onResponse as an
                                                                        // IOException before the progress dialog is
                                                                        // dismissed.
                                                                        String jsonString = response.body().string();
                                                                        response.body().close();
                                                                        Log.d(TAG + ":GET", jsonString);
                                                                        progress.dismiss();
                                                                        try {
                                                                            final JSONObject jsonObj = new JSONObject(jsonString);
                                                                            String status = jsonObj.getString("status");
                                                                            // status must be "success"; any other status goes on
                                                                            // to the code check.
                                                                            if (status.matches("success")) {
                                                                                JSONObject threadInfo = jsonObj.getJSONObject("data");
                                                                                Log.d(TAG, zGson.toJson(threadInfo));
                                                                                Log.d(TAG, zGson.toJson(threadInfo));
                                                                                // The thread is saved to the local database before
                                                                                // Conversation is started with the server's name,
                                                                                // tid and picture.
                                                                                addThreadData(threadInfo, currentUserId);
                                                                                final int threadId = threadInfo.getInt("tid");
                                                                                Intent intent = new Intent(context, Conversation.class);
                                                                                intent.putExtra("name", threadInfo.getString("name"));
                                                                                intent.putExtra("id", threadInfo.getInt("tid"));
                                                                                intent.putExtra("picture", threadInfo.getString("picture"));
                                                                                context.startActivity(intent);
                                                                            }else if(jsonObj.getString("code").matches("0133")){
                                                                                // The offender id arrives as a string in the request
                                                                                // object and is parsed to the int that unblockUser
                                                                                // sends; the runnable below captures it.
                                                                                int offender = Integer.parseInt(jsonObj.getJSONObject("request").getString("offender"));
                                                                                ((Activity)context).runOnUiThread(
                                                                                        new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                // Building the dialog needs the message field. If it
                                                                                                // is missing the dialog stays null and nothing is
                                                                                                // shown.
                                                                                                MaterialDialog unblockUserDialog = null;
                                                                                                try{
                                                                                                    unblockUserDialog = new MaterialDialog.Builder(context)
                                                                                                            .title("Unblock User")
                                                                                                            .content(jsonObj.getString("message"))
                                                                                                            .positiveText("Unblock")
                                                                                                            .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                                                                                            .negativeText("Cancel")
                                                                                                            .negativeColor(context.getResources().getColor(android.R.color.black))
                                                                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                                                                @Override
                                                                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                                                    // Only the positive button acts; Cancel just closes
                                                                                                                    // the dialog.
                                                                                                                    unblockUser(offender);
                                                                                                                }
                                                                                                            })
                                                                                                            .build();
                                                                                                }catch(JSONException e){
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                if (unblockUserDialog != null) {
                                                                                                    unblockUserDialog.show();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                );
                                                                            }else{
                                                                                // Other failures show the server's message on the UI
                                                                                // thread; the outer try catches a failed Activity
                                                                                // cast.
                                                                                try{
                                                                                    ((Activity)context).runOnUiThread(
                                                                                            new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    try {
                                                                                                        CommonHelper.showError(context, jsonObj.getString("message"));
                                                                                                    }catch(JSONException e){
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                    );
                                                                                }catch (Exception e){
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        } catch (JSONException ex) {
                                                                            Log.d(TAG + ":GET", "What the hell?");
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        // Shown right away on the main thread, since no
                                                        // request was made.
                                                        CommonHelper.showError(context, "Please check your Internet connection");
                                                    }
                                                }
                                                break;
                                            // Opens ThreadInfo for the row's thread; a thread id
                                            // of 0 or below does nothing.
                                            case 7:
                                                if (user.getThreadId() > 0) {
                                                    Intent intent = new Intent(context, ThreadInfo.class);
                                                    intent.putExtra("id", user.getThreadId());
                                                    context.startActivity(intent);
                                                }
                                                break;
                                            case 8:
                                                // ACTION_INSERT with the contacts content type opens
                                                // the contacts app's new-contact form, with phone
                                                // and name filled in.
                                                Intent addContact = new Intent(Intent.ACTION_INSERT);
                                                addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, user.getPhoneNumber());
                                                addContact.putExtra(ContactsContract.Intents.Insert.NAME, user.getFullName());
                                                context.startActivity(addContact);
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder1.show();
                        }
                    });

                }else if(user.getUid() != currentUserId){
                    // Same code-and-name entries as the admin list, so the dialog and the switch
                    // below work the same way.
                    final List<JSONObject> optionsList1 = new ArrayList<>();
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject = new JSONObject();
                        // Call (4) always comes first here, and Invite (5) or Start Conversation
                        // (6) comes second.
                        jsonObject.put("code", 4);
                        jsonObject.put("name", "Call");
                        optionsList1.add(jsonObject);
                        if (user.getIsOnZala() != 1) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 5);
                            jsonObject.put("name", "Invite");
                            optionsList1.add(jsonObject);
                        } else {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 6);
                            jsonObject.put("name", "Start Conversation");
                            optionsList1.add(jsonObject);
                        }
                        // Unlike the admin list, View Profile here also needs the thread to be a
                        // group.
                        if (isGroup && user.getThreadId() > 0) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 7);
                            jsonObject.put("name", "View Profile");
                            optionsList1.add(jsonObject);
                        }
                        // Same rule as the admin list: Add to Contacts only when getIsInContacts
                        // is exactly 0.
                        if (user.getIsInContacts() == 0) {
                            jsonObject = new JSONObject();
                            jsonObject.put("code", 8);
                            jsonObject.put("name", "Add to Contacts");
                            optionsList1.add(jsonObject);
                        }
                    } catch (Exception e) {
                    }
                    // Dialog setup matches the admin branch but reads from optionsList1.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                            builder1.setAdapter(new UserOptions(context, optionsList1.toArray(new JSONObject[0])), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Only codes 4 to 8 can be in this list, so no admin cases
                                        // are needed.
                                        switch (optionsList1.get(which).getInt("code")) {
                                            case 4:
                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                callIntent.setData(Uri.parse("tel:" + user.getPhoneNumber()));
                                                context.startActivity(callIntent);
                                                break;
                                            case 5:
                                                new Invitation(context).showDialog(user.getFullName(), user.getPhoneNumber(), false);
                                                break;
                                            case 6:
                                                if (user.getThreadId() > 0) {
                                                    Intent intent = new Intent(context, Conversation.class);
                                                    intent.putExtra("name", user.getFullName());
                                                    intent.putExtra("id", user.getThreadId());
                                                    intent.putExtra("picture", user.getPicture());
                                                    context.startActivity(intent);
                                                } else {
                                                    // Same create-thread request as the admin path, with
                                                    // the same hand-built array text.
                                                    JSONObject jsonObject1 = new JSONObject();
                                                    NetworkConnectivity networkConnectivity = new NetworkConnectivity(context);
                                                    if (networkConnectivity.isNetworkAvailable()) {
                                                        try {
                                                            jsonObject1.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                                                            jsonObject1.put("numbers", "[\"" + user.getPhoneNumber() + "\"]");
                                                            jsonObject1.put("contacts", "[\"" + user.getFullName() + "\"]");

                                                            // A null Call skips everything below, including the
                                                            // progress dialog.
                                                            Call call = dbHelper.formSubmit(context, "api/threads/create", jsonObject1);
                                                            if (call != null) {
                                                                final ProgressDialog progress = new ProgressDialog(context);
                                                                progress.setTitle(context.getString(R.string.loading));
                                                                progress.setMessage(context.getString(R.string.creating_conversation));
                                                                progress.show();
                                                                call.enqueue(new Callback() {
                                                                    @Override
                                                                    public void onFailure(Call call, IOException e) {
                                                                        Log.d(TAG + ":GET", "ERRRRRORR");
                                                                        e.printStackTrace();
                                                                        Log.d(TAG + ":GET", call.toString());
                                                                        progress.dismiss();
                                                                    }

                                                                    @Override
                                                                    public void onResponse(Call call, Response response) throws IOException {
                                                                        // Read fully as a string and closed before parsing,
                                                                        // the same as the admin path.
                                                                        String jsonString = response.body().string();
                                                                        response.body().close();
                                                                        Log.d(TAG + ":GET", jsonString);
                                                                        progress.dismiss();
                                                                        try {
                                                                            final JSONObject jsonObj = new JSONObject(jsonString);
                                                                            String status = jsonObj.getString("status");
                                                                            if (status.matches("success")) {
                                                                                JSONObject threadInfo = jsonObj.getJSONObject("data");
                                                                                // Stored locally first, then opened; this path does
                                                                                // not log the thread through Gson.
                                                                                addThreadData(threadInfo, currentUserId);
                                                                                final int threadId = threadInfo.getInt("tid");
                                                                                Intent intent = new Intent(context, Conversation.class);
                                                                                intent.putExtra("name", threadInfo.getString("name"));
                                                                                intent.putExtra("id", threadInfo.getInt("tid"));
                                                                                intent.putExtra("picture", threadInfo.getString("picture"));
                                                                                context.startActivity(intent);
                                                                            }else if(jsonObj.getString("code").matches("0133")){
                                                                                int offender = Integer.parseInt(jsonObj.getJSONObject("request").getString("offender"));
                                                                                ((Activity)context).runOnUiThread(
                                                                                        new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                MaterialDialog unblockUserDialog = null;
                                                                                                try{
                                                                                                    unblockUserDialog = new MaterialDialog.Builder(context)
                                                                                                            .title("Unblock User")
                                                                                                            .content(jsonObj.getString("message"))
                                                                                                            .positiveText("Unblock")
                                                                                                            .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                                                                                            .negativeText("Cancel")
                                                                                                            .negativeColor(context.getResources().getColor(android.R.color.black))
                                                                                                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                                                                @Override
                                                                                                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                                                    // Starts the unblock request for the offender taken
                                                                                                                    // from this reply.
                                                                                                                    unblockUser(offender);
                                                                                                                }
                                                                                                            })
                                                                                                            .build();
                                                                                                }catch(JSONException e){
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                if (unblockUserDialog != null) {
                                                                                                    unblockUserDialog.show();
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                );
                                                                            }else{
                                                                                // Any other status shows the server message on the
                                                                                // UI thread.
                                                                                try{
                                                                                    ((Activity)context).runOnUiThread(
                                                                                            new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    try {
                                                                                                        CommonHelper.showError(context, jsonObj.getString("message"));
                                                                                                    }catch(JSONException e){
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                    );
                                                                                }catch (Exception e){
                                                                                    e.printStackTrace();
                                                                                }
                                                                            }
                                                                        } catch (JSONException ex) {
                                                                            Log.d(TAG + ":GET", "What the hell?");
                                                                            ex.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    } else {
                                                        CommonHelper.showError(context, "Please check your Internet connection");
                                                    }
                                                }
                                                break;
                                            case 7:
                                                // Repeats the thread-id check even though this
                                                // option was only added when the id was positive.
                                                if (user.getThreadId() > 0) {
                                                    Intent intent = new Intent(context, ThreadInfo.class);
                                                    intent.putExtra("id", user.getThreadId());
                                                    context.startActivity(intent);
                                                }
                                                break;
                                            case 8:
                                                Intent addContact = new Intent(Intent.ACTION_INSERT);
                                                addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                                addContact.putExtra(ContactsContract.Intents.Insert.PHONE, user.getPhoneNumber());
                                                addContact.putExtra(ContactsContract.Intents.Insert.NAME, user.getFullName());
                                                context.startActivity(addContact);
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder1.show();
                        }
                    });
                }else{
                    userMoreOptions.setVisibility(View.GONE);
                    itemView.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * Posts the offender id with z set to 1 to api/users/unblock. On success it stores and opens
     * the thread from the reply's z object. Exceptions while building the request end the method
     * silently.
     */
    private void unblockUser(int offenderId){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("offender", offenderId);
            jsonObject.put("z", 1);
            Call call = dbHelper.formSubmit(context, "api/users/unblock", jsonObject);
            if(call!=null){
                // cancelable(false) keeps the wait dialog up until the callback dismisses it.
                final MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title("Unblocking User")
                        .content("Wait while we are unblocking this user.")
                        .cancelable(false)
                        .build();
                dialog.show();
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure the wait dialog closes and the user sees no message.
                        dialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Dismissed before the body is read, so a failed read still clears the
                        // dialog.
                        dialog.dismiss();
                        String jsonString = response.body().string();
                        response.body().close();
                        Log.d(TAG + ":GET", jsonString);
                        try {
                            final JSONObject jsonObj = new JSONObject(jsonString);
                            String status = jsonObj.getString("status");
                            if (status.matches("success")) {
                                // On success the thread data sits under z, not under data as in
                                // the create-thread reply.
                                JSONObject threadInfo = jsonObj.getJSONObject("z");
                                addThreadData(threadInfo, currentUserId);
                                final int threadId = threadInfo.getInt("tid");
                                Intent intent = new Intent(context, Conversation.class);
                                // Per-viewer keys take precedence: with currentUserId 42, name42
                                // and picture42 are used if present, otherwise plain name and
                                // picture.
                                String threadName = threadInfo.getString("name");
                                if(threadInfo.has("name"+currentUserId)){
                                    threadName = threadInfo.getString("name"+currentUserId);
                                }
                                String threadPicture = threadInfo.getString("picture");
                                if(threadInfo.has("picture"+currentUserId)){
                                    threadPicture = threadInfo.getString("picture"+currentUserId);
                                }
                                intent.putExtra("name", threadName);
                                intent.putExtra("id", threadInfo.getInt("tid"));
                                intent.putExtra("picture", threadPicture);
                                context.startActivity(intent);
                            }else{
                                try{
                                    ((Activity)context).runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        CommonHelper.showError(context, jsonObj.getString("message"));
                                                    }catch(JSONException e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                    );
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }catch(Exception e){

        }
    }

    /**
     * Turns a server thread object into one MyThreads record and passes a one-element list to
     * Database.addThreads. A missing tid, isGroup, name, picture, message, total, time or
     * completed throws, is caught at the end, and nothing is stored.
     */
    private void addThreadData(JSONObject thread, int currentUserId){
        try{
            MyThreads threads = new MyThreads();
            List<MyThreads> mThreads = new ArrayList<>();
            // tid is read as a string and parsed, so both 12 and "12" from the server give 12.
            threads.setId(Integer.parseInt(thread.getString("tid")));
            // Group threads ("1") keep the shared name; for other threads a per-viewer name such
            // as name42 wins when present.
            if(thread.getString("isGroup").matches("1")){
                threads.setName(thread.getString("name"));
            }else {
                if(thread.has("name"+currentUserId)){
                    threads.setName(thread.getString("name"+currentUserId));
                }else{
                    threads.setName(thread.getString("name"));
                }
            }
            // The numbers field is always stored as an empty string.
            threads.setNumbers("");
            // The picture follows the same rule as the name: shared for groups, per-viewer when
            // present otherwise.
            if(thread.getString("isGroup").matches("1")) {
                threads.setPicture(thread.getString("picture"));
            }else{
                if(thread.has("picture"+currentUserId)){
                    threads.setPicture(thread.getString("picture"+currentUserId));
                }else{
                    threads.setPicture(thread.getString("picture"));
                }
            }
            // chatEmail and archived are optional; when absent their setters are not called.
            if(thread.has("chatEmail")) {
                threads.setChatEmail(thread.getString("chatEmail"));
            }
            threads.setMessage(thread.getString("message"));
            threads.setTotal(thread.getInt("total"));
            threads.setTime(thread.getLong("time"));
            threads.setCompleted(thread.getInt("completed"));
            if(thread.has("archived")) {
                threads.setArchived(thread.getInt("archived"));
            }
            // For non-group threads the isGroup setter receives number<uid> when present,
            // otherwise the raw isGroup value. The stored name is then replaced by
            // Database.getUserName called with that name, that value and 0.
            if(thread.getString("isGroup").matches("1")) {
                threads.setIsGroup(thread.getString("isGroup"));
            }else{
                if(thread.has("number"+currentUserId)){
                    threads.setIsGroup(thread.getString("number"+currentUserId));
                    threads.setName(Database.getUserName(threads.getName(), threads.getIsGroup(), 0));
                }else{
                    threads.setIsGroup(thread.getString("isGroup"));
                    threads.setName(Database.getUserName(threads.getName(), threads.getIsGroup(), 0));
                }
            }
            // Local bookkeeping is reset for the new record: last data update 0, sync 1, and
            // creator 0 unless messageUid is given.
            threads.setLastDataUpdateTime(0L);
            threads.setSync(1);
            threads.setLastMessageCreatorId(0);
            // The inner try means a non-numeric messageUid only loses the creator id and still
            // stores the thread.
            try  {
                // has and isNull together skip both a missing key and an explicit JSON null.
                if(thread.has("messageUid") && !thread.isNull("messageUid")){
                    threads.setLastMessageCreatorId(Integer.parseInt(thread.getString("messageUid")));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            mThreads.add(threads);
            // The single-item list is passed to Database.addThreads.
            Database.addThreads(mThreads);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
