/*
 * Uploads locally stored contacts that are not yet synced to the backend, in batches of up to 50,
 * and records which of them are Zala users. run() posts a shared runnable on the caller's handler.
 * That runnable checks for a stored TOKEN and calls checkNewContacts, whose asynchronous response
 * writes results to the Database and posts the same runnable again three seconds later. The loop
 * goes on while batches come back non-empty. It stops on an empty or null batch, on an unparsable
 * or unrecognized response, or on a logout code, which clears preferences and sends a 403 message
 * to the handler.
 */
package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melsalin.zala.AppClass;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.ui.Settings;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundCron implements Runnable {
    private static final String TAG = "BackgroundCron";
    private static final String PREF_NAME = "USER_PREFERENCES";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Static and replaced by each run() call, so callbacks from any instance repost the most
     * recently created runnable.
     */
    public static Runnable runnable;
    public Handler handler = null;
    /**
     * Static, so constructing a second instance replaces the context used by every instance.
     */
    static Context context;
    /**
     * The largest number of unsynced contacts fetched and sent in one request.
     */
    private int limit = 50;
    ZDBHelper dbHelper = new ZDBHelper();
    Settings settingsActivity = null;

    public BackgroundCron(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
        try {
            // The settings screen reference held by the application object can be null, so it is
            // fetched again before each batch, and errors here are only logged.
            settingsActivity = ((AppClass) context.getApplicationContext()).settings;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    sharedPreferences = context.getSharedPreferences(PREF_NAME, context.MODE_PRIVATE);
                    // Skips the sync when getString falls back to its "TOKEN" default, that is,
                    // when no token is stored. The preferences loaded here are also read later by
                    // the response callback.
                    if (sharedPreferences.getString("TOKEN", "TOKEN") != "TOKEN") {
                        Log.d(TAG, "checkNewContacts");
                        checkNewContacts();
                    }
                }
            }
        };

        handler.postDelayed(runnable,1000);
    }

    /**
     * Joins params with glue, dropping any entry before the last that is empty or only spaces; the
     * last entry is trimmed and always appended. Example: implode(",", "a", " ", "b ") gives
     * "a,b". At least one argument is needed, since params[length - 1] is always read.
     */
    public static String implode(String glue, String... params){
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < params.length - 1; i++) {
            if (!params[i].matches(" *")) {
                sb.append(params[i]);
                sb.append(glue);
            }
        }
        sb.append(params[params.length - 1].trim());
        return sb.toString();
    }

    private void checkNewContacts() {

        Log.d(TAG, "checkNewContacts START");
        Database.initiate(context);
        // The map is keyed by contact id, and those keys are matched later against the ids the
        // server returns.
        final Map<Long, MyContacts> contacts = Database.getAllUnsyncedContacts(limit);

        boolean continueSync = false;
        // This is always true whenever a request goes out, so by this flag only an empty or null
        // batch ends the loop.
        if (contacts != null && contacts.size() > 0)
            continueSync = true;

        if (contacts != null) {
            if (contacts.size() > 0) {

                try {
                    settingsActivity = ((AppClass) context.getApplicationContext()).settings;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String[] test = new String[contacts.size()];
                int index = 0;
                // Each contact becomes one JSON object string, with its id sent both as id and as
                // identifier. index moves on only after success, so a failed entry's slot is
                // reused by the next contact.
                for (Map.Entry<Long, MyContacts> contact : contacts.entrySet()) {
                    try {
                        JSONObject br = new JSONObject();
                        br.put("name", contacts.get(contact.getKey()).getName());
                        br.put("email", contacts.get(contact.getKey()).getEmail());
                        br.put("number", contacts.get(contact.getKey()).getNumber());
                        br.put("organization", contacts.get(contact.getKey()).getOrganization());
                        br.put("id", contacts.get(contact.getKey()).getId());
                        br.put("identifier", contacts.get(contact.getKey()).getId());
                        test[index] = br.toString();

                        // Marks the in-memory contact as synced before the server has answered.
                        contacts.get(contact.getKey()).setSynced(1);
                        index++;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                JSONObject param = new JSONObject();
                Log.d(TAG, "[" + implode(",", test) + "]");
                try {
                    // The array is sent as one string form field rather than as nested JSON, for
                    // example contacts=[{...},{...}].
                    param.put("contacts", "[" + implode(",", test) + "]");

                    Call call = dbHelper.formSubmit(context, "api/contacts/sync", param);

                    if (call != null) {
                        // Copied into a final local so the anonymous callback can read it.
                        final boolean tmpCheck = continueSync;
                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.d(TAG, "ERRRRRORR");
                                Log.d(TAG, call.toString());

                                // here we should delay for 3 seconds to send another request
                                if (tmpCheck) {
                                    // After a network failure, the whole check runs again in three
                                    // seconds and queries the database anew.
                                    handler.postDelayed(runnable, 3 * 1000);
                                }

                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                String res = response.body().string();
                                response.body().close();
                                Log.d(TAG, res);

                                try {
                                    JSONObject json = new JSONObject(res);

                                    if (json.getString("status").matches("success")) {
                                        JSONArray data = json.getJSONArray("data");

                                        if (sharedPreferences.getString("TOKEN", "TOKEN") != "TOKEN") {
                                            // Sized to the response and filled by response
                                            // position, so ids not in this batch leave null slots
                                            // in the array passed to addContact.
                                            MyContacts contactsT[] = new MyContacts[data.length()];
                                            for (int i = 0; i < data.length(); i++) {
                                                JSONObject jsonObject = data.getJSONObject(i);
                                                Long jId = jsonObject.getLong("id");
                                                int  isZala = jsonObject.getInt("isZala");

                                                if (contacts.containsKey(jId)) {
                                                    MyContacts contact = contacts.get(jId);
                                                    // Only a value of 1 sets the Zala flag; any other
                                                    // value leaves the contact's existing flag as it
                                                    // was.
                                                    if (isZala == 1) {
                                                        contact.setIsZala(1);
                                                    }
                                                    contact.setSynced(1);

                                                    contactsT[i] = contact;
                                                }
                                            }

                                            // Updates the queue count on the settings screen when
                                            // that screen is available.
                                            if (settingsActivity != null)
                                                settingsActivity.updateContactsSyncQueueValue();

                                            if (sharedPreferences.getString("TOKEN", "TOKEN") != "TOKEN") {
                                                // Saves the updated contacts, then reports what 200
                                                // to the handler and schedules the next batch.
                                                Database.addContact(contactsT);
                                                // Notify the handler that the contacts were synced
                                                Message message = handler.obtainMessage();
                                                message.what = 200;
                                                message.sendToTarget();

                                                if (tmpCheck) {
                                                    handler.postDelayed(runnable, 3 * 1000);
                                                }
                                            }
                                        }
                                    } else if (json.getString("code").matches("0002") || json.getString("code").matches("0003")) {
                                        Log.d(TAG, "LOGOUT Step 2");
                                        // Codes 0002 and 0003 log the user out. Every key in
                                        // USER_PREFERENCES is removed, TOKEN included, so later
                                        // runs skip the sync, and the handler gets what 403 with
                                        // message "logout". No further batch is scheduled.
                                        editor = sharedPreferences.edit();
                                        editor.clear();
                                        editor.apply();
                                        Message message = handler.obtainMessage();
                                        message.what = 403;
                                        Bundle data = new Bundle();
                                        data.putString("message", "logout");
                                        message.setData(data);
                                        message.sendToTarget();
                                    }
                                } catch (JSONException e) {
                                    // A malformed response is only logged and nothing is reposted,
                                    // so the loop stops.
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // An empty batch ends the loop, and nothing is posted again until run() is called.
                Log.d(TAG, "EMPTY Result");
            }
        } else {
            Log.d(TAG, "NULL Result");
        }
    }
}
