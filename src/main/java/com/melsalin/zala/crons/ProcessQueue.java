/*
 * Drains a locally stored queue of pending server calls one item at a time, replays each against
 * the backend, and writes the reply into the local database and any open screens. A Runnable
 * posted on a Handler takes the first element returned by Database.getQueueItems and follows one
 * of two paths. The first sends a multipart file upload. The second sends a form call after
 * swapping local list, task, attachment and chat ids for their server ids. A pass that sends a
 * request does not reschedule itself; the OkHttp callback calls startProcessQueue when the reply
 * or failure arrives, and that posts the next pass. The static processFlag is shared by every
 * instance, so other code can pause and resume the loop through the static methods at the end.
 */
package com.melsalin.zala.crons;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.AppClass;
import com.melsalin.zala.helpers.CommonHelper;
import com.melsalin.zala.helpers.Database;
import com.melsalin.zala.helpers.NetworkConnectivity;
import com.melsalin.zala.helpers.ZDBHelper;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.Home;
import com.melsalin.zala.ui.Settings;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state one polling loop needs: the Context that reaches the database, preferences and
 * application-wide screen references, the Handler that schedules passes, and the helper that
 * builds HTTP calls.
 */
public class ProcessQueue {

    private static final String TAG = "ProcessQueue";
    /**
     * Names the private SharedPreferences file the constructor opens. Of its keys, only "UID" is
     * read in this class, and it falls back to "0" when absent.
     */
    private static final String PREF_NAME 				= "USER_PREFERENCES";
    private Context context;
    private NetworkConnectivity networkConnectivity;

    /**
     * Delay used when a pass reschedules itself because the queue is empty, the device is offline,
     * or a form request could not be built. The first pass after startProcessQueue uses a fixed
     * 1000, and the paused and error paths use 2000.
     */
    private int interval =  1000; // polling delay in milliseconds
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * object. Every pass therefore runs on that thread, even when startProcessQueue is reached
     * from an OkHttp callback thread. Building a ProcessQueue on a thread without a Looper makes
     * this initializer throw.
     */
    final Handler handler = new Handler();
    /**
     * Incremented once per active pass and used only in log lines, so it has no effect on control
     * flow.
     */
    private int count = 0;
    /**
     * Builds the OkHttp Call objects: formSubmit for ordinary requests and the uploads check,
     * fileUpload for multipart uploads. This class only enqueues them.
     */
    ZDBHelper dbHelper;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Static, so every instance and every Runnable created by startProcessQueue reads and writes
     * the same value. When false, passes keep firing every 2000 ms but do no work.
     */
    private  static boolean processFlag = true;
    /**
     * Set true by the constructor and never set back to false anywhere in this class.
     */
    private  static boolean isStarted = false;

