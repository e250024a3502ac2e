/*
 * Static facade over one local SQLite store: each public query or update first makes sure a shared
 * connection exists, then hands the call to one shared DatabaseHandler. Readers call openReadable,
 * which keeps any open connection as it is. Writers call openWritable, which replaces a missing or
 * read-only connection with a writable one that has foreign keys turned on. The helper, the
 * connection and the context are static and shared by all callers. close resets the helper and the
 * connection so the next call rebuilds them from the stored context, and initiate should run first
 * so that context is set when the helper is first built.
 */
package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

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
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no instance state: all data lives in the static fields below, so every caller in the
 * process shares one helper and one connection.
 */
public final class Database {

    private static final String TAG = "Database";
    /**
     * The one connection shared by every wrapper. It is null until the first open and again after
     * close, and it is read-only or writable depending on which open method last created it.
     */
    private static SQLiteDatabase database;
    /**
     * Built lazily by initiate or by any open method when it is null, and set back to null by
     * close, after which it is rebuilt with the stored context.
     */
    private static DatabaseHandler sqlhelper;
    /**
     * Kept so the helper can be rebuilt after close. close does not clear it, so the last value
     * given to initiate stays in use for every rebuild.
     */
    private static Context context;

    /**
     * Private so the class cannot be instantiated; callers use only the static methods.
     */
    private Database() {

    }

    /**
     * Builds the helper only when none exists, so later calls keep the current helper but still
     * replace the stored context, which is used only when the helper is next rebuilt.
     */
    public static void initiate(Context con) {

        if (sqlhelper == null) {
            sqlhelper = new DatabaseHandler(con);
        }
        context = con;
    }

    /**
     * Opens a connection only when none exists. An open writable connection is reused as it is, so
     * read wrappers may run on a writable handle with whatever foreign-key setting it was opened
     * with.
     */
    public static void openReadable() throws SQLException {

        // Falls back to the stored context when initiate has not built the helper or close has
        // cleared it; if initiate never ran, that context is still null.
        if (sqlhelper == null) {
            sqlhelper = new DatabaseHandler(context);
        }

        if (database == null) {
            database = sqlhelper.getReadableDatabase();
        }
    }

    /**
     * Opening goes through openWritable(true), so any connection this method opens has foreign
     * keys turned on.
     */
    public static void openWritable() throws SQLException {

        if (sqlhelper == null) {
            sqlhelper = new DatabaseHandler(context);
        }

        if (database == null || database.isReadOnly()) {
            /**
             * Open by enabling foreign keys
             *
             */
            openWritable(true);

        }
    }

    /**
     * Calls the helper without building it first, so initiate or an open call must have run since
     * the last close.
     */
    public static void destroy(Context context) {
        sqlhelper.destroy(context);
    }

    public static void openWritable(boolean with_fk) throws SQLException {

        if (sqlhelper == null) {
            sqlhelper = new DatabaseHandler(context);
        }

        database = sqlhelper.getWritableDatabase();
        if (with_fk) {
            database.execSQL("PRAGMA foreign_keys = ON;");
        } else {
            database.execSQL("PRAGMA foreign_keys = OFF;");
        }
    }

    /**
     * Closes the connection before the helper and nulls both, so the next wrapper call reopens
     * through a fresh helper built from the stored context.
     */
    public static void close() {

        if (database != null) {
            database.close();
            database = null;
        }

        if (sqlhelper != null) {
            sqlhelper.close();
            sqlhelper = null;
        }
    }

    /**
     * Returns an open cursor over every row of the names table, and the caller must close it. This
     * is the only method here that runs SQL on the shared connection itself rather than through
     * the helper.
     */
    public static Cursor selectNames() {

        openReadable();

        Cursor cursor = database.rawQuery("SELECT * FROM names", null);

        return cursor;
    }

    /**
     * Write wrappers like this one call openWritable first, so the helper works on a writable
     * connection with foreign keys on. They then pass their argument on unchanged.
     */
    public static void addContact(MyContacts[] contacts) {

        openWritable();

        sqlhelper.addContact(contacts);
    }

    /**
     * Read wrappers like this one call openReadable, which reuses whatever connection is open and
     * opens a read-only one only when there is none.
     */
    public static Map<Long, MyContacts> getAllContacts() {

        openReadable();

        return sqlhelper.getAllContacts();
    }

