package com.melsalin.zala.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.LoggedHour;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundProcessThread extends FragmentActivity implements Runnable {
    private static final String TAG;
    ZDBHelper dbHelper = new ZDBHelper();

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    Map<Integer, Attachments> attachments = new HashMap<>();

    private Context zContext;

    Gson gson = new Gson();

    public interface UpdateConversation{
        public void refreshConversationData();
    }

    // Fetches a single task from the server and stores the task, its lists, attachments and logged hours locally.
    public void updateTaskInfo(final Handler mHandler, final int tid) {
        Log.d(TAG + ":TIF", "GETTING Single Task");
        final JSONObject jsonObject = new JSONObject();

        // A one-element array is used so the anonymous callback can change the flag; a captured
        // local variable would have to be final.
        final boolean[] hasUpdate = {false};

        try {
            // The local database is initialised before any lookup or write runs in the callback.
            Database.initiate(zContext);
            jsonObject.put("taskId", tid);
            jsonObject.put("showLists", 1);

            Call call = dbHelper.getCall(zContext, "api/tasks/info", jsonObject);

            // When no call is created, nothing is sent and the handler receives no message.
            if (call != null) {
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG + ":TIF", "CALL FAILED");
                        Message onFailureMessage = mHandler.obtainMessage();
                        onFailureMessage.what = 999;
                        Bundle bundle = new Bundle();
                        onFailureMessage.setData(bundle);
                        onFailureMessage.sendToTarget();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.d(TAG + ":TIF", "TASKS GET CALL RESPONSE");
                        // The body can be read only once, so it is copied into a string before any
                        // parsing.
                        String jsonString = response.body().string();

                        response.body().close();

                        Log.d(TAG + ":TIF", jsonString);


                        try {
                            JSONObject jsonObject = new JSONObject(jsonString);

                            if (jsonObject.getString("status").matches("success")) {

                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                // Team id arrives as a string and is parsed, so a non-numeric
                                // value throws NumberFormatException, which the JSONException
                                // catch below does not handle.
                                int teamid = Integer.parseInt(dataObject.getString("tid"));

                                Tasks task;

                                Map<Integer, Tasks> newTasks = new HashMap<>();
                                Map<Integer, Tasks> updateTasks = new HashMap<>();

                                Map<Integer, Attachments> newAttachments = new HashMap<>();
                                Map<Integer, Attachments> updateAttachments= new HashMap<>();

                                Map<Integer, Integer> deleteAttachments;

                                int localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));

                                List<Attachments> previousAttachments = null;

                                // Existing logged hours are read before the task is saved, so this
                                // snapshot reflects the local state as it was before this sync and
                                // is later used to tell new logs from updated ones.
                                Map<Integer, LoggedHour> loggedHours = Database.getLoggedHours(localTaskId);

                                try{
                                    Log.d(TAG, "OLD LOGS");
                                    Log.d(TAG, gson.toJson(loggedHours));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                Log.d(TAG, "Tasks Local List id 0 FOR TASK LIVE ID "+dataObject.getString("id"));

                                task = new Tasks();

                                JSONObject jsonListObject = dataObject.getJSONObject("lists");
                                // The lists block is skipped when the count is 0 or less, even if
                                // a data array is present.
                                if(jsonListObject.getInt("count") > 0) {
                                    JSONArray jsonArray = jsonListObject.getJSONArray("data");

                                    Map<Integer, MyLists> newListsData = new HashMap<>();
                                    Map<Integer, MyLists> updateListsData = new HashMap<>();

                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        if (jsonArray.getJSONObject(j) != null) {
                                            try {
                                                JSONObject jsonList = jsonArray.getJSONObject(j);
                                                MyLists mInfo = new MyLists();
                                                mInfo.setId(Integer.parseInt(jsonList.getString("id")));
                                                mInfo.setName(jsonList.getString("name"));
                                                mInfo.setTid(teamid);
                                                mInfo.setPosition(jsonList.getInt("position"));
                                                mInfo.setOpen(Integer.parseInt(jsonList.getString("open")));
                                                mInfo.setClosed(Integer.parseInt(jsonList.getString("closed")));
                                                try{
                                                    // A missing listEmail falls back to an empty string
                                                    // instead of dropping the whole list entry.
                                                    mInfo.setListEmail(jsonList.getString("listEmail"));
                                                }catch (Exception e){
                                                    mInfo.setListEmail("");
                                                }
                                                mInfo.setSync(0);
                                                mInfo.setArchived(0);



                                                // A local id of 0 or below means the list is not
                                                // stored yet and is inserted; otherwise the stored
                                                // row is updated under its local id.
                                                int listId = Database.getLocalListId(Integer.parseInt(jsonList.getString("id")));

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

                                    // Inserts and updates are batched into arrays and written once
                                    // each, after every list entry has been parsed.
                                    if (newListsData.size() > 0) {
                                        Database.addLists(newListsData.values().toArray(new MyLists[0]));
                                    }

                                    if (updateListsData.size() > 0) {
                                        Database.updateLists(updateListsData.values().toArray(new MyLists[0]));
                                    }

                                }


                                JSONObject attachmentsJson = dataObject.getJSONObject("attachments");

                                // Empty strings for due, isClosed and closedOn leave the default 0
                                // in place instead of failing on parse.
                                long due = 0, closedOn = 0;
                                int closedBy = 0, emailFid, creator;

                                if(!dataObject.getString("due").matches(""))
                                    due = Long.parseLong(dataObject.getString("due"));

                                if(!dataObject.getString("isClosed").matches(""))
                                    closedBy = Integer.parseInt(dataObject.getString("isClosed"));

                                // The task points at the local id of its list, which is why lists
                                // are stored before the task itself.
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
                                // When position is missing or not numeric, a closed task (isClosed
                                // equal to 1) gets position -1; an open task keeps whatever
                                // default the model has.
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
                                task.setCreator(dataObject.getInt("creator"));
                                task.setCreatedByName(dataObject.getString("creatorName"));

                                int commentsCount = 0;

                                // A missing comments object leaves the count at 0 instead of
                                // aborting the whole sync.
                                try {
                                    commentsCount = dataObject.getJSONObject("comments").getInt("count");
                                }catch (Exception e){
                                    commentsCount = 0;
                                }

                                int loggedTime = 0;

                                // loggedTime may arrive as a string or as an integer; any other
                                // type, or a missing key, leaves it at 0.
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

                                // Priority defaults to 2 when the server sends an empty string.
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

                                // All recurrence fields share one try block, so the first missing
                                // or unparsable field leaves it and every field after it at its
                                // default of 0 or an empty string; fields read before the failure
                                // keep their parsed values.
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
                                    task.setLocalid(localTaskId);
                                    Log.d(TAG, updateTasks.size()+" =>>> Tasks Updated");
                                    hasUpdate[0] = true;
                                    Database.updateTasks(new Tasks[]{task}, 0);
                                }

                                // The delete map is rebuilt from scratch for each call, so
                                // candidates from an earlier sync never carry over.
                                previousAttachments = null;
                                deleteAttachments = new HashMap<>();

                                // A task that had no local row on entry has no stored attachments
                                // to compare against, so the list stays empty and nothing is
                                // deleted.
                                if (localTaskId > 0) {
                                    previousAttachments = Database.getTaskAttachments(localTaskId, true);
                                }

                                if(previousAttachments == null){
                                    previousAttachments = new ArrayList<>();
                                }


                                Log.d(TAG, "Log.d(TAG, gson.toJson(previousAttachments));");
                                Log.d(TAG, gson.toJson(previousAttachments));

                                // Only attachments that already carry a server id (non-zero) are
                                // delete candidates; locally created attachments with id 0 are
                                // kept because the server cannot list them yet.
                                if (previousAttachments.size() > 0) {
                                    for (int i = 0; i < previousAttachments.size(); i++) {
                                        if (previousAttachments.get(i).getId() != 0) {
                                            deleteAttachments.put(previousAttachments.get(i).getId(), previousAttachments.get(i).getLocalId());
                                        }
                                    }
                                }

                                // When the server reports no attachments, every earlier delete
                                // candidate stays in the map, so all server-backed local
                                // attachments for this task are removed.
                                if (attachmentsJson.getInt("count") > 0) {
                                    JSONArray attachmentArray = attachmentsJson.getJSONArray("data");

                                    if (attachmentArray.length() > 0) {
                                        for (int k = 0; k < attachmentArray.length(); k++) {
                                            JSONObject jsonAttachment = attachmentArray.getJSONObject(k);

                                            // Any server attachment still present in the response
                                            // is taken out of the delete map, so what remains
                                            // afterwards is exactly the set of local attachments
                                            // the server no longer lists for this task.
                                            if (deleteAttachments.containsKey(Integer.parseInt(jsonAttachment.getString("id")))) {
                                                deleteAttachments.remove(Integer.parseInt(jsonAttachment.getString("id")));
                                            }

                                            int localId = Database.getLocalAttachmentId(Integer.parseInt(jsonAttachment.getString("id")));

                                            Attachments att = new Attachments();

                                            // The local task id is looked up again here because a
                                            // task that was new on entry (local id 0) only gets a
                                            // local id once it is inserted above, and each
                                            // attachment must point at that local row.
                                            localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));

                                            String caption = "";

                                            // A caption that is absent or JSON null is stored as
                                            // an empty string.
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
                                            // Attachments from the server are saved as already
                                            // synced and not uploading.
                                            att.setSync(1);
                                            att.setCaption(caption);
                                            att.setArchived(0);
                                            att.setAttachmentData(gson.toJson(jsonAttachment));
                                            att.setIsUploading(0);

                                            // An existing row keeps its stored local file path so
                                            // an already downloaded file stays linked; a new row
                                            // starts with an empty path.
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

                                if (deleteAttachments.size() > 0) {
                                    Log.d(TAG, "Attachments to delete");
                                    Log.d(TAG, gson.toJson(deleteAttachments));
                                    Iterator deleteAttIterator = deleteAttachments.entrySet().iterator();
                                    while (deleteAttIterator.hasNext()) {
                                        Map.Entry attMap = (Map.Entry) deleteAttIterator.next();

                                        int attKey = (int) attMap.getKey();
                                        // Each leftover attachment is removed by its server id,
                                        // not its local id, so only rows that came from the server
                                        // are affected; rows with server id 0 were never added to
                                        // this map.
                                        Database.deleteQuery("attachments", "id = " + attKey);

                                        // Entries are removed through the iterator while looping,
                                        // which avoids a ConcurrentModificationException.
                                        deleteAttIterator.remove();
                                    }
                                }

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
                                    List<LoggedHour> newLoggedHours = new ArrayList<LoggedHour>();
                                    List<LoggedHour> updateLoggedHours = new ArrayList<LoggedHour>();
                                    Map<Integer, Integer> deleteLoggedHours;

                                    deleteLoggedHours = new HashMap<>();

                                    JSONArray jsonArray = dataObject.getJSONArray("logs");

                                    // Same reason as for attachments: if the task was inserted in
                                    // this call, the local id captured at the start is still 0 and
                                    // must be looked up again before logs are linked to it.
                                    if(localTaskId == 0)
                                        localTaskId = Database.getLocalTaskId(Integer.parseInt(dataObject.getString("id")));


                                    // A null result is replaced by an empty map so the containsKey
                                    // lookups further down cannot throw.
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

                                            String comment = "";

                                            // A null or empty comment is stored as an empty
                                            // string.
                                            if(!jsonMainObject.isNull("comment")){
                                                if(!jsonMainObject.getString("comment").equals("")){
                                                    comment = jsonMainObject.getString("comment");
                                                }
                                            }

                                            loggedHour.setComment(comment);
                                            loggedHour.setCreated(jsonMainObject.getLong("created"));

                                            // A log already stored locally keeps its existing
                                            // local id so the update targets the same row; any log
                                            // not found in the earlier snapshot is treated as new.
                                            if(loggedHours.containsKey(Integer.parseInt(jsonMainObject.getString("id")))){
                                                loggedHour.setLocalId(loggedHours.get(Integer.parseInt(jsonMainObject.getString("id"))).getLocalId());
                                                updateLoggedHours.add(loggedHour);
                                            }else{
                                                newLoggedHours.add(loggedHour);
                                            }
                                        }
                                    }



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

                                // The handler is told the outcome with message code 200 when
                                // anything was written and 201 otherwise.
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
                                // For this error code the stored preferences are all cleared and
                                // the handler receives code 403 with a logout message.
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
