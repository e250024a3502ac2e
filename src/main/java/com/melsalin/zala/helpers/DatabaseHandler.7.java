package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.TaskComments;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG;

    //Public functions

    /**
     * Function to get activity list from the local database
     *
     * @param tid       Team id of the activity to be returned, Passing 0 bypasses team filtering
     * @param taskId    Task id of the activity to be returned, Passing 0 bypasses task filtering
     * @param offset    Offset value for the activity results being returned
     * @param creatorId Creator id of the activity to be returned, Passing 0 or less bypasses creator filtering
     * @return the matching activities, or null when none are found
     */
    public List<Activity> getActivity(int tid, int taskId, int offset, int creatorId) {
        this.checkTableExists("activity");
        List<Activity> actList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String filterString = "";

        //filtering activity list based on teamId
        if (tid != 0) {
            filterString += " AND tid = " + tid;
        }

        //filtering activity list based on taskId
        if (taskId != 0) {
            filterString += " AND taskId = " + taskId;
        }

        //filtering activity list based on creator
        if (creatorId > 0) {
            filterString += " AND creator = " + creatorId;
        }

        String selectStatement = "SELECT localid, id, tid, taskId, isComment, comment, info, creator, creatorName, creatorPicture, time, creatorInfo" +
                " FROM activity" +
                " WHERE (archived != 1 OR archived IS NULL OR archived = 0) ";

        // Without a team, task or creator filter, the list is limited to rows flagged fromMainCall
        // = 1. Any filter value clears this limit, so filtered and unfiltered lists can come from
        // different row sets.
        if (filterString.matches("")) {
            filterString += " AND fromMainCall = 1";
        }
        // Pages are a fixed 20 rows ordered by server id, highest first. The offset counts rows,
        // not pages, so the second page is offset 20.
        selectStatement += filterString + " ORDER BY id DESC LIMIT 20 OFFSET " + offset;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectStatement, null);

            if (cursor.moveToFirst()) {
                do {
                    Activity activity = new Activity();
                    activity.setLocalId(cursor.getInt(0));
                    activity.setId(cursor.getInt(1));
                    activity.setTid(cursor.getInt(2));
                    activity.setTaskId(cursor.getInt(3));
                    activity.setIsComment(cursor.getInt(4));
                    activity.setComment(cursor.getString(5));
                    activity.setInfo(cursor.getString(6));
                    activity.setCreator(cursor.getInt(7));
                    activity.setCreatorName(cursor.getString(8));
                    activity.setCreatorPicture(cursor.getString(9));
                    activity.setTime(cursor.getLong(10));
                    activity.setCreatorInfo(cursor.getString(11));
                    actList.add(activity);
                } while (cursor.moveToNext());
            } else {
                // When no rows match, callers get null, not an empty list, and must check for null
                // before iterating. The same holds when offset runs past the last row.
                actList = null;
            }

            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception exception) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        try {
            // No transaction is started in this method, so endTransaction has nothing to end here.
            // The failure it raises is swallowed by the empty catch.
            db.endTransaction();
        } catch (Exception e) {
        }
        return actList;
    }

    public long lastUpdatedActivity(int tid, int taskId) {
        boolean tableExists = this.checkTableExists("activity");
        long timeStamp = 0;
        Cursor cursor = null;
        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();
            String filterString = "";
            //filtering activity list based on teamId
            if (tid != 0) {
                filterString += " AND tid = " + tid;
            }

            //filtering activity list based on taskId
            if (taskId != 0) {
                filterString += " AND taskId = " + taskId;
            }

            // The name says timestamp, but this counts matching non-archived rows. The count is
            // what gets returned.
            String selectStatement = "SELECT COUNT(*) FROM activity WHERE (archived != 1 OR archived IS NULL OR archived = 0)";

            // The fromMainCall limit applies only when both tid and taskId are zero, the same rule
            // as getActivity without its creator filter.
            if (tid == 0 && taskId == 0) {
                filterString += " AND fromMainCall = 1";
            }

            selectStatement += filterString;

            try {
                cursor = db.rawQuery(selectStatement, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // Read with getInt, so the count fits in an int before it is widened to
                        // the long return value.
                        timeStamp = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
            }

            try {
                db.endTransaction();
            } catch (Exception e) {
            } finally {

            }
        }
        // The cursor is still null when the table is missing or rawQuery threw. close then raises
        // NullPointerException, which the empty catch swallows.
        try {
            cursor.close();
        } catch (Exception e) {

        }

        return timeStamp;
    }

    public int getMainCallFlag(int localId) {
        boolean tableExists = this.checkTableExists("activity");
        int mainCall = 0;
        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

            // Looks up a single row by its local key. Returns 0 when the row or the table is
            // missing, or the query fails.
            String selectStatement = "SELECT fromMainCall FROM activity where localId = " + localId + " LIMIT 1";

            Cursor cursor = null;

            try {
                cursor = db.rawQuery(selectStatement, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        mainCall = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        return mainCall;
    }

    /**
     * Maps a server comment id to its local row key. Returns 0 when there is no match, so a real
     * local key of 0 cannot be told apart from "not found".
     */
    public int getLocalCommentId(int id) {
        int key = 0;
        boolean tableExists = this.checkTableExists("taskComments");

        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectStatement = "SELECT localId" +
                    " FROM taskComments" +
                    " where id = " + id + " LIMIT 1";

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectStatement, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        key = cursor.getInt(0);
                    }
                }
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    cursor.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            try {
                db.endTransaction();
            } catch (Exception e) {
            }
            Log.d(TAG, "Local id for " + id + " |||| Present => " + key);
        }
        return key;
    }

    /**
     * Reverse of getLocalCommentId: maps a local key to the server id, with 0 meaning not found.
     */
    public int getLiveCommentId(int localId) {
        int key = 0;
        boolean tableExists = this.checkTableExists("taskComments");

        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

            String selectStatement = "SELECT id" +
                    " FROM taskComments" +
                    " where localId = " + localId + " LIMIT 1";

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectStatement, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        key = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }

            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        return key;
    }

    //updating comment table
    public void updateTaskComments(TaskComments[] comments) {
        boolean tableExists = this.checkTableExists("taskComments");

        if (!tableExists) {
            this.createTable("taskComments");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        String insertStatement = "INSERT OR REPLACE INTO taskComments (" +
                "localId,id,tid,taskId,isComment,comment,info,position,creator,creatorName,creatorPicture,time,sync,archived,creatorInfo,localTaskId,localPath" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";


        SQLiteStatement statement = db.compileStatement(insertStatement);

        // The statement is compiled before the transaction begins. All rows are then committed
        // together, so a failure partway through rolls back the whole batch only if endTransaction
        // runs without setTransactionSuccessful.
        db.beginTransaction();

        for (int i = 0; i < comments.length; i++) {
            statement.clearBindings();

            Log.d(TAG, "UPDATE ID => " + comments[i].getId() + " ||| local path => " + comments[i].getLocalPath());

            statement.bindLong(1, comments[i].getLocalId());

            statement.bindLong(2, comments[i].getId());

            statement.bindLong(3, comments[i].getTid());

            statement.bindLong(4, comments[i].getTaskId());

            statement.bindLong(5, comments[i].getIsComment());

            // bindString rejects null arguments with IllegalArgumentException. Every string field
            // on each comment must therefore be non-null, or the loop stops before the transaction
            // ends.
            statement.bindString(6, comments[i].getComment());

            statement.bindString(7, comments[i].getInfo());

            statement.bindString(8, comments[i].getPosition());

            statement.bindLong(9, comments[i].getCreator());

            statement.bindString(10, comments[i].getCreatorName());

            statement.bindString(11, comments[i].getCreatorPicture());

            statement.bindLong(12, comments[i].getTime());

            statement.bindLong(13, comments[i].getSync());

            statement.bindLong(14, comments[i].getArchived());

            statement.bindString(15, comments[i].getCreatorInfo());

            statement.bindLong(16, comments[i].getLocalTaskId());

            statement.bindString(17, comments[i].getLocalPath());

            // An exception from here skips both setTransactionSuccessful and endTransaction, which
            // leaves the transaction open on this connection.
            statement.execute();

        }
        db.setTransactionSuccessful();

        db.endTransaction();
    }

    /**
     * Unlike updateTaskComments, this leaves localId unbound so SQLite assigns a new key.
     * Replacement then happens only on another unique constraint, if the schema has one. Positions
     * shift down by one against updateTaskComments.
     */
    public void addTaskComments(TaskComments[] comments) {
        boolean tableExists = this.checkTableExists("taskComments");

        if (!tableExists) {
            this.createTable("taskComments");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        String insertStatement = "INSERT OR REPLACE INTO taskComments (" +
                "id,tid,taskId,isComment,comment,info,position,creator,creatorName,creatorPicture,time,sync,archived,creatorInfo,localTaskId,localPath" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";


        SQLiteStatement statement = db.compileStatement(insertStatement);

        db.beginTransaction();

        for (int i = 0; i < comments.length; i++) {
            statement.clearBindings();

            Log.d(TAG, "ID => " + comments[i].getId() + " ||| local path => " + comments[i].getLocalPath());

            statement.bindLong(1, comments[i].getId());

            statement.bindLong(2, comments[i].getTid());

            statement.bindLong(3, comments[i].getTaskId());

            statement.bindLong(4, comments[i].getIsComment());

            statement.bindString(5, comments[i].getComment());

            statement.bindString(6, comments[i].getInfo());

            statement.bindString(7, comments[i].getPosition());

            statement.bindLong(8, comments[i].getCreator());

            statement.bindString(9, comments[i].getCreatorName());

            statement.bindString(10, comments[i].getCreatorPicture());

            statement.bindLong(11, comments[i].getTime());

            statement.bindLong(12, comments[i].getSync());

            statement.bindLong(13, comments[i].getArchived());

            statement.bindString(14, comments[i].getCreatorInfo());

            statement.bindLong(15, comments[i].getLocalTaskId());

            statement.bindString(16, comments[i].getLocalPath());

            statement.execute();

        }
        db.setTransactionSuccessful();

        db.endTransaction();
    }

    //returning list of comments
    public List<TaskComments> getTasksComments(int tid, int localTaskId, int offset, int limit) {
        this.checkTableExists("taskComments");
        List<TaskComments> commentsList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String filterString = "";

        //filtering comments based on teamId
        if (tid != 0) {
            filterString += " AND tid = " + tid;
        }

        //filtering comments based on local task id
        if (localTaskId != 0) {
            // Filters on localTaskId, not taskId, so comments made offline that are not yet linked
            // to a server task still show up.
            filterString += " AND localTaskId = " + localTaskId;
        }


        String selectStatement = "SELECT localId, id, tid, taskId, localTaskId, isComment, comment, info, creator, creatorName, creatorPicture, time, creatorInfo, localPath" +
                " FROM taskComments" +
                " WHERE (archived != 1 OR archived IS NULL OR archived = 0) " +
                filterString + " ORDER BY time DESC LIMIT " + limit + " OFFSET " + offset;
        Log.d("TaskDetails", selectStatement);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectStatement, null);

            if (cursor.moveToFirst()) {
                do {
                    TaskComments taskComments = new TaskComments();
                    taskComments.setLocalId(cursor.getInt(0));
                    taskComments.setId(cursor.getInt(1));
                    taskComments.setTid(cursor.getInt(2));
                    taskComments.setTaskId(cursor.getInt(3));
                    taskComments.setLocalTaskId(cursor.getInt(4));
                    taskComments.setIsComment(cursor.getInt(5));
                    taskComments.setComment(cursor.getString(6));
                    taskComments.setInfo(cursor.getString(7));
                    taskComments.setCreator(cursor.getInt(8));
                    taskComments.setCreatorName(cursor.getString(9));
                    taskComments.setCreatorPicture(cursor.getString(10));
                    taskComments.setTime(cursor.getLong(11));
                    taskComments.setCreatorInfo(cursor.getString(12));
                    taskComments.setLocalPath(cursor.getString(13));
                    // The log labels column 13 as "Localid", but that column holds localPath.
                    Log.d(TAG, "Comment ID: " + cursor.getInt(1) + " == Localid: " + cursor.getString(13));
                    commentsList.add(taskComments);
                } while (cursor.moveToNext());
            } else {
                commentsList = null;
            }

            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception exception) {
            try {
                cursor.close();
            } catch (Exception e) {
            }
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        return commentsList;
    }

    public int addTaskComment(TaskComments comments) {
        boolean tableExists = this.checkTableExists("taskComments");

        if (!tableExists) {
            this.createTable("taskComments");
        }
        ContentValues values = new ContentValues();

        values.put("localTaskId", comments.getLocalTaskId());
        values.put("tid", comments.getTid());
        values.put("creatorInfo", comments.getCreatorInfo());
        values.put("position", comments.getPosition());
        values.put("creator", comments.getCreator());
        values.put("creatorName", comments.getCreatorName());
        values.put("creatorPicture", comments.getCreatorPicture());
        values.put("taskId", comments.getTaskId());
        // Comments added through this method are always stored with isComment = 1, whatever the
        // model holds. id and sync are not set, so a new local row has no server id yet.
        values.put("isComment", 1);
        values.put("comment", comments.getComment());
        values.put("info", comments.getInfo());
        values.put("creatorInfo", comments.getCreatorInfo());
        values.put("time", comments.getTime());
        values.put("localPath", comments.getLocalPath());

        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns the new row id, or -1 on failure. The value is narrowed to int before it
        // is returned.
        Long returnVal = db.insert("taskComments", null, values);
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        // Runs after the insert, so the count it refreshes includes the new comment.
        this.updateCommentsCount(comments.getLocalTaskId());

        return returnVal.intValue();
    }

    /**
     * Clears both the activity table and the taskComments table, not only activity.
     */
    public void clearActivityTable() {
        SQLiteDatabase db = this.getWritableDatabase();


        boolean tableExists = this.checkTableExists("activity");
        if (tableExists) {
            db.execSQL("DELETE FROM activity");
        }

        tableExists = this.checkTableExists("taskComments");
        if (tableExists) {
            db.execSQL("DELETE FROM taskComments");
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * The taskId argument is not used. Every comment row is deleted, whatever the task.
     */
    public void clearTaskCommentsTable(int taskId) {
        SQLiteDatabase db = this.getWritableDatabase();

        boolean tableExists = this.checkTableExists("taskComments");
        if (tableExists) {
            db.execSQL("DELETE FROM taskComments");
        }

        try {
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the chats table on demand, so a first call on a fresh database returns null instead
     * of failing. Null also means no row has that server id.
     */
    public ChatMessage getLocalChatId(int id) {
        boolean tableExists = this.checkTableExists("chats");
        ChatMessage storedMessage = null;

        if (!tableExists) {
            this.createTable("chats");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String selectStatement = "SELECT localId, attachmentId, localFileUrl, isImage, localEmailUrl" +
                " FROM chats" +
                " where id = " + id + " LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectStatement, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    storedMessage = new ChatMessage();
                    storedMessage.setLocalId(cursor.getInt(0));
                    storedMessage.setAttachmentId(cursor.getInt(1));
                    storedMessage.setLocalFileurl(cursor.getString(2));
                    storedMessage.setIsImage(cursor.getInt(3));
                    // Only the local bookkeeping fields are filled in. Other ChatMessage fields
                    // keep their defaults.
                    storedMessage.setLocalEmailUrl(cursor.getString(4));
                }
            }

            try {
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                cursor.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        return storedMessage;
    }

    public int getLiveChatId(int localId) {
        boolean tableExists = this.checkTableExists("chats");

        if (!tableExists) {
            this.createTable("chats");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String selectStatement = "SELECT id" +
                " FROM chats" +
                " where localId = " + localId + " LIMIT 1";

        Cursor cursor = null;
        int key = 0;
        try {
            cursor = db.rawQuery(selectStatement, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    key = cursor.getInt(0);
                }
            }
            try {
                cursor.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            try {
                cursor.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        return key;
    }

    /*-------------------Chats Database Functions-------------------*/
    public int addChatMessage(ChatMessage chatMessage) {
        boolean tableExists = this.checkTableExists("chats");

        if (!tableExists) {
            this.createTable("chats");
        }

        ContentValues values = new ContentValues();

        values.put("tid", chatMessage.getTid());
        values.put("message", chatMessage.getMessage());
        values.put("creator", chatMessage.getCreatorId());
        values.put("createdOn", chatMessage.getCreatedTime());
        values.put("localFileUrl", chatMessage.getLocalFileurl());
        values.put("isImage", chatMessage.getIsImage());
        // New local messages start with sync = 0 and no server id. createChats later brings in
        // server rows with their ids.
        values.put("sync", 0);
        values.put("attachmentData", chatMessage.getAttachmentData());
        values.put("replyTo", chatMessage.getReplyTo());

        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the new local row id, or -1 if the insert failed, narrowed to int.
        Long returnVal = db.insert("chats", null, values);

        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return returnVal.intValue();
    }

    public int lastUpdatedChatId(int tid) {
        boolean tableExists = this.checkTableExists("chats");
        int lastId = 0;
        Cursor cursor = null;
        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

            // MAX(id) over an empty set yields a single NULL row, which getInt reads as 0. A team
            // with no chats therefore returns 0.
            String selectStatement = "SELECT MAX(id) FROM chats WHERE tid = " + tid;

            try {
                cursor = db.rawQuery(selectStatement, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        lastId = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
            }

            try {
                db.endTransaction();
            } catch (Exception e) {
            } finally {

            }
        }
        // The same null cursor case as lastUpdatedActivity: when the table is missing, close is
        // called on null and the exception is ignored.
        try {
            cursor.close();
        } catch (Exception e) {

        }

        return lastId;
    }

    public void createChats(ChatMessage[] chats) {

        boolean chatsTableExists = this.checkTableExists("chats");
        if (!chatsTableExists) {
            this.createTable("chats");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows are keyed for replace by the id column, assuming it is the table's key. Re-fetching
        // a server message overwrites it, which can also overwrite local fields such as
        // localFileUrl with the server-side values. Positions 1 to 24 must follow this column
        // list.
        String insertStatement = "INSERT OR REPLACE INTO chats (" +
                "id,tid,message,thumb,url,number,creatorName,creator,createdOn,sync, localFileUrl , isImage, attachmentData, type, taskId, taskName, altMessage, emailFid, emailFrom, emailUrl, truncated, createdOnLive, replyTo, attachmentId" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";


        SQLiteStatement statement = db.compileStatement(insertStatement);

        db.beginTransaction();

        for (int i = 0; i < chats.length; i++) {

            statement.clearBindings();

            statement.bindLong(1, chats[i].getId());
            statement.bindLong(2, chats[i].getTid());
            statement.bindString(3, chats[i].getMessage());
            statement.bindString(4, chats[i].getThumb());
            statement.bindString(5, chats[i].getUrl());
            statement.bindString(6, chats[i].getCreatorNumber());
            statement.bindString(7, chats[i].getCreatorName());
            statement.bindLong(8, chats[i].getCreatorId());
            statement.bindLong(9, chats[i].getCreatedTime());
            statement.bindLong(10, chats[i].getSync());
            // Every bound string must be non-null, because bindString throws on null. That
            // includes local-only fields such as localFileUrl and replyTo for messages that came
            // from the server.
            statement.bindString(11, chats[i].getLocalFileurl());
            statement.bindLong(12, chats[i].getIsImage());
            statement.bindString(13, chats[i].getAttachmentData());
            statement.bindLong(14, chats[i].getType());
            statement.bindLong(15, chats[i].getTaskId());
            statement.bindString(16, chats[i].getTaskName());
            statement.bindString(17, chats[i].getAltMessage());
            statement.bindLong(18, chats[i].getEmailFId());
            statement.bindString(19, chats[i].getEmailFrom());
            statement.bindString(20, chats[i].getEmailUrl());
            statement.bindLong(21, chats[i].getTruncated());
            statement.bindLong(22, chats[i].getCreatedTimeLive());
            statement.bindString(23, chats[i].getReplyTo());
            statement.bindLong(24, chats[i].getAttachmentId());

            // An exception here leaves the transaction open, because the empty finally blocks
            // below add no cleanup.
            statement.execute();
        }
        try {
            db.setTransactionSuccessful();
        } finally {
        }


        try {
            db.endTransaction();
        } finally {
        }

    }


}
