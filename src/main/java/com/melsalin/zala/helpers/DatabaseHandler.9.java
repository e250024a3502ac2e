package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Notifications;
import com.melsalin.zala.models.Search;
import com.melsalin.zala.models.ShareThreads;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * This class contains all methods for storing data on SQLite DB
 *
 */
public final class DatabaseHandler extends SQLiteOpenHelper {

    private final static String TAG = DatabaseHandler.class.getSimpleName();

    // This method will give the participant Ids of the thread id given
    public List<Integer> getParticipantIds(int tid) {
        List<Integer> members = new ArrayList<Integer>();

        Cursor cursor = null;
        SQLiteDatabase db;

        if (!this.checkTableExists("usersPerThread")) {
            createTable("usersPerThread");
        }

        try {
            db = this.getWritableDatabase();
            // Rows with archived NULL or 0 count as active, and only archived = 1 is excluded. The
            // IS NULL test is needed because in SQL "NULL != 1" is NULL, not true, so rows with no
            // archived value would otherwise be dropped.
            cursor = db.rawQuery("SELECT uid FROM usersPerThread WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0)", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        members.add(cursor.getInt(0));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On a failure the list is returned with whatever rows were collected before it, which
            // may be none.
            return members;
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }

        return members;
    }


    // Get all of the shared threads
    public ShareThreads[] getAllSharedThreads(String search) {

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        ShareThreads[] threads = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "";
        String[] selectionArgs = null;
        // Trimming is used only to decide whether a filter applies. The LIKE pattern uses the
        // untrimmed text wrapped in %, so it matches a substring, e.g. "an" matches "Dana". A null
        // search throws before any query runs.
        if (!search.trim().equals("")) {
            selectQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) AND name LIKE ? ORDER BY pinned DESC, time DESC";
            // The term is bound as an argument rather than concatenated, so quotes in it do not
            // change the SQL.
            selectionArgs = new String[]{"%" + search + "%"};
        } else {
            selectQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY pinned DESC, time DESC";
        }

        int i = 0;

        cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor.getCount() > 0) {
            Log.d(TAG, "From DB => " + cursor.getCount()+"");
            // The array is sized from the row count, so the result is null, not an empty array,
            // when no thread matches.
            threads = new ShareThreads[cursor.getCount()];
            if (cursor.moveToFirst()) {
                do {
                    ShareThreads c = new ShareThreads();
                    int isOnline = 0;
                    String tName = cursor.getString(1);
                    try {
                        // The stored name is passed through getUserName together with the isGroup
                        // column. If that throws, the raw stored name is kept.
                        tName = getUserName(tName, cursor.getString(9), 0);
                    } catch (Exception e) {
                    }
                    long lastActive = 0L;


                    // matches() tests the whole string, so only an isGroup value of exactly "1"
                    // skips the presence lookup. Those rows keep isOnline 0 and lastActive 0.
                    if (!cursor.getString(9).matches("1")) {
                        JSONObject icJson = getIsActive(cursor.getString(9), 0);
                        try {
                            // If the JSON lacks either key, any value already read stays and the
                            // rest keep their defaults of 0.
                            isOnline = icJson.getInt("isOnline");
                            lastActive = icJson.getLong("lastActive");
                        } catch(Exception e) {
                        }
                    }

                    c.setId(Integer.parseInt(cursor.getString(0)));
                    c.setName(tName);
                    c.setPicture(cursor.getString(2));
                    c.setMessage(cursor.getString(3));
                    c.setNumbers(cursor.getString(4));
                    c.setTotal(cursor.getInt(5));
                    c.setCompleted(cursor.getInt(6));
                    c.setTime(cursor.getLong(7));
                    c.setArchived(cursor.getInt(8));
                    c.setIsGroup(cursor.getString(9));
                    c.setLastDataUpdateTime(cursor.getLong(10));
                    c.setPinned(cursor.getLong(11));
                    c.setIsOnline(isOnline);
                    c.setLastActive(lastActive);
                    // This runs one extra lookup per thread row to get its unread count.
                    c.setUnreadNotifications(getUnreadNotificationCount(Integer.parseInt(cursor.getString(0))));

                    threads[i] = c;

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

        return threads;
    }

    /**
     * Remove all of the attachments related to a particular task
     */
    public void removeAllAttachments(int tid) {

        checkTableExists("attachments");
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE from attachments where taskId = " + tid;
        db.execSQL(query);

        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    /**
     * Get last unread notification
     */
    public String getLastUnreadNotification() {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String msg = "";
        try {

            if (!checkTableExists("notificationQueue")) {
                createTable("notificationQueue");
            }

            String selectQuery = "SELECT title FROM notificationQueue ORDER BY time DESC LIMIT 1";

            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    msg = cursor.getString(0);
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

        return msg;
    }


    /**
     * Get a particular list detail by the local list id
     */
    public MyLists getListInfo(int listId) {

        if (!checkTableExists("lists")) {
            createTable("lists");
        }

        MyLists list = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is compared as a quoted string, and SQLite's column affinity lets it match an
        // integer localid.
        String selectQuery = "SELECT localid,id,tid,name,position FROM lists WHERE localid = '" + listId + "' ORDER BY position LIMIT 1";

        cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                list = new MyLists();
                list.setLocalid(cursor.getInt(0));
                list.setId(cursor.getInt(1));
                list.setTid(cursor.getInt(2));
                list.setName(cursor.getString(3));
                list.setPosition(cursor.getInt(4));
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

        return list;
    }

    /**
     * Get List detials of a particular thread id
     */
    public List<MyLists> getListsToReorder(final int tid) {

        if (!checkTableExists("lists")) {
            createTable("lists");
        }

        List<MyLists> lists = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT localid, id, name, tid, position, open, closed, archived " +
                "FROM lists WHERE tid = " + tid + " " +
                "AND (archived != 1 OR archived IS NULL OR archived = 0) " +
                "ORDER BY position ASC";

        cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyLists list = new MyLists();
                    list.setLocalid(cursor.getInt(0));
                    list.setId(cursor.getInt(1));
                    list.setName(cursor.getString(2));
                    // tid is taken from the argument rather than column 3, and it is equal to it
                    // because of the WHERE clause.
                    list.setTid(tid);
                    list.setPosition(cursor.getInt(4));
                    list.setOpen(cursor.getInt(5));
                    list.setClosed(cursor.getInt(6));
                    list.setArchived(cursor.getInt(7));
                    lists.add(list);
                } while (cursor.moveToNext());
            }
        } else {
            // Callers get null, not an empty list, when the thread has no active lists.
            lists = null;
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return lists;
    }



    /**
     * Get all of the users info
     */
    public List<ThreadUsers> getAllUsers() {
        List<ThreadUsers> threadUsersList = new ArrayList<ThreadUsers>();

        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT uid, phoneNumber FROM threadUsers WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY uid asc";

        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    ThreadUsers tuser = new ThreadUsers();
                    tuser.setUid(cursor.getInt(0));
                    tuser.setPhoneNumber(cursor.getString(1));
                    threadUsersList.add(tuser);
                } while (cursor.moveToNext());
            }
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }

