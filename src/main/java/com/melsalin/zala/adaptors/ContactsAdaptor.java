/*
 * Shows a phone-contact list in a RecyclerView and turns a tap on a row into a conversation, a
 * group-creation screen or the system's add-contact screen. Each MyContacts item picks its row
 * layout from its header flag and its type. For a contact tap, the number is normalised to E.164
 * with libphonenumber, using the country code from preferences or the SIM. A thread already in the
 * local Database is opened at once; otherwise the server is asked to create one. Server replies go
 * through addThreadData, which stores the thread, its user connections and its users, and returns
 * the name to show. A reply about a blocked user leads to an unblock dialog and then to
 * unblockUser, which stores and opens the thread in the same way.
 */
package com.melsalin.zala.adaptors;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.LetterTileProvider;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.CreateGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdaptor extends RecyclerView.Adapter<ContactsAdaptor.ContactViewHolder> {

    /**
     * Log tag built from the class name; the network callbacks append ":GET" or "Online" to it.
     */
    private static final String TAG = ContactsAdaptor.class.getSimpleName();

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_CONTENT = 2;
    /**
     * Name of the private SharedPreferences file. COUNTRY_CODE and UID are read from it in the
     * constructors, and TOKEN is read in the click handler.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";
    private boolean addOtherOptions = false;
    private Context context;
    /**
     * Builds the OkHttp calls for thread creation and unblocking; formSubmit may return null, in
     * which case no request is sent.
     */
    ZDBHelper dbHelper = new ZDBHelper();

    /**
     * Letter-tile bitmaps are used when a row has no picture; tileSize is the letter_tile_size
     * dimension in pixels, used for both width and height.
     */
    LetterTileProvider tileProvider;
    int tileSize;

    Resources res;

    /**
     * Parsed from the UID preference, with "0" when the key is absent. It selects the per-user
     * keys such as "name42" and "picture42", and it marks the current user as admin in
     * addThreadData.
     */
    int currentUserId = 0;

    private MyContacts[] contacts;
    /**
     * The list every adapter method reads. When it is built from an array it is a fixed-size
     * Arrays.asList view backed by that array.
     */
    private List<MyContacts> contactsList;
    /**
     * Default region for parsing numbers written without a leading "+"; a number that already
     * starts with "+" ignores it.
     */
    private String countryCode;

    SharedPreferences sharedPreferences;

    /**
     * Keeps the caller's list reference rather than a copy. Changes the caller makes show up only
     * after a notify call such as refill.
     */
    public ContactsAdaptor(List<MyContacts> contactsList, Context context, boolean addOtherOptions) {
        this.contactsList = contactsList;

        this.context = context;
        this.addOtherOptions = addOtherOptions;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // libphonenumber region codes are upper-case two-letter codes, so the SIM ISO value (for
        // example "us") is upper-cased to "US". This value is used only when no COUNTRY_CODE
        // preference is stored.
        String countryCodeValue = tm.getSimCountryIso().toUpperCase();

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.countryCode = sharedPreferences.getString("COUNTRY_CODE", countryCodeValue);
        // Integer.parseInt requires the stored UID to be a decimal integer; a missing key gives 0.
        this.currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);

        // The 10 dp offset is converted to pixels for the current screen density before it is
        // given to the tile provider.
        float letterTileOffset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, letterTileOffset, true);
    }

    /**
     * Does the same setup as the list constructor, but contactsList becomes a fixed-size view over
     * the array. Because of that, add or remove calls on it throw UnsupportedOperationException.
     */
    public ContactsAdaptor(MyContacts[] contacts, Context context, boolean addOtherOptions) {
        this.contacts = contacts;
        this.contactsList = Arrays.asList(contacts);

        this.context = context;
        this.addOtherOptions = addOtherOptions;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getSimCountryIso().toUpperCase();

        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.countryCode = sharedPreferences.getString("COUNTRY_CODE", countryCodeValue);
        this.currentUserId = Integer.parseInt(sharedPreferences.getString("UID", "0"));

        res = context.getResources();
        tileSize = res.getDimensionPixelSize(R.dimen.letter_tile_size);

        float letterTileOffset = CommonHelper.convertDpToPixel(context, 10);
        tileProvider = new LetterTileProvider(context, letterTileOffset, true);
    }

    /**
     * Maps view types 0 to 4 to their own layouts; any other type, which in practice is 5, gets
     * the support row layout. Every layout shares ContactViewHolder, so holder fields whose ids a
     * layout lacks stay null.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactViewHolder holder;
        if(viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_header, parent, false);
            holder = new ContactViewHolder(view);
        } else if(viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_item, parent, false);
            holder = new ContactViewHolder(view);
        } else if(viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_create_group_item, parent, false);
            holder = new ContactViewHolder(view);
        } else if(viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_me, parent, false);
            holder = new ContactViewHolder(view);
        } else if(viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_contact, parent, false);
            holder = new ContactViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.support_contact_item, parent, false);
            holder = new ContactViewHolder(view);
        }

        return holder;
    }

    /**
     * The header flag is checked first, so a header row gets type 0 whatever its type value. Types
     * 1 to 5 pass through unchanged, and any other type also falls back to 0. For example, a
     * non-header item of type 7 gets 0 and is inflated with the contact_header layout.
     */
    @Override
    public int getItemViewType(int position) {
        if(contactsList.get(position).isHeader){
            return 0;
        } else if(contactsList.get(position).getType() == 1){
            return 1;
        } else if(contactsList.get(position).getType() == 2){
            return 2;
        } else if(contactsList.get(position).getType() == 3){
            return 3;
        } else if(contactsList.get(position).getType() == 4) {
            return 4;
        } else if(contactsList.get(position).getType() == 5) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Binds the row and sets a new click listener on each bind. The listener captures the contact
     * bound at that moment, so a recycled row always acts on its current item.
     */
    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {

        final MyContacts contact = contactsList.get(position);

        holder.bindContact(contact, position);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Header rows ignore taps.
                if(contact.isHeader) {
                } else if(contact.getType() == 1
                        || contact.getType() == 3
                        || contact.getType() == 5){
                    Log.d(TAG, "CREATE THREAD CLICKED");
                    // The number is converted to E.164 before the local lookup. For example,
                    // "(202) 555-0100" with countryCode "US" becomes "+12025550100". If parsing
                    // fails, the raw number is used as it is.
                    String number = contact.getNumber();
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(number, countryCode);
                        number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e) {
                    }
                    // Database is initialised before getThreadId looks up an existing thread by
                    // the normalised number.
                    Database.initiate(context);
                    MyThreads threadObj = Database.getThreadId(number);
                    if(threadObj != null) {
                        // An archived thread is opened with an extra unarchiveIt of 1; otherwise
                        // the same extras (name, id, picture) are sent without it.
                        if(threadObj.getArchived() == 1) {
                            Intent intent = new Intent(view.getContext(), Conversation.class);
                            intent.putExtra("name", threadObj.getName());
                            intent.putExtra("id", threadObj.getId());
                            intent.putExtra("picture", threadObj.getPicture());
                            intent.putExtra("unarchiveIt", 1);
                            view.getContext().startActivity(intent);
                        } else {
                            Intent intent = new Intent(view.getContext(), Conversation.class);
                            intent.putExtra("name", threadObj.getName());
                            intent.putExtra("id", threadObj.getId());
                            intent.putExtra("picture", threadObj.getPicture());
                            view.getContext().startActivity(intent);
                        }
                    } else {

                        // No local thread exists, so one is requested from the server. numbers and
                        // contacts are sent as one-element JSON-array strings built by
                        // concatenation, and the token falls back to a fixed default when no TOKEN
                        // preference is stored.
                        final JSONObject dataObj = new JSONObject();

                        NetworkConnectivity connectivity = new NetworkConnectivity(context);
                        if(connectivity.isNetworkAvailable()){
                            try {
                                dataObj.put("token", sharedPreferences.getString("TOKEN", "NNNOOO"));
                                dataObj.put("numbers", "[\""+number+"\"]");
                                dataObj.put("contacts", "[\""+contact.getName()+"\"]");

                                // Nothing is shown or sent when formSubmit returns null.
                                Call threadCall = dbHelper.formSubmit(context, "api/threads/create", dataObj);
                                if (threadCall != null) {
                                    // The progress dialog is shown before enqueue, and each
                                    // callback dismisses it.
                                    final ProgressDialog progress = new ProgressDialog(context);
                                    progress.setTitle(context.getString(R.string.loading));
                                    progress.setMessage(context.getString(R.string.creating_conversation));
                                    progress.show();
                                    threadCall.enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d(TAG + ":GET", "ERRRRRORR");
                                            e.printStackTrace();
                                            Log.d(TAG + ":GET", call.toString());
                                            progress.dismiss();
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            String jsonData = response.body().string();
                                            response.body().close();
                                            Log.d(TAG + ":GET", jsonData);
                                            progress.dismiss();
                                            JSONObject Jobject = null;
                                            try {
                                                Jobject = new JSONObject(jsonData);
                                                // String.matches is a full regex match; "success"
                                                // has no metacharacters, so status must equal it
                                                // exactly.
                                                if (Jobject.getString("status").matches("success")) {
                                                    final JSONObject dataObj = Jobject.getJSONObject("data");

                                                    // addThreadData stores the thread locally and
                                                    // returns its display name. A null or empty result
                                                    // falls back to the raw "name" field of the reply.
                                                    String currentThreadName = addThreadData(dataObj, currentUserId);

                                                    if(currentThreadName == null) {
                                                        currentThreadName = dataObj.getString("name");
                                                    }

                                                    if(currentThreadName.matches("")) {
                                                        currentThreadName = dataObj.getString("name");
                                                    }

                                                    int threadId = dataObj.getInt("tid");
                                                    Intent intent = new Intent(view.getContext(), Conversation.class);
                                                    intent.putExtra("name", currentThreadName);
                                                    intent.putExtra("id", dataObj.getInt("tid"));
                                                    intent.putExtra("picture", dataObj.getString("picture"));
                                                    view.getContext().startActivity(intent);
                                                } else if(Jobject.getString("code").matches("0133")){
                                                    final int offender = Integer.parseInt(Jobject.getJSONObject("request").getString("offender"));
                                                    final JSONObject jsonObj = Jobject;
                                                    ((Activity) context).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            MaterialDialog deleteDialog = null;
                                                            try {
                                                                deleteDialog = new MaterialDialog.Builder(context)
                                                                        .title("Unblock User")
                                                                        .content(jsonObj.getString("message"))
                                                                        .positiveText("Unblock")
                                                                        .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                                                                        .negativeText("Cancel")
                                                                        .negativeColor(context.getResources().getColor(android.R.color.black))
                                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                                            @Override
                                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                                // Confirming the dialog calls unblockUser with the
                                                                                // offender id captured from the reply.
                                                                                unblockUser(offender);
                                                                            }
                                                                        })
                                                                        .build();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            deleteDialog.show();
                                                        }
                                                    });
                                                } else {
                                                    // Any other non-success reply shows the server's
                                                    // message through CommonHelper.showError on the UI
                                                    // thread.
                                                    try {
                                                        final JSONObject jsonObj = Jobject;
                                                        ((Activity) context).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    CommonHelper.showError(context, jsonObj.getString("message"));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                // Malformed JSON or a missing required field is only
                                                // logged; the progress dialog was already dismissed.
                                                Log.d(TAG + ":GET", "What the hell?");
                                                e.printStackTrace();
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
                            // With no network, an error is shown and no request is built.
                            CommonHelper.showError(context, "Please check your Internet connection");
                        }

                    }
                } else if(contact.getType() == 2) {
                    // Type 2 is the create-group row and opens CreateGroup.
                    Intent intent = new Intent(ContactsAdaptor.this.context, CreateGroup.class);
                    ContactsAdaptor.this.context.startActivity(intent);
                } else if(contact.getType() == 4){
                    // Type 4 opens the system contacts app's insert screen through ACTION_INSERT
                    // with the Contacts content type.
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    context.startActivity(intent);
                }
            }
        });

    }

    /**
     * Posts offender and z=1 to api/users/unblock behind a non-cancelable dialog. On success, the
     * thread object under "z" is stored with addThreadData, and its conversation is opened with
     * per-user name and picture fallbacks. Exceptions anywhere in building, parsing or opening are
     * caught without any message being shown.
     */
    private void unblockUser(int offender) {
        try {
            final JSONObject dataObj = new JSONObject();

            dataObj.put("offender", offender);
            dataObj.put("z", 1);

            Call call = dbHelper.formSubmit(context, "api/users/unblock", dataObj);

            if(call != null) {
                final MaterialDialog dialog = new MaterialDialog.Builder(context)
                        .title("Unblocking User")
                        .content("Wait while we are unblocking this user.")
                        .cancelable(false)
                        .build();
                dialog.show();
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The dialog is dismissed before the body is read, so it closes even if
                        // parsing then throws.
                        dialog.dismiss();
                        String jsonData = response.body().string();
                        response.body().close();
                        Log.d(TAG + ":GET", jsonData);
                        JSONObject Jobject = null;
                        try {
                            Jobject = new JSONObject(jsonData);
                            if (Jobject.getString("status").matches("success")) {
                                // In this reply the thread data sits under "z", not under "data"
                                // as in the create-thread reply.
                                JSONObject dataObj = Jobject.getJSONObject("z");

                                String currentThreadName = addThreadData(dataObj, currentUserId);

                                int threadId = dataObj.getInt("tid");
                                Intent intent = new Intent(context, Conversation.class);
                                // The name falls back first to "name", then to the per-user key
                                // "name<uid>" when present. For example, with currentUserId 42 the
                                // key is "name42". currentUserId is read from preferences in both
                                // constructors.
                                if(currentThreadName == null) {
                                    currentThreadName = dataObj.getString("name");
                                    if(dataObj.has("name" + currentUserId)) {
                                        currentThreadName = dataObj.getString("name"+currentUserId);
                                    }
                                }

                                if(currentThreadName.matches("")) {
                                    currentThreadName = dataObj.getString("name");
                                    if(dataObj.has("name" + currentUserId)) {
                                        currentThreadName = dataObj.getString("name"+currentUserId);
                                    }
                                }

                                // The picture uses the shared "picture" field unless a per-user
                                // key exists; for example, with currentUserId 42, "picture42"
                                // wins.
                                String currentPicture = dataObj.getString("picture");

                                if(dataObj.has("picture" + currentUserId)){
                                    currentPicture = dataObj.getString("picture" + currentUserId);
                                }

                                intent.putExtra("name", currentThreadName);
                                intent.putExtra("id", dataObj.getInt("tid"));
                                intent.putExtra("picture", currentPicture);
                                context.startActivity(intent);
                            } else {
                                try {
                                    final JSONObject jsonObj = Jobject;
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                CommonHelper.showError(context, jsonObj.getString("message"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Works in two phases with separate try blocks. Phase one builds a MyThreads from dataObj and
     * saves it with Database.addThreads; if any required field is missing, the method returns
     * early with "" and skips the users. Phase two reads the "users" section, saves thread-user
     * connections and user records, and its failures do not change the returned name. The returned
     * value is the thread name set in phase one.
     */
    public static String addThreadData(JSONObject dataObj, int currentUserId) {
        String currentThreadName = "";
        try {
            MyThreads newThread = new MyThreads();
            List<MyThreads> threads = new ArrayList<MyThreads>();
            // tid is read as a string and parsed, so a non-numeric value throws and ends phase one
            // early.
            newThread.setId(Integer.parseInt(dataObj.getString("tid")));
            // Group threads use the shared name. One-to-one threads prefer the per-user key, so
            // with currentUserId 42, "name42" is used when present and "name" otherwise.
            if(dataObj.getString("isGroup").matches("1")) {
                newThread.setName(dataObj.getString("name"));
            } else {
                if (dataObj.has("name" + currentUserId)) {
                    newThread.setName(dataObj.getString("name" + currentUserId));
                } else {
                    newThread.setName(dataObj.getString("name"));
                }
            }
            newThread.setNumbers("");

            // Pictures follow the same rule as names: shared for groups, per-user key first for
            // one-to-one threads.
            if(dataObj.getString("isGroup").matches("1")){
                newThread.setPicture(dataObj.getString("picture"));
            } else {
                if (dataObj.has("picture" + currentUserId)) {
                    newThread.setPicture(dataObj.getString("picture" + currentUserId));
                } else {
                    newThread.setPicture(dataObj.getString("picture"));
                }
            }
            // The preview text prefers formattedMessage, then message, and is empty when neither
            // is present.
            if(dataObj.has("formattedMessage")) {
                newThread.setMessage(dataObj.getString("formattedMessage"));
            } else {
                if(dataObj.has("message"))
                    newThread.setMessage(dataObj.getString("message"));
                else
                    newThread.setMessage("");
            }
            // total, time and completed are required; a missing one throws, and the method returns
            // "" without saving.
            newThread.setTotal(dataObj.getInt("total"));
            newThread.setTime(dataObj.getLong("time"));
            newThread.setCompleted(dataObj.getInt("completed"));
            // archived is optional and defaults to 0, which means not archived.
            if (dataObj.has("archived")) {
                newThread.setArchived(dataObj.getInt("archived"));
            } else {
                newThread.setArchived(0);
            }
            if (dataObj.has("chatEmail")) {
                newThread.setChatEmail(dataObj.getString("chatEmail"));
            }
            // Both branches store isGroup. Only non-group threads have their name replaced by the
            // result of Database.getUserName, which is the name that is finally returned.
            if(dataObj.getString("isGroup").matches("1")) {
                newThread.setIsGroup(dataObj.getString("isGroup"));
            } else {
                newThread.setIsGroup(dataObj.getString("isGroup"));
                newThread.setName(Database.getUserName(newThread.getName(), newThread.getIsGroup(), 0));
            }
            currentThreadName = newThread.getName();
            // New threads start with lastDataUpdateTime 0 and sync set to 1.
            newThread.setLastDataUpdateTime(0);

            newThread.setSync(1);

            // The creator id defaults to 0. It is replaced only when messageUid is present, not
            // JSON null and numeric; a parse failure is logged and leaves 0.
            newThread.setLastMessageCreatorId(0);
            try {
                if (dataObj.has("messageUid") && !dataObj.isNull("messageUid")) {
                    newThread.setLastMessageCreatorId(Integer.parseInt(dataObj.getString("messageUid")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            threads.add(newThread);

            // The list always holds exactly one thread.
            Database.addThreads(threads);
        } catch (Exception e) {
            e.printStackTrace();
            return currentThreadName;
        }
        try {
            JSONObject usersData = dataObj.getJSONObject("users");
            Map<Integer, ThreadUsers> users = new HashMap<>();
            // Users are processed only when the users object is non-empty and its count is above
            // 0. The length check runs first, so an empty object never reaches getInt("count").
            if(usersData.length() > 0 && usersData.getInt("count") > 0) {
                JSONArray userArray = usersData.getJSONArray("data");

                if(userArray.length() > 0) {
                    // Both maps are keyed by user id, so a user listed twice in data keeps only
                    // its last entry.
                    Map<Integer, ThreadUsers> addConnections = new HashMap<>();
                    Map<Integer, ThreadUsers> updateConnections = new HashMap<>();
                    for (int i = 0; i < userArray.length(); i++) {
                        if (userArray.getJSONObject(i) != null) {
                            JSONObject userObj = userArray.getJSONObject(i);
                            ThreadUsers thisUser = new ThreadUsers();

                            // A connectId of 0 means there is no local connection row yet, so one
                            // is queued for insert; otherwise the existing row id is reused for an
                            // update.
                            int connectId = Database.getLocalUsersConnectId(dataObj.getInt("tid"), userObj.getInt("id"));
                            ThreadUsers threadUser = new ThreadUsers();
                            // The admin flag is 1 only on the current user's own connection row.
                            int isAdmin = 0;
                            if (currentUserId == userObj.getInt("id")) {
                                isAdmin = 1;
                            }
                            if (connectId == 0) {
                                threadUser.setThreadId(dataObj.getInt("tid"));
                                threadUser.setUid(userObj.getInt("id"));
                                threadUser.setArchived(userObj.getInt("archived"));
                                threadUser.setAdmin(isAdmin);
                                addConnections.put(userObj.getInt("id"), threadUser);
                            } else {
                                threadUser.setId(connectId);
                                threadUser.setThreadId(dataObj.getInt("tid"));
                                threadUser.setUid(userObj.getInt("id"));
                                threadUser.setArchived(userObj.getInt("archived"));
                                threadUser.setAdmin(isAdmin);
                                updateConnections.put(userObj.getInt("id"), threadUser);
                            }

                            thisUser.setId(userObj.getInt("id"));
                            thisUser.setUid(userObj.getInt("id"));
                            thisUser.setFirstName(userObj.getString("firstName"));
                            thisUser.setLastName(userObj.getString("lastName"));
                            thisUser.setFullName(userObj.getString("fullName"));
                            thisUser.setInitials(userObj.getString("initials"));
                            thisUser.setNameMid(userObj.getString("nameMid"));
                            thisUser.setPicture(userObj.getString("picture"));
                            // The "zala" field arrives as a string and is parsed to an int flag.
                            thisUser.setIsOnZala(Integer.parseInt(userObj.getString("zala")));

                            thisUser.setCountryCode(userObj.getString("countryCode"));
                            thisUser.setNumber(userObj.getString("number"));
                            thisUser.setPhoneNumber(userObj.getString("phoneNumber"));
                            // color is optional and is set only when present.
                            if (userObj.has("color")) {
                                thisUser.setColor(userObj.getString("color"));
                            }

                            // The server fullName set above is replaced by the result of
                            // Database.getUserName for this name and number.
                            thisUser.setFullName(Database.getUserName(userObj.getString("fullName"), userObj.getString("number"), 0));

                            // Online state comes from the local Database. If the lookup result
                            // lacks either field, isOnline and lastActive stay 0.
                            JSONObject isActive = Database.getIsActive(userObj.getString("phoneNumber"), 1);
                            int isOnline = 0;
                            long lastActive = 0L;
                            try {
                                isOnline = isActive.getInt("isOnline");
                                lastActive = isActive.getLong("lastActive");
                            } catch (Exception e) {
                                Log.d(TAG + "Online", "Online Error 3");
                                e.printStackTrace();
                            }
                            thisUser.setIsOnline(isOnline);
                            thisUser.setLastActive(lastActive);

                            users.put(userObj.getInt("id"), thisUser);
                        }
                    }

                    // Connection inserts and updates are written in batches, and only when
                    // non-empty.
                    if (addConnections.size() > 0) {
                        Database.createConnections(addConnections.values().toArray(new ThreadUsers[0]));
                    }

                    if (updateConnections.size() > 0) {
                        Database.updateConnections(updateConnections.values().toArray(new ThreadUsers[0]));
                    }
                }
                // User records are written once after the loop, one per distinct id.
                if (users.size() > 0) {
                    Log.i(TAG, "USERS LENGTH => " + users.size());
                    Database.addUsers(users.values().toArray(new ThreadUsers[0]));
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }

        return currentThreadName;
    }

    /**
     * The count comes from contactsList, which both constructors and both refill overloads set.
     */
    @Override
    public int getItemCount() {
        return contactsList.size();
    }

    /**
     * Replaces the array and shows it, as the list overload does.
     */
    public void refill(MyContacts[] contacts) {
        this.contacts = contacts;
        this.contactsList = Arrays.asList(contacts);
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list reference, as the list constructor does, and redraws every row.
     */
    public void refill(List<MyContacts> contactsList) {
        this.contactsList = contactsList;
        notifyDataSetChanged();
    }

    /**
     * One holder type serves every layout. Each field is looked up by id and is null when the
     * inflated layout has no such view, so bindContact touches only the views that exist for each
     * row type.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public TextView contactName;
        public TextView contactNumber;
        public ImageView profilePicture;
        public SimpleDraweeView threadPicture;
        public ImageView synced;
        public TextView emailAddr;
        public TextView zalaUser;

        /**
         * TargetApi only silences lint for API-level checks; it has no effect at runtime.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public ContactViewHolder(View v) {
            super(v);
            contactName = (TextView) v.findViewById(R.id.contactName);
            contactNumber = (TextView) v.findViewById(R.id.status);
            profilePicture = (ImageView) v.findViewById(R.id.contactPicture);
            threadPicture = (SimpleDraweeView) v.findViewById(R.id.threadPicture);
            synced = (ImageView) v.findViewById(R.id.synced);
            emailAddr = (TextView) v.findViewById(R.id.emailAddr);
            zalaUser = (TextView) v.findViewById(R.id.zalaUser);
        }

        /**
         * Header rows and type 5 rows get no data here. Type 1 shows a contact with number,
         * picture or tile, email and a badge; types 2 and 4 get a white-tinted icon; type 3 is the
         * current user's row with a "Me" tile.
         */
        public void bindContact(MyContacts contact, int position) {
            if(!contact.isHeader) {
                if(contact.getType() == 1){
                    contactName.setText(contact.getName());
                    String number = contact.getNumber();
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(number, countryCode);
                        // INTERNATIONAL format keeps spacing for display; for example,
                        // "+12025550100" is shown as "+1 202-555-0100". If parsing fails, the
                        // stored number is shown as it is.
                        number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {
                    }
                    contactNumber.setText(number);
                    boolean pictureLoaded = false;
                    // matches("") is true only for the empty string, so any non-null, non-empty
                    // picture string is parsed as a Uri for the Fresco view.
                    if(contact.getPicture() != null && !contact.getPicture().matches("")) {
                        profilePicture.setVisibility(View.GONE);
                        threadPicture.setVisibility(View.VISIBLE);
                        Uri uri = Uri.parse(contact.getPicture());
                        threadPicture.setImageURI(uri);
                        pictureLoaded = true;
                    }
                    // Both views have their visibility set in both branches because recycled
                    // holders keep the visibility from their previous row.
                    if(!pictureLoaded) {
                        threadPicture.setVisibility(View.GONE);
                        profilePicture.setVisibility(View.VISIBLE);
                        // The tile is drawn from the contact name, and every row passes the same
                        // "key" string.
                        Bitmap letterTile = tileProvider.getLetterTile(contact.getName(), "key", tileSize, tileSize);
                        profilePicture.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
                    }
                    emailAddr.setText(contact.getEmail());
                    if(contact.getIsZala() == 1) {
                        zalaUser.setVisibility(View.VISIBLE);
                    } else {
                        zalaUser.setVisibility(View.GONE);
                    }
                } else if(contact.getType() == 2) {
                    Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_group_black_24dp);
                    // SRC_ATOP with white recolours the black icon's opaque pixels white and keeps
                    // its transparency.
                    drawable.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                    profilePicture.setImageDrawable(drawable);
                } else if(contact.getType() == 4){
                    Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_person_add_black_24dp);
                    drawable.setColorFilter(context.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                    profilePicture.setImageDrawable(drawable);
                } else if(contact.getType() == 3){
                    // The self row formats its number the same way as a contact row but has no
                    // email or badge.
                    String number = contact.getNumber();
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        Phonenumber.PhoneNumber phoneNumberProto = phoneUtil.parse(number, countryCode);
                        number = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                    } catch (NumberParseException e) {
                    }
                    contactNumber.setText(number);
                    contactName.setText(contact.getName());
                    boolean pictureLoaded = false;
                    if(contact.getPicture() != null && !contact.getPicture().matches("")) {
                        profilePicture.setVisibility(View.GONE);
                        threadPicture.setVisibility(View.VISIBLE);
                        Uri uri = Uri.parse(contact.getPicture());
                        threadPicture.setImageURI(uri);
                        pictureLoaded = true;
                    }
                    if(!pictureLoaded) {
                        threadPicture.setVisibility(View.GONE);
                        profilePicture.setVisibility(View.VISIBLE);
                        // The fallback tile for the self row is drawn from the fixed text "Me"
                        // instead of the contact name.
                        Bitmap letterTile = tileProvider.getLetterTile("Me", "key", tileSize, tileSize);
                        profilePicture.setImageDrawable(new BitmapDrawable(context.getResources(), letterTile));
                    }
                }
            }
        }
    }

    /**
     * A list entry that is either an ITEM (0) or a SECTION (1) with display text. Its section and
     * list positions are mutable fields, and toString returns only the text.
     */
    static class Item {
        public final static int ITEM = 0;
        public final static int SECTION = 1;

        public final int type;
        public final String text;
        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

}
