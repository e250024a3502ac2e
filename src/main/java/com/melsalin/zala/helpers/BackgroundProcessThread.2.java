package com.melsalin.zala.helpers;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundProcessThread extends FragmentActivity implements Runnable {
    private static final String TAG;
    private Context zContext;
    private int offset = 0;
    ZDBHelper dbHelper = new ZDBHelper();
    Gson gson = new Gson();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Fetches every archived thread from "api/threads/get" (isArchived=1, isAll=1) and saves the
     * threads and their users locally. The handler gets an empty message when threads are saved,
     * when the reply has none, or when the JSON can't be parsed. It gets what=403 with
     * "message"="logout" when the server returns code "0002".
     */
    public void getArchivedThreads(final Handler newHandler) {
        Log.d(TAG, "GETTING THREADS");
        final JSONObject params = new JSONObject();
        long lastThreadUpdatedTime = Database.lastUpdatedThread();
        Log.d(TAG, "Last Threads updated time => " + lastThreadUpdatedTime);
        try {
            Database.initiate(zContext);
            params.put("isArchived", 1);
            params.put("isAll", 1);
            // If no call is built, no request is sent and the handler is never notified.
            okhttp3.Call resCall = dbHelper.getCall(zContext, "api/threads/get", params);
            if (resCall != null) {
                final Handler handler = newHandler;
                resCall.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        call.cancel();
                        // The first archived sync counts as done even when the request fails. No
                        // handler message is sent here, so a caller waiting on the handler gets no
                        // reply.
                        editor.putInt("FIRST_ARCHIVED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, Response response) throws IOException {
                        // The body is read into a string once and then closed. Everything below
                        // parses that string, not the response.
                        String res = response.body().string();
                        Log.d(TAG, res);
                        response.body().close();
                        // The flag is set before the body is parsed, so a malformed or error reply
                        // still marks the first archived sync as done.
                        editor.putInt("FIRST_ARCHIVED_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();
                        try {
                            JSONObject baseObject = new JSONObject(res);
                            // matches() tests the whole string, so only a status of exactly
                            // "success" passes.
                            if (baseObject.getString("status").matches("success")) {
                                JSONObject DataObject = baseObject.getJSONObject("data");
                                JSONArray threadObject = DataObject.getJSONArray("threads");

                                // Billing problems are caught here so that a bad billing block
                                // never stops the threads from being processed.
                                try {
                                    if(DataObject.has("billing") ){
                                        JSONObject billingObject = DataObject.getJSONObject("billing");
                                        // The upload limit is only overwritten when the server
                                        // sends a non-null, non-blank value. Otherwise the last
                                        // stored limit is kept. BILLING_INFO below is replaced
                                        // whenever a billing object is present.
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
                                    // Maps thread id to that thread's last local update time, so
                                    // the stored time survives the server copy replacing the
                                    // thread.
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
                                        // Defaults to 0. It is only replaced when messageUid is
                                        // present, non-null and parses as an int; a parse error
                                        // keeps 0.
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
                                        // When the map is null, the last update time is left unset
                                        // instead of being zeroed.
                                        if (localLastTime != null) {
                                            if (localLastTime.containsKey(object.getInt("id"))) {
                                                wrapper.setLastDataUpdateTime(localLastTime.get(object.getInt("id")));
                                            } else {
                                                wrapper.setLastDataUpdateTime(0);
                                            }
                                        }
                                        // For one-to-one threads the server name is replaced by
                                        // the local display name for that contact.
                                        if (!wrapper.getIsGroup().matches("1")) {
                                            String modified = Database.getUserName(object.getString("name"), object.getString("isGroup"), 0);
                                            wrapper.setName(modified);
                                        }
                                        threadsList.add(wrapper);

                                        // A failure inside the users block drops only this
                                        // thread's users. The thread itself is already in
                                        // threadsList.
                                        try {
                                            JSONObject users = object.getJSONObject("users");
                                            if (users.length() <= 0)
                                                continue;
                                            // A thread whose user count is 0 or less adds no
                                            // connections and no users.
                                            if (users.getInt("count") <= 0)
                                                continue;
                                            JSONArray usersObjectArray = users.getJSONArray("data");
                                            if (usersObjectArray.length() <= 0)
                                                continue;

                                            // Both maps are keyed by user id, so a user listed
                                            // twice in one thread is written once, with the last
                                            // entry winning.
                                            Map<Integer, ThreadUsers> insertThreadsUsers = new HashMap<>();
                                            Map<Integer, ThreadUsers> updateThreadsUsers = new HashMap<>();

                                            for (int j = 0; j < usersObjectArray.length(); j++) {
                                                if (usersObjectArray.getJSONObject(j) == null)
                                                    continue;
                                                JSONObject user = usersObjectArray.getJSONObject(j);

                                                ThreadUsers conWrapper = new ThreadUsers();
                                                // A return of 0 means this thread-user link is not
                                                // stored yet, so it is inserted. Otherwise the
                                                // existing row is updated using its local id.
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

                                                // Both id and uid take the server user id.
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
                                                // The full name is replaced by the local display
                                                // name, looked up by server full name and number.
                                                String modifiedUsr = Database.getUserName(user.getString("fullName"), user.getString("number"), 0);
                                                conWrapper.setFullName(modifiedUsr);
                                                int online = 0;
                                                long lastActive = 0;
                                                // If the online lookup fails or lacks fields, the
                                                // user is stored as offline with lastActive 0.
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
                                                // The map spans all threads and is keyed by user id.
                                                // A user in several threads is saved once, from the
                                                // last thread seen.
                                                threadUsersMap.put(user.getInt("id"), conWrapper);
                                               }

                                            // Connections are written in one batch per thread, and
                                            // only when there is something to insert or update.
                                            if (insertThreadsUsers.size() > 0)
                                                Database.createConnections(insertThreadsUsers.values().toArray(new ThreadUsers[0]));

                                            if (updateThreadsUsers.size() > 0)
                                                Database.updateConnections(updateThreadsUsers.values().toArray(new ThreadUsers[0]));

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (threadsList.size() > 0) {
                                        Database.addThreads(threadsList);
                                    }

                                    // The handler is told as soon as the threads are saved, before
                                    // the users are written. A receiver may therefore read threads
                                    // whose users are not stored yet.
                                    handler.obtainMessage().sendToTarget();

                                    if (threadUsersMap.size() > 0) {
                                        Log.i(TAG, "USERS LENGTH => " + threadUsersMap.size());
                                        Database.addUsers(threadUsersMap.values().toArray(new ThreadUsers[0]));
                                    }
                                } else {
                                    handler.obtainMessage().sendToTarget();
                                }
                            }else{
                                // Code "0002" wipes every stored preference, not only the sync
                                // flags. It then sends what=403 so the receiver can log the user
                                // out. Any other failure status sends nothing to the handler.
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
                            // A parse error still notifies the handler, so the caller is not left
                            // waiting.
                            handler.obtainMessage().sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            // A failure while building or starting the request marks the first thread sync as done
            // and notifies the handler at once.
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
}