    /**
     * Passes an empty contacts string, so only filter narrows the result;
     * getUniqueContactsWithFilter passes the caller's contacts string to the same helper method
     * instead.
     */
    public static MyContacts[] getUniqueContacts(String filter) {

        openReadable();

        return sqlhelper.getUniqueContacts("", filter);
    }

    public static MyContacts[] getUniqueContactsWithFilter(String contacts, String filter) {

        openReadable();

        return sqlhelper.getUniqueContacts(contacts, filter);
    }

    /**
     * A limit of zero or less falls back to 25: getAllUnsyncedContacts(0) and
     * getAllUnsyncedContacts(-3) both pass 25 to the helper, while a limit of 10 is passed on as
     * 10.
     */
    public static Map<Long, MyContacts> getAllUnsyncedContacts(int limit) {

        openReadable();

        if (limit <= 0) {
            limit = 25;
        }

        return sqlhelper.getAllUnsyncedContacts(limit);
    }

    /**
     * Typically paired with getAllUnsyncedContacts: contacts read there can be handed back here
     * once they are synced.
     */
    public static void updateSyncedContacts(MyContacts[] contacts) {

        openWritable();

        sqlhelper.updateSyncedContacts(contacts);
    }

    public static void addThreads(List<MyThreads> threads) {

        openWritable();

        sqlhelper.addThreads(threads);
    }

    public static long lastUpdatedThread() {

        openReadable();

        return sqlhelper.getLastUpdatedThread();
    }

    public static MyThreads[] getAllThreads(String filter) {

        openReadable();

        return sqlhelper.getAllThreads(filter);
    }

    public static Map<Integer, MyLists> getLists(int thread_id, int id) {

        openReadable();

        return sqlhelper.getLists(thread_id, id);
    }

    public static void addUsers(ThreadUsers[] users) {

        openWritable();

        sqlhelper.addUsers(users);
    }

    /**
     * Opens in writable mode although it returns a thread, so a read-only connection is swapped
     * for a writable one before the lookup.
     */
    public static MyThreads getThreadId(String guid) {

        openWritable();

        return sqlhelper.getThreadId(guid);
    }

    public static void unarchiveThread(int thread_id) {
        openWritable();

        sqlhelper.unarchiveThread(thread_id);
    }

    public static void archiveThread(int thread_id) {
        openWritable();

        sqlhelper.archiveThread(thread_id);
    }

    /**
     * Also opens in writable mode. limit and total are passed on without any check, unlike the
     * fallback in getAllUnsyncedContacts.
     */
    public static Queue[] getQueueItems(int limit, int total) {
        openWritable();

        return sqlhelper.getQueueItems(limit, total);
    }

    public static void deleteQueueData(int thread_id) {
        openWritable();

        sqlhelper.deleteQueueData(thread_id);
    }

    /**
     * Calls the helper's addToPostQueue, whose name differs from this wrapper's.
     */
    public static void addQueueItems(Queue[] queue) {
        openWritable();

        sqlhelper.addToPostQueue(queue);
    }

    /**
     * Reads the thread row, sets the new picture on it and writes it back through addThreads. When
     * getThreadInfo returns null for thread_id, nothing is written.
     */
    public static void updateThreadPicture(int thread_id, String path) {

        openWritable();

        MyThreads threads = sqlhelper.getThreadInfo(thread_id);

        if (threads != null) {

            threads.setPicture(path);

            // The one-item list is needed because addThreads takes a List rather than a single
            // thread.
            List<MyThreads> list = new ArrayList<MyThreads>();

            list.add(threads);

            sqlhelper.addThreads(list);
        }
    }

    /**
     * The task_id argument is passed along with thread_id; how the two narrow the map is decided
     * by the helper.
     */
    public static Map<Integer, Tasks> getTasks(int thread_id, int task_id) {

        openReadable();

        return sqlhelper.getTasks(thread_id, task_id);
    }

    public static long lastUpdatedThreadTime(int thread_id) {

        openReadable();

        return sqlhelper.lastUpdatedThreadTime(thread_id);
    }

    /**
     * Stores the given time for thread_id; lastUpdatedThreadTime reads a long for the same thread.
     */
    public static void updateLastFetchThreadData(int thread_id, long time) {

        openWritable();

        sqlhelper.updateLastFetchThreadData(thread_id, time);
    }

    public static void addLists(MyLists[] lists) {

        openWritable();

        sqlhelper.addLists(lists);
    }

