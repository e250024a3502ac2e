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
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.FileItem;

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
 * Extends FragmentActivity and implements Runnable, yet the shown code never overrides run() or
 * any activity callback; its work is done by updateChat and getFiles, which enqueue OkHttp calls
 * and report back only through Handler messages.
 */
public class BackgroundProcessThread extends FragmentActivity implements Runnable {

    //region [GLOBAL VARS]

    private static final String TAG;
    /**
     * Must be set before updateChat or getFiles is called; both dereference it for
     * Database.initiate, resource lookups and dbHelper.getCall.
     */
    private Context zContext;
    ZDBHelper dbHelper = new ZDBHelper();
    Gson gson = new Gson();
    /**
     * Shared between both callbacks and reassigned on the "0002" logout path, so the chat time and
     * the last file id are written through whichever editor is current when the response arrives.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    //end region



    /**
     * This method will perform a get chat call against the server and put the results in the database.
     *
     * @param tid Thread Id of the chat object
     * @param before If present, this method will set before keyword into the call. Either before or after should be sent, can't send both.
     * @param chatHandler Handler for sending result back to the UI
     * @param showAfter If present, chats after 'after' param will be included in the request
     * @param after If present, this method will set after keyword to the call. Either before or after should be sent, can't send both.
     */
    public void updateChat(final int tid, final int before, final Handler chatHandler, boolean showAfter, final int after) throws JSONException, IOException {
        // Initialised on every call so the Database statics used inside the async callback refer
        // to this context.
        Database.initiate(zContext);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tid", tid);
        int limit = zContext.getResources().getInteger(R.integer.chatLimit);
        // before takes precedence: when both before and after are non-zero only before is sent,
        // and when both are zero neither is sent and the server gets just tid and limit.
        if(before!=0){
            jsonObject.put("before",before);
        }else if(after!=0){
            jsonObject.put("after",after);
            // includeAfter is sent only alongside after, so showAfter has no effect when before is
            // non-zero or after is zero.
            if(showAfter){jsonObject.put("includeAfter",1);}
        }
        jsonObject.put("limit",limit);
        Log.d(TAG + ":CHAT", "REQUEST OBJ => " + gson.toJson(jsonObject));
        // A null Call is reported as 202 without any network attempt; no callback runs in that
        // case.
        Call rs = dbHelper.getCall(zContext, "api/chat/get", jsonObject);
        if (rs != null) {
            rs.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG + ":CHAT", "CALL FAILED");
                    Message msg = chatHandler.obtainMessage();
                    // 204 means the request never produced a response; the Bundle is empty.
                    msg.what = 204;
                    msg.setData(new Bundle());
                    msg.sendToTarget();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG + ":CHAT", "CHAT CALL RESPONSE");
                    // The body can be read only once, so it is buffered into a string before
                    // parsing and logging.
                    String responseBody = response.body().string();
                    response.body().close();
                    Log.d(TAG + ":CHAT", "CHAT GET CALL COMPLETE");
                    Log.d(TAG + ":CHAT", responseBody);

                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // matches() needs the whole status string to equal "success"; any other
                        // value falls through to the code checks, which use matches() the same way
                        // on code.
                        if (jsonObject.getString("status").matches("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject chats = data.getJSONObject("chats");
                            Message msg = chatHandler.obtainMessage();
                            // 200 is preset and only replaced by 222 when the chats object, its
                            // count or its data array is empty; the message is sent after the
                            // database writes finish.
                            msg.what = 200;
                            /* [CONNECTION TIME] */
                            if(jsonObject.has("time")){
                                // The server's time is saved under this key whenever present, even
                                // if no chats follow.
                                editor.putLong("LAST_THREADS_GET_CALL_FB",jsonObject.getLong("time"));
                                editor.commit();
                                editor.apply();
                                Log.d("CommonHelper:CONN", "TIME => " + jsonObject.getLong("time"));
                            }
                            /* [END] */
                            if (chats.length() > 0) {
                                // count is checked before data is read, so a count of zero skips
                                // the array even if one exists.
                                if (chats.getInt("count") > 0) {
                                    JSONArray chatData = chats.getJSONArray("data");
                                    if (chatData.length() > 0) {
                                        // Keyed by server id, so a duplicate id later in the same
                                        // response replaces the earlier entry instead of being
                                        // written twice.
                                        Map<Integer,ChatMessage> newChats = new HashMap<>();
                                        Map<Integer,ChatMessage> updatedChats = new HashMap<>();
                                        for (int i = 0; i < chatData.length(); i++) {
                                            if (chatData.getJSONObject(i) != null) {
                                                JSONObject chatObj = chatData.getJSONObject(i);
                                                ChatMessage chatMessage = new ChatMessage();
                                                int localId = 0, attachmentType = 0, attachmentId = 0;
                                                // Looks up an existing local row by server id so its
                                                // local id, local file url, image flag, attachment
                                                // id and local email url carry over to the
                                                // replacement message.
                                                ChatMessage chat = Database.getLocalChatId(Integer.parseInt(chatObj.getString("id")));
                                                if (chat != null) {
                                                    localId = chat.getLocalId();
                                                    chatMessage.setLocalFileurl(chat.getLocalFileurl());
                                                    // Only a placeholder: the image flag is overwritten
                                                    // further down with attachmentType, which stays 0
                                                    // when there is no attachment.
                                                    chatMessage.setIsImage(chat.getIsImage());
                                                    attachmentId = chat.getAttachmentId();
                                                    String localEmailWebUrl = chat.getLocalEmailUrl();
                                                    chatMessage.setLocalEmailUrl(localEmailWebUrl);
                                                }

                                                // Stays an empty string when the chat has no
                                                // attachment or when reading the attachment fails;
                                                // the outer catch swallows a missing or non-numeric
                                                // type.
                                                String attachmentData = "";
                                                try {
                                                    if (chatObj.has("attachment")) {
                                                        JSONObject attachment = chatObj.getJSONObject("attachment");
                                                        attachmentData = gson.toJson(chatObj.get("attachment"));
                                                        attachmentType = Integer.parseInt(attachment.getString("type"));
                                                        // keeps the local attachment id when the server value can't be parsed
                                                        try { attachmentId = Integer.parseInt(attachment.getString("attachmentId")); } catch (Exception e) { }
                                                    }

                                                } catch (Exception e) {
                                                }
                                                // A status of 0 is stored as 1, so locally saved
                                                // server chats never carry sync 0; other values pass
                                                // through unchanged.
                                                int sync = chatObj.getInt("status");
                                                if (sync == 0) {
                                                    sync = 1;
                                                }
                                                int type = 0;
                                                try {
                                                    // Any missing or non-numeric type falls back to 0
                                                    // rather than dropping the message.
                                                    type = chatObj.has("type") && chatObj.get("type") != null ? Integer.parseInt(chatObj.getString("type")) : 0;
                                                } catch (Exception e) {
                                                    type = 0;
                                                }
                                                int taskId = 0;
                                                try {
                                                    // Same fallback as type: an absent or non-numeric
                                                    // taskId becomes 0.
                                                    taskId = chatObj.has("taskId") && chatObj.get("taskId") != null ? Integer.parseInt(chatObj.getString("taskId")) : 0;
                                                } catch (Exception e) {
                                                    taskId = 0;
                                                }
                                                String taskName = "";
                                                try {
                                                    taskName = chatObj.has("task") && chatObj.get("task") != null ? chatObj.getString("task") : "";
                                                } catch (Exception e) {
                                                }
                                                // Unlike the optional fields, id, message, number,
                                                // name, creator and time are read without a local
                                                // catch; a missing one throws JSONException, aborts
                                                // the whole batch before any database write, and
                                                // reports 203.
                                                chatMessage.setId(Integer.parseInt(chatObj.getString("id")));
                                                chatMessage.setTid(tid);
                                                chatMessage.setMessage(chatObj.getString("message"));
                                                chatMessage.setCreatorNumber(chatObj.getString("number"));
                                                chatMessage.setCreatorName(chatObj.getString("name"));
                                                chatMessage.setSync(sync);
                                                chatMessage.setCreatorId(Integer.parseInt(chatObj.getString("creator")));
                                                // The same server time fills both created time
                                                // fields.
                                                chatMessage.setCreatedTime(chatObj.getLong("time"));
                                                chatMessage.setCreatedTimeLive(chatObj.getLong("time"));
                                                chatMessage.setAttachmentData(attachmentData);
                                                chatMessage.setType(type);
                                                chatMessage.setTaskId(taskId);
                                                chatMessage.setAttachmentId(attachmentId);
                                                chatMessage.setIsImage(attachmentType);
                                                chatMessage.setTaskName(taskName);

                                                /* [CHANGE ALT MESSAGE] */
                                                if(chatObj.has("formattedMessage")) {
                                                    chatMessage.setAltMessage(chatObj.getString("formattedMessage"));
                                                }else{
                                                    chatMessage.setAltMessage("");
                                                }
                                                /* [END] */

                                                if(localId==0) {
                                                    newChats.put(Integer.parseInt(chatObj.getString("id")),chatMessage);
                                                }else{
                                                    chatMessage.setLocalId(localId);
                                                    updatedChats.put(Integer.parseInt(chatObj.getString("id")),chatMessage);
                                                }

                                                // The message object is already in its map, so
                                                // fields set from here on still reach the database
                                                // because the map holds the same reference.
                                                if(chatObj.has("emailFid")){
                                                    try{
                                                        chatMessage.setEmailFId(chatObj.getInt("emailFid"));
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                if(chatObj.has("emailFrom")){
                                                    try{
                                                        chatMessage.setEmailFrom(chatObj.getString("emailFrom"));
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                // isNull also catches an explicit JSON null, which
                                                // getJSONObject would otherwise reject.
                                                if(chatObj.has("replyTo") && !chatObj.isNull("replyTo")){
                                                    try{
                                                        JSONObject replyObj = chatObj.getJSONObject("replyTo");
                                                        String replyObjString = gson.toJson(replyObj);
                                                        chatMessage.setReplyTo(replyObjString);
                                                    }catch(Exception e){e.printStackTrace();}
                                                }
                                                if(chatObj.has("emailUrl")){
                                                    String emailWebUrl = chatObj.getString("emailUrl");
                                                    // Each "/web/" segment is replaced with the stored
                                                    // TOKEN, or with an empty segment when none is
                                                    // saved, giving for example ".../abc/x" for
                                                    // ".../web/x" when TOKEN is "abc"; the log below
                                                    // still prints the raw url.
                                                    if(emailWebUrl.indexOf("/web/")!=-1){
                                                        emailWebUrl = emailWebUrl.replace("/web/","/"+sharedPreferences.getString("TOKEN","")+"/");
                                                    }
                                                    Log.d(TAG,"Email Web Url => "+chatObj.getString("emailUrl"));
                                                    chatMessage.setEmailUrl(emailWebUrl);

                                                }
                                            }
                                        }
                                        // New chats are inserted before existing ones are updated;
                                        // empty maps skip their calls.
                                        if (newChats.size() > 0)
                                            Database.createChats(newChats.values().toArray(new ChatMessage[0]));
                                        if (updatedChats.size() > 0)
                                            Database.updateChats(updatedChats.values().toArray(new ChatMessage[0]));

                                    } else {
                                        // 222 means the call succeeded but returned no chats.
                                        msg.what = 222;
                                    }
                                }else {
                                    msg.what = 222;
                                }
                            } else {
                                msg.what = 222;
                            }
                            msg.setData(new Bundle());
                            msg.sendToTarget();
                        } else {
                            // Code "0002" wipes every shared preference, including saved file ids
                            // and the chat time, and then tells the handler to log out with 403
                            // and message "logout".
                            if (jsonObject.getString("code").matches("0002")) {
                                editor = sharedPreferences.edit();
                                editor.clear();
                                editor.apply();
                                Message msg = chatHandler.obtainMessage();
                                msg.what = 403;
                                Bundle bundle = new Bundle();
                                bundle.putString("message", "logout");
                                msg.setData(bundle);
                                msg.sendToTarget();
                            } else if (jsonObject.getString("code").matches("0024")) {
                                Message msg = chatHandler.obtainMessage();
                                // Code "0024" is reported as 404 with an empty Bundle.
                                msg.what = 404;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            } else {
                                Message msg = chatHandler.obtainMessage();
                                // Any other failure code is reported as 203, the same value used
                                // for malformed JSON below.
                                msg.what = 203;
                                msg.setData(new Bundle());
                                msg.sendToTarget();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Message msg = chatHandler.obtainMessage();
                        msg.what = 203;
                        msg.setData(new Bundle());
                        msg.sendToTarget();
                    }
                }
            });
        } else {
            Message msg = chatHandler.obtainMessage();
            msg.what = 202;
            msg.setData(new Bundle());
            msg.sendToTarget();
        }
    }

    //region [GET FILES]

    /**
     * This method will perform an api request against the server to sync files
     * of the given thread id, starting after the last file id stored for that thread
     *
     * @param tid - Thread id
     * @param fid - File Connect Id
     * @param before - before parameter
     * @param activityHandler - activity handler for updating view
     */
    public void getFiles(final int tid, int fid, int before, final Handler activityHandler){
        JSONObject dataObj = new JSONObject();
        Database.initiate(zContext);
        try{
            dataObj.put("tid",tid);
            // Only a stored id above 0 is sent as after, so the first sync for a thread requests
            // files with no lower bound; fid and before are never sent.
            if(sharedPreferences.getInt("LAST_FILE_ID_"+tid,0) > 0){
                dataObj.put("after",sharedPreferences.getInt("LAST_FILE_ID_"+tid,0));
            }
            Log.d("BackgroundFilesCall",gson.toJson(dataObj));
            Call call = dbHelper.getCall(zContext,"api/files/get",dataObj);
            if(call!=null){
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures are only logged; activityHandler receives no message on this
                        // path.
                        Log.d("BackgroundFilesCall","ERRRRROR");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseBody = response.body().string();
                        Log.d("BackgroundFilesCall",responseBody);
                        try{
                            // Starts from the stored value so the saved id can only grow, never
                            // move backwards.
                            int lastFileConnectId = sharedPreferences.getInt("LAST_FILE_ID_"+tid,0);
                            Log.d("BackgroundFilesCall","STEP 1");
                            JSONObject jsonObject = new JSONObject(responseBody);
                            if(jsonObject.getString("status").equals("success")){
                                Log.d("BackgroundFilesCall","STEP 2");
                                // count sits at the top level here, unlike the chat response where
                                // it is nested under data.chats.
                                if(jsonObject.getInt("count") > 0){
                                    Log.d("BackgroundFilesCall","STEP 3");
                                    JSONArray filesArray = jsonObject.getJSONArray("data");
                                    List<FileItem> newFiles = new ArrayList<FileItem>();
                                    List<FileItem> updatedFiles = new ArrayList<FileItem>();
                                    if(filesArray.length() > 0){
                                        Log.d("BackgroundFilesCall","STEP 4");
                                        Log.d("BackgroundFilesCall","Files Length -> "+filesArray.length());
                                        for(int i=0;i<filesArray.length();i++){
                                            JSONObject fileObj = filesArray.getJSONObject(i);
                                            Log.d("BackgroundFilesCall","Files Id -> "+fileObj.getString("id"));
                                            // A malformed file entry is skipped on its own; the
                                            // remaining files in the batch are still processed.
                                            try{
                                                int localId = 0;
                                                FileItem fileItem = Database.getLocalFileData(Integer.parseInt(fileObj.getString("id")));
                                                String local_path = "";
                                                if(fileItem != null){
                                                    localId = fileItem.getLocalId();
                                                    // An empty stored local path is treated the same as
                                                    // none, so the new row gets "".
                                                    if(fileItem.getLocalPath()!= null && !fileItem.getLocalPath().matches("")) {
                                                        local_path = fileItem.getLocalPath();
                                                    }
                                                }
                                                FileItem item = new FileItem();
                                                // Updated before the required fields are parsed, so
                                                // a file that fails parsing below still advances the
                                                // saved id and will not be requested again.
                                                if(lastFileConnectId < Integer.parseInt(fileObj.getString("id")))
                                                    lastFileConnectId = Integer.parseInt(fileObj.getString("id"));

                                                item.setId(Integer.parseInt(fileObj.getString("id")));
                                                item.setTid(Integer.parseInt(fileObj.getString("tid")));
                                                item.setFileConnectId(Integer.parseInt(fileObj.getString("filesConnectId")));
                                                item.setCaption(fileObj.getString("caption"));
                                                item.setLocalPath(local_path);
                                                item.setParams(fileObj.getString("params"));
                                                item.setPath(fileObj.getString("path"));
                                                item.setFullPath(fileObj.getString("fullPath"));
                                                item.setThumb_m(fileObj.getString("thumb_m"));
                                                item.setThumb_l(fileObj.getString("thumb_l"));
                                                item.setName(fileObj.getString("name"));
                                                item.setType(Integer.parseInt(fileObj.getString("type")));
                                                item.setExtension(fileObj.getString("extension"));
                                                // An empty size leaves the item's size unset rather
                                                // than failing to parse.
                                                if(!fileObj.getString("size").equals("")){
                                                    item.setSize(Long.parseLong(fileObj.getString("size")));
                                                }
                                                // A null or empty dimension becomes 0, for example
                                                // width "" gives 0 while width "640" gives 640.
                                                int width = (!fileObj.isNull("width") && !fileObj.getString("width").equals(""))?Integer.parseInt(fileObj.getString("width")) : 0;
                                                int height = (!fileObj.isNull("height") && !fileObj.getString("height").equals(""))?Integer.parseInt(fileObj.getString("height")) : 0;
                                                item.setWidth(width);
                                                item.setHeight(height);
                                                if(localId!=0){
                                                    item.setLocalId(localId);
                                                    updatedFiles.add(item);
                                                }else{
                                                    newFiles.add(item);
                                                }
                                            }catch(Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                        Log.d("BackgroundFilesCall","NEW FILES -> "+newFiles.size());
                                        Log.d("BackgroundFilesCall","UPDATED FILES -> "+updatedFiles.size());

                                        /* [INSERT VARIOUS DATA INTO THE DATABASE] */
                                        if(updatedFiles.size() > 0){
                                            /* [UPDATE FILES] */
                                            Database.updateFiles(updatedFiles);
                                        }
                                        if(newFiles.size() > 0){
                                            /* [ADD FILES] */
                                            Database.addFiles(newFiles);
                                        }
                                        // Saved only once the database writes have returned, so
                                        // the next call resumes after the highest id seen.
                                        if(lastFileConnectId > 0){
                                            /* [SAVE THE LAST FILE ID ON SHARED PREFERENCES FOR USING IT ON NEXT CALL] */
                                            editor.putInt("LAST_FILE_ID_"+tid,lastFileConnectId);
                                            editor.commit();
                                            editor.apply();
                                        }
                                        Message message = activityHandler.obtainMessage();
                                        // 200 is sent even when every file in the array failed to
                                        // parse.
                                        message.what = 200;
                                        message.setData(new Bundle());
                                        message.sendToTarget();
                                    }else{
                                        Message message = activityHandler.obtainMessage();
                                        // 201 covers every non-success outcome of getFiles: empty
                                        // results, bad status, parse errors and a null call.
                                        message.what = 201;
                                        message.setData(new Bundle());
                                        message.sendToTarget();
                                    }
                                }else{
                                    Message message = activityHandler.obtainMessage();
                                    message.what = 201;
                                    message.setData(new Bundle());
                                    message.sendToTarget();
                                }
                            }else{
                                Message message = activityHandler.obtainMessage();
                                message.what = 201;
                                message.setData(new Bundle());
                                message.sendToTarget();
                            }
                        }catch(JSONException je){
                            je.printStackTrace();
                            Message message = activityHandler.obtainMessage();
                            message.what = 201;
                            message.setData(new Bundle());
                            message.sendToTarget();
                        }
                    }
                });
            }else{
                Message message = activityHandler.obtainMessage();
                message.what = 201;
                message.setData(new Bundle());
                message.sendToTarget();
            }
        }catch(JSONException je){
            // Thrown while building the request object; the call is never made.
            je.printStackTrace();
            Message message = activityHandler.obtainMessage();
            message.what = 201;
            message.setData(new Bundle());
            message.sendToTarget();
        }catch(IOException ie){
            ie.printStackTrace();
            Message message = activityHandler.obtainMessage();
            message.what = 201;
            message.setData(new Bundle());
            message.sendToTarget();
        }
    }

    //endregion
}
