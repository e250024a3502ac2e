/*
 * Drains file-upload rows from the local queue table one row per tick. A Handler-posted Runnable
 * checks connectivity and reads a row. For a row flagged as a file upload it first asks
 * api/uploads whether a file with the same md5 exists, and uploads the local file only when the
 * server does not report one. The result is written into the local table chosen by the row's
 * callbackUrl: thread picture, task attachment, chat attachment or task comment. While a request
 * is in flight the Runnable does not repost itself; the OkHttp callback calls startProcessQueue,
 * which starts a fresh Runnable. The static processFlag pauses or resumes every tick.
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
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.ui.CompletedTasks;
import com.melsalin.zala.ui.Conversation;
import com.melsalin.zala.ui.Home;
import com.melsalin.zala.ui.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the Handler, preferences and helpers the queue loop uses. The no-argument Handler binds to
 * the Looper of the thread that constructs the instance, so construction has to happen on a thread
 * with a Looper, and every tick of the loop runs on that thread. The OkHttp callbacks below run on
 * OkHttp's own threads and return to the Handler's thread only by calling startProcessQueue.
 */
public class ProcessFilesQueue
{
    private static final String TAG = ProcessFilesQueue.class.getSimpleName();
    /**
     * Delay in milliseconds before the next tick when the device is offline or the queue returned
     * an empty array. The 1 ms and 2000 ms delays used elsewhere are literals and do not follow
     * this field, so changing it leaves them untouched.
     */
    private int interval = 1000;
    /**
     * Shared by every Runnable that startProcessQueue creates. Each restart posts a new Runnable
     * here instead of reposting the old one, and the old one simply returns without being posted
     * again. Two chains posting to this Handler at once would both fetch and process the same
     * queue.
     */
    final Handler handler = new Handler();
    /**
     * Counts ticks of every Runnable of this instance and is used only in log lines. It also grows
     * on offline ticks, so it does not equal the number of rows processed.
     */
    private int count = 0;
    /**
     * Builds the duplicate-check request (formSubmit) and the upload request (fileUpload); both
     * return an OkHttp Call that is enqueued, never executed synchronously.
     */
    ZDBHelper dbHelper;
    private Context context;
    /**
     * Static, so it is shared by all instances. Every constructor call sets it to true and nothing
     * here clears it. isProcessQueueRunning therefore reports that an instance has been built in
     * this process, not that a tick is currently pending.
     */
    private static boolean isStarted;
    /**
     * Checked at the top of every tick; while it reports no network, no database work happens and
     * the tick repeats after interval milliseconds.
     */
    private NetworkConnectivity networkConnectivity;
    /**
     * Static pause switch read at the top of each tick and shared by all instances. It is set by
     * stopProcessQueue and resumeProcessQueue, and also set back to true by every
     * startProcessQueue call.
     */
    private static boolean processFlag = true;
    /**
     * Name of the preferences file that holds "UID" and "TOKEN". It is opened with mode 0, which
     * is Context.MODE_PRIVATE.
     */
    private static final String PREF_NAME = "USER_PREFERENCES";

    /**
     * Read for the user id used in analytics and in per-user thread keys, and for the token
     * spliced into file links in place of a "/web/" segment.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Only sets up collaborators and marks isStarted; nothing is scheduled until startProcessQueue
     * is called, and the Handler field is created on the calling thread as part of construction.
     */
    public ProcessFilesQueue(Context context)
    {
        this.context = context;
        networkConnectivity = new NetworkConnectivity(context);
        dbHelper = new ZDBHelper();
        isStarted = true;
        // Mode 0 opens the preferences privately; the same instance is read on the Handler thread
        // and inside OkHttp callbacks.
        sharedPreferences = context.getSharedPreferences(PREF_NAME , 0);
        editor = sharedPreferences.edit();
    }