    public static void updateLists(MyLists[] lists) {
        openWritable();

        sqlhelper.updateLists(lists);
    }

    public static void completeTask(Tasks task) {
        openWritable();

        sqlhelper.completeTask(task);
    }

    /**
     * The tag value is passed on unchanged to the helper, as in updateTasks below.
     */
    public static void addTasks(Tasks[] tasks, int tag) {
        openWritable();

        sqlhelper.addTasks(tasks, tag);
    }

    public static void updateTasks(Tasks[] tasks, int tag) {
        openWritable();

        sqlhelper.updateTasks(tasks, tag);
    }

    public static Map<Integer, Long> getLastTimePerThread() {
        openReadable();

        return sqlhelper.getLastTimePerThread();
    }

    /**
     * Returns the helper's long result for the new list unchanged; addTask does the same for a
     * task.
     */
    public static long addList(MyLists list) {
        openWritable();

        return sqlhelper.addList(list);
    }

    public static void updateList(MyLists lists) {
        openWritable();

        sqlhelper.updateList(lists);
    }

    public static void updateListItem(MyLists lists) {
        openWritable();

        sqlhelper.updateListItem(lists);
    }

    public static void deleteListItem(MyLists lists) {
        openWritable();

        sqlhelper.deleteListItem(lists);
    }

    /**
     * Lists are positioned per thread and tasks per list, so the two next-position lookups take
     * different ids.
     */
    public static int getNextPositionForList(int thread_id) {
        openReadable();

        return sqlhelper.getNextPositionForList(thread_id);
    }

    public static int getNextPositionForTask(int list_id) {
        openReadable();

        return sqlhelper.getNextPositionForTask(list_id);
    }

    /**
     * Local and live id lookups come in pairs for lists, tasks, attachments, comments and chats;
     * each wrapper only routes its single id to the matching helper method.
     */
    public static int getLocalListId(int id) {
        openReadable();

        return sqlhelper.getLocalListId(id);
    }

    public static long addTask(Tasks task) {
        openWritable();

        return sqlhelper.addTask(task);
    }

    /**
     * Opens in writable mode, while its companion getLiveTaskId below opens in readable mode.
     */
    public static int getLiveListId(int id) {
        openWritable();

        return sqlhelper.getLiveListId(id);
    }

    public static int getLiveTaskId(int id) {
        openReadable();

        return sqlhelper.getLiveTaskId(id);
    }

    public static Map<Integer, ThreadUsers> getThreadUsers(int thread_id, int id) {
        openReadable();

        return sqlhelper.getThreadUsers(thread_id, id);
    }

    public static int getLocalAttachmentId(int id) {
        openReadable();

        return sqlhelper.getLocalAttachmentId(id);
    }

    public static void addAttachments(Attachments[] attachments) {
        openWritable();

        sqlhelper.addAttachments(attachments);
    }

    public static void updateAttachments(Attachments[] attachments) {
        openWritable();

        sqlhelper.updateAttachments(attachments);
    }

    public static long addAttachment(Attachments attachments) {
        openWritable();

        return sqlhelper.addAttachment(attachments);
    }

    public static Map<Integer, Attachments> getAttachments(int list_id, int task_id) {
        openReadable();

        return sqlhelper.getAttachments(list_id, task_id);
    }

    public static int getLocalTaskId(int id) {
        openReadable();

        return sqlhelper.getLocalTaskId(id);
    }

    /**
     * The helper receives id before position, the reverse of this method's parameter order, while
     * updateTasksPosition below passes position first. Keep each order as it is when changing
     * either call.
     */
    public static void updateListsPosition(int position, int id) {
        openWritable();

        sqlhelper.updateListsPosition(id, position);
    }

    public static void updateTasksPosition(int position, int id) {
        openWritable();

        sqlhelper.updateTaskPosition(position, id);
    }

    public static MyThreads getThreadInfo(int id) {
        openReadable();

        return sqlhelper.getThreadInfo(id);
    }

    /**
     * Returns the helper's count for list_id as an int.
     */
    public static int getListCount(int list_id) {
        openReadable();

        return sqlhelper.getListCount(list_id);
    }

    //Participent means everyone except yourself.
    public static ThreadUsers[] getParticipents(int thread_id) {
        openReadable();

        return sqlhelper.getThreadParticipants(thread_id);
    }

