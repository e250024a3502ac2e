package com.melsalin.zala.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.BlockedUser;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundProcessThread extends FragmentActivity implements Runnable {

    private static final String TAG = "BackgroundProcessThread";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Handler handler;
    private static final int interval = 5000;
    private Context zContext;
    private static final String PREF_NAME = "USER_PREFERENCES";
    private static int isProcessing = 0;
    private int offset = 0;
    private UpdateConversation callback;
    ZDBHelper dbHelper = new ZDBHelper();

    Map<Integer, MyLists> oldlists = new HashMap<>();
    Map<Integer, Tasks> oldTasks = new HashMap<>();
    Map<Integer, Attachments> attachments = new HashMap<>();
    Gson gson = new Gson();
    /**
     * Opens the preferences and initialises Database on the thread that constructs the object. The
     * handler on the main looper ignores every message.
     */
    public BackgroundProcessThread(Context context) {
        zContext = context;
        sharedPreferences = zContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Database.initiate(zContext);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {

            }
        };
    }

    public interface UpdateConversation {
        void refreshConversationData();
    }

    /**
     * Only lowers the priority of the calling thread. The sync work runs in the methods below, on
     * whatever thread calls them.
     */
    public void run() {
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$      Starting the background thread");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    }

    public void syncContacts(final String countrycode, final Handler mHandler) {
        // A static flag shared by all instances guards against overlapping syncs. It is only reset
        // at the end of the method, so an exception in between leaves it at 1 and blocks every
        // later sync.
        if (isProcessing == 0) {
            isProcessing = 1;
            sharedPreferences = zContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            editor = sharedPreferences.edit();
            // The flag is 0 until the first sync completes. A zero value empties the contacts
            // table first, so every phone contact is treated as new and reinserted.
            int reset = sharedPreferences.getInt("resetContactsV71", 0);
            if (reset == 0) {
                Database.initiate(zContext);
                Database.emptyContactsTable();
            }
            Map<Long, MyContacts> oldContactsMap = getContacts();
            ContentResolver cr = zContext.getContentResolver();
            final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            final Uri emailuri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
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
            final String SELECTION =
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND " +
                            ContactsContract.CommonDataKinds.Phone.NUMBER + "!=''" + " AND " +
                            ContactsContract.CommonDataKinds.Contactables.HAS_PHONE_NUMBER + " = 1";
// GET MOBILE CONTACTS|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

            Cursor contacts = cr.query(uri, PROJECTION, SELECTION, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            Map<Long, MyContacts> addedContacts = new HashMap<>();
            Map<Long, MyContacts> updatedContacts = new HashMap<>();
            Map<Long, MyContacts> deletedContacts = new HashMap<>();
// GET ALL EMAILS|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
            final String EMAIL_SELECTION =
                    ContactsContract.CommonDataKinds.Contactables.MIMETYPE + "='" +
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' AND " +
                            ContactsContract.CommonDataKinds.Contactables.DATA + "!=''";
            Cursor contacts2 = cr.query(emailuri, PROJECTION, EMAIL_SELECTION, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            Map<Long, String> allemails = new HashMap<Long, String>();
            // Email rows are keyed by RAW_CONTACT_ID. When a contact has several emails, the last
            // row read wins.
            while (contacts2.moveToNext()) {
                Long allids = contacts2.getLong(contacts2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                String emails = contacts2.getString(contacts2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                allemails.put(allids, emails);
            }
            contacts2.close();

            List<Long> addedIDs = new ArrayList<Long>();
// LOOP THROUGH CONTACTS
            while (contacts.moveToNext()) {
                long mobile_id = contacts.getLong(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                // A raw contact with several numbers yields several rows; only the first row per
                // RAW_CONTACT_ID is kept, so a contact syncs with a single number. List.contains
                // is linear, so this check grows quadratically with the row count.
                if (!addedIDs.contains(mobile_id)) {
                    addedIDs.add(mobile_id);
                    MyContacts contact = new MyContacts();
                    String name = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phone = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // normalise the number to E.164 using the given default region
                    PhoneNumber numberProto = null;
                    try {
                        // Parses with countrycode as the default region, so a local number without
                        // a plus sign still formats to E.164. If parsing fails, the raw string is
                        // kept and only cleaned below.
                        numberProto = phoneUtil.parse(phone, countrycode);
                        phone = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                    contact.setId(mobile_id);
                    contact.setName(name);
                    // Strips brackets, whitespace and hyphens. For example "(555) 123-4567"
                    // becomes "5551234567" when parsing failed. A number already in E.164 is
                    // unchanged.
                    contact.setNumber(phone.replaceAll("[()\\s-]+", ""));
                    // This value is always replaced by the email lookup just below.
                    contact.setEmail(contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)));
                    if (allemails.containsKey(mobile_id)) {
                        String email = allemails.get(mobile_id);
                        contact.setEmail(email);
                    } else {
                        contact.setEmail("");
                    }
                    contact.setOrganization("data1");
                    // Matching is by RAW_CONTACT_ID. Every matched entry is removed from
                    // oldContactsMap below, so whatever is left after the loop counts as deleted
                    // from the device.
                    if (oldContactsMap.containsKey(mobile_id)) {
                        // THIS CONTACT IS AN UPDATE
                        MyContacts oldcontact = oldContactsMap.get(mobile_id);
                        boolean update = false;
                        // Only the first differing field is tested, but the whole new contact is
                        // queued either way, so a change in name, number or email has the same
                        // outcome.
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
                        if (update) {
                            // The stored name is updated by number, not by id, so every stored row
                            // with this number gets the new name.
                            Database.updateName(contact.getNumber(), contact.getName());
                        }
                        oldContactsMap.remove(mobile_id);
                    } else {
                        // THIS CONTACT IS NEW
                        addedContacts.put(mobile_id, contact);
                    }
                }
            }
            contacts.close();
            if (oldContactsMap.size() > 0) {
                Iterator<Map.Entry<Long, MyContacts>> it = oldContactsMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, MyContacts> pair = it.next();
                    MyContacts value = pair.getValue();
                    deletedContacts.put(pair.getKey(), value);
                    it.remove(); // avoids a ConcurrentModificationException
                }
            }
            insertContacts(addedContacts);
            // Updated contacts go through the same insert path as new ones, so Database.addContact
            // must replace existing rows by id to avoid duplicates.
            insertContacts(updatedContacts);
            deleteContacts(deletedContacts);
            int numeroug = updatedContacts.size();
            int numerodel = deletedContacts.size();
            if (numeroug > 0) {

            } else if (numerodel > 0) {

            }
            // isProcessing is cleared before the preferences are written and the message is sent.
            isProcessing = 0;

            // The reset flag is set only after a full pass, so an interrupted first sync runs the
            // table reset again next time.
            editor.putInt("continueSync", 1);
            editor.putInt("resetContactsV71", 1);
            editor.commit();
            editor.apply();
            Message msg = mHandler.obtainMessage();
            msg.what = 1;
            // what is 1 when nothing changed and 2 when any contact was added, updated or deleted,
            // so the caller can skip a refresh.
            if (updatedContacts.size() > 0 || deletedContacts.size() > 0 || addedContacts.size() > 0) {
                msg.what = 2;
            }
            Log.d(TAG, "Came Here.......");
            msg.sendToTarget();
        }
    }


    /**
     * Deletes one stored contact per call. Does nothing for an empty map.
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

    private void insertContacts(Map<Long, MyContacts> contacts) {
        Database.initiate(zContext);
        int mysize = contacts.size();
        if (mysize > 0) {
            int offset = 50;
            int limit = 50;
            // Number of 50-row batches, rounded up. For example 120 contacts gives ceil(2.4) = 3
            // batches: rows 0–50, 50–100 and 100–120.
            int iterate = (int) Math.ceil(Double.parseDouble("" + mysize) / Double.parseDouble("" + offset));
            Log.d(TAG + ":Contacts", "@@@@@@@ || " + mysize + " || " + offset + " || " + iterate + " times batch query");
            int start = 0;
            int end = limit;
            Collection<MyContacts> contactsASlist = contacts.values();
            MyContacts[] mycontacts = new MyContacts[0];
            mycontacts = contactsASlist.toArray(mycontacts);
            Log.d(TAG + ":Contacts", "@@@@@@@@@@ SIZE = " + mycontacts.length);
            for (int i = 0; i < iterate; i++) {
                start = (i * offset);
                end = ((i + 1) * offset);
                // Clamps the last batch so copyOfRange never goes past the array end.
                end = (end > mysize) ? mysize : end;
                Log.d(TAG + ":Contacts", "@@@@@@@@@@ START = " + start + " |||  END = " + end);
                    /* Database Operations */
                MyContacts[] dbcontacts = Arrays.copyOfRange(mycontacts, start, end);
                Database.addContact(dbcontacts);
            }
        }
    }

    private Map<Long, MyContacts> getContacts() {
        Database.initiate(zContext);
        Map<Long, MyContacts> contactMap = new HashMap<>();
        // Any failure while reading stored contacts yields an empty map. Every device contact then
        // counts as new, and nothing counts as deleted.
        try {
            contactMap = Database.getAllContacts();
        } catch (Exception e) {

        }
        return contactMap;
    }

    public void getBlockedContacts(final Handler newhandler) {
        Log.d(TAG, "GETTING THREADS");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isAll", 1);
            Call call = dbHelper.getCall(zContext, "api/users/blocked", jsonObject);
            if (call != null) {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A network failure sets the flag but sends no message to newhandler.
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
                        // The flag is set whether the response succeeds or not, so it only records
                        // that one attempt finished.
                        editor.putInt("FIRST_BLOCKED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                        try {
                            JSONObject responseObj = new JSONObject(jsonData);
                            if (responseObj.getString("status").matches("success")) {
                                Database.initiate(zContext);
                                JSONObject data = responseObj.getJSONObject("data");
                                JSONArray blockedUsers = data.getJSONArray("contacts");
                                // Ids already stored locally. Each id the server still reports is
                                // removed from this list, so the ids left over are unblocked and
                                // deleted below.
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
                                                // Removes by index because remove(int) on a
                                                // List<Integer> would treat the id as a position.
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
                                        // Overwrites the server fullName with the result of
                                        // Database.getUserName for this name and number.
                                        blockedUser.setFullName(Database.getUserName(jsonblocked.getString("fullName"), jsonblocked.getString("number"), 0));
                                        mblockedusers.add(blockedUser);
                                    }
                                    if (mblockedusers.size() > 0) {
                                        Database.addBlockedUsers(mblockedusers);
                                    }
                                }
                                if (users != null && users.size() > 0) {
                                    for (int i = 0; i < users.size(); i++) {
                                        // The id is an int read from the database, and it is
                                        // concatenated into the where clause.
                                        Database.deleteQuery("blockedUsers", "id =  " + users.get(i));
                                    }
                                }
                                newhandler.obtainMessage().sendToTarget();
                            } else if (responseObj.getString("code").matches("0002")) {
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
                            // A malformed body still sends an empty message, so the caller is not
                            // left waiting.
                            newhandler.obtainMessage().sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
            // Failures while building or queueing the request set FIRST_THREAD_SYNC here, while
            // the callback above sets FIRST_BLOCKED_THREAD_SYNC.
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

}
