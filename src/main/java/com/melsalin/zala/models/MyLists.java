/*
 * Pairs a list's fields with three actions, each of which changes a list in the local database and
 * then queues one matching POST call. Every action initiates the Database helper first, writes the
 * local row, builds a JSON body, converts it to a string with Gson and stores it as a single Queue
 * item whose source is lists and whose source id is the local list id. createList queues only when
 * the insert returns something other than -1, while updateList and deleteList queue regardless.
 * The actions build a fresh MyLists rather than using the receiver, except that deleteList copies
 * the receiver's name.
 */
package com.melsalin.zala.models;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.helpers.Database;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLists {
    private static final String TAG = "MyLists";

    private int localid;
    private int id;
    private int tid;
    private String name;
    private int position = 0;
    private int open = 0;
    private int closed = 0;
    private int archived = 0;
    private int sync = 0;
    private String listEmail = "";
    /**
     * Stored and returned by reference with no copy; it starts null, so callers must check it
     * before iterating.
     */
    private Tasks[] tasks;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public int getClosed() {
        return closed;
    }

    public void setClosed(int closed) {
        this.closed = closed;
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

    public Tasks[] getTasks() {
        return tasks;
    }

    public void setTasks(Tasks[] tasks) {
        this.tasks = tasks;
    }

    public String getListEmail() {
        return listEmail;
    }

    public void setListEmail(String listEmail) {
        this.listEmail = listEmail;
    }


    /**
     * Requires a non-null listName, because it is trimmed before use.
     */
    public void createList(Context context, String listName, int tid) {

        Database.initiate(context);

        listName = listName.trim();

        MyLists list = new MyLists();
        list.setTid(tid);
        list.setName(listName);

        // The helper's value is incremented before use: if it returns 3, the new list gets
        // position 4.
        int position = Database.getNextPositionForList(tid);
        position++;
        list.setPosition(position);

        // Returns the new local row id as a long, which is later cast to int for the queue's
        // source id.
        long listId = Database.addList(list);
        Log.d(TAG, "LOCAL LIST ID " + listId + " => " + position);

        //If listId from Local DB is not -1, which is a success
        if (listId != -1) {

            //We add the List in the Queue and also create CallbackUrl to update the LocalId with response from server
            int queueItemsSize = 1;
            // Sized one because each action queues exactly one call.
            Queue[] queues = new Queue[queueItemsSize];
            String callbackurl = "lists";

            // Params to pass onto API
            JSONObject userObj = new JSONObject();
            // A JSONException is only printed, so the item is still queued with whatever keys were
            // put before the failure.
            try {
                userObj.put("name", listName);
                userObj.put("tid",tid);
                userObj.put("callbackUrl",callbackurl);
                // z is set to 1 in all three actions; this class never sends another value.
                userObj.put("z",1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Gson gson = new Gson();
            String listParams = gson.toJson(userObj, JSONObject.class);

            //Add the new list to Queue
            Queue q = new Queue();
            q.setSourceId((int) listId);
            q.setSource(callbackurl);
            String method = "POST";
            q.setMethod(method);
            String endpoint = "api/lists/create";
            q.setEndpoint(endpoint);
            q.setParams(listParams);
            q.setThreadId(tid);
            queues[0] = q;
            // Reached only on a successful insert; on -1 nothing is queued, and the caller gets no
            // signal because the method returns void.
            Database.addQueueItems(queues);

        }


    }

    /**
     * Unlike createList, the new name is not trimmed, and the queue item is added whatever
     * updateListItem does; lid is the local id and is also sent as id in the body.
     */
    public void updateList(Context context, String newListName, int tid, int lid) {

        Database.initiate(context);

        MyLists list = new MyLists();
        list.setTid(tid);
        list.setLocalid(lid);
        list.setName(newListName);

        Log.d(TAG, "New Name of List => " + list.getName());
        Log.d(TAG, "L Id of List => " + list.getLocalid());

        Database.updateListItem(list);

        //We add the List update in the Queue
        int queueItemsSize = 1;
        Queue[] queues = new Queue[queueItemsSize];
        String callbackurl = "lists";

        // Params to pass onto API
        JSONObject userObj = new JSONObject();
        try {
            userObj.put("name", newListName);
            userObj.put("id", lid);
            userObj.put("tid", tid);
            userObj.put("callbackUrl", callbackurl);
            userObj.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        String listParams = gson.toJson(userObj, JSONObject.class);

        //Add the list update to Queue
        Queue q = new Queue();
        q.setSourceId(lid);
        q.setSource(callbackurl);
        String method = "POST";
        q.setMethod(method);
        String endpoint = "api/lists/update";
        q.setEndpoint(endpoint);
        q.setParams(listParams);
        q.setThreadId(tid);
        queues[0] = q;
        Database.addQueueItems(queues);


    }

    /**
     * Takes only the local id; the body carries id, callbackUrl and z, but no name or thread id.
     */
    public void deleteList(Context context, int lid) {

        Database.initiate(context);

        MyLists list = new MyLists();
        list.setLocalid(lid);
        // Copies this instance's name, not a parameter, so the log line below shows null unless
        // setName was called on the receiver.
        list.setName(name);

        Log.d(TAG, "New Name of List => " + list.getName());
        Log.d(TAG, "L Id of List => " + list.getLocalid());

        Database.deleteListItem(list);

        //We add the List archive in the Queue
        int queueItemsSize = 1;
        Queue[] queues = new Queue[queueItemsSize];
        String callbackurl = "lists";

        // Params to pass onto API
        JSONObject userObj = new JSONObject();
        try {
            userObj.put("id", lid);
            userObj.put("callbackUrl", callbackurl);
            userObj.put("z", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        String listParams = gson.toJson(userObj, JSONObject.class);

        //Add the list archive to Queue
        Queue q = new Queue();
        q.setSourceId(lid);
        q.setSource(callbackurl);
        String method = "POST";
        q.setMethod(method);
        String endpoint = "api/lists/archive";
        q.setEndpoint(endpoint);
        q.setParams(listParams);
        // Unlike the other two actions, no setThreadId call is made here, so the item's thread id
        // is not set by this method.
        queues[0] = q;
        Database.addQueueItems(queues);


    }
}
