/*
 * Keeps the local Database in step with a remote JSON API and with the device's phone contacts.
 * Most public methods build a JSON body, get an OkHttp call from ZDBHelper.getCall, and enqueue
 * it. On the callback thread they parse the reply, sort records into new or existing by looking up
 * local ids in Database, write them in batches, and report to a caller-supplied Handler through
 * Message.what codes. Fetch times, last file ids and first-sync flags live in the USER_PREFERENCES
 * SharedPreferences through a shared editor field. In most request methods a reply with code 0002
 * wipes that file and then sends a 403 "logout" message. Task fetches refill the instance maps of
 * lists, tasks and attachments, and later steps of the same response read those maps.
 */
package com.melsalin.zala.helpers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.melsalin.zala.R;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.BlockedUser;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.FileItem;
import com.melsalin.zala.models.LoggedHour;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.PubnubQueue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the preference handles, the request helper and the cached task maps that the sync methods
 * share. It is constructed with a Context rather than launched as a screen. The constructor opens
 * the preferences and runs Database.initiate, so both are ready before any method is called.
 */
public class BackgroundProcessThread extends FragmentActivity implements Runnable {

    private static final String TAG = "BackgroundProcessThread";
    /**
     * Several callbacks reuse these handles, and syncContacts, updateSingleThread and every code
     * 0002 branch reassign them. A callback therefore writes through whichever editor was assigned
     * last, and puts that are not yet committed on a replaced editor do not carry over to the new
     * one.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Handler handler;
    private static final int interval = 5000;
    private Context zContext;
    private static final String PREF_NAME = "USER_PREFERENCES";
    /**
     * This field is static, so every instance shares it. syncContacts sets it to 1 while it works
     * and back to 0 before it reports. A call that finds it at 1 returns immediately and sends no
     * message.
     */
    private static int isProcessing = 0;
    private int offset = 0;
    private UpdateConversation callback;

    /**
     * Builds each HTTP call from a Context, an endpoint path and a JSON body. Every caller checks
     * the returned call for null before enqueueing it.
     */
    ZDBHelper dbHelper = new ZDBHelper();


