package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.ChatThread;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper wrapper for the app's local tables. Most methods check for their table and
 * create it first, so they can run before any data has been stored.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {

    public void updateChats(ChatMessage[] messages) {
        // If the table is not available, create it
        if (!checkTableExists("chats")) {
            createTable("chats");
        }

        if(!checkTableExists("chats")) {
            createTable("chats");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        // INSERT OR REPLACE means a message whose key matches an existing row overwrites that row
        // instead of failing. The statement is compiled once and reused for every message in the
        // array.
        SQLiteStatement cStatement = db.compileStatement("INSERT OR REPLACE INTO chats ( localId, id, tid, message, creator, createdOn, sync, thumb, url, number, creatorName, attachmentId, localFileUrl, isImage, attachmentData, type, taskId, taskName, altMessage, emailFid, emailFrom, emailUrl, truncated, createdOnLive, replyTo, attachmentId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        // All inserts share one transaction, so the batch is committed together and is much faster
        // than committing row by row.
        db.beginTransaction();

        for (int i = 0; i < messages.length; i++) {
            // Clearing bindings stops values from the previous message carrying over to any slot
            // that is not rebound.
            cStatement.clearBindings();
            cStatement.bindLong(1, messages[i].getLocalId());
            cStatement.bindLong(2, messages[i].getId());
            cStatement.bindLong(3, messages[i].getTid());
            cStatement.bindString(4, messages[i].getMessage());
            cStatement.bindLong(5, messages[i].getCreatorId());
            cStatement.bindLong(6, messages[i].getCreatedTime());
            cStatement.bindLong(7, messages[i].getSync());
            cStatement.bindString(8, messages[i].getThumb());
            cStatement.bindString(9, messages[i].getUrl());
            cStatement.bindString(10, messages[i].getCreatorNumber());
            cStatement.bindString(11, messages[i].getCreatorName());
            cStatement.bindLong(12, messages[i].getAttachmentId());
            // SQLiteStatement.bindString throws on null, so a missing local file URL is stored as
            // an empty string. The other bindString calls here have no such guard, so those
            // getters must return non-null values.
            if (messages[i].getLocalFileurl() == null)
                cStatement.bindString(13, "");
            else cStatement.bindString(13, messages[i].getLocalFileurl());
            cStatement.bindLong(14, messages[i].getIsImage());
            cStatement.bindString(15, messages[i].getAttachmentData());
            cStatement.bindLong(16, messages[i].getType());
            cStatement.bindLong(17, messages[i].getTaskId());
            cStatement.bindString(18, messages[i].getTaskName());
            cStatement.bindString(19, messages[i].getAltMessage());
            cStatement.bindLong(20, messages[i].getEmailFId());
            cStatement.bindString(21, messages[i].getEmailFrom());
            cStatement.bindString(22, messages[i].getEmailUrl());

            cStatement.bindLong(23, messages[i].getTruncated());
            cStatement.bindLong(24, messages[i].getCreatedTimeLive());
            cStatement.bindString(25, messages[i].getReplyTo());
            cStatement.bindLong(26, messages[i].getAttachmentId());
            cStatement.execute();
        }
        // Without setTransactionSuccessful, endTransaction rolls the whole batch back instead of
        // committing it.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns up to limit messages of thread tid, newest first. Returns null, not an empty list,
     * when no row matches. If the query throws, whatever was collected so far is returned.
     */
    public List<ChatMessage> getChats(int tid, int limit, long createdOn){
        List<ChatMessage> messages = null;
        if (!checkTableExists("chats")) {
            createTable("chats");
        }

        messages = new ArrayList<ChatMessage>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String whereclause = "";
        // if createdOn not 0 then that means we are giving an offset
        if(createdOn != 0)
            whereclause = " AND id < " + createdOn;
        try {
            // Rows with the same createdOn are ordered by id, so pages stay stable. Example: with
            // limit 20 and offset 500, this returns the 20 newest rows with id < 500.
            String query = "SELECT localId, id, tid, message, creator, createdOn, creatorName, number, thumb, url, sync, localFileUrl, isImage, attachmentData, type, taskId, taskName, altMessage, emailFid, emailFrom, emailUrl, localEmailUrl, truncated, replyTo FROM chats WHERE tid = " + Integer.toString(tid) + " " + whereclause + " ORDER BY createdOn DESC, id DESC limit " + (limit);
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setLocalId(cursor.getInt(0));
                    chatMessage.setId(cursor.getInt(1));
                    chatMessage.setTid(cursor.getInt(2));
                    chatMessage.setMessage(cursor.getString(3));
                    chatMessage.setCreatorId(cursor.getInt(4));
                    chatMessage.setCreatedTime(cursor.getLong(5));
                    // createdOnLive is not selected, so it is filled from the createdOn column.
                    chatMessage.setCreatedTimeLive(cursor.getLong(5));
                    chatMessage.setCreatorName(cursor.getString(6));
                    chatMessage.setCreatorNumber(cursor.getString(7));
                    chatMessage.setThumb(cursor.getString(8));
                    chatMessage.setUrl(cursor.getString(9));
                    chatMessage.setSync(cursor.getInt(10));
                    chatMessage.setLocalFileurl(cursor.getString(11));
                    chatMessage.setIsImage(cursor.getInt(12));
                    chatMessage.setAttachmentData(cursor.getString(13));
                    chatMessage.setType(cursor.getInt(14));
                    chatMessage.setTaskId(cursor.getInt(15));
                    chatMessage.setTaskName(cursor.getString(16));
                    chatMessage.setAltMessage(cursor.getString(17));
                    chatMessage.setEmailFId(cursor.getInt(18));
                    chatMessage.setEmailFrom(cursor.getString(19));
                    chatMessage.setEmailUrl(cursor.getString(20));
                    chatMessage.setLocalEmailUrl(cursor.getString(21));
                    chatMessage.setTruncated(cursor.getInt(22));
                    chatMessage.setReplyTo(cursor.getString(23));
                    messages.add(chatMessage);
                } while (cursor.moveToNext());
            }
            else {
                // Callers must handle null here, because an empty result is reported this way.
                messages = null;
            }
        } catch (Exception e) {} finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }

        }

        // No transaction is opened in this method, so endTransaction throws IllegalStateException.
        // That exception is swallowed.
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return messages;
    }

    public String getThreadUserName(int uid) {
        String name = "";
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT phoneNumber, fullName FROM threadUsers WHERE uid='" + uid + "' LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    cursor.getString(0);
                    name = cursor.getString(1);
                }
            }
        } catch (Exception ignore) {

        } finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }
        }

        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return name;
    }

    /**
     * Removes both the thread's messages and its chatThreads paging record, so the next load
     * starts from scratch.
     */
    public void clearChatTable(int tid) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(checkTableExists("chats")) {
            db.execSQL("DELETE FROM chats WHERE tid = " + tid);
        }

        if(checkTableExists("chatThreads")) {
            db.execSQL("DELETE FROM chatThreads WHERE id = " + tid);
        }
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
    }

    /**
     * localId is not set, so SQLite assigns it. sync is always stored as 1. The optional fields
     * below are written only when non-empty, so otherwise the column keeps its default.
     */
    public int addPubnubChatMessage(ChatMessage data) {
        if(!checkTableExists("chats"))
            createTable("chats");

        ContentValues values = new ContentValues();
        values.put("id", data.getId());
        values.put("tid", data.getTid());
        values.put("message", data.getMessage());
        values.put("attachmentId", data.getAttachmentId());
        values.put("creator", data.getCreatorId());
        values.put("createdOn", data.getCreatedTime());
        values.put("createdOnLive", data.getCreatedTime());
        values.put("sync", 1);
        values.put("url", data.getUrl());
        values.put("thumb", data.getThumb());
        values.put("isImage", data.getIsImage());
        values.put("localFileUrl", data.getLocalFileurl());
        values.put("attachmentData", data.getAttachmentData());
        values.put("taskId", data.getTaskId());
        values.put("type", data.getType());
        values.put("taskName", data.getTaskName());
        values.put("altMessage", data.getAltMessage());
        values.put("replyTo", data.getReplyTo());

        if (data.getCreatorId() > 0)
            values.put("creator", data.getCreatorId());
        // matches("") is true only for the empty string, so any non-empty number is stored.
        if (data.getCreatorNumber() != null && !data.getCreatorNumber().matches(""))
            values.put("number", data.getCreatorNumber());
        if (data.getCreatorName() != null && !data.getCreatorName().matches(""))
            values.put("creatorName", data.getCreatorName());
        if(data.getEmailFId() != 0)
            values.put("emailFid", data.getEmailFId());
        if(data.getEmailFrom() != null && !data.getEmailFrom().matches(""))
            values.put("emailFrom", data.getEmailFrom());
        if(data.getEmailUrl() != null && !data.getEmailUrl().matches(""))
            values.put("emailUrl", data.getEmailUrl());
        values.put("truncated", data.getTruncated());
        SQLiteDatabase db = this.getWritableDatabase();

        // db.insert returns -1 on failure instead of throwing.
        Long tsLong = db.insert("chats", null, values);
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        // The new row id is narrowed to int. A failed insert gives -1.
        return tsLong.intValue();
    }

    /**
     * Returns the smallest message id stored for the thread. Returns 0 when the table is missing
     * or the thread has no rows, because MIN over no rows is NULL and getInt reads NULL as 0.
     */
    public int beforeChatId(int tid) {
        int id = 0;

        if (!checkTableExists("chats")) {
            return id;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        String query = "SELECT MIN(id) FROM chats WHERE tid = " + tid + " AND (id != 0 OR id IS NOT NULL OR id != 0) ";
        try {
            cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                }
            }
        } catch (Exception ignore) {

        }
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        try {
            cursor.close();
        } catch (Exception ignore) {
        }
        return id;
    }

    /**
     * Keeps exactly one paging record per thread id. Writing again for the same id replaces the
     * earlier record.
     */
    public void updateChatThreads(ChatThread chatthread) {
        if (!checkTableExists("chatThreads")) {
            createTable("chatThreads");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        SQLiteStatement pstmt = db.compileStatement("INSERT OR REPLACE INTO chatThreads (id,first,last,previous,stopBeforeCall) VALUES (?,?,?,?,?);");
        db.beginTransaction();
        pstmt.clearBindings();
        pstmt.bindLong(1, chatthread.getId());
        pstmt.bindLong(2, chatthread.getFirst());
        pstmt.bindLong(3, chatthread.getLast());
        pstmt.bindLong(4, chatthread.getPrevious());
        pstmt.bindLong(5, chatthread.getStopBeforeCall());
        pstmt.execute();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int checkCanThreadCall(int id) {
        // 1 when the thread has no chatThreads record, 0 otherwise
        int res = 1;

        if (!checkTableExists("chatThreads")) {
            createTable("chatThreads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id,stopBeforeCall FROM chatThreads WHERE id='" + id + "' LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
            // Any existing record counts, whatever its stopBeforeCall value.
            if (cursor.getCount() > 0) {
                res = 0;
            }
        } catch (Exception ignore) {

        } finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }
        }

        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return res;
    }

    /**
     * Never returns null. When no record exists, the ChatThread is returned with its default field
     * values.
     */
    public ChatThread getChatThreadDetails(int id) {
        ChatThread thread = new ChatThread();
        if (!checkTableExists("chatThreads")) {
            createTable("chatThreads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id,first,last,previous,stopBeforeCall FROM chatThreads WHERE id='" + id + "' LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    thread.setId(cursor.getInt(0));
                    thread.setFirst(cursor.getInt(1));
                    thread.setLast(cursor.getInt(2));
                    thread.setPrevious(cursor.getInt(3));
                    thread.setStopBeforeCall(cursor.getInt(4));
                }
            }
        } catch (Exception ignore) {

        } finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }
        }

        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return thread;
    }

    public List<ChatMessage> getAttachmentImages(int tid, int limit) {
        List<ChatMessage> ls = new ArrayList<ChatMessage>();
        if (!checkTableExists("chats")) {
            createTable("chats");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // Oldest first, and only rows flagged isImage = 1.
        String query = "SELECT localId,id,localFileUrl,attachmentData,createdOn FROM chats WHERE tid="+tid+" AND isImage = 1 ORDER BY createdOn ASC";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
               if(cursor.moveToFirst()) {
                   do {
                       ChatMessage msg = new ChatMessage();
                       msg.setLocalId(cursor.getInt(0));
                       msg.setId(cursor.getInt(1));
                       msg.setLocalFileurl(cursor.getString(2));
                       msg.setAttachmentData(cursor.getString(3));
                       msg.setCreatedTime(cursor.getLong(4));
                       ls.add(msg);
                   }while(cursor.moveToNext());
                }
            }
        } catch (Exception ignore) {

        } finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }
        }
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return ls;
    }

    /**
     * A tid of -1 empties the whole notification queue. Any other value removes only that thread's
     * ZALACHAT entries. All errors are swallowed.
     */
    public void deleteChatNotifications(int tid) {
        String query;
        checkTableExists("notificationQueue");
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            if (tid == -1) {
                query = "DELETE from notificationQueue where 1 = 1";
            } else {
                query = "DELETE from notificationQueue where tid = " + tid + " AND type = \"ZALACHAT\"";
            }

            db.execSQL(query);
            db.endTransaction();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns 0 for a null phone or when nothing matches. The phone is trimmed and bound as an
     * argument. If several rows share the number, the last one read wins.
     */
    public int getThreadUserData(String phone) {
        int uid = 0;
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        if (phone == null) {
            return uid;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT uid FROM threadUsers WHERE phoneNumber = ?";
        Cursor cursor = db.rawQuery(query, new String[] { phone.trim() });
        if(cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    uid = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        try {
            cursor.close();
        } catch (Exception ignore) {

        }
        return uid;
    }

    /**
     * Returns 0 when there is no row or the stored count is zero or negative. Otherwise the last
     * positive value read is returned.
     */
    public int getQueueFailedCount(int id) {
        int count = 0;
        if (!checkTableExists("queue")) {
            createTable("queue");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT failedCount FROM queue WHERE id = " + id;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    if(cursor.getInt(0) > 0)
                        count = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        }
        try {
            cursor.close();
        } catch (Exception ignore) {

        }
        return count;
    }

    /**
     * Counts the tasks of list lid by isClosed, writes them to the list's open and closed columns,
     * and returns the same numbers. Example: 3 open and 2 closed tasks give {"open":3,"closed":2}.
     * A state with no tasks produces no row, so its column keeps its previous value.
     */
    public JSONObject updateListsCount(int lid) {
        if (!checkTableExists("lists")) {
            createTable("lists");
        }
        Cursor cursor = null;
        JSONObject data = new JSONObject();
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            String sql = "SELECT count(localid), isClosed FROM tasks WHERE lid = " + lid + " GROUP BY isClosed";
            cursor = db.rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                ContentValues values = new ContentValues();
                if (cursor.moveToFirst()) {
                    do {
                        // Any isClosed other than 1, including 0 and NULL, counts as open. If both
                        // a 0 group and a NULL group exist, the later one overwrites the earlier.
                        if(cursor.getInt(1) == 1) {
                            values.put("closed", cursor.getInt(0));
                            data.put("closed", cursor.getInt(0));
                        } else {
                            values.put("open", cursor.getInt(0));
                            data.put("open", cursor.getInt(0));
                        }
                    } while (cursor.moveToNext());
                }
                // The update runs only when at least one task exists. An empty list leaves its
                // counts untouched.
                exeUpdateQuery("lists", values, "localid = " + lid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }

        try {
            cursor.close();
        } catch (Exception ignore) {

        }

        return data;
    }

    /**
     * Returns an empty string when there is no picture. The literal text "null" is also treated as
     * no picture.
     */
    public String getCurrentUserPicture(int userId) {
        String pic = "";

        checkTableExists("threadUsers");

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT picture FROM threadUsers WHERE id='"+userId+"' LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    if(cursor.getString(0) != null && !cursor.getString(0).matches("null"))
                        pic = cursor.getString(0);
                }
            }
        } catch (Exception ignore) {

        } finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {}
        }
        try {
            db.endTransaction();
        } catch (Exception ignore) {}

        return pic.trim();
    }

    public void pinThread(int id) {
        if(!checkTableExists("threads"))
            createTable("threads");

        ContentValues values = new ContentValues();
        Date now = new Date();
        // Stores the pin time in seconds since the epoch, so pinned threads can be ordered by it.
        // A value of 0 means unpinned.
        values.put("pinned", now.getTime()/1000);
        exeUpdateQuery("threads", values, "id = " + id);
    }

    public void unpinThread(int id) {
        if(!checkTableExists("threads"))
            createTable("threads");

        ContentValues values = new ContentValues();
        values.put("pinned", 0);
        exeUpdateQuery("threads", values, "id = " + id);
    }

    public void deleteContact(MyContacts contact) {
        if (!checkTableExists("contacts"))
            createTable("contacts");

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE from contacts where id = " + contact.getId());
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
    }

    public List<Tasks> getTasksWithPosition(int lid) {
        if (!checkTableExists("tasks")) {
            createTable("tasks");
        }

        Cursor cursor = null;
        List<Tasks> allTasks = new ArrayList<>();
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            String query = "SELECT localId, position FROM tasks WHERE lid = " + lid + " ORDER BY position ASC";
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Tasks task = new Tasks();
                        task.setLocalid(cursor.getInt(0));
                        task.setPosition(cursor.getInt(1));
                        allTasks.add(task);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return allTasks;
        }

        try {
            cursor.close();
        } catch (Exception ignore) {

        }

        return allTasks;
    }

    public List<Integer> getActiveThreadIds() {
        List<Integer> aIds = new ArrayList<>();
        if(!checkTableExists("threads"))
            createTable("threads");
        Cursor cursor = null;
        try {

            SQLiteDatabase db = this.getWritableDatabase();
            // A NULL archived value counts as active, not archived.
            String query = "SELECT id FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0)";
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        aIds.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return aIds;
        }

        try {
            cursor.close();
        } catch (Exception ignore) {

        }

        return aIds;
    }

    /**
     * ids is a comma-separated list. Blank parts are skipped and each id is bound as an argument.
     * Example: "4, 7,,9" becomes IN (?,?,?) with 4, 7 and 9. A null or empty string gives IN (),
     * which SQLite accepts and which deletes nothing.
     */
    public void deleteThreads(String ids) {
        if (!checkTableExists("threads"))
            createTable("threads");

        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        if (ids != null) {
            for (String part : ids.split(",")) {
                String value = part.trim();
                if (value.isEmpty())
                    continue;
                if (placeholders.length() > 0)
                    placeholders.append(",");
                placeholders.append("?");
                args.add(value);
            }
        }

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE from threads WHERE id IN (" + placeholders + ")", args.toArray());
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
    }
}
