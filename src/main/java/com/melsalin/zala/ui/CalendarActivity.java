/*
 * Checks the calendar read and write permissions when the screen is created and, once they are
 * held, looks up a local calendar whose account name is "ZALA", showing a button that deletes that
 * calendar's row through the content resolver. If the permissions are missing,
 * checkPermission.isDNDOn() reports true and the device runs API 23 or later, a dialog offers to
 * open the app's settings page instead. onRequestPermissionsResult handles request code 102 by
 * checking every grant result. The remaining private helpers query calendars or events through
 * getCalendarManagedCursor, which tries two provider authorities in turn, and log each row column
 * by column.
 */
package com.melsalin.zala.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.melsalin.zala.R;
import com.melsalin.zala.helpers.CheckPermission;
import com.melsalin.zala.helpers.CommonHelper;

public class CalendarActivity extends AppCompatActivity {

    private static final String DEBUG_TAG = CalendarActivity.class.getSimpleName();
    /**
     * Request code shared with the literal 102 in onRequestPermissionsResult; changing one without
     * the other stops the result from being handled.
     */
    private static final int CALENDAR_PERMISSIONS = 102;
    private static final String TAG = CalendarActivity.class.getSimpleName();
    Button deleteCalendar;
    /**
     * Used only to log the int[] of grant results as a JSON array.
     */
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        deleteCalendar = findViewById(R.id.delete_calendar);
        // Hidden from the start so the button only appears once getCalendarId has found a matching
        // calendar.
        deleteCalendar.setVisibility(View.GONE);

        // Declared final so the anonymous click listener can capture it; it is assigned only in
        // the granted branch.
        final long finalCalendarId;

        String[] underiedPermissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        CheckPermission checkPermission = new CheckPermission(CalendarActivity.this, CALENDAR_PERMISSIONS);
        checkPermission.multiProcess(underiedPermissions);

        boolean calendarPersmissions = checkPermission.hasPermissions(CalendarActivity.this, underiedPermissions);