    /**
     * Writes the picture through a dedicated helper method, whereas updateThreadPicture reads and
     * rewrites the whole thread row.
     */
    public static void updateThreadImage(int thread_id, String picture) {
        openWritable();

        sqlhelper.updateThreadImage(thread_id, picture);
    }

    public static Map<Integer, Tasks> getCompletedTasks(int thread_id, int list_id) {
        openReadable();

        return sqlhelper.getCompletedTasks(thread_id, list_id);
    }

    public static String getLocalPath(int id) {
        openReadable();

        return sqlhelper.getLocalPath(id);
    }

    /**
     * Keyed by the pair of thread_id and user_id, as both are passed to the helper.
     */
    public static int getLocalUsersConnectId(int thread_id, int user_id) {
        openReadable();

        return sqlhelper.getLocalUsersConnectId(thread_id, user_id);
    }

    public static void createConnections(ThreadUsers[] users) {
        openWritable();

        sqlhelper.createConnections(users);
    }

    public static void updateConnections(ThreadUsers[] users) {
        openWritable();

        sqlhelper.updateConnections(users);
    }

    public static void reopenTask(Tasks task) {
        openWritable();

        sqlhelper.reopenTask(task);
    }

    /**
     * Only the thread id is passed; which rows are emptied is decided by the helper.
     */
    public static void emptyThreadContent(int threadId) {
        openWritable();

        sqlhelper.emptyThreadContent(threadId);
    }

    /**
     * Both status methods take the status value first and the thread id second.
     */
    public static void updateThreadsStatus(int status, int thread_id) {
        openWritable();

        sqlhelper.updateThreadsStatus(status, thread_id);
    }

    public static void updateTasksStatus(int status, int thread_id) {
        openWritable();

        sqlhelper.updateTasksStatus(status, thread_id);
    }

    /**
     * Runs an update on any table with a caller-built where string and returns the helper's int
     * result. The where text is passed on as given, so any values in it must already be formatted
     * by the caller.
     */
    public static int exeUpdateQuery(String tableName, ContentValues values, String where) {
        openWritable();

        return sqlhelper.exeUpdateQuery(tableName, values, where);
    }

    public static int getProcessQueueCount() {
        openReadable();

        return sqlhelper.getProcessQueueCount();
    }

    /**
     * Like getQueueItems, fetching from this queue opens in writable mode.
     */
    public static PubnubQueue[] getPubnubQueueItems(int limit) {
        openWritable();

        return sqlhelper.getPubnubQueueItems(limit);
    }

    /**
     * Clears queue entries for one thread id, the same shape as deleteQueueData above.
     */
    public static void deletePubnubQueueData(int thread_id) {
        openWritable();

        sqlhelper.deletePubnubQueueData(thread_id);
    }

    public static void addPubnubQueueItem(PubnubQueue[] queue) {
        openWritable();

        sqlhelper.addPubnubQueueItem(queue);
    }

    /**
     * Takes a table name and prebuilt values, so the caller chooses which table receives the row,
     * and gets the helper's int result back.
     */
    public static int insertNotification(String tableName, ContentValues values) {
        openWritable();

        return sqlhelper.insertNotification(tableName, values);
    }

    public static List<Notifications> getNotifications() {
        openReadable();

        return sqlhelper.getNotifications();
    }

    /**
     * Deletes by notification type; deleteChatNotifications below deletes by thread id instead.
     */
    public static void deleteNotifications(int type) {
        openWritable();

        sqlhelper.deleteNotifications(type);
    }

    public static int getUnreadNotificationsCount() {
        openReadable();

        return sqlhelper.getUnreadNotificationsCount();
    }

    public static Tasks getTaskInfo(int id) {
        openReadable();

        return sqlhelper.getTaskInfo(id);
    }

    /**
     * The no_images flag is passed through so the helper can leave images out of the returned
     * list.
     */
    public static List<Attachments> getTaskAttachments(int task_id, boolean no_images) {
        openReadable();

        return sqlhelper.getTaskAttachments(task_id, no_images);
    }

    /**
     * The attachment is picked by cloudId together with mime, not by cloudId alone.
     */
    public static void removeAttachment(int cloudId, int mime) {
        openWritable();

        sqlhelper.removeAttachment(cloudId, mime);
    }

    public static int getLiveAttachmentId(int id) {
        openReadable();

        return sqlhelper.getLiveAttachmentId(id);
    }

