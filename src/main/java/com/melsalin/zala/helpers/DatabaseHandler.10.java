package com.melsalin.zala.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.melsalin.zala.models.BlockedUser;
import com.melsalin.zala.models.ChatMessage;
import com.melsalin.zala.models.ForwardThreads;
import com.melsalin.zala.models.MyLists;
import com.melsalin.zala.models.TaskComments;
import com.melsalin.zala.models.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Query helpers that read and write chats, lists, tasks, comments, threads, contacts
// and blocked users in the local SQLite database.
public final class DatabaseHandler extends SQLiteOpenHelper {
	// Class/Object
	private static final String TAG;

	/**
	 * Returns null when the taskComments table is missing or no row has this localId. Only localId
	 * and localPath are filled in.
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
				// A cursor with no rows fails moveToFirst anyway; the count check only skips that
				// call.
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
	 * Looks a message up by server id, not localId. Returns null when there is no such row.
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
				// createdOn fills both the created time and the live created time.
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

	/**
	 * Counts messages in thread tid with a server id above mid, not counting the row whose localId
	 * is currentId. Returns 0 on any error.
	 */
	public int getChatsAfter(int mid, int tid, int currentId)
	{
		// Setup SQL
		String query = "SELECT COUNT(id) FROM chats WHERE id > " + mid + " AND tid = " + tid + " AND localId != " + currentId;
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

	/**
	 * where is pasted into the SQL as given, so the caller must pass a complete, valid condition.
	 * Returns an empty list on no match or error.
	 */
	public List<Integer> getLocalChatIds(String where)
	{
		//  Init
		List<Integer> idList = new ArrayList<>();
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
	 * Lists of one tid ordered by position; creates the lists table first if it is missing.
	 * Returns null, not an empty list, when no rows match.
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
		// With showArchived 0, rows with archived 1 are left out; a null archived counts as not
		// archived.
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
					// tid comes from the argument, not the row, since the query already filters on
					// it.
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
	 * Groups open, unarchived tasks of one tid by their list id (lid); returns null rather than an
	 * empty map when nothing matches. Each list keeps the SQL order, but HashMap gives no order
	 * between lists.
	 */
	public Map<Integer, List<Tasks>> getTasksNew(int tid, int showArchived, int sort, List<Integer> priorityFilter, List<Integer> assignedToFilter)
	{
		// Check if the task table exists
		checkTableExists("tasks");

		// Sort conditions
		String sortType = "position"; //ASC
		String sortOrder = "ASC";
		// Any sort value outside 0 to 4 keeps the default, position ascending.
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
		// An empty or null filter list adds no condition at all.
		if(priorityFilter != null	&& priorityFilter.size() > 0)
			filterText += " AND priority IN (" + CommonHelper.implodeIntList(priorityFilter, ",") + ")";
		// assignedTo is matched as a pipe-delimited list: filter id 5 builds LIKE "%|5|%", which
		// matches "|3|5|" but not "|15|". Several ids are ORed together.
		if(assignedToFilter != null 	&& assignedToFilter.size() > 0)
		{
			List<String> assignedToArray = new ArrayList<>();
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
					// lid is read as a string and parsed, so a null or non-numeric lid stops the
					// whole read with an exception.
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

					// The same list object is already in the map; putting it again changes
					// nothing.
					taskList.put(Integer.parseInt(c.getString(4)), taskArray);
				}
				while (c.moveToNext());
			}
			// Only set when rows came back, so callers must handle null for an empty result.
			tRet = taskList;
		}
		try{ c.close(); } catch (Exception ex) { }
		try{db.endTransaction(); }catch (Exception e) { }

		return tRet;
	}

	/**
	 * Ids of open tasks in one list, in position order, joined by "_", for example "12_7_30".
	 * Returns an empty string when there are none.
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
	 * One page of comment ids for a task, newest first by time. beforeId 0 means start from the
	 * newest; otherwise only ids below beforeId are taken, and count caps the page size.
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
	 * Unarchived threads with pinned ones first, then newest by time. Returns null when nothing
	 * matches. A blank search lists every unarchived thread.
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
            // The search text is wrapped in % so it matches anywhere in the name.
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

					// If the name lookup throws, the name stored in the row is shown.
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
					// Online state is only looked up when isGroup is not "1"; groups keep 0 for
					// both values.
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
	 * Checks by localid, not server id, and counts only lists that are not archived.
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
	 * Returns total and synced contact counts. Both start at 0, so any failure still returns a
	 * complete object with zeros.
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
	 * Writes every user in one transaction, so the batch is committed once at the end. INSERT OR
	 * REPLACE lets a repeated id overwrite the earlier row instead of failing.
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
			// The same user id fills both id and uid.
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

			// Optional fields are bound as NULL when missing, because bindString does not accept
			// null.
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

			// isOnZala and color are bound with no null check.
			stmt.bindLong(12, blockedUsers.get(i).getIsOnZala());
			stmt.bindString(13, blockedUsers.get(i).getColor());

			stmt.execute();
		}
		sdb.setTransactionSuccessful();
		sdb.endTransaction();
	}

	/**
	 * All blocked users sorted by full name. Returns null, not an empty list, when the table has
	 * no rows.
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
}
