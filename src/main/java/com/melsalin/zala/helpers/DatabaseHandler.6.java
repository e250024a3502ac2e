package com.melsalin.zala.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.Activity;
import com.melsalin.zala.models.Notifications;
import com.melsalin.zala.models.PubnubQueue;
import com.melsalin.zala.models.Tasks;
import com.melsalin.zala.models.ThreadUsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite store for threads, tasks, activity, queues and notifications. Most methods call
 * checkTableExists first, so a table is looked up (and in some methods created) before it is read
 * or written.
 */
public final class DatabaseHandler extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHandler";

	public void emptyThreadContent(int tid) {
		checkTableExists("lists");
		checkTableExists("tasks");

		SQLiteDatabase db = getWritableDatabase();

		// Removes both lists and tasks for the thread. The two deletes run as separate statements,
		// so a failure in the second leaves the lists already deleted.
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
	 * Returns the local connection row id for a thread and user pair, or 0 when none exists or the
	 * query fails.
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

	public void createConnections(ThreadUsers[] users) {

		checkTableExists("usersPerThread");

		SQLiteDatabase db = getWritableDatabase();

		// No id is bound here, so whether a row is replaced depends on the table's constraints.
		// The whole array is written in one transaction.
		String sql = "INSERT OR REPLACE INTO usersPerThread"
				+ " (tid,uid,archived,isAdmin) VALUES (?,?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < users.length; i++) {

			// The compiled statement is reused for each row, and clearing it keeps values from the
			// previous row from leaking into this one.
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

	public void updateConnections(ThreadUsers[] users) {

		checkTableExists("usersPerThread");

		SQLiteDatabase db = getWritableDatabase();

		// Binding id means a row with the same id is replaced: SQLite deletes the old row and
		// inserts the new one.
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

	public int exeUpdateQuery(String table, ContentValues values,
			String whereClause) {

		int rows = -1;

		// matches() tests the whole string against a pattern, so this is true only for exactly
		// "threads".
		if (table.matches("threads")) {
			Gson gson = new Gson();

			Log.d("ADDTHREADS", "Update exe Threads");

			Log.d("ADDTHREADS", gson.toJson(values));
		}

		checkTableExists(table);

		SQLiteDatabase db = getWritableDatabase();

		try {

			// Returns the number of rows changed, or -1 if the update threw. The where clause is
			// used as is, with no bound arguments.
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

	public int deleteQuery(String table, String whereClause) {

		int rows = -1;

		// Unlike most methods here, this creates a missing table before deleting.
		if (!checkTableExists(table)) {
			createTable(table);
		}

		SQLiteDatabase db = getWritableDatabase();

		try {
			rows = db.delete(table, whereClause, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return rows;
	}

	public void updateThreadsStatus(int id, int status) {

		checkTableExists("threads");

		SQLiteDatabase db = getWritableDatabase();

		// Status and id are numbers pasted straight into the SQL.
		String query = "UPDATE threads set status = " + status
				+ " WHERE id = " + id;

		db.execSQL(query);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}
	}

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

	public int getProcessQueueCount() {

		int total = 0;

		SQLiteDatabase db = null;
		try {

			checkTableExists("queue");

			db = this.getReadableDatabase();

			// Counts only rows below three failures. A NULL failedCount also counts, because the
			// comparison "< 3" is not true for NULL.
			String countQuery = "SELECT id FROM "
					+ "queue"
					+ " WHERE (failedCount < 3 OR failedCount IS null OR failedCount = 0)";

			Cursor cursor = db.rawQuery(countQuery, null);

			// Only the row count is used, so the selected id column does not matter.
			total = cursor.getCount();

			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			// On failure this returns whatever total held at that point, which is 0 unless
			// getCount had already run.
			return total;
		}

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

		return total;
	}

	public PubnubQueue[] getPubnubQueueItems(int limit) {

		checkTableExists("pubnubQueue");

		SQLiteDatabase db = this.getReadableDatabase();

		// Rows with ignore = 1 are skipped. The limit is pasted into the SQL, so a negative value
		// means no limit in SQLite.
		String query = "SELECT id, data, time, ignore FROM "
				+ "pubnubQueue WHERE ignore != 1 LIMIT " + limit;

		// Stays null when no rows match, so callers get null rather than an empty array.
		PubnubQueue[] queueItems = null;

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.getCount() > 0) {
			queueItems = new PubnubQueue[cursor.getCount()];

			if (cursor.moveToFirst()) {
				int i = 0;

				do {
					PubnubQueue queueItem = new PubnubQueue();
					// The id is read as text and parsed back to an int.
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

	public void addPubnubQueueItem(PubnubQueue[] items) {

		checkTableExists("pubnubQueue");

		SQLiteDatabase db = getWritableDatabase();

		String sql = "INSERT OR REPLACE INTO pubnubQueue"
				+ " (data, time, ignore) VALUES (?,?,?);";

		SQLiteStatement statement = db.compileStatement(sql);
		db.beginTransaction();

		for (int i = 0; i < items.length; i++) {

			// Null entries are skipped, so a partly filled array can be passed in.
			if (items[i] != null) {
				statement.clearBindings();
				// bindString needs non-null data, so each non-null item must carry data.
				statement.bindString(1, items[i].getData());
				statement.bindLong(2, items[i].getTime());
				statement.bindLong(3, items[i].getIgnore());

				statement.execute();
			}
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public int insertNotification(String table, ContentValues values) {

		int result = -1;

		checkTableExists(table);

		SQLiteDatabase db = getWritableDatabase();

		try {

			// The row id is cast to int. It is -1 when the insert fails or throws.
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
	 * Returns notifications newest first, or null when the table has none or the query fails.
	 */
	public List<Notifications> getNotifications() {
		List<Notifications> allNois = new ArrayList<Notifications>();

		SQLiteDatabase db = this.getReadableDatabase();

		List<Notifications> result = null;

		Cursor cursor = null;

		try {
			checkTableExists("notificationQueue");

			String selectQuery = "SELECT id, title, content, tid, time, type, extra FROM "
					+ "notificationQueue ORDER BY time DESC";

			cursor = db.rawQuery(selectQuery, null);

			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						Notifications noti = new Notifications();

						// The id is read as text and parsed back to an int.
						noti.setId(Integer.parseInt(cursor.getString(0)));

						noti.setTitle(cursor.getString(1));
						noti.setContent(cursor.getString(2));
						noti.setTid(cursor.getInt(3));
						noti.setTime(cursor.getLong(4));
						noti.setType(cursor.getString(5));
						noti.setExtra(cursor.getString(6));

						allNois.add(noti);

					} while (cursor.moveToNext());
				}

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

	public void deleteNotifications(int threadId) {

		checkTableExists("notificationQueue");

		try {

			SQLiteDatabase db = getWritableDatabase();

			String cmd = "DELETE from notificationQueue"
					+ " where tid = " + threadId;

			// -1 clears every notification, and 0 clears those with tid 0 or -1. Any other value
			// clears only that thread's rows.
			if (threadId == -1) {
				cmd = "DELETE from notificationQueue where 1 = 1";
			} else if (threadId == 0) {
				cmd = "DELETE from notificationQueue where tid = -1 OR tid = 0";
			}

			db.execSQL(cmd);

			// This sits inside the try, so any exception from the delete or from ending the
			// transaction is discarded silently.
			db.endTransaction();

		} catch (Exception e) {
		}
	}

	public int getUnreadNotificationsCount() {

		if (!checkTableExists("notificationQueue")) {
			createTable("notificationQueue");
		}

		SQLiteDatabase db = null;
		int count = 0;
		Cursor cursor = null;

		try {
			db = getWritableDatabase();

			// Only notifications tied to a thread (tid > 0) count as unread, so the rows with tid
			// 0 or -1 that deleteNotifications(0) clears are left out.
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

		// The count is logged even when the query failed, in which case it is 0.
		Log.d("getUnreadNoti", "Unread Count -> " + count);

		return count;
	}

	/**
	 * Looks a task up by localid, not by server id. Returns null when no row matches.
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
				// The cursor indexes below follow the column order of the SELECT above, so adding
				// or moving a column means shifting every index after it.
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
				task.setCreatedByName(cursor.getString(9));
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

	public void removeAttachmentFromPubnub(int taskId, int localId) {

		checkTableExists("attachments");

		SQLiteDatabase db = getWritableDatabase();

		String deleteCommand = "DELETE from attachments"
				+ " where localid = " + localId;

		// The attachments count on the task is recomputed right after the delete, so it reflects
		// the removal.
		db.execSQL(deleteCommand);
		updateAttachmentCount(taskId);

		try {
			db.endTransaction();
		} catch (Exception exception) {
		}

	}

	/**
	 * Only the cached count is refreshed here; no attachment row is deleted.
	 */
	public void removeAttachment(int taskId, int localId) {

		updateAttachmentCount(taskId);
	}

	public void updateCommentsCount(int id) {

		checkTableExists("taskComments");

		// Rows with archived = 1 are excluded. A NULL archived is kept, so unarchived rows with no
		// value still count.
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

			// The count is stored on the task row matched by localid, so id here must be a local
			// task id.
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

	public void updateAttachmentCount(int id) {

		checkTableExists("attachments");

		// The same archived rule as for comments applies. The match is on the taskId column, while
		// the update below uses localid.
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

	public void updateActivities(Activity[] activities, int fromMailCall) {
		checkTableExists("activity");

		SQLiteDatabase db = getWritableDatabase();

		// localId is bound, so an existing activity with the same localId is replaced. Bound
		// strings must be non-null, or bindString throws.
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

	public void addActivities(Activity[] activities, int fromMailCall) {
		checkTableExists("activity");

		SQLiteDatabase db = getWritableDatabase();

		// localId is left out, so whether this adds a row or replaces one depends on the table's
		// constraints on the other columns.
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
	 * Maps a server activity id to its local id. Returns 0 when the table is missing or no row
	 * matches.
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
	 * The reverse of getLocalActivityId: maps a local id to the server id, or 0 when none is
	 * found.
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

}