    public static int getLocalActivityId(int id) {
        openReadable();

        return sqlhelper.getLocalActivityId(id);
    }

    /**
     * Each activity method passes thread_id next to the array, so every item in one call is stored
     * for that one thread.
     */
    public static void updateActivities(Activity[] activities, int thread_id) {
        openWritable();

        sqlhelper.updateActivities(activities, thread_id);
    }

    public static void addActivities(Activity[] activities, int thread_id) {
        openWritable();

        sqlhelper.addActivities(activities, thread_id);
    }

    /**
     * limit and offset page the results, and task_id and thread_id are passed together;
     * getTasksComments below takes the same four values.
     */
    public static List<Activity> getActivity(int limit, int offset, int task_id, int thread_id) {
        openReadable();

        return sqlhelper.getActivity(limit, offset, task_id, thread_id);
    }

    /**
     * Phone, email and user id are all passed on together, and getUserPicture and
     * getUserNameFromContacts use the same three keys.
     */
    public static String getUserName(String phone, String email, int user_id) {
        openReadable();

        return sqlhelper.getUserName(phone, email, user_id);
    }

    public static String getUserPicture(String phone, String email, int user_id) {
        openReadable();

        return sqlhelper.getUserPicture(phone, email, user_id);
    }

    public static long lastUpdatedActivity(int thread_id, int task_id) {
        openReadable();

        return sqlhelper.lastUpdatedActivity(thread_id, task_id);
    }

    public static int getMainCallFlag(int thread_id) {
        openReadable();

        return sqlhelper.getMainCallFlag(thread_id);
    }

    public static int getLocalCommentId(int id) {
        openReadable();

        return sqlhelper.getLocalCommentId(id);
    }

    public static void updateTaskComments(TaskComments[] comments) {
        openWritable();

        sqlhelper.updateTaskComments(comments);
    }

    public static void addTaskComments(TaskComments[] comments) {
        openWritable();

        sqlhelper.addTaskComments(comments);
    }

    public static List<TaskComments> getTasksComments(int limit, int offset, int task_id, int thread_id) {
        openReadable();

        return sqlhelper.getTasksComments(limit, offset, task_id, thread_id);
    }

    public static int addTaskComment(TaskComments comment) {
        openWritable();

        return sqlhelper.addTaskComment(comment);
    }

    /**
     * Takes no thread id, unlike clearTaskCommentsTable and clearChatTable, which clear by thread.
     */
    public static void clearActivityTable() {
        openWritable();

        sqlhelper.clearActivityTable();
    }

    public static void clearTaskCommentsTable(int thread_id) {
        openWritable();

        sqlhelper.clearTaskCommentsTable(thread_id);
    }

    public static int lastUpdatedChatId(int thread_id) {
        openReadable();

        return sqlhelper.lastUpdatedChatId(thread_id);
    }

    public static ChatMessage getLocalChatId(int id) {
        openReadable();

        return sqlhelper.getLocalChatId(id);
    }

    public static void createChats(ChatMessage[] chats) {
        openWritable();

        sqlhelper.createChats(chats);
    }

    public static void updateChats(ChatMessage[] chats) {
        openWritable();

        sqlhelper.updateChats(chats);
    }

    /**
     * The thread id is a long here, while most other chat wrappers take it as an int.
     */
    public static List<ChatMessage> getChats(int limit, int offset, long thread_id) {
        openReadable();

        return sqlhelper.getChats(limit, offset, thread_id);
    }

    /**
     * Returns the helper's long result for the new message; addTaskComment returns an int instead.
     */
    public static long addChatMessage(ChatMessage message) {
        openWritable();

        return sqlhelper.addChatMessage(message);
    }

    public static String getThreadUserName(int thread_id) {
        openReadable();

        return sqlhelper.getThreadUserName(thread_id);
    }

    public static void clearChatTable(int thread_id) {
        openWritable();

        sqlhelper.clearChatTable(thread_id);
    }

    public static long addPubnubChatMessage(ChatMessage message) {
        openReadable();

        return sqlhelper.addPubnubChatMessage(message);
    }

    public static int beforeChatId(int thread_id) {
        openReadable();

        return sqlhelper.beforeChatId(thread_id);
    }

    public static int checkCanThreadCall(int thread_id) {
        openReadable();

        return sqlhelper.checkCanThreadCall(thread_id);
    }

