package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.Tasks;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG;

    // Inserting or replacing tasks in bulk; mode 1 also stores the status column
    public void addTasks(Tasks[] tasks, int isCentralTasks) {
        checkTableExists("tasks");
        SQLiteDatabase db = this.getWritableDatabase();
        // The statement has 35 placeholders, bound in column order below; a column added here
        // needs a matching bind at the same index.
        String query = "INSERT OR REPLACE INTO tasks (id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,logTime,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        if (isCentralTasks == 1) {
            // Mode 1 appends status as the 36th column and placeholder; every other value of
            // isCentralTasks leaves status out of the statement.
            query = "INSERT OR REPLACE INTO tasks (id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,logTime,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount,status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        }
        SQLiteStatement sqlDbStatement = db.compileStatement(query);
        // All rows are written in one transaction; if any bind or execute throws,
        // setTransactionSuccessful is never reached and the rows so far are not committed.
        db.beginTransaction();
        for (int i = 0; i < tasks.length; i++) {
            // Bindings are cleared for each row so no value from the previous task carries into
            // this one.
            sqlDbStatement.clearBindings();
            sqlDbStatement.bindLong(1, tasks[i].getId());
            sqlDbStatement.bindLong(2, tasks[i].getTid());
            sqlDbStatement.bindLong(3, tasks[i].getLid());
            // bindString throws on a null value, so every string getter bound here must return
            // non-null or the whole batch stops with the transaction still open.
            sqlDbStatement.bindString(4, tasks[i].getName());
            sqlDbStatement.bindString(5, tasks[i].getDescription());
            sqlDbStatement.bindLong(6, tasks[i].getPosition());
            sqlDbStatement.bindLong(7, tasks[i].getDue());
            sqlDbStatement.bindLong(8, tasks[i].getIsClosed());
            sqlDbStatement.bindLong(9, tasks[i].getClosedBy());
            sqlDbStatement.bindLong(10, tasks[i].getAttachments());
            sqlDbStatement.bindString(11, tasks[i].getClosedByName());
            sqlDbStatement.bindString(12, tasks[i].getAssigned());
            sqlDbStatement.bindString(13, tasks[i].getAssignedTo());
            sqlDbStatement.bindLong(14, tasks[i].getTime());
            sqlDbStatement.bindLong(15, tasks[i].getCreated());
            sqlDbStatement.bindLong(16, tasks[i].getClosedOn());
            sqlDbStatement.bindLong(17, tasks[i].getArchived());
            sqlDbStatement.bindLong(18, tasks[i].getSync());
            sqlDbStatement.bindString(19, tasks[i].getCreatedByName());
            sqlDbStatement.bindLong(20, tasks[i].getCreator());
            sqlDbStatement.bindLong(21, tasks[i].getPriority());
            sqlDbStatement.bindLong(22, tasks[i].getComments());
            sqlDbStatement.bindLong(23, tasks[i].getEmailFId());
            sqlDbStatement.bindString(24, tasks[i].getEmailFrom());
            sqlDbStatement.bindString(25, tasks[i].getEmailUrl());
            sqlDbStatement.bindLong(26, tasks[i].getLoggedTime());

            sqlDbStatement.bindLong(27, tasks[i].getIsRecurring());
            sqlDbStatement.bindLong(28, tasks[i].getParentTask());
            sqlDbStatement.bindLong(29, tasks[i].getRecurrencePattern());
            sqlDbStatement.bindString(30, tasks[i].getRecurrenceFrom());
            sqlDbStatement.bindLong(31, tasks[i].getRecurrenceEndType());
            sqlDbStatement.bindString(32, tasks[i].getRecurrenceEndValue());
            sqlDbStatement.bindString(33, tasks[i].getRecurrenceDaysStr());
            sqlDbStatement.bindLong(34, tasks[i].getRepeatsEvery());
            sqlDbStatement.bindLong(35, tasks[i].getRecurrenceCount());


            // Index 36 exists only in the mode-1 statement; binding it in the other mode would be
            // out of range.
            if (isCentralTasks == 1) {
                sqlDbStatement.bindLong(36, tasks[i].getStatus());
            }
            sqlDbStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Getting all tasks of a thread, keyed by live id (fetchBy 1) or local id
    public Map<Integer, Tasks> getTasks(int tid, int fetchBy) {
        checkTableExists("tasks");
        Map<Integer, Tasks> taskslist = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The fetchBy value only picks which column keys the map; both strings are the same query,
        // ordered by position ascending.
        String sql = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy, attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, createdByName, status, priority, comments, logTime, localEventId FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
        if (fetchBy == 0) {
            sql = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy, attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, createdByName, status, priority, comments, logTime, localEventId FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
        }
        Cursor cursor = db.rawQuery(sql, null);
        // A query that matches nothing yields null instead of an empty map, so callers must
        // null-check the result.
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Tasks task = new Tasks();
                    task.setLocalid(cursor.getInt(0));
                    task.setId(cursor.getInt(1));
                    task.setName(cursor.getString(2));
                    // tid is taken from the argument instead of column 3; the WHERE clause makes
                    // the two equal.
                    task.setTid(tid);
                    // lid is read as text and parsed, so a NULL or non-numeric lid makes this
                    // throw and leaves the cursor open.
                    task.setLid(Integer.parseInt(cursor.getString(4)));
                    task.setDescription(cursor.getString(5));
                    task.setPosition(cursor.getInt(6));
                    task.setDue(cursor.getLong(7));
                    task.setIsClosed(cursor.getInt(8));
                    task.setClosedBy(cursor.getInt(9));
                    task.setAttachments(cursor.getInt(10));
                    task.setClosedByName(cursor.getString(11));
                    task.setAssigned(cursor.getString(12));
                    task.setAssignedTo(cursor.getString(13));
                    task.setTime(cursor.getLong(14));
                    task.setCreator(cursor.getInt(15));
                    task.setCreated(cursor.getLong(16));
                    task.setClosedOn(cursor.getLong(17));
                    task.setArchived(cursor.getInt(18));
                    task.setCreatedByName(cursor.getString(19));
                    task.setStatus(cursor.getInt(20));
                    task.setPriority(cursor.getInt(21));
                    task.setComments(cursor.getInt(22));
                    task.setLoggedTime(cursor.getInt(23));
                    task.setLocalEventId(cursor.getInt(24));

                    // With fetchBy 1 the map is keyed by the live id, and every task not yet given
                    // one shares that id, so later rows overwrite earlier ones; any other fetchBy
                    // keys by localid, which is unique.
                    if (fetchBy == 1) {
                        taskslist.put(cursor.getInt(1), task);
                    } else {
                        taskslist.put(cursor.getInt(0), task);
                    }
                } while (cursor.moveToNext());
            }
        } else {
            taskslist = null;
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }

        try {
            // No transaction is begun in this method, so endTransaction throws and the empty catch
            // swallows it; the same pattern follows most reads and writes below.
            db.endTransaction();
        } catch (Exception e) {

        }
        return taskslist;
    }

    // Getting All Closed Tasks
    public Map<Integer, Tasks> getCompletedTasks(int tid, int lid) {
        checkTableExists("tasks");
        Map<Integer, Tasks> taskslist = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Closed, non-archived tasks of one list, newest closedOn first; the map is keyed by
        // localid, so that order only holds if the map keeps insertion order, which a HashMap does
        // not.
        String sql = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy, attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, createdByName, status, priority, comments FROM tasks WHERE tid = " + tid + " AND lid = " + lid + " AND isClosed=1 AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY closedOn DESC ";

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Tasks task = new Tasks();
                    task.setLocalid(cursor.getInt(0));
                    task.setId(cursor.getInt(1));
                    task.setName(cursor.getString(2));
                    task.setTid(tid);
                    task.setLid(Integer.parseInt(cursor.getString(4)));
                    task.setDescription(cursor.getString(5));
                    task.setPosition(cursor.getInt(6));
                    task.setDue(cursor.getLong(7));
                    task.setIsClosed(cursor.getInt(8));
                    task.setClosedBy(cursor.getInt(9));
                    task.setAttachments(cursor.getInt(10));
                    task.setClosedByName(cursor.getString(11));
                    task.setAssigned(cursor.getString(12));
                    task.setAssignedTo(cursor.getString(13));
                    task.setTime(cursor.getLong(14));
                    task.setCreator(cursor.getInt(15));
                    task.setCreated(cursor.getLong(16));
                    task.setClosedOn(cursor.getLong(17));
                    task.setArchived(cursor.getInt(18));
                    task.setCreatedByName(cursor.getString(19));
                    task.setStatus(cursor.getInt(20));
                    task.setPriority(cursor.getInt(21));
                    task.setComments(cursor.getInt(22));

                    taskslist.put(cursor.getInt(0), task);

                } while (cursor.moveToNext());
            }
        } else {
            // As in getTasks, no matching rows gives null, not an empty map.
            taskslist = null;
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }

        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return taskslist;
    }

    public long lastUpdatedThreadTime(int threadId) {
        boolean tableExist = checkTableExists("threads");
        // Stays 0 when the threads table or the row is missing, so 0 means "never fetched".
        long lastUpdateTime = 0;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT lastDataUpdateTime FROM threads where id = " + threadId;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        lastUpdateTime = cursor.getLong(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                // If rawQuery threw, cursor is still null here and the NullPointerException is
                // swallowed.
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
            Log.d("BackgroundProcessThread", "Table Present => " + lastUpdateTime);
        }
        Log.d("BackgroundProcessThread", "CAME HERE => " + lastUpdateTime);
        return lastUpdateTime;
    }

    public void updateLastFetchThreadData(int threadId, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        // time and threadId are numbers, so concatenating them into the SQL yields a well-formed
        // statement; no row changes when the id is absent.
        db.execSQL("UPDATE threads set lastDataUpdateTime = " + time + " WHERE id = " + threadId);
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    public void insertLog(String msg, LogData logData) {
        checkTableExists("logs");
    }

    public Map<Integer, Long> getLastTimePerThread() {
        checkTableExists("threads");
        Map<Integer, Long> lastTimePerThread = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT id, lastDataUpdateTime FROM threads";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        // One entry per thread id; a NULL lastDataUpdateTime reads as 0.
                        lastTimePerThread.put(cursor.getInt(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
            } else {
                // An empty threads table yields null rather than an empty map.
                lastTimePerThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            cursor.close();
        } catch (Exception e) {

        }

        try {
            db.endTransaction();
        } catch (Exception e) {

        }
        return lastTimePerThread;
    }

    // Adding new List
    public long addList(MyLists list) {
        checkTableExists("lists");
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", list.getName());
        contentValues.put("tid", list.getTid());
        contentValues.put("position", list.getPosition());
        // New lists always start unarchived.
        contentValues.put("archived", 0);
        Log.d(TAG, "NEXT POSITION " + list.getPosition());

        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the new row id, or -1 if the insert fails.
        long rowId = db.insert("lists", null, contentValues);
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return rowId;
    }

    public void updateList(MyLists list) {
        checkTableExists("lists");

        int listId = list.getId();

        SQLiteDatabase db = this.getWritableDatabase();
        // Copies the live id onto the row found by its localid, linking the local row to its live
        // record.
        db.execSQL("UPDATE lists set id = " + listId + " WHERE localid = " + list.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    public void updateListItem(MyLists list) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", list.getName());
        exeUpdateQuery("lists", contentValues, "localid = " + list.getLocalid());
    }

    public void deleteListItem(MyLists list) {
        checkTableExists("lists");
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletion is a soft delete: the row stays and the archived flag hides it from the
        // position and task queries.
        db.execSQL("UPDATE lists set archived = 1 WHERE localid = " + list.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    public void reopenTask(Tasks task) {
        checkTableExists("tasks");
        SQLiteDatabase db = this.getWritableDatabase();
        // Only isClosed is reset; closedBy, closedOn and closedByName keep their previous values.
        db.execSQL("UPDATE tasks set isClosed = 0 WHERE localid = " + task.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    public int getLiveListId(int listLId) {
        boolean tableExist = checkTableExists("lists");
        // 0 means no live id is known, either because the table or row is missing or because the
        // list has not been given one yet.
        int liveId = 0;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT id FROM lists where localid = " + listLId + " LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        liveId = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return liveId;
    }

    public int getLiveTaskId(int taskLId) {
        boolean tableExist = checkTableExists("tasks");
        int liveId = 0;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT id FROM tasks where localid = " + taskLId + " LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        liveId = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return liveId;
    }

    public int getNextPositionForList(int threadId) {
        boolean tableExist = checkTableExists("lists");
        // -1 is returned only when the lists table is missing; with the table present but no
        // matching rows, MAX gives NULL, which getInt reads as 0.
        int nextPosition = -1;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Archived lists are left out, so the positions they held can be handed out again.
            String sql = "SELECT MAX(position) FROM lists where tid = " + threadId + " AND (archived != 1 OR archived IS NULL OR archived = 0)";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        nextPosition = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
            Log.d(TAG, "Table Present => " + nextPosition);
        } else {
            Log.d(TAG, "Table Not Present");
        }
        return nextPosition;
    }

    public int getNextPositionForTask(int listId) {
        boolean tableExist = checkTableExists("tasks");
        int nextPosition = -1;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            // Both archived and closed tasks are ignored, so the next position comes from open
            // tasks only.
            String sql = "SELECT MAX(position) FROM tasks where lid = " + listId + " AND (archived != 1 OR archived IS NULL OR archived = 0) AND (isClosed != 1 OR isClosed IS NULL OR isClosed = 0)";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        nextPosition = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return nextPosition;
    }

    public int getLocalListId(int liveId) {
        boolean tableExist = checkTableExists("lists");
        // 0 means no local row has this live id.
        int listLId = 0;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT localid FROM lists where id = " + liveId + " LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        listLId = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return listLId;
    }

    public int getLocalTaskId(int liveId) {
        boolean tableExist = checkTableExists("tasks");
        int taskLId = 0;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
            String sql = "SELECT localid FROM tasks where id = " + liveId + " LIMIT 1";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        taskLId = cursor.getInt(0);
                    }
                }
            } catch (Exception e) {

            }
            try {
                cursor.close();
            } catch (Exception e) {

            }
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        return taskLId;
    }

    // Adding new Task
    public long addTask(Tasks task) {
        checkTableExists("tasks");
        ContentValues contentValues = new ContentValues();
        Log.d("ProcessQueue", "Task creator id => " + task.getCreator());
        contentValues.put("name", task.getName());
        contentValues.put("tid", task.getTid());
        contentValues.put("lid", task.getLid());
        contentValues.put("description", task.getDescription());
        contentValues.put("position", task.getPosition());
        // New local tasks get status -1, unlike bulk-synced rows, which store status only in mode
        // 1.
        contentValues.put("status", -1);
        contentValues.put("creator", task.getCreator());
        contentValues.put("priority", task.getPriority());
        // Stored in seconds since the epoch, not milliseconds; for example 1,700,000,000,123 ms
        // becomes 1,700,000,000.
        contentValues.put("created", new Date().getTime() / 1000);
        // Optional columns are written only when they hold a value, so the columns keep their
        // table defaults otherwise.
        if (task.getDue() > 0) {
            contentValues.put("due", task.getDue());
        }
        if (task.getAttachments() > 0) {
            contentValues.put("attachments", task.getAttachments());
        }
        // matches("") is true only for the empty string, so both null and "" leave assignedTo
        // unset.
        if (task.getAssignedTo() != null && !task.getAssignedTo().matches("")) {
            contentValues.put("assignedTo", task.getAssignedTo());
        }
        if (task.getComments() > 0) {
            contentValues.put("comments", task.getComments());
        }

        SQLiteDatabase db = this.getWritableDatabase();

        long rowId = db.insert("tasks", null, contentValues);
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return rowId;
    }
}
