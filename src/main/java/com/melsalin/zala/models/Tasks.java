/*
 * Holds one task's fields and applies task, list and attachment changes, first to the local
 * Database and then as Queue entries that each describe a server request. An entry holds a source
 * table, a source row id, an HTTP method, an endpoint path and a params string that Gson builds
 * from an org.json object, plus thread and task ids where they are known. completeTask and
 * reopenTask renumber the open tasks of the affected list through updateTaskPositions, but only
 * after their row update succeeds. The current user's id comes from the "UID" string in the
 * USER_PREFERENCES shared preferences, and it must parse as an integer.
 */
package com.melsalin.zala.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Tasks {
    private static final String TAG = Tasks.class.getSimpleName();
    private static final String PREF_NAME = "USER_PREFERENCES";
    /**
     * Local row key: updateTaskPositions reads it from each open task and uses it in the row
     * filter of that task's position update.
     */
    private int localid;
    private int id;
    /**
     * Thread id, copied into queue entries through setThreadId and sent as "tid" in the create
     * request.
     */
    private int tid;
    /**
     * List key: createTask passes it to Database.getNextPositionForTask and sends it as "lid".
     */
    private int lid;
    private String name;
    private String description;
    /**
     * Order within the list: updateTaskPositions rewrites open tasks to 0, 1, 2 and so on, and
     * completeTask sets -1.
     */
    private int position = 0;
    /**
     * createTask expects milliseconds here and replaces a positive value with whole seconds before
     * it stores the task. Zero means no due date, so it is neither converted nor sent.
     */
    private long due = 0;
    private long dueLocal = 0;
    private int isClosed = 0;
    private int closedBy = 0;
    private int attachments = 0;
    private String closedByName;
    private String assigned;
    private String assignedTo;
    private long time = 0;
    private long created = 0;
    private long closedOn = 0;
    private int archived = 0;
    private int sync = 0;
    private int creator = 0;
    private String createdByName;
    private int status = -1;
    /**
     * These defaults apply when the setters are never called, and createTask sends priority
     * exactly as it is held here.
     */
    private int priority  = 2;
    private String liveAssignedTo;
    private int comments = 0;
    private int emailFId = 0;
    private String emailFrom = "";
    private String emailUrl = "";
    private String localEmailUrl = "";
    private int loggedTime = 0;
    private int isRecurring = 0;
    private int parentTask = 0;
    private int recurrencePattern = 0;
    private String recurrenceFrom = "";
    private int recurrenceEndType = 0;
    private String recurrenceEndValue = "";
    private int recurrenceDays = 0;
    private String recurrenceDaysStr = "";
    private int repeatsEvery = 0;
    private int recurrenceCount = 0;
    /**
     * Starts as an empty list rather than null, but setAssignedUsers can replace it with any list
     * the caller passes.
     */
    private List<ThreadUsers> assignedUsers = new ArrayList<>();
    private int localEventId = 0;

    public int getLocalid() {
        return localid;
    }

    public void setLocalid(int localid) {
        this.localid = localid;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getLid() {
        return lid;
    }

    public void setLid(int lid) {
        this.lid = lid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getDue() {
        return due;
    }

    public void setDue(long due) {
        this.due = due;
    }

    public int getIsClosed() {
        return isClosed;
    }

    public void setIsClosed(int isClosed) {
        this.isClosed = isClosed;
    }

    public int getClosedBy() {
        return closedBy;
    }

    public void setClosedBy(int closedBy) {
        this.closedBy = closedBy;
    }

    public int getAttachments() {
        return attachments;
    }

    public void setAttachments(int attachments) {
        this.attachments = attachments;
    }

    public String getClosedByName() {
        return closedByName;
    }

    public void setClosedByName(String closedByName) {
        this.closedByName = closedByName;
    }

    public String getAssigned() {
        return assigned;
    }

    public void setAssigned(String assigned) {
        this.assigned = assigned;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getClosedOn() {
        return closedOn;
    }

    public void setClosedOn(long closedOn) {
        this.closedOn = closedOn;
    }

    public int getArchived() {
        return archived;
    }

    public void setArchived(int archived) {
        this.archived = archived;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getCreator() {
        return creator;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public void setCreatedByName(String createdByName) {
        this.createdByName = createdByName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getLiveAssignedTo() {
        return liveAssignedTo;
    }

    public void setLiveAssignedTo(String liveAssignedTo) {
        this.liveAssignedTo = liveAssignedTo;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getEmailFId() {
        return emailFId;
    }

    public void setEmailFId(int emailFId) {
        this.emailFId = emailFId;
    }

    public String getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public String getEmailUrl() {
        return emailUrl;
    }

    public void setEmailUrl(String emailUrl) {
        this.emailUrl = emailUrl;
    }

    public String getLocalEmailUrl() {
        return localEmailUrl;
    }

    public void setLocalEmailUrl(String localEmailUrl) {
        this.localEmailUrl = localEmailUrl;
    }

    public int getLoggedTime() {
        return loggedTime;
    }

    public void setLoggedTime(int loggedTime) {
        this.loggedTime = loggedTime;
    }

    public List<ThreadUsers> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(List<ThreadUsers> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    public int getIsRecurring() {
        return isRecurring;
    }

    public void setIsRecurring(int isRecurring) {
        this.isRecurring = isRecurring;
    }

    public int getParentTask() {
        return parentTask;
    }

    public void setParentTask(int parentTask) {
        this.parentTask = parentTask;
    }

    public int getRecurrencePattern() {
        return recurrencePattern;
    }

    public void setRecurrencePattern(int recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }

    public String getRecurrenceFrom() {
        return recurrenceFrom;
    }

    public void setRecurrenceFrom(String recurrenceFrom) {
        this.recurrenceFrom = recurrenceFrom;
    }

    public int getRecurrenceEndType() {
        return recurrenceEndType;
    }

    public void setRecurrenceEndType(int recurrenceEndType) {
        this.recurrenceEndType = recurrenceEndType;
    }

    public String getRecurrenceEndValue() {
        return recurrenceEndValue;
    }

    public void setRecurrenceEndValue(String recurrenceEndValue) {
        this.recurrenceEndValue = recurrenceEndValue;
    }

    public int getRecurrenceDays() {
        return recurrenceDays;
    }

    public void setRecurrenceDays(int recurrenceDays) {
        this.recurrenceDays = recurrenceDays;
    }

    public String getRecurrenceDaysStr() {
        return recurrenceDaysStr;
    }

    public void setRecurrenceDaysStr(String recurrenceDaysStr) {
        this.recurrenceDaysStr = recurrenceDaysStr;
    }

    public int getRepeatsEvery() {
        return repeatsEvery;
    }

    public void setRepeatsEvery(int repeatsEvery) {
        this.repeatsEvery = repeatsEvery;
    }

    public int getRecurrenceCount() {
        return recurrenceCount;
    }

    public void setRecurrenceCount(int recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
    }

    public long getDueLocal() {
        return dueLocal;
    }

    public void setDueLocal(long dueLocal) {
        this.dueLocal = dueLocal;
    }

    public int getLocalEventId() {
        return localEventId;
    }

    public void setLocalEventId(int localEventId) {
        this.localEventId = localEventId;
    }

    //region METHODS
    public void completeTask(Context context, int tId, int tid) {
        // Marks the task with local row id tId as closed, stamps closedOn with the current Unix
        // time in seconds and moves it to position -1. Only if the update does not report -1 does
        // it renumber the task's list and queue a POST to api/tasks/complete, with the local id
        // under "id" and thread id tid.
        Log.d(TAG, "completeTask");
        Database.initiate(context);
        // A fresh instance is enough here because updateTaskPositions reads no instance fields.
        Tasks tasks = new Tasks();
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        ContentValues updateTasks = new ContentValues();
        updateTasks.put("isClosed", 1);
        updateTasks.put("closedOn", new Date().getTime() / 1000);
        updateTasks.put("position", -1);

        // closedBy is written only for a nonzero UID, so with no stored UID the column keeps its
        // old value. A UID string that is not an integer makes parseInt throw before anything is
        // written.
        if (Integer.parseInt(sharedPreferences.getString("UID", "0")) != 0) {
            updateTasks.put("closedBy", Integer.parseInt(sharedPreferences.getString("UID", "0")));
        }

        long result = Database.exeUpdateQuery("tasks", updateTasks, "localid = " + tId);
        if (result != -1) {
            try {
                // The list is looked up from the updated row rather than passed in. Any exception
                // here, including one from the lookup, is printed, and the queue entry is still
                // added.
                tasks.updateTaskPositions(context, Database.getTaskInfo(tId).getLid(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Queue[] queues = new Queue[1];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", tId);
                jsonObject.put("callbackUrl", "tasks");
                jsonObject.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Gson gson = new Gson();
            String queueParam = gson.toJson(jsonObject, JSONObject.class);
            Queue queue = new Queue();
            queue.setSourceId(tId);
            queue.setSource("tasks");
            queue.setMethod("POST");
            queue.setEndpoint("api/tasks/complete");
            queue.setParams(queueParam);
            queue.setThreadId(tid);
            queues[0] = queue;

            Database.addQueueItems(queues);
        }
    }

    /**
     * Appends the task to the end of its list, stores it and returns the new local row id. It
     * returns -1 if Database.addTask reports -1, and then nothing is queued. It changes the
     * caller's Tasks and Attachments objects. Name and description must be non-null, because both
     * are dereferenced.
     */
    public static int createTask(Context context, Tasks tasks, List<Attachments> attachments) {
        Database.initiate(context);
        int nextPosition = Database.getNextPositionForTask(tasks.getLid());
        if (attachments == null) {
            attachments = new ArrayList<Attachments>();
        }

        // Example: if Database.getNextPositionForTask returns 4, the task gets position 5. A
        // return of -1 gives position 0, the same result reopenTask reaches through its explicit
        // check.
        tasks.setPosition(nextPosition + 1);
        // The attachment count is overwritten only when there are attachments, so a count the
        // caller set stays when the list is empty or null.
        if (attachments.size() > 0) {
            tasks.setAttachments(attachments.size());
        }
        if (tasks.getDue() > 0) {
            // Example: a due of 90000 ms is stored as 90, and integer division drops any part of a
            // second.
            tasks.setDue(tasks.getDue() / 1000);
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        tasks.setCreator(Integer.parseInt(sharedPreferences.getString("UID", "0")));
        tasks.setName(tasks.getName().trim());
        long insert_id = Database.addTask(tasks);
        Log.d(TAG, "LOCAL LIST ID " + insert_id + " => " + nextPosition);
        if (insert_id != -1) {
            // Both branches give one slot for the create request plus one per attachment, and slot
            // i + 1 holds the upload for attachment i.
            Queue[] queues = new Queue[attachments.size() == 0 ? 1 : 1 + attachments.size()];

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", tasks.getName());
                jsonObject.put("lid", tasks.getLid());
                jsonObject.put("tid", tasks.getTid());
                jsonObject.put("priority", tasks.getPriority());
                jsonObject.put("callbackUrl", "tasks");
                jsonObject.put("z", 1);
                // Only assignedTo is checked for being non-empty; the value actually sent is
                // liveAssignedTo.
                if (tasks.getAssignedTo() != null && !tasks.getAssignedTo().matches("")) {
                    jsonObject.put("assignedTo", tasks.getLiveAssignedTo());
                }
                if (tasks.getDue() > 0) {
                    // The stored due in seconds is shifted by the default zone's raw offset, which
                    // leaves out daylight saving. Example: a raw offset of 7,200,000 ms gives
                    // 7200, so a stored due of 100000 is formatted as 92800.
                    int offset = TimeZone.getDefault().getRawOffset() / 1000;
                    jsonObject.put("due", CommonHelper.formatTime(tasks.getDue() - offset));
                }
                if (!tasks.getDescription().matches("")) {
                    jsonObject.put("description", tasks.getDescription());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Gson gson = new Gson();
            String queueParam = gson.toJson(jsonObject, JSONObject.class);
            Queue queue = new Queue();
            queue.setSourceId((int) insert_id);
            queue.setSource("tasks");
            queue.setMethod("POST");
            queue.setEndpoint("api/tasks/create");
            queue.setParams(queueParam);
            queue.setTaskId((int) insert_id);
            queue.setThreadId(tasks.getTid());
            queues[0] = queue;

            if (attachments.size() > 0) {
                for (int i = 0; i < attachments.size(); i++) {
                    Attachments attachments1 = new Attachments();
                    // This is the caller's object, so the task id and uploading flag set next show
                    // up in the caller's list.
                    attachments1 = attachments.get(i);
                    attachments1.setTaskId((int) insert_id);
                    attachments1.setIsUploading(1);
                    long attachId = Database.addAttachment(attachments1);

                    Queue fileQueue = new Queue();
                    JSONObject fileObject = new JSONObject();
                    try {
                        // The md5 digest is read from the file at localPath. A missing file raises
                        // FileNotFoundException, which is caught below and printed.
                        fileObject.put("md5", CommonHelper.md5(new FileInputStream(attachments1.getLocalPath())));
                        fileObject.put("extension", attachments1.getExtension());
                        fileObject.put("size", attachments1.getSize());
                        fileObject.put("name", attachments1.getName());
                        fileObject.put("localFilePath", attachments1.getLocalPath());
                        fileObject.put("tid", attachments1.getTid());
                        fileObject.put("taskId", insert_id);
                        fileObject.put("callbackUrl", "tasks");

                        String fileQueueParam = gson.toJson(fileObject, JSONObject.class);
                        fileQueue.setSourceId((int) attachId);
                        fileQueue.setIsFileUpload(1);
                        fileQueue.setSource("attachments");
                        fileQueue.setMethod("POST");
                        fileQueue.setEndpoint("api/uploads");
                        fileQueue.setParams(fileQueueParam);
                        // Uploads start paused here. addAttachment pauses an upload when
                        // Database.getLiveTaskId gives no positive id, and at this point the
                        // create request for the task has only been queued.
                        fileQueue.setIsPaused(1);
                        fileQueue.setTaskId((int) insert_id);
                        fileQueue.setThreadId(attachments1.getTid());

                        queues[i + 1] = fileQueue;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Database.addQueueItems(queues);
        }
        return (int) insert_id;
    }

    /**
     * Renames the list in the local database and queues a POST to api/lists/update. Unlike the
     * task methods, it adds the queue entry without checking the update result, and the entry's
     * source id is the id argument, not localId.
     */
    public void updateList(Context context, String newName, int tId, int id, int localId) {
        Database.initiate(context);

        MyLists myLists = new MyLists();
        myLists.setTid(tId);
        myLists.setId(id);
        myLists.setLocalid(localId);
        myLists.setName(newName);
        Log.d(TAG, "New Name of List => " + myLists.getName());
        Log.d(TAG, "L Id of List => " + myLists.getLocalid());
        Database.updateListItem(myLists);

        Queue[] queues = new Queue[1];
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", newName);
            jsonObject.put("id", id);
            jsonObject.put("tid", tId);
            jsonObject.put("callbackUrl", "lists");
            jsonObject.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        String queueParam = gson.toJson(jsonObject, JSONObject.class);
        Queue queue = new Queue();
        queue.setSourceId(id);
        queue.setSource("lists");
        queue.setMethod("POST");
        queue.setEndpoint("api/lists/update");
        queue.setParams(queueParam);
        queue.setThreadId(tId);
        queues[0] = queue;

        Database.addQueueItems(queues);
    }

    /**
     * Reopens the task with local row id tId: it clears isClosed and closedOn and places the task
     * after the last position in list lid. Only if the update succeeds does it renumber the list
     * and queue a call to api/tasks/reopen, with the id under "taskId" rather than "id".
     */
    public void reopenTask(Context context, int tId, int tid, int lid) {
        Database.initiate(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        ContentValues updateTasks = new ContentValues();
        int position = Database.getNextPositionForTask(lid);
        Log.d(TAG, "IN Reopen -> " + position);
        // A -1 from getNextPositionForTask becomes 0, and any other value n becomes n + 1; for
        // example, 3 gives 4.
        position = position == -1 ? 0 : position + 1;
        updateTasks.put("isClosed", 0);
        updateTasks.put("closedOn", 0);
        updateTasks.put("position", position);

        long result = Database.exeUpdateQuery("tasks", updateTasks, "localid = " + tId);
        if (result != -1) {
            try {
                // Renumbering uses the list read back from the stored row, not the lid argument,
                // so lid decides only the position written just before.
                updateTaskPositions(context, Database.getTaskInfo(tId).getLid(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Queue[] queues = new Queue[1];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("taskId", tId);
                jsonObject.put("callbackUrl", "tasks");
                jsonObject.put("z", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Gson gson = new Gson();
            String queueParam = gson.toJson(jsonObject, JSONObject.class);
            Queue queue = new Queue();
            queue.setSourceId(tId);
            queue.setSource("tasks");
            queue.setMethod("POST");
            queue.setEndpoint("api/tasks/reopen");
            queue.setParams(queueParam);
            queue.setThreadId(tid);
            queues[0] = queue;

            Database.addQueueItems(queues);
        }
    }

    /**
     * Archives the attachment row, calls Database.removeAttachment, drops any upload entries for
     * it that are still queued, shows a confirmation and then queues api/tasks/removeAttachment.
     * No step depends on an earlier step succeeding.
     */
    public void removeAttachment(Context context, int tId, int attachmentId) {
        Database.initiate(context);
        Log.d(TAG, "Local Attachment Id => " + attachmentId);
        ContentValues contentValues = new ContentValues();
        contentValues.put("archived", 1);
        Database.exeUpdateQuery("attachments", contentValues, "localid = " + attachmentId);
        Database.removeAttachment(tId, attachmentId);
        // The filter matches source 'attachments', the value upload entries use. The removal entry
        // added below uses 'attachment', so this filter does not match it.
        Database.deleteQuery("queue", "source = 'attachments' AND sourceId = " + attachmentId + " AND taskId = " + tId);
        CommonHelper.showMessage(context, "Attachment removed successfully");
        Queue[] queues = new Queue[1];
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("taskId", tId);
            jsonObject.put("attachmentId", attachmentId);
            jsonObject.put("callbackUrl", "tasks");
            jsonObject.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        String queueParam = gson.toJson(jsonObject, JSONObject.class);
        Queue queue = new Queue();
        queue.setSourceId(attachmentId);
        queue.setSource("attachment");
        queue.setMethod("POST");
        queue.setEndpoint("api/tasks/removeAttachment");
        queue.setParams(queueParam);
        // No thread id or task id is set on this entry, unlike the other queue entries in this
        // class.
        queues[0] = queue;

        Database.addQueueItems(queues);
    }

    /**
     * Stores one attachment for the local task tId and queues its upload to api/uploads. Unlike
     * the other methods, it does not call Database.initiate itself. It sets the task id and
     * uploading flag on the Attachments object that is passed in.
     */
    public void addAttachment(Context context, int tId, Attachments attachments) {
        Queue[] queues;
        Queue queue;
        long attachId;
        queues = new Queue[1];
        attachments.setTaskId(tId);
        attachments.setIsUploading(1);
        attachId = Database.addAttachment(attachments);

        queue = new Queue();
        Gson gson;
        JSONObject fileObject;
        fileObject = new JSONObject();
        try {
            // If the file cannot be opened or hashed, the exception is printed, and the upload is
            // still queued with whatever fields were put before the failure.
            fileObject.put("md5", CommonHelper.md5(new FileInputStream(attachments.getLocalPath())));
            fileObject.put("name", attachments.getName());
            fileObject.put("extension", attachments.getExtension());
            fileObject.put("size", attachments.getSize());
            fileObject.put("localFilePath", attachments.getLocalPath());
            fileObject.put("tid", attachments.getTid());
            fileObject.put("taskId", tId);
            fileObject.put("callbackUrl", "tasks");

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        gson = new Gson();
        String qParam = gson.toJson(fileObject, JSONObject.class);

        // An upload for a task that has no positive live id is queued as paused.
        if (Database.getLiveTaskId(tId) <= 0) {
            queue.setIsPaused(1);
        }

        queue.setSourceId((int) attachId);
        queue.setIsFileUpload(1);
        queue.setSource("attachments");
        queue.setMethod("POST");
        queue.setTaskId(tId);
        queue.setEndpoint("api/uploads");
        queue.setParams(qParam);
        queue.setThreadId(attachments.getTid());
        queues[0] = queue;

        Database.addQueueItems(queues);
    }

    /**
     * Renumbers a list's open tasks to 0, 1, 2 and so on, in the order
     * Database.getOpenTasksWithPosition returns them, with one row update each. With isLocalId
     * false, lid is first mapped through Database.getLocalListId, and a resulting id of 0 or less
     * makes the method do nothing. Example: open tasks returned at positions 0, 2 and 5 end up at
     * 0, 1 and 2.
     */
    public void updateTaskPositions(Context context, int lid, boolean isLocalId) {
        Database.initiate(context);
        int listId = isLocalId ? lid : Database.getLocalListId(lid);
        if (listId > 0) {
            List<Tasks> openTasks = Database.getOpenTasksWithPosition(listId);
            List<Integer> tasksIds = new ArrayList<Integer>();
            // A null or empty result leaves tasksIds empty, so no rows are updated.
            if (openTasks != null && openTasks.size() > 0) {
                for (int i = 0; i < openTasks.size(); i++) {
                    tasksIds.add(i, openTasks.get(i).getLocalid());
                }
            }

            if (tasksIds.size() > 0) {
                for (int i = 0; i < tasksIds.size(); i++) {
                    ContentValues updateTasks = new ContentValues();
                    updateTasks.put("position", i);
                    Database.exeUpdateQuery("tasks", updateTasks, "localId = " + tasksIds.get(i));
                }
            }
        }
    }
    //endregion
}