    public static ChatThread getChatThreadDetails(int cloud_id) {
        openReadable();

        return sqlhelper.getChatThreadDetails(cloud_id);
    }

    public static void updateChatThreads(ChatThread chatThread) {
        openWritable();

        sqlhelper.updateChatThreads(chatThread);
    }

    /**
     * Archived threads come from their own helper method, while getAllThreads lists threads with
     * the same filter parameter.
     */
    public static MyThreads[] getArchivedThreads(String filter) {
        openReadable();

        return sqlhelper.getArchivedThreads(filter);
    }

    public static List<ChatMessage> getAttachmentImages(int userId, int thread_id) {
        openReadable();

        return sqlhelper.getAttachmentImages(userId, thread_id);
    }

    public static void deleteChatNotifications(int thread_id) {
        openWritable();

        sqlhelper.deleteChatNotifications(thread_id);
    }

    public static int getThreadUserData(String phone) {
        openReadable();

        return sqlhelper.getThreadUserData(phone);
    }

    /**
     * threa_id is passed on as the thread id. The lookup opens in writable mode.
     */
    public static int getQueueFailedCount(int threa_id) {
        openWritable();

        return sqlhelper.getQueueFailedCount(threa_id);
    }

    /**
     * Opens in writable mode and returns the helper's JSONObject for cloudId as it is.
     */
    public static JSONObject updateListsCount(int cloudId) {
        openWritable();

        return sqlhelper.updateListsCount(cloudId);
    }

    /**
     * Passes a where string with no bound arguments, so any values must already be written into
     * it.
     */
    public static int deleteQuery(String query, String where) {
        openWritable();

        return sqlhelper.deleteQuery(query, where);
    }

    /**
     * whereArgs are handed on with where, to fill SQLite ? placeholders in the where text in
     * order.
     */
    public static int deleteQuery(String query, String where, String[] whereArgs) {
        openWritable();

        return sqlhelper.deleteQuery(query, where, whereArgs);
    }

    public static String getCurrentUserPicture(int mobile) {
        openReadable();

        return sqlhelper.getCurrentUserPicture(mobile);
    }

    /**
     * pinThread and unpinThread each pass only the thread id, as archiveThread and unarchiveThread
     * do above.
     */
    public static void pinThread(int thread_id) {
        openWritable();

        sqlhelper.pinThread(thread_id);
    }

    public static void unpinThread(int thread_id) {
        openWritable();

        sqlhelper.unpinThread(thread_id);
    }

    public static Integer[] getOneOnOneThreads(int user_id) {
        openReadable();

        return sqlhelper.getOneOnOneThreads(user_id);
    }

    /**
     * Takes the thread id as a String, unlike most wrappers here, which take int ids.
     */
    public static JSONObject getIsActive(String thread_id, int user_id) {
        openReadable();

        return sqlhelper.getIsActive(thread_id, user_id);
    }

    public static void deleteContact(MyContacts contact) {
        openWritable();

        sqlhelper.deleteContact(contact);
    }

    public static List<Tasks> getTasksWithPosition(int local_id) {
        openReadable();

        return sqlhelper.getTasksWithPosition(local_id);
    }

    public static List<Integer> getActiveThreadIds() {
        openReadable();

        return sqlhelper.getActiveThreadIds();
    }

    /**
     * Deletes threads selected by a String tag rather than by a numeric id.
     */
    public static void deleteThreads(String tag) {
        openWritable();

        sqlhelper.deleteThreads(tag);
    }

    public static List<Integer> getParticipantIds(int thread_id) {
        openReadable();

        return sqlhelper.getParticipantIds(thread_id);
    }

    /**
     * The filter string is passed through, in the same way as for getAllThreads and
     * getAllForwardThreads.
     */
    public static ShareThreads[] getAllSharedThreads(String filter) {
        openReadable();

        return sqlhelper.getAllSharedThreads(filter);
    }

    /**
     * Both ids are described as local by their names and are passed to the helper in the given
     * order.
     */
    public static void removeAttachmentFromPubnub(int local_task_id, int local_cloud_id) {
        openWritable();

        sqlhelper.removeAttachmentFromPubnub(local_task_id, local_cloud_id);
    }

    public static void removeAllAttachments(int task_id) {
        openWritable();

        sqlhelper.removeAllAttachments(task_id);
    }

    public static String getLastUnreadNotification() {
        openReadable();

        return sqlhelper.getLastUnreadNotification();
    }

