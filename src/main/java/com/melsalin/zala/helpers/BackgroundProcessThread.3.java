package com.melsalin.zala.helpers;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the thread list from api/threads/get, writes it into the local Database and reports the
 * outcome to a caller-supplied Handler. zContext, sharedPreferences and editor are read here but
 * never assigned in this class, so they must be set before getThreads is called.
 */
public class BackgroundProcessThread extends FragmentActivity implements Runnable {
    private Context zContext;

    ZDBHelper dbHelper = new ZDBHelper();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    private static final String TAG = BackgroundProcessThread.class.getSimpleName();

    public void setCallback(UpdateConversation callback) {
        this.callback = callback;
    }

    public interface UpdateConversation {
        void refreshConversationData();
    }

    private UpdateConversation callback;

    /**
     * Runs asynchronously: the request is enqueued and every result reaches newHandler as a
     * Message. A what value of 9999 means a network failure, 999 means an empty list, a parse
     * error or no call, 403 means logout, and the default 0 means the threads were stored. With
     * syncThreads true, a full list is requested and local threads the server no longer returns
     * are deleted.
     */
    public void getThreads(final Handler newHandler, final boolean syncThreads) {

        Log.d(TAG, "GETTING THREADS");

        JSONObject postParams = new JSONObject();

        // A value of 0 means no successful fetch has saved a server time yet, which forces a full
        // fetch below.
        long lastGet = sharedPreferences.getLong("LAST_THREADS_GET_CALL", 0);

        Log.d(TAG, "Last Threads updated time => " + lastGet);

        try {

            Database.initiate(zContext);

            // A full fetch is sent on the very first sync or when the caller asks for a full sync.
            // Otherwise only threads changed after the last saved server time are requested, for
            // example "after": 1700000000.
            if ((sharedPreferences.getInt("FIRST_THREAD_SYNC", 0)) == 0 || syncThreads) {
                postParams.put("isAll", 1);
            } else if (lastGet != 0) {
                postParams.put("after", lastGet);
            } else {
                postParams.put("isAll", 1);
            }

            // A null call is reported as 999 in the else branch below, so the handler still
            // receives a message.
            Call call = dbHelper.getCall(zContext, "api/threads/get", postParams);

            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException ioException) {
                        Log.d(TAG, "Threads get call failed");
                        Log.d(TAG, ioException.getMessage());
                        ioException.printStackTrace();
                        // Without this message the caller would never learn that the request
                        // ended.
                        Message msg = newHandler.obtainMessage();
                        msg.what = 9999;
                        msg.sendToTarget();
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // The body can be read only once, so it is copied to a string before it is
                        // closed.
                        String jsonData = response.body().string();
                        Boolean isSuccess;
                        JSONObject responseObject;
                        JSONArray folderData;
                        response.body().close();

                        // The first-sync flag is set as soon as any response arrives, even one
                        // reporting failure. From then on, incremental fetches are used whenever a
                        // saved time exists.
                        editor.putInt("FIRST_THREAD_SYNC", 1);
                        editor.commit();
                        editor.apply();

                        Log.d("CommonHelper:CONN", "THREADS GET CALL COMPLETE");
                        Log.d("CommonHelper:CONN", jsonData);

                        try {
                            responseObject = new JSONObject(jsonData);

                            // matches requires the whole string to equal "success", so a value
                            // like "success " counts as failure.
                            isSuccess = responseObject.getString("status").matches("success");

                            if (isSuccess) {
                                JSONObject jsonObject = responseObject.getJSONObject("data");
                                folderData = jsonObject.getJSONArray("threads");

                                // An empty thread array skips all local changes and sends 999. No
                                // stale threads are deleted, even on a full sync.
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

                                    Map<Integer, Long> threadIdWithTime = Database.getLastTimePerThread();
                                    MyThreads[] threads = new MyThreads[folderData.length()];
                                    List<MyThreads> tempThreads = new ArrayList<>();
                                    Map<Integer, ThreadUsers> tempUsers = new HashMap<>();

                                   // Each thread ends up in exactly one of three places: leftIds,
                                   // blockedIds or tempThreads. A thread marked both left and
                                   // blocked goes only to leftIds.
                                   for (int j=0; j < folderData.length(); j++) {
                                       if (folderData.getJSONObject(j) != null) {
                                           JSONObject object = folderData.getJSONObject(j);
                                           boolean isBlocked = false;
                                           boolean isLeft = false;

                                           if (syncThreads) {
                                               // The id is removed by its index, not by value.
                                               // remove(Integer) would be resolved as remove(int
                                               // index) and delete the wrong element.
                                               if (deleteThreadIds.size() > 0 && deleteThreadIds.indexOf(object.getInt("id")) != -1) {
                                                   deleteThreadIds.remove(deleteThreadIds.indexOf(object.getInt("id")));
                                               }
                                           }

                                           if (object.has("blocked") && object.getInt("blocked") == 1) {
                                               isBlocked = true;
                                           }

                                           // isLeft arrives as a string and is parsed. A
                                           // non-numeric value throws NumberFormatException, which
                                           // no catch below handles.
                                           if (object.has("isLeft") && Integer.parseInt(object.getString("isLeft")) == 1) {
                                               isLeft = true;
                                           }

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
                                           // 0 is the fallback when messageUid is missing, null or
                                           // not numeric. The try block keeps a bad value from
                                           // dropping the whole thread.
                                           thr.setLastMessageCreatorId(0);

                                           try {
                                               if (object.has("messageUid") && !object.isNull("messageUid")) {
                                                   thr.setLastMessageCreatorId(Integer.parseInt(object.getString("messageUid")));
                                               }
                                           }
                                           catch (Exception e) {
                                               e.printStackTrace();
                                           }

                                           // For one-to-one threads the server name is replaced by
                                           // the locally resolved user name. Group names are kept
                                           // as sent.
                                           if (!thr.getIsGroup().matches("1"))
                                               thr.setName(Database.getUserName(object.getString("name"), object.getString("isGroup"), 0));

                                           // If the per-thread time map is null,
                                           // lastDataUpdateTime is left as it was on the new
                                           // object.
                                           if (threadIdWithTime != null) {
                                               if (threadIdWithTime.containsKey(object.getInt("id"))) {
                                                   thr.setLastDataUpdateTime(threadIdWithTime.get(object.getInt("id")));
                                               }
                                               else  {
                                                   thr.setLastDataUpdateTime(0);
                                               }
                                           }

                                           // The thread is queued before its users are parsed, so
                                           // a malformed users block still keeps the thread. The
                                           // catch below skips only that thread's user processing.
                                           tempThreads.add(thr);

                                           try {
                                               JSONObject usersObject = object.getJSONObject("users");

                                               if (usersObject.length() > 0 && usersObject.getInt("count") > 0) {
                                                   JSONArray usersArray = usersObject.getJSONArray("data");

                                                   if (usersArray.length() > 0) {
                                                       Map<Integer, ThreadUsers> createUsers = new HashMap<>();
                                                       Map<Integer, ThreadUsers> updateUsers = new HashMap<>();

                                                       // i is shared with the later loops over the blocked
                                                       // and left ids. It is reset in each of them before
                                                       // use.
                                                       for (i = 0; i < usersArray.length(); i++) {
                                                           if (usersArray.getJSONObject(i) != null) {
                                                               JSONObject user = usersArray.getJSONObject(i);
                                                               final ThreadUsers threadUser = new ThreadUsers();
                                                               ThreadUsers findUser;
                                                               // A non-zero local connection id means this user is
                                                               // already linked to the thread, so the row is
                                                               // updated. Otherwise a new link row is created.
                                                               int id = Database.getLocalUsersConnectId(object.getInt("id"), user.getInt("id"));
                                                               findUser = new ThreadUsers();

                                                               if (id != 0) {
                                                                   findUser.setId(id);
                                                                   findUser.setThreadId(object.getInt("id"));
                                                                   findUser.setUid(user.getInt("id"));
                                                                   findUser.setArchived(user.getInt("archived"));
                                                                   findUser.setAdmin(Integer.parseInt(user.getString("admin")));

                                                                   // The maps are keyed by user id, so a user listed
                                                                   // twice in one thread keeps only its last entry.
                                                                   updateUsers.put(user.getInt("id"), findUser);
                                                               } else {
                                                                   findUser.setThreadId(object.getInt("id"));
                                                                   findUser.setUid(user.getInt("id"));
                                                                   findUser.setArchived(user.getInt("archived"));
                                                                   findUser.setAdmin(Integer.parseInt(user.getString("admin")));

                                                                   createUsers.put(user.getInt("id"), findUser);
                                                               }

                                                               // The user's id is set to the server uid, and
                                                               // tempUsers is keyed the same way. A user who
                                                               // appears in several threads is therefore stored
                                                               // once, with the data from the last thread.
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

                                                               // This overwrites the fullName set a few lines above
                                                               // with the locally resolved name.
                                                               threadUser.setFullName(Database.getUserName(user.getString("fullName"), user.getString("number"), 0));
                                                               JSONObject activeUser = Database.getIsActive(user.getString("phoneNumber"), 1);

                                                               // Online status defaults to offline with a
                                                               // lastActive of 0 when the local lookup gives
                                                               // nothing usable.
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
                                                               tempUsers.put(user.getInt("id"), threadUser);
                                                           }
                                                       }

                                                       // Connections are written per thread, right after
                                                       // that thread's users are parsed, not in one batch
                                                       // at the end.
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

                                    if (tempThreads.size() > 0) {
                                        Database.addThreads(tempThreads);
                                    }

                                    if (blockedIds.size() > 0) {
                                        for (i = 0; i < blockedIds.size(); i++) {
                                            Database.blockThisThread(blockedIds.get(i));
                                        }
                                    }

                                    if (leftIds.size() > 0) {
                                        for (i = 0; i < leftIds.size(); i++) {
                                            // Left threads go through the same blocking call as
                                            // blocked threads.
                                            Database.blockThisThread(leftIds.get(i));
                                        }
                                    }

                                    // Only the ids returned by getActiveThreadIds that the server
                                    // did not list are left here. They are joined as "3,7,12" for
                                    // the delete call.
                                    if (syncThreads && deleteThreadIds.size() > 0) {
                                        threadIdsToDelete = TextUtils.join(",", deleteThreadIds);
                                        Log.d(TAG, "Delete Thread Ids => " + threadIdsToDelete);
                                        Database.deleteThreads(threadIdsToDelete);
                                    }

                                    // Success is signalled before addUsers runs, so the handler
                                    // may refresh before the user rows are written.
                                    final Message msg = newHandler.obtainMessage();
                                    msg.sendToTarget();

                                    if (tempUsers.size() > 0) {

                                        Log.i(TAG, "USERS LENGTH => " + tempUsers.size());

                                        Database.addUsers(tempUsers.values().toArray(new ThreadUsers[0]));
                                    }

                                }
                                else {
                                    Message msg = newHandler.obtainMessage();
                                    msg.what = 999;
                                    msg.sendToTarget();
                                }

                                // The server time is saved only on success, including an empty
                                // list. The next incremental fetch asks for changes after this
                                // time, and the "_FB" key keeps a copy.
                                if (responseObject.has("time")) {
                                    editor.putLong("LAST_THREADS_GET_CALL", responseObject.getLong("time"));
                                    editor.putLong("LAST_THREADS_GET_CALL_FB", responseObject.getLong("time"));
                                    editor.commit();
                                    editor.apply();
                                }
                            } else {
                                // Code 0002: the session was rejected, clear stored data and ask for logout
                                if (responseObject.getString("code").matches("0002")) {
                                    // A fresh editor is taken here, and clear() erases every
                                    // preference, including the saved time and the first-sync
                                    // flag.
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
                            // A parse failure after the first-sync flag was set leaves the saved
                            // time unchanged, so the next fetch repeats from the same point.
                            Message msg = newHandler.obtainMessage();
                            msg.what = 999;
                            msg.sendToTarget();
                            e.printStackTrace();
                        }
                    }
                });
            }
            else  {
                Message msg = newHandler.obtainMessage();
                msg.what = 999;
                msg.sendToTarget();
            }
        }
        catch (JSONException e) {
            // This runs when building the request fails. The first-sync flag is still set, so
            // later calls fetch incrementally whenever a saved time exists.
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
}