    /**
     * Only wires up dependencies. Polling does not begin until startProcessQueue is called, and
     * that must happen on an instance whose Handler was created on a Looper thread.
     */
    public ProcessQueue(Context context){
        this.context = context;
        networkConnectivity = new NetworkConnectivity(this.context);
        dbHelper = new ZDBHelper();
        isStarted = true;
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * Each call builds a new Runnable and posts it once after 1000 ms. The Runnable reposts itself
     * only on idle, offline, paused and error paths. When it sends a request, the chain continues
     * only through the callback's own call back into this method, which produces a fresh Runnable
     * for the next item.
     */
    public void startProcessQueue(){
        // One Gson instance is shared by the Runnable and every callback created during this call.
        // It decodes stored params and encodes reply objects for storage.
        final Gson gson = new Gson();
        Runnable runnable = new Runnable(){

            public void run() {
                // A paused loop skips straight to the else branch at the end, which keeps
                // re-posting every 2000 ms so that resuming needs no restart.
                if(processFlag == true){
                    Queue queueItems[] = null;
                    try{
                        // Counts passes only while not paused; the value is used solely for
                        // logging.
                        count++;
                        // When the device is offline, nothing is read from the queue, and the same
                        // Runnable is tried again after interval.
                        if(networkConnectivity.isNetworkAvailable()){
                            // Database.initiate is called before each group of Database calls in
                            // this class, including inside callbacks that run on OkHttp threads
                            // and in deleteQueueData.
                            Database.initiate(context);
                            // Only element 0 of the returned array is processed. Any further
                            // elements wait for later passes, so items are handled strictly one
                            // after another in the order this call returns them.
                            queueItems = Database.getQueueItems(1, 0);
                            if(queueItems != null && queueItems.length > 0){
                                // Read once per pass and captured by the callbacks. It is used for
                                // analytics calls and to build per-user keys such as "name57" in
                                // updateThreadData.
                                final String user_id = sharedPreferences.getString("UID", "0");
                                Log.d(TAG,"Queue Processing " + count);
                                // Screen references are read from the Application object once per
                                // pass. Each can be null when that screen has not been created;
                                // home and mainConversation are null-checked before some of the
                                // uses below.
                                final Home home = ((AppClass)context.getApplicationContext()).home;
                                final Conversation mainConversation = ((AppClass)context.getApplicationContext()).mainConversation;
                                final CompletedTasks completedTasks = ((AppClass)context.getApplicationContext()).completedTasks;
                                final Settings settings = ((AppClass)context.getApplicationContext()).settings;

                                // Items with the upload flag equal to 1 send a local file. Every
                                // other value falls through to the ordinary form request branch.
                                if(queueItems[0].getIsFileUpload() == 1){
                                    // File Upload Queue
                                    // Call the file upload function
                                    String endPoint = queueItems[0].getEndpoint();
                                    Log.d(TAG, queueItems[0].getParams());



                                    // The stored params string is decoded here. A missing key read
                                    // below, such as localFilePath, throws JSONException, which
                                    // the catch at the end of this branch handles by dropping the
                                    // item.
                                    JSONObject params = gson.fromJson(queueItems[0].getParams(), JSONObject.class);
                                    try{
                                        Log.d(TAG, "!!!!!!!!!  " + params.getString("localFilePath"));
                                        File file = new File(params.getString("localFilePath"));

                                        JSONObject formFields = new JSONObject();

                                        // A one-element array lets the anonymous uploads-check
                                        // callback change the value, because a captured local
                                        // boolean cannot be reassigned from inside it.
                                        final boolean[] filePresent = {false};

                                        // Only a callbackUrl of "tasks" adds form fields. Any
                                        // other callbackUrl, such as "threads", uploads the file
                                        // with an empty formFields object.
                                        if(params.has("callbackUrl") && params.getString("callbackUrl").equals("tasks")){
                                            if(params.has("taskId")){
                                                // Translates the stored local task id to the server
                                                // id. Zero means no server id is known, so the field
                                                // is omitted: local 12 mapping to 0 sends no taskId,
                                                // while a mapping to 345 sends taskId 345.
                                                int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                                if(taskId != 0){
                                                    formFields.put("taskId", taskId);
                                                }
                                            }
                                            // tid is forwarded unchanged when present; unlike
                                            // taskId it is not translated.
                                            if(params.has("tid"))
                                                formFields.put("tid", params.getInt("tid"));

                                            // The duplicate-file check is sent only when md5,
                                            // extension and size are all in params; if any one is
                                            // missing, the file goes straight to upload.
                                            if(params.has("md5") && params.has("extension") && params.has("size")){
                                                // check this file is already uploaded or not
                                                JSONObject checkSumData = new JSONObject();
                                                checkSumData.put("md5", params.get("md5"));
                                                checkSumData.put("extension",params.get("extension") );
                                                checkSumData.put("size", params.get("size"));
                                                // This check is asynchronous, so the test of
                                                // filePresent further down normally runs before this
                                                // response arrives. The next pass is started by the
                                                // upload callbacks.
                                                dbHelper.formSubmit(context, "api/uploadsCheck", checkSumData).enqueue(new Callback() {
                                                    @Override
                                                    public void onFailure(Call call, IOException e) {
                                                        // A failed check only logs and cancels. It does not
                                                        // call startProcessQueue, because the upload request
                                                        // started below is what continues the loop.
                                                        Log.d(TAG, "ERRRRRORR");
                                                        e.printStackTrace();
                                                        call.cancel();
                                                    }

                                                    @Override
                                                    public void onResponse(Call call, Response response) throws IOException {
                                                        // The body can be read only once, so it is copied
                                                        // into a String before closing and parsing.
                                                        String myResponse = response.body().string();
                                                        response.body().close();
                                                        Log.d(TAG, "Uploads Check Response");
                                                        Log.d(TAG, myResponse);
                                                        try{
                                                            JSONObject resp = new JSONObject(myResponse);
                                                            if(resp.getString("status").equals("success")){

                                                                // Only a reply whose status is "success" sets the
                                                                // flag; a malformed reply is logged by the catch and
                                                                // leaves it false.
                                                                filePresent[0] = true;
                                                            }
                                                        }catch (Exception e1){
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        }


                                        if(!filePresent[0]){
                                            // Copied into an effectively final local so the upload
                                            // callbacks can reach the item's id and source id
                                            // after this pass has returned.
                                            final Queue[] uploadQueue = queueItems;
                                            dbHelper.fileUpload(context, endPoint, formFields, file).enqueue(new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    Log.d(TAG, "ERRRRRORR");
                                                    e.printStackTrace();
                                                    call.cancel();

                                                    startProcessQueue();
                                                }

                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {
                                                    // Any reply, whatever its status, ends with the
                                                    // deletion and restart after the try block. A
                                                    // non-success status therefore drops the item
                                                    // without touching local rows.
                                                    String myResponse = response.body().string();
                                                    response.body().close();
                                                    Log.d(TAG, myResponse);
                                                    try {
                                                        JSONObject resp = new JSONObject(myResponse);
                                                        if(resp.getString("status").equals("success")){
                                                            JSONObject data = resp.getJSONObject("data");
                                                            // A success reply without data or fullPath throws
                                                            // JSONException. That skips the local updates, but
                                                            // the item is still removed after the catch.
                                                            String path = data.getString("fullPath");
                                                            Log.d(TAG, path);
                                                            Database.initiate(context);
                                                            deleteQueueData(uploadQueue[0].getId());
                                                            if(params.has("callbackUrl")){
                                                                Log.d(TAG, "STEP 1");
                                                                // For thread pictures, the local thread row gets the
                                                                // new server path first. A second queue item is then
                                                                // written so that a later pass informs the server
                                                                // through the ordinary request path.
                                                                if(params.get("callbackUrl").toString().equals("threads")){
                                                                    Log.d(TAG, "STEP 2");
                                                                    Database.updateThreadPicture(uploadQueue[0].getSourceId(), path);

                                                                    int threadId = uploadQueue[0].getSourceId();
                                                                    Log.d(TAG, "STEP 3 " + threadId);
                                                                    // The follow-up request body carries the uploaded
                                                                    // path as "picture" and the thread id, which is the
                                                                    // upload item's source id, as "tid".
                                                                    JSONObject pictureParams = new JSONObject();
                                                                    try {
                                                                        pictureParams.put("picture", path);
                                                                        pictureParams.put("tid", threadId);
                                                                    } catch (JSONException e1) {
                                                                        e1.printStackTrace();
                                                                    }
                                                                    String jsonString = new Gson().toJson(pictureParams, JSONObject.class);
                                                                    // Database.addQueueItems takes an array, so the
                                                                    // single follow-up item is wrapped in a one-element
                                                                    // array. setIsFileUpload is not called on it.
                                                                    Queue[] queueItem = new Queue[1];
                                                                    Queue queueItemData = new Queue();
                                                                    queueItemData.setSourceId(threadId);
                                                                    queueItemData.setSource("threadPictureUpdate");
                                                                    queueItemData.setMethod("POST");
                                                                    queueItemData.setEndpoint("api/threads/updatePicture");
                                                                    queueItemData.setParams(jsonString);
                                                                    queueItemData.setThreadId(threadId);
                                                                    queueItem[0] = queueItemData;

                                                                    Database.addQueueItems(queueItem);
                                                                }else if(params.getString("callbackUrl").equals("tasks")){
                                                                    Attachments attachment = new Attachments();
                                                                    // The reply carries the server task id as a string.
                                                                    // getLocalTaskId maps it back to the local task row
                                                                    // that the attachment belongs to.
                                                                    int localTaskId = Database.getLocalTaskId(Integer.parseInt(data.getString("taskId")));
                                                                    Log.d(TAG, params.getString("localFilePath"));
                                                                    attachment.setLocalId(uploadQueue[0].getSourceId());
                                                                    attachment.setId(data.getInt("id"));
                                                                    attachment.setTid(params.getInt("tid"));
                                                                    attachment.setLocalPath(params.getString("localFilePath"));
                                                                    attachment.setTaskId(localTaskId);
                                                                    attachment.setPath(data.getString("fullPath"));
                                                                    attachment.setName(data.getString("name"));
                                                                    attachment.setCreator(Integer.parseInt(data.getString("creator")));
                                                                    attachment.setExtension(data.getString("extension"));
                                                                    attachment.setUploadedBy(data.getString("uploadedBy"));
                                                                    attachment.setSize(data.getInt("size"));
                                                                    attachment.setIsPhoto(data.getInt("isPhoto"));
                                                                    attachment.setTime(data.getLong("time"));
                                                                    // The whole reply data object is also stored
                                                                    // serialized, next to the individual columns set
                                                                    // above.
                                                                    attachment.setAttachmentData(gson.toJson(data));
                                                                    // These two values are set unconditionally, whatever
                                                                    // the reply contains.
                                                                    attachment.setSync(1);
                                                                    attachment.setArchived(0);
                                                                    Database.updateAttachments(new Attachments[]{attachment});
                                                                }
                                                            }

                                                        }
                                                    } catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                    }

                                                    deleteQueueData(uploadQueue[0].getId());
                                                    // Starts the next pass only after this reply is
                                                    // handled, so the following item is not sent while
                                                    // this upload is still open.
                                                    startProcessQueue();
                                                }
                                            });
                                        }else{
                                            // Reached only when filePresent was already true at
                                            // the check above; the item is dropped without sending
                                            // the file.
                                            deleteQueueData(queueItems[0].getId());
                                            startProcessQueue();
                                        }
                                    }catch (JSONException e){
                                        // Covers missing or mistyped keys in params or reply data,
                                        // such as no localFilePath. The item is removed rather
                                        // than retried, because the same stored params would fail
                                        // again.
                                        Log.d(TAG, "ERRRRRRROR");
                                        e.printStackTrace();
                                        deleteQueueData(queueItems[0].getId());
                                        startProcessQueue();
                                    }catch (IOException e){
                                        // Raised while building the upload call. As with the JSON
                                        // case, the item is deleted and the loop restarted.
                                        e.printStackTrace();
                                        deleteQueueData(queueItems[0].getId());
                                        startProcessQueue();
                                    }
                                }else{
                                    // Normal Call
                                    String endPoint = queueItems[0].getEndpoint();
                                    // From here to the request, each endpoint-specific block
                                    // rewrites local ids in params into server ids before the call
                                    // is built. Exceptions thrown here are outside the inner try,
                                    // so the outer catch handles them by dropping the item.
                                    Log.d(TAG, "END POINT =>" + endPoint);
                                    JSONObject params = gson.fromJson(queueItems[0].getParams(), JSONObject.class);
                                    // Only the list-related endpoints set this. It is captured for
                                    // the callback but used there only in log lines of the
                                    // tasks/create reply.
                                    int localListId = 0;
                                    if(endPoint.equals("api/tasks/create")){
                                        Log.d(TAG, queueItems[0].getParams());

                                        // The local list id is kept before the swap. For example,
                                        // lid 7 mapping to server id 310 sends lid 310, while
                                        // localListId stays 7.
                                        localListId = params.getInt("lid");
                                        int listId = Database.getLiveListId(params.getInt("lid"));
                                        params.put("lid", listId);
                                        Log.d(TAG, "Live Id => " + listId);
                                    }else if(endPoint.equals("api/tasks/move")){
                                        Log.d(TAG, queueItems[0].getParams());

                                        // A move needs both the destination list and the task
                                        // translated. Both lookups use the values as stored
                                        // locally.
                                        localListId = params.getInt("toList");
                                        int listId = Database.getLiveListId(params.getInt("toList"));
                                        params.put("toList", listId);
                                        Log.d(TAG, "Live List Id => " + listId);

                                        int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                        params.put("taskId", taskId);
                                        Log.d(TAG, "Live Task Id => " + taskId);
                                    }else if(endPoint.equals("api/tasks/reorder")){
                                        Log.d(TAG, queueItems[0].getParams());

                                        // The local toList value must be read before the key is
                                        // removed, because getTasksWithPositionLive is given the
                                        // local id while the request gets the server id. For
                                        // example, local 7 and server 310 send targetListId 310
                                        // and the ordering of local list 7.
                                        int toListId = params.getInt("toList");
                                        int listId = Database.getLiveListId(toListId);
                                        params.remove("toList");
                                        params.put("targetListId", listId);

                                        params.put("targetTaskOrder", Database.getTasksWithPositionLive(toListId));

                                        // The same translate-then-rename step for the source list.
                                        // fromList is removed only after it has been read, so the
                                        // key is no longer in the outgoing request.
                                        int fromListId = params.getInt("fromList");
                                        int sourceListId = Database.getLiveListId(fromListId);
                                        params.put("sourceListId", sourceListId);
                                        params.remove("fromList");

                                        params.put("sourceTaskOrder", Database.getTasksWithPositionLive(fromListId));

                                        Log.d(TAG, "Live List Id => " + listId);

                                        int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                        params.put("taskId", taskId);
                                        Log.d(TAG, "Live Task Id => " + taskId);
                                    }
                                    else if(endPoint.equals("api/lists/update") || endPoint.equals("api/lists/archive")){
                                        Log.d(TAG, queueItems[0].getParams());

                                        // List update and archive both carry the list id under
                                        // "id", which is replaced by the server id.
                                        localListId = params.getInt("id");
                                        int listId = Database.getLiveListId(params.getInt("id"));
                                        params.put("id", listId);
                                        Log.d(TAG, "Live Id => " + listId);
                                    }
                                    else if(endPoint.equals("api/tasks/complete")
                                            || endPoint.equals("api/tasks/archive")
                                            || endPoint.equals("api/tasks/update")
                                            || endPoint.equals("api/tasks/archive")
                                            || endPoint.equals("api/tasks/description")
                                    ){
                                        Log.d(TAG, queueItems[0].getParams());

                                        // This endpoint group stores the task id under "id"; the
                                        // next group uses "taskId".
                                        int taskId = Database.getLiveTaskId(params.getInt("id"));
                                        params.put("id", taskId);
                                        Log.d(TAG, "Live Id => " + taskId);
                                    }else if(endPoint.equals("api/tasks/recurrence")
                                            || endPoint.equals("api/tasks/reopen")
                                            || endPoint.equals("api/tasks/dueDate")
                                            || endPoint.equals("api/tasks/assignTo")
                                            || endPoint.equals("api/tasks/removeUsers")
                                            || endPoint.equals("api/tasks/log")
                                    ){
                                        // A server id of 0 from getLiveTaskId is sent as is; no
                                        // check is made here.
                                        int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                        params.put("taskId", taskId);
                                        Log.d(TAG, "Live Id => " + taskId);

                                        // JSONObject.getInt accepts numeric strings, so a stored
                                        // "2" is written back as the integer 2 and goes out as a
                                        // JSON number. A non-numeric value throws and drops the
                                        // item through the outer catch.
                                        if(params.has("recurrenceEndType"))
                                            params.put("recurrenceEndType", params.getInt("recurrenceEndType"));

                                        if(params.has("recurrencePattern"))
                                            params.put("recurrencePattern", params.getInt("recurrencePattern"));
                                    }
                                    else if(endPoint.equals("api/tasks/removeAttachment")){
                                        // Both the task and the attachment need server ids for
                                        // attachment removal.
                                        int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                        params.put("taskId", taskId);
                                        Log.d(TAG, "Live Id => " + taskId);

                                        Log.d(TAG, "Local Attachment Id => " + params.getInt("attachmentId"));

                                        // A server attachment id of 0 means the attachment never
                                        // reached the server. Its local row is deleted by localid,
                                        // and the request still goes out with attachmentId 0.
                                        int attachmentId = Database.getLiveAttachmentId(params.getInt("attachmentId"));
                                        if(attachmentId == 0){
                                            Database.deleteQuery("attachments", "localid = " + params.getInt("attachmentId"));
                                        }
                                        Log.d(TAG, "Live Attachment Id => " + attachmentId);

                                        params.put("attachmentId", attachmentId);
                                    }else if(endPoint.equals("api/tasks/comment")){
                                        // Comments translate only the task id; the comment text
                                        // stays as stored and is reused when the reply is
                                        // processed.
                                        int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                        params.put("taskId", taskId);
                                    }
                                    else if(endPoint.equals("api/lists/reorder")){
                                        // localListId is recorded for the list reorder as well,
                                        // alongside the lid swap.
                                        localListId = params.getInt("lid");
                                        int listId = Database.getLiveListId(params.getInt("lid"));
                                        params.put("lid", listId);
                                        // Round-trips through a string to store a plain int. A
                                        // stored "3" or 3 both end up as the integer 3.
                                        params.put("position", Integer.parseInt(params.getInt("position") + ""));

                                        Log.d(TAG, "Live List Id => " + listId);
                                        Log.d(TAG, gson.toJson(params));
                                    }else if(endPoint.equals("api/tasks/priority")){
                                        // Priority changes carry the task id under "id", like the
                                        // update group above.
                                        int taskId = Database.getLiveTaskId(params.getInt("id"));
                                        params.put("id", taskId);
                                    }else if(endPoint.equals("api/chat/create")){
                                        // A replyTo of 0 or an absent key means no reply target,
                                        // so the translation runs only for a real local chat id.
                                        if(params.has("replyTo") && params.getInt("replyTo") != 0){
                                            int replyTo = Database.getLiveChatId(params.getInt("replyTo"));
                                            params.put("replyTo", replyTo);
                                        }
                                    }else if(endPoint.equals("api/chat/copy")){
                                        int mid = params.getInt("mid");
                                        params.put("mid", mid);
                                    }

                                    // Every request carries a tempId made from the item's created
                                    // value and its queue id. For example, created 1700000000 and
                                    // id 42 give "1700000000-42".
                                    params.put("tempId", queueItems[0].getCreated() + "-" + queueItems[0].getId());
                                    Log.d(TAG, "REQUEST");
                                    Log.d(TAG, gson.toJson(params));
                                    try {
                                        // formSubmit only builds the call; enqueue runs it on
                                        // OkHttp's threads, and the callbacks below run there too,
                                        // not on the Handler's thread.
                                        Call queueCall = dbHelper.formSubmit(context, endPoint, params);
                                        if(queueCall != null){
                                            // The item array and the local list id are copied into
                                            // effectively final locals so the callback can read
                                            // them.
                                            final Queue[] queue = queueItems;
                                            final int finalLocalListId = localListId;
                                            queueCall.enqueue(new Callback() {
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    Log.d(TAG, "ERRRRRORR 26534");
                                                    Log.d(TAG, call.toString());
                                                    e.printStackTrace();
                                                    call.cancel();
                                                    e.printStackTrace();
                                                    startProcessQueue();

                                                }



                                                @Override
                                                public void onResponse(Call call, Response response) throws IOException {
                                                    // The body is read into a String once and closed
                                                    // before parsing, as in the upload callbacks.
                                                    String myResponse = response.body().string();
                                                    response.body().close();
                                                    Log.d(TAG, myResponse);
                                                    try {
                                                        JSONObject resposne = new JSONObject(myResponse);
                                                        if(resposne.getString("status").equals("success")){

                                                            // Most successful replies carry updated thread data
                                                            // under "z", which is merged into the threads table.
                                                            // Typing and pin or unpin replies are excluded from
                                                            // that merge.
                                                            if(resposne.has("z") && !endPoint.equals("api/chat/typing") && !endPoint.equals("api/threads/unpin") && !endPoint.equals("api/threads/pin")){
                                                                JSONObject threadData = resposne.getJSONObject("z");
                                                                updateThreadData(threadData, user_id);
                                                            }
                                                            // A created list's local row, keyed by the item's
                                                            // source id, receives the server id and the server's
                                                            // name, position and counts. From then on
                                                            // getLiveListId can translate it for later queued
                                                            // calls.
                                                            if(endPoint.equals("api/lists/create")){
                                                                JSONObject data = resposne.getJSONObject("z");
                                                                JSONObject listData = data.getJSONObject("d");
                                                                ContentValues contentValues = new ContentValues();

                                                                contentValues.put("localid", queue[0].getSourceId());
                                                                // The server returns id and tid as strings, so they
                                                                // are parsed before being stored as integers.
                                                                contentValues.put("id", Integer.parseInt(listData.getString("id")));
                                                                contentValues.put("tid", Integer.parseInt(listData.getString("tid")));
                                                                contentValues.put("name", listData.getString("name"));
                                                                contentValues.put("position", listData.getInt("position"));
                                                                contentValues.put("open", listData.getInt("open"));
                                                                contentValues.put("closed", listData.getInt("closed"));
                                                                contentValues.put("sync", 1);
                                                                contentValues.put("archived", 0);
                                                                Database.exeUpdateQuery("lists", contentValues, "localid = " + queue[0].getSourceId());
                                                                Log.d(TAG, "List Created for lid = " + queue[0].getSourceId() +  "   ====   Live Id = " + listData.getString("id"));
                                                                CommonHelper.logAnalytics(context, "Lists/Create", user_id);
                                                            }else if(endPoint.equals("api/tasks/log")){
                                                                // The server id of a logged-hours entry is stored on
                                                                // the loggedHours row whose localId is the item's
                                                                // source id.
                                                                JSONObject data = resposne.getJSONObject("data");
                                                                int id = data.getInt("id");
                                                                ContentValues contentValues = new ContentValues();
                                                                contentValues.put("id", id);
                                                                Database.exeUpdateQuery("loggedHours", contentValues, "localId = " + queue[0].getSourceId());
                                                            }else if(endPoint.equals("api/tasks/create")){
                                                                Log.d(TAG + ":TIMER", "RESPONSE CAME");
                                                                try{
                                                                    Log.d(TAG + ":TIMER", "RESPONSE Processed");
                                                                    JSONObject data = resposne.getJSONObject("z");
                                                                    JSONObject listData = data.getJSONObject("d");

                                                                    //check if there is same task with same live id
                                                                    int existingLocalTaskId = Database.getLocalTaskId(Integer.parseInt(listData.getString("id")));
                                                                    if(existingLocalTaskId > 0 && queue[0].getSourceId() !=  existingLocalTaskId)
                                                                        Database.deleteQuery("tasks","localid = " + existingLocalTaskId );

                                                                    Log.d(TAG, "Local list ID => " + finalLocalListId);
                                                                    Tasks task = new Tasks();
                                                                    ContentValues contentValues = new ContentValues();
                                                                    int attachments = Integer.parseInt(listData.getString("attachments"));
                                                                    // The server may send due, isClosed, creator and
                                                                    // closedOn as empty strings. Each falls back to 0
                                                                    // instead of failing the parse.
                                                                    long due = 0;
                                                                    if(!listData.getString("due").equals("")){
                                                                        due = Long.parseLong(listData.getString("due"));
                                                                    }

                                                                    int isClosed = 0;
                                                                    if(!listData.getString("isClosed").equals("")){
                                                                        isClosed = Integer.parseInt(listData.getString("isClosed"));
                                                                    }

                                                                    int createdBy = 0;
                                                                    if(!listData.getString("creator").equals(""))
                                                                        createdBy = Integer.parseInt(listData.getString("creator"));

                                                                    long closedOn = 0;
                                                                    if(!listData.getString("closedOn").equals(""))
                                                                        closedOn = Long.parseLong(listData.getString("closedOn"));

                                                                    Log.d(TAG, "TASK Created for tid = " + queue[0].getSourceId() +  "   ====   Live Id = " + listData.getString("id") + " FOR LOCAL LIST id " + finalLocalListId);


                                                                    // This looks the server id up again after the
                                                                    // possible deletion. If the lookup returns this
                                                                    // item's source id, or 0, the server's archived
                                                                    // value is kept. If it returns a different local id,
                                                                    // the row is stored as archived 1.
                                                                    int localTaskId = Database.getLocalTaskId(Integer.parseInt(listData.getString("id")));
                                                                    Log.d(TAG, "Local Task Id => " + localTaskId);
                                                                    if(localTaskId != 0)
                                                                    {
                                                                        if(localTaskId != queue[0].getSourceId())
                                                                            contentValues.put("archived", 1);
                                                                        else
                                                                            contentValues.put("archived", listData.getInt("archived"));
                                                                    }else
                                                                        contentValues.put("archived", listData.getInt("archived"));

                                                                    // Rewrites the whole local task row, keyed by the
                                                                    // item's source id, with server values. sync and
                                                                    // status are written as 0 here, not taken from the
                                                                    // reply.
                                                                    contentValues.put("localid", queue[0].getSourceId());
                                                                    contentValues.put("id", Integer.parseInt(listData.getString("id")));
                                                                    contentValues.put("tid", Integer.parseInt(listData.getString("tid")));
                                                                    contentValues.put("name", listData.getString("name"));
                                                                    contentValues.put("description", listData.getString("description"));
                                                                    contentValues.put("position", listData.getInt("position"));
                                                                    contentValues.put("due", due);
                                                                    contentValues.put("isClosed", isClosed);
                                                                    contentValues.put("closedBy", listData.optInt("closedBy"));
                                                                    contentValues.put("closedByName", listData.getString("closedByName"));
                                                                    contentValues.put("assigned", listData.getString("assigned"));
                                                                    contentValues.put("assignedTo", listData.getString("assignedTo"));
                                                                    contentValues.put("time", listData.getLong("time"));
                                                                    contentValues.put("created", listData.getLong("created"));
                                                                    contentValues.put("closedOn", closedOn);
                                                                    contentValues.put("sync", 0);
                                                                    contentValues.put("creator", createdBy);
                                                                    contentValues.put("status", 0);
                                                                    contentValues.put("createdByName", listData.getString("creatorName"));
                                                                    Database.exeUpdateQuery("tasks", contentValues, "localid = " + queue[0].getSourceId());

                                                                    Log.d(TAG,"Creating Task");
                                                                    // An open conversation screen is told that this
                                                                    // local task now has status 0, so it can redraw
                                                                    // without reloading.
                                                                    if(mainConversation != null){
                                                                        Log.d("Conversation","Came here before calling the update status function");
                                                                        mainConversation.updateTaskStatus(queue[0].getSourceId(), 0);
                                                                    }

                                                                    // Clears isPaused on every queue row whose taskId
                                                                    // column equals this task's local id.
                                                                    ContentValues paramsData = new ContentValues();
                                                                    paramsData.put("isPaused", 0);
                                                                    Log.d(TAG + ":FIELS", "====> taskId = " + queue[0].getSourceId());
                                                                    Database.exeUpdateQuery("queue", paramsData, "taskId = " + queue[0].getSourceId());

                                                                    CommonHelper.logAnalytics(context, "Tasks/Create", user_id);

                                                                }catch (Exception e){
                                                                    e.printStackTrace();
                                                                }

                                                            }else if(endPoint.equals("api/tasks/comment")){
                                                                // A new comment is written twice from the same
                                                                // reply: as a TaskComments row and as an Activity
                                                                // row. Both share the server id, time, creator and
                                                                // position.
                                                                JSONObject commentData = resposne.getJSONObject("data");
                                                                try{
                                                                    TaskComments comment = new TaskComments();
                                                                    Activity activity = new Activity();
                                                                    JSONObject creatorData = commentData.getJSONObject("creator");
                                                                    JSONObject infoData = commentData.getJSONObject("info");
                                                                    String creatorJsonString = gson.toJson(creatorData);
                                                                    String infoJsonString = gson.toJson(infoData);
                                                                    int localTaskId = Database.getLocalTaskId(Integer.parseInt(commentData.getString("taskId")));
                                                                    // A non-zero local activity id for the server id
                                                                    // means an Activity row already exists. That decides
                                                                    // between updateActivities and addActivities below.
                                                                    int localActivityId = Database.getLocalActivityId(Integer.parseInt(commentData.getString("id")));
                                                                    comment.setLocalId(queue[0].getSourceId());
                                                                    if(localActivityId != 0)
                                                                        activity.setLocalId(localActivityId);
                                                                    // A local file path already stored on a comment with
                                                                    // this server id is kept, so the reply does not
                                                                    // blank it. Otherwise the path is an empty string.
                                                                    TaskComments commentDatalocal = Database.getLocalCommentData(Integer.parseInt(commentData.getString("id")));
                                                                    String localPath = "";
                                                                    if(commentDatalocal != null && commentDatalocal.getLocalPath() != null && !commentDatalocal.getLocalPath().equals("")){
                                                                        localPath = commentDatalocal.getLocalPath();
                                                                    }
                                                                    comment.setId(Integer.parseInt(commentData.getString("id")));
                                                                    activity.setId(Integer.parseInt(commentData.getString("id")));
                                                                    // The comment row keeps the text as sent, from the
                                                                    // request params, while the activity row uses the
                                                                    // server's "message" field.
                                                                    comment.setComment(params.getString("comment"));
                                                                    activity.setComment(commentData.getString("message"));
                                                                    comment.setIsComment(commentData.getInt("isComment"));
                                                                    activity.setIsComment(commentData.getInt("isComment"));
                                                                    comment.setLocalPath(localPath);
                                                                    comment.setTid(Integer.parseInt(commentData.getString("tid")));
                                                                    activity.setTid(Integer.parseInt(commentData.getString("tid")));
                                                                    comment.setTaskId(Integer.parseInt(commentData.getString("taskId")));
                                                                    comment.setLocalTaskId(localTaskId);
                                                                    activity.setTaskId(Integer.parseInt(commentData.getString("taskId")));
                                                                    comment.setTime(commentData.getLong("time"));
                                                                    activity.setTime(commentData.getLong("time"));
                                                                    comment.setCreator(Integer.parseInt(creatorData.getString("id")));
                                                                    activity.setCreator(Integer.parseInt(creatorData.getString("id")));
                                                                    comment.setCreatorName(creatorData.getString("fullName"));
                                                                    activity.setCreatorName(creatorData.getString("fullName"));
                                                                    comment.setCreatorPicture(creatorData.getString("picture"));
                                                                    activity.setCreatorPicture(creatorData.getString("picture"));
                                                                    comment.setPosition(commentData.getString("pos"));
                                                                    activity.setPosition(commentData.getString("pos"));
                                                                    comment.setInfo(infoJsonString);
                                                                    activity.setInfo(infoJsonString);
                                                                    comment.setCreatorInfo(creatorJsonString);
                                                                    activity.setCreatorInfo(creatorJsonString);
                                                                    comment.setArchived(commentData.getInt("archived"));
                                                                    activity.setArchived(commentData.getInt("archived"));

                                                                    comment.setSync(1);
                                                                    activity.setSync(1);

                                                                    if(localActivityId != 0)
                                                                        Database.updateActivities(new Activity[]{activity}, 0);
                                                                    else
                                                                        Database.addActivities(new Activity[]{activity}, 0);

                                                                    // The task's comment count is refreshed before the
                                                                    // comment row itself is written.
                                                                    Database.updateCommentsCount(localTaskId);
                                                                    Database.updateTaskComments(new TaskComments[]{comment});

                                                                }catch ( Exception e){
                                                                    e.printStackTrace();
                                                                }

                                                                CommonHelper.logAnalytics(context, "Tasks/Comment", user_id);

                                                            }else if(endPoint.equals("api/chat/create")){
                                                                JSONObject messageData;
                                                                Log.d(TAG + ":REPLY", "api/chat/create");
                                                                Log.d(TAG + ":REPLY", gson.toJson(resposne));
                                                                messageData = resposne.getJSONObject("data");
                                                                try{
                                                                    ContentValues contentValues = new ContentValues();
                                                                    // The local chat row, keyed by the item's source id,
                                                                    // receives the server chat id, sync 1 and the server
                                                                    // time in createdOnLive.
                                                                    contentValues.put("id", messageData.getInt("chatId"));
                                                                    contentValues.put("sync", 1);
                                                                    contentValues.put("createdOnLive", messageData.getLong("time"));
                                                                    int localChatId = queue[0].getSourceId();
                                                                    Log.d("ProcessQueue", "Local Chat Id => " + localChatId);
                                                                    Database.exeUpdateQuery("chats", contentValues, "localId = " + localChatId);
                                                                    mainConversation.updateChatStatus(localChatId, 1, messageData.getInt("chatId"));

                                                                    CommonHelper.logAnalytics(context, "Chat/Create", user_id);

                                                                }catch (Exception e){
                                                                }
                                                            }else if(endPoint.equals("api/threads/leave")){
                                                                // Leaving a thread is written like a sent chat
                                                                // message, but the server time goes into createdOn
                                                                // instead of createdOnLive.
                                                                JSONObject messageData;
                                                                messageData = resposne.getJSONObject("data");
                                                                try{
                                                                    ContentValues contentValues = new ContentValues();
                                                                    contentValues.put("id", messageData.getInt("chatId"));
                                                                    contentValues.put("sync", 1);
                                                                    contentValues.put("createdOn", messageData.getLong("time"));
                                                                    int localChatId = queue[0].getSourceId();
                                                                    Log.d("ProcessQueue", "Local Chat Id => " + localChatId);
                                                                    Database.exeUpdateQuery("chats", contentValues, "localId = " + localChatId);
                                                                    mainConversation.updateChatStatus(localChatId, 1, messageData.getInt("chatId"));
                                                                }catch (Exception e){
                                                                }
                                                            }else if(endPoint.equals("api/tasks/complete")){
                                                                CommonHelper.logAnalytics(context, "Tasks/Complete", user_id);
                                                                // A completed task is updated by its server id,
                                                                // taken from the reply, not by local id. The open
                                                                // checklist view is redrawn only when the
                                                                // conversation screen is active.
                                                                JSONObject data = resposne.getJSONObject("z");
                                                                JSONObject taskData = data.getJSONObject("d");
                                                                int taskId = Integer.parseInt(taskData.getString("id"));
                                                                ContentValues contentValues = new ContentValues();
                                                                contentValues.put("isClosed", 1);
                                                                contentValues.put("closedBy", Integer.parseInt(taskData.getString("closedBy")));
                                                                contentValues.put("closedBy", Integer.parseInt(taskData.getString("closedBy")));
                                                                contentValues.put("closedByName", taskData.getString("closedByName"));
                                                                contentValues.put("closedOn", taskData.getLong("closedOn"));
                                                                // taskId is the live id from the response.
                                                                Database.exeUpdateQuery("tasks", contentValues, "id = " + taskId);
                                                                if(mainConversation != null && mainConversation.isConversationViewActive()){
                                                                    mainConversation.updateChecklistView();
                                                                }
                                                            }
                                                            else if(endPoint.equals("api/tasks/reopen")){
                                                                // Reopening clears all closing fields on the task
                                                                // row found by server id, the reverse of the
                                                                // complete branch above.
                                                                JSONObject data = resposne.getJSONObject("z");
                                                                JSONObject taskData = data.getJSONObject("d");
                                                                int taskId = Integer.parseInt(taskData.getString("id"));
                                                                ContentValues contentValues = new ContentValues();
                                                                contentValues.put("isClosed", 0);
                                                                contentValues.put("closedBy", 0);
                                                                contentValues.put("closedByName", "");
                                                                contentValues.put("closedOn", 0);
                                                                Database.exeUpdateQuery("tasks", contentValues, "id = " + taskId);
                                                                if(mainConversation != null && mainConversation.isConversationViewActive()){
                                                                    mainConversation.updateChecklistView();
                                                                }
                                                            }
                                                            else if(endPoint.equals("api/tasks/archive")){
                                                                // The remaining success branches only record an
                                                                // analytics event; their local changes were written
                                                                // when the items were queued, so they need no
                                                                // further work here.
                                                                CommonHelper.logAnalytics(context, "Tasks/Archive", user_id);
                                                            }
                                                            else if(endPoint.equals("api/tasks/move")){
                                                                CommonHelper.logAnalytics(context, "Tasks/Move", user_id);
                                                            }
                                                            else if(endPoint.equals("api/lists/reorder")){
                                                                CommonHelper.logAnalytics(context, "Lists/Reorder", user_id);
                                                            }
                                                            else if(endPoint.equals("api/lists/update")){
                                                                CommonHelper.logAnalytics(context, "Lists/Update", user_id);
                                                            }
                                                            else if(endPoint.equals("api/tasks/removeAttachment")){
                                                                CommonHelper.logAnalytics(context, "Tasks/Removeattachment", user_id);
                                                            }
                                                            else if(endPoint.equals("api/tasks/removeUsers")){
                                                                CommonHelper.logAnalytics(context, "Tasks/Removeusers", user_id);
                                                            }
                                                            else if(endPoint.equals("api/lists/archive")){
                                                                CommonHelper.logAnalytics(context, "Lists/Archive", user_id);
                                                            }
                                                        }
                                                        else{
                                                            // A reply without "code" throws and falls into the
                                                            // catch below. The item is still deleted after it.
                                                            if(resposne.getString("code").equals("0142")){

                                                                // For code "0142", the local row made for a create
                                                                // call is removed: list, task, chat or comment,
                                                                // found by the item's source id. Other endpoints
                                                                // with this code get no local cleanup.
                                                                if(endPoint.equals("api/lists/create")){
                                                                    Database.deleteQuery("lists", "localid=" + queue[0].getSourceId());
                                                                }else if(endPoint.equals("api/tasks/create")){
                                                                    Database.deleteQuery("tasks", "localid=" + queue[0].getSourceId());
                                                                }
                                                                else if(endPoint.equals("api/chat/create")){
                                                                    Database.deleteQuery("chats", "localId=" + queue[0].getSourceId());
                                                                }
                                                                else if(endPoint.equals("api/tasks/comment")){
                                                                    Database.deleteQuery("taskComments", "localId=" + queue[0].getSourceId());
                                                                }

                                                            }

                                                             else if(resposne.getString("code").equals("0130")){
                                                                // For code "0130", the thread is blocked locally,
                                                                // and in the open conversation if it is showing that
                                                                // thread. Items with threadId 0 are skipped.
                                                                int threadId = queue[0].getThreadId();
                                                                if(threadId != 0){
                                                                    Database.blockThisThread(threadId);
                                                                    if(mainConversation.isConversationViewActive() && mainConversation.getThreadId() == threadId){
                                                                        mainConversation.blockThisThread();
                                                                    }
                                                                }
                                                            }else if(resposne.getString("code").equals("0002")){
                                                                 // Code "0002" asks the home screen to log the user
                                                                 // out, but only when that screen exists.
                                                                 if(home != null)
                                                                    home.triggerLogout();
                                                            }
                                                        }
                                                    }catch(Exception e){
                                                        // Parsing or database errors in the reply handling
                                                        // are logged only. Control still reaches the
                                                        // deletion below.
                                                        e.printStackTrace();

                                                        Log.d(TAG, "ERRRRRROROROROOROR");
                                                    }
                                                    // Every reply, success or not, removes the item;
                                                    // only onFailure above leaves it queued. The restart
                                                    // then posts the next pass after a second.
                                                    deleteQueueData(queue[0].getId());
                                                    startProcessQueue();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        // Schedules this Runnable again, so one pass continues
                                        // from here.
                                        handler.postDelayed(this, interval);
                                        e.printStackTrace();
                                    }
                                    catch (IOException e) {
                                        // The item is not removed on either of these build
                                        // failures, so the same head item is rebuilt and sent on
                                        // that later pass.
                                        handler.postDelayed(this, interval);
                                        e.printStackTrace();
                                    }
                                }
                            }else{

                                // When the queue is empty, the same Runnable simply polls again
                                // after interval.
                                handler.postDelayed(this, interval);
                            }
                        }else{
                            Log.d(TAG,"Queue Processing (CONNECTIVITY ERROR) " + count);
                            handler.postDelayed(this, interval);

                        }
                    }catch (Exception e){
                        // Catches failures from the pass itself, for example a stored param
                        // missing "lid" for tasks/create. The head item is dropped, and the next
                        // pass waits 2000 ms.
                        Log.e(TAG, "Process Queue error");
                        e.printStackTrace();
                        try{
                            // queueItems is still null when the failure happened before or inside
                            // getQueueItems. The resulting exception is swallowed, so nothing is
                            // deleted in that case.
                            deleteQueueData(queueItems[0].getId());
                        }catch (Exception eq){}
                        Log.d(TAG,"Queue Processing " + count);
                        handler.postDelayed(this, 2000);

                    }
                }else{
                    Log.d(TAG,"****** Processing Paused");
                    // A paused loop keeps its Runnable alive and checks the flag again every 2000
                    // ms.
                    handler.postDelayed(this, 2000);
                }

            }
        };
        // Clears a pause. Because every completion callback re-enters this method, a pause set
        // while a request is in flight is lifted when that request finishes.
        processFlag = true;
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Merges the thread summary from a reply into the local threads row with the matching server
     * id. Any exception, such as a missing key, is swallowed before the write, so the row is then
     * left unchanged.
     */
    private void updateThreadData(JSONObject threadData, String user_id) {
        try{
            Database.initiate(context);
            ContentValues contentValues = new ContentValues();
            String name = "";
            // Group threads use the shared name. One-to-one threads prefer a per-user key: with
            // user_id "57", "name57" is used when present, otherwise plain "name". The same rule
            // picks the picture below.
            if(threadData.getString("isGroup").equals("1")){
                name = threadData.getString("name");
            }else{
                if(threadData.has("name" + user_id)){
                    name = threadData.getString("name" + user_id);
                }else{
                    name = threadData.getString("name");
                }
            }
            contentValues.put("name", name);
            String picture = "";
            if(threadData.getString("isGroup").equals("1")){
                picture = threadData.getString("picture");
            }else{
                if(threadData.has("picture" + user_id))
                    picture = threadData.getString("picture" + user_id);
                else
                    picture = threadData.getString("picture");
            }
            contentValues.put("picture", picture);
            // A blank or whitespace-only message is not written, so the row keeps its previous
            // message text.
            if(!threadData.getString("message").trim().equals("")){
                contentValues.put("message", threadData.getString("message"));
            }

            contentValues.put("total", threadData.getInt("total"));
            contentValues.put("time", threadData.getLong("time"));
            contentValues.put("completed", threadData.getInt("completed"));
            contentValues.put("archived", threadData.getInt("archived"));
            String isGroup = "";
            // The isGroup column holds "1" for groups. For other threads it holds the per-user
            // number key when present, such as "number57", or else the raw isGroup value.
            // Non-group names are then replaced by Database.getUserName given that value.
            if(threadData.getString("isGroup").equals("1")){
                isGroup = threadData.getString("isGroup");
            }else if(threadData.has("number" + user_id)){
                isGroup = threadData.getString("number" + user_id);
                contentValues.put("name", Database.getUserName(name, isGroup, 0));
            }else{
                isGroup = threadData.getString("isGroup");
                contentValues.put("name", Database.getUserName(name, isGroup, 0));
            }

            contentValues.put("isGroup", isGroup);
            // Resets lastDataUpdateTime to 0 and marks the row synced on every merge.
            contentValues.put("lastDataUpdateTime", 0);
            contentValues.put("sync", 1);
            Log.d("ADDTHREADS", "FROM 2");
            // tid arrives as a string and is parsed into the numeric id used in the WHERE clause.
            Database.exeUpdateQuery("threads", contentValues, "id = " + Integer.parseInt(threadData.getString("tid")));
        }catch (Exception e){

        }


    }

    /**
     * Deletes one queue row by id and, when the settings screen exists, refreshes its sync-queue
     * display. Errors from that refresh are ignored, so they cannot stop the loop.
     */
    private void deleteQueueData(int id){
        Database.initiate(context);
        Database.deleteQueueData(id);
        Settings settings = ((AppClass)context.getApplicationContext()).settings;
        if(settings != null){
            try{
                settings.updateSyncQueueValueFromQueue();
            }catch (Exception e){

            }

        }
    }

    /**
     * Pausing does not remove posted Runnables. Every pass instead idles and reposts itself, and a
     * request already sent still runs its callback.
     */
    public static void stopProcessQueue(){
        processFlag = false;
    }

    /**
     * Sets only the flag. A Runnable that is still posting keeps checking it and picks the work
     * back up on its next pass.
     */
    public static void resumeProcessQueue(){
        processFlag = true;
    }

    /**
     * Reports only whether any instance has been constructed; pausing leaves the value true.
     */
    public static boolean isProcessQueueRunning(){
        return isStarted;
    }

}