    public static MyLists getListInfo(int id) {
        openReadable();

        return sqlhelper.getListInfo(id);
    }

    public static List<MyLists> getListsToReorder(int thread_id) {
        openReadable();

        return sqlhelper.getListsToReorder(thread_id);
    }

    public static List<ThreadUsers> getAllUsers() {
        openReadable();

        return sqlhelper.getAllUsers();
    }

    /**
     * Both emptyContactsTable and deleteAllContacts below take no arguments and run on a writable
     * connection.
     */
    public static void emptyContactsTable() {
        openWritable();

        sqlhelper.emptyContactsTable();
    }

    /**
     * Blocks by cloud_id.
     */
    public static void blockThisThread(int cloud_id) {
        openWritable();

        sqlhelper.blockThisThread(cloud_id);
    }

    public static ThreadUsers getThreadUserInfo(int user_id) {
        openReadable();

        return sqlhelper.getThreadUserInfo(user_id);
    }

    public static void updateCommentsCount(int threadId) {
        openReadable();

        sqlhelper.updateCommentsCount(threadId);
    }

    /**
     * Returns a long time like lastUpdatedThreadTime, but through its own helper method for
     * completed tasks.
     */
    public static long lastUpdatedThreadTimeForCompletedTasks(int thread_id) {
        openReadable();

        return sqlhelper.lastUpdatedThreadTimeForCompletedTasks(thread_id);
    }

    public static List<Search> getSearchThreads() {
        openReadable();

        return sqlhelper.getSearchThreads();
    }

    /**
     * Contact search takes a tag, while getSearchThreads takes no arguments.
     */
    public static List<Search> getSearchContacts(String tag) {
        openReadable();

        return sqlhelper.getSearchContacts(tag);
    }

    public static List<Tasks> getOpenTasksWithPosition(int local_id) {
        openReadable();

        return sqlhelper.getOpenTasksWithPosition(local_id);
    }

    public static long lastUpdatedTime(int thread_id) {
        openReadable();

        return sqlhelper.lastUpdatedTime(thread_id);
    }

    /**
     * Returns a JSONObject rather than a String, unlike getUserName, which takes the same three
     * keys.
     */
    public static JSONObject getUserNameFromContacts(String phone, String email, int user_id) {
        openReadable();

        return sqlhelper.getUserNameFromContacts(phone, email, user_id);
    }

    public static List<Notifications> getThreadNotifications(int thread_id) {
        openReadable();

        return sqlhelper.getThreadNotifications(thread_id);
    }

    public static int getCommonThread(int user_id) {
        openReadable();

        return sqlhelper.getCommonThread(user_id);
    }

    public static void updateName(String phone, String email) {
        openWritable();

        sqlhelper.updateName(phone, email);
    }

    public static int getLiveChatId(int cloud_id) {
        openReadable();

        return sqlhelper.getLiveChatId(cloud_id);
    }

    public static void deleteAllContacts() {
        openWritable();

        sqlhelper.deleteAllContacts();
    }

    public static TaskComments getLocalCommentData(int cloud_id) {
        openReadable();

        return sqlhelper.getLocalCommentData(cloud_id);
    }

    /**
     * getLocalCommentData looks up by cloud_id and this variant by local_id; both return a single
     * comment.
     */
    public static TaskComments getLocalCommentDataLocal(int local_id) {
        openReadable();

        return sqlhelper.getLocalCommentDataLocal(local_id);
    }

    public static ChatMessage getChatMessage(int local_id) {
        openReadable();

        return sqlhelper.getChatMessage(local_id);
    }

    /**
     * Takes last_time as an int and returns an int, while getChatsAfterId below takes thread_id
     * first and returns the messages themselves.
     */
    public static int getChatsAfter(int last_time, int thread_id, int offset) {
        openReadable();

        return sqlhelper.getChatsAfter(last_time, thread_id, offset);
    }

    /**
     * The except string is passed to the helper as it is.
     */
    public static List<Integer> getLocalChatIds(String except) {
        openReadable();

        return sqlhelper.getLocalChatIds(except);
    }

    public static List<MyLists> getListsNew(int cloudId, int type) {
        openReadable();

        return sqlhelper.getListsNew(cloudId, type);
    }

