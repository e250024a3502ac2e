/*
 * Keeps a local calendar for the app in the device calendar provider and adds, replaces and
 * deletes events in it. Each public method first requires both READ_CALENDAR and WRITE_CALENDAR on
 * Android M and later; below M they are taken as granted. checkCalendar, addEvent and updateEvent
 * return -1 when the permissions are missing. checkCalendar finds the calendar through
 * getCalendarId or creates it, and the id it returns is then passed to addEvent and updateEvent.
 * updateEvent removes the old event through deleteEvent and inserts a new one, so an event's id
 * changes on every update. Event times arrive as Unix seconds and are rebuilt in the device's
 * default time zone.
 */
package com.melsalin.zala.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalendarHelper {

  private static final String TAG = CalendarHelper.class.getSimpleName();

  Gson gson = new Gson();

  /**
   * Returns the id of the calendar with account name ZALA and the local account type. It inserts
   * that calendar first when getCalendarId reports -1. It returns -1 without touching the provider
   * if either calendar permission is missing.
   */
  public static long checkCalendar(Context context) {

    long calendarId = -1;
    boolean hasReadCalendarPermissionPermission = false;
    boolean hasWriteCalendarPermissionPermission = false;

    // Check For Permissions
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      // On M and later both permissions must be granted at runtime; if only one is granted, both
      // flags stay false and nothing is queried or written.
      if (ActivityCompat.checkSelfPermission(context,
          Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
          && ActivityCompat
          .checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
          == PackageManager.PERMISSION_GRANTED) {
        hasReadCalendarPermissionPermission = true;
        hasWriteCalendarPermissionPermission = true;
      }

    }
    else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      // Before M, permissions declared in the manifest are granted at install, so no runtime check
      // is made.
      hasReadCalendarPermissionPermission = true;
      hasWriteCalendarPermissionPermission = true;
    }

    if (hasReadCalendarPermissionPermission && hasWriteCalendarPermissionPermission) {
      // Check If a calendar 'ZALA' already exists
      calendarId = getCalendarId(context);
      // -1 is getCalendarId's sentinel for no matching row, and it also comes back when that
      // method's own permission check fails.
      if (calendarId == -1) {
        //Create a new Calendar
        ContentValues cv = new ContentValues();
        // The account name and local type set here are what getCalendarId matches on, so changing
        // either makes later calls create another calendar instead of finding this one.
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "ZALA");
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cv.put(CalendarContract.Calendars.NAME, "Zala Calendar");
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Zala Calendar");
        // The colour is stored as an ARGB int.
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff009fd5);
        // Owner access gives the app full rights to add and edit events in this calendar.
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        // The calendar's time zone is the device zone at the moment the calendar is created.
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        // The calendar provider accepts inserts into the Calendars table only from callers marked
        // as a sync adapter, so CALLER_IS_SYNCADAPTER and the account parameters are added to the
        // URI.
        calendarUri = calendarUri.buildUpon()
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "com.melsalin")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.ACCOUNT_TYPE_LOCAL)
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .build();
        Uri result = context.getContentResolver().insert(calendarUri, cv);
        // The provider returns a content URI that ends in the new row id, for example
        // .../calendars/7 yields 7.
        calendarId = new Long(result.getLastPathSegment());
        Log.d(TAG, "Calendar Id -> " + calendarId);
      }
    }
    return calendarId;

  }

  /**
   * Inserts one event into calendarId at timeStamp, given in Unix seconds, and returns the new
   * event id, or -1 when permissions are missing. task and task_id are used only to build the
   * event's link back to the app.
   */
  public static long addEvent(Context context, long calendarId, String title, long timeStamp,
      String description, int task, int task_id) {

    Log.d(TAG, "ID => " + calendarId);
    long eventId = -1;
    boolean hasReadCalendarPermissionPermission = false;
    boolean hasWriteCalendarPermissionPermission = false;

    // Check For Permissions
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      if (ActivityCompat.checkSelfPermission(context,
          Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
          && ActivityCompat
          .checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
          == PackageManager.PERMISSION_GRANTED) {
        hasReadCalendarPermissionPermission = true;
        hasWriteCalendarPermissionPermission = true;
      }

    }
    else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      hasReadCalendarPermissionPermission = true;
      hasWriteCalendarPermissionPermission = true;
    }

    if (hasReadCalendarPermissionPermission && hasWriteCalendarPermissionPermission) {

      // Calendar Event Time Parsing
      long calStartTime = timeStamp * 1000;
      // timeStamp is in seconds and Date expects milliseconds, so 1700000000 becomes 1700000000000
      // before formatting.
      Date calEventTime = new Date(calStartTime);
      // Each field is formatted in the default time zone and parsed back to an int. "mm" gives
      // zero-padded minutes such as "05", which parseInt reads as 5.
      int calEventYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(calEventTime));
      int calEventMonth = Integer.parseInt(new SimpleDateFormat("M").format(calEventTime));
      int calEventDay = Integer.parseInt(new SimpleDateFormat("d").format(calEventTime));
      int calEventHour = Integer.parseInt(new SimpleDateFormat("H").format(calEventTime));
      int calEventMin = Integer.parseInt(new SimpleDateFormat("mm").format(calEventTime));

      // GregorianCalendar months start at 0, so the formatted month 1..12 is shifted down by one:
      // March, formatted as "3", becomes 2.
      Calendar cal = new GregorianCalendar(calEventYear, calEventMonth - 1, calEventDay);
      cal.setTimeZone(TimeZone.getDefault()); //Device DEFAULT
      cal.set(Calendar.HOUR, calEventHour);
      cal.set(Calendar.MINUTE, calEventMin);
      // Seconds and milliseconds are cleared, so the start falls on a whole minute.
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      long startTime = cal.getTimeInMillis();
      // The end is the same instant as the start, so the event has zero length.
      long endTime = cal.getTimeInMillis();

      //Insert Event
      ContentValues values = new ContentValues();
      values.put(Events.DTSTART, startTime);
      values.put(Events.DTEND, endTime);
      values.put(Events.TITLE, title);
      values.put(Events.CALENDAR_ID, calendarId);
      values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
      values.put(Events.DESCRIPTION, description);
      // Marks the event private, confirmed for the device owner, and busy.
      values.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
      values.put(Events.SELF_ATTENDEE_STATUS, Events.STATUS_CONFIRMED);
      values.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
      values.put(Events.CUSTOM_APP_URI, "zala://" + task + "/" + task_id);
      values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

      Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
      Log.d(TAG, "[A] Event at -> " + timeStamp);
      // The new event's id is the last segment of the returned URI.
      eventId = new Long(uri.getLastPathSegment());
      Log.d(TAG, "Event Id -> " + eventId);
    }

    return eventId;
  }

  /**
   * Replaces an event. It builds the same values as addEvent, with zala and taskId in the link,
   * deletes eventId, and then inserts a new row. The returned id belongs to the new row, not to
   * eventId, so callers must keep it. It returns -1 when permissions are missing.
   */
  public static long updateEvent(Context context, long calendarId, String title, long timeStamp,
      String description, int eventId, int zala, int taskId) {

    Log.d(TAG, "ID => " + calendarId);
    long eventId_ = -1;
    boolean hasReadCalendarPermissionPermission = false;
    boolean hasWriteCalendarPermissionPermission = false;

    // Check For Permissions
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      if (ActivityCompat.checkSelfPermission(context,
          Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
          && ActivityCompat
          .checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
          == PackageManager.PERMISSION_GRANTED) {
        hasReadCalendarPermissionPermission = true;
        hasWriteCalendarPermissionPermission = true;
      }

    }
    else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      hasReadCalendarPermissionPermission = true;
      hasWriteCalendarPermissionPermission = true;
    }

    if (hasReadCalendarPermissionPermission && hasWriteCalendarPermissionPermission) {

      // Calendar Event Time Parsing
      long calStartTime = timeStamp * 1000;
      Date calEventTime = new Date(calStartTime);
      int calEventYear = Integer.parseInt(new SimpleDateFormat("yyyy").format(calEventTime));
      int calEventMonth = Integer.parseInt(new SimpleDateFormat("M").format(calEventTime));
      int calEventDay = Integer.parseInt(new SimpleDateFormat("d").format(calEventTime));
      int calEventHour = Integer.parseInt(new SimpleDateFormat("H").format(calEventTime));
      int calEventMin = Integer.parseInt(new SimpleDateFormat("mm").format(calEventTime));

      Calendar cal = new GregorianCalendar(calEventYear, calEventMonth - 1, calEventDay);
      cal.setTimeZone(TimeZone.getDefault()); //Device DEFAULT
      cal.set(Calendar.HOUR, calEventHour);
      cal.set(Calendar.MINUTE, calEventMin);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      long startTime = cal.getTimeInMillis();
      long endTime = cal.getTimeInMillis();

      //Insert Event
      ContentValues values = new ContentValues();
      values.put(Events.DTSTART, startTime);
      values.put(Events.DTEND, endTime);
      values.put(Events.TITLE, title);
      values.put(Events.CALENDAR_ID, calendarId);
      values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
      values.put(Events.DESCRIPTION, description);
      values.put(Events.ACCESS_LEVEL, Events.ACCESS_PRIVATE);
      values.put(Events.SELF_ATTENDEE_STATUS, Events.STATUS_CONFIRMED);
      values.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
      values.put(Events.CUSTOM_APP_URI, "zala://" + zala + "/" + taskId);
      values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);

      Log.d(TAG, "[U] Event at -> " + timeStamp);
      // The delete runs before the insert, so if the insert fails afterwards the old event is
      // already gone.
      deleteEvent(context, calendarId, eventId);
      Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, values);
      eventId_ = new Long(uri.getLastPathSegment());

    }

    return eventId_;
  }

  /**
   * Queries path under the legacy calendar authority and, if that gives no cursor, under
   * com.android.calendar. context must be an Activity, because managedQuery ties the cursor to the
   * Activity's lifecycle. Only IllegalArgumentException is caught, and null is returned when both
   * authorities fail.
   */
  private static Cursor getCalendarManagedCursor(Context context, String[] projection,
      String where, String path) {
    Cursor calendarCursor = null;
    Uri calendars = Uri.parse("content://calendar/" + path);
    try {
      calendarCursor = ((Activity) context).managedQuery(calendars, projection, where, null, null);
    }
    catch (IllegalArgumentException e) {
      Log.w(TAG, "Failed to get provider at [" + calendars.toString() + "]");
    }
    if (calendarCursor == null) {
      calendars = Uri.parse("content://com.android.calendar/" + path);
      try {
        calendarCursor = ((Activity) context)
            .managedQuery(calendars, projection, where, null, null);
      }
      catch (IllegalArgumentException e) {
        Log.w(TAG, "Failed to get provider at [" + calendars.toString() + "]");
      }
    }
    return calendarCursor;
  }

  /**
   * Returns the authority prefix whose calendars table answers a query, trying the legacy one
   * first, or null when neither answers. Any exception counts as no answer.
   */
  private String getCalendarUriBase(Context context) {
    String calendarUriBase = null;
    Uri calendars = Uri.parse("content://calendar/calendars");
    Cursor managedCursor = null;
    try {
      managedCursor = ((Activity) context).managedQuery(calendars, null, null, null, null);
    }
    catch (Exception e) {
    }
    if (managedCursor != null) {
      calendarUriBase = "content://calendar/";
    }
    else {
      calendars = Uri.parse("content://com.android.calendar/calendars");
      try {
        managedCursor = ((Activity) context).managedQuery(calendars, null, null, null, null);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      if (managedCursor != null) {
        calendarUriBase = "content://com.android.calendar/";
      }
    }
    return calendarUriBase;
  }

  /**
   * Logs every column of each row found at events/eventID and returns whether any row was found.
   * With the _id and title projection, each row logs two lines such as _id=12 and title=Meeting.
   */
  private static boolean ListCalendarEntrySummary(Context context, int eventID) {
    boolean ret = false;

    String selection = null;
    String path = "events/" + eventID;
    Cursor managedCursor = null;
    String[] projection = new String[]{"_id", "title"};
    managedCursor = getCalendarManagedCursor(context, projection, selection, path);

    if (managedCursor != null && managedCursor.moveToFirst()) {
      ret = true;
      Log.d(TAG, "Listing Calendar Event Details");
      do {
        Log.d(TAG, "**START Calendar Event Description**");
        for (int j = 0; j < managedCursor.getColumnCount(); j++) {
          Log.d(
              TAG,
              managedCursor.getColumnName(j) + "=" + managedCursor
                  .getString(j));
        }
        Log.d(TAG, "**END Calendar Event Description**");
      } while (managedCursor.moveToNext());
    }
    else {
      ret = false;
      Log.d(TAG, "No Calendar Entry");
    }
    return ret;
  }

  /**
   * Looks up the calendar that checkCalendar creates, matching on account name and local type, and
   * returns the first match's _id. It returns -1 when nothing matches or permissions are missing.
   */
  private static long getCalendarId(Context context) {
    //The projection to use in the query
    String[] projection =
        new String[]{
            Calendars._ID,                           // 0
        };

    long calendarId = -1;
    // The two placeholders are bound from selectionValues in order.
    String selectionClause = Calendars.ACCOUNT_NAME + " = ? AND " +
        Calendars.ACCOUNT_TYPE + " = ? ";
    String[] selectionValues = {"ZALA", CalendarContract.ACCOUNT_TYPE_LOCAL};

    boolean hasReadCalendarPermissionPermission = false;
    boolean hasWriteCalendarPermissionPermission = false;

    // Check For Permissions
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      if (ActivityCompat.checkSelfPermission(context,
          Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
          && ActivityCompat
          .checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
          == PackageManager.PERMISSION_GRANTED) {
        hasReadCalendarPermissionPermission = true;
        hasWriteCalendarPermissionPermission = true;
      }

    }
    else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      hasReadCalendarPermissionPermission = true;
      hasWriteCalendarPermissionPermission = true;
    }

    if (hasReadCalendarPermissionPermission && hasWriteCalendarPermissionPermission) {

      //Submit the query
      Cursor cursor = context.getContentResolver()
          .query(Calendars.CONTENT_URI,
              projection,
              selectionClause,
              selectionValues,
              null);

      //Take the first matching calendar
      if (cursor.moveToFirst()) {
        // Column 0 is _ID, the only column in the projection.
        calendarId = cursor.getLong(0);
      }
    }

    return calendarId;
  }

  /**
   * Deletes the event whose _ID is evId. The return value is evId widened to long, not the number
   * of rows deleted, which is only logged.
   */
  public static long deleteEvent(Context context, long calId, int evId) {
    long n = evId;
    boolean hasReadCalendarPermissionPermission = false;
    boolean hasWriteCalendarPermissionPermission = false;

    // Check For Permissions
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

      if (ActivityCompat.checkSelfPermission(context,
          Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
          && ActivityCompat
          .checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
          == PackageManager.PERMISSION_GRANTED) {
        hasReadCalendarPermissionPermission = true;
        hasWriteCalendarPermissionPermission = true;
      }

    }
    else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      hasReadCalendarPermissionPermission = true;
      hasWriteCalendarPermissionPermission = true;
    }

    if (hasReadCalendarPermissionPermission && hasWriteCalendarPermissionPermission) {
      String selection = CalendarContract.Events._ID + " = ? ";
      // The id is bound as a selection argument rather than joined into the clause text.
      String[] selectionArgs = new String[]{Long.toString(evId)};
      int rows = context.getContentResolver()
          .delete(CalendarContract.Events.CONTENT_URI, selection, selectionArgs);
      Log.d(TAG, "DELETE TEST => " + rows);
    }
    return n;
  }

}