    /**
     * Builds a new Runnable and posts it after one second. This method both starts the loop and is
     * called by every path that finishes a row, including paths inside OkHttp callbacks, so each
     * call begins a new chain of ticks. A path that both reposts the current Runnable and calls
     * this method would leave two chains running; each path below does one or the other, not both.
     */
    public void startProcessQueue()
    {
        // One Gson per chain, captured by both nested OkHttp callbacks. It reads the row's params
        // and serializes JSONObjects and ContentValues into stored columns and logs.
        final Gson gson = new Gson();

        final Runnable queueRunnable = new Runnable()
        {
            // Holds the rows fetched on this tick. The callbacks read queues[0] after run() has
            // returned. A Runnable with a request in flight is not reposted, so no later tick of
            // this same Runnable overwrites the field while its callbacks wait.
            Queue[] queues;

            @Override
            public void run()
            {
                // When paused, the tick skips all work and reposts itself every two seconds (see
                // the final else). This keeps the chain alive, so resuming needs only the flag,
                // not a new start.
                if(processFlag)
                {
                    try
                    {
                        // Cleared first so that an error raised before the fetch reaches the outer
                        // catch with queues null. That catch then hits a NullPointerException,
                        // which it swallows, instead of deleting the row an earlier tick of this
                        // Runnable fetched.
                        queues = null;
                        // Incremented on every active tick, before the connectivity check.
                        count++;
                        // check if network connectivity exists or not
                        if (!networkConnectivity.isNetworkAvailable())
                        {
                            // Offline: this same Runnable retries after interval milliseconds
                            // without opening the database or touching the queue.
                            handler.postDelayed(this, interval);
                            return;
                        }

                        // The database is initialised on every tick before the read. The callbacks
                        // and deleteQueueData call initiate again before their own database work,
                        // because they run later and, for the callbacks, on OkHttp threads.
                        Database.initiate(context);
                        // Only queues[0] is processed on a tick; any further rows in the returned
                        // array are ignored and left for later ticks.
                        queues = Database.getQueueItems(1, 1);
                        if (queues != null)
                        {
                            if (queues.length > 0)
                            {
                                // Defaults to "0" when no user id is stored. The value is passed
                                // to analytics calls and to updateThreadData, where it suffixes
                                // key names, so with the default it looks for keys such as
                                // "name0".
                                String userId = sharedPreferences.getString("UID" , "0");
                                Log.d(TAG, "Queue Processing " + count);
                                // Screens registered on the application object, any of which can
                                // be null. Only home (for logout) and the conversation screen (for
                                // chat status and thread blocking) are used below, and both are
                                // null-checked before each use.
                                Home homeOldActivity = ((AppClass) context.getApplicationContext()).home;
                                CompletedTasks completedTasks = ((AppClass) context.getApplicationContext()).completedTasks;
                                Settings settings = ((AppClass) context.getApplicationContext()).settings;
                                // Captured by the callbacks when this tick runs, so a conversation
                                // screen registered later is not seen by this row's callbacks.
                                Conversation newConversationActivity = ((AppClass) context.getApplicationContext()).mainConversation;

                                // only file upload items are handled here
                                if (queues[0].getIsFileUpload() == 1)
                                {
                                    // Endpoint of the real upload, used only when the duplicate
                                    // check does not report the file. The check itself always goes
                                    // to the fixed api/uploads path.
                                    final String endPoint = queues[0].getEndpoint();
                                    Log.d(TAG, queues[0].getParams());
                                    // The params column holds Gson's serialization of a
                                    // JSONObject, the same form written for the thread-picture row
                                    // further down. It is read back with Gson rather than new
                                    // JSONObject(String), so rows written any other way would not
                                    // parse the same.
                                    final JSONObject params = gson.fromJson(queues[0].getParams() , JSONObject.class);
                                    // A one-element array, so the anonymous callback can set it.
                                    // It becomes true only when the duplicate check answers with
                                    // status success.
                                    final boolean[] filePresent = {false};

                                    try
                                    {
                                        // getString throws JSONException when localFilePath is
                                        // absent. That lands in the JSONException catch below,
                                        // which keeps the row and counts a failure instead of
                                        // deleting it.
                                        Log.d(TAG , "!!!!!!!!!  " + params.getString("localFilePath"));
                                        final File file = new File(params.getString("localFilePath"));
                                        // Both a missing path and a path that is not a regular
                                        // file lead to the row being deleted with no request,
                                        // because there is nothing that could be sent.
                                        if(file.exists())
                                        {
                                            if(file.isFile())
                                            {
                                                // Request fields for the upload itself. It is filled
                                                // here and again in the check callback, where put
                                                // replaces any existing key, so repeated keys end
                                                // with the later value.
                                                final JSONObject jsonObj = new JSONObject();
                                                // String.matches tests the whole string as a regex,
                                                // so only exact "tasks", "threads", "chat" or
                                                // "taskComments" values continue from here.
                                                if(!params.has("callbackUrl"))
                                                {
                                                    deleteQueueData(queues[0].getId());
                                                    // startProcessQueue posts a new Runnable after one
                                                    // second, and return leaves this one without
                                                    // reposting, so exactly one chain continues.
                                                    startProcessQueue();
                                                    return;
                                                }
                                                if(!params.getString("callbackUrl").matches("tasks"))
                                                    if(!params.getString("callbackUrl").matches("threads"))
                                                        if(!params.getString("callbackUrl").matches("chat"))
                                                            if(!params.getString("callbackUrl").matches("taskComments"))
                                                            {
                                                                // Any other callbackUrl is deleted the same way; an
                                                                // upload for it would store nothing locally.
                                                                deleteQueueData(queues[0].getId());
                                                                startProcessQueue();
                                                                return;
                                                            }

                                                // The local task id is mapped to the server id
                                                // through Database.getLiveTaskId. When the mapping
                                                // returns 0, taskId is left out of the request
                                                // rather than sent as 0.
                                                if(params.has("taskId"))
                                                {
                                                    int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                                    if (taskId != 0)
                                                        jsonObj.put("taskId", taskId);
                                                }
                                                // tid, isChat and isComment are copied as integers;
                                                // getInt accepts numeric strings, and a non-numeric
                                                // value throws JSONException into the catch below.
                                                if(params.has("tid"))
                                                    jsonObj.put("tid", params.getInt("tid"));
                                                if(params.has("isChat"))
                                                    jsonObj.put("isChat", params.getInt("isChat"));
                                                if(params.has("isComment"))
                                                    jsonObj.put("isComment", params.getInt("isComment"));

                                                queues[0].getChunkCount();
                                                // A row missing md5, extension or size cannot be
                                                // checked for duplicates, so it is deleted and the
                                                // loop restarted. After this check the three nested
                                                // has() tests below always pass.
                                                if(!params.has("md5") || !params.has("extension") || !params.has("size"))
                                                {
                                                    deleteQueueData(queues[0].getId());
                                                    startProcessQueue();
                                                    return;
                                                }
                                                if(params.has("md5"))
                                                {
                                                    if(params.has("extension"))
                                                    {
                                                        if(params.has("size"))
                                                        {
                                                            // Body for the duplicate check: md5, extension and
                                                            // size, plus the same context fields the upload
                                                            // carries. The file itself is not attached to this
                                                            // request.
                                                            JSONObject jsonObject = new JSONObject();
                                                            // get copies the values as they were stored, whether
                                                            // string or number, instead of converting them.
                                                            jsonObject.put("md5", params.get("md5"));
                                                            jsonObject.put("extension", params.get("extension"));
                                                            jsonObject.put("size", params.get("size"));
                                                            if(params.has("taskId"))
                                                            {
                                                                // The taskId mapping is repeated for this body with
                                                                // the same rule: a result of 0 means the key is
                                                                // omitted.
                                                                int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                                                if (taskId != 0)
                                                                    jsonObject.put("taskId", taskId);
                                                            }
                                                            if(params.has("tid"))
                                                                jsonObject.put("tid", params.getInt("tid"));
                                                            if(params.has("isComment"))
                                                                jsonObject.put("isComment", params.getInt("isComment"));
                                                            // isProfile is sent only when its value is 1; any
                                                            // other value, including 0, is left out.
                                                            if(params.has("isProfile"))
                                                            {
                                                                if (params.getInt("isProfile") == 1)
                                                                {
                                                                    jsonObject.put("isProfile", 1);
                                                                }
                                                            }
                                                            if(params.has("isChat"))
                                                                jsonObject.put("isChat", params.getInt("isChat"));
                                                            // isVoice is passed through as an integer when
                                                            // present, like isChat above.
                                                            if(params.has("isVoice"))
                                                                jsonObject.put("isVoice", params.getInt("isVoice"));
                                                            // replyTo 0 means no reply and is skipped. Otherwise
                                                            // the local chat id is mapped to the live id with
                                                            // Database.getLiveChatId, and that result is sent
                                                            // even when it is 0.
                                                            if(params.has("replyTo"))
                                                            {
                                                                if(params.getInt("replyTo") != 0)
                                                                {
                                                                    int replyId = Database.getLiveChatId(params.getInt("replyTo"));
                                                                    jsonObject.put("replyTo", replyId);
                                                                }
                                                            }
                                                            // z is set to 1 on both the check body and the
                                                            // upload body.
                                                            jsonObject.put("z", 1);
                                                            // enqueue runs the request asynchronously, so run()
                                                            // returns right after this and the callbacks are the
                                                            // only place the loop continues for this row.
                                                            Call call = dbHelper.formSubmit(context , "api/uploads", jsonObject);
                                                            call.enqueue(new Callback()
                                                            {
                                                                // Network failure of the duplicate check. It runs on
                                                                // an OkHttp thread. The row is kept with failedCount
                                                                // raised by one and the loop restarts, so the same
                                                                // row can be fetched again on a later tick.
                                                                @Override
                                                                public void onFailure(Call call, IOException e)
                                                                {
                                                                    Log.d(TAG,"ERRRRRORR");
                                                                    e.printStackTrace();
                                                                    call.cancel();
                                                                    // failedCount is read and then written back plus
                                                                    // one, for example 2 becomes 3. The update targets
                                                                    // the row by its id.
                                                                    int noOfFailures = Database.getQueueFailedCount(queues[0].getId());
                                                                    ContentValues cv = new ContentValues();
                                                                    cv.put("failedCount", noOfFailures + 1);
                                                                    Database.exeUpdateQuery("queue", cv, " id = " + queues[0].getId());
                                                                    startProcessQueue();
                                                                }

                                                                @Override
                                                                public void onResponse(Call call, Response response) throws IOException
                                                                {
                                                                    // The whole body is read into a string before
                                                                    // parsing. A body that is not JSON, or that lacks
                                                                    // status, throws into the catch at the end of this
                                                                    // callback, which deletes the row and restarts the
                                                                    // loop.
                                                                    String jsonData = response.body().string();
                                                                    response.body().close();
                                                                    Log.d(TAG, "Uploads Check Response");
                                                                    Log.d(TAG, jsonData);
                                                                    JSONObject Jobject;
                                                                    try
                                                                    {
                                                                        Jobject = new JSONObject(jsonData);
                                                                        // Only status "success" marks the file as already
                                                                        // stored on the server. String.matches requires the
                                                                        // whole value to equal success, so "Success" or
                                                                        // "success " lead to a real upload.
                                                                        if(Jobject.getString("status").matches("success"))
                                                                        {
                                                                            filePresent[0] = true;
                                                                        }
                                                                        // No stored copy: the upload request is completed
                                                                        // and sent together with the file.
                                                                        if(!filePresent[0])
                                                                        {
                                                                            // taskId is mapped again from the local id at the
                                                                            // moment of the response, with the same rule that 0
                                                                            // omits the key.
                                                                            if(params.has("taskId"))
                                                                            {
                                                                                int taskId = Database.getLiveTaskId(params.getInt("taskId"));
                                                                                if (taskId != 0)
                                                                                    jsonObj.put("taskId", taskId);
                                                                            }
                                                                            if(params.has("tid"))
                                                                                jsonObj.put("tid", params.getInt("tid"));
                                                                            if(params.has("isComment"))
                                                                                jsonObj.put("isComment", params.getInt("isComment"));
                                                                            // These keys mirror the duplicate-check body.
                                                                            // taskId, tid and isComment were already put before
                                                                            // the check, and put replaces them with freshly read
                                                                            // values.
                                                                            if(params.has("isProfile"))
                                                                            {
                                                                                if (params.getInt("isProfile") == 1)
                                                                                {
                                                                                    jsonObj.put("isProfile", 1);
                                                                                }
                                                                            }
                                                                            if(params.has("isChat"))
                                                                                jsonObj.put("isChat", params.getInt("isChat"));
                                                                            if(params.has("isVoice"))
                                                                                jsonObj.put("isVoice", params.getInt("isVoice"));
                                                                            // The replyTo mapping is repeated for the upload
                                                                            // body; a zero replyTo is skipped and any other
                                                                            // value is sent as the mapped live chat id.
                                                                            if(params.has("replyTo"))
                                                                            {
                                                                                if(params.getInt("replyTo") != 0)
                                                                                {
                                                                                    int replyId = Database.getLiveChatId(params.getInt("replyTo"));
                                                                                    jsonObj.put("replyTo", replyId);
                                                                                }
                                                                            }

                                                                            jsonObj.put("z",1);
                                                                            // tempId joins the row's created value and its id
                                                                            // with a dash; for example, created 500 and id 7
                                                                            // give "500-7".
                                                                            jsonObj.put("tempId", queues[0].getCreated() + "-" + queues[0].getId());

                                                                            Log.d(TAG, "REQUEST FROM FILES QUEUE");
                                                                            // Logs the request body in Gson's serialized form,
                                                                            // the same form used for stored params.
                                                                            Log.d(TAG, gson.toJson(jsonObj));
                                                                            // The upload goes to the row's own endpoint with the
                                                                            // file attached. Its callbacks, not this one,
                                                                            // restart the loop; this callback ends right after
                                                                            // enqueuing.
                                                                            Call c = dbHelper.fileUpload(context, endPoint, jsonObj, file);
                                                                            c.enqueue(new Callback()
                                                                            {
                                                                                // Upload failure is handled like a check failure:
                                                                                // the row stays, failedCount goes up by one and the
                                                                                // loop restarts, so the next attempt repeats both
                                                                                // the duplicate check and the upload.
                                                                                @Override
                                                                                public void onFailure(Call call, IOException e)
                                                                                {
                                                                                    Log.d(TAG,"ERRRRRORR");
                                                                                    e.printStackTrace();
                                                                                    call.cancel();
                                                                                    int noOfFailures = Database.getQueueFailedCount(queues[0].getId());
                                                                                    ContentValues cv = new ContentValues();
                                                                                    cv.put("failedCount", noOfFailures + 1);
                                                                                    Database.exeUpdateQuery("queue", cv, " id = " + queues[0].getId());
                                                                                    startProcessQueue();
                                                                                }

                                                                                // Runs on an OkHttp thread. After the try, the row
                                                                                // is deleted and the loop restarted whatever the
                                                                                // status. Only JSONException is caught inside, so a
                                                                                // failed or rejected upload is not retried.
                                                                                @Override
                                                                                public void onResponse(Call call, Response response) throws IOException
                                                                                {
                                                                                    // The body is read fully into a string and then
                                                                                    // parsed; every branch below works from this parsed
                                                                                    // object.
                                                                                    String jsonData = response.body().string();
                                                                                    response.body().close();
                                                                                    Log.d(TAG, "File Upload OnResponse");
                                                                                    Log.d(TAG, jsonData);
                                                                                    JSONObject Jobject = null;
                                                                                    try
                                                                                    {
                                                                                        Jobject = new JSONObject(jsonData);
                                                                                        // On success, data holds the stored file's details.
                                                                                        // fullPath defaults to an empty path when absent,
                                                                                        // and that empty path is what the threads branch
                                                                                        // would then store.
                                                                                        if (Jobject.getString("status").matches("success"))
                                                                                        {
                                                                                            JSONObject jObject = Jobject.getJSONObject("data");
                                                                                            String path = "";
                                                                                            if (jObject.has("fullPath")) {
                                                                                                path = jObject.getString("fullPath");
                                                                                            }
                                                                                            Log.d(TAG, path);

                                                                                            // The row is removed before any local write, so a
                                                                                            // parsing error in a branch below cannot make the
                                                                                            // same upload run again. The delete after the catch
                                                                                            // repeats this for the success path.
                                                                                            Database.initiate(context);
                                                                                            deleteQueueData(queues[0].getId());

                                                                                            // callbackUrl picks which local table receives the
                                                                                            // result; only the four values allowed before the
                                                                                            // check can reach here.
                                                                                            if (params.has("callbackUrl"))
                                                                                            {
                                                                                                Log.d(TAG, "STEP 1");
                                                                                                // Thread picture: the local thread whose id is the
                                                                                                // row's sourceId gets the new path, and a follow-up
                                                                                                // queue row is added to post that path to
                                                                                                // api/threads/updatePicture.
                                                                                                if (params.get("callbackUrl").toString().matches("threads"))
                                                                                                {
                                                                                                    Log.d(TAG, "STEP 2");

                                                                                                    Database.updateThreadPicture(queues[0].getSourceId(), path);
                                                                                                    // The thread id is read from the field before the
                                                                                                    // local array declared next takes over the name
                                                                                                    // queues.
                                                                                                    int tid = queues[0].getSourceId();
                                                                                                    Log.d(TAG, "STEP 3 " + tid);
                                                                                                    // This local array shadows the Runnable's queues
                                                                                                    // field only inside this block. queues[0] after the
                                                                                                    // block again means the row being processed.
                                                                                                    Queue[] queues = new Queue[1];
                                                                                                    JSONObject postDataObject = new JSONObject();
                                                                                                    try
                                                                                                    {
                                                                                                        // JSON errors while filling this body are only
                                                                                                        // printed; the new row is still added with whatever
                                                                                                        // was put.
                                                                                                        postDataObject.put("picture", path);
                                                                                                        postDataObject.put("tid", tid);
                                                                                                    }
                                                                                                    catch (JSONException jsonException)
                                                                                                    {
                                                                                                        jsonException.printStackTrace();
                                                                                                    }
                                                                                                    final Gson gson = new Gson();
                                                                                                    // Serialized with Gson in the same form the params
                                                                                                    // column is read with at the start of each tick.
                                                                                                    String jsonparams = gson.toJson(postDataObject, JSONObject.class);
                                                                                                    // The new row gets sourceId and threadId both set to
                                                                                                    // the thread id, method POST and source
                                                                                                    // threadPictureUpdate; no isFileUpload value is set
                                                                                                    // here.
                                                                                                    Queue queue = new Queue();
                                                                                                    queue.setSourceId(tid);
                                                                                                    queue.setSource("threadPictureUpdate");
                                                                                                    queue.setMethod("POST");
                                                                                                    queue.setEndpoint("api/threads/updatePicture");
                                                                                                    queue.setParams(jsonparams);
                                                                                                    queue.setThreadId(tid);
                                                                                                    queues[0] = queue;
                                                                                                    // Added through the same queue table this loop
                                                                                                    // reads, so the picture post waits its turn behind
                                                                                                    // other rows.
                                                                                                    Database.addQueueItems(queues);

                                                                                                }
                                                                                                else if (params.getString("callbackUrl").matches("tasks"))
                                                                                                {
                                                                                                    // Task attachment: the server task id is mapped back
                                                                                                    // to a local id, links are rewritten with the stored
                                                                                                    // token, and the attachment row is saved as synced.
                                                                                                    Log.d(TAG, "TASK => STEP 2");
                                                                                                    Attachments attachments = new Attachments();
                                                                                                    // taskId arrives as a string in the response and is
                                                                                                    // parsed before getLocalTaskId maps it to the local
                                                                                                    // task.
                                                                                                    int taskId = Database.getLocalTaskId(Integer.parseInt(jObject.getString("taskId")));
                                                                                                    Log.d(TAG, params.getString("localFilePath"));
                                                                                                    String link = jObject.getString("fullPath");
                                                                                                    // Any "/web/" segment is replaced with "/" plus
                                                                                                    // TOKEN plus "/". For example, with TOKEN abc,
                                                                                                    // "files/web/a.png" becomes "files/abc/a.png".
                                                                                                    // String.replace changes every occurrence, and a
                                                                                                    // missing TOKEN gives "files//a.png".
                                                                                                    if (link.indexOf("/web/") != -1)
                                                                                                    {
                                                                                                        link = link.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/");
                                                                                                        // The rewritten link is written back into jObject,
                                                                                                        // so the attachmentData saved below carries it too.
                                                                                                        jObject.put("fullPath", link);
                                                                                                    }
                                                                                                    // Thumbnail and url keys get the same rewrite.
                                                                                                    // matches("") is true only for the empty string, so
                                                                                                    // absent or empty values are left alone.
                                                                                                    if (jObject.has("thumb") && !jObject.getString("thumb").matches(""))
                                                                                                    {
                                                                                                        String attThump = jObject.getString("thumb");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        jObject.put("thumb", myThump);
                                                                                                    }
                                                                                                    if (jObject.has("thumb_s") && !jObject.getString("thumb_s").matches(""))
                                                                                                    {
                                                                                                        String attThump = jObject.getString("thumb_s");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        jObject.put("thumb_s", myThump);
                                                                                                    }
                                                                                                    if(jObject.has("thumb_m") && !jObject.getString("thumb_m").matches(""))
                                                                                                    {
                                                                                                        String attThump = jObject.getString("thumb_m");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        jObject.put("thumb_m", myThump);
                                                                                                    }
                                                                                                    if (jObject.has("thumb_l") && !jObject.getString("thumb_l").matches(""))
                                                                                                    {
                                                                                                        String attThump = jObject.getString("thumb_l");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        jObject.put("thumb_l", myThump);
                                                                                                    }
                                                                                                    // url is rewritten last; keys not in this list stay
                                                                                                    // as the server returned them.
                                                                                                    if (jObject.has("url") && !jObject.getString("url").matches(""))
                                                                                                    {
                                                                                                        String attThump = jObject.getString("url");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        jObject.put("url", myThump);
                                                                                                    }
                                                                                                    // localId ties this record to the local attachment
                                                                                                    // that queued the upload (the row's sourceId), while
                                                                                                    // id is the server's attachment id.
                                                                                                    attachments.setLocalId(queues[0].getSourceId());
                                                                                                    attachments.setId(jObject.getInt("id"));
                                                                                                    // tid comes from the queued params, not from the
                                                                                                    // response.
                                                                                                    attachments.setTid(params.getInt("tid"));
                                                                                                    attachments.setLocalPath(params.getString("localFilePath"));
                                                                                                    attachments.setTaskId(taskId);
                                                                                                    // path gets the rewritten fullPath link from above.
                                                                                                    attachments.setPath(link);
                                                                                                    attachments.setName(jObject.getString("name"));
                                                                                                    // creator arrives as a string and is parsed; size,
                                                                                                    // isPhoto and time are read as numbers.
                                                                                                    attachments.setCreator(Integer.parseInt(jObject.getString("creator")));
                                                                                                    attachments.setExtension(jObject.getString("extension"));
                                                                                                    attachments.setUploadedBy(jObject.getString("uploadedBy"));
                                                                                                    attachments.setSize(jObject.getInt("size"));
                                                                                                    attachments.setIsPhoto(jObject.getInt("isPhoto"));
                                                                                                    attachments.setTime(jObject.getLong("time"));
                                                                                                    // attachmentData stores the response data after the
                                                                                                    // rewrites, serialized with Gson.
                                                                                                    attachments.setAttachmentData(gson.toJson(jObject));
                                                                                                    // sync 1, archived 0 and isUploading 0 mark the
                                                                                                    // upload as finished in the local record.
                                                                                                    attachments.setSync(1);
                                                                                                    attachments.setArchived(0);
                                                                                                    attachments.setIsUploading(0);
                                                                                                    Log.d(TAG, "Insert Data");
                                                                                                    Log.d(TAG, gson.toJson(attachments));
                                                                                                    // A one-element array is passed to
                                                                                                    // updateAttachments.
                                                                                                    Database.updateAttachments(new Attachments[]
                                                                                                            {
                                                                                                                    attachments
                                                                                                            });

                                                                                                    // Analytics: one Uploads event, then one event by
                                                                                                    // isPhoto. 1 is photo, 4 audio, 2 video, and
                                                                                                    // anything else document, so 3 counts as document.
                                                                                                    CommonHelper.logAnalytics(context ,"Uploads" , userId);
                                                                                                    if(jObject.getInt("isPhoto") == 1)
                                                                                                        CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Photo" , userId);
                                                                                                    else if(jObject.getInt("isPhoto") == 4)
                                                                                                        CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Audio" , userId);
                                                                                                    else if(jObject.getInt("isPhoto") == 2)
                                                                                                        CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Video" , userId);
                                                                                                    else
                                                                                                        CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Document" , userId);
                                                                                                }
                                                                                                else if (params.getString("callbackUrl").matches("chat"))
                                                                                                {
                                                                                                    // Chat upload: the response's top-level z object,
                                                                                                    // not data, carries the thread summary, which
                                                                                                    // updateThreadData writes before the attachment is
                                                                                                    // stored.
                                                                                                    JSONObject zObject = Jobject.getJSONObject("z");
                                                                                                    updateThreadData(zObject , userId);
                                                                                                    // Built from data like the task branch, but without
                                                                                                    // the token rewrite.
                                                                                                    Attachments attachments = new Attachments();
                                                                                                    Log.d(TAG, params.getString("localFilePath"));
                                                                                                    attachments.setLocalId(queues[0].getSourceId());
                                                                                                    attachments.setId(jObject.getInt("id"));
                                                                                                    attachments.setTid(params.getInt("tid"));
                                                                                                    attachments.setLocalPath(params.getString("localFilePath"));
                                                                                                    // Chat attachments carry taskId 0, and fullPath is
                                                                                                    // stored as returned.
                                                                                                    attachments.setTaskId(0);
                                                                                                    attachments.setPath(jObject.getString("fullPath"));
                                                                                                    attachments.setName(jObject.getString("name"));
                                                                                                    attachments.setCreator(Integer.parseInt(jObject.getString("creator")));
                                                                                                    attachments.setExtension(jObject.getString("extension"));
                                                                                                    attachments.setUploadedBy(jObject.getString("uploadedBy"));
                                                                                                    attachments.setSize(jObject.getInt("size"));
                                                                                                    attachments.setIsPhoto(jObject.getInt("isPhoto"));
                                                                                                    attachments.setTime(jObject.getLong("time"));
                                                                                                    attachments.setAttachmentData(gson.toJson(jObject));
                                                                                                    // Marked synced and not archived; isUploading is not
                                                                                                    // set in this branch.
                                                                                                    attachments.setSync(1);
                                                                                                    attachments.setArchived(0);
                                                                                                    Database.updateAttachments(new Attachments[]
                                                                                                            {
                                                                                                                    attachments
                                                                                                            });

                                                                                                    // Only when the queued params name the local chat
                                                                                                    // message (innerChatId) is that message row updated
                                                                                                    // with the server's chat data and analytics logged.
                                                                                                    if (params.has("innerChatId"))
                                                                                                    {
                                                                                                        // z.d holds the created chat message; each optional
                                                                                                        // key fills one column of the chats row.
                                                                                                        JSONObject dObject = zObject.getJSONObject("d");
                                                                                                        int innerChatId = params.getInt("innerChatId");
                                                                                                        int isImage = 0;
                                                                                                        String attachmentData = "";
                                                                                                        ContentValues cv = new ContentValues();
                                                                                                        if (dObject.has("chatId"))
                                                                                                            cv.put("id", Integer.parseInt(dObject.getString("chatId")));
                                                                                                        if (dObject.has("attachmentId"))
                                                                                                            cv.put("attachmentId", dObject.getInt("attachmentId"));
                                                                                                        if(dObject.has("creator"))
                                                                                                            cv.put("creator", Integer.parseInt(dObject.getString("creator")));
                                                                                                        if (dObject.has("name"))
                                                                                                            cv.put("creatorName", dObject.getString("name"));
                                                                                                        if (dObject.has("number"))
                                                                                                            cv.put("number", dObject.getString("number"));
                                                                                                        // time is required. A missing value throws
                                                                                                        // JSONException, which skips the rest of this branch
                                                                                                        // and goes to the catch, after the attachment has
                                                                                                        // already been saved.
                                                                                                        cv.put("createdOnLive", dObject.getLong("time"));
                                                                                                        if (dObject.has("attachment"))
                                                                                                        {
                                                                                                            JSONObject attObject = dObject.getJSONObject("attachment");
                                                                                                            // isImage takes the attachment type as an int;
                                                                                                            // getInt also accepts a numeric string.
                                                                                                            isImage = attObject.getInt("type");
                                                                                                            // The thumbnail and url links inside the attachment
                                                                                                            // get the same "/web/" to token rewrite as in the
                                                                                                            // task branch.
                                                                                                            if(attObject.has("thumb") && !attObject.getString("thumb").matches(""))
                                                                                                            {
                                                                                                                String attThump = attObject.getString("thumb");
                                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                                attObject.put("thumb", myThump);
                                                                                                            }
                                                                                                            if(attObject.has("thumb_s") && !attObject.getString("thumb_s").matches(""))
                                                                                                            {
                                                                                                                String attThump = attObject.getString("thumb_s");
                                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                                attObject.put("thumb_s", myThump);
                                                                                                            }
                                                                                                            if(attObject.has("thumb_m") && !attObject.getString("thumb_m").matches(""))
                                                                                                            {
                                                                                                                String attThump = attObject.getString("thumb_m");
                                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                                attObject.put("thumb_m", myThump);
                                                                                                            }
                                                                                                            if(attObject.has("thumb_l") && !attObject.getString("thumb_l").matches(""))
                                                                                                            {
                                                                                                                String attThump = attObject.getString("thumb_l");
                                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                                attObject.put("thumb_l", myThump);
                                                                                                            }
                                                                                                            if(attObject.has("url") && !attObject.getString("url").matches(""))
                                                                                                            {
                                                                                                                String attThump = attObject.getString("url");
                                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                                attObject.put("url", myThump);
                                                                                                            }
                                                                                                            // type and size are turned into strings before
                                                                                                            // storing, for example size 2048 becomes "2048", so
                                                                                                            // attachmentData holds them as text. Values that are
                                                                                                            // already strings are left alone.
                                                                                                            if(attObject.has("type") && attObject.get("type") instanceof Integer)
                                                                                                                attObject.put("type" , ""+attObject.getInt("type"));
                                                                                                            if(attObject.has("size") && attObject.get("size") instanceof Integer)
                                                                                                                attObject.put("size", "" + attObject.getInt("size"));
                                                                                                            // The attachment is stored in Gson's serialized form
                                                                                                            // after the rewrites.
                                                                                                            attachmentData = gson.toJson(attObject);
                                                                                                        }

                                                                                                        // isImage and attachmentData are always put, as 0
                                                                                                        // and "" when there is no attachment.
                                                                                                        cv.put("isImage", isImage);
                                                                                                        cv.put("attachmentData", attachmentData);
                                                                                                        if (dObject.has("replyTo"))
                                                                                                            cv.put("replyTo", dObject.getString("replyTo"));

                                                                                                        Log.d(TAG, "TTTTTTTTTTTTTTTTTTTTT");

                                                                                                        Log.d(TAG , gson.toJson(cv));

                                                                                                        // cv already holds createdOnLive, isImage and
                                                                                                        // attachmentData here, so this test always passes.
                                                                                                        if (cv.size() > 0)
                                                                                                        {
                                                                                                            // The message row is found by its local id, not by
                                                                                                            // the server id just written into it.
                                                                                                            Database.exeUpdateQuery("chats", cv, "localId = " + innerChatId);
                                                                                                        }

                                                                                                        // Wrapped separately, so a failure in the screen
                                                                                                        // update, or a missing chatId in parseInt, only
                                                                                                        // prints and does not skip the analytics below. It
                                                                                                        // passes 1 and the server chat id.
                                                                                                        try
                                                                                                        {
                                                                                                            if(newConversationActivity != null)
                                                                                                                newConversationActivity.updateChatStatus(innerChatId, 1, Integer.parseInt(dObject.getString("chatId")));
                                                                                                        }
                                                                                                        catch (Exception e)
                                                                                                        {
                                                                                                            e.printStackTrace();
                                                                                                        }
                                                                                                        // Chat analytics use the same isPhoto mapping as
                                                                                                        // tasks, under Chat/Create.
                                                                                                        CommonHelper.logAnalytics(context ,"Uploads" , userId);
                                                                                                        if(jObject.getInt("isPhoto") == 1)
                                                                                                            CommonHelper.logAnalytics(context ,"Chat/Create/Photo" , userId);
                                                                                                        else if(jObject.getInt("isPhoto") == 4)
                                                                                                            CommonHelper.logAnalytics(context ,"Chat/Create/Audio" , userId);
                                                                                                        else if(jObject.getInt("isPhoto") == 2)
                                                                                                            CommonHelper.logAnalytics(context ,"Chat/Create/Video" , userId);
                                                                                                        else
                                                                                                            CommonHelper.logAnalytics(context ,"Chat/Create/Document" , userId);
                                                                                                    }
                                                                                                }
                                                                                                else if (params.getString("callbackUrl").matches("taskComments"))
                                                                                                {
                                                                                                    // taskComments: data.d holds the created comment,
                                                                                                    // with nested creator and info objects. Any
                                                                                                    // exception in this block is only printed, and the
                                                                                                    // queue row is already gone.
                                                                                                    JSONObject dObject = Jobject.getJSONObject("data");
                                                                                                    try
                                                                                                    {
                                                                                                        JSONObject finalObject = dObject.getJSONObject("d");
                                                                                                        TaskComments taskCommentLocal = new TaskComments();
                                                                                                        Activity activity = new Activity();
                                                                                                        JSONObject creatorObject = finalObject.getJSONObject("creator");
                                                                                                        JSONObject infoObject = finalObject.getJSONObject("info");
                                                                                                        // Only fullPath and the three sized thumbnails of
                                                                                                        // info get the token rewrite; thumb and url are not
                                                                                                        // touched here.
                                                                                                        if(infoObject.has("fullPath") && !infoObject.getString("fullPath").matches(""))
                                                                                                        {
                                                                                                            String infoPath = infoObject.getString("fullPath");
                                                                                                            String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                            infoObject.put("fullPath", myPath);
                                                                                                        }
                                                                                                        if(infoObject.has("thumb_s") && !infoObject.getString("thumb_s").matches(""))
                                                                                                        {
                                                                                                            String infoPath = infoObject.getString("thumb_s");
                                                                                                            String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                            infoObject.put("thumb_s", myPath);
                                                                                                        }
                                                                                                        if(infoObject.has("thumb_m") && !infoObject.getString("thumb_m").matches(""))
                                                                                                        {
                                                                                                            String infoPath = infoObject.getString("thumb_m");
                                                                                                            String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                            infoObject.put("thumb_m", myPath);
                                                                                                        }
                                                                                                        if(infoObject.has("thumb_l") && !infoObject.getString("thumb_l").matches(""))
                                                                                                        {
                                                                                                            String infoPath = infoObject.getString("thumb_l");
                                                                                                            String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                            infoObject.put("thumb_l", myPath);
                                                                                                        }
                                                                                                        // creator and info are stored as Gson serializations
                                                                                                        // of the JSONObjects, taken after the rewrite.
                                                                                                        String creator = gson.toJson(creatorObject);
                                                                                                        String info = gson.toJson(infoObject);
                                                                                                        Log.d(TAG , "INFO => " + info);
                                                                                                        // taskId here is the local task id, used for the
                                                                                                        // local link and the comment count. The comment also
                                                                                                        // keeps the server taskId.
                                                                                                        int taskId = Database.getLocalTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                        // An existing local activity for this server comment
                                                                                                        // id gives the Activity its local id; 0 means none
                                                                                                        // and leaves it unset.
                                                                                                        int activityId = Database.getLocalActivityId(Integer.parseInt(finalObject.getString("id")));
                                                                                                        if (activityId != 0)
                                                                                                        {
                                                                                                            activity.setLocalId(activityId);
                                                                                                        }
                                                                                                        // The local comment that queued the upload is read
                                                                                                        // back so its on-device file path is kept. An absent
                                                                                                        // comment or an empty path leaves localPath empty.
                                                                                                        TaskComments oldCommentData = Database.getLocalCommentDataLocal(queues[0].getSourceId());
                                                                                                        String localPath = "";
                                                                                                        if (oldCommentData != null)
                                                                                                        {
                                                                                                            if (oldCommentData.getLocalPath() != null && !oldCommentData.getLocalPath().matches(""))
                                                                                                            {
                                                                                                                localPath = oldCommentData.getLocalPath();
                                                                                                            }
                                                                                                        }
                                                                                                        // localId is the row's sourceId, so
                                                                                                        // updateTaskComments can match the local comment,
                                                                                                        // while id becomes the server id.
                                                                                                        taskCommentLocal.setLocalId(queues[0].getSourceId());
                                                                                                        Log.d(TAG, "Local comment id -> " + queues[0].getSourceId());
                                                                                                        Log.d(TAG, "Local comment path -> " + localPath);
                                                                                                        // Numeric fields arrive as strings and go through
                                                                                                        // Integer.parseInt; isComment, archived and time are
                                                                                                        // read as numbers.
                                                                                                        taskCommentLocal.setId(Integer.parseInt(finalObject.getString("id")));
                                                                                                        // The Activity object is filled with the same values
                                                                                                        // as the comment throughout this block.
                                                                                                        activity.setId(Integer.parseInt(finalObject.getString("id")));
                                                                                                        taskCommentLocal.setComment(finalObject.getString("message"));
                                                                                                        activity.setComment(finalObject.getString("message"));
                                                                                                        taskCommentLocal.setLocalPath(localPath);
                                                                                                        taskCommentLocal.setIsComment(finalObject.getInt("isComment"));
                                                                                                        activity.setIsComment(finalObject.getInt("isComment"));
                                                                                                        taskCommentLocal.setTid(Integer.parseInt(finalObject.getString("tid")));
                                                                                                        activity.setTid(Integer.parseInt(finalObject.getString("tid")));
                                                                                                        taskCommentLocal.setTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                        taskCommentLocal.setLocalTaskId(taskId);
                                                                                                        activity.setTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                        taskCommentLocal.setTime(finalObject.getLong("time"));
                                                                                                        activity.setTime(finalObject.getLong("time"));
                                                                                                        taskCommentLocal.setCreator(Integer.parseInt(creatorObject.getString("id")));
                                                                                                        activity.setCreator(Integer.parseInt(creatorObject.getString("id")));
                                                                                                        taskCommentLocal.setCreatorName(creatorObject.getString("fullName"));
                                                                                                        activity.setCreatorName(creatorObject.getString("fullName"));
                                                                                                        taskCommentLocal.setCreatorPicture(creatorObject.getString("picture"));
                                                                                                        activity.setCreatorPicture(creatorObject.getString("picture"));
                                                                                                        // pos is kept as a string on both objects.
                                                                                                        taskCommentLocal.setPosition(finalObject.getString("pos"));
                                                                                                        activity.setPosition(finalObject.getString("pos"));
                                                                                                        taskCommentLocal.setInfo(info);
                                                                                                        activity.setInfo(info);
                                                                                                        taskCommentLocal.setCreatorInfo(creator);
                                                                                                        activity.setCreatorInfo(creator);
                                                                                                        taskCommentLocal.setArchived(finalObject.getInt("archived"));
                                                                                                        activity.setArchived(finalObject.getInt("archived"));
                                                                                                        // The comment is saved with sync 1.
                                                                                                        taskCommentLocal.setSync(1);
                                                                                                        activity.setSync(1);
                                                                                                        // The comment count is refreshed before the comment
                                                                                                        // is saved, both keyed by the local task id.
                                                                                                        Database.updateCommentsCount(taskId);
                                                                                                        Database.updateTaskComments(new TaskComments[]{taskCommentLocal});
                                                                                                    }
                                                                                                    catch (Exception e)
                                                                                                    {
                                                                                                        e.printStackTrace();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            // Status other than success. Code 0142 deletes the
                                                                                            // local record tied to the row's sourceId from the
                                                                                            // table that matches callbackUrl; each comparison is
                                                                                            // an exact whole-string match.
                                                                                            if (Jobject.getString("code").matches("0142"))
                                                                                            {
                                                                                                if (params.getString("callbackUrl").matches("tasks"))
                                                                                                    Database.deleteQuery("attachments", "localid=" + queues[0].getSourceId());
                                                                                                else if (params.getString("callbackUrl").matches("chats"))
                                                                                                    Database.deleteQuery("chats", "localId=" + queues[0].getSourceId());
                                                                                                else if (params.getString("callbackUrl").matches("taskComments"))
                                                                                                    Database.deleteQuery("taskComments", "localId=" + queues[0].getSourceId());
                                                                                            }
                                                                                            else if (Jobject.getString("code").matches("0130"))
                                                                                            {
                                                                                                // 0130: the thread id stored on the queue row is
                                                                                                // marked blocked. The open conversation is told too,
                                                                                                // but only when its view is active and shows that
                                                                                                // same thread. A threadId of 0 skips both steps.
                                                                                                int tid = queues[0].getThreadId();
                                                                                                if (tid != 0)
                                                                                                {
                                                                                                    Database.blockThisThread(tid);
                                                                                                    if (newConversationActivity != null && newConversationActivity.isConversationViewActive())
                                                                                                    {
                                                                                                        if (newConversationActivity.getThreadId() == tid)
                                                                                                            newConversationActivity.blockThisThread();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                            else if (Jobject.getString("code").matches("0002"))
                                                                                            {
                                                                                                // 0002 asks the home screen to log out, if it
                                                                                                // exists. Other codes change nothing locally, but
                                                                                                // the row is still deleted below.
                                                                                                if(homeOldActivity != null)
                                                                                                    homeOldActivity.triggerLogout();

                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    catch (JSONException e)
                                                                                    {
                                                                                        // JSON errors here, including a missing code on
                                                                                        // failure, are only printed; the lines after the
                                                                                        // catch still delete the row and restart.
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    // On the success path this repeats the earlier
                                                                                    // delete. On the error paths it is the only delete,
                                                                                    // so a rejected upload is never retried.
                                                                                    deleteQueueData(queues[0].getId());
                                                                                    // The chain continues through a new Runnable posted
                                                                                    // one second later on the Handler's thread.
                                                                                    startProcessQueue();
                                                                                }
                                                                            });
                                                                        }
                                                                        else
                                                                        {
                                                                            // File already on the server: the check's own
                                                                            // response is treated as the upload result and goes
                                                                            // through the same per-callbackUrl handling as the
                                                                            // upload branch.
                                                                            Log.d(TAG, "File present *************");
                                                                            try
                                                                            {
                                                                                // The body is parsed again. filePresent was set only
                                                                                // on status success, so this body takes the success
                                                                                // branch below.
                                                                                JSONObject json = new JSONObject(jsonData);
                                                                                if (json.getString("status").matches("success"))
                                                                                {
                                                                                    JSONObject jObject = json.getJSONObject("data");
                                                                                    String path = "";
                                                                                    if (jObject.has("fullPath"))
                                                                                    {
                                                                                        path = jObject.getString("fullPath");
                                                                                    }
                                                                                    Log.d(TAG, path);

                                                                                    // As in the upload branch, the row is deleted before
                                                                                    // any local write.
                                                                                    Database.initiate(context);
                                                                                    deleteQueueData(queues[0].getId());

                                                                                    if (params.has("callbackUrl"))
                                                                                    {
                                                                                        Log.d(TAG, "STEP 1");
                                                                                        // Same thread-picture handling as the upload branch:
                                                                                        // update the local picture, then queue a POST of the
                                                                                        // new path.
                                                                                        if (params.get("callbackUrl").toString().matches("threads"))
                                                                                        {
                                                                                            Log.d(TAG, "STEP 2");

                                                                                            Database.updateThreadPicture(queues[0].getSourceId(), path);
                                                                                            int tid = queues[0].getSourceId();
                                                                                            Log.d(TAG, "STEP 3 " + tid);
                                                                                            // The local array again shadows the queues field
                                                                                            // inside this block only.
                                                                                            Queue[] queues = new Queue[1];
                                                                                            JSONObject postDataObject = new JSONObject();
                                                                                            try
                                                                                            {
                                                                                                postDataObject.put("picture", path);
                                                                                                postDataObject.put("tid", tid);
                                                                                            }
                                                                                            catch (JSONException jsonException)
                                                                                            {
                                                                                                jsonException.printStackTrace();
                                                                                            }
                                                                                            final Gson gson = new Gson();
                                                                                            // Serialized in the Gson form the loop reads params
                                                                                            // with.
                                                                                            String jsonparams = gson.toJson(postDataObject, JSONObject.class);
                                                                                            Queue queue = new Queue();
                                                                                            queue.setSourceId(tid);
                                                                                            queue.setSource("threadPictureUpdate");
                                                                                            queue.setMethod("POST");
                                                                                            queue.setEndpoint("api/threads/updatePicture");
                                                                                            queue.setParams(jsonparams);
                                                                                            queue.setThreadId(tid);
                                                                                            queues[0] = queue;
                                                                                            Database.addQueueItems(queues);

                                                                                        }
                                                                                        else if (params.getString("callbackUrl").matches("tasks"))
                                                                                        {
                                                                                            // Same task-attachment handling as the upload
                                                                                            // branch, with links rewritten to carry the TOKEN.
                                                                                            Log.d(TAG, "TASK => STEP 2");
                                                                                            Attachments attachments = new Attachments();
                                                                                            int taskId = Database.getLocalTaskId(Integer.parseInt(jObject.getString("taskId")));
                                                                                            Log.d(TAG, params.getString("localFilePath"));
                                                                                            String link = jObject.getString("fullPath");
                                                                                            // Example: with TOKEN abc, "files/web/b.pdf" becomes
                                                                                            // "files/abc/b.pdf"; without a stored token it
                                                                                            // becomes "files//b.pdf".
                                                                                            if (link.indexOf("/web/") != -1)
                                                                                            {
                                                                                                link = link.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/");
                                                                                                jObject.put("fullPath", link);
                                                                                            }
                                                                                            // Thumbnails and url are rewritten only when they
                                                                                            // are present and non-empty.
                                                                                            if (jObject.has("thumb") && !jObject.getString("thumb").matches(""))
                                                                                            {
                                                                                                String attThump = jObject.getString("thumb");
                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                jObject.put("thumb", myThump);
                                                                                            }
                                                                                            if (jObject.has("thumb_s") && !jObject.getString("thumb_s").matches(""))
                                                                                            {
                                                                                                String attThump = jObject.getString("thumb_s");
                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                jObject.put("thumb_s", myThump);
                                                                                            }
                                                                                            if(jObject.has("thumb_m") && !jObject.getString("thumb_m").matches(""))
                                                                                            {
                                                                                                String attThump = jObject.getString("thumb_m");
                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                jObject.put("thumb_m", myThump);
                                                                                            }
                                                                                            if (jObject.has("thumb_l") && !jObject.getString("thumb_l").matches(""))
                                                                                            {
                                                                                                String attThump = jObject.getString("thumb_l");
                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                jObject.put("thumb_l", myThump);
                                                                                            }
                                                                                            if (jObject.has("url") && !jObject.getString("url").matches(""))
                                                                                            {
                                                                                                String attThump = jObject.getString("url");
                                                                                                String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                jObject.put("url", myThump);
                                                                                            }
                                                                                            // localId is the queue row's sourceId; id is the
                                                                                            // server attachment id from data.
                                                                                            attachments.setLocalId(queues[0].getSourceId());
                                                                                            attachments.setId(jObject.getInt("id"));
                                                                                            attachments.setTid(params.getInt("tid"));
                                                                                            attachments.setLocalPath(params.getString("localFilePath"));
                                                                                            attachments.setTaskId(taskId);
                                                                                            attachments.setPath(link);
                                                                                            attachments.setName(jObject.getString("name"));
                                                                                            attachments.setCreator(Integer.parseInt(jObject.getString("creator")));
                                                                                            attachments.setExtension(jObject.getString("extension"));
                                                                                            attachments.setUploadedBy(jObject.getString("uploadedBy"));
                                                                                            attachments.setSize(jObject.getInt("size"));
                                                                                            attachments.setIsPhoto(jObject.getInt("isPhoto"));
                                                                                            attachments.setTime(jObject.getLong("time"));
                                                                                            // Stored in Gson form after the rewrites.
                                                                                            attachments.setAttachmentData(gson.toJson(jObject));
                                                                                            attachments.setSync(1);
                                                                                            attachments.setArchived(0);
                                                                                            // Marked synced, not archived and no longer
                                                                                            // uploading.
                                                                                            attachments.setIsUploading(0);
                                                                                            Log.d(TAG, "Insert Data");
                                                                                            Log.d(TAG, gson.toJson(attachments));
                                                                                            Database.updateAttachments(new Attachments[]
                                                                                                    {
                                                                                                            attachments
                                                                                                    });

                                                                                            // Analytics by isPhoto, as in the upload branch: 1
                                                                                            // Photo, 4 Audio, 2 Video, otherwise Document.
                                                                                            CommonHelper.logAnalytics(context ,"Uploads" , userId);
                                                                                            if(jObject.getInt("isPhoto") == 1)
                                                                                                CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Photo" , userId);
                                                                                            else if(jObject.getInt("isPhoto") == 4)
                                                                                                CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Audio" , userId);
                                                                                            else if(jObject.getInt("isPhoto") == 2)
                                                                                                CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Video" , userId);
                                                                                            else
                                                                                                CommonHelper.logAnalytics(context ,"Tasks/AddAttachment/Document" , userId);
                                                                                        }
                                                                                        else if (params.getString("callbackUrl").matches("chat"))
                                                                                        {
                                                                                            // Chat: the thread summary comes from top-level z
                                                                                            // and is written by updateThreadData before the
                                                                                            // attachment record.
                                                                                            JSONObject zObject = json.getJSONObject("z");
                                                                                            updateThreadData(zObject , userId);
                                                                                            Attachments attachments = new Attachments();
                                                                                            Log.d(TAG, params.getString("localFilePath"));
                                                                                            attachments.setLocalId(queues[0].getSourceId());
                                                                                            attachments.setId(jObject.getInt("id"));
                                                                                            attachments.setTid(params.getInt("tid"));
                                                                                            attachments.setLocalPath(params.getString("localFilePath"));
                                                                                            // Chat attachments carry taskId 0 and keep fullPath
                                                                                            // as returned.
                                                                                            attachments.setTaskId(0);
                                                                                            attachments.setPath(jObject.getString("fullPath"));
                                                                                            attachments.setName(jObject.getString("name"));
                                                                                            attachments.setCreator(Integer.parseInt(jObject.getString("creator")));
                                                                                            attachments.setExtension(jObject.getString("extension"));
                                                                                            attachments.setUploadedBy(jObject.getString("uploadedBy"));
                                                                                            attachments.setSize(jObject.getInt("size"));
                                                                                            attachments.setIsPhoto(jObject.getInt("isPhoto"));
                                                                                            attachments.setTime(jObject.getLong("time"));
                                                                                            attachments.setAttachmentData(gson.toJson(jObject));
                                                                                            attachments.setSync(1);
                                                                                            attachments.setArchived(0);
                                                                                            Database.updateAttachments(new Attachments[]
                                                                                                    {
                                                                                                            attachments
                                                                                                    });

                                                                                            // The chat message update and chat analytics happen
                                                                                            // only when params carry innerChatId.
                                                                                            if (params.has("innerChatId"))
                                                                                            {
                                                                                                JSONObject dObject = zObject.getJSONObject("d");
                                                                                                int innerChatId = params.getInt("innerChatId");
                                                                                                int isImage = 0;
                                                                                                String attachmentData = "";
                                                                                                ContentValues cv = new ContentValues();
                                                                                                // Each present key of z.d maps to a chats column;
                                                                                                // chatId and creator are parsed from strings.
                                                                                                if (dObject.has("chatId"))
                                                                                                    cv.put("id", Integer.parseInt(dObject.getString("chatId")));
                                                                                                if (dObject.has("attachmentId"))
                                                                                                    cv.put("attachmentId", dObject.getInt("attachmentId"));
                                                                                                if(dObject.has("creator"))
                                                                                                    cv.put("creator", Integer.parseInt(dObject.getString("creator")));
                                                                                                if (dObject.has("name"))
                                                                                                    cv.put("creatorName", dObject.getString("name"));
                                                                                                if (dObject.has("number"))
                                                                                                    cv.put("number", dObject.getString("number"));
                                                                                                // A missing time throws here and ends this branch in
                                                                                                // the catch.
                                                                                                cv.put("createdOnLive", dObject.getLong("time"));
                                                                                                if (dObject.has("attachment"))
                                                                                                {
                                                                                                    JSONObject attObject = dObject.getJSONObject("attachment");
                                                                                                    // type is read as an int before it is turned into a
                                                                                                    // string below.
                                                                                                    isImage = attObject.getInt("type");
                                                                                                    if(attObject.has("thumb") && !attObject.getString("thumb").matches(""))
                                                                                                    {
                                                                                                        String attThump = attObject.getString("thumb");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        attObject.put("thumb", myThump);
                                                                                                    }
                                                                                                    if(attObject.has("thumb_s") && !attObject.getString("thumb_s").matches(""))
                                                                                                    {
                                                                                                        String attThump = attObject.getString("thumb_s");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        attObject.put("thumb_s", myThump);
                                                                                                    }
                                                                                                    if(attObject.has("thumb_m") && !attObject.getString("thumb_m").matches(""))
                                                                                                    {
                                                                                                        String attThump = attObject.getString("thumb_m");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        attObject.put("thumb_m", myThump);
                                                                                                    }
                                                                                                    if(attObject.has("thumb_l") && !attObject.getString("thumb_l").matches(""))
                                                                                                    {
                                                                                                        String attThump = attObject.getString("thumb_l");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        attObject.put("thumb_l", myThump);
                                                                                                    }
                                                                                                    if(attObject.has("url") && !attObject.getString("url").matches(""))
                                                                                                    {
                                                                                                        String attThump = attObject.getString("url");
                                                                                                        String myThump = (attThump.indexOf("/web/") != -1) ? attThump.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : attThump;
                                                                                                        attObject.put("url", myThump);
                                                                                                    }
                                                                                                    // Integer type and size become strings, for example
                                                                                                    // type 1 becomes "1".
                                                                                                    if(attObject.has("type") && attObject.get("type") instanceof Integer)
                                                                                                        attObject.put("type" , ""+attObject.getInt("type"));
                                                                                                    if(attObject.has("size") && attObject.get("size") instanceof Integer)
                                                                                                        attObject.put("size", "" + attObject.getInt("size"));
                                                                                                    attachmentData = gson.toJson(attObject);
                                                                                                }

                                                                                                // Defaults of 0 and "" are stored when z.d has no
                                                                                                // attachment.
                                                                                                cv.put("isImage", isImage);
                                                                                                cv.put("attachmentData", attachmentData);
                                                                                                if (dObject.has("replyTo"))
                                                                                                    cv.put("replyTo", dObject.getString("replyTo"));

                                                                                                Log.d(TAG, "TTTTTTTTTTTTTTTTTTTTT");

                                                                                                Log.d(TAG , gson.toJson(cv));

                                                                                                // Always non-empty here, because three keys are put
                                                                                                // unconditionally.
                                                                                                if (cv.size() > 0)
                                                                                                {
                                                                                                    // Updates the chat row whose localId equals
                                                                                                    // innerChatId.
                                                                                                    Database.exeUpdateQuery("chats", cv, "localId = " + innerChatId);
                                                                                                }

                                                                                                // The screen update is isolated, so its failure only
                                                                                                // prints.
                                                                                                try
                                                                                                {
                                                                                                    if(newConversationActivity != null)
                                                                                                        newConversationActivity.updateChatStatus(innerChatId, 1, Integer.parseInt(dObject.getString("chatId")));
                                                                                                }
                                                                                                catch (Exception e)
                                                                                                {
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                                // Chat analytics under Chat/Create use the isPhoto
                                                                                                // mapping.
                                                                                                CommonHelper.logAnalytics(context ,"Uploads" , userId);
                                                                                                if(jObject.getInt("isPhoto") == 1)
                                                                                                    CommonHelper.logAnalytics(context ,"Chat/Create/Photo" , userId);
                                                                                                else if(jObject.getInt("isPhoto") == 4)
                                                                                                    CommonHelper.logAnalytics(context ,"Chat/Create/Audio" , userId);
                                                                                                else if(jObject.getInt("isPhoto") == 2)
                                                                                                    CommonHelper.logAnalytics(context ,"Chat/Create/Video" , userId);
                                                                                                else
                                                                                                    CommonHelper.logAnalytics(context ,"Chat/Create/Document" , userId);
                                                                                            }
                                                                                        }
                                                                                        else if (params.getString("callbackUrl").matches("taskComments"))
                                                                                        {
                                                                                            // Same comment handling as the upload branch: data.d
                                                                                            // is turned into a local TaskComments record.
                                                                                            JSONObject dObject = json.getJSONObject("data");
                                                                                            try
                                                                                            {
                                                                                                JSONObject finalObject = dObject.getJSONObject("d");
                                                                                                TaskComments taskCommentLocal = new TaskComments();
                                                                                                Activity activity = new Activity();
                                                                                                JSONObject creatorObject = finalObject.getJSONObject("creator");
                                                                                                JSONObject infoObject = finalObject.getJSONObject("info");
                                                                                                // The token rewrite is limited to info fullPath and
                                                                                                // the sized thumbnails.
                                                                                                if(infoObject.has("fullPath") && !infoObject.getString("fullPath").matches(""))
                                                                                                {
                                                                                                    String infoPath = infoObject.getString("fullPath");
                                                                                                    String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                    infoObject.put("fullPath", myPath);
                                                                                                }
                                                                                                if(infoObject.has("thumb_s") && !infoObject.getString("thumb_s").matches(""))
                                                                                                {
                                                                                                    String infoPath = infoObject.getString("thumb_s");
                                                                                                    String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                    infoObject.put("thumb_s", myPath);
                                                                                                }
                                                                                                if(infoObject.has("thumb_m") && !infoObject.getString("thumb_m").matches(""))
                                                                                                {
                                                                                                    String infoPath = infoObject.getString("thumb_m");
                                                                                                    String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                    infoObject.put("thumb_m", myPath);
                                                                                                }
                                                                                                if(infoObject.has("thumb_l") && !infoObject.getString("thumb_l").matches(""))
                                                                                                {
                                                                                                    String infoPath = infoObject.getString("thumb_l");
                                                                                                    String myPath = (infoPath.indexOf("/web/") != -1) ? infoPath.replace("/web/", "/" + sharedPreferences.getString("TOKEN" , "") + "/") : infoPath;
                                                                                                    infoObject.put("thumb_l", myPath);
                                                                                                }
                                                                                                String creator = gson.toJson(creatorObject);
                                                                                                String info = gson.toJson(infoObject);
                                                                                                Log.d(TAG , "INFO => " + info);
                                                                                                // The local task id is used for the count and the
                                                                                                // link; the server taskId is also kept.
                                                                                                int taskId = Database.getLocalTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                int activityId = Database.getLocalActivityId(Integer.parseInt(finalObject.getString("id")));
                                                                                                if (activityId != 0)
                                                                                                {
                                                                                                    activity.setLocalId(activityId);
                                                                                                }
                                                                                                // Keeps the queued comment's local file path if it
                                                                                                // has one.
                                                                                                TaskComments oldCommentData = Database.getLocalCommentDataLocal(queues[0].getSourceId());
                                                                                                String localPath = "";
                                                                                                if (oldCommentData != null)
                                                                                                {
                                                                                                    if (oldCommentData.getLocalPath() != null && !oldCommentData.getLocalPath().matches(""))
                                                                                                    {
                                                                                                        localPath = oldCommentData.getLocalPath();
                                                                                                    }
                                                                                                }
                                                                                                // localId from the row's sourceId matches the queued
                                                                                                // comment.
                                                                                                taskCommentLocal.setLocalId(queues[0].getSourceId());
                                                                                                Log.d(TAG, "Local comment id -> " + queues[0].getSourceId());
                                                                                                Log.d(TAG, "Local comment path -> " + localPath);
                                                                                                taskCommentLocal.setId(Integer.parseInt(finalObject.getString("id")));
                                                                                                activity.setId(Integer.parseInt(finalObject.getString("id")));
                                                                                                taskCommentLocal.setComment(finalObject.getString("message"));
                                                                                                activity.setComment(finalObject.getString("message"));
                                                                                                taskCommentLocal.setLocalPath(localPath);
                                                                                                taskCommentLocal.setIsComment(finalObject.getInt("isComment"));
                                                                                                activity.setIsComment(finalObject.getInt("isComment"));
                                                                                                taskCommentLocal.setTid(Integer.parseInt(finalObject.getString("tid")));
                                                                                                activity.setTid(Integer.parseInt(finalObject.getString("tid")));
                                                                                                taskCommentLocal.setTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                taskCommentLocal.setLocalTaskId(taskId);
                                                                                                activity.setTaskId(Integer.parseInt(finalObject.getString("taskId")));
                                                                                                taskCommentLocal.setTime(finalObject.getLong("time"));
                                                                                                activity.setTime(finalObject.getLong("time"));
                                                                                                taskCommentLocal.setCreator(Integer.parseInt(creatorObject.getString("id")));
                                                                                                activity.setCreator(Integer.parseInt(creatorObject.getString("id")));
                                                                                                taskCommentLocal.setCreatorName(creatorObject.getString("fullName"));
                                                                                                activity.setCreatorName(creatorObject.getString("fullName"));
                                                                                                taskCommentLocal.setCreatorPicture(creatorObject.getString("picture"));
                                                                                                activity.setCreatorPicture(creatorObject.getString("picture"));
                                                                                                taskCommentLocal.setPosition(finalObject.getString("pos"));
                                                                                                activity.setPosition(finalObject.getString("pos"));
                                                                                                taskCommentLocal.setInfo(info);
                                                                                                activity.setInfo(info);
                                                                                                taskCommentLocal.setCreatorInfo(creator);
                                                                                                activity.setCreatorInfo(creator);
                                                                                                taskCommentLocal.setArchived(finalObject.getInt("archived"));
                                                                                                activity.setArchived(finalObject.getInt("archived"));
                                                                                                taskCommentLocal.setSync(1);
                                                                                                activity.setSync(1);
                                                                                                // The comment count is refreshed, then the comment
                                                                                                // is saved.
                                                                                                Database.updateCommentsCount(taskId);
                                                                                                Database.updateTaskComments(new TaskComments[]{taskCommentLocal});
                                                                                            }
                                                                                            catch (Exception e)
                                                                                            {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    // Mirrors the upload response's error codes: 0142
                                                                                    // deletes the local record, 0130 blocks the thread,
                                                                                    // and 0002 logs out.
                                                                                    if (json.getString("code").matches("0142"))
                                                                                    {
                                                                                        if (params.getString("callbackUrl").matches("tasks"))
                                                                                            Database.deleteQuery("attachments", "localid=" + queues[0].getSourceId());
                                                                                        else if (params.getString("callbackUrl").matches("chats"))
                                                                                            Database.deleteQuery("chats", "localId=" + queues[0].getSourceId());
                                                                                        else if (params.getString("callbackUrl").matches("taskComments"))
                                                                                            Database.deleteQuery("taskComments", "localId=" + queues[0].getSourceId());
                                                                                    }
                                                                                    else if (json.getString("code").matches("0130"))
                                                                                    {
                                                                                        int tid = queues[0].getThreadId();
                                                                                        if (tid != 0)
                                                                                        {
                                                                                            Database.blockThisThread(tid);
                                                                                            if (newConversationActivity != null && newConversationActivity.isConversationViewActive())
                                                                                            {
                                                                                                if (newConversationActivity.getThreadId() == tid)
                                                                                                    newConversationActivity.blockThisThread();
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    else if (json.getString("code").matches("0002"))
                                                                                    {
                                                                                        if(homeOldActivity != null)
                                                                                            homeOldActivity.triggerLogout();

                                                                                    }
                                                                                }
                                                                            }
                                                                            catch (JSONException e)
                                                                            {
                                                                                // Parse errors only print; the row is still deleted
                                                                                // and the loop restarted.
                                                                                e.printStackTrace();
                                                                            }
                                                                            // A found duplicate is never retried: the row is
                                                                            // removed on every outcome of this branch.
                                                                            deleteQueueData(queues[0].getId());
                                                                            startProcessQueue();
                                                                        }
                                                                    }
                                                                    catch (Exception e)
                                                                    {
                                                                        // Any exception in the check callback's handling,
                                                                        // JSON or otherwise, deletes the row and restarts
                                                                        // the loop, so a malformed check response is not
                                                                        // retried.
                                                                        e.printStackTrace();
                                                                        deleteQueueData(queues[0].getId());
                                                                        startProcessQueue();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // The path exists but is not a regular file, for
                                                // example a directory. The row is deleted with no
                                                // request sent.
                                                Log.d(TAG, "Unable to upload file as it does not exists in said path");
                                                deleteQueueData(queues[0].getId());
                                                startProcessQueue();
                                            }
                                            // end of if file is file
                                        }
                                        else
                                        {
                                            // The path does not exist: the row is deleted and the
                                            // loop restarted.
                                            Log.d(TAG, "Unable to upload file as it does not exists in said path");
                                            deleteQueueData(queues[0].getId());
                                            startProcessQueue();
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        // A JSONException before the check is sent, such as a
                                        // missing localFilePath, keeps the row and raises
                                        // failedCount (for example from 0 to 1), then restarts the
                                        // loop.
                                        Log.d(TAG, "JSON EXCEPTION ERRRRRRROR");
                                        e.printStackTrace();
                                        int noOfFailures = Database.getQueueFailedCount(queues[0].getId());
                                        ContentValues cv = new ContentValues();
                                        cv.put("failedCount", noOfFailures + 1);
                                        Database.exeUpdateQuery("queue", cv, " id = " + queues[0].getId());
                                        startProcessQueue();
                                    }
                                    catch (IOException e)
                                    {
                                        // A checked IOException from the calls above is handled
                                        // the same way: the row is kept, failedCount is raised and
                                        // the loop restarts.
                                        Log.d(TAG, "IOException ERRRRRRROR");
                                        e.printStackTrace();
                                        int noOfFailures = Database.getQueueFailedCount(queues[0].getId());
                                        ContentValues cv = new ContentValues();
                                        cv.put("failedCount", noOfFailures + 1);
                                        Database.exeUpdateQuery("queue", cv, " id = " + queues[0].getId());
                                        startProcessQueue();
                                    }
                                }
                                else
                                {
                                    // A row that is not a file upload is left in the table, and
                                    // this same Runnable reruns after 1 ms.
                                    handler.postDelayed(this, 1);
                                }
                            }
                            else
                            {
                                // A null result from getQueueItems also reruns after 1 ms, whereas
                                // an empty array waits interval milliseconds.
                                handler.postDelayed(this, 1);
                            }
                        }
                        else
                        {
                            // Empty queue: poll again after interval, which is 1000 ms.
                            handler.postDelayed(this , interval);
                        }
                    }
                    catch (Exception e)
                    {
                        // Any other error in the tick deletes the fetched row, if there is one.
                        // When queues is still null, the resulting NullPointerException is
                        // swallowed. The Runnable then reposts itself after two seconds.
                        Log.e(TAG, "Process Queue error");
                        e.printStackTrace();
                        try
                        {
                            deleteQueueData(queues[0].getId());
                        }
                        catch (Exception exception)
                        {
                        }
                        Log.d(TAG, "Queue Processing " + count);
                        handler.postDelayed(this, 2000);
                    }
                }
                else
                {
                    // Paused by stopProcessQueue: no work is done, and the flag is checked again
                    // in two seconds.
                    Log.d(TAG, "****** Files Upload Processing Paused");
                    handler.postDelayed(this, 2000);
                }
            }
        };
        // Every start clears a pause. A callback that restarts the loop after stopProcessQueue
        // therefore resumes processing.
        processFlag = true;
        // The first tick runs one second after the call, on the Handler's thread.
        handler.postDelayed(queueRunnable, 1000);
    }

    /**
     * Writes one thread summary, built from the z object of a chat upload response, into the local
     * threads table. Per-user keys are looked up by suffixing usercode; for example, usercode 15
     * reads name15, picture15 and number15 for one-to-one threads. Any exception, such as a
     * missing required key, is swallowed and nothing is written.
     */
    private void updateThreadData(JSONObject chatObject , String usercode)
    {
        try
        {
            Database.initiate(context);
            MyThreads thread = new MyThreads();
            List<MyThreads> threads = new ArrayList<>();
            // tid arrives as a string and is parsed; a non-numeric value aborts the whole update.
            thread.setId(Integer.parseInt(chatObject.getString("tid")));
            // isGroup "1" uses the shared name. Otherwise the per-user name is preferred when its
            // key exists.
            if(chatObject.getString("isGroup").matches("1"))
                thread.setName(chatObject.getString("name"));
            else
            {
                if(chatObject.has("name"+usercode))
                    thread.setName(chatObject.getString("name"+usercode));
                else
                    thread.setName(chatObject.getString("name"));
            }
            // numbers is always stored empty.
            thread.setNumbers("");
            // The picture follows the same group and per-user rule as the name.
            if(chatObject.getString("isGroup").matches("1"))
                thread.setPicture(chatObject.getString("picture"));
            else
            {
                if(chatObject.has("picture"+usercode))
                    thread.setPicture(chatObject.getString("picture"+usercode));
                else
                    thread.setPicture(chatObject.getString("picture"));
            }
            if(chatObject.has("chatEmail"))
                thread.setChatEmail(chatObject.getString("chatEmail"));
            // message, total, time, completed and archived are required; if any is missing, the
            // update throws and nothing is saved.
            thread.setMessage(chatObject.getString("message"));
            thread.setTotal(chatObject.getInt("total"));
            thread.setTime(chatObject.getLong("time"));
            thread.setCompleted(chatObject.getInt("completed"));
            thread.setArchived(chatObject.getInt("archived"));
            // For groups isGroup stays "1". For one-to-one threads it takes the per-user number
            // when present, else the raw isGroup, and the name is then resolved through
            // Database.getUserName with that value.
            if(chatObject.getString("isGroup").matches("1"))
                thread.setIsGroup(chatObject.getString("isGroup"));
            else
            {
                if(chatObject.has("number"+usercode))
                {
                    thread.setIsGroup(chatObject.getString("number"+usercode));
                    thread.setName(Database.getUserName(thread.getName() , thread.getIsGroup() , 0));
                }
                else
                {
                    thread.setIsGroup(chatObject.getString("isGroup"));
                    thread.setName(Database.getUserName(thread.getName() , thread.getIsGroup() , 0));
                }
            }
            // lastDataUpdateTime 0 and sync 1 are set on every write.
            thread.setLastDataUpdateTime(0);
            thread.setSync(1);
            // messageUid defaults to 0 when it is absent, JSON null or not numeric. Its own try
            // keeps a bad value from dropping the whole thread.
            int messageUid = 0;
            try
            {
                if(chatObject.has("messageUid") && !chatObject.isNull("messageUid"))
                    messageUid = Integer.parseInt(chatObject.getString("messageUid"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            thread.setLastMessageCreatorId(messageUid);
            threads.add(thread);
            // The one-element list is passed to Database.addThreads.
            Database.addThreads(threads);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Removes one queue row by id. When a Settings screen is registered, it also asks that screen
     * to refresh its queue count, and errors from that refresh are ignored. Called from OkHttp
     * callback threads as well as from the Handler's thread.
     */
    private void deleteQueueData(int id)
    {
        Database.initiate(context);
        Database.deleteQueueData(id);
        Settings settings = ((AppClass) context.getApplicationContext()).settings;
        if (settings != null)
        {
            try
            {
                settings.updateSyncQueueValueFromQueue();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Only flips the static flag. A request already in flight still completes, and the
     * startProcessQueue call that follows it sets the flag back to true.
     */
    public static void stopProcessQueue()
    {
        processFlag = false;
    }

    /**
     * Sets the flag read at the next tick. A chain kept alive by the paused two-second repost
     * picks up again without a new start.
     */
    public static void resumeProcessQueue()
    {
        processFlag = true;
    }

    /**
     * Returns the static isStarted flag set by the constructor; stopProcessQueue does not change
     * it.
     */
    public static boolean isProcessQueueRunning()
    {
        return isStarted;
    }
}