    /**
     * Passes page bounds, the thread cloud id and both the list cloud-id and local-id lists
     * unchanged, and gets back tasks grouped into lists under Integer keys.
     */
    public static Map<Integer, List<Tasks>> getTasksNew(int limit, int offset, int cloudId, List<Integer> list_cloudIds, List<Integer> list_ids) {
        openReadable();

        return sqlhelper.getTasksNew(limit, offset, cloudId, list_cloudIds, list_ids);
    }

    /**
     * Returns a String for local_id, whereas getTasksWithPosition returns a List of tasks.
     */
    public static String getTasksWithPositionLive(int local_id) {
        openReadable();

        return sqlhelper.getTasksWithPositionLive(local_id);
    }

    public static List<Integer> getLiveCommentIds(int threadId, int taskId, int limit, int offset) {
        openReadable();

        return sqlhelper.getLiveCommentIds(threadId, taskId, limit, offset);
    }

    public static List<ForwardThreads> getAllForwardThreads(String filter) {
        openReadable();

        return sqlhelper.getAllForwardThreads(filter);
    }

    /**
     * Returns the helper's boolean result for cloud_id.
     */
    public static boolean isValidList(int cloud_id) {
        openReadable();

        return sqlhelper.isValidList(cloud_id);
    }

    public static JSONObject getContactsSyncData() {
        openReadable();

        return sqlhelper.getContactsSyncData();
    }

    /**
     * Adds blocked users from a List rather than an array.
     */
    public static void addBlockedUsers(List<BlockedUser> users) {
        openWritable();

        sqlhelper.addBlockedUsers(users);
    }

    public static List<BlockedUser> getBlockedUsers(String filter) {
        openReadable();

        return sqlhelper.getBlockedUsers();
    }

    public static List<Integer> getBlockedIds() {
        openReadable();

        return sqlhelper.getBlockedIds();
    }

    /**
     * Separate from getLiveAttachmentId above: this one takes a cloud_id and calls its own helper
     * method with the same spelling.
     */
    public static int getLiveAttchmentId(int cloud_id) {
        openReadable();

        return sqlhelper.getLiveAttchmentId(cloud_id);
    }

    public static List<ChatMessage> getChatsAfterId(int thread_id, int last_time, int offset) {
        openReadable();

        return sqlhelper.getChatsAfterId(thread_id, last_time, offset);
    }

    /**
     * Returns logged hours for one task as a map with Integer keys, while getLoggedHoursList
     * returns them as a List for a cloud_id.
     */
    public static Map<Integer, LoggedHour> getLoggedHours(int task_id) {
        openReadable();

        return sqlhelper.getLoggedHours(task_id);
    }

    /**
     * Returns the helper's int result for a single log; addTimeLogs and updateTimeLogs take whole
     * lists and return nothing.
     */
    public static int addTimeLog(LoggedHour hour) {
        openWritable();

        return sqlhelper.addTimeLog(hour);
    }

    public static void addTimeLogs(List<LoggedHour> list) {
        openWritable();

        sqlhelper.addTimeLogs(list);
    }

    public static void updateTimeLogs(List<LoggedHour> list) {
        openWritable();

        sqlhelper.updateTimeLogs(list);
    }

    public static List<LoggedHour> getLoggedHoursList(int cloud_id) {
        openReadable();

        return sqlhelper.getLoggedHoursList(cloud_id);
    }

    public static int getLocalLogId(int task_id) {
        openReadable();

        return sqlhelper.getLocalLogId(task_id);
    }

    /**
     * Files are paged by limit and offset and narrowed by user_id and thread_id together.
     */
    public static List<FileItem> getFiles(int limit, int offset, int user_id, int thread_id) {
        openReadable();

        return sqlhelper.getFiles(limit, offset, user_id, thread_id);
    }

    public static FileItem getLocalFileData(int cloud_id) {
        openReadable();

        return sqlhelper.getLocalFileData(cloud_id);
    }

    /**
     * Updates take a List of files, and getLocalFileData looks up one file by cloud_id.
     */
    public static void updateFiles(List<FileItem> list) {
        openWritable();

        sqlhelper.updateFiles(list);
    }

    public static void addFiles(List<FileItem> list) {
        openWritable();

        sqlhelper.addFiles(list);
    }

    /**
     * The type value selects which duplicates the helper reports, and the result is a list of
     * Integer ids.
     */
    public static List<Integer> getDuplicateItems(int type) {
        openReadable();

        return sqlhelper.getDuplicateItems(type);
    }

}