    /**
     * These maps are keyed by server id and filled by updateSingleThread from Database on each
     * successful reply. While lists are processed, each returned list is removed from oldlists, so
     * the lists left in that map afterwards are the ones the server did not return.
     */
    Map<Integer, MyLists> oldlists = new HashMap<>();
    Map<Integer, Tasks> oldTasks = new HashMap<>();
    Map<Integer, Attachments> attachments = new HashMap<>();
    /**
     * Serialises request bodies for logging and turns JSON objects into the strings stored
     * locally, such as billing info, attachment data, comment info, creator info and filters.
     */
    Gson gson = new Gson();
    /**
     * Opens USER_PREFERENCES in private mode and creates its editor. It also calls
     * Database.initiate, so initiate has run at least once before any method here reads Database,
     * including the methods that read before making their own initiate call.
     */
    public BackgroundProcessThread(Context context) {
        zContext = context;
        sharedPreferences = zContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Database.initiate(zContext);
        // This handler is bound to the main looper, and its handleMessage ignores every message.
        // Results are sent to the Handlers that callers pass into each method.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {

            }
        };
    }

    /**
     * Listener contract with one refresh method; an implementation is stored through setCallback.
     */
    public interface UpdateConversation {
        void refreshConversationData();
    }

    /**
     * Only logs and lowers the priority of whichever thread runs this Runnable to background. No
     * sync work is started here; each sync is a separate method call.
     */
    public void run() {
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$      Starting the background thread");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * Compares the device's phone contacts with the contacts stored in Database and writes the
     * difference. Raw contacts not stored yet are inserted. Stored ones whose name, normalised
     * number or email changed are renamed and passed to insertContacts again. Stored ones no
     * longer on the device are deleted. countrycode is the default region for parsing numbers. At
     * the end mHandler gets what 1 when nothing changed and what 2 otherwise.
     */
    public void syncContacts(final String countrycode, final Handler mHandler) {
        // A second call made while a sync is running returns at once, and its handler receives
        // nothing. Because the flag is static, the guard also holds across instances.
        if (isProcessing == 0) {
            isProcessing = 1;
            sharedPreferences = zContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // resetContactsV71 stays 0 until a sync finishes. While it is 0, the stored contacts
            // table is emptied first, so getContacts returns an empty map and every device contact
            // lands in addedContacts. The end of the method sets it to 1, and later runs then
            // compare against the stored table instead of rebuilding it.
            int reset = sharedPreferences.getInt("resetContactsV71", 0);
            if (reset == 0) {
                Database.initiate(zContext);
                Database.emptyContactsTable();
            }
            // Keyed by raw contact id. Each device contact matched in the loop below is removed
            // from this map, so after the loop it holds exactly the stored contacts the device no
            // longer has.
            Map<Long, MyContacts> oldContactsMap = getContacts();
            ContentResolver cr = zContext.getContentResolver();
            final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            final Uri emailuri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            // Both the phone query and the email query use this projection. Every value is read by
            // column name through getColumnIndex, so the column order does not matter.
            final String[] PROJECTION = new String[]{
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
                    ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                    ContactsContract.CommonDataKinds.Contactables.DATA,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DATA,
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            };
            // Keeps only phone rows that have a non-empty number and belong to a contact flagged
            // as having a phone number. The string is built only from provider constants, with no
            // caller input.
            final String SELECTION =
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
                            ContactsContract.CommonDataKinds.Phone.NUMBER + "!=''" + " AND " +
                            ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER + " = 1";
// GET MOBILE CONTACTS|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

            Cursor contacts = cr.query(uri, PROJECTION, SELECTION, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            // Changes are collected here, keyed by raw contact id, and written to Database only
            // after both cursors have been read and closed.
            Map<Long, MyContacts> addedContacts = new HashMap<>();
            Map<Long, MyContacts> updatedContacts = new HashMap<>();
            Map<Long, MyContacts> deletedContacts = new HashMap<>();
// GET ALL EMAILS|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
            final String EMAIL_SELECTION =
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " +
                            ContactsContract.CommonDataKinds.Contactables.DATA + "!=''";
            // Builds a map from raw contact id to one email address. When a raw contact has
            // several email rows, HashMap.put keeps the one read last in display-name order.
            Cursor contacts2 = cr.query(emailuri, PROJECTION, EMAIL_SELECTION, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            Map<Long, String> allemails = new HashMap<Long, String>();
            while (contacts2.moveToNext()) {
                Long allids = contacts2.getLong(contacts2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                String emails = contacts2.getString(contacts2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                allemails.put(allids, emails);
            }
            contacts2.close();

            // A raw contact with several phone numbers appears once per number in the cursor. Only
            // its first row in display-name order is used, and this list skips the later rows.
            List<Long> addedIDs = new ArrayList<Long>();
// LOOP THROUGH CONTACTS
            while (contacts.moveToNext()) {
                long mobile_id = contacts.getLong(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                if (!addedIDs.contains(mobile_id)) {
                    addedIDs.add(mobile_id);
                    MyContacts contact = new MyContacts();
                    String name = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // normalise the number to E.164 using the given default region
                    PhoneNumber numberProto = null;
                    try {
                        // Example: with countrycode "US", "(202) 555-0100" parses and formats as
                        // "+12025550100". If parse throws NumberParseException, phone keeps the
                        // provider's text unchanged, and only the cleanup below is applied to it.
                        numberProto = phoneUtil.parse(phone, countrycode);
                        phone = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                    contact.setId(mobile_id);
                    contact.setName(name);
                    // Removes runs of parentheses, whitespace and hyphens. An E.164 result is left
                    // unchanged, while an unparsed "(555) 123-4567" becomes "5551234567". The
                    // comparison below uses the same expression, so stored and fresh numbers are
                    // compared in the same form.
                    contact.setNumber(phone.replaceAll("[()\\s-]+", ""));
                    contact.setEmail(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)));
                    if (allemails.containsKey(mobile_id)) {
                        String email = allemails.get(mobile_id);
                        contact.setEmail(email);
                    } else {
                        contact.setEmail("");
                    }
                    contact.setOrganization("data1");
                    // A raw contact that is already stored is compared field by field. The first
                    // differing field marks it as updated and the later checks are skipped. In
                    // every case it is removed from oldContactsMap so it is not deleted
                    // afterwards.
                    if (oldContactsMap.containsKey(mobile_id)) {
                        // THIS CONTACT IS AN UPDATE
                        MyContacts oldcontact = oldContactsMap.get(mobile_id);
                        boolean update = false;
                        // equals is called on the stored name, number and email. This requires
                        // those stored fields to be non-null.
                        if (!oldcontact.getName().equals(name)) {
                            // NAME HAS BEEN CHANGED
                            update = true;
                            updatedContacts.put(mobile_id, contact);
                        } else if (!oldcontact.getNumber().equals(phone.replaceAll("[()\\s-]+", ""))) {
                            // NUMBER HAS BEEN CHANGED
                            update = true;
                            updatedContacts.put(mobile_id, contact);
                        } else if (!oldcontact.getEmail().equals(contact.getEmail())) {
                            // EMAIL HAS BEEN CHANGED
                            update = true;
                            updatedContacts.put(mobile_id, contact);
                        }
                        // Database.updateName receives the new normalised number and the new name.
                        // The full record is also in updatedContacts, which is passed to
                        // insertContacts below.
                        if (update) {
                            Database.updateName(contact.getNumber(), contact.getName());
                        }
                        // Removing the matched id is what keeps this contact out of
                        // deletedContacts.
                        oldContactsMap.remove(mobile_id);
                    } else {
                        // THIS CONTACT IS NEW
                        addedContacts.put(mobile_id, contact);
                    }
                }
            }
            contacts.close();
            // Each entry left here is a stored raw contact id with no phone row on the device.
            // Each one moves to deletedContacts and is removed from this map through the iterator,
            // which leaves the map empty.
            if (oldContactsMap.size() > 0) {
                Iterator<Map.Entry<Long, MyContacts>> it = oldContactsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, MyContacts> pair = it.next();
                    MyContacts value = pair.getValue();
                    deletedContacts.put(pair.getKey(), value);
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }
            // Insertions and updates both go through the batched insertContacts, and deletions run
            // last. All three are no-ops for empty maps.
            insertContacts(addedContacts);
            insertContacts(updatedContacts);
            deleteContacts(deletedContacts);
            int numeroug = updatedContacts.size();
            int numerodel = deletedContacts.size();
            if (numeroug > 0) {

            } else if (numerodel > 0) {

            }
            // The guard is released before the preferences are saved and before the handler is
            // told. A new sync started after the message arrives therefore proceeds.
            isProcessing = 0;

            // Both flags are set to 1 after every completed sync. resetContactsV71 then stops the
            // table wipe at the start of later runs.
            editor.putInt("continueSync", 1);
            editor.putInt("resetContactsV71", 1);
            editor.commit();
            editor.apply();
            // what 1 means no contact was added, updated or deleted. what 2 means at least one
            // was. Example: three new device contacts and no other change gives 2.
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            if (updatedContacts.size() > 0 || deletedContacts.size() > 0 || addedContacts.size() > 0) {
                msg.what = 2;
            }
            Log.d(TAG, "Came Here.......");
            msg.sendToTarget();
        }
    }


    /**
     * Deletes the given contacts one record at a time, in the map's iteration order. An empty map
     * does nothing beyond Database.initiate.
     */
    private void deleteContacts(Map<Long, MyContacts> contacts) {
        Database.initiate(zContext);
        if (contacts.size() > 0) {
            MyContacts[] delcs = new MyContacts[0];
            delcs = contacts.values().toArray(delcs);
            for (int g = 0; g < delcs.length; g++) {
                Database.deleteContact(delcs[g]);
            }
        }
    }

    /**
     * Writes contacts in slices of 50, so Database.addContact never receives more than 50 records
     * at once. Example: 120 contacts give iterate = ceil(120 / 50) = 3 and the slices [0,50),
     * [50,100) and [100,120); the last end is clamped from 150 to the size.
     */
    private void insertContacts(Map<Long, MyContacts> contacts) {
        Database.initiate(zContext);
        int mysize = contacts.size();
        if (mysize > 0) {
            int offset = 50;
            int limit = 50;
            // Dividing as doubles avoids integer division, and Math.ceil rounds a partial last
            // batch up. Example: 50 gives 1 and 51 gives 2.
            int iterate = (int) Math.ceil(Double.parseDouble("" + mysize) / Double.parseDouble("" + offset));
            Log.d(TAG + ":Contacts", "@@@@@@@ || " + mysize + " || " + offset + " || " + iterate + " times batch query");
            int start = 0;
            int end = limit;
            Collection<MyContacts> contactsASlist = contacts.values();
            MyContacts[] mycontacts = new MyContacts[0];
            mycontacts = contactsASlist.toArray(mycontacts);
            Log.d(TAG + ":Contacts", "@@@@@@@@@@ SIZE = " + mycontacts.length);
            for (int i = 0; i < iterate; i++) {
                // start and end come from the loop index, so the initial values set above are only
                // placeholders.
                start = (i * offset);
                end = ((i + 1) * offset);
                end = (end > mysize) ? mysize : end;
                Log.d(TAG + ":Contacts", "@@@@@@@@@@ START = " + start + " |||  END = " + end);
                    /* Database Operations */
                MyContacts[] dbcontacts = Arrays.copyOfRange(mycontacts, start, end);
                Database.addContact(dbcontacts);
            }
        }
    }

    /**
     * Returns the stored contacts keyed by raw contact id. If Database.getAllContacts throws, the
     * empty map made here is returned, and syncContacts then treats every device contact as new.
     */
    private Map<Long, MyContacts> getContacts() {
        Database.initiate(zContext);
        Map<Long, MyContacts> contactMap = new HashMap<>();
        try {
            contactMap = Database.getAllContacts();
        } catch (Exception e) {

        }
        return contactMap;
    }

    /**
     * Fetches the full blocked-user list and stores every returned user through
     * Database.addBlockedUsers. It then deletes local blockedUsers rows whose ids the server no
     * longer lists. newhandler gets a what-0 message after success or a parse error, and what 403
     * with "logout" for code 0002. A network failure or any other error code sends nothing.
     */
    public void getBlockedContacts(final Handler newhandler) {
        Log.d(TAG, "GETTING THREADS");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isAll", 1);
            // isAll 1 asks for the complete list, which the stale-row cleanup below relies on.
            Call call = dbHelper.getCall(zContext, "api/users/blocked", jsonObject);
            if (call != null) {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The first blocked sync is marked as done even though nothing was
                        // fetched, and newhandler receives no message.
                        call.cancel();
                        editor.putInt("FIRST_BLOCKED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String jsonData = response.body().string();
                        Log.d(TAG, jsonData);
                        response.body().close();
                        // The flag is written before the body is parsed, so a reply that fails to
                        // parse still counts as the first blocked sync.
                        editor.putInt("FIRST_BLOCKED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                        try {
                            JSONObject responseObj = new JSONObject(jsonData);
                            // String.matches tests the whole string against a regex. With a
                            // literal pattern like "success" or "0002" it behaves like equals.
                            if (responseObj.getString("status").matches("success")) {
                                Database.initiate(zContext);
                                JSONObject data = responseObj.getJSONObject("data");
                                JSONArray blockedUsers = data.getJSONArray("contacts");
                                // Local blocked ids. Each id the server returns is removed from
                                // this list, so the ids left are those the server no longer lists.
                                // If the reply's contacts array is empty, every local blocked row
                                // ends up deleted.
                                List<Integer> users = Database.getBlockedIds();

                                if (blockedUsers.length() > 0) {
                                    List<BlockedUser> mblockedusers = new ArrayList<BlockedUser>();
                                    for (int i = 0; i < blockedUsers.length(); i++) {
                                        if (blockedUsers.getJSONObject(i) == null) {
                                            continue;
                                        }
                                        JSONObject jsonblocked = blockedUsers.getJSONObject(i);
                                        BlockedUser blockedUser = new BlockedUser();
                                        if (users != null && users.size() > 0) {
                                            if (users.contains(jsonblocked.getInt("id"))) {
                                                // indexOf returns an int, so remove(int) drops the
                                                // element at that position rather than treating the
                                                // id as a value.
                                                users.remove(users.indexOf(jsonblocked.getInt("id")));
                                            }
                                        }
                                        blockedUser.setId(jsonblocked.getInt("id"));
                                        blockedUser.setUid(jsonblocked.getInt("id"));
                                        blockedUser.setFirstName(jsonblocked.getString("firstName"));
                                        blockedUser.setLastName(jsonblocked.getString("lastName"));
                                        blockedUser.setFullName(jsonblocked.getString("fullName"));
                                        blockedUser.setInitials(jsonblocked.getString("initials"));
                                        blockedUser.setNameMid(jsonblocked.getString("nameMid"));
                                        blockedUser.setPicture(jsonblocked.getString("picture"));
                                        blockedUser.setIsOnZala(Integer.parseInt(jsonblocked.getString("zala")));
                                        blockedUser.setCountryCode(jsonblocked.getString("countryCode"));
                                        blockedUser.setNumber(jsonblocked.getString("number"));
                                        blockedUser.setPhoneNumber(jsonblocked.getString("phoneNumber"));
                                        if(jsonblocked.has("color")) {
                                            blockedUser.setColor(jsonblocked.getString("color"));
                                        }
                                        // The server fullName set above is replaced by whatever
                                        // Database.getUserName returns for the server name and
                                        // number. color is set only when the key is present.
                                        blockedUser.setFullName(Database.getUserName(jsonblocked.getString("fullName"), jsonblocked.getString("number"), 0));
                                        mblockedusers.add(blockedUser);
                                    }
                                    if (mblockedusers.size() > 0) {
                                        Database.addBlockedUsers(mblockedusers);
                                    }
                                }
                                // Each stale id gets its own delete on the blockedUsers table,
                                // keyed by id.
                                if (users != null && users.size() > 0) {
                                    for (int i = 0; i < users.size(); i++) {
                                        Database.deleteQuery("blockedUsers", "id =  " + users.get(i));
                                    }
                                }
                                // obtainMessage() with no arguments leaves what at 0. This plain
                                // message is the success signal.
                                newhandler.obtainMessage().sendToTarget();
                            } else if (responseObj.getString("code").matches("0002")) {
                                // A new editor is created and cleared, which removes every key in
                                // USER_PREFERENCES, including sync flags and saved times. The
                                // handler is then asked to log out with what 403.
                                editor = sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                Message myMessage = newhandler.obtainMessage();
                                myMessage.what = 403;
                                Bundle data = new Bundle();
                                data.putString("message", "logout");
                                myMessage.setData(data);
                                myMessage.sendToTarget();
                            }
                        } catch (JSONException e) {
                            // A malformed reply sends the same what-0 message as success, after
                            // nothing or only part of the data has been stored.
                            newhandler.obtainMessage().sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
            // This runs when building or creating the request throws. FIRST_THREAD_SYNC is set and
            // newhandler gets a what-0 message.
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            newhandler.obtainMessage().sendToTarget();
            e.printStackTrace();
        } catch (IOException e) {
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            newhandler.obtainMessage().sendToTarget();
            e.printStackTrace();
        }
    }

    /**
     * Fetches every archived thread and saves the billing details from the reply. It stores the
     * threads with their participants and per-user connections, then notifies newHandler with a
     * what-0 message. Unlike getThreads, it never deletes local threads and stores blocked or left
     * threads like any other.
     */
    public void getArchivedThreads(final Handler newHandler) {
        Log.d(TAG, "GETTING THREADS");
        final JSONObject params = new JSONObject();
        // This value is used only in the log line below.
        long lastThreadUpdatedTime = Database.lastUpdatedThread();
        Log.d(TAG, "Last Threads updated time => " + lastThreadUpdatedTime);
        try {
            Database.initiate(zContext);
            params.put("isArchived", 1);
            params.put("isAll", 1);
            okhttp3.Call resCall = dbHelper.getCall(zContext, "api/threads/get", params);
            if (resCall != null) {
                final Handler handler = newHandler;
                resCall.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        call.cancel();
                        // A network failure still marks the archived sync as done, and the handler
                        // receives nothing.
                        editor.putInt("FIRST_ARCHIVED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        String res = response.body().string();
                        Log.d(TAG, res);
                        response.body().close();
                        // The flag is set before parsing, so every reply counts as the first
                        // archived sync, even an error or a malformed one.
                        editor.putInt("FIRST_ARCHIVED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                        try {
                            JSONObject baseObject = new JSONObject(res);
                            if (baseObject.getString("status").matches("success")) {
                                JSONObject DataObject = baseObject.getJSONObject("data");
                                JSONArray threadObject = DataObject.getJSONArray("threads");

                                try {
                                    // UPLOAD_LIMIT is overwritten only by a non-null, non-blank
                                    // value, so a blank limit keeps the earlier one. BILLING_INFO
                                    // is replaced whenever billing is present. Any failure in this
                                    // block is logged and thread processing continues.
                                    if(DataObject.has("billing") ){
                                        JSONObject billingObject = DataObject.getJSONObject("billing");
                                        if(billingObject.has("uploadLimit") && (!billingObject.isNull("uploadLimit") && !billingObject.getString("uploadLimit").trim().matches(""))){
                                            editor.putString("UPLOAD_LIMIT", billingObject.getString("uploadLimit").trim());
                                            editor.commit();
                                            editor.apply();
                                        }
                                        editor.putString("BILLING_INFO", gson.toJson(billingObject));
                                        editor.commit();
                                        editor.apply();
                                    }
                                }catch (Exception e){ e.printStackTrace(); }

                                if (threadObject.length() > 0) {
                                    // a full page advances the paging offset
                                    if(threadObject.length() == R.integer.apiLimit) {
                                        threadObject.put(R.integer.apiLimit, null);
                                       offset =offset + R.integer.apiLimit - 1;
                                    }

                                    List<MyThreads> threadsList = new ArrayList<>();
                                    int localUserConnectionId = 0;
                                    // Holds the last data update time for each thread id. A thread
                                    // missing from the map gets 0. When the map itself is null,
                                    // the field is not set at all.
                                    Map<Integer, Long> localLastTime = Database.getLastTimePerThread();
                                    Map<Integer, ThreadUsers> threadUsersMap = new HashMap<>();
                                    for (int i = 0; i < threadObject.length(); i++) {
                                        if (threadObject.getJSONObject(i) == null)
                                            continue;
                                        JSONObject object = threadObject.getJSONObject(i);
                                        MyThreads wrapper = new MyThreads();
                                        wrapper.setId(object.getInt("id"));
                                        wrapper.setName(object.getString("name"));
                                        wrapper.setPicture(object.getString("picture"));
                                        wrapper.setCompleted(object.getInt("completed"));
                                        wrapper.setTotal(object.getInt("total"));
                                        wrapper.setMessage(object.getString("message"));
                                        wrapper.setTime(object.getLong("time"));
                                        wrapper.setPinned(object.getLong("pinned"));
                                        wrapper.setUnread(object.getInt("unread"));
                                        wrapper.setIsGroup(object.getString("isGroup"));
                                        wrapper.setStatus(object.getInt("status"));
                                        wrapper.setSync(1);
                                        wrapper.setArchived(object.getInt("archived"));
                                        wrapper.setIsMuted(object.getInt("isMuted"));
                                        wrapper.setColor(object.getString("color"));
                                        wrapper.setChatEmail(object.getString("chatEmail"));
                                        // Starts at 0 and becomes the parsed messageUid only when
                                        // that key is present and non-null. A value that does not
                                        // parse is logged and leaves 0.
                                        wrapper.setLastMessageCreatorId(0);

                                        try {
                                            if (object.has("messageUid")) {
                                                if (!object.isNull("messageUid")) {
                                                    wrapper.setLastMessageCreatorId(Integer.parseInt(object.getString("messageUid")));
                                                }
                                            }
                                        } catch (Exception ignored) {
                                            ignored.printStackTrace();
                                        }
                                        // The update time is taken from local data rather than the
                                        // reply, so storing the thread does not change it.
                                        if (localLastTime != null) {
                                            if (localLastTime.containsKey(object.getInt("id"))) {
                                                wrapper.setLastDataUpdateTime(localLastTime.get(object.getInt("id")));
                                            } else {
                                                wrapper.setLastDataUpdateTime(0);
                                            }
                                        }
                                        // Only threads whose isGroup is not exactly "1" get their
                                        // name from Database.getUserName, which receives the
                                        // server name and the isGroup string.
                                        if (!wrapper.getIsGroup().matches("1")) {
                                            String modified = Database.getUserName(object.getString("name"), object.getString("isGroup"), 0);
                                            wrapper.setName(modified);
                                        }
                                        threadsList.add(wrapper);

                                        // Participants are handled inside their own try. A
                                        // malformed users block loses only that thread's
                                        // participants, because the thread was already added to
                                        // threadsList. Each continue moves on to the next thread
                                        // when there are no users.
                                        try {
                                            JSONObject users = object.getJSONObject("users");
                                            if (users.length() <= 0)
                                                continue;
                                            if (users.getInt("count") <= 0)
                                                continue;
                                            JSONArray usersObjectArray = users.getJSONArray("data");
                                            if (usersObjectArray.length() <= 0)
                                                continue;

                                            Map<Integer, ThreadUsers> insertThreadsUsers = new HashMap<>();
                                            Map<Integer, ThreadUsers> updateThreadsUsers = new HashMap<>();

                                            for (int j = 0; j < usersObjectArray.length(); j++) {
                                                if (usersObjectArray.getJSONObject(j) == null)
                                                    continue;
                                                JSONObject user = usersObjectArray.getJSONObject(j);

                                                ThreadUsers conWrapper = new ThreadUsers();
                                                // A connection row id of 0 means no local link
                                                // between this thread and this user, so the link is
                                                // queued for creation. Otherwise it is queued for
                                                // update under that row id. Both maps are keyed by
                                                // user id and rebuilt for each thread.
                                                localUserConnectionId = Database.getLocalUsersConnectId(object.getInt("id"), user.getInt("id"));
                                                ThreadUsers usersConnectionWrapper = new ThreadUsers();
                                                if (localUserConnectionId == 0) {
                                                    usersConnectionWrapper.setThreadId(object.getInt("id"));
                                                    usersConnectionWrapper.setUid(user.getInt("id"));
                                                    usersConnectionWrapper.setArchived(user.getInt("archived"));
                                                    usersConnectionWrapper.setAdmin(Integer.parseInt(user.getString("admin")));
                                                    insertThreadsUsers.put(user.getInt("id"), usersConnectionWrapper);
                                                } else {
                                                    usersConnectionWrapper.setId(localUserConnectionId);
                                                    usersConnectionWrapper.setThreadId(object.getInt("id"));
                                                    usersConnectionWrapper.setUid(user.getInt("id"));
                                                    usersConnectionWrapper.setArchived(user.getInt("archived"));
                                                    usersConnectionWrapper.setAdmin(Integer.parseInt(user.getString("admin")));
                                                    updateThreadsUsers.put(user.getInt("id"), usersConnectionWrapper);
                                                }

                                                // The profile record is separate from the connection
                                                // record and is collected in threadUsersMap across
                                                // all threads. A user who appears in several threads
                                                // is stored once, with the values from the last
                                                // thread read.
                                                conWrapper.setId(user.getInt("id"));
                                                conWrapper.setUid(user.getInt("id"));
                                                conWrapper.setFirstName(user.getString("firstName"));
                                                conWrapper.setLastName(user.getString("lastName"));
                                                conWrapper.setFullName(user.getString("fullName"));
                                                conWrapper.setInitials(user.getString("initials"));
                                                conWrapper.setNameMid(user.getString("nameMid"));
                                                conWrapper.setPicture(user.getString("picture"));
                                                conWrapper.setIsOnZala(Integer.parseInt(user.getString("zala")));
                                                conWrapper.setCountryCode(user.getString("countryCode"));
                                                conWrapper.setNumber(user.getString("number"));
                                                conWrapper.setPhoneNumber(user.getString("phoneNumber"));
                                                if (user.has("color")) {
                                                    conWrapper.setColor((user.getString("color")));
                                                }
                                                String modifiedUsr = Database.getUserName(user.getString("fullName"), user.getString("number"), 0);
                                                conWrapper.setFullName(modifiedUsr);
                                                // Online state comes from the local
                                                // Database.getIsActive lookup by phone number, not
                                                // from the reply. If reading it fails, including on
                                                // a null result, the user is stored as offline with
                                                // lastActive 0.
                                                int online = 0;
                                                long lastActive = 0;
                                                JSONObject onlineUsersList = Database.getIsActive(user.getString("phoneNumber"), 1);
                                                try {
                                                    online = onlineUsersList.getInt("isOnline");
                                                    lastActive = onlineUsersList.getLong("lastActive");
                                                } catch (Exception ignored) {
                                                    Log.d(TAG+"Online", "Online Error 2");
                                                    ignored.printStackTrace();
                                                }
                                                conWrapper.setIsOnline(online);
                                                conWrapper.setLastActive(lastActive);
                                                threadUsersMap.put(user.getInt("id"), conWrapper);
                                               }

                                            // Connections are written per thread, inside the loop,
                                            // while profiles wait until every thread has been
                                            // read.
                                            if (insertThreadsUsers.size() > 0)
                                                Database.createConnections(insertThreadsUsers.values().toArray(new ThreadUsers[0]));

                                            if (updateThreadsUsers.size() > 0)
                                                Database.updateConnections(updateThreadsUsers.values().toArray(new ThreadUsers[0]));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // All threads of the reply are written in one batch after the
                                    // loop.
                                    if (threadsList.size() > 0) {
                                        Database.addThreads(threadsList);
                                    }

                                    // The handler is notified before the user profiles are
                                    // written. A listener that reads profiles right away may not
                                    // see this batch yet.
                                    handler.obtainMessage().sendToTarget();

                                    if (threadUsersMap.size() > 0) {
                                        Log.i(TAG, "USERS LENGTH => " + threadUsersMap.size());
                                        Database.addUsers(threadUsersMap.values().toArray(new ThreadUsers[0]));
                                    }
                                } else {
                                    // An empty threads array still sends what 0 and writes
                                    // nothing.
                                    handler.obtainMessage().sendToTarget();
                                }
                            }else{
                                // Only code 0002 produces a message here. Other error codes leave
                                // the handler without one.
                                if (baseObject.getString("code").matches("0002")) {
                                    editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.apply();
                                    Message refreshMessage = handler.obtainMessage();
                                    refreshMessage.what = 403;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", "logout");
                                    refreshMessage.setData(bundle);
                                    refreshMessage.sendToTarget();
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error sends what 0, the same code as success.
                            handler.obtainMessage().sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // This runs when building the request throws. It sets FIRST_THREAD_SYNC, not the
            // archived flag, and sends what 0.
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            newHandler.obtainMessage().sendToTarget();
            e.printStackTrace();
        } catch (IOException e) {
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            newHandler.obtainMessage().sendToTarget();
            e.printStackTrace();
        }
    }

    public void setCallback(UpdateConversation callback) {
        this.callback = callback;
    }

    /**
     * Fetches either all threads or those changed after the last saved fetch time, and mirrors
     * them locally. Normal threads are upserted with their participants, and blocked and left
     * threads go to Database.blockThisThread. On a full sync, local active threads missing from
     * the reply are deleted. newHandler gets what 0 after threads are stored, 999 for an empty
     * reply, a parse error or no call, 9999 on a network failure, and 403 for code 0002.
     */
    public void getThreads(final Handler newHandler, final boolean syncThreads) {

        Log.d(TAG, "GETTING THREADS");

        JSONObject postParams = new JSONObject();

        // This is the server time saved by the previous successful reply, or 0 if none was saved.
        long lastGet = sharedPreferences.getLong("LAST_THREADS_GET_CALL", 0);

        Log.d(TAG, "Last Threads updated time => " + lastGet);

        try {

            Database.initiate(zContext);

            // isAll is sent until the first sync has completed, and whenever syncThreads is true.
            // Otherwise after carries the stored time. Example: FIRST_THREAD_SYNC 1, syncThreads
            // false and a stored time of 1700 give {"after":1700}; the same with a stored time of
            // 0 gives {"isAll":1}.
            if ((sharedPreferences.getInt("FIRST_THREAD_SYNC", 0)) == 0 || syncThreads) {
                postParams.put("isAll", 1);
            } else if (lastGet != 0) {
                postParams.put("after", lastGet);
            } else {
                postParams.put("isAll", 1);
            }

            Call call = dbHelper.getCall(zContext, "api/threads/get", postParams);

            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException ioException) {
                        Log.d(TAG, "Threads get call failed");
                        Log.d(TAG, ioException.getMessage());
                        ioException.printStackTrace();
                        // 9999 is used only for a failed network call. The parse and
                        // request-building failures below use 999.
                        Message msg = newHandler.obtainMessage();
                        msg.what = 9999;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        String jsonData = response.body().string();
                        Boolean isSuccess;
                        JSONObject responseObject;
                        JSONArray folderData;
                        response.body().close();

                        // FIRST_THREAD_SYNC is set as soon as any reply arrives, before parsing.
                        // Later calls with syncThreads false then use the after branch whenever a
                        // time is stored.
                        editor.putInt("FIRST_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();

                        Log.d("CommonHelper:CONN", "THREADS GET CALL COMPLETE");
                        Log.d("CommonHelper:CONN", jsonData);

                        try {
                            responseObject = new JSONObject(jsonData);

                            // The reply's status must be exactly "success". Any other value takes
                            // the error-code branch at the end.
                            isSuccess = responseObject.getString("status").matches("success");

                            if (isSuccess) {
                                JSONObject jsonObject = responseObject.getJSONObject("data");
                                folderData = jsonObject.getJSONArray("threads");

                                // Every local change, including the deletions of a full sync,
                                // happens only when the reply lists at least one thread. An empty
                                // list sends what 999 and deletes nothing.
                                if (folderData.length() > 0) {
                                    String threadIdsToDelete = null;
                                    List<Integer> blockedIds = new ArrayList<>();
                                    List<Integer> leftIds = new ArrayList<>();
                                    List<Integer> deleteThreadIds = new ArrayList<>();
                                    int i=0;

                                    // Threads still returned by the server are removed from this list; the rest get deleted locally
                                    if (syncThreads) {
                                        deleteThreadIds = Database.getActiveThreadIds();
                                    }

                                    // Supplies each thread's current local update time, so
                                    // upserting a thread does not reset it.
                                    Map<Integer, Long> threadIdWithTime = Database.getLastTimePerThread();
                                    MyThreads[] threads = new MyThreads[folderData.length()];
                                    List<MyThreads> tempThreads = new ArrayList<>();
                                    Map<Integer, ThreadUsers> tempUsers = new HashMap<>();

                                   for (int j=0; j < folderData.length(); j++) {
                                       if (folderData.getJSONObject(j) != null) {
                                           JSONObject object = folderData.getJSONObject(j);
                                           boolean isBlocked = false;
                                           boolean isLeft = false;

                                           if (syncThreads) {
                                               // A returned id is removed from the delete list
                                               // before the blocked and left checks. Blocked and
                                               // left threads are therefore never deleted here;
                                               // blockThisThread handles them instead.
                                               if (deleteThreadIds.size() > 0 && deleteThreadIds.indexOf(object.getInt("id")) != -1) {
                                                   deleteThreadIds.remove(deleteThreadIds.indexOf(object.getInt("id")));
                                               }
                                           }

                                           // Both flags are optional. isLeft is read as a string
                                           // and parsed, and blocked as an int.
                                           if (object.has("blocked") && object.getInt("blocked") == 1) {
                                               isBlocked = true;
                                           }

                                           if (object.has("isLeft") && Integer.parseInt(object.getString("isLeft")) == 1) {
                                               isLeft = true;
                                           }

                                           // Left is checked first, but blocked and left threads
                                           // both end in the same blockThisThread call. Neither is
                                           // upserted, and neither has its participants stored.
                                           if (isLeft) {
                                               leftIds.add(object.getInt("id"));
                                               continue;
                                           }

                                           if (isBlocked) {
                                               blockedIds.add(object.getInt("id"));
                                               continue;
                                           }

                                           final MyThreads thr = new MyThreads();
                                           thr.setId(object.getInt("id"));
                                           thr.setName(object.getString("name"));
                                           thr.setPicture(object.getString("picture"));
                                           thr.setCompleted(object.getInt("completed"));
                                           thr.setTotal(object.getInt("total"));
                                           thr.setMessage(object.getString("message"));
                                           thr.setTime(object.getLong("time"));
                                           thr.setPinned(object.getLong("pinned"));
                                           thr.setUnread(object.getInt("unread"));
                                           thr.setIsGroup(object.getString("isGroup"));
                                           thr.setStatus(object.getInt("status"));
                                           thr.setSync(1);
                                           thr.setArchived(object.getInt("archived"));
                                           thr.setIsMuted(object.getInt("isMuted"));
                                           thr.setColor(object.getString("color"));
                                           thr.setChatEmail(object.getString("chatEmail"));
                                           thr.setLastMessageCreatorId(0);

                                           try {
                                               if (object.has("messageUid") && !object.isNull("messageUid")) {
                                                   thr.setLastMessageCreatorId(Integer.parseInt(object.getString("messageUid")));
                                               }
                                           }
                                           catch (Exception e) {
                                               e.printStackTrace();
                                           }

                                           // As in getArchivedThreads, only threads whose isGroup
                                           // is not exactly "1" are renamed through
                                           // Database.getUserName.
                                           if (!thr.getIsGroup().matches("1"))
                                               thr.setName(Database.getUserName(object.getString("name"), object.getString("isGroup"), 0));

                                           // When the time map is null, the field is not set. When
                                           // the map lacks this id, the time is 0.
                                           if (threadIdWithTime != null) {
                                               if (threadIdWithTime.containsKey(object.getInt("id"))) {
                                                   thr.setLastDataUpdateTime(threadIdWithTime.get(object.getInt("id")));
                                               }
                                               else  {
                                                   thr.setLastDataUpdateTime(0);
                                               }
                                           }

                                           tempThreads.add(thr);

                                           try {
                                               JSONObject usersObject = object.getJSONObject("users");

                                               // Checking length first means getInt("count") is
                                               // never tried on an empty object. A missing users
                                               // key throws, and the catch below skips only this
                                               // thread's participants.
                                               if (usersObject.length() > 0 && usersObject.getInt("count") > 0) {
                                                   JSONArray usersArray = usersObject.getJSONArray("data");

                                                   if (usersArray.length() > 0) {
                                                       Map<Integer, ThreadUsers> createUsers = new HashMap<>();
                                                       Map<Integer, ThreadUsers> updateUsers = new HashMap<>();

                                                       // This loop reuses the counter i declared above, and
                                                       // the blocked and left loops reuse it later. Each
                                                       // loop resets i before use.
                                                       for (i = 0; i < usersArray.length(); i++) {
                                                           if (usersArray.getJSONObject(i) != null) {
                                                               JSONObject user = usersArray.getJSONObject(i);
                                                               final ThreadUsers threadUser = new ThreadUsers();
                                                               ThreadUsers findUser;
                                                               // A connection row id of 0 means no local link, so
                                                               // the link is created. A non-zero id is updated in
                                                               // place.
                                                               int id = Database.getLocalUsersConnectId(object.getInt("id"), user.getInt("id"));
                                                               findUser = new ThreadUsers();

                                                               if (id != 0) {
                                                                   findUser.setId(id);
                                                                   findUser.setThreadId(object.getInt("id"));
                                                                   findUser.setUid(user.getInt("id"));
                                                                   findUser.setArchived(user.getInt("archived"));
                                                                   findUser.setAdmin(Integer.parseInt(user.getString("admin")));

                                                                   updateUsers.put(user.getInt("id"), findUser);
                                                               } else {
                                                                   findUser.setThreadId(object.getInt("id"));
                                                                   findUser.setUid(user.getInt("id"));
                                                                   findUser.setArchived(user.getInt("archived"));
                                                                   findUser.setAdmin(Integer.parseInt(user.getString("admin")));

                                                                   createUsers.put(user.getInt("id"), findUser);
                                                               }

                                                               threadUser.setId(user.getInt("id"));
                                                               threadUser.setUid(user.getInt("id"));
                                                               threadUser.setFirstName(user.getString("firstName"));
                                                               threadUser.setLastName(user.getString("lastName"));
                                                               threadUser.setFullName(user.getString("fullName"));
                                                               threadUser.setInitials(user.getString("initials"));
                                                               threadUser.setNameMid(user.getString("nameMid"));
                                                               threadUser.setPicture(user.getString("picture"));
                                                               threadUser.setIsOnZala(Integer.parseInt(user.getString("zala")));
                                                               threadUser.setCountryCode(user.getString("countryCode"));
                                                               threadUser.setNumber(user.getString("number"));
                                                               threadUser.setPhoneNumber(user.getString("phoneNumber"));
                                                               if (user.has("color")) {
                                                                   threadUser.setColor(user.getString("color"));
                                                               }

                                                               int isOnline = 0;
                                                               long lastActive = 0;

                                                               // The server fullName is replaced by what
                                                               // Database.getUserName returns for the server name
                                                               // and number.
                                                               threadUser.setFullName(Database.getUserName(user.getString("fullName"), user.getString("number"), 0));
                                                               JSONObject activeUser = Database.getIsActive(user.getString("phoneNumber"), 1);

                                                               try {
                                                                   isOnline = activeUser.getInt("isOnline");
                                                                   lastActive = activeUser.getLong("lastActive");
                                                               }
                                                               catch (Exception e) {
                                                                   Log.d(TAG + "Online", "Online Error 3");
                                                                   e.printStackTrace();
                                                               }

                                                               threadUser.setIsOnline(isOnline);
                                                               threadUser.setLastActive(lastActive);
                                                               // Profiles are collected across all threads, so a
                                                               // user shared by several threads is stored once,
                                                               // with the last values read.
                                                               tempUsers.put(user.getInt("id"), threadUser);
                                                           }
                                                       }

                                                       if (createUsers.size() > 0) {
                                                           Database.createConnections(createUsers.values().toArray(new ThreadUsers[0]));
                                                       }

                                                       if (updateUsers.size() > 0) {
                                                           Database.updateConnections(updateUsers.values().toArray(new ThreadUsers[0]));
                                                       }
                                                   }
                                               }

                                           } catch (Exception ex) {
                                               ex.printStackTrace();
                                           }
                                       }
                                   }

                                    // Upserts run before the blocked and left handling, and both
                                    // run before the full-sync deletions.
                                    if (tempThreads.size() > 0) {
                                        Database.addThreads(tempThreads);
                                    }

                                    // Blocked and left threads go through the same
                                    // Database.blockThisThread call, one id at a time.
                                    if (blockedIds.size() > 0) {
                                        for (i = 0; i < blockedIds.size(); i++) {
                                            Database.blockThisThread(blockedIds.get(i));
                                        }
                                    }

                                    if (leftIds.size() > 0) {
                                        for (i = 0; i < leftIds.size(); i++) {
                                            Database.blockThisThread(leftIds.get(i));
                                        }
                                    }

                                    // Only a full sync deletes threads. The remaining ids are
                                    // joined with commas, so [12, 40] becomes "12,40", and passed
                                    // as one string.
                                    if (syncThreads && deleteThreadIds.size() > 0) {
                                        threadIdsToDelete = TextUtils.join(",", deleteThreadIds);
                                        Log.d(TAG, "Delete Thread Ids => " + threadIdsToDelete);
                                        Database.deleteThreads(threadIdsToDelete);
                                    }

                                    // what 0 signals success. It is sent before the user profiles
                                    // below are written.
                                    final Message msg = newHandler.obtainMessage();
                                    msg.sendToTarget();

                                    if (tempUsers.size() > 0) {

                                        Log.i(TAG, "USERS LENGTH => " + tempUsers.size());

                                        Database.addUsers(tempUsers.values().toArray(new ThreadUsers[0]));
                                    }

                                }
                                else {
                                    // A reply with an empty thread list is reported as 999, the
                                    // same code as a failure, yet the saved time below is still
                                    // updated.
                                    Message msg = newHandler.obtainMessage();
                                    msg.what = 999;
                                    msg.sendToTarget();
                                }

                                // The server time becomes the next after value for empty and
                                // non-empty lists alike, and is stored under both
                                // LAST_THREADS_GET_CALL and LAST_THREADS_GET_CALL_FB. A reply
                                // without time leaves both keys unchanged.
                                if (responseObject.has("time")) {
                                    editor.putLong("LAST_THREADS_GET_CALL", responseObject.getLong("time"));
                                    editor.putLong("LAST_THREADS_GET_CALL_FB", responseObject.getLong("time"));
                                    editor.commit();
                                    editor.apply();
                                }
                            } else {
                                // Code 0002: the session was rejected, clear stored data and ask for logout
                                if (responseObject.getString("code").matches("0002")) {
                                    editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.apply();
                                    Message msg = newHandler.obtainMessage();
                                    msg.what = 403;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", "logout");
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }
                        } catch (JSONException e) {
                            // A parse error reports 999. Anything written before the error stays
                            // written.
                            Message msg = newHandler.obtainMessage();
                            msg.what = 999;
                            msg.sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
            else  {
                // With no call available, 999 is reported and the flags are not changed.
                Message msg = newHandler.obtainMessage();
                msg.what = 999;
                msg.sendToTarget();
            }
        }
        catch (JSONException e) {
            // This runs when building the request throws. It sets FIRST_THREAD_SYNC and reports
            // 999.
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            Message msg = newHandler.obtainMessage();
            msg.what = 999;
            msg.sendToTarget();
            e.printStackTrace();
        }
        catch (IOException ioException) {
            editor.putInt("FIRST_THREAD_SYNC", 1);
            editor.commit();
            editor.apply();
            Message msg = newHandler.obtainMessage();
            msg.what = 999;
            msg.sendToTarget();
            ioException.printStackTrace();
        }
    }

    /**
     * Fetches the lists, tasks and attachments of one thread and stores them locally.
     *
     * @param handler      receives the result message
     * @param tid          thread id
     * @param isTaskScreen 1 requests a full fetch and removes local lists missing from the response
     * @param taskType     true fetches closed tasks, false open ones
     */
    public void updateSingleThread(final Handler handler, final int tid, int isTaskScreen, boolean taskType) {

        JSONObject params = new JSONObject();

        // A one-element array, so the anonymous callback can set it. It becomes true when the
        // reply contains any list or task rows, and it chooses between what 200 and 201 at the
        // end.
        final boolean[] isUpdated = {false};

        // Incremental fetches of open tasks resume from this per-thread time. Closed tasks use a
        // separate key: LAST_TASK_GET_CALL_COMPLETED followed directly by the thread id, with no
        // underscore.
        long lastThreadsGetCall = sharedPreferences.getLong("LAST_TASK_GET_CALL_" + tid, 0l);

        // A fresh editor for the task times the callback writes. It also replaces the shared
        // editor field used by the other methods.
        editor = sharedPreferences.edit();

        // Calendar events are produced only when three conditions hold:
        // CommonHelper.checkIfDeveloper returns true, ENABLE_CALENDAR is 1, and, on API 23 and
        // later, both READ_CALENDAR and WRITE_CALENDAR are granted. Below API 23 no runtime
        // permission check is made.
        boolean checkIfDeveloper = CommonHelper.checkIfDeveloper(zContext);

        boolean checkCal = false;

        if (checkIfDeveloper) {

            boolean addEvents = sharedPreferences.getInt("ENABLE_CALENDAR", 0) == 1;

            if (addEvents) {
                checkCal = true;

                // Runtime permission checks exist only from API 23. A denial of either permission
                // turns calendar handling off for this call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if ((ActivityCompat.checkSelfPermission(zContext, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) ||
                            (ActivityCompat.checkSelfPermission(zContext, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
                        checkCal = false;
                    }
                }
            } else {
                checkCal = false;
            }
        } else {
            checkCal = false;
        }

        // Final copies are needed so the anonymous callback can read the outcome of the calendar
        // check.
        final boolean finalCheckCal = checkCal;
        final boolean finalAddEvents = checkCal;

        try {

            Database.initiate(zContext);

            params.put("tid", tid);

            Log.d(TAG, "Last Task Sync for => " + tid + " === " + lastThreadsGetCall);

            // In open-task mode (taskType false), a call from outside the task screen sends after
            // when a time is stored, and isOpen 1 otherwise. A task-screen call sends only tid.
            // Example: tid 7, isTaskScreen 0, taskType false and a stored time of 0 give
            // {"tid":7,"isOpen":1}.
            if (!taskType) {
                if (lastThreadsGetCall > 0 && isTaskScreen != 1) {
                    params.put("after", lastThreadsGetCall);
                } else {
                    if (isTaskScreen != 1)
                        params.put("isOpen", 1);
                }
            } else {
                // In closed-task mode, isClosed 1 is always sent, and after is added only outside
                // the task screen when a closed-task time is stored.
                long lastThreadsGetCall2 = sharedPreferences.getLong("LAST_TASK_GET_CALL_COMPLETED" + tid, 0);
                params.put("isClosed", 1);
                if (lastThreadsGetCall2 > 0 && isTaskScreen != 1) {
                    params.put("after", lastThreadsGetCall2);
                }
            }

            Log.d(TAG + ":TASK", "REQUEST OBJ => " + gson.toJson(params));

            Call call;
            call = dbHelper.getCall(zContext, "api/tasks/get", params);

            if (call != null) {
                call.enqueue(new Callback() {
                    // A network failure is only logged, and the handler receives no message.
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG + ":TASK", "CALL FAILED");
                        Log.d(TAG + ":TASK", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Log.d(TAG + ":TASK", "THREADS GET CALL RESPONSE");

                        String jsonResponse = response.body().string();
                        response.body().close();
                        Log.d(TAG + ":TASK", jsonResponse);

                        try {
                            JSONObject taskJsonObject = new JSONObject(jsonResponse);
                            if (taskJsonObject.getString("status").matches("success")) {

                                JSONObject dataObject = taskJsonObject.getJSONObject("data");

                                JSONObject listsJsonObject = dataObject.getJSONObject("lists");
                                JSONObject tasksJsonObject = dataObject.getJSONObject("tasks");

                                // Defaults to an empty object, which later stores "" in the
                                // thread's filters column.
                                JSONObject filterCheckObj = new JSONObject();

                                if (taskJsonObject.has("filterCheck") && !taskJsonObject.isNull("filterCheck")) {
                                    filterCheckObj = taskJsonObject.getJSONObject("filterCheck");
                                }

                                int sortCheck = 0;

                                // sortCheck is read only when the reply holds it as a string. A
                                // numeric value leaves 0.
                                if (taskJsonObject.has("sortCheck") && !taskJsonObject.isNull("sortCheck") && taskJsonObject.get("sortCheck") instanceof String) {
                                    sortCheck = Integer.parseInt(taskJsonObject.getString("sortCheck"));
                                }

                                // The value is not kept. getLong throws JSONException when time is
                                // missing or not numeric, so such a reply ends processing before
                                // any local change.
                                taskJsonObject.getLong("time");

                                // Local lists, tasks and attachments of this thread, keyed by
                                // server id and read with second argument 1. They replace the
                                // instance maps for the rest of this callback.
                                oldlists = Database.getLists(tid, 1);
                                oldTasks = Database.getTasks(tid, 1);
                                attachments = Database.getAttachments(tid, 1);

                                // length() is checked first, so getInt("count") is never tried on
                                // an empty object, where it would throw.
                                if (listsJsonObject.length() > 0 && listsJsonObject.getInt("count") > 0) {

                                    JSONArray listsArray = listsJsonObject.getJSONArray("data");

                                    if (listsArray.length() > 0) {

                                        isUpdated[0] = true;

                                        Map<Integer, MyLists> newLists = new HashMap<Integer, MyLists>();
                                        Map<Integer, MyLists> existingLists = new HashMap<Integer, MyLists>();

                                        for (int x = 0; x < listsArray.length(); x++) {

                                            if (listsArray.getJSONObject(x) != null) {

                                                JSONObject strListObject = listsArray.getJSONObject(x);

                                                MyLists customList = new MyLists();
                                                customList.setId(strListObject.getInt("id"));
                                                customList.setName(strListObject.getString("name"));
                                                customList.setTid(tid);
                                                customList.setPosition(strListObject.getInt("position"));
                                                customList.setOpen(strListObject.getInt("open"));
                                                customList.setClosed(strListObject.getInt("closed"));
                                                // Server lists are stored with sync 0 and with this
                                                // thread's tid, whatever tid the list object itself
                                                // carries.
                                                customList.setSync(0);
                                                customList.setListEmail(strListObject.getString("listEmail"));
                                                customList.setArchived(strListObject.getInt("archived"));

                                                // A positive local list id means the list is already
                                                // stored, so it is updated under that local id.
                                                // Otherwise it is inserted.
                                                int localListId = Database.getLocalListId(strListObject.getInt("id"));
                                                if (localListId > 0) {
                                                    customList.setLocalid(localListId);
                                                    existingLists.put(strListObject.getInt("id"), customList);
                                                } else {
                                                    newLists.put(strListObject.getInt("id"), customList);
                                                }

                                                // Removing each returned list from oldlists leaves
                                                // only the lists this reply did not contain.
                                                if (oldlists != null && oldlists.containsKey(strListObject.getInt("id"))) {
                                                    oldlists.remove(strListObject.getInt("id"));
                                                }
                                            }
                                        }
                                        // New lists are inserted before existing ones are updated.
                                        // Both writes finish before any task is parsed, so the
                                        // list lookups for tasks below can see them.
                                        if (newLists.size() > 0) {
                                            Database.addLists(newLists.values().toArray(new MyLists[0]));
                                        }
                                        if (existingLists.size() > 0) {
                                            Database.updateLists(existingLists.values().toArray(new MyLists[0]));
                                        }
                                    }
                                }

                                // Only a task-screen fetch treats the reply as the complete set of
                                // lists. Lists still in oldlists were not returned and are deleted
                                // by server id. Example: local lists 3, 5 and 9 and a reply with 3
                                // and 9 delete list 5.
                                if (isTaskScreen == 1) {
                                    if (oldlists != null && oldlists.size() > 0) {
                                        Log.d(TAG + ":TTT", "gson.toJson(oldlists)");
                                        Log.d(TAG + ":TTT", gson.toJson(oldlists));
                                        for (Iterator<Map.Entry<Integer, MyLists>> iterator = oldlists.entrySet().iterator(); iterator.hasNext(); ) {
                                            Map.Entry<Integer, MyLists> entry = iterator.next();
                                            Database.deleteQuery("lists", "id = " + entry.getKey());
                                            iterator.remove();
                                        }
                                    }
                                }

                                // As with lists, length() is checked first so that count is read
                                // only from a non-empty object.
                                if (tasksJsonObject.length() > 0 && tasksJsonObject.getInt("count") > 0) {

                                    JSONArray tasksArray = tasksJsonObject.getJSONArray("data");


                                    if (tasksArray.length() > 0) {

                                        isUpdated[0] = true;

                                        Map<Integer, Tasks> newTasks = new HashMap<Integer, Tasks>();
                                        Map<Integer, Tasks> existingTask = new HashMap<Integer, Tasks>();

                                        Map<Integer, Attachments> newAttachments = new HashMap<Integer, Attachments>();
                                        Map<Integer, Attachments> existingAttachments = new HashMap<Integer, Attachments>();

                                        // Calendar work is queued per task here and carried out
                                        // only after the tasks have been written.
                                        Map<Integer, JSONObject> newCalEvents = new HashMap<Integer, JSONObject>();
                                        Map<Integer, JSONObject> updateCalEvents = new HashMap<Integer, JSONObject>();
                                        Map<Integer, JSONObject> deleteCalEvents = new HashMap<Integer, JSONObject>();

                                        for (int x = 0; x < tasksArray.length(); x++) {

                                            if (tasksArray.getJSONObject(x) != null) {

                                                JSONObject strTaskObject = tasksArray.getJSONObject(x);

                                                int lid = 0;

                                                // Lists returned in this reply were already removed
                                                // from oldlists, and on the task screen all
                                                // remaining ones were cleared. For those lists the
                                                // local id therefore comes from
                                                // Database.getLocalListId below. The map supplies
                                                // the id only for lists this reply did not contain.
                                                if (oldlists != null) {
                                                    if (oldlists.containsKey(strTaskObject.getInt("lid"))) {
                                                        lid = oldlists.get(strTaskObject.getInt("lid")).getLocalid();
                                                    }
                                                }

                                                if (lid <= 0) {
                                                    lid = Database.getLocalListId(strTaskObject.getInt("lid"));
                                                }

                                                Tasks customTasks = new Tasks();

                                                JSONObject attachmentJsonObj = strTaskObject.getJSONObject("attachments");

                                                // An empty string in due, isClosed, creator,
                                                // closedOn or emailFid becomes 0. Any other text
                                                // must be numeric.
                                                long due = 0;
                                                if (!strTaskObject.getString("due").matches("")) {
                                                    due = Long.parseLong(strTaskObject.getString("due"));
                                                }

                                                int closedBy = 0;
                                                if (!strTaskObject.getString("isClosed").matches("")) {
                                                    closedBy = Integer.parseInt(strTaskObject.getString("isClosed"));
                                                }

                                                int creator = 0;
                                                if (!strTaskObject.getString("creator").matches("")) {
                                                    creator = Integer.parseInt(strTaskObject.getString("creator"));
                                                }

                                                long closedOn = 0;
                                                if (!strTaskObject.getString("closedOn").matches("")) {
                                                    closedOn = Long.parseLong(strTaskObject.getString("closedOn"));
                                                }

                                                int emailFId = 0;
                                                if (!strTaskObject.getString("emailFid").matches("")) {
                                                    emailFId = Integer.parseInt(strTaskObject.getString("emailFid"));
                                                }

                                                customTasks.setId(strTaskObject.getInt("id"));
                                                customTasks.setTid(tid);
                                                customTasks.setLid(lid);
                                                customTasks.setName(strTaskObject.getString("name"));
                                                customTasks.setDescription(strTaskObject.getString("description"));
                                                customTasks.setPosition(strTaskObject.getInt("position"));
                                                customTasks.setDue(due);
                                                customTasks.setIsClosed(closedBy);
                                                customTasks.setClosedBy(closedBy);
                                                // The attachment count comes from the nested
                                                // attachments object. The attachments themselves are
                                                // parsed in a second pass below.
                                                customTasks.setAttachments(attachmentJsonObj.getInt("count"));
                                                customTasks.setClosedByName(strTaskObject.getString("closedByName"));
                                                customTasks.setAssigned(strTaskObject.getString("assigned"));
                                                customTasks.setAssignedTo(strTaskObject.getString("assignedTo"));
                                                customTasks.setTime(strTaskObject.getLong("time"));
                                                customTasks.setCreated(strTaskObject.getLong("created"));
                                                customTasks.setClosedOn(closedOn);
                                                customTasks.setArchived(strTaskObject.getInt("archived"));
                                                customTasks.setSync(0);
                                                customTasks.setCreator(creator);
                                                customTasks.setStatus(strTaskObject.getInt("status"));
                                                // This sets the creator again from the value parsed
                                                // just above, which is 0 for an empty string.
                                                customTasks.setCreator(creator);
                                                customTasks.setCreatedByName(strTaskObject.getString("creatorName"));
                                                customTasks.setEmailFId(emailFId);
                                                customTasks.setEmailFrom(strTaskObject.getString("emailFrom"));
                                                customTasks.setEmailUrl(strTaskObject.getString("emailUrl"));

                                                // comments may arrive as a string or an integer. Any
                                                // other type, a parse failure or a missing key
                                                // leaves 0.
                                                int comments = 0;
                                                try {
                                                    if (strTaskObject.has("comments")) {
                                                        if (strTaskObject.get("comments") instanceof String) {
                                                            comments = Integer.parseInt(strTaskObject.getString("comments"));
                                                        } else if (strTaskObject.get("comments") instanceof Integer) {
                                                            comments = strTaskObject.getInt("comments");
                                                        }
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                                customTasks.setComments(comments);

                                                // Same handling as comments, except that a blank
                                                // string also leaves 0.
                                                int loggedTime = 0;
                                                try {
                                                    if (strTaskObject.has("loggedTime")) {
                                                        if (strTaskObject.get("loggedTime") instanceof String) {
                                                            if (!strTaskObject.getString("loggedTime").trim().equals("")) {
                                                                loggedTime = Integer.parseInt(strTaskObject.getString("loggedTime"));
                                                            }
                                                        } else if (strTaskObject.get("loggedTime") instanceof Integer) {
                                                            loggedTime = strTaskObject.getInt("loggedTime");
                                                        }
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                                customTasks.setLoggedTime(loggedTime);

                                                // An empty priority defaults to 2. Any other value
                                                // must parse as an int.
                                                int priority = 2;
                                                if (!strTaskObject.getString("priority").matches("")) {
                                                    priority = Integer.parseInt(strTaskObject.getString("priority"));
                                                }

                                                customTasks.setPriority(priority);

                                                int isRecurring = 0;
                                                int parentTask = 0;
                                                int recurrencePattern = 0;
                                                String recurrenceFrom = "";
                                                int recurrenceEndType = 0;
                                                String recurrenceEndValue = "";
                                                String recurrenceDays = "";
                                                int repeatsEvery = 0;
                                                int recurrenceCount = 0;

                                                // All recurrence fields are parsed inside one try,
                                                // so a failure stops at that field. Fields before it
                                                // keep their parsed values and the rest keep their
                                                // defaults. Example: a non-numeric recurrencePattern
                                                // leaves isRecurring and parentTask set, while
                                                // recurrencePattern through recurrenceCount stay at
                                                // 0 or "".
                                                try {
                                                    isRecurring = strTaskObject.getString("isRecurring").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("isRecurring"));

                                                    parentTask = strTaskObject.getString("parentTask").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("parentTask"));

                                                    recurrencePattern = strTaskObject.getString("recurrencePattern").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("recurrencePattern"));

                                                    recurrenceFrom = strTaskObject.getString("recurrenceFrom").equals("") ? "" : strTaskObject.getString("recurrenceFrom");

                                                    recurrenceEndType = strTaskObject.getString("recurrenceEndType").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("recurrenceEndType"));

                                                    recurrenceEndValue = strTaskObject.getString("recurrenceEndValue").equals("") ? "" : strTaskObject.getString("recurrenceEndValue");

                                                    recurrenceDays = strTaskObject.getString("recurrenceDays").equals("") ? "" : strTaskObject.getString("recurrenceDays");

                                                    repeatsEvery = strTaskObject.getString("repeatsEvery").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("repeatsEvery"));

                                                    recurrenceCount = strTaskObject.getString("recurrenceCount").equals("") ? 0 : Integer.parseInt(strTaskObject.getString("recurrenceCount"));

                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }

                                                customTasks.setIsRecurring(isRecurring);
                                                customTasks.setParentTask(parentTask);
                                                customTasks.setRecurrencePattern(recurrencePattern);
                                                customTasks.setRecurrenceFrom(recurrenceFrom);
                                                customTasks.setRecurrenceEndType(recurrenceEndType);
                                                customTasks.setRecurrenceEndValue(recurrenceEndValue);
                                                customTasks.setRecurrenceDaysStr(recurrenceDays);
                                                customTasks.setRepeatsEvery(repeatsEvery);
                                                customTasks.setRecurrenceCount(recurrenceCount);

                                                // A task counts as existing only if its server id is
                                                // among this thread's local tasks. It keeps its
                                                // local id, and also its calendar event id when that
                                                // id is positive.
                                                if (oldTasks != null) {

                                                    if (oldTasks.containsKey(strTaskObject.getInt("id"))) {
                                                        customTasks.setLocalid(oldTasks.get(strTaskObject.getInt("id")).getLocalid());
                                                        if (oldTasks.get(strTaskObject.getInt("id")).getLocalEventId() > 0) {
                                                            customTasks.setLocalEventId(oldTasks.get(strTaskObject.getInt("id")).getLocalEventId());
                                                        }

                                                        existingTask.put(strTaskObject.getInt("id"), customTasks);

                                                        // For an existing task that has an event, a due time
                                                        // updates the event and a due of 0 deletes it. For
                                                        // one without an event, a due time creates one.
                                                        // Example: task "Report" with a due time and
                                                        // isClosed 1 is titled "[CLOSED] Report".
                                                        if (finalCheckCal && finalAddEvents) {
                                                            if (oldTasks.get(strTaskObject.getInt("id")).getLocalEventId() > 0) {
                                                                if (due > 0) {

                                                                    try {
                                                                        JSONObject eventObj = new JSONObject();
                                                                        // The title starts with the "[OPEN] " prefix and is
                                                                        // replaced below when the task is closed.
                                                                        eventObj.put("name", "[OPEN] " + strTaskObject.getString("name"));
                                                                        eventObj.put("description", strTaskObject.getString("description"));
                                                                        eventObj.put("due", due);
                                                                        eventObj.put("eventId", oldTasks.get(strTaskObject.getInt("id")).getLocalEventId());

                                                                        // getInt throws when isClosed is an empty string.
                                                                        // The catch then swallows it, and no event is queued
                                                                        // for that task.
                                                                        if (strTaskObject.getInt("isClosed") == 1) {
                                                                            eventObj.put("name", "[CLOSED] " + strTaskObject.getString("name"));
                                                                        }

                                                                        updateCalEvents.put(strTaskObject.getInt("id"), eventObj);

                                                                    } catch (Exception err) {
                                                                        err.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // Deletion needs only the stored event id. It is
                                                                    // keyed by the task's server id so the task row can
                                                                    // be reset afterwards.
                                                                    JSONObject eventObj = new JSONObject();
                                                                    eventObj.put("eventId", oldTasks.get(strTaskObject.getInt("id")).getLocalEventId());
                                                                    deleteCalEvents.put(strTaskObject.getInt("id"), eventObj);
                                                                }
                                                            } else {
                                                                if (due > 0) {

                                                                    try {
                                                                        JSONObject eventObj = new JSONObject();
                                                                        eventObj.put("name", "[OPEN] " + strTaskObject.getString("name"));
                                                                        eventObj.put("description", strTaskObject.getString("description"));
                                                                        eventObj.put("due", due);

                                                                        if (strTaskObject.getInt("isClosed") == 1) {
                                                                            eventObj.put("name", "[CLOSED] " + strTaskObject.getString("name"));
                                                                        }

                                                                        Log.d("CalendarHelper", "HERE 1111");
                                                                        newCalEvents.put(strTaskObject.getInt("id"), eventObj);
                                                                    } catch (Exception err) {
                                                                        err.printStackTrace();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    } else {

                                                        // A task not in oldTasks is inserted. It gets an
                                                        // event only when it has a due time and calendar
                                                        // handling is on.
                                                        newTasks.put(strTaskObject.getInt("id"), customTasks);

                                                        if (due > 0 && finalCheckCal && finalAddEvents) {
                                                            try {
                                                                JSONObject eventObj = new JSONObject();
                                                                eventObj.put("name", "[OPEN] " + strTaskObject.getString("name"));
                                                                eventObj.put("description", strTaskObject.getString("description"));
                                                                eventObj.put("due", due);

                                                                if (strTaskObject.getInt("isClosed") == 1) {
                                                                    eventObj.put("name", "[CLOSED] " + strTaskObject.getString("name"));
                                                                }

                                                                Log.d("CalendarHelper", "HERE 2222");
                                                                newCalEvents.put(strTaskObject.getInt("id"), eventObj);
                                                            } catch (Exception err) {
                                                                err.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                } else {

                                                    // When oldTasks is null, every returned task is
                                                    // inserted as new.
                                                    newTasks.put(strTaskObject.getInt("id"), customTasks);

                                                    if (due > 0 && finalCheckCal && finalAddEvents) {
                                                        try {
                                                            JSONObject eventObj = new JSONObject();
                                                            eventObj.put("name", "[OPEN] " + strTaskObject.getString("name"));
                                                            eventObj.put("description", strTaskObject.getString("description"));
                                                            eventObj.put("due", due);

                                                            if (strTaskObject.getInt("isClosed") == 1) {
                                                                eventObj.put("name", "[CLOSED] " + strTaskObject.getString("name"));
                                                            }

                                                            Log.d("CalendarHelper", "HERE 3333");
                                                            newCalEvents.put(strTaskObject.getInt("id"), eventObj);
                                                        } catch (Exception err) {
                                                            err.printStackTrace();
                                                        }
                                                    } else if (finalCheckCal) {

                                                    }
                                                }
                                            }
                                        }

                                        // Tasks are written before the calendar work, so the
                                        // exeUpdateQuery calls below find the rows by server id.
                                        if (newTasks.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.addTasks(newTasks.values().toArray(new Tasks[0]), 1);
                                        }

                                        if (existingTask.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.updateTasks(existingTask.values().toArray(new Tasks[0]), 1);
                                        }

                                        // The calendar id is looked up only when some event is
                                        // queued. If it stays 0 or below, every queued event is
                                        // dropped.
                                        long calendarId = 0;

                                        if (newCalEvents.size() > 0 || updateCalEvents.size() > 0 || deleteCalEvents.size() > 0) {
                                            calendarId = CalendarHelper.checkCalendar(zContext);
                                        }

                                        Log.d("CalendarHelper", "Calendar id -> " + calendarId);

                                        if (newCalEvents.size() > 0 && calendarId > 0) {
                                            Log.d("CalendarHelper", "NEW EVENTS");
                                            Log.d("CalendarHelper", "Size -> " + newCalEvents.size());
                                            Log.d("CalendarHelper", gson.toJson(newCalEvents));
                                            for (Iterator<Map.Entry<Integer, JSONObject>> iterator = newCalEvents.entrySet().iterator(); iterator.hasNext(); ) {
                                                Map.Entry<Integer, JSONObject> entry = iterator.next();
                                                int i = entry.getKey();
                                                try {
                                                    JSONObject obj = entry.getValue();
                                                    // SEND TO CALENDAR FOR ADD
                                                    int eventIdFromAdd = (int) CalendarHelper.addEvent(zContext, calendarId, obj.getString("name"), obj.getLong("due"), obj.getString("description"), tid, i);
                                                    Log.d("CalendarHelper", "Return Event id from add -> " + eventIdFromAdd);
                                                    if (eventIdFromAdd > 0) {
                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues.put("localEventId", eventIdFromAdd);
                                                        Database.exeUpdateQuery("tasks", contentValues, "id = " + i);
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                                // Each entry is removed after it is handled, whether
                                                // or not the call succeeded, so the map ends empty.
                                                iterator.remove();
                                            }
                                        }

                                        // Update entries carry the stored event id, which is
                                        // passed to updateEvent along with the new title and due
                                        // time.
                                        if (updateCalEvents.size() > 0 && calendarId > 0) {
                                            Log.d("CalendarHelper", "UPDATE EVENTS");
                                            Log.d("CalendarHelper", "Size -> " + updateCalEvents.size());
                                            Log.d("CalendarHelper", gson.toJson(updateCalEvents));
                                            for (Iterator<Map.Entry<Integer, JSONObject>> iterator = updateCalEvents.entrySet().iterator(); iterator.hasNext(); ) {
                                                Map.Entry<Integer, JSONObject> entry = iterator.next();
                                                int i = entry.getKey();
                                                try {
                                                    JSONObject obj = entry.getValue();
                                                    // SEND TO CALENDAR FOR UPDATE
                                                    int eventIdFromUpdate = (int) CalendarHelper.updateEvent(zContext, calendarId, obj.getString("name"), obj.getLong("due"), obj.getString("description"), obj.getInt("eventId"), tid, i);
                                                    Log.d("CalendarHelper", "Return Event id from update -> " + eventIdFromUpdate);
                                                    if (eventIdFromUpdate > 0) {
                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues.put("localEventId", eventIdFromUpdate);
                                                        Database.exeUpdateQuery("tasks", contentValues, "id = " + i);
                                                    } else {
                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues.put("localEventId", 0);
                                                        Database.exeUpdateQuery("tasks", contentValues, "id = " + i);
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                                iterator.remove();
                                            }
                                        }

                                        // A deletion clears localEventId, so a due time added
                                        // later creates a new event.
                                        if (deleteCalEvents.size() > 0 && calendarId > 0) {
                                            Log.d("CalendarHelper", "DELETE EVENTS");
                                            Log.d("CalendarHelper", "Size -> " + deleteCalEvents.size());
                                            Log.d("CalendarHelper", gson.toJson(deleteCalEvents));
                                            for (Iterator<Map.Entry<Integer, JSONObject>> iterator = deleteCalEvents.entrySet().iterator(); iterator.hasNext(); ) {
                                                Map.Entry<Integer, JSONObject> entry = iterator.next();
                                                int i = entry.getKey();
                                                try {
                                                    JSONObject obj = entry.getValue();
                                                    // SEND TO CALENDAR FOR DELETE
                                                    int eventIdFromDel = (int) CalendarHelper.deleteEvent(zContext, calendarId, obj.getInt("eventId"));
                                                    Log.d("CalendarHelper", "Return Event id from delete -> " + eventIdFromDel);
                                                    ContentValues contentValues = new ContentValues();
                                                    contentValues.put("localEventId", 0);
                                                    Database.exeUpdateQuery("tasks", contentValues, "id = " + i);
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                                iterator.remove();
                                            }
                                        }

                                        // A second pass over the same tasks, run after addTasks
                                        // and updateTasks. Database.getLocalTaskId is therefore
                                        // called only after this reply's tasks have been written.
                                        for (int x = 0; x < tasksArray.length(); x++) {

                                            if (tasksArray.getJSONObject(x) != null) {

                                                JSONObject strTaskObject = tasksArray.getJSONObject(x);

                                                JSONObject attachmentJsonObj = strTaskObject.getJSONObject("attachments");

                                                if (attachmentJsonObj.getInt("count") > 0) {

                                                    JSONArray attachmentJsonArray = attachmentJsonObj.getJSONArray("data");

                                                    if (attachmentJsonArray.length() > 0) {

                                                        for (int y = 0; y < attachmentJsonArray.length(); y++) {

                                                            JSONObject strAttachmentObj = attachmentJsonArray.getJSONObject(y);

                                                            int localId = 0;

                                                            // The cached attachments map is checked first and
                                                            // Database second. If both give 0, the attachment is
                                                            // new and gets an empty local path.
                                                            if (attachments != null) {
                                                                if (attachments.containsKey(Integer.parseInt(strAttachmentObj.getString("id")))) {
                                                                    localId = attachments.get(Integer.parseInt(strAttachmentObj.getString("id"))).getLocalId();
                                                                }
                                                            }

                                                            if (localId == 0) {
                                                                localId = Database.getLocalAttachmentId(Integer.parseInt(strAttachmentObj.getString("id")));
                                                            }

                                                            Attachments customAttachments = new Attachments();

                                                            // The attachment records the task's local id, not
                                                            // its server id.
                                                            int localTaskId = Database.getLocalTaskId(strTaskObject.getInt("id"));

                                                            customAttachments.setId(Integer.parseInt(strAttachmentObj.getString("id")));
                                                            customAttachments.setTid(tid);
                                                            customAttachments.setTaskId(localTaskId);
                                                            customAttachments.setPath(strAttachmentObj.getString("fullPath"));
                                                            customAttachments.setName(strAttachmentObj.getString("name"));
                                                            customAttachments.setCreator(strAttachmentObj.getInt("creator"));
                                                            customAttachments.setExtension(strAttachmentObj.getString("extension"));
                                                            customAttachments.setUploadedBy(strAttachmentObj.getString("uploadedBy"));
                                                            customAttachments.setSize(strAttachmentObj.getInt("size"));
                                                            customAttachments.setIsPhoto(strAttachmentObj.getInt("isPhoto"));
                                                            customAttachments.setTime(strAttachmentObj.getLong("time"));
                                                            customAttachments.setSync(1);
                                                            customAttachments.setArchived(0);
                                                            // The whole server attachment object is kept as its
                                                            // Gson serialisation. Server attachments are always
                                                            // stored with sync 1 and archived 0.
                                                            customAttachments.setAttachmentData(gson.toJson(strAttachmentObj));

                                                            // An existing attachment keeps the local file path
                                                            // already stored for its local id.
                                                            if (localId != 0) {
                                                                customAttachments.setLocalId(localId);
                                                                customAttachments.setLocalPath(Database.getLocalPath(localId));
                                                                existingAttachments.put(Integer.parseInt(strAttachmentObj.getString("id")), customAttachments);
                                                            } else {
                                                                customAttachments.setLocalPath("");
                                                                newAttachments.put(Integer.parseInt(strAttachmentObj.getString("id")), customAttachments);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // New attachments are inserted before existing ones are
                                        // updated.
                                        if (newAttachments.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.addAttachments(newAttachments.values().toArray(new Attachments[0]));
                                        }

                                        if (existingAttachments.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.updateAttachments(existingAttachments.values().toArray(new Attachments[0]));
                                        }
                                    }
                                }

                                // Runs after every list, task and attachment write for this
                                // thread, and also for a reply that returned none.
                                CommonHelper.checkForDuplicateItems(zContext, tid);

                                try {
                                    ContentValues contentValues = new ContentValues();
                                    Log.d(TAG + "FINFO", "L -> " + filterCheckObj.length());
                                    Log.d(TAG + "FINFO", gson.toJson(filterCheckObj));
                                    // An empty or absent filterCheck stores "" in the thread's
                                    // filters column. Otherwise the Gson serialisation of the
                                    // object is stored, together with sortCheckLists, on the row
                                    // whose id is tid.
                                    if (filterCheckObj.length() > 0) {
                                        contentValues.put("filters", gson.toJson(filterCheckObj));
                                    } else {
                                        contentValues.put("filters", "");
                                    }
                                    contentValues.put("sortCheckLists", sortCheck);
                                    Database.exeUpdateQuery("threads", contentValues, "id = " + tid);
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                try {
                                    // Saving the server time makes the next fetch from outside the
                                    // task screen incremental. Open and closed modes keep separate
                                    // times.
                                    if (!taskType) {
                                        editor.putLong("LAST_TASK_GET_CALL_" + tid, taskJsonObject.getLong("time"));
                                        editor.commit();
                                        editor.apply();
                                    } else {
                                        editor.putLong("LAST_TASK_GET_CALL_COMPLETED" + tid, taskJsonObject.getLong("time"));
                                        editor.commit();
                                        editor.apply();
                                    }
                                } catch (Exception err) {
                                    err.printStackTrace();
                                }

                                // what 201 is sent only when the reply contained nothing and the
                                // call was not from the task screen. A task-screen call always
                                // gets 200. Example: isTaskScreen 0 with empty lists and tasks
                                // gives 201.
                                if (!isUpdated[0] && isTaskScreen != 1) {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 201;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                } else {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 200;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            } else {
                                // Code 0002 logs out, code 0024 sends 404, and any other error
                                // code sends nothing.
                                if (taskJsonObject.getString("code").matches("0002")) {
                                    editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.apply();

                                    Message msg = handler.obtainMessage();
                                    msg.what = 403;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", "logout");
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }else if(taskJsonObject.getString("code").matches("0024")){
                                    Message msg = handler.obtainMessage();
                                    msg.what = 404;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }

                        } catch (JSONException e1) {
                            // A parse error is only logged, and the handler receives no message.
                            e1.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e3) {
            e3.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Fetches one thread's details and stores its task totals and chat email on the thread row. It
     * upserts the participants and their connections, and archives the connections of local
     * participants the reply no longer lists. newHandler gets 200 on success, 403 for code 0002
     * and 404 for 0024. It gets 400 for other codes, parse errors, a network failure or no call.
     * Exceptions from building the request propagate to the caller.
     */
    public void updateThreadsData(int tid, Handler newHandler) throws JSONException, IOException {
        JSONObject innerParams = new JSONObject();
        innerParams.put("tid", tid);
        Call callPostThreadInfo = dbHelper.getCall(zContext, "api/threads/info", innerParams);
        if (callPostThreadInfo != null) {
            callPostThreadInfo.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "CALL FAILED");

                    // A network failure is reported as 400, the same code as an unknown error.
                    Message newMsg = newHandler.obtainMessage();
                    newMsg.what = 400;
                    newMsg.sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "THREADS INFO CALL RESPONSE");
                    String responseData = response.body().string();
                    response.body().close();
                    Log.d(TAG, responseData);
                    try {
                        JSONObject afterPostThreadInfo = new JSONObject(responseData);
                        if (afterPostThreadInfo.getString("status").matches("success")) {
                            JSONObject threadData = afterPostThreadInfo.getJSONObject("data");

                            //CALCULATE TASKS
                            ContentValues newTaskValues = new ContentValues();

                            // The counts arrive as strings. A missing, null or unparsable value
                            // gives 0. Example: completedTasks "3" and openTasks "5" give total 8
                            // and completed 3.
                            int completedTasks = 0;
                            int openTasks = 0;
                            try {
                                if (threadData.has("completedTasks") && !threadData.isNull("completedTasks") && threadData.getString("completedTasks") != null) {
                                    completedTasks = Integer.parseInt(threadData.getString("completedTasks"));
                                } else {
                                    completedTasks = 0;
                                }
                                if (threadData.has("openTasks") && !threadData.isNull("openTasks") && threadData.getString("openTasks") != null) {
                                    openTasks = Integer.parseInt(threadData.getString("openTasks"));
                                } else {
                                    openTasks = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            newTaskValues.put("total", completedTasks + openTasks);
                            newTaskValues.put("completed", completedTasks);

                            // chatEmail is written only when the key is present, so an older value
                            // survives a reply without it.
                            if (threadData.has("chatEmail")) {
                                newTaskValues.put("chatEmail", threadData.getString("chatEmail"));
                            }

                            Database.exeUpdateQuery("threads", newTaskValues, "id = " + tid);


                            //INSERT USERS
                            JSONObject updateUsers = new JSONObject();
                            // A missing users object leaves an empty one, and the participant
                            // section below is then skipped.
                            try {
                                updateUsers = threadData.getJSONObject("users");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            long messageTimeFromServer = afterPostThreadInfo.getLong("time");

                            ArrayList<Integer> userIds = new ArrayList<>();
                            // Local participant ids of this thread. Each id the reply lists is
                            // removed, leaving the participants the reply no longer lists.
                            List<Integer> connectedIds = Database.getParticipantIds(tid);

                            if (updateUsers.length() > 0) {
                                if (updateUsers.getInt("count") > 0) {
                                    JSONArray arrayWithUsers = updateUsers.getJSONArray("data");
                                    if (arrayWithUsers.length() > 0) {
                                        // The array is sized to the reply, so it holds one profile
                                        // per returned user, in reply order.
                                        ThreadUsers[] newUsers = new ThreadUsers[arrayWithUsers.length()];

                                        Map<Integer, ThreadUsers> usersToCreate = new HashMap<>();
                                        Map<Integer, ThreadUsers> usersToUpdate = new HashMap<>();

                                        for (int k = 0; k < arrayWithUsers.length(); k++) {
                                            if (arrayWithUsers.getJSONObject(k) != null) {
                                                JSONObject eachUser = arrayWithUsers.getJSONObject(k);
                                                // indexOf yields an int, so remove(int) drops the
                                                // element at that position rather than treating the
                                                // id as a value.
                                                if (connectedIds.indexOf(eachUser.getInt("id")) != -1) {
                                                    connectedIds.remove(connectedIds.indexOf(eachUser.getInt("id")));
                                                }

                                                ThreadUsers threadUsers = new ThreadUsers();
                                                int connectId = Database.getLocalUsersConnectId(tid, eachUser.getInt("id"));
                                                ThreadUsers newUser = new ThreadUsers();
                                                // A connection row id of 0 means this user has no
                                                // local link to the thread, so one is created.
                                                // Otherwise the existing row is updated. admin is
                                                // read with getInt here, while the thread methods
                                                // above parse it from a string.
                                                if (connectId == 0) {
                                                    newUser.setThreadId(tid);
                                                    newUser.setUid(eachUser.getInt("id"));
                                                    newUser.setAdmin(eachUser.getInt("admin"));
                                                    usersToCreate.put(eachUser.getInt("id"), newUser);
                                                } else {
                                                    newUser.setId(connectId);
                                                    newUser.setThreadId(tid);
                                                    newUser.setUid(eachUser.getInt("id"));
                                                    newUser.setAdmin(eachUser.getInt("admin"));
                                                    usersToUpdate.put(eachUser.getInt("id"), newUser);
                                                }

                                                threadUsers.setId(eachUser.getInt("id"));
                                                threadUsers.setUid(eachUser.getInt("id"));
                                                threadUsers.setFirstName(eachUser.getString("firstName"));
                                                threadUsers.setLastName(eachUser.getString("lastName"));
                                                threadUsers.setFullName(eachUser.getString("fullName"));
                                                threadUsers.setInitials(eachUser.getString("initials"));
                                                threadUsers.setNameMid(eachUser.getString("nameMid"));
                                                threadUsers.setPicture(eachUser.getString("picture"));
                                                threadUsers.setCountryCode(eachUser.getString("countryCode"));
                                                threadUsers.setIsOnZala(Integer.parseInt(eachUser.getString("zala")));//Check this again
                                                threadUsers.setNumber(eachUser.getString("number"));
                                                threadUsers.setPhoneNumber(eachUser.getString("phoneNumber"));

                                                if (eachUser.has("color")) {
                                                    threadUsers.setColor(eachUser.getString("color"));
                                                }

                                                // The server fullName is replaced by what
                                                // Database.getUserName returns for the server name
                                                // and number.
                                                String updatedName = Database.getUserName(eachUser.getString("fullName"), eachUser.getString("number"), 0);
                                                threadUsers.setFullName(updatedName);

                                                // Online state is read locally by phone number. A
                                                // failed or null lookup stores the user offline with
                                                // lastActive 0.
                                                JSONObject userActiveStatus = Database.getIsActive(eachUser.getString("phoneNumber"), 1);

                                                int isOnline = 0;
                                                long lastActive = 0;

                                                try {
                                                    isOnline = userActiveStatus.getInt("isOnline");
                                                    lastActive = userActiveStatus.getLong("lastActive");
                                                } catch (Exception ignore) {
                                                    Log.d(TAG + "Online", "Online Error 3");
                                                    ignore.printStackTrace();
                                                }

                                                threadUsers.setIsOnline(isOnline);
                                                threadUsers.setLastActive(lastActive);
                                                newUsers[k] = threadUsers;
                                            }
                                        }

                                        // Profiles are written first, then new connections, then
                                        // updated ones.
                                        if (newUsers.length > 0) {
                                            Database.addUsers(newUsers);
                                        }

                                        if (usersToCreate.size() > 0) {
                                            Database.createConnections(usersToCreate.values().toArray(new ThreadUsers[0]));
                                        }

                                        if (usersToUpdate.size() > 0) {
                                            Database.updateConnections(usersToUpdate.values().toArray(new ThreadUsers[0]));
                                        }

                                    }
                                }
                            }

                            // Participants no longer returned by the server get their connection archived
                            if (connectedIds.size() > 0) {
                                Log.d(TAG, "Removed Connected IDS => " + TextUtils.join("_", connectedIds));

                                Map<Integer, ThreadUsers> removeConnect = new HashMap<>();

                                // Only ids with a local connection row (id above 0) are archived.
                                // The record sets admin 0 and archived 1 and goes through
                                // updateConnections.
                                for (int k = 0; k < connectedIds.size(); k++) {
                                    ThreadUsers threadUsers = new ThreadUsers();
                                    int connectId = Database.getLocalUsersConnectId(tid, connectedIds.get(k));
                                    if (connectId > 0) {
                                        threadUsers.setId(connectId);
                                        threadUsers.setThreadId(tid);
                                        threadUsers.setUid(connectedIds.get(k));
                                        threadUsers.setAdmin(0);
                                        threadUsers.setArchived(1);

                                        removeConnect.put(connectedIds.get(k), threadUsers);
                                    }
                                }

                                if (removeConnect.size() > 0) {
                                    Database.updateConnections(removeConnect.values().toArray(new ThreadUsers[0]));
                                }

                            }


                            // Success is reported only after every write above has finished.
                            Message newMsg = newHandler.obtainMessage();
                            newMsg.what = 200;
                            newMsg.sendToTarget();
                        } else if (afterPostThreadInfo.getString("code").matches("0002")) {
                            editor = sharedPreferences.edit();
                            editor.clear();
                            editor.apply();

                            Message newMsg = newHandler.obtainMessage();
                            newMsg.what = 403;
                            Bundle messageData = new Bundle();
                            messageData.putString("message", "logout");
                            newMsg.setData(messageData);
                            newMsg.sendToTarget();
                        } else if (afterPostThreadInfo.getString("code").matches("0024")) {
                            Message newMsg = newHandler.obtainMessage();
                            newMsg.what = 404;
                            newMsg.setData(new Bundle());
                            newMsg.sendToTarget();
                        } else {
                            // Any other error code is reported as 400.
                            Message newMsg = newHandler.obtainMessage();
                            newMsg.what = 400;
                            newMsg.sendToTarget();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message newMsg = newHandler.obtainMessage();
                        newMsg.what = 400;
                        newMsg.sendToTarget();
                    }
                }
            });
        } else {
            //NO CALL FOUND EXCEPTION
            Message newMsg = newHandler.obtainMessage();
            newMsg.what = 400;
            newMsg.sendToTarget();
        }
    }

    /**
     * Fetches a single chat message of thread tid by its id (limit 1) and inserts or updates it
     * locally. A stored copy's local file, email and attachment details are kept. chatHandler gets
     * 200 on success, 403 for code 0002, 404 for 0024, 203 for other codes or a parse error, and
     * 202 when no call is available. A network failure sends nothing, and any exception while
     * building the request is swallowed.
     */
    public void updateMessage(int tid, int id, Handler chatHandler) {
        Database.initiate(zContext);
        try {
            JSONObject innerParams = new JSONObject();
            innerParams.put("tid", tid);
            innerParams.put("id", id);
            innerParams.put("limit", 1);
            Call callPostChatGet = dbHelper.getCall(zContext, "api/chat/get", innerParams);
            if (callPostChatGet != null) {
                callPostChatGet.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseData = response.body().string();
                        response.body().close();
                        try {
                            JSONObject afterPostChatGet = new JSONObject(responseData);
                            if (afterPostChatGet.getString("status").matches("success")) {
                                JSONObject chatData = afterPostChatGet.getJSONObject("data");
                                JSONObject addMessageChats = chatData.getJSONObject("chats");
                                if (addMessageChats.length() > 0) {
                                    if (addMessageChats.getInt("count") > 0) {
                                        JSONArray arrayWithChats = addMessageChats.getJSONArray("data");
                                        if (arrayWithChats.length() > 0) {
                                            Map<Integer, ChatMessage> newChats = new HashMap<>();
                                            Map<Integer, ChatMessage> updateChats = new HashMap<>();
                                            for (int k = 0; k < arrayWithChats.length(); k++) {
                                                if (arrayWithChats.getJSONObject(k) != null) {
                                                    JSONObject chatElement = arrayWithChats.getJSONObject(k);
                                                    ChatMessage newChat = new ChatMessage();

                                                    // A non-null result means the message is already
                                                    // stored. Its local file url, local email url and
                                                    // attachment id are carried over.
                                                    ChatMessage localMessageID = Database.getLocalChatId(Integer.parseInt(chatElement.getString("id")));
                                                    int localId;
                                                    int attachmentId = 0;
                                                    if (localMessageID != null) {
                                                        localId = localMessageID.getLocalId();
                                                        newChat.setLocalFileurl(localMessageID.getLocalFileurl());
                                                        newChat.setIsImage(localMessageID.getIsImage());
                                                        attachmentId = localMessageID.getAttachmentId();

                                                        newChat.setLocalEmailUrl(localMessageID.getLocalEmailUrl());
                                                    } else {
                                                        localId = 0;
                                                    }

                                                    String attachmentOn = "";
                                                    int attachType = 0;

                                                    // The whole attachment is stored as its Gson
                                                    // serialisation, and its type becomes isImage. If
                                                    // the type does not parse, the serialised data is
                                                    // kept and the type stays 0. A server attachmentId
                                                    // replaces the local one only when it parses.
                                                    if (chatElement.has("attachment")) {
                                                        try {
                                                            JSONObject attachmentObject = chatElement.getJSONObject("attachment");
                                                            attachmentOn = gson.toJson(chatElement.get("attachment"));
                                                            attachType = Integer.parseInt(attachmentObject.getString("type"));
                                                            try {
                                                                attachmentId = Integer.parseInt(attachmentObject.getString("attachmentId"));
                                                            } catch (Exception ignore) {
                                                            }
                                                        } catch (Exception ignore) {
                                                        }
                                                    }
                                                    // A status of 0 is stored as sync 1. Any other
                                                    // status is stored unchanged.
                                                    int status = chatElement.getInt("status");
                                                    if (status == 0) {
                                                        status = 1;
                                                    }

                                                    int chatType = 0;
                                                    int taskId = 0;
                                                    String taskName = "";

                                                    // type, taskId and task are optional, and each falls
                                                    // back to 0 or "" when missing or unparsable.
                                                    try {
                                                        if (chatElement.has("type") && chatElement.get("type") != null) {
                                                            chatType = Integer.parseInt(chatElement.getString("type"));
                                                        } else {
                                                            chatType = 0;
                                                        }
                                                    } catch (Exception ignore) {
                                                        chatType = 0;
                                                    }

                                                    try {
                                                        if (chatElement.has("taskId") && chatElement.get("taskId") != null) {
                                                            taskId = Integer.parseInt(chatElement.getString("taskId"));
                                                        } else {
                                                            taskId = 0;
                                                        }
                                                    } catch (Exception ignore) {
                                                        taskId = 0;
                                                    }

                                                    try {
                                                        if (chatElement.has("task") && chatElement.get("task") != null) {
                                                            taskName = chatElement.getString("task");
                                                        } else {
                                                            taskName = "";
                                                        }
                                                    } catch (Exception ignore) {
                                                        taskName = "";
                                                    }


                                                    newChat.setId(Integer.parseInt(chatElement.getString("id")));
                                                    newChat.setTid(tid);
                                                    newChat.setMessage(chatElement.getString("message"));
                                                    newChat.setCreatorNumber(chatElement.getString("number"));
                                                    newChat.setCreatorName(chatElement.getString("name"));
                                                    newChat.setSync(status);
                                                    newChat.setCreatorId(Integer.parseInt(chatElement.getString("creator")));
                                                    newChat.setCreatedTime(chatElement.getLong("time"));
                                                    newChat.setCreatedTimeLive(chatElement.getLong("time"));
                                                    newChat.setAttachmentData(attachmentOn);
                                                    newChat.setType(chatType);
                                                    newChat.setTaskId(taskId);
                                                    newChat.setAttachmentId(attachmentId);
                                                    newChat.setIsImage(attachType);
                                                    newChat.setTaskName(taskName);
                                                    // formattedMessage becomes the alternative text,
                                                    // which is "" when absent.
                                                    if (chatElement.has("formattedMessage")) {
                                                        newChat.setAltMessage(chatElement.getString("formattedMessage"));
                                                    } else {
                                                        newChat.setAltMessage("");

                                                    }

                                                    // A local id of 0 means insert. Otherwise the
                                                    // message keeps its local id and is updated.
                                                    if (localId == 0) {
                                                        newChats.put(Integer.parseInt(chatElement.getString("id")), newChat);
                                                    } else {
                                                        newChat.setLocalId(localId);
                                                        updateChats.put(Integer.parseInt(chatElement.getString("id")), newChat);
                                                    }


                                                    // These fields are set after the message has been
                                                    // placed in a map. That still takes effect, because
                                                    // the map holds the same object and the maps are
                                                    // written only after the loop.
                                                    if (chatElement.has("emailFid")) {
                                                        newChat.setEmailFId(chatElement.getInt("emailFid"));
                                                    }

                                                    if (chatElement.has("emailFrom")) {
                                                        newChat.setEmailFrom(chatElement.getString("emailFrom"));
                                                    }

                                                    if (chatElement.has("emailUrl")) {
                                                        String newEmailUrl = chatElement.getString("emailUrl");
                                                        // The "/web/" segment is replaced by the user's token
                                                        if (newEmailUrl.indexOf("/web/") != -1) {
                                                            // String.replace rewrites every occurrence. Example:
                                                            // "a/web/b" becomes "a/T/b" when the stored TOKEN is
                                                            // T.
                                                            newEmailUrl = newEmailUrl.replace("/web/", "/" + sharedPreferences.getString("TOKEN", "") + "/");
                                                        }
                                                        Log.d(TAG, "Email Web Url => " + chatElement.getString("emailUrl"));

                                                        newChat.setEmailUrl(newEmailUrl);
                                                    }
                                                }
                                            }

                                            // New messages are created before existing ones are
                                            // updated, each as one batch.
                                            if (newChats.size() > 0) {
                                                Database.createChats(newChats.values().toArray(new ChatMessage[0]));
                                            }

                                            if (updateChats.size() > 0) {
                                                Database.updateChats(updateChats.values().toArray(new ChatMessage[0]));
                                            }

                                        }
                                    }
                                }

                                // 200 is sent even when the reply contained no message rows.
                                Message newMsg = chatHandler.obtainMessage();
                                newMsg.what = 200;
                                newMsg.setData(new Bundle());
                                newMsg.sendToTarget();
                            } else if (afterPostChatGet.getString("code").matches("0002")) {
                                editor = sharedPreferences.edit();
                                editor.clear();
                                editor.apply();

                                Message newMsg = chatHandler.obtainMessage();
                                newMsg.what = 403;
                                Bundle messageData = new Bundle();
                                messageData.putString("message", "logout");
                                newMsg.setData(messageData);
                                newMsg.sendToTarget();
                            } else if (afterPostChatGet.getString("code").matches("0024")) {
                                Message newMsg = chatHandler.obtainMessage();
                                newMsg.what = 404;
                                newMsg.setData(new Bundle());
                                newMsg.sendToTarget();
                            } else {
                                // 203 covers every other error code, as it does for a parse error
                                // below.
                                Message newMsg = chatHandler.obtainMessage();
                                newMsg.what = 203;
                                newMsg.setData(new Bundle());
                                newMsg.sendToTarget();
                            }
                        } catch (JSONException ignore) {
                            ignore.printStackTrace();
                            Message newMsg = chatHandler.obtainMessage();
                            newMsg.what = 203;
                            newMsg.setData(new Bundle());
                            newMsg.sendToTarget();
                        }
                    }
                });
            } else {
                // 202 is sent when no call was available.
                Message newMsg = chatHandler.obtainMessage();
                newMsg.what = 202;
                newMsg.setData(new Bundle());
                newMsg.sendToTarget();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * This method will perform a get chat call against the server and put the results in the database.
     *
     * @param tid Thread Id of the chat object
     * @param before If present, this method will set before keyword into the call. Either before or after should be sent, can't send both.
     * @param chatHandler Handler for sending result back to the UI
     * @param showAfter If present, chats after 'after' param will be included in the request
     * @param after If present, this method will set after keyword to the call. Either before or after should be sent, can't send both.
     */
    public void updateChat(final int tid, final int before, final Handler chatHandler, boolean showAfter, final int after) throws JSONException, IOException {
        // Database.initiate runs before the request is built, so the callback can write without
        // its own initiate call.
        Database.initiate(zContext);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tid", tid);
        // The page size comes from the chatLimit integer resource and is sent with every request.
        int limit = zContext.getResources().getInteger(R.integer.chatLimit);
        // before wins when both are non-zero, so after and includeAfter are sent only when before
        // is 0. With both at 0, the request holds only tid and limit.
        if(before!=0){
            jsonObject.put("before",before);
        }else if(after!=0){
            jsonObject.put("after",after);
            if(showAfter){jsonObject.put("includeAfter",1);}
        }
        jsonObject.put("limit",limit);
        Log.d(TAG + ":CHAT", "REQUEST OBJ => " + gson.toJson(jsonObject));
        // A null call is answered with 202 at the end of the method instead of a request.
        Call rs = dbHelper.getCall(zContext, "api/chat/get", jsonObject);
        if (rs != null) {
            rs.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG + ":CHAT", "CALL FAILED");
                    // A network failure is reported as 204, which no other path here uses.
                    Message msg = chatHandler.obtainMessage();
                    msg.what = 204;
                    msg.setData(new Bundle());
                    msg.sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG + ":CHAT", "CHAT CALL RESPONSE");
                    String responseBody = response.body().string();
                    response.body().close();
                    Log.d(TAG + ":CHAT", "CHAT GET CALL COMPLETE");
                    Log.d(TAG + ":CHAT", responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getString("status").matches("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject chats = data.getJSONObject("chats");
                            // what starts at 200 and is changed to 222 below when the reply holds
                            // no chat rows.
                            Message msg = chatHandler.obtainMessage();
                            msg.what = 200;
                            /* [CONNECTION TIME] */
                            if(jsonObject.has("time")){
                                editor.putLong("LAST_THREADS_GET_CALL_FB",jsonObject.getLong("time"));
                                editor.commit();
                                editor.apply();
                                Log.d("CommonHelper:CONN", "TIME => " + jsonObject.getLong("time"));
                            }
                            /* [END] */
                            if (chats.length() > 0) {
                                if (chats.getInt("count") > 0) {
                                    JSONArray chatData = chats.getJSONArray("data");
                                    if (chatData.length() > 0) {
                                        Map<Integer,ChatMessage> newChats = new HashMap<>();
                                        Map<Integer,ChatMessage> updatedChats = new HashMap<>();
                                        for (int i = 0; i < chatData.length(); i++) {
                                            if (chatData.getJSONObject(i) != null) {
                                                JSONObject chatObj = chatData.getJSONObject(i);
                                                ChatMessage chatMessage = new ChatMessage();
                                                int localId = 0, attachmentType = 0, attachmentId = 0;
                                                // A stored copy supplies its local id, local file
                                                // url, isImage, attachment id and local email url.
                                                ChatMessage chat = Database.getLocalChatId(Integer.parseInt(chatObj.getString("id")));
                                                if (chat != null) {
                                                    localId = chat.getLocalId();
                                                    chatMessage.setLocalFileurl(chat.getLocalFileurl());
                                                    chatMessage.setIsImage(chat.getIsImage());
                                                    attachmentId = chat.getAttachmentId();
                                                    String localEmailWebUrl = chat.getLocalEmailUrl();
                                                    chatMessage.setLocalEmailUrl(localEmailWebUrl);
                                                }

                                                String attachmentData = "";
                                                // The attachment is stored as its Gson
                                                // serialisation. If the type does not parse, the
                                                // outer catch keeps the data and leaves the type at
                                                // 0.
                                                try {
                                                    if (chatObj.has("attachment")) {
                                                        JSONObject attachment = chatObj.getJSONObject("attachment");
                                                        attachmentData = gson.toJson(chatObj.get("attachment"));
                                                        attachmentType = Integer.parseInt(attachment.getString("type"));
                                                        // keeps the local attachment id when the server value can't be parsed
                                                        try { attachmentId = Integer.parseInt(attachment.getString("attachmentId")); } catch (Exception e) { }
                                                    }

                                                } catch (Exception e) {
                                                }
                                                // A status of 0 is stored as sync 1. Any other value
                                                // is stored unchanged.
                                                int sync = chatObj.getInt("status");
                                                if (sync == 0) {
                                                    sync = 1;
                                                }
                                                // type, taskId and task are optional. Each falls
                                                // back to 0 or "" when missing or unparsable.
                                                int type = 0;
                                                try {
                                                    type = chatObj.has("type") && chatObj.get("type") != null ? Integer.parseInt(chatObj.getString("type")) : 0;
                                                } catch (Exception e) {
                                                    type = 0;
                                                }
                                                int taskId = 0;
                                                try {
                                                    taskId = chatObj.has("taskId") && chatObj.get("taskId") != null ? Integer.parseInt(chatObj.getString("taskId")) : 0;
                                                } catch (Exception e) {
                                                    taskId = 0;
                                                }
                                                String taskName = "";
                                                try {
                                                    taskName = chatObj.has("task") && chatObj.get("task") != null ? chatObj.getString("task") : "";
                                                } catch (Exception e) {
                                                }
                                                chatMessage.setId(Integer.parseInt(chatObj.getString("id")));
                                                chatMessage.setTid(tid);
                                                chatMessage.setMessage(chatObj.getString("message"));
                                                chatMessage.setCreatorNumber(chatObj.getString("number"));
                                                chatMessage.setCreatorName(chatObj.getString("name"));
                                                chatMessage.setSync(sync);
                                                chatMessage.setCreatorId(Integer.parseInt(chatObj.getString("creator")));
                                                chatMessage.setCreatedTime(chatObj.getLong("time"));
                                                chatMessage.setCreatedTimeLive(chatObj.getLong("time"));
                                                chatMessage.setAttachmentData(attachmentData);
                                                chatMessage.setType(type);
                                                chatMessage.setTaskId(taskId);
                                                chatMessage.setAttachmentId(attachmentId);
                                                chatMessage.setIsImage(attachmentType);
                                                chatMessage.setTaskName(taskName);

                                                /* [CHANGE ALT MESSAGE] */
                                                if(chatObj.has("formattedMessage")) {
                                                    chatMessage.setAltMessage(chatObj.getString("formattedMessage"));
                                                }else{
                                                    chatMessage.setAltMessage("");
                                                }
                                                /* [END] */

                                                if(localId==0) {
                                                    newChats.put(Integer.parseInt(chatObj.getString("id")),chatMessage);
                                                }else{
                                                    chatMessage.setLocalId(localId);
                                                    updatedChats.put(Integer.parseInt(chatObj.getString("id")),chatMessage);
                                                }

                                                // These setters run after the message has been put
                                                // in a map. They still take effect, because the map
                                                // holds the same object and the maps are written
                                                // only after the loop.
                                                if(chatObj.has("emailFid")){
                                                    try{
                                                        chatMessage.setEmailFId(chatObj.getInt("emailFid"));
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                if(chatObj.has("emailFrom")){
                                                    try{
                                                        chatMessage.setEmailFrom(chatObj.getString("emailFrom"));
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                // replyTo is stored as its Gson string only when
                                                // present and non-null.
                                                if(chatObj.has("replyTo") && !chatObj.isNull("replyTo")){
                                                    try{
                                                        JSONObject replyObj = chatObj.getJSONObject("replyTo");
                                                        String replyObjString = gson.toJson(replyObj);
                                                        chatMessage.setReplyTo(replyObjString);
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                // As in updateMessage, every "/web/" in the URL is
                                                // replaced by the stored TOKEN between slashes, and
                                                // the log line prints the original URL.
                                                if(chatObj.has("emailUrl")){
                                                    String emailWebUrl = chatObj.getString("emailUrl");
                                                    if(emailWebUrl.indexOf("/web/")!=-1){
                                                        emailWebUrl = emailWebUrl.replace("/web/","/"+sharedPreferences.getString("TOKEN","")+"/");
                                                    }
                                                    Log.d(TAG,"Email Web Url => "+chatObj.getString("emailUrl"));
                                                    chatMessage.setEmailUrl(emailWebUrl);

                                                }
                                            }
                                        }
                                        // New rows are created before existing rows are updated.
                                        if (newChats.size() > 0)
                                            Database.createChats(newChats.values().toArray(new ChatMessage[0]));
                                        if (updatedChats.size() > 0)
                                            Database.updateChats(updatedChats.values().toArray(new ChatMessage[0]));

                                    } else {
                                        // 222 marks a reply with no chat rows in any of three
                                        // shapes: an empty chats object, a count of 0, or an empty
                                        // data array.
                                        msg.what = 222;
                                    }
                                }else {
                                    msg.what = 222;
                                }
                            } else {
                                msg.what = 222;
                            }
                            msg.setData(new Bundle());
                            msg.sendToTarget();
                        } else {
                            // Code 0002 logs out, code 0024 sends 404, and other codes send 203.
                            if (jsonObject.getString("code").matches("0002")) {
                                editor = sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                Message msg = chatHandler.obtainMessage();
                                msg.what = 403;
                                Bundle bundle = new Bundle();
                                bundle.putString("message", "logout");
                                msg.setData(bundle);
                                msg.sendToTarget();
                            } else if (jsonObject.getString("code").matches("0024")) {
                                Message msg = chatHandler.obtainMessage();
                                msg.what = 404;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            } else {
                                Message msg = chatHandler.obtainMessage();
                                msg.what = 203;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error sends 203. Rows written before the error stay written.
                        e.printStackTrace();
                        Message msg = chatHandler.obtainMessage();
                        msg.what = 203;
                        msg.setData(new Bundle());
                        msg.sendToTarget();
                    }
                }
            });
        } else {
            // With no call available, 202 is reported.
            Message msg = chatHandler.obtainMessage();
            msg.what = 202;
            msg.setData(new Bundle());
            msg.sendToTarget();
        }
    }

    //region [GET FILES]

    /**
     * This method will perform an api request against the server to sync files
     * of the given thread id, starting after the last file id stored for that thread
     *
     * @param tid - Thread id
     * @param fid - File Connect Id
     * @param before - before parameter
     * @param activityHandler - activity handler for updating view
     */
    public void getFiles(final int tid, int fid, int before, final Handler activityHandler){
        // Only tid and, when present, after are sent. The fid and before arguments do not enter
        // the request.
        JSONObject dataObj = new JSONObject();
        Database.initiate(zContext);
        try{
            dataObj.put("tid",tid);
            // The largest file id seen so far for this thread is the after value. When it is 0,
            // only tid is sent and the listing starts from the beginning.
            if(sharedPreferences.getInt("LAST_FILE_ID_"+tid,0) > 0){
                dataObj.put("after",sharedPreferences.getInt("LAST_FILE_ID_"+tid,0));
            }
            Log.d("BackgroundFilesCall",gson.toJson(dataObj));
            Call call = dbHelper.getCall(zContext,"api/files/get",dataObj);
            if(call!=null){
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("BackgroundFilesCall","ERRRRROR");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseBody = response.body().string();
                        Log.d("BackgroundFilesCall",responseBody);
                        try{
                            // Starts from the stored id and rises to the highest id in this reply.
                            // Example: stored 40 and reply ids 41, 45 and 43 save 45, so the next
                            // call asks for files after 45.
                            int lastFileConnectId = sharedPreferences.getInt("LAST_FILE_ID_"+tid,0);
                            Log.d("BackgroundFilesCall","STEP 1");
                            JSONObject jsonObject = new JSONObject(responseBody);
                            if(jsonObject.getString("status").equals("success")){
                                Log.d("BackgroundFilesCall","STEP 2");
                                // count and data are read from the top level of this reply, not
                                // from a data wrapper.
                                if(jsonObject.getInt("count") > 0){
                                    Log.d("BackgroundFilesCall","STEP 3");
                                    JSONArray filesArray = jsonObject.getJSONArray("data");
                                    List<FileItem> newFiles = new ArrayList<FileItem>();
                                    List<FileItem> updatedFiles = new ArrayList<FileItem>();
                                    if(filesArray.length() > 0){
                                        Log.d("BackgroundFilesCall","STEP 4");
                                        Log.d("BackgroundFilesCall","Files Length -> "+filesArray.length());
                                        for(int i=0;i<filesArray.length();i++){
                                            JSONObject fileObj = filesArray.getJSONObject(i);
                                            Log.d("BackgroundFilesCall","Files Id -> "+fileObj.getString("id"));
                                            // Each file is parsed in its own try, so one malformed
                                            // entry is skipped while the rest are stored. Its id
                                            // still raises lastFileConnectId when the failure
                                            // comes after that step.
                                            try{
                                                int localId = 0;
                                                FileItem fileItem = Database.getLocalFileData(Integer.parseInt(fileObj.getString("id")));
                                                String local_path = "";
                                                // A stored file keeps its non-empty local path.
                                                // Otherwise the path is "".
                                                if(fileItem != null){
                                                    localId = fileItem.getLocalId();
                                                    if(fileItem.getLocalPath()!= null && !fileItem.getLocalPath().matches("")) {
                                                        local_path = fileItem.getLocalPath();
                                                    }
                                                }
                                                FileItem item = new FileItem();
                                                // The id is compared as an int, so "100" counts as
                                                // larger than "99".
                                                if(lastFileConnectId < Integer.parseInt(fileObj.getString("id")))
                                                    lastFileConnectId = Integer.parseInt(fileObj.getString("id"));

                                                item.setId(Integer.parseInt(fileObj.getString("id")));
                                                item.setTid(Integer.parseInt(fileObj.getString("tid")));
                                                item.setFileConnectId(Integer.parseInt(fileObj.getString("filesConnectId")));
                                                item.setCaption(fileObj.getString("caption"));
                                                item.setLocalPath(local_path);
                                                item.setParams(fileObj.getString("params"));
                                                item.setPath(fileObj.getString("path"));
                                                item.setFullPath(fileObj.getString("fullPath"));
                                                item.setThumb_m(fileObj.getString("thumb_m"));
                                                item.setThumb_l(fileObj.getString("thumb_l"));
                                                item.setName(fileObj.getString("name"));
                                                item.setType(Integer.parseInt(fileObj.getString("type")));
                                                item.setExtension(fileObj.getString("extension"));
                                                // size is set only when the string is non-empty.
                                                // Otherwise the record keeps its default.
                                                if(!fileObj.getString("size").equals("")){
                                                    item.setSize(Long.parseLong(fileObj.getString("size")));
                                                }
                                                // A null or empty width or height becomes 0.
                                                int width = (!fileObj.isNull("width") && !fileObj.getString("width").equals(""))?Integer.parseInt(fileObj.getString("width")) : 0;
                                                int height = (!fileObj.isNull("height") && !fileObj.getString("height").equals(""))?Integer.parseInt(fileObj.getString("height")) : 0;
                                                item.setWidth(width);
                                                item.setHeight(height);
                                                // A local id other than 0 means update. Otherwise
                                                // the file is inserted.
                                                if(localId!=0){
                                                    item.setLocalId(localId);
                                                    updatedFiles.add(item);
                                                }else{
                                                    newFiles.add(item);
                                                }
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        Log.d("BackgroundFilesCall","NEW FILES -> "+newFiles.size());
                                        Log.d("BackgroundFilesCall","UPDATED FILES -> "+updatedFiles.size());

                                        /* [INSERT VARIOUS DATA INTO THE DATABASE] */
                                        if(updatedFiles.size() > 0){
                                            /* [UPDATE FILES] */
                                            Database.updateFiles(updatedFiles);
                                        }
                                        if(newFiles.size() > 0){
                                            /* [ADD FILES] */
                                            Database.addFiles(newFiles);
                                        }
                                        // The new cursor is saved only after both writes, so a
                                        // later call continues from the highest id in this reply.
                                        if(lastFileConnectId > 0){
                                            /* [SAVE THE LAST FILE ID ON SHARED PREFERENCES FOR USING IT ON NEXT CALL] */
                                            editor.putInt("LAST_FILE_ID_"+tid,lastFileConnectId);
                                            editor.commit();
                                            editor.apply();
                                        }
                                        // 200 is sent even when every entry failed to parse.
                                        Message message = activityHandler.obtainMessage();
                                        message.what = 200;
                                        message.setData(new Bundle());
                                        message.sendToTarget();
                                    }else{
                                        // 201 covers an empty data array, a count of 0, a
                                        // non-success status, a parse error and a missing call.
                                        // None of these touch the database.
                                        Message message = activityHandler.obtainMessage();
                                        message.what = 201;
                                        message.setData(new Bundle());
                                        message.sendToTarget();
                                    }
                                }else{
                                    Message message = activityHandler.obtainMessage();
                                    message.what = 201;
                                    message.setData(new Bundle());
                                    message.sendToTarget();
                                }
                            }else{
                                Message message = activityHandler.obtainMessage();
                                message.what = 201;
                                message.setData(new Bundle());
                                message.sendToTarget();
                            }
                        }catch(JSONException je){
                            je.printStackTrace();
                            Message message = activityHandler.obtainMessage();
                            message.what = 201;
                            message.setData(new Bundle());
                            message.sendToTarget();
                        }
                    }
                });
            }else{
                Message message = activityHandler.obtainMessage();
                message.what = 201;
                message.setData(new Bundle());
                message.sendToTarget();
            }
        }catch(JSONException je){
            je.printStackTrace();
            Message message = activityHandler.obtainMessage();
            message.what = 201;
            message.setData(new Bundle());
            message.sendToTarget();
        }catch(IOException ie){
            ie.printStackTrace();
            Message message = activityHandler.obtainMessage();
            message.what = 201;
            message.setData(new Bundle());
            message.sendToTarget();
        }
    }

    //endregion


    public void getTaskComments(final int threadId, final int taskId, final int after, final Handler handler, final int limit) {
        // Fetches the comments (onlyComments 1) of task taskId in thread threadId: limit rows,
        // starting after the given id when after is positive. It upserts them and deletes local
        // comments in the same window that the reply no longer contains. handler gets 200 when
        // rows were stored and 201 otherwise. A network failure sends nothing.
        JSONObject params = new JSONObject();
        Call call;
        Database.initiate(zContext);
        try {
            params.put("tid", threadId);
            params.put("taskId", taskId);
            params.put("onlyComments", 1);
            params.put("limit", limit);
            if (after > 0)
                params.put("after", after);
            Log.d("BackgroundCommentsCall", gson.toJson(params));
            call = dbHelper.getCall(zContext, "api/tasks/comments", params);
            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure is only logged, and the handler receives nothing.
                        Log.d("BackgroundCommentsCall", "ERRRRROR");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        Log.d("BackgroundCommentsCall", res);
                        try {
                            JSONObject response1 = new JSONObject(res);
                            if (response1.getString("status").matches("success")) {
                                // Ids of live local comments for the same task, after and limit
                                // window, from Database.getLiveCommentIds. Each returned id is
                                // removed, and the rest are deleted below. Example: local 10, 11
                                // and 12 with a reply of 10 and 12 deletes comment 11.
                                List<Integer> deletedIds = Database.getLiveCommentIds(threadId, taskId, after, limit);
                                Log.d("BackgroundProcessTh:COM", gson.toJson(deletedIds));
                                if (response1.getInt("count") > 0) {
                                    JSONArray tasksData = response1.getJSONArray("data");
                                    TaskComments comments;
                                    Map<Integer, TaskComments> commentsMap = new HashMap<>();
                                    Map<Integer, TaskComments> updateCommentsMap = new HashMap<>();
                                    if (tasksData.length() > 0) {
                                        for (int i = 0; i < tasksData.length(); i++) {
                                            JSONObject taskData = tasksData.getJSONObject(i);
                                            JSONObject creatorData = taskData.getJSONObject("creator");
                                            // A stored comment keeps its local id and a non-empty
                                            // local path.
                                            TaskComments taskComment = Database.getLocalCommentData(Integer.parseInt(taskData.getString("id")));
                                            String localPath = "";
                                            int localCommentId = 0;
                                            if (taskComment != null) {
                                                localCommentId = taskComment.getLocalId();
                                                if (taskComment.getLocalPath() != null && !taskComment.getLocalPath().matches(""))
                                                    localPath = taskComment.getLocalPath();
                                            }
                                            // Looked up once per comment. The value is the same
                                            // for every comment, since taskId does not change.
                                            int localTaskId = Database.getLocalTaskId(taskId);
                                            comments = new TaskComments();
                                            // indexOf yields an int, so remove(int) drops the
                                            // element at that position.
                                            if (deletedIds.contains(Integer.parseInt(taskData.getString("id")))) {
                                                try {
                                                    deletedIds.remove(deletedIds.indexOf(Integer.parseInt(taskData.getString("id"))));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            comments.setId(Integer.parseInt(taskData.getString("id")));
                                            comments.setTid(Integer.parseInt(taskData.getString("tid")));
                                            comments.setTaskId(taskId);
                                            comments.setLocalTaskId(localTaskId);
                                            comments.setLocalPath(localPath);
                                            comments.setTime(taskData.getLong("time"));
                                            comments.setCreator(Integer.parseInt(creatorData.getString("id")));
                                            comments.setCreatorName(creatorData.getString("fullName"));
                                            comments.setCreatorPicture(creatorData.getString("picture"));
                                            comments.setComment(taskData.getString("message"));
                                            comments.setIsComment(taskData.getInt("isComment"));
                                            comments.setPosition(taskData.getString("pos"));

                                            // The info and creator objects are stored as Gson
                                            // strings. A missing info key throws and ends the
                                            // callback with 201.
                                            String stringTaskInfo = gson.toJson(taskData.getJSONObject("info"));
                                            String stringCreatorData = gson.toJson(creatorData);

                                            comments.setInfo(stringTaskInfo);
                                            comments.setCreatorInfo(stringCreatorData);
                                            comments.setSync(1);

                                            // A local id other than 0 means update. Otherwise the
                                            // comment is inserted.
                                            if (localCommentId != 0) {
                                                comments.setLocalId(localCommentId);
                                                updateCommentsMap.put(Integer.parseInt(taskData.getString("id")), comments);
                                            } else
                                                commentsMap.put(Integer.parseInt(taskData.getString("id")), comments);
                                        }
                                        if (updateCommentsMap.size() > 0)
                                            Database.updateTaskComments(updateCommentsMap.values().toArray(new TaskComments[0]));
                                        if (commentsMap.size() > 0)
                                            Database.addTaskComments(commentsMap.values().toArray(new TaskComments[0]));
                                        // Sent once both batches have been written.
                                        Message msg = handler.obtainMessage();
                                        msg.what = 200;
                                        msg.setData(new Bundle());
                                        msg.sendToTarget();
                                    } else {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 201;
                                        msg.setData(new Bundle());
                                        msg.sendToTarget();
                                    }
                                } else {
                                    Message msg = handler.obtainMessage();
                                    msg.what = 201;
                                    msg.setData(new Bundle());
                                    msg.sendToTarget();
                                }
                                // Deletion runs after the message has already been sent. It also
                                // runs when the reply had a count of 0, and then every id from
                                // getLiveCommentIds is deleted.
                                Log.d("BackgroundProcessTh:COM", "DELETED IDS");
                                Log.d("BackgroundProcessTh:COM", gson.toJson(deletedIds));
                                if (deletedIds.size() > 0) {
                                    for (int i = 0; i < deletedIds.size(); i++) {
                                        Database.deleteQuery("taskComments", "id = " + deletedIds.get(i));
                                    }
                                }
                            } else {
                                // A non-success status sends 201 and leaves local comments
                                // untouched.
                                Message msg = handler.obtainMessage();
                                msg.what = 201;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message msg = handler.obtainMessage();
                            msg.what = 201;
                            msg.setData(new Bundle());
                            msg.sendToTarget();
                        }
                    }
                });
            } else {
                Message msg = handler.obtainMessage();
                msg.what = 201;
                msg.setData(new Bundle());
                msg.sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = 201;
            msg.setData(new Bundle());
            msg.sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = 201;
            msg.setData(new Bundle());
            msg.sendToTarget();
        }
    }

    /**
     * Fetches activity entries, optionally filtered by thread, task and creator and paged by
     * offset, and stores each entry and its creator's profile locally. handler gets 200 after
     * storing and for most failures, 201 when the data array is empty, and 403 for code 0002. A
     * network failure sends nothing.
     */
    public void getActivity(final int threadId, final int taskId, final int after, final Handler handler, final int offset, final int creator) {
        Database.initiate(zContext);
        Log.d(TAG, "ACTIVITY GET");
        Call call;
        try {
            JSONObject params = new JSONObject();
            Database.lastUpdatedActivity(threadId, taskId);
            Log.d(TAG, "OFFSET :- " + offset);
            // offset is sent only when positive, so 0 asks for the first page.
            if (offset > 0)
                params.put("offset", offset);
            // a request without thread or task filter counts as the main call
            int fromMainCall;
            if (threadId > 0) {
                params.put("tid", threadId);
                fromMainCall = 0;
            } else
                fromMainCall = 1;
            // Example: threadId 0 and taskId 0 give main call 1 with no filter. threadId 0 and
            // taskId 9 give main call 0 with only taskId sent.
            if (taskId > 0) {
                params.put("taskId", taskId);
                fromMainCall = 0;
            }
            if (creator > 0)
                params.put("creator", creator);
            // The device's default time zone id, such as "Europe/Paris", goes with every request.
            // A failure here is ignored and the key is omitted.
            try {
                Log.d(TAG, "Default Timezone => " + TimeZone.getDefault().getID());
                params.put("timezone", TimeZone.getDefault().getID() + "");

            } catch (Exception e) {
            }
            Log.d(TAG, "Params");
            Log.d(TAG, gson.toJson(params));
            call = dbHelper.getCall(zContext, "api/activity/index", params);
            if (call != null) {
                // A final copy is needed so the callback can read the main-call flag.
                final int finalFromMainCall = fromMainCall;
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException t) {
                        Log.d(TAG, "CALL FAILED");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG, "ACTIVITY CALL RESPONSE");
                        String res = response.body().string();
                        response.body().close();
                        Log.d(TAG, res);
                        try {
                            JSONObject response1 = new JSONObject(res);


                            if (response1.getString("status").matches("success")) {


                                JSONArray tasksData = response1.getJSONArray("data");
                                JSONObject taskData;
                                JSONObject creatorData;

                                Activity activity;
                                ThreadUsers users;

                                Map<Integer, Activity> updateActivityMap = new HashMap<>();
                                Map<Integer, Activity> activityMap = new HashMap<>();
                                Map<Integer, ThreadUsers> userMap = new HashMap<>();
                                // what starts at 200 and becomes 201 below when the data array is
                                // empty.
                                Message msg = handler.obtainMessage();
                                msg.what = 200;

                                int localId = 0;
                                if (tasksData.length() > 0) {
                                    Activity[] activities = new Activity[tasksData.length()];

                                    for (int i = 0; i < tasksData.length(); i++) {

                                        taskData = tasksData.getJSONObject(i);
                                        activity = new Activity();
                                        // A local id of 0 means the entry is not stored yet.
                                        localId = Database.getLocalActivityId(Integer.parseInt(taskData.getString("id")));

                                        creatorData = taskData.getJSONObject("creator");

                                        // Each creator is built once per reply. Later entries by
                                        // the same creator reuse the first profile.
                                        if (!userMap.containsKey(Integer.parseInt(creatorData.getString("id")))) {
                                            users = new ThreadUsers();
                                            users.setId(Integer.parseInt(creatorData.getString("id")));
                                            users.setUid(Integer.parseInt(creatorData.getString("id")));
                                            users.setFirstName(creatorData.getString("firstName"));
                                            users.setLastName(creatorData.getString("lastName"));
                                            users.setFullName(creatorData.getString("fullName"));
                                            users.setInitials(creatorData.getString("initials"));
                                            users.setNameMid(creatorData.getString("nameMid"));
                                            users.setPicture(creatorData.getString("picture"));
                                            users.setCountryCode(creatorData.getString("countryCode"));
                                            users.setNumber(creatorData.getString("number"));
                                            users.setIsOnZala(Integer.parseInt(creatorData.getString("zala")));
                                            users.setPhoneNumber(creatorData.getString("phoneNumber"));
                                            if (creatorData.has("color"))
                                                users.setColor(creatorData.getString("color"));
                                            users.setFullName(Database.getUserName(creatorData.getString("fullName"), creatorData.getString("number"), 0));
                                            int isOnline = 0;
                                            long lastActive = 0;

                                            // Online state is read locally by phone number. A
                                            // failed or null lookup stores the creator offline
                                            // with lastActive 0.
                                            JSONObject activeData = Database.getIsActive(creatorData.getString("phoneNumber"), 1);

                                            try {
                                                isOnline = activeData.getInt("isOnline");
                                                lastActive = activeData.getLong("lastActive");
                                            } catch (Exception e) {
                                                Log.d(TAG + "Online", "Online Error 1");
                                                e.printStackTrace();
                                            }

                                            users.setIsOnline(isOnline);
                                            users.setLastActive(lastActive);
                                            userMap.put(Integer.parseInt(creatorData.getString("id")), users);
                                        }

                                        int taskID = 0;
                                        // An empty taskId becomes 0, meaning the entry has no
                                        // task.
                                        if (taskData.getString("taskId") != null && !taskData.getString("taskId").matches(""))
                                            taskID = Integer.parseInt(taskData.getString("taskId"));
                                        activity.setId(Integer.parseInt(taskData.getString("id")));
                                        activity.setTid(Integer.parseInt(taskData.getString("tid")));
                                        activity.setTaskId(taskID);
                                        activity.setTime(taskData.getLong("time"));
                                        activity.setCreator(Integer.parseInt(creatorData.getString("id")));
                                        activity.setCreatorName(creatorData.getString("fullName"));
                                        activity.setCreatorPicture(creatorData.getString("picture"));
                                        activity.setArchived(taskData.getInt("archived"));
                                        activity.setComment(taskData.getString("message"));
                                        activity.setIsComment(taskData.getInt("isComment"));
                                        activity.setPosition(taskData.getString("pos"));

                                        String stringTaskInfo = gson.toJson(taskData.getJSONObject("info"));
                                        String stringCreatorData = gson.toJson(creatorData);

                                        activity.setInfo(stringTaskInfo);
                                        activity.setCreatorInfo(stringCreatorData);
                                        activity.setSync(1);

                                        // A main call marks both new and existing rows with 1. A
                                        // filtered call leaves new rows at Activity's default and
                                        // gives existing rows their stored flag from
                                        // getMainCallFlag, so a filtered refresh never clears a
                                        // mark set by a main call.
                                        if (finalFromMainCall == 1)
                                            activity.setFromMailCall(finalFromMainCall);
                                        // A non-zero local id sends the entry to the update batch
                                        // under that id.
                                        if (localId != 0) {
                                            activity.setLocalId(localId);
                                            int flag = Database.getMainCallFlag(localId);
                                            if (finalFromMainCall == 1)
                                                activity.setFromMailCall(finalFromMainCall);
                                            else
                                                activity.setFromMailCall(flag);
                                            updateActivityMap.put(Integer.parseInt(taskData.getString("id")), activity);
                                        } else
                                            activityMap.put(Integer.parseInt(taskData.getString("id")), activity);
                                    }
                                    // Creator profiles are written before the activities, which
                                    // reference them by creator id.
                                    if (userMap.size() > 0)
                                        Database.addUsers(userMap.values().toArray(new ThreadUsers[0]));
                                    // The main-call flag is passed to both writes as well as set
                                    // on each record.
                                    if (updateActivityMap.size() > 0) {
                                        Database.updateActivities(updateActivityMap.values().toArray(new Activity[0]), finalFromMainCall);
                                    }
                                    if (activityMap.size() > 0) {
                                        Database.addActivities(activityMap.values().toArray(new Activity[0]), finalFromMainCall);
                                    }
                                } else {
                                    // An empty data array writes nothing and reports 201.
                                    msg.what = 201;
                                }
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            } else if (response1.getString("code").matches("0002")) {
                                editor = sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                Message msg = handler.obtainMessage();
                                msg.what = 403;
                                Bundle bundle = new Bundle();
                                bundle.putString("message", "logout");
                                msg.setData(bundle);
                                msg.sendToTarget();
                            } else {
                                // Any other error code is also reported as 200.
                                Message msg = handler.obtainMessage();
                                msg.what = 200;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            }

                        } catch (Exception e) {
                            // Any exception while parsing or storing, not only a JSON error, is
                            // reported as 200.
                            e.printStackTrace();
                            Message msg = handler.obtainMessage();
                            msg.what = 200;
                            msg.setData(new Bundle());
                            msg.sendToTarget();
                        }


                    }
                });


            } else {
                Message msg = handler.obtainMessage();
                msg.what = 200;
                msg.setData(new Bundle());
                msg.sendToTarget();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = 200;
            msg.setData(new Bundle());
            msg.sendToTarget();
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = 200;
            msg.setData(new Bundle());
            msg.sendToTarget();
        }
    }

    /**
     * Queues data as one PubnubQueue item stamped with the current time in milliseconds, through
     * Database.addPubnubQueueItem. It makes no request and sends nothing to the handler.
     */
    public void updateHub(Handler handler, String data) {
        PubnubQueue[] pubnubQueues = new PubnubQueue[1];
        long time = new Date().getTime();
        PubnubQueue pubnubQueue = new PubnubQueue();
        pubnubQueue.setData(data);
        pubnubQueue.setTime(time);
        pubnubQueues[0] = pubnubQueue;
        Database.addPubnubQueueItem(pubnubQueues);

    }

    // Fetches a single task from the server and stores the task, its lists, attachments and logged hours locally.
    public void updateTaskInfo(final Handler mHandler, final int tid) {
        // The tid argument is sent as taskId, and the thread id is read from the reply instead.
        Log.d(TAG + ":TIF", "GETTING Single Task");
        final JSONObject jsonObject = new JSONObject();

        // A one-element array, so the callback can set it. It picks between what 200 and 201 at
        // the end.
        final boolean[] hasUpdate = {false};

        try {
            Database.initiate(zContext);
            jsonObject.put("taskId", tid);
            // showLists 1 is sent, and the reply's data.lists object is read below.
            jsonObject.put("showLists", 1);

            Call call = dbHelper.getCall(zContext, "api/tasks/info", jsonObject);

            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG + ":TIF", "CALL FAILED");
                        // A network failure is reported as 999.
                        Message onFailureMessage = mHandler.obtainMessage();
                        onFailureMessage.what = 999;
                        Bundle bundle = new Bundle();
                        onFailureMessage.setData(bundle);
                        onFailureMessage.sendToTarget();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG + ":TIF", "TASKS GET CALL RESPONSE");
                        String jsonString = response.body().string();

                        response.body().close();

                        Log.d(TAG + ":TIF", jsonString);


                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);

                            if (jsonObject.getString("status").matches("success")) {

                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                // The task's thread id is parsed from the reply and used for the
                                // lists, the task and the attachments.
                                int teamid = Integer.parseInt(dataObject.getString("tid"));

                                Tasks task;

                                Map<Integer, Tasks> newTasks = new HashMap<>();
                                Map<Integer, Tasks> updateTasks = new HashMap<>();

                                Map<Integer, Attachments> newAttachments = new HashMap<>();
                                Map<Integer, Attachments> updateAttachments= new HashMap<>();

                                Map<Integer, Integer> deleteAttachments;

                                // A local task id of 0 means the task is not stored yet, so it
                                // will be inserted.
                                int localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));

                                List<Attachments> previousAttachments = null;

                                // The task's stored time logs, looked up below by server log id.
                                // When localTaskId is 0, this is the lookup for local id 0.
                                Map<Integer, LoggedHour> loggedHours = Database.getLoggedHours(localTaskId);

                                try{
                                    Log.d(TAG, "OLD LOGS");
                                    Log.d(TAG, gson.toJson(loggedHours));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                Log.d(TAG, "Tasks Local List id 0 FOR TASK LIVE ID "+dataObject.getString("id"));

                                task = new Tasks();

                                // lists is required. If it is missing, getJSONObject throws and
                                // the callback ends without a message.
                                JSONObject jsonListObject = dataObject.getJSONObject("lists");
                                if(jsonListObject.getInt("count") > 0) {
                                    JSONArray jsonArray = jsonListObject.getJSONArray("data");

                                    Map<Integer, MyLists> newListsData = new HashMap<>();
                                    Map<Integer, MyLists> updateListsData = new HashMap<>();

                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        if (jsonArray.getJSONObject(j) != null) {
                                            // Each list is parsed in its own try, so one bad entry
                                            // is skipped while the others are stored.
                                            try {
                                                JSONObject jsonList = jsonArray.getJSONObject(j);
                                                MyLists mInfo = new MyLists();
                                                mInfo.setId(Integer.parseInt(jsonList.getString("id")));
                                                mInfo.setName(jsonList.getString("name"));
                                                mInfo.setTid(teamid);
                                                mInfo.setPosition(jsonList.getInt("position"));
                                                mInfo.setOpen(Integer.parseInt(jsonList.getString("open")));
                                                mInfo.setClosed(Integer.parseInt(jsonList.getString("closed")));
                                                // A missing listEmail stores "". Lists from this
                                                // reply are always stored unarchived with sync 0.
                                                try{
                                                    mInfo.setListEmail(jsonList.getString("listEmail"));
                                                }catch (Exception e){
                                                    mInfo.setListEmail("");
                                                }
                                                mInfo.setSync(0);
                                                mInfo.setArchived(0);



                                                int listId = Database.getLocalListId(Integer.parseInt(jsonList.getString("id")));

                                                // A local id of 0 or below means insert. Otherwise
                                                // the list is updated under its local id.
                                                if (listId <= 0) {
                                                    newListsData.put(Integer.parseInt(jsonList.getString("id")), mInfo);
                                                } else {
                                                    mInfo.setLocalid(listId);
                                                    updateListsData.put(Integer.parseInt(jsonList.getString("id")), mInfo);
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }

                                        }
                                    }

                                    if (newListsData.size() > 0) {
                                        Database.addLists(newListsData.values().toArray(new MyLists[0]));
                                    }

                                    if (updateListsData.size() > 0) {
                                        Database.updateLists(updateListsData.values().toArray(new MyLists[0]));
                                    }

                                }


                                // The attachment count comes from this object, and its data array
                                // is parsed further below.
                                JSONObject attachmentsJson = dataObject.getJSONObject("attachments");

                                long due = 0, closedOn = 0;
                                int closedBy = 0, emailFid, creator;

                                // Empty strings in due, isClosed and closedOn leave 0. Any other
                                // text must be numeric.
                                if(!dataObject.getString("due").matches(""))
                                    due = Long.parseLong(dataObject.getString("due"));

                                if(!dataObject.getString("isClosed").matches(""))
                                    closedBy = Integer.parseInt(dataObject.getString("isClosed"));

                                // Lists were written above, so a list first seen in this reply
                                // already has a local id.
                                int lid = Database.getLocalListId(Integer.parseInt(dataObject.getString("lid")));

                                if(!dataObject.getString("creator").matches(""))
                                    creator = Integer.parseInt(dataObject.getString("creator"));
                                else
                                    creator = 0;

                                if(!dataObject.getString("closedOn").matches(""))
                                    closedOn = Long.parseLong(dataObject.getString("closedOn"));

                                if(!dataObject.getString("emailFid").matches(""))
                                    emailFid = Integer.parseInt(dataObject.getString("emailFid"));
                                else
                                    emailFid = 0;

                                task.setId(dataObject.getInt("id"));
                                task.setTid(teamid);
                                task.setLid(lid);
                                task.setName(dataObject.getString("name"));
                                task.setDescription(dataObject.getString("description"));
                                // When position is missing or not an int, a closed task gets -1
                                // and an open one keeps the task's default position.
                                try {
                                    task.setPosition(dataObject.getInt("position"));
                                }catch (Exception e){
                                    if(dataObject.getInt("isClosed") == 1)
                                        task.setPosition(-1);
                                }
                                task.setDue(due);
                                task.setIsClosed(dataObject.getInt("isClosed"));
                                task.setClosedBy(closedBy);
                                task.setAttachments(attachmentsJson.getInt("count"));
                                task.setClosedByName(dataObject.getString("closedByName"));
                                task.setAssigned(dataObject.getString("assigned"));
                                task.setAssignedTo(dataObject.getString("assignedTo"));
                                task.setTime(dataObject.getLong("time"));
                                task.setCreated(dataObject.getLong("created"));
                                task.setClosedOn(closedOn);
                                task.setArchived(dataObject.getInt("archived"));
                                task.setSync(0);
                                task.setCreator(creator);
                                task.setEmailFId(emailFid);
                                task.setEmailFrom(dataObject.getString("emailFrom"));
                                task.setEmailUrl(dataObject.getString("emailUrl"));
                                task.setCreator(creator);
                                task.setCreatedByName(dataObject.getString("creatorName"));

                                int commentsCount = 0;

                                // The comment count comes from the nested comments object. If it
                                // is missing or invalid, the count is 0.
                                try {
                                    commentsCount = dataObject.getJSONObject("comments").getInt("count");
                                }catch (Exception e){
                                    commentsCount = 0;
                                }

                                int loggedTime = 0;

                                // loggedTime may arrive as a string or an integer. Any other type
                                // or a parse failure leaves 0.
                                try{
                                    if(dataObject.has("loggedTime")){
                                        if(dataObject.get("loggedTime") instanceof String){
                                            loggedTime = Integer.parseInt(dataObject.getString("loggedTime"));
                                        }else if(dataObject.get("loggedTime") instanceof Integer){
                                            loggedTime = dataObject.getInt("loggedTime");
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                task.setLoggedTime(loggedTime);

                                task.setComments(commentsCount);

                                // An empty priority defaults to 2.
                                int priority = 2;
                                if(!dataObject.getString("priority").matches("")){
                                    Log.d(TAG, "TEST => "+dataObject.getString("name"));
                                    priority = Integer.parseInt(dataObject.getString("priority"));
                                }
                                task.setPriority(priority);

                                // Recurrence settings
                                String recurrenceEndValue, recurrenceDaysStr, recurrenceFrom;
                                recurrenceEndValue = recurrenceDaysStr = recurrenceFrom = "";

                                int recurrenceCount, isRecurring, parentTask, recurrencePattern, repeatsEvery, recurrenceEndType;
                                recurrenceCount = isRecurring = parentTask = recurrencePattern = repeatsEvery = recurrenceEndType = 0;

                                // As in updateSingleThread, a failure at one recurrence field
                                // leaves that field and all later ones at their defaults.
                                try{
                                    isRecurring = !dataObject.getString("isRecurring").equals("") ?
                                            Integer.parseInt(dataObject.getString("isRecurring")) : 0;
                                    parentTask = !dataObject.getString("parentTask").equals("") ?
                                            Integer.parseInt(dataObject.getString("parentTask")) : 0;
                                    recurrencePattern = !dataObject.getString("recurrencePattern").equals("") ?
                                            Integer.parseInt(dataObject.getString("recurrencePattern")) : 0;
                                    recurrenceFrom = !dataObject.getString("recurrenceFrom").equals("") ?
                                            dataObject.getString("recurrenceFrom") : "";
                                    recurrenceEndType = !dataObject.getString("recurrenceEndType").equals("") ?
                                            Integer.parseInt(dataObject.getString("recurrenceEndType")) : 0;
                                    recurrenceEndValue = !dataObject.getString("recurrenceEndValue").equals("") ?
                                            dataObject.getString("recurrenceEndValue") : "";
                                    recurrenceDaysStr = !dataObject.getString("recurrenceDays").equals("") ?
                                            dataObject.getString("recurrenceDays") : "";
                                    repeatsEvery = !dataObject.getString("repeatsEvery").equals("") ?
                                            Integer.parseInt(dataObject.getString("repeatsEvery")) : 0;
                                    recurrenceCount = !dataObject.getString("recurrenceCount").equals("") ?
                                            Integer.parseInt(dataObject.getString("recurrenceCount")) : 0;
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                task.setIsRecurring(isRecurring);
                                task.setParentTask(parentTask);
                                task.setRecurrencePattern(recurrencePattern);
                                task.setRecurrenceFrom(recurrenceFrom);
                                task.setRecurrenceEndType(recurrenceEndType);
                                task.setRecurrenceEndValue(recurrenceEndValue);
                                task.setRecurrenceDaysStr(recurrenceDaysStr);
                                task.setRepeatsEvery(repeatsEvery);
                                task.setRecurrenceCount(recurrenceCount);


                                // Save the task locally
                                if (localTaskId == 0) {
                                    Log.d(TAG, newTasks.size()+" =>>> New Tasks");
                                    hasUpdate[0] = true;
                                    Database.addTasks(new Tasks[]{task}, 0);
                                } else {
                                    // An existing task keeps its local id and is updated with flag
                                    // 0, the same flag used for inserts here.
                                    task.setLocalid(localTaskId);
                                    Log.d(TAG, updateTasks.size()+" =>>> Tasks Updated");
                                    hasUpdate[0] = true;
                                    Database.updateTasks(new Tasks[]{task}, 0);
                                }

                                // Attachments already stored for this task with a non-zero server
                                // id start as deletion candidates. Each one found in the reply is
                                // removed from the map, and those left are deleted by server id.
                                previousAttachments = null;
                                deleteAttachments = new HashMap<>();

                                // A task inserted just above has no stored attachments, so its
                                // candidate list stays empty.
                                if (localTaskId > 0) {
                                    previousAttachments = Database.getTaskAttachments(localTaskId, true);
                                }

                                if(previousAttachments == null){
                                    previousAttachments = new ArrayList<>();
                                }


                                Log.d(TAG, "Log.d(TAG, gson.toJson(previousAttachments));");
                                Log.d(TAG, gson.toJson(previousAttachments));

                                // Attachments with server id 0 are never candidates, so they
                                // survive this sync.
                                if (previousAttachments.size() > 0) {
                                    for (int i = 0; i < previousAttachments.size(); i++) {
                                        if (previousAttachments.get(i).getId() != 0) {
                                            deleteAttachments.put(previousAttachments.get(i).getId(), previousAttachments.get(i).getLocalId());
                                        }
                                    }
                                }

                                if (attachmentsJson.getInt("count") > 0) {
                                    JSONArray attachmentArray = attachmentsJson.getJSONArray("data");

                                    if (attachmentArray.length() > 0) {
                                        for (int k = 0; k < attachmentArray.length(); k++) {
                                            JSONObject jsonAttachment = attachmentArray.getJSONObject(k);

                                            // A returned attachment is removed from the candidates
                                            // so it is kept.
                                            if (deleteAttachments.containsKey(Integer.parseInt(jsonAttachment.getString("id")))) {
                                                deleteAttachments.remove(Integer.parseInt(jsonAttachment.getString("id")));
                                            }

                                            int localId = Database.getLocalAttachmentId(Integer.parseInt(jsonAttachment.getString("id")));

                                            Attachments att = new Attachments();

                                            // Looked up again for each attachment, so a task
                                            // inserted above gets its new local id instead of 0.
                                            localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));

                                            String caption = "";

                                            // caption is optional, and a missing or null caption
                                            // stores "".
                                            if(jsonAttachment.has("caption")){
                                                if(!jsonAttachment.isNull("caption")){
                                                    caption = jsonAttachment.getString("caption");
                                                }
                                            }

                                            att.setId(Integer.parseInt(jsonAttachment.getString("id")));
                                            att.setTid(teamid);
                                            att.setTaskId(localTaskId);
                                            att.setPath(jsonAttachment.getString("fullPath"));
                                            att.setName(jsonAttachment.getString("name"));
                                            att.setCreator(jsonAttachment.getInt("creator"));
                                            att.setExtension(jsonAttachment.getString("extension"));
                                            att.setUploadedBy(jsonAttachment.getString("uploadedBy"));
                                            att.setSize(jsonAttachment.getInt("size"));
                                            att.setIsPhoto(jsonAttachment.getInt("isPhoto"));
                                            att.setTime(jsonAttachment.getLong("time"));
                                            att.setSync(1);
                                            att.setCaption(caption);
                                            att.setArchived(0);
                                            att.setAttachmentData(gson.toJson(jsonAttachment));
                                            att.setIsUploading(0);

                                            // An existing attachment keeps its stored local file
                                            // path. A new one gets "".
                                            if (localId != 0) {
                                                att.setLocalId(localId);
                                                att.setLocalPath(Database.getLocalPath(localId));
                                                updateAttachments.put(Integer.parseInt(jsonAttachment.getString("id")), att);
                                            } else {
                                                att.setLocalPath("");
                                                newAttachments.put(Integer.parseInt(jsonAttachment.getString("id")), att);
                                            }
                                        }
                                    }
                                }

                                // Each remaining candidate is deleted from the attachments table
                                // by server id and removed from the map.
                                if (deleteAttachments.size() > 0) {
                                    Log.d(TAG, "Attachments to delete");
                                    Log.d(TAG, gson.toJson(deleteAttachments));
                                    Iterator deleteAttIterator = deleteAttachments.entrySet().iterator();
                                    while (deleteAttIterator.hasNext()) {
                                        Map.Entry attMap = (Map.Entry) deleteAttIterator.next();

                                        int attKey = (int) attMap.getKey();
                                        Database.deleteQuery("attachments", "id = " + attKey);

                                        deleteAttIterator.remove();
                                    }
                                }

                                // New attachments are inserted before existing ones are updated.
                                if (newAttachments.size() > 0) {
                                    hasUpdate[0] = true;
                                    Database.addAttachments(newAttachments.values().toArray(new Attachments[0]));
                                }

                                if (updateAttachments.size() > 0) {
                                    hasUpdate[0] = true;
                                    Database.updateAttachments(updateAttachments.values().toArray(new Attachments[0]));
                                }


                                // LOGS
                                try {
                                    // Time logs are handled in their own try. A malformed logs
                                    // array leaves the task and attachments already written, and
                                    // the method still ends with the message below.
                                    List<LoggedHour> newLoggedHours = new ArrayList<LoggedHour>();
                                    List<LoggedHour> updateLoggedHours = new ArrayList<LoggedHour>();
                                    Map<Integer, Integer> deleteLoggedHours;

                                    deleteLoggedHours = new HashMap<>();

                                    JSONArray jsonArray = dataObject.getJSONArray("logs");

                                    // Refreshed when still 0, so logs of a task inserted above
                                    // point at its new local id.
                                    if(localTaskId == 0)
                                        localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));


                                    // A null result becomes an empty map, so the lookups below do
                                    // not fail.
                                    if(loggedHours == null)
                                        loggedHours = new HashMap<>();

                                    if (loggedHours != null && loggedHours.size() > 0) {
                                        for (int i = 0; i < loggedHours.size(); i++) {
                                            try {
                                                if (loggedHours.get(i).getId() != 0) {
                                                    deleteLoggedHours.put(loggedHours.get(i).getId(), loggedHours.get(i).getLocalId());
                                                }
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (jsonArray.length() > 0) {
                                        for (int j = 0; j < jsonArray.length(); j++) {
                                            JSONObject jsonMainObject = jsonArray.getJSONObject(j);

                                            LoggedHour loggedHour = new LoggedHour();

                                            if (deleteLoggedHours.containsKey(Integer.parseInt(jsonMainObject.getString("id")))) {
                                                deleteLoggedHours.remove(Integer.parseInt(jsonMainObject.getString("id")));
                                            }


                                            // The log records the task's local id, not its server
                                            // id.
                                            loggedHour.setTaskId(localTaskId);
                                            loggedHour.setId(Integer.parseInt(jsonMainObject.getString("id")));
                                            loggedHour.setTid(Integer.parseInt(jsonMainObject.getString("tid")));
                                            loggedHour.setLog(Integer.parseInt(jsonMainObject.getString("log")));


                                            JSONObject jsonCreatorObject = jsonMainObject.getJSONObject("creator");

                                            loggedHour.setCreator(Integer.parseInt(jsonCreatorObject.getString("id")));
                                            loggedHour.setCreatorName(jsonCreatorObject.getString("fullName"));
                                            loggedHour.setCreatorPicture(jsonCreatorObject.getString("picture"));
                                            loggedHour.setCreatorNumber(jsonCreatorObject.getString("phoneNumber"));
                                            loggedHour.setCreatorInfo(gson.toJson(jsonCreatorObject));

                                            // A null or empty comment stores "".
                                            String comment = "";

                                            if(!jsonMainObject.isNull("comment")){
                                                if(!jsonMainObject.getString("comment").equals("")){
                                                    comment = jsonMainObject.getString("comment");
                                                }
                                            }

                                            loggedHour.setComment(comment);
                                            loggedHour.setCreated(jsonMainObject.getLong("created"));

                                            // A log whose server id is already in loggedHours
                                            // keeps its local id and is updated. Every other log
                                            // is inserted.
                                            if(loggedHours.containsKey(Integer.parseInt(jsonMainObject.getString("id")))){
                                                loggedHour.setLocalId(loggedHours.get(Integer.parseInt(jsonMainObject.getString("id"))).getLocalId());
                                                updateLoggedHours.add(loggedHour);
                                            }else{
                                                newLoggedHours.add(loggedHour);
                                            }
                                        }
                                    }



                                    // New logs are inserted before existing ones are updated.
                                    if(newLoggedHours.size() > 0){
                                        Log.d(TAG, "NEW LOGS");
                                        Log.d(TAG, gson.toJson(newLoggedHours));
                                        Database.addTimeLogs(newLoggedHours);
                                    }

                                    if(updateLoggedHours.size() > 0){
                                        Log.d(TAG, "UPDATE LOGS");
                                        Log.d(TAG, gson.toJson(updateLoggedHours));
                                        Database.updateTimeLogs(updateLoggedHours);
                                    }

                                    if (deleteLoggedHours.size() > 0) {
                                        Log.d(TAG, "DELETE LOGS");
                                        Log.d(TAG, gson.toJson(deleteLoggedHours));
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // 200 when anything was written, 201 otherwise.
                                if (hasUpdate[0]) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 200;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                } else {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 201;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }else{
                                // Code 0002 clears every preference and sends 403 with "logout".
                                if(jsonObject.getString("code").matches("0002")){
                                    editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.apply();

                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 403;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("message", "logout");
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }else if(jsonObject.getString("code").matches("0023") || jsonObject.getString("code").matches("0024")){
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 404;
                                    Bundle bundle = new Bundle();
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }


                        } catch (JSONException e) {
                            // A parse error is only logged, and the handler receives no message.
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
    }
}
