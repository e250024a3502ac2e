package com.melsalin.zala.helpers;
import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable activity whose updateSingleThread pulls one thread's lists, tasks and attachments from
 * "api/tasks/get" and merges them into the local database, optionally mirroring due tasks into the
 * device calendar.
 */
public class BackgroundProcessThread extends FragmentActivity implements Runnable {

    private final static String TAG;
    private Context zContext;

    /**
     * Builds the calls to the server. The responses are handled on the OkHttp callback thread, not
     * on the main thread.
     */
    ZDBHelper dbHelper = new ZDBHelper();

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * These three maps are reloaded from the database at the start of each response. The oldlists
     * entries that are still present after the list pass are the lists the server no longer
     * returned.
     */
    Map<Integer, MyLists> oldlists = new HashMap<Integer, MyLists>();
    Map<Integer, Tasks> oldTasks = new HashMap<Integer, Tasks>();
    Map<Integer, Attachments> attachments = new HashMap<Integer, Attachments>();

    Gson gson = new Gson();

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

        final boolean[] isUpdated = {false};

        // The open-task sync cursor for this thread. A value of 0 means the thread has never
        // synced and forces a full open-task fetch.
        long lastThreadsGetCall = sharedPreferences.getLong("LAST_TASK_GET_CALL_" + tid, 0l);

        // One editor is shared by the whole call. It is used later to store the new cursor, or to
        // wipe all preferences on a logout code.
        editor = sharedPreferences.edit();

        boolean checkIfDeveloper = CommonHelper.checkIfDeveloper(zContext);

        boolean checkCal = false;

