package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.FileItem;
import com.melsalin.zala.models.LoggedHour;
import com.melsalin.zala.models.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local SQLite store for chats, blocked users, logged hours and files; read methods return null
 * rather than an empty collection when a query matches no rows.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {


    private static final String TAG;


    /************* CHAT ROLE ****************/



    public List<Integer> getBlockedIds() {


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
            // Callers get null, not an empty list, when no users are blocked, so they must
            // null-check before iterating.
            idList=null;
        }

        // release cursor and database
        try{cursor.close();}catch (Exception e){}
        // No transaction was begun here; this call is wrapped so the exception it throws without
        // an open transaction is swallowed.
        try{db.endTransaction();}catch (Exception e){}

        // return data list
        return idList;

    }



    /**
     * Returns at most count messages for thread tid whose id is at least lastrecid, oldest first.
     * The bound is inclusive, so passing the last id already held returns that message again.
     */
    public List<ChatMessage> getChatsAfterId(int tid, int count, int lastrecid) {

        ChatMessage chatMessage;

        // The table is created on first use, so a read on a fresh install yields null instead of
        // failing on a missing table.
        if(!checkTableExists("chats")){
            createTable("chats");
        }
        List<ChatMessage> chatList = new ArrayList<ChatMessage>();


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        // Values are concatenated into the SQL, which is safe here only because every parameter is
        // an int.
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
                    // The live time starts equal to the stored creation time; both come from
                    // column 5.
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
                // An empty page is reported as null, the same as a query that throws before this
                // point, which leaves chatList as the empty list.
                chatList=null;
            }
            try{cursor.close();}catch (Exception e){e.printStackTrace();}

        } catch (Exception e) {
        }
        // The cursor may already be closed or still null if rawQuery threw; both cases end up in
        // the swallowed catch.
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
                // Null marks "no logged hours for this task", as distinct from the empty list left
                // behind by an exception.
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
                // No rows gives null, not an empty map.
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


        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // A localId of 0 is treated as "not yet stored", so the column is left out and the
        // database assigns one; any other value is written explicitly.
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

        if(!checkTableExists("loggedHours")){
            createTable("loggedHours");
        }


        SQLiteDatabase database = getWritableDatabase();
        //Prepare for the bulk inserts
        String sql = "INSERT OR REPLACE INTO loggedHours (id, tid, taskId, log, comment, creator, creatorName, creatorNumber, creatorPicture, created, creatorInfo, sync, archived) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement statement = database.compileStatement(sql);
        //Sets the beginning of a transaction
        database.beginTransaction();

        // bindString throws on a null value, so every string getter must return non-null, or the
        // loop aborts with the transaction still open and nothing committed.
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
            // sync is always written as 0 for bulk rows, regardless of the value held by the
            // object.
            statement.bindLong(12, 0);
            statement.bindLong(13, logList.get(i).getArchived());
            statement.execute();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }



    // Updating bulk log times
    public void updateTimeLogs(List<LoggedHour> taskList) {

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

            // The localId is bound as given; a value of 0 is not special-cased here as it is in
            // addTimeLog.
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
            // sync is reset to 0 on every row, regardless of the value held by the object.
            statement.bindLong(13, 0);
            statement.bindLong(14, taskList.get(i).getArchived());
            statement.execute();
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    // get local id of a logged hour
    public int getLocalLogId(int id) {

        int localId = 0;

        if(!checkTableExists("loggedHours")){
            // The table is not created here, unlike the other readers; a missing table just means
            // there is no local id.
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

        // All string fields, including localPath, must be non-null or bindString throws and the
        // transaction is left uncommitted.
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
                // An empty page gives null; a failed query gives an empty list.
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
        List<Integer> duplicateIds = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        // Select All Query
        String selectQuery;
        Cursor cursor = null;
        selectQuery = "select count(*) , id from tasks group by id Having COUNT(*) > 1";

        try {
            cursor = db.rawQuery(selectQuery, null);

            Log.d(TAG, "Files COUNT ->" + cursor.getCount());

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is id; column 0 holds the duplicate count and is ignored.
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

    /**
     * Always returns 0 regardless of threadId.
     */
    public long lastUpdatedThreadTimeForCompletedTasks(int threadId) {
        return 0L;
    }


    public void updateOnlineThreads() {

    }
}
