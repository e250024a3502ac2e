package com.melsalin.zala.helpers;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Local SQLite store for threads, lists, thread users, the outgoing request queue and tasks. Most
 * methods create their table first if checkTableExists reports it missing.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG;


    /**
     * Returns archived threads, newest first, or null (not an empty array) when none match. An
     * empty filterBySearch means no name filter.
     */
    public MyThreads[] getArchivedThreads(String filterBySearch) {

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE archived = 1 ORDER BY time DESC";
        String[] selectionArgs = null;
        // Any non-empty filter is matched as a substring. For example, "ann" becomes "%ann%",
        // which matches "Joanna". The value is bound as an argument, so quotes in it need no
        // escaping.
        if (!"".equals(filterBySearch)) {
            sQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE archived = 1 AND name LIKE ? ORDER BY time DESC";
            selectionArgs = new String[]{"%" + filterBySearch + "%"};
        }

        Cursor cursor = db.rawQuery(sQuery, selectionArgs);
        MyThreads[] myThreads = null;
        if (cursor.getCount() > 0) {
            myThreads = new MyThreads[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    // The id column is read as text and parsed. A non-numeric value throws
                    // NumberFormatException here.
                    int tid = Integer.parseInt(cursor.getString(0));

                    String name = cursor.getString(1);
                    String emailPic = cursor.getString(2);
                    String isGroup = cursor.getString(9);
                    // If the display-name lookup fails, the name stored in the threads row is
                    // kept.
                    try {
                        name = getUserName(name, isGroup, 0);
                    } catch (Exception e) {
                    }

                    MyThreads myThread = new MyThreads();
                    myThread.setId(tid);
                    myThread.setName(name);
                    myThread.setPicture(emailPic);
                    myThread.setMessage(cursor.getString(3));
                    myThread.setNumbers(cursor.getString(4));
                    myThread.setTotal(cursor.getInt(5));
                    myThread.setCompleted(cursor.getInt(6));
                    myThread.setTime(cursor.getLong(7));
                    myThread.setArchived(cursor.getInt(8));
                    myThread.setIsGroup(cursor.getString(9));
                    myThread.setLastDataUpdateTime(cursor.getLong(10));
                    myThread.setPinned(cursor.getLong(11));
                    myThread.setIsOnline(cursor.getInt(12));

                    // This runs one extra COUNT query per thread row, so cost grows with the
                    // number of archived threads.
                    int unreadNotificationCount = getUnreadNotificationCount(tid);

                    myThread.setUnreadNotifications(unreadNotificationCount);
                    myThreads[i] = myThread;
                    i++;

                } while (cursor.moveToNext());
            }
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return myThreads;
    }

    /**
     * Counts queued notifications for one thread. It returns 0 when there are none or when the
     * query throws.
     */
    public int getUnreadNotificationCount(int tid) {
        if (!checkTableExists("notificationQueue")) {
            createTable("notificationQueue");
        }
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM notificationQueue WHERE tid = " + tid, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                cursor.close();

            } catch (Exception e) {
            }
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Writes lists including their localid. With INSERT OR REPLACE, a row whose key matches an
     * existing one replaces it instead of adding a duplicate. All rows go in one transaction.
     */
    public void updateLists(MyLists[] lists) {
        if (!checkTableExists("lists")) {
            createTable("lists");
        }

        SQLiteDatabase db = this.getWritableDatabase();


        String sQuery = "INSERT OR REPLACE INTO lists (localid,id,tid,name,position,open,closed,archived,sync,listEmail) VALUES (?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();
        for (int i = 0; i < lists.length; i++) {
            // clearBindings stops values from the previous row carrying over, because the one
            // compiled statement is reused for every row.
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, lists[i].getLocalid());
            sqLiteStatement.bindLong(2, lists[i].getId());
            sqLiteStatement.bindLong(3, lists[i].getTid());
            // SQLiteStatement.bindString rejects null. A list with a null name or listEmail
            // throws, and the remaining rows are not written.
            sqLiteStatement.bindString(4, lists[i].getName());
            sqLiteStatement.bindLong(5, lists[i].getPosition());
            sqLiteStatement.bindLong(6, lists[i].getOpen());
            sqLiteStatement.bindLong(7, lists[i].getClosed());
            sqLiteStatement.bindLong(8, lists[i].getArchived());
            sqLiteStatement.bindLong(9, lists[i].getSync());
            sqLiteStatement.bindString(10, lists[i].getListEmail());

            sqLiteStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same as updateLists, but localid is left out of the insert so SQLite assigns it. Use this
     * for lists that do not yet have a local row.
     */
    public void addLists(MyLists[] lists) {
        if (!checkTableExists("lists")) {
            createTable("lists");
        }

        Log.d(TAG, "Create LISTS");

        Log.d(TAG, "Size " + lists.length);
        SQLiteDatabase db = this.getWritableDatabase();


        String sQuery = "INSERT OR REPLACE INTO lists (id,tid,name,position,open,closed,archived,sync,listEmail) VALUES (?,?,?,?,?,?,?,?,?);";

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();
        for (int i = 0; i < lists.length; i++) {
            sqLiteStatement.clearBindings();
            Log.d(TAG, "Adding List for ID " + lists[i].getLocalid() + " LIVE ID => " + lists[i].getId());
            sqLiteStatement.bindLong(1, lists[i].getId());
            sqLiteStatement.bindLong(2, lists[i].getTid());
            sqLiteStatement.bindString(3, lists[i].getName());
            sqLiteStatement.bindLong(4, lists[i].getPosition());
            sqLiteStatement.bindLong(5, lists[i].getOpen());
            sqLiteStatement.bindLong(6, lists[i].getClosed());
            sqLiteStatement.bindLong(7, lists[i].getArchived());
            sqLiteStatement.bindLong(8, lists[i].getSync());
            sqLiteStatement.bindString(9, lists[i].getListEmail());

            sqLiteStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the lists of one thread ordered by position, or null when the thread has none. When
     * key is 0, archived lists are left out. A NULL archived value counts as not archived.
     */
    public Map<Integer, MyLists> getLists(int tid, int key) {
        if (!checkTableExists("lists")) {
            createTable("lists");
        }
        Map<Integer, MyLists> mapList = new HashMap<Integer, MyLists>();
        SQLiteDatabase db = this.getReadableDatabase();
        String q = "SELECT localid, id, name, tid, position, open, closed, archived FROM lists WHERE tid = " + tid + " ORDER BY position ASC";
        if (key == 0) {
            q = "SELECT localid, id, name, tid, position, open, closed, archived FROM lists WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
        }
        Cursor cursor = db.rawQuery(q, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    int localid = cursor.getInt(0);
                    MyLists myList = new MyLists();
                    myList.setLocalid(localid);
                    myList.setId(cursor.getInt(1));

                    myList.setName(cursor.getString(2));
                    // tid comes from the argument rather than column 3. Both are equal because of
                    // the WHERE clause.
                    myList.setTid(tid);
                    myList.setPosition(cursor.getInt(4));
                    myList.setOpen(cursor.getInt(5));
                    myList.setClosed(cursor.getInt(6));
                    myList.setArchived(cursor.getInt(7));
                    // key == 1 maps by server id, otherwise by local id
                    if (key == 1) {
                        mapList.put(cursor.getInt(1), myList);
                    } else {
                        mapList.put(cursor.getInt(0), myList);
                    }
                } while (cursor.moveToNext());
            }
        } else {
            mapList = null;
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        return mapList;
    }


    /**
     * Inserts or replaces thread members in one transaction. Every string field must be non-null,
     * or bindString throws partway through the batch.
     */
    public void addUsers(ThreadUsers[] threadUsers) {

        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        SQLiteDatabase db = this.getWritableDatabase();


        String sQuery = "INSERT OR REPLACE INTO threadUsers (id,tid,uid,fullName,firstName,lastName,initials,nameMid,picture,countryCode,number,phoneNumber,archived,isOnZala,isOnline,lastActive,color) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();
        for (int i = 0; i < threadUsers.length; i++) {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, threadUsers[i].getId());
            sqLiteStatement.bindLong(2, threadUsers[i].getThreadId());
            sqLiteStatement.bindLong(3, threadUsers[i].getUid());
            sqLiteStatement.bindString(4, threadUsers[i].getFullName());

            sqLiteStatement.bindString(5, threadUsers[i].getFirstName());
            sqLiteStatement.bindString(6, threadUsers[i].getLastName());
            sqLiteStatement.bindString(7, threadUsers[i].getInitials());
            sqLiteStatement.bindString(8, threadUsers[i].getNameMid());
            sqLiteStatement.bindString(9, threadUsers[i].getPicture());
            sqLiteStatement.bindString(10, threadUsers[i].getCountryCode());
            sqLiteStatement.bindString(11, threadUsers[i].getNumber());
            sqLiteStatement.bindString(12, threadUsers[i].getPhoneNumber());
            sqLiteStatement.bindLong(13, threadUsers[i].getArchived());
            sqLiteStatement.bindLong(14, threadUsers[i].getIsOnZala());
            sqLiteStatement.bindLong(15, threadUsers[i].getIsOnline());
            sqLiteStatement.bindLong(16, threadUsers[i].getLastActive());
            sqLiteStatement.bindString(17, threadUsers[i].getColor());

            sqLiteStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Loads one thread by id with its name and picture resolved through getUserName and
     * getUserPicture. Returns null when no row exists.
     */
    public MyThreads getThreadInfo(int tid) {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id, name, numbers, picture, message, total, time, unread, completed, archived, sync, isGroup, lastDataUpdateTime, pinned, isMute, color, lastMessageCreatorId, status, chatEmail, sortCheckLists, filters FROM threads WHERE id = '" + tid + "' LIMIT 1";
        MyThreads myThread = null;

        Cursor cursor = db.rawQuery(sQuery, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                myThread = new MyThreads();
                String name = cursor.getString(1);
                String isGroup = cursor.getString(11);
                String emailPic = cursor.getString(3);
                // Unlike getArchivedThreads, this lookup is not wrapped in a try block. An
                // exception from getUserName or getUserPicture propagates to the caller.
                name = getUserName(name, isGroup, 1);
                emailPic = getUserPicture(emailPic, isGroup, 1);

                myThread.setId(cursor.getInt(0));
                myThread.setName(name);
                myThread.setNumbers(cursor.getString(2));
                myThread.setPicture(emailPic);
                myThread.setMessage(cursor.getString(4));
                myThread.setTotal(cursor.getInt(5));
                myThread.setTime(cursor.getLong(6));
                myThread.setUnread(cursor.getInt(7));
                myThread.setCompleted(cursor.getInt(8));
                myThread.setArchived(cursor.getInt(9));
                myThread.setSync(cursor.getInt(10));
                myThread.setIsGroup(cursor.getString(11));
                myThread.setLastDataUpdateTime(cursor.getLong(12));
                myThread.setPinned(cursor.getLong(13));
                myThread.setIsMuted(cursor.getInt(14));
                myThread.setColor(cursor.getString(15));
                myThread.setLastMessageCreatorId(cursor.getInt(16));
                myThread.setStatus(cursor.getInt(17));
                myThread.setChatEmail(cursor.getString(18));
                myThread.setSortCheckLists(cursor.getInt(19));
                myThread.setFilters(cursor.getString(20));
                // Muted threads take the stored unread count instead of the notification queue count
                if (cursor.getInt(14) != 1) {
                    myThread.setUnreadNotifications(getUnreadNotificationCount(Integer.parseInt(cursor.getString(0))));
                } else {
                    myThread.setUnreadNotifications(cursor.getInt(7));
                }
            }
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return myThread;
    }

    /**
     * Finds the most recent thread whose isGroup value matches the argument. The argument has no
     * wildcards added, so LIKE here acts as a case-insensitive equality for ASCII text. An empty
     * string throws at charAt(0).
     */
    public MyThreads getThreadId(String isGroup) {

        String c = "" + isGroup.charAt(0);
        Log.d(TAG, c);
        // Drop a leading '+' before matching
        if (c.equals("+")) {
            // For example, "+15551234" is matched as "15551234", so numbers stored without the
            // plus sign are still found.
            isGroup = isGroup.substring(1);
        }
        checkTableExists("threads");

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id,name,picture,archived FROM threads WHERE isGroup LIKE ? ORDER BY time DESC LIMIT 1";

        MyThreads myThread = null;

        Cursor cursor = db.rawQuery(sQuery, new String[]{isGroup});
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                myThread = new MyThreads();
                myThread.setId(cursor.getInt(0));
                myThread.setName(cursor.getString(1));
                myThread.setPicture(cursor.getString(2));
                myThread.setArchived(cursor.getInt(3));
            }
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return myThread;
    }

    public void unarchiveThread(int tid) {
        checkTableExists("threads");
        SQLiteDatabase db = this.getWritableDatabase();
        String sQuery = "UPDATE threads set archived = 0 WHERE id = " + tid;
        db.execSQL(sQuery);
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Queues outgoing requests in one transaction. Null entries in the array are skipped.
     */
    public void addToPostQueue(Queue[] q) {
        checkTableExists("queue");

        SQLiteDatabase db = this.getWritableDatabase();

        String sQuery = "INSERT OR REPLACE INTO queue (method,endpoint,params,source,sourceId,isFileUpload,isPaused,taskId,tid,created,totalChunks,chunkCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();
        for (int i = 0; i < q.length; i++) {
            if (q[i] != null) {
                sqLiteStatement.clearBindings();

                // The created time is the moment of insertion in epoch milliseconds. Any created
                // value on the Queue object is not used.
                long milliSeconds = new Date().getTime();

                // method, endpoint, params and source must be non-null, or bindString throws.
                sqLiteStatement.bindString(1, q[i].getMethod());
                sqLiteStatement.bindString(2, q[i].getEndpoint());
                sqLiteStatement.bindString(3, q[i].getParams());
                sqLiteStatement.bindString(4, q[i].getSource());
                sqLiteStatement.bindLong(5, q[i].getSourceId());
                sqLiteStatement.bindLong(6, q[i].getIsFileUpload());
                sqLiteStatement.bindLong(7, q[i].getIsPaused());
                sqLiteStatement.bindLong(8, q[i].getTaskId());
                sqLiteStatement.bindLong(9, q[i].getThreadId());
                sqLiteStatement.bindLong(10, milliSeconds);
                sqLiteStatement.bindLong(11, q[i].getTotalChunks());
                sqLiteStatement.bindLong(12, q[i].getChunkCount());
                sqLiteStatement.execute();
            }

        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Returns up to limit queued requests, or null when there are none. With fileUpload 0, only
     * non-upload items that have failed fewer than 3 times are returned. Paused items are included
     * in that case.
     */
    public Queue[] getQueueItems(int limit, int fileUpload) {

        checkTableExists("queue");

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id, endpoint, method, params, source, sourceId, isFileUpload, isPaused, taskId, tid, created, totalChunks, chunkCount FROM queue WHERE (isFileUpload != 1 OR isFileUpload IS NULL OR isFileUpload = 0) AND (failedCount < 3 OR failedCount IS null OR failedCount = 0) LIMIT " + limit;

        if (fileUpload == 1) {
            // Upload items may fail up to 9 times before they are no longer picked up, and paused
            // uploads are skipped.
            sQuery = "SELECT id, endpoint, method, params, source, sourceId, isFileUpload, isPaused, taskId, tid, created, totalChunks, chunkCount FROM queue WHERE isFileUpload = 1 AND (failedCount < 10 OR failedCount IS null OR failedCount = 0) AND (isPaused != 1 OR isPaused IS NULL OR isPaused = 0) LIMIT " + limit;
        }


        Queue[] q = null;
        Cursor cursor = db.rawQuery(sQuery, null);
        if (cursor.getCount() > 0) {
            q = new Queue[cursor.getCount()];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    Queue queue = new Queue();
                    // id, sourceId and isFileUpload are parsed from text. A NULL value in any of
                    // them throws NumberFormatException, while the other columns fall back to 0
                    // through getInt.
                    queue.setId(Integer.parseInt(cursor.getString(0)));
                    queue.setEndpoint(cursor.getString(1));
                    queue.setMethod(cursor.getString(2));
                    queue.setParams(cursor.getString(3));
                    queue.setSource(cursor.getString(4));
                    queue.setSourceId(Integer.parseInt(cursor.getString(5)));
                    queue.setIsFileUpload(Integer.parseInt(cursor.getString(6)));
                    queue.setIsPaused(cursor.getInt(7));
                    queue.setTaskId(cursor.getInt(8));
                    queue.setThreadId(cursor.getInt(9));
                    queue.setCreated(cursor.getLong(10));
                    queue.setTotalChunks(cursor.getInt(11));
                    queue.setChunkCount(cursor.getInt(12));
                    q[i] = queue;
                    i++;

                } while (cursor.moveToNext());
            }
        }
        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return q;
    }


    /**
     * Removes one queue row by id. An id with no matching row deletes nothing.
     */
    public void deleteQueueData(int id) {

        checkTableExists("queue");

        SQLiteDatabase db = this.getWritableDatabase();
        String sQuery = "DELETE from queue where id = " + id;

        db.execSQL(sQuery);

        try {
            db.endTransaction();
        } catch (Exception e) {
        }

    }

    /**
     * Inserts or replaces tasks in one transaction. When relatedTo is 1, the statement has a 37th
     * column, status, and its extra placeholder is bound below. Column list, placeholders and bind
     * indexes must stay in step in both forms of the query.
     */
    public void updateTasks(Tasks[] tasks, int relatedTo) {

        checkTableExists("tasks");

        SQLiteDatabase db = this.getWritableDatabase();

        String sQuery = "INSERT OR REPLACE INTO tasks (localid,id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,localEmailUrl,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        if (relatedTo == 1) {
            sQuery = "INSERT OR REPLACE INTO tasks (localid,id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,localEmailUrl,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount,status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        }

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();

        Gson gson = new Gson();

        for (int i = 0; i < tasks.length; i++) {
            sqLiteStatement.clearBindings();
            Log.d("TaskDetails:INFO", "TASK");
            // Every task is serialised to JSON and logged, once per row.
            Log.d("TaskDetails:INFO", gson.toJson(tasks[i]));
            sqLiteStatement.bindLong(1, tasks[i].getLocalid());
            sqLiteStatement.bindLong(2, tasks[i].getId());
            sqLiteStatement.bindLong(3, tasks[i].getTid());
            sqLiteStatement.bindLong(4, tasks[i].getLid());
            // name, description and the other bindString fields must be non-null, or the batch
            // stops with an exception.
            sqLiteStatement.bindString(5, tasks[i].getName());
            sqLiteStatement.bindString(6, tasks[i].getDescription());
            sqLiteStatement.bindLong(7, tasks[i].getPosition());
            sqLiteStatement.bindLong(8, tasks[i].getDue());
            sqLiteStatement.bindLong(9, tasks[i].getIsClosed());
            sqLiteStatement.bindLong(10, tasks[i].getClosedBy());
            sqLiteStatement.bindLong(11, tasks[i].getAttachments());
            sqLiteStatement.bindString(12, tasks[i].getClosedByName());
            sqLiteStatement.bindString(13, tasks[i].getAssigned());
            sqLiteStatement.bindString(14, tasks[i].getAssignedTo());
            sqLiteStatement.bindLong(15, tasks[i].getTime());
            sqLiteStatement.bindLong(16, tasks[i].getCreated());
            sqLiteStatement.bindLong(17, tasks[i].getClosedOn());
            sqLiteStatement.bindLong(18, tasks[i].getArchived());
            sqLiteStatement.bindLong(19, tasks[i].getSync());
            sqLiteStatement.bindString(20, tasks[i].getCreatedByName());
            sqLiteStatement.bindLong(21, tasks[i].getCreator());
            sqLiteStatement.bindLong(22, tasks[i].getPriority());
            sqLiteStatement.bindLong(23, tasks[i].getComments());
            sqLiteStatement.bindLong(24, tasks[i].getEmailFId());
            sqLiteStatement.bindString(25, tasks[i].getEmailFrom());
            sqLiteStatement.bindString(26, tasks[i].getEmailUrl());
            sqLiteStatement.bindString(27, tasks[i].getLocalEmailUrl());
            sqLiteStatement.bindLong(28, tasks[i].getIsRecurring());
            sqLiteStatement.bindLong(29, tasks[i].getParentTask());
            sqLiteStatement.bindLong(30, tasks[i].getRecurrencePattern());
            sqLiteStatement.bindString(31, tasks[i].getRecurrenceFrom());
            sqLiteStatement.bindLong(32, tasks[i].getRecurrenceEndType());
            sqLiteStatement.bindString(33, tasks[i].getRecurrenceEndValue());
            sqLiteStatement.bindString(34, tasks[i].getRecurrenceDaysStr());
            sqLiteStatement.bindLong(35, tasks[i].getRepeatsEvery());
            sqLiteStatement.bindLong(36, tasks[i].getRecurrenceCount());

            // Binding index 37 without the status column in the query would fail, which is why
            // this is tied to the same relatedTo check as the query choice.
            if (relatedTo == 1) {
                sqLiteStatement.bindLong(37, tasks[i].getStatus());
            }

            sqLiteStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
