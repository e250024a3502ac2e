package com.melsalin.zala.helpers;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.PubnubQueue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.ThreadUsers;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundProcessThread extends FragmentActivity implements Runnable {

    private static final String TAG;
    ZDBHelper dbHelper = new ZDBHelper();
    private Context zContext;
    Gson gson = new Gson();
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;


    /**
     * Fetches the comments of one task, optionally after a given id. The result is merged into the
     * local comment table, and the handler gets what 200 or 201.
     */
    public void getTaskComments(final int threadId, final int taskId, final int after, final Handler handler, final int limit) {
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
                        Log.d("BackgroundCommentsCall", "ERRRRROR");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String res = response.body().string();
                        Log.d("BackgroundCommentsCall", res);
                        try {
                            JSONObject response1 = new JSONObject(res);
                            // matches() needs the whole status to equal "success". Any other
                            // status sends 201 and leaves the local comments untouched.
                            if (response1.getString("status").matches("success")) {
                                // These are the local comment ids held for this thread, task and
                                // window (after, limit). Each id the server returns is struck from
                                // this list. Whatever is left afterwards is deleted locally, so
                                // the local window ends up mirroring the server.
                                List<Integer> deletedIds = Database.getLiveCommentIds(threadId, taskId, after, limit);
                                Log.d("BackgroundProcessTh:COM", gson.toJson(deletedIds));
                                // A count of 0 still falls through to the deletion loop below. An
                                // empty server window therefore clears every live local comment
                                // that deletedIds found.
                                if (response1.getInt("count") > 0) {
                                    JSONArray tasksData = response1.getJSONArray("data");
                                    TaskComments comments;
                                    Map<Integer, TaskComments> commentsMap = new HashMap<>();
                                    Map<Integer, TaskComments> updateCommentsMap = new HashMap<>();
                                    if (tasksData.length() > 0) {
                                        for (int i = 0; i < tasksData.length(); i++) {
                                            JSONObject taskData = tasksData.getJSONObject(i);
                                            JSONObject creatorData = taskData.getJSONObject("creator");
                                            TaskComments taskComment = Database.getLocalCommentData(Integer.parseInt(taskData.getString("id")));
                                            String localPath = "";
                                            int localCommentId = 0;
                                            if (taskComment != null) {
                                                localCommentId = taskComment.getLocalId();
                                                // The local file path of an existing row is carried
                                                // over. Without it, an update from the server would
                                                // blank a path already downloaded on the device.
                                                if (taskComment.getLocalPath() != null && !taskComment.getLocalPath().matches(""))
                                                    localPath = taskComment.getLocalPath();
                                            }
                                            // The local task id is looked up again on every pass
                                            // even though taskId is fixed for the call. The result
                                            // is the same for each comment.
                                            int localTaskId = Database.getLocalTaskId(taskId);
                                            comments = new TaskComments();
                                            if (deletedIds.contains(Integer.parseInt(taskData.getString("id")))) {
                                                try {
                                                    // This removes by position through indexOf. A plain
                                                    // remove(Integer) could resolve to the index
                                                    // overload for an int and take out the wrong
                                                    // element.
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

                                            String stringTaskInfo = gson.toJson(taskData.getJSONObject("info"));
                                            String stringCreatorData = gson.toJson(creatorData);

                                            comments.setInfo(stringTaskInfo);
                                            comments.setCreatorInfo(stringCreatorData);
                                            comments.setSync(1);

                                            // A nonzero local id means the comment is already
                                            // stored, so it is updated under that same local id.
                                            // Otherwise it is inserted as a new row.
                                            if (localCommentId != 0) {
                                                comments.setLocalId(localCommentId);
                                                // Both maps are keyed by the server id, so a comment
                                                // repeated in one response is written only once, and
                                                // the last copy wins.
                                                updateCommentsMap.put(Integer.parseInt(taskData.getString("id")), comments);
                                            } else
                                                commentsMap.put(Integer.parseInt(taskData.getString("id")), comments);
                                        }
                                        if (updateCommentsMap.size() > 0)
                                            Database.updateTaskComments(updateCommentsMap.values().toArray(new TaskComments[0]));
                                        if (commentsMap.size() > 0)
                                            Database.addTaskComments(commentsMap.values().toArray(new TaskComments[0]));
                                        // 200 tells the handler that comments were stored. 201 is
                                        // used for every path where nothing was stored: empty
                                        // data, non-success status, bad JSON, or no call being
                                        // built.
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
                                Log.d("BackgroundProcessTh:COM", "DELETED IDS");
                                Log.d("BackgroundProcessTh:COM", gson.toJson(deletedIds));
                                // Deletion runs only after the handler has been messaged, so the
                                // caller may read the list before stale rows are gone.
                                if (deletedIds.size() > 0) {
                                    for (int i = 0; i < deletedIds.size(); i++) {
                                        Database.deleteQuery("taskComments", "id = " + deletedIds.get(i));
                                    }
                                }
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
     * Fetches activity entries, filtered by thread, task and creator where each is above 0. It
     * stores the entries and their creators locally, then messages the handler: 200 in almost
     * every case, 201 for an empty list, 403 on the logout code.
     */
    public void getActivity(final int threadId, final int taskId, final int after, final Handler handler, final int offset, final int creator) {
        Database.initiate(zContext);
        Log.d(TAG, "ACTIVITY GET");
        Call call;
        try {
            JSONObject params = new JSONObject();
            Database.lastUpdatedActivity(threadId, taskId);
            Log.d(TAG, "OFFSET :- " + offset);
            if (offset > 0)
                params.put("offset", offset);
            // a request without thread or task filter counts as the main call
            int fromMainCall;
            // Example: threadId 0 and taskId 0 give fromMainCall 1. threadId 0 and taskId 5 give
            // 0, because any filter marks the call as not the main call.
            if (threadId > 0) {
                params.put("tid", threadId);
                fromMainCall = 0;
            } else
                fromMainCall = 1;
            if (taskId > 0) {
                params.put("taskId", taskId);
                fromMainCall = 0;
            }
            if (creator > 0)
                params.put("creator", creator);
            // If the default time zone id cannot be read, the request goes out without a timezone
            // instead of failing.
            try {
                Log.d(TAG, "Default Timezone => " + TimeZone.getDefault().getID());
                params.put("timezone", TimeZone.getDefault().getID() + "");

            } catch (Exception e) {
            }
            Log.d(TAG, "Params");
            Log.d(TAG, gson.toJson(params));
            call = dbHelper.getCall(zContext, "api/activity/index", params);
            if (call != null) {
                // The callback runs later on another thread, so it needs an effectively final
                // copy.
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
                        // The body has already been read into res. Closing it releases the
                        // connection back to OkHttp.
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
                                // The message is obtained up front with 200 and changed to 201
                                // only when data is empty. A parse failure partway through is
                                // caught below and still reports 200.
                                Message msg = handler.obtainMessage();
                                msg.what = 200;

                                int localId = 0;
                                if (tasksData.length() > 0) {
                                    Activity[] activities = new Activity[tasksData.length()];

                                    for (int i = 0; i < tasksData.length(); i++) {

                                        taskData = tasksData.getJSONObject(i);
                                        activity = new Activity();
                                        localId = Database.getLocalActivityId(Integer.parseInt(taskData.getString("id")));

                                        creatorData = taskData.getJSONObject("creator");

                                        // Each creator is built and stored once per response,
                                        // however many entries they authored.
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
                                            // The full name from the server is replaced by the
                                            // name that Database.getUserName resolves from the
                                            // name and number.
                                            users.setFullName(Database.getUserName(creatorData.getString("fullName"), creatorData.getString("number"), 0));
                                            int isOnline = 0;
                                            long lastActive = 0;

                                            JSONObject activeData = Database.getIsActive(creatorData.getString("phoneNumber"), 1);

                                            // If the active data lacks these fields, the user is
                                            // kept as offline with lastActive 0 and is not
                                            // dropped.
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
                                        // An empty taskId string means the entry is not tied to a
                                        // task, so 0 is stored.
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

                                        if (finalFromMainCall == 1)
                                            activity.setFromMailCall(finalFromMainCall);
                                        if (localId != 0) {
                                            activity.setLocalId(localId);
                                            // A row that already exists keeps its stored main-call
                                            // flag unless this request is itself the main call. A
                                            // filtered refresh therefore cannot clear a flag set
                                            // by the main call.
                                            int flag = Database.getMainCallFlag(localId);
                                            if (finalFromMainCall == 1)
                                                activity.setFromMailCall(finalFromMainCall);
                                            else
                                                activity.setFromMailCall(flag);
                                            updateActivityMap.put(Integer.parseInt(taskData.getString("id")), activity);
                                        } else
                                            activityMap.put(Integer.parseInt(taskData.getString("id")), activity);
                                    }
                                    // Users are written before activities. Entries that refer to
                                    // their creators then find them already stored.
                                    if (userMap.size() > 0)
                                        Database.addUsers(userMap.values().toArray(new ThreadUsers[0]));
                                    if (updateActivityMap.size() > 0) {
                                        Database.updateActivities(updateActivityMap.values().toArray(new Activity[0]), finalFromMainCall);
                                    }
                                    if (activityMap.size() > 0) {
                                        Database.addActivities(activityMap.values().toArray(new Activity[0]), finalFromMainCall);
                                    }
                                } else {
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
                                Message msg = handler.obtainMessage();
                                msg.what = 200;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            }

                        } catch (Exception e) {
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
     * Queues the given data as one entry stamped with the current time in milliseconds. The
     * handler parameter is not touched here.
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

}
