package com.melsalin.zala.helpers;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.ThreadUsers;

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

public class BackgroundProcessThread extends FragmentActivity implements Runnable {
    private static final String TAG;
    private Context zContext;
    ZDBHelper dbHelper = new ZDBHelper();
    Gson gson = new Gson();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public void updateThreadsData(int tid, Handler newHandler) throws JSONException, IOException {
        JSONObject innerParams = new JSONObject();
        innerParams.put("tid", tid);
        Call callPostThreadInfo = dbHelper.getCall(zContext, "api/threads/info", innerParams);
        if (callPostThreadInfo != null) {
            callPostThreadInfo.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "CALL FAILED");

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
                        // matches() is a full regular expression match, so the status has to be
                        // exactly "success".
                        if (afterPostThreadInfo.getString("status").matches("success")) {
                            JSONObject threadData = afterPostThreadInfo.getJSONObject("data");

                            //CALCULATE TASKS
                            ContentValues newTaskValues = new ContentValues();

                            int completedTasks = 0;
                            int openTasks = 0;
                            // A parse failure in either count is caught here, so both counters
                            // keep whatever was set before the exception; if openTasks fails to
                            // parse, completedTasks may already hold its parsed value while
                            // openTasks stays 0.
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

                            if (threadData.has("chatEmail")) {
                                newTaskValues.put("chatEmail", threadData.getString("chatEmail"));
                            }

                            // Task counts are written before the user lists are handled, so a
                            // later JSON error still leaves total and completed stored for the
                            // thread. Example: completedTasks "3" and openTasks "2" give total 5
                            // and completed 3.
                            Database.exeUpdateQuery("threads", newTaskValues, "id = " + tid);


                            //INSERT USERS
                            JSONObject updateUsers = new JSONObject();
                            try {
                                updateUsers = threadData.getJSONObject("users");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A missing "time" field throws here and ends the update with 400,
                            // after the task counts have already been written.
                            long messageTimeFromServer = afterPostThreadInfo.getLong("time");

                            ArrayList<Integer> userIds = new ArrayList<>();
                            // This list starts as every participant stored locally for the thread;
                            // each id the server returns is removed from it, so what remains
                            // afterwards is the set of participants to archive.
                            List<Integer> connectedIds = Database.getParticipantIds(tid);

                            if (updateUsers.length() > 0) {
                                if (updateUsers.getInt("count") > 0) {
                                    JSONArray arrayWithUsers = updateUsers.getJSONArray("data");
                                    if (arrayWithUsers.length() > 0) {
                                        // Entries skipped by the null check leave null slots in
                                        // this array, and it is passed to addUsers with its full
                                        // length.
                                        ThreadUsers[] newUsers = new ThreadUsers[arrayWithUsers.length()];

                                        Map<Integer, ThreadUsers> usersToCreate = new HashMap<>();
                                        Map<Integer, ThreadUsers> usersToUpdate = new HashMap<>();

                                        for (int k = 0; k < arrayWithUsers.length(); k++) {
                                            if (arrayWithUsers.getJSONObject(k) != null) {
                                                JSONObject eachUser = arrayWithUsers.getJSONObject(k);
                                                // Removal goes by index, not by value, because
                                                // remove(Integer) and remove(int) differ on a
                                                // List<Integer>; passing the id directly would be
                                                // read as a position.
                                                if (connectedIds.indexOf(eachUser.getInt("id")) != -1) {
                                                    connectedIds.remove(connectedIds.indexOf(eachUser.getInt("id")));
                                                }

                                                ThreadUsers threadUsers = new ThreadUsers();
                                                // A connect id of 0 means no local link between this
                                                // user and the thread exists yet, so the user is
                                                // queued for creation; any other value is the row id
                                                // to update.
                                                int connectId = Database.getLocalUsersConnectId(tid, eachUser.getInt("id"));
                                                ThreadUsers newUser = new ThreadUsers();
                                                if (connectId == 0) {
                                                    newUser.setThreadId(tid);
                                                    newUser.setUid(eachUser.getInt("id"));
                                                    newUser.setAdmin(eachUser.getInt("admin"));
                                                    // Keying by user id means a user listed twice in the
                                                    // response yields one connection, the last one seen.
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

                                                // The server's full name is replaced by the locally
                                                // resolved name for this user, so the value set a
                                                // few lines above never reaches the database.
                                                String updatedName = Database.getUserName(eachUser.getString("fullName"), eachUser.getString("number"), 0);
                                                threadUsers.setFullName(updatedName);

                                                JSONObject userActiveStatus = Database.getIsActive(eachUser.getString("phoneNumber"), 1);

                                                int isOnline = 0;
                                                long lastActive = 0;

                                                // If the activity lookup has no usable values, the
                                                // user is stored as offline with lastActive 0 rather
                                                // than failing the whole thread update.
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

                                        // The array's length equals the server count whenever the
                                        // data array is non-empty, so this check is true whenever
                                        // this point is reached.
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

                                for (int k = 0; k < connectedIds.size(); k++) {
                                    ThreadUsers threadUsers = new ThreadUsers();
                                    // Only ids that still have a local connection row are
                                    // archived; a connect id of 0 means there is nothing to mark.
                                    int connectId = Database.getLocalUsersConnectId(tid, connectedIds.get(k));
                                    if (connectId > 0) {
                                        threadUsers.setId(connectId);
                                        threadUsers.setThreadId(tid);
                                        threadUsers.setUid(connectedIds.get(k));
                                        // Archived connections also lose admin rights.
                                        threadUsers.setAdmin(0);
                                        threadUsers.setArchived(1);

                                        removeConnect.put(connectedIds.get(k), threadUsers);
                                    }
                                }

                                if (removeConnect.size() > 0) {
                                    Database.updateConnections(removeConnect.values().toArray(new ThreadUsers[0]));
                                }

                            }


                            // Handler codes used by this class: 200 success, 400 failure or
                            // unreadable response, 403 logged out, 404 for code "0024".
                            Message newMsg = newHandler.obtainMessage();
                            newMsg.what = 200;
                            newMsg.sendToTarget();
                        } else if (afterPostThreadInfo.getString("code").matches("0002")) {
                            // Code "0002" clears every stored preference, not only the session
                            // token, before the logout message is sent.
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
     * Fetches one chat message by id (limit 1) and stores it, creating a local row or updating the
     * existing one, then reports to chatHandler with 200, 203, 202, 403 or 404.
     */
    public void updateMessage(int tid, int id, Handler chatHandler) {
        // The database is set up before the request so the response callback can read and write
        // local chats.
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

                                                    // An existing local copy supplies the local file,
                                                    // the image flag, the attachment id and the local
                                                    // email path, so a refresh from the server does not
                                                    // lose data that exists only on the device.
                                                    ChatMessage localMessageID = Database.getLocalChatId(Integer.parseInt(chatElement.getString("id")));
                                                    int localId;
                                                    int attachmentId = 0;
                                                    if (localMessageID != null) {
                                                        localId = localMessageID.getLocalId();
                                                        newChat.setLocalFileurl(localMessageID.getLocalFileurl());
                                                        newChat.setIsImage(localMessageID.getIsImage());
                                                        // This attachment id is kept unless the server's
                                                        // attachment block provides one that parses.
                                                        attachmentId = localMessageID.getAttachmentId();

                                                        newChat.setLocalEmailUrl(localMessageID.getLocalEmailUrl());
                                                    } else {
                                                        localId = 0;
                                                    }

                                                    String attachmentOn = "";
                                                    int attachType = 0;

                                                    if (chatElement.has("attachment")) {
                                                        try {
                                                            // A missing or unparsable attachment type leaves
                                                            // attachType at 0, and that value is written to the
                                                            // image flag below, replacing the value copied from
                                                            // the local copy.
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
                                                    int status = chatElement.getInt("status");
                                                    // A server status of 0 is stored as 1.
                                                    if (status == 0) {
                                                        status = 1;
                                                    }

                                                    int chatType = 0;
                                                    int taskId = 0;
                                                    String taskName = "";

                                                    try {
                                                        // get() throws on a missing key, so this null test
                                                        // never fails; an explicit JSON null makes parseInt
                                                        // throw and the catch sets 0.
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
                                                    if (chatElement.has("formattedMessage")) {
                                                        newChat.setAltMessage(chatElement.getString("formattedMessage"));
                                                    } else {
                                                        newChat.setAltMessage("");

                                                    }

                                                    // A local id of 0 means there is no local row, so
                                                    // the message is created; otherwise the local id is
                                                    // kept so the update targets the existing row.
                                                    if (localId == 0) {
                                                        newChats.put(Integer.parseInt(chatElement.getString("id")), newChat);
                                                    } else {
                                                        newChat.setLocalId(localId);
                                                        updateChats.put(Integer.parseInt(chatElement.getString("id")), newChat);
                                                    }


                                                    // These email fields are set after the message has
                                                    // been put into its map; that still works because
                                                    // the map holds the same object that is changed
                                                    // here.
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
                                                            // Example: ".../web/abc" with a stored TOKEN of "t1"
                                                            // becomes ".../t1/abc". replace() changes every
                                                            // "/web/" segment, not only the first.
                                                            newEmailUrl = newEmailUrl.replace("/web/", "/" + sharedPreferences.getString("TOKEN", "") + "/");
                                                        }
                                                        // The raw server URL is logged, not the rewritten
                                                        // one.
                                                        Log.d(TAG, "Email Web Url => " + chatElement.getString("emailUrl"));

                                                        newChat.setEmailUrl(newEmailUrl);
                                                    }
                                                }
                                            }

                                            if (newChats.size() > 0) {
                                                Database.createChats(newChats.values().toArray(new ChatMessage[0]));
                                            }

                                            if (updateChats.size() > 0) {
                                                Database.updateChats(updateChats.values().toArray(new ChatMessage[0]));
                                            }

                                        }
                                    }
                                }

                                // 200 is sent even when the response had no chats to store.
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
                                // 203 covers both an unrecognised error code and a response that
                                // could not be parsed.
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
                Message newMsg = chatHandler.obtainMessage();
                // 202 is sent only when no call could be built.
                newMsg.what = 202;
                newMsg.setData(new Bundle());
                newMsg.sendToTarget();
            }
        } catch (Exception ignore) {
        }
    }
}