        // Calendar mirroring needs three things: a developer account, ENABLE_CALENDAR set to 1,
        // and, on API 23 and above, both calendar permissions granted at runtime. If any of them
        // is missing, checkCal stays false and no event maps are filled.
        if (checkIfDeveloper) {

            boolean addEvents = sharedPreferences.getInt("ENABLE_CALENDAR", 0) == 1;

            if (addEvents) {
                checkCal = true;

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

        // Both flags hold the same value. Copying them into finals lets the anonymous Callback
        // read them.
        final boolean finalCheckCal = checkCal;
        final boolean finalAddEvents = checkCal;

        try {

            // The local database must be open before the response handler reads or writes through
            // Database.
            Database.initiate(zContext);

            params.put("tid", tid);

            Log.d(TAG, "Last Task Sync for => " + tid + " === " + lastThreadsGetCall);

            // Request shape for open tasks. If a cursor exists and this is not a full task-screen
            // fetch, only changes after the cursor are sent. With no cursor, open tasks only are
            // requested. With isTaskScreen == 1, neither filter is sent, so the server returns the
            // thread's full set.
            if (!taskType) {
                if (lastThreadsGetCall > 0 && isTaskScreen != 1) {
                    params.put("after", lastThreadsGetCall);
                } else {
                    if (isTaskScreen != 1)
                        params.put("isOpen", 1);
                }
            } else {
                // Closed tasks keep their own cursor key, so syncing closed tasks never moves the
                // open-task cursor, and the reverse also holds.
                long lastThreadsGetCall2 = sharedPreferences.getLong("LAST_TASK_GET_CALL_COMPLETED" + tid, 0);
                params.put("isClosed", 1);
                if (lastThreadsGetCall2 > 0 && isTaskScreen != 1) {
                    params.put("after", lastThreadsGetCall2);
                }
            }

            Log.d(TAG + ":TASK", "REQUEST OBJ => " + gson.toJson(params));

            Call call;
            call = dbHelper.getCall(zContext, "api/tasks/get", params);

            // getCall can return null, in which case nothing is sent and the handler gets no
            // message at all.
            if (call != null) {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG + ":TASK", "CALL FAILED");
                        Log.d(TAG + ":TASK", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        Log.d(TAG + ":TASK", "THREADS GET CALL RESPONSE");

                        // The body can be read only once. The text is kept here so it can be
                        // logged and parsed afterwards.
                        String jsonResponse = response.body().string();
                        response.body().close();
                        Log.d(TAG + ":TASK", jsonResponse);

                        try {
                            JSONObject taskJsonObject = new JSONObject(jsonResponse);
                            // Any non-success status goes to the error branch at the end, which
                            // handles only codes 0002 and 0024.
                            if (taskJsonObject.getString("status").matches("success")) {

                                JSONObject dataObject = taskJsonObject.getJSONObject("data");

                                JSONObject listsJsonObject = dataObject.getJSONObject("lists");
                                JSONObject tasksJsonObject = dataObject.getJSONObject("tasks");

                                JSONObject filterCheckObj = new JSONObject();

                                // When filterCheck is absent or null, the empty object stays. That
                                // later stores an empty "filters" value for the thread.
                                if (taskJsonObject.has("filterCheck") && !taskJsonObject.isNull("filterCheck")) {
                                    filterCheckObj = taskJsonObject.getJSONObject("filterCheck");
                                }

                                int sortCheck = 0;

                                // sortCheck is parsed only when it arrives as a JSON string. A
                                // numeric or missing value leaves it at 0.
                                if (taskJsonObject.has("sortCheck") && !taskJsonObject.isNull("sortCheck") && taskJsonObject.get("sortCheck") instanceof String) {
                                    sortCheck = Integer.parseInt(taskJsonObject.getString("sortCheck"));
                                }

                                // The result is thrown away. The call still throws JSONException
                                // early when "time" is missing, so nothing is written to the
                                // database before the cursor value is known to exist.
                                taskJsonObject.getLong("time");

                                // These are snapshots keyed by server id. The list pass removes
                                // matched ids from oldlists, so whatever is left are the deletion
                                // candidates.
                                oldlists = Database.getLists(tid, 1);
                                oldTasks = Database.getTasks(tid, 1);
                                attachments = Database.getAttachments(tid, 1);

                                // The "count" field gates the list merge. A lists object with
                                // count 0 skips the merge even when "data" has entries.
                                if (listsJsonObject.length() > 0 && listsJsonObject.getInt("count") > 0) {

                                    JSONArray listsArray = listsJsonObject.getJSONArray("data");

                                    if (listsArray.length() > 0) {

                                        // isUpdated becomes true as soon as any list data arrives,
                                        // whether or not the rows differ from the local copies.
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
                                                customList.setSync(0);
                                                customList.setListEmail(strListObject.getString("listEmail"));
                                                customList.setArchived(strListObject.getInt("archived"));

                                                // A server list that already has a local row is
                                                // updated and keeps its local id. Otherwise it is
                                                // inserted. Both kinds are marked sync 0.
                                                int localListId = Database.getLocalListId(strListObject.getInt("id"));
                                                if (localListId > 0) {
                                                    customList.setLocalid(localListId);
                                                    existingLists.put(strListObject.getInt("id"), customList);
                                                } else {
                                                    newLists.put(strListObject.getInt("id"), customList);
                                                }

                                                // Ticking off every list the server returned leaves
                                                // oldlists holding only the local lists that are
                                                // absent from this response.
                                                if (oldlists != null && oldlists.containsKey(strListObject.getInt("id"))) {
                                                    oldlists.remove(strListObject.getInt("id"));
                                                }
                                            }
                                        }
                                        if (newLists.size() > 0) {
                                            Database.addLists(newLists.values().toArray(new MyLists[0]));
                                        }
                                        if (existingLists.size() > 0) {
                                            Database.updateLists(existingLists.values().toArray(new MyLists[0]));
                                        }
                                    }
                                }

                                // Deletion runs only on a full fetch (isTaskScreen == 1). An
                                // incremental "after" response lists only changed rows, so
                                // deleting unmatched lists there would remove lists that are still
                                // valid.
                                if (isTaskScreen == 1) {
                                    if (oldlists != null && oldlists.size() > 0) {
                                        Log.d(TAG + ":TTT", "gson.toJson(oldlists)");
                                        Log.d(TAG + ":TTT", gson.toJson(oldlists));
                                        for (Iterator<Map.Entry<Integer, MyLists>> iterator = oldlists.entrySet().iterator(); iterator.hasNext(); ) {
                                            Map.Entry<Integer, MyLists> entry = iterator.next();
                                            // Lists are deleted by server id. Any tasks under
                                            // those lists are not touched here.
                                            Database.deleteQuery("lists", "id = " + entry.getKey());
                                            iterator.remove();
                                        }
                                    }
                                }

                                // Tasks use the same count gate as lists. Attachments are only
                                // processed inside this block, so a response with no tasks also
                                // skips attachments.
                                if (tasksJsonObject.length() > 0 && tasksJsonObject.getInt("count") > 0) {

                                    JSONArray tasksArray = tasksJsonObject.getJSONArray("data");


                                    if (tasksArray.length() > 0) {

                                        isUpdated[0] = true;

                                        Map<Integer, Tasks> newTasks = new HashMap<Integer, Tasks>();
                                        Map<Integer, Tasks> existingTask = new HashMap<Integer, Tasks>();

                                        Map<Integer, Attachments> newAttachments = new HashMap<Integer, Attachments>();
                                        Map<Integer, Attachments> existingAttachments = new HashMap<Integer, Attachments>();

                                        // Calendar work is gathered by server task id during the
                                        // task pass and done only after the tasks are saved. That
                                        // way the localEventId updates find the rows they target.
                                        Map<Integer, JSONObject> newCalEvents = new HashMap<Integer, JSONObject>();
                                        Map<Integer, JSONObject> updateCalEvents = new HashMap<Integer, JSONObject>();
                                        Map<Integer, JSONObject> deleteCalEvents = new HashMap<Integer, JSONObject>();

                                        for (int x = 0; x < tasksArray.length(); x++) {

                                            if (tasksArray.getJSONObject(x) != null) {

                                                JSONObject strTaskObject = tasksArray.getJSONObject(x);

                                                // The local list id is resolved through the
                                                // in-memory oldlists first, with a database lookup
                                                // as fallback. Because oldlists was pruned above,
                                                // lists the server just returned are always resolved
                                                // by the lookup. A lid of 0 or less means no local
                                                // list was found.
                                                int lid = 0;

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

                                                long due = 0;
                                                // An empty string stands for "not set" in due,
                                                // isClosed, creator, closedOn and emailFid, and maps
                                                // to 0. Any other non-numeric text throws
                                                // NumberFormatException, which is not caught here,
                                                // so the rest of the response is aborted.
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
                                                customTasks.setIsClosed(strTaskObject.getInt("isClosed"));
                                                customTasks.setClosedBy(closedBy);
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
                                                // This replaces the value set from the parsed
                                                // creator just above. getInt throws when creator is
                                                // an empty string.
                                                customTasks.setCreator(strTaskObject.getInt("creator"));
                                                customTasks.setCreatedByName(strTaskObject.getString("creatorName"));
                                                customTasks.setEmailFId(emailFId);
                                                customTasks.setEmailFrom(strTaskObject.getString("emailFrom"));
                                                customTasks.setEmailUrl(strTaskObject.getString("emailUrl"));

                                                // The comment count can arrive as a string or as an
                                                // int. Any other type, or an unparsable string,
                                                // leaves it at 0, and a parse failure does not abort
                                                // the task.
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

                                                int loggedTime = 0;
                                                try {
                                                    if (strTaskObject.has("loggedTime")) {
                                                        if (strTaskObject.get("loggedTime") instanceof String) {
                                                            // A blank or whitespace-only loggedTime string
                                                            // counts as 0 rather than failing.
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

                                                // Priority defaults to 2 when the field is an empty
                                                // string.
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

                                                // All recurrence fields share one try block. One bad
                                                // value keeps the defaults for that field and every
                                                // field after it, while the fields parsed earlier
                                                // keep their values. For example, a bad
                                                // recurrenceEndType leaves isRecurring, parentTask,
                                                // recurrencePattern and recurrenceFrom set, and the
                                                // rest at their defaults.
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

                                                // A task already known locally keeps its local id
                                                // and its calendar event id, so the update does not
                                                // clear an existing event link.
                                                if (oldTasks != null) {

                                                    if (oldTasks.containsKey(strTaskObject.getInt("id"))) {
                                                        customTasks.setLocalid(oldTasks.get(strTaskObject.getInt("id")).getLocalid());
                                                        if (oldTasks.get(strTaskObject.getInt("id")).getLocalEventId() > 0) {
                                                            customTasks.setLocalEventId(oldTasks.get(strTaskObject.getInt("id")).getLocalEventId());
                                                        }

                                                        existingTask.put(strTaskObject.getInt("id"), customTasks);

                                                        // Calendar action for a known task. If it has an
                                                        // event and a due date, the event is updated. If it
                                                        // has an event but no due date, the event is
                                                        // deleted. If it has no event but does have a due
                                                        // date, a new event is created.
                                                        if (finalCheckCal && finalAddEvents) {
                                                            if (oldTasks.get(strTaskObject.getInt("id")).getLocalEventId() > 0) {
                                                                if (due > 0) {

                                                                    try {
                                                                        JSONObject eventObj = new JSONObject();
                                                                        // Event titles are prefixed "[OPEN] " and changed to
                                                                        // "[CLOSED] " when isClosed is 1. For example, a
                                                                        // closed task named "Report" becomes "[CLOSED]
                                                                        // Report".
                                                                        eventObj.put("name", "[OPEN] " + strTaskObject.getString("name"));
                                                                        eventObj.put("description", strTaskObject.getString("description"));
                                                                        eventObj.put("due", due);
                                                                        eventObj.put("eventId", oldTasks.get(strTaskObject.getInt("id")).getLocalEventId());

                                                                        if (strTaskObject.getInt("isClosed") == 1) {
                                                                            eventObj.put("name", "[CLOSED] " + strTaskObject.getString("name"));
                                                                        }

                                                                        updateCalEvents.put(strTaskObject.getInt("id"), eventObj);

                                                                    } catch (Exception err) {
                                                                        err.printStackTrace();
                                                                    }
                                                                } else {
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

                                                        // A task that is not in the local snapshot is
                                                        // inserted. It gets an event only when it has a due
                                                        // date and calendar sync is enabled.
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

                                        // Tasks are written before any calendar work, because the
                                        // event ids are saved back by server id onto these rows.
                                        if (newTasks.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.addTasks(newTasks.values().toArray(new Tasks[0]), 1);
                                        }

                                        if (existingTask.size() > 0) {
                                            isUpdated[0] = true;
                                            Database.updateTasks(existingTask.values().toArray(new Tasks[0]), 1);
                                        }

                                        long calendarId = 0;

                                        // The calendar is looked up only when there is event work
                                        // to do. If the id is 0 or less, all queued event work is
                                        // skipped for this response, and no localEventId is
                                        // changed.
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
                                                    // The returned id is narrowed from long to int, and
                                                    // only a positive result is saved.
                                                    if (eventIdFromAdd > 0) {
                                                        ContentValues contentValues = new ContentValues();
                                                        contentValues.put("localEventId", eventIdFromAdd);
                                                        Database.exeUpdateQuery("tasks", contentValues, "id = " + i);
                                                    }
                                                } catch (Exception err) {
                                                    err.printStackTrace();
                                                }
                                                iterator.remove();
                                            }
                                        }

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

                                        // Attachments are handled in a second pass over the tasks,
                                        // after the tasks are saved, so getLocalTaskId can find
                                        // the local ids of newly inserted tasks.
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

                                                            if (attachments != null) {
                                                                // Attachment ids arrive as strings and are parsed to
                                                                // ints. A non-numeric id throws and aborts the rest
                                                                // of the response.
                                                                if (attachments.containsKey(Integer.parseInt(strAttachmentObj.getString("id")))) {
                                                                    localId = attachments.get(Integer.parseInt(strAttachmentObj.getString("id"))).getLocalId();
                                                                }
                                                            }

                                                            // A local id of 0 means the attachment is not in the
                                                            // snapshot. It is then looked up directly in the
                                                            // database, because the snapshot may be missing
                                                            // rows.
                                                            if (localId == 0) {
                                                                localId = Database.getLocalAttachmentId(Integer.parseInt(strAttachmentObj.getString("id")));
                                                            }

                                                            Attachments customAttachments = new Attachments();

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
                                                            // Attachments from the server are marked sync 1 and
                                                            // unarchived. For an attachment that already exists,
                                                            // the local file path is kept so the downloaded copy
                                                            // is not lost.
                                                            customAttachments.setSync(1);
                                                            customAttachments.setArchived(0);
                                                            // The whole raw attachment object is also stored as
                                                            // JSON alongside the parsed fields.
                                                            customAttachments.setAttachmentData(gson.toJson(strAttachmentObj));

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

                                // The duplicate check runs after all inserts and updates for this
                                // thread are done.
                                CommonHelper.checkForDuplicateItems(zContext, tid);

                                try {
                                    ContentValues contentValues = new ContentValues();
                                    Log.d(TAG + "FINFO", "L -> " + filterCheckObj.length());
                                    Log.d(TAG + "FINFO", gson.toJson(filterCheckObj));
                                    // An empty filterCheck stores an empty string rather than
                                    // "{}". The sort flag from sortCheck is saved with it.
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
                                    if (!taskType) {
                                        // The cursor advances to the server's "time" only after
                                        // all local writes have finished. If the handler throws
                                        // earlier, the same window is fetched again on the next
                                        // call. commit() already writes synchronously, so the
                                        // apply() call that follows adds nothing.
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

                                // The handler gets 201 only when nothing changed and this is not a
                                // full fetch. A full fetch always reports 200 so the task screen
                                // refreshes, even after deletions alone.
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
                                // Code 0002 wipes every stored preference, not only this thread's
                                // cursors, and reports 403 with message "logout". Code 0024
                                // reports 404. Any other error code sends no message.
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

}