        if (!calendarPersmissions) {
            // Both conditions must hold for the dialog; otherwise nothing is shown and the delete
            // button stays hidden.
            if (checkPermission.isDNDOn() && Build.VERSION.SDK_INT >= 23) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CommonHelper.openAppSettingsPage(CalendarActivity.this);
                    }
                };
                AlertDialog alertDialog = new AlertDialog.Builder(CalendarActivity.this).setMessage("Grant Calendar Permission")
                        .setPositiveButton("Go to Settings", dialogClickListener)
                        .setNegativeButton("Cancel", null).create();
                alertDialog.show();
            }
        } else {
            // getCalendarId returns -1 when no row matches or the permissions are not held, so -1
            // is the "no calendar" sentinel checked below.
            finalCalendarId = getCalendarId();
            if (finalCalendarId != -1L) {
                deleteCalendar.setVisibility(View.VISIBLE);
                deleteCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteCalendarData(finalCalendarId);
                    }
                });
            }
        }
    }

    /**
     * Deletes the Calendars row whose _ID equals calendarId; a -1 id does nothing, and nothing is
     * deleted unless the runtime permission check passes.
     */
    private void deleteCalendarData(long calendarId) {
        if (calendarId != -1L) {
            // Bound to the "?" placeholder in the where clause, so an id of 7 yields "_ID = ? "
            // with argument "7".
            String[] selArgs = new String[]{
                    Long.toString(calendarId)};

            // For access to calendar provider -- CHECK_PERMISSION.
            if (Build.VERSION.SDK_INT < 23 ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat
                            .checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                // Runs only below API 23, where permissions are granted at install time, or when
                // both READ_CALENDAR and WRITE_CALENDAR are granted at runtime.
                int result = getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, CalendarContract.Calendars._ID + " = ? ", selArgs);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Same value as CALENDAR_PERMISSIONS; other request codes fall through to the super
            // call unchanged.
            case 102:
                // An empty grantResults array skips both the toast and the log.
                if (grantResults.length > 0) {
                    boolean calendarTrue = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        // -1 is the value of PackageManager.PERMISSION_DENIED; for results {0, -1}
                        // the flag becomes false and "[0,-1]" is logged.
                        if (grantResults[i] == -1) {
                            calendarTrue = false;
                        }
                    }
                    if (calendarTrue) {  //all calendar permissions granted

                        Toast.makeText(this, "New Toast", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d(TAG, "Denied Permissions");
                        Log.d(TAG, gson.toJson(grantResults));
                    }
                }
                break;

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns the _ID of the first Calendars row with account name "ZALA" and the local account
     * type, or -1 when there is no such row or the permissions are missing.
     */
    private long getCalendarId() {
        long calID = -1;
        String[] projection = new String[]{
                CalendarContract.Calendars._ID};      // Content resolver query parameters
        String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " +
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
        // Positional arguments for the two placeholders in selection, in the same order.
        String[] selArgs = new String[]{
                "ZALA",
                CalendarContract.ACCOUNT_TYPE_LOCAL};
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        if (Build.VERSION.SDK_INT < 23 ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED && ActivityCompat
                        .checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = getContentResolver().
                    query(uri, projection, selection, selArgs, null);

            // An empty result makes moveToFirst false, so calID keeps its initial -1.
            if (cursor.moveToFirst()) {
                calID = cursor.getLong(0);
                return calID;
            }
        }
        return calID;
    }

    /**
     * Returns the id of the last calendar whose name contains "Test", or 0 when the cursor is
     * null, empty or has no such name.
     */
    private int ListSelectedCalendars() {
        int testID = 0;
        String[] projection = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME
        };
        // The empty selection string places no filter on the calendars query.
        Cursor cursor = getCalendarManagedCursor(projection, "", "calendars");
        // A null cursor means both provider authorities failed in getCalendarManagedCursor.
        if ((null == cursor) || (!(cursor.moveToFirst()))) {
            Log.i(DEBUG_TAG, "No Calendars"); // DEBUG
            return testID;
        } else {
            Log.i(DEBUG_TAG, "Listing Selected Calendars Only"); // DEBUG

            int nameColumn = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
            int idColumn = cursor.getColumnIndex(CalendarContract.Calendars._ID);

            String calendarName = null;
            String calendarID = null;

            do {
                calendarName = cursor.getString(nameColumn);
                calendarID = cursor.getString(idColumn);
                Log.i(DEBUG_TAG, "Found Calendar '" + calendarName + "' " + "(ID=" + calendarID + ")"); // DEBUG
                // Calendars "Home" (1), "Test A" (3) and "Test B" (5) in that order give 5,
                // because later matches overwrite testID.
                if (calendarName != null && calendarName.contains("Test")) {
                    // keep the last calendar whose name contains "Test"
                    testID = Integer.parseInt(calendarID);
                }
            } while (cursor.moveToNext());

            return testID;
        }
    }

    private void ListAllCalendarDetails() {
        // A null projection and selection return every column of every calendar.
        Cursor cursor = getCalendarManagedCursor(null, null, "calendars");
        if ((null == cursor) || (!(cursor.moveToFirst()))) {
            Log.i(DEBUG_TAG, "No Calendars"); // DEBUG
            return;
        } else {
            Log.i(DEBUG_TAG, "Listing Calendars with Details"); // DEBUG

            do {
                Log.i(DEBUG_TAG, "**START Calendar Description**"); // DEBUG
                // Each column is read as a string so any column type can be logged as name=value.
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    Log.i(DEBUG_TAG, cursor.getColumnName(idx) + "=" + cursor.getString(idx)); // DEBUG
                }
                Log.i(DEBUG_TAG, "**END Calendar Description**"); // DEBUG
            } while (cursor.moveToNext());

            return;
        }
    }

    /**
     * The calendar id is concatenated into the selection, so calID 4 gives "calendar_id=4" on the
     * events path.
     */
    private void ListAllCalendarEntries(int calID) {
        Cursor cursor = getCalendarManagedCursor(null, "calendar_id=" + calID, "events");
        if ((null == cursor) || (!(cursor.moveToFirst()))) {
            Log.i(DEBUG_TAG, "No Calendars"); // DEBUG
            return;
        } else {
            Log.i(DEBUG_TAG, "Listing Calendar Event Details"); // DEBUG

            do {
                Log.i(DEBUG_TAG, "**START Calendar Event Description**"); // DEBUG
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    Log.i(DEBUG_TAG, cursor.getColumnName(idx) + "=" + cursor.getString(idx)); // DEBUG
                }
                Log.i(DEBUG_TAG, "**END Calendar Event Description**"); // DEBUG
            } while (cursor.moveToNext());

            return;
        }
    }

    private void ListCalendarEntry(int calEntry) {
        // Appending the id to the path, as in "events/12", addresses a single event instead of
        // filtering by selection.
        Cursor cursor = getCalendarManagedCursor(null, null, "events/" + calEntry);
        if ((null == cursor) || (!(cursor.moveToFirst()))) {
            Log.i(DEBUG_TAG, "No Calendar Entry"); // DEBUG
            return;
        } else {
            Log.i(DEBUG_TAG, "Listing Calendar Event Details"); // DEBUG

            do {
                Log.i(DEBUG_TAG, "**START Calendar Event Description**"); // DEBUG
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    Log.i(DEBUG_TAG, cursor.getColumnName(idx) + "=" + cursor.getString(idx)); // DEBUG
                }
                Log.i(DEBUG_TAG, "**END Calendar Event Description**"); // DEBUG
            } while (cursor.moveToNext());

            return;
        }
    }

    private void ListCalendarEntrySummary(int calEntry) {
        // Limits the single-event dump to its id, title and start time.
        String[] projection = new String[]{
                CalendarContract.Events._ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DTSTART
        };
        Cursor cursor = getCalendarManagedCursor(projection, null, "events/" + calEntry);
        if ((null == cursor) || (!(cursor.moveToFirst()))) {
            Log.i(DEBUG_TAG, "No Calendar Entry"); // DEBUG
            return;
        } else {
            Log.i(DEBUG_TAG, "Listing Calendar Event Details"); // DEBUG

            do {
                Log.i(DEBUG_TAG, "**START Calendar Event Description**"); // DEBUG
                for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                    Log.i(DEBUG_TAG, cursor.getColumnName(idx) + "=" + cursor.getString(idx)); // DEBUG
                }
                Log.i(DEBUG_TAG, "**END Calendar Event Description**"); // DEBUG
            } while (cursor.moveToNext());

            return;
        }
    }

    private Cursor getCalendarManagedCursor(String[] projection, String selection, String pathToAppend) {
        Cursor cursor = null;
        Uri uri = null;

        // Try Calendar provider at "content://calendar/".
        uri = Uri.parse("content://calendar/" + pathToAppend);
        try {
            // Only IllegalArgumentException is caught here; any other exception from the query
            // propagates to the caller.
            cursor = managedQuery(uri, projection, selection, null, null);
        } catch (IllegalArgumentException e) {
            Log.w(DEBUG_TAG, "Failed to get provider at [" + uri.toString() + "]"); // DEBUG
            // Reset to null so the check below falls through to the second authority.
            cursor = null;
        }

        // If no cursor, try Calendar provider at "content://com.android.calendar/".
        if (null == cursor) {
            // The same appended path is retried against the second authority.
            uri = Uri.parse("content://com.android.calendar/" + pathToAppend);
            try {
                cursor = managedQuery(uri, projection, selection, null, null);
            } catch (IllegalArgumentException e) {
                Log.w(DEBUG_TAG, "Failed to get provider at [" + uri.toString() + "]"); // DEBUG
            }
        }

        return cursor;
    }

    /**
     * Returns the base URI string of the first authority whose calendars query yields a non-null
     * cursor, or null if neither does; unlike getCalendarManagedCursor, it catches every
     * exception.
     */
    private String getCalendarUriBase() {
        String calendarUriBase = null;
        Uri calendars = Uri.parse("content://calendar/calendars");
        Cursor managedCursor = null;
        try {
            managedCursor = managedQuery(calendars, null, null, null, null);
        } catch (Exception e) {
            // nothing to do
        }
        if (managedCursor != null) {
            calendarUriBase = "content://calendar/";
        } else {
            calendars = Uri.parse("content://com.android.calendar/calendars");
            try {
                managedCursor = managedQuery(calendars, null, null, null, null);
            } catch (Exception e) {
                // nothing to do
            }
            if (managedCursor != null) {
                calendarUriBase = "content://com.android.calendar/";
            }
        }

        return calendarUriBase;
    }
}
