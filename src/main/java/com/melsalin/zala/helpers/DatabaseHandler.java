package com.melsalin.zala.helpers;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.melsalin.zala.models.MyContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Opens zala.db, builds its tables from the CREATE strings, and upgrades by reapplying fixed
 * column drops and adds. It also holds the contact read and write helpers.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {

    private Map<String, String[]> dbVersionUpdates = new HashMap<>();
    private Map<String, String[]> dbVersionDeletes = new HashMap<>();

    /**
     * id is the primary key, so INSERT OR REPLACE with an existing id overwrites that contact's
     * whole row.
     */
    String CREATE_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS contacts ( id INTEGER PRIMARY KEY, name TEXT, number TEXT, email TEXT, identifier TEXT, picture TEXT, organization TEXT, iszala INT, params TEXT, sync INT)";

    String CREATE_LOGS_TABLE = "CREATE TABLE IF NOT EXISTS logs ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "name TEXT, " +
            "timestamp LONG, " +
            "params TEXT)";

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

    String USERS_PER_THREAD = "CREATE TABLE IF NOT EXISTS usersPerThread ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "tid INTEGER, " +
            "uid INTEGER, " +
            "archived INTEGER, " +
            "isAdmin INTEGER)";

    String PUBNUB_QUEUE = "CREATE TABLE IF NOT EXISTS pubnubQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "data TEXT, " +
            "time LONG, " +
            "ignore int)";

    String NOTIFICATION_QUEUE = "CREATE TABLE IF NOT EXISTS notificationQueue ( " +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "title TEXT, " +
            "content TEXT, " +
            "tid INT, " +
            "time LONG, " +
            "extra TEXT, " +
            "type TEXT, " +
            "taskId INT)";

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

    String THREADS_UPDATES = "CREATE TABLE IF NOT EXISTS chatThreads ( " +
            "id INTEGER PRIMARY KEY, " +
            "first INTEGER, " +
            "last INTEGER, " +
            "previous INTEGER, " +
            "stopBeforeCall INTEGER)";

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

    private static final String name = "zala.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which re-applies
     * the whole drop and add lists.
     */
    private static final int VERSION = 61;
    private static final String TAG = DatabaseHandler.class.getSimpleName();

    /**
     * Both maps are filled here because onUpgrade reads them when the database is first opened
     * through this helper.
     */
    public DatabaseHandler(Context paramContext) {
        super(paramContext, name, null, VERSION);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    public DatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        setDbVersionUpdates();
        setDbVersionDeletes();
    }

    /**
     * Entries are table name to bare column names. Each one becomes "ALTER TABLE <table> DROP
     * COLUMN <column>" in onUpgrade.
     */
    public void setDbVersionDeletes() {
        dbVersionDeletes.put("tasks", new String[]{"emailFid"});
    }

    /**
     * Entries are table name to full column definitions, as in "listEmail TEXT". Each is added
     * through ALTER TABLE ... ADD COLUMN. A column added here also belongs in that table's CREATE
     * string, so new installs get the same schema.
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


    @Override
    public void onCreate(SQLiteDatabase db) {
        // One try covers all statements, so the first failure skips the CREATE statements after
        // it. All use IF NOT EXISTS, so running them again is harmless.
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
            e.printStackTrace();
        }
    }

    public void destroy(Context ctx) {
        SQLiteDatabase db = this.getWritableDatabase();

        // sqlite_master lists every table, including internal ones such as sqlite_sequence.
        // sqlite_sequence holds AUTOINCREMENT counters.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        Log.d(TAG, c.getCount() + " Total Tables");

        try {
            if (c.getCount() > 0) {
                c.moveToFirst();

                while (true) {
                    Log.d(TAG, "TABLE NAME => " + c.getString(0));

                    // sqlite_sequence is skipped. Its rows vanish on their own as each
                    // AUTOINCREMENT table is dropped.
                    if (!c.getString(0).matches("sqlite_sequence")) {
                        try {
                            // The DELETE and the DROP have separate tries, so a table that fails
                            // to empty is still dropped.
                            db.execSQL("DELETE FROM " + c.getString(0));
                            Log.d(TAG, "TABLE EMPTIED => " + c.getString(0));
                        } catch (Exception e) {
                            Log.d(TAG, "TABLE EMPTIED FAILED => " + c.getString(0));
                            e.printStackTrace();
                        }

                        try {
                            // The name is quoted so table names with odd characters still parse.
                            db.execSQL("DROP TABLE IF EXISTS " + "'" + c.getString(0) + "'");
                            Log.d(TAG, "TABLE DROPPED => " + c.getString(0));
                        } catch (Exception e) {
                            Log.d(TAG, "TABLE DROPPED FAILED => " + c.getString(0));
                            e.printStackTrace();
                        }
                    }

                    // The cursor is read from start to end while the tables it names are dropped.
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

        // endTransaction throws when no transaction is open; the empty catch absorbs that.
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "******* ******* ***** upgrading database");
        Log.d(TAG, oldVersion + " ===> " + newVersion);

        // Every listed drop and add runs on any version change, whatever the old version was. The
        // steps are not keyed to versions, so each must be harmless to repeat.
        if (newVersion != oldVersion) {
            try {
                // Drops run before adds. tasks lists emailFid in both maps, so a database that had
                // it ends with emailFid re-added as INT.
                if (dbVersionDeletes.size() > 0) {
                    Iterator it = dbVersionDeletes.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();

                        String tablename = (String) pair.getKey();
                        String[] columns = (String[]) pair.getValue();

                        for (int i = 0; i < columns.length; i++) {
                            try {
                                // Each column gets its own try, so a table or column that is
                                // absent logs a stack trace and the loop moves on to the next
                                // column.
                                db.execSQL("ALTER TABLE " + tablename + " DROP COLUMN " + columns[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing each entry empties the map, so a second onUpgrade on the same
                        // instance drops nothing; a new DatabaseHandler refills it in its
                        // constructor.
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
                                // On a database that already has the column, ADD COLUMN throws;
                                // the catch turns that into a log entry, so repeating the upgrade
                                // does not stop it.
                                db.execSQL("ALTER TABLE " + tablename + " ADD COLUMN " + columns[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Removing each entry empties the map, so a second onUpgrade on the same
                        // instance adds nothing; a new DatabaseHandler refills it in its
                        // constructor.
                        it.remove(); // avoids a ConcurrentModificationException
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addContact(MyContacts[] contacts) {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        // sync and iszala are stored as 1 or 0: any value other than 1 becomes 0.
        String sql = "INSERT OR REPLACE INTO contacts (id,name,number,email,organization,iszala,sync)"
                + " VALUES (?,?,?,?,?,?,?);";

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);

        // One transaction around all inserts, so the batch commits once. An exception midway skips
        // setTransactionSuccessful, and no row is stored.
        db.beginTransaction();

        for (int i = 0; i < contacts.length; i++) {
            // The statement is reused for every contact, so bindings are cleared first.
            stmt.clearBindings();

            stmt.bindLong(1, contacts[i].getId());
            // bindString throws on null, so name and number must be non-null. Email and
            // organization may be null and are bound as NULL.
            stmt.bindString(2, contacts[i].getName());
            stmt.bindString(3, contacts[i].getNumber());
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

            stmt.bindLong(6, ((contacts[i].getIsZala() == 1)?1:0));
            stmt.bindLong(7, ((contacts[i].getSynced() == 1)?1:0));
            stmt.execute();
        }

        db.setTransactionSuccessful();
        // With an empty array the transaction commits with no rows written.
        db.endTransaction();
    }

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

        // Only fetches the PhoneNumberUtil instance; the result is not kept.
        PhoneNumberUtil.getInstance();

        if (cursor.moveToFirst()) {
            do {
                MyContacts objContact = new MyContacts();

                // id is read as text and parsed. A NULL id would make parseInt throw.
                objContact.setId(Integer.parseInt(cursor.getString(0)));
                objContact.setName(cursor.getString(1));
                objContact.setNumber(cursor.getString(2));
                objContact.setPicture(cursor.getString(3));
                objContact.setEmail(cursor.getString(4));

                // Keyed by contact id, so each id appears once in the map.
                contactsList.put(Long.parseLong(cursor.getString(0)), objContact);

            } while (cursor.moveToNext());
        }

        try {
            cursor.close();
        } catch (Exception e) {
        }
        try {
            // No transaction is open here, so this call throws and the empty catch absorbs it.
            db.endTransaction();
        } catch (Exception e) {
        }

        return contactsList;
    }

    /**
     * Returns null, not an empty array, when no row matches or no number is valid for countryCode.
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

        // An empty search means no name filter. A null search adds a filter on "%null%", because
        // of string concatenation.
        if (!"".equals(search)) {
            sql += " WHERE name LIKE ?";
            // The term is bound as a parameter, so quotes in it cannot break the SQL. % and _ in
            // the term still act as LIKE wildcards.
            args = new String[]{"%" + search + "%"};
        }

        // GROUP BY number keeps one row per exact number string. SQLite picks that row's other
        // columns from one contact in the group. Numbers written differently, such as with and
        // without spaces, are still kept apart.
        sql += " GROUP BY number ORDER BY name COLLATE NOCASE ASC";

        // let's query db
        cursor = db.rawQuery(sql, args);

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    MyContacts objContact = new MyContacts();
                    String picture = cursor.getString(3);
                    // Only contacts with iszala = 1 try getUserPicture. If it fails, the stored
                    // picture is kept.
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
                    objContact.setType(1);
                    objContact.setEmail(cursor.getString(6));

                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                    try {
                        // The number is parsed with countryCode as the default region. Numbers
                        // that fail to parse or are invalid are left out of the result.
                        Phonenumber.PhoneNumber phone = phoneUtil.parse(cursor.getString(2), countryCode);
                        boolean isValid = phoneUtil.isValidNumber(phone);

                        if (isValid) {
                            contacts.add(objContact);
                        }
                    } catch (NumberParseException e) {

                    }

                } while (cursor.moveToNext());
            }

            if (contacts.size() > 0) {
                // Only runs when at least one contact passed, so a non-null result is never empty.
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

    public void updateSyncedContacts(MyContacts[] contacts) {
        // check if table exists
        if (!checkTableExists("contacts")) {
            createTable("contacts");
        }

        // REPLACE deletes the row with the same id and inserts a new one holding only id, iszala
        // and sync. Other columns of that row end up NULL.
        String sql = "REPLACE INTO contacts (id,iszala,sync)"
                + " VALUES (?,?,?);";

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(sql);

        // All updates commit together. An exception midway leaves none of them stored.
        db.beginTransaction();

        for (int i = 0; i < contacts.length; i++) {
            stmt.clearBindings();

            stmt.bindLong(1, contacts[i].getId());
            stmt.bindLong(2, ((contacts[i].getIsZala() == 1)?1:0));
            stmt.bindLong(3, ((contacts[i].getSynced() == 1)?1:0));

            stmt.execute();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

}
