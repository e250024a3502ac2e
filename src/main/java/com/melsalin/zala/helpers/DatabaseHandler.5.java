package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.melsalin.zala.models.Attachments;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite helper for threads, thread users, attachments, tasks and lists. Every method first makes
 * sure its table exists, and ids are spliced into SQL as plain integers.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {
    private static final String TAG;

    /**
     * Returns the non-archived members of thread tid. If byId is 1, archived threadUsers rows are
     * kept and the map is keyed by uid; otherwise archived ones are dropped and the map is keyed
     * by the row id.
     */
    public Map<Integer, ThreadUsers> getThreadUsers(int tid, int byId) {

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
                            // matches("") is true only for the empty string, so the first uid goes
                            // in without a leading comma. Three rows 4, 7, 9 give "4,7,9".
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
        // With no member uids, the second query is skipped and the result is null.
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

                        // Keying by uid lets a caller look up a member by user id. Keying by id
                        // follows the threadUsers row, and rows sharing a key overwrite each
                        // other.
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
        // Callers get null rather than an empty map when no user matched, so they must null-check.
        return threadUsersArray.isEmpty() ? null : threadUsersArray;
    }
    /**
     * Maps a local id to the server id. Returns 0 when there is no such row or no attachments
     * table.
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

    public void updateAttachments(Attachments[] attachments){
        checkTableExists("attachments");
        SQLiteDatabase db=this.getWritableDatabase();

        // localid is bound here, so a row with the same localid is replaced in place. Use this to
        // update attachments already stored locally.
        final String sql = "INSERT OR REPLACE INTO attachments (localid, id, tid, taskId, name, path, localPath, caption, creator, extension, size, uploadedBy, isPhoto, time, sync, archived, attachmentData, isUploading) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

        final SQLiteStatement statement = db.compileStatement(sql);

        // All rows are written in one transaction and commit together on setTransactionSuccessful.
        db.beginTransaction();

        for (int i = 0; i < attachments.length; i++)
        {
            // The statement is compiled once and reused. Clearing bindings keeps values from the
            // previous attachment out of this row.
            statement.clearBindings();
            // bindString does not accept null, so localPath and caption default to "". name, path,
            // extension, uploadedBy and attachmentData get no default and must be non-null.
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
     * Same as updateAttachments but without localid. Whether a row is replaced or added depends on
     * the table's own unique constraints, and new rows get a fresh localid.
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
            // Null localPath and caption become "" so bindString will accept them.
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

    /**
     * Returns attachments of thread tid, or null if none. byId 1 includes archived rows and keys
     * by server id; otherwise archived rows are excluded and the map is keyed by localid.
     */
    public Map<Integer,Attachments> getAttachments(int tid, int byId) {
        checkTableExists("attachments");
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

                    // Rows with equal server ids (for example several not yet uploaded with id 0)
                    // overwrite each other under byId 1.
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
     * Returns the non-archived attachments of a task, or null if none. When excludeUploading is
     * true, rows still uploading are left out.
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
        // This clause is appended after the optional isUploading filter, so it always applies. It
        // keeps rows whose archived value is not 1.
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
                    // The MIME type is derived from the stored extension. It is null when the
                    // platform map does not know the extension.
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
     * Same lookup as getLiveAttchmentId: local id to server id, 0 if not found.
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
     * Reverse lookup, server id to localid, with 0 when not found.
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
     * Stores a new local attachment and returns its row id, which is -1 if the insert failed. id,
     * path and caption are not written, so they keep their column defaults.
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
        // time is the current epoch time in milliseconds, not a value taken from the attachment.
        values.put("time",date.getTime());
        // Locally added attachments are always marked as uploaded by "Me" and as not archived.
        values.put("uploadedBy","Me");
        values.put("creator",attachment.getCreator());
        values.put("extension",attachment.getExtension());
        values.put("archived",0);
        values.put("attachmentData",attachment.getAttachmentData());
        values.put("isUploading",attachment.getIsUploading());
        SQLiteDatabase db = this.getWritableDatabase();
        Long insertId=db.insert("attachments",null,values);
        try{
            db.endTransaction();
        }catch (Exception ignore){

        }
        // A failure while recounting task attachments is only logged. The insert stays in place
        // and its id is still returned.
        try {
            updateAttachmentCount(attachment.getTaskId());
        }catch(Exception e){
            e.printStackTrace();
        }
        return insertId;
    }

    /**
     * Looks up the local file path by localid. Returns "" when no row or table exists, but may
     * return null if the column itself is null.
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
     * Here tid is a task id, matched against tasks.id.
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
     * Counts the non-archived lists of thread tid. Unlike the other readers, it does not check
     * that the table exists first.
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
     * Returns the non-archived members of a thread with their admin flag set, sorted by full name.
     * Returns null when the member query yields no rows.
     */
    public ThreadUsers[] getThreadParticipants(final int threadId) {

        checkTableExists("usersPerThread");
        checkTableExists("threadUsers");
        String usersPerThreadArray = "";
        // Only uids with isAdmin 1 are stored, so a missing key means not an admin.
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
            // The array is sized from the cursor row count, so each row fills exactly one slot at
            // index i.
            threadUsersArray=new ThreadUsers[cursor.getCount()];

            if(cursor.moveToFirst()){
                int i=0;
                do{
                   ThreadUsers users = new ThreadUsers();
                    // These columns are read as strings and parsed, so a non-numeric value throws
                    // NumberFormatException.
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
                    // Every user starts as a non-admin and is raised to 1 only when the map marks
                    // its uid as an admin.
                    users.setAdmin(0);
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
     * Sets a thread picture. REPLACE removes any row with the same id and writes only id and
     * picture, so other columns of that thread take their defaults.
     */
    public void updateThreadImage(int threadId, String picture){
        SQLiteDatabase db = this.getWritableDatabase();

        final String sql="REPLACE INTO threads (id,picture) VALUES (?,?);";

        final SQLiteStatement statement=db.compileStatement(sql);

        db.beginTransaction();
        statement.clearBindings();

        statement.bindLong(1,threadId);
        // picture must be non-null, because bindString rejects null.
        statement.bindString(2, picture);

        statement.execute();

        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
