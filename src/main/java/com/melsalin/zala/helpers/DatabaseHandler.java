/*
 * Stores the app's data in one local SQLite file and offers read and write helpers for contacts,
 * chat threads and their members, lists, tasks, attachments, comments, activity, chat messages,
 * outbound request queues, notifications, blocked users, logged hours and files. Most methods
 * first call checkTableExists, which creates a missing table through createTable. They then take
 * the shared database from SQLiteOpenHelper, run raw SQL or one compiled statement, copy each
 * cursor row into a model object and close the cursor. Bulk writers bind one INSERT OR REPLACE per
 * item inside a single transaction, and readers usually return null rather than an empty
 * collection when nothing matches. Many tables keep both an auto-increment local id and a server
 * id, and pairs of helpers translate one into the other; the only instance state is two maps of
 * column changes that onUpgrade consumes.
 */
package com.melsalin.zala.helpers;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.BlockedUser;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.ChatThread;
import com.melsalin.zala.models.FileItem;
import com.melsalin.zala.models.ForwardThreads;
import com.melsalin.zala.models.LoggedHour;
import com.melsalin.zala.models.MyContacts;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.MyThreads;
import com.melsalin.zala.models.Notifications;
import com.melsalin.zala.models.PubnubQueue;
import com.melsalin.zala.models.Queue;
import com.melsalin.zala.models.Search;
import com.melsalin.zala.models.ShareThreads;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclass of SQLiteOpenHelper. The platform calls onCreate when the database file is new and
 * onUpgrade when the stored schema version is lower than the one given to the constructor. Both
 * happen inside the first getWritableDatabase or getReadableDatabase call, before that call
 * returns.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Maps a table name to column definitions, each a name followed by a type, that onUpgrade
     * appends to ALTER TABLE ... ADD COLUMN. setDbVersionUpdates fills it from every constructor,
     * and onUpgrade removes each entry once it has applied it.
     */
    private Map<String, String[]> dbVersionUpdates = new HashMap<>();
    /**
     * Maps a table name to column names that onUpgrade removes with ALTER TABLE ... DROP COLUMN,
     * before it adds the columns in dbVersionUpdates.
     */
    private Map<String, String[]> dbVersionDeletes = new HashMap<>();

    /**
     * Contacts use the id supplied by the caller as primary key, so addContact replaces an
     * existing row with the same id. iszala and sync are written as 0 or 1 and drive the filters
     * in getUniqueContacts, getAllUnsyncedContacts and getContactsSyncData.
     */
    String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts ( id INTEGER PRIMARY KEY, name TEXT, number TEXT, email TEXT, identifier TEXT, picture TEXT, organization TEXT, iszala INT, params TEXT, sync INT)";

    /**
     * Log ids come from AUTOINCREMENT, so SQLite also tracks this table's counter in
     * sqlite_sequence, the one table that destroy leaves in place.
     */
    String CREATE_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS logs ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "timestamp LONG, " +
            "params TEXT)";

    /**
     * Threads are keyed by the server thread id that addThreads binds. The readers treat isGroup
     * as either the text "1" or a phone number that getUserName, getUserPicture and getIsActive
     * look up. pinned holds 0 or a time in seconds from pinThread, and archived 1 moves a thread
     * from getAllThreads to getArchivedThreads.
     */
    String CREATE_THREADS_TABLE = "CREATE TABLE IF NOT EXISTS threads ( " +
            "id INTEGER PRIMARY KEY, " +
            "name TEXT, " +
            "numbers TEXT, " +
            "picture TEXT, " +
            "message TEXT, " +
            "total INT, " +
            "time LONG, " +
            "pinned LONG, " +
            "lastDataUpdateTime Long, " +
            "unread INT, " +
            "completed INT, " +
            "archived INT, " +
            "isGroup INT, " +
            "sync INT, " +
            "status INT, " +
            "isOnline INT, " +
            "isMute INT, " +
            "color TEXT, " +
            "lastMessageCreatorId INT, " +
            "chatEmail TEXT, " +
            "sortCheckLists INT, " +
            "sortFiles INT, " +
            "filters TEXT)";

    /**
     * One row per member entry, keyed by the id the caller supplies; tid and uid tie it to a
     * thread and a user. The phone lookups in getIsActive and getUserPicture compare phoneNumber
     * with a value that starts with +, and updateName matches it with a + as well.
     */
    String CREATE_USERS_TABLE = "CREATE TABLE IF NOT EXISTS threadUsers ( " +
            "id INTEGER PRIMARY KEY, " +
            "tid INTEGER, " +
            "uid INTEGER, " +
            "fullName TEXT, " +
            "firstName TEXT, " +
            "lastName TEXT, " +
            "initials TEXT, " +
            "nameMid TEXT, " +
            "picture TEXT, " +
            "countryCode TEXT, " +
            "number TEXT, " +
            "phoneNumber TEXT, " +
            "archived INTEGER, " +
            "isOnZala INTEGER, " +
            "isOnline INTEGER, " +
            "lastActive LONG, " +
            "color TEXT)";

    /**
     * localid is the device key that AUTOINCREMENT assigns, and id is the server id. id stays NULL
     * after addList until updateList stores it. open and closed hold task counts that
     * updateListsCount recomputes from the tasks whose lid equals this localid.
     */
    String CREATE_LISTS_TABLE = "CREATE TABLE IF NOT EXISTS lists ( " +
            "localid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "name TEXT, " +
            "position INTEGER, " +
            "open INTEGER, " +
            "closed INTEGER, " +
            "archived INTEGER, " +
            "sync INTEGER, " +
            "listEmail TEXT, " +
            "isClosed INT)";

    /**
     * Tasks pair an AUTOINCREMENT localid with a server id. lid holds the localid of the owning
     * list, as updateListsCount and getTasksNew show. assignedTo is matched with patterns such as
     * %|7|%, so it holds user ids wrapped in | characters. addTask writes created in seconds and
     * status -1.
     */
    String CREATE_TASKS_TABLE = "CREATE TABLE IF NOT EXISTS tasks ( " +
            "localid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "lid INTEGER, " +
            "name TEXT, " +
            "description TEXT, " +
            "position INTEGER, " +
            "due INTEGER, " +
            "isClosed INTEGER, " +
            "closedBy INTEGER, " +
            "attachments INTEGER, " +
            "closedByName TEXT, " +
            "assigned TEXT, " +
            "assignedTo TEXT, " +
            "time LONG, " +
            "creator INT, " +
            "created LONG, " +
            "closedOn LONG, " +
            "archived INTEGER, " +
            "sync INTEGER, " +
            "createdByName TEXT, " +
            "status INT, " +
            "priority INT, " +
            "isDelete INT, " +

            "emailFid INT, " +
            "emailFrom TEXT, " +
            "emailUrl TEXT, " +
            "comments INT, " +
            "localEmailUrl TEXT, " +
            "logTime INT, " +
            "isRecurring INT, " +
            "parentTask INT, " +
            "recurrencePattern INT, " +
            "recurrenceFrom TEXT, " +
            "recurrenceEndType INT, " +
            "recurrenceEndValue TEXT, " +
            "recurrenceDays INT, " +
            "recurrenceDaysStr TEXT, " +
            "repeatsEvery INT, " +
            "recurrenceCount INT, " +
            "localEventId INT)";

    /**
     * Attachment rows link to a task through taskId, which updateAttachmentCount compares with
     * tasks.localid when it recounts. addAttachment writes time in milliseconds, while addTask
     * writes task times in seconds.
     */
    String CREATE_ATTACHMENTS_TABLE = "CREATE TABLE IF NOT EXISTS attachments ( " +
            "localid INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "taskId INTEGER, " +
            "path TEXT, " +
            "name TEXT, " +
            "localPath TEXT, " +
            "caption TEXT, " +
            "creator INTEGER, " +
            "extension TEXT, " +
            "size INTEGER, " +
            "uploadedBy TEXT, " +
            "isPhoto INTEGER, " +
            "time LONG, " +
            "archived INTEGER, " +
            "sync INTEGER, " +
            "attachmentData TEXT, " +
            "isUploading INT)";

    /**
     * Outbound requests waiting to be sent. getQueueItems stops returning ordinary rows once
     * failedCount reaches 3 and file-upload rows once it reaches 10, and it skips file rows whose
     * isPaused is 1. created is the insert time in milliseconds from addToPostQueue, and
     * totalChunks and chunkCount are copied through unchanged.
     */
    String CREATE_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS queue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "endpoint TEXT, " +
            "method TEXT, " +
            "params TEXT, " +
            "source TEXT, " +
            "sourceId INTEGER, " +
            "isFileUpload INTEGER, " +
            "failedCount INTEGER, " +
            "isPaused INT, " +
            "taskId INT, " +
            "tid INT, " +
            "created LONG, " +
            "totalChunks INT, " +
            "chunkCount INT)";

    /**
     * Links a user (uid) to a thread (tid) with archived and isAdmin flags. getThreadUsers,
     * getThreadParticipants and getParticipantIds read only rows whose archived is not 1. No
     * unique index covers tid and uid together, so createConnections can store the same pair
     * twice.
     */
    String USERS_PER_THREAD = "CREATE TABLE IF NOT EXISTS usersPerThread ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "tid INTEGER, " +
            "uid INTEGER, " +
            "archived INTEGER, " +
            "isAdmin INTEGER)";

    /**
     * Raw incoming payloads kept as text in data. getPubnubQueueItems skips rows whose ignore is
     * 1, and deletePubnubQueueData removes a row by id once it has been handled.
     */
    String PUBNUB_QUEUE = "CREATE TABLE IF NOT EXISTS pubnubQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "data TEXT, " +
            "time LONG, " +
            "ignore int)";

    /**
     * Local notifications per thread. Rows with tid above 0 count towards
     * getUnreadNotificationsCount, rows with tid 0 or -1 are the ones deleteNotifications(0)
     * clears, and deleteChatNotifications narrows by type ZALACHAT. onCreate does not build this
     * table; checkTableExists creates it on first use.
     */
    String NOTIFICATION_QUEUE = "CREATE TABLE IF NOT EXISTS notificationQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "title TEXT, " +
            "content TEXT, " +
            "tid INT, " +
            "time LONG, " +
            "extra TEXT, " +
            "type TEXT, " +
            "taskId INT)";

    /**
     * Activity entries pair localId with a server id. fromMainCall marks rows that belong to the
     * unfiltered feed: getActivity and lastUpdatedActivity require fromMainCall = 1 only when no
     * filter is given.
     */
    String CREATE_ACTIVITY_TABLE = "CREATE TABLE IF NOT EXISTS activity ( " +
            "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "taskId INTEGER, " +
            "isComment INTEGER, " +
            "comment TEXT, " +
            "info TEXT, " +
            "position TEXT, " +
            "creator INTEGER, " +
            "creatorName TEXT, " +
            "creatorPicture TEXT, " +
            "time LONG, " +
            "sync INTEGER, " +
            "archived INTEGER, " +
            "creatorInfo TEXT, " +
            "fromMainCall INT)";

    /**
     * Comments carry both the server taskId and localTaskId, which is the task's localid.
     * updateCommentsCount counts by localTaskId and writes the total into tasks.comments.
     */
    String TASK_COMMENTS = "CREATE TABLE IF NOT EXISTS taskComments ( " +
            "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "taskId INTEGER, " +
            "localTaskId INTEGER, " +
            "isComment INTEGER, " +
            "comment TEXT, " +
            "info TEXT, " +
            "position TEXT, " +
            "creator INTEGER, " +
            "creatorName TEXT, " +
            "creatorPicture TEXT, " +
            "time LONG, " +
            "sync INTEGER, " +
            "archived INTEGER, " +
            "creatorInfo TEXT, " +
            "localPath TEXT)";

    /**
     * Chat messages with an AUTOINCREMENT localId and a server id. The server id stays NULL for a
     * message saved by addChatMessage until a later write supplies it. sync is 0 for rows from
     * addChatMessage and 1 for rows from addPubnubChatMessage.
     */
    String CHAT_MESSAGES = "CREATE TABLE IF NOT EXISTS chats ( " +
            "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "message TEXT, " +
            "attachmentId INTEGER, " +
            "creator INTEGER, " +
            "number TEXT, " +
            "creatorName TEXT, " +
            "createdOn LONG, " +
            "thumb TEXT, " +
            "url TEXT, " +
            "sync INTEGER, " +
            "archived INTEGER, " +
            "archivedOn LONG, " +
            "localFileUrl TEXT, " +
            "isImage INT, " +
            "attachmentData TEXT, " +
            "type INT, " +
            "taskID INT, " +
            "localTaskId INT, " +
            "taskName TEXT, " +
            "altMessage TEXT, " +
            "emailFid INT, " +
            "emailFrom TEXT, " +
            "emailUrl TEXT, " +
            "localEmailUrl TEXT, " +
            "truncated INT, " +
            "createdOnLive LONG, " +
            "replyTo TEXT)";

    /**
     * One row per thread id, holding the first, last and previous message markers and the
     * stopBeforeCall flag. checkCanThreadCall tests only whether a row exists, and clearChatTable
     * deletes the row together with the thread's chats.
     */
    String THREADS_UPDATES = "CREATE TABLE IF NOT EXISTS chatThreads ( " +
            "id INTEGER PRIMARY KEY, " +
            "first INTEGER, " +
            "last INTEGER, " +
            "previous INTEGER, " +
            "stopBeforeCall INTEGER)";

    /**
     * Blocked users keyed by id. onCreate does not build this table, so checkTableExists creates
     * it on first use.
     */
    String CREATE_BLOCKED_USERS_TABLE = "CREATE TABLE IF NOT EXISTS blockedUsers ( " +
            "id INTEGER PRIMARY KEY, " +
            "uid INTEGER, " +
            "fullName TEXT, " +
            "firstName TEXT, " +
            "lastName TEXT, " +
            "initials TEXT, " +
            "nameMid TEXT, " +
            "picture TEXT, " +
            "number TEXT, " +
            "countryCode TEXT, " +
            "phoneNumber TEXT, " +
            "isOnZala INTEGER, " +
            "lastActive LONG, " +
            "color TEXT)";

    /**
     * Logged time entries per task, each with an AUTOINCREMENT localId and a server id.
     * addTimeLogs and updateTimeLogs always write sync 0. Like the other tables missing from
     * onCreate, this one is created lazily.
     */
    String LOG_HOURS_TABLE = "CREATE TABLE IF NOT EXISTS loggedHours ( " +
            "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "taskId INTEGER, " +
            "log INTEGER, " +
            "comment TEXT, " +
            "creator INTEGER, " +
            "creatorName TEXT, " +
            "creatorPicture TEXT, " +
            "creatorNumber TEXT, " +
            "created LONG, " +
            "updated LONG, " +
            "archived INTEGER, " +
            "sync INTEGER, " +
            "creatorInfo TEXT)";

    /**
     * File entries per thread, pairing localId with a server id; checkTableExists creates the
     * table on first use.
     */
    String FILES_TABLE = "CREATE TABLE IF NOT EXISTS files ( " +
            "localId INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "id INTEGER, " +
            "tid INTEGER, " +
            "filesConnectId INTEGER, " +
            "caption TEXT, " +
            "params TEXT, " +
            "path TEXT, " +
            "fullPath TEXT, " +
            "thumb_m TEXT, " +
            "thumb_l TEXT, " +
            "name TEXT, " +
            "type INTEGER, " +
            "extension STRING, " +
            "size INTEGER, " +
            "width INTEGER, " +
            "height INTEGER, " +
            "localPath STRING)";

    /**
     * Database file name passed by the first constructor.
     */
    private static final String name = "zala.db";
    /**
     * Schema version given to SQLiteOpenHelper. Raising it makes the platform call onUpgrade once
     * on any device that holds an older file, and onUpgrade then applies dbVersionDeletes and
     * dbVersionUpdates.
     */
    private static final int VERSION = 61;
    private static final String TAG = DatabaseHandler.class.getSimpleName();

    /**
     * Opens zala.db at VERSION with the default cursor factory. The maps must be filled here
     * because the platform calls onUpgrade lazily, on the first getWritableDatabase or
     * getReadableDatabase, after construction has finished.
     */
    public DatabaseHandler(Context paramContext) {
        super(paramContext, name, null, VERSION);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    /**
     * Same as the constructor above, but the caller chooses the file name, cursor factory and
     * version; the upgrade maps are filled the same way.
     */
    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    /**
     * Also takes a DatabaseErrorHandler, which the platform calls when it finds the database file
     * corrupt.
     */
    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    /**
     * Registers the columns dropped on upgrade. Calling it again only rewrites the same key,
     * because put replaces the stored array.
     */
    public void setDbVersionDeletes() {
        dbVersionDeletes.put("tasks", new String[]{"emailFid"});
    }

    /**
     * Lists, per table, the columns an upgraded install needs beyond its older schema. A new
     * column must appear both here and in its table's CREATE string: a fresh install runs only
     * onCreate, and an existing install runs only onUpgrade.
     */
    public void setDbVersionUpdates() {
        dbVersionUpdates.put("lists", new String[]{"listEmail TEXT",
                "isClosed INT"});
        dbVersionUpdates.put("attachments", new String[]{"attachmentData TEXT",
                "isUploading INT"});
        dbVersionUpdates.put("taskComments", new String[]{"localPath TEXT"});
        dbVersionUpdates.put("usersPerThread", new String[]{"isAdmin INT"});
        dbVersionUpdates.put("queue", new String[]{"failedCount INT",
                "isPaused INT",
                "taskId INT",
                "tid INT",
                "created LONG",
                "totalChunks INT",
                "chunkCount INT"});
        // emailFid appears here although setDbVersionDeletes drops it from tasks. onUpgrade runs
        // the drops first, so when the drop succeeds the column is added back, empty, at the end
        // of the table.
        dbVersionUpdates.put("tasks", new String[]{"createdByName String",
                "status INT",
                "priority INT",
                "isDelete INT",
                "emailFid INT",
                "emailFrom TEXT",
                "emailUrl TEXT",
                "comments INT",
                "localEmailUrl TEXT",
                "logTime INT",
                "isRecurring INT",
                "parentTask INT",
                "recurrencePattern INT",
                "recurrenceFrom STRING",
                "recurrenceEndType INT",
                "recurrenceEndValue TEXT",
                "recurrenceDays INT",
                "recurrenceDaysStr TEXT",
                "repeatsEvery INT",
                "recurrenceCount INT",
                "localEventId INT"});
        dbVersionUpdates.put("threads", new String[]{"status INT",
                "pinned LONG",
                "isOnline INT",
                "isMute INT",
                "color TEXT",
                "lastMessageCreatorId INT",
                "chatEmail TEXT",
                "sortCheckLists INT",
                "sortFiles INT",
                "filters TEXT"});
        dbVersionUpdates.put("notificationQueue", new String[]{"extra TEXT",
                "type TEXT",
                "taskId INT"});
        dbVersionUpdates.put("activity", new String[]{"creatorInfo TEXT",
                "fromMainCall INT"});
        dbVersionUpdates.put("threadUsers", new String[]{"isOnZala INT",
                "isOnline INT",
                "lastActive LONG",
                "color TEXT"});
        // SQLite compares column names without regard to case. taskId below and taskID in
        // CHAT_MESSAGES therefore name the same column, and on a table that already has taskID the
        // ADD for taskId hits the duplicate-column error and is skipped.
        dbVersionUpdates.put("chats", new String[]{
                "thumb TEXT",
                "url TEXT",
                "number TEXT",
                "creatorName TEXT",
                "localFileUrl TEXT",
                "isImage INT",
                "attachmentData TEXT",
                "type INT",
                "taskId INT",
                "localTaskId INT",
                "taskName TEXT",
                "altMessage TEXT",
                "emailFid INT",
                "emailFrom TEXT",
                "emailUrl TEXT",
                "localEmailUrl TEXT",
                "truncated INT",
                "createdOnLive LONG",
                "replyTo TEXT"
        });
    }


    /**
     * Builds fourteen tables when the database file is new. notificationQueue, blockedUsers,
     * loggedHours and files are not built here; each appears the first time checkTableExists is
     * called for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(CREATE_CONTACTS_TABLE);
            db.execSQL(CREATE_LOGS_TABLE);
            db.execSQL(CREATE_THREADS_TABLE);
            db.execSQL(CREATE_USERS_TABLE);
            db.execSQL(CREATE_LISTS_TABLE);
            db.execSQL(CREATE_TASKS_TABLE);
            db.execSQL(CREATE_ATTACHMENTS_TABLE);
            db.execSQL(CREATE_QUEUE_TABLE);
            db.execSQL(USERS_PER_THREAD);
            db.execSQL(PUBNUB_QUEUE);
            db.execSQL(CREATE_ACTIVITY_TABLE);
            db.execSQL(TASK_COMMENTS);
            db.execSQL(CHAT_MESSAGES);
            db.execSQL(THREADS_UPDATES);
        } catch (Exception e) {
            // A failing statement stops the remaining CREATE calls. Each table left out is created
            // later by checkTableExists, which runs the same IF NOT EXISTS string.
            e.printStackTrace();
        }
    }

    /**
     * Empties and drops every table listed in sqlite_master, one at a time, and logs each step.
     * When a DELETE or DROP fails, the failure is logged and the loop moves on to the next name.
     * Afterwards tables come back only through checkTableExists, because onCreate runs just for a
     * new file.
     */
    public void destroy(Context ctx) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        Log.d(TAG, c.getCount() + " Total Tables");

        try {
            if (c.getCount() > 0) {
                c.moveToFirst();

                while (true) {
                    Log.d(TAG, "TABLE NAME => " + c.getString(0));

                    // SQLite keeps AUTOINCREMENT counters in sqlite_sequence and refuses to drop
                    // that table, so it is skipped.
                    if (!c.getString(0).matches("sqlite_sequence")) {
                        try {
                            // DELETE and DROP sit in separate try blocks, so a failed DELETE still
                            // lets the DROP run.
                            db.execSQL("DELETE FROM " + c.getString(0));
                            Log.d(TAG, "TABLE EMPTIED => " + c.getString(0));
                        } catch (Exception e) {
                            Log.d(TAG, "TABLE EMPTIED FAILED => " + c.getString(0));
                            e.printStackTrace();
                        }

                        try {
                            db.execSQL("DROP TABLE IF EXISTS " + "'" + c.getString(0) + "'");
                            Log.d(TAG, "TABLE DROPPED => " + c.getString(0));
                        } catch (Exception e) {
                            Log.d(TAG, "TABLE DROPPED FAILED => " + c.getString(0));
                            e.printStackTrace();
                        }
                    }

                    // moveToNext returns false after the last row, which ends the loop.
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }

            c.close();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                c.close();
            } catch (Exception ex) {
            }
        }

        try {
            // endTransaction throws IllegalStateException when this thread has no open
            // transaction. The empty catch absorbs that, so the method returns normally either
            // way; the same pattern closes most methods below.
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    /**
     * Runs once when the file's version is below VERSION. It first drops the columns in
     * dbVersionDeletes, then adds every column in dbVersionUpdates, one ALTER TABLE per column.
     * Any column an install already has makes its ADD fail, and that failure is skipped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "******* ******* ***** upgrading database");
        Log.d(TAG, oldVersion + " ===> " + newVersion);

        if (newVersion != oldVersion) {
            try {
                if (dbVersionDeletes.size() > 0) {
                    Iterator it = dbVersionDeletes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();

                        String tablename = (String) pair.getKey();
                        String[] columns = (String[]) pair.getValue();

                        for (int i = 0; i < columns.length; i++) {
                            try {
                                // A failed drop, for example a column that is not present, is
                                // printed and the next column is tried.
                                db.execSQL("ALTER TABLE " + tablename + " DROP COLUMN " + columns[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing each entry as it is applied leaves the map empty after one
                        // upgrade, so a second onUpgrade on the same instance has nothing left to
                        // apply.
                        it.remove(); // avoids a ConcurrentModificationException
                    }
                }

                // add column
                if (dbVersionUpdates.size() > 0) {
                    Iterator it = dbVersionUpdates.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();

                        String tablename = (String) pair.getKey();
                        String[] columns = (String[]) pair.getValue();

                        for (int i = 0; i < columns.length; i++) {
                            try {
                                // ADD COLUMN fails with a duplicate-column error when the column
                                // already exists. Catching the error per column lets one list
                                // bring a database from any older version up to date, because each
                                // install gains only the columns it lacks.
                                db.execSQL("ALTER TABLE " + tablename + " ADD COLUMN " + columns[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        it.remove(); // avoids a ConcurrentModificationException
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Upserts contacts by id inside one transaction. INSERT OR REPLACE deletes the old row before
     * inserting, so the columns this statement does not list (identifier, picture and params)
     * become NULL in a replaced row. name and number must be non-null because bindString rejects
     * null; email and organization may be null.
     */
    public void addContact(MyContacts[] contacts) {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        String sql = "INSERT OR REPLACE INTO contacts (id,name,number,email,organization,iszala,sync)"
                + " VALUES (?,?,?,?,?,?,?);";

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);

        // One transaction around the loop commits every row together at setTransactionSuccessful
        // and endTransaction, instead of committing once per statement.
        db.beginTransaction();

        for (int i = 0; i < contacts.length; i++) {
            // The same compiled statement is reused for every contact, so the previous contact's
            // values are cleared first.
            stmt.clearBindings();

            stmt.bindLong(1, contacts[i].getId());
            stmt.bindString(2, contacts[i].getName());
            stmt.bindString(3, contacts[i].getNumber());
            // bindString throws on null, so a missing email is stored as SQL NULL instead.
            if (contacts[i].getEmail() != null) {
                stmt.bindString(4, contacts[i].getEmail());
            } else {
                stmt.bindNull(4);
            }
            if (contacts[i].getOrganization() != null) {
                stmt.bindString(5, contacts[i].getOrganization());
            } else {
                stmt.bindNull(5);
            }

            // Both flags are forced to 0 or 1: a 1 stays 1, and any other value, such as 2 or -1,
            // becomes 0.
            stmt.bindLong(6, ((contacts[i].getIsZala() == 1)?1:0));
            stmt.bindLong(7, ((contacts[i].getSynced() == 1)?1:0));
            stmt.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns every contact row keyed by id, with id, name, number, picture and email filled. The
     * ORDER BY name has no lasting effect, because a HashMap does not keep insertion order. An
     * empty table gives an empty map.
     */
    public Map<Long, MyContacts> getAllContacts() {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        Map<Long, MyContacts> contactsList = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(
                "SELECT id,name,number,picture, email FROM contacts ORDER BY name ASC",
                null);

        PhoneNumberUtil.getInstance();

        if (cursor.moveToFirst()) {
            do {
                MyContacts objContact = new MyContacts();

                // The id is read as text and parsed as an int; the map key below parses the same
                // text as a long.
                objContact.setId(Integer.parseInt(cursor.getString(0)));
                objContact.setName(cursor.getString(1));
                objContact.setNumber(cursor.getString(2));
                objContact.setPicture(cursor.getString(3));
                objContact.setEmail(cursor.getString(4));

                contactsList.put(Long.parseLong(cursor.getString(0)), objContact);

            } while (cursor.moveToNext());
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return contactsList;
    }

    /**
     * Returns one contact per distinct number and keeps only numbers that libphonenumber parses as
     * valid for countryCode. Contacts flagged in iszala get the newest matching threadUsers
     * picture. Returns null when no row, or no valid number, is left. A null search does not skip
     * the name filter; it searches for the text null.
     */
    public MyContacts[] getUniqueContacts(String search, String countryCode) {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        List<MyContacts> contacts = new ArrayList<MyContacts>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        MyContacts[] contactsArray = null;

        // let's first prepare SQL filters
        String sql = "SELECT id, name, number, picture, iszala, sync, email FROM contacts";
        String[] args = null;

        // An empty search leaves out the WHERE clause. Any other text is wrapped in % wildcards
        // and bound, so "ann" matches "Joanna"; SQLite's LIKE also ignores ASCII case.
        if (!"".equals(search)) {
            sql += " WHERE name LIKE ?";
            args = new String[]{"%" + search + "%"};
        }

        // GROUP BY number folds contacts that share a number into one row, taking the other
        // columns from one of the grouped rows. The result is then sorted by name without regard
        // to case.
        sql += " GROUP BY number ORDER BY name COLLATE NOCASE ASC";

        // let's query db
        cursor = db.rawQuery(sql, args);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyContacts objContact = new MyContacts();
                    String picture = cursor.getString(3);
                    // For contacts with iszala 1 the picture is looked up in threadUsers by
                    // number. getUserPicture keeps the contact's own picture when nothing better
                    // is stored, and any exception keeps it too.
                    if (cursor.getInt(4) == 1) {
                        try {
                            picture = getUserPicture(picture, cursor.getString(2), 1);
                        } catch (Exception e) {
                        }
                    }

                    objContact.setId(Integer.parseInt(cursor.getString(0)));
                    objContact.setName(cursor.getString(1));
                    objContact.setNumber(cursor.getString(2));
                    objContact.setPicture(picture);
                    objContact.setIsZala(cursor.getInt(4));
                    objContact.setSynced(cursor.getInt(5));
                    // Type 1 marks these entries as coming from the contacts table.
                    objContact.setType(1);
                    objContact.setEmail(cursor.getString(6));

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                    try {
                        // A number without a leading + is read in the region given by countryCode,
                        // for example "GB"; a number with + carries its own country code. A
                        // NumberParseException or an invalid number leaves this contact out.
                        Phonenumber.PhoneNumber phone = phoneUtil.parse(cursor.getString(2), countryCode);
                        boolean isValid = phoneUtil.isValidNumber(phone);

                        if (isValid) {
                            contacts.add(objContact);
                        }
                    } catch (NumberParseException e) {

                    }

                } while (cursor.moveToNext());
            }

            // The array is built only when at least one contact survived, so callers get null
            // rather than an empty array.
            if (contacts.size() > 0) {
                contactsArray = contacts.toArray(new MyContacts[0]);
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

        return contactsArray;
    }

    /**
     * Applies each contact's flags in one transaction, turning any value other than 1 into 0. An
     * id with no stored row updates nothing, and no row is inserted for it.
     */
    public void updateSyncedContacts(MyContacts[] contacts) {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        // UPDATE changes only iszala and sync of the row with the same id. Other columns of that
        // row keep their values.
        String sql = "UPDATE contacts SET iszala = ?, sync = ?"
                + " WHERE id = ?;";

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);

        db.beginTransaction();

        for (int i = 0; i < contacts.length; i++) {
            stmt.clearBindings();

            stmt.bindLong(1, ((contacts[i].getIsZala() == 1)?1:0));
            stmt.bindLong(2, ((contacts[i].getSynced() == 1)?1:0));
            stmt.bindLong(3, contacts[i].getId());

            stmt.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns up to unsyncedCount contacts not yet marked synced, one per number, ordered by name
     * and keyed by id. Zero or a negative count means 25, so 0 gives LIMIT 25 and 40 gives LIMIT
     * 40. Returns null when nothing matches. SQL's != never matches NULL, so only rows holding a
     * non-NULL sync other than 1 qualify; addContact always writes 0 or 1.
     */
    public Map<Long, MyContacts> getAllUnsyncedContacts(int unsyncedCount) {
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }
        Map<Long, MyContacts> returnedContacts = new HashMap<Long, MyContacts>();
        SQLiteDatabase db = this.getReadableDatabase();
        Log.d("BackgroundCron", "SELECT id,name," +
                "number,picture,email,organization FROM contacts WHERE sync != 1 GROUP BY number "
                + "ORDER BY name COLLATE NOCASE ASC LIMIT " + (unsyncedCount <= 0 ? 25 : unsyncedCount));
        // The same SQL is built separately for the log line above, so a change to one string needs
        // the same change in the other.
        Cursor cursor = db.rawQuery("SELECT id,name," +
                "number,picture,email,organization FROM contacts WHERE sync != 1 GROUP BY number"
                + " ORDER BY name COLLATE NOCASE ASC LIMIT " + (unsyncedCount <= 0 ? 25 : unsyncedCount), null);
// Move to first row
        if (cursor.getCount() > 0) {
            Log.d("BackgroundCron", "Cursor length => " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    MyContacts contact = new MyContacts();

                    contact.setId(Integer.parseInt(cursor.getString(0)));
                    contact.setName(cursor.getString(1));
                    contact.setNumber(cursor.getString(2));
                    contact.setPicture(cursor.getString(3));
                    contact.setEmail(cursor.getString(4));
                    contact.setOrganization(cursor.getString(5));


                    // The key is read as a long from the same id column that setId parsed as an
                    // int.
                    returnedContacts.put(cursor.getLong(0), contact);
                } while (cursor.moveToNext());
            }
        } else {
            // No unsynced contact gives null, not an empty map.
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


    /**
     * Returns the largest time among threads, or 0 when the query fails. The second
     * checkTableExists sees the table even on the call that just created it, because
     * checkTableExists creates a missing table before it returns false.
     */
    public long getLastUpdatedThread() {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }
        Cursor cursor = null;
        long returnedTime = 0;
        if (checkTableExists("threads")) {
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                // MAX over no rows still yields one row, holding NULL.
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
            // cursor stays null when the table check failed; close then throws and the catch
            // absorbs it.
            cursor.close();
        } catch (Exception Ex) {
        }
        return returnedTime;
    }

    /**
     * Reports whether tableName exists in sqlite_master. A missing table is created through
     * createTable, but the method still returns false for that call, so callers that branch on the
     * result return their defaults the first time. A name that createTable does not know is
     * neither created nor reported as present, and a query error returns false.
     */
    public boolean checkTableExists(String tableName) {
        // getReadableDatabase normally hands back the same object as getWritableDatabase, so the
        // writable instance serves this read.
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
            // The table is created here, and control then falls through to the return false at the
            // end.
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
            // An error while querying returns false without trying to create the table.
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

    /**
     * Upserts threads by server id in one transaction and logs how many were written. Columns the
     * statement does not list (isOnline, sortCheckLists, sortFiles and filters) become NULL in a
     * replaced row. name, isGroup, color and chatEmail go through bindString and must be non-null;
     * numbers, picture and message may be null.
     */
    public void addThreads(List<MyThreads> threadsS) {
        Log.d("ADDTHREADS", "Add Threads");
        if (!checkTableExists("threads")) {
            createTable("threads");
        }
        SQLiteDatabase db = this.getWritableDatabase();


        // Placeholder indexes follow this column list, not the table order: index 1 is id, 12 is
        // isGroup and 19 is chatEmail.
        SQLiteStatement stmt = db.compileStatement
                ("INSERT OR REPLACE INTO threads (id,name,numbers,picture,message,total,time,unread,completed,archived,sync,isGroup,lastDataUpdateTime,pinned,isMute,color,lastMessageCreatorId," +
                        " status, chatEmail)" +
                        " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        Log.d("InboxView", "Added threads => " + threadsS.size());
        db.beginTransaction();
        int size = 0;
        for (int i = 0; i < threadsS.size(); i++) {
            size++;
            stmt.clearBindings();
            stmt.bindLong(1, threadsS.get(i).getId());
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
            // A total above zero is bound as text, which the INT column turns back into an
            // integer, so 5 is stored as 5. A total of zero or less is stored as NULL.
            if (threadsS.get(i).getTotal() > 0)
                stmt.bindString(6, String.valueOf(threadsS.get(i).getTotal()));
            else
                stmt.bindNull(6);
            // A time of 0 or less is stored as NULL rather than 0.
            if (threadsS.get(i).getTime() > 0)
                stmt.bindLong(7, threadsS.get(i).getTime());
            else
                stmt.bindNull(7);
            // Negative unread counts are clamped to 0.
            stmt.bindLong(8, threadsS.get(i).getUnread() > 0 ? threadsS.get(i).getUnread() : 0);
            if (threadsS.get(i).getCompleted() > 0)
                stmt.bindString(9, String.valueOf(threadsS.get(i).getCompleted()));
            else stmt.bindNull(9);
            // archived and sync are stored as "1" when exactly 1 and as "0" otherwise; the INT
            // columns convert the text to numbers.
            stmt.bindString(10, String.valueOf(threadsS.get(i).getArchived() == 1 ? 1 : 0));
            stmt.bindString(11, String.valueOf(threadsS.get(i).getSync() == 1 ? 1 : 0));
            // isGroup is bound with bindString, so getIsGroup must not return null.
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
        // Setting archived to 1 removes the thread from getAllThreads, getAllSharedThreads and
        // getAllForwardThreads and shows it in getArchivedThreads; unarchiveThread reverses it.
        db.execSQL("UPDATE threads set archived = 1 WHERE id = " + tid);
        try {
            db.endTransaction();
        } catch (Exception Ex) {
        }
    }

    /**
     * Upserts thread members by id in one transaction. This writer fills fourteen columns and
     * leaves isOnline, lastActive and color NULL in a replaced row, while addUsers writes all
     * seventeen. Optional name, picture and number fields are null-checked because bindString
     * rejects null.
     */
    public void addThreadUsers(ThreadUsers[] threadUsers) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        SQLiteStatement stmt = db.compileStatement
                ("INSERT OR REPLACE INTO threadUsers (id,tid,uid,fullName,firstName,lastName," +
                        "initials,nameMid,picture,countryCode,number,phoneNumber,archived," +
                        "isOnZala)" +
                        " VALUES (?,?,?,?,?,?," +
                        "?,?,?,?,?,?,?," +
                        "?);");

        db.beginTransaction();
        for (int i = 0; i < threadUsers.length; i++) {
            stmt.clearBindings();
            stmt.bindLong(1, threadUsers[i].getId());
            stmt.bindLong(2, threadUsers[i].getThreadId());
            stmt.bindLong(3, threadUsers[i].getUid());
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
            // archived is stored as "1" for exactly 1 and as "0" for anything else.
            stmt.bindString(13, String.valueOf(threadUsers[i].getArchived() == 1 ? 1 : 0));
            stmt.bindLong(14, threadUsers[i].getIsOnZala());
            stmt.execute();

        }
        db.setTransactionSuccessful();
        db.endTransaction();;
    }

    /**
     * Runs the CREATE TABLE IF NOT EXISTS string that matches tableName. A name with no case
     * creates nothing, and errors are printed rather than thrown. Every string uses IF NOT EXISTS,
     * so calling this for a table that already exists does nothing.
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

    /**
     * Returns JSON with isOnline and lastActive from the newest threadUsers row (highest id) whose
     * phoneNumber equals the number with a leading +. Until a row matches, the defaults are
     * isOnline 0 and lastActive as the text "0"; a matched row replaces both with longs. Any error
     * in the first block, such as an empty or null number, returns the defaults.
     */
    public JSONObject getIsActive(String phoneNumber, int fetchedUserId) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
        JSONObject object = new JSONObject();
        SQLiteDatabase db;
        Cursor cursor;
        try {
            // The defaults are written first, so every early return below still hands back both
            // keys.
            object.put("isOnline", 0);
            object.put("lastActive", "0");
            db = this.getReadableDatabase();
            // Numbers are compared in + form: "15551234" becomes "+15551234", while "+15551234" is
            // kept as it is.
            phoneNumber = phoneNumber.charAt(0) != '+' ? "+" + phoneNumber : phoneNumber;
            // ORDER BY id DESC LIMIT 1 takes the row with the highest id when the same number is
            // stored for several threads.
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

    /**
     * Returns the contacts name saved for a phone number, or fullName when no contact matches. The
     * value "1", which group threads carry, skips the lookup and returns fullName. phoneNumbers
     * must be non-null and non-empty, because matches and charAt(0) run before any try block.
     */
    public String getUserName(String fullName, String phoneNumbers, int fetchedUserId) {
        if (checkTableExists("contacts")) {
            createTable("contacts");
        }
        String returnValue = fullName;
        // matches takes a regular expression that must cover the whole string, so only the exact
        // text "1" skips the lookup.
        if (!phoneNumbers.matches("1")) {

            boolean startsWithPlus = phoneNumbers.charAt(0) == '+' ? true : false;
            // contacts.number is compared in + form, so "15551234" is looked up as "+15551234".
            phoneNumbers = startsWithPlus == false ? "+" + phoneNumbers : phoneNumbers;
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Returns the newest threadUsers picture stored for the number, or the passed picture when
     * none is stored or the stored value is NULL or the text "null"; the result is trimmed. The
     * number "1" returns picture unchanged and untrimmed. picture must be non-null whenever no
     * stored value replaces it, because trim runs on the returned value.
     */
    public String getUserPicture(String picture, String phoneNumber, int fetchedUserId) {
        if (!checkTableExists("threadUsers")) {
            createTable("threadUsers");
        }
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
                    // Both SQL NULL and the literal text "null" count as no picture.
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

        return returnValue.trim();
    }


    /**
     * Returns every thread whose archived is not 1, optionally filtered by name. Pinned threads
     * come first, the latest pin first because pinned is a time, and the rest follow by time
     * descending. One-on-one threads get presence from getIsActive. Unmuted threads show the count
     * of their notificationQueue rows, muted ones the stored unread column. Returns null when
     * nothing matches; searchValue must be non-null.
     */
    public MyThreads[] getAllThreads(String searchValue) {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        MyThreads[] returnReports = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // The search text is bound as a LIKE parameter wrapped in %; blank or whitespace-only text
        // returns all unarchived threads.
        if (!searchValue.trim().isEmpty())
            cursor = db.rawQuery("SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime," +
                    "pinned, isMute, unread, color, lastMessageCreatorId, status, chatEmail FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) AND name LIKE ? ORDER BY pinned DESC, time DESC", new String[]{"%" + searchValue + "%"});
        else
            cursor = db.rawQuery("SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime," +
                    "pinned, isMute, unread, color, lastMessageCreatorId, status, chatEmail FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY pinned DESC, time DESC", null);
        // looping through all rows
        int counter = 0;
        if (cursor.getCount() > 0) {
            // The array is sized from the row count, so each row fills exactly one slot in query
            // order.
            returnReports = new MyThreads[cursor.getCount()];
            // Move to first row
            if (cursor.moveToFirst()) {
                do {
                    MyThreads report = new MyThreads();

                    // Column 1 is the thread name. It is kept in numbers and set as the name as
                    // stored, without the contact-name lookup that getArchivedThreads performs.
                    String numbers = cursor.getString(1);
                    long lastActive = 0;
                    int isOnline = 0;
                    // An isGroup other than "1" is treated as the other party's number and passed
                    // to getIsActive, which runs its own query while this cursor stays open. A
                    // NULL isGroup would throw here; addThreads binds a value for every thread.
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
                    report.setColor(cursor.getString(14));
                    report.setLastMessageCreatorId(cursor.getInt(15));
                    report.setStatus(cursor.getInt(16));
                    report.setStatus(cursor.getInt(16));
                    report.setIsOnline(isOnline);
                    report.setLastActive(lastActive);

                    // Unmuted threads count notifications live, one COUNT query per thread. Muted
                    // threads reuse the stored unread value, so a muted thread with unread 3 shows
                    // 3 whatever the queue holds.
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
     * Collects the id column of every threadUsers row whose archived is not 1, in table order. An
     * empty table gives an empty array, never null.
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


    /**
     * Returns threads whose archived is 1, newest first, optionally filtered by name. Each name is
     * replaced by the contact name saved for the thread's isGroup number. The unread count comes
     * from notificationQueue whether or not the thread is muted. Returns null when none match.
     */
    public MyThreads[] getArchivedThreads(String filterBySearch) {

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE archived = 1 ORDER BY time DESC";
        String[] selectionArgs = null;
        // Only an empty string skips the filter here. Unlike getAllThreads, a string of spaces
        // still filters with LIKE.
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
                    int tid = Integer.parseInt(cursor.getString(0));

                    String name = cursor.getString(1);
                    String emailPic = cursor.getString(2);
                    String isGroup = cursor.getString(9);
                    try {
                        // getUserName keeps the stored name for group threads ("1") or when no
                        // contact matches; any exception, such as an empty isGroup, keeps it as
                        // well.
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

                    // One COUNT query runs per archived thread.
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
     * Counts the notificationQueue rows with this tid; any error leaves 0.
     */
    public int getUnreadNotificationCount(int tid) {
        if (!checkTableExists("notificationQueue")) {
            createTable("notificationQueue");
        }
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = null;
        try {
            // COUNT(*) always yields one row, so a thread without notifications reads 0.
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
     * Upserts lists by localid in one transaction, replacing the stored row that has the same
     * localid. isClosed is not listed, so a replaced row gets NULL there. name and listEmail must
     * be non-null.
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
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, lists[i].getLocalid());
            sqLiteStatement.bindLong(2, lists[i].getId());
            sqLiteStatement.bindLong(3, lists[i].getTid());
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
     * Inserts lists without binding localid, so AUTOINCREMENT gives each item a new localid and no
     * stored row conflicts. Adding the same server id twice therefore stores two rows. name and
     * listEmail must be non-null.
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
     * Returns the lists of a thread in position order, keyed by server id when key is 1 and by
     * localid otherwise. key 0 drops archived lists, and any other value keeps them. Returns null
     * when nothing matches. With key 1, lists that share a server id collapse into one entry, the
     * last one read.
     */
    public Map<Integer, MyLists> getLists(int tid, int key) {
        if (!checkTableExists("lists")) {
            createTable("lists");
        }
        Map<Integer, MyLists> mapList = new HashMap<Integer, MyLists>();
        SQLiteDatabase db = this.getReadableDatabase();
        String q = "SELECT localid, id, name, tid, position, open, closed, archived FROM lists WHERE tid = " + tid + " ORDER BY position ASC";
        // key 0 adds the archived filter. The position order is lost once the rows go into the
        // HashMap.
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
     * Upserts thread members by id in one transaction, writing all seventeen columns. Unlike
     * addThreadUsers there are no null checks, so every string getter, color included, must return
     * a non-null value or bindString throws.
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
     * Loads one thread by id, with its contact name, the newest threadUsers picture for its
     * number, and its sort and filter settings. Returns null when no row has that id.
     */
    public MyThreads getThreadInfo(int tid) {
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        // The id is compared with a quoted string. It still matches, because SQLite applies the
        // integer affinity of the id column to the text operand before comparing.
        String sQuery = "SELECT id, name, numbers, picture, message, total, time, unread, completed, archived, sync, isGroup, lastDataUpdateTime, pinned, isMute, color, lastMessageCreatorId, status, chatEmail, sortCheckLists, filters FROM threads WHERE id = '" + tid + "' LIMIT 1";
        MyThreads myThread = null;

        Cursor cursor = db.rawQuery(sQuery, null);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                myThread = new MyThreads();
                String name = cursor.getString(1);
                String isGroup = cursor.getString(11);
                String emailPic = cursor.getString(3);
                // Both lookups receive isGroup as the phone number, so a group thread's "1" keeps
                // the stored name and picture.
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
     * Finds the newest thread, by time, whose isGroup matches the given number with any leading +
     * removed. Only id, name, picture and archived are filled, and null is returned when nothing
     * matches. LIKE without wildcards acts as an equality test that ignores ASCII case. An empty
     * string throws at charAt(0).
     */
    public MyThreads getThreadId(String isGroup) {

        String c = "" + isGroup.charAt(0);
        Log.d(TAG, c);
        // Drop a leading '+' before matching
        if (c.equals("+")) {
            isGroup = isGroup.substring(1);
        }
        // The result is not needed; the call only makes sure the table exists, so the query below
        // runs against an empty table instead of failing.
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

    /**
     * Sets archived back to 0, so the thread shows again in getAllThreads.
     */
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
     * Adds outbound requests in one transaction. id is not bound, so every item becomes a new row
     * and nothing is replaced. failedCount is left NULL, which the queue readers treat like 0.
     * method, endpoint, params and source must be non-null.
     */
    public void addToPostQueue(Queue[] q) {
        checkTableExists("queue");

        SQLiteDatabase db = this.getWritableDatabase();

        String sQuery = "INSERT OR REPLACE INTO queue (method,endpoint,params,source,sourceId,isFileUpload,isPaused,taskId,tid,created,totalChunks,chunkCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement sqLiteStatement = db.compileStatement(sQuery);

        db.beginTransaction();
        for (int i = 0; i < q.length; i++) {
            // Null entries in the array are skipped rather than failing the batch.
            if (q[i] != null) {
                sqLiteStatement.clearBindings();

                // Each row is stamped with the current time in milliseconds as created.
                long milliSeconds = new Date().getTime();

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
     * Returns up to limit queue rows, or null when none qualify; without ORDER BY the rows come in
     * whatever order SQLite reads them. fileUpload 1 selects file uploads with failedCount under
     * 10 that are not paused. Any other value selects non-upload rows with failedCount under 3,
     * paused or not. For example, a non-upload row at failedCount 3 is no longer returned, while
     * an upload at 9 still is.
     */
    public Queue[] getQueueItems(int limit, int fileUpload) {

        checkTableExists("queue");

        SQLiteDatabase db = this.getReadableDatabase();
        String sQuery = "SELECT id, endpoint, method, params, source, sourceId, isFileUpload, isPaused, taskId, tid, created, totalChunks, chunkCount FROM queue WHERE (isFileUpload != 1 OR isFileUpload IS NULL OR isFileUpload = 0) AND (failedCount < 3 OR failedCount IS null OR failedCount = 0) LIMIT " + limit;

        if (fileUpload == 1) {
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
                    queue.setId(Integer.parseInt(cursor.getString(0)));
                    queue.setEndpoint(cursor.getString(1));
                    queue.setMethod(cursor.getString(2));
                    queue.setParams(cursor.getString(3));
                    queue.setSource(cursor.getString(4));
                    // sourceId and isFileUpload are parsed from text, so a NULL in either throws;
                    // addToPostQueue always binds both.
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
     * Removes one queue row by id; an unknown id deletes nothing.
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
     * Upserts tasks by localid in one transaction. relatedTo 1 adds status as a thirty-seventh
     * column. Otherwise status is not listed and becomes NULL in each replaced row, as isDelete,
     * logTime, recurrenceDays and localEventId always do. Every string getter must return non-null
     * because bindString rejects null.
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
            // Each task is logged in full as JSON before it is written.
            Log.d("TaskDetails:INFO", gson.toJson(tasks[i]));
            sqLiteStatement.bindLong(1, tasks[i].getLocalid());
            sqLiteStatement.bindLong(2, tasks[i].getId());
            sqLiteStatement.bindLong(3, tasks[i].getTid());
            sqLiteStatement.bindLong(4, tasks[i].getLid());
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

            // Index 37 exists only in the relatedTo 1 statement; binding it for the other
            // statement would fail.
            if (relatedTo == 1) {
                sqLiteStatement.bindLong(37, tasks[i].getStatus());
            }

            sqLiteStatement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // Inserting or replacing tasks in bulk; mode 1 also stores the status column
    public void addTasks(Tasks[] tasks, int isCentralTasks) {
        // Without localid each item becomes a new row with its own localid. A server id already
        // stored is not replaced, so it ends up in two rows, which getDuplicateItems reports.
        // localEmailUrl, isDelete, recurrenceDays and localEventId are not written, and neither is
        // status unless isCentralTasks is 1. String getters must be non-null.
        checkTableExists("tasks");
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "INSERT OR REPLACE INTO tasks (id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,logTime,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        if (isCentralTasks == 1) {
            query = "INSERT OR REPLACE INTO tasks (id,tid,lid,name,description,position,due,isClosed,closedBy,attachments,closedByName,assigned,assignedTo,time,created,closedOn,archived,sync,createdByName,creator,priority,comments,emailFid,emailFrom,emailUrl,logTime,isRecurring,parentTask,recurrencePattern,recurrenceFrom,recurrenceEndType,recurrenceEndValue,recurrenceDaysStr,repeatsEvery,recurrenceCount,status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        }
        SQLiteStatement sqlDbStatement = db.compileStatement(query);
        db.beginTransaction();
        for (int i = 0; i < tasks.length; i++) {
            sqlDbStatement.clearBindings();
            sqlDbStatement.bindLong(1, tasks[i].getId());
            sqlDbStatement.bindLong(2, tasks[i].getTid());
            sqlDbStatement.bindLong(3, tasks[i].getLid());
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
            // logTime is filled from getLoggedTime.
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
        // Reads the thread's tasks whose archived is not 1, closed ones included, with logTime and
        // localEventId. fetchBy 1 keys the map by server id, any other value by localid; with
        // server ids, tasks sharing an id keep only the last one read. Returns null when none
        // match. lid is parsed from text, so a NULL lid throws.
        checkTableExists("tasks");
        Map<Integer, Tasks> taskslist = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy, attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, createdByName, status, priority, comments, logTime, localEventId FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
        if (fetchBy == 0) {
            sql = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy, attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, createdByName, status, priority, comments, logTime, localEventId FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
        }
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
                    task.setLoggedTime(cursor.getInt(23));
                    task.setLocalEventId(cursor.getInt(24));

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
            db.endTransaction();
        } catch (Exception e) {

        }
        return taskslist;
    }

    // Getting All Closed Tasks
    public Map<Integer, Tasks> getCompletedTasks(int tid, int lid) {
        // Reads the closed, unarchived tasks of one list in a thread, keyed by localid, and
        // returns null when there are none. The closedOn DESC order does not survive the HashMap,
        // so a caller that needs it must sort again.
        checkTableExists("tasks");
        Map<Integer, Tasks> taskslist = new HashMap<>();

        SQLiteDatabase db = this.getReadableDatabase();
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
        // Returns 0 when the thread is missing, when the query fails, or on the call that creates
        // the threads table, because checkTableExists then returns false.
        boolean tableExist = checkTableExists("threads");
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

    /**
     * Stores the time of the last data fetch for a thread. No table check runs first, so this
     * throws if threads does not exist yet.
     */
    public void updateLastFetchThreadData(int threadId, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE threads set lastDataUpdateTime = " + time + " WHERE id = " + threadId);
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    public void insertLog(String msg, LogData logData) {
        checkTableExists("logs");
    }

    /**
     * Maps each thread id to its lastDataUpdateTime. Returns null when there are no threads, and a
     * partial or empty map when reading fails.
     */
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
                        lastTimePerThread.put(cursor.getInt(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
            } else {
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
        // Inserts a list with name, tid, position and archived 0, leaving id NULL until updateList
        // stores the server id. Returns the new localid, because insert returns the row id and
        // localid is the INTEGER PRIMARY KEY, or -1 when the insert fails.
        checkTableExists("lists");
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", list.getName());
        contentValues.put("tid", list.getTid());
        contentValues.put("position", list.getPosition());
        contentValues.put("archived", 0);
        Log.d(TAG, "NEXT POSITION " + list.getPosition());

        SQLiteDatabase db = this.getWritableDatabase();

        long rowId = db.insert("lists", null, contentValues);
        try {
            db.endTransaction();
        } catch (Exception e) {

        }

        return rowId;
    }

    /**
     * Writes the server id onto the list row found by localid, linking a list made by addList to
     * its server copy. An unknown localid changes nothing.
     */
    public void updateList(MyLists list) {
        checkTableExists("lists");

        int listId = list.getId();

        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE lists set id = " + listId + " WHERE localid = " + list.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    /**
     * Renames the list found by localid through exeUpdateQuery, which also creates the table when
     * it is missing.
     */
    public void updateListItem(MyLists list) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("name", list.getName());
        exeUpdateQuery("lists", contentValues, "localid = " + list.getLocalid());
    }

    /**
     * Archives rather than deletes, so the row keeps its ids and drops out of every query that
     * filters archived.
     */
    public void deleteListItem(MyLists list) {
        checkTableExists("lists");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE lists set archived = 1 WHERE localid = " + list.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    /**
     * Clears only isClosed; closedOn, closedBy and closedByName keep their previous values.
     */
    public void reopenTask(Tasks task) {
        checkTableExists("tasks");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE tasks set isClosed = 0 WHERE localid = " + task.getLocalid());
        try {
            db.endTransaction();
        } catch (Exception e) {

        }
    }

    /**
     * Translates a list localid into its server id; 0 when no row matches or on the call that
     * creates the table.
     */
    public int getLiveListId(int listLId) {
        boolean tableExist = checkTableExists("lists");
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

    /**
     * Translates a task localid into its server id, with 0 for no match, as getLiveListId does for
     * lists.
     */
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

    /**
     * Returns the highest position among the thread's unarchived lists, not that value plus one:
     * positions 0, 1 and 4 give 4. It returns -1 on the call that creates the table.
     */
    public int getNextPositionForList(int threadId) {
        boolean tableExist = checkTableExists("lists");
        int nextPosition = -1;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Returns the highest position among the open, unarchived tasks of the list whose localid is
     * listId, or -1 on the call that creates the table. Closed tasks do not count, so closing the
     * last task lowers the result.
     */
    public int getNextPositionForTask(int listId) {
        boolean tableExist = checkTableExists("tasks");
        int nextPosition = -1;
        if (tableExist) {
            SQLiteDatabase db = this.getReadableDatabase();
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

    /**
     * Translates a server list id into its localid, or 0 when none matches.
     */
    public int getLocalListId(int liveId) {
        boolean tableExist = checkTableExists("lists");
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

    /**
     * Translates a server task id into its localid, or 0 when none matches.
     */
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
        // Inserts a task created on this device with status -1, created set to the current time in
        // seconds, and id left NULL until a later write supplies the server id. due, attachments
        // and comments are stored only when above 0, and assignedTo only when non-empty, so a due
        // of 0 leaves that column NULL. Returns the new localid, or -1 on failure.
        checkTableExists("tasks");
        ContentValues contentValues = new ContentValues();
        Log.d("ProcessQueue", "Task creator id => " + task.getCreator());
        contentValues.put("name", task.getName());
        contentValues.put("tid", task.getTid());
        contentValues.put("lid", task.getLid());
        contentValues.put("description", task.getDescription());
        contentValues.put("position", task.getPosition());
        contentValues.put("status", -1);
        contentValues.put("creator", task.getCreator());
        contentValues.put("priority", task.getPriority());
        // Dividing milliseconds by 1000 stores seconds, unlike addAttachment, which stores
        // milliseconds.
        contentValues.put("created", new Date().getTime() / 1000);
        if (task.getDue() > 0) {
            contentValues.put("due", task.getDue());
        }
        if (task.getAttachments() > 0) {
            contentValues.put("attachments", task.getAttachments());
        }
        // matches("") is true only for the empty string, so whitespace still counts as an assignee
        // value.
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

    public Map<Integer, ThreadUsers> getThreadUsers(int tid, int byId) {

        // Gathers the uids of the thread's unarchived usersPerThread links, then reads the
        // threadUsers rows whose uid is in that set, from any thread, ordered by full name. byId 0
        // drops archived member rows and keys by id; byId 1 keeps them and keys by uid; any other
        // value keeps them and keys by id. Returns null when the map is empty.
        checkTableExists("usersPerThread");
        String usersPerThreadArray = "";
         /* get threadUsers according to archived*/
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT uid FROM usersPerThread where tid = " + tid+" AND (archived != 1 OR archived IS NULL OR archived = 0)";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        do {
                            // The uids are joined with commas, so 12, 15 and 20 become "12,15,20",
                            // and the text is spliced into the IN clause below. The values come
                            // from an integer column, so the text holds only numbers and commas.
                            if(usersPerThreadArray.matches("")){
                                usersPerThreadArray+=cursor.getInt(0);
                            }else{
                                usersPerThreadArray+=","+cursor.getInt(0);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try{cursor.close();}catch(Exception ignore){}
            }
        checkTableExists("threadUsers");
        Map<Integer, ThreadUsers> threadUsersArray = new HashMap<Integer, ThreadUsers>();
        // With no linked uid the second query is skipped and the method returns null.
        if(!usersPerThreadArray.matches("")) {
            selectQuery = "SELECT id, tid, uid, fullName, firstName, lastName, initials, nameMid, picture, countryCode, number, phoneNumber, archived, isOnZala, color FROM threadUsers WHERE uid in (" + usersPerThreadArray + ") ORDER BY fullName ASC";
            /*Archive data correctly in queries*/
            if (byId == 0) {
                selectQuery = "SELECT id, tid, uid, fullName, firstName, lastName, initials, nameMid, picture, countryCode, number, phoneNumber, archived, isOnZala, color FROM threadUsers WHERE uid in (" + usersPerThreadArray + ") AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY fullName ASC";
            }
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        ThreadUsers users = new ThreadUsers();
                        users.setId(cursor.getInt(0));
                        users.setThreadId(cursor.getInt(1));
                        users.setUid(cursor.getInt(2));
                        users.setFullName(cursor.getString(3));
                        users.setFirstName(cursor.getString(4));
                        users.setLastName(cursor.getString(5));
                        users.setInitials(cursor.getString(6));
                        users.setNameMid(cursor.getString(7));
                        users.setPicture(cursor.getString(8));
                        users.setCountryCode(cursor.getString(9));
                        users.setNumber(cursor.getString(10));
                        users.setPhoneNumber(cursor.getString(11));
                        users.setArchived(cursor.getInt(12));
                        users.setIsOnZala(cursor.getInt(13));
                        users.setColor(cursor.getString(14));

                        // Keying by uid means two rows for the same user in different threads
                        // leave only the last one read.
                        if (byId == 1) {
                            threadUsersArray.put(cursor.getInt(2), users);
                        } else {
                            threadUsersArray.put(cursor.getInt(0), users);
                        }
                    } while (cursor.moveToNext());
                }
            }
            try{cursor.close();}catch(Exception ignore){}
        }
        try{db.endTransaction();}catch(Exception ignore){}
        return threadUsersArray.isEmpty() ? null : threadUsersArray;
    }
    /**
     * Translates an attachment localid into its server id, or 0 when none matches; it behaves like
     * getLiveAttachmentId.
     */
    public int getLiveAttchmentId(int lid){
        int fid = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasTable=checkTableExists("attachments");
        if(hasTable) {
            db = this.getReadableDatabase();
            String selectQuery = "SELECT id FROM attachments where localid = " + lid + " LIMIT 1";
            try {
                cursor = db.rawQuery(selectQuery, null);
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        fid=cursor.getInt(0);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try { cursor.close(); } catch (Exception ignore) { }
            }
            try { db.endTransaction(); } catch (Exception ignore) { }
        }
        return fid;
    }

    /**
     * Upserts attachments by localid in one transaction. A null localPath or caption is replaced
     * with "" on the caller's own object before binding, so the caller sees the change. name,
     * path, extension, uploadedBy and attachmentData must be non-null.
     */
    public void updateAttachments(Attachments[] attachments){
        checkTableExists("attachments");
        SQLiteDatabase db=this.getWritableDatabase();

        // localid is the first column, so a stored row with the same localid is deleted and
        // rewritten.
        final String sql = "INSERT OR REPLACE INTO attachments (localid, id, tid, taskId, name, path, localPath, caption, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, attachmentData, isUploading) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        final SQLiteStatement statement = db.compileStatement(sql);

        db.beginTransaction();

        for (int i = 0; i < attachments.length; i++)
        {
            statement.clearBindings();
            if(attachments[i].getLocalPath()==null){
                attachments[i].setLocalPath("");
            }
            if(attachments[i].getCaption()==null){
                attachments[i].setCaption("");
            }
            statement.bindLong(1, attachments[i].getLocalId());

            statement.bindLong(2,attachments[i].getId());
            statement.bindLong(3, attachments[i].getTid());
            statement.bindLong(4, attachments[i].getTaskId());
            statement.bindString(5, attachments[i].getName());
            statement.bindString(6, attachments[i].getPath());
            statement.bindString(7, attachments[i].getLocalPath());
            statement.bindString(8, attachments[i].getCaption());
            statement.bindLong(9, attachments[i].getCreator());
            statement.bindString(10, attachments[i].getExtension());
            statement.bindLong(11, attachments[i].getSize());
            statement.bindString(12, attachments[i].getUploadedBy());
            statement.bindLong(13, attachments[i].getIsPhoto());
            statement.bindLong(14, attachments[i].getTime());
            statement.bindLong(15, attachments[i].getSync());
            statement.bindLong(16, attachments[i].getArchived());
            statement.bindString(17, attachments[i].getAttachmentData());
            statement.bindLong(18, attachments[i].getIsUploading());
            statement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Inserts attachments without localid, so each item becomes a new row, and logs the whole
     * array as JSON first. Null localPath and caption become "" on the passed objects; the other
     * strings must be non-null.
     */
    public void addAttachments(Attachments[] attachments){
        checkTableExists("attachments");
        Gson gson = new Gson();
        Log.d(TAG, "ATTACHMENT STRING");
        Log.d(TAG, gson.toJson(attachments));
        SQLiteDatabase db=this.getWritableDatabase();
        final String sql = "INSERT OR REPLACE INTO attachments (id, tid, taskId, name, path, localPath, caption, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, attachmentData, isUploading) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        final SQLiteStatement statement = db.compileStatement(sql);

        db.beginTransaction();

        for (int i = 0; i < attachments.length; i++)
        {
            statement.clearBindings();
            if(attachments[i].getLocalPath()==null){
                attachments[i].setLocalPath("");
            }
            if(attachments[i].getCaption()==null){
                attachments[i].setCaption("");
            }
            statement.bindLong(1,attachments[i].getId());
            statement.bindLong(2, attachments[i].getTid());
            statement.bindLong(3, attachments[i].getTaskId());
            statement.bindString(4, attachments[i].getName());
            statement.bindString(5, attachments[i].getPath());
            statement.bindString(6, attachments[i].getLocalPath());
            statement.bindString(7, attachments[i].getCaption());
            statement.bindLong(8, attachments[i].getCreator());
            statement.bindString(9, attachments[i].getExtension());
            statement.bindLong(10, attachments[i].getSize());
            statement.bindString(11, attachments[i].getUploadedBy());
            statement.bindLong(12, attachments[i].getIsPhoto());
            statement.bindLong(13, attachments[i].getTime());
            statement.bindLong(14, attachments[i].getSync());
            statement.bindLong(15, attachments[i].getArchived());
            statement.bindString(16, attachments[i].getAttachmentData());
            statement.bindLong(17, attachments[i].getIsUploading());
            statement.execute();
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public Map<Integer,Attachments> getAttachments(int tid, int byId) {
        checkTableExists("attachments");
        // Reads a thread's attachments without attachmentData. byId 0 drops archived rows and keys
        // by localid; byId 1 keeps them and keys by server id, so rows sharing a server id
        // collapse; any other value keeps them and keys by localid. Returns null when the map is
        // empty.
        Map<Integer,Attachments> attachmentsMap = new HashMap<Integer,Attachments>();
        /* get attachments of the thread, optionally including archived ones */
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery="SELECT localid, id, tid, taskId, path, localPath, caption, name, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, isUploading FROM attachments WHERE tid = "+tid+"";
        /*Archive data correctly in queries*/
        if(byId == 0) {
            selectQuery = "SELECT localid, id, tid, taskId, path, localPath, caption, name, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, isUploading FROM attachments WHERE tid = "+tid+" AND (archived != 1 OR archived IS NULL OR archived = 0)";
        }
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if(cursor.moveToFirst()){
                do {
                    Attachments attachments = new Attachments();
                    attachments.setLocalId(cursor.getInt(0));
                    attachments.setId(cursor.getInt(1));
                    attachments.setTid(cursor.getInt(2));
                    attachments.setTaskId(cursor.getInt(3));
                    attachments.setPath(cursor.getString(4));
                    attachments.setLocalPath(cursor.getString(5));
                    attachments.setCaption(cursor.getString(6));
                    attachments.setName(cursor.getString(7));
                    attachments.setCreator(cursor.getInt(8));
                    attachments.setExtension(cursor.getString(9));
                    attachments.setSize(cursor.getInt(10));
                    attachments.setUploadedBy(cursor.getString(11));
                    attachments.setIsPhoto(cursor.getInt(12));
                    attachments.setTime(cursor.getLong(13));
                    attachments.setSync(cursor.getInt(14));
                    attachments.setArchived(cursor.getInt(15));
                    attachments.setIsUploading(cursor.getInt(16));

                    if(byId == 1) {
                        attachmentsMap.put(cursor.getInt(1), attachments);
                    } else {
                        attachmentsMap.put(cursor.getInt(0), attachments);
                    }
                } while (cursor.moveToNext());
            }
        }
        try{cursor.close();}catch(Exception ignore){}
        try{db.endTransaction();}catch(Exception ignore){}
        return attachmentsMap.isEmpty() ? null : attachmentsMap;
    }
    /**
     * Lists a task's attachments, including attachmentData and a MIME type derived from the
     * extension. excludeUploading adds a filter on isUploading. Returns null rather than an empty
     * list when nothing matches.
     */
    public List<Attachments> getTaskAttachments(int taskId, boolean excludeUploading) {
        checkTableExists("attachments");
        MimeTypeMap mimeTypeMap=MimeTypeMap.getSingleton();
        List<Attachments> attachmentsMap = new ArrayList<>();
        /* get non-archived attachments of the task */
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery="SELECT localid, id, tid, taskId, path, localPath, caption, name, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, attachmentData FROM attachments WHERE taskId = "+taskId;
        /*Archive data correctly in queries*/
        if(excludeUploading) {
            selectQuery = selectQuery+" AND isUploading != 1";
        }
        selectQuery=selectQuery+" AND (archived = null OR archived = 0 OR archived !=1)";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if(cursor.moveToFirst()){
                do {
                    Attachments attachments = new Attachments();
                    attachments.setLocalId(cursor.getInt(0));
                    attachments.setId(cursor.getInt(1));
                    attachments.setTid(cursor.getInt(2));
                    attachments.setTaskId(cursor.getInt(3));
                    attachments.setPath(cursor.getString(4));
                    attachments.setLocalPath(cursor.getString(5));
                    attachments.setCaption(cursor.getString(6));
                    attachments.setName(cursor.getString(7));
                    attachments.setCreator(cursor.getInt(8));
                    attachments.setExtension(cursor.getString(9));
                    attachments.setSize(cursor.getInt(10));
                    attachments.setUploadedBy(cursor.getString(11));
                    attachments.setIsPhoto(cursor.getInt(12));
                    attachments.setTime(cursor.getLong(13));
                    attachments.setSync(cursor.getInt(14));
                    attachments.setArchived(cursor.getInt(15));
                    attachments.setAttachmentData(cursor.getString(16));
                    // MimeTypeMap expects the extension without a dot, so "jpg" yields
                    // "image/jpeg"; an unknown extension gives null.
                    attachments.setMimeType(mimeTypeMap.getMimeTypeFromExtension(cursor.getString(9)));
                    attachmentsMap.add(attachments);
                } while (cursor.moveToNext());
            }
        }
        try{cursor.close();}catch(Exception ignore){}
        try{db.endTransaction();}catch(Exception ignore){}
        return attachmentsMap.isEmpty() ? null : attachmentsMap;
    }
    /**
     * Same lookup as getLiveAttchmentId: the server id for an attachment localid, or 0.
     */
    public int getLiveAttachmentId(int localid){
        int fid = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasTable=checkTableExists("attachments");
        if(hasTable) {
            db = this.getReadableDatabase();
            String selectQuery = "SELECT id FROM attachments where localid = " + localid + " LIMIT 1";
            try {
                cursor = db.rawQuery(selectQuery, null);
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        fid=cursor.getInt(0);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try { cursor.close(); } catch (Exception ignore) { }
            }
            try { db.endTransaction(); } catch (Exception ignore) { }
        }
        return fid;
    }

    /**
     * Translates a server attachment id into its localid, or 0 when none matches.
     */
    public int getLocalAttachmentId(int attachmentId){
        int lid = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasTable=checkTableExists("attachments");
        if(hasTable) {
            db = this.getReadableDatabase();
            String selectQuery = "SELECT localid FROM attachments where id = " + attachmentId + " LIMIT 1";
            try {
                cursor = db.rawQuery(selectQuery, null);
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        lid=cursor.getInt(0);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try { cursor.close(); } catch (Exception ignore) { }
            }
            try { db.endTransaction(); } catch (Exception ignore) { }
        }
        return lid;
    }

    /**
     * Inserts an attachment created on this device, with time in milliseconds, uploadedBy "Me" and
     * archived 0. It then recounts the task's attachments through updateAttachmentCount and only
     * prints that call's errors. taskId must hold the task's localid, since that is what the
     * recount matches. Returns the new localid, or -1 on failure.
     */
    public long addAttachment(Attachments attachment){

        Gson gson = new Gson();
        checkTableExists("attachments");

        Log.d(TAG,"Attachment Item");
        Log.d(TAG,gson.toJson(attachment));
        ContentValues values = new ContentValues();
        values.put("taskId", attachment.getTaskId());
        values.put("tid", attachment.getTid());
        values.put("name", attachment.getName());
        values.put("localPath", attachment.getLocalPath());
        values.put("size",attachment.getSize());
        values.put("isPhoto",attachment.getIsPhoto());
        Date date = new Date();
        values.put("time",date.getTime());
        values.put("uploadedBy","Me");
        values.put("creator",attachment.getCreator());
        values.put("extension",attachment.getExtension());
        values.put("archived",0);
        values.put("attachmentData",attachment.getAttachmentData());
        values.put("isUploading",attachment.getIsUploading());
        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns the row id, which for this table is localid.
        Long insertId=db.insert("attachments",null,values);
        try{
            db.endTransaction();
        }catch (Exception ignore){

        }
        try {
            updateAttachmentCount(attachment.getTaskId());
        }catch(Exception e){
            e.printStackTrace();
        }
        return insertId;
    }

    /**
     * Returns the localPath of the attachment with that localid: "" when there is no row, and
     * otherwise the stored value, which may be null.
     */
    public String getLocalPath(int attachmentId){
        String localPath = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        boolean hasTable=checkTableExists("attachments");
        if(hasTable) {
            db = this.getReadableDatabase();
            String selectQuery = "SELECT localPath FROM attachments where localid = " +attachmentId+ " LIMIT 1";
            try {
                cursor = db.rawQuery(selectQuery, null);
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        localPath=cursor.getString(0);
                    }
                }
            } catch (Exception ignore) {
            } finally {
                try { cursor.close(); } catch (Exception ignore) { }
            }
            try { db.endTransaction(); } catch (Exception ignore) { }
        }
        return localPath;
    }



    /**
     * Moves a task to a new position, finding it by its server id rather than its localid.
     */
    public void updateTaskPosition(int tid,int position){
        checkTableExists("tasks");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE tasks set position = " + position + " WHERE id = " + tid);
        try{
            db.endTransaction();
        }catch (Exception ignore){
        }
    }

    /**
     * Sets a list's position, finding the list by its server id.
     */
    public void updateListsPosition(int listId,int position){
        checkTableExists("lists");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE lists set position = "+position+" WHERE id = "+listId);
        try{
            db.endTransaction();
        }catch (Exception ignore){

        }
    }

    /**
     * Counts a thread's unarchived lists by reading their ids and taking the cursor size.
     */
    public int getListCount(int tid){
        int count = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery="SELECT id FROM lists WHERE tid = "+tid+" AND (archived != 1 OR archived IS NULL OR archived = 0)";
        Cursor cursor = db.rawQuery(selectQuery, null);
        count = cursor.getCount();
        cursor.close();

        try{
            db.endTransaction();
        }catch (Exception ignore){
        }
        return count;
    }

    /**
     * Returns the thread's members, built from its unarchived usersPerThread links and their
     * threadUsers rows, with admin set to 1 for links whose isAdmin is 1. Archived member rows are
     * not filtered out. With no links the query becomes uid in (), which SQLite accepts and which
     * matches nothing, so null is returned.
     */
    public ThreadUsers[] getThreadParticipants(final int threadId) {

        checkTableExists("usersPerThread");
        checkTableExists("threadUsers");
        String usersPerThreadArray = "";
        Map<Integer, Integer> threadAdminsMap = new HashMap<>();
        Gson gson = new Gson();
        /* get threadUsers according to archived*/
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT uid, isAdmin FROM usersPerThread where tid = " + threadId+" AND (archived != 1 OR archived IS NULL OR archived = 0)";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if(cursor.getCount() > 0) {
                if(cursor.moveToFirst()) {
                    do {
                        // Only admin links are put in the map, so a user with several links counts
                        // as admin when any one of them has isAdmin 1.
                        if(cursor.getInt(1) == 1) {
                            threadAdminsMap.put(cursor.getInt(0),cursor.getInt(1));
                        }
                        if(usersPerThreadArray.matches("")){
                            usersPerThreadArray+=cursor.getInt(0);
                        }else{
                            usersPerThreadArray+=","+cursor.getInt(0);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ignore) {
        } finally {
            try{cursor.close();}catch (Exception ignore){}
        }
        Log.d("ThreadInfo",gson.toJson(threadAdminsMap));
        selectQuery="SELECT id,tid,uid,fullName,firstName,lastName,initials,nameMid,picture,countryCode,number,phoneNumber,archived,isOnZala,color FROM threadUsers WHERE uid in (" + usersPerThreadArray + ") ORDER BY fullName ASC";
        cursor = db.rawQuery(selectQuery, null);
        ThreadUsers[] threadUsersArray=null;

        if(cursor.getCount()>0){
            threadUsersArray=new ThreadUsers[cursor.getCount()];

            if(cursor.moveToFirst()){
                int i=0;
                do{
                   ThreadUsers users = new ThreadUsers();
                    users.setId(Integer.parseInt(cursor.getString(0)));
                    users.setThreadId(Integer.parseInt(cursor.getString(1)));
                    users.setUid(Integer.parseInt(cursor.getString(2)));
                    users.setFirstName(cursor.getString(4));
                    users.setLastName(cursor.getString(5));
                    users.setInitials(cursor.getString(6));
                    users.setPicture(cursor.getString(8));
                    users.setCountryCode(cursor.getString(9));
                    users.setPhoneNumber(cursor.getString(11));
                    users.setIsOnZala(cursor.getInt(13));
                    users.setColor(cursor.getString(14));
                    users.setAdmin(0);
                    // containsKey guards against a null from get, which would throw when unboxed
                    // for the comparison.
                    if(threadAdminsMap.containsKey(cursor.getInt(2)) && threadAdminsMap.get(cursor.getInt(2)) == 1) {
                        users.setAdmin(1);
                    }
                    users.setFullName(cursor.getString(3));
                    threadUsersArray[i]=users;
                    i++;
                }while(cursor.moveToNext());
            }


        }
        try{cursor.close();}catch (Exception ignore){}
        try{
            db.endTransaction();
        }catch (Exception ignore){
        }
        return threadUsersArray;
    }

    /**
     * Sets a thread picture. Only the picture column of the thread with that id changes, so other
     * columns of that thread keep their values.
     */
    public void updateThreadImage(int threadId, String picture){
        SQLiteDatabase db = this.getWritableDatabase();

        final String sql="UPDATE threads SET picture = ? WHERE id = ?;";

        final SQLiteStatement statement=db.compileStatement(sql);

        db.beginTransaction();
        statement.clearBindings();

        // Parameter indexes follow the SQL, not the order of the bind calls: index 1 is the new
        // picture and index 2 the thread id. picture must be non-null.
        statement.bindLong(2,threadId);
        statement.bindString(1, picture);

        statement.execute();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

	/**
	 * Runs two separate DELETE statements for a thread, lists first and then tasks, outside any
	 * transaction; the thread's attachments, comments and chats stay.
	 */
	public void emptyThreadContent(int tid) {
		checkTableExists("lists");
		checkTableExists("tasks");

		SQLiteDatabase db = getWritableDatabase();

		String truncateCommand = "DELETE FROM lists where tid = " + tid;

		db.execSQL(truncateCommand);

		truncateCommand = "DELETE FROM tasks where tid = " + tid;

		db.execSQL(truncateCommand);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

	}

	/**
	 * Returns the usersPerThread row id that links tid and uid, or 0 when there is no link.
	 */
	public int getLocalUsersConnectId(int tid, int uid) {
		int id = 0;

		checkTableExists("usersPerThread");

		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT id FROM usersPerThread"
				+ " where tid = " + tid + " AND uid = " + uid + " LIMIT 1";

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					id = cursor.getInt(0);
				}
			}

		} catch (Exception ex) {
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return id;
	}

	/**
	 * Inserts one link row per user in one transaction. id is not bound and no unique index covers
	 * tid and uid, so calling this twice for the same pair stores two links.
	 */
	public void createConnections(ThreadUsers[] users) {

		checkTableExists("usersPerThread");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO usersPerThread"
				+ " (tid,uid,archived,isAdmin) VALUES (?,?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < users.length; i++) {

			statement.clearBindings();

			statement.bindLong(1, users[i].getThreadId());
			statement.bindLong(2, users[i].getUid());
			statement.bindLong(3, users[i].getArchived());
			statement.bindLong(4, users[i].getAdmin());

			statement.execute();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Upserts links by their id, replacing the stored link with the same id.
	 */
	public void updateConnections(ThreadUsers[] users) {

		checkTableExists("usersPerThread");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO "
				+ "usersPerThread"
				+ " (id,tid,uid,archived,isAdmin) VALUES (?,?,?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < users.length; i++) {

			statement.clearBindings();

			statement.bindLong(1, users[i].getId());
			statement.bindLong(2, users[i].getThreadId());
			statement.bindLong(3, users[i].getUid());
			statement.bindLong(4, users[i].getArchived());
			statement.bindLong(5, users[i].getAdmin());

			statement.execute();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Updates rows of any table with the given values and a raw where clause, without bound
	 * arguments. Returns the number of rows changed, 0 when none match, or -1 when the update
	 * throws. Updates to threads are first logged with their values as JSON.
	 */
	public int exeUpdateQuery(String table, ContentValues values,
			String whereClause) {

		int rows = -1;

		// matches takes a whole-string regular expression, so only the exact name threads triggers
		// the log.
		if (table.matches("threads")) {
			Gson gson = new Gson();

			Log.d("ADDTHREADS", "Update exe Threads");

			Log.d("ADDTHREADS", gson.toJson(values));
		}

		checkTableExists(table);

		SQLiteDatabase db = getWritableDatabase();

		try {

			rows = db.update(table, values, whereClause, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return rows;
	}

	/**
	 * Shortcut for deleteQuery with no where arguments.
	 */
	public int deleteQuery(String table, String whereClause) {
		return deleteQuery(table, whereClause, null);
	}

	/**
	 * Deletes rows matching whereClause, binding whereArgs for each ?. Returns the deleted row
	 * count, or -1 when the delete throws. A null whereClause deletes every row, as
	 * SQLiteDatabase.delete documents.
	 */
	public int deleteQuery(String table, String whereClause, String[] whereArgs) {

		int rows = -1;

		if (!checkTableExists(table)) {
			createTable(table);
		}

		SQLiteDatabase db = getWritableDatabase();

		try {
			rows = db.delete(table, whereClause, whereArgs);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return rows;
	}

	/**
	 * Sets status on the thread with that server id.
	 */
	public void updateThreadsStatus(int id, int status) {

		checkTableExists("threads");

		SQLiteDatabase db = getWritableDatabase();

		String query = "UPDATE threads set status = " + status
				+ " WHERE id = " + id;

		db.execSQL(query);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

	/**
	 * Sets status on the task found by its server id, not its localid.
	 */
	public void updateTasksStatus(int id, int status) {

		checkTableExists("tasks");

		SQLiteDatabase db = getWritableDatabase();

		String query = "UPDATE tasks set status = " + status
				+ " WHERE id = " + id;

		db.execSQL(query);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

	/**
	 * Counts queue rows whose failedCount is under 3 or unset, uploads and paused rows included,
	 * so the count can differ from what getQueueItems returns in either mode. Returns 0 when
	 * anything fails.
	 */
	public int getProcessQueueCount() {

		int total = 0;

		SQLiteDatabase db = null;
		try {

			checkTableExists("queue");

			db = this.getReadableDatabase();

			String countQuery = "SELECT id FROM "
					+ "queue"
					+ " WHERE (failedCount < 3 OR failedCount IS null OR failedCount = 0)";

			Cursor cursor = db.rawQuery(countQuery, null);

			total = cursor.getCount();

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			return total;
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return total;
	}

	/**
	 * Returns up to limit pubnubQueue rows whose ignore is not 1, or null when there are none.
	 * There is no ORDER BY, so SQL makes no promise about the order of the rows.
	 */
	public PubnubQueue[] getPubnubQueueItems(int limit) {

		checkTableExists("pubnubQueue");

		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT id, data, time, ignore FROM "
				+ "pubnubQueue WHERE ignore != 1 LIMIT " + limit;

		PubnubQueue[] queueItems = null;

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.getCount() > 0) {
			queueItems = new PubnubQueue[cursor.getCount()];

			if (cursor.moveToFirst()) {
				int i = 0;

				do {
					PubnubQueue queueItem = new PubnubQueue();
					queueItem.setId(Integer.parseInt(cursor.getString(0)));
					queueItem.setData(cursor.getString(1));
					queueItem.setTime(cursor.getLong(2));
					queueItem.setIgnore(cursor.getInt(3));

					queueItems[i] = queueItem;
					i++;
				} while (cursor.moveToNext());
			}
		}

		try {
			cursor.close();
		} catch (Exception exception) {
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return queueItems;
	}

	/**
	 * Removes one pubnubQueue row by id.
	 */
	public void deletePubnubQueueData(int id) {

		checkTableExists("pubnubQueue");

		SQLiteDatabase db = getWritableDatabase();

		String deleteCommand = "DELETE from pubnubQueue where id = "
				+ id;

		db.execSQL(deleteCommand);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

	/**
	 * Appends payloads in one transaction and skips null entries. id is not bound, so each item
	 * becomes a new row. data must be non-null.
	 */
	public void addPubnubQueueItem(PubnubQueue[] items) {

		checkTableExists("pubnubQueue");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO pubnubQueue"
				+ " (data, time, ignore) VALUES (?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < items.length; i++) {

			if (items[i] != null) {
				statement.clearBindings();
				statement.bindString(1, items[i].getData());
				statement.bindLong(2, items[i].getTime());
				statement.bindLong(3, items[i].getIgnore());

				statement.execute();
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Inserts values into any table, not only notificationQueue. Returns the new row id narrowed
	 * to int, or -1 when the insert fails.
	 */
	public int insertNotification(String table, ContentValues values) {

		int result = -1;

		checkTableExists(table);

		SQLiteDatabase db = getWritableDatabase();

		try {

			result = (int) db.insert(table, null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return result;
	}

	/**
	 * Returns every notification, newest first, with taskId; null when there are none or the query
	 * fails.
	 */
	public List<Notifications> getNotifications() {
		List<Notifications> allNois = new ArrayList<Notifications>();

		SQLiteDatabase db = this.getReadableDatabase();

		List<Notifications> result = null;

		Cursor cursor = null;

		try {
			checkTableExists("notificationQueue");

			String selectQuery = "SELECT id, title, content, tid, time, type, extra, taskId FROM "
					+ "notificationQueue ORDER BY time DESC";

			cursor = db.rawQuery(selectQuery, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						Notifications noti = new Notifications();

						noti.setId(Integer.parseInt(cursor.getString(0)));

						noti.setTitle(cursor.getString(1));
						noti.setContent(cursor.getString(2));
						noti.setTid(cursor.getInt(3));
						noti.setTime(cursor.getLong(4));
						noti.setType(cursor.getString(5));
						noti.setExtra(cursor.getString(6));
						noti.setTaskId(cursor.getInt(7));

						allNois.add(noti);

					} while (cursor.moveToNext());
				}

				// The list is handed back only when the query found rows; otherwise result stays
				// null.
				result = allNois;
			}

		} catch (Exception e) {
		} finally {
			try {
				cursor.close();
			} catch (Exception exception) {
			}
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return result;
	}

	/**
	 * Deletes notifications by thread. -1 empties the table, 0 removes rows whose tid is -1 or 0,
	 * and any other value removes that thread's rows; for example, 0 clears the notifications that
	 * belong to no thread. Errors are swallowed.
	 */
	public void deleteNotifications(int threadId) {

		checkTableExists("notificationQueue");

		try {

			SQLiteDatabase db = getWritableDatabase();

			String cmd = "DELETE from notificationQueue"
					+ " where tid = " + threadId;

			if (threadId == -1) {
				cmd = "DELETE from notificationQueue where 1 = 1";
			} else if (threadId == 0) {
				cmd = "DELETE from notificationQueue where tid = -1 OR tid = 0";
			}

			db.execSQL(cmd);

			db.endTransaction();

		} catch (Exception e) {
		}
	}

	/**
	 * Counts notifications whose tid is above 0, which leaves out those stored with tid 0 or -1.
	 */
	public int getUnreadNotificationsCount() {

		if (!checkTableExists("notificationQueue")) {
			createTable("notificationQueue");
		}

		SQLiteDatabase db = null;
		int count = 0;
		Cursor cursor = null;

		try {
			db = getWritableDatabase();

			String query = "SELECT COUNT(*) FROM notificationQueue WHERE " + "tid > 0";

			cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}

			try {
				cursor.close();
			} catch (Exception ex) {
			}

			try {
				db.endTransaction();
			} catch (Exception ex) {
			}

		} catch (Exception e) {
			e.printStackTrace();

			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}

		Log.d("getUnreadNoti", "Unread Count -> " + count);

		return count;
	}

	/**
	 * Loads one task by localid with its email and recurrence fields, or returns null when no row
	 * matches. The quoted localid still matches, because SQLite converts it to the column's
	 * integer type.
	 */
	public Tasks getTaskInfo(int taskId) {

		checkTableExists("tasks");

		SQLiteDatabase db = this.getReadableDatabase();

		String query;

		Tasks task = null;

		query = "SELECT "
				+ "localid,id,tid,lid,name,description,due,isClosed,closedBy,closedByName,assigned,assignedTo,time,creator,created,closedOn,archived,createdByName,status,"
				+ "position, priority, comments, emailFid, emailFrom, emailUrl, localEmailUrl, "
				+ "isRecurring, parentTask, recurrencePattern, recurrenceFrom, recurrenceEndType, recurrenceEndValue, "
				+ "recurrenceDays, recurrenceDaysStr, repeatsEvery, recurrenceCount"
				+ " FROM tasks WHERE localid = '" + taskId
				+ "' LIMIT 1";

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				task = new Tasks();
				task.setLocalid(cursor.getInt(0));
				task.setId(cursor.getInt(1));
				task.setTid(cursor.getInt(2));
				task.setLid(cursor.getInt(3));
				task.setName(cursor.getString(4));
				task.setDescription(cursor.getString(5));
				task.setDue(cursor.getLong(6));
				task.setIsClosed(cursor.getInt(7));
				task.setClosedBy(cursor.getInt(8));
				task.setClosedByName(cursor.getString(9));
				task.setAssigned(cursor.getString(10));
				task.setAssignedTo(cursor.getString(11));
				task.setTime(cursor.getLong(12));
				task.setCreator(cursor.getInt(13));
				task.setCreated(cursor.getLong(14));
				task.setClosedOn(cursor.getLong(15));
				task.setArchived(cursor.getInt(16));
				task.setCreatedByName(cursor.getString(17));
				task.setStatus(cursor.getInt(18));
				task.setPosition(cursor.getInt(19));
				task.setPriority(cursor.getInt(20));
				task.setComments(cursor.getInt(21));
				task.setEmailFId(cursor.getInt(22));
				task.setEmailFrom(cursor.getString(23));
				task.setEmailUrl(cursor.getString(24));
				task.setLocalEmailUrl(cursor.getString(25));

				task.setIsRecurring(cursor.getInt(26));
				task.setParentTask(cursor.getInt(27));
				task.setRecurrencePattern(cursor.getInt(28));
				task.setRecurrenceFrom(cursor.getString(29));
				task.setRecurrenceEndType(cursor.getInt(30));
				task.setRecurrenceEndValue(cursor.getString(31));
				task.setRecurrenceDays(cursor.getInt(32));
				task.setRecurrenceDaysStr(cursor.getString(33));
				task.setRepeatsEvery(cursor.getInt(34));
				task.setRecurrenceCount(cursor.getInt(35));
			}
		}

		try {
			cursor.close();
		} catch (Exception exception) {
		}


		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return task;
	}

	/**
	 * Deletes the attachment row with that localid, then recounts the attachments of the task
	 * whose localid is taskId.
	 */
	public void removeAttachmentFromPubnub(int taskId, int localId) {

		checkTableExists("attachments");

		SQLiteDatabase db = getWritableDatabase();

		String deleteCommand = "DELETE from attachments"
				+ " where localid = " + localId;

		db.execSQL(deleteCommand);
		updateAttachmentCount(taskId);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

	}

	/**
	 * Only recounts the task's attachments; no attachment row is deleted here.
	 */
	public void removeAttachment(int taskId, int localId) {

		updateAttachmentCount(taskId);
	}

	/**
	 * Counts the unarchived comments whose localTaskId is id and writes the total into
	 * tasks.comments of the task with that localid. For example, three live comments and one
	 * archived comment store 3.
	 */
	public void updateCommentsCount(int id) {

		checkTableExists("taskComments");

		String query = "SELECT COUNT(*) FROM taskComments"
				+ " WHERE localTaskId = " + id
				+ " AND (archived != 1 OR archived IS NULL OR archived = 0)";

		int count = 0;
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}

			ContentValues cv = new ContentValues();
			cv.put("comments", count);

			// The count is written to the task by localid, the same key that the comments link
			// through.
			exeUpdateQuery("tasks", cv, "localid = " + id);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

	/**
	 * Counts the unarchived attachments whose taskId is id and stores the count in
	 * tasks.attachments of the task with that localid.
	 */
	public void updateAttachmentCount(int id) {

		checkTableExists("attachments");

		String query = "SELECT COUNT(*) FROM attachments"
				+ " WHERE taskId = " + id
				+ " AND (archived != 1 OR archived IS NULL OR archived = 0)";

		int count = 0;
		SQLiteDatabase db = getWritableDatabase();

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}

			ContentValues cv = new ContentValues();
			cv.put("attachments", count);

			exeUpdateQuery("tasks", cv, "localid = " + id);
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			try {
				cursor.close();
			} catch (Exception ex) {
			}
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

	/**
	 * Upserts activity rows by localId in one transaction, taking fromMainCall from each item's
	 * getFromMailCall. comment, info, position, creatorName, creatorPicture and creatorInfo must
	 * be non-null.
	 */
	public void updateActivities(Activity[] activities, int fromMailCall) {
		checkTableExists("activity");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO "
				+ "activity"
				+ " (localId,id,tid,taskId,isComment,comment,info,position,creator,creatorName,creatorPicture,"
				+ "time,sync,archived,creatorInfo,fromMainCall) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < activities.length; i++) {

			statement.clearBindings();

			statement.bindLong(1, activities[i].getLocalId());
			statement.bindLong(2, activities[i].getId());
			statement.bindLong(3, activities[i].getTid());
			statement.bindLong(4, activities[i].getTaskId());
			statement.bindLong(5, activities[i].getIsComment());
			statement.bindString(6, activities[i].getComment());
			statement.bindString(7, activities[i].getInfo());
			statement.bindString(8, activities[i].getPosition());
			statement.bindLong(9, activities[i].getCreator());
			statement.bindString(10, activities[i].getCreatorName());
			statement.bindString(11, activities[i].getCreatorPicture());
			statement.bindLong(12, activities[i].getTime());
			statement.bindLong(13, activities[i].getSync());
			statement.bindLong(14, activities[i].getArchived());
			statement.bindString(15, activities[i].getCreatorInfo());
			statement.bindLong(16, activities[i].getFromMailCall());

			statement.execute();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Inserts activity rows without localId, so each item gets a new localId and a repeated server
	 * id becomes another row. The same strings as in updateActivities must be non-null.
	 */
	public void addActivities(Activity[] activities, int fromMailCall) {
		checkTableExists("activity");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO "
				+ "activity"
				+ " (id,tid,taskId,isComment,comment,info,position,creator,creatorName,creatorPicture,"
				+ "time,sync,archived,creatorInfo,fromMainCall) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < activities.length; i++) {

			statement.clearBindings();

			statement.bindLong(1, activities[i].getId());
			statement.bindLong(2, activities[i].getTid());
			statement.bindLong(3, activities[i].getTaskId());
			statement.bindLong(4, activities[i].getIsComment());
			statement.bindString(5, activities[i].getComment());
			statement.bindString(6, activities[i].getInfo());
			statement.bindString(7, activities[i].getPosition());
			statement.bindLong(8, activities[i].getCreator());
			statement.bindString(9, activities[i].getCreatorName());
			statement.bindString(10, activities[i].getCreatorPicture());
			statement.bindLong(11, activities[i].getTime());
			statement.bindLong(12, activities[i].getSync());
			statement.bindLong(13, activities[i].getArchived());
			statement.bindString(14, activities[i].getCreatorInfo());
			statement.bindLong(15, activities[i].getFromMailCall());

			statement.execute();
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Translates a server activity id into its localId and logs the result; 0 when none matches or
	 * on the call that creates the table.
	 */
	public int getLocalActivityId(int id) {
		int localId = 0;

		if (checkTableExists("activity")) {
			SQLiteDatabase db = this.getReadableDatabase();

			String query = "SELECT localId FROM activity"
					+ " where id = " + id + " LIMIT 1";

			Cursor cursor = null;

			try {
				cursor = db.rawQuery(query, null);

				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						localId = cursor.getInt(0);
					}
				}

				try {
					cursor.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} catch (Exception ex) {
				ex.printStackTrace();

				try {
					cursor.close();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}

			try {
				db.endTransaction();
			} catch (Exception exception) {
			}

			Log.d(TAG, "Local id for " + id + " |||| Present => " + localId);
		}

		return localId;
	}

	/**
	 * Translates an activity localId into its server id, or 0 when none matches.
	 */
	public int getLiveActivityId(int id) {
		int liveId = 0;

		if (checkTableExists("activity")) {
			SQLiteDatabase db = this.getReadableDatabase();

			String query = "SELECT id FROM activity"
					+ " where localId = " + id + " LIMIT 1";

			Cursor cursor = null;

			try {
				cursor = db.rawQuery(query, null);

				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						liveId = cursor.getInt(0);
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					cursor.close();
				} catch (Exception ex) {
				}
			}

			try {
				db.endTransaction();
			} catch (Exception exception) {
			}
		}

		return liveId;
	}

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
        // Filters are appended to a base clause that drops archived rows, and results come newest
        // server id first in pages of 20. When every filter is bypassed, only rows with
        // fromMainCall 1 are returned; any filter, including creator alone, lifts that
        // restriction.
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

        if (filterString.matches("")) {
            filterString += " AND fromMainCall = 1";
        }
        // Pages hold 20 rows: offset 0 gives the 20 newest ids and offset 20 the next 20.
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
                // No row gives null rather than an empty list.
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
            db.endTransaction();
        } catch (Exception e) {
        }
        return actList;
    }

    /**
     * Returns the number of unarchived activity rows for the given thread and task, where 0 means
     * no filter and both 0 require fromMainCall 1. Returns 0 on the call that creates the table or
     * when the query fails.
     */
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

            String selectStatement = "SELECT COUNT(*) FROM activity WHERE (archived != 1 OR archived IS NULL OR archived = 0)";

            if (tid == 0 && taskId == 0) {
                filterString += " AND fromMainCall = 1";
            }

            selectStatement += filterString;

            try {
                cursor = db.rawQuery(selectStatement, null);

                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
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
        try {
            cursor.close();
        } catch (Exception e) {

        }

        return timeStamp;
    }

    /**
     * Returns fromMainCall of the activity with that localId, or 0.
     */
    public int getMainCallFlag(int localId) {
        boolean tableExists = this.checkTableExists("activity");
        int mainCall = 0;
        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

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
     * Translates a server comment id into its localId and logs the result; 0 when none matches.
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
     * Translates a comment localId into its server id, or 0 when none matches.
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
        // Upserts comments by localId in one transaction. comment, info, position, creatorName,
        // creatorPicture, creatorInfo and localPath must be non-null.
        boolean tableExists = this.checkTableExists("taskComments");

        if (!tableExists) {
            this.createTable("taskComments");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        String insertStatement = "INSERT OR REPLACE INTO taskComments (" +
                "localId,id,tid,taskId,isComment,comment,info,position,creator,creatorName,creatorPicture,time,sync,archived,creatorInfo,localTaskId,localPath" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";


        SQLiteStatement statement = db.compileStatement(insertStatement);

        db.beginTransaction();

        for (int i = 0; i < comments.length; i++) {
            statement.clearBindings();

            Log.d(TAG, "UPDATE ID => " + comments[i].getId() + " ||| local path => " + comments[i].getLocalPath());

            statement.bindLong(1, comments[i].getLocalId());

            statement.bindLong(2, comments[i].getId());

            statement.bindLong(3, comments[i].getTid());

            statement.bindLong(4, comments[i].getTaskId());

            statement.bindLong(5, comments[i].getIsComment());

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

            statement.execute();

        }
        db.setTransactionSuccessful();

        db.endTransaction();
    }

    /**
     * Inserts comments without localId, so each becomes a new row even when its server id is
     * already stored. The same string fields must be non-null.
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
        // Returns a page of unarchived comments, newest first. tid and localTaskId narrow it when
        // non-zero, and limit and offset choose the page; limit 10 with offset 10 gives the 11th
        // to 20th newest. Returns null when the page is empty.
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

    /**
     * Inserts a comment written on this device, with isComment 1 and no server id, sync or
     * archived value, then recounts the task's comments by localTaskId. Returns the new localId,
     * or -1 when the insert fails.
     */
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
        values.put("isComment", 1);
        values.put("comment", comments.getComment());
        values.put("info", comments.getInfo());
        values.put("creatorInfo", comments.getCreatorInfo());
        values.put("time", comments.getTime());
        values.put("localPath", comments.getLocalPath());

        SQLiteDatabase db = this.getWritableDatabase();
        Long returnVal = db.insert("taskComments", null, values);
        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        this.updateCommentsCount(comments.getLocalTaskId());

        return returnVal.intValue();
    }

    /**
     * Empties both activity and taskComments.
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
     * Deletes every row of taskComments. The statement has no WHERE, so comments of all tasks are
     * removed.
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
     * Looks up a chat by server id and returns a partial message with localId, attachmentId,
     * localFileUrl, isImage and localEmailUrl, or null when no row matches.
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

    /**
     * Translates a chat localId into its server id, or 0 when none matches.
     */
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
        // Stores a message composed on this device with sync 0 and no server id. Returns the new
        // localId, or -1 when the insert fails.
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
        values.put("sync", 0);
        values.put("attachmentData", chatMessage.getAttachmentData());
        values.put("replyTo", chatMessage.getReplyTo());

        SQLiteDatabase db = this.getWritableDatabase();

        Long returnVal = db.insert("chats", null, values);

        try {
            db.endTransaction();
        } catch (Exception e) {
        }

        return returnVal.intValue();
    }

    /**
     * Returns the largest server chat id of a thread; 0 when it has none or when the table was
     * just created.
     */
    public int lastUpdatedChatId(int tid) {
        boolean tableExists = this.checkTableExists("chats");
        int lastId = 0;
        Cursor cursor = null;
        if (tableExists) {
            SQLiteDatabase db = this.getReadableDatabase();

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
        try {
            cursor.close();
        } catch (Exception e) {

        }

        return lastId;
    }

    /**
     * Inserts chats from the server in one transaction. localId is not bound, so each message
     * becomes a new row even when its server id is already stored. All string getters must be
     * non-null; localEmailUrl is not written.
     */
    public void createChats(ChatMessage[] chats) {

        boolean chatsTableExists = this.checkTableExists("chats");
        if (!chatsTableExists) {
            this.createTable("chats");
        }
        SQLiteDatabase db = this.getWritableDatabase();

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


    /**
     * Upserts chats by localId in one transaction. A null localFileUrl is stored as "", and the
     * other strings must be non-null.
     */
    public void updateChats(ChatMessage[] messages) {
        // If the table is not available, create it
        if (!checkTableExists("chats")) {
            createTable("chats");
        }

        if(!checkTableExists("chats")) {
            createTable("chats");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement cStatement = db.compileStatement("INSERT OR REPLACE INTO chats ( localId, id, tid, message, creator, createdOn, sync, thumb, url, number, creatorName, attachmentId, localFileUrl, isImage, attachmentData, type, taskId, taskName, altMessage, emailFid, emailFrom, emailUrl, truncated, createdOnLive, replyTo, attachmentId) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        db.beginTransaction();

        for (int i = 0; i < messages.length; i++) {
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
        db.setTransactionSuccessful();
        db.endTransaction();
    }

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
            // When createdOn is not 0 it is compared with id, so only messages with a smaller
            // server id come back. For example, createdOn 500 with limit 20 gives the 20 newest
            // messages whose id is below 500, ordered by createdOn and then id, both descending.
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
                    // createdTimeLive is filled from the same createdOn column.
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
                messages = null;
            }
        } catch (Exception e) {} finally {
            try {
                cursor.close();
            } catch (Exception ignore1) {
            }

        }

        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return messages;
    }

    /**
     * Returns the full name from the first threadUsers row with that uid, or "".
     */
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
     * Deletes a thread's chats and its chatThreads markers, each only when its table exists.
     * checkTableExists creates a missing table and returns false, so nothing is deleted on that
     * call.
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
     * Inserts a message received from the server with sync 1 and createdOnLive equal to createdOn.
     * Number, creator name and email fields are written only when set; the rest are written as
     * given. Returns the new localId, or -1.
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

        Long tsLong = db.insert("chats", null, values);
        try {
            db.endTransaction();
        } catch (Exception ignore) {
        }
        return tsLong.intValue();
    }

    /**
     * Returns the smallest server chat id of a thread, or 0 when the table is missing. MIN ignores
     * NULL, so messages without a server id do not count.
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
     * Upserts the paging markers of one thread, keyed by its id, inside a single transaction.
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
        // The quoted id still matches the integer primary key through SQLite's type conversion.
        String query = "SELECT id,stopBeforeCall FROM chatThreads WHERE id='" + id + "' LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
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
     * Returns the paging markers of a thread, or a ChatThread with nothing set when no row exists;
     * the result is never null.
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

    /**
     * Returns a thread's image messages, oldest first, with localId, id, localFileUrl,
     * attachmentData and createdOn; an empty list when there are none.
     */
    public List<ChatMessage> getAttachmentImages(int tid, int limit) {
        List<ChatMessage> ls = new ArrayList<ChatMessage>();
        if (!checkTableExists("chats")) {
            createTable("chats");
        }

        SQLiteDatabase db = this.getReadableDatabase();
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
     * Deletes notifications: -1 empties the table, and any other tid removes only that thread's
     * rows of type ZALACHAT. Errors are swallowed.
     */
    public void deleteChatNotifications(int tid) {
        String query;
        checkTableExists("notificationQueue");
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            if (tid == -1) {
                query = "DELETE from notificationQueue where 1 = 1";
            } else {
                // SQLite reads a double-quoted word as a column name first; since no column is
                // called ZALACHAT, it falls back to the string literal.
                query = "DELETE from notificationQueue where tid = " + tid + " AND type = \"ZALACHAT\"";
            }

            db.execSQL(query);
            db.endTransaction();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the uid of the last threadUsers row whose phoneNumber equals the trimmed phone, or 0
     * for no match or a null phone. The loop keeps overwriting uid, so when several rows match,
     * the last one read wins.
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
     * Returns the failedCount of one queue row, or 0 when the row is missing or the count is 0 or
     * less.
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
     * Counts the tasks whose lid equals this list localid, grouped by isClosed, writes the counts
     * into the list's open and closed columns and returns them as JSON; 3 open and 2 closed tasks
     * give {"open":3,"closed":2}. Archived tasks are counted. A state with no tasks is not
     * written, so its column keeps its old value.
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
                        // Only isClosed 1 counts as closed; 0 and NULL form separate groups that
                        // both write open, and the group read later wins.
                        if(cursor.getInt(1) == 1) {
                            values.put("closed", cursor.getInt(0));
                            data.put("closed", cursor.getInt(0));
                        } else {
                            values.put("open", cursor.getInt(0));
                            data.put("open", cursor.getInt(0));
                        }
                    } while (cursor.moveToNext());
                }
                // The counts go to the list whose localid is lid, the same key the tasks point to.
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
     * Returns the trimmed picture of the threadUsers row whose id, not uid, equals userId; "" when
     * there is no row or the value is NULL or the text "null".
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
        // pinned stores the pin time in seconds. getAllThreads sorts by pinned descending, so the
        // most recently pinned thread comes first.
        values.put("pinned", now.getTime()/1000);
        exeUpdateQuery("threads", values, "id = " + id);
    }

    public void unpinThread(int id) {
        if(!checkTableExists("threads"))
            createTable("threads");

        ContentValues values = new ContentValues();
        // 0 puts the thread back among the unpinned ones, which are ordered by time only.
        values.put("pinned", 0);
        exeUpdateQuery("threads", values, "id = " + id);
    }

    /**
     * Removes the contact row with that id.
     */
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

    /**
     * Returns localId and position of every task in the list, closed and archived ones included,
     * in ascending position; an empty list when there are none or the query fails.
     */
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

    /**
     * Returns the ids of all unarchived threads in table order; an empty list when there are none.
     */
    public List<Integer> getActiveThreadIds() {
        List<Integer> aIds = new ArrayList<>();
        if(!checkTableExists("threads"))
            createTable("threads");
        Cursor cursor = null;
        try {

            SQLiteDatabase db = this.getWritableDatabase();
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
     * Deletes threads whose ids appear in a comma-separated string. Each non-empty trimmed part is
     * bound as a ? parameter, so "4, 7,,9" becomes IN (?,?,?) with "4", "7" and "9". The text
     * values still match the integer ids through SQLite's type conversion. A null or blank string
     * gives IN (), which deletes nothing.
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

    // This method will give the participant Ids of the thread id given
    public List<Integer> getParticipantIds(int tid) {
        // Only links whose archived is not 1 count; the list is empty, not null, when there are
        // none or the query fails.
        List<Integer> members = new ArrayList<Integer>();

        Cursor cursor = null;
        SQLiteDatabase db;

        if (!this.checkTableExists("usersPerThread")) {
            createTable("usersPerThread");
        }

        try {
            db = this.getWritableDatabase();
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

        // Works like getAllThreads, but names come from contacts through getUserName and the
        // unread count comes from notificationQueue whether or not the thread is muted. Presence
        // comes from getIsActive. Returns null when no unarchived thread matches; search must be
        // non-null.
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        ShareThreads[] threads = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "";
        String[] selectionArgs = null;
        if (!search.trim().equals("")) {
            selectQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) AND name LIKE ? ORDER BY pinned DESC, time DESC";
            selectionArgs = new String[]{"%" + search + "%"};
        } else {
            selectQuery = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY pinned DESC, time DESC";
        }

        int i = 0;

        cursor = db.rawQuery(selectQuery, selectionArgs);
        if (cursor.getCount() > 0) {
            Log.d(TAG, "From DB => " + cursor.getCount()+"");
            threads = new ShareThreads[cursor.getCount()];
            if (cursor.moveToFirst()) {
                do {
                    ShareThreads c = new ShareThreads();
                    int isOnline = 0;
                    String tName = cursor.getString(1);
                    try {
                        tName = getUserName(tName, cursor.getString(9), 0);
                    } catch (Exception e) {
                    }
                    long lastActive = 0L;


                    if (!cursor.getString(9).matches("1")) {
                        JSONObject icJson = getIsActive(cursor.getString(9), 0);
                        try {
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

        // The argument is matched against attachments.taskId, which holds a task localid; the
        // task's attachments counter is not recounted here.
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
        // Returns the title of the newest notification of any thread, or "" when the table is
        // empty.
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

        // Loads one list by localid with id, tid, name and position only, or null when it is
        // missing.
        if (!checkTableExists("lists")) {
            createTable("lists");
        }

        MyLists list = null;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();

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

        // Returns a thread's unarchived lists in position order, or null when there are none.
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
                    list.setTid(tid);
                    list.setPosition(cursor.getInt(4));
                    list.setOpen(cursor.getInt(5));
                    list.setClosed(cursor.getInt(6));
                    list.setArchived(cursor.getInt(7));
                    lists.add(list);
                } while (cursor.moveToNext());
            }
        } else {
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
        // Returns uid and phoneNumber of every unarchived threadUsers row, ordered by uid. The
        // same user appears once per stored row, and the list is empty, not null, when there are
        // none.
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
        // Deletes every contact row; WHERE 1 = 1 matches all rows.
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
     * Removes a thread and its rows in threads, threadUsers, usersPerThread, tasks, chats, queue,
     * notificationQueue, lists, attachments and activity. Each delete goes through deleteQuery in
     * its own try, so one failure does not stop the rest. taskComments, loggedHours, files and
     * chatThreads are not touched.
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

        // Returns phone number, display name, picture and color from the first threadUsers row for
        // uid. The name goes through getUserName, so a saved contact name wins. When no row
        // matches, an empty ThreadUsers is returned rather than null.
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
                    // getUserName receives the stored full name as fallback and the row's phone
                    // number as key.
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

        // Returns every thread, archived ones included, as search entries of type 1; null when
        // there are no threads.
        List<Search> searches = new ArrayList<>();
        Cursor cursor;

        if (!checkTableExists("threads")) {
            createTable("threads");
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT id,name,picture,numbers,time,archived,isGroup FROM threads ORDER BY pinned DESC, time DESC";

        cursor = db.rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    Search search = new Search();
                    search.setId(Integer.parseInt(cursor.getString(0)));
                    search.setLabel(cursor.getString(1));
                    search.setPicture(cursor.getString(2));
                    // Column 6 is isGroup, so one-on-one threads carry the other party's number
                    // and group threads carry "1".
                    search.setNumber(cursor.getString(6));
                    search.setType(1);
                    search.setArchived(cursor.getInt(5));
                    searches.add(search);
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
     * Get search contacts whose numbers are valid for the given country
     */
    public List<Search> getSearchContacts(final String countryISO) {

        // Returns one search entry of type 3 per distinct contact number that is valid for
        // countryISO, sorted by name. Numbers that fail to parse are printed and skipped. Returns
        // null only when the table is empty; when rows exist but none is valid, the list is empty.
        List<Search> searches = new ArrayList<>();
        Cursor cursor;

        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        SQLiteDatabase db = this.getReadableDatabase();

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
                        // A number without + is read in the countryISO region, and only numbers
                        // that libphonenumber reports as valid are kept.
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

        // Returns localId and position of the list's open tasks, archived ones included, in
        // ascending position; an empty list when there are none.
        if (!checkTableExists("tasks")) {
            createTable("tasks");
        }

        List<Tasks> tasksList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db;

        try {

            db = this.getWritableDatabase();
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

        // Returns the time column of one thread; 0 when the thread is missing or when the table
        // was just created.
        if (!checkTableExists("threads")) {
            createTable("threads");
        }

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
        // Returns JSON with name and isPresent: the saved contact name and 1 when the number
        // matches a contact, otherwise the passed name and 0. The number "1" returns at once. Any
        // error while preparing the query, such as an empty number, returns the defaults.
        JSONObject json = new JSONObject();
        Cursor cursor;
        SQLiteDatabase db;

        try {
            json.put("isPresent", 0);
            json.put("name", name);

            if (checkTableExists("contacts")) {
                createTable("contacts");
            }

            if (userNumber.matches("1")) {
                return json;
            }

            db = this.getReadableDatabase();

            boolean checkPlus = false;
            if (userNumber.charAt(0) == '+')
                checkPlus = true;

            String number = !checkPlus ? "+" + userNumber : userNumber;
            // contacts.number is compared in + form, so "15551234" is looked up as "+15551234".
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
        // Returns one thread's notifications, newest first, or null when there are none or the
        // query fails.
        List<Notifications> notificationsList = new ArrayList<>();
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

        // Finds the thread shared with a user: it reads the user's phone number from threadUsers
        // and passes it to getThreadId. Returns 0 when no user or thread is found.
        checkTableExists("threadUsers");
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT phoneNumber FROM threadUsers WHERE uid = " + userId + " LIMIT 1";
        Cursor cursor = null;
        int tid = 0;

        try {
            cursor = db.rawQuery(query, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                String number = cursor.getString(0);
                // getThreadId strips a leading + before matching isGroup.
                MyThreads thread = getThreadId(number);
                if (thread != null) {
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

        // Renames a person in two places: fullName in threadUsers rows whose phoneNumber is the
        // number with +, and name in threads whose isGroup is the number without +. For
        // "+15551234", threadUsers is matched on '+15551234' and threads on '15551234'. userNumber
        // must be non-empty.
        char x = userNumber.charAt(0);
        Log.d(TAG, x+"");
        String number = userNumber;
        if (x == '+') {
            number = userNumber.substring(1);
        }
        ContentValues cv = new ContentValues();
        cv.put("fullName", userName);
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so the
        // number enters the where clause as one literal.
        String quotedNumber = DatabaseUtils.sqlEscapeString(number);
        // threadUsers stores numbers with a leading +, so it is added back before quoting.
        exeUpdateQuery("threadUsers", cv, "phoneNumber = " + DatabaseUtils.sqlEscapeString("+" + number));
        cv = new ContentValues();
        cv.put("name", userName);
        // The unary + in SQL is a no-op, so this compares isGroup with the quoted number without
        // its +.
        exeUpdateQuery("threads", cv, "isGroup = +" + quotedNumber);
    }


    /**
     * Delete all entries from contcats table
     */
    public void deleteAllContacts() {
        // Deletes every contact row without first checking that the table exists; errors are
        // printed.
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
        // Returns localId and localPath of the comment with that server id, or null.
        TaskComments comment = null;

        if (checkTableExists("taskComments")) {

            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT localId, localPath FROM taskComments where id = " + commentId + " LIMIT 1";

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selectQuery, null);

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

	/**
	 * Returns localId and localPath of the comment with that localId, or null, and logs the result
	 * as JSON.
	 */
	public TaskComments getLocalCommentDataLocal(int localid)
	{
		// Init
		TaskComments taskComments = null;
		boolean checkTable = checkTableExists("taskComments");
		if(checkTable)
		{
			// Setup SQL
			SQLiteDatabase db = this.getReadableDatabase();
			String query = "SELECT localId, localPath FROM taskComments where localId = " + localid + " LIMIT 1";
			Cursor c = null;
			try
			{
				// Run the query
				c = db.rawQuery(query, null);
				if(c.getCount() > 0)
				{
					// Move to the first result
					if (c.moveToFirst())
					{
						taskComments = new TaskComments();
						taskComments.setLocalId(c.getInt(0));
						taskComments.setLocalPath(c.getString(1));
					}
				}
				try{ c.close(); }
				catch (Exception ex) { ex.printStackTrace(); }
			}
			catch(Exception e)
			{
				e.printStackTrace();
				try{ c.close(); } catch (Exception ex) { ex.printStackTrace(); }
			}
			try{db.endTransaction();}catch (Exception e) { }
		}

		Log.d("ProcessFilesQueue", "RESPONSE");
		Log.d("ProcessFilesQueue", new Gson().toJson(taskComments));

		return taskComments;
	}

	/**
	 * Loads one chat message by server id with the same fields getChats reads; null when it is
	 * missing or the query fails.
	 */
	public ChatMessage getChatMessage(int mid)
	{
		// Init
		ChatMessage chat = null;
		String query = "SELECT localId, id, tid, message, creator, createdOn, creatorName, number, thumb, url, sync, " +
				" localFileUrl, isImage, attachmentData, type, taskId, taskName, altMessage, emailFid, emailFrom, " +
				" emailUrl, localEmailUrl, truncated, replyTo FROM chats WHERE id = " + mid + " limit 1";

		// Setup SQL
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try
		{
			// Run the query
			c = db.rawQuery(query, null);

			// Should have only one, should be safe to check moveToFirst
			if (c.moveToFirst())
			{
				chat = new ChatMessage();
				chat.setLocalId(c.getInt(0));
				chat.setId(c.getInt(1));
				chat.setTid(c.getInt(2));
				chat.setMessage(c.getString(3));
				chat.setCreatorId(c.getInt(4));
				chat.setCreatedTime(c.getLong(5));
				chat.setCreatedTimeLive(c.getLong(5));
				chat.setCreatorName(c.getString(6));
				chat.setCreatorNumber(c.getString(7));
				chat.setThumb(c.getString(8));
				chat.setUrl(c.getString(9));
				chat.setSync(c.getInt(10));
				chat.setLocalFileurl(c.getString(11));
				chat.setIsImage(c.getInt(12));
				chat.setAttachmentData(c.getString(13));
				chat.setType(c.getInt(14));
				chat.setTaskId(c.getInt(15));
				chat.setTaskName(c.getString(16));
				chat.setAltMessage(c.getString(17));
				chat.setEmailFId(c.getInt(18));
				chat.setEmailFrom(c.getString(19));
				chat.setEmailUrl(c.getString(20));
				chat.setLocalEmailUrl(c.getString(21));
				chat.setTruncated(c.getInt(22));
				chat.setReplyTo(c.getString(23));
			}
			try{ c.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		catch(Exception e)
		{
			try{ c.close(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		try{db.endTransaction();}catch (Exception e) {e.printStackTrace(); }
		return chat;
	}

	public int getChatsAfter(int mid, int tid, int currentId)
	{
		// Setup SQL
		String query = "SELECT COUNT(id) FROM chats WHERE id > " + mid + " AND tid = " + tid + " AND localId != " + currentId;
		// Counts the thread's messages with a server id above mid, leaving out the row whose
		// localId is currentId. For mid 100, tid 7 and currentId 42, it counts messages of thread
		// 7 with id 101 or more, except localId 42. Returns 0 on error.
		SQLiteDatabase db = this.getReadableDatabase();
		int itemCount = 0;
		Cursor c = null;
		try
		{
			// Run the query
			c = db.rawQuery(query, null);

			// Should have only one, should be safe to check moveToFirst
			if (c.moveToFirst())
            {
                Log.d("ChatFragment:NEW" , "HETTETETTETETE => " + c.getInt(0));
                itemCount = c.getInt(0);
            }
			try{ c.close(); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
		catch(Exception e)
		{
			try{ c.close(); } catch (Exception ex) { }
		}
		return itemCount;
	}

	public List<Integer> getLocalChatIds(String where)
	{
		//  Init
		List<Integer> idList = new ArrayList<>();
		// The where clause comes from the caller as raw SQL and is appended unchanged; an empty
		// list comes back when nothing matches or the query fails.
		String query = "SELECT localId FROM chats WHERE " + where;

		// Setup SQL
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = null;
		try
		{
			// Run the query
			c = db.rawQuery(query, null);

			// Check count
			if(c.getCount() > 0)
			{
				// Move to the first and iterate the results
				if (c.moveToFirst())
				{
					do
					{
						idList.add(c.getInt(0));
					}
					while (c.moveToNext());
				}
			}
			try{ c.close(); }
			catch (Exception ex) { }
		}
		catch(Exception e)
		{
			try{ c.close(); } catch (Exception ex) { }
		}
		return idList;
	}

	/**
	 * Returns the thread's lists in position order as a list, with listEmail. showArchived 0 drops
	 * archived lists. Returns null when nothing matches.
	 */
	public List<MyLists> getListsNew(int tid, int showArchived)
	{
		// Check if the list table exists, if not create it
		boolean listsExists = checkTableExists("lists");
		if(!listsExists)
			createTable("lists");

		// Init
		List<MyLists> listsList = new ArrayList<>();

		// Setup SQL
		List<MyLists> lRet = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT localid, id, name, tid, position, open, closed, archived, listEmail FROM lists WHERE tid = " + tid + " ORDER BY position ASC";
		if(showArchived == 0)
			query = "SELECT localid, id, name, tid, position, open, closed, archived, listEmail FROM lists WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY position ASC";
		Cursor c = db.rawQuery(query, null);

		// Check count
		if (c.getCount() > 0)
		{
			// Iterate over results
			if (c.moveToFirst())
			{
				do
				{
					MyLists lists = new MyLists();
					lists.setLocalid(c.getInt(0));
					lists.setId(c.getInt(1));
					lists.setName(c.getString(2));
					lists.setTid(tid);
					lists.setPosition(c.getInt(4));
					lists.setOpen(c.getInt(5));
					lists.setClosed(c.getInt(6));
					lists.setArchived(c.getInt(7));
					lists.setListEmail(c.getString(8));
					listsList.add(lists);
				}
				while (c.moveToNext());
			}
			lRet = listsList;
		}
		try{ c.close(); } catch (Exception ex) { }
		try{db.endTransaction(); }catch (Exception e) { }

		return lRet;
	}

	/**
	 * Returns the thread's open, unarchived tasks grouped by lid, each group in the chosen sort
	 * order, or null when none match. sort picks the ORDER BY, priorityFilter keeps only the
	 * listed priorities, and assignedToFilter keeps tasks assigned to any listed user.
	 */
	public Map<Integer, List<Tasks>> getTasksNew(int tid, int showArchived, int sort, List<Integer> priorityFilter, List<Integer> assignedToFilter)
	{
		// Check if the task table exists
		checkTableExists("tasks");

		// Sort conditions
		String sortType = "position"; //ASC
		String sortOrder = "ASC";
		// Sort codes: 0 newest created first, 1 position, 2 highest priority first, 3 soonest due,
		// 4 name ignoring case. Any other code keeps position ascending.
		switch(sort)
		{
			case 0:
				// Newest First
				sortType = "created";
				sortOrder = "DESC";
				break;
			case 1:
				// Position On List
				sortType = "position";
				break;
			case 2:
				// Highest Priority
				sortType = "priority";
				sortOrder = "DESC";
				break;
			// due = 0 evaluates to 0 for tasks with a due date and to 1 for those without, so
			// dated tasks sort first by due and undated ones go last.
			case 3:
				// Soonest Due Date
				sortType = "due = 0, due";
				break;
			case 4:
				// A-Z
				sortType = "name COLLATE NOCASE";
				break;
		}

		// Build filter
		String filterText = "";
		// The priorities are placed inside an IN list, so priorities 1 and 3 give priority IN
		// (1,3) when implodeIntList joins them with commas.
		if(priorityFilter != null	&& priorityFilter.size() > 0)
			filterText += " AND priority IN (" + CommonHelper.implodeIntList(priorityFilter, ",") + ")";
		if(assignedToFilter != null 	&& assignedToFilter.size() > 0)
		{
			List<String> assignedToArray = new ArrayList<>();
			// Each user id becomes a pattern such as %|7|%, where the pipes keep 7 from matching
			// inside 17; the patterns are joined with OR.
			for(int i = 0; i < assignedToFilter.size(); i++)
				assignedToArray.add("assignedTo LIKE \"%|" + String.valueOf(assignedToFilter.get(i)) + "|%\"");
			if (assignedToArray.size() > 0)
				filterText += " AND (" + CommonHelper.implodeStrList(assignedToArray, " OR ") + ")";
		}
		Log.d(TAG + "FIL", filterText);

		// Init
		Map<Integer,List<Tasks>> taskList = new HashMap<Integer,List<Tasks>>();

		// Setup SQL
		Map<Integer,List<Tasks>> tRet = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Closed and archived tasks are excluded; filterText and the sort are appended to the base
		// clause.
		String query = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy," +
				" attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, " +
				" createdByName, status, priority, comments FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0)" +
                " AND (isClosed != 1 OR isClosed IS NULL OR isClosed = 0) " + filterText + " ORDER BY " + sortType + " " + sortOrder;

		if(showArchived == 0)
			query = "SELECT localid, id, name, tid, lid, description, position, due, isClosed, closedBy," +
					" attachments, closedByName, assigned, assignedTo, time, creator, created, closedOn, archived, " +
					" createdByName, status, priority, comments FROM tasks WHERE tid = " + tid + " AND (archived != 1 OR " +
                    "archived IS NULL OR archived = 0) AND (isClosed != 1 OR isClosed IS NULL OR isClosed = 0) " +
                    filterText +" ORDER BY " + sortType + " " + sortOrder;

		Log.d(TAG + "FIL", query);

		Cursor c = db.rawQuery(query, null);
		if (c.getCount() > 0)
		{
			if (c.moveToFirst())
			{
				do
				{
					// Build the list
					List<Tasks> taskArray = new ArrayList<>();
					// The map is keyed by lid. The first task of a list creates its ArrayList and
					// later ones append to it, so each list keeps the query's sort order.
					if(!taskList.containsKey(Integer.parseInt(c.getString(4))))
					{
						// New key, add a new list for it
						taskList.put(Integer.parseInt(c.getString(4)), taskArray);
					}
					else
					{
						// The key already exists, add the tasks to it
						taskArray = taskList.get(Integer.parseInt(c.getString(4)));
					}

					Tasks task = new Tasks();
					task.setLocalid(c.getInt(0));
					task.setId(c.getInt(1));
					task.setName(c.getString(2));
					task.setTid(tid);
					task.setLid(Integer.parseInt(c.getString(4)));
					task.setDescription(c.getString(5));
					task.setPosition(c.getInt(6));
					task.setDue(c.getLong(7));
					task.setIsClosed(c.getInt(8));
					task.setClosedBy(c.getInt(9));
					task.setAttachments(c.getInt(10));
					task.setClosedByName(c.getString(11));
					task.setAssigned(c.getString(12));
					task.setAssignedTo(c.getString(13));
					task.setTime(c.getLong(14));
					task.setCreator(c.getInt(15));
					task.setCreated(c.getLong(16));
					task.setClosedOn(c.getLong(17));
					task.setArchived(c.getInt(18));
					task.setCreatedByName(c.getString(19));
					task.setStatus(c.getInt(20));
					task.setPriority(c.getInt(21));
					task.setComments(c.getInt(22));

					taskArray.add(task);

					taskList.put(Integer.parseInt(c.getString(4)), taskArray);
				}
				while (c.moveToNext());
			}
			tRet = taskList;
		}
		try{ c.close(); } catch (Exception ex) { }
		try{db.endTransaction(); }catch (Exception e) { }

		return tRet;
	}

	/**
	 * Returns the server ids of the list's open tasks in position order, joined by "_", such as
	 * "12_15_9", or "" when there are none.
	 */
	public String getTasksWithPositionLive(int lid)
	{
		// Check if the task table exists, if not create it
		boolean tasksExists = checkTableExists("tasks");
		if(!tasksExists)
			createTable("tasks");

		// Init
		List<Integer> taskList = new ArrayList<>();
		String taskRet = "";
		String query = "SELECT id FROM tasks WHERE lid = " + lid + " AND (id != 0 OR id != null) " +
                "AND (isClosed != 1 OR isClosed IS NULL OR isClosed = 0) ORDER BY position ASC";

		// Setup SQL
		SQLiteDatabase db2 = this.getWritableDatabase();
		Cursor c = null;
		try
		{
			// Run the query
			c = db2.rawQuery(query, null);

			// Check count
			if (c.getCount() > 0)
			{
				// Iterate over the results
				if (c.moveToFirst())
				{
					do
					{
						taskList.add(c.getInt(0));
					}
					while (c.moveToNext());
				}
			}
			try
			{
				c.close();
			}
			catch (Exception e)
			{
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Join the task ids by _
		if(taskList.size() > 0)
			taskRet = CommonHelper.implodeIntList(taskList, "_");

		return taskRet;
	}

	/**
	 * Returns up to count server ids of a task's unarchived comments in a thread, newest first.
	 * When beforeId is not 0, only ids below it are kept, so repeated calls page backwards.
	 */
	public List<Integer> getLiveCommentIds(int tid, int taskId, int beforeId, int count)
	{
		// Init
		List<Integer> ret = new ArrayList<>();
		String query = "SELECT id FROM taskComments WHERE tid = " + tid + " AND (archived != 1 OR archived IS NULL OR archived = 0)" +
				" AND taskId = " + taskId;
		if(beforeId != 0)
			query += " AND id < " + beforeId;
		query += " ORDER BY time DESC LIMIT " + count;

        // Setup SQL
		SQLiteDatabase db2 = this.getReadableDatabase();
		Cursor c = db2.rawQuery(query, null);

		// Check count
		if (c.getCount() > 0)
		{
			// Iterate over the results
			if (c.moveToFirst())
			{
				do
				{
					ret.add(c.getInt(0));
				}
				while (c.moveToNext());
			}
		}

		try{ c.close(); } catch (Exception ex) { }
		try{db2.endTransaction(); }catch (Exception e) { }

		return ret;
	}

	/**
	 * Returns unarchived threads as ForwardThreads, optionally filtered by name, with contact
	 * names, presence and notification counts. Returns null when none match; search must be
	 * non-null.
	 */
	public List<ForwardThreads> getAllForwardThreads(String search)
	{
		// Check if the threads table exists, if not create it
		boolean threadsExists = checkTableExists("threads");
		if(!threadsExists)
			createTable("threads");

		// Init
		List<ForwardThreads> threadList = new ArrayList<ForwardThreads>();

		// Setup SQL
		List<ForwardThreads> tRet = null;
		SQLiteDatabase db2 = this.getReadableDatabase();
        String query = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) ORDER BY pinned DESC, time DESC";
        String[] args = null;
        if(!search.trim().isEmpty())
        {
            // Search term is bound as a parameter
            query = "SELECT id,name,picture,message,numbers,total,completed,time,archived,isGroup,lastDataUpdateTime,pinned,isOnline FROM threads WHERE (archived != 1 OR archived IS NULL OR archived = 0) AND name LIKE ? ORDER BY pinned DESC, time DESC";
            args = new String[] { "%" + search + "%" };
        }
		Cursor c = db2.rawQuery(query, args);

		// Check count
		if (c.getCount() > 0)
		{
			Log.d(TAG, "From DB => " + c.getCount());

			// Iterate over the results
			if (c.moveToFirst())
			{
				do
				{
					ForwardThreads thread = new ForwardThreads();
					String nameC = c.getString(1);

					try
					{
						nameC = getUserName(nameC, c.getString(9), 0);
					}
					catch(Exception ex)
					{
						// Keep the stored name
					}

					int tOnline = 0;
					long lastActive = 0;
					// Group threads ("1") skip the presence lookup and stay at isOnline 0 and
					// lastActive 0.
					if(!c.getString(9).matches("1"))
					{
						JSONObject jo = getIsActive(c.getString(9), 0);
						try
						{
							tOnline = jo.getInt("isOnline");
							lastActive = jo.getLong("lastActive");
						}
						catch(Exception e)
						{
						}
					}
					thread.setId(Integer.parseInt(c.getString(0)));
					thread.setName(nameC);
					thread.setPicture(c.getString(2));
					thread.setMessage(c.getString(3));
					thread.setNumbers(c.getString(4));
					thread.setTotal(c.getInt(5));
					thread.setCompleted(c.getInt(6));
					thread.setTime(c.getLong(7));
					thread.setArchived(c.getInt(8));
					thread.setIsGroup(c.getString(9));
					thread.setLastDataUpdateTime(c.getLong(10));
					thread.setPinned(c.getLong(11));
					thread.setIsOnline(tOnline);
					thread.setLastActive(lastActive);

					// Get unread notification count
					thread.setUnreadNotifications(getUnreadNotificationCount(Integer.parseInt(c.getString(0))));

					threadList.add(thread);
				}
				while (c.moveToNext());
			}

			tRet = threadList;
		}
		try{ c.close(); } catch (Exception ex) { }
		try{db2.endTransaction(); }catch (Exception e) { }

		return tRet;
	}

	/**
	 * COUNT always yields one row, so the answer rests on its value: true when at least one list
	 * row with that localid passes the archived test.
	 */
	public boolean isValidList(int lid)
	{
		// Init
		boolean hasList = false;
		SQLiteDatabase db = this.getReadableDatabase();

		// Setup SQL
		String query = "SELECT COUNT(*) FROM lists WHERE localid = " + lid + " AND (archived != 1 OR archived = 0 OR archived = null)";
		Cursor c = null;
		try
		{
			// Run the query
			c = db.rawQuery(query, null);

			// Check if results exist
			if (c.getCount() > 0 && c.getCount() > 0)
			{
				// Move to the first and check the result
				if (c.moveToFirst() && c.getInt(0) > 0)
					hasList = true;
			}
			try{ c.close(); } catch (Exception ex) { }
		}
		catch(Exception e)
		{
			try{ c.close(); } catch (Exception ex) { }
		}

		return hasList;
	}

	/**
	 * Returns JSON with total, the number of contacts, and synced, the number whose sync is 1.
	 * Both stay 0 when a query fails.
	 */
	public JSONObject getContactsSyncData()
	{
		// Init
		JSONObject jo = new JSONObject();
		SQLiteDatabase db;

		// Setup SQL
		try
		{
			jo.put("total", 0);
			jo.put("synced", 0);
			checkTableExists("contacts");

			db = this.getReadableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM contacts", null);
			// Both cursors are opened before either is read; each is closed after its value is
			// copied.
			Cursor c2 = db.rawQuery("SELECT COUNT(*) FROM contacts WHERE sync = 1", null);

			// Setup the first cursor (has contacts)
			if(c.getCount() > 0 && c.moveToFirst())
				jo.put("total", c.getInt(0));
			try{ c.close(); } catch (Exception ex) { }

			// Setup the second cursor (synced contacts)
			if(c2.getCount() >0 && c2.moveToFirst())
				jo.put("synced", c2.getInt(0));
			try{ c2.close(); } catch (Exception ex) { }

			c2.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return jo;
		}
		try{db.endTransaction(); }catch (Exception e) { }

		return jo;
	}

	/**
	 * Upserts blocked users by id in one transaction. Optional names, picture and numbers are
	 * stored as NULL when missing, while color must be non-null.
	 */
	public void addBlockedUsers(List<BlockedUser> blockedUsers)
	{
		boolean spTrackingExists = checkTableExists("blockedUsers");
		if(!spTrackingExists)
			this.createTable("blockedUsers");

		// Setup SQL
		SQLiteDatabase sdb = this.getWritableDatabase();
		String sql = "INSERT OR REPLACE INTO blockedUsers (id,uid,fullName,firstName,lastName,initials,nameMid,picture,countryCode,number,phoneNumber,isOnZala,color) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
		SQLiteStatement stmt = sdb.compileStatement(sql);
		sdb.beginTransaction();
		for(int i = 0; i < blockedUsers.size(); i++)
		{
			// Bind the statement
			stmt.clearBindings();
			stmt.bindLong(1, blockedUsers.get(i).getId());
			stmt.bindLong(2, blockedUsers.get(i).getId());
			if(blockedUsers.get(i).getFullName() != null)
				stmt.bindString(3, blockedUsers.get(i).getFullName());
			else
				stmt.bindNull(3);

			if(blockedUsers.get(i).getFirstName() != null)
				stmt.bindString(4, blockedUsers.get(i).getFirstName());
			else
				stmt.bindNull(4);

			if(blockedUsers.get(i).getLastName() != null)
				stmt.bindString(5, blockedUsers.get(i).getLastName());
			else
				stmt.bindNull(5);

			if(blockedUsers.get(i).getInitials() != null)
				stmt.bindString(6, String.valueOf(blockedUsers.get(i).getInitials()));
			else
				stmt.bindNull(6);

			if(blockedUsers.get(i).getNameMid() != null)
				stmt.bindString(7, blockedUsers.get(i).getNameMid());
			else
				stmt.bindNull(7);

			if(blockedUsers.get(i).getPicture() != null)
				stmt.bindString(8, blockedUsers.get(i).getPicture());
			else
				stmt.bindNull(8);

			if(blockedUsers.get(i).getCountryCode() != null)
				stmt.bindString(9, String.valueOf(blockedUsers.get(i).getCountryCode()));
			else
				stmt.bindNull(9);

			if(blockedUsers.get(i).getNumber() != null)
				stmt.bindString(10, String.valueOf(blockedUsers.get(i).getNumber()));
			else
				stmt.bindNull(10);

			if(blockedUsers.get(i).getPhoneNumber() != null)
				stmt.bindString(11, String.valueOf(blockedUsers.get(i).getPhoneNumber()));
			else
				stmt.bindNull(11);

			stmt.bindLong(12, blockedUsers.get(i).getIsOnZala());
			stmt.bindString(13, blockedUsers.get(i).getColor());

			stmt.execute();
		}
		sdb.setTransactionSuccessful();
		sdb.endTransaction();
	}

	/**
	 * Returns all blocked users ordered by full name, or null when there are none.
	 */
	public List<BlockedUser> getBlockedUsers()
	{
		// Check if the blocked users table exists
		checkTableExists("blockedUsers");
		SQLiteDatabase db2 = this.getWritableDatabase();

		// Init
		List<BlockedUser> usersList = new ArrayList<>();

		// Setup SQL
		List<BlockedUser> bRet = null;
		String query = "SELECT id, uid, fullName, firstName, lastName, initials, nameMid, picture, countryCode, number, phoneNumber, " +
				"isOnZala, color FROM blockedUsers ORDER BY fullName ASC";
		Cursor c = db2.rawQuery(query, null);

		// Check count
		if (c.getCount() > 0)
		{
			// Iterate over the results
			if (c.moveToFirst())
			{
				do
				{
					BlockedUser user = new BlockedUser();
					user.setId(c.getInt(0));
					user.setUid(c.getInt(1));
					user.setFullName(c.getString(2));
					user.setFirstName(c.getString(3));
					user.setLastName(c.getString(4));
					user.setInitials(c.getString(5));
					user.setNameMid(c.getString(6));
					user.setPicture(c.getString(7));
					user.setCountryCode(c.getString(8));
					user.setNumber(c.getString(9));
					user.setPhoneNumber(c.getString(10));
					user.setIsOnZala(c.getInt(11));
					user.setColor(c.getString(12));
					usersList.add(user);
				}
				while (c.moveToNext());
			}

			bRet = usersList;
		}
		try{ c.close(); } catch (Exception ex) { }
		try{db2.endTransaction(); }catch (Exception e) { }

		return bRet;
	}


    /************* CHAT ROLE ****************/



    public List<Integer> getBlockedIds() {


        // Returns the ids of all blocked users, or null when there are none.
        checkTableExists("blockedUsers");



        // Select All Query
        String selectQuery = "SELECT id FROM blockedUsers";

        Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();


        List<Integer> idList = new ArrayList<Integer>();

        cursor = db.rawQuery(selectQuery, null);

        if (cursor.getCount() > 0) {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    idList.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } else {
            idList=null;
        }

        // release cursor and database
        try{cursor.close();}catch (Exception e){}
        try{db.endTransaction();}catch (Exception e){}

        // return data list
        return idList;

    }



    /**
     * Returns up to count messages of a thread whose server id is lastrecid or higher, oldest
     * first, so the message with id lastrecid is itself included. Returns null when none match.
     */
    public List<ChatMessage> getChatsAfterId(int tid, int count, int lastrecid) {

        ChatMessage chatMessage;

        if(!checkTableExists("chats")){
            createTable("chats");
        }
        List<ChatMessage> chatList = new ArrayList<ChatMessage>();


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        String sqlTask = " AND id >= "+lastrecid;

        // Select All Query
        String selectQuery = "SELECT localId, id, tid, message, creator, createdOn, creatorName, " +
                "number, thumb, url, sync, localFileUrl, isImage, attachmentData, type, taskId, taskName, altMessage, " +
                "emailFid, emailFrom, emailUrl, localEmailUrl, truncated, replyTo FROM chats " +
                "WHERE tid = "+ tid +" "+sqlTask+" ORDER BY createdOn ASC, id ASC limit "+ count;

        Log.d(TAG, selectQuery);

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {


                    chatMessage = new ChatMessage();
                    chatMessage.setLocalId(cursor.getInt(0));
                    chatMessage.setId(cursor.getInt(1));
                    chatMessage.setTid(cursor.getInt(2));
                    chatMessage.setMessage(cursor.getString(3));
                    chatMessage.setCreatorId(cursor.getInt(4));
                    chatMessage.setCreatedTime(cursor.getLong(5));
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


                    // Adding message to list
                    chatList.add(chatMessage);

                } while (cursor.moveToNext());
            }else{
                chatList=null;
            }
            try{cursor.close();}catch (Exception e){e.printStackTrace();}

        } catch (Exception e) {
        }
        try{cursor.close();}catch (Exception e){}


        try{db.endTransaction();}catch (Exception e){}
        // return chat list
        return chatList;

    }

    /************* //CHAT ROLE ****************/



    /************* LOGGED HOURS ROLE ****************/
    /**
     * All CRUD(Create, Read, Update, Delete) Operations REFER TO LOGGED HOURS
     */

    // Getting All Logged times List
    public List<LoggedHour> getLoggedHoursList(int taskId) {

        // Returns a task's logged hours, oldest first, or null when there are none.
        List<LoggedHour> taskLogList = new ArrayList<LoggedHour>();

        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Select All Query
        String selectQuery = "SELECT localId, id, tid, taskId, log, comment, creator, creatorName," +
                " creatorNumber, creatorPicture, created, creatorInfo, sync FROM loggedHours " +
                "WHERE taskId = " + taskId + " ORDER BY created ASC";

        Log.d(TAG, selectQuery);

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "COUNT ->" + cursor.getCount());

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {

                    LoggedHour LoggedHour = new LoggedHour();
                    LoggedHour.setLocalId(cursor.getInt(0));
                    LoggedHour.setId(cursor.getInt(1));
                    LoggedHour.setTid(cursor.getInt(2));
                    LoggedHour.setTaskId(cursor.getInt(3));
                    LoggedHour.setLog(cursor.getInt(4));
                    LoggedHour.setComment(cursor.getString(5));
                    LoggedHour.setCreator(cursor.getInt(6));
                    LoggedHour.setCreatorName(cursor.getString(7));
                    LoggedHour.setCreatorNumber(cursor.getString(8));
                    LoggedHour.setCreatorPicture(cursor.getString(9));
                    LoggedHour.setCreated(cursor.getLong(10));
                    LoggedHour.setCreatorInfo(cursor.getString(11));
                    LoggedHour.setSync(cursor.getInt(12));

                    // Adding logged hour to list
                    taskLogList.add(LoggedHour);

                } while (cursor.moveToNext());
            }else {
                taskLogList = null;
            }

            try{cursor.close();}catch (Exception e){e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
            try{cursor.close();}catch (Exception e1){e1.printStackTrace();}
        }

        try{db.endTransaction();}catch (Exception e){e.printStackTrace();}

        return taskLogList;
    }


    // Getting All Logged times
    public Map<Integer, LoggedHour> getLoggedHours(int taskId) {

        // Returns a task's logged hours keyed by server id; entries that share an id collapse to
        // the last one read. Returns null when there are none.
        Map<Integer, LoggedHour> taskLogMap = new HashMap<>();


        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Select All Query
        String selectQuery = "SELECT localId, id, tid, taskId, log, comment, creator, creatorName," +
                " creatorNumber, creatorPicture, created, creatorInfo, sync FROM loggedHours " +
                "WHERE taskId = " + taskId + " ORDER BY created ASC";

        Log.d(TAG, selectQuery);

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "COUNT ->" + cursor.getCount());

            // looping through all rows and adding to map
            if (cursor.moveToFirst()) {
                do {

                    LoggedHour LoggedHour = new LoggedHour();
                    LoggedHour.setLocalId(cursor.getInt(0));
                    LoggedHour.setId(cursor.getInt(1));
                    LoggedHour.setTid(cursor.getInt(2));
                    LoggedHour.setTaskId(cursor.getInt(3));
                    LoggedHour.setLog(cursor.getInt(4));
                    LoggedHour.setComment(cursor.getString(5));
                    LoggedHour.setCreator(cursor.getInt(6));
                    LoggedHour.setCreatorName(cursor.getString(7));
                    LoggedHour.setCreatorNumber(cursor.getString(8));
                    LoggedHour.setCreatorPicture(cursor.getString(9));
                    LoggedHour.setCreated(cursor.getLong(10));
                    LoggedHour.setCreatorInfo(cursor.getString(11));
                    LoggedHour.setSync(cursor.getInt(12));

                    // Adding logged hour to map, keyed by id
                    taskLogMap.put(cursor.getInt(1), LoggedHour);

                } while (cursor.moveToNext());
            }else {
                taskLogMap = null;
            }

            try{cursor.close();}catch (Exception e){e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
            try{cursor.close();}catch (Exception e1){e1.printStackTrace();}
        }

        try{db.endTransaction();}catch (Exception e){e.printStackTrace();}

        return taskLogMap;
    }


    // Adding new LoggedHour
    public int addTimeLog(LoggedHour LoggedHour) {


        // Inserts one time entry and returns its localId. localId is included only when non-zero:
        // 0 lets AUTOINCREMENT choose a new one, while a given localId that already exists makes
        // the insert fail and return -1.
        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        if(LoggedHour.getLocalId() != 0){
            values.put("localId", LoggedHour.getLocalId());
        }
        values.put("id", LoggedHour.getId());
        values.put("tid", LoggedHour.getTid());
        values.put("taskId", LoggedHour.getTaskId());
        values.put("log", LoggedHour.getLog());
        values.put("comment", LoggedHour.getComment());
        values.put("creator", LoggedHour.getCreator());
        values.put("creatorName", LoggedHour.getCreatorName());
        values.put("creatorPicture", LoggedHour.getCreatorPicture());
        values.put("creatorNumber", LoggedHour.getCreatorNumber());
        values.put("created", LoggedHour.getCreated());
        values.put("updated", LoggedHour.getUpdated());
        values.put("creatorInfo", LoggedHour.getCreatorInfo());
        values.put("archived", LoggedHour.getArchived());
        values.put("sync", LoggedHour.getSync());

        // Inserting Row
        Long insert_id = db.insert("loggedHours", null, values);
        return insert_id.intValue();
    }


    // Adding bulk logged Hours
    public void addTimeLogs(List<LoggedHour> logList) {

        // Inserts time entries from the server without localId, so each becomes a new row, with
        // sync forced to 0. comment, creatorName, creatorNumber, creatorPicture and creatorInfo
        // must be non-null, and updated is not written.
        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase database = getWritableDatabase();
        //Prepare for the bulk inserts
        String sql = "INSERT OR REPLACE INTO loggedHours (id, tid, taskId, log, comment, creator, creatorName, creatorNumber, creatorPicture, created, creatorInfo, sync, archived) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        //Sets the beginning of a transaction
        database.beginTransaction();

        for (int i = 0; i < logList.size(); i++) {
            statement.clearBindings();
            Log.d(TAG, "ID => " + logList.get(i).getId() + " |||  => " + logList.get(i).getCreatorNumber() );

            statement.bindLong(1, logList.get(i).getId());
            statement.bindLong(2, logList.get(i).getTid());
            statement.bindLong(3, logList.get(i).getTaskId());
            statement.bindLong(4, logList.get(i).getLog());
            statement.bindString(5, logList.get(i).getComment());
            statement.bindLong(6, logList.get(i).getCreator());
            statement.bindString(7, logList.get(i).getCreatorName());
            statement.bindString(8, logList.get(i).getCreatorNumber());
            statement.bindString(9, logList.get(i).getCreatorPicture());
            statement.bindLong(10, logList.get(i).getCreated());
            statement.bindString(11, logList.get(i).getCreatorInfo());
            // Entries written here are always marked unsynced.
            statement.bindLong(12, 0);
            statement.bindLong(13, logList.get(i).getArchived());
            statement.execute();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }



    // Updating bulk log times
    public void updateTimeLogs(List<LoggedHour> taskList) {

        // Upserts time entries by localId with sync forced to 0. updated is not listed, so it
        // becomes NULL in each replaced row.
        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase database = getWritableDatabase();
        //Prepare for the bulk inserts
        String sql = "INSERT OR REPLACE INTO loggedHours (localId, id, tid, taskId, log, comment, creator, creatorName, creatorNumber, creatorPicture, created, creatorInfo, sync, archived) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        //Sets the beginning of a transaction
        database.beginTransaction();

        for (int i = 0; i < taskList.size(); i++) {
            statement.clearBindings();
            Log.d(TAG, "ID => " + taskList.get(i).getId() + " |||  => " + taskList.get(i).getCreatorNumber() );

            statement.bindLong(1, taskList.get(i).getLocalId());
            statement.bindLong(2, taskList.get(i).getId());
            statement.bindLong(3, taskList.get(i).getTid());
            statement.bindLong(4, taskList.get(i).getTaskId());
            statement.bindLong(5, taskList.get(i).getLog());
            statement.bindString(6, taskList.get(i).getComment());
            statement.bindLong(7, taskList.get(i).getCreator());
            statement.bindString(8, taskList.get(i).getCreatorName());
            statement.bindString(9, taskList.get(i).getCreatorNumber());
            statement.bindString(10, taskList.get(i).getCreatorPicture());
            statement.bindLong(11, taskList.get(i).getCreated());
            statement.bindString(12, taskList.get(i).getCreatorInfo());
            statement.bindLong(13, 0);
            statement.bindLong(14, taskList.get(i).getArchived());
            statement.execute();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    // get local id of a logged hour
    public int getLocalLogId(int id) {

        // Translates a server log id into its localId; returns 0 immediately when the table had to
        // be created.
        int localId = 0;

        if(!checkTableExists("loggedHours")){
            return localId;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Select All Query
        String selectQuery = "SELECT localId FROM loggedHours where id = " + id + " LIMIT 1";

        try {
            cursor = db.rawQuery(selectQuery, null);

            // read the first row, if any
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                localId = cursor.getInt(0);
            }

            try{cursor.close();}catch (Exception e){}

        } catch (Exception e) {
            try{cursor.close();}catch (Exception e1){}
        }
        try{db.endTransaction();}catch (Exception e){}


        return localId;

    }


    /************* //LOGGED HOURS ROLE ****************/


    /************* FILE ROLE ****************/

    /**
     * All CRUD(Create, Read, Update, Delete) Operations For Files
     */
    public void addFiles(List<FileItem> files) {
        // Inserts files without localId, so each becomes a new row even when its server id is
        // already stored. Every string getter must be non-null.
        if(!checkTableExists("files")){
            createTable("files");
        }

        SQLiteDatabase database = getWritableDatabase();
        //Prepare for the bulk inserts
        String sql = "INSERT OR REPLACE INTO files (id, tid, filesConnectId, caption, params, path, " +
                "fullPath, thumb_m, thumb_l, name, type, extension, size, width, height, localPath) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement statement = database.compileStatement(sql);
        //Sets the beginning of a transaction
        database.beginTransaction();

        for (int i = 0; i < files.size(); i++) {
            statement.clearBindings();
            Log.d(TAG, "ID => " + files.get(i).getId() + " |||  => " + files.get(i).getLocalId() );

            statement.bindLong(1, files.get(i).getId());
            statement.bindLong(2, files.get(i).getTid());
            statement.bindLong(3, files.get(i).getFileConnectId());
            statement.bindString(4, files.get(i).getCaption());
            statement.bindString(5, files.get(i).getParams());
            statement.bindString(6, files.get(i).getPath());
            statement.bindString(7, files.get(i).getFullPath());
            statement.bindString(8, files.get(i).getThumb_m());
            statement.bindString(9, files.get(i).getThumb_l());
            statement.bindString(10, files.get(i).getName());
            statement.bindLong(11, files.get(i).getType());
            statement.bindString(12, files.get(i).getExtension());
            statement.bindLong(13, files.get(i).getSize());
            statement.bindLong(14, files.get(i).getWidth());
            statement.bindLong(15, files.get(i).getHeight());
            statement.bindString(16, files.get(i).getLocalPath());
            statement.execute();
        }

        database.setTransactionSuccessful();
        database.endTransaction();

    }


    // Updating all files
    public void updateFiles(List<FileItem> files) {
        // Upserts files by localId in one transaction; every string getter must be non-null.
        if(!checkTableExists("files")){
            createTable("files");
        }

        SQLiteDatabase database = getWritableDatabase();
        //Prepare for the bulk inserts
        String sql = "INSERT OR REPLACE INTO files (id, tid, filesConnectId, caption, params, path, " +
                "fullPath, thumb_m, thumb_l, name, type, extension, size, width, height, localId, localPath) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        SQLiteStatement statement = database.compileStatement(sql);
        //Sets the beginning of a transaction
        database.beginTransaction();

        for (int i = 0; i < files.size(); i++) {
            statement.clearBindings();
            Log.d(TAG, "ID => " + files.get(i).getId() + " |||  => " + files.get(i).getLocalId() );

            statement.bindLong(1, files.get(i).getId());
            statement.bindLong(2, files.get(i).getTid());
            statement.bindLong(3, files.get(i).getFileConnectId());
            statement.bindString(4, files.get(i).getCaption());
            statement.bindString(5, files.get(i).getParams());
            statement.bindString(6, files.get(i).getPath());
            statement.bindString(7, files.get(i).getFullPath());
            statement.bindString(8, files.get(i).getThumb_m());
            statement.bindString(9, files.get(i).getThumb_l());
            statement.bindString(10, files.get(i).getName());
            statement.bindLong(11, files.get(i).getType());
            statement.bindString(12, files.get(i).getExtension());
            statement.bindLong(13, files.get(i).getSize());
            statement.bindLong(14, files.get(i).getWidth());
            statement.bindLong(15, files.get(i).getHeight());
            statement.bindLong(16, files.get(i).getLocalId());
            statement.bindString(17, files.get(i).getLocalPath());
            statement.execute();
        }

        database.setTransactionSuccessful();
        database.endTransaction();

    }


    // Getting All Files
    public List<FileItem> getFiles(int tid, int filesType, int start, int count) {
        // Returns one page of a thread's files, count rows starting at start, or null when the
        // page is empty. There is no ORDER BY, so pages follow whatever order SQLite reads the
        // rows in.
        List<FileItem> fileList = new ArrayList<FileItem>();

        if(!checkTableExists("files")){
            createTable("files");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Select All Query
        String selectQuery = "SELECT localId, id, tid, filesConnectId, caption, params, path, fullPath, " +
                "thumb_m, thumb_l, name, type, extension, size, width, height, localPath FROM files " +
                "WHERE tid = " + tid + " LIMIT " + count + " OFFSET " + start;

        Log.d(TAG, selectQuery);

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "Files COUNT ->" + cursor.getCount());

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {

                    FileItem fileItem = new FileItem();
                    fileItem.setLocalId(cursor.getInt(0));
                    fileItem.setId(cursor.getInt(1));
                    fileItem.setTid(cursor.getInt(2));
                    fileItem.setFileConnectId(cursor.getInt(3));
                    fileItem.setCaption(cursor.getString(4));
                    fileItem.setParams(cursor.getString(5));
                    fileItem.setPath(cursor.getString(6));
                    fileItem.setFullPath(cursor.getString(7));
                    fileItem.setThumb_m(cursor.getString(8));
                    fileItem.setThumb_l(cursor.getString(9));
                    fileItem.setName(cursor.getString(10));
                    fileItem.setType(cursor.getInt(11));
                    fileItem.setExtension(cursor.getString(12));
                    fileItem.setSize(cursor.getInt(13));
                    fileItem.setWidth(cursor.getInt(14));
                    fileItem.setHeight(cursor.getInt(15));
                    fileItem.setLocalPath(cursor.getString(16));

                    // Adding file to list
                    fileList.add(fileItem);

                } while (cursor.moveToNext());
            }else {
                fileList = null;
            }
            try{cursor.close();}catch (Exception e){e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
            try{cursor.close();}catch (Exception e1){e1.printStackTrace();}
        }

        return fileList;
    }


    // get local file data
    public FileItem getLocalFileData(int id) {
        // Loads one file by server id, or null when it is missing.
        if(!checkTableExists("files")){
            createTable("files");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;


        // Select All Query
        String selectQuery = "SELECT localId, id, tid, filesConnectId, caption, params, path, fullPath, " +
                "thumb_m, thumb_l, name, type, extension, size, width, height, localPath FROM files " +
                "WHERE id = " + id + " LIMIT 1";

        Log.d(TAG, selectQuery);

        FileItem fileItem = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "Files COUNT ->" + cursor.getCount());

            // read the first row, if any
            if (cursor.moveToFirst()) {

                fileItem = new FileItem();
                fileItem.setLocalId(cursor.getInt(0));
                fileItem.setId(cursor.getInt(1));
                fileItem.setTid(cursor.getInt(2));
                fileItem.setFileConnectId(cursor.getInt(3));
                fileItem.setCaption(cursor.getString(4));
                fileItem.setParams(cursor.getString(5));
                fileItem.setPath(cursor.getString(6));
                fileItem.setFullPath(cursor.getString(7));
                fileItem.setThumb_m(cursor.getString(8));
                fileItem.setThumb_l(cursor.getString(9));
                fileItem.setName(cursor.getString(10));
                fileItem.setType(cursor.getInt(11));
                fileItem.setExtension(cursor.getString(12));
                fileItem.setSize(cursor.getInt(13));
                fileItem.setWidth(cursor.getInt(14));
                fileItem.setHeight(cursor.getInt(15));
                fileItem.setLocalPath(cursor.getString(16));

            }
            try{cursor.close();}catch (Exception e){e.printStackTrace();}
        } catch (Exception e) {
            e.printStackTrace();
            try{cursor.close();}catch (Exception e1){e1.printStackTrace();}
        }

        return fileItem;
    }

    /************* //FILE ROLE ****************/




    /************* CORRECTIONS ROLE ****************/

    // ids of tasks stored more than once

    public List<Integer> getDuplicateItems(int type) {
        // Returns the server ids found in more than one task row. Such ids arise, for example,
        // when addTasks stores a task whose server id is already present.
        List<Integer> duplicateIds = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Select All Query
        String selectQuery;
        Cursor cursor = null;
        // GROUP BY id with HAVING COUNT(*) > 1 keeps only ids stored at least twice; the id is the
        // second column read below.
        selectQuery = "select count(*) , id from tasks group by id Having COUNT(*) > 1";

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "Files COUNT ->" + cursor.getCount());

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    duplicateIds.add(cursor.getInt(1));
                } while (cursor.moveToNext());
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

        return duplicateIds;

    }

    /************* CORRECTIONS ROLE ****************/



    public void completeTask(Tasks tasks) {

    }

    public long lastUpdatedThreadTimeForCompletedTasks(int threadId) {
        return 0L;
    }


    public void updateOnlineThreads() {

    }
}
