/*
 * Backs a search result list in which each Search item's type number picks both the row layout and
 * how the row is bound. The types are thread rows (1 and 2), contact rows (3), section headers
 * (4–6), empty-section notices (7–9) and a contacts-permission row (10). Tapping a thread row
 * opens Conversation straight away. Tapping a contact row posts to api/threads/create; on success,
 * addThreadData stores the returned thread and its members in the local Database before
 * Conversation opens. One error code instead offers an unblock, which runs unblockUser and follows
 * the same store-then-open path. The hosting Context must implement SearchAdapterCallback and, for
 * the dialog and error paths, be an Activity.
 */
package com.melsalin.zala.adaptors;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Search;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that click handlers need after binding: the context for starting activities and
 * dialogs, the current user's id for per-user JSON keys, and the tile provider for placeholder
 * avatars.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {

    /**
     * Held by reference, not copied; changing this list outside update() without a notify call
     * leaves the RecyclerView out of step with its contents.
     */
    private List<Search> searchItems;
    private Context context;
    private static final String TAG = "SearchAdapter";
    /**
     * Cast from the constructor's context; the permission row's button calls accessContacts on it.
     */
    SearchAdapterCallback callback;
    // Shared Preferences
    SharedPreferences sharedPreferences;
    /**
     * Private preference file that holds the UID read in the constructor and the TOKEN sent with
     * thread-creation requests.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";

    //User Id of Current User
    int currentUserId = 0;

    /**
     * Builds placeholder avatar bitmaps, tileSize pixels on each side, for rows that have no
     * picture.
     */
    LetterTileProvider tileProvider;
    int tileSize;
    Resources res;

    /**
     * Throws a RuntimeException at once when the context does not implement SearchAdapterCallback,
     * so the cast below cannot fail. The tile padding is 10dp converted to pixels for the device
     * density, and the user id becomes 0 when no UID string was saved.
     */
    public SearchAdapter(Context context,List<Search> searchItems) {
        this.context = context;
        this.searchItems = searchItems;
        if (!(context instanceof SearchAdapterCallback)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        callback = (SearchAdapterCallback) context;

        tileSize = context.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
        float offset = CommonHelper.convertDpToPixel(context,10);
        tileProvider = new LetterTileProvider(context,offset,true);

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        currentUserId = Integer.parseInt(sharedPreferences.getString("UID","0"));

    }
    /**
     * Field initializers run before the constructor body, so this helper is ready for both the
     * create-thread and unblock requests.
     */
    ZDBHelper dbHelper = new ZDBHelper();

    /**
     * Maps the item type to a layout: 1 and 2 share the thread layout, and 4–6 share the header
     * layout. Any type not listed, including 7–9, gets the no-result layout. bindSearchItem relies
     * on the views of the layout chosen here for each type.
     */
    @Override
    public SearchAdapter.SearchViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {

        View itemView;
        if(viewType == 1 || viewType == 2){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_thread, parent, false);
        }
        else if(viewType == 3){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_contact, parent, false);
        }
        else if(viewType == 4 || viewType == 5 || viewType == 6){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_headers, parent, false);
        }
        else if(viewType == 10){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_contacts_permission, parent, false);
        }
        else{
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_search_result, parent, false);
        }

        return new SearchViewHolder(itemView);
    }

    /**
     * The model's type is returned unchanged as the view type, so holders are recycled only among
     * rows of the same type. A holder therefore always has the layout that bindSearchItem expects
     * for that type.
     */
    @Override
    public int getItemViewType(int position) {

        return searchItems.get(position).getType();
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder,int position) {
        holder.bindSearchItem(searchItems.get(position),position);
    }

    @Override
    public int getItemCount() {
        return searchItems.size();
    }

    /**
     * Swaps in the new list by reference and rebinds every row; there is no diffing, so each call
     * redraws the whole list.
     */
    public void update(List<Search> searchItems){
        this.searchItems = searchItems;
        notifyDataSetChanged();
    }


    /**
     * Caches child views for every row kind.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {



        ImageView searchProfileIcon;
        SimpleDraweeView searchProfilePhoto;
        TextView searchLabel;
        TextView searchNumber;
        TextView headerLabel;
        TextView noSearchResultNotice;
        Button permissionButton;

        public SearchViewHolder(View view) {
            super(view);

            // Looks up every possible child whichever layout was inflated; views absent from that
            // layout stay null, and each bind branch touches only the views of its own type's
            // layout.
            searchProfileIcon = (ImageView) view.findViewById(R.id.searchProfileIcon);
            searchProfilePhoto = (SimpleDraweeView) view.findViewById(R.id.searchProfilePhoto);
            searchLabel = (TextView) view.findViewById(R.id.searchLabel);
            searchNumber = (TextView) view.findViewById(R.id.searchNumber);
            headerLabel = (TextView) view.findViewById(R.id.headerLabel);

            noSearchResultNotice = (TextView) view.findViewById(R.id.noSearchResultNotice);

            permissionButton = (Button) view.findViewById(R.id.contactPermission);
        }

        /**
         * Dispatches on the item's type. The thread, contact and permission branches also set
         * click listeners, so each bind replaces whatever listener a recycled row held before. A
         * type with no branch leaves the row as inflated.
         */
        public void bindSearchItem(final Search searchItem,int i) {

            if(searchItem.getType() == 1){

                searchLabel.setText(searchItem.getLabel());

                boolean valid = true;
                // A picture counts only when it is non-null and non-empty, since matches("") is
                // true only for the empty string. The photo is shown and the letter icon hidden,
                // so a recycled row never shows both.
                if(searchItem.getPicture() != null && !searchItem.getPicture().matches("")){
                    valid = true;
                    searchProfileIcon.setVisibility(View.GONE);
                    searchProfilePhoto.setVisibility(View.VISIBLE);
                    // The picture string is parsed as a URI and handed to the drawee view, which
                    // loads the image itself.
                    Uri uri = Uri.parse(searchItem.getPicture());
                    searchProfilePhoto.setImageURI(uri);
                }
                else {
                    valid = false;
                }

                // Without a picture the visibilities are set back the other way, which matters for
                // holders recycled from rows that had a photo.
                if(!valid){
                    searchProfilePhoto.setVisibility(View.GONE);
                    searchProfileIcon.setVisibility(View.VISIBLE);


                    String color = "";


                    // Stored colors lack the leading hash, so a value like a1b2c3 becomes #a1b2c3.
                    // A null or empty color leaves the string empty, and the getLetterTile
                    // overload without a color is used.
                    if(searchItem.getColor() != null && !searchItem.getColor().matches("")){
                        color = "#"+searchItem.getColor();
                    }

                    if(color.matches("")){
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));
                    }
                    else{
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize,color);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));

                    }

                }

                // Thread rows already carry their thread id, so tapping opens the conversation
                // from the search item with no network call.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, Conversation.class);
                        i.putExtra("name", searchItem.getLabel());
                        i.putExtra("id",searchItem.getId());
                        i.putExtra("picture",searchItem.getPicture());

                        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                        // Conversation in the task instead of stacking another one on top.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(i);
                    }
                });

            }
            else if(searchItem.getType() == 2){

                // Type 2 rows are bound and opened exactly like type 1 rows.
                searchLabel.setText(searchItem.getLabel());

                boolean valid = true;
                if(searchItem.getPicture() != null && !searchItem.getPicture().matches("")){
                    valid = true;
                    searchProfileIcon.setVisibility(View.GONE);
                    searchProfilePhoto.setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(searchItem.getPicture());
                    searchProfilePhoto.setImageURI(uri);
                }
                else {
                    valid = false;
                }

                if(!valid){
                    searchProfilePhoto.setVisibility(View.GONE);
                    searchProfileIcon.setVisibility(View.VISIBLE);


                    String color = "";


                    if(searchItem.getColor() != null && !searchItem.getColor().matches("")){
                        color = "#"+searchItem.getColor();
                    }

                    if(color.matches("")){
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));
                    }
                    else{
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize,color);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));

                    }

                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(context, Conversation.class);
                        i.putExtra("name", searchItem.getLabel());
                        i.putExtra("id",searchItem.getId());
                        i.putExtra("picture",searchItem.getPicture());

                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        context.startActivity(i);
                    }
                });

            }
            else if(searchItem.getType() == 3){

                // Contact rows also show the phone number, which is what the thread-creation
                // request sends.
                searchLabel.setText(searchItem.getLabel());
                searchNumber.setText(searchItem.getNumber());

                boolean valid = true;
                if(searchItem.getPicture() != null && !searchItem.getPicture().matches("")){
                    valid = true;
                    searchProfileIcon.setVisibility(View.GONE);
                    searchProfilePhoto.setVisibility(View.VISIBLE);
                    Uri uri = Uri.parse(searchItem.getPicture());
                    searchProfilePhoto.setImageURI(uri);
                }
                else {
                    valid = false;
                }

                if(!valid){
                    searchProfilePhoto.setVisibility(View.GONE);
                    searchProfileIcon.setVisibility(View.VISIBLE);


                    String color = "";


                    if(searchItem.getColor() != null && !searchItem.getColor().matches("")){
                        color = "#"+searchItem.getColor();
                    }

                    if(color.matches("")){
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));
                    }
                    else{
                        Bitmap letterTile = tileProvider.getLetterTile(searchItem.getLabel(),"key",tileSize,tileSize,color);
                        searchProfileIcon.setImageDrawable(new BitmapDrawable(context.getResources(),letterTile));

                    }

                }


                // A contact has no thread id yet, so tapping it first asks the server at
                // api/threads/create for a thread and only opens Conversation from the reply.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final JSONObject json = new JSONObject();


                        // Without a network connection the request is never built, and only an
                        // error message is shown.
                        if (!new NetworkConnectivity(context).isNetworkAvailable()) {
                            CommonHelper.showError(context, "Please check your Internet connection");

                        } else {
                            try {
                                json.put("token",sharedPreferences.getString("TOKEN","NNNOOO"));
                                // numbers and contacts are sent as strings that hold one-element
                                // JSON array text, not as JSONArray objects. For example, the
                                // number 5550100 becomes the string value ["5550100"].
                                json.put("numbers","[\""+searchItem.getNumber()+"\"]");
                                json.put("contacts","[\""+searchItem.getLabel()+"\"]");

                                // A null Call means nothing further happens: no progress dialog,
                                // no request and no message.
                                Call ca  = dbHelper.formSubmit(context,"api/threads/create",json);

                                if(ca != null){
                                    final ProgressDialog progress = new ProgressDialog(context);
                                    progress.setTitle(context.getString(R.string.loading));
                                    progress.setMessage(context.getString(R.string.creating_conversation));
                                    // The progress dialog is shown before enqueueing and is
                                    // dismissed in both the failure and the response callbacks.
                                    progress.show();

                                    // enqueue runs the request asynchronously and calls back on an
                                    // OkHttp worker thread, not the UI thread.
                                    ca.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e){
                                            Log.d(TAG + ":GET","ERRRRRORR");
                                            e.printStackTrace();

                                            Log.d(TAG + ":GET",call.toString());
                                            progress.dismiss();
                                        }
                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {


                                            // The body can be read only once; string() consumes
                                            // it, after which it is closed.
                                            String myResponse = response.body().string();
                                            response.body().close();

                                            Log.d(TAG + ":GET",myResponse);
                                            progress.dismiss();

                                            try {
                                                final JSONObject jsonObj = new JSONObject(myResponse);

                                                // Any status other than success goes to the error
                                                // handling below.
                                                if (jsonObj.getString("status").matches("success")) {
                                                    final JSONObject z = jsonObj.getJSONObject("data");

                                                    //Add thread data to database
                                                    String name = addThreadData(z,currentUserId);

                                                    // A null or empty result from addThreadData falls
                                                    // back to the server's name field. Empty is what it
                                                    // returns when storing the thread threw before the
                                                    // name was resolved.
                                                    if(name == null){
                                                        name = z.getString("name");
                                                    }

                                                    if(name.matches("")){
                                                        name = z.getString("name");
                                                    }

                                                    // Throws if tid is missing or not numeric, which
                                                    // sends control to the JSONException handler before
                                                    // any Intent is built.
                                                    z.getInt("tid");

                                                    Intent i = new Intent(context, Conversation.class);
                                                    i.putExtra("name", name);
                                                    i.putExtra("id",z.getInt("tid"));
                                                    i.putExtra("picture",z.getString("picture"));

                                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    context.startActivity(i);

                                                } else {
                                                    // Show Error
                                                    if(jsonObj.getString("code").matches("0133")){
                                                        // For this error code, the blocked user's id arrives
                                                        // as a string under request.offender and is parsed
                                                        // to an int for unblockUser.
                                                        final int offender = Integer.parseInt(jsonObj.getJSONObject("request").getString("offender"));

                                                        ((Activity)context).runOnUiThread(new Runnable() {
                                                            public void run() {

                                                                MaterialDialog dialog = null;
                                                                try {
                                                                    dialog = new MaterialDialog.Builder(context)
                                                                        .title("Unblock User")
                                                                        .content(jsonObj.getString("message"))
                                                                        .positiveText("Unblock")
                                                                        .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                                                        .negativeText("Cancel")
                                                                        .negativeColor(context.getResources().getColor(android.R.color.black))
                                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                            @Override
                                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                // Confirming passes the parsed id to unblockUser,
                                                                                // which makes its own request and opens the
                                                                                // conversation on success.
                                                                                unblockUser(offender);
                                                                            }
                                                                        }).build();
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                dialog.show();
                                                            }
                                                        });
                                                    }
                                                    else{
                                                        // Every other error code shows the server's message
                                                        // text, again posted to the UI thread.
                                                        try {
                                                            ((Activity)context).runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        CommonHelper.showError(context, jsonObj.getString("message"));
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });

                                                        }
                                                        catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }




                                                }
                                            } catch (JSONException e) {
                                                // Malformed JSON or a missing field in either branch
                                                // ends here with only a log entry.
                                                Log.d(TAG + ":GET","What the hell?");
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } catch (JSONException e) {
                                // Failures while building the request body, or an IOException from
                                // formSubmit, are only logged.
                                e.printStackTrace();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    }
                });

            }
            else if(searchItem.getType() == 4){
                // Header rows only set their title and get no click listener; since holders are
                // recycled by type, no stale listener from another row kind can remain.
                headerLabel.setText("Conversations");
            }
            else if(searchItem.getType() == 5){
                headerLabel.setText("Archived Chats");
            }
            else if(searchItem.getType() == 6){
                headerLabel.setText("Contacts");
            }
            else if(searchItem.getType() == 7){
                // Empty-section notices for types 7–9, which use the no-result layout chosen in
                // onCreateViewHolder.
                noSearchResultNotice.setText("No Conversations");
            }
            else if(searchItem.getType() == 8){
                noSearchResultNotice.setText("No Archived Chats");
            }
            else if(searchItem.getType() == 9){
                noSearchResultNotice.setText("No Contacts");
            }
            else if(searchItem.getType() == 10){
                // The permission row hands the request to the host through accessContacts; the
                // adapter asks for no permission itself.
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.accessContacts();
                    }
                });
            }



        }
    }



    /**
     * Posts the offender id to api/users/unblock. On success it stores the thread returned under z
     * and opens it, picking the display name and picture by per-user keys. A dialog that cannot be
     * cancelled covers the request and is dismissed in both callbacks. Apart from a server error
     * message, failures end without telling the user.
     */
    private void unblockUser(int offender) {
        // Request body for the unblock call
        final JSONObject json = new JSONObject();

        try{

            json.put("offender",offender);
            json.put("z",1);

            Call ca  = dbHelper.formSubmit(context,"api/users/unblock",json);

            // A null Call means no request was made, so no dialog is shown.
            if(ca != null){
                final MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title("Unblocking User")
                        .content("Wait while we are unblocking this user.")
                        .cancelable(false)
                        .build();
                dialog.show();

                // As with thread creation, these callbacks run on an OkHttp worker thread, which
                // is why the error path posts to the UI thread.
                ca.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e){
                        dialog.dismiss();
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        // The dialog is dismissed before the body is read, so an IOException from
                        // the read cannot leave the non-cancellable dialog on screen.
                        dialog.dismiss();
                        String myResponse = response.body().string();
                        response.body().close();

                        Log.d(TAG + ":GET",myResponse);
                        try {
                            final JSONObject jsonObj = new JSONObject(myResponse);

                            if (jsonObj.getString("status").matches("success")) {

                                // Here the thread object arrives under the key z, not under data
                                // as in the create response.
                                final JSONObject z = jsonObj.getJSONObject("z");

                                String name = addThreadData(z,currentUserId);

                                z.getInt("tid");

                                Intent i = new Intent(context, Conversation.class);
                                // Take currentUserId 42 with a null or empty stored name: name is
                                // tried first, and name42 replaces it when the response has that
                                // key, so the per-user value wins.
                                if(name == null){
                                    name = z.getString("name");
                                    if(z.has("name"+currentUserId))
                                        name = z.getString("name"+currentUserId);
                                }

                                if(name.matches("")){
                                    name = z.getString("name");
                                    if(z.has("name"+currentUserId))
                                        name = z.getString("name"+currentUserId);
                                }

                                // The picture follows the same rule: picture42 replaces picture
                                // when present.
                                String url = z.getString("picture");

                                if(z.has("picture"+currentUserId))
                                    url = z.getString("picture"+currentUserId);

                                i.putExtra("name", name);
                                i.putExtra("id",z.getInt("tid"));
                                i.putExtra("picture",url);

                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                context.startActivity(i);

                            } else {
                                // Show Error
                                try {
                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                CommonHelper.showError(context, jsonObj.getString("message"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }

        }
        catch (Exception e){

        }
    }

    /**
     * Writes one thread from a server JSON object to the local Database, then its members and
     * their thread connections, and returns the thread's display name. One-to-one threads take
     * name and picture from the per-user keys when present; groups use the plain keys. If building
     * or saving the thread fails, the method returns the name resolved so far and skips the
     * members; that name is empty unless the failure came after it was set. A failure in the
     * member section is logged and the name is still returned.
     */
    private String addThreadData(JSONObject z,int currentUserId){
        String tname = "";

        // Add new Threads to Local Database
        try{
            MyThreads thread = new MyThreads();
            List<MyThreads> threads = new ArrayList<>();

            // tid is read as a string and parsed, so a non-numeric id throws and ends the thread
            // section.
            thread.setId(Integer.parseInt(z.getString("tid")));
            // isGroup is compared as the string 1; any other value takes the one-to-one path.
            if(z.getString("isGroup").matches("1")) {
                thread.setName(z.getString("name"));
            }
            else{
                if(z.has("name"+currentUserId)){
                    thread.setName(z.getString("name"+currentUserId));
                }
                else{
                    thread.setName(z.getString("name"));
                }
            }


            thread.setNumbers("");

            if(z.getString("isGroup").matches("1")) {
                thread.setPicture(z.getString("picture"));
            }
            else{
                if(z.has("picture"+currentUserId)){
                    thread.setPicture(z.getString("picture"+currentUserId));
                }
                else{
                    thread.setPicture(z.getString("picture"));
                }
            }

            // formattedMessage is preferred, and message is read only when it is absent; getString
            // throws if neither key exists.
            if(z.has("formattedMessage")) {
                thread.setMessage(z.getString("formattedMessage"));
            }else{
                thread.setMessage(z.getString("message"));
            }

            thread.setTotal(z.getInt("total"));
            thread.setTime(z.getLong("time"));
            thread.setCompleted(z.getInt("completed"));

            // archived defaults to 0 when absent, while chatEmail is simply left unset.
            if(z.has("archived"))
                thread.setArchived(z.getInt("archived"));
            else
                thread.setArchived(0);

            if(z.has("chatEmail"))
                thread.setChatEmail(z.getString("chatEmail"));


            if(z.getString("isGroup").matches("1")){
                thread.setIsGroup(z.getString("isGroup"));
            }
            else {
                thread.setIsGroup(z.getString("isGroup"));

                // For one-to-one threads the chosen name goes through Database.getUserName, and
                // that result is what the caller receives.
                thread.setName(Database.getUserName(thread.getName(), thread.getIsGroup(), 0));

            }

            tname = thread.getName();
            // The thread is saved as synced, with zero data-update time and creator id; the
            // creator is filled in below when the response has one.
            thread.setLastDataUpdateTime(0);
            thread.setSync(1);

            thread.setLastMessageCreatorId(0);

            // Guarded on its own, so an absent, null or non-numeric messageUid leaves the creator
            // at 0 without stopping the save.
            try {
                if (z.has("messageUid")) {
                    if(!z.isNull("messageUid")){
                        thread.setLastMessageCreatorId(Integer.parseInt(z.getString("messageUid")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            threads.add(thread);

            // Database.addThreads takes a list, even for this single thread.
            Database.addThreads(threads);

        }
        catch (Exception e){
            e.printStackTrace();
            return tname;
        }

        // Add Users Data
        try{
            // A missing users object throws and is caught below, leaving the thread saved without
            // members.
            JSONObject users  = z.getJSONObject("users");

            Map<Integer,ThreadUsers> listOfUserToAdd = new HashMap<Integer,ThreadUsers>();
            Map<Integer,ThreadUsers> listOfConnectionToUpdate = new HashMap<Integer,ThreadUsers>();
            Map<Integer,ThreadUsers> listOfConnectionToAdd = new HashMap<Integer,ThreadUsers>();

            // Members are processed only when users has keys and a positive count; the loop itself
            // is bounded by the real length of data.
            if(users.length() > 0 && users.getInt("count") > 0){
                JSONArray data = users.getJSONArray("data");

                if(data.length() > 0){


                    for (int i = 0; i < data.length(); i++) {
                        if(data.getJSONObject(i) != null){

                            JSONObject single = data.getJSONObject(i);

                            ThreadUsers user = new ThreadUsers();

                            // Connections
                            int connectId = Database.getLocalUsersConnectId(z.getInt("tid"),single.getInt("id"));

                            int isAdmin = 0;

                            // The admin flag is 1 only for the member whose id equals
                            // currentUserId.
                            if(currentUserId == single.getInt("id")){
                                isAdmin = 1;
                            }

                            ThreadUsers connection = new ThreadUsers();
                            if(connectId == 0) {
                                connection.setThreadId(z.getInt("tid"));
                                connection.setUid(single.getInt("id"));
                                connection.setArchived(single.getInt("archived"));
                                connection.setAdmin(isAdmin);

                                // All three maps are keyed by user id, so a member listed twice in
                                // data keeps only its last entry.
                                listOfConnectionToAdd.put(single.getInt("id"),connection);
                            }else{
                                connection.setId(connectId);
                                connection.setThreadId(z.getInt("tid"));
                                connection.setUid(single.getInt("id"));
                                connection.setArchived(single.getInt("archived"));
                                connection.setAdmin(isAdmin);

                                listOfConnectionToUpdate.put(single.getInt("id"),connection);
                            }



                            user.setId(single.getInt("id"));
                            user.setUid(single.getInt("id"));
                            user.setFirstName(single.getString("firstName"));
                            user.setLastName(single.getString("lastName"));
                            user.setFullName(single.getString("fullName"));
                            user.setInitials(single.getString("initials"));
                            user.setNameMid(single.getString("nameMid"));
                            user.setPicture(single.getString("picture"));
                            // zala arrives as a string and is parsed into the on-app flag, so a
                            // non-numeric value throws and stops the member section.
                            user.setIsOnZala(Integer.parseInt(single.getString("zala")));
                            user.setCountryCode(single.getString("countryCode"));
                            user.setNumber(single.getString("number"));
                            user.setPhoneNumber(single.getString("phoneNumber"));

                            if(single.has("color"))
                                user.setColor(single.getString("color"));

                            // Replaces the server fullName set above with the result of the local
                            // lookup on fullName and number.
                            user.setFullName(Database.getUserName(single.getString("fullName"), single.getString("number"), 0));

                            // Online state comes from the local store, not the response. Any
                            // failure while reading it leaves the values not yet read at 0.
                            JSONObject obj = Database.getIsActive(single.getString("phoneNumber"),1);
                            int property = 0;
                            long time = 0;

                            try {
                                property = obj.getInt("isOnline");
                                time = obj.getLong("lastActive");

                            } catch (Exception e) {
                                Log.d(TAG + "Online", "Online Error 3");
                                e.printStackTrace();
                            }

                            user.setIsOnline(property);
                            user.setLastActive(time);

                            listOfUserToAdd.put(single.getInt("id"),user);
                        }
                    }

                    // Connection creates and updates are written in batches after the loop. An
                    // exception on any member therefore skips every database write in this
                    // section.
                    if(listOfConnectionToAdd.size() > 0)
                        Database.createConnections(listOfConnectionToAdd.values().toArray(new ThreadUsers[0]));
                    if(listOfConnectionToUpdate.size() > 0)
                        Database.updateConnections(listOfConnectionToUpdate.values().toArray(new ThreadUsers[0]));

                }
                // Users are saved in one batch after their connections.
                if(listOfUserToAdd.size() > 0){
                    Log.i(TAG,"USERS LENGTH => "+listOfUserToAdd.size());
                    Database.addUsers(listOfUserToAdd.values().toArray(new ThreadUsers[0]));
                }


            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return tname;
    }

    /**
     * Implemented by the Context passed to the constructor; accessContacts is called from the
     * permission row's button.
     */
    public interface SearchAdapterCallback{
        void testFunction();
        void accessContacts();
    }
}
