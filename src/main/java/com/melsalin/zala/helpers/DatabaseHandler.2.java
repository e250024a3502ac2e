package com.melsalin.zala.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class DatabaseHandler extends SQLiteOpenHelper {

    String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts ( " +
            "id INTEGER PRIMARY KEY, name TEXT, number TEXT, email TEXT, identifier TEXT, " +
            "picture TEXT, organization TEXT, iszala INT, params TEXT, sync INT)";

    String CREATE_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS logs ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, timestamp LONG, params TEXT)";

    String CREATE_LISTS_TABLE = "CREATE TABLE IF NOT EXISTS lists ( " +
            "localid INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, tid INTEGER, name TEXT, position" +
            " INTEGER, open INTEGER, closed INTEGER, " +
            "archived INTEGER, sync INTEGER, listEmail TEXT, " +
            "isClosed INT)";

    String USERS_PER_THREAD = "CREATE TABLE IF NOT EXISTS usersPerThread ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, tid INTEGER, uid INTEGER, " +
            "archived INTEGER, isAdmin INTEGER)";

    String PUBNUB_QUEUE = "CREATE TABLE IF NOT EXISTS pubnubQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, time LONG, ignore int)";

    String NOTIFICATION_QUEUE = "CREATE TABLE IF NOT EXISTS notificationQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT, tid INT, time LONG, " +
            "extra TEXT, type TEXT, taskId INT)";

    String THREADS_UPDATES = "CREATE TABLE IF NOT EXISTS chatThreads ( " +
            "id INTEGER PRIMARY KEY, first INTEGER, last INTEGER, previous INTEGER, stopBeforeCall INTEGER)";

    public Map<Long, MyContacts> getAllUnsyncedContacts(int unsyncedCount) {
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }
        Map<Long, MyContacts> returnedContacts = new HashMap<Long, MyContacts>();
        SQLiteDatabase db = this.getReadableDatabase();
        Log.d("BackgroundCron", "SELECT id,name," +
                "number,picture,email,organization FROM contacts WHERE sync != 1 GROUP BY number "
                + "ORDER BY name COLLATE NOCASE ASC LIMIT " + (unsyncedCount <= 0 ? 25 : unsyncedCount));
        Cursor cursor = db.rawQuery("SELECT id,name," +
                "number,picture,email,organization FROM contacts WHERE sync != 1 GROUP BY number"
                + " ORDER BY name COLLATE NOCASE ASC LIMIT " + (unsyncedCount <= 0 ? 25 : unsyncedCount), null);
// Move to first row
        if (cursor.getCount() > 0) {
            Log.d("BackgroundCron", "Cursor length => " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    MyContacts contact = new MyContacts();

                    // The id is parsed from its text form, so an id outside the int range throws
                    // NumberFormatException.
                    contact.setId(Integer.parseInt(cursor.getString(0)));
                    contact.setName(cursor.getString(1));
                    contact.setNumber(cursor.getString(2));
                    contact.setPicture(cursor.getString(3));
                    contact.setEmail(cursor.getString(4));
                    contact.setOrganization(cursor.getString(5));


                    // The map key is the row id read as a long. GROUP BY number already collapses
                    // contacts sharing a number to one row, so each number appears once.
                    returnedContacts.put(cursor.getLong(0), contact);
                } while (cursor.moveToNext());
            }
        } else {
            // When there are no unsynced rows this returns null rather than an empty map, so
            // callers must check for null.
            returnedContacts = null;
        }

        try {
            cursor.close();
        } catch (Exception Ex) {
        }
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
        return returnedContacts;
    }


    public long getLastUpdatedThread() {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }
        Cursor cursor = null;
        // Stays 0 when the table is empty or the query throws; MAX over no rows yields NULL, which
        // also reads as 0.
        long returnedTime = 0;
        if (checkTableExists("threads")) {
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                cursor = db.rawQuery("SELECT MAX(time) FROM threads", null);
                // Move to first row
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    returnedTime = cursor.getInt(0);
                }
            } catch (Exception Ex) {
            }
            try {
                db.endTransaction();
            } catch (Exception Ex) {
            }
        }
        try {
            cursor.close();
        } catch (Exception Ex) {
        }
        return returnedTime;
    }

    /**
     * Returns true only when the table already existed before the call. When it is missing, the
     * table is created here and false is still returned, so a caller's own createTable runs a
     * second time. The shown CREATE statements use IF NOT EXISTS, so that second run has no
     * effect.
     */
    public boolean checkTableExists(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db
                .rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                        new String[]{tableName});

        try {
            if (cursor.getCount() > 0) {
                try {
                    cursor.close();
                } catch (Exception Ex) {
                }
                try {
                    db.endTransaction();
                } catch (Exception Ex) {
                }
                return true;
            }
            // A missing table is created here as a side effect of the check itself.
            createTable(tableName);
        } catch (Exception Ex) {
            try {
                cursor.close();
            } catch (Exception E) {
            }
            try {
                db.endTransaction();
            } catch (Exception E) {
            }
            return false;
        }
        try {
            cursor.close();
        } catch (Exception Ex) {
        }
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
        try {
            db.endTransaction();
        } catch (Exception E) {
        }
        return false;
    }

    public void addThreads(List<MyThreads> threadsS) {
        Log.d("ADDTHREADS", "Add Threads");
        if (!checkTableExists("threads")) {
            createTable("threads");
        }
        SQLiteDatabase db = this.getWritableDatabase();


        // INSERT OR REPLACE keyed on id replaces an existing thread row as a whole. Any threads
        // column not listed here goes back to its default on every update.
        SQLiteStatement stmt = db.compileStatement
                ("INSERT OR REPLACE INTO threads (id,name,numbers,picture,message,total,time,unread,completed,archived,sync,isGroup,lastDataUpdateTime,pinned,isMute,color,lastMessageCreatorId," +
                        " status, chatEmail)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        Log.d("InboxView", "Added threads => " + threadsS.size());
        // All rows go in one transaction, so the batch commits once instead of once per row.
        db.beginTransaction();
        int size = 0;
        for (int i = 0; i < threadsS.size(); i++) {
            size++;
            // Clearing first keeps any value bound for the previous thread out of this row.
            stmt.clearBindings();
            stmt.bindLong(1, threadsS.get(i).getId());
            // name, isGroup, color and chatEmail are bound without a null check, and
            // SQLiteStatement.bindString rejects null. These fields must be set on every thread.
            stmt.bindString(2, threadsS.get(i).getName());
            if (threadsS.get(i).getNumbers() != null)
                stmt.bindString(3, threadsS.get(i).getNumbers());
            else
                stmt.bindNull(3);
            if (threadsS.get(i).getPicture() != null)
                stmt.bindString(4, threadsS.get(i).getPicture());
            else
                stmt.bindNull(4);
            if (threadsS.get(i).getMessage() != null)
                stmt.bindString(5, threadsS.get(i).getMessage());
            else
                stmt.bindNull(5);
            // total is stored as text, and zero or negative becomes NULL instead of 0.
            if (threadsS.get(i).getTotal() > 0)
                stmt.bindString(6, String.valueOf(threadsS.get(i).getTotal()));
            else
                stmt.bindNull(6);
            // A time of zero or less is stored as NULL, so MAX(time) in getLastUpdatedThread skips
            // such rows.
            if (threadsS.get(i).getTime() > 0)
                stmt.bindLong(7, threadsS.get(i).getTime());
            else
                stmt.bindNull(7);
            // A negative unread count is clamped to 0.
            stmt.bindLong(8, threadsS.get(i).getUnread() > 0 ? threadsS.get(i).getUnread() : 0);
            // completed follows the same rule as total: text when positive, NULL otherwise.
            if (threadsS.get(i).getCompleted() > 0)
                stmt.bindString(9, String.valueOf(threadsS.get(i).getCompleted()));
            else stmt.bindNull(9);
            // Any archived or sync value other than exactly 1 is stored as 0. For example 2
            // becomes 0.
            stmt.bindString(10, String.valueOf(threadsS.get(i).getArchived() == 1 ? 1 : 0));
            stmt.bindString(11, String.valueOf(threadsS.get(i).getSync() == 1 ? 1 : 0));
            stmt.bindString(12, threadsS.get(i).getIsGroup());
            stmt.bindLong(13, threadsS.get(i).getLastDataUpdateTime());
            stmt.bindLong(14, threadsS.get(i).getPinned());
            stmt.bindLong(15, threadsS.get(i).getIsMuted());
            stmt.bindString(16, threadsS.get(i).getColor());
            stmt.bindLong(17, threadsS.get(i).getLastMessageCreatorId());
            stmt.bindLong(18, threadsS.get(i).getStatus());
            stmt.bindString(19, threadsS.get(i).getChatEmail());
            stmt.execute();
        }
        Log.d("InboxView", "Total Threads after count => " + size);
        db.setTransactionSuccessful();
        db.endTransaction();;
    }

    public void archiveThread(int tid) {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE threads set archived = 1 WHERE id = " + tid);
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
    }

    public void addThreadUsers(ThreadUsers[] threadUsers) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        // Rows are replaced whole by id, as in addThreads.
        SQLiteStatement stmt = db.compileStatement
                ("INSERT OR REPLACE INTO threadUsers (id,tid,uid,fullName,firstName,lastName," +
                        "initials,nameMid,picture,countryCode,number,phoneNumber,archived," +
                        "isOnZala)" +
                        " VALUES (?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?," +
                        "?);");

        // The whole array is written in a single transaction.
        db.beginTransaction();
        for (int i = 0; i < threadUsers.length; i++) {
            stmt.clearBindings();
            stmt.bindLong(1, threadUsers[i].getId());
            stmt.bindLong(2, threadUsers[i].getThreadId());
            stmt.bindLong(3, threadUsers[i].getThreadId());
            if (threadUsers[i].getFullName() != null)
                stmt.bindString(4, threadUsers[i].getFullName());
            else
                stmt.bindNull(4);
            if (threadUsers[i].getFirstName() != null)
                stmt.bindString(5, threadUsers[i].getFirstName());
            else
                stmt.bindNull(5);
            if (threadUsers[i].getLastName() != null)
                stmt.bindString(6, threadUsers[i].getLastName());
            else
                stmt.bindNull(6);
            if (threadUsers[i].getInitials() != null)
                stmt.bindString(7, String.valueOf(threadUsers[i].getInitials()));
            else
                stmt.bindNull(7);
            if (threadUsers[i].getNameMid() != null)
                stmt.bindString(8, threadUsers[i].getNameMid());
            else
                stmt.bindNull(8);
            if (threadUsers[i].getPicture() != null)
                stmt.bindString(9, threadUsers[i].getPicture());
            else
                stmt.bindNull(9);
            if (threadUsers[i].getCountryCode() != null)
                stmt.bindString(10, String.valueOf(threadUsers[i].getCountryCode()));
            else
                stmt.bindNull(10);
            if (threadUsers[i].getNumber() != null)
                stmt.bindString(11, String.valueOf(threadUsers[i].getNumber()));
            else
                stmt.bindNull(11);
            if (threadUsers[i].getPhoneNumber() != null)
                stmt.bindString(12, String.valueOf(threadUsers[i].getPhoneNumber()));
            else
                stmt.bindNull(12);
            // archived is normalised to 0 or 1 exactly as in addThreads.
            stmt.bindString(13, String.valueOf(threadUsers[i].getArchived() == 1 ? 1 : 0));
            stmt.bindLong(14, threadUsers[i].getIsOnZala());
            stmt.execute();

        }
        db.setTransactionSuccessful();
        db.endTransaction();;
    }

    /**
     * A name with no case does nothing. Any SQL error is printed and swallowed, so callers never
     * learn whether the table was created.
     */
    private void createTable(String tableName) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            switch (tableName) {
                case "threads":
                    db.execSQL(CREATE_THREADS_TABLE);
                    break;
                case "contacts":
                    db.execSQL(CREATE_CONTACTS_TABLE);
                    break;
                case "logs":
                    db.execSQL(CREATE_LOGS_TABLE);
                    break;
                case "threadUsers":
                    db.execSQL(CREATE_USERS_TABLE);
                    break;
                case "lists":
                    db.execSQL(CREATE_LISTS_TABLE);
                    break;
                case "tasks":
                    db.execSQL(CREATE_TASKS_TABLE);
                    break;
                case "queue":
                    db.execSQL(CREATE_QUEUE_TABLE);
                    break;
                case "attachments":
                    db.execSQL(CREATE_ATTACHMENTS_TABLE);
                    break;
                case "usersPerThread":
                    db.execSQL(USERS_PER_THREAD);
                    break;
                case "pubnubQueue":
                    db.execSQL(PUBNUB_QUEUE);
                    break;
                case "notificationQueue":
                    db.execSQL(NOTIFICATION_QUEUE);
                    break;
                case "activity":
                    db.execSQL(CREATE_ACTIVITY_TABLE);
                    break;
                case "taskComments":
                    db.execSQL(TASK_COMMENTS);
                    break;
                case "chats":
                    db.execSQL(CHAT_MESSAGES);
                    break;
                case "chatThreads":
                    db.execSQL(THREADS_UPDATES);
                    break;
                case "blockedUsers":
                    db.execSQL(CREATE_BLOCKED_USERS_TABLE);
                    break;
                case "loggedHours":
                    db.execSQL(LOG_HOURS_TABLE);
                    break;
                case "files":
                    db.execSQL(FILES_TABLE);
                    break;
            }
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    public JSONObject getIsActive(String phoneNumber, int fetchedUserId) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
        JSONObject object = new JSONObject();
        SQLiteDatabase db;
        Cursor cursor;
        try {
            // These are the defaults returned on any failure or miss. lastActive starts as the
            // string "0" but becomes a long when a row is found.
            object.put("isOnline", 0);
            object.put("lastActive", "0");
            db = this.getReadableDatabase();
            // Numbers are stored with a leading '+', so one is added if absent. An empty string
            // throws here, and the defaults are returned.
            phoneNumber = phoneNumber.charAt(0) != '+' ? "+" + phoneNumber : phoneNumber;
            // When several rows share the number, the one with the highest id wins.
            cursor = db.rawQuery("SELECT isOnline, lastActive FROM threadUsers WHERE " +
                    "phoneNumber=? ORDER BY id DESC LIMIT 1", new String[]{phoneNumber});
        } catch (Exception Ex) {
            Ex.printStackTrace();
            return object;
        }

        try {
            if (cursor.getCount() > 0) {
                // Move to first row
                if (cursor.moveToFirst()) {
                    object.put("isOnline", cursor.getLong(0));
                    object.put("lastActive", cursor.getLong(1));
                }
            }
        } catch (Exception Ex) {
        } finally {
            try {
                cursor.close();
            } catch (Exception Ex) {
            }
            try {
                db.endTransaction();
            } catch (Exception Ex) {
            }
        }
        return object;
    }

    public String getUserName(String fullName, String phoneNumbers, int fetchedUserId) {
        if (checkTableExists("contacts")) {
            createTable("contacts");
        }
        String returnValue = fullName;
        // matches() compares the whole string, so only the exact value "1" skips the lookup.
        if (!phoneNumbers.matches("1")) {

            // An empty phoneNumbers string throws at charAt(0).
            boolean startsWithPlus = phoneNumbers.charAt(0) == '+' ? true : false;
            phoneNumbers = startsWithPlus == false ? "+" + phoneNumbers : phoneNumbers;
            SQLiteDatabase db = this.getReadableDatabase();
            // When several contacts match, the first name in case-insensitive order is used. With
            // no match, fullName is returned unchanged.
            Cursor cursor = db.rawQuery("SELECT name FROM contacts WHERE number=? GROUP BY number ORDER BY name COLLATE NOCASE ASC", new String[]{phoneNumbers});

            try {
                if (cursor.getCount() > 0) {
                    // Move to first row
                    if (cursor.moveToFirst()) {
                        returnValue = cursor.getString(0);
                    }
                }
            } catch (Exception Ex) {
            } finally {
                try {
                    cursor.close();
                } catch (Exception Ex) {
                }
                try {
                    db.endTransaction();
                } catch (Exception Ex) {
                }
            }
        }

        return returnValue;
    }

    public String getUserPicture(String picture, String phoneNumber, int fetchedUserId) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
        // The exact value "1" returns the given picture without a lookup.
        if (phoneNumber.matches("1")) {
            return picture;
        }
        String returnValue = picture;
        boolean startsWithPlus = phoneNumber.charAt(0) == '+' ? true : false;

        phoneNumber = startsWithPlus == false ? "+" + phoneNumber : phoneNumber;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT picture FROM threadUsers WHERE " +
                "phoneNumber=? ORDER BY id DESC LIMIT 1", new String[]{phoneNumber});
        try {
            if (cursor.getCount() > 0) {
                // Move to first row
                if (cursor.moveToFirst()) {
                    // The literal text "null" is treated the same as a missing picture.
                    if (cursor.getString(0) != null && !cursor.getString(0).matches("null") )
                        returnValue = cursor.getString(0);
                }
            }
        } catch (Exception Ex) {
        } finally {
            try {
                cursor.close();
            } catch (Exception Ex) {
            }
            try {
                db.endTransaction();
            } catch (Exception Ex) {
            }
        }

        // A null picture argument with no usable row throws here, so callers must pass a non-null
        // default.
        return returnValue.trim();
    }


    public MyThreads[] getAllThreads(String searchValue) {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        MyThreads[] returnReports = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // The search text is wrapped in % for a contains match. A % or _ typed by the user acts as
        // a wildcard too.
        if (!searchValue.trim().isEmpty())
            cursor = db.rawQuery("SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime," +
                    "pinned, isMute, unread, color, lastMessageCreatorId, status, chatEmail FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) AND name LIKE ? ORDER BY pinned DESC, time DESC", new String[]{"%" + searchValue + "%"});
        else
            cursor = db.rawQuery("SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime," +
                    "pinned, isMute, unread, color, lastMessageCreatorId, status, chatEmail FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY pinned DESC, time DESC", null);
        // looping through all rows
        int counter = 0;
        if (cursor.getCount() > 0) {
            // The array is sized to the row count. With no rows the method returns null, not an
            // empty array.
            returnReports = new MyThreads[cursor.getCount()];
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    MyThreads report = new MyThreads();

                    String numbers = cursor.getString(1);
                    long lastActive = 0;
                    int isOnline = 0;
                    // Column 9 is isGroup. The exact value "1" skips the presence lookup, and a
                    // NULL value there throws.
                    if (!cursor.getString(9).matches("1")) {
                        JSONObject object = getIsActive(cursor.getString(9), 0);
                        try {
                            isOnline = object.getInt("isOnline");
                            lastActive = object.getLong("lastActive");
                        } catch (Exception Ex) {
                            Ex.printStackTrace();
                        }
                    }
                    report.setId(Integer.parseInt(cursor.getString(0)));
                    report.setName(numbers);
                    report.setPicture(cursor.getString(2));
                    report.setMessage(cursor.getString(3));
                    report.setNumbers(cursor.getString(4));
                    report.setTotal(cursor.getInt(5));
                    report.setCompleted(cursor.getInt(6));
                    report.setTime(cursor.getLong(7));
                    report.setArchived(cursor.getInt(8));
                    report.setIsGroup(cursor.getString(9));
                    report.setLastDataUpdateTime(cursor.getLong(10));
                    report.setPinned(cursor.getLong(11));
                    report.setIsMuted(cursor.getInt(12));
                    // Column 13 (unread) is read only for muted threads below.
                    report.setColor(cursor.getString(14));
                    report.setLastMessageCreatorId(cursor.getInt(15));
                    report.setStatus(cursor.getInt(16));
                    report.setStatus(cursor.getInt(16));
                    report.setIsOnline(isOnline);
                    report.setLastActive(lastActive);

                    // Threads with isMute other than 1 get a count from the notification store,
                    // while muted threads fall back to the stored unread column.
                    if (cursor.getInt(12) != 1) {
                        int unread = getUnreadNotificationCount(Integer.parseInt(cursor.getString(0)));
                        report.setUnreadNotifications(unread);
                    }
                    else {
                        report.setUnreadNotifications(cursor.getInt(13));
                    }

                    returnReports[counter] = report;
                    counter++;
                } while (cursor.moveToNext());
            }
        }
        try {
            cursor.close();
        } catch (Exception Ex) {
        }
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
        return returnReports;
    }


    /**
     * threadId only gates the first existence check. The result is every unarchived threadUsers
     * id, and an empty array when there are none.
     */
    public Integer[] getOneOnOneThreads(int threadId) {
        List<Integer> threads = new ArrayList<>();
        if (threadId != 0 && !checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // A NULL archived value counts as not archived.
        Cursor cursor =
                db.rawQuery("SELECT id FROM threadUsers WHERE (archived != 1 OR " +
                        "archived IS NULL OR archived = 0)", null);

        // looping through all rows
        if (cursor.getCount() > 0) {
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    threads.add(Integer.valueOf(Integer.parseInt(cursor.getString(0))));
                } while (cursor.moveToNext());
            }
        }
        try {
            cursor.close();
        } catch (Exception Ex) {
        }
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
        return threads.toArray(new Integer[0]);
    }


}