        return threadUsersList;
    }



    /**
     * Delete all entries from the contacts table
     */
    public void emptyContactsTable() {
        checkTableExists("contacts");
        SQLiteDatabase now = this.getWritableDatabase();
        String sql = "DELETE FROM contacts where 1 = 1";
        now.execSQL(sql);

        try {
            now.endTransaction();
        } catch(Exception e) {

        }
    }

    /**
     * Removes every local row tied to the thread. The threads table is keyed by id and the others
     * by tid. Each delete is wrapped on its own, so a failure on one table does not stop the rest.
     */
    public void blockThisThread(int tid) {
        String whereClause = "id = " + tid;
        try {
            deleteQuery("threads", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("threadUsers", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("usersPerThread", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("tasks", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("chats", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("queue", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("notificationQueue", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("lists", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("attachments", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }

        whereClause = "tid = " + tid;
        try {
            deleteQuery("activity", whereClause);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get a particular user info by his user id
     */
    public ThreadUsers getThreadUserInfo(final int uid) {

        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        ThreadUsers tUsers = new ThreadUsers();
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT phoneNumber, fullName, picture, color FROM threadUsers " +
                "WHERE uid='"+uid+"' LIMIT 1";
        Cursor cursor = db.rawQuery(selectQuery,null);

        try {

            if (cursor.getCount()>0) {
                if (cursor.moveToFirst()) {
                    tUsers.setPhoneNumber(cursor.getString(0));
                    // The display name is resolved from the stored name and phone number, with
                    // caller flag 1. If that throws, the remaining fields stay unset.
                    tUsers.setFullName(getUserName(cursor.getString(1), cursor.getString(0), 1));
                    tUsers.setPicture(cursor.getString(2));
                    tUsers.setColor(cursor.getString(3));
                }
            }
        } catch (Exception e){
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return tUsers;
    }

    /**
     * Get search threads
     */
    public List<Search> getSearchThreads() {

        List<Search> searches = new ArrayList<>();
        Cursor cursor;

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // Unlike the other thread queries, archived threads are included here. Their archived flag
        // is copied so callers can tell them apart.
        String selectQuery = "SELECT id,name,picture,numbers,time,archived,isGroup FROM threads ORDER BY pinned DESC, time DESC";

        cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Search search = new Search();
                    search.setId(Integer.parseInt(cursor.getString(0)));
                    search.setLabel(cursor.getString(1));
                    search.setPicture(cursor.getString(2));
                    // The number field carries the isGroup column (index 6), not the numbers
                    // column.
                    search.setNumber(cursor.getString(6));
                    // Type 1 marks thread results. Contact results use type 3.
                    search.setType(1);
                    search.setArchived(cursor.getInt(5));
                    searches.add(search);
                } while (cursor.moveToNext());
            }
        } else {
            // No rows gives null rather than an empty list.
            searches = null;
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return searches;
    }

    /**
     * Get search contacts whose numbers are valid for the given country
     */
    public List<Search> getSearchContacts(final String countryISO) {

        List<Search> searches = new ArrayList<>();
        Cursor cursor;

        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // GROUP BY number collapses duplicate contacts to one row per number. Case-insensitive
        // ordering keeps "alice" and "Bob" in alphabetical order.
        String selectQuery = "SELECT id, name, number, picture, iszala, sync, email FROM contacts GROUP BY number ORDER BY name COLLATE NOCASE ASC";

        cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Search search = new Search();
                    search.setId(0);
                    search.setLabel(cursor.getString(1));
                    search.setPicture(cursor.getString(3));
                    search.setNumber(cursor.getString(2));
                    search.setType(3);
                    search.setArchived(0);

                    //Check if number is valid
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    try {
                        // countryISO is the default region for numbers without a leading +.
                        // Numbers that fail to parse or are invalid for their region are left out,
                        // so the list can be empty even though rows existed. Only a table with no
                        // rows gives null.
                        if (phoneUtil.isValidNumber(phoneUtil.parse(cursor.getString(2), countryISO))) {
                            searches.add(search);
                        }
                    } catch (NumberParseException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } else {
            searches = null;
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return searches;
    }

    /**
     * Get all of the open tasks of a particular list by its local id
     */
    public List<Tasks> getOpenTasksWithPosition(final int listId) {

        if (!checkTableExists("tasks")) {
            createTable("tasks");
        }

        List<Tasks> tasksList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db;

        try {

            db = this.getWritableDatabase();
            // isClosed is filtered the same way as archived: NULL or 0 means open.
            cursor = db.rawQuery("SELECT localId, position FROM tasks WHERE lid = " + listId + " " +
                    "AND (isClosed != 1 OR isClosed IS NULL OR isClosed = 0) " +
                    "ORDER BY position ASC", null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Tasks task = new Tasks();
                        task.setLocalid(cursor.getInt(0));
                        task.setPosition(cursor.getInt(1));
                        tasksList.add(task);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Returns the tasks collected before the failure.
            return tasksList;
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }

        return tasksList;
    }

    /**
     * Get last updated time of thread
     */
    public long lastUpdatedTime(final int tid) {

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        // Stays 0 when the thread is not found or the query fails.
        long returnTime = 0;
        Cursor cursor = null;

        if (checkTableExists("threads")) {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT time FROM threads where id = " + tid;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor.getCount() > 0) {

                    if (cursor.moveToFirst())
                        returnTime = cursor.getInt(0);

                }
            } catch (Exception e) {
            }
            try {
                db.endTransaction();
            } catch (Exception e) {

            }
        }

        try {
            cursor.close();
        } catch (Exception e) {

        }

        return returnTime;
    }

    /**
     * Get user name by his phone number from the local contacts storage
     */
    public JSONObject getUserNameFromContacts(String name, final String userNumber, int caller) {
        JSONObject json = new JSONObject();
        Cursor cursor;
        SQLiteDatabase db;

        try {
            json.put("isPresent", 0);
            // Defaults are set first, so every early return still yields isPresent 0 and the name
            // as passed in.
            json.put("name", name);

            if (checkTableExists("contacts")) {
                createTable("contacts");
            }

            // The exact value "1" returns at once with the given name, without a lookup.
            if (userNumber.matches("1")) {
                return json;
            }

            db = this.getReadableDatabase();

            boolean checkPlus = false;
            // An empty number throws here and is caught, so the defaults are returned.
            if (userNumber.charAt(0) == '+')
                checkPlus = true;

            // Contacts are looked up with a leading +, so "15551234" is searched as "+15551234",
            // while "+15551234" is used unchanged.
            String number = !checkPlus ? "+" + userNumber : userNumber;
            cursor = db.rawQuery("SELECT name FROM contacts WHERE number=? GROUP BY number ORDER BY name COLLATE NOCASE ASC", new String[]{number});
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }

        try {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    json.put("name", name);
                    // isPresent 1 means the number was found in local contacts and name now holds
                    // the contact's name.
                    json.put("isPresent", 1);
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

        return json;
    }

    /**
     * Get all the notifications of available of the current thread
     */
    public List<Notifications> getThreadNotifications(final int tid) {
        List<Notifications> notificationsList = new ArrayList<>();
        // Stays null unless at least one row is read, so callers must handle null for a thread
        // with no notifications.
        List<Notifications> result = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {

            checkTableExists("notificationQueue");

            String selectQuery = "SELECT id, title, content, tid, time, type, extra FROM notificationQueue WHERE tid = " + tid + " ORDER BY time DESC";

            cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {
                    do {
                        Notifications n = new Notifications();

                        n.setId(Integer.parseInt(cursor.getString(0)));
                        n.setTitle(cursor.getString(1));
                        n.setContent(cursor.getString(2));
                        n.setTid(cursor.getInt(3));
                        n.setTime(cursor.getLong(4));
                        n.setType(cursor.getString(5));
                        n.setExtra(cursor.getString(6));

                        notificationsList.add(n);
                    } while (cursor.moveToNext());
                }
                result = notificationsList;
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

        return result;
    }

    /**
     * Get common thread with a particular user
     */
    public int getCommonThread(final int userId) {

        checkTableExists("threadUsers");
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT phoneNumber FROM threadUsers WHERE uid = " + userId + " LIMIT 1";
        Cursor cursor = null;
        int tid = 0;

        try {
            cursor = db.rawQuery(query, null);

            // moveToFirst is only reached when rows exist, because && short-circuits.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                MyThreads thread = getThreadId(number);
                if (thread != null) {
                    // An id of 0 is treated the same as no thread, and 0 is returned.
                    if (thread.getId() != 0)
                        tid = thread.getId();
                }
            }

            cursor.close();

        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
        }

        return tid;
    }



    /**
     * Update name in table
     */
    public void updateName(final String userNumber, final String userName) {

        // An empty userNumber throws here, since there is no first character.
        char x = userNumber.charAt(0);
        Log.d(TAG, x+"");
        String number = userNumber;
        if (x == '+') {
            // A leading + is removed before matching, e.g. "+4477" becomes "4477".
            number = userNumber.substring(1);
        }
        ContentValues cv = new ContentValues();
        cv.put("fullName", userName);
        // The number is escaped and quoted, so "4477" becomes '4477' in the WHERE clause.
        String quotedNumber = DatabaseUtils.sqlEscapeString(number);
        // In SQLite a unary + leaves its operand unchanged, so this compares phoneNumber with the
        // quoted number.
        exeUpdateQuery("threadUsers", cv, "phoneNumber = +" + quotedNumber);
        cv = new ContentValues();
        cv.put("name", userName);
        // Threads whose isGroup holds the same number get the new name as well.
        exeUpdateQuery("threads", cv, "isGroup = +" + quotedNumber);
    }


    /**
     * Delete all entries from contcats table
     */
    public void deleteAllContacts() {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "DELETE FROM contacts WHERE 1=1";
        try {
            db.execSQL(query);
            Log.d(TAG, "TABLE EMPTIED => contacts");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            db.endTransaction();
        } catch (Exception e) {
        }
    }


    /**
     * Get local comment data by the comment id
     */
    public TaskComments getLocalCommentData(int commentId) {
        TaskComments comment = null;

        // If the table does not exist, null is returned and the table is not created.
        if (checkTableExists("taskComments")) {

            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT localId, localPath FROM taskComments where id = " + commentId + " LIMIT 1";

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);

                // Only the first matching comment is read, because of LIMIT 1. A missing id gives
                // null.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    comment = new TaskComments();
                    comment.setLocalId(cursor.getInt(0));
                    comment.setLocalPath(cursor.getString(1));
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
        }
        return comment;
    }


}
